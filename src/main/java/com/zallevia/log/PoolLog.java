package com.zallevia.log;

import android.util.Log;

/**
 * Uses the android log for error messages; debug messages are discarded.
 * 
 */
public class PoolLog {

	public static void logDebug(String msg) {
	}

	public static void logError(String msg) {
		try {
			// Class.forName throws rather than returning null, so without the Android log class
			// the message goes to standard error.
			if (Class.forName("android.util.Log") != null) {
				Log.e("pool", msg);
			}
		} catch (ClassNotFoundException e) {
			System.err.println(msg);
		}
	}

}
