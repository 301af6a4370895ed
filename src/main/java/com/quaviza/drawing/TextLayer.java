package com.quaviza.drawing;

import java.util.ArrayList;

/**
 * Texts attached to cell ranges of a sheet (its hyperlink targets), looked up by 1-based row and
 * column when a cell is tapped.
 */
public class TextLayer {
	/** One text over the rectangle firstRow..lastRow x firstColumn..lastColumn, all 1-based. */
	public static class Entry {
		public final int firstRow;
		public final int lastRow;
		public final int firstColumn;
		public final int lastColumn;
		public final String text;

		public Entry(int firstRow, int lastRow, int firstColumn, int lastColumn, String text) {
			this.firstRow = firstRow;
			this.lastRow = lastRow;
			this.firstColumn = firstColumn;
			this.lastColumn = lastColumn;
			this.text = text;
		}
	}

	private ArrayList entries = new ArrayList();

	/** Replaces all entries. */
	public void setEntries(ArrayList items) {
		entries = items != null ? new ArrayList(items) : new ArrayList();
	}

	/** Text of the first entry covering the cell, or null. */
	public String getCellText(int row, int column) {
		for (Object item : entries) {
			Entry entry = (Entry) item;
			if (row >= entry.firstRow && row <= entry.lastRow
					&& column >= entry.firstColumn && column <= entry.lastColumn)
				return entry.text;
		}
		return null;
	}

	public void recycle() {
		entries = new ArrayList();
	}
}
