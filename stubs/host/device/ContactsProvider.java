// Device stand-in (host side, test class path): the phone's contact book, registered by device.Phone for
// the authority "com.android.contacts". It answers the phone-number rows (ContactsContract.CommonDataKinds
// .Phone.CONTENT_URI, also its filter form), the data rows and the contacts; the person using the device
// adds people with the console's `contact <name> <number>` (Phone.contact).
package device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class ContactsProvider extends MemoryProvider {

    public static final String AUTHORITY = "com.android.contacts";
    static final String PHONE_ITEM_TYPE = "vnd.android.cursor.item/phone_v2";

    private static final int PHONES = 1;
    private static final int PHONES_ID = 2;
    private static final int PHONES_FILTER = 3;
    private static final int DATA = 4;
    private static final int CONTACTS = 5;
    private static final int CONTACTS_ID = 6;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public ContactsProvider() {
        matcher.addURI(AUTHORITY, "data/phones", PHONES);
        matcher.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
        matcher.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        matcher.addURI(AUTHORITY, "data", DATA);
        matcher.addURI(AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
    }

    @Override
    protected void createTables() {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT)");
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, contacts.display_name AS display_name,"
                + " contacts.display_name AS display_name_primary, contacts.starred AS starred,"
                + " 1 AS has_phone_number FROM data LEFT JOIN contacts ON data.contact_id = contacts._id");
        db.execSQL("CREATE VIEW contacts_view AS SELECT contacts.*, contacts.display_name AS display_name_primary,"
                + " (SELECT COUNT(*) > 0 FROM data WHERE data.contact_id = contacts._id AND data.mimetype = '"
                + PHONE_ITEM_TYPE + "') AS has_phone_number FROM contacts");
    }

    /** The person adds someone to the phone's contact book: a contact with one mobile number. */
    public long addPerson(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = insertRow("contacts", contact);
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("raw_contact_id", id);
        phone.put("mimetype", PHONE_ITEM_TYPE);
        phone.put("data1", number);
        phone.put("data2", 2); // TYPE_MOBILE
        insertRow("data", phone);
        changed(Uri.parse("content://" + AUTHORITY));
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (matcher.match(uri)) {
            case PHONES:
                return select(uri, "data_view", projection, and("mimetype = '" + PHONE_ITEM_TYPE + "'", selection), args, sortOrder);
            case PHONES_ID:
                return select(uri, "data_view", projection, and("mimetype = '" + PHONE_ITEM_TYPE + "' AND _id = "
                        + ContentUris.parseId(uri), selection), args, sortOrder);
            case PHONES_FILTER: {
                String filter = uri.getLastPathSegment();
                String like = "%" + filter.replace("%", "").replace("_", "") + "%";
                String[] all = append(args, like, like);
                return select(uri, "data_view", projection, and(selection,
                        "mimetype = '" + PHONE_ITEM_TYPE + "' AND (display_name LIKE ? OR data1 LIKE ?)"), all, sortOrder);
            }
            case DATA:
                return select(uri, "data_view", projection, selection, args, sortOrder);
            case CONTACTS:
                return select(uri, "contacts_view", projection, selection, args, sortOrder);
            case CONTACTS_ID:
                return select(uri, "contacts_view", projection, and("_id = " + ContentUris.parseId(uri), selection), args, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The device's contact book is filled from the console: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Not a contact-book operation of this device: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Not a contact-book operation of this device: " + uri);
    }

    static String and(String a, String b) {
        if (a == null || a.trim().isEmpty()) return b;
        if (b == null || b.trim().isEmpty()) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    static String[] append(String[] args, String... more) {
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + more.length];
        for (int i = 0; i < n; i++) all[i] = args[i];
        for (int i = 0; i < more.length; i++) all[n + i] = more[i];
        return all;
    }
}
