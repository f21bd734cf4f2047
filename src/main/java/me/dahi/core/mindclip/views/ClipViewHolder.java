/*
 * Row holder for one saved clip. bind parses the clip JSON, shows its label and builds a
 * multi-line summary of each parameter's selected texts. Delete starts an AsyncDeletePost with
 * ClipsFragment.current as its callback and shows a spinner in place of the button. Edit opens a
 * CategoryFragment that takes the whole clip as its category, so the clip already carries "params"
 * with their selection. clear undoes the visual state and removes both listeners when the row is
 * recycled.
 */
package me.dahi.core.mindclip.views;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.Iterator;
import java.util.List;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;
import me.dahi.core.mindclip.CategoryFragment;
import me.dahi.core.mindclip.ClipsFragment;
import me.dahi.core.mindclip.utils.AsyncDeletePost;
import me.dahi.core.mindclip.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipViewHolder extends RecyclerView.ViewHolder {

    private TextView name_view, values_view;
    private ImageButton delete_button, edit_button;
    private CircularProgressView delete_progress;

    /**
     * Raw JSON of the bound clip. Both click handlers parse it again when clicked, so each action
     * gets its own fresh JSONObject.
     */
    private String clip;

    public ClipViewHolder(View itemView) {
        super(itemView);

        name_view = (TextView) itemView.findViewById(R.id.text_name);
        values_view = (TextView) itemView.findViewById(R.id.text_values);
        delete_button = (ImageButton) itemView.findViewById(R.id.image_delete);
        edit_button = (ImageButton) itemView.findViewById(R.id.image_edit);
        delete_progress = (CircularProgressView) itemView.findViewById(R.id.progress_delete);
    }

    public void bind(String clip) {

        this.clip = clip;

        try {
            JSONObject object = new JSONObject(clip);

            name_view.setText(object.getString("label"));

            JSONObject params = object.getJSONObject("params");
            // Each parameter gives one line, "label : v1 tail, v2 tail", and lines are joined by
            // "\n" with no newline after the last one. For example, label "Size", tail "cm" and
            // selected texts "10" and "20" give "Size : 10 cm, 20 cm".
            String values = "";
            Iterator<String> iterator = params.keys();
            String tail = "";
            while (iterator.hasNext()) {

                JSONObject param = params.getJSONObject(iterator.next());

                // tail is reset for every parameter, so a tail applies only to its own parameter's
                // values.
                tail = "";
                if(param.has("tail")) {
                    tail = " " + param.getString("tail");
                }
                values += param.getString("label") + " : ";
                List<String> selecteds = JSONUtils.getParamSelectedTexts(param);
                for(int k=0; k<selecteds.size(); k++) {
                    values += selecteds.get(k) + tail;
                    // A comma goes after every value except the last. A parameter with nothing
                    // selected shows just "label : ".
                    if(k != selecteds.size() - 1) {
                        values += ", ";
                    }
                }

                if(iterator.hasNext()) {
                    values += "\n";
                }
            }
            values_view.setText(values);

            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject json = new JSONObject(ClipViewHolder.this.clip);
                        // The button is hidden and the spinner shown before the request starts;
                        // nothing in this class swaps them back except clear.
                        delete_button.setVisibility(View.INVISIBLE);
                        delete_progress.setVisibility(View.VISIBLE);
                        // ClipsFragment.current must be set and implement IDeleteNotif, because
                        // the task calls deleteResult on it with this same json object.
                        AsyncDeletePost delete = new AsyncDeletePost(json, ClipsFragment.current);
                        delete.execute();
                    } catch (JSONException aEx) {
                        Log.e("Delete clip failed", aEx.getMessage());
                    }
                }
            });

            edit_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CategoryFragment fragment = CategoryFragment.newInstance();
                        // The clip's JSON is given to CategoryFragment as its category, so the
                        // edit screen opens with the clip's params and current selection.
                        fragment.category = new JSONObject(ClipViewHolder.this.clip);
                        FragmentTransaction transaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.replace(R.id.frame_content, fragment, "CATEGORY_TAG");
                        transaction.addToBackStack("CATEGORY_TAG");
                        transaction.commit();
                    } catch (JSONException aEx) {
                        Log.e("Clip to category", aEx.getMessage());
                    }
                }
            });
        } catch (JSONException aEx) {
            Log.e("Clip bind", aEx.getMessage());
        }
    }

    public void clear() {
        // clip set to null. Both listeners are removed on the following lines, so no click can
        // parse the null string.
        clip = null;
        name_view.setText("");
        // Restores the delete button for a recycled row that may have been waiting on a delete.
        delete_progress.setVisibility(View.INVISIBLE);
        delete_button.setVisibility(View.VISIBLE);
        delete_button.setOnClickListener(null);
        edit_button.setOnClickListener(null);
    }
}
