/*
 * Declares the callbacks a host supplies to the engine: an Android Context, posting Runnables to
 * the UI thread, voice-state notifications, command, action and confirmation hooks that take JSON
 * parameters, parameter view updates, integer error codes, the search result object and
 * SpeechKitInfo. It only declares methods; every behaviour comes from the implementing class.
 */
package me.dahi.core.engine;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IController {
    Context getApplicationContext();

    void setNotListenViews();

    void setListenViews();

    void onBeginVoice();

    void onDoneVoice();

    void onWaitVoice();

    void runOnUiThread(Runnable runnable);

    boolean applyOperation(String command, JSONArray params);

    void runConfirmation(String method, JSONArray inputs, List<String> texts);

    void callAction(String command);


    void subAction(String command, String actionId, boolean record);
    void cancelOperation(String command);

    void setParamViews(Object data, boolean last);

    void keywordDetected(String keyWord);

    void listen();

    void onError(int error);


    void updateParamView(JSONObject jsonObject);

    /**
     * Receives the object built by GoogleParser.getResults, which is empty when the download or
     * parsing failed.
     */
    void setSearchResults(JSONObject jsonObject);

    SpeechKitInfo getSpeechKitInfo();

}
