// Stand-in for the Facebook SDK 4.x (com.facebook), plain: no Graph service is reached. "/me" answers the
// test user's profile read from <stub.data>/facebook_me.json (only the asked "fields", and the id); a
// "/me/feed" POST with a message is recorded (kept in posts, logged) and answered with a new post id.
// Answers are posted on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GraphRequest {

    /** Every message posted to the feed, oldest first. */
    public static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // The answer is worked out at once on the calling thread, reading files there, and only
        // the callback is posted; the real executeAsync runs the request in the background and
        // returns a GraphRequestAsyncTask, while this returns nothing.
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (accessToken == null || accessToken.isExpired()) {
            return error("An active access token must be used to query information about the current user.");
        }
        try {
            if (graphPath.equals("/me") && httpMethod == HttpMethod.GET) {
                return new GraphResponse(profile(parameters.getString("fields")), null);
            }
            if (graphPath.equals("/me/feed") && httpMethod == HttpMethod.POST) {
                String message = parameters.getString("message");
                if (message == null || message.length() == 0) {
                    return error("(#100) Missing message or attachment");
                }
                // The permission is checked here against the local token's own set, where the real
                // service decides on its side.
                if (!accessToken.getPermissions().contains("publish_actions")) {
                    return error("(#200) The user hasn't authorized the application to perform this action");
                }
                posts.add(message);
                Log.i("GraphRequest", "feed post: " + message);
                JSONObject answer = new JSONObject();
                answer.put("id", profile(null).getString("id") + "_" + posts.size());
                return new GraphResponse(answer, null);
            }
            return error("Unknown path components: " + graphPath);
        } catch (Exception e) {
            return error(e.toString());
        }
    }

    private static JSONObject profile(String fields) throws Exception {
        String dir = System.getProperty("stub.data", "stubs/data");
        byte[] bytes = Files.readAllBytes(new File(dir, "facebook_me.json").toPath());
        JSONObject user = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (fields != null) {
            List<String> asked = Arrays.asList(fields.split(","));
            Iterator<String> keys = user.keys();
            List<String> drop = new ArrayList<String>();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("id") && !asked.contains(key)) {
                    drop.add(key);
                }
            }
            for (String key : drop) {
                user.remove(key);
            }
        }
        return user;
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
