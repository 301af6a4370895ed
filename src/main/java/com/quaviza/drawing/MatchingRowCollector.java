/*
 * Per-cell visitor for a keyword scan: for each visible column whose display text contains the
 * scan keyword, it appends the column number to the shared matches list.
 */
package com.quaviza.drawing;

import android.text.TextUtils;

import java.util.ArrayList;

class MatchingRowCollector implements CellEntryVisitor {
	final SheetRowBlock block;
	final RowMatcher matcher;
	final RowScanState scanState;
	final ArrayList matches;

	MatchingRowCollector(SheetRowBlock block, RowMatcher matcher, RowScanState scanState, ArrayList matches) {
		this.block = block;
		this.matcher = matcher;
		this.scanState = scanState;
		this.matches = matches;
	}

	@Override
	public void visitRow(int column, RowEntry rowEntry) {
		if (!matcher.isColumnHidden(column)) {
			String text = matcher.getCellDisplayText(rowEntry);
			// Matching is a case-sensitive substring test, and null or empty text never matches.
			if (!TextUtils.isEmpty(text) && text.indexOf(scanState.keyword) >= 0) {
				matches.add(column);
			}
		}
	}
}
