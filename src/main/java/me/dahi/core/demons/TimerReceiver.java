/*
 * Receives the timer notification's button broadcasts and TimerService's finish broadcast. For
 * pause and continue, it updates the open activity through DahiActivity.CurrentHolder when one
 * exists. It then forwards the action and the current time text to TimerService, which pauses or
 * resumes and redraws the notification. Finish only informs the activity.
 */
package me.dahi.core.demons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.dahi.core.DahiActivity;

public class TimerReceiver extends BroadcastReceiver {
    public TimerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            if (intent.hasExtra("action")) {
                String action = intent.getStringExtra("action");

                switch (action) {
                    case "pause": {
                        if (DahiActivity.CurrentHolder != null) {
                            DahiActivity.CurrentHolder.pauseTimer(false);
                        }
                        // The text is passed on so the next notification keeps showing the time at
                        // which it was paused.
                        Intent service = new Intent(Intent.ACTION_SYNC, null, context, TimerService.class);
                        service.putExtra("action", action);
                        service.putExtra("text", intent.getStringExtra("text"));
                        context.startService(service);
                        break;
                    }
                    case "continue": {
                        if (DahiActivity.CurrentHolder != null) {
                            DahiActivity.CurrentHolder.continueTimer(false);
                        }
                        Intent service = new Intent(Intent.ACTION_SYNC, null, context, TimerService.class);
                        service.putExtra("action", action);
                        service.putExtra("text", intent.getStringExtra("text"));
                        context.startService(service);
                        break;
                    }
                    case "finish":
                        if (DahiActivity.CurrentHolder != null) {
                            DahiActivity.CurrentHolder.onFinish(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
