/*
 * A TextView that shows a time chosen in the radial time picker. As the dialog's OnTimeSetListener
 * it receives the hour and minute and sets its own text through getFormattedText, which pads each
 * part to two digits and joins them with a colon. The three constructors pass straight to
 * TextView, so the view can be created in code or inflated from layout XML.
 */
package me.dahi.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

public class TimeTextView extends TextView implements TimePickerDialog.OnTimeSetListener {

    public TimeTextView(Context context) {
        super(context);
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both parts zero-padded to two digits; 9, 5 gives "09:05".
     */
    public static String getFormattedText(int hourOfDay, int minute) {
        String hourString;
        if (hourOfDay < 10) {
            hourString = "0" + hourOfDay;
        } else {
            hourString = String.valueOf(hourOfDay);
        }

        String minuteString;
        if (minute < 10) {
            minuteString = "0" + minute;
        } else {
            minuteString = String.valueOf(minute);
        }

        return hourString + ":" + minuteString;
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // The picker's result replaces the whole text, so any earlier text of the view is lost.
        setText(getFormattedText(hourOfDay, minute));
    }
}
