package com.XLSXReader;

import com.quaviza.common.AppException;
import com.quaviza.common.ErrorCode;

/**
 * Cancellation checkpoint of the worker loops: a thread that has been interrupted (a service
 * stopping, a load being aborted) leaves its loop here with an ABORTED AppException.
 */
public final class ThreadUtil {
	private ThreadUtil() {
	}

	public static void checkpoint() throws AppException {
		if (Thread.currentThread().isInterrupted())
			throw new AppException(ErrorCode.ABORTED, Thread.currentThread().getName());
	}
}
