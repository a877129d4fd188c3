/*
 * Carries one conversation summary between ConversationDataSource and its callers. Every field is
 * filled after construction through unchecked setters.
 */
package com.welmevik.chat.databases;

/**
 * Plain holder for one conversations row. The fields map one-to-one to the columns that
 * cursorToConversation reads.
 */
public class ConversationModel {
	private long id;	
	private String remoteparty;	
	private String lasttext;
	private String timestamp;
	/**
	 * Holds the integer status code; ConversationDataSource writes values such as
	 * MyChatManager.Status.READ.intValue here.
	 */
	private int lastmsgstatus;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public String getRemoteparty() {
		return remoteparty;
	}
	public void setRemoteparty(String remoteparty) {
		this.remoteparty = remoteparty;
	}
	
	public String getLastText() {
		return lasttext;
	}
	public void setLastText(String lasttext) {
		this.lasttext = lasttext;
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimeStamp(String timestamp) {
		this.timestamp = timestamp;
	}
	

	public int getLastMsgStatus() {
		return lastmsgstatus;
	}
	public void setLastMsgStatus(int status) {
		this.lastmsgstatus = status;
	}
	
}
