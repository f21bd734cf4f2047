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

import me.dahi.core.AppStaticVariables;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
        OkHttpClient client = new OkHttpClient();

        // A clip that already has an id was saved before: it is edited, otherwise saved as new.
        String url = StaticVariables.URL + (to_sent.has("id") ? StaticVariables.EditExt : StaticVariables.NotifExt);
        try {
            JSONObject body = new JSONObject();
            body.put("userId", AppStaticVariables.device_id);
            body.put("clip", to_sent);

            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(me.dahi.core.engine.StaticVariables.JSON, body.toString()))
                    .build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

            // savePush answers with the new id, editPush with "true".
            result = response.body().string().trim();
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
