/*
 * Reuses ARGB_8888 bitmaps through one static queue of at most eight: prefill seeds four of one
 * size, getBitmap takes a matching one or allocates, release whitens one and returns it, and clear
 * recycles all held.
 */
package com.AlvaDor;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

public class BitmapPool {
	static ArrayBlockingQueue pool = new ArrayBlockingQueue(8);

	public static void prefill(int width, int height) {
		try {
			pool.clear();
			for (int i = 0; i < 4; i++) {
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				pool.offer(bitmap);
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError memoryError) {
		}
	}

	public static Bitmap getBitmap(int width, int height) {
		Bitmap bitmap = null;
		try {
			if (pool.size() != 0) {
				bitmap = (Bitmap) pool.poll();
				// A pooled bitmap of another size is dropped here, not put back, and a fresh one
				// is allocated; on any failure the caller gets null.
				if ((bitmap.getWidth() == width) && (bitmap.getHeight() == height))
					return bitmap;
			} 
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		} catch (Exception e) {
			bitmap = null;
		} catch (OutOfMemoryError memoryError) {
			bitmap = null;
		}
		return bitmap;
	}

	public static void release(Bitmap bitmap) {
		bitmap.eraseColor(Color.WHITE);
		pool.offer(bitmap);
	}

	public static void clear() {
		if (pool != null) {
			Iterator it = pool.iterator();
			while (it.hasNext()) {
				Bitmap bmp = (Bitmap) it.next();
				bmp.recycle();
			}
			pool.clear();
		}
	}
}
