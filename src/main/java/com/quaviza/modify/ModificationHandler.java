package com.quaviza.modify;

import com.ximpleware.AutoPilot;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.UnsupportedEncodingException;

/**
 * Writes one changed cell into the sheet XML. record's cursor is on the cell's c element and is
 * left there.
 */
public interface ModificationHandler {
	boolean writeCell(XMLModifier sheet, VTDNav record, AutoPilot ref, CellUpdate context)
			throws XPathParseException, XPathEvalException, ModifyException, NavException, UnsupportedEncodingException;
}
