/*
 * Row holder for one category in a RecyclerView. bind keeps the category's JSON text, shows its
 * "label" and sets a click listener. On click, the listener opens a new CategoryFragment built
 * from that JSON in the shared content frame and adds the change to the back stack. clear resets
 * the row so a recycled view keeps no label or click action from before.
 */
package me.dahi.core.mindclip.views;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;
import me.dahi.core.mindclip.CategoryFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    private TextView name_view;
    private RelativeLayout click_layout;

    /**
     * The raw JSON string is kept rather than the parsed object, so each click parses a fresh
     * JSONObject for the new fragment.
     */
    private String category;

    public CategoryViewHolder(View itemView) {
        super(itemView);

        name_view = (TextView) itemView.findViewById(R.id.text_name);
        click_layout = (RelativeLayout) itemView.findViewById(R.id.content_category);
    }

    public void bind(String category) {

        this.category = category;

        try {
            // If the string isn't valid JSON or has no "label", the error is logged and the label
            // and listener keep whatever they held before.
            JSONObject category_json = new JSONObject(category);

            name_view.setText(category_json.getString("label"));
            click_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        CategoryFragment fragment = CategoryFragment.newInstance();
                        // Reads the field at click time, not at bind time, so the click always
                        // uses the category most recently bound to this row.
                        fragment.category = new JSONObject(CategoryViewHolder.this.category);
                        // AppStaticVariables.activity must be set before any click; if it is not,
                        // the exception is caught below and only logged.
                        FragmentTransaction transaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.replace(R.id.frame_content, fragment, "CATEGORY_TAG");
                        // Adding the change to the back stack lets the Back button return to the
                        // list, and the pop animations given above play on the way back.
                        transaction.addToBackStack("CATEGORY_TAG");
                        transaction.commit();
                    } catch (Exception aEx) {
                        Log.e("Category click", aEx.getMessage());
                    }
                }
            });
        } catch (JSONException aEx) {
            Log.e("Category bind", aEx.getMessage());
        }
    }

    public void clear() {
        category = "";
        name_view.setText("");
        // Removing the listener means a recycled row can't open the category it showed earlier.
        click_layout.setOnClickListener(null);
    }
}
