package com.quaviza.drawing;

import android.os.Bundle;

import com.XLSXReader.ThreadUtil;
import com.quaviza.common.AppException;
import com.quaviza.common.util.VtdUtils;
import com.quaviza.sheet.drawing.model.ColumnSpec;
import com.quaviza.sheet.ooxml.model.Relationships;
import com.quaviza.xlsx.model.CellRef;
import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.util.ArrayList;

/**
 * Reads the sheet-level parts of a worksheet XML (everything but the rows) and hands the results
 * to the SheetLayout of the context. Each parse sets its loaded flag when its part was read, also
 * when the sheet lacks the part. Malformed XML is reported to the host and leaves the flag unset;
 * only a cancellation (ThreadUtil.checkpoint) leaves as an AppException. The navigator's position
 * is restored after each parse.
 *
 * Rows and columns are 1-based throughout, as in the column layer and the row blocks.
 */
final class SheetParts {
	/** View scale of the sheet (sheetView zoomScale / 100), both axes. */
	static final String KEY_OFFSET_X = "offsetX";
	static final String KEY_OFFSET_Y = "offsetY";
	/** sheetView topLeftCell, e.g. "C10" (without "$"): the cell the view starts at. */
	static final String KEY_ANCHOR_START = "anchorStart";
	/** The active cell of the sheetView's selection. */
	static final String KEY_ANCHOR_END = "anchorEnd";
	/** Bounds of the dimension ref, 1-based: first and last column, first and last row. */
	static final String KEY_GRID_LEFT = "gridLeft";
	static final String KEY_GRID_TOP = "gridTop";
	static final String KEY_GRID_RIGHT = "gridRight";
	static final String KEY_GRID_BOTTOM = "gridBottom";
	/** Default column width in pixels without SheetLayout.columnPadding. */
	static final String KEY_CELL_WIDTH_OVERRIDE = "cellWidthOverride";
	/** Default row height in pixels. */
	static final String KEY_ROW_HEIGHT_OVERRIDE = "rowHeightOverride";

	private SheetParts() {
	}

	/**
	 * Default sizes from sheetFormatPr, then the column layer from cols. The defaults go first
	 * because columns without a width of their own take the default column width. Both default
	 * keys are always given, so a sheet without sheetFormatPr does not keep the sizes of the sheet
	 * read before it.
	 */
	static void parseStyles(SheetContext ctx, VTDNav nav, AutoPilot ap) throws AppException {
		nav.push();
		try {
			float columnWidth = Defaults.DEFAULT_COLUMN_WIDTH;
			float rowHeight = Defaults.DEFAULT_ROW_HEIGHT;
			ap.selectXPath("/worksheet/sheetFormatPr");
			if (ap.evalXPath() != -1) {
				float width = toFloat(VtdUtils.getAttribute(nav, "defaultColWidth"));
				float base = toFloat(VtdUtils.getAttribute(nav, "baseColWidth"));
				float height = toFloat(VtdUtils.getAttribute(nav, "defaultRowHeight"));
				if (width > 0)
					columnWidth = Defaults.columnWidthToPixels(width);
				else if (base > 0)
					columnWidth = Defaults.baseColumnWidthToPixels(base);
				if (height > 0)
					rowHeight = height * Defaults.POINT_TO_PIXEL;
			}
			ap.resetXPath();

			Bundle sizes = new Bundle();
			sizes.putFloat(KEY_CELL_WIDTH_OVERRIDE, columnWidth - SheetLayout.columnPadding);
			sizes.putFloat(KEY_ROW_HEIGHT_OVERRIDE, rowHeight);
			ctx.layout.readCellScale(sizes);

			ArrayList columns = new ArrayList();
			int next = 1;
			ap.selectXPath("/worksheet/cols/col");
			while (ap.evalXPath() != -1) {
				ThreadUtil.checkpoint();
				int first = toInt(VtdUtils.getAttribute(nav, "min"), -1);
				int last = toInt(VtdUtils.getAttribute(nav, "max"), first);
				// The column layer lays positions out left to right, so overlapping or unordered
				// ranges keep only their part right of what is laid out already.
				if (first < next)
					first = next;
				if (first < 1 || last < first)
					continue;
				// Columns between two col elements get the default width.
				if (first > next)
					columns.add(column(next, first - 1, null, null, null, null));
				columns.add(column(first, last, VtdUtils.getAttribute(nav, "width"),
						VtdUtils.getAttribute(nav, "hidden"), VtdUtils.getAttribute(nav, "customWidth"),
						VtdUtils.getAttribute(nav, "style")));
				next = last + 1;
			}
			ap.resetXPath();
			ctx.layout.applyColumns(columns);
			ctx.layout.stylesLoaded = true;
		} catch (XPathParseException | XPathEvalException | NavException e) {
			ctx.reportXmlError("parseStyles", e);
		} finally {
			nav.pop();
		}
	}

