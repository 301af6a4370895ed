/*
 * Shows one sheet as a grid of tiles that a SheetRenderer draws into a view-sized offscreen
 * bitmap, which onDraw copies to the screen at the scroll offset. Touch goes to a TouchScroller
 * holding this view as its TouchTarget; its fling velocities drive a Scroller, and computeScroll
 * calls onStateChanged once a fling stops. Pinches reach ScaleListener, which shares scale,
 * scaleBase, focus and scaling with onDraw. On idle the view requests the tiles around the visible
 * area; PageListener callbacks repaint when a change is on screen.
 */
package com.AlvaDor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.XLSXReader.SheetViewListener;
import com.quaviza.TouchScroller;
import com.quaviza.touch.TouchTarget;

public class SheetView extends View implements PageListener, TouchTarget {

	private int currentSheet = 0;

	private int viewHeight = 0;
	private int viewWidth = 0;

	private int lastScrollX = 0;

	private Bitmap buffer = null;
	private Canvas bufferCanvas = null;
	/**
	 * Screen pixels at the current scale; setViewSize replaces 500 with three quarters of the
	 * view.
	 */
	private int tileWidth = 500;
	private int tileHeight = 500;
	float maxScale = 6.0F;
	float minScale = 0.8F;
	private float defaultScale = 2;

	Scroller scroller;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	
	private int touchSlop;
	
	private int longPressTimeout;
	private int activePointer = -1;
	
	 boolean scaling = false;
	 /**
	  * While scaling, onDraw stretches the last frame by scale / scaleBase, the zoom now over the
	  * zoom at pinch start.
	  */
	 float scale = defaultScale;
	 float scaleBase = defaultScale;
	 float focusX = 0; 
	 float focusY = 0; 

	 boolean touchActive = false; 
	 private boolean isFlinging = false;
	 private  boolean isDragging = false;
	
	private  final int stateIdle = 0;
	private  final int stateScrolling = 2;
	 int scrollState = 0;
	 boolean drawPending = false; 

	private Point touchPoint = new Point();
	SheetViewListener viewListener = null;
	private Paint backgroundPaint = null;
	final Handler mHandler = new Handler();
	Runnable idleDrawTask = new IdleDrawTask(this);

	private SheetRenderer renderer;
	private ScaleGestureDetector.OnScaleGestureListener scaleListener;
	private ScaleGestureDetector scaleDetector;
	private TouchScroller touchScroller;

	public SheetView(Context context, SheetRenderer renderer,
			float defaultScale) {
		super(context);
		// Strict bounds: 0.8 or 6 is ignored and the default 2 kept; 3 is accepted.
		if ((defaultScale > this.minScale) && (defaultScale < this.maxScale)) {
			this.defaultScale = defaultScale;
			this.scale = this.defaultScale;
			this.scaleBase = this.defaultScale;
		}
		this.renderer = renderer;
		this.renderer.setPageListener(this);
		this.touchScroller = new TouchScroller(context, this);
		this.scaleListener = new ScaleListener(this); 
		this.scaleDetector = new ScaleGestureDetector(
				getContext(), this.scaleListener);
		initScroller();
	}

	public void setViewListener(SheetViewListener listener) {
		this.viewListener = listener;
	}
	
	public void setSheet(int sheet) {
		// Same sheet does nothing; otherwise the old sheet's renderer work is cancelled and
		// cleared, zoom reset and any fling stopped.
		if (this.currentSheet != sheet) {
			this.renderer.cancelSheet(this.currentSheet);
			this.renderer.clearSheet(this.currentSheet);
			this.currentSheet = sheet;
			scale = defaultScale;
			scaleBase = defaultScale;
			if (!this.scroller.isFinished()) {
				this.scroller.abortAnimation();
				this.scroller.forceFinished(true);
			}
			scrollTo(0, 0);

		}

	}

