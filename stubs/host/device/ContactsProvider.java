// Device stand-in (host side, test class path): the phone's contact book, registered by device.Phone for
// the authority "com.android.contacts". It answers the phone-number rows (ContactsContract.CommonDataKinds
// .Phone.CONTENT_URI) the app reads; the person using the device adds people with the console's
// `contact <name> <number>` (Phone.contact).
package device;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class ContactsProvider extends MemoryProvider {

    public static final String AUTHORITY = "com.android.contacts";
    static final String PHONE_ITEM_TYPE = "vnd.android.cursor.item/phone_v2";

    private static final int PHONES = 1;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public ContactsProvider() {
        matcher.addURI(AUTHORITY, "data/phones", PHONES);
    }

    @Override
    protected void createTables() {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT)");
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, contacts.display_name AS display_name"
                + " FROM data LEFT JOIN contacts ON data.contact_id = contacts._id");
    }

    /** The person adds someone to the phone's contact book: a contact with one number. */
    public long addPerson(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = insertRow("contacts", contact);
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("mimetype", PHONE_ITEM_TYPE);
        phone.put("data1", number);
        insertRow("data", phone);
        changed(Uri.parse("content://" + AUTHORITY));
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (matcher.match(uri) != PHONES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return select(uri, "data_view", projection, and(selection, "mimetype = ?"), append(args, PHONE_ITEM_TYPE), sortOrder);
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

    private static String and(String a, String b) {
        if (a == null || a.trim().isEmpty()) return b;
        if (b == null || b.trim().isEmpty()) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    private static String[] append(String[] args, String... more) {
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + more.length];
        for (int i = 0; i < n; i++) all[i] = args[i];
        for (int i = 0; i < more.length; i++) all[n + i] = more[i];
        return all;
    }
}
