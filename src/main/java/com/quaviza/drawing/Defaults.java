package com.quaviza.drawing;

/**
 * The one set of default cell sizes, in pixels at 96 dpi. SheetLayout's defaultRowHeight,
 * defaultColumnWidth and columnPadding start from these and follow a sheet's sheetFormatPr.
 *
 * Column widths: the file stores them in characters of the default font's maximum digit width,
 * taken here as 7 px (Calibri 11), padding included (ECMA-376 18.3.1.13), so a stored width w is
 * drawn truncate((256 * w + truncate(128 / 7)) / 256 * 7) pixels wide, about 7 * w: Excel's usual
 * 9.140625 (shown as 8.43) gives 64 px. A baseColWidth counts characters without the padding:
 * 7 * w + WIDTH_PADDING, rounded up to a multiple of 8 px. Row heights are points at 96 / 72 px
 * each, so 15 pt gives 20 px.
 */
public final class Defaults {
	private Defaults() {
	}

	/** Pixels per character of column width. */
	public static final float CHARACTER_WIDTH = 7.0F;
	/** Pixels a stored width adds to its characters: 2 px margin on each side, 1 px grid line. */
	public static final float WIDTH_PADDING = 5.0F;
	/** Padding of a cell; (CELL_PADDING - 4) / 2 of it lies inside each side of the cell's text. */
	public static final float CELL_PADDING = 10.0F;
	public static final float DEFAULT_COLUMN_WIDTH = 72.0F + CELL_PADDING;
	public static final float DEFAULT_ROW_HEIGHT = 18.0F;
	/** Pixels per point. */
	public static final float POINT_TO_PIXEL = 96.0F / 72.0F;

	/** Pixels of a col width or defaultColWidth as stored in the file. */
	public static float columnWidthToPixels(float width) {
		int digitWidth = (int) CHARACTER_WIDTH;
		return (float) Math.floor((256.0F * width + 128 / digitWidth) / 256.0F * digitWidth);
	}

	/** Pixels of a sheetFormatPr baseColWidth: 8 gives 8 * 7 + 5 = 61, rounded up to 64. */
	public static float baseColumnWidthToPixels(float width) {
		return (float) Math.ceil((width * CHARACTER_WIDTH + WIDTH_PADDING) / 8.0F) * 8.0F;
	}
}
