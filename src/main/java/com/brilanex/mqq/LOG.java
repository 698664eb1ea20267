/*
 * Writes an error-level message to the Android log.
 */
package com.brilanex.mqq;

import android.util.Log;

public class LOG {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
