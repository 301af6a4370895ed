package com.quaviza.drawing;

/**
 * Size of a sheet's drawing parts: INIT before the scan, NONE without drawings, NORMAL, or HUGE
 * over SheetLayout.hugeThreshold.
 */
public enum SizeClass {
	INIT,
	NONE,
	NORMAL,
	HUGE
}
