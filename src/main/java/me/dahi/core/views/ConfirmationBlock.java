/*
 * Adds a confirm row to a given layout and starts a bar that fills in about three seconds and
 * confirms by itself when full. A background AsyncTask raises CurrentProgress from 0 to 100 with a
 * 30 ms sleep per step, and the UI thread shows each value. The positive button confirms at once.
 * The negative button stops the bar and cancels the operation through the activity. Confirming
 * runs complete(), which asks the activity to apply method with inputs and shows the second text
 * on success or the third on failure, while Pressed keeps complete() from running twice.
 */
package me.dahi.core.views;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;

import org.json.JSONArray;

public class ConfirmationBlock implements View.OnClickListener{

    private LinearLayout BlockLayout;
    private TextView ConfirmText;
    private ProgressBar ConfirmProgress;

    /**
     * The background loop and the positive button both write this value, so each write takes the
     * lock on this block.
     */
    private int CurrentProgress;
    private ProgressTask task;

    private String method;
    private JSONArray inputs;

    private String CompleteText;
    private String NotCompleteText;

    private ImageButton NegativeButton;

    private boolean Pressed;

    public ConfirmationBlock(LinearLayout ContentLayout, String firsttext, String secondtext, String thirdtext, String method, JSONArray inputs, int ConfirmIcon) {
        this.method = method;
        this.inputs = inputs;
        BlockLayout = (LinearLayout) AppStaticVariables.inflater.inflate(R.layout.line_confirmation,null);

        ConfirmText = (TextView)BlockLayout.findViewById(R.id.text_confirm);
        ConfirmProgress = (ProgressBar)BlockLayout.findViewById(R.id.progress_confirm);
        ImageButton PositiveButton = (ImageButton)BlockLayout.findViewById(R.id.button_positive);
        NegativeButton = (ImageButton)BlockLayout.findViewById(R.id.button_negative);

        ConfirmText.setText(firsttext);
        CompleteText = secondtext;
        NotCompleteText = thirdtext;

        PositiveButton.setOnClickListener(this);
        PositiveButton.setImageResource(ConfirmIcon);
        NegativeButton.setOnClickListener(this);

        ContentLayout.addView(BlockLayout);

        task = new ProgressTask();
        task.execute();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_negative:
                // Cancelling the task keeps onPostExecute from running, so the automatic confirm
                // does not fire after this.
                if (!Pressed) {
                    task.cancel(true);
                    AppStaticVariables.activity.cancelOperation(null);
                }
                break;
            case R.id.button_positive:
                if (!Pressed) {
                    Pressed = true;
                    synchronized (this) {
                        // Forcing progress to 100 ends the background loop. The interrupt sent by
                        // cancel(true) is only logged there and would not stop the loop.
                        CurrentProgress = 100;
                    }
                    task.cancel(true);
                    complete();
                }
                break;
        }
    }

    private void complete() {
        // The operation is applied only when no cancel is pending in AppStaticVariables, and the
        // result of applyOperation decides which text is shown.
        if (!AppStaticVariables.isCancelOperation && AppStaticVariables.activity.applyOperation(method, inputs)) {
            ConfirmText.setText(CompleteText);

            Animation FadeOutAnimation = AnimationUtils.loadAnimation(AppStaticVariables.activity, R.anim.fadeout);
            FadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {}
                @Override
                public void onAnimationRepeat(Animation arg0) {}

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The negative button turns into a tick only after its fade-out ends, and then
                    // it fades back in.
                    NegativeButton.setImageResource(R.mipmap.tick);

                    Animation FadeInAnimation = AnimationUtils.loadAnimation(AppStaticVariables.activity, R.anim.fadein);
                    NegativeButton.startAnimation(FadeInAnimation);
                }
            });
            NegativeButton.startAnimation(FadeOutAnimation);
        } else {
            ConfirmText.setText(NotCompleteText);
            // After a failed apply, this blocks both buttons.
            Pressed = true;
        }
    }

    private class ProgressTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            CurrentProgress = 0;
            // The loop does not check isCancelled. After a negative press it still runs to 100,
            // but onCancelled runs in place of onPostExecute.
            while (CurrentProgress<100) {
                synchronized (ConfirmationBlock.this) {
                    CurrentProgress++;
                }
                publishProgress();
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Log.i("ConfirmProgress", "interrupted");
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            ConfirmProgress.setProgress(CurrentProgress);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Skipped when the positive button has already confirmed.
            if (!Pressed) {
                Pressed = true;
                complete();
            }
        }

        @Override
        protected void onCancelled() {
            // Leaves the bar at the value reached when the task was cancelled.
            ConfirmProgress.setProgress(CurrentProgress);
            super.onCancelled();
        }
    }
}
