/*
 * Robolectric tests of the work the app does away from the main screen, driven through the Phone
 * test device. Most tests call phone.agree and phone.allow, then act through helpers such as type,
 * say, pushText, headset, gps and network. They check the Step each call returns: its spoken
 * lines, cards, started intents, services and notifications. State carries over through static
 * fields, which newProcess resets before each test, and through SharedPreferences keys under
 * dahi.demons.prefs that the tests seed and read. The GCM test instead builds GCMIntentService
 * directly and reads the notification manager's shadow.
 */
package me.dahi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.AlarmClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import me.dahi.core.demons.ConnectivityChangedReceiver;
import me.dahi.core.demons.GCMIntentService;
import me.dahi.core.engine.StaticVariables;

import device.Phone;
import device.Step;

/** Push messages, the headset listening service, the location log, connectivity. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    @Before
    public void newProcess() {
        // the app keeps its recognizer in static fields: a new process starts without one
        StaticVariables.recognizer = null;
        StaticVariables.listening = false;
    }

    /** Swipes the card list up until the words are on the screen; the screen's texts. */
    private String swipeTo(String words) {
        // Stops after at most six swipes; if the words never appear, the returned text lacks them
        // and the caller's contains check fails rather than looping on.
        for (int i = 0; i < 6 && !phone.screen().contains(words); i++) phone.swipe(true);
        return phone.screen().toString();
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing title into "null", and string concatenation does the same
        // for a missing text, so an absent part shows up in the failure message instead of
        // throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Walks through the three push kinds in turn: a text push reruns its command when tapped, a
     * node push replays its messages as speech and as a card, and a message push opens a card of
     * category, link and text.
     */
    @Test
    public void pushesOpenTheTextTheNodeOrTheMessageCardAndTheUserIdIsTheRegistrationId() throws Exception {
        phone.agree();
        phone.allow();
        // The registration id is read only after consent and permissions; an empty default would
        // fail the prefix check, so the check also proves that registration stored an id.
        String id = phone.prefs().getString("dahi.demons.prefs.gcm.id", "");
        assertTrue(id.startsWith("device-"));
        assertTrue(phone.type("kullanıcı kimliğim").spoken.contains("Kullanıcı kimliğiniz: " + id));

        assertEquals("Dahi | saat kaç", text(phone.pushText("saat kaç", null).notifications.get(0)));
        assertTrue(phone.tapNotification("").spoken.get(0).startsWith("Saat "));

        // The part after " | " becomes the notification's text, as the next assertion shows, while
        // the JSON carries the message that is spoken and shown when the notification is tapped.
        String node = "{\"messages\":[{\"type\":\"text\",\"text\":\"Şemsiyenizi alın.\"}],\"tag\":[\"weather\",\"finish\"],"
                + "\"detail\":{\"intent\":\"weather\"}} | Hava uyarısı";
        assertEquals("Dahi | Hava uyarısı", text(phone.pushNode(node).notifications.get(0)));
        Step shown = phone.tapNotification("");
        assertTrue(shown.spoken.contains("Şemsiyenizi alın."));
        assertTrue(shown.bottomCards.contains("Şemsiyenizi alın."));

        assertEquals("Duyuru | Yeni özellik geldi", text(phone.pushMessage("Duyuru", "Yeni özellik geldi", "http://server.example/haber/1").notifications.get(0)));
        // The card shows the link between category and text, while the notification above showed
        // only category and text.
        assertEquals("Duyuru | http://server.example/haber/1 | Yeni özellik geldi", phone.tapNotification("").bottomCards.get(0));

        // the screen a push opened on top of the others still takes commands
        assertTrue(phone.type("merhaba").spoken.get(0).endsWith("Size nasıl yardımcı olabilirim?"));
    }

    @Test
    public void gcmMessagesChooseTheirKindAndOnlyMessagesAreShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // GCMIntentService keeps the last push in static fields; clearing them first keeps earlier
        // tests from leaking into the assertions below.
        GCMIntentService.text = "";
        GCMIntentService.json = "";

        // A deleted_messages push makes no notification even though it carries a message extra.
        Intent deleted = new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "x");
        Robolectric.buildIntentService(GCMIntentService.class, deleted).create().handleIntent();
        assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());

        // DahiText wins over DahiNode; json keeps the last node or message
        Intent both = new Intent().putExtra("DahiText", "saat kaç").putExtra("DahiNode", "{}").putExtra("message", "m");
        Robolectric.buildIntentService(GCMIntentService.class, both).create().handleIntent();
        assertEquals("saat kaç", GCMIntentService.text);
        assertEquals("", GCMIntentService.json);
        // The notification's PendingIntent is unwrapped to the Intent it would start; its push
        // extra records the kind the service chose, expected 0 for this text push and 2 for the
        // message push below.
        Intent opened = Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(GCMIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertEquals(0, opened.getIntExtra("push", -1));

        // a message without a link is kept with an empty one; the next notification replaces the last
        Intent message = new Intent().putExtra("category", "Duyuru").putExtra("message", "m2");
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
        JSONObject json = new JSONObject(GCMIntentService.json);
        assertEquals("", json.getString("link"));
        assertEquals("Duyuru", json.getString("category"));
        // Two pushes still leave one notification because both post under NOTIFICATION_ID, so the
        // later replaces the earlier.
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        opened = Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(GCMIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertEquals(2, opened.getIntExtra("push", -1));
    }

    @Test
    public void headsetServiceListensOnTheButtonAndAnswersWithoutTheScreen() throws Exception {
        phone.agree();
        phone.allow();
        // an app the server's own list lacks: only the phone's apps sent with the command name it
        phone.installApp("com.example.notes", "Notlar");
        phone.type("kulaklık modunu aç");
        // Leaving the main screen first means every later answer comes from the service, with no
        // activity in front.
        assertTrue(phone.back().lines.contains("home screen"));

        Step plugged = phone.headset(true);
        assertTrue(plugged.services.contains("started: RecognitionService"));
        assertTrue(plugged.lines.contains("notification 1: Dahi : Kulaklık tuşu aktif"));

        assertTrue(phone.headsetButton().lines.contains("service RecognitionService gets .demons.RecognitionService {mode=foreground}"));
        // Each button press starts a listening session, and the wait gives it time before say
        // delivers the speech; every command below repeats this press, wait and say pattern.
        phone.waitFor(1.5);
        Step call = phone.say("05551234567 numarasını ara");
        assertEquals("tel:05551234567", call.intents.get(0).getDataString());
        assertTrue(call.spoken.contains("05551234567 aranıyor."));
        phone.back();

        phone.headsetButton();
        phone.waitFor(1.5);
        assertTrue(phone.say("yarın sabah yedide uyandır").spoken.contains("Yarın saat 07:00 için alarm kuruyorum."));
        // The alarm intent and its confirmation come only in the step two seconds later, not with
        // the spoken reply.
        Step alarm = phone.waitFor(2);
        assertEquals(7, alarm.intents.get(0).getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertTrue(alarm.spoken.contains("Alarm kuruldu."));

        phone.headsetButton();
        phone.waitFor(1.5);
        Step timer = phone.say("5 dakikalık zamanlayıcı kur");
        assertTrue(timer.services.contains("started: TimerService"));

        phone.headsetButton();
        phone.waitFor(1.5);
        Step open = phone.say("hesap makinesini aç");
        assertEquals("com.android.calculator2", open.intents.get(0).getComponent().getPackageName());
        assertTrue(open.spoken.contains("Hesap Makinesi açılıyor."));

        phone.headsetButton();
        phone.waitFor(1.5);
        assertEquals("com.example.notes", phone.say("notları aç").intents.get(0).getComponent().getPackageName());

        phone.headsetButton();
        phone.waitFor(1.5);
        assertTrue(phone.say("saat kaç").spoken.get(0).startsWith("Saat "));

        phone.headsetButton();
        phone.waitFor(1.5);
        // The news keeps being read after the reply's own step, so the spoken lines of the next
        // three seconds are joined to it before the check.
        String read = String.join("\n", phone.say("son dakika haberleri").spoken) + "\n" + String.join("\n", phone.waitFor(3).spoken);
        assertTrue(read, read.contains("İşte son dakika haberleri.\nİstanbul'da yeni metro hattı hizmete açıldı, Yeni metro hattı bu sabah"));

        // After the service is closed from its notif_close button, neither the button nor
        // unplugging starts or stops anything; only a new plug starts it again.
        assertTrue(phone.tapNotification("notif_close").services.contains("stopped: RecognitionService"));
        assertTrue(phone.headsetButton().services.isEmpty());
        assertTrue(phone.headset(false).services.isEmpty());
        Step again = phone.headset(true);
        assertTrue(again.services.contains("started: RecognitionService"));
        assertTrue(again.messages.isEmpty()); // nothing asked through the closed screen
        assertTrue(phone.headset(false).services.contains("stopped: RecognitionService"));
    }

    @Test
    public void locationRunsLogFixesAndTheNextStartsOfferHomeThenWork() throws Exception {
        // fixes of earlier days: nights at home, weekday office hours at work
        JSONArray log = new JSONArray();
        String[] times = {"2026.12.14 23:10", "2026.12.15 2:5", "2026.12.15 10:30", "2026.12.15 21:0", "2026.12.16 11:45", "2026.12.16 15:20"};
        // Within each group the fixes differ only in the fourth decimal, so each group falls on
        // one place; the first group's latitude of about 41.05 is the home value checked later.
        double[][] places = {{41.0500, 29.0300}, {41.0501, 29.0301}, {41.0082, 28.9784}, {41.0499, 29.0299}, {41.0083, 28.9785}, {41.0081, 28.9783}};
        for (int i = 0; i < times.length; i++) {
            log.put(new JSONObject().put("time", times[i]).put("lat", places[i][0]).put("lng", places[i][1]));
        }
        phone.prefs().edit().putString("dahi.demons.prefs.log", log.toString()).apply();

        phone.agree();
        phone.allow();
        phone.gps(40.9900, 29.0200);
        // The location run appends the current fix to the six seeded ones, giving seven entries
        // with 40.99 as the last latitude.
        assertTrue(phone.waitFor(15).services.contains("started: LocationService"));
        JSONArray logged = new JSONArray(phone.prefs().getString("dahi.demons.prefs.log", ""));
        assertEquals(7, logged.length());
        assertEquals(40.99, logged.getJSONObject(6).getDouble("lat"), 1e-9);
        // the next run finds no cached fix and asks for one: the fix that comes after it is logged too
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        // The long wait reaches the next run, which with no last known location must ask for a
        // fresh fix before it can log.
        phone.waitFor(900);
        phone.gps(40.9900, 29.0200);
        assertTrue(new JSONArray(phone.prefs().getString("dahi.demons.prefs.log", "")).length() > 7);
        phone.back();

        phone.agree();
        // This start offers home; the work offer only comes on the start after it.
        assertTrue(swipeTo("(Evet)").contains("Bu konumu ev adresiniz olarak kaydetmemi ister misiniz?"));
        phone.tap("Evet");
        String saved = new JSONObject(phone.prefs().getString("dahi.demons.prefs.home", "")).getString("value");
        // The home is stored as "lat lng", and its latitude must come from the seeded cluster,
        // about 41.05, not from the current fix at 40.99.
        assertEquals(41.05, Double.parseDouble(saved.split(" ")[0]), 0.001);
        phone.back();

        phone.agree();
        assertTrue(swipeTo("(Hayır)").contains("Bu konumu iş yeriniz olarak kaydetmemi ister misiniz?"));
        // Ticking check_askagain before Hayır turns the work offer off: nothing is saved, and
        // permitbusiness reads false even though the default passed here is true.
        phone.tap("check_askagain");
        phone.tap("Hayır");
        assertEquals("", phone.prefs().getString("dahi.demons.prefs.business", ""));
        assertFalse(AppStaticFunctions.readBooleanPref(phone.prefs(), "dahi.demons.prefs.permitbusiness", true));
    }

    @Test
    public void aCommandWithoutTheNetworkShowsTheNoConnectionCardUntilItIsBack() throws Exception {
        phone.agree();
        phone.allow();
        phone.network(false);
        assertFalse(ConnectivityChangedReceiver.connected);
        Step offline = phone.type("saat kaç");
        assertTrue(offline.topCard.contains("İnternet bağlantısı yok."));
        assertTrue(offline.spoken.isEmpty());
        phone.network(true);
        assertTrue(ConnectivityChangedReceiver.connected);
        assertTrue(phone.type("saat kaç").spoken.get(0).startsWith("Saat "));
    }
}
