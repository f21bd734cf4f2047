package me.dahi.core.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the dialogue does once the app has said its text (DahiNode.whichAction). */
@RunWith(RobolectricTestRunner.class)
public class VoiceFlowRulesTest {

    /** Calls the engine makes on the screen, by name, with their arguments. */
    private final List<Object[]> calls = new ArrayList<>();

    private IController recordingController() {
        return (IController) Proxy.newProxyInstance(IController.class.getClassLoader(), new Class<?>[]{IController.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getApplicationContext":
                                return RuntimeEnvironment.getApplication();
                            case "getSpeechKitInfo":
                                return new SpeechKitInfo("speech.example", 443, false, "APP_ID", new byte[]{0});
                        }
                        List<Object> call = new ArrayList<Object>();
                        call.add(method.getName());
                        if (args != null) {
                            call.addAll(Arrays.asList(args));
                        }
                        calls.add(call.toArray());
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
    }

    /** Says a text with the voice and lets the vocalizer finish it; returns the flow calls made. */
    private List<String> sayAndFinish(Voice voice, int whichAction) {
        DahiNode.whichAction = whichAction;
        calls.clear();
        voice.speak("Kimi arayayım?", false, true);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<String> names = new ArrayList<>();
        for (Object[] call : calls) {
            if (!((String) call[0]).endsWith("Voice")) {
                names.add((String) call[0]);
            }
        }
        return names;
    }

    @After
    public void tearDown() {
        DahiNode.reset();
        StaticVariables.CurrentController = null;
        StaticVariables.voice = null;
        StaticVariables.speechKit = null;
    }

    @Test
    public void afterSpeakingTheDialogueListensConfirmsOrRunsTheOperation() throws Exception {
        StaticVariables.CurrentController = recordingController();
        DahiNode.actionOperationMethod = "call";
        DahiNode.actionOperationInputs = new JSONArray("[\"Ali\"]");
        DahiNode.actionOperationTexts = Arrays.asList("Ali", "aransın mı?");
        Voice dialogue = new Voice(null);

        assertEquals(Arrays.asList("listen"), sayAndFinish(dialogue, 2));
        assertEquals(2, DahiNode.whichAction);

        assertEquals(Arrays.asList("runConfirmation"), sayAndFinish(dialogue, 3));
        Object[] confirm = find("runConfirmation");
        assertEquals("call", confirm[1]);
        assertSame(DahiNode.actionOperationInputs, confirm[2]);
        assertSame(DahiNode.actionOperationTexts, confirm[3]);
        assertEquals(1, DahiNode.whichAction);

        assertEquals(Arrays.asList("applyOperation"), sayAndFinish(dialogue, 4));
        Object[] apply = find("applyOperation");
        assertEquals("call", apply[1]);
        assertSame(DahiNode.actionOperationInputs, apply[2]);
        assertEquals(1, DahiNode.whichAction);

        // A voice of a screen or a service says its text and leaves the dialogue alone.
        assertEquals(new ArrayList<String>(), sayAndFinish(new Voice(RuntimeEnvironment.getApplication()), 2));
        assertFalse(StaticVariables.voice.iAmSpeaking);
    }

    private Object[] find(String name) {
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                return call;
            }
        }
        throw new AssertionError(name + " not called");
    }
}
