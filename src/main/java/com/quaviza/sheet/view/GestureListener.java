/*
 * Turns gestures reported by a GestureDetector into calls on the owning view's sheet controller.
 * Each call passes the touch coordinates together with the view's scroll position and scale. Down,
 * long press, double tap and confirmed single tap are forwarded, each only while the view still
 * has a sheet. Tap-up, scroll and fling return false and do nothing, and show-press is empty.
 */
package com.quaviza.sheet.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Reads the view's package-private sheet, touchOffsetY and scale fields directly, so their
     * values at callback time decide what the sheet receives.
     */
    final LocalSheetView view;

    GestureListener(LocalSheetView view) {
        this.view = view;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        if (view.sheet != null) {
            // Unlike the other callbacks, the raw y is passed here with touchOffsetY as its own
            // argument, so the sheet does the offset subtraction itself.
            view.sheet.onLongPress(event.getX(), event.getY(), view.touchOffsetY, view.getScrollX(),
                            view.getScrollY(), view.scale);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onDown(MotionEvent event) {
        if (view.sheet != null) {
            // The y offset is taken off before forwarding. For example, a raw y of 300 with
            // touchOffsetY 40 reaches the sheet as 260.
            view.sheet.onDown(event.getX(), event.getY() - view.touchOffsetY, view.getScrollX(),
                            view.getScrollY(), view.scale);
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (view.sheet != null) {
            view.sheet.onDoubleTap(event.getX(), event.getY() - view.touchOffsetY, view.getScrollX(),
                            view.getScrollY(), view.scale);
            // The scroll position uses the raw event coordinates, without the touchOffsetY
            // adjustment applied to the tap itself.
            view.sheet.setScrollPosition((int) event.getX(), (int) event.getY());
        }
        // The redraw runs even when the sheet is null, and returning true marks the double tap as
        // consumed.
        view.invalidate();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (view.sheet != null) {
            view.sheet.onTap(event.getX(), event.getY() - view.touchOffsetY, view.getScrollX(),
                            view.getScrollY(), view.scale);
            view.sheet.setScrollPosition((int) event.getX(), (int) event.getY());
        }
        view.invalidate();
        return true;
    }
}
