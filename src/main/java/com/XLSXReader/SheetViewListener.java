package com.XLSXReader;

import android.os.Bundle;

/**
 * The host side of com.AlvaDor.SheetView: taps, scrolls, zooms and events of the tile view.
 */
public interface SheetViewListener {
	void onEvent(Bundle bundle);

	void onSingleTap(int x, int y);

	void onScroll(float scale);

	void onScrollBegin(float scale);

	void onScrollEnd(float scale);

	void onScaleBegin(float scale);

	void onScaleEnd(float scale);
}
