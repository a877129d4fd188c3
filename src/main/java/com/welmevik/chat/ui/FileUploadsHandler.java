package com.welmevik.chat.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welmevik.ProductFactory.SoftPhoneFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.jivesoftware.smack.packet.Message;

/**
 * Uploads a picked image to the softswitch's chat files, then sends its address in the message
 * (HTTP_MSG_IMAGE_HEADER + URL). The stored message goes UPLOADING, then SEND or UPLOAD_FAIL.
 */
public class FileUploadsHandler extends AsyncTask<Void, Void, Boolean> {

	/** Taken when the task is made, so a late end never signs the chat in again after sign-out. */
	private final MyChatManager chatManager;
	private final String filePath;
	private final String sendTo;
	private final Message message;

	public FileUploadsHandler(Context context, String filePath, String sendTo, Message message) {
		chatManager = MyChatManager.getInstance(context);
		this.filePath = filePath;
		this.sendTo = sendTo;
		this.message = message;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the row shows UPLOADING before any bytes
		// go.
		chatManager.changeMsgStatus(sendTo, message.getPacketID(), MyChatManager.Status.UPLOADING.intValue);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// The packet id is put in front so that two images with the same file name get
			// different names. For example, packet "p1" with "my pic.jpg" gives "p1_my+pic.jpg".
			String name = URLEncoder.encode(message.getPacketID() + "_" + new File(filePath).getName(), "utf-8");
			// The host is the current product's address at the time of upload, not at the time the
			// task was made.
			String url = "https://" + SoftPhoneFactory.getInstance().getCurrentProduct().productIP() + "/SoftSwitch/ChatFiles/" + name;
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Needed before getOutputStream, or no request body can be written.
			connection.setDoOutput(true);
			connection.setRequestMethod("PUT");
			OutputStream out = connection.getOutputStream();
			InputStream in = new FileInputStream(filePath);
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
			in.close();
			out.close();
			// getResponseCode finishes the request; any status of 300 or above, redirects
			// included, counts as failure.
			if (connection.getResponseCode() >= 300) {
				return false;
			}
			// The body becomes the URL only after the server accepted the file, so the receiver
			// gets an address it can download.
			message.setBody(MyChatManager.HTTP_MSG_IMAGE_HEADER + url);
			// Marked sent before it goes, so a quick delivery receipt is not overwritten.
			chatManager.changeMsgStatus(sendTo, message.getPacketID(), MyChatManager.Status.SEND.intValue);
			chatManager.sendMsgUsingMessageObject(message);
			return true;
		} catch (Exception e) {
			Log.e("FileUploadsHandler", "Upload failed: " + e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean sent) {
		// Success has already set SEND in doInBackground, so only failure is handled here.
		if (!sent) {
			chatManager.changeMsgStatus(sendTo, message.getPacketID(), MyChatManager.Status.UPLOAD_FAIL.intValue);
		}
	}
}
