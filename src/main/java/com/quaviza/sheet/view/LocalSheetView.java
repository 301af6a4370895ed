/*
 * A View that renders a sheet controller's content into an off-screen bitmap and handles
 * scrolling, flinging and pinch zoom. Raw touches go to a TouchScroller built with this view as
 * its target. A velocity returned from it starts a fling on a Scroller, which computeScroll steps
 * and stops at zero. onTouch feeds events to a ScaleGestureDetector and a GestureDetector, whose
 * listeners share this view's package-private scale, scroll and press fields. onDraw redraws the
 * bitmap through sheet.drawSheet at the current scale and scroll, except during a pinch, when it
 * stretches the last bitmap.
 */
package com.quaviza.sheet.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.quaviza.TouchScroller;
import com.quaviza.drawing.SheetController;
import com.quaviza.sheet.view.selection.SelectionHandler;
import com.quaviza.touch.TouchTarget;

public class LocalSheetView extends View implements SelectionHandler, TouchTarget {

    private final String TAG = "LocalSheetView";

    /**
     * Cleared by toFinish; the gesture callbacks and the scroll begin and end hooks check it for
     * null before use.
     */
    SheetController sheet = null;
    private int viewHeight = 0;

    private int viewWidth = 0;
    /**
     * View-sized buffer that the sheet draws into, then copied to the screen at the scroll offset.
     */
    private Bitmap bitmap = null;
    private Canvas bitmapCanvas = null;
    /**
     * Replaced in the constructor by the controller's tile size.
     */
    private int pageWidth = 600;
    private int pageHeight = 800;
    /**
     * Bounds for pinch zoom; setScale can widen them but never narrows them.
     */
    float maxScale = 6f;
    float minScale = 0.8f;
    private float defaultScale = 2.0f;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    boolean scaling = false;
    /**
     * Current zoom, and the zoom at the start of a pinch, which onDraw needs to stretch the old
     * bitmap.
     */
    float scale = defaultScale;
    float lastScale = defaultScale;
    /**
     * Scroll position recorded when a pinch starts; it anchors the stretched bitmap in onDraw.
     */
    float scaleStartX = 0f;
    float scaleStartY = 0f;
    boolean pressCancelled = false;
    private boolean layoutDirty = false;
    private boolean drawPending = false;
    private RectF visibleRect = new RectF();
    private final int initialMode;
    private final int mode;
    /**
     * Read together with pressCancelled by LongPressRunnable; the long-press path runs only when
     * this is 0.
     */
    int pressState = 0;
    boolean longPressFired = false;
    private Paint paint = null;
    final Handler mHandler = new Handler();
    Runnable longPressRunnable = new LongPressRunnable(this);
    /**
     * Refreshed on every onTouch call and subtracted from y by the gesture listener.
     */
    float touchOffsetY = 0;
    Scroller scroller;
    private int scrollThreshold;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int longPressTimeout;
    boolean inputMethodShown = false;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private final TouchScroller touchScroller;

    final void onPressTimeout() {
    }

