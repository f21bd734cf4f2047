/*
 * Delivers a JSONArray of clips to an ITaskCallback once the task finishes, but only when the save
 * flag is true. The clips array starts empty, and onPostExecute runs on the UI thread.
 */
package me.dahi.core.mindclip.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import me.dahi.core.AppStaticVariables;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncUserPost extends AsyncTask {

    private boolean save;
    private JSONArray clips;
    private ITaskCallback owner;

    public AsyncUserPost(ITaskCallback owner) {
        this.owner = owner;
        clips = new JSONArray();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        OkHttpClient client = new OkHttpClient();

        try {
            JSONObject body = new JSONObject();
            body.put("userId", AppStaticVariables.device_id);

            Request request = new Request.Builder()
                    .url(StaticVariables.URL + StaticVariables.UserExt)
                    .post(RequestBody.create(me.dahi.core.engine.StaticVariables.JSON, body.toString()))
                    .build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

            // The server's list of this user's clips replaces the stored one.
            clips = new JSONArray(response.body().string());
            save = true;
        } catch (JSONException | IOException e) {
            Log.e("AsyncUserPost", String.valueOf(e.getMessage()));
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        // When save is false, owner.onResult is never called and the owner gets no notice that the
        // task has finished.
        if(save) {
            owner.onResult(clips);
        }
        super.onPostExecute(o);
    }

    public interface ITaskCallback {

        void onResult(JSONArray clips);
    }
}
