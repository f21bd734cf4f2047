/*
 * Builds the rows of a settings screen: each constructor inflates one layout and appends it to the
 * given list. Rows tied to a preference key first call init, which fixes the activity, key,
 * default and type and opens the "dahi.demons.prefs" store; everything that later reads or writes
 * preferences depends on that. The toggle and value rows store JSON strings of the form
 * {"type","value"}. The social row reads a plain boolean under its key and hands login and logout
 * to the activity's shared Social object, relabelling its button once the outcome is known.
 */
package me.dahi.core.entities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.regex.Pattern;

import me.dahi.core.AppStaticFunctions;
import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;
import me.dahi.core.lib.Social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the settings list. Each constructor inflates its row and appends it to the list it
 * is given. Rows read and write the "dahi.demons.prefs" preferences.
 */
public class Setting {

    /**
     * Only the social row reads type; any value other than 5 is treated as Facebook for both the
     * label and the action.
     */
    private static final int TYPE_TWITTER = 5;

    private Activity activity;
    private SharedPreferences preferences;
    private String key;
    private boolean def;
    private int type;
    private View row;

    /**
     * Section header.
     */
    public Setting(Activity activity, LinearLayout list, String title, String subtitle, boolean header) {
        this.activity = activity;
        row = LayoutInflater.from(activity).inflate(R.layout.row_setting_header, list, false);
        ((TextView) row.findViewById(R.id.text_setting_title)).setText(title);
        list.addView(row);
    }

