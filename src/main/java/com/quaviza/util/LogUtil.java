package com.quaviza.util;

import com.quaviza.logging.AppLog;

public final class LogUtil {
	private LogUtil() {
	}

	/** Same debug log as AppLog.debug. */
	public static void log(String tag, String msg) {
		AppLog.debug(tag, msg);
	}
}
