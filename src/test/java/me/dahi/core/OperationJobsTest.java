/*
 * Drives the app through a Phone that types Turkish commands and returns a Step, which records
 * what followed: speech, cards, intents, permission prompts and map text. Each test checks one
 * group of operations by its effects in the Robolectric environment: translations, weather, saved
 * places, calls, the web screen, alarms, calendar, timer, recorder, camera, device switches,
 * volume, app launch, map places, malformed operation input and stored preferences. Every test
 * first calls open, so the agreement is accepted and the microphone allowed before any command.
 * Prompts raised later are answered with allow or deny, and the Step that call returns carries the
 * result. System services, files and preferences are read from the application context to confirm
 * side effects.
 */
package me.dahi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import device.Phone;
import device.Step;
import me.dahi.core.lib.Flashlight;

/** The operations of DahiActivity.applyOperation, each run from a typed command. */
@RunWith(RobolectricTestRunner.class)
public class OperationJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test drives its own Phone.
     */
    private final Phone phone = new Phone();
    /**
     * The Robolectric application context, used to reach system services, the content resolver and
     * external files.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Opens the app, accepts the agreement and allows the microphone. */
    private void open() throws Exception {
        // agree comes first: as StartJobsTest shows, its Step asks for RECORD_AUDIO, which allow
        // then answers.
        phone.agree();
        phone.allow();
    }

    private String pref(String key) {
        // Returns null for an absent key, so the assertEquals checks fail on a comparison instead
        // of throwing.
        return phone.prefs().getString(key, null);
    }

    @Test
    public void readAndTranslateSpeakInTheGivenLanguage() throws Exception {
        open();
        // The speech line carries the locale it was spoken in, so reading aloud in English is
        // checked as en_US.
        assertTrue(phone.type("ingilizce oku: good morning").lines.contains("said[en_US]: good morning"));
        Step t = phone.type("elma ingilizce ne demek");
        // The word is translated and the translation, not the question, is spoken in English.
        assertTrue(t.toString(), t.lines.contains("said[en_US]: apple"));
    }

    @Test
    public void showWeatherPutsTheNodesDaysInATopCard() throws Exception {
        open();
        String card = phone.type("istanbul'da hava nasıl").topCard;
        // Fields are joined with " | "; the card begins with one day's values and ends with
        // another's, so it holds several days.
        assertTrue(card, card.startsWith("18° | parçalı bulutlu | En yüksek | 21° | En düşük | 14°"));
        assertTrue(card, card.endsWith("20° | açık | En yüksek | 23° | En düşük | 15°"));
    }

    @Test
    public void homeIsSavedFromThePositionAndTheRouteThereIsDrawn() throws Exception {
        open();
        // With no location permission and no fix yet, asking for the way home reports that no
        // position was found.
        assertTrue(phone.type("eve nasıl giderim").spoken.contains("Konumunuz bulunamadı."));
        // The permission is asked by command and granted, then a fix is set, so "burası evim" has
        // a position to store.
        phone.type("konum izni ver");
        phone.allow();
        phone.gps(41.05, 29.0);
        phone.type("burası evim");
        // The home is stored as JSON, type location, with latitude and longitude joined by a space
        // in Java's double form (29.0, not 29).
        assertEquals("{\"type\":\"location\",\"value\":\"41.05 29.0\"}", pref("dahi.demons.prefs.home"));
        // Leaving, moving and relaunching shows that the saved home outlives the activity, since
        // it is read back from preferences.
        phone.back();
        phone.gps(41.03, 28.98);
        phone.launch();
        phone.agree();
        Step route = phone.type("eve nasıl giderim");
        // The route runs from the current fix to the home, each coordinate printed with five
        // decimals (41.03 becomes 41.03000).
        assertTrue(route.map, route.map.contains("yol: 41.03000,28.98000 -> 41.05000,29.00000"));
        // The work place has a separate key, so it is still unset even though home is saved.
        assertTrue(phone.type("işe nasıl giderim").spoken.contains("İş yeri konumunuz henüz belirlenmedi."));
        phone.gps(41.06, 29.01);
        phone.type("burası iş yerim");
        assertEquals("{\"type\":\"location\",\"value\":\"41.06 29.01\"}", pref("dahi.demons.prefs.business"));
    }

    @Test
    public void callAsksForThePermissionThenCallsAndSaysNotCalledWithoutASim() throws Exception {
        open();
        // The first call only raises the CALL_PHONE prompt; no intent goes out until it is
        // granted.
        Step asked = phone.type("05551234567 ara");
        assertTrue(asked.permissionsAsked.contains(Manifest.permission.CALL_PHONE));
        assertTrue(asked.intents.isEmpty());
        // The grant resumes the command, and the Step of allow holds the ACTION_CALL intent with a
        // tel: URI.
        Intent call = phone.allow().intents.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:05551234567", call.getDataString());
        phone.back();
        // The Robolectric shadow reports no SIM; from then on the command fires no intent and
        // speaks the failure line.
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Step noSim = phone.type("05551234567 ara");
        assertTrue(noSim.intents.isEmpty());
        assertTrue(noSim.spoken.contains("Arama yapılamadı."));
    }

    @Test
    public void browserAndTrafficOpenTheWebScreenAndBackClosesIt() throws Exception {
        open();
        Step site = phone.type("example.com sitesini aç");
        assertTrue(site.toString(), site.toString().contains("browser: http://example.com"));
        DahiActivity dahi = (DahiActivity) phone.activity();
        // The web screen is a fragment found by WEB_TAG. Back removes it but keeps the same
        // DahiActivity instance in front.
        assertNotNull(dahi.getSupportFragmentManager().findFragmentByTag(DahiActivity.WEB_TAG));
        phone.back();
        assertNull(dahi.getSupportFragmentManager().findFragmentByTag(DahiActivity.WEB_TAG));
        assertEquals(dahi, phone.activity());
        Step traffic = phone.type("trafik durumu");
        // Traffic opens a map URL centred at 41.037,28.985, zoom 14, with the traffic layer. The
        // errors check shows it opens without recorded errors.
        assertTrue(traffic.toString(), traffic.toString().contains("browser: https://www.google.com/maps/@?api=1&map_action=map&center=41.037,28.985&zoom=14&layer=traffic"));
        assertTrue(traffic.errors.toString(), traffic.errors.isEmpty());
    }

    @Test
    public void confirmedAlarmIsSetForTheDayAndTime() throws Exception {
        open();
        phone.type("cuma 07:30'da beni uyandır");
        // The alarm intent is found in the Step after six seconds of waiting, not in the Step of
        // typing.
        Step set = phone.waitFor(6);
        Intent alarm = set.intents.get(0);
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        // EXTRA_DAYS holds Calendar day constants; "cuma" maps to Calendar.FRIDAY, so the list
        // prints as [6].
        assertEquals("[" + Calendar.FRIDAY + "]", String.valueOf(alarm.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS)));
        assertTrue(set.spoken.contains("Alarm kuruldu."));
        phone.type("öbür gün 09:00'da beni uyandır");
        // "öbür gün" is two days ahead; the expected day is computed from today, so a run on a
        // Monday expects Wednesday (4).
        Calendar after = Calendar.getInstance();
        after.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals("[" + after.get(Calendar.DAY_OF_WEEK) + "]", String.valueOf(phone.waitFor(6).intents.get(0).getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS)));
    }

    @Test
    public void calendarPermissionsComeFirstThenTheEventIsAddedAndTodayIsListed() throws Exception {
        open();
        // WRITE_CALENDAR is asked before anything is written, so no event exists yet.
        Step asked = phone.type("yarın 11:00 doktor takvimime ekle");
        assertTrue(asked.permissionsAsked.contains(Manifest.permission.WRITE_CALENDAR));
        assertTrue(asked.calendar.isEmpty());
        Step added = phone.allow();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        // The title is capitalised and the event lasts one hour when no end is given: 11:00 to
        // 12:00 on tomorrow's date.
        assertEquals("Doktor, " + day + " 11:00 - " + day + " 12:00", added.calendar.get(0));
        assertTrue(added.spoken.contains("Etkinlik oluşturuldu."));

        // An event spanning now, from ten minutes before (600000 ms) to ten minutes after, is
        // inserted straight into calendar 1.
        ContentValues now = new ContentValues();
        now.put(CalendarContract.Events.CALENDAR_ID, 1);
        now.put(CalendarContract.Events.TITLE, "Kahve");
        now.put(CalendarContract.Events.DTSTART, System.currentTimeMillis() - 600000);
        now.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 600000);
        now.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, now);
        assertTrue(phone.type("takvimimi göster").permissionsAsked.contains(Manifest.permission.READ_CALENDAR));
        String card = phone.allow().topCard;
        // Listing needs READ_CALENDAR; once granted, the card shows today's Kahve and not
        // tomorrow's Doktor.
        assertTrue(card, card.contains("Kahve") && !card.contains("Doktor"));
    }

    @Test
    public void timerCountsDownInItsCardAndNotificationWithPauseAndContinue() throws Exception {
        open();
        // "beş saniyelik" sets five seconds: TimerService starts, the card shows 00:05 with a
        // pause button, and notification 2 offers Durdur and Kapat.
        Step set = phone.type("beş saniyelik zamanlayıcı kur");
        assertTrue(set.services.contains("started: TimerService"));
        assertEquals("00:05 | Durdur", set.topCard);
        assertTrue(set.toString(), set.lines.contains("notification 2: Dahi | 00:05 | [Durdur] [Kapat]"));
        // Two seconds later the card shows 00:03.
        assertEquals("00:03 | Durdur", phone.waitFor(2).topCard);
        // Pausing from the notification turns the card's button into Devam and the notification's
        // into Sürdür. Two more seconds leave 00:03 unchanged.
        Step paused = phone.tapNotification("durdur");
        assertEquals("00:03 | Devam", paused.topCard);
        assertTrue(paused.lines.contains("notification 2: Dahi | 00:03 | [Sürdür] [Kapat]"));
        assertEquals("00:03 | Devam", phone.waitFor(2).topCard);
        phone.tapNotification("sürdür");
        // After resuming, four seconds cover the three left, so the card reads 00:00. The service
        // reports stopped within three more seconds.
        assertEquals("00:00", phone.waitFor(4).topCard);
        assertTrue(phone.waitFor(3).services.contains("stopped: TimerService"));
        // Closing the card leaves an empty top card.
        assertEquals("", phone.tap("button_close").topCard);
    }

    @Test
    public void recorderRecordsForTheGivenTimeWithProgress() throws Exception {
        open();
        // "on saniyelik" sets ten seconds, and the bar's maximum is 10, one unit per second.
        assertEquals("Kaydediliyor… | Durdur", phone.type("on saniyelik ses kaydı başlat").topCard);
        ProgressBar progress = (ProgressBar) phone.activity().findViewById(R.id.progress_record);
        assertEquals(10, progress.getMax());
        phone.waitFor(4);
        // After four seconds the bar is checked within 3 to 5, leaving a second of slack either
        // way for timing.
        assertTrue(progress.getProgress() >= 3 && progress.getProgress() <= 5);
        phone.waitFor(8);
        // After twelve seconds in all the bar stays at its maximum of 10.
        assertEquals(10, progress.getProgress());
        assertEquals("", phone.tap("button_close").topCard);
    }

    @Test
    public void photoAsksForTheCameraThenShootsWithTheBackOrFrontCamera() throws Exception {
        open();
        phone.type("fotoğraf çek");
        // The CAMERA prompt appears within three seconds of the command, not in the typing Step.
        assertTrue(phone.waitFor(3).permissionsAsked.contains(Manifest.permission.CAMERA));
        // After the grant TakePictureActivity opens, then closes by itself, having opened camera
        // 0, the back camera.
        assertTrue(phone.allow().toString().contains("screen: TakePictureActivity"));
        assertTrue(phone.waitFor(3).toString().contains("closed: TakePictureActivity"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Exactly one picture is saved in the app's external Pictures directory, named with a
        // Dahi_ prefix.
        File[] photos = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().startsWith("Dahi_"));
        phone.type("selfie çek");
        phone.waitFor(6);
        // "selfie" opens camera 1 instead of 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void featuresAreSwitchedAndGpsOnlyWhereAllowed() throws Exception {
        open();
        assertTrue(phone.type("fener aç").permissionsAsked.contains(Manifest.permission.CAMERA));
        phone.allow();
        // Flashlight keeps its Camera in a private static field; reflection reads it to see the
        // torch mode while on and a null field once switched off.
        java.lang.reflect.Field torch = Flashlight.class.getDeclaredField("camera");
        torch.setAccessible(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ((Camera) torch.get(null)).getParameters().getFlashMode());
        phone.type("fener kapat");
        assertNull(torch.get(null));

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // "kablosuz" and "wifi" both reach the same WifiManager state.
        phone.type("kablosuz kapat");
        assertFalse(wifi.isWifiEnabled());
        phone.type("wifi aç");
        assertTrue(wifi.isWifiEnabled());
        phone.type("bluetooth aç");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        phone.type("bluetooth kapat");
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // -1 is the fallback when LOCATION_MODE is unset. Without WRITE_SECURE_SETTINGS, "gps
        // kapat" leaves the mode as it was.
        int mode = Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1);
        phone.type("gps kapat");
        assertEquals(mode, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1));
        phone.grant("WRITE_SECURE_SETTINGS");
        phone.type("gps kapat");
        // With the permission granted, turning GPS off sets battery-saving mode rather than
        // turning location fully off.
        assertEquals(Settings.Secure.LOCATION_MODE_BATTERY_SAVING, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1));
    }

    @Test
    public void volumeStepsTheMusicStreamAndBatteryStateIsSpoken() throws Exception {
        open();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music stream moves one step per command: 5 becomes 6, then two lowering phrasings
        // bring it to 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        phone.type("sesi aç");
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        phone.type("sesi kıs");
        phone.type("müziğin sesini azalt");
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The battery level and the charging state are spoken in one sentence.
        assertTrue(phone.type("pil durumu").spoken.contains("Şarj seviyesi yüzde 80, şarj olmuyor"));
    }

    @Test
    public void openAppLaunchesThatPackage() throws Exception {
        open();
        Intent launched = phone.type("hesap makinesini aç").intents.get(0);
        // The calculator command sends an ACTION_MAIN intent addressed to that package.
        assertEquals("com.android.calculator2", launched.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
    }

    @Test
    public void placesAndPathsGoOnTheMapBehindTheCards() throws Exception {
        open();
        Step places = phone.type("en yakın eczane");
        // Map text lists each marker by name and coordinates with five decimals, and the bottom
        // cards give each place's phone number.
        assertTrue(places.map, places.map.startsWith("Harita: işaretler: Taksim Meydan Eczanesi @41.03620,28.98610 | Cihangir Eczanesi"));
        assertTrue(places.toString(), String.join("\n", places.bottomCards).contains("Taksim Meydan Eczanesi | Telefon : 02122515050"));
        String path = phone.type("galata kulesine nasıl giderim").map;
        // The route starts at the current position, 41.037,28.985, and leads towards Galata
        // Kulesi.
        assertTrue(path, path.contains("Konumunuz @41.03700,28.98500 | Galata Kulesi") && path.contains("yol: 41.03700,28.98500 -> "));
        // The card list's background is fully transparent (alpha 0), so the map behind it stays
        // visible.
        assertEquals(0, ((ColorDrawable) ((DahiActivity) phone.activity()).RecycleLayout.getBackground()).getAlpha());
    }

    @Test
    public void operationWithBadInputRunsNothing() throws Exception {
        open();
        // A pushed node whose custom message calls setTimer with inputs [%s, "dakika"]; %s is
        // filled with the count to test.
        String node = "{\"messages\":[{\"type\":\"custom\",\"text\":{\"method\":\"setTimer\",\"inputs\":[%s,\"dakika\"]}}],"
                + "\"tag\":[\"timer\",\"finish\"],\"detail\":{\"intent\":\"timer\"}}";
        // The node is acted on through an empty notification label. The word "beş" as a count
        // starts no TimerService and leaves the top card empty.
        phone.pushNode(String.format(node, "\"beş\""));
        Step bad = phone.tapNotification("");
        assertFalse(bad.toString(), bad.toString().contains("TimerService"));
        assertEquals("", bad.topCard);
        phone.pushNode(String.format(node, "2"));
        Step good = phone.tapNotification("");
        // The number 2 with "dakika" becomes count=120000: 2 × 60 × 1000 milliseconds.
        assertTrue(good.toString(), good.toString().contains("service started: TimerService {action=start, count=120000}"));
    }

    @Test
    public void preferencesAreStoredInTheirJsonFormAndPermissionIsAsked() throws Exception {
        open();
        phone.type("doğum tarihim 5.3.1990");
        // "5.3.1990" is stored as a date JSON value with day and month zero-padded, 05.03.1990.
        assertEquals("{\"type\":\"date\",\"value\":\"05.03.1990\"}", pref("dahi.demons.prefs.birth"));
        phone.type("kulaklık modunu kapat");
        // Turning headset mode off stores a boolean JSON value with a literal false.
        assertEquals("{\"type\":\"boolean\",\"value\":false}", pref("dahi.demons.prefs.action.headset"));
        assertTrue(phone.type("konum izni ver").permissionsAsked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        phone.deny();
        // After the location permission is denied, asking again by another phrase yields at least
        // one message.
        assertNotEquals(0, phone.type("gps izni ver").messages.size());
    }
}