    /**
     * Toggle stored as {"type":"boolean","value":b}, the form setBooleanPreference writes.
     */
    public Setting(Activity activity, LinearLayout list, String key, boolean def, String label, int type) {
        // init has to run before the check box is filled, since readBooleanPref needs the
        // preferences it opens.
        init(activity, key, def, type);
        row = LayoutInflater.from(activity).inflate(R.layout.row_setting_toggle, list, false);
        ((TextView) row.findViewById(R.id.text_setting_label)).setText(label);
        CheckBox check = (CheckBox) row.findViewById(R.id.check_setting);
        check.setChecked(AppStaticFunctions.readBooleanPref(preferences, key, def));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("type", "boolean");
                    object.put("value", checked);
                    // Every change overwrites the key with a fresh JSON string, so the stored
                    // value always follows the box.
                    preferences.edit().putString(Setting.this.key, object.toString()).apply();
                } catch (JSONException e) {
                    Log.e("Setting", e.getMessage());
                }
            }
        });
        list.addView(row);
    }

    /**
     * Shows the "value" of a typed JSON preference. A date value (dd.MM.yyyy) is edited with the
     * date picker.
     */
    public Setting(Activity activity, LinearLayout list, String key, String label) {
        init(activity, key, false, 0);
        row = LayoutInflater.from(activity).inflate(R.layout.row_setting_value, list, false);
        ((TextView) row.findViewById(R.id.text_setting_label)).setText(label);
        final TextView valueText = (TextView) row.findViewById(R.id.text_setting_value);

        // The type defaults to "date", so a key that was never stored, holds broken JSON or has no
        // "type" still opens the picker; a stored {"type":"text","value":"x"} shows x and cannot
        // be tapped.
        String value_type = "date";
        String value = "";
        String stored = preferences.getString(key, "");
        // An empty string is getString's default here, meaning nothing is stored under the key.
        if (!stored.contentEquals("")) {
            try {
                JSONObject object = new JSONObject(stored);
                value_type = object.optString("type", value_type);
                value = object.optString("value", "");
            } catch (JSONException e) {
                Log.e("Setting", e.getMessage());
            }
        }
        valueText.setText(value);

        // Any other type is only displayed; this row has no editor for it.
        if (value_type.contentEquals("date")) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(valueText);
                }
            });
        }
        list.addView(row);
    }

    /**
     * Facebook (type 4) or Twitter (type 5) row: logs in when the stored auth flag is off and
     * logs out when it is on.
     */
    public Setting(Activity activity, LinearLayout list, String key, boolean def, int iconRes, int type) {
        init(activity, key, def, type);
        row = LayoutInflater.from(activity).inflate(R.layout.row_setting_social, list, false);
        ((ImageView) row.findViewById(R.id.image_setting_icon)).setImageResource(iconRes);
        ((TextView) row.findViewById(R.id.text_setting_label)).setText(type == TYPE_TWITTER ? "Twitter" : "Facebook");
        row.findViewById(R.id.button_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                socialClicked();
            }
        });
        refreshSocial();
        list.addView(row);
    }

    /**
     * Plain row that opens another screen in the content frame; back returns to the settings.
     */
    public Setting(Activity activity, LinearLayout list, String label, final Fragment fragment) {
        this.activity = activity;
        row = LayoutInflater.from(activity).inflate(R.layout.row_setting_value, list, false);
        ((TextView) row.findViewById(R.id.text_setting_label)).setText(label);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment manager is taken from AppStaticVariables.activity, not from the
                // activity passed to this constructor.
                FragmentTransaction transaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.frame_content, fragment);
                // Adding the replacement to the back stack is what lets back return to the
                // settings list.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        list.addView(row);
    }

    private void init(Activity activity, String key, boolean def, int type) {
        this.activity = activity;
        this.key = key;
        this.def = def;
        this.type = type;
        preferences = activity.getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
    }

    private void showDatePicker(final TextView valueText) {
        // The picker is shown through a support fragment manager, so for any other activity the
        // tap does nothing.
        if (!(activity instanceof FragmentActivity))
            return;
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // A value in dd.MM.yyyy form splits into three parts; the month part 03 becomes 2 because
        // Calendar months start at 0. A part that is not a number stops parsing, so fields parsed
        // before it keep their new values and the rest stay at today.
        String[] date = valueText.getText().toString().split(Pattern.quote("."));
        if (date.length == 3) {
            try {
                day = Integer.parseInt(date[0]);
                month = Integer.parseInt(date[1]) - 1;
                year = Integer.parseInt(date[2]);
            } catch (NumberFormatException ignored) {
            }
        }
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                // Same dd.MM.yyyy form Social stores for the birth date.
                String value = String.format("%02d.%02d.%04d", dayOfMonth, monthOfYear + 1, year);
                try {
                    JSONObject object = new JSONObject();
                    object.put("type", "date");
                    object.put("value", value);
                    preferences.edit().putString(key, object.toString()).apply();
                    valueText.setText(value);
                } catch (JSONException e) {
                    Log.e("Setting", e.getMessage());
                }
            }
        }, year, month, day, false);
        datePickerDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "DateDialog");
    }

    private void refreshSocial() {
        TextView button = (TextView) row.findViewById(R.id.button_setting);
        // The flag is read as a plain boolean under the key; true means logged in, so the button
        // offers logout, otherwise login.
        button.setText(preferences.getBoolean(key, def) ? "Çıkış yap" : "Giriş yap");
    }

    private void socialClicked() {
        // The activity keeps one Social instance; it is created on first use, as the activity does.
        if (AppStaticVariables.activity.social == null)
            AppStaticVariables.activity.social = new Social();
        Social social = AppStaticVariables.activity.social;

        // The stored flag alone decides whether a tap logs out or starts a login.
        if (preferences.getBoolean(key, def)) {
            if (type == TYPE_TWITTER)
                social.logoutTwitter();
            else
                social.logoutFacebook();
            // After logout the label is re-read from preferences straight away.
            refreshSocial();
        } else {
            // The auth result may arrive off the UI thread, so the relabel is posted to it; the
            // result value itself is not used, because the label is re-read from preferences.
            Social.IAuthNotifier notifier = new Social.IAuthNotifier() {
                @Override
                public void auth_result(boolean result) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSocial();
                        }
                    });
                }
            };
            // Twitter login is given the content frame's id as a container, while Facebook login
            // takes only the notifier.
            if (type == TYPE_TWITTER)
                social.authTwitter(notifier, R.id.frame_content);
            else
                social.authFacebook(notifier);
        }
    }
}
