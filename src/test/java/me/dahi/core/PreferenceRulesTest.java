package me.dahi.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import me.dahi.core.entities.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The boolean preference form that setBooleanPreference writes and the switches read. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceRulesTest {

    @Test
    public void readBooleanPrefReadsTheJsonFormAndFallsBackOnMissingOrBadValues() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("on", "{\"type\":\"boolean\",\"value\":true}")
                .putString("off", "{\"type\":\"boolean\",\"value\":false}")
                .putString("bad", "true")
                .apply();
        assertTrue(AppStaticFunctions.readBooleanPref(prefs, "on", false));
        assertFalse(AppStaticFunctions.readBooleanPref(prefs, "off", true));
        assertTrue(AppStaticFunctions.readBooleanPref(prefs, "missing", true));
        assertFalse(AppStaticFunctions.readBooleanPref(prefs, "bad", false));
    }

    @Test
    public void settingToggleStoresWhatReadBooleanPrefReads() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
        String key = "dahi.demons.prefs.permithome";
        LinearLayout list = new LinearLayout(activity);

        new Setting(activity, list, key, true, "Ev", 1);
        CheckBox check = (CheckBox) list.getChildAt(0).findViewById(R.id.check_setting);
        assertTrue(check.isChecked());
        check.performClick();
        assertFalse(AppStaticFunctions.readBooleanPref(prefs, key, true));

        new Setting(activity, list, key, true, "Ev", 1);
        CheckBox again = (CheckBox) list.getChildAt(1).findViewById(R.id.check_setting);
        assertFalse(again.isChecked());
        again.performClick();
        assertTrue(AppStaticFunctions.readBooleanPref(prefs, key, false));
    }
}
