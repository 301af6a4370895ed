package com.quaviza.drawing;

/**
 * Visits the cells of one row in ascending column order.
 */
interface CellEntryVisitor {
	void visitRow(int column, RowEntry rowEntry);
}
