package com.quaviza.drawing;

import com.quaviza.xlsx.model.CellRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One run of a search over a sheet's row blocks: the block being scanned, the last row position
 * scanned in each block, and the matching columns found per row. SheetRowProvider.searchIn
 * scans until finish(); finish reports the matches once, unless the scan was cancelled.
 */
public class RowScanState {
	public final String keyword;
	final PendingSearch search;
	private final ResultCallback callback;
	private final ActionQueue queue;
	private int blockIndex = -1;
	private final HashMap<Integer, Integer> rowPositions = new HashMap<Integer, Integer>();
	private final TreeMap<Integer, ArrayList> matches = new TreeMap<Integer, ArrayList>();
	private volatile boolean cancelled = false;
	private boolean finished = false;

	RowScanState(PendingSearch search, ResultCallback callback, ActionQueue queue) {
		this.keyword = search.keyword;
		this.search = search;
		this.callback = callback;
		this.queue = queue;
	}

	/**
	 * -1 until the first block is scanned.
	 */
	public int getBlockIndex() {
		return blockIndex;
	}

	void setBlockIndex(int blockIndex) {
		this.blockIndex = blockIndex;
	}

	/**
	 * Position in the block's row list of the last row scanned, -1 before the first.
	 */
	public int getRowPosition(int block) {
		Integer position = rowPositions.get(block);
		return position != null ? position : -1;
	}

	public void setRowPosition(int block, int position) {
		blockIndex = block;
		rowPositions.put(block, position);
	}

	/**
	 * columns are the matching columns of row, in ascending order.
	 */
	void addMatches(int row, ArrayList columns) {
		matches.put(row, columns);
	}

	/**
	 * The matches in sheet order: by row, then by column.
	 */
	ArrayList<CellRef> getMatches() {
		ArrayList<CellRef> cells = new ArrayList<CellRef>();
		for (Map.Entry<Integer, ArrayList> entry : matches.entrySet()) {
			for (Object column : entry.getValue()) {
				CellRef cell = new CellRef();
				cell.row = entry.getKey();
				cell.column = (Integer) column;
				cells.add(cell);
			}
		}
		return cells;
	}

	void cancel() {
		cancelled = true;
	}

	/**
	 * True once finished or cancelled: nothing is left to scan.
	 */
	boolean isFinished() {
		return finished || cancelled;
	}

	/**
	 * Ends the scan. Only the first call counts; it reports the matches unless the scan was
	 * cancelled.
	 */
	public void finish() {
		if (finished) {
			return;
		}
		finished = true;
		queue.remove(this);
		if (!cancelled) {
			callback.onFinished(this);
		}
	}
}
