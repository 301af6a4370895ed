package com.quaviza.drawing;

import android.text.Layout;

import com.quaviza.xlsx.util.CellUtils;

/**
 * One cell format (an xf of cellXfs): number format, font, fill, borders and alignment. numFmt is
 * the format code, the custom one or the built-in code of numFmtId; null when neither is known.
 */
public class CellFormat {
	/**
	 * Horizontal alignments in SpreadsheetML order; their index is the cell type getCellType
	 * gives.
	 */
	static final String[] HORIZONTAL_NAMES = {"general", "left", "center", "right", "fill", "justify",
			"centerContinuous", "distributed"};

	public int numFmtId = 0;
	public String numFmt = null;
	public BorderSet borders = null;
	public FillStyle fill = null;
	FontStyle font = null;
	int horizontal = 0;
	String vertical = "bottom";
	boolean wrapped = false;
	int textRotation = 0;
	/**
	 * The colour code of the number format ([Red], [Color10] ...), or null.
	 */
	Integer formatColor = null;

	public FontStyle getFont() {
		return font;
	}

	/**
	 * The horizontal alignment as a number: 0 general, 1 left, 2 center, 3 right, 4 fill,
	 * 5 justify, 6 centerContinuous, 7 distributed.
	 */
	public int getHorizontalAlignment() {
		return horizontal;
	}

	/**
	 * The text rotation in canvas degrees, positive clockwise: textRotation 1 to 90 (counter-
	 * clockwise in the file) gives -1 to -90, 91 to 180 gives 1 to 90, and 255 (letters stacked
	 * top to bottom) gives -165.
	 */
	public int getRotation() {
		if (textRotation == 255)
			return -165;
		if (textRotation > 90 && textRotation <= 180)
			return textRotation - 90;
		if (textRotation > 0 && textRotation <= 90)
			return -textRotation;
		return 0;
	}

	/**
	 * The span factory of the number format's colour code; null when the format has none. format
	 * is normally this format.
	 */
	public SpanFactory getSpanFactory(CellFormat format, int type) {
		CellFormat source = format != null ? format : this;
		return source.formatColor != null ? new SpanFactory(source.formatColor) : null;
	}

	public SpanFactory getColorSpan(CellFormat format, int type) {
		return getSpanFactory(format, type);
	}

	/**
	 * Bottom (the default) gives ALIGN_NORMAL, center ALIGN_CENTER, and top, justify and
	 * distributed ALIGN_OPPOSITE, as the sheet renderer places text that way.
	 */
	public Layout.Alignment getVerticalAlignment() {
		if ("center".equals(vertical))
			return Layout.Alignment.ALIGN_CENTER;
		if ("top".equals(vertical) || "justify".equals(vertical) || "distributed".equals(vertical))
			return Layout.Alignment.ALIGN_OPPOSITE;
		return Layout.Alignment.ALIGN_NORMAL;
	}

	public boolean isWrapped() {
		return wrapped;
	}

	/**
	 * The horizontal alignment for a cell of the given type; general alignment depends on the type
	 * (numbers right, text left).
	 */
	public Layout.Alignment toAlignment(int type) {
		switch (horizontal) {
			case 2:
			case 6:
				return Layout.Alignment.ALIGN_CENTER;
			case 3:
				return Layout.Alignment.ALIGN_OPPOSITE;
			case 0:
				return CellUtils.getAlignment(type);
			default:
				return Layout.Alignment.ALIGN_NORMAL;
		}
	}
}
