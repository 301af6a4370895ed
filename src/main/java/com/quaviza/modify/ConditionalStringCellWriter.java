/*
 * Writes an update's value into the cell element under the cursor, first marking the cell as a
 * shared string when needsSharedStringType says so. An existing t attribute is set to s, or a
 * t='s' attribute is inserted. Then an existing v child has its text replaced, or text is inserted
 * after its head when it has none. Without a v child, the full value markup goes after the cell's
 * head.
 */
package com.quaviza.modify;

import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.AutoPilot;
import com.ximpleware.XPathParseException;
import com.ximpleware.XPathEvalException;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;

import java.io.UnsupportedEncodingException;

public class ConditionalStringCellWriter implements ModificationHandler {
	
	final CellUpdate context;
	
	public ConditionalStringCellWriter(CellUpdate context) {
		this.context = context;
	}
	
	@Override
	public boolean writeCell(XMLModifier modifier, VTDNav nav, AutoPilot ap, CellUpdate update) throws XPathParseException, XPathEvalException, ModifyException, NavException, UnsupportedEncodingException {
		
		int offset;
		
		if (update.needsSharedStringType(nav, ap)) {
			
			offset = nav.getAttrVal("t");
			
			if (offset != -1)	modifier.updateToken(offset, "s");
			else				modifier.insertAttribute(" t='s'");
		}
		
		if (nav.toElement(VTDNav.FIRST_CHILD, "v")) {
			
			offset = nav.getText();
			
			if (-1 != offset)	modifier.updateToken(offset, update.getValue());
			else				modifier.insertAfterHead(update.getValue());
			
			// Moves the cursor from v back to the cell, so the caller's navigation continues from
			// the cell element.
			nav.toElement(VTDNav.PARENT);
		}
		else {
			
			modifier.insertAfterHead(update.getValueXml());
		}
		
		return true;
	}
}