	/**
	 * The first sheetView's zoom, top-left cell and active cell, and the dimension ref.
	 */
	static void parseCells(SheetContext ctx, VTDNav nav, AutoPilot ap) throws AppException {
		nav.push();
		try {
			Bundle view = new Bundle();
			ap.selectXPath("/worksheet/sheetViews/sheetView");
			if (ap.evalXPath() != -1) {
				float zoom = toFloat(VtdUtils.getAttribute(nav, "zoomScale"));
				if (zoom > 0) {
					view.putFloat(KEY_OFFSET_X, zoom / 100.0F);
					view.putFloat(KEY_OFFSET_Y, zoom / 100.0F);
				}
				String topLeft = VtdUtils.getAttribute(nav, "topLeftCell");
				if (toCell(topLeft) != null)
					view.putString(KEY_ANCHOR_START, topLeft.replace("$", "").trim());
				// With split panes there is one selection per pane; the first with an active
				// cell is taken.
				if (nav.toElement(VTDNav.FIRST_CHILD, "selection")) {
					do {
						String active = VtdUtils.getAttribute(nav, "activeCell");
						if (toCell(active) != null) {
							view.putString(KEY_ANCHOR_END, active.replace("$", "").trim());
							break;
						}
					} while (nav.toElement(VTDNav.NEXT_SIBLING, "selection"));
				}
			}
			ap.resetXPath();
			ctx.layout.readOffsets(view);

			ap.selectXPath("/worksheet/dimension");
			if (ap.evalXPath() != -1) {
				int[] bounds = toRange(VtdUtils.getAttribute(nav, "ref"));
				if (bounds != null) {
					Bundle grid = new Bundle();
					grid.putInt(KEY_GRID_TOP, bounds[0]);
					grid.putInt(KEY_GRID_BOTTOM, bounds[1]);
					grid.putInt(KEY_GRID_LEFT, bounds[2]);
					grid.putInt(KEY_GRID_RIGHT, bounds[3]);
					ctx.layout.readGridBounds(grid);
				}
			}
			ap.resetXPath();
			ctx.layout.cellsLoaded = true;
		} catch (XPathParseException | XPathEvalException | NavException e) {
			ctx.reportXmlError("parseCells", e);
		} finally {
			nav.pop();
		}
	}

	/** mergeCells into the cell layer; refs that do not parse are skipped. */
	static void parseMerges(SheetContext ctx, VTDNav nav, AutoPilot ap) throws AppException {
		nav.push();
		try {
			ArrayList ranges = new ArrayList();
			ap.selectXPath("/worksheet/mergeCells/mergeCell");
			while (ap.evalXPath() != -1) {
				ThreadUtil.checkpoint();
				int[] bounds = toRange(VtdUtils.getAttribute(nav, "ref"));
				if (bounds == null)
					continue;
				SpanRange range = new SpanRange();
				range.startRow = bounds[0];
				range.endRow = bounds[1];
				range.startColumn = bounds[2];
				range.endColumn = bounds[3];
				// The merged value lives in the top-left cell.
				range.anchorColumn = bounds[2];
				ranges.add(range);
			}
			ap.resetXPath();
			if (!ranges.isEmpty())
				ctx.layout.applyCellLayer(ranges);
			ctx.layout.mergesLoaded = true;
		} catch (XPathParseException | XPathEvalException | NavException e) {
			ctx.reportXmlError("parseMerges", e);
		} finally {
			nav.pop();
		}
	}

