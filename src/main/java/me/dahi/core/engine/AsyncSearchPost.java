/*
 * Runs a web search for the given text and language through GoogleParser and hands the result to
 * the AsyncHttpPost that started it. onPreExecute and onPostExecute maintain progressOnSearchPost.
 * That flag, together with progressOnHttpPost, lets the shared progress indicator be hidden only
 * when neither the search nor the HTTP request is still in progress.
 */
package me.dahi.core.engine;

import android.os.AsyncTask;
import android.util.Log;

import me.dahi.core.AppStaticVariables;

import org.json.JSONObject;

/**
 * Verilen metin için arama yapar ve sonuçları AsyncHttpPost'a iletir
 */
class AsyncSearchPost extends AsyncTask
{
    private AsyncHttpPost callback;
    private String text = null;
    private String language = null;
    private JSONObject object;

    /**
     * Constructor
     *  @param text
     * Aranılan kelime
     * @param language
     * Aranılan kelimenin dili
     */
    public AsyncSearchPost(AsyncHttpPost callback, String text, String language)
    {
        this.text = text;
        this.language = language;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute()
    {
        AppStaticVariables.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                StaticVariables.progressOnSearchPost = true;
                AppStaticVariables.activity.showServerProgress();
            }
        });
    }

    @Override
    protected String doInBackground(Object[] params)
    {
        try {
            object = GoogleParser.getResults(text, language);
            // setSearchResults runs on this background thread. If getResults throws, it is never
            // called, so AsyncHttpPost receives no results for this message.
            callback.setSearchResults(object);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute( final Object OutputObject)
    {
        AppStaticVariables.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                StaticVariables.progressOnSearchPost = false;
                // The indicator stays up while the HTTP request is still in progress;
                // AsyncHttpPost hides it when it ends.
                if (!StaticVariables.progressOnHttpPost)
                {
                    AppStaticVariables.activity.hideServerProgress();
                }
            }
        });
        // object stays null when the search threw.
        if(object!=null) Log.d("SearchPost", "output : " + object.toString());
        else Log.d("SearchPost", "output : null");
    }
}
