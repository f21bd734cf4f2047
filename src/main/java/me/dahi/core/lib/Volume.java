package me.dahi.core.lib;

import android.content.Context;
import android.media.AudioManager;

/**
 * Volume steps act on the music stream and show the system volume bar.
 */
public class Volume {
    public static void lower(Context context) {
        AudioManager audio = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        audio.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    public static void raise(Context context) {
        AudioManager audio = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        audio.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Changing the ringer mode needs Do Not Disturb access on newer Android versions, or it throws
     * SecurityException.
     */
    public static void setSilent(Context context, boolean set) {
        if(set) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }else {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    public static void toPercentage(Context context, int percent) {
        AudioManager audio = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Percent is scaled to the stream's step count and truncated toward zero. With 15 steps,
        // 50 gives 7. Values outside 0–100 are passed on unclamped.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)( (percent / 100d) * maxVolume), AudioManager.FLAG_SHOW_UI);
    }
}
