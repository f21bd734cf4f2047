// Device stand-in (host side, test class path): the phone's calendar database, registered by device.Phone
// for the authority "com.android.calendar" (Robolectric has no calendar provider). It keeps Calendars,
// Events, Reminders and Attendees rows in memory and answers Instances for a time range from the events
// (one instance per event: no repeat rules are expanded). The phone comes with one local calendar.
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
    private static final int CALENDARS_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENTS_ID = 4;
    private static final int INSTANCES = 5;
    private static final int REMINDERS = 6;
    private static final int REMINDERS_ID = 7;
    private static final int ATTENDEES = 8;
    private static final int ATTENDEES_ID = 9;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public CalendarProvider() {
        matcher.addURI(AUTHORITY, "calendars", CALENDARS);
        matcher.addURI(AUTHORITY, "calendars/#", CALENDARS_ID);
        matcher.addURI(AUTHORITY, "events", EVENTS);
        matcher.addURI(AUTHORITY, "events/#", EVENTS_ID);
        matcher.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
        matcher.addURI(AUTHORITY, "reminders", REMINDERS);
        matcher.addURI(AUTHORITY, "reminders/#", REMINDERS_ID);
        matcher.addURI(AUTHORITY, "attendees", ATTENDEES);
        matcher.addURI(AUTHORITY, "attendees/#", ATTENDEES_ID);
    }

    @Override
    protected void createTables() {
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                + " ownerAccount TEXT, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1,"
                + " isPrimary INTEGER DEFAULT 0, calendar_timezone TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                + " allDay INTEGER DEFAULT 0, eventTimezone TEXT, eventEndTimezone TEXT, rrule TEXT, rdate TEXT,"
                + " exrule TEXT, exdate TEXT, hasAlarm INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
                + " accessLevel INTEGER DEFAULT 0, eventStatus INTEGER, organizer TEXT, eventColor INTEGER,"
                + " hasAttendeeData INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeType INTEGER,"
                + " attendeeStatus INTEGER)");
        db.execSQL("CREATE VIEW events_view AS SELECT events.*, calendars.account_name AS account_name,"
                + " calendars.account_type AS account_type, calendars.calendar_displayName AS calendar_displayName,"
                + " calendars.calendar_color AS calendar_color, calendars.calendar_access_level AS calendar_access_level,"
                + " calendars.ownerAccount AS ownerAccount, calendars.visible AS visible,"
                + " calendars.sync_events AS sync_events, calendars.isPrimary AS isPrimary"
                + " FROM events LEFT JOIN calendars ON events.calendar_id = calendars._id");
        db.execSQL("CREATE VIEW instances_view AS SELECT events_view.*, events_view._id AS event_id,"
                + " events_view.dtstart AS begin, events_view.dtend AS \"end\" FROM events_view");

        ContentValues local = new ContentValues();
        local.put("account_name", "phone");
        local.put("account_type", "LOCAL");
        local.put("name", "phone");
        local.put("calendar_displayName", "Calendar");
        local.put("calendar_color", 0xff3f51b5);
        local.put("calendar_access_level", 700); // CAL_ACCESS_OWNER
        local.put("ownerAccount", "phone");
        local.put("visible", 1);
        local.put("sync_events", 1);
        local.put("isPrimary", 1);
        local.put("calendar_timezone", java.util.TimeZone.getDefault().getID());
        insertRow("calendars", local);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (matcher.match(uri)) {
            case CALENDARS:
                return select(uri, "calendars", projection, selection, args, sortOrder);
            case CALENDARS_ID:
                return select(uri, "calendars", projection, ContactsProvider.and("_id = " + ContentUris.parseId(uri), selection), args, sortOrder);
            case EVENTS:
                return select(uri, "events_view", projection, selection, args, sortOrder);
            case EVENTS_ID:
                return select(uri, "events_view", projection, ContactsProvider.and("_id = " + ContentUris.parseId(uri), selection), args, sortOrder);
            case INSTANCES: {
                List<String> seg = uri.getPathSegments();
                long begin = Long.parseLong(seg.get(2));
                long end = Long.parseLong(seg.get(3));
                String range = "deleted = 0 AND begin <= " + end + " AND (\"end\" >= " + begin + " OR (\"end\" IS NULL AND begin >= " + begin + "))";
                return select(uri, "instances_view", projection, ContactsProvider.and(selection, range), args,
                        sortOrder != null ? sortOrder : "begin ASC");
            }
            case REMINDERS:
                return select(uri, "reminders", projection, selection, args, sortOrder);
            case REMINDERS_ID:
                return select(uri, "reminders", projection, ContactsProvider.and("_id = " + ContentUris.parseId(uri), selection), args, sortOrder);
            case ATTENDEES:
                return select(uri, "attendees", projection, selection, args, sortOrder);
            case ATTENDEES_ID:
                return select(uri, "attendees", projection, ContactsProvider.and("_id = " + ContentUris.parseId(uri), selection), args, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (matcher.match(uri)) {
            case CALENDARS:
                table = "calendars";
                break;
            case EVENTS:
                checkEvent(values);
                table = "events";
                break;
            case REMINDERS:
                table = "reminders";
                break;
            case ATTENDEES:
                table = "attendees";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        long id = insertRow(table, values);
        if (table.equals("reminders")) {
            db.execSQL("UPDATE events SET hasAlarm = 1 WHERE _id = ?", new Object[]{values.getAsLong("event_id")});
        }
        Uri row = ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + table), id);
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

    private String tableOf(Uri uri, StringBuilder idClause) {
        int m = matcher.match(uri);
        switch (m) {
            case CALENDARS_ID:
            case EVENTS_ID:
            case REMINDERS_ID:
            case ATTENDEES_ID:
                idClause.append("_id = ").append(ContentUris.parseId(uri));
                break;
            default:
                break;
        }
        switch (m) {
            case CALENDARS:
            case CALENDARS_ID:
                return "calendars";
            case EVENTS:
            case EVENTS_ID:
                return "events";
            case REMINDERS:
            case REMINDERS_ID:
                return "reminders";
            case ATTENDEES:
            case ATTENDEES_ID:
                return "attendees";
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        StringBuilder id = new StringBuilder();
        String table = tableOf(uri, id);
        int n = db.delete(table, ContactsProvider.and(id.toString(), selection), args);
        changed(uri);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        StringBuilder id = new StringBuilder();
        String table = tableOf(uri, id);
        int n = updateRows(table, values, ContactsProvider.and(id.toString(), selection), args);
        changed(uri);
        return n;
    }

    /** The events rows with an id above the given one: id, title, dtstart, dtend, duration, eventLocation (device output). */
    List<String[]> eventsAfter(long lastId) {
        List<String[]> rows = new ArrayList<String[]>();
        Cursor c = db.rawQuery("SELECT _id, title, dtstart, dtend, duration, eventLocation FROM events WHERE _id > ? ORDER BY _id",
                new String[]{String.valueOf(lastId)});
        try {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)});
            }
        } finally {
            c.close();
        }
        return rows;
    }
}
