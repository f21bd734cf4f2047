/*
 * Builds one row for each entry of the category's "params" object. Tapping a row opens a
 * ParameterFragment on that entry, which reports each change back through injectParameter. Saving
 * first checks that every parameter flagged "validation" has at least one selected value. It then
 * asks SettingsFragment.current.checkClip whether the category may be added, and posts it with
 * AsyncNotifPost. The returned id arrives in resultId, which stores the clip and refreshes
 * ClipsFragment.current if it exists.
 */
package me.dahi.core.mindclip;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;
import me.dahi.core.SettingsFragment;
import me.dahi.core.mindclip.utils.AsyncNotifPost;
import me.dahi.core.mindclip.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one category's parameters and saves it as a reminder. The category JSON must be assigned
 * before the view is created (a screen the system recreates gets it back from its saved state);
 * parameter edits are written back into it in place.
 */
public class CategoryFragment extends Fragment implements ParameterFragment.IParameter, AsyncNotifPost.ISaveNotif {

    /**
     * Assigned in onCreateView, so it points at the instance that most recently built its view. It
     * is never cleared in this class.
     */
    public static CategoryFragment current;

    private TextView TitleText;
    private ImageButton BackButton;
    private ImageButton SaveButton;
    private LinearLayout ContentLayout;

    private List<View> views;
    public JSONObject category;

