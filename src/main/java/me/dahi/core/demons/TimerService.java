/*
 * Counts down in a foreground service driven by start intents carrying an action. "start" creates
 * a CountDownView ticking each second, and every tick redraws the notification with pause and
 * close buttons. Pause goes through TimerReceiver and returns here as "pause", showing a resume
 * button that comes back as "continue". "stop" and the end of the count both end the service, the
 * latter after a two-second bell.
 */
package me.dahi.core.demons;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import me.dahi.core.DahiActivity;
import me.dahi.core.R;
import me.dahi.core.views.CountDownView;

public class TimerService extends Service implements CountDownView.ICountDown {

    /**
     * Static, so each start command and action reaches the same countdown; it is replaced on every
     * start and cleared on stop.
     */
    public static CountDownView timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent == null)
            stopSelf();
        else if(intent.hasExtra("action")){

            String action = intent.getStringExtra("action");
            switch (action){
                case "start":
                    // count is in milliseconds; zero or a missing extra stops the service. A
                    // running timer is cancelled first, so only one counts down.
                    int count = intent.getIntExtra("count",0);
                    if(count > 0){
                        if(timer != null)
                            timer.cancel();
                        timer = new CountDownView(count,1000,this,this);
                        timer.start();
                    }else
                        stopSelf();

                    break;

                case "pause":
                    if(intent.hasExtra("text")){
                        timer.pause();

                        // Resume broadcasts "continue" with the same text to TimerReceiver, while
                        // close sends "stop" straight to this service.
                        PendingIntent PendingPause = null;

                        String current = intent.getStringExtra("text");
                        Intent ListenPauseIntent = new Intent(TimerService.this, TimerReceiver.class);
                        ListenPauseIntent.putExtra("action", "continue");
                        ListenPauseIntent.putExtra("text", current);
                        PendingPause =
                                PendingIntent.getBroadcast(this,
                                        0,
                                        ListenPauseIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent Stop = new Intent(this, TimerService.class);
                        Stop.putExtra("action", "stop");

                        PendingIntent PendingStop =
                                PendingIntent.getService(this,
                                        0,
                                        Stop,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification n = new Notification.Builder(this)
                                .setContentTitle("Dahi")
                                .setSmallIcon(R.mipmap.ic_alarm)
                                .setContentText(current)
                                .addAction(R.mipmap.play, "Sürdür", PendingPause)
                                .addAction(R.mipmap.power_off, "Kapat", PendingStop)
                                .build();
                        // Id 2 keeps this apart from RecognitionService's notification, and each
                        // update replaces the previous one.
                        startForeground(2, n);
                    }
                    break;

                case "continue":
                    if(intent.hasExtra("text")) {
                        final String text = intent.getStringExtra("text");

                        // The running notification is redrawn before resuming, so the pause button
                        // returns at once instead of at the next tick.
                        tick(text);

                        timer.go_on();
                    }
                    break;

                case "stop":
                    timer.cancel();
                    timer = null;

                    if(DahiActivity.CurrentHolder != null)
                        DahiActivity.CurrentHolder.onFinish(false);

                    stopSelf();

                    break;

                default:

                    stopSelf();
                    break;

            }

        }else {
            Log.i("TimerService","intent has no action");
            stopSelf();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows 00:00 and plays the bell; two seconds later the player is stopped and released and the
     * service stops. The broadcast lets TimerReceiver update the activity.
     */
    @Override
    public void onFinish() {
        tick("00:00");

        final MediaPlayer player = MediaPlayer.create(this,R.raw.bell);
        player.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                player.stop();
                player.release();
                stopSelf();
            }
        }, 2000);

        Intent intent = new Intent(this, TimerReceiver.class);
        intent.putExtra("action", "finish");
        sendBroadcast(intent);
    }

    @Override
    public void onTick(String current) {
        tick(current);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target and replaces its
     * extras, so the pause button always carries the latest time text.
     */
    private void tick(String current){

        PendingIntent PendingPause = null;

        Intent ListenPauseIntent = new Intent(TimerService.this, TimerReceiver.class);
        ListenPauseIntent.putExtra("action", "pause");
        ListenPauseIntent.putExtra("text", current);
        PendingPause =
                PendingIntent.getBroadcast(this,
                        0,
                        ListenPauseIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Intent Stop = new Intent(this, TimerService.class);
        Stop.putExtra("action", "stop");

        PendingIntent PendingStop =
                PendingIntent.getService(this,
                        0,
                        Stop,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(this)
                .setContentTitle("Dahi")
                .setSmallIcon(R.mipmap.ic_alarm)
                .setContentText(current)
                .addAction(R.mipmap.pause, "Durdur", PendingPause)
                .addAction(R.mipmap.power_off, "Kapat", PendingStop)
                .build();
        startForeground(2, n);
    }
}
