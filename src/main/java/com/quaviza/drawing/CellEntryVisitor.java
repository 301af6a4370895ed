package com.quaviza.drawing;

/**
 * Visits the cells of one row in ascending column order. rowIndex carries the column, as in
 * RowCache.
 */
interface CellEntryVisitor {
	void visitRow(int rowIndex, RowEntry rowEntry);
}
