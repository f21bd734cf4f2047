/*
 * A TextView that shows a chosen contact's name and keeps the matching key. It receives picks
 * through ContactFragment.IContact, or selects an entry by index from its JSON data.
 */
package me.dahi.core.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import me.dahi.core.ContactFragment;
import me.dahi.core.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTextView extends TextView implements ContactFragment.IContact {

    public SearchTextView(Context context) {
        super(context);
    }

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Expected to hold JSON objects with "text" and "value" fields, which setSelected reads.
     */
    public JSONArray data;
    public String key = "";

    @Override
    public void contactSelected(String name, String key) {
        // An empty name resets the view to the italic hint and clears key.
        if(name.contentEquals("")) {
            this.setTypeface(null, Typeface.ITALIC);
            this.setText(R.string.hint_select);
            this.key = "";
        }
        else {
            this.setTypeface(null, Typeface.NORMAL);
            this.setText(name);
            this.key = key;
        }
    }

    @Override
    public void multiSelected(JSONArray selecteds) {

    }

    /**
     * An overload of View.setSelected taking an int index. A null data array, a missing index or a
     * missing field is caught and logged, leaving the view unchanged.
     */
    public void setSelected(int pos) {
        try {
            JSONObject object = data.getJSONObject(pos);
            contactSelected(object.getString("text"),object.getString("value"));
        }
        catch (Exception e) {
            Log.e("SearchText",e.getMessage());
        }
    }

}
