/*
 * A text view that takes a date from the date picker dialog, writes it as year-MM-dd, shows it,
 * and passes the same string to callback when one is set. getFormattedText is static, so other
 * code can format dates the same way.
 */
package me.dahi.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;

public class DateTextView extends TextView implements DatePickerDialog.OnDateSetListener {

    public IDateText callback;
    public DateTextView(Context context) {
        super(context);
    }

    public DateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static String getFormattedText(int monthOfYear, int dayOfMonth, int year) {
        String monthOfYearString;
        // The picker counts months from 0, hence the plus one. monthOfYear 8 and dayOfMonth 7 give
        // the parts 09 and 07.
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

        return year + "-" + monthOfYearString + "-" + dayOfMonthString;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        String value = getFormattedText(monthOfYear, dayOfMonth, year);

        if (callback!=null) {
            callback.dateSet(value);
        }

        setText(value);
    }

    public static interface IDateText {
        public void dateSet(String result);
    }
}
