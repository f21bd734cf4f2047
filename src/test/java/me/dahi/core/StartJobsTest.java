package me.dahi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import com.skyfishjy.library.RippleBackground;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

import device.Phone;
import device.Step;
import me.dahi.core.engine.StaticVariables;

/** The agreement, the main screen's start, a typed and a spoken command, and the recognizer's errors. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private static final String DIDNT_HEAR = "Sizi duyamadım, tekrar söyler misiniz?";

    private final Phone phone = new Phone();

    @Before
    public void freshProcess() {
        // the engine keeps its recognizer in static fields: a new app process starts without one
        StaticVariables.recognizer = null;
        StaticVariables.listening = false;
    }

    /** Waits until the agreement text has loaded: the Agree button is enabled then. */
    private void loaded() {
        for (int i = 0; i < 40 && !phone.activity().findViewById(R.id.agreeButton).isEnabled(); i++) phone.waitFor(0.25);
    }

    private boolean shown(int id) {
        View v = phone.activity().findViewById(id);
        return v != null && v.isShown();
    }

    private int micButtons(View v) {
        int n = v.getId() == R.id.button_action ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += micButtons(((ViewGroup) v).getChildAt(i));
        return n;
    }

    private String screen() {
        return String.join("\n", phone.screen());
    }

    @Test
    public void agreementIsFetchedAndAgreeOpensTheMainScreenAndIsStored() throws Exception {
        phone.start();
        loaded();
        assertTrue(screen(), screen().contains("DAHİ KULLANICI SÖZLEŞMESİ"));
        phone.tap("Kabul Ediyorum");
        assertTrue(phone.activity() instanceof DahiActivity);
        assertTrue(phone.prefs().getBoolean("dahi.demons.prefs.agreement", false));
    }

    @Test
    public void agreementWithoutNetworkSaysTryAgainAndLoadsWhenOpenedAgainOnline() throws Exception {
        phone.start();
        phone.network(false);
        phone.back();
        phone.launch();
        assertTrue(screen(), shown(R.id.text_try_again));
        assertFalse(shown(R.id.agreementScroll));
        assertFalse(phone.activity().findViewById(R.id.agreeButton).isEnabled());

        phone.network(true);
        phone.back();
        phone.launch();
        for (int i = 0; i < 40 && !shown(R.id.agreementScroll); i++) phone.waitFor(0.25);
        assertTrue(screen(), screen().contains("DAHİ KULLANICI SÖZLEŞMESİ"));
        assertFalse(shown(R.id.text_try_again));
        assertTrue(phone.activity().findViewById(R.id.agreeButton).isEnabled());
    }

    @Test
    public void mainScreenShowsTheStartCardsAsksForTheMicAndLaterJoinsAnAskCard() throws Exception {
        phone.start();
        Step first = phone.agree();
        assertEquals(Collections.singletonList(Manifest.permission.RECORD_AUDIO), first.permissionsAsked);
        assertTrue(first.toString(), first.bottomCards.get(0).startsWith("Merhaba! Ben Dahi."));
        assertTrue(shown(R.id.drawer_layout) && shown(R.id.edit_action) && shown(R.id.button_action));
        phone.allow();

        // the next start: the start cards, and the first question the first start stored and did not ask
        // joins them (the first start stores them in the background, so it may have asked the first itself)
        phone.back();
        boolean birthAsked = phone.prefs().getString("dahi.demons.prefs.asks", "").contains("\"asked\"");
        phone.launch();
        Step second = phone.agree();
        assertTrue(second.toString(), second.bottomCards.get(0).startsWith("Merhaba! Ben Dahi."));
        String below = String.join("\n", phone.swipe(true).bottomCards);
        assertEquals(below, birthAsked, below.contains("Hangi takımı tutuyorsunuz?"));
        assertEquals(below, !birthAsked, below.contains("Doğum tarihiniz nedir?"));
        // the card list slid up over the mic: the mic button is put back once, not beside the old one
        phone.swipe(true);
        phone.swipe(true);
        assertEquals(1, micButtons(phone.activity().getWindow().getDecorView()));
    }

    @Test
    public void typedCommandIsAskedSpokenShownAndSearched() throws Exception {
        phone.start();
        phone.agree();
        phone.allow();
        Step s = phone.type("tarkan kimdir");
        assertEquals(s.toString(), Collections.singletonList("Tarkan hakkında bulduklarım."), s.spoken);
        assertTrue(s.toString(), s.bottomCards.contains("Tarkan hakkında bulduklarım."));
        // the web search's card (the reply has no such text)
        assertTrue(s.toString(), String.join("\n", s.bottomCards).contains("Tarkan Tevetoğlu, Türk pop müzik şarkıcısı"));
        // the search's own output names its query as a JSON list
        List<ShadowLog.LogItem> search = ShadowLog.getLogsForTag("SearchPost");
        assertTrue(search.toString(), search.get(search.size() - 1).msg.contains("\"searchkeys\":[\"tarkan kimdir\"]"));
    }

    @Test
    public void spokenCommandFromTheMicButtonGoesTheSameWay() throws Exception {
        phone.start();
        phone.agree();
        phone.allow();
        phone.say("merhaba");
        phone.waitFor(3);
        RippleBackground ripple = (RippleBackground) phone.activity().findViewById(R.id.ripple_mic);
        assertFalse(ripple.isRippleAnimationRunning());

        Step open = phone.tap("button_action");
        assertTrue(open.toString(), open.lines.contains("microphone open (say ...)"));
        assertTrue(ripple.isRippleAnimationRunning());
        Step s = phone.say("orhan pamuk kimdir");
        assertFalse(ripple.isRippleAnimationRunning());
        assertEquals(s.toString(), Collections.singletonList("Orhan Pamuk hakkında bulduklarım."), s.spoken);
        assertTrue(s.toString(), String.join("\n", s.bottomCards).contains("Orhan Pamuk, Türk romancı. 2006 Nobel"));

        // the speaker button while the answer is spoken: the answer stops at once and the microphone opens
        assertTrue(StaticVariables.voice.iAmSpeaking);
        phone.activity().findViewById(R.id.image_nuance).performClick();
        assertFalse(StaticVariables.voice.iAmSpeaking);
        Step talk = phone.waitFor(0);
        assertTrue(talk.toString(), talk.lines.contains("microphone open (say ...)"));
        // the reply's text is the list's first card; the list may have scrolled it up out of sight, so the person
        // scrolls back to it
        ((DahiActivity) phone.activity()).RecycleManager.scrollToPositionWithOffset(1, 0);
        Step top = phone.waitFor(0);
        assertTrue(top.toString(), top.bottomCards.contains("Orhan Pamuk hakkında bulduklarım."));
    }

    @Test
    public void recognizerErrorsRetryTwiceOrShowTheCantListenCard() throws Exception {
        phone.start();
        phone.agree();
        phone.allow(); // the microphone opens once allowed

        // silence: "didn't hear" and the microphone again, twice; the third time it stays closed
        for (int i = 0; i < 2; i++) {
            assertEquals(Collections.singletonList(DIDNT_HEAR), phone.say("").spoken);
            assertTrue(phone.waitFor(3).lines.contains("microphone open (say ...)"));
        }
        assertTrue(phone.say("").spoken.isEmpty());
        assertFalse(phone.waitFor(3).lines.contains("microphone open (say ...)"));

        // the network goes while listening: the can't-listen card slides up
        phone.tap("button_action");
        Step s = phone.network(false);
        phone.waitFor(1);
        assertEquals(s.toString(), "Şu anda sizi dinleyemiyorum.", phone.topCard());
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED,
                ((SlidingUpPanelLayout) phone.activity().findViewById(R.id.sliding_panel)).getPanelState());
        assertTrue(s.spoken.isEmpty());
    }
}
