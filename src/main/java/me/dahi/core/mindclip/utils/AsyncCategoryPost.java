/*
 * Fetches the category list over HTTP on a background thread and hands it to a callback on the UI
 * thread. doInBackground does a blocking GET with OkHttp, reads the "result" array from the JSON
 * reply and stores each element as its JSON text in the categories list. onPostExecute then passes
 * that list to the owner's onResult. The owner is always called, even when the request or the
 * parsing fails, so an empty list means no categories arrived.
 */
package me.dahi.core.mindclip.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncCategoryPost extends AsyncTask {

    /**
     * Written only in doInBackground and read only in onPostExecute; AsyncTask runs these in that
     * order, so the callback sees the finished list.
     */
    private List<String> categories;
    private ITaskCallback owner;

    public AsyncCategoryPost(ITaskCallback owner) {
        this.owner = owner;
        categories = new ArrayList<>();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("http://server.example/api/mc/category")
                .get()
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            String output = response.body().string();
            Log.d("asynchttppost", "doInBackground: response" + output);
            try {
                JSONObject json_result = new JSONObject(output);
                JSONArray j_result = json_result.getJSONArray("result");
                // If element i is not an object, the JSONException ends the loop, so the list
                // keeps the elements before i. For example, a failure at index 2 leaves two
                // entries.
                for (int i = 0; i < j_result.length(); i++) {
                    JSONObject category = j_result.getJSONObject(i);
                    // Each entry is kept as its JSON string. CategoryViewHolder.bind parses it
                    // back and reads "label".
                    categories.add(category.toString());
                }
            } catch (JSONException ex) {
                Log.e("Read response failed", ex.getMessage());
            }
        } catch (IOException e) {
            Log.i("AgreementTask", "bağlantı yok");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the UI thread whether or not the fetch succeeded.
        owner.onResult(categories);

        super.onPostExecute(o);
    }

    public interface ITaskCallback {

        void onResult(List<String> categories);
    }
}
