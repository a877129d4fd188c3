/*
 * Stores chat messages in one table per remote party inside chat.db, each named by an underscore
 * plus the party. open(table) must come first: it sets tableName, gets a writable database and
 * creates the table if it is missing. Create, update and delete then act on that table.
 * getAllMessage takes a party name and reads that party's table directly. Rows map to MessageModel
 * through cursorToMessage by column position.
 */
package com.welmevik.chat.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welmevik.chat.ui.ChatUtils;
import com.welmevik.chat.ui.MyChatManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessageDataSource {
	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper_MES dbHelper;
	/**
	 * The quoted name of the table chosen by open(). It is null before open(), and inserts and
	 * updates use it afterwards.
	 */
	private String tableName;
	private String[] allColumns = { MySQLiteHelper_MES.MESSAGE_ID,
			MySQLiteHelper_MES.MESSAGE_SENDER, MySQLiteHelper_MES.MESSAGE_TEXT, MySQLiteHelper_MES.MESSAGE_TIMESTAMP,MySQLiteHelper_MES.MESSAGE_STATUS,MySQLiteHelper_MES.MESSAGE_DELIEVERY_ID };
	Context mContext;

	public MessageDataSource(Context context) {
		dbHelper = new MySQLiteHelper_MES(context);
		mContext = context;
	}

	public void open(String table) throws SQLException {
		// For party bob this gives "_bob" wrapped in double quotes, so names with spaces or quotes
		// still form a valid identifier. addTable receives the unquoted name because it quotes the
		// name itself.
		tableName = quoteIdentifier("_" + table);

		database = dbHelper.getWritableDatabase();
		dbHelper.addTable(database, "_" + table);

	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The timestamp comes from the device clock at insert time, not from the caller. It is
	 * formatted and then passed through ChatUtils to convert it. The returned model is the row
	 * read back by its insert id.
	 */
	public MessageModel createMessage(String sendBy, String text, int status, String delieveryID) {
		Calendar c = Calendar.getInstance();
		
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
		String currentDateTimeString = df.format(c.getTime());
		currentDateTimeString = ChatUtils.parseDateToyyyyMMdd_hhmmss(currentDateTimeString);
		
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper_MES.MESSAGE_SENDER, sendBy);
		values.put(MySQLiteHelper_MES.MESSAGE_TEXT, text);
		values.put(MySQLiteHelper_MES.MESSAGE_TIMESTAMP, currentDateTimeString);
		values.put(MySQLiteHelper_MES.MESSAGE_STATUS, status);
		values.put(MySQLiteHelper_MES.MESSAGE_DELIEVERY_ID, delieveryID);
		long insertId = database.insert(tableName, null, values);
		Cursor cursor = database.query(tableName,
				allColumns, MySQLiteHelper_MES.MESSAGE_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		MessageModel newMessage = cursorToMessage(cursor);
		cursor.close();
		
		return newMessage;
	}

	public void updateAllMsgStatusAsReadFromUnread() {

		ContentValues cv = new ContentValues();
		cv.put(MySQLiteHelper_MES.MESSAGE_STATUS, MyChatManager.Status.READ.intValue);
		// Only UNREAD rows become READ; any other status is left unchanged.
		database.update(tableName, cv, MySQLiteHelper_MES.MESSAGE_STATUS + "="
				+ MyChatManager.Status.UNREAD.intValue, null);

	}

	/**
	 * Matches on the delivery id rather than _id, so every row sharing that delivery id changes.
	 */
	public void updateMsgStatusAsReceivedInMsgTable(String msgID ,int status) {
		ContentValues cv = new ContentValues();		
		cv.put(MySQLiteHelper_MES.MESSAGE_STATUS, status);		
		database.update(tableName, cv, MySQLiteHelper_MES.MESSAGE_DELIEVERY_ID + " = ?", new String[] {String.valueOf(msgID)});
	}

        public void updateMsgTextInMsgTable(String msgID ,String text) {
                ContentValues cv = new ContentValues();
                cv.put(MySQLiteHelper_MES.MESSAGE_TEXT, text);
                database.update(tableName, cv, MySQLiteHelper_MES.MESSAGE_DELIEVERY_ID + " = ?", new String[] {String.valueOf(msgID)});
        }


	/**
	 * Writes the path into the text column and sets the status in the same single update.
	 */
	public void updateMsgPathAsReceivedInMsgTable(String msgID, int status, String path) {
		ContentValues cv = new ContentValues();
		cv.put(MySQLiteHelper_MES.MESSAGE_TEXT, path);
		cv.put(MySQLiteHelper_MES.MESSAGE_STATUS, status);
		database.update(tableName, cv, MySQLiteHelper_MES.MESSAGE_DELIEVERY_ID + " = ?", new String[] {String.valueOf(msgID)});
	}

	public void deleteMessage(MessageModel message) {
		long id = message.getId();
		if(ChatUtils.isDebug){System.out.println("Message deleted with id: " + id);}
		// The message is deleted from the party's table that open() chose.
		database.delete(tableName, MySQLiteHelper_MES.MESSAGE_ID + " = " + id,
				null);
	}

	public List<MessageModel> getAllMessage(String remoteParty) {

		// Uses the party's own table regardless of open()'s choice, but database must already be
		// open. If that table was never created, the query throws instead of returning an empty
		// list.
		String s = quoteIdentifier("_" + remoteParty);

		List<MessageModel> messages = new ArrayList<MessageModel>();

		// Oldest first, by comparing the timestamp text.
		Cursor cursor = database.query(s, allColumns, null, null, null, null,MySQLiteHelper_MES.MESSAGE_TIMESTAMP+" ASC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			MessageModel message = cursorToMessage(cursor);
			messages.add(message);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return messages;
	}

	private static String quoteIdentifier(String name) {
		// Doubling embedded double quotes is SQLite's escape, so a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private MessageModel cursorToMessage(Cursor cursor) {
		MessageModel message = new MessageModel();
		message.setId(cursor.getLong(0));
		message.setSender(cursor.getString(1));
		message.setText(cursor.getString(2));
		message.setTimeStamp(cursor.getString(3));
		message.setStatus(cursor.getInt(4));
		message.setDelieveryID(cursor.getString(5));
		return message;
	}
}
