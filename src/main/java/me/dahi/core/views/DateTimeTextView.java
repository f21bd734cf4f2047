/*
 * A text view that gets a date and then a time through two dialogs and shows them as year-MM-dd
 * HH:mm. onDateSet keeps the chosen date in fields and opens the time picker, filled with the hour
 * and minute already in the text. onTimeSet joins that date with the chosen time and sets the
 * text. So a date must be set before a time arrives, and the text changes only once a time is
 * picked.
 */
package me.dahi.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import me.dahi.core.AppStaticVariables;

public class DateTimeTextView extends TextView
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {


    /**
     * The date from the last onDateSet, held until the time picker returns. The month counts from
     * 0.
     */
    int monthOfYear;
    int dayOfMonth;
    int year;
    public DateTimeTextView(Context context) {
        super(context);
    }

    public DateTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateTimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static String getFormattedText(int monthOfYear, int dayOfMonth, int year,
                                          int hour, int minute) {
        String monthOfYearString;
        // Months from the picker count from 0. monthOfYear 0, dayOfMonth 3, hour 14 and minute 5
        // give 01-03 14:05 after the year.
        int month = monthOfYear+1;
        if (month<10) {
            monthOfYearString="0"+month;
        }
        else {
            monthOfYearString=String.valueOf(month);
        }

        String dayOfMonthString;
        if (dayOfMonth<10) {
            dayOfMonthString="0"+dayOfMonth;
        }
        else {
            dayOfMonthString=String.valueOf(dayOfMonth);
        }

        String hourString;
        if (hour<10) {
            hourString = "0"+hour;
        }
        else {
            hourString = String.valueOf(hour);
        }

        String minuteString;
        if (minute<10) {
            minuteString = "0"+minute;
        } else {
            minuteString = String.valueOf(minute);
        }


        return year + "-" + monthOfYearString + "-" + dayOfMonthString
                + " " + hourString + ":" + minuteString;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
        this.year = year;

        int hour=0;
        int minute=0;
        try {
            // The pattern matches what getFormattedText writes, so a value set earlier fills the
            // time picker again.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = formatter.parse(getText().toString());
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        } catch (ParseException e) {
            Log.e("DateTimeText", e.getMessage());
        }
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(null, hour, minute, true, false);
        timePickerDialog.setOnTimeSetListener(this);
        timePickerDialog.show(AppStaticVariables.activity.getSupportFragmentManager(), "TimeDialog");
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        String value = getFormattedText(monthOfYear, dayOfMonth, year, hourOfDay, minute);
        setText(value);
    }
}
