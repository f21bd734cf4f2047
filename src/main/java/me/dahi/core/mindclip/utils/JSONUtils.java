/*
 * Static helpers that read and change the selection state of clip parameters stored as org.json
 * objects. A parameter holds a "values" array. An entry counts as selected when it has a
 * "selected" key, whatever that key's value. An entry is identified by "key" when present,
 * otherwise by "text". toggleParamSelected changes the selection, saveParamSelecteds copies it
 * into "selected_values", and getSelecteds gathers those copies across every parameter of a clip.
 * Every helper catches JSONException and logs it, so callers get partial results instead of
 * exceptions.
 */
package me.dahi.core.mindclip.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Joins each parameter's "selected_values" in the order params.keys() yields them. A parameter
     * without that array (never picked) adds nothing.
     */
    public static List<String> getSelecteds(JSONObject clip) {

        List<String> selected_values = new ArrayList<>();
        try {
            JSONObject params = clip.getJSONObject("params");

            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {

                String key = keys.next();
                JSONArray selecteds = params.getJSONObject(key).optJSONArray("selected_values");
                for(int k=0; selecteds != null && k<selecteds.length(); k++) {

                    selected_values.add(selecteds.getString(k));
                }
            }
        } catch (JSONException aEx) {
            Log.e("getSelecteds failed", aEx.getMessage());
        }

        return selected_values;
    }

    public static List<Object> getParamSelecteds(JSONObject param) {

        List<Object> selecteds = new ArrayList<>();
        try {
            JSONArray array = param.getJSONArray("values");
            for(int i=0; i<array.length(); i++) {

                JSONObject value = array.getJSONObject(i);
                // Only the presence of "selected" is tested, so "selected": false still counts as
                // selected.
                if(value.has("selected")) {

                    // The "key" is preferred over "text". For {key:"k1", text:"One",
                    // selected:true} this adds "k1".
                    if(value.has("key")) {
                        selecteds.add(value.getString("key"));
                    } else {
                        selecteds.add(value.getString("text"));
                    }
                }
            }
        } catch (JSONException aEx) {
            Log.e("Value change failed", aEx.getMessage());
        }

        return selecteds;
    }

    /**
     * Unlike getParamSelecteds, this always returns the display "text" and ignores "key";
     * ClipViewHolder uses it to build the visible summary.
     */
    public static List<String> getParamSelectedTexts(JSONObject param) {

        List<String> selecteds = new ArrayList<>();
        try {
            JSONArray array = param.getJSONArray("values");
            for(int i=0; i<array.length(); i++) {

                JSONObject value = array.getJSONObject(i);
                if(value.has("selected")) {

                    selecteds.add(value.getString("text"));
                }
            }
        } catch (JSONException aEx) {
            Log.e("Value change failed", aEx.getMessage());
        }

        return selecteds;
    }


    /**
     * Overwrites any earlier "selected_values" with the current selection, in the order of the
     * "values" array.
     */
    public static void saveParamSelecteds(JSONObject param) {

        JSONArray selecteds = new JSONArray();
        List<Object> strings = getParamSelecteds(param);
        for(Object s : strings) {
            selecteds.put(s);
        }

        try {
            param.put("selected_values", selecteds);
        } catch (JSONException aEx) {
            Log.e("Save selecteds failed", aEx.getMessage());
        }
    }

    /**
     * Flips the entry whose "key" (or "text" when it has no key) equals text.toString() exactly.
     * When the param's "type" is "array", every other entry is deselected, which gives single
     * choice; for any other type the other entries are left alone. For example, with values
     * A(selected) and B and type "array", toggling "B" leaves only B selected, while any other
     * type leaves both selected.
     */
    public static void toggleParamSelected(JSONObject param, Object text) {

        try {
            JSONArray array = param.getJSONArray("values");
            JSONArray new_array = new JSONArray();
            for (int i = 0; i < array.length(); i++) {

                JSONObject value = array.getJSONObject(i);
                if(value.has("key")) {
                    if (text.toString().contentEquals(value.getString("key"))) {
                        if(value.has("selected")) {

                            value.remove("selected");
                        } else {

                            value.put("selected", true);
                        }
                    } else if(param.getString("type").contentEquals("array")) {
                        if(value.has("selected")){
                            value.remove("selected");
                        }
                    }
                } else {
                    if (text.toString().contentEquals(value.getString("text"))) {
                        if(value.has("selected")) {

                            value.remove("selected");
                        } else {

                            value.put("selected", true);
                        }
                    } else if(param.getString("type").contentEquals("array")) {
                        if(value.has("selected")){
                            value.remove("selected");
                        }
                    }
                }

                new_array.put(value);
            }

            // "values" is replaced by the rebuilt array, which holds the same entries in the same
            // order.
            param.put("values", new_array);
        } catch (JSONException aEx) {
            Log.e("Value change failed", aEx.getMessage());
        }
    }
}
