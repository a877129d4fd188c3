package com.welmevik.chat.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image a received message points to (HTTP_MSG_IMAGE_HEADER + URL) into the app's
 * files, then stores the message as LOCAL_MSG_IMAGE_HEADER + path, DOWNLOAD_COMPLETED, or marks
 * it DOWNLOAD_FAILED.
 */
public class FileDownloadHandler extends AsyncTask<Void, Void, String> {

	/** Taken when the task is made, so a late end never signs the chat in again after sign-out. */
	private final MyChatManager chatManager;
	private final String sendBy;
	private final String body;
	private final String packetID;

	public FileDownloadHandler(Context context, String sendBy, String body, String packetID) {
		chatManager = MyChatManager.getInstance(context);
		this.sendBy = sendBy;
		this.body = body;
		this.packetID = packetID;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// The body must start with HTTP_MSG_IMAGE_HEADER; only what follows it is taken as the
			// URL.
			URL url = new URL(body.substring(MyChatManager.HTTP_MSG_IMAGE_HEADER.length()));
			// The file is named after the URL's last path segment; for example,
			// ".../ChatFiles/p1_pic.jpg" is saved as "p1_pic.jpg" in the app's files.
			File file = new File(chatManager.getContext().getFilesDir(), new File(url.getPath()).getName());
			InputStream in = url.openStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			// Copies up to 4096 bytes at a time until read returns -1 at the end of the stream.
			for (int count; (count = in.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e("FileDownloadHandler", "Download failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String path) {
		// Runs on the UI thread after doInBackground.
		if (path != null) {
			chatManager.updateMsgPathAsReceivedInMsgTable(sendBy, packetID, MyChatManager.Status.DOWNLOAD_COMPLETED.intValue,
					MyChatManager.LOCAL_MSG_IMAGE_HEADER + path);
		} else {
			chatManager.changeMsgStatus(sendBy, packetID, MyChatManager.Status.DOWNLOAD_FAILED.intValue);
		}
	}
}
