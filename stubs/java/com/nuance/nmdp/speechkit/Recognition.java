// Stand-in for Nuance SpeechKit 1.x (com.nuance.nmdp.speechkit): the texts a Recognizer heard, best first.
package com.nuance.nmdp.speechkit;

import java.util.List;

public final class Recognition {

    private final List<String> texts;

    Recognition(List<String> texts) {
        this.texts = texts;
    }

    public int getResultCount() {
        return texts.size();
    }

    public Result getResult(int index) {
        return new Result(texts.get(index));
    }

    public static final class Result {
        private final String text;

        Result(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
