package me.dahi.core.lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import me.dahi.core.R;

/**
 * Sets a device alarm through the clock app (AlarmClock.ACTION_SET_ALARM, no UI shown).
 */
public class Alarm {

    private static final Locale TR = new Locale("tr", "TR");

    // Longer names first, so "cumartesi" is not taken for "cuma" nor "pazartesi" for "pazar".
    private static final String[] DAY_NAMES = {"pazartesi", "salı", "çarşamba", "perşembe", "cumartesi", "cuma", "pazar"};
    private static final int[] DAY_VALUES = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.SATURDAY, Calendar.FRIDAY, Calendar.SUNDAY};

    private Context context;

    public Alarm(Context context) {
        this.context = context;
    }

    /**
     * day: "yyyy-MM-dd", "dd.MM.yyyy", a Turkish weekday name, "bugün", "yarın", "öbür gün" or empty; time: "HH:mm".
     * A weekday name sets the alarm on that weekday (EXTRA_DAYS). A date that is not the next time the
     * clock shows "HH:mm" gets its weekday too, since the intent cannot name a calendar date. An empty,
     * "bugün" or unknown day sets the alarm for the next "HH:mm". A time that cannot be read sets nothing.
     */
    public void setAlarm(String day, String time) {
        int hour, minute;
        try {
            String[] parts = time.trim().split(":");
            hour = Integer.parseInt(parts[0].trim());
            minute = Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
            Log.e("Alarm", "time not understood: " + time);
            return;
        }
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            Log.e("Alarm", "time not understood: " + time);
            return;
        }

        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
        intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, context.getString(R.string.app_name));
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int weekday = weekdayFor(day == null ? "" : day.trim().toLowerCase(TR), hour, minute);
        if (weekday != 0) {
            ArrayList<Integer> days = new ArrayList<>();
            days.add(weekday);
            intent.putExtra(AlarmClock.EXTRA_DAYS, days);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Alarm", "no clock app: " + e.getMessage());
        }
    }

    /**
     * The Calendar weekday to put in EXTRA_DAYS, or 0 for none.
     */
    private int weekdayFor(String day, int hour, int minute) {
        if (day.isEmpty() || day.equals("bugün")) {
            return 0;
        }
        for (int i = 0; i < DAY_NAMES.length; i++) {
            if (day.startsWith(DAY_NAMES[i])) {
                return DAY_VALUES[i];
            }
        }

        Calendar date = null;
        if (day.equals("yarın") || day.equals("öbür gün")) {
            date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_MONTH, day.equals("yarın") ? 1 : 2);
        } else {
            for (String pattern : new String[]{"yyyy-MM-dd", "dd.MM.yyyy"}) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, TR);
                format.setLenient(false);
                try {
                    date = Calendar.getInstance();
                    date.setTime(format.parse(day));
                    break;
                } catch (ParseException e) {
                    date = null;
                }
            }
        }
        if (date == null) {
            Log.e("Alarm", "day not understood, next " + hour + ":" + minute + " used: " + day);
            return 0;
        }

        // The day on which an alarm without EXTRA_DAYS goes off.
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        int wanted = date.get(Calendar.YEAR) * 1000 + date.get(Calendar.DAY_OF_YEAR);
        int first = next.get(Calendar.YEAR) * 1000 + next.get(Calendar.DAY_OF_YEAR);
        if (wanted <= first) {
            return 0;
        }
        return date.get(Calendar.DAY_OF_WEEK);
    }
}
