package com.quaviza.drawing;

import android.graphics.RectF;

import com.quaviza.common.AppException;

/**
 * A merged range of cells, 1-based and inclusive. anchorColumn is the column whose cell holds the
 * range's value, normally its first column.
 */
public class SpanRange {
	public int startRow;
	public int endRow;
	public int startColumn;
	public int endColumn;
	public int anchorColumn;
	private RectF rect = null;

	/**
	 * The range's bounds in sheet units: from its first column's left and first row's top to its
	 * last column's right and last row's bottom. update true measures them again from the sheet;
	 * false reuses the bounds measured before, if any. Returns a new RectF, or null when a column
	 * or row is unknown.
	 */
	public RectF toRect(SheetFilter sheet, boolean update) throws AppException {
		if (update || rect == null) {
			RangeEntry first = sheet.getColumnEntry(startColumn);
			RangeEntry last = sheet.getColumnEntry(endColumn);
			RowCache top = sheet.getRowCache(startRow);
			RowCache bottom = sheet.getRowCache(endRow);
			if (first == null || last == null || top == null || bottom == null) {
				return null;
			}
			rect = new RectF(first.left, top.top, last.right, bottom.bottom);
		}
		return new RectF(rect);
	}
}
