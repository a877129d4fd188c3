/*
 * Writes the stack trace of any uncaught exception to LogRetriever.appendLog, framed by banner
 * lines of asterisks, and then passes the exception on to the handler that was the default before
 * this one. That previous handler is captured when the object is built, so it must be constructed
 * before being installed as the default, otherwise it would capture and call itself.
 */
package com.welmevik.newdesign;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	public CustomExceptionHandler() {
		// Captured at construction, not at crash time, so the handler seen is the one in place
		// when this object was created.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// The trace is rendered into a string buffer so it can be logged as one entry.
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog(stacktrace);
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog("*****************************************************************************");
		LogRetriever.appendLog("*****************************************************************************");
		
		// Passing the exception on keeps the platform's usual crash handling after the trace is
		// logged.
		defaultUEH.uncaughtException(t, e);
	}

}
