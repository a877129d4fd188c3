package com.welmevik.newdesign;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's log file on external storage, which the send-log setting shares as a file:// path.
 */
public class LogRetriever {

	private static File logFile() {
		return new File(Environment.getExternalStorageDirectory(), "DralaLin_log.txt");
	}

	public static void appendLog(String text) {
		File file = logFile();
		// This creates the storage directory if it is missing, before the first write.
		file.getParentFile().mkdirs();
		try {
			// The second argument appends, so each call adds one line and earlier lines are kept
			// until deleteFile.
			FileWriter writer = new FileWriter(file, true);
			writer.write(text + "\n");
			writer.close();
		} catch (IOException e) {
			// A failed write is only logged, and the caller is not told.
			Log.e("LogRetriever", "Unable to write the log: " + e);
		}
	}

	public static void deleteFile() {
		logFile().delete();
	}

	/**
	 * Returns the log file's path, or null when nothing has been logged.
	 */
	public String getCurrentProcessLog() {
		File file = logFile();
		return file.exists() ? file.getAbsolutePath() : null;
	}
}
