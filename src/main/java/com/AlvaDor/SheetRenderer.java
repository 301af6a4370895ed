package com.AlvaDor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.quaviza.common.AppException;
import com.quaviza.common.ErrorCode;
import com.quaviza.drawing.RenderEngine;
import com.quaviza.drawing.RowMatcher;
import com.quaviza.drawing.SheetController;
import com.quaviza.drawing.SheetFilter;
import com.quaviza.drawing.SheetStatus;
import com.quaviza.graphics.BitmapTarget;
import com.quaviza.render.ParseTask;
import com.quaviza.render.RenderBlock;
import com.quaviza.render.TaskType;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Renders the tiles of SheetView from an open workbook's SheetController. A tile is tileWidth by
 * tileHeight scaled pixels of one sheet at one scale: tile (x, y) covers sheet units from
 * x * tileWidth / scale, y * tileHeight / scale. Tiles render on a RenderThread into Tiles and
 * bitmaps from the pools; the view's PageListener hears each one that is ready.
 */
public class SheetRenderer implements RenderListener {
	/**
	 * The header strips in sheet units, the same as the controller's padding.
	 */
	public static int headerWidth = 40;
	public static int headerHeight = 20;

	private final SheetController controller;
	private final RenderThread renderThread;
	private final BitmapTarget target = new BitmapTarget(new RenderEngine());
	/**
	 * Keys are "sheet_col_row". A tile here is rendering or ready; drawTile draws only ready ones.
	 * Guarded by itself: the render thread and the view's thread both use it.
	 */
	private final HashMap tiles = new HashMap();
	private PageListener listener = null;
	private int tileWidth = 0;
	private int tileHeight = 0;

	public SheetRenderer(SheetController controller) {
		this.controller = controller;
		headerWidth = controller.getPaddingX();
		headerHeight = controller.getPaddingY();
		this.renderThread = new RenderThread(this);
		this.renderThread.start();
	}

	public void setPageListener(PageListener listener) {
		this.listener = listener;
	}

	public boolean isReady() {
		return this.controller.getSheetCount() > 0;
	}

	/**
	 * A new size drops every tile.
	 */
	public void setTileSize(int width, int height) {
		if (width == this.tileWidth && height == this.tileHeight)
			return;
		this.renderThread.cancelAll();
		synchronized (this.tiles) {
			this.tileWidth = width;
			this.tileHeight = height;
			Iterator it = this.tiles.values().iterator();
			while (it.hasNext()) {
				recycle((Tile) it.next());
				it.remove();
			}
		}
	}

	private static String key(int sheet, int col, int row) {
		return sheet + "_" + col + "_" + row;
	}

	private static void recycle(Tile tile) {
		tile.release();
		tile.status = Tile.STATE_EMPTY;
		TilePool.recycle(tile);
	}

	/**
	 * Queues tile (x, y) of the sheet at the scale unless it is already rendering or ready at that
	 * scale; a tile of another scale is replaced. The sheet's parse is queued the first time.
	 */
	public void requestTile(int sheet, float scale, int x, int y) {
		RowMatcher matcher = this.controller.getSheet(sheet);
		if (matcher == null || x < 0 || y < 0 || this.tileWidth <= 0 || this.tileHeight <= 0)
			return;
		SheetFilter data = matcher.getSheet();
		if (data.getState() == SheetStatus.INIT) {
			data.setState(SheetStatus.PARSING);
			this.controller.queueCommand(new ParseTask(data, TaskType.SHEET_DATA));
		}
		synchronized (this.tiles) {
			String key = key(sheet, x, y);
			Tile tile = (Tile) this.tiles.get(key);
			if (tile != null) {
				if (tile.scale == scale)
					return;
				this.tiles.remove(key);
				recycle(tile);
			}
			// A full render queue would drop the item and leave the tile rendering for good; the
			// tile is asked for again at the next draw instead.
			if (this.renderThread.inputQueue.remainingCapacity() == 0)
				return;
			tile = TilePool.obtain();
			tile.sheet = sheet;
			tile.scale = scale;
			tile.col = x;
			tile.row = y;
			tile.left = x * this.tileWidth;
			tile.top = y * this.tileHeight;
			tile.status = Tile.STATE_RENDERING;
			this.tiles.put(key, tile);
			this.renderThread.submit(sheet, scale, tile.left, tile.top, x, y);
		}
	}

	/**
	 * Draws tile (x, y) at the canvas origin when it is ready at this scale; otherwise draws
	 * nothing and asks for it.
	 */
	public void drawTile(Canvas canvas, int sheet, float scale, int x, int y) {
		synchronized (this.tiles) {
			Tile tile = (Tile) this.tiles.get(key(sheet, x, y));
			if (tile != null && tile.scale == scale) {
				if (tile.status == Tile.STATE_READY && tile.bitmap != null)
					canvas.drawBitmap(tile.bitmap, 0, 0, null);
				return;
			}
		}
		requestTile(sheet, scale, x, y);
	}

	/**
	 * Outlines the selected cell over the tiles; left to bottom are the visible sheet units.
	 */
	public void drawCellOverlay(Canvas canvas, int sheet, Float scale, float left, float top, float right,
			float bottom) {
		RowMatcher matcher = this.controller.getSheet(sheet);
		if (matcher != null && matcher.getSheet().getState() == SheetStatus.PARSEDONE)
			matcher.drawSelection(canvas, scale, left, top, right, bottom);
	}

