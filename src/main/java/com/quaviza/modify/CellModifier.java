package com.quaviza.modify;

import com.quaviza.common.AppException;

/**
 * Applies one CellModification: a sheet's row blocks update the cell, the shared-strings table
 * stores new text.
 */
public interface CellModifier {
	boolean modify(CellModification mod) throws AppException;
}
