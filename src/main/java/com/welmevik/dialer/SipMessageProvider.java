/*
 * Keeps messages in one SQLite table, created on first use, and maps the two content URIs onto it.
 * A thread URI puts a contact filter, built from its last path segment, in front of the caller's
 * selection; the messages URI passes the selection through unchanged. Query, update and delete
 * share that filter through where and args, whose clauses and arguments must stay in step. Insert
 * ignores the URI and returns the messages URI with the new row id appended.
 */
package com.welmevik.dialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores SIP messages for MsgManager: "messages" is every message, "thread/<contact id>" one
 * contact's messages.
 */
public class SipMessageProvider extends ContentProvider {

	private static final String TABLE = "messages";
	private static final int MESSAGES = 1;
	private static final int THREAD = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(MsgManager.AUTHORITY, "messages", MESSAGES);
		// The * matches exactly one segment, so thread/42 is a THREAD URI while thread/42/x
		// matches nothing.
		MATCHER.addURI(MsgManager.AUTHORITY, "thread/*", THREAD);
	}

	private SQLiteOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new SQLiteOpenHelper(getContext(), "messages.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id integer primary key autoincrement, sender text, "
						+ "receiver text, text text, contact text, mimetype text, date integer, type integer, "
						+ "msg text, read integer default 0, status integer default 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * Adds the thread's contact to the caller's selection; other URIs keep it as given.
	 */
	private String where(Uri uri, String selection) {
		switch (MATCHER.match(uri)) {
		case MESSAGES:
			return selection;
		case THREAD:
			// The contact clause comes first, so its ? takes the first argument, which is why args
			// puts the contact id first.
			return DatabaseUtils.concatenateWhere("contact = ?", selection);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private String[] args(Uri uri, String[] selectionArgs) {
		if (MATCHER.match(uri) != THREAD) {
			return selectionArgs;
		}
		String[] contact = { uri.getLastPathSegment() };
		// Example: thread/7 with selection read = ? and args {0} gives (contact = ?) AND (read =
		// ?) bound to {7, 0}.
		return selectionArgs == null ? contact : DatabaseUtils.appendSelectionArgs(contact, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Without a projection every column in COLUMNS is returned; without a sort order the rows
		// come oldest date first.
		return dbHelper.getReadableDatabase().query(TABLE, projection == null ? SipMessage.COLUMNS : projection,
				where(uri, selection), args(uri, selectionArgs), null, null, sortOrder == null ? "date ASC" : sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Any URI other than a thread URI, even one that matches nothing, reports the directory
		// type.
		return MATCHER.match(uri) == THREAD ? MsgManager.BASE_ITEM_TYPE : MsgManager.BASE_DIR_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
		return Uri.withAppendedPath(SipMessage.MESSAGE_URI, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
	}
}
