package com.quaviza.drawing;

/**
 * Load state of the workbook held by SheetController.
 */
public enum LoadState {
	INIT
}
