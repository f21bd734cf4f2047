// Stand-in for Nuance SpeechKit 1.x (com.nuance.nmdp.speechkit): an error of the speech service.
package com.nuance.nmdp.speechkit;

public interface SpeechError {
    int getErrorCode();

    String getErrorDetail();

    String getSuggestion();
}
