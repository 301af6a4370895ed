package com.quaviza.modify;

import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.a_2;
import com.ximpleware.bj;
import com.ximpleware.bk;
import com.ximpleware.s;
import com.ximpleware.t;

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
	public boolean writeCell(XMLModifier sheet, VTDNav record, a_2 ref, CellUpdate context) throws bj, bk, s, t, UnsupportedEncodingException {
		
		int offset;
		
		context.getValue();
		
		if (!context.valueType.equalsIgnoreCase("n")) {	// not a numeric value

			if (context.needsSharedStringType(record, ref)) {
				
				// getAttrVal gives -1 when the cell has no t attribute, so one is inserted instead
				// of overwritten.
				offset = record.getAttrVal("t");
				
				if (offset != -1)	sheet.updateToken(offset, "s");
				else				sheet.insertAttribute(" t='s'");
			}
		}
		
		if (record.toElement(2, "v")) {
			
			offset = record.getText();
			
			if (-1 != offset)	sheet.updateToken(offset, context.getValue());
			else				sheet.ck(context.getValue());
			
			record.toElement(1);
		}
		else {
			
			sheet.ck(context.getValueXml());
		}
		
		return true;
	}
}
