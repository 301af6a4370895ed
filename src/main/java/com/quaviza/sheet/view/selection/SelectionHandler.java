package com.quaviza.sheet.view.selection;

/**
 * The sheet view as SheetController drives it: back to the origin and default zoom, redraw,
 * zoom to a scale, scroll by a delta (returning the vertical overscroll).
 */
public interface SelectionHandler {
	void resetView();

	void requestRedraw();

	void setScale(float scale);

	float scrollDelta(float dx, float dy);
}
