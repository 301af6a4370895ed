package com.quaviza.drawing;

/**
 * One border edge: its line style and ARGB colour. Style numbers follow the order of the
 * SpreadsheetML border styles (0 none, 1 thin, 2 medium, 3 dashed, 4 dotted, 5 thick, 6 double,
 * 7 hair, 8 mediumDashed, 9 dashDot, 10 mediumDashDot, 11 dashDotDot, 12 mediumDashDotDot,
 * 13 slantDashDot).
 */
public class BorderLine {
	static final String[] STYLE_NAMES = {"none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
			"mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};
	static final int DOUBLE = 6;

	public int style;
	public int color;

	public BorderLine(int style, int color) {
		this.style = style;
		this.color = color;
	}

	/**
	 * The style number of a SpreadsheetML style name; 0 for a missing or unknown name.
	 */
	static int parseStyle(String name) {
		if (name != null) {
			for (int i = 0; i < STYLE_NAMES.length; i++) {
				if (STYLE_NAMES[i].equals(name))
					return i;
			}
		}
		return 0;
	}

	public boolean matches(BorderLine other) {
		return other != null && other.style == style && other.color == color;
	}
}
