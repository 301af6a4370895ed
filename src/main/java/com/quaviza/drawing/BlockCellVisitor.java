/*
 * For each row in the span range that this block has indexed, adds the span to that row's cache;
 * rows the block lacks are skipped.
 */
package com.quaviza.drawing;

class BlockCellVisitor implements CellVisitor {
	final SheetRowBlock block;

	BlockCellVisitor(SheetRowBlock block) {
		this.block = block;
	}

	@Override
	public void visitCells(SpanRange range) {
		for (int r = range.startRow; r <= range.endRow; r++) {
			if (block.rowIndexMap.containsKey(r)) {
				int rowIndex = (int) block.rowIndexMap.get(r);
				RowCache row = (RowCache) block.rows.get(rowIndex);
				row.addSpan(range);
			}
		}
	}
}
