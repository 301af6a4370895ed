/*
 * Declares the calls through which other code reads and drives one sheet: its parse state and
 * callbacks, lookups from sheet positions to columns and rows, cell text, styles and merges, and
 * calls such as lock, recycle, close and abort.
 */
package com.quaviza.drawing;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.quaviza.common.AppException;
import com.quaviza.modify.CellModification;
import com.quaviza.render.TaskType;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * One parsed sheet as RowMatcher, the parse worker and the drawings see it: its state, its
 * column layer (rows of cells come from its row blocks), styles, merges and drawings.
 */
public interface SheetFilter {
	SheetStatus getState();

	void setState(SheetStatus state);

	SheetType getSheetType();

	void setCallback(RowMatcher callback);

	void onEvent(TaskType task);

	void onCleanup(TaskType task);

	ArrayList getColumnsInRange(float pos, float size);

	RangeEntry getColumnAt(float xPos);

	ArrayList getRowsIn(float top, float bottom, boolean skipHiddenRows);

	ArrayList getRowsByRange(float yPos, float height);

	int getRowIndexAt(float yPos);

	TreeMap getColumnMap(float pos, float size);

	void clearCellLayer();

	CellFormat getStyleAt(int styleIndex);

	String getCellText(int rowIndex, int colIndex);

	SpanRange getSpan(int rowIndex, int colIndex);

	boolean isCellMerged(int row);

	Bundle getRowBundle(int rowIndex, int colIndex);

	ArrayList getDrawables();

	void lockSheet();

	void unlockSheet();

	void recycle();

	void clear();

	void close();

	void abort();

	String getName();

	Bitmap getBackground();

	String getVisibility();

	/**
	 * Scans for state.keyword; the state keeps the block and row positions reached and the matches
	 * found, and its finish() ends the scan.
	 */
	void searchIn(RowScanState state);

	Point getAnchorEndPoint();

	Point getAnchorStartPoint();

	int getIndex();

	Styles getStyles();

	SpannableStringBuilder buildRichText(RowEntry entry, CellFormat style);

	boolean applyModification(CellModification modification);

	/**
	 * SpanRange.toRect reads a row's top and bottom from the returned cache, treats null as an
	 * unknown row, and lets the AppException pass out.
	 */
	RowCache getRowCache(int cellRow) throws AppException;

	/**
	 * Takes a 1-based column as SpanRange passes it; toRect reads left and right from the entry
	 * and treats null as an unknown column.
	 */
	RangeEntry getColumnEntry(int column);

	void setDirty(boolean dirty);
}
