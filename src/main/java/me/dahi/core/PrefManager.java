/*
 * Reads and seeds choice-type settings that SharedPreferences keeps as JSON strings shaped
 * {"type":"array","value":chosen key,"array":[{"text","key"}…]}. readArrayPref extracts "value".
 * getTTS saves a default with its choices when nothing is stored. getLang returns "tr".
 */
package me.dahi.core;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefManager {

	public static String getLang(DahiActivity activity) {
		String selected = "tr";
		if (selected.contentEquals("")) {
			selected = activity.getResources().getConfiguration().locale.getLanguage();
			Map<String, String> langs = new HashMap<String, String>();
			langs.put("tr", "Türkçe");
			if (!langs.containsKey(selected)) {
				selected = "tr";
			}
			try {
				JSONObject pref = new JSONObject();
				pref.put("type", "array");
				pref.put("value", selected);
				JSONArray values = new JSONArray();
				Iterator iterator = langs.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					JSONObject value = new JSONObject();
					value.put("text", langs.get(key));
					value.put("key", key);
					values.put(value);
				}
				pref.put("array", values);
				activity.prefs.edit().putString("dahi.demons.prefs.lang", pref.toString()).apply();
			} catch (JSONException e) {
			}
		}
		return "tr";
	}

	public static String getTTS(DahiActivity activity) {
		String selected = readArrayPref(activity.prefs, "dahi.demons.prefs.tts");
		// With nothing stored, "nuance" is chosen and saved together with the Google and Nuance
		// options, so the next read returns it.
		if (selected.contentEquals("")) {
            selected = "nuance";
			Map<String, String> engines = new HashMap<String, String>();
			engines.put("google", "Google");
			engines.put("nuance", "Nuance");

			try {
				JSONObject pref = new JSONObject();
				pref.put("type", "array");
				pref.put("value", selected);
				JSONArray values = new JSONArray();
				// The choices come from a HashMap, so their order in the stored array is not
				// fixed.
				Iterator iterator = engines.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					JSONObject value = new JSONObject();
					value.put("text", engines.get(key));
					value.put("key", key);
					values.put(value);
				}
				pref.put("array", values);
				activity.prefs.edit().putString("dahi.demons.prefs.tts", pref.toString()).apply();
			} catch (JSONException e) {
			}
		}
		return selected;
	}

	public static String readArrayPref(SharedPreferences preferences, String key) {
		String selected = "";
		try {
			// A missing key parses as {}, whose absent "value" throws; that case and any
			// unparsable string give "".
			JSONObject pref = new JSONObject(preferences.getString(key, "{}"));
			selected = pref.getString("value");
		} catch (JSONException e) {
		}
		return selected;
	}
}
