/*
 * Loads one worksheet part of a spreadsheet package and serves its rows, columns, cell text,
 * merges, drawings and background picture to a renderer. On a SHEET_DATA event, parseSheet reads
 * the sheet's relationships, reads the whole sheet part into memory and builds a VTD navigator
 * over it. It then runs applyFormatting, which hands this object to the SheetParts parsers through
 * a SheetContext, wraps the navigator in a single row block owned by SheetRowProvider, and loads
 * the background and drawing parts. Query methods delegate to columnLayer, textLayer, cellLayer
 * and blockManager, while writers of shared state take the same ReentrantLock that lockSheet and
 * unlockSheet expose. setCallback and init must run before the first event, since init builds the
 * row provider with the callback and creates the loaders parseSheet uses.
 */
package com.quaviza.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;

import com.XLSXReader.ArchiveManager;
import com.XLSXReader.ThreadUtil;
import com.quaviza.common.util.StreamUtils;
import com.quaviza.common.util.VtdUtils;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.common.AppException;
import com.quaviza.common.ErrorCode;
import com.quaviza.logging.AppLog;
import com.quaviza.modify.CellModification;
import com.quaviza.render.TaskType;
import com.quaviza.model.ooxml.text.StringItem;
import com.quaviza.model.ooxml.text.TextElement;
import com.quaviza.model.ooxml.text.TextRun;
import com.quaviza.model.reader.XmlDocumentHandler;
import com.quaviza.sheet.ooxml.PackagePaths;
import com.quaviza.sheet.ooxml.model.Relationships;
import com.quaviza.sheet.parser.handler.ElementFactory;
import com.quaviza.xlsx.model.CellRef;
import com.quaviza.xml.reader.XmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

public class SheetLayout implements SheetFilter {
	private final String TAG = "SheetPrvd";
	private String sheetName = null;
	private int sheetIndex = -1;
	protected String sheetPath = null;
    /**
     * Stays "visible" until setVisibility replaces it; getVisibility returns it as is.
     */
    private String visibility = "visible";

	/**
	 * Replaced by readOffsets when the bundle carries the keys; a new offsetX is also passed to
	 * host.onZoom.
	 */
	protected float offsetX = 2;
	protected float offsetY = 2;

	/**
	 * Set together by parseBytes and cleared together by releaseNav; getSizeClass and
	 * parseBackgroundPicture reuse autoPilot after applyFormatting, so its XPath selection changes
	 * between those calls.
	 */
	protected com.ximpleware.VTDGen xmlDocument = null;
	protected com.ximpleware.VTDNav vtdNav = null;
	protected com.ximpleware.AutoPilot autoPilot = null;

	/**
	 * Created in init and used for both the relationships part and the drawing parts, so parsing
	 * before init would dereference null.
	 */
	protected XmlReader parserContext = null;
	/**
	 * Stays null when the rels part is missing or fails to parse; getSizeClass,
	 * parseBackgroundPicture and image parsing then skip their r:id lookups.
	 */
	protected Relationships relationships = null;

	protected SheetController host = null;
	private Styles styles = null;

	private NumberFormats numberFormats =null;
	protected PositionIndex columnLayer = new PositionIndex();
	/**
	 * Created lazily by applyCellLayer, which is why every reader checks it for null.
	 */
	protected CellLayer cellLayer = null;
	/** The cell layer as the row blocks see it; SheetRowProvider attaches new blocks to it. */
	protected ModificationListener modificationListener = null;

	protected TextLayer textLayer = new TextLayer();
	protected DrawingLoader drawingLoader = null;

	private Bitmap backgroundBitmap = null;

	/**
	 * Created in init and set to null by clear, so after clear init must run again before the
	 * sheet is parsed.
	 */
	protected SheetRowProvider blockManager = null;
	/**
	 * Volatile because other threads write it; checkCancelled polls it for CANCEL between steps.
	 */
	protected volatile SheetStatus state = SheetStatus.INIT;
	private volatile int loadVersion = 0;
	public SheetType sheetType = SheetType.NORMAL;

	private int maxStreamBytes = 10 * 1024 * 1024;

	/**
	 * Static, so every SheetLayout shares these values and the sheet whose readCellScale ran last
	 * wins; 0 means no override was read.
	 */
	public static float rowHeightOverride = 0.f;
	public static float cellWidthOverride = 0.f;
	// The default sizes in use, in pixels: they start from Defaults and follow the sheetFormatPr
	// of the sheet read last (readCellScale).
	public static float defaultRowHeight = Defaults.DEFAULT_ROW_HEIGHT;
	public static float columnPadding = Defaults.CELL_PADDING;
	public static float defaultColumnWidth = Defaults.DEFAULT_COLUMN_WIDTH;

