package com.quaviza.modify;

import com.XLSXReader.ReaderHost;
import com.quaviza.common.AppException;
import com.quaviza.common.ErrorCode;

public class CellModification {

	public String value = null;
	
	private ReaderHost logger = null;

	public CellModification(ReaderHost logger) {
		this.logger = logger;
	}

	/**
	 * Checks text, not value. True only for 1 to 10 digits with no leading zero: "42" and "0"
	 * pass, "007" fails.
	 */
	public boolean isNumeric() {

		boolean isNumber = false;

		if (text != null && !text.isEmpty() && text.length() <= 10 && (!text.startsWith("0") || text.length() <= 1)) {

			isNumber = true;

			for (int i = text.length() - 1; i >= 0; i--) {
				if (!Character.isDigit(text.charAt(i))) {
					isNumber = false;
					break;
				}
			}
		}
		return isNumber;
	}
	
	
	public CellModifier modifier = null;
	public ModifyMode mode = ModifyMode.MODIFY_NONE;

	public int columnIndex = -1;
	public int column = -1;
	public int row = -1;
	/**
	 * Set by the shared-strings table when it stores text: the text's index in the table.
	 */
	public int stringIndex = Integer.MAX_VALUE;
	/**
	 * Index of the sheet the edit is for. pending marks an edit that is only kept, not applied
	 * yet.
	 */
	public int sheet = -1;
	public boolean pending = false;

	public String text = null;
	public boolean applied = false;

	public void setModifier(CellModifier modifier) {
		this.modifier = modifier;
	}

	/**
	 * Adds a change of the given kind to this edit; null is a change of the cell's content.
	 */
	public void appendModification(ModifyMode mode) {
		this.mode = (mode != null) ? mode : ModifyMode.MODIFY_CELL_CONTENT;
	}

	/**
	 * Returns false when no modifier is set or modify throws. Errors are printed and logged,
	 * except SILENT AppExceptions, and are never rethrown.
	 */
	public boolean apply() {

		boolean isApplied = false;

		if (modifier != null) {
			
			try {
				
				isApplied = modifier.modify(this);
			}
			catch (AppException e) {
				
				e.printStackTrace();
				
				if (e.code != ErrorCode.SILENT)
					logger.reportError(e.code, e.detail, e);
			}
			catch (Exception ex) {
				
				ex.printStackTrace();
				logger.reportError(ErrorCode.GENERAL, "Process modification failed", ex);
			}
		}

		return isApplied;
	}
}
