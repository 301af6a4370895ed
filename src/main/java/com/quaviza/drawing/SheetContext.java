package com.quaviza.drawing;

import com.quaviza.common.ErrorCode;

/**
 * What SheetParts reads the sheet-level parts for: the SheetLayout that takes the results
 * (readCellScale, applyColumns, readOffsets, readGridBounds, applyCellLayer, applyTextLayer and the
 * loaded flags) and whose host hears about malformed parts.
 */
final class SheetContext {
	final SheetLayout layout;

	SheetContext(SheetLayout layout) {
		this.layout = layout;
	}

	/** A part that cannot be read is reported and left unloaded; the others still load. */
	void reportXmlError(String where, Exception e) {
		if (layout.host != null)
			layout.host.reportError(ErrorCode.XML_ERROR, "SheetParts:" + where, e);
	}
}
