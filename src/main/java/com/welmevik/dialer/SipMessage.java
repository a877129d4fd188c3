/*
 * Carries one message's fields and turns them into the ContentValues that an insert into
 * SipMessageProvider's table takes; the two URIs name that provider's paths.
 */
package com.welmevik.dialer;

import android.content.ContentValues;
import android.net.Uri;

/**
 * One SIP message as SipMessageProvider stores it. The table's columns follow COLUMNS, so a
 * thread query gives the text at index 3 and the read flag at index 9.
 */
public class SipMessage {

	public static final Uri MESSAGE_URI = Uri.parse("content://" + MsgManager.AUTHORITY + "/messages");
	public static final Uri THREAD_ID_URI_BASE = Uri.parse("content://" + MsgManager.AUTHORITY + "/thread/");

	/**
	 * Order matters: the provider uses this array as its default projection, so a query without a
	 * projection returns the columns at these indexes.
	 */
	static final String[] COLUMNS = { "_id", "sender", "receiver", "text", "contact", "mimetype", "date", "type",
			"msg", "read", "status" };

	private final String sender;
	private final String receiver;
	private final String contactID;
	private final String text;
	private final String mimeType;
	private final long timestamp;
	private final int type;
	private final String msgID;
	/**
	 * This field is public and mutable, unlike the others, and its value reaches the row only when
	 * getContentValues runs.
	 */
	public boolean read;

	public SipMessage(String sender, String receiver, String contactID, String text, String mimeType,
			long timestamp, int type, String msgID) {
		this.sender = sender;
		this.receiver = receiver;
		this.contactID = contactID;
		this.text = text;
		this.mimeType = mimeType;
		this.timestamp = timestamp;
		this.type = type;
		this.msgID = msgID;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("sender", sender);
		values.put("receiver", receiver);
		values.put("text", text);
		values.put("contact", contactID);
		values.put("mimetype", mimeType);
		values.put("date", timestamp);
		values.put("type", type);
		values.put("msg", msgID);
		// Neither _id nor status is put, so the table assigns the id and status takes its default
		// of 0; read is stored from a boolean.
		values.put("read", read);
		return values;
	}
}
