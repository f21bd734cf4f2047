/*
 * Background task that keeps a context and a JSON array of logs; doInBackground only writes a
 * debug line and returns an empty string, and onPostExecute does nothing.
 */
package me.dahi.core.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;

public class AsyncCallPost extends AsyncTask
{
    Context context;
    JSONArray logs;

    public AsyncCallPost( Context context, JSONArray logs )
    {
        this.context = context;
        this.logs = logs;
    }


    @Override
    protected Object doInBackground( Object[] params )
    {
        String output = "";

        Log.d("onProgressChanged", "onProgressChanged doInBackground finish --" + output+"--");

        return output;
    }

    @Override
    protected void onPostExecute( Object OutputObject) {
    }


}
