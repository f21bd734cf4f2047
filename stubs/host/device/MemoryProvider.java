// Device stand-in (host side, test class path): the storage part of the phone's own content providers
// (contact book, calendar). Rows live in an in-memory SQLite database for the life of the device.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

abstract class MemoryProvider extends ContentProvider {

    protected SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        createTables();
        return true;
    }

    /** Makes the tables and views of this provider. */
    protected abstract void createTables();

    protected long insertRow(String table, ContentValues values) {
        return db.insertOrThrow(table, null, values);
    }

    protected Cursor select(Uri uri, String view, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor c = db.query(view, projection, selection, args, null, null, sortOrder);
        if (getContext() != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    protected void changed(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