	/**
	 * Cancels the current sheet's queued work, then undoes any negative scroll: at (-30, 10) it
	 * scrolls by (30, 0). There is no upper bound.
	 */
	void clampScroll() {
		this.renderer.cancelSheet(this.currentSheet);
		int clipX = getScrollX();
		int clipY = getScrollY();
		int scrollLeft = 0;
		int scrollUp = 0;

		if (clipX < 0)
			scrollLeft = -clipX;
		
		if (clipY < 0)
			scrollUp = -clipY;

		if ((scrollLeft > 0) || (scrollUp > 0))
			scrollBy(scrollLeft, scrollUp);

	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	private void initScroller() {
		this.scroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		this.touchSlop = 100;
		this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
       
		this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
	}

	final  void onIdleDraw() {

	}

	public void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		// A 1080 by 1920 view gets 810 by 1440 tiles, and the bitmap pool is refilled at that
		// size.
		this.tileWidth = ((int) (width * 0.75F));
		this.tileHeight = ((int) (height * 0.75F));
		this.renderer.setTileSize(this.tileWidth, this.tileHeight);
		BitmapPool.prefill(this.tileWidth, this.tileHeight);
		// Allocates only when buffer is null, so a resize must release the old one first, as
		// onSizeChanged does.
		ensureBuffer();
	}


	public int getViewHeight() {
		return this.viewHeight;
	}

	public int getViewWidth() {
		return this.viewWidth;
	}

