package com.quaviza.drawing;

/**
 * Parse state of one sheet.
 */
public enum SheetStatus {
	INIT,
	PARSING,
	PARSEDONE,
	CANCEL,
	FAILED
}
