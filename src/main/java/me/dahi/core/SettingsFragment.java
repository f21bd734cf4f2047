/*
 * Builds the settings screen as a column of Setting rows and also acts as the store for clips,
 * favorites and reminders in the "dahi.demons.prefs" preferences. onCreateView sets the static
 * current to this instance and loads preferences, so the store methods, and other fragments
 * calling through current, need a view to have been created first. Clips are a JSON array under
 * "clips", each with an "id"; checkClip, deleteClip and saveClip read it, change it and write it
 * back whole. On detach the navigation drawer is closed.
 */
package me.dahi.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.dahi.core.entities.Setting;
import me.dahi.core.mindclip.CategoriesFragment;
import me.dahi.core.mindclip.ClipsFragment;
import me.dahi.core.mindclip.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Last instance whose view was created; FavoritesFragment saves through it.
     */
    public static SettingsFragment current;

    LinearLayout SettingList;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    private final String CLIPS_KEY = "clips";
    public List<String> categories;
    private SharedPreferences preferences;

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so mActivity is set here; a non-empty app language
        // becomes the default locale and is pushed into the activity's resources before
        // onCreateView reads strings.
        if (AppStaticVariables.language != null && !AppStaticVariables.language.equals("") && mActivity != null) {
            String languageToLoad = AppStaticVariables.language;
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            mActivity.getBaseContext().getResources().updateConfiguration(config,
                    mActivity.getBaseContext().getResources().getDisplayMetrics());
        }
    }

    Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        current = this;
        // Every clip and favorite method reads this field, so they work only after onCreateView.
        preferences = getActivity().getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
        categories = new ArrayList<String>();

        ImageView BackImage = (ImageView) rootView.findViewById(R.id.image_back);
        BackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
        TextView BackText = (TextView) rootView.findViewById(R.id.text_back);
        BackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        SettingList = (LinearLayout) rootView.findViewById(R.id.list_setting);

        initializeList();

        return rootView;
    }

    public void reinitialize() {
        // Rows are removed before rebuilding so that repeated calls do not stack duplicate rows.
        SettingList.removeAllViews();
        initializeList();
    }

    private void initializeList() {
        Activity activity;
        // Uses the activity kept by onAttach and falls back to getActivity.
        if (mActivity != null) {
            activity = mActivity;
        } else {
            activity = getActivity();
        }

        // Each Setting adds its own row to SettingList
        new Setting(activity, SettingList, getString(R.string.setting_location), "", true);
        new Setting(activity, SettingList, "dahi.demons.prefs.permithome", true, getString(R.string.setting_location_home),1);
        new Setting(activity, SettingList, "dahi.demons.prefs.permitbusiness", true, getString(R.string.setting_location_business),1);

        new Setting(activity, SettingList, getString(R.string.setting_personal), "", true);
        new Setting(activity, SettingList, "dahi.demons.prefs.birth", getString(R.string.setting_personal_birth));
        FavoritesFragment favorites = FavoritesFragment.newInstance();
        try {
            // The favorites screen gets the stored array now; a parse error is only logged.
            favorites.values = new JSONArray(getFavorites());
        } catch (JSONException e) {
            Log.e("Favorites", e.getMessage());
        }
        new Setting(activity, SettingList, getString(R.string.setting_favorites), favorites);

        new Setting(activity, SettingList, "dahi.demons.prefs.facebook.auth", false, R.mipmap.fb,4);
        new Setting(activity, SettingList, "dahi.demons.prefs.twitter.auth", false, R.mipmap.tw, 5);

        new Setting(activity, SettingList, getString(R.string.setting_reminders), "", true);
        new Setting(activity, SettingList, getString(R.string.setting_reminders_list), ClipsFragment.newInstance());
        new Setting(activity, SettingList, getString(R.string.setting_reminders_new), CategoriesFragment.newInstance());

    }

    void back() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Compares the lists that JSONUtils.getSelecteds returns. The result is false when a stored
     * clip's list already includes all of to_check's, and true otherwise. If to_check's list
     * includes all of a stored clip's, that stored clip is removed and saved first. Only the first
     * stored clip matching either way is handled. Example: stored {a} with new {a,b} removes the
     * stored clip and returns true, while stored {a,b} with new {a} returns false. Identical lists
     * take the first branch.
     */
    public boolean checkClip(JSONObject to_check) {
        boolean check = true;
        try {
            JSONArray clips = new JSONArray(preferences.getString(CLIPS_KEY, "[]"));
            List<String> selecteds = JSONUtils.getSelecteds(to_check);
            for (int i = 0; i < clips.length(); i++) {
                JSONObject current = clips.getJSONObject(i);
                List<String> current_selecteds = JSONUtils.getSelecteds(current);
                if (selecteds.containsAll(current_selecteds)) {
                    clips.remove(i);
                    preferences.edit().putString(CLIPS_KEY, clips.toString()).apply();
                    break;
                } else if (current_selecteds.containsAll(selecteds)) {
                    check = false;
                    break;
                }
            }
        } catch (JSONException exc) {
            // A parse failure is logged and the result stays true.
            Log.e("Check clip failed", exc.getMessage());
        }
        return check;
    }

    public void deleteClip(JSONObject to_delete){
        try {
            // Without an "id" on to_delete this throws and nothing is written.
            String delete_id = to_delete.getString("id");
            JSONArray clips = new JSONArray(preferences.getString(CLIPS_KEY, "[]"));
            for (int i=0;i<clips.length();i++){
                JSONObject current = clips.getJSONObject(i);
                String current_id = current.getString("id");
                if (current_id.contentEquals(delete_id)){
                    clips.remove(i);
                    break;
                }
            }
            // The array is written back even when no id matched.
            preferences.edit().putString(CLIPS_KEY,clips.toString()).apply();
        } catch (JSONException exc) {
            Log.e("Delete clip failed", exc.getMessage());
        }
    }


    public void saveClips(JSONArray clips) {
        preferences.edit().putString(CLIPS_KEY, clips.toString()).apply();
    }

    /**
     * A clip without an "id" gets new_name as its id and is appended. A clip with an id is
     * replaced only when new_name is "true": the stored copy is deleted and this one appended at
     * the end. Anything else shows the alert style. The id put changes to_save itself.
     */
    public void saveClip(String new_name, JSONObject to_save) {
        String message;
        AppMsg.Style saved_format;
        try {
            if (!to_save.has("id")) {
                JSONArray clips = new JSONArray(preferences.getString(CLIPS_KEY, "[]"));
                to_save.put("id", new_name);
                clips.put(to_save);
                preferences.edit().putString(CLIPS_KEY, clips.toString()).apply();
                message = "Kaydedildi";
                // Success uses a 3000 ms message in the main blue color; errors use the alert
                // style.
                saved_format = new AppMsg.Style(3000, R.color.main_blue);
            } else if (new_name.contentEquals("true")) {
                deleteClip(to_save);
                JSONArray clips = new JSONArray(preferences.getString(CLIPS_KEY, "[]"));
                clips.put(to_save);
                preferences.edit().putString(CLIPS_KEY, clips.toString()).apply();
                message = "Kaydedildi";
                saved_format = new AppMsg.Style(3000, R.color.main_blue);
            } else {
                message = "Bir hata oluştu";
                saved_format = AppMsg.STYLE_ALERT;
            }
        } catch (JSONException e) {
            Log.e("Save clip failed", e.getMessage());
            message = "Bir hata oluştu";
            saved_format = AppMsg.STYLE_ALERT;
        }
        // The message is shown at the bottom of the screen in every case, including after an
        // exception.
        AppMsg toast = AppMsg.makeText(getActivity(), message, saved_format);
        toast.setLayoutGravity(Gravity.BOTTOM);
        toast.show();
    }

    /**
     * Each getter returns the stored JSON text, or "[]" when the key was never written.
     */
    public String getClips() {
        return preferences.getString(CLIPS_KEY, "[]");
    }

    public String getReminders() {
        return preferences.getString("reminder.contact", "[]");
    }

    public String getFavorites() {
        return preferences.getString("contacts.shortname", "[]");
    }

    /**
     * Replaces the whole favorites array with the given JSON text.
     */
    public void saveFavorites(String values) {
        preferences.edit().putString("contacts.shortname", values).apply();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Any exception from closing the drawer is logged and does not stop the detach.
            AppStaticVariables.activity.mNavigationDrawerFragment.closeDrawer();
        } catch (Exception e) {
            Log.e("SettingsFragment", e.getMessage());
        }
    }


}
