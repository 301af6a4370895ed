package com.quaviza.xlsx.model.element;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

/**
 * A cell's is element. Its value is the plain t text or the texts of its r runs joined. Phonetic
 * runs (rPh) are kept apart, since they are not part of the shown text. Both readers expect the
 * cursor on the is element and leave it there.
 */
public class InlineString {
	String value = null;
	public String phonetic = null;

	public String getValue() {
		return value;
	}

	public void readText(VTDNav nav) throws NavException {
		StringBuilder text = new StringBuilder();
		if (nav.toElement(VTDNav.FIRST_CHILD)) {
			do {
				if (nav.matchElement("t")) {
					append(nav, text);
				} else if (nav.matchElement("r") && nav.toElement(VTDNav.FIRST_CHILD, "t")) {
					append(nav, text);
					nav.toElement(VTDNav.PARENT);
				}
			} while (nav.toElement(VTDNav.NEXT_SIBLING));
			nav.toElement(VTDNav.PARENT);
		}
		value = text.toString();
	}

	public void readPhonetic(VTDNav nav) throws NavException {
		StringBuilder text = new StringBuilder();
		if (nav.toElement(VTDNav.FIRST_CHILD, "rPh")) {
			do {
				if (nav.toElement(VTDNav.FIRST_CHILD, "t")) {
					append(nav, text);
					nav.toElement(VTDNav.PARENT);
				}
			} while (nav.toElement(VTDNav.NEXT_SIBLING, "rPh"));
			nav.toElement(VTDNav.PARENT);
		}
		phonetic = text.length() > 0 ? text.toString() : null;
	}

	private static void append(VTDNav nav, StringBuilder text) throws NavException {
		int offset = nav.getText();
		if (offset != -1) {
			text.append(nav.toString(offset));
		}
	}
}
