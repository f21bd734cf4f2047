// Stand-in for Nuance SpeechKit 1.x (com.nuance.nmdp.speechkit): no cloud service is asked. A started
// recognizer waits for what the device's microphone hands it through the static hear(text): the text is
// delivered as its result, or, when nothing was heard, an error.
package com.nuance.nmdp.speechkit;

import android.os.Handler;

import java.util.Collections;

public final class Recognizer {

    /** Error code delivered when nothing was heard. */
    public static final int NOTHING_HEARD = 1;

    private static Recognizer listening;

    private final Listener listener;
    private final Handler handler;

    Recognizer(Listener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public void start() {
        synchronized (Recognizer.class) {
            listening = this;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordingBegin(Recognizer.this);
            }
        });
    }

    public void cancel() {
        synchronized (Recognizer.class) {
            if (listening == this) {
                listening = null;
            }
        }
    }

    /**
     * The device's microphone hands the started recognizer what it heard (null or empty: nothing).
     * Returns false when no recognizer is listening.
     */
    public static boolean hear(final String text) {
        final Recognizer recognizer;
        synchronized (Recognizer.class) {
            recognizer = listening;
            listening = null;
        }
        if (recognizer == null) {
            return false;
        }
        recognizer.handler.post(new Runnable() {
            @Override
            public void run() {
                recognizer.listener.onRecordingDone(recognizer);
                if (text == null || text.trim().length() == 0) {
                    recognizer.listener.onError(recognizer, new SpeechError() {
                        public int getErrorCode() {
                            return NOTHING_HEARD;
                        }

                        public String getErrorDetail() {
                            return "Nothing was heard";
                        }

                        public String getSuggestion() {
                            return "Speak again";
                        }
                    });
                } else {
                    recognizer.listener.onResults(recognizer, new Recognition(Collections.singletonList(text)));
                }
            }
        });
        return true;
    }

    public enum RecognizerType {
        Dictation
    }

    public interface Listener {
        void onRecordingBegin(Recognizer recognizer);

        void onRecordingDone(Recognizer recognizer);

        void onResults(Recognizer recognizer, Recognition results);

        void onError(Recognizer recognizer, SpeechError error);
    }
}
