package com.quaviza.drawing;

import com.quaviza.modify.CellModification;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

/**
 * One cell of a row, as RowCache reads it from a c element. kind is the cell type (CellUtils
 * codes, 7 for a cell with a formula) and cellType a formula cell's result type. text is the v (or
 * inline) text: a shared string cell's text is its index in the shared strings. spanStart and
 * spanEnd are the columns the cell's text may spill over, computed by RowCache.getEntry; -1 means
 * not computed.
 */
public class RowEntry {
	int row = -1;
	int column = -1;
	String text = null;
	int kind = -1;
	String formula = null;
	int cellType = -1;
	int style = -1;
	private int spanStart = -1;
	private int spanEnd = -1;
	private String spans = null;

	public int getType() {
		return kind;
	}

	public int getSubType() {
		return cellType;
	}

	/**
	 * The type of the value the cell shows, which picks its text styling: a formula cell's
	 * subtype, any other cell's type.
	 */
	public int getStyleId() {
		return 7 == kind ? cellType : kind;
	}

	public int getRowIndex() {
		return row;
	}

	public int getColumnIndex() {
		return column;
	}

	/**
	 * The text as the cell shows it before number formatting: booleans as TRUE or FALSE, every
	 * other type as stored.
	 */
	public String getValue() {
		if ((1 == kind || (7 == kind && 1 == cellType)) && text != null) {
			return "0".equals(text.trim()) ? "FALSE" : "TRUE";
		}
		return text;
	}

	public String getRawValue() {
		return text;
	}

	/**
	 * The value as a number. An ISO date (type 6) gives its serial number in the 1900 date system.
	 * Throws NumberFormatException for text that is neither.
	 */
	public double getRawNumber() {
		if (text == null) {
			throw new NumberFormatException("empty cell");
		}
		if (6 == kind || (7 == kind && 6 == cellType)) {
			return toSerial(text.trim());
		}
		return Double.parseDouble(text.trim());
	}

	private static double toSerial(String iso) {
		try {
			LocalDateTime time;
			if (iso.indexOf('T') >= 0) {
				time = LocalDateTime.parse(iso);
			} else if (iso.indexOf(':') >= 0) {
				time = LocalDate.of(1899, 12, 31).atTime(LocalTime.parse(iso));
			} else {
				time = LocalDate.parse(iso).atStartOfDay();
			}
			LocalDateTime base = LocalDate.of(1899, 12, 30).atStartOfDay();
			double days = ChronoUnit.MILLIS.between(base, time) / 86400000.0;
			// Serial numbers before 1 March 1900 are one lower, for the 29 February 1900 the
			// format counts.
			return days < 61 ? days - 1 : days;
		} catch (java.time.format.DateTimeParseException e) {
			throw new NumberFormatException(iso);
		}
	}

	public int getStyleIndex() {
		return style;
	}

	public void setStyleIndex(int style) {
		this.style = style;
	}

	public int getSpanStart() {
		return spanStart;
	}

	public void setSpanStart(int spanStart) {
		this.spanStart = spanStart;
	}

	public int getSpanEnd() {
		return spanEnd;
	}

	public void setSpanEnd(int spanEnd) {
		this.spanEnd = spanEnd;
	}

	/**
	 * The row's spans attribute, such as "1:5": its cells lie in those columns.
	 */
	public String getSpans() {
		return spans;
	}

	public void setSpans(String spans) {
		this.spans = spans;
	}

	/**
	 * Takes an edit of this cell. Numeric text in a number or formula cell makes it a number
	 * cell; any other text was stored in the shared strings, whose index mod.stringIndex holds, and
	 * makes it a shared string cell. A formula is dropped, and the spill columns are computed
	 * again on the next getEntry.
	 */
	public void applyModification(CellModification mod) {
		row = mod.row;
		column = mod.column;
		formula = null;
		if (mod.isNumeric() && (2 == kind || 7 == kind)) {
			kind = 2;
			text = mod.text;
		} else {
			kind = 4;
			text = (mod.stringIndex >= 0 && mod.stringIndex != Integer.MAX_VALUE) ? String.valueOf(mod.stringIndex) : "";
		}
		cellType = kind;
		spanStart = -1;
		spanEnd = -1;
	}
}
