package com.quaviza.drawing;

import com.XLSXReader.ThreadUtil;
import com.quaviza.common.AppException;
import com.quaviza.office.drawing.model.RowData;
import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

/**
 * Reads the row elements of a worksheet's sheetData: r (a row without one follows the previous
 * row), ht in points, hidden, s with customFormat, and spans. The cells stay unread; RowCache
 * reads them later from the row element's token index.
 */
final class RowParser {
	private RowParser() {
	}

	/**
	 * Rows come after startRow, the last row of the previous block. Row numbers the file skips
	 * are handed over as blank rows, so that the host holds every row number from its first row
	 * on. A row that does not come after the previous one is dropped. A non-numeric r throws
	 * NumberFormatException.
	 */
	static void parse(RowBlockHost host, VTDNav nav, int startRow)
			throws XPathParseException, XPathEvalException, NavException, AppException {
		AutoPilot rows = new AutoPilot(nav);
		rows.selectXPath("/worksheet/sheetData/row");
		int lastRow = startRow;
		while (rows.evalXPath() != -1) {
			ThreadUtil.checkpoint();
			String ref = getAttribute(nav, "r");
			int row = (ref != null) ? Integer.parseInt(ref.trim()) : lastRow + 1;
			if (row <= lastRow) {
				continue;
			}
			if (row > lastRow + 1) {
				host.appendEmptyRows(lastRow + 1, row - 1);
			}

			// ht holds the row's height whether customHeight marks it as set by hand or not.
			float height = SheetLayout.defaultRowHeight;
			String ht = getAttribute(nav, "ht");
			if (ht != null) {
				try {
					height = Float.parseFloat(ht) * Defaults.POINT_TO_PIXEL;
				} catch (NumberFormatException e) {
					height = SheetLayout.defaultRowHeight;
				}
			}

			RowData data = new RowData(height, isTrue(getAttribute(nav, "hidden")));
			data.rowNumber = String.valueOf(row);
			if (isTrue(getAttribute(nav, "customFormat"))) {
				data.style = getAttribute(nav, "s");
			}
			data.spans = getAttribute(nav, "spans");
			data.tokenIndex = nav.getCurrentIndex();
			host.appendRow(data);
			lastRow = row;
		}
		rows.resetXPath();
	}

	private static boolean isTrue(String value) {
		return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
	}

	private static String getAttribute(VTDNav nav, String name) throws NavException {
		int offset = nav.getAttrVal(name);
		return (offset != -1) ? nav.toString(offset) : null;
	}
}