    public static CategoryFragment newInstance() {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {}
        // Restores category by parsing the string written in onSaveInstanceState. A parse failure
        // is only logged and leaves category unset.
        if (savedInstanceState != null) {
            try {
                category = new JSONObject(savedInstanceState.getString("category"));
            } catch (JSONException e) {
                Log.e("Category restore", e.getMessage());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a JSON string because a Bundle cannot hold a JSONObject. This requires
        // category to be non-null whenever state is saved.
        outState.putString("category", category.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assigned here rather than in onCreate, so the static reference follows whichever
        // instance last created its view.
        current = this;
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        this.TitleText = (TextView)view.findViewById(R.id.text_title_category);
        this.BackButton = (ImageButton)view.findViewById(R.id.button_back_category);
        this.SaveButton = (ImageButton)view.findViewById(R.id.button_save_category);
        this.ContentLayout = (LinearLayout)view.findViewById(R.id.content_category);

        BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If JSONUtils.getSelecteds reports any selection, leaving first asks whether to
                // save. With nothing selected, the screen is popped at once.
                if(JSONUtils.getSelecteds(category).size() > 0){
                    showDialog();
                }else{
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        SaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Any JSON error, such as a missing "label" or "params", stops row building at that point.
        // The error is only logged, and rows already added stay in place.
        try {
            TitleText.setText(category.getString("label"));
            // Created before the loop because createArrayParameter adds each row's value area to
            // it.
            views = new ArrayList<>();
            JSONObject params = category.getJSONObject("params");
            Iterator<String> iterator = params.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                JSONObject param = params.getJSONObject(key);
                // Rows follow the key order of the params object's iterator. JSONObject does not
                // promise that this matches the source order.
                createArrayParameter(key, param, inflater);
            }
        } catch (JSONException e) {
            Log.e("Category title", e.getMessage());
        }

        return view;
    }

    /**
     * Validates and submits the category. The final pop depends only on validated, so it happens
     * whenever the required-value check passes without a JSON error, whatever checkClip returned.
     */
    private void save(){
        boolean validated = true;
        try {
            JSONObject params = category.getJSONObject("params");
            Iterator<String> keys = params.keys();
            while (keys.hasNext()){
                String key = keys.next();
                JSONObject param = params.getJSONObject(key);
                // Parameters whose "validation" is false are skipped as optional. getBoolean
                // throws when the flag is absent, which jumps to the catch and prevents the pop.
                if(!param.getBoolean("validation"))
                    continue;
                // The first required parameter with no "selected_values" array, or an empty one,
                // fails the check and ends the loop. For example, a required parameter holding []
                // shows the missing-parameter message and keeps the screen open.
                if(!param.has("selected_values")){
                    validated = false;
                    break;
                }
                JSONArray selecteds = param.getJSONArray("selected_values");
                if(selecteds.length() == 0){
                    validated = false;
                    break;
                }
            }
            if(validated){
                // checkClip decides whether this category may be posted. The AsyncNotifPost result
                // comes back later through resultId.
                if(SettingsFragment.current.checkClip(category)){
                    new AsyncNotifPost(category, this).execute();
                }else{
                    AppMsg msg = AppMsg.makeText(getActivity(), "Benzer bir hatırlatıcı var", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.BOTTOM);
                    msg.setDuration(3000);
                    msg.show();
                }
            }else{
                AppMsg msg = AppMsg.makeText(getActivity(), "Parametre eksik", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.BOTTOM);
                msg.setDuration(3000);
                msg.show();
            }
        } catch (JSONException e) {
            Log.e("Save category failed", e.getMessage());
            validated = false;
        }
        if(validated){
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Both buttons leave the screen eventually. The positive button goes through save, which pops
     * only after a passed check. The negative button pops without saving.
     */
    public void showDialog() {
        new AlertDialog.Builder(getActivity())
            .setTitle("Hatırlatıcı kaydedilmeyecek?")
            .setPositiveButton("Kaydet", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    save();
                }
            })
            .setNegativeButton("Çıkış", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            })
            .show();
    }

    /**
     * Builds one row. The label comes from the parameter's "label". The value text lists its
     * selected texts, each followed by the optional "tail" and separated by "; ". For selected
     * texts ["5","10"] and tail "units", the row reads "5 units; 10 units". With no selection it
     * is empty.
     */
    private void createArrayParameter(String key, JSONObject parameter, LayoutInflater inflater){
        try {
            View view = inflater.inflate(R.layout.line_parameter_array, null, false);
            TextView ParamLabel = (TextView)view.findViewById(R.id.text_param_name);
            ParamLabel.setText(parameter.getString("label"));
            String tail = "";
            if(parameter.has("tail")){
                tail = parameter.getString("tail");
            }
            TextView ParamValue = (TextView)view.findViewById(R.id.text_param_value);
            List<String> values = JSONUtils.getParamSelectedTexts(parameter);
            String v_string = "";
            for(int i = 0; i < values.size(); i++){
                v_string = v_string + values.get(i);
                if(!tail.contentEquals("")){
                    v_string += " " + tail;
                }
                if(i != values.size() - 1){
                    v_string += "; ";
                }
            }
            ParamValue.setText(v_string);
            LinearLayout spinner = (LinearLayout) view.findViewById(R.id.layout_param_value);
            // The key is written into the parameter itself so that injectParameter, which receives
            // this object back, knows which entry of "params" to replace.
            parameter.put("key", key);
            // The tag carries the live parameter object held inside category, so ParameterFragment
            // edits that same instance.
            spinner.setTag(parameter);
            spinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParameterFragment fragment = ParameterFragment.newInstance();
                    fragment.parameter = (JSONObject)v.getTag();
                    fragment.callback = CategoryFragment.this;
                    fragment.setTargetFragment(CategoryFragment.this, 0);

                    // Replaces frame_content through the activity held in AppStaticVariables and
                    // adds the transaction to the back stack. This lets ParameterFragment's back
                    // button return to this screen.
                    FragmentTransaction transaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.frame_content, fragment, "PARAMETER_TAG");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
            views.add(spinner);
            ContentLayout.addView(view);
        } catch (JSONException e) {
            Log.e("Create parameter", e.getMessage());
        }
    }

    @Override
    public void injectParameter(JSONObject parameter) {
        try {
            JSONObject params = category.getJSONObject("params");
            params.put(parameter.getString("key"), parameter);
            category.put("params", params);
        } catch (JSONException e) {
            Log.e("Save parameter failed", e.getMessage());
        }
    }

    @Override
    public void resultId(String id, JSONObject to_save) {
        if(SettingsFragment.current != null){
            if(!id.contentEquals("")){
                SettingsFragment.current.saveClip(id, to_save);
                if(ClipsFragment.current != null){
                    ClipsFragment.current.refreshContent();
                }
            }
        }
    }
}
