/*
 * Stores the synced DralaLin contacts in the contacts table of contacts.db, behind an
 * SQLiteOpenHelper. Reads go through one query helper that maps cursor columns by position into
 * ContactModel objects, and writes replace the whole table at once. Only open() sets the database
 * handle, so every other method needs open() first and close() afterwards.
 */
package com.welmevik.dialer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The DralaLin contacts found by ContactSyncService, kept in contacts.db. open() must be called
 * before the other methods.
 */
public class ContactDataSource {

	private static final String TABLE = "contacts";
	/**
	 * The query helper reads columns by index in this order, 0 contactid through 4 sipid.
	 */
	private static final String[] COLUMNS = { "contactid", "name", "number", "numbertype", "sipid" };

	private SQLiteDatabase database;
	private final SQLiteOpenHelper dbHelper;

	public ContactDataSource(Context context) {
		// The schema is version 1 and onUpgrade is empty, so raising the version would leave the
		// old table unchanged.
		dbHelper = new SQLiteOpenHelper(context, "contacts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id integer primary key autoincrement, "
						+ "contactid text, name text, number text, numbertype text, sipid text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public List<ContactModel> getAllContacts() {
		return query(null, null);
	}

	/**
	 * Returns the contact whose DralaLin row holds this SIP id, or null.
	 */
	public ContactModel getContactBySipID(String sipid) {
		List<ContactModel> found = query("sipid = ?", new String[] { sipid });
		// If several rows share the SIP id, the first row the query returns is used.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Replaces every stored contact with the given ones.
	 */
	public void replaceAllContacts(List<ContactModel> contacts) {
		// The delete and the inserts share one transaction. If anything throws before
		// setTransactionSuccessful, endTransaction rolls back and the old contacts stay.
		database.beginTransaction();
		try {
			database.delete(TABLE, null, null);
			for (ContactModel contact : contacts) {
				ContentValues values = new ContentValues();
				values.put("contactid", contact.getcontactid());
				values.put("name", contact.getname());
				values.put("number", contact.getnumber());
				values.put("numbertype", contact.getnumbertype());
				values.put("sipid", contact.getsipid());
				database.insert(TABLE, null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	private List<ContactModel> query(String selection, String[] selectionArgs) {
		List<ContactModel> contacts = new ArrayList<ContactModel>();
		// A null selection returns every row, and no order is requested.
		Cursor cursor = database.query(TABLE, COLUMNS, selection, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			ContactModel contact = new ContactModel();
			contact.setcontactid(cursor.getString(0));
			contact.setname(cursor.getString(1));
			contact.setnumber(cursor.getString(2));
			contact.setnumbertype(cursor.getString(3));
			contact.setsipid(cursor.getString(4));
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}
}
