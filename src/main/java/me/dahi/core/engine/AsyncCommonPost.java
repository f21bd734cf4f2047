/*
 * Posts a user message to the "/callCommon" endpoint of the shared base URL and applies the reply
 * to the current controller. The constructor records the text, whether it came from speech and an
 * optional detail object. It also initialises StaticVariables when no controller is set.
 * doInBackground cancels the previous task of this class, stops speech recognition, sends the JSON
 * body and passes the reply's "result" object to setParams. setParams first runs a custom action
 * when one is present and then updates each parameter view. On a parse failure the controller gets
 * null. Either way recognition resumes when background listening is on.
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

public class AsyncCommonPost extends AsyncTask
{

    private boolean executed;
    private HashMap<String, String> mData = null;// post parameters
    private String text = null;
    private String url = null;
    private JSONObject jsonObject = null;

    //if a command come from voice or not
    private boolean isSpeech = false;

    /**
     * Latest running task of this class; each new request cancels the one stored here.
     */
    private static AsyncCommonPost current;

    private boolean start = false;

    public static final MediaType JSONType
            = MediaType.parse("application/json; charset=utf-8");


    public AsyncCommonPost(JSONObject object, IController controller, boolean isSpeech, String text) {

        jsonObject = object;
        mData  = null;
        if (StaticVariables.CurrentController == null)
            StaticVariables.init(controller);

        // url is always set here, so the null fallback in doInBackground never applies to this
        // class.
        url = StaticVariables.URL + "/callCommon";
        this.text = text;
        this.isSpeech = isSpeech;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        if (current != null)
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
            // clearIntent is present only while DahiNode has no current flow id.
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

        if (current.url == null)
            current.url = StaticVariables.URL;

        Request request = new Request.Builder()
                .url(current.url)
                .post(formBody)
                .build();

        try
        {
            Response response = client.newCall(request).execute();

            // A non-2xx status is treated like a lost connection: output stays empty, so the parse
            // below fails and the controller receives null.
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
        	// The reply must hold "result" as an object here; a missing or differently typed value
        	// goes to the catch.
        	JSONObject response_result = new JSONObject(output).getJSONObject("result");

            // setParams catches its own exceptions, so only the parsing above can reach the catch
            // below.
            setParams(response_result);

            if(StaticVariables.recognitionSphinx != null && StaticVariables.use_background)
                StaticVariables.recognitionSphinx.listen();
        }
        catch (JSONException ex)
        {
            StaticVariables.CurrentController.setParamViews(null, start);

            if(StaticVariables.recognitionSphinx != null && StaticVariables.use_background)
                StaticVariables.recognitionSphinx.listen();


            Log.e("AsyncHttpPost", "Exception : " + ex.getMessage());
        }

        return output;
    }


    /**
     * Runs a custom operation when the first entry of action.message has type "custom", then
     * pushes each "params" entry to the controller. Example:
     * {"action":{"message":[{"type":"custom","text":{"method":"m","inputs":[1]}}]},"params":{}}
     * calls applyOperation("m", [1]) and updates no views.
     */
    private static void setParams( JSONObject result ) throws JSONException
    {
        try
        {
            if(result.has("action")) {
                if(result.getJSONObject("action").has("message")) {
                    // Only the first message is examined; a "message" that is not an array, or is
                    // empty, throws and also skips the params loop, because the whole body shares
                    // one catch.
                    JSONObject message = result.getJSONObject("action").getJSONArray("message").getJSONObject(0);
                    if (message.has("type")) {
                        if (message.getString("type").contentEquals("custom")) {
                            if(message.has("text"))
                            {
                                JSONArray inputs = message.getJSONObject("text").getJSONArray("inputs");
                                StaticVariables.CurrentController.applyOperation(message.getJSONObject("text").getString("method"), inputs);
                            }
                        }
                    }
                }
            }

            // A missing "params" throws here and is only printed; a custom operation above has
            // already been applied by then.
            JSONObject params = result.getJSONObject("params");

            Iterator < String > paramsIter = params.keys();

            while (paramsIter.hasNext())
            {
                String field = paramsIter.next();

                JSONObject paramObject = params.getJSONObject(field);
                // The key is written into the entry as "name" so the controller can match the
                // view; this changes the object held inside result.
                paramObject.put("name", field);
                StaticVariables.CurrentController.updateParamView(paramObject);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