	/**
	 * On allocation failure returns false and leaves the canvas null, so onDraw draws nothing.
	 */
	private boolean ensureBuffer() {
		if (this.buffer == null)
			try {
				this.buffer = Bitmap.createBitmap(getViewWidth(),
						getViewHeight(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError err) {
				this.buffer = null;
				System.gc();
				return false;
			}
		if (this.bufferCanvas == null) {
			this.bufferCanvas = new Canvas();
			this.bufferCanvas.setBitmap(this.buffer);
		}
		return true;
	}

	private void drawBackground(Canvas canvas)
	{
		Paint paint = getBackgroundPaint();
		canvas.drawPaint(paint);
	}

	private void releaseBuffer() {
		 if (this.bufferCanvas != null) 
			 this.bufferCanvas = null; 
		 if (this.buffer != null)
		 {
			 this.buffer.recycle();
			 this.buffer = null;
		}
	}
	
	 private Paint getBackgroundPaint()
	  {
		  if( this.backgroundPaint == null)
		    {
			  this.backgroundPaint = new Paint();
			  this.backgroundPaint.setColor(Color.WHITE);
			  this.backgroundPaint.setAntiAlias(true);
			  this.backgroundPaint.setStyle(Paint.Style.FILL);
		    }
		  return  this.backgroundPaint;
	  }
	
	protected void onDraw(Canvas canvas) {
		if (!this.renderer.isReady())
			return;
		if ((bufferCanvas == null) || (buffer == null)) {
			return;
		}

		if (scaling) {
			// While pinching, stretch the last rendered frame instead of redrawing tiles
			float nowScrollX = getScrollX();
			float nowScrollY = getScrollY();

			float px = this.focusX;
			float py = this.focusY;

			// At pinch start scale equals scaleBase and the scroll equals the focus, so sx equals
			// focusX and the last frame is drawn unchanged.
			float sx = this.scaleBase * nowScrollX / this.scale;
			float sy = this.scaleBase * nowScrollY / this.scale;
		
			canvas.save();
			canvas.translate(nowScrollX, nowScrollY);
			canvas.scale(this.scale / this.scaleBase, this.scale
					/ this.scaleBase);
			canvas.translate(px - sx, py - sy);
			canvas.drawBitmap(buffer, 0, 0, null);
			canvas.restore();
		} else {
			float left = getScrollX();
			float top = getScrollY();

			float sl = left / this.scale;
			float st = top / this.scale;

			drawBackground(this.bufferCanvas);
			int saveCount = this.bufferCanvas.save();
			 float cropLeft = SheetRenderer.headerWidth * scale;
			 float cropTop = SheetRenderer.headerHeight * scale;
			 // Keeps tiles and overlay out of the header band, whose size grows with zoom;
			 // drawForeground runs after the clip is removed.
			 this.bufferCanvas.clipRect(new RectF(cropLeft, cropTop, getViewWidth(), getViewHeight()));
			 float scaledWidth = this.tileWidth / this.scale;
			 float scaledHeight = this.tileHeight / this.scale;
			// With 1440-pixel tiles, top 2000, a 1920-pixel view and a 40-pixel scaled header,
			// rows 1 (2000/1440) to 2 (3880/1440) are drawn.
			int cTop = (int) (top / this.tileHeight);
			int cBottom = (int) ((top + getViewHeight() - SheetRenderer.headerHeight * scale) / this.tileHeight);
			int cLeft = (int) (left / this.tileWidth);
			int cRight = (int) ((left + getViewWidth() - SheetRenderer.headerWidth * scale) / this.tileWidth);

			try
			{
				for (int y = cTop; y <= cBottom; y++) {
					for (int x = cLeft; x <= cRight; x++) {
						this.bufferCanvas.save();
						// Tile column 1 of 810 pixels with left 1000 and a 40-pixel header lands
						// at 810 - 960 = -150.
						float dx = this.tileWidth * x - (left - SheetRenderer.headerWidth * scale);
						float dy = this.tileHeight * y - (top - SheetRenderer.headerHeight * scale);

						this.bufferCanvas.translate(dx, dy);
						this.renderer.drawTile(this.bufferCanvas,
								this.currentSheet, this.scale, x, y);
						this.bufferCanvas.restore();
					}
				}
				// The visible edges go over in unscaled sheet units, pixel values divided by
				// scale.
				this.renderer.drawCellOverlay(this.bufferCanvas, this.currentSheet, Float.valueOf(this.scale), sl, st, (left - SheetRenderer.headerWidth * scale + getViewWidth())
						/ this.scale, (top - SheetRenderer.headerHeight * scale + getViewHeight()) / this.scale);

				this.bufferCanvas.restore();

				this.renderer.drawForeground(this.bufferCanvas,
						this.currentSheet, this.scale, sl, st, (left - SheetRenderer.headerWidth * scale + getViewWidth())
								/ this.scale, (top - SheetRenderer.headerHeight * scale + getViewHeight()) / this.scale);
			}
			catch (OutOfMemoryError error) {
				
				error.printStackTrace();
				// Rolls back to the state before the clip so the canvas stays balanced for later
				// frames.
				this.bufferCanvas.restoreToCount(saveCount);
			}

			// The view's canvas is already shifted by the scroll, so this puts the buffer at the
			// screen's top-left.
			canvas.drawBitmap(buffer, left, top, null);
		}

		super.onDraw(canvas);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if ((w > 0) && (h > 0)) {
			if (this.renderer != null) {
				if (this.renderer.isReady()) {
					// Only a width change rebuilds buffer and tile size; a height-only change
					// keeps both.
					if (w != oldw) {
						releaseBuffer();
						setViewSize(w, h);
						invalidate();
					}
				}
			}

			super.onSizeChanged(w, h, oldw, oldh);
		}
	}

	/**
	 * Never scrolls above or left of the origin and returns the vertical overshoot: at y 30, dy
	 * -50 scrolls to 0 and returns -20. Horizontal overshoot is dropped; deltas are truncated to
	 * whole pixels.
	 */
	public float scrollClamped(float dx, float dy)
	{
		float outdy = 0F;
		int x = getScrollX();
		int y = getScrollY();
		if (x + dx < 0)
			dx = 0 - x;

		if (y + dy < 0.0F) {
			outdy = y + dy;
			dy = -y;
		}

		scrollBy((int) dx, (int) dy);
		return outdy;
	}

	public void onPageChanged(int sheet, float scaleNew, int row, int col) {
		// Repaints at once only when both sheet and scale differ; otherwise only when tile (row,
		// col) is in the visible range computed as in onDraw.
		if ((this.currentSheet != sheet) && (scaleNew != this.scale)) {
			postInvalidate();
			return;
		}

		float left = getScrollX();
		float top = getScrollY();

		int cTop = (int) (top / this.tileHeight);
		int cBottom = (int) ((top + getViewHeight() - SheetRenderer.headerHeight * scale) / this.tileHeight);
		int cLeft = (int) (left / this.tileWidth);
		int cRight = (int) ((left + getViewWidth() - SheetRenderer.headerWidth * scale) / this.tileWidth);

		if ((row >= cTop) && (row <= cBottom) && (col >= cLeft) && (col <= cRight))
			postInvalidate();
	}


	/**
	 * The int parameter shadows the scale field, which sets the visible rectangle; a repaint is
	 * posted only when drawRange returns false.
	 */
	public void onTileRangeChanged(int sheet, int scale) {

		float left = getScrollX();
		float top = getScrollY();
		float right = left + getViewWidth() - SheetRenderer.headerWidth * this.scale;
		float bottom = top + getViewHeight() - SheetRenderer.headerHeight * this.scale;
		float sleft = left / this.scale;
		float stop = top / this.scale;
		float sright = right / this.scale;
		float sbottom = bottom / this.scale;
		if (!this.renderer.drawRange(sheet, scale, sleft, stop, sright,
				sbottom))
			postInvalidate();
	}

	public void onSheetChanged(int newState) {

		setSheet(newState);
		postInvalidate();
	}

	
	public boolean onTouchEvent(MotionEvent event) {
		// A non-null result is read as x and y fling velocities.
		float[] fling = this.touchScroller.onTouchEvent(event);
		if (fling != null) {
			// The fling never goes above or left of the origin.
			this.scroller.fling(getScrollX(), getScrollY(), (int) fling[0], (int) fling[1], 0,
					Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
			invalidate();
		}
		// Returning true keeps the rest of each gesture coming to this view.
		return true;
	}

	public void computeScroll() {
		// While the fling runs, each step moves the scroll and posts another frame, which calls
		// back here.
		if (this.scroller.computeScrollOffset()) {
			scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
			// The tiles around the place the fling stops at are asked for as after a drag.
			if (this.scroller.isFinished())
				onStateChanged(stateIdle);
			else
				postInvalidate();
		}
	}

	/**
	 * Afterwards renderer is null, so nothing that uses it may run again.
	 */
	public void toFinish()
	{
		if(renderer!= null)
		renderer.close();
		renderer = null;
		
		
		if(buffer!= null)
		{
			buffer.recycle();
			buffer = null;
		}

		
	}

	/**
	 * Vertical scroll is bounded only at the top.
	 */
	@Override
	public float getMinOffset() {
		return 0;
	}

	@Override
	public float getMaxOffset() {
		return Float.MAX_VALUE;
	}

	@Override
	public float getScrollOffset() {
		return this.getScrollY();
	}

	@Override
	public void onStateChanged(int state) {
		if (state == stateIdle)
		{
			// Request the visible tiles plus half a tile of margin on each side
			float scrollX = getScrollX();
			float scrollY = getScrollY();
			// With 1440-pixel tiles, scrollY 2000, a 1920-pixel view and a 40-pixel header, rows
			// (2000-720)/1440 = 0 to 4600/1440 = 3 are requested; the cast truncates toward zero.
			int cTop = (int) ((scrollY - this.tileHeight/2)/ this.tileHeight);
			int cBottom = (int) ((scrollY + getViewHeight() - SheetRenderer.headerHeight * scale +this.tileHeight/2)/ this.tileHeight);
			int cLeft = (int) ((scrollX - this.tileWidth/2) / this.tileWidth);
			int cRight = (int) ((scrollX + getViewWidth() - SheetRenderer.headerWidth * scale + this.tileWidth/2) / this.tileWidth);
			if (cTop < 0)
				cTop = 0;
			
			if (cLeft < 0)
				cLeft = 0;

			// Queued work is cancelled only outside a range one tile wider than the request.
			this.renderer.cancelOutside(this.currentSheet, cLeft-1, cTop-1, cRight+1, cBottom+1);

			for (int y = cTop; y <= cBottom; y++) {
				for (int x = cLeft; x <= cRight; x++) {
					this.renderer.requestTile(this.currentSheet, this.scale, x, y);
				}
			}

			invalidate();
			if (this.viewListener != null)
				this.viewListener.onScroll(this.scale);
		}
		
	}

	@Override
	public float scrollByAxis(int type, float dx, float dy) {
		// Types other than 1 scroll nothing and return 0.
		float outdy = 0F;
		if (type == 1) //scroll
		{
			outdy = 	scrollClamped(dx,dy);
		}
		return outdy;
	}

	@Override
	public void onTouch(MotionEvent event, float touchOffsetY, float lastMotionY) {
		// Pinch detection happens here; ScaleListener gets its callbacks.
		if(this.scaleDetector != null)
			this.scaleDetector.onTouchEvent(event);
		
	}

	@Override
	public void dispatchEvent(Bundle params) {
		this.viewListener.onEvent(params);
	}

	@Override
	public void onSingleTap(float x, float y) {
		if(this.viewListener != null)
			this.viewListener.onSingleTap((int)x, (int)y);
	}

	@Override
	public void onScrollBegin(float x, float y) {
		if(this.viewListener != null)
			this.viewListener.onScrollBegin(scale);
	}

	@Override
	public void onScrollEnd(float x, float y) {
		if(this.viewListener != null)
			this.viewListener.onScrollEnd(scale);
	}
	

}
