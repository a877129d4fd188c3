/*
 * Keeps the call history in the calls table of calllog.db, behind an SQLiteOpenHelper. Only open()
 * sets the database handle, so it must come before any insert, query or delete. Each row is tagged
 * with a username so that getAllCalls shows one user's calls.
 */
package com.welmevik.dialer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own call history in calllog.db, one row per call and per signed-in user. Types follow
 * CallLog.Calls: 1 incoming, 2 outgoing, 3 missed.
 */
public class DBAdapter {

	private static final String TABLE = "calls";

	private SQLiteDatabase db;
	private final SQLiteOpenHelper dbHelper;

	public DBAdapter(Context context) {
		dbHelper = new SQLiteOpenHelper(context, "calllog.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id integer primary key autoincrement, date integer, "
						+ "name text, number text, type integer, numbertype integer, numberlabel text, "
						+ "duration integer, contactid text, username text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() throws SQLException {
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public void insertCall(long date, String name, String number, int type, int numbertype,
			String numberlabel, long duration, String contactid, String username) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("name", name);
		values.put("number", number);
		values.put("type", type);
		values.put("numbertype", numbertype);
		values.put("numberlabel", numberlabel);
		values.put("duration", duration);
		values.put("contactid", contactid);
		values.put("username", username);
		db.insert(TABLE, null, values);
	}

	/**
	 * The user's calls, newest first, with the columns in the order CallLogListInternal reads them.
	 */
	public Cursor getAllCalls(String username) {
		// Duration, contactid and username are not selected. The user filter is a bound argument,
		// so a name containing quotes needs no escaping.
		return db.query(TABLE, new String[] { "_id", "date", "name", "number", "type", "numbertype", "numberlabel" },
				"username = ?", new String[] { username }, null, null, "date DESC");
	}

	public void deleteCall(int id) {
		// The id is passed as a bound string argument, and an id with no row deletes nothing.
		db.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
	}

	public void deleteAll() {
		// Deletes the rows of every user, not only those of the signed-in one.
		db.delete(TABLE, null, null);
	}
}
