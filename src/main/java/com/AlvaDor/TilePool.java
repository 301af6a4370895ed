/*
 * Static pool of Tile objects, filled with 200 on the first obtain; obtain makes a new tile when
 * empty, recycle drops one once 200 are queued, and clear hands pooled tiles' bitmaps back to
 * BitmapPool.
 */
package com.AlvaDor;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

public class TilePool {
	static ArrayBlockingQueue pool = new ArrayBlockingQueue(200);
	static boolean initialized = false;

	public static Tile obtain() {
		if (!initialized) {
			for (int i = 0; i < 200; i++) {
				Tile tile = new Tile();
				pool.offer(tile);
			}
			initialized = true;
		}
		if (pool.size() != 0)
			return (Tile) pool.poll();
		else {
			return new Tile();
		}
	}

	public static void recycle(Tile tile) {
		pool.offer(tile);
	}

	public static void clear() {
		if (pool != null) {
			Iterator it = pool.iterator();
			while (it.hasNext()) {
				Tile tile = (Tile) it.next();
				tile.release();
			}

			pool.clear();
		}
	}
}
