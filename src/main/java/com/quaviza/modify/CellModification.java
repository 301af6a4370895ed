package com.quaviza.modify;

import com.XLSXReader.ErrorLogger;
import com.quaviza.error.AppException;
import com.quaviza.error.ErrorCode;

public class CellModification {

	public String value = null;
	
	private ErrorLogger logger = null;

	public CellModification(ErrorLogger logger) {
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
	public int rowIndex = -1;
	public int sheetIndex = -1;
	public int maxLength = Integer.MAX_VALUE;

	public String text = null;
	public boolean applied = false;

	public void setModifier(CellModifier modifier) {
		this.modifier = modifier;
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
					logger.report(e.code, e.detail, e);
			}
			catch (Exception ex) {
				
				ex.printStackTrace();
				logger.report(ErrorCode.GENERAL, "Process modification failed", ex);
			}
		}

		return isApplied;
	}
}
