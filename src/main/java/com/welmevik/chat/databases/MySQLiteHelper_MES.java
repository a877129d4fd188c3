/*
 * Creates message tables in chat.db, which it shares with MySQLiteHelper_CON at the same version.
 * addTable builds a per-party table with the same columns as the default table. onCreate makes the
 * default table named by MESSAGE_TABLE_NAME only when this helper is the one creating the file.
 * There is no onOpen override, so if the file already exists, the default table is not created
 * here.
 */
package com.welmevik.chat.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welmevik.chat.ui.ChatUtils;

public class MySQLiteHelper_MES extends SQLiteOpenHelper {

	
	public static final String MESSAGE_ID = "_id";
	public static final String MESSAGE_SENDER = "sender";
	public static final String MESSAGE_TEXT = "text";
	public static final String MESSAGE_TIMESTAMP = "timestamp";
	public static final String MESSAGE_DELIEVERY_ID = "message_delievery_id";
	public static final String MESSAGE_STATUS = "status";

	/**
	 * Static and not final, so the two-argument constructor changes it for every instance.
	 * Instance field initializers run before the constructor body, so MESSAGE_TABLE_QUERY in that
	 * same instance is built from the earlier name.
	 */
	public static String MESSAGE_TABLE_NAME = "messages";
	String TAG = "MessageHelper";
        private static final String DATABASE_NAME = "chat.db";
        private static final int DATABASE_VERSION = 1;

        /**
         * Built once per instance from the MESSAGE_TABLE_NAME value at construction.
         */
        private final String MESSAGE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
                        + quoteIdentifier(MESSAGE_TABLE_NAME)
                        + " ("
                        + MESSAGE_ID
                        + " integer primary key autoincrement, "
                        + MESSAGE_SENDER+ " text not null, "
                        + MESSAGE_TEXT + " text not null, "
                        + MESSAGE_TIMESTAMP + " text not null, "
                        + MESSAGE_STATUS + " integer not null ," 
                        + MESSAGE_DELIEVERY_ID + " text not null " + " );";
                        

public MySQLiteHelper_MES(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public MySQLiteHelper_MES(Context context, String tableName) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		MESSAGE_TABLE_NAME = tableName;
		if(ChatUtils.isDebug){Log.i(TAG, "tablename = "+tableName);}
	}


	/**
	 * Expects the unquoted name and quotes it here. MessageDataSource.open calls this on each
	 * open; IF NOT EXISTS turns repeats into no-ops, and errors are only logged.
	 */
	public void addTable(SQLiteDatabase database, String tableName) {

		if(ChatUtils.isDebug){Log.i(TAG, "tablename = "+tableName);}

		String MESSAGE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
				+ quoteIdentifier(tableName)
				+ " ("
				+ MESSAGE_ID
				+ " integer primary key autoincrement, "
				+ MESSAGE_SENDER+ " text not null, "
				+ MESSAGE_TEXT + " text not null, "
				+ MESSAGE_TIMESTAMP + " text not null, "
				+ MESSAGE_STATUS + " integer not null ," 
				+ MESSAGE_DELIEVERY_ID + " text not null " + " );";

		try{
			database.execSQL(MESSAGE_TABLE_QUERY);
		}catch (Exception e){
			Log.e(TAG, e.getLocalizedMessage());
		}
	}


	@Override
	public void onCreate(SQLiteDatabase database) {
		try{
			database.execSQL(MESSAGE_TABLE_QUERY);
		}catch (Exception e){
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper_MES.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Drops only the table currently named by MESSAGE_TABLE_NAME; per-party tables made by
		// addTable are left in place.
		db.execSQL("DROP TABLE IF EXISTS " +quoteIdentifier(MESSAGE_TABLE_NAME));
		onCreate(db);
	}

	private static String quoteIdentifier(String name) {
		// The same doubling escape as in MessageDataSource, so both classes produce identical
		// identifiers for a name.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
