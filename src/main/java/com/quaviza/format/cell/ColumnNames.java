package com.quaviza.format.cell;

/**
 * Column letters of the sheet headers.
 */
public final class ColumnNames {
	private ColumnNames() {
	}

	/**
	 * Column numbers count from 1, as in the sheet's column index: 1 gives "A", 26 "Z", 27 "AA",
	 * 16384 "XFD". Numbers below 1 give "".
	 */
	public static String toLetters(int column) {
		StringBuilder letters = new StringBuilder();
		for (int n = column; n > 0; n = (n - 1) / 26)
			letters.insert(0, (char) ('A' + (n - 1) % 26));
		return letters.toString();
	}
}
