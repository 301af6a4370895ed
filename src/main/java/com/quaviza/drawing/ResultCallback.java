package com.quaviza.drawing;

import android.graphics.RectF;

import com.quaviza.common.AppException;
import com.quaviza.render.RenderRequest;
import com.quaviza.xlsx.model.CellRef;

import java.util.ArrayList;

/**
 * Runs a sheet's scans on its render thread and takes their results: the selection moves to the
 * next match and shows it, then the search's callback gets the matches.
 */
class ResultCallback {
	final RowMatcher matcher;

	ResultCallback(RowMatcher matcher) {
		this.matcher = matcher;
	}

	void post(RowScanState scan) {
		matcher.controller.queueAction(new RenderRequest(matcher, scan));
	}

	void onFinished(RowScanState scan) {
		ArrayList<CellRef> cells = scan.getMatches();
		int selected = -1;
		if (!cells.isEmpty()) {
			selected = scan.search.nextPosition(cells.size());
			try {
				select(cells.get(selected));
			} catch (AppException e) {
				// The render thread is stopping: the results still go out, the selection stays.
				e.printStackTrace();
			}
		}
		SearchCallback callback = scan.search.callback;
		if (callback != null) {
			callback.onSearchResult(scan.keyword, cells, selected);
		}
	}

	/**
	 * Selects the cell, or the whole merged range it starts, and scrolls to it.
	 */
	private void select(CellRef cell) throws AppException {
		SheetFilter sheet = matcher.getSheet();
		RectF rect = null;
		SpanRange span = sheet.getSpan(cell.row, cell.column);
		if (span != null) {
			rect = span.toRect(sheet, false);
		} else {
			RangeEntry column = sheet.getColumnEntry(cell.column);
			RowCache row = sheet.getRowCache(cell.row);
			if (column != null && row != null) {
				rect = new RectF(column.left, row.top, column.right, row.bottom);
			}
		}
		if (rect == null) {
			return;
		}
		matcher.selectedRow = cell.row;
		matcher.selectedColumn = cell.column;
		matcher.selectionRect = rect;
		matcher.scrollToSelection();
		matcher.requestRedraw();
	}
}
