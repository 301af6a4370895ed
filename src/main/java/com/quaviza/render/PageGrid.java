/*
 * Splits a sheet into a grid of pages. layout steps across the sheet by horizontalTolerance and
 * down by verticalTolerance, moves each page edge onto a nearby column or row border, and records
 * the resulting spans. Pages are numbered row by row, so the page count is columns times rows. The
 * tolerances and maxWidth/maxHeight must be set before layout, and calling layout again appends
 * more spans to the existing ones.
 */
package com.quaviza.render;

import android.graphics.RectF;

import com.quaviza.common.AppException;
import com.quaviza.drawing.RangeEntry;
import com.quaviza.drawing.RowCache;
import com.quaviza.drawing.SheetFilter;

import java.util.Vector;

public class PageGrid {
	
	public int pageCount = 0;
	public float horizontalTolerance = 0;
	public float verticalTolerance = 0;
	public float scale = (float)2.75;
	public float maxWidth = 0;
	public float maxHeight = 0;
	
	private float maxColumnWidth = 0;
	private float maxRowHeight = 0;
	
	Vector columns = new Vector();
	Vector rows = new Vector();
	
	@Override
	public String toString() {
		return "Total pages:" + pageCount + " Max width:" + maxWidth + " height:" + maxHeight + " hor:" + columns.size() + " ver:" + rows.size();
	}
	
	public void layout(SheetFilter sheet) {
		try {
			float x1 = 0, y1 = 0;
			float x2, y2;
			
			while (true) {	// Horizontal
				
				x2 = x1 + horizontalTolerance;
				
				RangeEntry range = sheet.getColumnAt(x2);
				
				if (range != null) {
					
					float left = x2 - range.left;
					float right = range.right - x2;
					
					// snap the page edge to the nearer column border
					if (Float.compare(left, horizontalTolerance) < 0 || Float.compare(right, horizontalTolerance) < 0) {
						
						float x3 = 0;
						
						if (Float.compare(left, right) < 0)	x3 = range.left - 1;
						else								x3 = range.right;
						
						if (Float.compare(x3, x1) > 0)	x2 = x3;
					}
				}
				
				float width = x2 - x1;
				
				if (Float.compare(width, maxColumnWidth) > 0)	maxColumnWidth = width;
					
				columns.add(new Span(x1, x2));
				
				// The last span is added before this check, so the grid reaches or passes maxWidth
				// even when the final page is narrow.
				if (!(x2 < maxWidth))	break;
				
				x1 = x2;
			}
			
			while (true) {		// Vertical
				
				y2 = y1 + verticalTolerance;
				
				RowCache row = sheet.getRowCache(sheet.getRowIndexAt(y2));
				
				if (row != null) {
					
					float up = y2 - row.top;
					float bottom = row.bottom - y2;
					
					// snap the page edge to the nearer row border
					if (Float.compare(up, verticalTolerance) < 0 || Float.compare(bottom, verticalTolerance) < 0) {
						
						float y3 = 0;
						
						if (Float.compare(up, bottom) < 0)	y3 = row.top - 1;
						else								y3 = row.bottom;
						
						if (Float.compare(y3, y1) > 0)	y2 = y3;
					}
				}
						
				float height = y2 - y1;
				
				if (Float.compare(height, maxRowHeight) > 0)	maxRowHeight = height;
				
				rows.add(new Span(y1, y2));
				
				if (!(y2 < maxHeight))	break;
				
				y1 = y2;
			}
			
			pageCount = columns.size() * rows.size();
		}
		catch (AppException e) {
			e.printStackTrace();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * Returns null until layout has produced spans. A negative page or a page past the grid makes
	 * Vector.get throw.
	 */
	public RectF getPageRect(int page) {
		
		RectF rect = null;

		if (!columns.isEmpty() && !rows.isEmpty()) {

			Span column = (Span) columns.get(getColumnIndex(page));
			Span row = (Span) rows.get(getRowIndex(page));

			rect = new RectF(column.start, row.start, column.end, row.end);
		}
		
		return rect;
	}

	/**
	 * Pages run along a row first. Example: on a 3-column grid, page 7 is column 7 % 3 = 1 and row
	 * 7 / 3 = 2.
	 */
	public int getColumnIndex(int page) {

		int columnIndex = -1;

		if (!columns.isEmpty())
			columnIndex = page % columns.size();
		
		return columnIndex;
	}

	public int getRowIndex(int page) {

		int rowIndex = -1;

		if (!columns.isEmpty())
			rowIndex = page / columns.size();
		
		return rowIndex;
	}
}
