/*
 * Turns an incoming GCM message into a status-bar notification with the default notification
 * sound, then releases the wake lock taken by GCMReceiver. For a regular message, the extras pick
 * one of three push kinds. A DahiText value makes a text push. Otherwise a DahiNode value makes a
 * node push. Otherwise the category, message and link are packed into JSON as an informative push.
 * The payload is left in the static json or text field, and the kind travels as the "push" extra
 * to DahiActivity, which the notification opens.
 */
package me.dahi.core.demons;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import me.dahi.core.DahiActivity;
import me.dahi.core.R;

import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GCMReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GCMIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;

    /**
     * These hold the payload of the most recent push for other code to read: json for node and
     * informative pushes, text for text pushes. Neither is cleared, so after a text push json
     * still holds the payload of an earlier push.
     */
    public static String json = "";
    public static String text= "";

	private NotificationManager mNotificationManager;

    public GCMIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // With no extras nothing is shown, but control still falls through to the wake lock
        // release below.
        if (!extras.isEmpty()) { 
        
        	// Send-error and deleted types match empty branches, so only a regular message posts a
        	// notification.
        	if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Any exception while building the payload or the notification is caught below, so
                // the wake lock release is always reached.
                try{
                    Log.i("Push result:", extras.toString());

                    String dahitext = extras.getString("DahiText","");
                    int push_value;
                    String title =  "Dahi";

                    // This is null when the sender included no message key.
                    String message = extras.getString("message");

                    // 0: text push, 1: node push, 2: informative push
                    if (dahitext.contentEquals("")){
                        String dahinode = extras.getString("DahiNode","");
                        if (dahinode.contentEquals("")){
                            // Example: extras category=News and message=Hi with no link give json
                            // {"category":"News","message":"Hi","link":""}, and News replaces Dahi
                            // as the notification title.
                            title = extras.getString("category");
                            push_value = 2;

                            JSONObject item = new JSONObject();

                            item.put("category", title);
                            item.put("message", message);
                            item.put("link", extras.getString("link", ""));

                            json = item.toString();
                        }
                        else{
                            push_value = 1;

                            // The DahiNode string is passed on as json unchanged, without parsing.
                            json = dahinode;
                        }
                    }
                    else{
                        push_value = 0;

                        text = dahitext;
                    }


                    mNotificationManager = (NotificationManager)
                            this.getSystemService(Context.NOTIFICATION_SERVICE);

		    		Intent Dahi_intent = new Intent(this, DahiActivity.class);
                    Dahi_intent.putExtra("push",push_value);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // overwrites its extras, so the activity receives the newest push kind.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, Dahi_intent, PendingIntent.FLAG_UPDATE_CURRENT);

		    		NotificationCompat.Builder mBuilder =
		    		        new NotificationCompat.Builder(this)
		    		        .setSmallIcon(R.mipmap.microphone_notif)
		    		        .setContentTitle(title)
		    		        .setContentText(message)
		    		        .setAutoCancel(true)
		    		        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

		    		mBuilder.setContentIntent(contentIntent);
		    		
		    		// The fixed NOTIFICATION_ID makes each push replace the previous
		    		// notification instead of stacking.
		    		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		    		
		    		// Sound failures are caught here on their own, after the notification is
		    		// already posted, so they cannot cancel it.
		    		try {
		   			    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    		    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		    		    r.play();
		    		} catch (Exception e) {
		    		    e.printStackTrace();
		    		}
		    		
                }
                catch (Exception e) {
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMReceiver.completeWakefulIntent(intent);
    }

}
