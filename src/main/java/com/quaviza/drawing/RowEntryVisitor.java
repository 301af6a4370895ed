/*
 * Callback given each stored cell of a RowCache with its column.
 */
package com.quaviza.drawing;

interface RowEntryVisitor {
	void visit(int column, RowEntry entry);
}
