package com.quaviza.drawing;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a byte range of a stream, such as one row block's rows in a sheet part.
 */
final class ByteRangeReader {
	private ByteRangeReader() {
	}

	/**
	 * Returns bytes start to end, both included, or fewer when the stream ends first. A null
	 * stream, a negative start or an end before start gives null. The stream is not closed.
	 */
	static byte[] read(InputStream in, int start, int end) throws IOException {
		if (in == null || start < 0 || end < start) {
			return null;
		}
		long toSkip = start;
		while (toSkip > 0) {
			long skipped = in.skip(toSkip);
			if (skipped <= 0) {
				if (in.read() == -1) {
					return null;
				}
				skipped = 1;
			}
			toSkip -= skipped;
		}
		byte[] data = new byte[end - start + 1];
		int length = 0;
		while (length < data.length) {
			int count = in.read(data, length, data.length - length);
			if (count == -1) {
				break;
			}
			length += count;
		}
		if (length == 0) {
			return null;
		}
		if (length < data.length) {
			byte[] shorter = new byte[length];
			System.arraycopy(data, 0, shorter, 0, length);
			return shorter;
		}
		return data;
	}
}
