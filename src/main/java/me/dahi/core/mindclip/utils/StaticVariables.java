/*
 * Shared constants: a base server address, the path names of the user, category, save, edit and
 * delete endpoints, and an app identifier string; and the JSON POST the user, save/edit and delete
 * tasks make. AsyncCategoryPost writes its own address as a literal and does not read these.
 */
package me.dahi.core.mindclip.utils;

import java.io.IOException;

import me.dahi.core.AppStaticVariables;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticVariables {

    public static final String URL = "http://server.example/api/mc/";
    public static final String UserExt = "callUserPush";
    public static final String CategoryExt = "category";
    public static final String NotifExt = "savePush";
    public static final String EditExt = "editPush";
    public static final String DeleteExt = "deletePush";
    public static final String AppId = "1";

    /** Posts the body with this user's id to the endpoint; the reply's text. */
    static String post(String ext, JSONObject body) throws JSONException, IOException {
        body.put("userId", AppStaticVariables.device_id);
        Request request = new Request.Builder()
                .url(URL + ext)
                .post(RequestBody.create(me.dahi.core.engine.StaticVariables.JSON, body.toString()))
                .build();

        Response response = new OkHttpClient().newCall(request).execute();
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        return response.body().string();
    }
}
