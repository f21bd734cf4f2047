/*
 * Sends one JSON POST to a fixed service address in the background and hands the reply's "result"
 * array to the current screen controller. The constructor stores an optional detail object and
 * initialises the shared StaticVariables when no controller is registered yet. doInBackground
 * cancels any earlier task of this class, pauses speech recognition, builds the body from shared
 * flags and the device id, and posts it. In both outcomes it restarts recognition when background
 * listening is on. onPostExecute then clears the shared HTTP progress flag and hides the server
 * progress indicator on the UI thread.
 */
package me.dahi.core.engine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import me.dahi.core.AppStaticVariables;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncBeginningPost extends AsyncTask
{

    private boolean executed;
    private HashMap<String, String> mData = null;// post parameters
    private String text = null;
    private String url = null;
    private JSONObject jsonObject = null;

    //if a command come from voice or not
    private boolean isSpeech = false;

    /**
     * Most recently started task of this class, shared by all instances so that a new request
     * cancels the one still running.
     */
    private static AsyncBeginningPost current;

    private boolean start = false;

    public static final MediaType JSONType
            = MediaType.parse("application/json; charset=utf-8");

	/**
    * Constructor
    *
    * @param object
    * İsteğe detail olarak eklenen JSON
    * @param controller
    * Ekranın StaticVariables içerisindeki karşılığı
    */

    public AsyncBeginningPost( JSONObject object, IController controller)
    {

        jsonObject = object;
        mData  = null;
        // Only a construction made while no controller is registered runs init; later instances
        // reuse whatever controller is already current.
        if (StaticVariables.CurrentController == null)
            StaticVariables.init(controller);

        url = "https://template.example/service/5a66d775af10651270ad6cc5?data.tag=general";
    }

    @Override
    protected Object doInBackground( Object[] params )
    {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
        // request updates the progress state at the end.
        if (current != null)
        {
            current.cancel(true);
        }
        current = this;

        String output = "";

        // Recognition is stopped before the request and restarted in both branches of the parse
        // below, so the microphone is idle while the server is answering.
        if(StaticVariables.recognitionSphinx != null)
            StaticVariables.recognitionSphinx.stop();

        OkHttpClient client = new OkHttpClient();

        // prepare Body json
        String bodyStr = "{\"showDetail\" : true,\"message\":{\"type\":\"text\",\"text\":\"" + "\"} }";

        JSONObject body = null;
        try
        {
            body = new JSONObject(bodyStr);
            // clearIntent is added only while DahiNode has no current flow id; otherwise the key
            // is left out of the body entirely.
            if(DahiNode.current_flow_id == null)
                body.put("clearIntent", true);
            body.put("isSpeech", isSpeech);

            if (jsonObject != null)
                body.put("detail", jsonObject);

            if(mData != null)
                body.put("info", new JSONObject(mData.get("extra")));

            if (AppStaticVariables.device_id != null)
                body.put("recipientId", AppStaticVariables.device_id);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        RequestBody formBody = RequestBody.create(StaticVariables.JSON, body.toString());

        // url is read through current, which is this instance after the assignment above; a null
        // url falls back to the shared base URL.
        if (current.url == null)
            current.url = StaticVariables.URL;

        Request request = new Request.Builder()
                .url(current.url)
                .post(formBody)
                .build();

        try
        {
            Response response = client.newCall(request).execute();

            // A non-2xx status is turned into an IOException so it follows the same path as a
            // network failure: output stays empty and only a log line is written.
            if (!response.isSuccessful())
            {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            output = response.body().string();

            Log.d("asynchttppost", "doInBackground: response" + output);

        } catch ( IOException e )
        {
            Log.i("AgreementTask", "bağlantı yok");
        }

        try
        {
            // An empty or non-JSON output, or one without a "result" array, throws JSONException
            // and goes to the catch below, which reports a null result to the controller.
            JSONArray response_result = new JSONObject(output).getJSONArray("result");

            if(StaticVariables.CurrentController != null)
                StaticVariables.CurrentController.setParamViews(response_result, true);
            if(StaticVariables.recognitionSphinx != null && StaticVariables.use_background)
                StaticVariables.recognitionSphinx.listen();

        }
        catch (JSONException ex)
        {
            // start is false in this class, so the controller always receives (null, false) on
            // this path.
            StaticVariables.CurrentController.setParamViews(null, start);

            if(StaticVariables.recognitionSphinx != null && StaticVariables.use_background)
                StaticVariables.recognitionSphinx.listen();


            Log.e("AsyncHttpPost", "Exception : " + ex.getMessage());
        }

        return output;
    }

    @Override
    protected void onPostExecute( Object OutputObject) {
        super.onPostExecute(OutputObject);

        AppStaticVariables.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() { StaticVariables.progressOnHttpPost = false;
                AppStaticVariables.activity.hideServerProgress();
            }
        });
    }

    /**
     * Copies each entry of result's "params" object into the controller, adding the entry's key as
     * its "name". Example: {"params":{"city":{"value":"X"}}} leads to
     * updateParamView({"value":"X","name":"city"}). Any failure, including a missing "params", is
     * only printed.
     */
    private static void setParams( JSONObject result ) throws JSONException
    {
        try
        {
            JSONObject params = result.getJSONObject("params");

            Iterator < String > paramsIter = params.keys();

            while (paramsIter.hasNext())
            {
                String field = paramsIter.next();

                JSONObject paramObject = params.getJSONObject(field);
                paramObject.put("name", field);
                StaticVariables.CurrentController.updateParamView(paramObject);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
