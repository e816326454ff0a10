/*
 * Remembers whichever handler is the default when it is constructed. On an uncaught exception it
 * writes the thread name and the stack trace to a timestamped file in the report folder, then
 * delegates to that remembered handler.
 */
package com.dortavel.android.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the report of an uncaught exception (its stack trace) to a file, then hands the
 * exception on to the handler that was the default before this one.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler previous;
	private String localPath;

	/**
	 * @param localPath the folder for the reports; null for java.io.tmpdir, which Android sets
	 *                  to the app's cache folder
	 * @param uploadUrl where reports would be uploaded; a placeholder host, so nothing is sent
	 */
	public CustomExceptionHandler(String localPath, String uploadUrl) {
		this.localPath = localPath != null ? localPath : System.getProperty("java.io.tmpdir");
		// Read at construction, so previous is whatever handled crashes before this instance
		// existed; when it is null, nothing runs after the report is written.
		previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Date now = new Date();
		// The name has one-second resolution, so two crashes in the same second write to one file,
		// and the FileWriter's overwrite leaves only the later report.
		File file = new File(localPath, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".stacktrace");
		try {
			PrintWriter out = new PrintWriter(new FileWriter(file));
			out.println(now + " in thread " + thread.getName());
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			// The report is lost, but the crash still goes on to the previous handler.
			Log.e("CustomExceptionHandler", "can't write " + file, e);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
