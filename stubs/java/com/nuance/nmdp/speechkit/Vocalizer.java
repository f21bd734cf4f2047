// Stand-in for Nuance SpeechKit 1.x (com.nuance.nmdp.speechkit): no cloud voice. speakString logs the text
// (Log.i "Vocalizer") and tells its listener that speaking began, at once, and was done shortly after
// (about 60 ms a character, at most 2 s), both posted on its Handler.
package com.nuance.nmdp.speechkit;

import android.os.Handler;
import android.util.Log;

public final class Vocalizer {

    private final Listener listener;
    private final Handler handler;
    private String language;
    private Runnable pendingDone;

    Vocalizer(String language, Listener listener, Handler handler) {
        this.language = language;
        this.listener = listener;
        this.handler = handler;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void speakString(final String text, final Object context) {
        Log.i("Vocalizer", "speak[" + language + "]: " + text);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSpeakingBegin(Vocalizer.this, text, context);
            }
        });
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                if (pendingDone == this) {
                    pendingDone = null;
                }
                listener.onSpeakingDone(Vocalizer.this, text, null, context);
            }
        };
        pendingDone = done;
        handler.postDelayed(done, Math.min(2000, 60L * (text == null ? 0 : text.length())));
    }

    /** Stops the text being spoken: its done is not delivered. */
    public void cancel() {
        if (pendingDone != null) {
            handler.removeCallbacks(pendingDone);
            pendingDone = null;
        }
    }

    public interface Listener {
        void onSpeakingBegin(Vocalizer vocalizer, String text, Object context);

        void onSpeakingDone(Vocalizer vocalizer, String text, SpeechError error, Object context);
    }
}
