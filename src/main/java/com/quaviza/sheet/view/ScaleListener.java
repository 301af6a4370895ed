/*
 * Applies pinch gestures to the view's zoom and scroll. onScaleBegin records the starting scale
 * and scroll and stops any fling. onScale multiplies the scale within [minScale, maxScale] and
 * shifts the scroll so the view centre stays put. onScaleEnd clears the scaling flag so onDraw
 * renders fully again, and clamps negative scroll if the scale changed.
 */
package com.quaviza.sheet.view;

import android.view.ScaleGestureDetector;

class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    final LocalSheetView view;

    ScaleListener(LocalSheetView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float detectorScale = detector.getScaleFactor();
        float last = view.scale;
        view.scale *= detectorScale;
        view.scale = Math.max(view.minScale, Math.min(view.scale, view.maxScale));
        // The ratio uses the clamped scale. For example, scale 5 with factor 1.5 clamps to 6 and
        // gives adjust 1.2.
        float adjust = view.scale / last;
        float x = view.getScrollX();
        float y = view.getScrollY();
        // Keep the view centre fixed while zooming
        float centerX = x + view.getViewWidth() / 2;
        float centerY = y + view.getViewHeight() / 2;
        // For example, scroll x 100 and view width 800 give centerX 500. With adjust 1.5 the view
        // scrolls by 250, which puts the old centre at 750, that is 500·1.5.
        view.scrollBy((int) (centerX * adjust - centerX), (int) (centerY * adjust - centerY));
        view.invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        view.scaling = true;
        view.lastScale = view.scale;
        view.scaleStartX = view.getScrollX();
        view.scaleStartY = view.getScrollY();
        view.scroller.abortAnimation();
        view.scroller.forceFinished(true);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        view.scaling = false;
        if (view.lastScale != view.scale) {
            view.clampScroll();
        }
        view.invalidate();
    }
}
