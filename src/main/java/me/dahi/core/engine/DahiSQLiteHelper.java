/*
 * Stores pairs of contact name and nickname in one SQLite table, so a spoken nickname can be
 * mapped to a contact. Each method gets the database from SQLiteOpenHelper itself, and lookups
 * bind the searched name as a query argument.
 */
package me.dahi.core.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DahiSQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "contactDB.db";
	private static final int DATABASE_VERSION = 1;
	// Contact match table name
	private static final String TABLE_CONTACTSMATCH = "contactmacth";

	// Contact match table column names
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CONTACTNAME = "contactname";
	/**
	 * Nicknames are stored in the column named by this constant; every query and update on
	 * nicknames uses it.
	 */
	public static final String COLUMN_NICKNAME = "quantity";

	public DahiSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
							int version) {
		// The database file and version always come from DATABASE_NAME and DATABASE_VERSION, not
		// from the name and version arguments.
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order is id, contact name, nickname; the readers below index columns 0, 1 and 2
		// in this order.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTSMATCH + "("
				+ COLUMN_ID  + " INTEGER PRIMARY KEY," + COLUMN_CONTACTNAME
				+ " TEXT," + COLUMN_NICKNAME + " TEXT" + ")";
		db.execSQL(CREATE_CONTACTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and recreates it, so all stored matches are lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTSMATCH);
		this.onCreate(db);
	}

	//---------------------------------------------------------------------

	/**
	 * Operations on contact matches: add, find, update, delete one and delete all
	 */

	public void addContactMatch(ContactMatch contactMatch) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_CONTACTNAME, contactMatch.getContactName());
		values.put(COLUMN_NICKNAME, contactMatch.getNickName());

		SQLiteDatabase db = this.getWritableDatabase();

		// insert
		db.insert(TABLE_CONTACTSMATCH, null, values);

		// close
		db.close();
	}


	/**
	 * Returns the first row whose nickname equals nickName, or null when no row matches; the ID is
	 * parsed from the first column's text.
	 */
	public ContactMatch findContactMatch(String nickName) {
		String query = "Select * FROM " + TABLE_CONTACTSMATCH + " WHERE " + COLUMN_NICKNAME + " = ?";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nickName)});

		ContactMatch contactMatch = new ContactMatch();

		if (cursor.moveToFirst()) {
			cursor.moveToFirst();

			contactMatch.setID(Integer.parseInt(cursor.getString(0)));
			contactMatch.setContactName(cursor.getString(1));
			contactMatch.setNickName(cursor.getString(2));

		} else contactMatch = null;

		cursor.close();
		db.close();
		return contactMatch;
	}


	public boolean updateContactMatch(ContactMatch contactMatch) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_CONTACTNAME, contactMatch.getContactName());
		contentValues.put(COLUMN_NICKNAME, contactMatch.getNickName());

		// Rows are matched by nickname, so every row with that nickname gets the new contact name
		// while its nickname stays the same.
		db.update(TABLE_CONTACTSMATCH, contentValues, COLUMN_NICKNAME + " = ? ",
				new String[]{contactMatch.getNickName()});

		return true;

	}

	public void deleteAllContactMatch() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CONTACTSMATCH, null, null);
		db.close();
	}


	/**
	 * Deletes only the first row whose contact name matches, found by its _id, and returns whether
	 * such a row existed.
	 */
	public boolean deleteContactMatch(String contactName) {

		boolean result = false;
		String query = "Select * FROM " + TABLE_CONTACTSMATCH + " WHERE " + COLUMN_CONTACTNAME + " = ?";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(contactName)});

		ContactMatch contactMatch = new ContactMatch();

		if (cursor.moveToFirst()) {
			contactMatch.setID(Integer.parseInt(cursor.getString(0)));
			db.delete(TABLE_CONTACTSMATCH, COLUMN_ID + " = ?",
					new String[]{String.valueOf(contactMatch.getID())});
			result = true;
		}
		cursor.close();
		db.close();
		return result;
	}

}
