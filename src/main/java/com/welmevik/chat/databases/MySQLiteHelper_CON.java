/*
 * Opens chat.db at version 1 and guarantees the conversations table exists. onOpen reruns the same
 * CREATE TABLE IF NOT EXISTS, so the table appears even when the message helper created the file
 * first. An upgrade drops and recreates this table, losing its rows.
 */
package com.welmevik.chat.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Shares chat.db and version 1 with MySQLiteHelper_MES. SQLite's user_version is per file, so
 * onCreate runs only for whichever helper opens the file first; onOpen makes the table in any case.
 */
public class MySQLiteHelper_CON extends SQLiteOpenHelper {

	public static final String CONVERSATION_TABLE_NAME = "conversations";
	public static final String CONVERSATION_ID = "_id";
	public static final String CONVERSATION_REMOTE_PARTY = "remoteparty";	
	public static final String CONVERSATION_LAST_TEXT = "lasttext";
	public static final String CONVERSATION_TIMESTAMP = "timestamp";
	public static final String CONVERSATION_LAST_MSG_STATUS = "lastmsgstatus";

	private static final String DATABASE_NAME = "chat.db";
	private static final int DATABASE_VERSION = 1;
        String TAG = "MySQLiteHelper_CON";

	// Database creation sql statement
	private static final String CONVERSATION_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
			+ MySQLiteHelper_CON.CONVERSATION_TABLE_NAME
			+ " ("
			+ CONVERSATION_ID
			+ " integer primary key autoincrement, "
			+ CONVERSATION_REMOTE_PARTY+ " text not null, "
			+ CONVERSATION_LAST_TEXT+ " text not null, "
			+ CONVERSATION_TIMESTAMP + " text not null, "
			+ CONVERSATION_LAST_MSG_STATUS + " integer not null "+ " );";

	public MySQLiteHelper_CON(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		try{
			database.execSQL(MySQLiteHelper_CON.CONVERSATION_TABLE_QUERY);
		}catch (Exception e){
			// Failures are only logged, so opening continues without the table.
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	@Override
	public void onOpen(SQLiteDatabase database) {
		// Runs on every connection open, not only when the file is first created.
		onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper_CON.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Drops only the conversations table; the message tables remain.
		db.execSQL("DROP TABLE IF EXISTS " +MySQLiteHelper_CON.CONVERSATION_TABLE_NAME);
		onCreate(db);
	}

}
