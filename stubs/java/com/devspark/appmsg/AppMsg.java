// Stand-in for AppMsg (com.devspark.appmsg): a small working replacement. show() puts the text, on the
// style's background colour, at the bottom (or the chosen gravity) of the activity's content frame and
// takes it away after the duration; cancelAll() takes away every message still shown.
package com.devspark.appmsg;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AppMsg {

    public static final Style STYLE_ALERT = new Style(3000, android.R.color.holo_red_light);

    private static final List<AppMsg> shown = new ArrayList<AppMsg>();

    private final Activity activity;
    private final CharSequence text;
    private final Style style;
    private int duration;
    private int gravity = Gravity.BOTTOM;
    private TextView view;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            remove();
        }
    };

    private AppMsg(Activity activity, CharSequence text, Style style) {
        this.activity = activity;
        this.text = text;
        this.style = style;
        this.duration = style.duration;
    }

    public static AppMsg makeText(Activity activity, CharSequence text, Style style) {
        return new AppMsg(activity, text, style);
    }

    public static AppMsg makeText(Activity activity, int resId, Style style) {
        return new AppMsg(activity, activity.getResources().getText(resId), style);
    }

    public AppMsg setLayoutGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void show() {
        if (view != null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, pad, pad, pad);
        view.setBackgroundColor(activity.getResources().getColor(style.background));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, params);
        // Messages are not queued: each show() adds its view at once, so several messages overlap,
        // unlike AppMsg, which shows them one after another.
        shown.add(this);
        handler.postDelayed(hide, duration);
    }

    public static void cancelAll() {
        for (AppMsg msg : new ArrayList<AppMsg>(shown)) {
            msg.remove();
        }
    }

    private void remove() {
        handler.removeCallbacks(hide);
        shown.remove(this);
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    public static class Style {
        private final int duration;
        private final int background;

        /**
         * @param duration how long the message stays, in milliseconds
         * @param background colour resource of the message's background
         */
        public Style(int duration, int background) {
            this.duration = duration;
            this.background = background;
        }
    }
}
