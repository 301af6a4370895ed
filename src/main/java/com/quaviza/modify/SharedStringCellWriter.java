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
	
	/**
	 * Only non-numeric values switch the cell to shared-string type; a numeric value keeps the
	 * cell's existing t attribute.
	 */
	@Override
	public boolean writeCell(XMLModifier sheet, VTDNav record, AutoPilot ref, CellUpdate context) throws XPathParseException, XPathEvalException, ModifyException, NavException, UnsupportedEncodingException {
		
		int offset;
		
		context.getValue();
		
		if (!context.cellType.equalsIgnoreCase("n")) {	// not a numeric value

			if (context.needsSharedStringType(record, ref)) {
				
				// getAttrVal gives -1 when the cell has no t attribute, so one is inserted instead
				// of overwritten.
				offset = record.getAttrVal("t");
				
				if (offset != -1)	sheet.updateToken(offset, "s");
				else				sheet.insertAttribute(" t='s'");
			}
		}
		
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
