/*
 * Runs the mail, Twitter and Facebook commands through Phone and checks the consent and log-in
 * flows and the preferences they leave. Reading mail first fires a Google consent intent. A denial
 * means the inbox is not read, a grant speaks the unread summary, and later requests read at once.
 * Tweets are checked through text printed to System.out, and Facebook posts through
 * GraphRequest.posts. The log-in commands store an auth flag and token or user, and an emptied
 * consumer key leaves the flag off.
 */
package me.dahi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.facebook.GraphRequest;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import device.Phone;
import device.Step;

/** Unread mail read aloud, posts to Facebook and Twitter, the log-in commands. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    private final Phone phone = new Phone();

    private void open() throws Exception {
        phone.agree();
        phone.allow();
    }

    @Test
    public void readMailAsksGoogleConsentOnceThenReadsTheUnreadInbox() throws Exception {
        open();
        String inbox = "5 okunmamış mesajınız var Ayşe Yılmaz gönderdi Hafta sonu kahvaltı Kargo Takip gönderdi "
                + "Gönderiniz dağıtıma çıktı Mehmet Demir gönderdi Toplantı notları Banka Bilgilendirme gönderdi "
                + "Hesap özetiniz hazır Can Öztürk gönderdi Re: Toplantı notları ";
        Step asked = phone.type("maillerimi oku");
        assertEquals(GoogleAuthUtil.CONSENT, asked.intents.get(0).getAction());
        // Denying the consent leaves the inbox unread.
        assertFalse(phone.deny().spoken.contains(inbox));
        phone.type("maillerimi oku");
        assertTrue(phone.allow().spoken.contains(inbox));
        Step again = phone.type("maillerimi oku");
        // With consent already given, no consent intent is sent and the inbox is read straight
        // away.
        assertTrue(again.intents.isEmpty());
        assertTrue(again.spoken.contains(inbox));
    }

    @Test
    public void postsLogInFirstThenGoOutWithTheStoredLogIn() throws Exception {
        open();
        ByteArrayOutputStream server = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is captured with auto-flush as UTF-8 and restored in finally, so later output
        // is not lost if an assertion fails.
        System.setOut(new PrintStream(server, true, "UTF-8"));
        try {
            Step first = phone.type("twitter'da paylaş: ilk tweetim");
            // The first post goes through a log-in that redirects to CallbackURL and stores the
            // Twitter auth flag.
            assertTrue(first.toString(), first.toString().contains("redirects to " + AppStaticVariables.CallbackURL));
            assertTrue(phone.prefs().getBoolean("dahi.demons.prefs.twitter.auth", false));
            Step second = phone.type("twitter'da paylaş: ikinci tweetim");
            // With the log-in stored, the second post opens no browser.
            assertFalse(second.toString(), second.toString().contains("browser:"));
        } finally {
            System.setOut(out);
        }
        String kept = server.toString("UTF-8");
        assertTrue(kept, kept.contains("tweeted: ilk tweetim") && kept.contains("tweeted: ikinci tweetim"));

        phone.type("facebook'ta paylaş: herkese selam");
        assertTrue(GraphRequest.posts.contains("herkese selam"));
        assertTrue(phone.prefs().getBoolean("dahi.demons.prefs.facebook.auth", false));
        // After the Facebook post the birth preference holds 31.07.1990 in its date JSON form.
        assertEquals("{\"type\":\"date\",\"value\":\"31.07.1990\"}", phone.prefs().getString("dahi.demons.prefs.birth", ""));
    }

    @Test
    public void logInCommandsStoreTheStateAndAFailedTokenRequestLeavesItOff() throws Exception {
        open();
        String key = AppStaticVariables.ConsumerKey;
        // An empty consumer key makes the token request fail. The command records no error and
        // leaves the flag off. The static key is restored in finally because it outlives this
        // test.
        AppStaticVariables.ConsumerKey = "";
        try {
            Step failed = phone.type("twitter'a giriş yap");
            assertTrue(failed.errors.toString(), failed.errors.isEmpty());
            assertFalse(phone.prefs().getBoolean("dahi.demons.prefs.twitter.auth", false));
        } finally {
            AppStaticVariables.ConsumerKey = key;
        }
        phone.type("twitter'a giriş yap");
        assertTrue(phone.prefs().getBoolean("dahi.demons.prefs.twitter.auth", false));
        // With the key back, logging in stores the flag and a non-empty token.
        assertFalse(phone.prefs().getString("dahi.demons.prefs.twitter.auth.token", "").isEmpty());
        phone.type("facebook'a giriş yap");
        assertTrue(phone.prefs().getBoolean("dahi.demons.prefs.facebook.auth", false));
        // The Facebook log-in stores the flag and a user entry containing the user's name.
        assertTrue(phone.prefs().getString("dahi.demons.prefs.facebook.auth.user", "").contains("Ayşe Yılmaz"));
    }
}
