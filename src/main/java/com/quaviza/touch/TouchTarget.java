package com.quaviza.touch;

import android.os.Bundle;
import android.view.MotionEvent;

/**
 * What TouchScroller drives: the scroll range and position, scrolling by type (1 scrolls), the
 * scroll state, tap and drag begin/end, and every raw event.
 */
public interface TouchTarget {
	float getMinOffset();

	float getMaxOffset();

	float getScrollOffset();

	void onStateChanged(int scrollState);

	float scrollByAxis(int scrollAxis, float dx, float dy);

	void dispatchEvent(Bundle params);

	void onSingleTap(float x, float y);

	void onScrollBegin(float x, float y);

	void onScrollEnd(float x, float y);

	void onTouch(MotionEvent event, float touchOffsetY, float lastMotionY);
}