	/**
	 * Paints the column and row headers over the top and left strips.
	 */
	public void drawForeground(Canvas canvas, int sheet, float scale, float left, float top, float right,
			float bottom) {
		RowMatcher matcher = this.controller.getSheet(sheet);
		if (matcher == null)
			return;
		canvas.save();
		canvas.scale(scale, scale);
		if (matcher.getSheet().getState() == SheetStatus.PARSEDONE)
			matcher.drawHeaders(canvas, left, top, right, bottom, headerWidth, headerHeight);
		else
			matcher.drawFallbackHeaders(canvas, left, top, right, bottom, headerWidth, headerHeight);
		canvas.restore();
	}

	/**
	 * Asks for every tile covering the sheet units at the scale. Returns true when all of them
	 * were already ready.
	 */
	public boolean drawRange(int sheet, float scale, float left, float top, float right, float bottom) {
		if (this.tileWidth <= 0 || this.tileHeight <= 0)
			return false;
		boolean ready = true;
		for (int y = (int) (top * scale / this.tileHeight); y <= (int) (bottom * scale / this.tileHeight); y++) {
			for (int x = (int) (left * scale / this.tileWidth); x <= (int) (right * scale / this.tileWidth); x++) {
				synchronized (this.tiles) {
					Tile tile = (Tile) this.tiles.get(key(sheet, x, y));
					ready &= tile != null && tile.scale == scale && tile.status == Tile.STATE_READY;
				}
				requestTile(sheet, scale, x, y);
			}
		}
		return ready;
	}

	/**
	 * Cancels and releases the tiles of other sheets and those outside the inclusive tile range.
	 */
	public void cancelOutside(int sheet, int colMin, int rowMin, int colMax, int rowMax) {
		this.renderThread.cancelOutside(sheet, colMin, rowMin, colMax, rowMax);
		synchronized (this.tiles) {
			Iterator it = this.tiles.values().iterator();
			while (it.hasNext()) {
				Tile tile = (Tile) it.next();
				if (tile.sheet != sheet || tile.col < colMin || tile.col > colMax || tile.row < rowMin
						|| tile.row > rowMax) {
					recycle(tile);
					it.remove();
				}
			}
		}
	}

	/**
	 * Cancels the queued renders. The view shows one sheet, so every queued tile is of it.
	 */
	public void cancelSheet(int sheet) {
		this.renderThread.cancelAll();
	}

	/**
	 * Releases every tile of the sheet, rendering or ready; a render still running is dropped
	 * when it ends.
	 */
	public void clearSheet(int sheet) {
		synchronized (this.tiles) {
			Iterator it = this.tiles.values().iterator();
			while (it.hasNext()) {
				Tile tile = (Tile) it.next();
				if (tile.sheet == sheet) {
					recycle(tile);
					it.remove();
				}
			}
		}
	}

	/**
	 * Stops the render thread and releases every tile.
	 */
	public void close() {
		this.renderThread.stop();
		synchronized (this.tiles) {
			Iterator it = this.tiles.values().iterator();
			while (it.hasNext())
				recycle((Tile) it.next());
			this.tiles.clear();
		}
	}

	private Tile pending(RenderItem item) {
		Tile tile = (Tile) this.tiles.get(key(item.sheet, item.col, item.row));
		return tile != null && tile.status == Tile.STATE_RENDERING && tile.scale == item.scale ? tile : null;
	}

	@Override
	public boolean accept(RenderItem item) {
		synchronized (this.tiles) {
			return pending(item) != null;
		}
	}

	/**
	 * Waits for the sheet's parse, renders the cells and drawings of the tile, and keeps the
	 * bitmap only if the same tile is still wanted.
	 */
	@Override
	public void render(RenderItem item) {
		RowMatcher matcher = this.controller.getSheet(item.sheet);
		if (matcher == null)
			return;
		SheetFilter data = matcher.getSheet();
		try {
			while (data.getState() == SheetStatus.INIT || data.getState() == SheetStatus.PARSING) {
				if (!accept(item))
					return;
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			return;
		}
		if (data.getState() != SheetStatus.PARSEDONE)
			return;
		int width;
		int height;
		synchronized (this.tiles) {
			if (pending(item) == null)
				return;
			width = this.tileWidth;
			height = this.tileHeight;
		}
		Bitmap bitmap = BitmapPool.getBitmap(width, height);
		if (bitmap == null)
			return;
		bitmap.eraseColor(Color.WHITE);
		float scale = item.scale;
		RenderBlock block = new RenderBlock(item.row, item.col, scale, new RectF(item.left / scale,
				item.top / scale, (item.left + width) / scale, (item.top + height) / scale));
		this.target.setBitmap(bitmap);
		data.lockSheet();
		try {
			matcher.renderBlockContent(this.target, block);
			matcher.drawShapes(data.getDrawables(), this.target, block);
		} catch (AppException | RuntimeException e) {
			// A failure drops this tile only; the render thread carries on.
			this.controller.reportError(ErrorCode.RENDER_FAILED, "SheetRenderer|render", e);
			BitmapPool.release(bitmap);
			return;
		} finally {
			data.unlockSheet();
			this.target.setBitmap(null);
		}
		synchronized (this.tiles) {
			Tile tile = pending(item);
			if (tile == null || width != this.tileWidth || height != this.tileHeight) {
				BitmapPool.release(bitmap);
				return;
			}
			tile.bitmap = bitmap;
			tile.status = Tile.STATE_READY;
		}
		PageListener pageListener = this.listener;
		if (pageListener != null)
			pageListener.onPageChanged(item.sheet, scale, item.row, item.col);
	}

	/**
	 * A cancelled item drops its tile, so a later request renders it again.
	 */
	@Override
	public void discard(RenderItem item) {
		synchronized (this.tiles) {
			Tile tile = pending(item);
			if (tile != null) {
				this.tiles.remove(key(item.sheet, item.col, item.row));
				recycle(tile);
			}
		}
	}
}