	/**
	 * hyperlinks into the text layer: an r:id gives the relationship's target (an external URL),
	 * otherwise the location inside the workbook is kept with a leading "#", e.g.
	 * "#Sheet2!A1".
	 */
	static void parseLinks(SheetContext ctx, VTDNav nav, AutoPilot ap) throws AppException {
		nav.push();
		try {
			ArrayList links = new ArrayList();
			Relationships relationships = ctx.layout.relationships;
			ap.selectXPath("/worksheet/hyperlinks/hyperlink");
			while (ap.evalXPath() != -1) {
				ThreadUtil.checkpoint();
				int[] bounds = toRange(VtdUtils.getAttribute(nav, "ref"));
				if (bounds == null)
					continue;
				String target = null;
				String rId = VtdUtils.getAttribute(nav, "r:id");
				if (rId != null && relationships != null)
					target = relationships.getTarget(rId);
				if (target == null) {
					String location = VtdUtils.getAttribute(nav, "location");
					if (location != null && !location.isEmpty())
						target = "#" + location;
				}
				if (target != null)
					links.add(new TextLayer.Entry(bounds[0], bounds[1], bounds[2], bounds[3], target));
			}
			ap.resetXPath();
			ctx.layout.applyTextLayer(links);
			ctx.layout.linksLoaded = true;
		} catch (XPathParseException | XPathEvalException | NavException e) {
			ctx.reportXmlError("parseLinks", e);
		} finally {
			nav.pop();
		}
	}

	/**
	 * Cell comments are kept in their own part (commentsN.xml, with their shapes in the legacy
	 * drawing), not in the worksheet XML, so there is nothing to read here.
	 */
	static void parseComments(SheetContext ctx, VTDNav nav, AutoPilot ap) throws AppException {
		ctx.layout.commentsLoaded = true;
	}

	/**
	 * The sheet's pictures and shapes are read from its drawing parts by DrawingLoader
	 * (SheetLayout.applyDrawings) and its background by parseBackgroundPicture, so there is
	 * nothing to read here.
	 */
	static void parseImages(SheetContext ctx, VTDNav nav, AutoPilot ap, Relationships relationships)
			throws AppException {
		ctx.layout.imagesLoaded = true;
	}

	private static ColumnSpec column(int first, int last, String width, String hidden, String customWidth,
			String style) {
		ColumnSpec spec = new ColumnSpec();
		spec.first = first;
		spec.last = last;
		spec.width = width;
		spec.hidden = hidden;
		spec.customWidth = customWidth;
		spec.label = style;
		return spec;
	}

	/** 1-based {row, column} of a reference such as "$B$3", or null. */
	static int[] toCell(String ref) {
		if (ref == null)
			return null;
		ref = ref.replace("$", "").trim();
		if (ref.isEmpty())
			return null;
		try {
			CellRef cell = CellRef.parse(ref);
			if (cell == null)
				return null;
			return cell.row >= 1 && cell.column >= 1 ? new int[] { cell.row, cell.column } : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * 1-based {firstRow, lastRow, firstColumn, lastColumn} of "A1:C3" or of a single cell, or
	 * null when it does not parse.
	 */
	static int[] toRange(String ref) {
		if (ref == null)
			return null;
		int colon = ref.indexOf(':');
		int[] from = toCell(colon < 0 ? ref : ref.substring(0, colon));
		int[] to = colon < 0 ? from : toCell(ref.substring(colon + 1));
		if (from == null || to == null)
			return null;
		return new int[] { Math.min(from[0], to[0]), Math.max(from[0], to[0]),
				Math.min(from[1], to[1]), Math.max(from[1], to[1]) };
	}

	private static float toFloat(String value) {
		if (value == null)
			return 0;
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int toInt(String value, int fallback) {
		if (value == null)
			return fallback;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