	/**
	 * Static grid bounds shared by all sheets; -1 until readGridBounds runs.
	 */
	public static int gridLeft = -1;
	public static int gridTop = -1;
	public static int gridRight = -1;
	public static int gridBottom = -1;

	/**
	 * 1024 * 1024 = 1048576 bytes; a drawing part reporting more available bytes than this marks
	 * the sheet HUGE.
	 */
	protected final int hugeThreshold = 1024 * 1024;
	/**
	 * INIT means not computed yet; getSizeClass caches its first result here.
	 */
	protected SizeClass sizeClass = SizeClass.INIT;
	/**
	 * Resolved from r:id attributes as a side effect of getSizeClass, so applyDrawings sees them
	 * only after that call.
	 */
	protected String drawingPath = null;
	protected String legacyDrawingPath = null;

	/**
	 * Reentrant, so a thread that called lockSheet can still call addBlock, applyColumns and the
	 * other locked methods without blocking itself.
	 */
	protected ReentrantLock lock = new ReentrantLock();
	protected boolean needsRepaint = false;

	/**
	 * Dereferenced without a null check in onEvent and parseSheet, so it must be set before any
	 * event is delivered.
	 */
	protected RowMatcher callback = null;

	/**
	 * Cell references such as "B3" read by readOffsets; getAnchorStartPoint and getAnchorEndPoint
	 * turn them into pixel points through CellRef.parse.
	 */
	protected String anchorStart = null;
	protected String anchorEnd = null;

	/**
	 * default sheet ctor.
	 */
	SheetLayout(SheetController ctrl, int sheetIndex, String sheetName, String partPath) {

		// Only stores identity; no I/O happens until init and the SHEET_DATA event.
		this.host = ctrl;

		this.sheetIndex = sheetIndex;
		this.sheetName = sheetName;
		this.sheetPath = partPath;

	}

	/**
	 * get sheet status.
	 *
	 */
	@Override
	public SheetStatus getState() {
		return state;
	}

	@Override
	public void setState(SheetStatus state) {
		this.state = state;
	}

	/**
	 * get sheet type.
	 */
	@Override
	public SheetType getSheetType() {
		return sheetType;
	}

	/**
	 * parseSheet reads the whole sheet part into one row block, which is NORMAL; any other sheet
	 * type has its rows streamed block by block.
	 */
	public ViewMode getViewMode() {
		return sheetType == SheetType.NORMAL ? ViewMode.NORMAL : ViewMode.STREAMED;
	}

	@Override
	public void setCallback(RowMatcher callback) {
		this.callback = callback;
	}

	public com.ximpleware.VTDNav getNav() {
		return vtdNav;
	}

	/**
	 * initialize resources and controls.
	 *
	 * @return always true
	 */
	public boolean init() {
		// Styles and number formats are taken only when the host engine is a SheetParser;
		// otherwise they stay null, and getStyleAt and buildRichText return null.
		this.parserContext = new XmlReader(false, Charset.defaultCharset());
		if(host.getEngine() instanceof SheetParser) {
			SheetParser ctx = host.getEngine();
			styles = ctx.getStyles();
			numberFormats = ctx.getNumberFormats();
		}
		// The provider receives the callback value current at this moment, which is why
		// setCallback has to come first.
		blockManager = new SheetRowProvider(host,this, callback);
		drawingLoader = new DrawingLoader(host);

		return true;
	}

	/**
	 * Returns false on any parse error and leaves the previous navigator fields unchanged. Parse
	 * errors are reported to the host as XML_ERROR.
	 */
	protected boolean parseBytes(byte[] content) {
		try {
			// xmlDocument is replaced before parsing, so on failure it holds the new generator
			// while vtdNav and autoPilot keep their earlier values; parse(true) makes VTD
			// namespace-aware, which the prefixed r:id lookups rely on.
			this.xmlDocument = new com.ximpleware.VTDGen();
			this.xmlDocument.setDoc(content);
			this.xmlDocument.parse(true);
			this.vtdNav = xmlDocument.getNav();

			autoPilot = new com.ximpleware.AutoPilot(vtdNav);
			return true;
		} catch (com.ximpleware.EncodingException pe) {
			host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parse", pe);
			pe.printStackTrace();
		} catch (com.ximpleware.EOFException ne) {
			host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parse", ne);
			ne.printStackTrace();
		} catch (com.ximpleware.EntityException pe) {
			host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parse", pe);
			pe.printStackTrace();
		} catch (com.ximpleware.ParseException pe) {
			host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parse", pe);
			pe.printStackTrace();
		}

		return false;
	}

	/**
	 * parseSheet treats a null result as a stream error and marks the sheet FAILED.
	 */
	public synchronized InputStream openStream() {
		return ArchiveManager.getInstance().openEntry(sheetPath);
	}

