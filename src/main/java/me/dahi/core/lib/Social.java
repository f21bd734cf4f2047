package me.dahi.core.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.MessagePartHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.WebFragment;
import me.dahi.core.engine.Voice;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Holds login state and pending posts for Facebook, Twitter and Gmail. It relies on
 * AppStaticVariables.activity being set before construction, and login results only arrive when
 * the activity forwards them to onActivityResult.
 */
public class Social {

    public interface IAuthNotifier
    {
        void auth_result(boolean result);
    }

    SharedPreferences preferences;
    private static final String APP_NAME = "Dahi";

    int auth_container_id;

    IAuthNotifier callback;

    public Social() {
        // All auth flags, tokens and profile-derived values live in this one private preferences
        // file.
        preferences = AppStaticVariables.activity.getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);

        FacebookSdk.sdkInitialize(AppStaticVariables.activity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        FacebookToken = AccessToken.getCurrentAccessToken();

    }

    String post;
    /**
     * These flags remember a post or tweet that was requested before login, so it is sent once
     * login finishes.
     */
    boolean send_post_after_login = false;
    boolean send_tweet_after_login = false;
    //Facebook stuff
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    CallbackManager callbackManager;
    AccessToken FacebookToken;
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    //Twitter stuff
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    String tweet;
    RequestToken requestToken;
    Twitter twitter;
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    //Gmail stuff
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String GMAIL_SCOPE = "oauth2:https://www.googleapis.com/auth/gmail.readonly";
    Gmail mailService;
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public void sendTweet(String tweet, int auth_container_id) {
        this.tweet = tweet;

        // The stored flag alone decides the path; stored token and secret are not checked, so
        // stale credentials fail only when the tweet is sent.
        if(preferences.getBoolean("dahi.demons.prefs.twitter.auth", false))
            new SendTweetTask().execute();
        else {
            send_tweet_after_login = true;
            authTwitter(null, auth_container_id);
        }
    }

    /**
     * Starts the web login flow. The callback and container id are kept on the instance, so a
     * second call before completion replaces the first caller's callback.
     */
    public void authTwitter(IAuthNotifier callback, int auth_container_id) {
        this.callback = callback;
        this.auth_container_id = auth_container_id;

        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(AppStaticVariables.ConsumerKey);
        builder.setOAuthConsumerSecret(AppStaticVariables.ConsumerSecret);
        Configuration configuration = builder.build();

        TwitterFactory factory = new TwitterFactory(configuration);
        twitter = factory.getInstance();

        new RequestTokenTask().execute();
    }

