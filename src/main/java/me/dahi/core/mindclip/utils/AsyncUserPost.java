/*
 * Delivers a JSONArray of clips to an ITaskCallback once the task finishes, but only when the save
 * flag is true. The clips array starts empty, and onPostExecute runs on the UI thread.
 */
package me.dahi.core.mindclip.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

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
        try {
            // The server's list of this user's clips replaces the stored one.
            clips = new JSONArray(StaticVariables.post(StaticVariables.UserExt, new JSONObject()));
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
