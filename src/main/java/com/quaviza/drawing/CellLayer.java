package com.quaviza.drawing;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The merged cell ranges of a sheet (SpanRange entries, 1-based rows and columns). Row blocks
 * attach a CellVisitor through addCellVisitor; each visitor is handed every range at once and
 * again whenever the ranges are replaced, so the blocks' rows know which of their cells are
 * merged.
 */
public class CellLayer implements ModificationListener {
	private ArrayList entries = new ArrayList();
	private final ArrayList visitors = new ArrayList();
	/** Lookups made while drawing one tile; cleared by clearCellLayer before each tile. */
	private final HashMap lookups = new HashMap();

	/** Replaces the ranges and hands the new ones to every attached visitor. */
	public synchronized void setEntries(ArrayList ranges) {
		entries = ranges != null ? new ArrayList(ranges) : new ArrayList();
		lookups.clear();
		for (Object visitor : visitors)
			visitAll((CellVisitor) visitor);
	}

	@Override
	public synchronized void addCellVisitor(CellVisitor visitor) {
		if (visitor == null)
			return;
		visitors.add(visitor);
		visitAll(visitor);
	}

	private void visitAll(CellVisitor visitor) {
		for (Object range : entries)
			visitor.visitCells((SpanRange) range);
	}

	/** The merged range that covers the cell, or null when the cell is not merged. */
	public synchronized SpanRange getCellAt(int row, int column) {
		Long key = Long.valueOf(((long) row << 32) | (column & 0xffffffffL));
		if (lookups.containsKey(key))
			return (SpanRange) lookups.get(key);
		SpanRange found = null;
		for (Object item : entries) {
			SpanRange range = (SpanRange) item;
			if (row >= range.startRow && row <= range.endRow
					&& column >= range.startColumn && column <= range.endColumn) {
				found = range;
				break;
			}
		}
		lookups.put(key, found);
		return found;
	}

	/** True when a merged range covers any cell of the given 1-based row. */
	public synchronized boolean isCellMerged(int row) {
		for (Object item : entries) {
			SpanRange range = (SpanRange) item;
			if (row >= range.startRow && row <= range.endRow)
				return true;
		}
		return false;
	}

	public synchronized void clearCellLayer() {
		lookups.clear();
	}

	/** Drops the ranges and the visitors of the row blocks, which are recycled with it. */
	public synchronized void recycle() {
		entries = new ArrayList();
		visitors.clear();
		lookups.clear();
	}
}
