package com.quaviza.drawing;

/**
 * Encryption state of an xls workbook: XLS_ENCRYPT while the parser waits for a password.
 */
public enum XlsStatus {
	NONE,
	XLS_ENCRYPT
}
