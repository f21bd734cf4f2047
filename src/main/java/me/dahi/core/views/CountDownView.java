/*
 * Counts down whole seconds, writes each one to the current card holder, reports it through
 * ICountDown and plays the tick sound near the end. One second is added to the requested time and
 * taken off again in onTick, so notify.onFinish comes from the tick that reads zero. pause and
 * go_on stop this timer and put a new one for the seconds left into TimerService.timer.
 */
package me.dahi.core.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import me.dahi.core.DahiActivity;
import me.dahi.core.R;
import me.dahi.core.demons.TimerService;

public class CountDownView extends CountDownTimer {

    private ICountDown notify;
    private MediaPlayer player;
    private Context context;

    int secs_for_pause=0;

    public CountDownView(long millisInFuture, long countDownInterval, ICountDown notify, Context context) {
        super(millisInFuture + 1000, countDownInterval);
        this.notify = notify;
        this.context = context;
        player = MediaPlayer.create(context, R.raw.tick);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division drops the leftover milliseconds, so 25400 ms left gives 25 - 1 = 24
        // seconds.
        secs_for_pause = (int) (millisUntilFinished / 1000 - 1);
        String formatted = TimeTextView.getFormattedText(secs_for_pause / 60, secs_for_pause % 60);
        if (DahiActivity.CurrentHolder != null) {
            DahiActivity.CurrentHolder.setTimerText(formatted);
        }
        if (secs_for_pause == 0) {
            notify.onFinish();
        } else {
            notify.onTick(formatted);
            if (secs_for_pause<=10) {
                // Sounds every second from 10 down to 1, and above 10 only on whole minutes such
                // as 120 or 60.
                player.start();
            } else {
                if (secs_for_pause%60==0) {
                    player.start();
                }
            }
        }
    }

    public interface ICountDown {
        public void onTick(String formatted);
        public void onFinish();
    }

    @Override
    public void onFinish() {   }

    public void pause() {
        super.cancel();
        // go_on builds a new timer with its own player
        player.release();
    }

    public void go_on() {
        if (secs_for_pause>0) {
            // Passes the remaining seconds as milliseconds, and the constructor adds its extra
            // second just as it does on the first start.
            TimerService.timer = new CountDownView(secs_for_pause*1000, 1000, notify, context);
            TimerService.timer.start();
        }
    }
}
