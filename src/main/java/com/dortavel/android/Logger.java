/*
 * Sends app logging to android.util.Log under the "AppLog" tag, and only while DEBUG is true.
 * String.valueOf turns a null message into the text "null".
 */
package com.dortavel.android;

import android.util.Log;

public class Logger {
	public static String TAG = "AppLog";
	private static boolean DEBUG = true;
	
	public static void d(String msg) {
		if (DEBUG)
			Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String msg, Throwable e) {
		if (DEBUG)
			Log.d(TAG, String.valueOf(msg), e);
	}

	public static void e(String msg) {
		if (DEBUG)
			Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Throwable e) {
		if (DEBUG)
			Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
	
	public static void e(String msg, Throwable e) {
		if (DEBUG)
			Log.e(TAG, String.valueOf(msg), e);
	}

}
