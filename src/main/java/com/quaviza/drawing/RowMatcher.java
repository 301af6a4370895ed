/*
 * Draws a spreadsheet sheet onto an Android canvas in tiles, resolves taps to cells, and sizes the
 * sheet into pages for export. drawSheet runs each frame under renderLock. It starts parsing for a
 * new sheet and draws the headers. For every visible tile it either draws a finished RenderBlock
 * from blockCache or queues one and draws a placeholder grid. Queued blocks come back through
 * renderBlock, which paints cell fills, then the collected borders, then text, then drawables;
 * onBlockRendered stores the block and asks for a redraw. Taps pass from onPointerMove or
 * drawSelection through canHandleTap and resolveTap to handleTap, which updates selectedRow,
 * selectedColumn and selectionRect, while measureExport builds the PageGrid once for renderPage
 * and collectPageInfo to read.
 */
package com.quaviza.drawing;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;

import com.XLSXReader.ThreadUtil;
import com.XLSXReader.XLSXReader;
import com.quaviza.common.AppException;
import com.quaviza.common.ErrorCode;
import com.quaviza.format.cell.ColumnNames;
import com.quaviza.graphics.BitmapTarget;
import com.quaviza.modify.CellModification;
import com.quaviza.render.BitmapBlock;
import com.quaviza.render.PageGrid;
import com.quaviza.render.ParseTask;
import com.quaviza.render.RenderBlock;
import com.quaviza.render.RenderRequest;
import com.quaviza.render.RequestHandler;
import com.quaviza.render.RequestType;
import com.quaviza.render.TapEvent;
import com.quaviza.render.TaskType;
import com.quaviza.xlsx.util.CellUtils;
import com.quaviza.sheet.util.paint.RenderPaints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class RowMatcher implements RequestHandler {
    /**
     * Public. ensureLinePaint only builds it when it is null, so a paint set here before that call
     * is kept. It strokes the placeholder grid inside unfinished tiles and the long grid lines
     * drawn from the headers.
     */
    public Paint linePaint = null;
    /**
     * Set when drawSelection or canHandleTap queues a selection tap. It keeps drawSelection from
     * queuing a new request on every frame, and only recycle clears it.
     */
    private boolean tapPending = false;
    /**
     * -1 means no row is selected. handleTap writes it under renderLock; volatile makes the write
     * visible to threads that read it without the lock.
     */
    public volatile int selectedRow = -1;
    public volatile int selectedColumn = -1;

    /**
     * Visible window in unscaled sheet units, rebuilt by drawSheet on every parsed frame.
     * renderBlock and recycleBlocks pass it to isStaleFor to skip or drop tiles that no longer
     * apply.
     */
    protected RectF visibleRect = new RectF();
    /**
     * Sheet-unit top of the first tile row drawn in the last frame, header height included.
     * Example: first tile row 1, tile height 256, scale 2 and header height 40 give 1 × 128 + 40 =
     * 168.
     */
    protected float rowTop = 0;
    protected float rowBottom = 0;
    /**
     * Scale of the tiles held in blockCache. It starts at 0, so the first parsed frame always
     * empties the cache, as does any later change of zoom.
     */
    protected float scale = 0;
    /**
     * Scroll offsets in screen pixels, not sheet units. They are stored at the start of every
     * drawSheet call and read by scrollToSelection.
     */
    protected volatile float scrollX = 0;
    protected volatile float scrollY = 0;
    /**
     * Set by onPointerMove when the last press fell in the column header strip or the row header
     * strip. Such presses queue no tap.
     */
    boolean inColumnHead = false;
    boolean inRowHead = false;

    SheetController controller = null;
    SheetFilter sheet = null;
    /**
     * Guards blockCache and the selection fields across drawSheet, handleTap, the block callbacks
     * and the cache-clearing methods. It is reentrant, so nested calls on one thread do not block.
     */
    private ReentrantLock renderLock = new ReentrantLock();
    /**
     * Maps the tile key "x_y" to its RenderBlock. A key mapped to null marks a tile that is queued
     * but not yet back: drawCachedBlock treats it as not ready and does not queue it a second
     * time.
     */
    private HashMap blockCache = new HashMap();
    /**
     * Outline of the selected cell or merged area in sheet units. handleTap replaces it with a
     * copy of the event's bounds.
     */
    volatile RectF selectionRect = null;
    /**
     * Page point of the newest tap. canHandleTap and handleTap ignore any event whose point no
     * longer equals it, so only the latest tap takes effect.
     */
    private volatile PointF lastPoint = new PointF();
    /**
     * True while a tap request is queued. onPointerMove ignores input until handleTap or
     * clearTapState sets it back to false.
     */
    private volatile boolean tapBusy = false;
    private Paint selectionPaint = null;
    /**
     * Debug text per cell, keyed "row_col", created on first use by putCellText.
     */
    private HashMap cellTexts = null;
    private Paint borderPaint = null;
    private Paint fillPaint = null;
    private TextPaint textPaint = null;

    private ActionQueue actionQueue = new ActionQueue();
    /**
     * The last search started. search replaces it for a new keyword and reuses it for an empty
     * one; cancelSearch and recycle cancel it.
     */
    private PendingSearch pendingSearch = null;
    public String searchKeyword = null;
    /**
     * Export page layout, built once by measureExport. While it is null, renderPage reports
     * failure and collectPageInfo writes nothing.
     */
    private volatile PageGrid pageGrid = null;
    /**
     * Makes sure the export measuring request is queued only once for a NORMAL sheet. recycle
     * clears it, so measuring is asked for again afterwards.
     */
    private volatile boolean exportRequested = false;
    /**
     * Set once the sheet's anchor start point has been scrolled to, so the first-view scroll
     * happens a single time.
     */
    boolean scrollApplied = false;

    /**
     * Registers this object as the sheet's callback before the paints are built.
     */
    public RowMatcher(SheetController controller, SheetFilter sheet) {
        this.controller = controller;
        this.sheet = sheet;
        sheet.setCallback(this);
        initPaints();
    }

    /**
     * The line and selection paints are kept if they already exist, but textPaint is always
     * replaced. Always returns true.
     */
    public boolean initPaints() {
        ensureLinePaint();
        resetTextPaint();
        if (selectionPaint == null) {
            selectionPaint = new Paint();
            selectionPaint.setAntiAlias(true);
            selectionPaint.setColor(Color.rgb(29, 153, 91));
            selectionPaint.setStyle(Paint.Style.STROKE);
        }
        return true;
    }

    /**
     * Returns borderPaint to a hairline stroke (width 0) with no dash effect and the grid colour.
     * Every border side calls it before applyTo, so each side starts from the same settings and
     * cell outlines drawn afterwards get the plain grid line.
     */
    private void resetBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
        }
        borderPaint.setStrokeWidth(0f);
        borderPaint.setPathEffect(null);
        borderPaint.setColor(Color.rgb(204, 204, 204));
    }

    /**
     * A fresh paint each time, because createStyledText applies each cell's font to textPaint.
     * drawCellText calls this for every cell so one cell's font cannot carry into the next.
     */
    private void resetTextPaint() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(16f);
    }

    /**
     * Builds the fill paint on first use and then only changes its colour.
     */
    private void setFillColor(int color) {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
        }
        fillPaint.setColor(color);
    }

    /**
     * Called while rendering in debug mode and read back by handleTap. The "_" separator keeps
     * keys distinct: row 1, column 12 gives "1_12", while row 11, column 2 gives "11_2".
     */
    public void putCellText(int row, int col, String text) {
        if (cellTexts == null) {
            cellTexts = new HashMap();
        }
        String key = row + "_" + col;
        cellTexts.put(key, text);
    }

    /**
     * Returns "" rather than null for a cell with no stored text.
     */
    private String getCellText(int row, int col) {
        String key = row + "_" + col;
        if (cellTexts != null && cellTexts.containsKey(key)) {
            return (String) cellTexts.get(key);
        }
        return "";
    }

    private void ensureLinePaint() {
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(0f);
            linePaint.setPathEffect(null);
            linePaint.setColor(Color.rgb(204, 204, 204));
        }
    }

    public SheetFilter getSheet() {
        return sheet;
    }

    /**
     * Closes the sheet and drops the border, fill and text paints. The line and selection paints
     * stay.
     */
    public void close() {
        sheet.close();
        borderPaint = null;
        fillPaint = null;
        textPaint = null;
    }

    /**
     * Under renderLock, cancels any running search and clears the tap and export flags, so a fresh
     * selection request and export measuring can be queued later. It then recycles the sheet and
     * every cached tile. Exceptions are printed, not thrown, and the lock is released in finally.
     */
    public void recycle() {
        try {
            renderLock.lock();
            if (pendingSearch != null) {
                pendingSearch.cancel();
            }
            tapBusy = false;
            tapPending = false;
            exportRequested = false;
            sheet.recycle();
            recycleBlocks(true);
            // Asks the VM for a collection once the tiles have been recycled.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            renderLock.unlock();
        }
    }

    public void reload() {
        if (sheet != null) {
            sheet.clear();
        }
    }

    /**
     * Draws one frame. Scroll values are screen pixels; dividing by scale gives the sheet-unit
     * window. Until parsing is done only fallback headers are drawn. After that the order is
     * background, headers, then tiles clipped below and right of the headers, then the selection.
     */
    public void drawSheet(Canvas canvas, float scale, float scrollX, float scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;

        try {
            renderLock.lock();
            // Example: scrollX 300 at scale 1.5 gives left 200. A 900-pixel view gives width 600,
            // so right is 800 minus the row header width.
            float left = scrollX / scale;
            float top = scrollY / scale;
            float width = controller.getViewWidth() / scale;
            float height = controller.getViewHeight() / scale;
            float right = left + width - controller.getPaddingX();
            float bottom = top + height - controller.getPaddingY();
            // The state moves to PARSING before the task is queued, so frames drawn while parsing
            // see PARSING and do not queue a second parse.
            if (sheet.getState() == SheetStatus.INIT) {
                sheet.setState(SheetStatus.PARSING);
                ParseTask task = new ParseTask(sheet, TaskType.SHEET_DATA);
                controller.queueCommand(task);
            }
            // Anything short of PARSEDONE draws default-size headers and returns before any tile
            // is touched.
            if (sheet.getState() != SheetStatus.PARSEDONE) {
                canvas.save();
                canvas.scale(scale, scale);
                drawFallbackHeaders(canvas, left, top, right, bottom, controller.getPaddingX(), controller.getPaddingY());
                canvas.restore();
                return;
            }
            // A new scale makes every cached tile the wrong size, so the whole cache is dropped
            // and tiles are queued again at the new scale.
            if (Float.compare(this.scale, scale) != 0) {
                this.scale = scale;
                blockCache.clear();
            }
            controller.refresh();
            drawBackground(canvas, scale, left - controller.getPaddingX(), top - controller.getPaddingY(), right, bottom);
            canvas.save();
            canvas.scale(scale, scale);
            drawHeaders(canvas, left, top, right, bottom, controller.getPaddingX(), controller.getPaddingY());
            canvas.restore();

            canvas.save();
            // Header sizes are sheet units, so they are scaled to screen pixels for the clip. The
            // clip keeps tiles from drawing over the headers.
            RectF clipRect = new RectF(controller.getPaddingX() * scale, controller.getPaddingY() * scale,
                    controller.getViewWidth(), controller.getViewHeight());
            // The window covers the full view, header area included.
            visibleRect.set(left, top, width + left, height + top);
            canvas.clipRect(clipRect);
            // A tile is getTileHeight() pixels high and getTileWidth() pixels wide. Example:
            // scrollY 500, tile height 256, view height 1000, header height 40 and scale 1. The
            // first tile row is 500/256 = 1, and the last is (1000 + 500 − 40)/256 = 5.
            int firstBlockRow = (int) (scrollY / controller.getTileHeight());
            int lastBlockRow = (int) ((controller.getViewHeight() + scrollY - controller.getPaddingY() * scale) / controller.getTileHeight());
            // Columns follow the same rule as rows. scrollX 0, tile width 256, view width 720,
            // header width 60 and scale 1 give tile columns 0 through (720 − 60)/256 = 2.
            int firstBlockColumn = (int) (scrollX / controller.getTileWidth());
            int lastBlockColumn = (int) ((controller.getViewWidth() + scrollX - controller.getPaddingX() * scale) / controller.getTileWidth());
            // rowTop and rowBottom span from the top of the first tile row to the bottom of the
            // last, converted to sheet units.
            rowTop = firstBlockRow * (controller.getTileHeight() / scale) + controller.getPaddingY();
            rowBottom = (lastBlockRow + 1) * (controller.getTileHeight() / scale) + controller.getPaddingY();

            for (int y = firstBlockRow; y <= lastBlockRow; ++y) {
                // Screen y of this tile row. Tile row 3 at height 256 with scrollY 500, header 40
                // and scale 1 lands at 768 − 460 = 308, below the header strip.
                float offsetY = controller.getTileHeight() * y - (scrollY - controller.getPaddingY() * scale);

                for (int x = firstBlockColumn; x <= lastBlockColumn; ++x) {
                    canvas.save();
                    float offsetX = controller.getTileWidth() * x - (scrollX - controller.getPaddingX() * scale);
                    canvas.translate(offsetX, offsetY);
                    // A false result means the tile is not ready and has been queued, or queuing
                    // failed and will be retried on the next frame.
                    if (!this.drawCachedBlock(canvas, scale, x, y, left, top)) {
                        // 分块尚未渲染完成时先画默认网格线
                        int rows = (int) Math.ceil(controller.getTileHeight() / (Defaults.DEFAULT_ROW_HEIGHT * scale));
                        int cols = (int) Math.ceil(controller.getTileWidth() / (Defaults.DEFAULT_COLUMN_WIDTH * scale));

                        for (int i = 0; i <= rows; ++i) {
                            // Lines start at (i + 1) times the height, so the first one sits at
                            // the bottom of the first row rather than on the tile's top edge.
                            float lineY = (i + 1) * Defaults.DEFAULT_ROW_HEIGHT * scale;
                            canvas.drawLine(0.0F, lineY, controller.getTileWidth(), lineY, linePaint);
                        }

                        for (int i = 0; i <= cols; ++i) {
                            float lineX = (i + 1) * Defaults.DEFAULT_COLUMN_WIDTH * scale;
                            canvas.drawLine(lineX, 0.0F, lineX, controller.getTileHeight(), linePaint);
                        }
                    } else {
                        // The first ready tile triggers the one-time scroll to the sheet's anchor
                        // point.
                        if (!scrollApplied) {
                            this.applyInitialScroll();
                        }

                        // NORMAL sheets queue one export measuring request, guarded by
                        // exportRequested. HUGE sheets skip measuring and report Integer.MAX_VALUE
                        // as the page count on every frame that has a ready tile.
                        if (SheetType.NORMAL == sheet.getSheetType()) {
                            if (!exportRequested) {
                                exportRequested = true;
                                RenderRequest request = new RenderRequest(this, RequestType.MEASURE_EXPORT_PAGES);
                                controller.queueAction(request);
                            }
                        } else if (SheetType.HUGE == sheet.getSheetType()) {
                            controller.reportPageCount(Integer.MAX_VALUE);
                        }
                    }

                    canvas.restore();
                }
            }

            // Drawn inside the tile clip, so the selection outline never covers the headers.
            this.drawSelection(canvas, scale, left, top, right, bottom);
            canvas.restore();
        } finally {
            renderLock.unlock();
        }
    }

    /**
     * scrollApplied is set only when an anchor point exists, so a null point is tried again on
     * later frames. A point at 0,0 counts as done without dragging. The point is scaled by the
     * cached tile scale to get pixels.
     */
    private void applyInitialScroll() {
        Point point = sheet.getAnchorStartPoint();
        if (point != null) {
            this.scrollApplied = true;
            if (!point.equals(0, 0)) {
                controller.handleDrag(point.x * this.scale, point.y * this.scale);
            }
        }
    }

    /**
     * Drags by the pixel distance from the current scroll to the selection's top-left corner.
     * Example: selection left 400 at scale 2 with scrollX 300 gives dx 500.
     */
    public void scrollToSelection() {
        if (selectionRect != null) {
            int dx = (int) (selectionRect.left * this.scale - this.scrollX);
            int dy = (int) (selectionRect.top * this.scale - this.scrollY);
            controller.handleDrag(dx, dy);
        }
    }

    /**
     * Works in sheet units on a canvas the caller has already scaled. Column headers move only
     * along x and row headers only along y, so they stay pinned to the top and left edges; the
     * corner cell is drawn last so it covers where the two strips meet. Errors are reported
     * through the controller, not thrown.
     */
    public void drawHeaders(Canvas canvas, float left, float top, float right, float bottom, int headerWidth, int headerHeight) {
        try {
            ArrayList columns = sheet.getColumnsInRange(left, right);
            RectF rect = RenderPaints.getTempRect();
            for (Object item : columns) {
                RangeEntry column = (RangeEntry) item;
                // Null and hidden columns leave no header cell.
                if (column != null && !column.hidden) {
                    canvas.save();
                    canvas.translate(column.left + controller.getPaddingX() - left, 0.0F);
                    rect.set(0.0F, 0.0F, column.step, headerHeight);
                    canvas.drawRect(rect, RenderPaints.getHeaderBackgroundPaint());
                    canvas.drawRect(rect, RenderPaints.getHeaderLinePaint());
                    // The selected column's letters use the highlighted header text paint.
                    if (column.getIndex() == selectedColumn) {
                        this.drawCenteredText(canvas, rect, ColumnNames.toLetters(column.getIndex()), RenderPaints.getHeaderTextPaint(true));
                    } else {
                        this.drawCenteredText(canvas, rect, ColumnNames.toLetters(column.getIndex()), RenderPaints.getHeaderTextPaint(false));
                    }
                    canvas.restore();
                }
            }

            // When the sheet gives no rows for the range, default-height rows numbered from 1 are
            // drawn instead. Example: top 45 with default height 20 starts at row ceil(2.25) = 3,
            // whose top at 40 sits 5 units above the window edge.
            ArrayList rows = sheet.getRowsIn(top, bottom, true);
            if (rows == null) {
                int firstRow = (int) Math.ceil(top / Defaults.DEFAULT_ROW_HEIGHT);
                int lastRow = (int) Math.ceil(bottom / Defaults.DEFAULT_ROW_HEIGHT);

                for (int rowNumber = firstRow; rowNumber <= lastRow; ++rowNumber) {
                    float rowY = (rowNumber - 1) * Defaults.DEFAULT_ROW_HEIGHT;
                    canvas.save();
                    canvas.translate(0.0F, rowY + controller.getPaddingY() - top);
                    rect.set(0.0F, 0.0F, headerWidth, Defaults.DEFAULT_ROW_HEIGHT);
                    canvas.drawRect(rect, RenderPaints.getHeaderBackgroundPaint());
                    canvas.drawRect(rect, RenderPaints.getHeaderLinePaint());
                    // Also draws the row's bottom grid line across the cell area, out to the
                    // window's right edge.
                    canvas.drawLine(headerWidth, Defaults.DEFAULT_ROW_HEIGHT, headerWidth + right, Defaults.DEFAULT_ROW_HEIGHT, linePaint);
                    this.drawCenteredText(canvas, rect, String.valueOf(rowNumber), RenderPaints.getHeaderTextPaint(false));
                    canvas.restore();
                }
            } else {
                for (Object item : rows) {
                    RowCache row = (RowCache) item;
                    if (row != null) {
                        canvas.save();
                        canvas.translate(0.0F, row.top + controller.getPaddingY() - top);
                        rect.set(0.0F, 0.0F, headerWidth, row.height);
                        canvas.drawRect(rect, RenderPaints.getHeaderBackgroundPaint());
                        canvas.drawRect(rect, RenderPaints.getHeaderLinePaint());
                        // The selected row's number uses the highlighted header text paint.
                        if (row.index == selectedRow) {
                            this.drawCenteredText(canvas, rect, String.valueOf(row.index), RenderPaints.getHeaderTextPaint(true));
                        } else {
                            this.drawCenteredText(canvas, rect, String.valueOf(row.index), RenderPaints.getHeaderTextPaint(false));
                        }
                        canvas.restore();
                    }
                }
            }

            rect.set(0.0F, 0.0F, headerWidth, headerHeight);
            canvas.drawRect(rect, RenderPaints.getHeaderBackgroundPaint());
            canvas.drawRect(rect, RenderPaints.getHeaderLinePaint());
            String prefix;
            // Encrypted files get the "e-" prefix on the corner label.
            if (controller.mController.isEncrypted()) {
                prefix = "e-";
            } else {
                prefix = "";
            }

            String cornerText;
            // controller.mType picks the corner label. -1 gets no prefix, and any other unlisted
            // value gets a fixed string.
            if (1 == controller.mType) {
                cornerText = prefix + "xls";
            } else if (2 == controller.mType) {
                cornerText = prefix + "xlsx";
            } else if (-1 == controller.mType) {
                cornerText = "text";
            } else {
                cornerText = "6.5.1";
            }

            SheetType renderMode = sheet.getSheetType();
            Paint cornerPaint = RenderPaints.getCornerTextPaint();
            // HUGE sheets draw the corner label in a different colour.
            if (renderMode == SheetType.HUGE) {
                cornerPaint.setColor(Color.argb(240, 135, 206, 237));
            }

            this.drawCenteredText(canvas, rect, cornerText, cornerPaint);
        } catch (Exception e) {
            e.printStackTrace();
            controller.reportError(ErrorCode.RENDER_FAILED, "SheetRender|drawColRowHead", e);
        }
    }

    /**
     * Queues at most one selection tap until tapPending is cleared, then strokes the current
     * selection. Always returns true.
     */
    public boolean drawSelection(Canvas canvas, float scale, float left, float top, float right, float bottom) {
        if (selectionRect != null || -1 != selectedColumn || -1 != selectedRow) {
            if (!tapPending) {
                // Resolved again at the selection's corner, as a tap there, so the host hears its text.
                if (selectionRect != null) {
                    // The + 1 puts the point just inside the cell past the headers, so
                    // resolveTap's check for positive coordinates passes even for a cell at the
                    // sheet's origin.
                    lastPoint.set(selectionRect.left + controller.getPaddingX() + 1,
                            selectionRect.top + controller.getPaddingY() + 1);
                }
                TapEvent event = new TapEvent(lastPoint, 4);
                event.column = selectedColumn;
                event.row = selectedRow;
                event.bounds = selectionRect;
                tapPending = true;
                controller.queueAction(new RenderRequest(this, event));
            }
        } else if (!tapPending) {
            // 尚无选区时请求初始选中单元格
            // Only once: frames drawn while the request is queued would each queue another.
            tapBusy = true;
            tapPending = true;
            TapEvent event = new TapEvent(4);
            RenderRequest request = new RenderRequest(this, event);
            controller.queueAction(request);
        }

        if (selectionRect != null) {
            canvas.save();
            canvas.scale(scale, scale);
            // Moves the origin so sheet coordinates land beside the headers, in the same mapping
            // drawHeaders uses.
            canvas.translate(controller.getPaddingX() - left, controller.getPaddingY() - top);
            selectionPaint.setStyle(Paint.Style.STROKE);
            // 6 / scale keeps the outline 6 screen pixels wide at any zoom; at scale 2 it is 3
            // sheet units.
            selectionPaint.setStrokeWidth(6f / scale);
            canvas.drawRect(selectionRect, selectionPaint);
            canvas.restore();
        }

        return true;
    }

    /**
     * Used before parsing finishes: draws default-size headers with grid lines reaching across the
     * cell area, and "..." in the corner. Column numbers start at 1. Example: scrollX 250 with a
     * default width of 100 gives first column int(2.5 + 1) = 3, which starts at 200 and so
     * contains 250.
     */
    public void drawFallbackHeaders(Canvas canvas, float scrollX, float scrollY, float clipRight,
                                    float clipBottom, int headerWidth, int headerHeight) {
        try {
            int firstColumn = (int) (scrollX / Defaults.DEFAULT_COLUMN_WIDTH + 1);
            int lastColumn = (int) (clipRight / Defaults.DEFAULT_COLUMN_WIDTH + 1);
            int firstRow = (int) Math.ceil(scrollY / Defaults.DEFAULT_ROW_HEIGHT);
            int lastRow = (int) Math.ceil(clipBottom / Defaults.DEFAULT_ROW_HEIGHT);
            RectF rect = RenderPaints.getTempRect();

            int index;
            for (index = firstColumn; index <= lastColumn; ++index) {
                canvas.save();
                canvas.translate((index - 1) * Defaults.DEFAULT_COLUMN_WIDTH +
                        controller.getPaddingX() - scrollX, 0);
                rect.set(0, 0, Defaults.DEFAULT_COLUMN_WIDTH, headerHeight);
                canvas.drawRect(rect, RenderPaints.getHeaderBackgroundPaint());
                canvas.drawRect(rect, RenderPaints.getHeaderLinePaint());
                // A vertical grid line runs down from the bottom of each column header along its
                // right edge.
                canvas.drawLine(Defaults.DEFAULT_COLUMN_WIDTH, headerHeight,
                        Defaults.DEFAULT_COLUMN_WIDTH,
                        headerHeight + clipBottom, linePaint);
                drawCenteredText(canvas, rect, ColumnNames.toLetters(index), RenderPaints.getHeaderTextPaint(false));
                canvas.restore();
            }

            for (index = firstRow; index <= lastRow; ++index) {
                float rowY = (index - 1) * Defaults.DEFAULT_ROW_HEIGHT;
                canvas.save();
                canvas.translate(0, rowY + controller.getPaddingY() - scrollY);
                rect.set(0, 0, headerWidth, Defaults.DEFAULT_ROW_HEIGHT);
                canvas.drawRect(rect, RenderPaints.getHeaderBackgroundPaint());
                canvas.drawRect(rect, RenderPaints.getHeaderLinePaint());
                // A horizontal grid line runs from the row header's bottom edge out across the
                // cell area.
                canvas.drawLine(headerWidth, Defaults.DEFAULT_ROW_HEIGHT,
                        headerWidth + clipRight,
                        Defaults.DEFAULT_ROW_HEIGHT, linePaint);
                drawCenteredText(canvas, rect, String.valueOf(index), RenderPaints.getHeaderTextPaint(false));
                canvas.restore();
            }

            rect.set(0, 0, headerWidth, headerHeight);
            canvas.drawRect(rect, RenderPaints.getHeaderBackgroundPaint());
            canvas.drawRect(rect, RenderPaints.getHeaderLinePaint());
            drawCenteredText(canvas, rect, "...", RenderPaints.getCornerTextPaint());
        } catch (Exception error) {
            error.printStackTrace();
            controller.reportError(ErrorCode.RENDER_FAILED, "SheetRender|drawHead", error);
        }
    }

    /**
     * Centres text in rect. The clip is not undone here; each caller's own restore removes it.
     * Example: rect height 40, ascent −15, descent 5 give a text height of 20 and a baseline at 10
     * + 15 = 25, so the glyphs span 10 to 30.
     */
    public void drawCenteredText(Canvas canvas, RectF rect, String text, Paint paint) {
        canvas.clipRect(rect);
        float textWidth = paint.measureText(text);
        float textHeight = paint.descent() - paint.ascent();
        canvas.drawText(text, (rect.width() - textWidth) / 2, (rect.height() - textHeight) / 2 - paint.ascent(), paint);
    }

    /**
     * Tiles the sheet's background bitmap over the window. The scroll remainder shifts where the
     * pattern starts. Example: tile width 100, scrollX 250, clipRight 850 give shift 50 and
     * ceil(650/100) = 7 copies, running from −50 to 650.
     */
    public void drawBackground(Canvas canvas, float scale, float scrollX, float scrollY,
                               float clipRight, float clipBottom) {
        Bitmap background = sheet.getBackground();
        if (background != null) {
            int tileWidth = background.getWidth();
            int tileHeight = background.getHeight();
            canvas.save();
            canvas.scale(scale, scale);
            int shiftX = (int) (scrollX % tileWidth);
            int shiftY = (int) (scrollY % tileHeight);
            int horizontalCount = (int) Math.ceil((clipRight - scrollX + shiftX) / tileWidth);
            int verticalCount = (int) Math.ceil((clipBottom - scrollY + shiftY) / tileHeight);

            for (int ix = 0; ix < horizontalCount; ++ix) {
                int tileX = tileWidth * ix - shiftX;

                for (int iy = 0; iy < verticalCount; ++iy) {
                    canvas.drawBitmap(background, tileX, tileHeight * iy - shiftY, null);
                }
            }

            canvas.restore();
        }
    }

    @TargetApi(19)
    private boolean drawCachedBlock(Canvas canvas, float scale, int x, int y, float left, float top) {
        // The key must match block.getKey(), which onBlockRendered and cancelBlock use on the same
        // map. Otherwise a finished tile would never replace its null placeholder.
        String key = blockKey(x, y);
        if (!blockCache.containsKey(key)) {
            // Tile bounds in sheet units. Example: tile width 256 at scale 2 makes tile column 3
            // span 384 to 512.
            RectF rect = new RectF(controller.getTileWidth() / this.scale * x, controller.getTileHeight() / this.scale * y,
                    controller.getTileWidth() / this.scale * (x + 1), controller.getTileHeight() / this.scale * (y + 1));
            RenderBlock block = new RenderBlock(x, y, scale, rect);
            // 先占位，避免重复提交同一分块
            blockCache.put(key, null);
            RenderRequest request = new RenderRequest(this, block);
            // If the controller refuses the request, the placeholder is removed so the next frame
            // queues the tile again.
            if (!controller.queueAction(request)) {
                blockCache.remove(key);
            }

            return false;
        } else {
            RenderBlock cache = (RenderBlock) blockCache.get(key);
            if (cache != null && cache.isReady()) {
                // In debug mode a ready tile shows its key, bounds and the sheet state instead of
                // its content.
                if (XLSXReader.debugMode) {
                    cache.drawLabel(canvas, key + "(" + cache.bounds + ")\n" + this.sheet.getState().toString());
                } else {
                    cache.draw(canvas);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Paints one block's cells in three passes. First it draws fills while collecting borders
     * keyed by cell rect, then all borders so neighbouring fills cannot cover them, then text for
     * the columns collected per row. Returns 1 when drawn and 0 when the block has no rows or
     * columns; renderBlock adds this to drawShapes' result.
     */
    public int renderBlockContent(Canvas canvas, RenderBlock block) throws AppException {
        ArrayList rows = sheet.getRowsIn(block.getTop(), block.getBottom(), false);
        if (rows == null) {
            return 0;
        } else {
            TreeMap columnMap = sheet.getColumnMap(block.getLeft(), block.getRight());
            if (columnMap != null && !columnMap.isEmpty()) {
                // columnMap is a TreeMap, so firstKey and lastKey are the lowest and highest
                // column indexes in the block.
                int startColumn = (Integer) columnMap.firstKey();
                int endColumn = (Integer) columnMap.lastKey();
                sheet.clearCellLayer();
                canvas.save();
                // Scaling and then translating by the block's corner lets cells be drawn in sheet
                // coordinates. Example: block left 512 at scale 2 puts sheet x 520 at pixel 16.
                canvas.scale(block.getScale(), block.getScale());
                canvas.translate(-block.getLeft(), -block.getTop());
                // Export pages start on a white background. They are clipped
                // to their bounds grown by one unit on each side, which keeps lines lying on the
                // edge.
                if (block instanceof BitmapBlock) {
                    canvas.drawColor(Color.WHITE);
                    canvas.clipRect(block.bounds.left - 1.0F, block.bounds.top - 1.0F,
                            1.0F + block.bounds.right, 1.0F + block.bounds.bottom, Region.Op.INTERSECT);
                }
                HashMap borders = new HashMap();
                HashMap cachedColumnIndexs = new HashMap();
                System.currentTimeMillis();
                Iterator iterator = rows.iterator();
                int columnStyle = -1;
                int rowStyle = -1;
                while (iterator.hasNext()) {
                    ThreadUtil.checkpoint();
                    RowCache row = (RowCache) iterator.next();
                    if (row != null) {
                        // Loads cells up to at least column 10, even for blocks that end earlier.
                        row.ensureLoaded(startColumn, endColumn < 10 ? 10 : endColumn);
                        if (!TextUtils.isEmpty(row.label)) {
                            try {
                                // A numeric row label is the style index for the whole row. An
                                // empty label sets -1, meaning no row style.
                                rowStyle = Integer.valueOf(row.label);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            rowStyle = -1;
                        }

                        // The set of columns returned here is what the text pass draws for this
                        // row.
                        Set cachedColumnIndex = row.collectMerged(startColumn, endColumn);

                        for (int columnIndex = startColumn; columnIndex <= endColumn; ++columnIndex) {
                            ThreadUtil.checkpoint();
                            RangeEntry columnEntry = (RangeEntry) columnMap.get(columnIndex);
                            if (columnEntry != null) {
                                if (!TextUtils.isEmpty(columnEntry.label)) {
                                    try {
                                        columnStyle = Integer.valueOf(columnEntry.label);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    columnStyle = -1;
                                }

                                RectF cellRect = null;
                                SpanRange span = null;
                                // In a row with merge starts each column is checked for a span. A
                                // span whose anchor column is hidden is skipped entirely.
                                if (row.isMergeStart()) {
                                    span = sheet.getSpan(row.index, columnIndex);
                                    if (span != null) {
                                        if (isColumnHidden(span.anchorColumn)) {
                                            continue;
                                        }

                                        // The rect covers the whole merged area. The span's start
                                        // row set replaces cachedColumnIndex and stays in place
                                        // for the rest of this row's columns.
                                        cellRect = span.toRect(sheet, true);
                                        RowCache spanRow = sheet.getRowCache(span.startRow);
                                        spanRow.ensureLoaded(startColumn, endColumn < 10 ? 10 : endColumn);
                                        cachedColumnIndex = spanRow.collectMerged(startColumn, endColumn);
                                        if (cachedColumnIndex != null && !cachedColumnIndex.isEmpty()) {
                                            cachedColumnIndexs.put(span.startRow, cachedColumnIndex);
                                        }
                                    }
                                }

                                RowEntry rowEntry;
                                if (span != null) {
                                    rowEntry = getEntry(span.startRow, span.startColumn);
                                } else {
                                    // Plain cells use the column's edges and the row's top and
                                    // bottom.
                                    cellRect = new RectF(columnEntry.left, row.top, columnEntry.right, row.bottom);
                                    if (cachedColumnIndex != null && !cachedColumnIndex.isEmpty()) {
                                        cachedColumnIndexs.put(row.index, cachedColumnIndex);
                                    }

                                    rowEntry = row.getEntry(columnIndex);
                                }

                                // 行样式优先于列样式
                                int styleIndex;
                                if (-1 != rowStyle) {
                                    styleIndex = rowStyle;
                                } else {
                                    styleIndex = columnStyle;
                                }

                                CellFormat inheritedFormat;
                                // -1 means neither the row nor the column gives a style.
                                if (-1 == styleIndex) {
                                    inheritedFormat = null;
                                } else {
                                    inheritedFormat = sheet.getStyleAt(styleIndex);
                                }

                                // A cell without its own style gets the inherited index written
                                // into it, so drawCellText, which reads getStyleIndex, formats it
                                // the same way.
                                if (rowEntry != null && -1 == rowEntry.getStyleIndex()) {
                                    rowEntry.setStyleIndex(styleIndex);
                                }

                                // Thumbnail blocks skip the grid outline around plain cells. Other
                                // blocks outline every cell that has no border set.
                                if (block.isThumbnail()) {
                                    drawCellBackground(canvas, cellRect, inheritedFormat, rowEntry, span, borders);
                                } else {
                                    drawCellBackgroundDefault(canvas, cellRect, inheritedFormat, rowEntry, span, borders);
                                }

                                // Debug mode stores each cell's value, type, style and format
                                // details for handleTap to show.
                                if (XLSXReader.debugMode) {
                                    StringBuilder debugText = new StringBuilder();
                                    if (rowEntry != null) {
                                        debugText.append("[" + row.index + "," + columnIndex + "]\n");
                                        debugText.append("[value] " + rowEntry.getValue() + "\n");
                                        debugText.append("[type] " + CellUtils.getTypeName(rowEntry.getType()) + "\n");
                                        debugText.append("[style]" + rowEntry.getStyleIndex() + "\n");
                                        // Type 2 values are also shown parsed as a double.
                                        if (rowEntry.getType() == 2) {
                                            debugText.append("[double value]" + Double.parseDouble(rowEntry.getValue()) + "\n");
                                        }

                                        CellFormat debugFormat = sheet.getStyleAt(rowEntry.getStyleIndex());
                                        if (debugFormat != null) {
                                            debugText.append("[xf NumFmtId]" + debugFormat.numFmtId + "\n");
                                            debugText.append("[xf numFmt]" + debugFormat.numFmt + "\n");
                                            if (rowEntry.getType() == 2) {
                                                String fmt = debugFormat.numFmt;
                                                if (fmt != null) {
                                                    fmt = sheet.getStyles().translateFormat(fmt);
                                                }

                                                debugText.append("[fmt]" + fmt + "\n");
                                            }
                                        }
                                    }

                                    putCellText(row.index, columnIndex, debugText.toString());
                                }
                            }
                        }
                    }
                }

                System.currentTimeMillis();
                // Borders are drawn once, after all fills in the block, so no fill covers them.
                if (!borders.isEmpty()) {
                    // Thumbnails use the checking border drawer; other blocks draw all four sides
                    // of every set.
                    if (block.isThumbnail()) {
                        drawStyledBorders(canvas, borders);
                    } else {
                        drawBorders(canvas, borders);
                    }

                    borders.clear();
                }

                // 文本在边框之后绘制，合并或溢出的单元格按行收集
                for (Object item : cachedColumnIndexs.entrySet()) {
                    ThreadUtil.checkpoint();
                    Map.Entry mergedEntry = (Map.Entry) item;
                    int rowIndex = (Integer) mergedEntry.getKey();
                    RowCache mergedRow = sheet.getRowCache(rowIndex);
                    for (Object columnItem : (Set) mergedEntry.getValue()) {
                        int columnIndex = (Integer) columnItem;
                        RangeEntry columnEntry = sheet.getColumnEntry(columnIndex);
                        if (columnEntry != null) {
                            RowEntry entry = null;
                            RectF spanRect = null;
                            // A span uses its full rect and its start cell's entry. A hidden
                            // column without a span draws no text.
                            SpanRange span = sheet.getSpan(rowIndex, columnIndex);
                            if (span != null) {
                                spanRect = span.toRect(sheet, false);
                                entry = getEntry(span.startRow, span.startColumn);
                            } else if (columnEntry.hidden) {
                                continue;
                            }

                            RectF textRect;
                            if (spanRect != null) {
                                textRect = spanRect;
                            } else {
                                textRect = new RectF(columnEntry.left, mergedRow.top, columnEntry.right, mergedRow.bottom);
                                entry = mergedRow.getEntry(columnIndex);
                            }

                            if (entry != null) {
                                // The last argument is true for merged areas, which keeps
                                // drawCellText from widening the text into neighbouring columns.
                                drawCellText(canvas, startColumn, endColumn, textRect, entry, spanRect != null);
                            }
                        }
                    }
                }

                canvas.restore();
                return 1;
            } else {
                // An empty or missing column map is reported as a status with the block's
                // horizontal range, and nothing is drawn.
                controller.reportStatus(ErrorCode.BLOCK_RENDER_FAILED, "renderBlockContent getColMapByPos failed, left:" + block.getLeft() + " right:" + block.getRight());
                return 0;
            }
        }
    }

    /**
     * Returns the right edge, in sheet units, that the row's text reaches; measureExport uses it
     * to count column pages. It returns 0 when findEntry gives no value, no column or no text.
     * Wrapped text ends at the cell's right edge. Unwrapped text ends at column left plus text
     * width, moved right by the free space when centred or right-aligned and the cell is wider
     * than the text.
     */
    private float measureCellWidth(RowCache row) throws AppException {
        float result = 0f;
        RowEntry cellEntry = row.findEntry(sheet);
        if (cellEntry != null && cellEntry.getValue() != null) {
            RangeEntry rangeEntry = sheet.getColumnEntry(cellEntry.getColumnIndex());
            if (rangeEntry == null) {
                return result;
            }
            CellFormat format = sheet.getStyleAt(cellEntry.getStyleIndex());
            // buildCellText applies the cell's font to textPaint, so the measurement below uses
            // that font.
            SpannableStringBuilder builder = buildCellText(cellEntry, format);
            if (builder == null) {
                return result;
            }
            RectF rect = new RectF(rangeEntry.left, row.top, rangeEntry.right, row.bottom);
            SpanRange range = sheet.getSpan(cellEntry.getRowIndex(), cellEntry.getColumnIndex());
            if (range != null) {
                rect = range.toRect(sheet, false);
                // For a merged cell the rect and the entry come from the span's start cell, but
                // the format stays the one found above.
                cellEntry = getEntry(range.startRow, range.startColumn);
            }
            boolean wrapped = false;
            if (format != null) {
                wrapped = format.isWrapped();
            }
            int type = cellEntry.getType();
            // Type 7 takes its alignment from the subtype.
            if (7 == type) {
                type = cellEntry.getSubType();
            }
            // 数字格式 49 为文本格式
            if (format != null && format.numFmtId == 49) {
                type = 0;
            }
            Layout.Alignment alignment;
            if (format != null) {
                alignment = format.toAlignment(type);
            } else {
                alignment = CellUtils.getAlignment(type);
            }
            if (wrapped) {
                result = rect.right;
            } else {
                float width = textPaint.measureText(builder.toString());
                if (alignment == Layout.Alignment.ALIGN_NORMAL) {
                    result = rangeEntry.left + width;
                } else if (alignment == Layout.Alignment.ALIGN_CENTER) {
                    if (Float.compare(rect.width(), width) > 0) {
                        // Centred example: column left 100, rect width 80 and text width 50 give
                        // 50 + 100 + 15 = 165. Right-aligned text in that cell gives 180.
                        result = width + (rangeEntry.left + (rect.width() - width) / 2);
                    } else {
                        result = rangeEntry.left + width;
                    }
                } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                    if (Float.compare(rect.width(), width) > 0) {
                        result = width + (rangeEntry.left + (rect.width() - width));
                    } else {
                        result = rangeEntry.left + width;
                    }
                } else {
                    result = rangeEntry.left + width;
                }
            }
        }
        return result;
    }

    /**
     * Lays out and draws one cell's text. contentRect is the cell inset by padding. overflowRect
     * may be widened for unwrapped, non-merged text. The clip is the justified-merge rect when
     * getMergedRect gives one and the overflow rect otherwise.
     */
    private void drawCellText(Canvas canvas, int startColumn, int endColumn, RectF cellRect, RowEntry entry, boolean merged) {
        if (entry != null && entry.getValue() != null) {
            // Reset before buildCellText, which applies this cell's font to the fresh paint.
            resetTextPaint();
            CellFormat format = sheet.getStyleAt(entry.getStyleIndex());
            SpannableStringBuilder text = buildCellText(entry, format);
            RectF contentRect = new RectF(cellRect);
            // The inset of (CELL_PADDING − 4) / 2 per side applies only when the cell starts at or
            // right of 0 and is more than 3 units wide.
            if (contentRect.left >= 0.0F && contentRect.right > contentRect.left + 3.0F) {
                contentRect.left += (Defaults.CELL_PADDING - 4.0F) / 2.0F;
                contentRect.right -= (Defaults.CELL_PADDING - 4.0F) / 2.0F;
            }

            RectF overflowRect = new RectF(contentRect);
            if (text != null) {
                try {
                    int type = entry.getType();
                    if (7 == type) {
                        type = entry.getSubType();
                    }

                    if (format != null && format.numFmtId == 49) {
                        type = 0;
                    }

                    Layout.Alignment alignment = CellUtils.getAlignment(type);
                    boolean wrapped = false;
                    if (format != null) {
                        wrapped = format.isWrapped();
                        alignment = format.toAlignment(type);
                    }

                    RectF clipRect = getMergedRect(entry, format, contentRect);
                    if (!wrapped && !merged) {
                        // Only unwrapped, non-merged text may spill into neighbouring columns.
                        adjustSpanRect(entry, alignment, startColumn, endColumn, overflowRect);
                    }

                    // The layout width is the padded cell width, or the justified-merge width when
                    // there is one.
                    int layoutWidth = (int) contentRect.width();
                    if (clipRect != null) {
                        layoutWidth = (int) clipRect.width();
                    } else {
                        clipRect = overflowRect;
                    }

                    // Android layouts reject negative widths, so the width is floored at 0.
                    if (layoutWidth < 0) {
                        layoutWidth = 0;
                    }

                    Layout layout;
                    // Wrapped text uses StaticLayout, which breaks lines at the layout width.
                    // Other text uses a single-line BoringLayout with ascent and descent taken
                    // from the paint's font.
                    if (wrapped) {
                        layout = new StaticLayout(text, textPaint, layoutWidth, alignment, 1.0F, 0.0F, false);
                    } else {
                        BoringLayout.Metrics metrics = new BoringLayout.Metrics();
                        metrics.ascent = (int) textPaint.getFontMetrics().ascent;
                        metrics.descent = (int) textPaint.getFontMetrics().descent;
                        layout = new BoringLayout(text, textPaint, layoutWidth, alignment, 1.0F, 0.0F, metrics, false);
                    }

                    canvas.save();
                    // Text is clipped to the cell or to its allowed overflow, so it stops at the
                    // neighbour's edge.
                    canvas.clipRect(clipRect);
                    Layout.Alignment verticalAlignment = Layout.Alignment.ALIGN_NORMAL;
                    if (format != null) {
                        verticalAlignment = format.getVerticalAlignment();
                    }

                    int height = layout.getHeight();
                    textPaint.getFontMetrics();
                    float offsetY = this.computeVerticalOffset(verticalAlignment, contentRect, height);
                    float borderOffset;
                    // Text moves down by 1 plus the top border width, so it clears the border
                    // line.
                    if (format != null && format.borders != null) {
                        borderOffset = 1.0F + format.borders.getBorderWidth(BorderSide.top);
                    } else {
                        borderOffset = 1.0F;
                    }

                    // For a rotation of -165 the text is laid out again at width 0. It is moved
                    // across by half or all of the content width for centred or opposite
                    // alignment, and its vertical offset is worked out from the new height.
                    if (format != null && format.getRotation() == -165) {
                        layout = new StaticLayout(text, textPaint, 0, alignment, 1.0F, 0.0F, false);
                        float offsetX = 0.0F;
                        if (alignment == Layout.Alignment.ALIGN_CENTER) {
                            offsetX = contentRect.width() / 2.0F;
                        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                            offsetX = contentRect.width();
                        }

                        float rotatedOffsetY = this.computeVerticalOffset(verticalAlignment, contentRect, layout.getHeight());
                        canvas.translate(offsetX + contentRect.left, borderOffset + rotatedOffsetY);
                    } else {
                        canvas.translate(contentRect.left, borderOffset + offsetY);
                    }

                    // Positive rotations turn the canvas about the layout's centre.
                    if (format != null && format.getRotation() > 0) {
                        canvas.rotate(format.getRotation(), layout.getWidth() / 2, layout.getHeight() / 2);
                    }

                    layout.draw(canvas);
                    canvas.restore();
                } catch (Exception e) {
                    // A failing cell is reported and skipped; the rest of the block still draws.
                    e.printStackTrace();
                    controller.reportError(ErrorCode.RENDER_FAILED, "SheetRender|drawCellContent", e);
                }
            }
        }
    }

    /**
     * Returns null for empty text. The font is also applied to textPaint, so any measuring that
     * follows uses this cell's font. The span flag is Spanned.SPAN_INCLUSIVE_EXCLUSIVE, and each span
     * covers the whole string. The span factory's span is added only when a font is found.
     */
    public SpannableStringBuilder createStyledText(String text, int type, CellFormat format) {
        // TextUtils.isEmpty is true for both null and "", so either gives null.
        if (TextUtils.isEmpty(text)) {
            return null;
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            FontStyle font;
            SpanFactory spanFactory;
            // Without a cell format, the sheet's default font and the sheet-level span factory are
            // used.
            if (format == null) {
                font = sheet.getStyles().getDefaultFont();
                spanFactory = sheet.getStyles().getSpanFactory(format, type);
            } else {
                font = format.getFont();
                spanFactory = format.getSpanFactory(format, type);
            }

            if (font != null) {
                font.applyTo(textPaint);
                TextAppearanceSpan appearanceSpan = font.getAppearanceSpan();
                if (appearanceSpan != null) {
                    builder.setSpan(appearanceSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                UnderlineSpan underlineSpan = font.getUnderlineSpan();
                if (underlineSpan != null) {
                    builder.setSpan(underlineSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                StrikethroughSpan strikeSpan = font.getStrikethroughSpan();
                if (strikeSpan != null) {
                    builder.setSpan(strikeSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                if (spanFactory != null) {
                    builder.setSpan(spanFactory.createSpan(type), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            return builder;
        }
    }

    /**
     * Turns an entry's value into display text using the sheet's formatter and the engine's
     * locale. A style with numFmtId ≥ 0 and a format string passes that id and the translated
     * string; otherwise id 0 and no format string are used. A value that does not parse as a
     * number comes back unchanged, other errors are reported and give null, and an empty value
     * gives null.
     */
    public String formatNumber(RowEntry entry) {
        String result = null;

        try {
            if (!TextUtils.isEmpty(entry.getValue())) {
                CellFormat format = sheet.getStyleAt(entry.getStyleIndex());
                if (format != null && format.numFmtId >= 0 && format.numFmt != null) {
                    String numFmt = format.numFmt;
                    if (numFmt != null) {
                        numFmt = sheet.getStyles().translateFormat(numFmt);
                    }

                    result = sheet.getStyles().formatter.format(entry.getRawNumber(), format.numFmtId, numFmt, controller.getEngine().getLocale());
                } else {
                    try {
                        entry.getRawNumber();
                        result = sheet.getStyles().formatter.format(entry.getRawNumber(), 0, null, controller.getEngine().getLocale());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        result = entry.getValue();
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            result = entry.getValue();
        } catch (Exception e) {
            e.printStackTrace();
            controller.reportError(ErrorCode.RENDER_FAILED, "SheetRender|getFormatNumberStr", e);
        }

        return result;
    }

    /**
     * Widens rect so unwrapped text can spill over: left-aligned text grows right, centred text
     * both ways, right-aligned text grows left. The limits are the block's first and last columns
     * unless the entry carries spanStart or spanEnd, where MIN_VALUE and MAX_VALUE mean unset.
     * Example: entry column 3, spanEnd 5, ALIGN_NORMAL give rect.right = column 5's right edge.
     */
    private void adjustSpanRect(RowEntry entry, Layout.Alignment alignment, int startColumn, int endColumn, RectF rect) {
        RangeEntry leftEntry = null;
        RangeEntry rightEntry = null;
        if (entry.getSpanStart() != Integer.MIN_VALUE) {
            startColumn = entry.getSpanStart();
        }

        if (entry.getSpanEnd() != Integer.MAX_VALUE) {
            endColumn = entry.getSpanEnd();
        }

        // A side widens only when its limit column is above 0 and lies beyond the cell on that
        // side.
        if (startColumn > 0 && startColumn < entry.getColumnIndex()) {
            leftEntry = sheet.getColumnEntry(startColumn);
        }

        if (endColumn > 0 && endColumn > entry.getColumnIndex()) {
            rightEntry = sheet.getColumnEntry(endColumn);
        }

        if (Layout.Alignment.ALIGN_NORMAL == alignment) {
            if (rightEntry != null) {
                rect.right = rightEntry.right;
            }
        } else if (Layout.Alignment.ALIGN_CENTER == alignment) {
            if (leftEntry != null) {
                rect.left = leftEntry.left;
            }

            if (rightEntry != null) {
                rect.right = rightEntry.right;
            }
        } else if (Layout.Alignment.ALIGN_OPPOSITE == alignment) {
            if (leftEntry != null) {
                rect.left = leftEntry.left;
            }
        }
    }

    /**
     * Returns the y of the content's top inside rect. ALIGN_NORMAL puts the content at the bottom
     * and ALIGN_CENTER centres it when it fits. Example: rect top 100, height 40, content 20 give
     * 120 for normal and 110 for centre. Taller content keeps the top edge when centred but starts
     * above rect.top under ALIGN_NORMAL.
     */
    private float computeVerticalOffset(Layout.Alignment alignment, RectF rect, float contentHeight) {
        float top = rect.top;
        if (Layout.Alignment.ALIGN_NORMAL == alignment) {
            top = top + (rect.height() - contentHeight);
        } else if (Layout.Alignment.ALIGN_CENTER == alignment) {
            if (rect.height() >= contentHeight) {
                top = top + (rect.height() - contentHeight) / 2.0F;
            }
        } else if (Layout.Alignment.ALIGN_OPPOSITE == alignment) {
            // 顶端对齐，保持矩形上边
        }

        return top;
    }

    /**
     * Applies only to justified cells (alignment 5) whose row has spans. The part after ":" is
     * parsed as the last column and capped at the entry's spanEnd, and the result runs from
     * rect.left to that column's right edge. Returns null when spanEnd is the cell's own column or
     * the spans cannot be parsed.
     */
    private RectF getMergedRect(RowEntry entry, CellFormat format, RectF rect) {
        int alignment = -1;
        if (format != null) {
            alignment = format.getHorizontalAlignment();
        }

        if (5 == alignment && entry.getSpans() != null) {
            String[] parts = entry.getSpans().split(":");

            try {
                int lastColumn = Integer.valueOf(parts[1]);
                if (entry.getSpanEnd() != entry.getColumnIndex()) {
                    if (lastColumn > entry.getSpanEnd()) {
                        lastColumn = entry.getSpanEnd();
                    }

                    RangeEntry columnEntry = sheet.getColumnEntry(lastColumn);
                    // Example: rect.left 200, spans "2:6" and spanEnd 4 cap lastColumn at 4, so
                    // the rect runs from 200 to column 4's right edge.
                    return new RectF(rect.left, rect.top, columnEntry.right, rect.bottom);
                }
                return null;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private void drawStyledBorders(Canvas canvas, HashMap borders) {
        if (borders != null && !borders.isEmpty()) {
            for (Object item : borders.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                RectF rect = (RectF) entry.getKey();
                BorderSet borderSet = (BorderSet) entry.getValue();
                // Each side resets the paint before applyTo, so settings from one side do not
                // reach the next.
                this.resetBorderPaint();
                borderSet.applyTo(BorderSide.diagonal, borderPaint);
                if (!TextUtils.isEmpty(borderSet.diagonalUp) && borderSet.diagonalUp.equalsIgnoreCase("1")) {
                    canvas.drawLine(rect.left, rect.bottom, rect.right, rect.top, borderPaint);
                }

                if (!TextUtils.isEmpty(borderSet.diagonalDown) && borderSet.diagonalDown.equalsIgnoreCase("1")) {
                    canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, borderPaint);
                }

                if (borderSet.left != null && (borderSet.left.color != 0 || borderSet.left.style != 1)) {
                    this.resetBorderPaint();
                    borderSet.applyTo(BorderSide.left, borderPaint);
                    if (borderSet.isDouble(BorderSide.left)) {
                        canvas.drawLine(rect.left - 1.0F, rect.top - 1.0F, rect.left - 1.0F, rect.bottom + 1.0F, borderPaint);
                        canvas.drawLine(rect.left + 1.0F, rect.top + 1.0F, rect.left + 1.0F, rect.bottom - 1.0F, borderPaint);
                    } else {
                        canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, borderPaint);
                    }
                }

                if (borderSet.right != null && (borderSet.right.color != 0 || borderSet.right.style != 1)) {
                    this.resetBorderPaint();
                    borderSet.applyTo(BorderSide.right, borderPaint);
                    if (borderSet.isDouble(BorderSide.right)) {
                        canvas.drawLine(rect.right - 1.0F, rect.top + 1.0F, rect.right - 1.0F, rect.bottom - 1.0F, borderPaint);
                        canvas.drawLine(rect.right + 1.0F, rect.top - 1.0F, rect.right + 1.0F, rect.bottom + 1.0F, borderPaint);
                    } else {
                        canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, borderPaint);
                    }
                }

                if (borderSet.top != null && (borderSet.top.color != 0 || borderSet.top.style != 1)) {
                    this.resetBorderPaint();
                    borderSet.applyTo(BorderSide.top, borderPaint);
                    if (borderSet.isDouble(BorderSide.top)) {
                        canvas.drawLine(rect.left - 1.0F, rect.top - 1.0F, rect.right + 1.0F, rect.top - 1.0F, borderPaint);
                        canvas.drawLine(rect.left + 1.0F, rect.top + 1.0F, rect.right - 1.0F, rect.top + 1.0F, borderPaint);
                    } else {
                        canvas.drawLine(rect.left, rect.top, rect.right, rect.top, borderPaint);
                    }
                }

                if (borderSet.bottom != null && (borderSet.bottom.color != 0 || borderSet.bottom.style != 1)) {
                    this.resetBorderPaint();
                    borderSet.applyTo(BorderSide.bottom, borderPaint);
                    if (borderSet.isDouble(BorderSide.bottom)) {
                        canvas.drawLine(rect.left + 1.0F, rect.bottom - 1.0F, rect.right - 1.0F, rect.bottom - 1.0F, borderPaint);
                        canvas.drawLine(rect.left - 1.0F, rect.bottom + 1.0F, rect.right + 1.0F, rect.bottom + 1.0F, borderPaint);
                    } else {
                        canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, borderPaint);
                    }
                }
            }
        }
    }

    /**
     * Same drawing as drawStyledBorders, but all four sides of every set are drawn without
     * checking that the side exists or what its colour and style are.
     */
    private void drawBorders(Canvas canvas, HashMap borders) {
        if (borders != null && !borders.isEmpty()) {
            for (Object item : borders.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                RectF rect = (RectF) entry.getKey();
                BorderSet borderSet = (BorderSet) entry.getValue();
                this.resetBorderPaint();
                borderSet.applyTo(BorderSide.diagonal, borderPaint);
                if (!TextUtils.isEmpty(borderSet.diagonalUp) && borderSet.diagonalUp.equalsIgnoreCase("1")) {
                    canvas.drawLine(rect.left, rect.bottom, rect.right, rect.top, borderPaint);
                }

                if (!TextUtils.isEmpty(borderSet.diagonalDown) && borderSet.diagonalDown.equalsIgnoreCase("1")) {
                    canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, borderPaint);
                }

                this.resetBorderPaint();
                borderSet.applyTo(BorderSide.left, borderPaint);
                if (borderSet.isDouble(BorderSide.left)) {
                    canvas.drawLine(rect.left - 1.0F, rect.top - 1.0F, rect.left - 1.0F, rect.bottom + 1.0F, borderPaint);
                    canvas.drawLine(rect.left + 1.0F, rect.top + 1.0F, rect.left + 1.0F, rect.bottom - 1.0F, borderPaint);
                } else {
                    canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, borderPaint);
                }

                this.resetBorderPaint();
                borderSet.applyTo(BorderSide.right, borderPaint);
                if (borderSet.isDouble(BorderSide.right)) {
                    canvas.drawLine(rect.right - 1.0F, rect.top + 1.0F, rect.right - 1.0F, rect.bottom - 1.0F, borderPaint);
                    canvas.drawLine(rect.right + 1.0F, rect.top - 1.0F, rect.right + 1.0F, rect.bottom + 1.0F, borderPaint);
                } else {
                    canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, borderPaint);
                }

                this.resetBorderPaint();
                borderSet.applyTo(BorderSide.top, borderPaint);
                if (borderSet.isDouble(BorderSide.top)) {
                    canvas.drawLine(rect.left - 1.0F, rect.top - 1.0F, rect.right + 1.0F, rect.top - 1.0F, borderPaint);
                    canvas.drawLine(rect.left + 1.0F, rect.top + 1.0F, rect.right - 1.0F, rect.top + 1.0F, borderPaint);
                } else {
                    canvas.drawLine(rect.left, rect.top, rect.right, rect.top, borderPaint);
                }

                this.resetBorderPaint();
                borderSet.applyTo(BorderSide.bottom, borderPaint);
                if (borderSet.isDouble(BorderSide.bottom)) {
                    canvas.drawLine(rect.left + 1.0F, rect.bottom - 1.0F, rect.right - 1.0F, rect.bottom - 1.0F, borderPaint);
                    canvas.drawLine(rect.left - 1.0F, rect.bottom + 1.0F, rect.right + 1.0F, rect.bottom + 1.0F, borderPaint);
                } else {
                    canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, borderPaint);
                }
            }
        }
    }

    /**
     * Resolves the cell's own style first and falls back to the inherited format when the entry
     * has none or its style is missing. Borders are stored in borders for the later border pass;
     * the fill is drawn right away. RectF compares by value, so every column of one merged area
     * maps to a single key and its borders are drawn once.
     */
    private void drawCellBackground(Canvas canvas, RectF rect, CellFormat format, RowEntry entry, SpanRange span, HashMap borders) throws AppException {
        this.resetBorderPaint();
        CellFormat cellFormat = format;
        if (entry != null) {
            cellFormat = sheet.getStyleAt(entry.getStyleIndex());
            if (cellFormat == null) {
                cellFormat = format;
            }
        }

        if (cellFormat != null) {
            BorderSet borderSet;
            FillStyle fill;
            // A merged area gets the outer sides built by buildBorders, with the start cell's
            // diagonals copied on top.
            if (span != null) {
                borderSet = this.buildBorders(span);
                if (cellFormat.borders != null) {
                    if (cellFormat.borders.diagonal != null) {
                        borderSet.diagonal = cellFormat.borders.diagonal;
                    }

                    if (!TextUtils.isEmpty(cellFormat.borders.diagonalUp)) {
                        borderSet.diagonalUp = cellFormat.borders.diagonalUp;
                    }

                    if (!TextUtils.isEmpty(cellFormat.borders.diagonalDown)) {
                        borderSet.diagonalDown = cellFormat.borders.diagonalDown;
                    }
                }
            } else {
                borderSet = cellFormat.borders;
            }

            if (borderSet != null) {
                borders.put(rect, borderSet);
            }

            fill = cellFormat.fill;
            if (fill != null) {
                this.setFillColor(fill.color);
                canvas.drawRect(rect, fillPaint);
            }
        }
    }

    /**
     * Same as drawCellBackground, except that cells with no style or no border set get a plain
     * grid outline in the reset border paint.
     */
    private void drawCellBackgroundDefault(Canvas canvas, RectF rect, CellFormat format, RowEntry entry, SpanRange span, HashMap borders) throws AppException {
        this.resetBorderPaint();
        CellFormat cellFormat = format;
        if (entry != null) {
            cellFormat = sheet.getStyleAt(entry.getStyleIndex());
            if (cellFormat == null) {
                cellFormat = format;
            }
        }

        if (cellFormat == null) {
            canvas.drawRect(rect, borderPaint);
        } else {
            BorderSet borderSet;
            FillStyle fill;
            if (span != null) {
                borderSet = this.buildBorders(span);
                if (cellFormat.borders != null) {
                    if (cellFormat.borders.diagonal != null) {
                        borderSet.diagonal = cellFormat.borders.diagonal;
                    }

                    if (!TextUtils.isEmpty(cellFormat.borders.diagonalUp)) {
                        borderSet.diagonalUp = cellFormat.borders.diagonalUp;
                    }

                    if (!TextUtils.isEmpty(cellFormat.borders.diagonalDown)) {
                        borderSet.diagonalDown = cellFormat.borders.diagonalDown;
                    }
                }
            } else {
                borderSet = cellFormat.borders;
            }

            if (borderSet != null) {
                borders.put(rect, borderSet);
            } else {
                canvas.drawRect(rect, borderPaint);
            }

            fill = cellFormat.fill;
            if (fill != null) {
                this.setFillColor(fill.color);
                canvas.drawRect(rect, fillPaint);
            }
        }
    }

    /**
     * 为合并区域汇总外边框：某一边上所有单元格的边框一致时才保留该边
     */
    private BorderSet buildBorders(SpanRange span) throws AppException {
        BorderSet borderSet = null;
        BorderLine bottom = null;
        if (span != null) {
            borderSet = new BorderSet();
            try {
                BorderLine top = null;
                for (int column = span.startColumn; column <= span.endColumn; ++column) {
                    RowEntry entry = this.getEntry(span.startRow, column);
                    if (entry != null) {
                        CellFormat format = sheet.getStyleAt(entry.getStyleIndex());
                        if (format == null || format.borders == null || format.borders.top == null) {
                            top = null;
                            break;
                        }
                        if (column == span.startColumn) {
                            top = format.borders.top;
                        } else if (top != null && !top.matches(format.borders.top)) {
                            top = null;
                            break;
                        }
                    }
                }
                borderSet.top = top;
            } catch (Exception e) {
                e.printStackTrace();
            }

            BorderLine left = null;
            for (int row = span.startRow; row <= span.endRow; ++row) {
                RowEntry entry = this.getEntry(row, span.startColumn);
                if (entry != null) {
                    CellFormat format = sheet.getStyleAt(entry.getStyleIndex());
                    if (format == null || format.borders == null || format.borders.left == null) {
                        left = null;
                        break;
                    }
                    if (row == span.startRow) {
                        left = format.borders.left;
                    } else if (left != null && !left.matches(format.borders.left)) {
                        left = null;
                        break;
                    }
                }
            }
            borderSet.left = left;

            BorderLine line = null;
            for (int row = span.startRow; row <= span.endRow; ++row) {
                RowEntry entry = this.getEntry(row, span.endColumn);
                if (entry != null) {
                    CellFormat format = sheet.getStyleAt(entry.getStyleIndex());
                    if (format == null || format.borders == null || format.borders.right == null) {
                        line = null;
                        break;
                    }
                    if (row == span.startRow) {
                        line = format.borders.right;
                    } else if (line != null && !line.matches(format.borders.right)) {
                        line = null;
                        break;
                    }
                }
            }
            borderSet.right = line;

            // 底边在右边结果的基础上继续比较
            int column = span.startColumn;
            while (true) {
                if (column > span.endColumn) {
                    bottom = line;
                    break;
                }
                RowEntry entry = this.getEntry(span.endRow, column);
                if (entry != null) {
                    CellFormat format = sheet.getStyleAt(entry.getStyleIndex());
                    if (format == null || format.borders == null || format.borders.bottom == null) {
                        break;
                    }
                    if (column == span.startColumn) {
                        line = format.borders.bottom;
                    } else if (line != null && !line.matches(format.borders.bottom)) {
                        break;
                    }
                }
                ++column;
            }
            borderSet.bottom = bottom;
            return borderSet;
        }

        return null;
    }

    /**
     * Null when the row is not cached or has no entry at that column.
     */
    private RowEntry getEntry(int row, int column) throws AppException {
        RowCache rowCache = sheet.getRowCache(row);
        return rowCache != null ? rowCache.getEntry(column) : null;
    }

    /**
     * Draws the drawables that overlap the block onto target, in block pixels. Anchored elements
     * get their positions worked out first. Elements outside the block have their bitmaps
     * recycled. Returns 1 when the list is non-empty and no error occurs, 0 otherwise.
     */
    public int drawShapes(ArrayList drawables, BitmapTarget target, RenderBlock block) {
        if (drawables != null && !drawables.isEmpty()) {
            float blockScale = block.getScale();
            float left = block.getLeft();
            float top = block.getTop();
            float right = block.getRight();
            float bottom = block.getBottom();

            try {
                Matrix matrix = new Matrix();
                Iterator iterator = drawables.iterator();

                while (iterator.hasNext()) {
                    ThreadUtil.checkpoint();
                    DrawableElement element = (DrawableElement) iterator.next();
                    if (element.wrapType == AnchorType.TWO_CELL_ANCHOR) {
                        element.applyAnchors(sheet);
                    } else if (element.wrapType == AnchorType.ONE_CELL_ANCHOR) {
                        element.applyFixedSize(sheet);
                    }

                    if (element.hasContent()) {
                        if (element.intersects(left, top, right, bottom)) {
                            // Example: element left 600 in a block starting at 512 at scale 2 is
                            // drawn 176 pixels in.
                            float offsetX = element.left - left;
                            float offsetY = element.top - top;
                            if (element.type == ShapeType.PIC) {
                                element.loadBitmap(blockScale);
                                if (element.bitmap != null) {
                                    // Scales the bitmap to the element's size at block scale.
                                    // Example: element width 200 at scale 2 with a 100-pixel
                                    // bitmap gives scaleX 4.
                                    float scaleX = element.getWidth() * blockScale / element.bitmap.getWidth();
                                    float scaleY = element.getHeight() * blockScale / element.bitmap.getHeight();
                                    matrix.reset();
                                    matrix.preScale(scaleX, scaleY);
                                    matrix.postTranslate(offsetX * blockScale, offsetY * blockScale);
                                    target.drawBitmap(element.bitmap, matrix, null);
                                }
                            } else if (element.type == ShapeType.SHAPE) {
                                matrix.reset();
                                matrix.preScale(blockScale, blockScale);
                                matrix.postTranslate(offsetX * blockScale, offsetY * blockScale);
                                target.save();
                                target.setMatrix(matrix);
                                element.drawTo(target, element.getWidth(), element.getHeight());
                                target.restore();
                            } else if (element.type == ShapeType.GRAPHIC) {
                                // Graphics are rendered to a bitmap already at block scale, so
                                // they are only translated.
                                element.renderBitmap(element.getWidth(), element.getHeight(), blockScale);
                                if (element.bitmap != null && !element.bitmap.isRecycled()) {
                                    matrix.reset();
                                    matrix.postTranslate(offsetX * blockScale, offsetY * blockScale);
                                    target.drawBitmap(element.bitmap, matrix, null);
                                }
                            }
                        } else {
                            element.recycleBitmap();
                        }
                    }
                }

                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                controller.reportError(ErrorCode.RENDER_FAILED, "Drawing", e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    private String blockKey(int x, int y) {
        return x + "_" + y;
    }

    /**
     * Turns a press into a tap request once parsing is done, for non-negative coordinates, and
     * only when no tap is in flight. Presses in the column header strip (within the header height,
     * right of the row header) or the row header strip only set the flags. The event gets its own
     * copy of the point, so a later press that changes lastPoint makes this event stale.
     */
    public void onPointerMove(float x, float y, float offsetX, float offsetY, int action) {
        if (sheet.getState() == SheetStatus.PARSEDONE && Float.compare(x, 0.0F) >= 0
                && Float.compare(y, 0.0F) >= 0 && !tapBusy) {
            lastPoint.set(x + offsetX, y + offsetY);
            if (0.0F < y && y <= controller.getPaddingY() && x >= controller.getPaddingX()) {
                inColumnHead = true;
            } else {
                inColumnHead = false;
            }

            if (0.0F < x && x <= controller.getPaddingX() && y > controller.getPaddingY()) {
                inRowHead = true;
            } else {
                inRowHead = false;
            }

            if (!inColumnHead && !inRowHead) {
                tapBusy = true;
                PointF point = new PointF(lastPoint.x, lastPoint.y);
                TapEvent event = new TapEvent(point, action);
                RenderRequest request = new RenderRequest(this, event);
                controller.queueAction(request);
            }
        }
    }

    @Override
    public boolean canHandleTap(TapEvent event) {
        // Page-only events are pointed just inside the sheet's anchor end cell; they fail when the
        // sheet has no such point. Other events are dropped when a newer tap has changed
        // lastPoint.
        if (event.pageOnly) {
            Point point = sheet.getAnchorEndPoint();
            if (point == null) {
                return false;
            }

            lastPoint.set(point.x + controller.getPaddingX() + 1, point.y + controller.getPaddingY() + 1);
            event.point = lastPoint;
            tapPending = true;
        } else if (!lastPoint.equals(event.point.x, event.point.y)) {
            return false;
        }

        return this.resolveTap(event);
    }

    /**
     * 定位点击命中的单元格：将页面坐标转换为行/列索引，
     * 并在存在合并范围时使用起始行列
     */
    private boolean resolveTap(TapEvent event) {
        // Converts the page point to sheet units by removing the header sizes. Points on or left
        // of, or on or above, the header edge resolve to nothing.
        float x = event.point.x - controller.getPaddingX();
        float y = event.point.y - controller.getPaddingY();
        if (x <= 0 || y <= 0) {
            return false;
        }
        boolean resolved = false;
        try {
            // The sheet lock is released in finally, on every return path.
            sheet.lockSheet();
            int column;
            int row = sheet.getRowIndexAt(y);
            // 按点击点的 X 坐标找到命中列
            ArrayList columns = sheet.getColumnsInRange(x, x);
            if (columns.isEmpty() || -1 == row) {
                return false;
            }
            RangeEntry colEntry = (RangeEntry) columns.get(0);
            column = colEntry.getIndex();
            SpanRange activeSpan = sheet.getSpan(row, column);
            // 合并范围时取起始单元格
            if (activeSpan != null) {
                row = activeSpan.startRow;
                column = activeSpan.startColumn;
            }
            // 命中单元格的显示文本
            String text = getCellPlainText(row, column);
            RectF highlight = null;
            if (activeSpan != null) {
                highlight = activeSpan.toRect(sheet, false);
            }
            if (highlight == null) {
                // A missing row cache throws here, and the general catch returns false.
                RowCache rowCache = sheet.getRowCache(row);
                // 未合并时使用所在行列围成的矩形
                highlight = new RectF(colEntry.left, rowCache.top, colEntry.right, rowCache.bottom);
            }
            if (!event.pageOnly) {
                // Page-only events get no label.
                event.label = sheet.getCellText(row, column);
            }
            // 写回行列索引、显示文本和单元格矩形
            event.row = row;
            event.column = column;
            event.text = text;
            event.bounds = highlight;
            resolved = true;
        } catch (AppException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            sheet.unlockSheet();
        }
        return resolved;
    }

    /**
     * Loads the row from column 0 up to at least column 10 and returns the cell's formatted text.
     * A missing row, cell or value gives "".
     */
    private String getCellPlainText(int row, int column) throws AppException {
        RowCache rowCache = sheet.getRowCache(row);
        if (rowCache != null) {
            rowCache.ensureLoaded(0, column < 10 ? 10 : column);
            RowEntry rowEntry = rowCache.getEntry(column);
            if (rowEntry == null || TextUtils.isEmpty(rowEntry.getValue())) {
                return "";
            }
            CellFormat cellFormat = sheet.getStyleAt(rowEntry.getStyleIndex());
            SpannableStringBuilder builder = this.buildCellText(rowEntry, cellFormat);
            String content = null;
            if (builder != null) {
                content = builder.toString();
            } else {
                content = "";
            }
            if (content == null) {
                content = "";
            }
            return content;
        } else {
            return "";
        }
    }

    /**
     * Chooses text by type. Types 2 and 6 are number-formatted, type 4 is rich text from the
     * sheet, and type 7 follows its subtype: 0, 1 and 3 use the raw value, 2 is formatted, 4 is
     * rich text and others give nothing. Every other type uses the raw value. Returns null when
     * there is no text.
     */
    private SpannableStringBuilder buildCellText(RowEntry rowEntry, CellFormat format) {
        SpannableStringBuilder builder = null;
        String value = null;
        if (2 == rowEntry.getType()) {
            value = this.formatNumber(rowEntry);
            if (value != null) {
                builder = this.createStyledText(value, rowEntry.getType(), format);
            }
        } else if (7 == rowEntry.getType()) {
            switch (rowEntry.getSubType()) {
                case 0:
                case 1:
                case 3:
                    value = rowEntry.getValue();
                    if (!TextUtils.isEmpty(value)) {
                        builder = this.createStyledText(value, rowEntry.getSubType(), format);
                    }
                    break;
                case 2:
                    value = this.formatNumber(rowEntry);
                    if (!TextUtils.isEmpty(value)) {
                        builder = this.createStyledText(value, rowEntry.getSubType(), format);
                    }
                    break;
                case 4:
                    builder = sheet.buildRichText(rowEntry, format);
                    break;
                default:
                    break;
            }
        } else if (6 == rowEntry.getType()) {
            value = this.formatNumber(rowEntry);
            if (value != null) {
                builder = this.createStyledText(value, rowEntry.getType(), format);
            }
        } else if (4 == rowEntry.getType()) {
            builder = sheet.buildRichText(rowEntry, format);
        } else {
            builder = this.createStyledText(rowEntry.getValue(), rowEntry.getType(), format);
        }

        return builder;
    }

    /**
     * Applies a resolved tap if it is still the latest. tapBusy is cleared first so pointer input
     * resumes even for stale events. Action 2 is passed on only when it hits the current
     * selection. Other actions mark the event active when the same cell is tapped again, then
     * store the new selection, notify the controller and redraw.
     */
    @Override
    public boolean handleTap(TapEvent event) {
        boolean handled = false;
        tapBusy = false;
        if (lastPoint.equals(event.point.x, event.point.y)) {
            try {
                renderLock.lock();
                if (event.action == 2) {
                    if (event.column == selectedColumn && event.row == selectedRow) {
                        controller.onSelectionEvent(event);
                    }
                } else {
                    if (event.column == selectedColumn && event.row == selectedRow) {
                        event.active = true;
                    }

                    selectedColumn = event.column;
                    selectedRow = event.row;
                    // A copy, so later changes to the event's bounds do not move the outline.
                    selectionRect = new RectF(event.bounds);
                    controller.onTapEvent(event);
                    requestRedraw();
                    // In debug mode the tapped cell's stored debug text is shown in a dialog.
                    if (XLSXReader.debugMode) {
                        String debugText = this.getCellText(selectedRow, selectedColumn);
                        if (debugText != null) {
                            controller.showDialog(debugText);
                        }
                    }
                }
            } finally {
                renderLock.unlock();
            }

            handled = true;
        }

        return handled;
    }

    @Override
    public boolean clearTapState() {
        // Lets pointer taps through again. Always returns false.
        tapBusy = false;
        return false;
    }

    @Override
    public boolean renderBlock(BitmapTarget target, RenderBlock block) {
        // Screen tiles that are stale for the current window and scale are skipped, and nothing
        // renders before parsing is done. Otherwise a cleanup task is queued and cells and shapes
        // are drawn under the sheet lock. The result is true when either drew. target is used as a
        // Canvas for the cells.
        if (!block.isThumbnail() && block.isStaleFor(visibleRect, scale)) {
            return false;
        } else if (sheet.getState() != SheetStatus.PARSEDONE) {
            return false;
        } else {
            ParseTask task = new ParseTask(sheet, TaskType.CLEANUP_EXPIRED_BLOCK);
            controller.queueCommand(task);

            boolean rendered = false;
            try {
                sheet.lockSheet();
                System.currentTimeMillis();
                if (this.renderBlockContent((Canvas) target, block) + this.drawShapes(sheet.getDrawables(), target, block) > 0) {
                    rendered = true;
                }
            } catch (AppException e) {
                e.printStackTrace();
                controller.reportError(ErrorCode.RENDER_FAILED, "SheetRender|renderBlockContent", e);
            } finally {
                sheet.unlockSheet();
            }

            return rendered;
        }
    }

    @Override
    public void cancelBlock(RenderBlock block) {
        // Cancelled thumbnails report a failed page image. A cancelled screen tile is removed from
        // the cache, placeholder included, so the next frame queues it again.
        if (block.isThumbnail()) {
            controller.sendPageImage(block.row, block.column, false, null);
        } else {
            try {
                renderLock.lock();
                blockCache.remove(block.getKey());
                requestRedraw();
            } finally {
                renderLock.unlock();
            }
        }
    }

    @Override
    public void onBlockRendered(RenderBlock block) {
        // Export pages send their thumbnail. Screen tiles replace their null placeholder, stale
        // tiles are recycled, and a redraw is requested.
        if (block instanceof BitmapBlock) {
            controller.sendPageImage(block.row, block.column, true, ((BitmapBlock) block).renderThumbnail());
        } else {
            try {
                renderLock.lock();
                blockCache.put(block.getKey(), block);
                this.recycleBlocks(false);
                requestRedraw();
            } finally {
                renderLock.unlock();
            }
        }
    }

    /**
     * Redraws are requested through controller.finishDrag.
     */
    public void requestRedraw() {
        if (controller != null) {
            controller.finishDrag();
        }
    }

    /**
     * Clears the controller's overlay and recycles every tile under the lock, then requests a
     * redraw.
     */
    public void clearCache() {
        try {
            renderLock.lock();
            if (controller != null) {
                controller.clearOverlay();
                this.recycleBlocks(true);
                controller.finishDrag();
            }
        } finally {
            renderLock.unlock();
        }
    }

    /**
     * Re-queues every ready tile whose bounds overlap the range from visibleTop to visibleBottom.
     * Example: a tile spanning 0 to 128 overlaps a range from 100 to 300. A redraw follows unless
     * both scrollApplied and tapPending are set.
     */
    public void renderVisible(float visibleTop, float visibleBottom) {
        try {
            renderLock.lock();
            for (Object item : blockCache.entrySet()) {
                RenderBlock block = (RenderBlock) ((Map.Entry) item).getValue();
                if (block != null && block.isReady()
                        && !(visibleTop > block.bounds.bottom) && !(visibleBottom < block.bounds.top)) {
                    RenderRequest request = new RenderRequest(this, block);
                    controller.queueAction(request);
                }
            }
            if (!scrollApplied || !tapPending) {
                this.requestRedraw();
            }
        } finally {
            renderLock.unlock();
        }
    }

    /**
     * With refresh, every tile is recycled and the map is cleared, placeholders too. Without it,
     * only stale tiles go and null placeholders stay. iterator.remove allows removal while
     * iterating.
     */
    private void recycleBlocks(boolean refresh) {
        Iterator iterator = this.blockCache.entrySet().iterator();
        while (iterator.hasNext()) {
            RenderBlock block = (RenderBlock) ((Map.Entry) iterator.next()).getValue();
            if (block != null && (refresh || block.isStaleFor(this.visibleRect, this.scale))) {
                block.recycle();
                iterator.remove();
            }
        }
        if (refresh) {
            this.blockCache.clear();
        }
    }

    @Override
    public boolean applyModification(CellModification modification) {
        // Queued actions such as searches are dropped before the change is applied.
        this.actionQueue.clear();
        return this.sheet.applyModification(modification);
    }

    /**
     * Marks the sheet dirty and drops all tiles and the overlay under the lock. It then posts
     * event 104 with "modified" set to true and requests a redraw. Always returns true.
     */
    @Override
    public boolean flushModification() {
        this.sheet.setDirty(true);

        try {
            this.renderLock.lock();
            this.controller.clearOverlay();
            this.blockCache.clear();
            Bundle bundle = new Bundle();
            bundle.putBoolean("modified", true);
            this.controller.mController.postEvent(104, bundle, null);
            this.requestRedraw();
        } finally {
            this.renderLock.unlock();
        }

        return true;
    }

    public String getName() {
        return sheet.getName();
    }

    public int getSheetId() {
        return sheet.getIndex();
    }

    public void cancelSearch() {
        if (pendingSearch != null) {
            pendingSearch.cancel();
        }
    }

    /**
     * A non-empty keyword cancels and replaces the pending search. An empty keyword reuses the
     * previous search with the new callback. Either way the search is enqueued with a
     * ResultCallback.
     */
    public void search(String keyword, SearchCallback callback) {
        if (!TextUtils.isEmpty(keyword)) {
            searchKeyword = keyword;
            if (pendingSearch != null) {
                pendingSearch.cancel();
            }

            pendingSearch = new PendingSearch(searchKeyword, callback);
        }
        if (pendingSearch != null) {
            pendingSearch.callback = callback;
        }
        actionQueue.enqueue(pendingSearch, new ResultCallback(this));
    }

    /**
     * finish runs after searchIn returns; if searchIn throws, it does not run.
     */
    @Override
    public void searchText(RowScanState task) {
        sheet.searchIn(task);
        task.finish();
    }

    /**
     * Builds the export grid once and reports its page count, or Integer.MAX_VALUE when building
     * failed. A page is 1.5 tiles in sheet units at the grid's scale. Rows are scanned one
     * page-height band at a time, and the count takes the widest row's column pages times the
     * bands scanned. Scanning stops at the first empty band or above 20 pages. Drawables can raise
     * the size, and only a grid of 20 pages or fewer gets laid out.
     */
    @Override
    public void measureExport() {
        if (pageGrid == null) {
            PageGrid grid = new PageGrid();
            grid.horizontalTolerance = controller.getTileWidth() / grid.scale * 1.5F;
            grid.verticalTolerance = controller.getTileHeight() / grid.scale * 1.5F;
            try {
                sheet.lockSheet();
                int pageCount = 0;
                int columnPages = 1;
                int rowPages = 1;

                // 逐页向下扫描行，累计导出所需页数，超过 20 页即停止
                do {
                    float rangeTop = grid.verticalTolerance * (rowPages - 1);
                    float rangeHeight = grid.verticalTolerance * 1.0F;
                    ArrayList rows = sheet.getRowsByRange(rangeTop, rangeHeight);
                    if (rows == null || rows.isEmpty()) {
                        break;
                    }

                    for (Object item : rows) {
                        RowCache row = (RowCache) item;
                        float rowWidth = measureCellWidth(row);
                        // Example: tile width 256 at grid scale 1 gives 384 per page, so a row
                        // reaching x 1000 needs ceil(2.6) = 3 column pages.
                        int pages = (int) Math.ceil(rowWidth / grid.horizontalTolerance);
                        if (pages > columnPages) {
                            columnPages = pages;
                        }

                        if (rowWidth > grid.maxWidth) {
                            grid.maxWidth = rowWidth;
                        }

                        // Rows come in order, so the last one scanned sets the height.
                        grid.maxHeight = row.bottom;
                    }

                    pageCount = columnPages * rowPages;
                    ++rowPages;
                } while (pageCount <= 20);

                if (pageCount <= 20) {
                    ArrayList drawables = this.sheet.getDrawables();
                    if (drawables != null && !drawables.isEmpty()) {
                        Iterator iterator = drawables.iterator();

                        do {
                            if (!iterator.hasNext()) {
                                break;
                            }
                            DrawableElement element = (DrawableElement) iterator.next();
                            if (element.wrapType == AnchorType.TWO_CELL_ANCHOR) {
                                element.applyAnchors(this.sheet);
                            } else if (element.wrapType == AnchorType.ONE_CELL_ANCHOR) {
                                element.applyFixedSize(this.sheet);
                            }

                            if (Float.compare(element.right, grid.maxWidth) > 0) {
                                grid.maxWidth = element.right;
                            }

                            if (Float.compare(element.bottom, grid.maxHeight) > 0) {
                                grid.maxHeight = element.bottom;
                            }

                            int horizontalPages = (int) Math.ceil(element.right / grid.horizontalTolerance);
                            if (horizontalPages > columnPages) {
                                columnPages = horizontalPages;
                            }

                            int verticalPages = (int) Math.ceil(element.bottom / grid.verticalTolerance);
                            if (verticalPages > rowPages) {
                                rowPages = verticalPages;
                            }

                            // Each drawable's own row and column pages are checked against the
                            // 20-page limit.
                            pageCount = verticalPages * horizontalPages;
                        } while (pageCount <= 20);
                    }
                }

                if (pageCount <= 20) {
                    grid.layout(this.sheet);
                } else {
                    // Past 20 pages, the grid keeps only the count.
                    grid.pageCount = pageCount;
                }
                this.pageGrid = grid;
            } catch (AppException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.sheet.unlockSheet();
            }
        }

        if (this.pageGrid != null) {
            this.controller.reportPageCount(this.pageGrid.getPageCount());
        } else {
            this.controller.reportPageCount(Integer.MAX_VALUE);
        }
    }

    public boolean isColumnHidden(int columnIndex) {
        return this.sheet.getColumnEntry(columnIndex).hidden;
    }

    /**
     * Returns null when the entry has no text.
     */
    public String getCellDisplayText(RowEntry entry) {
        CellFormat cellFormat = this.sheet.getStyleAt(entry.getStyleIndex());
        SpannableStringBuilder builder = this.buildCellText(entry, cellFormat);
        return builder != null ? builder.toString() : null;
    }

    /**
     * pageScale fits the page rect into width × height while keeping its shape. Example: a 384 ×
     * 512 page into 768 × 768 gives min(2, 1.5) = 1.5. A missing grid or a refused request reports
     * a failed page image.
     */
    public void renderPage(int pageIndex, int width, int height) {
        if (this.pageGrid == null) {
            this.controller.sendPageImage(0, 0, false, null);
            return;
        }

        RectF pageRect = this.pageGrid.getPageRect(pageIndex);
        float pageScale = Math.min(width / pageRect.width(), height / pageRect.height());
        BitmapBlock pageBlock = new BitmapBlock(pageIndex, width, height, this.pageGrid.getColumnIndex(pageIndex), this.pageGrid.getRowIndex(pageIndex), pageScale, pageRect);
        RenderRequest request = new RenderRequest(this, pageBlock);
        if (!this.controller.queueAction(request)) {
            this.controller.sendPageImage(pageBlock.row, pageBlock.column, false, null);
        }
    }

    /**
     * A missing, negative or reversed range falls back to every page. Each page gets the same
     * size, the grid's page size truncated to int. Example: startpage 2 and endpage 4 give three
     * entries. Nothing is written when no grid exists.
     */
    public void collectPageInfo(Bundle info, Bundle result) {
        if (this.pageGrid != null) {
            int startPage = info.getInt("startpage", -1);
            int endPage = info.getInt("endpage", -1);
            if (startPage < 0 || endPage < 0 || endPage < startPage) {
                endPage = this.pageGrid.pageCount - 1;
                startPage = 0;
            }

            int pageCount = endPage - startPage + 1;
            int[] widthArr = new int[pageCount];
            int[] heightArr = new int[pageCount];

            for (int i = 0; i < pageCount; ++i) {
                widthArr[i] = (int) this.pageGrid.horizontalTolerance;
                heightArr[i] = (int) this.pageGrid.verticalTolerance;
            }

            result.putInt("startpage", startPage);
            result.putInt("endpage", endPage);
            result.putIntArray("page_width_arr", widthArr);
            result.putIntArray("page_height_arr", heightArr);
        }
    }
}
