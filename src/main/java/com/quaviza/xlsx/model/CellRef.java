package com.quaviza.xlsx.model;

/**
 * A cell reference such as "B12", 1-based like the sheet's row numbers and column positions:
 * "B12" gives row 12 and column 2. The '$' of absolute references is skipped.
 */
public class CellRef {
	public int row = 0;
	public int column = 0;

	/**
	 * Returns null only for null. A part that is missing or does not parse stays 0, which callers
	 * take as "no cell": "C" gives column 3 and row 0.
	 */
	public static CellRef parse(String ref) {
		if (ref == null) {
			return null;
		}
		CellRef cellRef = new CellRef();
		int i = 0;
		int n = ref.length();
		if (i < n && ref.charAt(i) == '$') {
			i++;
		}
		int column = 0;
		for (; i < n; i++) {
			char ch = Character.toUpperCase(ref.charAt(i));
			if (ch < 'A' || ch > 'Z') {
				break;
			}
			column = column * 26 + (ch - 'A' + 1);
		}
		if (i < n && ref.charAt(i) == '$') {
			i++;
		}
		int row = 0;
		for (; i < n; i++) {
			char ch = ref.charAt(i);
			if (ch < '0' || ch > '9') {
				row = 0;
				break;
			}
			row = row * 10 + (ch - '0');
		}
		cellRef.column = column;
		cellRef.row = row;
		return cellRef;
	}
}
