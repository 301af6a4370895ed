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
	
	/**
	 * Unlike SharedStringCellWriter, the switch to type s depends only on needsSharedStringType,
	 * not on whether the value type is numeric.
	 */
	@Override
	public boolean writeCell(XMLModifier sheet, VTDNav record, AutoPilot ref, CellUpdate context) throws XPathParseException, XPathEvalException, ModifyException, NavException, UnsupportedEncodingException {
		
		int offset;
		
		if (context.needsSharedStringType(record, ref)) {
			
			offset = record.getAttrVal("t");
			
			if (offset != -1)	sheet.updateToken(offset, "s");
			else				sheet.insertAttribute(" t='s'");
		}
		
		if (record.toElement(VTDNav.FIRST_CHILD, "v")) {
			
			offset = record.getText();
			
			if (-1 != offset)	sheet.updateToken(offset, context.getValue());
			else				sheet.insertAfterHead(context.getValue());
			
			// Move back from v to the cell so the caller's cursor position is unchanged.
			record.toElement(VTDNav.PARENT);
		}
		else {
			
			sheet.insertAfterHead(context.getValueXml());
		}
		
		return true;
	}
}
