package com.quaviza.sheet.ooxml.model;

import com.quaviza.ooxml.ElementNode;

/**
 * The from or to corner of an anchor: a zero-based column and row, each with an offset in EMU
 * into that cell. Missing or unreadable values count as 0.
 */
public class AnchorMarker extends ElementNode {
	public int getColumn() {
		return (int) readNumber("col");
	}

	public long getColumnOffset() {
		return readNumber("colOff");
	}

	public int getRow() {
		return (int) readNumber("row");
	}

	public long getRowOffset() {
		return readNumber("rowOff");
	}

	private long readNumber(String childName) {
		ElementNode child = getChild(childName);
		if (child == null || child.value == null)
			return 0;
		try {
			return Long.parseLong(child.value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
