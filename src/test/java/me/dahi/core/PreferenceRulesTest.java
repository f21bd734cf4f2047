/*
 * Checks readBooleanPref on the "dahi.demons.prefs" file. A JSON object of type boolean yields its
 * value, and a missing key yields the given default. A plain "true" that is not in the JSON form
 * is expected to give false when the default is false.
 */
package me.dahi.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The boolean preference form that setBooleanPreference writes and the switches read. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceRulesTest {

    @Test
    public void readBooleanPrefReadsTheJsonFormAndFallsBackOnMissingOrBadValues() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once, so the reads right after see these
        // values.
        prefs.edit()
                .putString("on", "{\"type\":\"boolean\",\"value\":true}")
                .putString("off", "{\"type\":\"boolean\",\"value\":false}")
                .putString("bad", "true")
                .apply();
        assertTrue(AppStaticFunctions.readBooleanPref(prefs, "on", false));
        assertFalse(AppStaticFunctions.readBooleanPref(prefs, "off", true));
        // A missing key returns the default passed in, here true.
        assertTrue(AppStaticFunctions.readBooleanPref(prefs, "missing", true));
        assertFalse(AppStaticFunctions.readBooleanPref(prefs, "bad", false));
    }
}
