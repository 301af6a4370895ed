/*
 * Writes an update's value into the cell element under the cursor, like the conditional writer,
 * except that cells typed n keep their t attribute. The v child's text is replaced or inserted, or
 * the full value markup is added when there is no v.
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

public class SharedStringCellWriter implements ModificationHandler {
	
	final CellUpdate context;
	
	public SharedStringCellWriter(CellUpdate context) {
		this.context = context;
	}
	
	@Override
	public boolean writeCell(XMLModifier modifier, VTDNav nav, AutoPilot ap, CellUpdate update) throws XPathParseException, XPathEvalException, ModifyException, NavException, UnsupportedEncodingException {
		
		int offset;
		
		update.getValue();
		
		// Only a non-numeric cell may have t set to s, which keeps a numeric cell's type. cellType
		// must not be null, or equalsIgnoreCase throws.
		if (!update.cellType.equalsIgnoreCase("n")) {	// not a numeric value

			if (update.needsSharedStringType(nav, ap)) {
				
				offset = nav.getAttrVal("t");
				
				if (offset != -1)	modifier.updateToken(offset, "s");
				else				modifier.insertAttribute(" t='s'");
			}
		}
		
		// With a v child, its text is replaced, or inserted after its head when v has no text
		// token. toElement(PARENT) then returns the cursor to the cell. Without v, the full value
		// markup goes after the cell's head.
		if (nav.toElement(VTDNav.FIRST_CHILD, "v")) {
			
			offset = nav.getText();
			
			if (-1 != offset)	modifier.updateToken(offset, update.getValue());
			else				modifier.insertAfterHead(update.getValue());
			
			nav.toElement(VTDNav.PARENT);
		}
		else {
			
			modifier.insertAfterHead(update.getValueXml());
		}
		
		return true;
	}
}
