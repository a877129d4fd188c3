/*
 * Builds one list row per conversation, reusing the recycled row when one is given. The remote
 * party is looked up as a SIP id in ContactDataSource so a contact name can be shown, and image
 * messages in either form are summarized as "Image".
 */
package com.welmevik.chat.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.chat.databases.ConversationModel;
import com.welmevik.dialer.ContactDataSource;
import com.welmevik.dialer.ContactModel;

import java.util.List;

/**
 * One row a conversation: the party (its contact's name when known), the last text, its time and
 * the last message's status.
 */
public class ChatListAdapter extends ArrayAdapter<ConversationModel> {

	private final Activity activity;

	public ChatListAdapter(Activity activity, List<ConversationModel> conversations) {
		super(activity, R.layout.chat_list_row, conversations);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.chat_list_row, parent, false);
		ConversationModel conversation = getItem(position);
		// A data source is opened and closed for every row drawn, so each getView call costs one
		// database open and one query.
		ContactDataSource contacts = new ContactDataSource(activity);
		contacts.open();
		ContactModel contact = contacts.getContactBySipID(conversation.getRemoteparty());
		contacts.close();
		((TextView) row.findViewById(R.id.chatParty)).setText(contact != null ? contact.getname() : conversation.getRemoteparty());
		// Both headers are checked, so an image shows as "Image" whether its text holds a local
		// path or a URL.
		String text = conversation.getLastText();
		((TextView) row.findViewById(R.id.chatText)).setText(text.startsWith(MyChatManager.LOCAL_MSG_IMAGE_HEADER)
				|| text.startsWith(MyChatManager.HTTP_MSG_IMAGE_HEADER) ? "Image" : text);
		((TextView) row.findViewById(R.id.chatTime)).setText(conversation.getTimestamp());
		((TextView) row.findViewById(R.id.chatStatus)).setText(ChatUtils.statusName(conversation.getLastMsgStatus()));
		return row;
	}
}
