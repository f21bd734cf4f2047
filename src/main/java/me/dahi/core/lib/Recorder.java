package me.dahi.core.lib;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records from the microphone as soon as it is made, for the given seconds, into the app's files
 * dir ("kayit_yyyyMMdd_HHmmss.3gp"). The progress bar moves every second; the recording stops by
 * itself at the end or on stopRecorder().
 */
public class Recorder {

    private final int seconds;
    private final ProgressBar progress;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private int elapsed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            elapsed++;
            progress.setProgress(elapsed);
            if (elapsed >= seconds) {
                stopRecorder();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public Recorder(int seconds, ProgressBar progress) {
        this.seconds = seconds;
        this.progress = progress;
        progress.setMax(seconds);
        progress.setProgress(0);

        Context context = progress.getContext();
        File file = new File(context.getFilesDir(),
                "kayit_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".3gp");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e("Recorder", "cannot record: " + e.getMessage());
            recorder.release();
            recorder = null;
            return;
        }
        Log.i("Recorder", "recording to " + file.getAbsolutePath());
        handler.postDelayed(tick, 1000);
    }

    public void stopRecorder() {
        handler.removeCallbacks(tick);
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet (stopped right after the start).
            Log.e("Recorder", "stop: " + e.getMessage());
        }
        recorder.release();
        recorder = null;
    }
}
