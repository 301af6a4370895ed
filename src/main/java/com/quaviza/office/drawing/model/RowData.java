package com.quaviza.office.drawing.model;

/**
 * One row element of sheetData as RowParser reads it for SheetRowBlock.appendRow: style is the
 * row's style index text (its s attribute, taken only when customFormat is set), spans the spans
 * attribute ("1:5") and tokenIndex the row element's VTD token index, from which RowCache later
 * reads the row's c elements.
 */
public class RowData {
	public String rowNumber = null;
	public String style = null;
	public String spans = null;
	public int tokenIndex = -1;
	private final float height;
	private final boolean hidden;

	/**
	 * height is in pixels, already resolved from ht or the sheet default.
	 */
	public RowData(float height, boolean hidden) {
		this.height = height;
		this.hidden = hidden;
	}

	public float getHeight() {
		return height;
	}

	public boolean isHidden() {
		return hidden;
	}
}
