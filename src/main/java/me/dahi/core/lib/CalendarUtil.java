/*
 * Two stateless helpers over the calendar content provider. addEvent first finds a calendar the
 * user may add to, then inserts the event into it. getEvents queries the events that overlap the
 * span from a given time to the next midnight. Both return quietly, with a log line or an empty
 * list, when the provider gives nothing back.
 */
package me.dahi.core.lib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Calendar provider access. The callers hold WRITE_CALENDAR / READ_CALENDAR before calling.
 */
public class CalendarUtil {

    /**
     * Inserts the event into the first calendar the user can write to; nothing when there is none.
     */
    public static void addEvent(Context context, String title, long startMs, long endMs) {
        ContentResolver resolver = context.getContentResolver();
        long calendarId = -1;
        // Access levels compare as numbers, so ">= CONTRIBUTOR" also admits the higher levels that
        // can add events. Sorting by _ID ascending makes the choice repeatable: the lowest
        // matching id wins.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars._ID + " ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            // The cursor is closed before the insert so it is not held open during the write.
            cursor.close();
        }
        // The id stays -1 when the query returned a null cursor or no rows.
        if (calendarId == -1) {
            Log.e("CalendarUtil", "no writable calendar");
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, startMs);
        values.put(CalendarContract.Events.DTEND, endMs);
        // The provider rejects event inserts without EVENT_TIMEZONE, so the device's default zone
        // is supplied.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
        // insert can return null, in which case the log line shows "null" and the caller is not
        // told.
        Log.i("CalendarUtil", "event added: " + uri);
    }

    /**
     * The events of the day of fromMs that have not ended by fromMs, by start time; each
     * {title, start ms, end ms}.
     */
    public static List<String[]> getEvents(Context context, long fromMs) {
        // This works out midnight at the start of the following day in the default time zone; for
        // example, 14:30 on day D becomes 00:00 on day D+1.
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.setTimeInMillis(fromMs);
        endOfDay.set(Calendar.HOUR_OF_DAY, 0);
        endOfDay.set(Calendar.MINUTE, 0);
        endOfDay.set(Calendar.SECOND, 0);
        endOfDay.set(Calendar.MILLISECOND, 0);
        endOfDay.add(Calendar.DAY_OF_MONTH, 1);

        List<String[]> events = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND},
                CalendarContract.Events.DTSTART + " < ? AND " + CalendarContract.Events.DTEND + " > ?",
                new String[]{String.valueOf(endOfDay.getTimeInMillis()), String.valueOf(fromMs)},
                CalendarContract.Events.DTSTART + " ASC");
        // A null cursor from the provider yields an empty list, not null.
        if (cursor == null) {
            return events;
        }
        while (cursor.moveToNext()) {
            // The start and end are stored as decimal strings of milliseconds, so callers must
            // parse them back to numbers.
            events.add(new String[]{cursor.getString(0), String.valueOf(cursor.getLong(1)), String.valueOf(cursor.getLong(2))});
        }
        cursor.close();
        return events;
    }
}
