/*
 * Builds one list row per message, reusing the recycled row when the list passes one in. A text
 * that starts with LOCAL_MSG_IMAGE_HEADER is treated as a local image path: the text view is
 * hidden and the file is decoded into the image view.
 */
package com.welmevik.chat.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.chat.databases.MessageModel;

import java.util.List;

/**
 * One row a message: its text, or the image at the path after LOCAL_MSG_IMAGE_HEADER, its time
 * and status; the user's own messages stand on the right.
 */
public class ChatDetailsAdapter extends ArrayAdapter<MessageModel> {

	private final Activity activity;

	public ChatDetailsAdapter(Activity activity, List<MessageModel> messages) {
		super(activity, R.layout.chat_detail_row, messages);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.chat_detail_row, parent, false);
		MessageModel message = getItem(position);
		String text = message.getText();
		// Only the local form counts as an image here, so a text that still starts with
		// HTTP_MSG_IMAGE_HEADER is shown as plain text.
		boolean image = text.startsWith(MyChatManager.LOCAL_MSG_IMAGE_HEADER);
		TextView textView = (TextView) row.findViewById(R.id.chatText);
		textView.setText(text);
		// Both visibilities are set on every call because a recycled row may come from the other
		// kind of message.
		textView.setVisibility(image ? View.GONE : View.VISIBLE);
		ImageView imageView = (ImageView) row.findViewById(R.id.chatImage);
		imageView.setVisibility(image ? View.VISIBLE : View.GONE);
		if (image) {
			// The path is whatever follows the header. decodeFile returns null for a file it
			// cannot read, which leaves the image view empty.
			imageView.setImageBitmap(BitmapFactory.decodeFile(text.substring(MyChatManager.LOCAL_MSG_IMAGE_HEADER.length())));
		}
		((TextView) row.findViewById(R.id.chatTime)).setText(message.getTimestamp());
		((TextView) row.findViewById(R.id.chatStatus)).setText(ChatUtils.statusName(message.getStatus()));
		((LinearLayout) row.findViewById(R.id.chatBubble)).setGravity("ME".equals(message.getSender()) ? Gravity.RIGHT : Gravity.LEFT);
		return row;
	}
}
