package com.quaviza.common;

/**
 * Result and error codes reported by the parsers, the sheet loaders and the services.
 */
public enum ErrorCode {
	SUCCESS,
	GENERAL,
	GENERAL_ERROR,
	SILENT,
	ON,
	ABORTED,
	CANCELLED,
	EMPTY_DOCUMENT,
	IO_ERROR,
	XML_ERROR,
	OUT_OF_MEMORY,
	RENDER_FAILED,
	BLOCK_RENDER_FAILED,
	SHEET_LOAD_FAILED,
	SHEET_PARSE_FAILED,
	SHEET_STREAM_ERROR
}
