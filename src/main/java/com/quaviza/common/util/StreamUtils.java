package com.quaviza.common.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
	private StreamUtils() {
	}

	/**
	 * Reads exactly length bytes into buffer from its start. InputStream.read may return fewer
	 * bytes than asked (inflating zip entries do), so it loops; a stream that ends first throws
	 * EOFException instead of leaving the tail of the buffer unfilled.
	 */
	public static int readFully(InputStream in, byte[] buffer, int length) throws IOException {
		int total = 0;
		while (total < length) {
			int n = in.read(buffer, total, length - total);
			if (n < 0)
				throw new EOFException("stream ended after " + total + " of " + length + " bytes");
			total += n;
		}
		return total;
	}
}
