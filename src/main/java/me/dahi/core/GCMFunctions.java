/*
 * Gets a Google Cloud Messaging registration id and caches it in the "dahi.demons.prefs"
 * preferences. getRegistrationId returns the stored id; when none is saved it registers with
 * SENDER_ID and stores the new id. A failed registration returns "" and stores nothing, so the
 * next call tries again.
 */
package me.dahi.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMFunctions {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String PROPERTY_REG_ID = "dahi.demons.prefs.gcm.id";
    public static final String PROPERTY_APP_VERSION = "dahi.demons.prefs.gcm.version";

    /**
     * Created on the first registration and reused afterwards.
     */
    public GoogleCloudMessaging gcm;

    public String getRegistrationId(Context context){
        String device_id = readRegistrationId(context);
        // An empty stored string counts as no registration.
        if (device_id.contentEquals("")) {
            device_id = register(context);
        }
        return device_id;
    }

    private String readRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("dahi.demons.prefs",
                Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("GCM", "Registration not found.");
            return "";
        }
        return registrationId;
    }

    private String register(Context context) {
        String regid = "";
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
            regid = gcm.register(SENDER_ID);
            // Reached only after register returns, since an exception skips the store.
            storeRegistrationId(context, regid);
        } catch (Exception e) {
            Log.e("GCM", "Registration failed", e);
            regid = "";
        }
        return regid;
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "dahi.demons.prefs", Context.MODE_PRIVATE);
        // A fixed version number is saved next to the id under PROPERTY_APP_VERSION.
        int appVersion = 1;
        Log.i("GCM", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
}
