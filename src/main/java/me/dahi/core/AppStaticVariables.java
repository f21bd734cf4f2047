package me.dahi.core;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;

import com.squareup.picasso.Picasso;

import java.util.Map;

import org.json.JSONArray;

/**
 * State shared across the app. DahiActivity fills most of it when it starts; the location and
 * account strings start empty because they are compared without null checks.
 */
public class AppStaticVariables {

    public static DahiActivity activity;
    public static Context context;
    public static LayoutInflater inflater;
    public static Picasso picasso;
    public static AudioManager audioManager;

    public static boolean sim_exist = false;

    public static float ScreenWidth = 0;
    public static float ScreenHeight = 0;

    public static String latitude = "";
    public static String longitude = "";
    public static String country = "";
    public static String city = "";
    public static String locality = "";

    public static String language = "";
    public static String tts = null;

    public static JSONArray contacts;
    public static JSONArray apps;
    public static Map<String, String> contactsTreeMap;

    public static int version = 0;
    public static String device_id = null;
    public static String hardware_id = null;
    public static String email = "";

    public static boolean isCancelOperation = false;

    /** The ad row goes this many rows from the end of a result list. */
    public static int AdPlace = 3;

    /** Reminders are synced with the server once per run. */
    public static boolean check_clips = true;

    // Twitter application credentials: placeholders, no real keys.
    public static String ConsumerKey = "TWITTER_CONSUMER_KEY_PLACEHOLDER";
    public static String ConsumerSecret = "TWITTER_CONSUMER_SECRET_PLACEHOLDER";
    /** Twitter redirects here after login; WebFragment catches it and reads oauth_verifier. */
    public static String CallbackURL = "dahi://twitter-callback";

    // SpeechKit application key: placeholder, no real key.
    public static byte[] SpeechKitApplicationKey = new byte[]{0x00};
}
