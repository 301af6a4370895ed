package com.quaviza.drawing;

import com.quaviza.office.drawing.model.RowData;

/**
 * Receives the rows RowParser reads, in ascending row order: parsed rows through appendRow, and
 * the row numbers the file skips as blank rows through appendEmptyRows.
 */
interface RowBlockHost {
	void appendRow(RowData rowData);

	void appendEmptyRows(int min, int max);
}
