/*
 * Walks the Settings screen through Phone to create, edit and delete reminders and to list and
 * remove favourite contacts. Results are checked in the local "clips" and "contacts.shortname"
 * preferences and, through the server helper, on the reminders server. That helper posts JSON
 * tagged with the app's device id to a named endpoint, acting as the same user's other device.
 * serverClip lists the user's reminders and finds one by label. Comparing ids between the local
 * list and the server shows that an edit updates the same reminder instead of adding one.
 */
package me.dahi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import device.Phone;

/** Reminders and favourites, opened from the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class RemindersFavouritesTest {

    private final Phone phone = new Phone();

    /**
     * Accepts the agreement, allows the microphone, then opens the navigation menu and taps its
     * Ayarlar entry.
     */
    private void openSettings() throws Exception {
        phone.agree();
        phone.allow();
        phone.tap("image_nav");
        phone.tap("Ayarlar");
    }

    private String screen() {
        return phone.screen().toString();
    }

    /** The same user's other device talking to the reminders server. */
    private static String server(String ext, JSONObject body) throws Exception {
        // The body is changed in place: userId is set to AppStaticVariables.device_id, so the
        // server works on the same user's data as the app.
        body.put("userId", AppStaticVariables.device_id);
        // The endpoint name is appended to one base path, for example callUserPush, savePush or
        // deletePush.
        HttpURLConnection c = (HttpURLConnection) new URL("http://server.example/api/mc/" + ext).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The body is written as UTF-8 and the stream is closed before the response is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole response one token; an empty response returns an
            // empty string.
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    private static JSONObject serverClip(String label) throws Exception {
        // Returns the first reminder whose label matches, or null when none does.
        JSONArray clips = new JSONArray(server("callUserPush", new JSONObject()));
        for (int i = 0; i < clips.length(); i++) {
            if (clips.getJSONObject(i).getString("label").equals(label)) return clips.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void reminderIsSavedEditedAndDeletedOnTheServer() throws Exception {
        openSettings();
        phone.tap("Yeni hatırlatıcı");
        assertTrue(screen(), screen().contains("Fatura Ödeme"));
        phone.tap("Su İçme");
        // Saving before a required parameter is chosen is refused with "Parametre eksik".
        assertTrue(phone.tap("button_save_category").messages.contains("Parametre eksik"));
        phone.tap("Sıklık");
        phone.tap("2 saatte bir");
        phone.back();
        assertTrue(phone.tap("button_save_category").messages.contains("Kaydedildi"));
        // The id of the first locally stored clip must equal the server's id for the same label,
        // so both sides hold one reminder.
        String id = new JSONArray(phone.prefs().getString("clips", "[]")).getJSONObject(0).getString("id");
        assertEquals(id, serverClip("Su İçme").getString("id"));

        phone.back();
        phone.tap("Hatırlatıcılarım");
        assertTrue(screen(), screen().contains("Sıklık : 2 saatte bir"));
        phone.tap("image_edit");
        phone.tap("Miktar");
        phone.tap("1 bardak");
        phone.back();
        assertTrue(phone.tap("button_save_category").messages.contains("Kaydedildi"));
        assertTrue(screen(), screen().contains("Miktar : 1 bardak"));
        // Edited choices reach the server as a JSON array string, and the id is unchanged, so the
        // edit did not create a new reminder.
        assertEquals("[\"1\"]", serverClip("Su İçme").getJSONObject("params").getJSONObject("miktar").getString("selected_values"));
        assertEquals(id, serverClip("Su İçme").getString("id"));

        // Deleting clears the reminder from the screen and the server, and leaves the local clips
        // as an empty array.
        phone.tap("image_delete");
        assertFalse(screen(), screen().contains("Su İçme"));
        assertEquals(null, serverClip("Su İçme"));
        assertEquals("[]", phone.prefs().getString("clips", ""));
    }

    @Test
    public void favouritesListNicknameNameAndNumberAndRemoveOne() throws Exception {
        // Cleared so the contact cache is built again and picks up the contact added below.
        AppStaticVariables.contactsTreeMap = null; // the contact cache of a fresh process
        phone.agree();
        phone.allow();
        phone.grant("READ_CONTACTS");
        phone.contact("Ayşe Yılmaz", "05551234567");
        // What the contact picker remembers when a name in a reply matches several contacts.
        AppStaticFunctions.addFavorite("Annem", "05551234567");
        AppStaticFunctions.addFavorite("Patron", "05329876543");
        phone.tap("image_nav");
        phone.tap("Ayarlar");
        phone.tap("Favori kişiler");
        String shown = screen();
        // A favourite whose number matches a contact shows the contact's name in lower case;
        // "Patron" has no contact and shows only nickname and number.
        assertTrue(shown, shown.contains("Annem") && shown.contains("ayşe yılmaz") && shown.contains("05551234567"));
        assertTrue(shown, shown.contains("Patron") && shown.contains("05329876543"));

        // The first remove button drops "Annem", and the stored list keeps the rest as value and
        // tag objects.
        phone.tap("image_value_select");
        assertFalse(screen(), screen().contains("Annem"));
        assertEquals("[{\"value\":\"05329876543\",\"tag\":\"Patron\"}]", phone.prefs().getString("contacts.shortname", ""));
    }

    @Test
    public void unsavedPickAsksBeforeLeavingAndServerSideChangesReachTheList() throws Exception {
        // Set so the reminders list syncs with the server when opened.
        AppStaticVariables.check_clips = true; // a fresh process syncs once
        openSettings();
        // A pick in a later parameter still counts as a selection (the first one is untouched).
        phone.tap("Yeni hatırlatıcı");
        phone.tap("İlaç Hatırlatıcı");
        phone.tap("Saatler");
        phone.tap("08:00");
        phone.back();
        // Leaving with an unsaved pick asks for confirmation. Choosing Kaydet still fails the
        // required-parameter check and stays on the edit screen.
        assertTrue(phone.tap("button_back_category").messages.toString().contains("Hatırlatıcı kaydedilmeyecek?"));
        assertTrue(phone.tap("Kaydet").messages.contains("Parametre eksik"));
        assertTrue(screen(), screen().contains("button_save_category"));
        phone.back();
        phone.back();

        // Saved from the user's other device: the list syncs it in.
        JSONObject clip = new JSONObject("{label:'Spor',params:{gunler:{label:'Günler',type:'multi',validation:true,"
                + "values:[{text:'Salı',selected:true}],selected_values:['Salı']}}}");
        // savePush answers with the new reminder's id as the whole response body.
        String id = server("savePush", new JSONObject().put("clip", clip));
        phone.tap("Hatırlatıcılarım");
        assertTrue(screen(), screen().contains("Günler : Salı"));
        // Opening the list copies the server-side reminder into the local clips.
        assertTrue(phone.prefs().getString("clips", "").contains(id));

        // Deleted there meanwhile: the server refuses, the reminder stays.
        server("deletePush", new JSONObject().put("id", id));
        // Once the server no longer has the reminder, deleting it in the app shows "Bir hata
        // oluştu" and the reminder stays listed.
        assertTrue(phone.tap("image_delete").messages.contains("Bir hata oluştu"));
        assertTrue(screen(), screen().contains("Günler : Salı"));
    }
}
