package me.dahi.core.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.Vocalizer;

/**
 * Text to speech front end. Speaks through the Nuance Vocalizer ("nuance") or through the TTS URL
 * player OldVoice ("google"); both report back through the Vocalizer.Listener callbacks below.
 * While it speaks it is StaticVariables.voice and drives the controller's speaking views; when it
 * ends it calls its listener, says the text queued with setNext and, for a dialogue voice,
 * carries the dialogue on.
 */
public class Voice implements Vocalizer.Listener {

    public interface VoiceListener {
        /**
         * @param voice_id   the voice_id of the voice that ended
         * @param lost_focus true when it was stopped or cut off by another voice before its end
         */
        void done(int voice_id, boolean lost_focus);
    }

    /** Voice to speak once the current one ends; see setNext. */
    public static Voice next_voice;
    private static String next_text;
    private static boolean next_wait;
    private static boolean next_notify;

    private static String default_lang = "tr";
    private static String default_tts = "nuance";

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public boolean iAmSpeaking = false;
    public int voice_id = 0;

    /**
     * Only the dialogue controllers (NewDahiController, DahiController) make a Voice without a
     * context; such a voice carries the dialogue on when its text has been spoken.
     */
    private final boolean dialogue;
    private final VoiceListener listener;
    private boolean notify;
    /** Context object of the text now being spoken; null when silent. */
    private Object utterance;
    private Vocalizer vocalizer;
    private OldVoice oldVoice;

    public Voice(Context context) {
        this(context, null);
    }

    public Voice(Context context, VoiceListener listener) {
        this.dialogue = context == null;
        this.listener = listener;
    }

    public void speak(String text, boolean wait, boolean notify) {
        speak(text, wait, default_lang, notify);
    }

    public void speak(String text, boolean wait, boolean notify, String lang) {
        speak(text, wait, lang, notify);
    }

