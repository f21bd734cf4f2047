/*
 * Posts a movie id with latitude and longitude as a form to a fixed service and passes the reply's
 * "results" object to a responder on the UI thread. Only one request runs at a time: starting a
 * new one cancels the previous one, and CurrentPost is cleared when a task completes or when
 * the task it holds is cancelled. A missing or malformed reply reaches the responder as null.
 */
package me.dahi.core.engine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncMoviePost extends AsyncTask
{

    /**
     * Receives the "results" object, or null when the reply was missing or could not be parsed.
     */
    public interface IMovieResponder
    {
        void respond( JSONObject results );
    }

    private static AsyncMoviePost CurrentPost;
    IMovieResponder responder;

    String movie_id;
    String lat;
    String lng;

    public AsyncMoviePost( IMovieResponder responder, String movie_id, String lat, String lng )
    {
        this.responder = responder;
        this.movie_id = movie_id;
        this.lat = lat;
        this.lng = lng;
    }


    @Override
    protected Object doInBackground( Object[] params )
    {
        // The cancelled task gets onCancelled instead of onPostExecute, so its responder is never
        // called.
        if (CurrentPost != null)
        {
            CurrentPost.cancel(true);
        }
        CurrentPost = this;

        String output = "";

        if(StaticVariables.recognitionSphinx != null)
            StaticVariables.recognitionSphinx.stop();

        OkHttpClient client = new OkHttpClient();

        FormBody.Builder formBody = new FormBody.Builder();
        // The values are sent URL-encoded as the form fields lng, lat and movieId.
        formBody.add("lng", lng);
        formBody.add("lat", lat);
        formBody.add("movieId", movie_id);

        Request request = new Request.Builder()
                .url("https://template.example/service/5c9880f10870317e31f9d9b8")
                .post(formBody.build())
                .build();

        try
        {

            Response response = client.newCall(request).execute();

            // A non-2xx status is treated like a lost connection: output stays empty and the
            // responder later gets null.
            if (!response.isSuccessful())
            {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            output = response.body().string();
        }
        catch ( IOException e )
        {
            Log.i("AgreementTask", "bağlantı yok");
        }
        Log.d("onProgressChanged", "onProgressChanged doInBackground finish --" + output+"--");

        return output;
    }

    @Override
    protected void onPostExecute( Object OutputObject) {
        String output = (String) OutputObject;
        Log.d("dahi", "onPostExecute geldi " + output);
        try
        {
            JSONObject responseNode = new JSONObject(output);
            // A reply without a "results" object throws and goes to the catch, so the responder is
            // called exactly once either way.
            responder.respond(responseNode.getJSONObject("results"));

        }
        catch (JSONException ex)
        {
            responder.respond(null);
            Log.e("AsyncHttpPost", "Exception : " + ex.getMessage());
        }
        // Clearing this only after responding means a new request started in the meantime cancels
        // nothing.
        CurrentPost = null;
    }

    @Override
    protected void onCancelled()
    {
        if (CurrentPost == this)
            CurrentPost = null;
        super.onCancelled();
    }


}
