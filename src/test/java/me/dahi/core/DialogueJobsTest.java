/*
 * Robolectric tests of replies that go on over several steps, driven through the Phone test
 * device: questions answered by voice, card values sent back, confirm and wait operations, and
 * contact names in a reply. The keep helper collects the intents of each step into started, and
 * last reads the newest one with a given action, because an app may start a step after the one
 * that caused it. tapWhenCountdownStarts hooks the current card's content so a confirmation button
 * is clicked as soon as its block is added. Static fields that hold the recognizer and the contact
 * cache are reset before each test.
 */
package me.dahi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import device.Phone;
import device.Step;
import me.dahi.core.engine.StaticVariables;

/** A reply that asks back, cards sent back, confirm and wait operations, a contact in a reply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogueJobsTest {

    private final Phone phone = new Phone();
    /**
     * Collects intents across steps, since an operation may start its app in a later step than the
     * tap or reply being checked.
     */
    private final List<Intent> started = new ArrayList<Intent>();

    @Before
    public void freshProcess() {
        // the app keeps its recognizer and contact cache in static fields: a new process starts without them
        StaticVariables.recognizer = null;
        StaticVariables.listening = false;
        AppStaticVariables.contactsTreeMap = null;
    }

    private void open() throws Exception {
        phone.agree();
        phone.allow();
    }

    /** The step, with the other apps it started kept for the test. */
    private Step keep(Step step) {
        started.addAll(step.intents);
        return step;
    }

    private Intent last(String action) {
        Intent found = null;
        // The loop does not stop at a match, so the newest intent with the action wins; with no
        // match the result is null.
        for (Intent i : started) if (action.equals(i.getAction())) found = i;
        return found;
    }

    /** The person taps the confirmation block's button as soon as its countdown starts. */
    private static void tapWhenCountdownStarts(final int button) {
        ((ViewGroup) DahiActivity.CurrentHolder.CardContent).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, final View child) {
                // Only the added child that holds the button is the confirmation block; the click
                // is posted so it runs after the add has finished.
                if (child.findViewById(button) != null) {
                    child.post(new Runnable() {
                        @Override
                        public void run() {
                            child.findViewById(button).performClick();
                        }
                    });
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    @Test
    public void aQuestionIsSpokenWithItsViewsTheMicOpensAndTheAnswerUpdatesTheViewsInPlace() throws Exception {
        open();
        phone.grant(Manifest.permission.WRITE_CALENDAR);
        Step ask = phone.type("etkinlik ekle");
        assertEquals("Etkinliğin adı ne olsun?", ask.spoken.get(0));
        assertTrue(ask.topCard, ask.topCard.startsWith("Başlık : | [] | Tarih : |"));
        String listening = ask + "\n" + phone.waitFor(2);
        assertTrue(listening, listening.contains("microphone open"));
        // the mic button stops listening: the cancelled recognizer hears nothing until it is pressed again
        phone.tap("button_action");
        assertTrue(phone.say("toplantı").spoken.isEmpty());
        phone.tap("button_action");

        Step answer = phone.say("toplantı");
        assertTrue(answer.topCard, answer.topCard.startsWith("Başlık : | [Toplantı] | Tarih : |"));
        assertTrue(answer.calendar.get(0), answer.calendar.get(0).startsWith("Toplantı, "));
        assertEquals("event detail: text", ShadowLog.getLogsForTag("EngineActivity").get(0).msg);
    }

    @Test
    public void cardValuesGoToCallCommonAfterTheRequiredFieldsAndItsOperationRuns() throws Exception {
        open();
        phone.type("ahmete mesaj gönder");
        assertEquals("Lütfen metin alanını doldurun.", phone.tap("button_line").messages.get(0));
        phone.write("Mesaj", "selam");
        Intent sms = phone.tap("button_line").intents.get(0);
        assertEquals("smsto:Ahmet", sms.getDataString());
        assertEquals("selam", sms.getStringExtra("sms_body"));
        phone.back();

        // the horizontal pick: the tapped day goes to the server with the card's time
        phone.type("alarm kur");
        // The tapped day is sent with the card's own time, so the alarm is expected at 7:30 though
        // only the day was picked.
        Step picked = keep(phone.tap("salı"));
        assertEquals(7, last(AlarmClock.ACTION_SET_ALARM).getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, last(AlarmClock.ACTION_SET_ALARM).getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Alarm kuruldu.", picked.spoken.get(0));

        // an answer spoken while the card is open is sent with the card
        phone.type("alarm kur");
        phone.waitFor(2);
        phone.tap("button_action");
        Step spoken = keep(phone.say("akşam sekizde"));
        assertEquals(20, last(AlarmClock.ACTION_SET_ALARM).getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        // The spoken answer updates the card's time field to 20:00 as well as setting the alarm
        // hour.
        assertTrue(spoken.topCard, spoken.topCard.endsWith("Saat : | 20:00"));
    }

    @Test
    public void confirmRunsWhenItsCountdownEndsOrIsConfirmedNotWhenCancelledAndWaitRunsAfterItsMessage() throws Exception {
        open();
        phone.grant(Manifest.permission.CAMERA);
        Step confirm = phone.type("05551234567'ye merhaba diye mesaj gönder");
        // Nothing starts yet; the sms is sent only when the confirm block's countdown ends within
        // the next two seconds.
        assertTrue(confirm.intents.isEmpty());
        assertEquals("Mesaj : | [merhaba] | Numara : | [05551234567] | Gönder", confirm.topCard);
        keep(phone.waitFor(2));
        assertEquals("smsto:05551234567", last(Intent.ACTION_SENDTO).getDataString());
        assertEquals("merhaba", last(Intent.ACTION_SENDTO).getStringExtra("sms_body"));
        phone.back();

        // started is cleared so that last sees only intents from the cancelled case.
        started.clear();
        phone.type("05551234567'ye merhaba diye mesaj gönder");
        tapWhenCountdownStarts(R.id.button_negative);
        Step cancelled = keep(phone.waitFor(5));
        // After a cancel no SENDTO comes even five seconds later, and the card still ends with its
        // Gönder button.
        assertEquals(null, last(Intent.ACTION_SENDTO));
        assertTrue(cancelled.topCard, cancelled.topCard.endsWith("| Gönder"));

        phone.type("yarın yedide alarm kur");
        tapWhenCountdownStarts(R.id.button_positive);
        Step confirmed = keep(phone.waitFor(2));
        assertEquals(7, last(AlarmClock.ACTION_SET_ALARM).getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertTrue(confirmed.topCard, confirmed.topCard.endsWith("| Alarm kuruldu."));

        // The wait operation speaks its message first and starts the camera screen only about two
        // seconds later.
        Step wait = phone.type("fotoğraf çek");
        assertEquals("Gülümseyin!", wait.spoken.get(0));
        String photo = wait + "\n" + phone.waitFor(2);
        assertTrue(photo, photo.contains("TakePictureActivity"));
    }

    @Test
    public void aNameInAReplyGoesOnWithOneContactAndSeveralOpenThePickerWhosePickIsRemembered() throws Exception {
        open();
        phone.grant(Manifest.permission.CALL_PHONE);
        phone.contact("Annem Ayşe", "05551110001");
        phone.contact("Annem Fatma", "05551110002");
        phone.contact("Babam", "05552220000");
        // the contacts allowed in the Settings app: the next start sends them with the commands
        phone.grant(Manifest.permission.READ_CONTACTS);
        // Leaving and agreeing again gives the new start that sends the contacts with the
        // commands.
        phone.back();
        phone.agree();

        Step one = phone.type("babamı ara");
        assertEquals("tel:05552220000", one.intents.get(0).getDataString());
        phone.back();

        Step several = phone.type("annemi ara");
        assertEquals("Annem için bir kişi seçin.", several.spoken.get(0));
        assertTrue(phone.screen().toString(), phone.screen().contains("annem ayşe") && phone.screen().contains("annem fatma"));
        // Typing part of a name into edit_action filters the picker rows by substring, leaving
        // only the matching contact.
        phone.write("edit_action", "nem Fat");
        assertTrue(phone.screen().toString(), !phone.screen().contains("annem ayşe") && phone.screen().contains("annem fatma"));
        Step picked = phone.tap("annem fatma");
        assertEquals("tel:05551110002", picked.intents.get(0).getDataString());
        assertEquals("05551110002", AppStaticFunctions.getFavorite("Annem"));
        phone.back();

        Step again = phone.type("annemi ara");
        assertEquals("tel:05551110002", again.intents.get(0).getDataString());
    }
}
