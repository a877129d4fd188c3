/*
 * Keeps one summary row per remote party in the conversations table: the last text, the timestamp
 * and the last message status. Every query runs on the database field, so callers must call open()
 * before anything else. close() then releases the helper. checkConversation calls
 * getSingleConversations to find the party's row. It updates that row if one is found and calls
 * createConversation otherwise. Rows become ConversationModel objects through
 * cursorToConversation, which reads the columns by their position in allColumns.
 */
package com.welmevik.chat.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welmevik.chat.ui.ChatUtils;
import com.welmevik.chat.ui.MyChatManager;

import java.util.ArrayList;
import java.util.List;

public class ConversationDataSource {
	// Database fields
	private SQLiteDatabase database;	
	/**
	 * Opens chat.db, shared with the message tables, and makes sure the conversations table exists
	 * whenever a connection opens.
	 */
	private MySQLiteHelper_CON dbHelper;
	/**
	 * The order matters: cursorToConversation reads indices 0 to 4, so reordering this array would
	 * put the wrong column into each model field.
	 */
	private String[] allColumns = { MySQLiteHelper_CON.CONVERSATION_ID,
			MySQLiteHelper_CON.CONVERSATION_REMOTE_PARTY,MySQLiteHelper_CON.CONVERSATION_LAST_TEXT, 
			MySQLiteHelper_CON.CONVERSATION_TIMESTAMP,MySQLiteHelper_CON.CONVERSATION_LAST_MSG_STATUS };

	public ConversationDataSource(Context context) {
		dbHelper = new MySQLiteHelper_CON(context);
	}

	public void open() throws SQLException {
		// Until this runs, database is null and every other method here fails on it.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Acts as an upsert keyed on remote party. If several rows share the party, only the first one
	 * returned is updated. For example, "bob" with an existing row of id 7 becomes UPDATE … WHERE
	 * _id=7, while an unknown party is inserted as a new row.
	 */
	public void checkConversation(String remoteparty,String text, String timestamp, int status) {
		List<ConversationModel> conv_lst = getSingleConversations(remoteparty);		
		if(conv_lst.size() >0){			
			ContentValues cv = new ContentValues();
			cv.put(MySQLiteHelper_CON.CONVERSATION_LAST_TEXT, text);
			cv.put(MySQLiteHelper_CON.CONVERSATION_TIMESTAMP, timestamp);
			cv.put(MySQLiteHelper_CON.CONVERSATION_LAST_MSG_STATUS, status);
			database.update(MySQLiteHelper_CON.CONVERSATION_TABLE_NAME, cv, MySQLiteHelper_CON.CONVERSATION_ID+"="+conv_lst.get(0).getId(), null);			
		}else{			
			createConversation(remoteparty,text, timestamp, status);
		}
	}

	public List<ConversationModel> getSingleConversations(String remoteparty) {
		List<ConversationModel> convesations = new ArrayList<ConversationModel>();
		Cursor cursor = null;
		try {
			// The party is bound as an argument, so no quoting is needed. If the query throws, the
			// error is logged and cursor stays null, so an empty list comes back instead of an
			// exception.
			cursor = database.query(MySQLiteHelper_CON.CONVERSATION_TABLE_NAME,allColumns, 
									MySQLiteHelper_CON.CONVERSATION_REMOTE_PARTY + " = ?",
									  new String[] {remoteparty}, null, null, null);
		} catch (Exception e) {
			Log.e("SQL", e.getMessage());
		}

		if (cursor != null) {
			// On an empty cursor moveToFirst leaves the position after the last row, so the loop
			// body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ConversationModel convesation = cursorToConversation(cursor);
				convesations.add(convesation);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}
		return convesations;
	}

	public ConversationModel createConversation(String sender, String lastText,
			String timeStamp, int status) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper_CON.CONVERSATION_REMOTE_PARTY, sender);
		values.put(MySQLiteHelper_CON.CONVERSATION_LAST_TEXT, lastText);
		values.put(MySQLiteHelper_CON.CONVERSATION_TIMESTAMP, timeStamp);
		values.put(MySQLiteHelper_CON.CONVERSATION_LAST_MSG_STATUS, status);
		// The new row is read back by its rowid so that the returned model carries the generated
		// _id.
		long insertId = database.insert(MySQLiteHelper_CON.CONVERSATION_TABLE_NAME, null, values);
		Cursor cursor = database.query(MySQLiteHelper_CON.CONVERSATION_TABLE_NAME,
				allColumns, MySQLiteHelper_CON.CONVERSATION_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		ConversationModel newConversation = cursorToConversation(cursor);
		cursor.close();
		return newConversation;
	}

	public void deleteConversation(ConversationModel conversation) {
		long id = conversation.getId();
		if(ChatUtils.isDebug){System.out.println("Conversation deleted with id: " + id);}
		try {
			// Deletes by _id only, and logs failures instead of rethrowing them.
			database.delete(MySQLiteHelper_CON.CONVERSATION_TABLE_NAME, MySQLiteHelper_CON.CONVERSATION_ID+ " = " + id, null);
		} catch (Exception e) {
			Log.e("SQL", e.getMessage());
		}
	}

	/**
	 * Overwrites the status on every row for this sender, whatever its current value.
	 */
	public void updateMsgStatusAsReceivedInConversationTable(String sender,int status) {
		ContentValues cv = new ContentValues();		
		cv.put(MySQLiteHelper_CON.CONVERSATION_LAST_MSG_STATUS, status);
		
		try {
			database.update(MySQLiteHelper_CON.CONVERSATION_TABLE_NAME, cv, MySQLiteHelper_CON.CONVERSATION_REMOTE_PARTY + " = ?", new String[] {String.valueOf(sender)});
		} catch (Exception e) {
			Log.e("SQL", e.getMessage());
		}	
	}
	
	public List<ConversationModel> getAllConversations() {
		List<ConversationModel> convesations = new ArrayList<ConversationModel>();
		Cursor cursor = null;
		try {
			// Newest first, by comparing the stored timestamp text.
			cursor = database.query(MySQLiteHelper_CON.CONVERSATION_TABLE_NAME,allColumns, null, null, null, null, MySQLiteHelper_CON.CONVERSATION_TIMESTAMP+" DESC");
		} catch (Exception e) {
			Log.e("SQL", e.getMessage());
		}
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ConversationModel convesation = cursorToConversation(cursor);
				convesations.add(convesation);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		}
		return convesations;
	}

	/**
	 * Sets READ unconditionally, whereas the message table's counterpart changes only UNREAD rows.
	 */
	public void updateConversationStatusAsReadFromUnread(String user) {

		ContentValues cv = new ContentValues();
		cv.put(MySQLiteHelper_CON.CONVERSATION_LAST_MSG_STATUS, MyChatManager.Status.READ.intValue);
        
		try {
			database.update(MySQLiteHelper_CON.CONVERSATION_TABLE_NAME, cv, MySQLiteHelper_CON.CONVERSATION_REMOTE_PARTY + " = ?", new String[] {String.valueOf(user)});
		} catch (Exception e) {
			Log.e("SQL", e.getMessage());
		}		
	}

	/**
	 * The indices follow allColumns: id, party, text, timestamp, status.
	 */
	private ConversationModel cursorToConversation(Cursor cursor) {
		ConversationModel convesation = new ConversationModel();
		convesation.setId(cursor.getLong(0));
		convesation.setRemoteparty(cursor.getString(1));
		convesation.setLastText(cursor.getString(2));
		convesation.setTimeStamp(cursor.getString(3));
		convesation.setLastMsgStatus(cursor.getInt(4));
		
		return convesation;
	}
}
