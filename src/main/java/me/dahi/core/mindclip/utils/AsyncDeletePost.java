/*
 * Carries a JSON object for a delete request and reports back through IDeleteNotif once the task
 * finishes. onPostExecute gives the callback the result flag and the same object passed to the
 * constructor, so the receiver can tell which item the report is about.
 */
package me.dahi.core.mindclip.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncDeletePost extends AsyncTask {

    boolean result;
    JSONObject to_sent;
    IDeleteNotif callback;

    public AsyncDeletePost(JSONObject object, IDeleteNotif callback) {
        to_sent = object;
        // result starts false, and the callback receives whatever value it holds when
        // onPostExecute runs.
        result = false;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            JSONObject body = new JSONObject();
            body.put("id", to_sent.getString("id"));
            result = Boolean.parseBoolean(StaticVariables.post(StaticVariables.DeleteExt, body).trim());
        } catch (JSONException | IOException e) {
            Log.e("AsyncDeletePost", String.valueOf(e.getMessage()));
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        callback.deleteResult(result, to_sent);

        super.onPostExecute(o);
    }

    public interface IDeleteNotif {

        /**
         * sent is the exact object given to the constructor, so the receiver can match it against
         * its own data.
         */
        void deleteResult(boolean result, JSONObject sent);
    }
}
