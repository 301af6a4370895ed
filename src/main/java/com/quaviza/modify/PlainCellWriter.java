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
	 * Leaves the t attribute untouched. With a v child its text is replaced, and toElement(1) then
	 * returns the cursor to the cell element.
	 */
	@Override
	public boolean writeCell(XMLModifier sheet, VTDNav record, AutoPilot ref, CellUpdate context) throws ModifyException, NavException, UnsupportedEncodingException {
		
		int offset;
		
		if (record.toElement(VTDNav.FIRST_CHILD, "v")) {
			
			offset = record.getText();
			
			if (-1 != offset)	sheet.updateToken(offset, context.getValue());
			else				sheet.insertAfterHead(context.getValue());
			
			record.toElement(VTDNav.PARENT);
		}
		else {
			
			sheet.insertAfterHead(context.getValueXml());
		}
		
		return true;
	}
}