    public void sendPost(String post) {

        // Three steps: log in, then ask for publish permission, then post. Each login callback
        // calls sendPost again, which moves on to the next step.
        if(FacebookToken == null || FacebookToken.isExpired())
        {
            this.post = post;
            send_post_after_login = true;
            authFacebook(null);
        }
        else if(!FacebookToken.getPermissions().contains("publish_actions"))
        {
            this.post = post;
            requestPublishPermission();
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString("message", post);

            GraphRequest post_request = new GraphRequest(FacebookToken,
                    "/me/feed",
                    bundle,
                    HttpMethod.POST,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                                Log.e("Post failed", response.getError().getErrorMessage());
                            }
                        }
                    });
            post_request.executeAsync();
        }
    }

    public void authFacebook(IAuthNotifier callback) {
        this.callback = callback;

        // Registering a callback on the shared LoginManager replaces any earlier one, including
        // the publish-permission callback.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult result) {
                        FacebookToken = result.getAccessToken();
                        preferences.edit().putBoolean("dahi.demons.prefs.facebook.auth", true).apply();

                        GraphRequest request = GraphRequest.newMeRequest(
                                FacebookToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        if(response.getError() == null) {
                                            // Birthday and team are copied only when no value is
                                            // stored, so user-entered values are never
                                            // overwritten.
                                            if(preferences.getString("dahi.demons.prefs.birth", "").contentEquals("") && object.has("birthday"))
                                            {
                                                try {
                                                    String birth = object.getString("birthday");
                                                    String[] date = birth.split(Pattern.quote("/"));
                                                    // Reorders the three slash parts, so "07/31/1990"
                                                    // becomes "31.07.1990". Any other shape throws and
                                                    // is silently skipped.
                                                    birth = date[1] + "." + date[0] + "." + date[2];

                                                    JSONObject pref = new JSONObject();
                                                    pref.put("type", "date");
                                                    pref.put("value", birth);

                                                    preferences.edit().putString("dahi.demons.prefs.birth", pref.toString()).apply();
                                                }catch (Exception e) {
                                                }
                                            }

                                            if(preferences.getString("dahi.demons.prefs.team", "").contentEquals("") && object.has("favorite_teams")) {
                                                try {
                                                    JSONObject team = object.getJSONArray("favorite_teams").getJSONObject(0);

                                                    JSONObject pref = new JSONObject();
                                                    pref.put("type", "array");
                                                    pref.put("value", team.getString("name"));

                                                    preferences.edit().putString("dahi.demons.prefs.team", pref.toString()).apply();
                                                } catch (JSONException e) {
                                                }
                                            }

                                            preferences.edit().putString("dahi.demons.prefs.facebook.auth.user", object.toString()).apply();

                                            if(Social.this.callback != null)
                                            {
                                                Social.this.callback.auth_result(true);
                                                Social.this.callback = null;
                                            }
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,about,address,bio,birthday,context,currency,devices,education,email,favorite_athletes,favorite_teams,gender,hometown,inspirational_people,interested_in,languages,link,location,locale,meeting_for,name,political,relationship_status,religion,sports,quotes,third_party_id,timezone,website,work,public_key");
                        request.setParameters(parameters);
                        request.executeAsync();

                        // The follow-up post runs right away and does not wait for the profile
                        // request above to finish.
                        if(send_post_after_login) {
                            send_post_after_login = false;
                            sendPost(post);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        preferences.edit().putBoolean("dahi.demons.prefs.facebook.auth", false).apply();
                        if(Social.this.callback != null) {
                            Social.this.callback.auth_result(false);
                            Social.this.callback = null;
                        }
                    }
                });
        LoginManager.getInstance().logInWithReadPermissions(
                AppStaticVariables.activity,
                Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
    }

    public void requestPublishPermission() {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult result) {
                        FacebookToken = result.getAccessToken();
                        if (FacebookToken.getPermissions().contains("publish_actions"))
                            sendPost(post);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e("Auth failed", exception.getMessage());
                    }
                });
        LoginManager.getInstance().logInWithPublishPermissions(
                AppStaticVariables.activity,
                Arrays.asList("publish_actions"));
    }

    /**
     * An intent carrying authAccount equal to the configured email is treated as the return from
     * the Gmail permission prompt and retries the read. Everything else goes to Facebook's
     * callback manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null) {
            if (data.hasExtra("authAccount")) {
                if (AppStaticVariables.email.contentEquals(data.getStringExtra("authAccount")))
                {
                    readUnreadGmail();
                }else {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            } else {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Only Facebook's auth flag is cleared; stored profile data stays.
     */
    public void logoutFacebook() {
        LoginManager.getInstance().logOut();
        preferences.edit().putBoolean("dahi.demons.prefs.facebook.auth", false).apply();
    }

    public void logoutTwitter() {
        preferences.edit().putBoolean("dahi.demons.prefs.twitter.auth", false)
                .putString("dahi.demons.prefs.twitter.auth.user", "")
                .putString("dahi.demons.prefs.twitter.auth.token", "")
                .putString("dahi.demons.prefs.twitter.auth.secret", "").apply();
    }

    public void readUnreadGmail() {
        // The class name is lowercase, so this call creates an instance, not a method call.
        new getAuthToken().execute();
    }

    ///////// TASKS //////////
    //////////////////////////
    //////////////////////////

    class RequestTokenTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                requestToken = twitter.getOAuthRequestToken(AppStaticVariables.CallbackURL);
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                WebFragment webFragment = WebFragment.newInstance(requestToken.getAuthenticationURL(), new WebInterface());
                FragmentTransaction fragmentTransaction = AppStaticVariables.activity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(auth_container_id, webFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            } catch (IllegalStateException | NullPointerException e) {
                // a failed token request leaves requestToken null
                send_tweet_after_login = false;
                if(callback != null)
                {
                    callback.auth_result(false);
                    Social.this.callback = null;
                }
            }
            super.onPostExecute(o);
        }
    }

    class SendTweetTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(AppStaticVariables.ConsumerKey);
                builder.setOAuthConsumerSecret(AppStaticVariables.ConsumerSecret);
                String access_token = preferences.getString("dahi.demons.prefs.twitter.auth.token", "");
                String access_token_secret = preferences.getString("dahi.demons.prefs.twitter.auth.secret", "");
                twitter4j.auth.AccessToken accessToken = new twitter4j.auth.AccessToken(access_token, access_token_secret);
                Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

                StatusUpdate statusUpdate = new StatusUpdate(tweet);
                twitter.updateStatus(statusUpdate);
            }catch (TwitterException e) {
                Log.d("Post failed", e.getMessage());
            }
            return null;
        }
    }

    class getAuthToken extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            try {

                // The cached token is cleared first so getToken returns a fresh one rather than a
                // possibly expired cached value.
                String old_token = preferences.getString("dahi.demons.prefs.google.auth.token", "");

                if(!old_token.contentEquals("")) {
                    GoogleAuthUtil.clearToken(AppStaticVariables.activity.getApplicationContext(), old_token);
                }

                String token = GoogleAuthUtil.getToken(
                        AppStaticVariables.activity.getApplicationContext(),
                        AppStaticVariables.email,
                        GMAIL_SCOPE );

                GoogleCredential credential = new GoogleCredential().setAccessToken(token);

                preferences.edit().putString("dahi.demons.prefs.google.auth.token", token).apply();

                HttpTransport httpTransport = new NetHttpTransport();
                JsonFactory jsonFactory = new JacksonFactory();
                mailService = new Gmail.Builder(httpTransport, jsonFactory, credential)
                        .setApplicationName(APP_NAME)
                        .build();

                ListMessagesResponse messageResponse =
                        mailService.users().messages().list("me").setQ("is:unread in:inbox").execute();

                // messageList has our unread messages
                List<com.google.api.services.gmail.model.Message> messageList = new ArrayList<>();

                // Collects every page of unread inbox ids before anything is counted; the count
                // covers all pages, but only the first five are fetched below.
                while (messageResponse.getMessages() != null) {
                    messageList.addAll(messageResponse.getMessages());

                    if (messageResponse.getNextPageToken() != null) {
                        String pageToken = messageResponse.getNextPageToken();
                        messageResponse =
                                mailService.users().messages().list("me").setQ("is:unread in:inbox")
                                        .setPageToken(pageToken).execute();
                    } else {
                        break;
                    }
                }

                String message = "";

                switch (messageList.size()) {
                    case 0:
                        message += "Okunmamış mesaj yok ";
                        break;
                    case 1:
                        message += "1 okunmamış mesaj var ";
                        break;
                    default:
                        message += messageList.size() + " okunmamış mesajınız var ";
                        break;
                }

                // step through at most five unread messages
                for (int i = 0; i < Math.min(messageList.size(), 5); i++) {
                    // get (ListMessagesResponse) current message
                    com.google.api.services.gmail.model.Message msg = messageList.get(i);

                    // fetch the full message by its id
                    com.google.api.services.gmail.model.Message currentMessage =
                            mailService.users().messages().get("me", msg.getId()).setFormat("full")
                                    .setFields("payload, snippet").execute();

                    // Message Headers
                    String sender = "";
                    String subject = "";

                    // parse message headers
                    for (MessagePartHeader messagePartHeader : currentMessage.getPayload()
                            .getHeaders()) {
                        if (messagePartHeader.getName().equals("From")) {
                            sender = messagePartHeader.getValue().split("<")[0].trim().replace("\\", "").replace("\"", "") + " gönderdi ";
                        }
                        if (messagePartHeader.getName().equals("Subject")) {
                            subject = messagePartHeader.getValue().split("<")[0].trim().replace("\\", "").replace("\"", "") + " ";
                        }
                    }

                    message += sender + subject;
                }

                return message;
            }catch (UserRecoverableAuthException e) {
                // The user must grant access; the result comes back through onActivityResult,
                // which starts a new read. Meanwhile the empty return keeps anything from being
                // spoken.
                AppStaticVariables.activity.startActivityForResult(
                        e.getIntent(), 1);
            }catch (GoogleJsonResponseException e) {
                return "Bir hata oluştu";
            }catch (Exception e) {
                e.printStackTrace();
                return "Bir hata oluştu";
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result means the permission prompt is open, so nothing is spoken.
            if(!s.contentEquals(""))
                new Voice(AppStaticVariables.activity).speak(s, false, true);
        }

    }

    ///////// INTERFACES //////////
    //////////////////////////////
    //////////////////////////////

    class WebInterface implements WebFragment.IAuthCallback, Serializable
    {
        @Override
        public twitter4j.auth.AccessToken requestAccessToken(String oauthVerifier) throws TwitterException {
            // Uses the request token from the last RequestTokenTask; it must finish before the web
            // page returns a verifier.
            return twitter.getOAuthAccessToken(requestToken, oauthVerifier);
        }

        @Override
        public void authanticated(boolean result, twitter4j.auth.AccessToken accessToken) {
            if(result)
            {
                preferences.edit()
                        .putBoolean("dahi.demons.prefs.twitter.auth", true)
                        .putString("dahi.demons.prefs.twitter.auth.user", accessToken.getScreenName())
                        .putString("dahi.demons.prefs.twitter.auth.token", accessToken.getToken())
                        .putString("dahi.demons.prefs.twitter.auth.secret", accessToken.getTokenSecret() )
                        .apply();

                if(send_tweet_after_login) {
                    send_tweet_after_login = false;
                    new SendTweetTask().execute();
                }
            }

            if(callback != null)
            {
                callback.auth_result(result);
                callback = null;
            }else {
                // With no caller waiting, the server progress indicator is hidden instead.
                AppStaticVariables.activity.hideServerProgress();
            }
            AppStaticVariables.activity.getSupportFragmentManager().popBackStack();
        }
    }

}
