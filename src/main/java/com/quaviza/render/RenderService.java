/*
 * Runs render, tap, modification, search and export-measure requests one at a time on a single
 * worker thread. It also keeps a static pool of up to nine reusable bitmaps. enqueue adds to a
 * queue of up to 100 requests and returns false when the queue is full. Each render request gets a
 * pooled or new bitmap, which goes either to the block or back to the pool. Failures other than
 * interrupts are reported to the host unless marked SILENT.
 */
package com.quaviza.render;

import android.graphics.Bitmap;

import com.XLSXReader.ReaderHost;
import com.XLSXReader.ThreadUtil;
import com.quaviza.common.AppException;
import com.quaviza.common.ErrorCode;
import com.quaviza.graphics.BitmapTarget;
import com.quaviza.drawing.RenderEngine;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RenderService implements Runnable {

	private static String TAG = "SheetRenderService";
	private Thread worker = null;
	private static ArrayBlockingQueue bitmapPool = new ArrayBlockingQueue(9);
	
	final AtomicBoolean running = new AtomicBoolean(true);
	final ArrayBlockingQueue requestQueue = new ArrayBlockingQueue(100);
	
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;
	private BitmapTarget renderer = new BitmapTarget(new RenderEngine());
	private ReaderHost logger = null;
	
	public RenderService(ReaderHost logger) {
		
		this.logger = logger;
	}
	
	public void setBitmapSize(int width, int height) {
		
		this.bitmapWidth = width;
		// Height is four thirds of the width, truncated first: width 1000 gives 1000 / 3 = 333,
		// then 1332.
		this.bitmapHeight = width / 3 * 4;
	}
	
	public int getBitmapWidth() {
		
		return this.bitmapWidth;
	}
	
	public int getBitmapHeight() {
		
		return this.bitmapHeight;
	}
	
	public void start() {
		
		running.set(true);
		
		worker = new Thread(this, "SheetRenderService");
		worker.start();
	}
	
	public void stop() {
		
		running.set(false);
		
		if (worker != null) {
			try {
				
				worker.join();
			}
			catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
		
		worker.setName(worker.getName() + worker.getId());
		
		while (running.get()) {
			
			try {
				
				// A timed poll, unlike take, lets the loop recheck running at least every 100 ms,
				// so stop needs no wake-up request.
				RenderRequest request = (RenderRequest) requestQueue.poll(100, TimeUnit.MILLISECONDS);
				
				if (request != null) {
					
					ThreadUtil.checkpoint();
					
					if (request.isType(RequestType.PROCESS_TAP_EVENT))
						request.runTap();
					else if (request.isType(RequestType.PROCESS_MODIFICATION))
						request.runModification();
					else if (request.isType(RequestType.FLUSH_MODIFICATION))
						request.runFlush();
					else if (request.isType(RequestType.RENDER_BLOCK)) {
						
						Bitmap bitmap = obtainBitmap();
						
						if (bitmap == null)
							request.cancelBlock();
						else {
							
							renderer.setBitmap(bitmap);
							
							// When rendering fails, the bitmap goes back to the pool instead of to
							// the block.
							if (request.renderInto(renderer))
								request.deliverBitmap(bitmap);
							else {
								
								request.cancelBlock();
								recycleBitmap(bitmap);
							}
						}
					}
					else if (request.isType(RequestType.SEARCH_TEXT))
						request.runSearch();
					else if (request.isType(RequestType.MEASURE_EXPORT_PAGES))
						request.runMeasure();
				}
			}
			catch (InterruptedException e) {
				
				e.printStackTrace();
			}
			catch (AppException e) {
				
				if (e.code != ErrorCode.SILENT)
					logger.reportError(e.code, TAG + "|run", e);
			}
			catch (OutOfMemoryError omem) {
			
				omem.printStackTrace();
				
				logger.reportError(ErrorCode.OUT_OF_MEMORY, TAG + "|run", omem);
			}
			catch (Throwable e) {
				
				e.printStackTrace();
				
				logger.reportError(ErrorCode.GENERAL, TAG + "|run", e);
			}
		}
	}
	
	/**
	 * Clears the pixels and adds the bitmap to the shared pool. When the pool already holds nine,
	 * add throws and the bitmap is recycled instead.
	 */
	public static void recycleBitmap(Bitmap bitmap) {

		if (bitmap != null) {

			try {
				
				bitmap.eraseColor(0);
				
				if (bitmapPool.add(bitmap))
					return;
			}
			catch (IllegalStateException e) {
				
				// pool is full, the bitmap is released below
			}
			
			bitmap.recycle();
		}
	}
	
	public Bitmap obtainBitmap() {
		
		Bitmap bitmap = null;
		
		try {
			// A pooled bitmap keeps the size it was made with, even after setBitmapSize changes
			// the size used for new ones.
			bitmap = (Bitmap) bitmapPool.poll();
			
			if (bitmap == null)
				bitmap = Bitmap.createBitmap(this.bitmapWidth, this.bitmapHeight, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError omem) {
			
			throw omem;
		}
		catch (Throwable e) {
	
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	public void clearAll() {
		
		requestQueue.clear();
	}
	
	public boolean enqueue(RenderRequest request) {

		boolean added = true;
		
		try {
			requestQueue.add(request);
		}
		catch(IllegalStateException e) {
		
			e.printStackTrace();
			added = false;
		}
		
		return added;
	}
}
