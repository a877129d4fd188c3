/*
 * Carries one stored chat message: its row id, sender, text, timestamp as text, an int status and
 * a delivery id. ChatUtils.statusName matches the status against MyChatManager.Status values, and
 * ChatDetailsAdapter puts a row whose sender is "ME" on the right.
 */
package com.welmevik.chat.databases;

/**
 * Plain holder for one message row, filled by MessageDataSource.cursorToMessage.
 */
public class MessageModel {
	private long id;
	private String sender;
	private String text;
	private String timestamp;
	private int status;
	private String delieveryID;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

	public String getTimestamp() {
		return timestamp;
	}
	public void setTimeStamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public void setDelieveryID(String delieveryID) {
		this.delieveryID = delieveryID;
	}
}
