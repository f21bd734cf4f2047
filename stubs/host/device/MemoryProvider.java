// Device stand-in (host side, test class path): the storage part of the phone's own content providers
// (contact book, calendar). Rows live in an in-memory SQLite database for the life of the device; a
// column the caller writes that the table does not have yet is added, and a column it asks for that a
// table does not have comes back empty, as the phone's providers give null for unset fields.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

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

    protected Set<String> columns(String tableOrView) {
        Set<String> names = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + tableOrView + "\")", null);
        try {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")).toLowerCase(Locale.ROOT));
            }
        } finally {
            c.close();
        }
        return names;
    }

    private void addMissingColumns(String table, ContentValues values) {
        Set<String> have = columns(table);
        for (String key : values.keySet()) {
            if (!have.contains(key.toLowerCase(Locale.ROOT))) {
                db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + key + "\"");
                have.add(key.toLowerCase(Locale.ROOT));
            }
        }
    }

    protected long insertRow(String table, ContentValues values) {
        addMissingColumns(table, values);
        return db.insertOrThrow(table, null, values);
    }

    protected int updateRows(String table, ContentValues values, String selection, String[] args) {
        addMissingColumns(table, values);
        return db.update(table, values, selection, args);
    }

    protected Cursor select(Uri uri, String view, String[] projection, String selection, String[] args, String sortOrder) {
        String[] proj = null;
        if (projection != null) {
            Set<String> have = columns(view);
            proj = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String col = projection[i];
                boolean plain = col.matches("[A-Za-z_][A-Za-z0-9_]*");
                proj[i] = (!plain || have.contains(col.toLowerCase(Locale.ROOT))) ? col : "NULL AS " + col;
            }
        }
        Cursor c = db.query(view, proj, selection, args, null, null, sortOrder);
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
