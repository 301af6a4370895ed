/*
 * Sends debug messages to Android's log under the caller's tag.
 */
package com.quaviza.logging;

import android.util.Log;

public final class AppLog {
	private AppLog() {
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
