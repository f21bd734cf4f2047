// Device stand-in (host side, test class path): the phone's calendar database, registered by device.Phone
// for the authority "com.android.calendar" (Robolectric has no calendar provider). It keeps the Calendars
// and Events rows the app reads and inserts, in memory. The phone comes with one local calendar.
// Like the phone's provider it refuses an event without a calendar, a start, a time zone, or with
// both or neither of an end and a duration.
package device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CalendarProvider extends MemoryProvider {

    public static final String AUTHORITY = "com.android.calendar";

    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public CalendarProvider() {
        matcher.addURI(AUTHORITY, "calendars", CALENDARS);
        matcher.addURI(AUTHORITY, "events", EVENTS);
    }

    @Override
    protected void createTables() {
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_access_level INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT)");

        ContentValues local = new ContentValues();
        local.put("calendar_access_level", 700); // CAL_ACCESS_OWNER
        insertRow("calendars", local);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (matcher.match(uri)) {
            case CALENDARS:
                return select(uri, "calendars", projection, selection, args, sortOrder);
            case EVENTS:
                return select(uri, "events", projection, selection, args, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != EVENTS) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        checkEvent(values);
        long id = insertRow("events", values);
        Uri row = ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/events"), id);
        changed(uri);
        return row;
    }

    private static void checkEvent(ContentValues values) {
        if (values.getAsLong("calendar_id") == null) {
            throw new IllegalArgumentException("New events must include a calendar_id.");
        }
        if (values.getAsLong("dtstart") == null) {
            throw new IllegalArgumentException("DTSTART cannot be empty.");
        }
        boolean hasEnd = values.getAsLong("dtend") != null;
        boolean hasDuration = values.getAsString("duration") != null;
        if (hasEnd == hasDuration) {
            throw new IllegalArgumentException(hasEnd ? "Cannot have both DTEND and DURATION in an event"
                    : "DTEND and DURATION cannot both be null for an event.");
        }
        if (values.getAsString("eventTimezone") == null) {
            throw new IllegalArgumentException("EVENT_TIMEZONE cannot be empty.");
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Not a calendar operation of this device: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Not a calendar operation of this device: " + uri);
    }

    /** The events rows with an id above the given one: id, title, dtstart, dtend, duration (device output). */
    List<String[]> eventsAfter(long lastId) {
        List<String[]> rows = new ArrayList<String[]>();
        Cursor c = db.rawQuery("SELECT _id, title, dtstart, dtend, duration FROM events WHERE _id > ? ORDER BY _id",
                new String[]{String.valueOf(lastId)});
        try {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
            }
        } finally {
            c.close();
        }
        return rows;
    }
}
