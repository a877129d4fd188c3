package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * STAND-IN for the Google Cloud Messaging client, which no registry serves: it tells the type of
 * a push intent from its "message_type" extra, none meaning a message. Pushes themselves are the
 * intents the GCM client would deliver (com.google.android.c2dm.intent.RECEIVE).
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
