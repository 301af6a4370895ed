package com.quaviza.modify;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

/**
 * One changed cell to write into the sheet XML. type is the cell's t value before the edit and
 * cellType after it ("s" or "n"); value is the new v text: the number, or the new text's
 * shared-string index. text is the edited text as the host sent it.
 */
public class CellUpdate {
	public int row = -1;
	public int column = -1;
	public String type = null;
	public String cellType = null;
	public String value = null;
	public String text = null;

	/**
	 * value escaped for XML text, "" for null.
	 */
	public String getValue() {
		if (value == null) {
			return "";
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '<') {
				escaped.append("&lt;");
			} else if (ch == '>') {
				escaped.append("&gt;");
			} else if (ch == '&') {
				escaped.append("&amp;");
			} else {
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	public String getValueXml() {
		return "<v>" + getValue() + "</v>";
	}

	/**
	 * True when the cell under the cursor is not already of shared-string type (t="s"). The
	 * cursor does not move.
	 */
	public boolean needsSharedStringType(VTDNav nav, AutoPilot ap) throws XPathParseException, XPathEvalException {
		ap.selectXPath("@t='s'");
		return !ap.evalXPathToBoolean();
	}
}