	@Override
	public void onEvent(TaskType task) {

		try {
			if (task == TaskType.SHEET_DATA) {
				// With state CANCEL this throws AppException CANCELLED, which the catch below
				// swallows, so a cancelled sheet is skipped without a report.
				this.checkCancelled();
				parseSheet();
                // parseSheet never throws; its outcome is read back from state.
                if (state == SheetStatus.FAILED) {
                    host.reportStatus(ErrorCode.SHEET_LOAD_FAILED, "SheetPrvd:handleSheetParse, load failed," + sheetPath);
                    host.refresh();
                }
			} else if (task == TaskType.CLEANUP_EXPIRED_BLOCK) {
				this.checkCancelled();
				// Frees row blocks over the callback's current rowTop..rowBottom range.
				blockManager.recycleRange(callback.rowTop, callback.rowBottom);

			} else if (task == TaskType.CLEANUP_SHEET) {
				callback.recycle();
			}
		} catch (Exception pe) {
			pe.printStackTrace();
		}
	}

	@Override
	public void onCleanup(TaskType task) {
		host.refresh();
	}

	/*
	 * 获取columns index range
	 */
	@Override
	public ArrayList getColumnsInRange(float pos, float size) {
		return columnLayer.getEntriesBetween(pos, size);
	}

	@Override
	public RangeEntry getColumnAt(float xPos) {
		return columnLayer.getEntryAt(xPos);
	}

	@Override
	public ArrayList getRowsIn(float top, float bottom, boolean skipHiddenRows) {
		return blockManager.getRowsInRange(top, bottom, skipHiddenRows);
	}

	@Override
	public ArrayList getRowsByRange(float yPos, float height) {
		// The provider expects top and bottom, so the height is converted into a bottom edge here.
		return blockManager.getRowsByRange(yPos, yPos + height);
	}

	@Override
	public int getRowIndexAt(float yPos){
		return blockManager.getRowAtPos(yPos);
	}

	@Override
	public TreeMap getColumnMap(float pos, float size) {
		return columnLayer.getEntryMapBetween(pos, size);
	}

	@Override
	public void clearCellLayer() {
		if(cellLayer != null)
			cellLayer.clearCellLayer();
	}

	@Override
	public CellFormat getStyleAt(int styleIndex){
		return styles == null ? null : styles.getStyleAt(styleIndex);
	}

	@Override
	public String getCellText(int rowIndex, int colIndex){
		return textLayer != null ? textLayer.getCellText(rowIndex, colIndex) : null;
	}

	@Override
	public SpanRange getSpan(int rowIndex, int colIndex){
		return cellLayer != null ? cellLayer.getCellAt(rowIndex, colIndex) : null;
	}

	@Override
	public boolean isCellMerged(int cellID){
		return cellLayer != null ? cellLayer.isCellMerged(cellID) : false;
	}

	@Override
	public Bundle getRowBundle(int rowIndex, int colIndex){
		return columnLayer.getBoundsBundle(rowIndex, colIndex);
	}

	@Override
	public ArrayList getDrawables(){
		return drawingLoader != null ? drawingLoader.getShapes() : null;
	}

	@Override
	public void lockSheet(){
		lock.lock();
	}

	@Override
	public void unlockSheet(){
		lock.unlock();
	}

