package com.quaviza;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.quaviza.touch.TouchTarget;

/**
 * Touch driver of the sheet views: hands every MotionEvent to the target's onTouch (so its
 * gesture and scale detectors see it), tells a drag from a tap with the touch slop, scrolls the
 * target by the finger's movement (type 1), reports a single tap and the scroll's begin and end,
 * and lets a fast release fling.
 */
public class TouchScroller {
	private static final int SCROLL_TYPE = 1;

	private final TouchTarget target;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragging;
	private boolean multiTouch;

	public TouchScroller(Context context, TouchTarget target) {
		this.target = target;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * Returns the fling velocity (x, y) on a fast release, else null; the view starts the fling.
	 */
	public float[] onTouchEvent(MotionEvent event) {
		target.onTouch(event, 0, lastY);
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		float[] fling = null;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			multiTouch = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger belongs to the scale detector: no drag until all fingers lift.
			multiTouch = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (multiTouch)
				break;
			float x = event.getX();
			float y = event.getY();
			if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
				dragging = true;
				target.onScrollBegin(x, y);
			}
			if (dragging) {
				target.scrollByAxis(SCROLL_TYPE, lastX - x, lastY - y);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				float vx = velocityTracker.getXVelocity();
				float vy = velocityTracker.getYVelocity();
				if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity)
					fling = new float[] { -vx, -vy };
				target.onScrollEnd(event.getX(), event.getY());
			} else if (!multiTouch) {
				target.onSingleTap(event.getX(), event.getY());
			}
			target.onStateChanged(0);
			release();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging)
				target.onScrollEnd(event.getX(), event.getY());
			target.onStateChanged(0);
			release();
			break;
		default:
			break;
		}
		return fling;
	}

	private void release() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