    public LocalSheetView(Context context, SheetController sheet, float scale) {
        super(context);
        // Only a scale strictly inside (minScale, maxScale) replaces the default of 2.0. For
        // example, 3.0 is taken, while 6.0 or 0.8 keep 2.0.
        if (scale > minScale && scale < maxScale) {
            defaultScale = scale;
            this.scale = defaultScale;
            lastScale = defaultScale;
        }
        initialMode = 0;
        mode = 2;
        this.sheet = sheet;
        // The controller must be non-null here, because it is dereferenced at once for the tile
        // size.
        pageWidth = this.sheet.getTileWidth();
        pageHeight = this.sheet.getTileHeight();
        scaleListener = new ScaleListener(this);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureListener = new GestureListener(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        // Creates the Scroller, which resetView, fling, computeScroll, onTouch and ScaleListener
        // all use without a null check.
        initScrollConfig();
        touchScroller = new TouchScroller(context, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A non-null result is a fling velocity, with x at index 0 and y at index 1, truncated to
        // whole pixels per second.
        float[] velocity = touchScroller.onTouchEvent(event);
        if (velocity != null) {
            fling((int) velocity[0], (int) velocity[1]);
        }
        // Always claims the event, so the view keeps receiving the rest of the gesture after the
        // down.
        return true;
    }

    @Override
    public void resetView() {
        scale = defaultScale;
        lastScale = defaultScale;
        // A running fling is stopped first, or computeScroll would keep moving the view away from
        // the origin.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            scroller.forceFinished(true);
        }
        scrollTo(0, 0);
    }

    public boolean fling(int velocityX, int velocityY) {
        // The bounds are 0 to Integer.MAX_VALUE on both axes, so a fling is limited only at the
        // left and top. The invalidate lets computeScroll start stepping it.
        scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, Integer.MAX_VALUE,
                        0, Integer.MAX_VALUE);
        invalidate();
        return false;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // If either axis goes negative, the animation is stopped and that axis is pinned to 0.
            // For example, currX -15 and currY 300 end at (0, 300).
            if (scroller.getCurrY() >= 0 && scroller.getCurrX() >= 0) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
            } else {
                scroller.abortAnimation();
                scrollTo(Math.max(0, scroller.getCurrX()), Math.max(scroller.getCurrY(), 0));
            }
            // Requesting another frame keeps computeScroll running until the Scroller finishes.
            invalidate();
        }
    }

    /**
     * Pulls a negative scroll back to zero on each axis separately. For example, scroll (-30, 50)
     * moves by (30, 0). There is no upper limit.
     */
    final void clampScroll() {
        int sx = getScrollX();
        int sy = getScrollY();
        int dx = 0;
        int dy = 0;
        if (sx < 0) {
            dx = -sx;
        }
        if (sy < 0) {
            dy = -sy;
        }
        if (dx > 0 || dy > 0) {
            scrollBy(dx, dy);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void initScrollConfig() {
        scroller = new Scroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // A fixed 100 pixels, not scaled by screen density like the fling velocities.
        scrollThreshold = 100;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        // ensureBitmap keeps an existing bitmap, so a resize only takes effect after
        // releaseBitmap, as onSizeChanged does.
        ensureBitmap();
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    private boolean ensureBitmap() {
        if (bitmap == null) {
            try {
                bitmap = Bitmap.createBitmap(getViewWidth(), getViewHeight(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                // On out-of-memory, the method returns before the canvas is made, so onDraw draws
                // nothing until a later size change succeeds.
                bitmap = null;
                System.gc();
                return false;
            }
        }
        if (bitmapCanvas == null) {
            bitmapCanvas = new Canvas();
            bitmapCanvas.setBitmap(bitmap);
        }
        return true;
    }

    private void drawBackground(Canvas canvas) {
        // Opaque white fill, which wipes the previous frame left in the reused bitmap.
        canvas.drawColor(0xFFFFFFFF);
    }

    private void releaseBitmap() {
        // The canvas is cleared so that onDraw, which checks only the canvas, skips drawing from
        // the recycled bitmap.
        if (bitmapCanvas != null) {
            bitmapCanvas = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // With no canvas, after a release or a failed allocation, the frame is left blank.
            if (bitmapCanvas != null) {
                if (scaling) {
                    // While pinching, stretch the last rendered bitmap instead of redrawing the sheet
                    float sx = getScrollX();
                    float sy = getScrollY();
                    // Overall, bitmap pixel px is drawn at content position
                    // (scale/lastScale)·(scaleStartX+px), which is the old render scaled about the
                    // origin. For example, lastScale 2, scale 3 and scaleStartX 100 put pixel 0 at
                    // 150.
                    float x = (lastScale * sx) / scale;
                    float y = (lastScale * sy) / scale;
                    canvas.save();
                    canvas.translate(sx, sy);
                    canvas.scale(scale / lastScale, scale / lastScale);
                    canvas.translate(scaleStartX - x, scaleStartY - y);
                    canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                    canvas.restore();
                } else {
                    float sx = getScrollX();
                    float sy = getScrollY();
                    // The full path repaints the whole bitmap from the sheet on every frame at the
                    // current scroll and scale.
                    drawBackground(bitmapCanvas);
                    sheet.drawSheet(bitmapCanvas, scale, sx, sy);
                    // The canvas is already shifted by the scroll, so drawing at (sx, sy) puts the
                    // bitmap at the top-left of the screen.
                    canvas.drawBitmap(bitmap, sx, sy, null);
                }
                super.onDraw(canvas);
            }
        } catch (Exception e) {
            // Any exception from drawing is printed and the frame is dropped, rather than passed
            // to the framework.
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero width or height is ignored and the old bitmap is kept, since a bitmap cannot be
        // created with a zero size.
        if ((w > 0) && (h > 0)) {
            releaseBitmap();
            setViewSize(w, h);
            invalidate();
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    // Scrolls within the sheet bounds and returns how far the vertical scroll went past the top
    @Override
    public float scrollDelta(float dx, float dy) {
        int sx = getScrollX();
        int sy = getScrollY();
        // The largest horizontal scroll at this scale; when it is 0 or less, only the left edge is
        // enforced.
        int sw = sheet.getMaxScrollX(scale);
        float overscroll = 0.0f;
        // The horizontal delta is clipped to [0, sw]. For example, sx 40 with dx -100 becomes
        // -40.
        if (sx + dx < 0) {
            dx = 0 - sx;
        }
        if (sw > 0 && sx + dx > sw) {
            dx = sw - sx;
        }
        // Only the top edge is enforced. For example, sy 20 with dy -50 scrolls by -20
        // and returns -30.
        if (sy + dy < 0) {
            overscroll = sy + dy - 0;
            dy = 0 - sy;
        }
        // The deltas are truncated toward zero, so movements under one pixel, such as 0.7, are
        // lost.
        scrollBy((int) dx, (int) dy);
        invalidate();
        // Zero unless the top edge was hit, and then negative, giving the part of dy that was not
        // applied.
        return overscroll;
    }

    @Override
    public void requestRedraw() {
        // postInvalidate, unlike invalidate, can be called from a thread other than the UI thread.
        postInvalidate();
    }

    public void toFinish() {
        // After this call, the null checks in the gesture and scroll callbacks turn them into
        // no-ops.
        sheet = null;
        releaseBitmap();
    }

    @Override
    public float getMinOffset() {
        // The vertical offset range is 0 to unbounded, which matches the fling bounds.
        return 0.0f;
    }

    @Override
    public float getMaxOffset() {
        return Float.MAX_VALUE;
    }

    @Override
    public float getScrollOffset() {
        return getScrollY();
    }

    @Override
    public void onStateChanged(int scrollState) {
        // A redraw is requested only for state 0; other states do nothing.
        if (scrollState == 0) {
            invalidate();
        }
    }

    @Override
    public float scrollByAxis(int scrollAxis, float dx, float dy) {
        // Only axis 1 scrolls, and by both deltas; any other axis is ignored and reports no
        // overscroll.
        if (scrollAxis == 1) {
            return scrollDelta(dx, dy);
        }
        return 0.0f;
    }

    @Override
    public void onSingleTap(float x, float y) {
    }

    @Override
    public void onScrollBegin(float x, float y) {
        if (sheet != null) {
            sheet.beginScroll(x, y);
        }
    }

    @Override
    public void onScrollEnd(float x, float y) {
        if (sheet != null) {
            sheet.endScroll(x, y);
        }
    }

    @Override
    public void onTouch(MotionEvent event, float touchOffsetY, float lastMotionY) {
        // Both detectors see every event, with the scale detector first, so a pinch starts before
        // the gesture listener reacts.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new touch-down stops any fling in progress, so the content does not keep
                // moving under the finger.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    scroller.forceFinished(true);
                    break;
                }
                break;
        }
        // This is stored after the detectors run, so callbacks they fire while handling this
        // event, such as onDown, still see the previous value.
        this.touchOffsetY = touchOffsetY;
    }

    @Override
    public void dispatchEvent(Bundle params) {
        // Passes the bundle to the controller unchanged.
        sheet.sendMessage(params);
    }

    public void onInputMethodEvent(Bundle bundle) {
        String type = bundle.getString("event");
        // Event names are matched without regard to case, and unknown names are ignored.
        if (type.equalsIgnoreCase("onShowInputMethod")) {
            inputMethodShown = true;
        } else if (type.equalsIgnoreCase("onHiddenInputMethod")) {
            inputMethodShown = false;
        } else if (type.equalsIgnoreCase("onInputMethodViewSizeChange") && inputMethodShown) {
            // A fixed 200-pixel band is added to the input-method height read from "i1" before
            // working out the visible area.
            int menuHeight = 200;
            int height = bundle.getInt("i1");
            height += menuHeight;
            Point p = sheet.getScrollPosition();
            // A -1 in either coordinate means there is no position to keep visible, so the sheet
            // is refreshed instead of scrolled.
            if (p.x == -1 || p.y == -1) {
                sheet.refreshActiveSheet();
                return;
            }
            // Scroll so the active position stays visible above the input method
            int dx = 0;
            int dy = 0;
            int maxVisibleHeight = getViewHeight() - height;
            // For example, a view 1000 high and i1 300 give maxVisibleHeight 500, and p.y 900
            // gives dy = 900 - 250 = 650. With width 600, p.x 500 gives dx 200.
            if (p.y > maxVisibleHeight) {
                dy = p.y - maxVisibleHeight / 2;
                p.y -= dy;
            }
            if (p.x > getViewWidth() / 2) {
                dx = p.x - getViewWidth() / 2;
                p.x -= dx;
            }
            // Only a positive scroll happens, to the right or downward; the view never scrolls
            // back from here.
            if (dx > 0 || dy > 0) {
                scrollBy(dx, dy);
            }
        }
    }

    @Override
    public void setScale(float newScale) {
        defaultScale = newScale;
        // The new scale is always reachable by a pinch. For example, setScale(10) raises maxScale
        // to 10.
        minScale = Math.min(minScale, defaultScale);
        maxScale = Math.max(maxScale, defaultScale);
        scale = defaultScale;
        lastScale = defaultScale;
        // Clearing the pinch anchors drops any stretch state left from a pinch at the old scale.
        scaleStartX = 0f;
        scaleStartY = 0f;
    }
}