	/**
	 * Parses the relationships and the sheet data, builds the row block and
	 * loads the drawings. Any error leaves the state FAILED.
	 */
	private void parseSheet() {
		int fileSize = 0;
		
		InputStream sheetStream = null;
		try {
			// Relationships come first because the size class, the background picture and the
			// images all resolve r:id targets through them; a failure leaves them null and parsing
			// goes on.
			parseRelationships();

			sheetStream = this.openStream();
			
			if (sheetStream == null) {
				host.reportStatus(ErrorCode.SHEET_STREAM_ERROR,
						"SheetPrvd:handleSheetParse, get sheet stream failed," + sheetPath);
				state = SheetStatus.FAILED;
                return;
			}

			// The part is read into a single array of exactly available() bytes; zero or a
			// negative count is treated as an unreadable stream.
			fileSize = sheetStream.available();
			if (fileSize <= 0) {
				host.reportStatus(ErrorCode.SHEET_STREAM_ERROR,
						"SheetPrvd:handleSheetParse, sheet stream not avaiable," + sheetPath);
				state = SheetStatus.FAILED;
				return;
			}

			// NORMAL because the whole part is held in memory as one row block.
			sheetType = SheetType.NORMAL;

			byte[] content = new byte[fileSize];

			StreamUtils.readFully(sheetStream, content, fileSize);

			long startTime = System.currentTimeMillis();
			if (!parseBytes(content)) {
				state = SheetStatus.FAILED;
				host.reportStatus(ErrorCode.SHEET_STREAM_ERROR,
						"SheetPrvd:handleSheetParse, setDrawing VTD failed");
				host.reportStatus(ErrorCode.SHEET_PARSE_FAILED, "SheetPrvd:handleSheetParse, parse failed," + sheetPath);
				return;
			}

			AppLog.debug("SheetPrvd",
					"sheet vtd parse cost:" + (System.currentTimeMillis() - startTime) + " file size:" + formatSize(fileSize) + " ");

			ThreadUtil.checkpoint();
			// Runs before the block is built, so the column, text and cell layers exist when the
			// block parses and when cellLayer is attached as its listener.
			applyFormatting(vtdNav, autoPilot);

			SheetRowBlock block = new SheetRowBlock(host, 0,blockManager , null);
			block.setNavigator(this.getNav());
			// The only block of this sheet, so it is marked as the last one.
			block.markLast();
			block.parse();
			block.addModificationListener(cellLayer);

			this.addBlock(block);
			parseBackgroundPicture();
			// PARSEDONE is set before drawings load, so anchor points already resolve while the
			// drawings are being read.
			state = SheetStatus.PARSEDONE;
			// With NORMAL drawings, one redraw follows loading them; HUGE and also NONE (no
			// drawing parts) take the other branch, which redraws the cells first and then again
			// after applyDrawings.
			if(getSizeClass() == SizeClass.NORMAL) {
				applyDrawings();
				callback.requestRedraw();
			} else {
				callback.requestRedraw();
				applyDrawings();
				callback.requestRedraw();
			}
			return;
		} catch (OutOfMemoryError err) {
			host.reportError(ErrorCode.OUT_OF_MEMORY, "SheetPrvd:parse", err);

		} catch (AppException pe) {
			// ABORTED and CANCELLED are not reported, yet the sheet still ends up FAILED.
			if(pe.code != ErrorCode.ABORTED && pe.code != ErrorCode.CANCELLED )
				host.reportError(pe.code, "SheetPrvd:parse", pe);
			pe.printStackTrace();
		} catch (NullPointerException e) {
			host.reportError(ErrorCode.GENERAL_ERROR, "SheetPrvd:parse", e);
			e.printStackTrace();
		} catch (IOException pe) {
			host.reportError(ErrorCode.IO_ERROR, "SheetPrvd:parse", pe);
			pe.printStackTrace();

		} catch (Exception pe) {
			host.reportError(ErrorCode.GENERAL_ERROR, "SheetPrvd:parse", pe);
			pe.printStackTrace();

		} finally {
			// Runs on every path, including the early returns, so the sheet stream is always
			// closed once opened.
			try {
				if (sheetStream != null) {
					sheetStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only through a catch block; every successful path has already returned.
		state = SheetStatus.FAILED;
	}


	/**
	 * Uses 1024 steps with integer division. 500 gives "500B" and 2048 gives "2KB". Below 1024
	 * MiB, value is already whole mebibytes, so 5767168 bytes gives 5 and then "5.0MB". Above
	 * that, hundredths of a gigabyte are kept: 1100 MiB gives 110000 / 1024 = 107, so "1.07GB",
	 * and 1536 MiB gives 150, so "1.50GB".
	 */
	public static String formatSize(long value) {
		final long unit = 1024;
		if (value < unit)
			return String.valueOf(value) + "B";

		value /= unit;
		if (value < unit)
			return String.valueOf(value) + "KB";

		value /= unit;
		if (value < unit) {
			value = value * 100;
			return String.valueOf(value / 100) + "." + String.valueOf(value % 100) + "MB";
		}

		value = value * 100 / unit;
		return String.valueOf(value / 100) + "." + (value % 100 < 10 ? "0" : "") + String.valueOf(value % 100) + "GB";
	}

	/**
	 * Collects DrawingML shapes and VML images into one list and replaces the loader's shapes
	 * under the lock; returns false and leaves the shapes untouched when neither part yields
	 * anything.
	 */
	protected boolean applyDrawings() {
		ArrayList list = new ArrayList();

		if(drawingPath != null) {
			drawingLoader.loadDrawingShapes(list, parserContext, drawingPath);
		}

		if(legacyDrawingPath != null) {
			drawingLoader.loadVmlImages(list, parserContext, legacyDrawingPath);
		}

		if(list.isEmpty())
			return false;

		addListItems(list);
		return true;
	}

	/**
	 * Cached after the first complete run. A 2,000,000-byte drawing part gives HUGE, and the
	 * legacy part is then not opened; no drawing parts give NONE. When autoPilot is null the
	 * result is NONE as well and is cached. An exception leaves sizeClass unchanged, possibly
	 * INIT, so the next call tries again.
	 */
	protected SizeClass getSizeClass() {
		try {
			if (sizeClass != SizeClass.INIT)
				return sizeClass;

			if (autoPilot != null) {
				autoPilot.selectXPath("/worksheet/drawing");
				if (autoPilot.evalXPath() != -1 && relationships != null) {
					String rId = VtdUtils.getAttribute(vtdNav, "r:id");
					if (rId != null && !rId.isEmpty()) {
						drawingPath = relationships.getTarget(rId);
					}
				}

				autoPilot.selectXPath("/worksheet/legacyDrawing");
				if (autoPilot.evalXPath() != -1 && relationships != null) {
					String rId = VtdUtils.getAttribute(vtdNav, "r:id");
					if (rId != null && !rId.isEmpty()) {
						legacyDrawingPath = relationships.getTarget(rId);
					}
				}

				if (drawingPath != null) {
					InputStream stream = ArchiveManager.getInstance().openEntry(drawingPath);
					if (stream != null && stream.available() > hugeThreshold) {
						sizeClass = SizeClass.HUGE;
					} else {
						sizeClass = SizeClass.NORMAL;
					}
					if (stream != null)
						stream.close();
				}

				if (SizeClass.HUGE != sizeClass && legacyDrawingPath != null) {
					InputStream stream = ArchiveManager.getInstance().openEntry(legacyDrawingPath);
					if (stream != null && stream.available() > hugeThreshold) {
						sizeClass = SizeClass.HUGE;
					} else {
						sizeClass = SizeClass.NORMAL;
					}
					if (stream != null)
						stream.close();
				}
			}

			if (sizeClass == SizeClass.INIT)
				sizeClass = SizeClass.NONE;
		} catch (com.ximpleware.NavException pe) {
			host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parseSheetViews", pe);
			pe.printStackTrace();
		} catch (com.ximpleware.XPathEvalException pe) {
			host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parseSheetViews", pe);
			pe.printStackTrace();
		} catch (com.ximpleware.XPathParseException pe) {
			host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parseSheetViews", pe);
			pe.printStackTrace();
		} catch (IOException pe) {
			pe.printStackTrace();
		}
		return sizeClass;
	}

	/**
	 * Decodes the picture element's r:id target once; later calls return true as soon as a bitmap
	 * is held, and false means no picture element, no relationships or an error.
	 */
	protected boolean parseBackgroundPicture() {
		if (backgroundBitmap == null) {
			try {
				autoPilot.selectXPath("/worksheet/picture");
				if (autoPilot.evalXPath() != -1 && relationships != null) {
					String rId = VtdUtils.getAttribute(vtdNav, "r:id");

					if (rId != null && !rId.isEmpty()) {
						String bgPicturePath = relationships.getTarget(rId);
						InputStream bgStream = ArchiveManager.getInstance().openEntry(bgPicturePath);
						backgroundBitmap = BitmapFactory.decodeStream(bgStream);
						bgStream.close();
						return true;
					}
				}
			} catch (com.ximpleware.NavException pe) {
				host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parseBGPicture", pe);
				pe.printStackTrace();
			} catch (com.ximpleware.XPathEvalException pe) {
				host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parseBGPicture", pe);
				pe.printStackTrace();
			} catch (com.ximpleware.XPathParseException pe) {
				host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parseBGPicture", pe);
				pe.printStackTrace();
			} catch (IOException pe) {
				pe.printStackTrace();
			} catch (NullPointerException e) {
				host.reportError(ErrorCode.XML_ERROR, "SheetPrvd:parseBGPicture", e);
				e.printStackTrace();
			}

			return false;
		}

		return true;
	}

	/**
	 * Parsed only while relationships is null, so a part that loaded is never reread until close
	 * clears it, and a missing rels part is looked up again on the next parse.
	 */
	protected void parseRelationships() {
		if (relationships == null) {
			String relPath = PackagePaths.normalizePath(PackagePaths.toRelsPath(sheetPath));
			InputStream relStream = ArchiveManager.getInstance().openEntry(relPath);
			if (relStream == null)
				return;

			try {
				XmlDocumentHandler handler = new XmlDocumentHandler(
						new ElementFactory());

				// The base path is the sheet's folder, so relative relationship targets resolve
				// against the sheet's own location.
				handler.setPath(PackagePaths.normalizePath(PackagePaths.getBasePath(sheetPath)));
				// The handler is pushed only for this parse and popped afterwards, so
				// parserContext can be reused later for the drawing parts.
				parserContext.pushHandler(handler);
				parserContext.parse(relStream);

				parserContext.popHandler(handler);
				ElementNode root = handler.getRoot();
				if (root != null)
					relationships = (Relationships) root;

				relStream.close();

			} catch (Exception pe) {
				host.reportError(ErrorCode.GENERAL_ERROR, "SheetPrvd:parseRelationShip", pe);
			}
		}
	}

	private void releaseNav() {
		if (xmlDocument != null) {
			// Navigator and autopilot are dropped first, so nothing keeps using them after the
			// generator's buffers are cleared.
			vtdNav = null;
			autoPilot = null;
			xmlDocument.clear();
			xmlDocument = null;
		}
	}

	@Override
	public void recycle() {

	}

	public void clear() {
		// Back to INIT, so anchor points return null until the sheet is parsed again.
		state = SheetStatus.INIT;

		if(columnLayer != null)
			columnLayer.recycle();

		if(cellLayer != null)
			cellLayer.recycle();

		if(textLayer != null)
			textLayer.recycle();

		if(drawingLoader != null)
			drawingLoader.recycle();

		if(blockManager != null) {
			blockManager.recycle();
			blockManager = null;
		}

		releaseNav();

		// The layers above are empty now, so the next applyFormatting reads their parts again.
		stylesLoaded = false;
		cellsLoaded = false;
		mergesLoaded = false;
		linksLoaded = false;
		commentsLoaded = false;
		imagesLoaded = false;
		miscLoaded = false;
	}

	@Override
	public void close() {
		// Dropping relationships makes the next parseRelationships read the rels part again.
		styles = null;
		relationships = null;
		styles = null;
		clear();
	}

	@Override
	public void abort() {
		// Only drawing loading can be aborted here; an ongoing sheet parse stops only through the
		// CANCEL state.
		if (drawingLoader != null)
			drawingLoader.abort();
	}

	@Override
	public String getName() {
		return sheetName;
	}

	@Override
	public Bitmap getBackground() {
		return backgroundBitmap;
	}

	@Override
	public String getVisibility() {
		return visibility;
	}

	@Override
	public void searchIn(RowScanState state){
		try {
			// Held for the whole search, so addBlock, applyModification and exportTo cannot change
			// the blocks midway.
			lock.lock();
			if(blockManager != null) {
				blockManager.searchIn(state, callback);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public android.graphics.Point getAnchorEndPoint() {
		// null before PARSEDONE, and also when the row has no block or only a virtual one while
		// the provider is not dirty; an empty anchor gives (0, 0).
		android.graphics.Point ret = null;
		if (state != SheetStatus.PARSEDONE)
			return ret;

		if (TextUtils.isEmpty(anchorEnd)) {
			ret = new android.graphics.Point(0, 0);
		} else {
			CellRef ref = CellRef.parse(anchorEnd);
			try {
				// Unlike getAnchorStartPoint, this loads the row cache before its top is read.
				RowCache block = getRowCache(ref.row);
				if (block != null)
					block.ensureLoaded(0, 10);
                
				if(block != null && (!block.isVirtual() || blockManager.dirty)) {
					RangeEntry columnEntry = getColumnEntry(ref.column);
					// The point is the left edge of the anchor column and the top of the row's
					// block.
					ret = new android.graphics.Point((int) columnEntry.left,
							(int) block.top);
				}
			} catch (AppException pe) {
				pe.printStackTrace();
				ret = new android.graphics.Point(0, 0);
			}
		}

		return ret;
	}

	@Override
	public android.graphics.Point getAnchorStartPoint() {
		android.graphics.Point ret = null;
		if (state != SheetStatus.PARSEDONE)
			return ret;

		if (TextUtils.isEmpty(anchorStart)) {
			ret = new android.graphics.Point(0, 0);
		} else {
			CellRef ref = CellRef.parse(anchorStart);
			try {
				RowCache block = getRowCache(ref.row);
				if(block != null && (!block.isVirtual() || blockManager.dirty)) {
					RangeEntry columnEntry = getColumnEntry(ref.column);
					ret = new android.graphics.Point((int) columnEntry.left,
							(int) block.top);
				}
			} catch (AppException pe) {
				pe.printStackTrace();
				ret = new android.graphics.Point(0, 0);
			}
		}

		return ret;
	}

	public void setVisibility(String state){
		visibility = state;
	}

	@Override
	public int getIndex() {
		return sheetIndex;
	}

	@Override
	public Styles getStyles() {
		return styles;
	}

	@Override
	public SpannableStringBuilder buildRichText(RowEntry entry, CellFormat style){
		SpannableStringBuilder builder = null;
		// The raw value is used as an integer index into numberFormats: "3" selects item 3, while
		// "abc" throws NumberFormatException, which the Throwable catch turns into a null result.
		if(numberFormats == null || entry.getRawValue() == null || entry.getRawValue().isEmpty())
			return null;

		try {
			int fmtId = Integer.valueOf(entry.getRawValue());
			final StringItem fmt = numberFormats.getItem(fmtId);
			if(fmt == null)
				return null;

			TextElement text = fmt.getText();
			if(text != null){
				// Plain item text is styled through the callback; rich-text runs are then appended
				// after it, or stand alone when there is no plain text.
				builder = callback.createStyledText(text.value, entry.getStyleId(), style);
			}

			ElementNode rt = fmt.getRichText();
			if(rt != null && rt.children != null){
				if(builder == null)
					builder = buildSpanText(rt, entry.getStyleId(), style);
				else
					builder.append(buildSpanText(rt, entry.getStyleId(), style));
			}

		}catch (Throwable pe){
			pe.printStackTrace();
		}

		return builder;
	}

	public SpannableStringBuilder buildSpanText(ElementNode rt, int styleId, CellFormat style){
		SpannableStringBuilder builder = null;
		if(rt == null || rt.children == null || rt.children.isEmpty())
			return null;

		FontStyle defFont = null;

		SpanFactory colorSpan = null;
		// With no CellFormat the sheet-wide default font and color come from styles, which must
		// then be non-null.
		if(style == null){
			defFont = styles.getDefaultFont();
			colorSpan = styles.getColorSpan(style, styleId);
		}else {
			defFont = style.getFont();
			colorSpan = style.getColorSpan(style, styleId);
		}

		builder = new SpannableStringBuilder();

		for(int idx = 0; idx < rt.children.size(); idx++){
			TextRun run = (TextRun) rt.getChild(idx);
			if(!run.hasText())
				continue;

			int beg = builder.length();
			// Text is appended before the font is checked, so a run whose font does not resolve
			// still shows its text, just without spans.
			builder.append(run.getText().getValue());
			int end = builder.length();

			final FontStyle font = styles.resolveFont(run.getRunProperties(), defFont);
			if(font == null)
				continue;

			TextAppearanceSpan span = font.getAppearanceSpan();
			if(span != null) {
				// Each span covers exactly this run: runs "Ab" and "cd" get spans 0..2 and 2..4.
				// INCLUSIVE_EXCLUSIVE lets text inserted at a run's start take its style but not
				// text inserted at its end.
				builder.setSpan(span, beg, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			UnderlineSpan underline = font.getUnderlineSpan();
			if(underline != null){
				builder.setSpan(underline, beg, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			StrikethroughSpan strikethrough = font.getStrikethroughSpan();
			if(strikethrough != null){
				builder.setSpan(strikethrough, beg, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			if(colorSpan != null){
				builder.setSpan(colorSpan.createSpan(styleId), beg, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}

		return builder;
	}

	@Override
	public boolean applyModification(CellModification modification){
		try {
			lock.lock();
			// The provider becomes the modifier while the lock is held, so apply edits the blocks
			// without racing addBlock or a search.
			modification.setModifier(blockManager);
			return modification.apply();
		} finally {
			lock.unlock();
		}
		
	}

	@Override
	public RowCache getRowCache(int cellRow) throws AppException {
		return blockManager != null ? blockManager.getRowByIndex(cellRow) : null;
	}

	@Override
	public RangeEntry getColumnEntry(int column) {
		return columnLayer != null ? columnLayer.getEntry(column) : null;
	}

	@Override
	public void setDirty(boolean dirty) {
		needsRepaint = dirty;
	}

	public boolean exportTo(OutputStream stream) throws com.ximpleware.XPathParseException, com.ximpleware.XPathEvalException, com.ximpleware.ModifyException,
			com.ximpleware.NavException, com.ximpleware.TranscodeException, IOException {
		try {
			lock.lock();
			// parseSheet builds one block, so exporting means writing that block.
			return blockManager.writeSingleBlock(stream);
		} finally {
			lock.unlock();
		}
	}

	public boolean needsRepaint(){
		return needsRepaint;
	}

	public String getSheetPath() {
		return sheetPath;
	}

	/**
	 * SneakyThrows lets the checked AppException leave without a throws clause; callers such as
	 * onEvent catch it as Exception.
	 */
	@SneakyThrows
	public void checkCancelled() {
		if (state == SheetStatus.CANCEL)
			throw new AppException(ErrorCode.CANCELLED,"");
	}

	/**
	 * A new row block spans top..bottom: tiles already drawn over it are drawn again.
	 */
	public void extendRange(float top, float bottom){
		if (callback != null)
			callback.renderVisible(top, bottom);
	}

	/**
	 * Each part runs only while its flag is false and counts when the flag reads true afterwards.
	 * If styles and cells load on a first call, flags is 2 and the result is true; once every flag
	 * is set, nothing runs and the result is false. An AppException skips the remaining parts but
	 * keeps the count so far.
	 */
	protected boolean applyFormatting(com.ximpleware.VTDNav vtdNav, com.ximpleware.AutoPilot autoPilot){

		int flags = 0;
		try {
			SheetContext ctx = new SheetContext(this);
			if(!stylesLoaded){
				SheetParts.parseStyles(ctx, vtdNav, autoPilot);
				flags += stylesLoaded == true ? 1 : 0;
			}

			if(!cellsLoaded){
				SheetParts.parseCells(ctx, vtdNav, autoPilot);
				flags += cellsLoaded == true ? 1 : 0;
			}

			if(!mergesLoaded){
				SheetParts.parseMerges(ctx, vtdNav, autoPilot);
				flags += mergesLoaded == true ? 1 : 0;
			}

			if(!linksLoaded){
				SheetParts.parseLinks(ctx, vtdNav, autoPilot);
				flags += linksLoaded == true ? 1 : 0;
			}

			if(!commentsLoaded){
				SheetParts.parseComments(ctx, vtdNav, autoPilot);
				flags += commentsLoaded == true ? 1 : 0;
			}

			if(!imagesLoaded){
				SheetParts.parseImages(ctx, vtdNav, autoPilot, relationships);
				flags += imagesLoaded == true ? 1 : 0;
			}

		} catch (AppException pe) {
			pe.printStackTrace();
		}

		return flags > 0 ? true : false;
	}

	protected void addBlock(SheetRowBlock block){
		lock.lock();
		blockManager.addBlock(block);
		lock.unlock();
	}

	private void addListItems(ArrayList items){
		lock.lock();
		drawingLoader.setShapes(items);
		lock.unlock();
	}

	final void readOffsets(Bundle bundle) {
		lock.lock();
		try {
			// onZoom runs only when an X offset is present.
			if (bundle.containsKey(SheetParts.KEY_OFFSET_X)) {
				offsetX = bundle.getFloat(SheetParts.KEY_OFFSET_X);
				host.onZoom(offsetX);
			}
			if (bundle.containsKey(SheetParts.KEY_OFFSET_Y))
				offsetY = bundle.getFloat(SheetParts.KEY_OFFSET_Y);
			if (bundle.containsKey(SheetParts.KEY_ANCHOR_START))
				anchorStart = bundle.getString(SheetParts.KEY_ANCHOR_START);
			// Assigned unconditionally, so a bundle without the key clears anchorEnd to null,
			// whereas anchorStart keeps its old value.
			anchorEnd = bundle.getString(SheetParts.KEY_ANCHOR_END);
		} finally {
			lock.unlock();
		}

	}

	protected void applyColumns(ArrayList columns){
		lock.lock();
		try {
			columnLayer.addAll(columns);
		} finally {
			lock.unlock();
		}
	}

	protected void readGridBounds(Bundle bundle){
		lock.lock();
		try {
			// Bundle.getInt returns 0 for a missing key, so absent bounds become 0, not -1.
			gridLeft = bundle.getInt(SheetParts.KEY_GRID_LEFT);
			gridTop = bundle.getInt(SheetParts.KEY_GRID_TOP);
			gridRight = bundle.getInt(SheetParts.KEY_GRID_RIGHT);
			gridBottom = bundle.getInt(SheetParts.KEY_GRID_BOTTOM);
		} finally {
			lock.unlock();
		}
	}

	protected void readCellScale(Bundle bundle){
		lock.lock();
		try {
			cellWidthOverride = bundle.getFloat(SheetParts.KEY_CELL_WIDTH_OVERRIDE);
			rowHeightOverride = bundle.getFloat(SheetParts.KEY_ROW_HEIGHT_OVERRIDE);

			// Sizes follow only positive values, so a missing key (read as 0) keeps the current
			// ones, e.g. defaultColumnWidth 59 + 5 = 64.
			if (cellWidthOverride > 0) {
				defaultColumnWidth = cellWidthOverride + columnPadding;
			}

			if (rowHeightOverride > 0) {
				defaultRowHeight = rowHeightOverride;
			}
		} finally {
			lock.unlock();
		}
	}

	protected void applyTextLayer(ArrayList textEntries){
		lock.lock();
		try {
			textLayer.setEntries(textEntries);
		} finally {
			lock.unlock();
		}
	}

	protected void applyCellLayer(ArrayList cellEntries){
		lock.lock();
		try {
			// The cell layer also becomes the modification listener that SheetRowProvider attaches
			// to new blocks.
			if(cellLayer == null)
				cellLayer = new CellLayer();
			cellLayer.setEntries(cellEntries);
			modificationListener = cellLayer;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Checked by applyFormatting before each part and reset by clear; package-private, so other
	 * classes in this package can set them.
	 */
	boolean stylesLoaded = false;
	boolean cellsLoaded = false;
	boolean mergesLoaded = false;
	boolean linksLoaded = false;
	boolean commentsLoaded = false;
	boolean imagesLoaded = false;
	boolean miscLoaded = false;

}
