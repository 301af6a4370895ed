package com.quaviza.xlsx.util;

import android.text.Layout;

/**
 * Cell type codes of a sheet's c elements, from their t attribute: 0 "str" (formula text),
 * 1 "b", 2 "n" (also when t is absent), 3 "e", 4 "s" (shared string), 5 "inlineStr", 6 "d" (ISO
 * date). RowCache stores a cell with an f child as type 7 and keeps this code as its subtype.
 */
public final class CellUtils {
	private static final String[] TYPE_NAMES = {"str", "b", "n", "e", "s", "inlineStr", "d", "f"};

	private CellUtils() {
	}

	/**
	 * Default horizontal alignment of a type: numbers and dates to the right, booleans and errors
	 * centred, text to the left.
	 */
	public static Layout.Alignment getAlignment(int type) {
		switch (type) {
			case 2:
			case 6:
				return Layout.Alignment.ALIGN_OPPOSITE;
			case 1:
			case 3:
				return Layout.Alignment.ALIGN_CENTER;
			default:
				return Layout.Alignment.ALIGN_NORMAL;
		}
	}

	/**
	 * Parses a style index (the s attribute). Text that is not a number gives -1, no style.
	 */
	public static int parseStyleIndex(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}

	/**
	 * Type code of a t attribute value. An absent or unknown value is a number, as in the file
	 * format.
	 */
	public static int parseType(String t) {
		if (t != null) {
			for (int i = 0; i < 7; i++) {
				if (TYPE_NAMES[i].equals(t)) {
					return i;
				}
			}
		}
		return 2;
	}

	/**
	 * The t attribute value of a type code; 7, a formula cell, gives "f". Unknown codes give "n".
	 */
	public static String getTypeName(int type) {
		return (type >= 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : "n";
	}
}
