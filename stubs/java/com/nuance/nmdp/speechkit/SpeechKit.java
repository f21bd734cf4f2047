// Stand-in for Nuance SpeechKit 1.x (com.nuance.nmdp.speechkit): no cloud service is reached; the kit makes
// the Recognizer and Vocalizer stand-ins. After release() it makes nothing more (IllegalStateException).
package com.nuance.nmdp.speechkit;

import android.content.Context;
import android.os.Handler;

public final class SpeechKit {

    private boolean released = false;

    private SpeechKit() {
    }

    public static SpeechKit initialize(Context context, String appId, String host, int port, boolean ssl, byte[] key) {
        return new SpeechKit();
    }

    public void connect() {
    }

    public void release() {
        released = true;
    }

    public Recognizer createRecognizer(Recognizer.RecognizerType type, int endOfSpeech, String language,
                                       Recognizer.Listener listener, Handler handler) {
        if (released) {
            throw new IllegalStateException("SpeechKit released");
        }
        return new Recognizer(listener, handler);
    }

    public Vocalizer createVocalizerWithLanguage(String language, Vocalizer.Listener listener, Handler handler) {
        if (released) {
            throw new IllegalStateException("SpeechKit released");
        }
        return new Vocalizer(language, listener, handler);
    }
}