    /**
     * @param wait   true: when another voice is speaking, say this after it (setNext) instead of
     *               cutting it off
     * @param lang   language code ("tr", "en", or a locale such as "tr_TR")
     * @param notify true: show the wait / speaking / done states on the controller
     */
    public void speak(String text, boolean wait, String lang, boolean notify) {
        Voice current = StaticVariables.voice;
        if (wait && current != null && current != this && current.iAmSpeaking) {
            setNext(this, text, false, notify);
            return;
        }
        if (current != null && current.iAmSpeaking) {
            current.halt();
        }
        StaticVariables.voice = this;
        this.notify = notify;
        final Object token = new Object();
        utterance = token;
        iAmSpeaking = true;
        if (notify) {
            runMain(new Runnable() {
                @Override
                public void run() {
                    if (StaticVariables.CurrentController != null)
                        StaticVariables.CurrentController.onWaitVoice();
                }
            });
        }
        if (text == null || text.trim().isEmpty()) {
            finish(token, false);
            return;
        }
        if (lang == null || lang.isEmpty()) {
            lang = default_lang;
        }
        try {
            if (default_tts.contentEquals("google")) {
                if (oldVoice == null) {
                    oldVoice = new OldVoice(this);
                }
                final String say = text;
                final String code = shortLang(lang);
                // OldVoice prepares its players synchronously over the network.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        oldVoice.speak(say, code, token);
                    }
                });
            } else {
                String locale = localeLang(lang);
                if (vocalizer == null) {
                    vocalizer = StaticFunctions.getSpeechKit().createVocalizerWithLanguage(locale, this, handler);
                } else {
                    vocalizer.setLanguage(locale);
                }
                vocalizer.speakString(text, token);
            }
        } catch (Exception e) {
            Log.e("Voice", "speak failed: " + e.getMessage());
            finish(token, false);
        }
    }

    /** Stops speaking at once; the text queued with setNext is dropped. */
    public void stop() {
        next_voice = null;
        halt();
    }

    /** Says text with voice after the current speech ends, or now when nothing is speaking. */
    public static void setNext(Voice voice, String text, boolean wait, boolean notify) {
        next_voice = voice;
        next_text = text;
        next_wait = wait;
        next_notify = notify;
        Voice current = StaticVariables.voice;
        if (current == null || !current.iAmSpeaking) {
            speakNext();
        }
    }

    public static void setDefaultLang(String lang) {
        if (lang != null && !lang.isEmpty()) {
            default_lang = lang;
        }
    }

    /** "nuance" or "google"; "" keeps the current engine. */
    public static void setDefaultTTS(String tts) {
        if (tts != null && !tts.isEmpty()) {
            default_tts = tts;
        }
    }

    @Override
    public void onSpeakingBegin(Vocalizer vocalizer, String text, Object context) {
        if (context != null && context == utterance && notify) {
            runMain(new Runnable() {
                @Override
                public void run() {
                    if (StaticVariables.CurrentController != null)
                        StaticVariables.CurrentController.onBeginVoice();
                }
            });
        }
    }

    @Override
    public void onSpeakingDone(Vocalizer vocalizer, String text, SpeechError error, Object context) {
        if (error != null) {
            Log.w("Voice", "speaking error " + error.getErrorCode() + " " + error.getErrorDetail());
        }
        finish(context, false);
    }

    /** Cuts the current text off, reporting it as lost focus. */
    private void halt() {
        Object token = utterance;
        if (token == null) {
            return;
        }
        finish(token, true);
        if (vocalizer != null) {
            vocalizer.cancel();
        }
        if (oldVoice != null) {
            oldVoice.stopPlaying(false);
        }
    }

    /** Ends the text spoken under token once; later or stale callbacks are ignored. */
    private void finish(Object token, final boolean lost_focus) {
        if (token == null || token != utterance) {
            return;
        }
        utterance = null;
        iAmSpeaking = false;
        final boolean notified = notify;
        Runnable end = new Runnable() {
            @Override
            public void run() {
                if (notified && StaticVariables.CurrentController != null) {
                    StaticVariables.CurrentController.onDoneVoice();
                }
                if (listener != null) {
                    listener.done(voice_id, lost_focus);
                }
                if (!lost_focus) {
                    speakNext();
                    if (dialogue) {
                        carryOn();
                    }
                }
            }
        };
        // A text cut off is reported after the call that cut it off has returned, as the
        // vocalizer reports its cancel.
        if (lost_focus) {
            handler.post(end);
        } else {
            runMain(end);
        }
    }

    /**
     * Next step of the dialogue whose text was just spoken, as NewDahiController and
     * DahiController leave it in DahiNode: 2 a question → listen for the answer; 3 a confirmation
     * → show the confirmation block; 4 a wait message → run the operation. 3 and 4 are reset
     * after acting; 2 stays, since AsyncHttpPost reads it for the answer.
     */
    private void carryOn() {
        IController controller = StaticVariables.CurrentController;
        if (controller == null) {
            return;
        }
        switch (DahiNode.whichAction) {
            case 2:
                controller.listen();
                break;
            case 3:
                DahiNode.whichAction = 1;
                controller.runConfirmation(DahiNode.actionOperationMethod, DahiNode.actionOperationInputs, DahiNode.actionOperationTexts);
                break;
            case 4:
                DahiNode.whichAction = 1;
                controller.applyOperation(DahiNode.actionOperationMethod, DahiNode.actionOperationInputs);
                break;
        }
    }

    private static void speakNext() {
        Voice voice = next_voice;
        if (voice == null) {
            return;
        }
        next_voice = null;
        voice.speak(next_text, next_wait, next_notify);
    }

    private static void runMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /** Vocalizer language: "tr" → "tr_TR" through StaticVariables.LangMap. */
    private static String localeLang(String lang) {
        if (lang.contains("_") || lang.contains("-")) {
            return lang.replace('-', '_');
        }
        StaticFunctions.createLangMap();
        String[] entry = StaticVariables.LangMap.get(lang);
        return entry != null ? entry[0] : lang;
    }

    /** TTS URL language: "tr_TR" → "tr". */
    private static String shortLang(String lang) {
        return lang.split("[_-]")[0];
    }
}
