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
 * Writes one changed cell into the sheet XML. nav's cursor is on the cell's c element and is
 * left there.
 */
public interface ModificationHandler {
	boolean writeCell(XMLModifier modifier, VTDNav nav, AutoPilot ap, CellUpdate update)
			throws XPathParseException, XPathEvalException, ModifyException, NavException, UnsupportedEncodingException;
}
