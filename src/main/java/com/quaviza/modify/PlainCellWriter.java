package com.quaviza.modify;

import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.AutoPilot;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;

import java.io.UnsupportedEncodingException;

public class PlainCellWriter implements ModificationHandler {

	final CellUpdate context;
	
	public PlainCellWriter(CellUpdate context) {
		this.context = context;
	}
	
	/**
	 * Leaves the t attribute untouched. With a v child its text is replaced, and toElement(PARENT) then
	 * returns the cursor to the cell element.
	 */
	@Override
	public boolean writeCell(XMLModifier modifier, VTDNav nav, AutoPilot ap, CellUpdate update) throws ModifyException, NavException, UnsupportedEncodingException {
		
		int offset;
		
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
