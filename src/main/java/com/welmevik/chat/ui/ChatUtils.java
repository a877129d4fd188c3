package com.welmevik.chat.ui;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ChatUtils {

	public static boolean isDebug = false;

	/** The name of a MyChatManager.Status value, as the chat rows show it. */
	public static String statusName(int status) {
		for (MyChatManager.Status value : MyChatManager.Status.values()) {
			if (value.intValue == status) {
				// For example, DOWNLOAD_FAILED becomes "download failed".
				return value.name().toLowerCase().replace('_', ' ');
			}
		}
		// A code that matches no Status gives empty text.
		return "";
	}

	/**
	 * Turns "dd-MMM-yyyy hh:mm:ss a" into "yyyy-MM-dd HH:mm:ss", which sorts by time as text. A date
	 * that cannot be parsed is returned unchanged.
	 */
	public static String parseDateToyyyyMMdd_hhmmss(String time) {
		// The formats are made on each call, so no instance is shared between threads. Parsing
		// uses the default locale, so "MMM" must be a month abbreviation in the device's language.
		SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// The 12-hour clock becomes 24-hour: 12 AM gives 00 and 02 PM gives 14.
			return outputFormat.format(inputFormat.parse(time));
		} catch (ParseException e) {
			Log.e("ChatUtils", "Unable to parse " + time);
			return time;
		}
	}
}
