/*
 * Carries a JSON object for a save request and reports back through ISaveNotif when the task
 * completes. onPostExecute passes the result string and the original object to resultId on the UI
 * thread.
 */
package me.dahi.core.mindclip.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncNotifPost extends AsyncTask {

    JSONObject to_sent;
    String result;
    ISaveNotif callback;

    public AsyncNotifPost(JSONObject json, ISaveNotif fragment) {
        to_sent = json;
        callback = fragment;
        // Starts as the empty string; resultId receives whatever value result holds when
        // onPostExecute runs.
        result = "";
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // A clip that already has an id was saved before: it is edited, otherwise saved as new.
        String ext = to_sent.has("id") ? StaticVariables.EditExt : StaticVariables.NotifExt;
        try {
            JSONObject body = new JSONObject();
            body.put("clip", to_sent);
            // savePush answers with the new id, editPush with "true".
            result = StaticVariables.post(ext, body).trim();
        } catch (JSONException | IOException e) {
            Log.e("AsyncNotifPost", String.valueOf(e.getMessage()));
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        callback.resultId(result, to_sent);

        super.onPostExecute(o);
    }

    public interface ISaveNotif {

        /**
         * A Fragment already provides getActivity, so a fragment can implement this interface just
         * by adding resultId.
         */
        Activity getActivity();
        void resultId(String result, JSONObject to_sent);
    }
}
