/*
 * Shows every entry of the parameter's "values" array as a row, with a check mark on entries that
 * carry a "selected" field. Each row is keyed by the value's "key" if present, otherwise by its
 * "text". That same key serves as the row's view tag and as its lookup key in the views map. A tap
 * toggles that value through JSONUtils, redraws every check mark from the JSON, saves the
 * selection and passes the whole parameter to the callback. The caller therefore sees each change
 * immediately, not only when this screen closes.
 */
package me.dahi.core.mindclip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;

import me.dahi.core.R;
import me.dahi.core.mindclip.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user toggle values of one parameter. The caller must set parameter and callback (its
 * target fragment) before the view is created; a screen the system recreates gets them back from
 * its saved state.
 */
public class ParameterFragment extends Fragment {

    /**
     * Receives every change. After recreation it is read back from the target fragment, so callers
     * must set a target that implements IParameter.
     */
    public IParameter callback;
    public JSONObject parameter;

    private TextView TitleText;
    private ImageButton BackButton;
    private LinearLayout ContentLayout;

    /**
     * Maps each value's key, or its text when it has none, to its row. reloadSelecteds looks rows
     * up by the same rule. If two values share a key, the map keeps only the later row.
     */
    private HashMap<Object, View> views;

    public static ParameterFragment newInstance() {
        ParameterFragment fragment = new ParameterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {}
        if (savedInstanceState != null) {
            try {
                // Replaces parameter with a freshly parsed copy. From then on, edits reach the
                // caller only through injectParameter, not through a shared object.
                parameter = new JSONObject(savedInstanceState.getString("parameter"));
            } catch (JSONException e) {
                Log.e("Parameter restore", e.getMessage());
            }
            // The cast throws ClassCastException if the target fragment does not implement
            // IParameter. CategoryFragment sets itself as the target before opening this screen.
            callback = (IParameter) getTargetFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("parameter", parameter.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_parameter, container, false);

        this.TitleText = (TextView)view.findViewById(R.id.text_title_category);
        this.BackButton = (ImageButton)view.findViewById(R.id.button_back_category);
        this.ContentLayout = (LinearLayout)view.findViewById(R.id.layout_values);

        BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        views = new HashMap<>();

        try {
            TitleText.setText(parameter.getString("label"));
            JSONArray array = parameter.getJSONArray("values");
            for(int i = 0; i < array.length(); i++){
                JSONObject value = array.getJSONObject(i);
                // The key defaults to the text, and an explicit "key" of any JSON type overrides
                // it. For example, {"text":"Mon","key":1} is keyed by the Integer 1.
                Object key = value.getString("text");
                if(value.has("key")){
                    key = value.get("key");
                }
                // Only the presence of "selected" counts, not its value, so "selected": false
                // still shows the check mark.
                createArrayParameter(value.getString("text"), key, value.has("selected"), inflater);
            }
        } catch (JSONException e) {
            Log.e("Values read failed", e.getMessage());
        }

        return view;
    }

    public interface IParameter extends Serializable {
        void injectParameter(JSONObject parameter);
    }

    private void createArrayParameter(String name, Object key, boolean selected, LayoutInflater inflater){
        View view = inflater.inflate(R.layout.line_parameter_value, null, false);
        TextView ParamLabel = (TextView)view.findViewById(R.id.text_name_value);
        try {
            if(parameter.has("tail")){
                ParamLabel.setText(name + " " + parameter.getString("tail"));
            }else{
                ParamLabel.setText(name);
            }
        } catch (JSONException e) {
            Log.e("Create value", e.getMessage());
        }
        if(selected){
            ImageView ValueSelected = (ImageView)view.findViewById(R.id.image_value_select);
            ValueSelected.setVisibility(View.VISIBLE);
        }
        // The tag carries this value's key to the click handler, which passes it to
        // JSONUtils.toggleParamSelected.
        view.setTag(key);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters. Check marks are redrawn from the toggled JSON, and
                // saveParamSelecteds runs before the callback, so injectParameter receives the
                // parameter after that step.
                JSONUtils.toggleParamSelected(parameter, v.getTag());
                reloadSelecteds();
                JSONUtils.saveParamSelecteds(parameter);
                callback.injectParameter(parameter);
            }
        });
        views.put(key, view);
        ContentLayout.addView(view);
    }


    /**
     * Sets every check mark from the current JSON instead of flipping only the tapped row. This
     * keeps all rows in step with whatever toggleParamSelected changed.
     */
    public void reloadSelecteds(){
        try {
            JSONArray array = parameter.getJSONArray("values");
            for(int i = 0; i < array.length(); i++){
                JSONObject value = array.getJSONObject(i);
                View view;
                // Uses the same key rule as onCreateView, so each value finds the row that was
                // registered for it.
                if(value.has("key")){
                    view = views.get(value.get("key"));
                }else{
                    view = views.get(value.getString("text"));
                }
                ImageView ValueSelected = (ImageView)view.findViewById(R.id.image_value_select);
                if(value.has("selected")){
                    ValueSelected.setVisibility(View.VISIBLE);
                }else{
                    ValueSelected.setVisibility(View.INVISIBLE);
                }
            }
        } catch (JSONException e) {
            Log.e("Values read failed", e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
