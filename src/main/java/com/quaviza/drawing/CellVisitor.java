package com.quaviza.drawing;

/**
 * Given each merged range of a sheet by a ModificationListener.
 */
public interface CellVisitor {
	void visitCells(SpanRange range);
}
