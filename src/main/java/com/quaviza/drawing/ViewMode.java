package com.quaviza.drawing;

/**
 * How a sheet's rows are held. NORMAL: the whole sheet part is parsed at once, so one row block
 * can write the whole edited part. STREAMED: rows are read block by block from byte ranges of the
 * part, and only their sheetData content can be written.
 */
public enum ViewMode {
	NORMAL,
	STREAMED
}
