package com.quaviza.drawing;

import org.apache.poi.ss.usermodel.DataFormatter;

import java.util.Locale;

/**
 * Formats cell numbers by their number format with Apache POI's DataFormatter: built-in ids and
 * custom codes (decimals, thousands, percent, currency, fractions, dates and times).
 */
public class NumberFormatter {
	private DataFormatter formatter = null;
	private Locale locale = null;

	/**
	 * A null numFmt formats as General. Colour codes in the format are left out of the text.
	 */
	public synchronized String format(double rawNumber, int numFmtId, String numFmt, Locale locale) {
		if (locale == null)
			locale = Locale.getDefault();
		if (formatter == null || !locale.equals(this.locale)) {
			formatter = new DataFormatter(locale);
			this.locale = locale;
		}
		return formatter.formatRawCellContents(rawNumber, numFmtId, numFmt != null ? numFmt : "General");
	}
}
