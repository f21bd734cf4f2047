/*
 * Shows an agreement text fetched from a server and records acceptance before opening
 * DahiActivity. On each resume it checks connectivity through ConnectivityChangedReceiver. If
 * connected, AgreementTask posts an empty JSON body to StaticVariables.agreementUrl off the main
 * thread, and onPostExecute puts the reply's "value" field into the scroll view. No connection, a
 * network failure or a parse failure instead hides the text and the progress bar and shows the
 * try-again text.
 */
package me.dahi.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;

import me.dahi.core.demons.ConnectivityChangedReceiver;
import me.dahi.core.engine.StaticVariables;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementActivity extends Activity {

    Button AgreeButton;
    ProgressBar LoadProgress;
    ScrollView AgreementScroll;
    ProgressWheel AgreeProgress;
    TextView TryAgainText;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // The same preferences file holds the "dahi.demons.prefs.agreement" flag written when the
        // user accepts.
        prefs = getSharedPreferences("dahi.demons.prefs", MODE_PRIVATE);

        AgreeButton = (Button) findViewById(R.id.agreeButton);
        LoadProgress = (ProgressBar) findViewById(R.id.agreeProgress);
        AgreementScroll = (ScrollView) findViewById(R.id.agreementScroll);
        TryAgainText = (TextView) findViewById(R.id.text_try_again);
        AgreeProgress = (ProgressWheel) findViewById(R.id.progress_agreement);


        // Kept disabled so the user cannot accept before setAgreement has shown the text and
        // re-enabled the button.
        AgreeButton.setEnabled(false);
        AgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AgreeButton.setVisibility(View.INVISIBLE);
                AgreeProgress.setVisibility(View.VISIBLE);

                startActivity(new Intent(AgreementActivity.this, DahiActivity.class));
                // The flag is saved with apply, which writes in the background, and finish removes
                // this screen so Back does not return to it.
                prefs.edit().putBoolean("dahi.demons.prefs.agreement",true).apply();
                finish();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // checkStatus runs first, then its static connected flag is read; because this is
        // onResume, the text is fetched again each time the activity comes back to the foreground.
        ConnectivityChangedReceiver.checkStatus(this);
        if (ConnectivityChangedReceiver.connected) {

            new AgreementTask().execute();

        } else {
            setError();
        }

    }


    private void setAgreement(String s){

        TextView t = new TextView(AgreementActivity.this);
        // Clears the text from any earlier load so repeated resumes do not stack views.
        AgreementScroll.removeAllViews();
        // Turns literal backslash-n pairs from the server into real line breaks, so "a\\nb"
        // becomes two lines.
        t.setText(s.replace("\\n","\n"));
        t.setTextSize(18.0f);
        t.setMinHeight(25);
        t.setTextColor(getResources().getColor(R.color.gray_text));

        AgreementScroll.addView(t);

        LoadProgress.setVisibility(View.INVISIBLE);
        AgreementScroll.setVisibility(View.VISIBLE);
        TryAgainText.setVisibility(View.INVISIBLE);
        AgreeButton.setEnabled(true);

    }

    public void setError() {
        // Posts to the UI thread because doInBackground calls this from a worker thread, where
        // views must not be touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LoadProgress.setVisibility(View.INVISIBLE);
                AgreementScroll.setVisibility(View.INVISIBLE);
                TryAgainText.setVisibility(View.VISIBLE);

            }
        });
    }

    public class AgreementTask extends AsyncTask {

        /**
         * Stays empty if the request fails; onPostExecute then parses "" and lands in its
         * JSONException branch.
         */
        String output = "";

        @Override
        protected Object doInBackground(Object[] params) {
            OkHttpClient client = new OkHttpClient();

            RequestBody body = RequestBody.create(StaticVariables.JSON, "");
            Request request = new Request.Builder()
                    .url(StaticVariables.agreementUrl)
                    .header("username", "dahi")
                    .addHeader("password", "PASSWORD_PLACEHOLDER")
                    .post(body)
                    .build();
            try {
                Response response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    // Thrown so a non-2xx reply takes the same catch path as a network error.
                    throw new IOException("Unexpected code " + response);
                }

                System.out.println("Server: " + response.header("Server"));
                System.out.println("Date: " + response.header("Date"));
                System.out.println("Vary: " + response.headers("Vary"));

                output = response.body().string();

            } catch (IOException e) {
                Log.i("AgreementTask", "doInBackground");
                Log.i("AgreementTask", "bağlantı yok");
                // After this, onPostExecute still runs with an empty output and calls setError a
                // second time.
                setError();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            try {

                JSONObject j = new JSONObject(output);
                // Expects a JSON object with a string "value"; a missing key also throws
                // JSONException and shows the error state.
                setAgreement(j.getString("value"));

            } catch (JSONException e) {
                Log.i("AgreementTask", "onPostExecute" + output);
                Log.i("AgreementTask", "bağlantı yok");
                setError();
            }

            super.onPostExecute(o);
        }
    }
}
