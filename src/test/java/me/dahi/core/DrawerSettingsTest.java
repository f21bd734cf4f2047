/*
 * Robolectric tests of the navigation drawer and the Settings screen, driven through the Phone
 * test device. The first test opens the drawer with image_nav, taps items by their labels and
 * checks which permissions each asks for and what it speaks. The second writes settings through
 * the Settings rows and reads them back from SharedPreferences, where each is stored as JSON with
 * a type and a value. It then starts the app again and checks that the start reads those values.
 * allCards scrolls through every bottom card so that rows off screen are read as well.
 */
package me.dahi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import device.Phone;
import device.Step;
import me.dahi.core.entities.NavigationItem;

/** The navigation drawer and the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {

    private final Phone phone = new Phone();

    private void open() throws Exception {
        phone.agree();
        phone.allow();
    }

    private String screen() {
        return phone.screen().toString();
    }

    @Test
    public void drawerItemsAskTheirPermissionSendTheirCommandAndOpenSettings() throws Exception {
        open();
        ListView list = (ListView) phone.activity().findViewById(R.id.drawer_list_view);
        List<String> hints = new ArrayList<String>();
        // Commands of the first 13 drawer items; the input field's hint must be one of them.
        for (int i = 0; i < 13; i++) hints.add(((NavigationItem) list.getItemAtPosition(i)).command);
        String hint = ((EditText) phone.activity().findViewById(R.id.edit_action)).getHint().toString();
        assertTrue(hint, hints.contains(hint));

        phone.tap("image_nav");
        Step weather = phone.tap("Hava Durumu");
        // The weather item asks for fine location but still answers; after allow, the currency
        // item asks for nothing.
        assertTrue(weather.permissionsAsked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(weather.spoken.toString(), weather.spoken.toString().contains("parçalı bulutlu"));
        phone.allow();
        phone.tap("image_nav");
        Step currency = phone.tap("Döviz");
        assertTrue(currency.permissionsAsked.isEmpty());
        assertTrue(currency.spoken.toString(), currency.spoken.toString().toLowerCase(Locale.ROOT).contains("dolar"));

        phone.tap("image_nav");
        phone.tap("Ayarlar");
        assertTrue(screen(), screen().contains("Doğum Tarihi"));
        phone.back();
        // back from Settings returns to the main screen, where the birth date row is gone.
        assertFalse(screen(), screen().contains("Doğum Tarihi"));
    }

    /** The texts of every card in the bottom list, scrolled through as the person would. */
    private String allCards() {
        RecyclerView list = ((DahiActivity) phone.activity()).RecycleLayout;
        StringBuilder seen = new StringBuilder();
        // Scrolls to each position in turn because only bound rows can be read; a card may be
        // appended more than once, which the contains checks allow.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            phone.waitFor(0.05);
            seen.append(phone.bottomCards());
        }
        return seen.toString();
    }

    @Test
    public void settingsRowsStoreWhatTheStartAndTheSocialRowsRead() throws Exception {
        // A pending home stored before the first start makes that start offer the savehome card.
        phone.prefs().edit().putString("dahi.demons.prefs.temp.home", "41.05 29.01").apply();
        String saveHome = RuntimeEnvironment.getApplication().getString(R.string.savehome);
        phone.agree();
        String first = allCards();
        assertTrue(first, first.contains(saveHome));
        phone.allow();

        phone.tap("image_nav");
        phone.tap("Ayarlar");
        phone.tap("check_setting");
        // Tapping check_setting turns permithome off, stored as a boolean JSON value.
        assertEquals("{\"type\":\"boolean\",\"value\":false}", phone.prefs().getString("dahi.demons.prefs.permithome", ""));

        phone.tap("Doğum Tarihi");
        // Confirming the date picker unchanged stores today, formatted as dd.MM.yyyy.
        phone.tap("done");
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date());
        assertEquals("{\"type\":\"date\",\"value\":\"" + today + "\"}", phone.prefs().getString("dahi.demons.prefs.birth", ""));
        assertTrue(screen(), screen().contains(today));

        // Facebook: the profile fills only what is still empty (the team, not the birth date).
        phone.tap("Giriş yap");
        assertTrue(phone.prefs().getBoolean("dahi.demons.prefs.facebook.auth", false));
        assertTrue(phone.prefs().getString("dahi.demons.prefs.birth", "").contains(today));
        assertTrue(phone.prefs().getString("dahi.demons.prefs.team", "").contains("Galatasaray"));
        // Twitter: the sign-in page redirects to the callback, the token is stored.
        Step twitter = phone.tap("Giriş yap");
        assertTrue(twitter.toString(), twitter.toString().contains("redirects to " + AppStaticVariables.CallbackURL));
        assertTrue(phone.prefs().getBoolean("dahi.demons.prefs.twitter.auth", false));
        assertFalse(screen(), screen().contains("Giriş yap"));
        phone.tap("Çıkış yap");
        assertFalse(phone.prefs().getBoolean("dahi.demons.prefs.facebook.auth", true));
        assertTrue(screen(), screen().contains("Giriş yap"));

        // The next start, with the home toggle off, offers no home card.
        phone.back();
        phone.back();
        // The new start reads permithome as false, so the stored pending home is no longer
        // offered.
        phone.launch();
        phone.agree();
        String next = allCards();
        assertFalse(next, next.contains(saveHome));
    }
}
