/*
 * Main request task: sends either a start request to "/callBeginning" or a user message to
 * "/callCommon" and feeds the reply into NewDahiController. For ordinary messages it runs a web
 * search in parallel. The constructors set the shared controller and launch AsyncSearchPost at
 * once, before this task is executed. search_results and executed coordinate the two tasks, so
 * whichever finishes second delivers the search results. progressOnHttpPost and
 * progressOnSearchPost let each task hide the shared progress indicator only when the other is not
 * still running. Static helpers let other code inject a reply, run a sub-action, or set up and
 * clear the engine's shared controllers.
 */
package me.dahi.core.engine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import me.dahi.core.AppStaticVariables;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpPost extends AsyncTask
{

    /**
     * Becomes true once doInBackground finishes with no buffered search results; after that,
     * setSearchResults forwards results straight to the controller.
     */
    private boolean executed;
    private HashMap<String, String> mData = null;// post parameters
    private String text = null;
    private String url = null;
    private JSONObject jsonObject = null;

    //if a command come from voice or not
    private boolean isSpeech = false;

    /**
     * Search results that arrived before the HTTP reply was processed; they are held until
     * doInBackground delivers them.
     */
    private JSONObject search_results;
    private static AsyncHttpPost current;

    /**
     * True for a start request: it selects "/callBeginning", suppresses the search and is passed
     * on to error reporting.
     */
    private boolean start = false;

    public static final MediaType JSONType
            = MediaType.parse("application/json; charset=utf-8");

    public AsyncHttpPost(HashMap<String, String> data, IController controller, boolean start)
    {
        if(StaticVariables.CurrentController == null)
            StaticVariables.init(controller);
        this.start = start;
        // With start false this constructor leaves url null, so doInBackground falls back to
        // StaticVariables.URL.
        if(start)
            url = StaticVariables.URL+"/callBeginning";
        mData = data;
        // data must not be null; its "text" becomes the message text and its "extra" is later
        // parsed as a JSON object.
        text = mData.get("text");
        jsonObject = null;

        runSearchPost();


    }

    public AsyncHttpPost(JSONObject object, IController controller, boolean isSpeech
            , String text)
    {

        jsonObject = object;
        mData  = null;
        if(StaticVariables.CurrentController == null)
            StaticVariables.init(controller);

        url = StaticVariables.URL + "/callCommon";
        this.text = text;
        this.isSpeech = isSpeech;
        AppStaticVariables.isCancelOperation = false;
        runSearchPost();
    }

    /**
     * Call Search Engine to Search for result from internet
     */
    private void runSearchPost()
    {
        search_results = null;
        executed = false;
        // Search is skipped for start requests and whenever DahiNode.whichAction equals 2. It runs
        // on the thread pool so it overlaps with this task instead of queueing behind it.
        if(DahiNode.whichAction != 2  && !start)
            new AsyncSearchPost(this, text, StaticVariables.default_lang_code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Sets JSON search results in case of there are any
     */
    public synchronized void setSearchResults(JSONObject results)
    {
        // Called from AsyncSearchPost's background thread. If the HTTP reply has already been
        // handled, the results are shown now; otherwise they are kept for doInBackground. Example:
        // the search finishes first, so the results are stored, and doInBackground later schedules
        // their delivery after 300 ms.
        if(executed) {
            StaticVariables.CurrentController.setSearchResults(results);
        }
        else {
            search_results = results;
        }
    }

    @Override
    protected void onPreExecute()
    {
        AppStaticVariables.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Sets the flag that AsyncSearchPost checks before hiding the shared indicator.
                StaticVariables.progressOnHttpPost = true;
                AppStaticVariables.activity.showServerProgress();
            }
        });
    }

    /**
     *
     * Bu Fonksiyon posta csetilecek olan jsonu hazırlayıp apı isteğinin sonuçlarının postExecute fonk'una gelmesini sağlar
     *
     */


    @Override
    protected String doInBackground(Object[] params)
    {
        // Cancelling the previous task makes AsyncTask call its onCancelled instead of
        // onPostExecute, so only the newest request's end updates progress.
        if(current != null)
        {
            current.cancel(true);
        }
        current = this;

        String output = "";

        if(StaticVariables.recognitionSphinx != null)
            StaticVariables.recognitionSphinx.stop();


        OkHttpClient client = new OkHttpClient();

        // prepare Body json
        String bodyStr = "{\"showDetail\" : true,\"message\":{\"type\":\"text\",\"text\":" + JSONObject.quote(String.valueOf(text)) + "} }";

        JSONObject body = null;
        try
        {
            body = new JSONObject(bodyStr);
            if(DahiNode.current_flow_id == null)
                body.put("clearIntent", true);
            body.put("isSpeech", isSpeech);

            if (jsonObject != null)
                body.put("detail", jsonObject);

            // An invalid or missing "extra" throws here. The catch below keeps the fields already
            // put, but recipientId is then left out.
            if(mData != null)
                body.put("info", new JSONObject(mData.get("extra")));

            // Here recipientId carries a "xy" prefix before the device id, unlike the other post
            // tasks.
            if (AppStaticVariables.device_id != null)
                body.put("recipientId", "xy" + AppStaticVariables.device_id);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        RequestBody formBody = RequestBody.create(StaticVariables.JSON, body.toString());

        if (current.url == null)
            current.url = StaticVariables.URL;

        Request request = new Request.Builder()
                .url(current.url)
                .post(formBody)
                .build();

        try
        {
            Response response = client.newCall(request).execute();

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
        /**
         * Sunucudan gelen jsonu alıp engin kısmına sokan fonksiyon
         */
        try
        {
            // On a failed request output is empty, so this throws and the catch reports null to
            // the controller.
            JSONObject responseNode = new JSONObject(output);

            processHelper(responseNode,start);
        } catch (JSONException ex)
        {
            StaticVariables.CurrentController.setParamViews(null, start);

            if(StaticVariables.recognitionSphinx != null && StaticVariables.use_background)
                StaticVariables.recognitionSphinx.listen();


            Log.e("AsyncHttpPost", "Exception : " + ex.getMessage());
            AppStaticVariables.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() { StaticVariables.progressOnHttpPost = false;
                    // Progress is hidden here as well as in onPostExecute, so the indicator goes
                    // away even when the reply could not be parsed.
                    AppStaticVariables.activity.hideServerProgress();
                }
            });
        }
        // This is the second half of the handshake with setSearchResults. Buffered results are
        // delivered on a Timer thread after 300 ms; otherwise executed is set so later results go
        // straight through.
        synchronized (this)
        {
            if(search_results != null)
            {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        StaticVariables.CurrentController.setSearchResults(search_results);
                        timer.cancel();
                    }
                }, 300);
            }
            else
                executed = true;
        }
        return output;
    }

    @Override
    protected void onPostExecute( Object OutputObject)
    {
        AppStaticVariables.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                StaticVariables.progressOnHttpPost = false;
                // The indicator stays up while a search is still in progress; AsyncSearchPost
                // hides it when it ends.
                if(!StaticVariables.progressOnSearchPost)
                    AppStaticVariables.activity.hideServerProgress();
            }
        });
    }

    /**
     * Called when cancelled so that progress disappears
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        AppStaticVariables.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() { StaticVariables.progressOnHttpPost = false;
                AppStaticVariables.activity.hideServerProgress();
            }
        });
    }

    /**
     * Lets a reply obtained elsewhere go through the same processing as a server reply,
     * initialising shared state first if no controller is set.
     */
    public static void injectJSON(IController controller, JSONObject responseNode, boolean start)
    {
        if(StaticVariables.CurrentController == null)
            StaticVariables.init(controller);
        processHelper(responseNode,start);
    }

    /**
     * A null node is ignored. JSON errors report null to the controller and resume recognition. A
     * NullPointerException is only logged, for example when initEngine has not yet created
     * newDahiController.
     */
    private static void processHelper(JSONObject responseNode, boolean start)
    {
        if (responseNode != null)
        {
            try
            {
                StaticVariables.newDahiController.responseHelper(responseNode);
            }
            catch (JSONException ex)
            {
                StaticVariables.CurrentController.setParamViews(null, start);

                if(StaticVariables.recognitionSphinx != null && StaticVariables.use_background)
                    StaticVariables.recognitionSphinx.listen();

                Log.e("AsyncHttpPost", "Exception : " + ex.getMessage());
            }
            catch (NullPointerException ex)
            {
                Log.e("AsyncHttpPost", "NullPointerException : " + ex.getMessage());
            }
        }
    }

    /**
     * Applies a reply through the older DahiController; a JSONException from analysesResponse
     * propagates to the caller.
     */
    public static void subAction(IController controller, JSONObject responseNode)
            throws JSONException
    {
        if(StaticVariables.CurrentController == null)
            StaticVariables.init(controller);
        StaticVariables.CurrentController.setParamViews(responseNode, false);
        StaticVariables.dahiController.analysesResponse(responseNode);
    }

    /**
     * Replaces the controller and creates fresh DahiController and NewDahiController instances,
     * dropping whatever state the previous ones held.
     */
    public static void initEngine(IController controller)
    {
        StaticVariables.CurrentController = controller;
        StaticVariables.dahiController    = new DahiController();
        StaticVariables.newDahiController = new NewDahiController();
    }

    /**
     * Only the controller is cleared, so the next task construction re-runs StaticVariables.init;
     * both engine controllers are kept.
     */
    public static void closeEngine()
    {
        StaticVariables.CurrentController = null;
    }
}
