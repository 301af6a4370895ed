/*
 * Pinch-zoom handler writing straight into SheetView's package-private fields: onScaleBegin
 * records scaleBase and the scroll as focus for onDraw's stretched frame and stops any fling,
 * onScale multiplies scale by the gesture factor within minScale to maxScale and adjusts the
 * scroll, and onScaleEnd clears scaling so tiles render again.
 */
package com.AlvaDor;

import android.view.ScaleGestureDetector;

class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
{
	final SheetView view;

	ScaleListener(SheetView view)
	{
		this.view = view;
	}

	public boolean onScale(ScaleGestureDetector detector)
	{
		float factor = detector.getScaleFactor();
		float oldScale = this.view.scale;
		this.view.scale = (factor * this.view.scale);
		this.view.scale = Math.max(this.view.minScale, Math.min(this.view.scale, this.view.maxScale));

		// delta is the change after clamping: from 5.5, a factor of 1.2 gives 6.6, clamped to 6,
		// so delta is about 1.09, not 1.2.
		float delta = this.view.scale / oldScale;

		float scrollLeft = this.view.getScrollX();
		float scrollTop = this.view.getScrollY();

		float px = scrollLeft + this.view.getViewWidth() / 2;
		float py = scrollTop + this.view.getViewHeight() / 2;

		// Keep the view centre fixed while zooming
		this.view.scrollBy((int)(delta * px - px), (int)(delta * py - py));

		this.view.invalidate();
		return true;
	}

	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		this.view.scaling = true;
		this.view.scaleBase =this.view.scale;
		this.view.focusX = this.view.getScrollX();
		this.view.focusY = this.view.getScrollY();
		this.view.scroller.abortAnimation();
		this.view.scroller.forceFinished(true);

		if (this.view.viewListener != null)
			this.view.viewListener.onScaleBegin(this.view.scale);

		return true;
	}

	public void onScaleEnd(ScaleGestureDetector detector)
	{
		this.view.scaling = false;

		if (this.view.scaleBase != this.view.scale) {
			this.view.clampScroll();
		}
		this.view.invalidate();

		if (this.view.viewListener != null)
			this.view.viewListener.onScaleEnd(this.view.scale);
	}
}
