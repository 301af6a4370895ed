package com.quaviza.drawing;

import android.os.Bundle;
import android.util.Xml;

import com.XLSXReader.ArchiveManager;
import com.quaviza.chart.ChartContext;
import com.quaviza.common.ErrorCode;
import com.quaviza.model.chart.AxisModel;
import com.quaviza.model.chart.ChartGroupModel;
import com.quaviza.model.chart.ChartModel;
import com.quaviza.model.chart.LegendModel;
import com.quaviza.model.chart.PlotAreaModel;
import com.quaviza.model.chart.TitleModel;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ddf.DefaultEscherRecordFactory;
import org.apache.poi.ddf.EscherClientAnchorRecord;
import org.apache.poi.ddf.EscherRecord;
import org.apache.poi.hssf.record.DrawingRecord;
import org.apache.poi.hssf.record.EscherAggregate;
import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.chart.ChartRecord;
import org.apache.poi.hssf.record.chart.DataFormatRecord;
import org.apache.poi.hssf.record.chart.LegendRecord;
import org.apache.poi.hssf.record.chart.LinkedDataRecord;
import org.apache.poi.hssf.record.chart.SeriesTextRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFSimpleShape;
import org.apache.poi.hssf.usermodel.HSSFTextbox;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.formula.ExternSheetReferenceToken;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellAddress;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Opens a legacy .xls workbook with Apache POI's HSSF and writes it into the ArchiveManager's
 * memory as a SpreadsheetML package (workbook, shared strings, styles, one part per sheet, and a
 * drawing part for the sheet's pictures), which XlsxParser then reads, so xls sheets go the same
 * way as xlsx sheets. An encrypted workbook pauses the load until the host gives the right
 * password through SheetController.submitPassword, or stops it through stopLoading.
 */
public class XlsParser extends XlsxParser {
	/** Fill patterns and border styles by their BIFF code, alignments by ordinal, as xlsx names. */
	private static final String[] FILLS = { "none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal",
			"darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical",
			"lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625" };
	private static final String[] BORDERS = { "none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
			"mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot" };
	private static final String[] HALIGN = { "general", "left", "center", "right", "fill", "justify",
			"centerContinuous", "distributed" };
	private static final String[] VALIGN = { "top", "center", "bottom", "justify", "distributed" };
	private static final Pattern ESCAPED = Pattern.compile("_x([0-9A-Fa-f]{4})_");
	/** The eight fixed BIFF colours (indexes 0 to 7) that the palette does not hold. */
	private static final int[] FIXED = { 0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF };

	private String path = null;
	/** The password that opened the workbook, null when it is not encrypted. */
	private String password = null;
	private HSSFWorkbook workbook = null;
	private PaletteRecord palette = null;
	private final ArrayList<String> strings = new ArrayList<>();
	private final HashMap<String, Integer> stringIds = new HashMap<>();
	private int images = 0;
	/** The charts of each sheet, by the path of the drawing part they go with. */
	private final HashMap<String, ArrayList<DrawableElement>> charts = new HashMap<>();

	public XlsParser(SheetController controller) {
		super(controller);
	}

	@Override
	public ErrorCode parse(LoadCallback callback) {
		Bundle settings = controller.mController.getSettings();
		path = settings.getString("path");
		String given = settings.getString("password");
		try {
			try {
				workbook = open(null);
			} catch (EncryptedDocumentException e) {
				if (!waitForPassword(given == null || given.isEmpty() ? null : given))
					return ErrorCode.CANCELLED;
			}
			writePackage();
		} catch (InterruptedException e) {
			return ErrorCode.CANCELLED;
		} catch (IOException | RuntimeException e) {
			controller.reportError(ErrorCode.IO_ERROR, "XlsParser: cannot read " + path, e);
			return ErrorCode.IO_ERROR;
		}
		return super.parse(callback);
	}

	/**
	 * Tries the password the host gave with the file, then sets XLS_ENCRYPT, pauses the load and
	 * waits until checkPassword opened the workbook or stopLoading stopped the load.
	 */
	private boolean waitForPassword(String given) throws InterruptedException {
		if (given != null && checkPassword(given))
			return true;
		controller.mXlsStatus = XlsStatus.XLS_ENCRYPT;
		controller.pauseLoading();
		synchronized (this) {
			while (workbook == null && !controller.mStop)
				wait();
		}
		controller.mXlsStatus = XlsStatus.NONE;
		return workbook != null;
	}

	/**
	 * True when the password opens the workbook; the first workbook so opened is kept for the
	 * waiting load.
	 */
	public boolean checkPassword(String password) {
		if (password == null || path == null)
			return false;
		try {
			HSSFWorkbook book = open(password);
			synchronized (this) {
				if (workbook == null) {
					workbook = book;
					this.password = password;
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			// EncryptedDocumentException for a wrong password
			return false;
		}
	}

	private HSSFWorkbook open(String password) throws IOException {
		Biff8EncryptionKey.setCurrentUserPassword(password);
		try (InputStream in = new FileInputStream(path)) {
			return new HSSFWorkbook(in);
		} finally {
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
	}

	/**
	 * Saves the edited workbook as an .xls: the xlsx side writes the package with the edits to the
	 * path, the cell values of its sheets are read back into the HSSF workbook (formulas are kept),
	 * and that is written over it, encrypted again with the password that opened it.
	 */
	@Override
	public String finish(Bundle env) {
		String out = super.finish(env);
		if (out == null || workbook == null)
			return out;
		try {
			try (ZipFile zip = new ZipFile(out)) {
				ArrayList<String> shared = new ArrayList<>();
				readBack(zip, "xl/sharedStrings.xml", shared, null);
				for (int i = 0; i < workbook.getNumberOfSheets(); i++)
					readBack(zip, "xl/worksheets/sheet" + (i + 1) + ".xml", shared, workbook.getSheetAt(i));
			}
			Biff8EncryptionKey.setCurrentUserPassword(password);
			try (OutputStream stream = new FileOutputStream(out)) {
				workbook.write(stream);
			} finally {
				Biff8EncryptionKey.setCurrentUserPassword(null);
			}
			return out;
		} catch (IOException | XmlPullParserException | RuntimeException e) {
			controller.reportError(ErrorCode.IO_ERROR, "XlsParser: cannot save " + out, e);
			return null;
		}
	}

	/**
	 * Reads the shared strings into shared (sheet null), or a sheet part's cells into the sheet.
	 */
	private static void readBack(ZipFile zip, String part, ArrayList<String> shared, HSSFSheet sheet)
			throws IOException, XmlPullParserException {
		ZipEntry entry = zip.getEntry(part);
		if (entry == null)
			return;
		try (InputStream in = zip.getInputStream(entry)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			StringBuilder text = new StringBuilder();
			String ref = null, type = null, value = null;
			boolean formula = false;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG && ("si".equals(name) || "c".equals(name))) {
					ref = parser.getAttributeValue(null, "r");
					type = parser.getAttributeValue(null, "t");
					value = null;
					formula = false;
					text.setLength(0);
				} else if (event == XmlPullParser.START_TAG && "f".equals(name)) {
					formula = true;
				} else if (event == XmlPullParser.START_TAG && "v".equals(name)) {
					value = parser.nextText();
				} else if (event == XmlPullParser.START_TAG && "t".equals(name)) {
					text.append(unescape(parser.nextText()));
				} else if (event == XmlPullParser.END_TAG && "si".equals(name)) {
					shared.add(text.toString());
				} else if (event == XmlPullParser.END_TAG && "c".equals(name) && sheet != null && !formula) {
					String string = "s".equals(type) && value != null ? shared.get(Integer.parseInt(value.trim()))
							: "inlineStr".equals(type) ? text.toString() : null;
					if (string != null || (type == null || "n".equals(type)) && value != null)
						apply(sheet, new CellAddress(ref), string, value);
				}
			}
		}
	}

	/**
	 * Sets the cell to the text, or else to the number, where it holds (or caches) another value.
	 */
	private static void apply(HSSFSheet sheet, CellAddress at, String string, String number) {
		HSSFRow row = sheet.getRow(at.getRow());
		if (row == null)
			row = sheet.createRow(at.getRow());
		HSSFCell cell = row.getCell(at.getColumn());
		if (cell == null)
			cell = row.createCell(at.getColumn());
		boolean isFormula = cell.getCellType() == CellType.FORMULA;
		CellType current = isFormula ? cell.getCachedFormulaResultType() : cell.getCellType();
		double value = string == null ? Double.parseDouble(number.trim()) : 0;
		if (string != null ? current == CellType.STRING && string.equals(cell.getStringCellValue())
				: current == CellType.NUMERIC && cell.getNumericCellValue() == value)
			return;
		if (isFormula)
			cell.setBlank();
		if (string != null)
			cell.setCellValue(string);
		else
			cell.setCellValue(value);
	}

	private void writePackage() {
		ArchiveManager.getInstance().release();
		palette = (PaletteRecord) workbook.getInternalWorkbook().findFirstRecordBySid(PaletteRecord.sid);
		if (palette == null)
			palette = new PaletteRecord();
		StringBuilder sheets = new StringBuilder();
		StringBuilder rels = new StringBuilder();
		int count = workbook.getNumberOfSheets();
		for (int i = 0; i < count; i++) {
			String state = workbook.isSheetVeryHidden(i) ? " state=\"veryHidden\""
					: workbook.isSheetHidden(i) ? " state=\"hidden\"" : "";
			sheets.append("<sheet name=\"").append(escape(workbook.getSheetName(i))).append("\" sheetId=\"")
					.append(i + 1).append('"').append(state).append(" r:id=\"rId").append(i + 1).append("\"/>");
			rels.append(relation(i + 1, "worksheet", "worksheets/sheet" + (i + 1) + ".xml"));
			put("xl/worksheets/sheet" + (i + 1) + ".xml", sheet(i));
		}
		rels.append(relation(count + 1, "styles", "styles.xml"));
		rels.append(relation(count + 2, "sharedStrings", "sharedStrings.xml"));
		put("_rels/.rels", relations(relation(1, "officeDocument", "xl/workbook.xml")));
		put("xl/_rels/workbook.xml.rels", relations(rels.toString()));
		put("xl/workbook.xml", "<workbook xmlns=\"" + MAIN + "\" xmlns:r=\"" + REL + "\">"
				+ (workbook.getInternalWorkbook().isUsing1904DateWindowing() ? "<workbookPr date1904=\"1\"/>" : "")
				+ "<sheets>" + sheets + "</sheets></workbook>");
		put("xl/styles.xml", styles());
		StringBuilder sst = new StringBuilder("<sst xmlns=\"" + MAIN + "\" uniqueCount=\"" + strings.size() + "\">");
		for (String si : strings)
			sst.append(si);
		put("xl/sharedStrings.xml", sst.append("</sst>").toString());
	}

	private String sheet(int index) {
		HSSFSheet sheet = workbook.getSheetAt(index);
		StringBuilder data = new StringBuilder();
		int firstRow = -1, lastRow = 0, firstCol = 255, lastCol = 0;
		for (Row r : sheet) {
			HSSFRow row = (HSSFRow) r;
			int n = row.getRowNum() + 1;
			firstRow = firstRow < 0 ? n : firstRow;
			lastRow = n;
			data.append("<row r=\"").append(n).append('"');
			if (row.getHeight() != sheet.getDefaultRowHeight())
				data.append(" ht=\"").append(number(row.getHeightInPoints())).append("\" customHeight=\"1\"");
			if (row.getZeroHeight())
				data.append(" hidden=\"1\"");
			if (row.isFormatted())
				data.append(" s=\"").append(row.getRowStyle().getIndex()).append("\" customFormat=\"1\"");
			data.append('>');
			for (Cell c : row) {
				cell(data, (HSSFCell) c);
				firstCol = Math.min(firstCol, c.getColumnIndex());
				lastCol = Math.max(lastCol, c.getColumnIndex());
			}
			data.append("</row>");
		}

		StringBuilder out = new StringBuilder("<worksheet xmlns=\"" + MAIN + "\" xmlns:r=\"" + REL + "\"><dimension ref=\"");
		out.append(firstRow < 0 ? "A1" : new CellAddress(firstRow - 1, Math.min(firstCol, lastCol)) + ":"
				+ new CellAddress(lastRow - 1, lastCol)).append("\"/>");
		CellAddress active = sheet.getActiveCell();
		out.append("<sheetViews><sheetView workbookViewId=\"0\"")
				.append(sheet.isDisplayGridlines() ? "" : " showGridLines=\"0\"")
				.append(index == workbook.getActiveSheetIndex() ? " tabSelected=\"1\"" : "")
				.append(" topLeftCell=\"").append(new CellAddress(sheet.getTopRow(), sheet.getLeftCol()))
				.append("\"><selection activeCell=\"").append(active).append("\" sqref=\"").append(active)
				.append("\"/></sheetView></sheetViews>");
		int defaultWidth = sheet.getDefaultColumnWidth();
		out.append("<sheetFormatPr").append(defaultWidth != 8 ? " baseColWidth=\"" + defaultWidth + "\"" : "")
				.append(" defaultRowHeight=\"").append(number(sheet.getDefaultRowHeightInPoints())).append("\"/>");

		// Runs of columns of one width and visibility; those at the default width are left out.
		StringBuilder cols = new StringBuilder();
		for (int c = 0, end; c < 256; c = end + 1) {
			int width = sheet.getColumnWidth(c);
			boolean hidden = sheet.isColumnHidden(c);
			for (end = c; end < 255 && sheet.getColumnWidth(end + 1) == width
					&& sheet.isColumnHidden(end + 1) == hidden; end++)
				;
			if (width != defaultWidth * 256 || hidden)
				cols.append("<col min=\"").append(c + 1).append("\" max=\"").append(end + 1).append("\" width=\"")
						.append(number(width / 256.0)).append("\" customWidth=\"1\"")
						.append(hidden ? " hidden=\"1\"" : "").append("/>");
		}
		if (cols.length() > 0)
			out.append("<cols>").append(cols).append("</cols>");
		out.append("<sheetData>").append(data).append("</sheetData>");

		int merged = sheet.getNumMergedRegions();
		if (merged > 0) {
			out.append("<mergeCells count=\"").append(merged).append("\">");
			for (int i = 0; i < merged; i++)
				out.append("<mergeCell ref=\"").append(sheet.getMergedRegion(i).formatAsString()).append("\"/>");
			out.append("</mergeCells>");
		}
		if (drawing(sheet, index + 1))
			out.append("<drawing r:id=\"rId1\"/>");
		return out.append("</worksheet>").toString();
	}

	/**
	 * Writes one cell: strings through the shared strings, numbers, booleans, errors, and
	 * formulas with their cached value.
	 */
	private void cell(StringBuilder out, HSSFCell cell) {
		out.append("<c r=\"").append(cell.getAddress()).append("\" s=\"").append(cell.getCellStyle().getIndex())
				.append('"');
		CellType type = cell.getCellType();
		String formula = null;
		if (type == CellType.FORMULA) {
			try {
				formula = cell.getCellFormula();
			} catch (RuntimeException e) {
				// A formula POI cannot render keeps only its cached value
			}
			type = cell.getCachedFormulaResultType();
		}
		String t = null;
		String v = null;
		if (type == CellType.NUMERIC) {
			v = number(cell.getNumericCellValue());
		} else if (type == CellType.STRING && formula != null) {
			t = "str";
			v = escape(cell.getStringCellValue());
		} else if (type == CellType.STRING) {
			t = "s";
			v = String.valueOf(sharedString(cell.getRichStringCellValue()));
		} else if (type == CellType.BOOLEAN) {
			t = "b";
			v = cell.getBooleanCellValue() ? "1" : "0";
		} else if (type == CellType.ERROR) {
			t = "e";
			try {
				v = FormulaError.forInt(cell.getErrorCellValue()).getString();
			} catch (RuntimeException e) {
				v = "#N/A";
			}
		}
		if (t != null)
			out.append(" t=\"").append(t).append('"');
		if (formula == null && v == null) {
			out.append("/>");
			return;
		}
		out.append('>');
		if (formula != null)
			out.append("<f>").append(escape(formula)).append("</f>");
		if (v != null)
			out.append("<v>").append(v).append("</v>");
		out.append("</c>");
	}

	/**
	 * The index of the text in the shared strings; text with font runs is written as rich runs,
	 * the text before the first run in the cell's own font.
	 */
	private int sharedString(HSSFRichTextString text) {
		String string = text.getString();
		StringBuilder si = new StringBuilder("<si>");
		int runs = text.numFormattingRuns();
		if (runs == 0)
			si.append("<t xml:space=\"preserve\">").append(text(string)).append("</t>");
		int start = 0;
		short font = -1;
		for (int i = 0; runs > 0 && i <= runs; i++) {
			int end = i < runs ? Math.min(text.getIndexOfFormattingRun(i), string.length()) : string.length();
			if (end > start) {
				si.append("<r>");
				if (font >= 0) {
					try {
						String properties = font(workbook.getFontAt(font), "rFont");
						si.append("<rPr>").append(properties).append("</rPr>");
					} catch (RuntimeException e) {
						// A run naming a missing font keeps the cell's font
					}
				}
				si.append("<t xml:space=\"preserve\">").append(text(string.substring(start, end))).append("</t></r>");
				start = end;
			}
			if (i < runs)
				font = text.getFontOfFormattingRun(i);
		}
		String key = si.append("</si>").toString();
		Integer id = stringIds.get(key);
		if (id == null) {
			id = strings.size();
			strings.add(key);
			stringIds.put(key, id);
		}
		return id;
	}

	/**
	 * The style sheet: every HSSF cell style becomes the cellXfs entry of the same index, with its
	 * number format, font, fill, border and alignment.
	 */
	private String styles() {
		StringBuilder numFmts = new StringBuilder();
		HashSet<Short> formats = new HashSet<>();
		ArrayList<String> fonts = new ArrayList<>();
		ArrayList<String> fills = new ArrayList<>();
		ArrayList<String> borders = new ArrayList<>();
		fills.add("<fill><patternFill patternType=\"none\"/></fill>");
		fills.add("<fill><patternFill patternType=\"gray125\"/></fill>");
		StringBuilder xfs = new StringBuilder();
		int count = workbook.getNumCellStyles();
		for (int i = 0; i < count; i++) {
			HSSFCellStyle style = workbook.getCellStyleAt(i);
			short format = style.getDataFormat();
			String code = style.getDataFormatString();
			if (format != 0 && code != null && !code.equals(BuiltinFormats.getBuiltinFormat(format)) && formats.add(format))
				numFmts.append("<numFmt numFmtId=\"").append(format).append("\" formatCode=\"").append(escape(code))
						.append("\"/>");
			int font = index(fonts, "<font>" + font(style.getFont(workbook), "name") + "</font>");
			int pattern = style.getFillPattern().getCode();
			short background = style.getFillBackgroundColor();
			int fill = pattern == 0 ? 0 : index(fills, "<fill><patternFill patternType=\"" + FILLS[pattern] + "\">"
					+ color("fgColor", style.getFillForegroundColor())
					+ (pattern == 1 || background >= 64 ? "" : color("bgColor", background)) + "</patternFill></fill>");
			int border = index(borders, "<border>" + side("left", style.getBorderLeft(), style.getLeftBorderColor())
					+ side("right", style.getBorderRight(), style.getRightBorderColor())
					+ side("top", style.getBorderTop(), style.getTopBorderColor())
					+ side("bottom", style.getBorderBottom(), style.getBottomBorderColor()) + "<diagonal/></border>");
			StringBuilder align = new StringBuilder();
			if (style.getAlignment().ordinal() != 0)
				align.append(" horizontal=\"").append(HALIGN[style.getAlignment().ordinal()]).append('"');
			if (style.getVerticalAlignment() != VerticalAlignment.BOTTOM)
				align.append(" vertical=\"").append(VALIGN[style.getVerticalAlignment().ordinal()]).append('"');
			if (style.getWrapText())
				align.append(" wrapText=\"1\"");
			short rotation = style.getRotation();
			if (rotation != 0)
				align.append(" textRotation=\"").append(rotation < 0 ? 90 - rotation : rotation).append('"');
			if (style.getIndention() != 0)
				align.append(" indent=\"").append(style.getIndention()).append('"');
			xfs.append("<xf numFmtId=\"").append(format).append("\" fontId=\"").append(font).append("\" fillId=\"")
					.append(fill).append("\" borderId=\"").append(border).append("\" xfId=\"0\"")
					.append(align.length() > 0 ? "><alignment" + align + "/></xf>" : "/>");
		}
		StringBuilder out = new StringBuilder("<styleSheet xmlns=\"" + MAIN + "\">");
		if (numFmts.length() > 0)
			out.append("<numFmts count=\"").append(formats.size()).append("\">").append(numFmts).append("</numFmts>");
		list(out, "fonts", fonts);
		list(out, "fills", fills);
		list(out, "borders", borders);
		out.append("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
		out.append("<cellXfs count=\"").append(count).append("\">").append(xfs).append("</cellXfs>");
		return out.append("</styleSheet>").toString();
	}

	/**
	 * A font's properties; nameTag is "name" in a font, "rFont" in a rich run.
	 */
	private String font(HSSFFont font, String nameTag) {
		StringBuilder out = new StringBuilder();
		if (font.getBold())
			out.append("<b/>");
		if (font.getItalic())
			out.append("<i/>");
		if (font.getStrikeout())
			out.append("<strike/>");
		byte underline = font.getUnderline();
		if (underline != HSSFFont.U_NONE)
			out.append("<u val=\"").append(underline == HSSFFont.U_DOUBLE ? "double" : underline == HSSFFont.U_SINGLE_ACCOUNTING
					? "singleAccounting" : underline == HSSFFont.U_DOUBLE_ACCOUNTING ? "doubleAccounting" : "single")
					.append("\"/>");
		if (font.getTypeOffset() != HSSFFont.SS_NONE)
			out.append("<vertAlign val=\"")
					.append(font.getTypeOffset() == HSSFFont.SS_SUPER ? "superscript" : "subscript").append("\"/>");
		out.append("<sz val=\"").append(number(font.getFontHeight() / 20.0)).append("\"/>");
		out.append(color("color", font.getColor()));
		return out.append('<').append(nameTag).append(" val=\"").append(escape(font.getFontName())).append("\"/>")
				.toString();
	}

	private String side(String tag, BorderStyle style, short color) {
		if (style == BorderStyle.NONE)
			return "<" + tag + "/>";
		return "<" + tag + " style=\"" + BORDERS[style.getCode()] + "\">" + color("color", color) + "</" + tag + ">";
	}

	/**
	 * The palette colour as an rgb element, empty for the automatic colours.
	 */
	private String color(String tag, short index) {
		String hex = hex(index);
		return hex == null ? "" : "<" + tag + " rgb=\"FF" + hex + "\"/>";
	}

	/**
	 * The palette colour as RRGGBB, null for automatic colours. The palette is only read:
	 * HSSFWorkbook.getCustomPalette would add a record that spoils re-encrypting on save.
	 */
	private String hex(short index) {
		int rgb;
		byte[] entry = palette.getColor(index);
		if (entry != null)
			rgb = (entry[0] & 0xFF) << 16 | (entry[1] & 0xFF) << 8 | entry[2] & 0xFF;
		else if (index >= 0 && index < FIXED.length)
			rgb = FIXED[index];
		else if (index == 64)
			rgb = 0;
		else
			return null;
		return String.format("%06X", rgb);
	}

	/**
	 * Writes the sheet's pictures (png, jpeg and bitmap) and simple shapes (rectangles, ovals,
	 * lines and text boxes) as a drawing part with one two-cell anchor each, with its
	 * relationships and media; true when the sheet has any. The sheet's charts are kept for
	 * DrawingLoader under the part's path (written, empty if need be, for them too).
	 */
	private boolean drawing(HSSFSheet sheet, int number) {
		HSSFPatriarch patriarch = sheet.getDrawingPatriarch();
		ArrayList<DrawableElement> sheetCharts = charts(sheet);
		if (patriarch == null && sheetCharts.isEmpty())
			return false;
		StringBuilder anchors = new StringBuilder();
		StringBuilder rels = new StringBuilder();
		int id = 0, pictures = 0;
		for (HSSFShape shape : patriarch != null ? patriarch.getChildren() : new ArrayList<HSSFShape>()) {
			if (!(shape.getAnchor() instanceof HSSFClientAnchor))
				continue;
			String body;
			if (shape instanceof HSSFPicture) {
				HSSFPictureData data = ((HSSFPicture) shape).getPictureData();
				String ext = data == null ? "" : data.suggestFileExtension();
				if (!ext.equals("png") && !ext.equals("jpeg") && !ext.equals("dib"))
					continue;
				String media = "image" + (++images) + (ext.equals("dib") ? ".bmp" : "." + ext);
				ArchiveManager.getInstance().putEntry("xl/media/" + media, data.getData());
				rels.append(relation(++pictures, "image", "../media/" + media));
				body = "<xdr:pic><xdr:nvPicPr><xdr:cNvPr id=\"" + (++id + 1) + "\" name=\"Picture " + id
						+ "\"/><xdr:cNvPicPr/></xdr:nvPicPr><xdr:blipFill><a:blip r:embed=\"rId" + pictures
						+ "\"/><a:stretch><a:fillRect/></a:stretch></xdr:blipFill><xdr:spPr><a:prstGeom prst=\"rect\">"
						+ "<a:avLst/></a:prstGeom></xdr:spPr></xdr:pic>";
			} else if (shape instanceof HSSFSimpleShape && !(shape instanceof HSSFComment)) {
				int kind = ((HSSFSimpleShape) shape).getShapeType();
				if (kind != HSSFSimpleShape.OBJECT_TYPE_RECTANGLE && kind != HSSFSimpleShape.OBJECT_TYPE_OVAL
						&& kind != HSSFSimpleShape.OBJECT_TYPE_LINE && !(shape instanceof HSSFTextbox))
					continue;
				body = shape(shape, kind, ++id);
			} else {
				continue;
			}
			HSSFClientAnchor anchor = (HSSFClientAnchor) shape.getAnchor();
			anchors.append("<xdr:twoCellAnchor editAs=\"oneCell\">")
					.append(marker(sheet, "from", anchor.getCol1(), anchor.getDx1(), anchor.getRow1(), anchor.getDy1()))
					.append(marker(sheet, "to", anchor.getCol2(), anchor.getDx2(), anchor.getRow2(), anchor.getDy2()))
					.append(body).append("<xdr:clientData/></xdr:twoCellAnchor>");
		}
		if (id == 0 && sheetCharts.isEmpty())
			return false;
		if (!sheetCharts.isEmpty())
			charts.put("xl/drawings/drawing" + number + ".xml", sheetCharts);
		put("xl/drawings/drawing" + number + ".xml",
				"<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\""
						+ " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"" + REL + "\">"
						+ anchors + "</xdr:wsDr>");
		put("xl/drawings/_rels/drawing" + number + ".xml.rels", relations(rels.toString()));
		put("xl/worksheets/_rels/sheet" + number + ".xml.rels",
				relations(relation(1, "drawing", "../drawings/drawing" + number + ".xml")));
		return true;
	}

	/**
	 * A simple shape as an sp (a line as a cxnSp) with its flips, fill, outline and text.
	 */
	private String shape(HSSFShape shape, int kind, int id) {
		boolean line = kind == HSSFSimpleShape.OBJECT_TYPE_LINE;
		String tag = line ? "xdr:cxnSp" : "xdr:sp";
		HSSFClientAnchor anchor = (HSSFClientAnchor) shape.getAnchor();
		StringBuilder out = new StringBuilder("<" + tag + "><" + (line ? "xdr:nvCxnSpPr" : "xdr:nvSpPr")
				+ "><xdr:cNvPr id=\"" + (id + 1) + "\" name=\"Shape " + id + "\"/>"
				+ (line ? "<xdr:cNvCxnSpPr/></xdr:nvCxnSpPr>" : "<xdr:cNvSpPr/></xdr:nvSpPr>") + "<xdr:spPr><a:xfrm");
		out.append(anchor.isHorizontallyFlipped() ? " flipH=\"1\"" : "").append(anchor.isVerticallyFlipped() ? " flipV=\"1\"" : "");
		out.append("/><a:prstGeom prst=\"").append(line ? "line" : kind == HSSFSimpleShape.OBJECT_TYPE_OVAL ? "ellipse" : "rect")
				.append("\"><a:avLst/></a:prstGeom>");
		out.append(shape.isNoFill() || line ? "<a:noFill/>" : shapeColor(shape.getFillColor()));
		if (shape.getLineStyle() == HSSFShape.LINESTYLE_NONE)
			out.append("<a:ln><a:noFill/></a:ln>");
		else
			out.append("<a:ln w=\"").append(shape.getLineWidth()).append("\">").append(shapeColor(shape.getLineStyleColor()))
					.append("</a:ln>");
		out.append("</xdr:spPr>");
		HSSFRichTextString text = line ? null : ((HSSFSimpleShape) shape).getString();
		if (text != null && text.length() > 0)
			out.append("<xdr:txBody><a:bodyPr/><a:p><a:r><a:t>").append(escape(text.getString()))
					.append("</a:t></a:r></a:p></xdr:txBody>");
		return out.append("</").append(tag).append('>').toString();
	}

	/**
	 * An escher colour as a solid fill: BGR bytes, or a palette index when flagged 0x08000000.
	 */
	private String shapeColor(int value) {
		String hex = (value & 0x08000000) != 0 ? hex((short) (value & 0xFF))
				: String.format("%02X%02X%02X", value & 0xFF, value >> 8 & 0xFF, value >> 16 & 0xFF);
		return hex == null ? "<a:noFill/>" : "<a:solidFill><a:srgbClr val=\"" + hex + "\"/></a:solidFill>";
	}

	/**
	 * An anchor corner; HSSF offsets are 1/1024 of the column width and 1/256 of the row height,
	 * xlsx ones are EMU.
	 */
	private String marker(HSSFSheet sheet, String tag, int col, int dx, int row, int dy) {
		return "<xdr:" + tag + "><xdr:col>" + col + "</xdr:col><xdr:colOff>" + colOffset(sheet, col, dx)
				+ "</xdr:colOff><xdr:row>" + row + "</xdr:row><xdr:rowOff>" + rowOffset(sheet, row, dy) + "</xdr:rowOff></xdr:"
				+ tag + ">";
	}

	private static long colOffset(HSSFSheet sheet, int col, int dx) {
		return Math.round(dx / 1024.0 * sheet.getColumnWidthInPixels(col) * 9525);
	}

	private static long rowOffset(HSSFSheet sheet, int row, int dy) {
		HSSFRow r = sheet.getRow(row);
		float height = r != null ? r.getHeightInPoints() : sheet.getDefaultRowHeightInPoints();
		return Math.round(dy / 256.0 * height * 12700);
	}

	/**
	 * The charts DrawingLoader adds to the shapes of the drawing part at the path; empty when the
	 * part has none.
	 */
	ArrayList<DrawableElement> getCharts(String drawingPath) {
		ArrayList<DrawableElement> list = charts.get(drawingPath);
		return list != null ? list : new ArrayList<DrawableElement>();
	}

	/**
	 * The sheet's charts as GRAPHIC elements. POI's HSSFChart gives each chart's title and series
	 * (their cells are read from the sheets); the sheet's records give the rest: the anchor of the
	 * last drawing object before each chart substream, and in the substream the chart type with
	 * its bar direction and grouping, explicit series and point colours, axes gridlines and the
	 * legend. A chart without an anchor is placed at A1 at its own size.
	 */
	private ArrayList<DrawableElement> charts(HSSFSheet sheet) {
		ArrayList<DrawableElement> out = new ArrayList<>();
		HSSFChart[] found;
		try {
			found = HSSFChart.getSheetCharts(sheet);
		} catch (RuntimeException e) {
			return out;
		}
		if (found.length == 0)
			return out;
		ChartContext context = new ChartContext(getTheme());
		DefaultEscherRecordFactory factory = new DefaultEscherRecordFactory();
		EscherClientAnchorRecord anchor = null;
		ChartModel model = null;
		ChartGroupModel group = null;
		AxisModel category = null, value = null, axis = null;
		DataFormatRecord format = null;
		boolean typed = false;
		int depth = 0, formatDepth = -1, seriesAt = -1, seriesDepth = -1;
		for (RecordBase base : sheet.getSheet().getRecords()) {
			if (base instanceof EscherAggregate) {
				anchor = lastAnchor(((EscherAggregate) base).getEscherRecords(), anchor);
			} else if (base instanceof DrawingRecord) {
				byte[] data = ((DrawingRecord) base).getRecordData();
				ArrayList<EscherRecord> list = new ArrayList<>();
				try {
					for (int at = 0, n; at + 8 <= data.length; at += n) {
						EscherRecord escher = factory.createRecord(data, at);
						n = escher.fillFields(data, at, factory);
						list.add(escher);
						if (n <= 0)
							break;
					}
				} catch (RuntimeException e) {
					// A drawing record continued elsewhere keeps what was read
				}
				anchor = lastAnchor(list, anchor);
			}
			if (!(base instanceof Record))
				continue;
			Record record = (Record) base;
			int sid = record.getSid();
			if (record instanceof ChartRecord && out.size() < found.length) {
				HSSFChart chart = found[out.size()];
				model = new ChartModel();
				PlotAreaModel plot = new PlotAreaModel();
				group = new ChartGroupModel();
				plot.addChartGroup(group);
				model.setPlotArea(plot);
				category = new AxisModel();
				category.kind = AxisModel.KIND_CATEGORY;
				category.position = "b";
				value = new AxisModel();
				value.kind = AxisModel.KIND_VALUE;
				value.position = "l";
				plot.setBottomAxis(category);
				plot.setLeftAxis(value);
				if (chart.getChartTitle() != null) {
					TitleModel title = new TitleModel();
					title.text = chart.getChartTitle();
					title.bold = true;
					model.setTitle(title);
				}
				HSSFChart.HSSFSeries[] sources = chart.getSeries();
				for (int i = 0; i < sources.length; i++)
					group.addSeries(series(sheet, sources[i], i, context));
				out.add(chartElement(sheet, anchor, (ChartRecord) record, model));
				anchor = null;
				typed = false;
				depth = 0;
				formatDepth = -1;
				format = null;
				seriesAt = seriesDepth = -1;
				continue;
			}
			if (model == null)
				continue;
			byte[] bytes = record.serialize();
			if (sid == 0x000A) { // EOF of the chart substream
				model = null;
			} else if (sid == 0x1033) {
				depth++;
			} else if (sid == 0x1034) {
				if (--depth <= formatDepth)
					format = null;
				if (depth <= seriesDepth)
					seriesDepth = -1;
			} else if (sid == 0x1003) {
				seriesAt++;
				seriesDepth = depth;
			} else if (sid == 0x1051 && ((LinkedDataRecord) record).getLinkType() == 0 && seriesDepth >= 0
					&& depth == seriesDepth + 1 && seriesAt < group.series.size()) {
				// The series name: a cell's text, or a SeriesText record of its own that follows
				ArrayList<HSSFCell> name = cells(sheet, (LinkedDataRecord) record);
				String text = name.isEmpty() ? null : label(new DataFormatter(), name.get(0));
				if (text != null)
					group.series.get(seriesAt).name = text;
			} else if (record instanceof SeriesTextRecord && seriesDepth >= 0 && depth == seriesDepth + 1
					&& seriesAt < group.series.size()) {
				group.series.get(seriesAt).name = ((SeriesTextRecord) record).getText();
			} else if (sid == 0x1006) {
				format = (DataFormatRecord) record;
				formatDepth = depth;
			} else if ((sid == 0x100A || sid == 0x1007) && format != null && depth == formatDepth + 1
					&& format.getSeriesIndex() >= 0 && format.getSeriesIndex() < group.series.size()) {
				ChartGroupModel.Series series = group.series.get(format.getSeriesIndex());
				// AreaFormat: fill pattern 0 is none; LineFormat: line pattern 5 is none.
				FillStyle style = sid == 0x100A ? format(bytes, 12, 0, 14) : format(bytes, 8, 5, 12);
				int point = format.getPointNumber() & 0xFFFF;
				if (point == 0xFFFF && sid == 0x100A)
					series.fill = style;
				else if (point == 0xFFFF)
					series.line = style;
				else if (sid == 0x100A && style != null && point < series.values.length) {
					if (series.pointColors == null)
						series.pointColors = new Integer[series.values.length];
					series.pointColors[point] = style.color;
				}
			} else if (sid == 0x101D) {
				int kind = u16(bytes, 4);
				axis = kind == 0 ? category : kind == 1 ? value : null;
			} else if (sid == 0x1021 && axis != null && u16(bytes, 4) == 1) {
				axis.majorGridlines = true;
			} else if (sid == 0x1014) {
				if ((u16(bytes, 20) & 1) != 0)
					for (ChartGroupModel.Series series : group.series) {
						series.varyColors = new int[series.values.length];
						for (int i = 0; i < series.values.length; i++)
							series.varyColors[i] = context.getAutoColor(i);
					}
			} else if (record instanceof LegendRecord) {
				LegendModel legend = new LegendModel();
				legend.setVisible(true);
				int type = ((LegendRecord) record).getType();
				legend.setPosition(type == 0 ? LegendModel.POSITION_BOTTOM : type == 1 ? LegendModel.POSITION_TOP_RIGHT
						: type == 2 ? LegendModel.POSITION_TOP : type == 4 ? LegendModel.POSITION_LEFT
								: LegendModel.POSITION_RIGHT);
				model.setLegend(legend);
			} else if (!typed && sid >= 0x1017 && sid <= 0x101B || !typed && (sid == 0x103E || sid == 0x1040)) {
				typed = true;
				chartType(model.getPlotArea(), group, sid, bytes, category, value);
			}
		}
		for (DrawableElement element : out) {
			// Only scatter series have x values; the others show their categories as labels.
			for (ChartGroupModel.Series series : element.model.getPlotArea().chartGroups.get(0).series)
				if (element.model.getPlotArea().chartGroups.get(0).chartType != ChartGroupModel.TYPE_SCATTER)
					series.xValues = null;
			element.model.build();
		}
		return out;
	}

	/**
	 * Sets the group's type from a chart type record (Bar, Line, Pie, Area, Scatter, Radar,
	 * RadarArea) with its direction, grouping and hole; pies and radars lose the axes.
	 */
	private static void chartType(PlotAreaModel plot, ChartGroupModel group, int sid, byte[] bytes, AxisModel category,
			AxisModel value) {
		int flags = bytes.length >= 10 ? u16(bytes, sid == 0x1017 ? 8 : 4) : 0;
		if (sid == 0x1017) {
			group.setChartType(ChartGroupModel.TYPE_BAR);
			group.setGapAndOverlap(u16(bytes, 6) / 100f, (short) u16(bytes, 4) / 100f);
			group.setStyle((flags & 4) != 0 ? ChartGroupModel.STYLE_PERCENT_STACKED
					: (flags & 2) != 0 ? ChartGroupModel.STYLE_STACKED : ChartGroupModel.STYLE_STANDARD);
			if ((flags & 1) != 0) {
				group.setBarDirection(ChartGroupModel.BAR_HORIZONTAL);
				category.position = "l";
				value.position = "b";
				plot.setLeftAxis(category);
				plot.setBottomAxis(value);
			}
		} else if (sid == 0x1018 || sid == 0x101A) {
			group.setChartType(sid == 0x1018 ? ChartGroupModel.TYPE_LINE : ChartGroupModel.TYPE_AREA);
			group.setStyle((flags & 2) != 0 ? ChartGroupModel.STYLE_PERCENT_STACKED
					: (flags & 1) != 0 ? ChartGroupModel.STYLE_STACKED : ChartGroupModel.STYLE_STANDARD);
		} else if (sid == 0x101B) {
			group.setChartType(ChartGroupModel.TYPE_SCATTER);
		} else {
			int hole = sid == 0x1019 ? u16(bytes, 6) : 0;
			group.setChartType(sid == 0x1019 ? (hole > 0 ? ChartGroupModel.TYPE_DOUGHNUT : ChartGroupModel.TYPE_PIE)
					: ChartGroupModel.TYPE_RADAR);
			group.setHoleSize(hole);
			if (sid == 0x1040)
				group.setStyle(ChartGroupModel.STYLE_FILLED);
			plot.setLeftAxis(null);
			plot.setBottomAxis(null);
		}
	}

	/**
	 * A series with its values and category labels from the cells its links name, in any sheet
	 * of the workbook; its name is read with the records, POI gives the last series the chart
	 * title's link.
	 */
	private ChartGroupModel.Series series(HSSFSheet sheet, HSSFChart.HSSFSeries source, int index, ChartContext context) {
		ChartGroupModel.Series series = new ChartGroupModel.Series();
		series.index = index;
		series.autoColor = context.getAutoColor(index);
		DataFormatter formatter = new DataFormatter();
		series.name = "Series" + (index + 1);
		ArrayList<HSSFCell> values = cells(sheet, source.getDataValues());
		series.values = new double[values.size()];
		for (int i = 0; i < values.size(); i++) {
			HSSFCell cell = values.get(i);
			CellType type = cell == null ? CellType.BLANK
					: cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
			series.values[i] = type == CellType.NUMERIC ? cell.getNumericCellValue() : Double.NaN;
			if (type == CellType.NUMERIC && series.formatCode == null && !"General".equals(cell.getCellStyle().getDataFormatString()))
				series.formatCode = cell.getCellStyle().getDataFormatString();
		}
		ArrayList<HSSFCell> categories = cells(sheet, source.getDataCategoryLabels());
		series.categories = new String[categories.size()];
		series.xValues = new double[categories.size()];
		for (int i = 0; i < categories.size(); i++) {
			HSSFCell cell = categories.get(i);
			series.categories[i] = label(formatter, cell);
			CellType type = cell == null ? CellType.BLANK
					: cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
			if (series.xValues != null && type == CellType.NUMERIC)
				series.xValues[i] = cell.getNumericCellValue();
			else if (series.xValues != null && type == CellType.BLANK)
				series.xValues[i] = Double.NaN;
			else
				series.xValues = null;
		}
		return series;
	}

	/**
	 * The cells a link's reference or area names, row by row, null for missing ones; rows past
	 * the sheet's last row are left out.
	 */
	private ArrayList<HSSFCell> cells(HSSFSheet sheet, LinkedDataRecord link) {
		ArrayList<HSSFCell> out = new ArrayList<>();
		Ptg[] tokens = link != null ? link.getFormulaOfLink() : null;
		if (tokens == null || tokens.length == 0)
			return out;
		Ptg token = tokens[0];
		HSSFSheet source = sheet;
		try {
			if (token instanceof ExternSheetReferenceToken)
				source = workbook.getSheetAt(workbook.getInternalWorkbook()
						.getFirstSheetIndexFromExternSheetIndex(((ExternSheetReferenceToken) token).getExternSheetIndex()));
		} catch (RuntimeException e) {
			return out;
		}
		int row1, col1, row2, col2;
		if (token instanceof AreaPtgBase) {
			AreaPtgBase area = (AreaPtgBase) token;
			row1 = area.getFirstRow();
			col1 = area.getFirstColumn();
			row2 = area.getLastRow();
			col2 = area.getLastColumn();
		} else if (token instanceof RefPtgBase) {
			row1 = row2 = ((RefPtgBase) token).getRow();
			col1 = col2 = ((RefPtgBase) token).getColumn();
		} else {
			return out;
		}
		for (int r = row1; r <= Math.min(row2, source.getLastRowNum()); r++) {
			HSSFRow row = source.getRow(r);
			for (int c = col1; c <= col2; c++)
				out.add(row != null ? row.getCell(c) : null);
		}
		return out;
	}

	/**
	 * A cell's shown text (a formula's cached value), null for a blank cell.
	 */
	private static String label(DataFormatter formatter, HSSFCell cell) {
		if (cell == null)
			return null;
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		if (type == CellType.NUMERIC)
			return formatter.formatRawCellContents(cell.getNumericCellValue(), cell.getCellStyle().getDataFormat(),
					cell.getCellStyle().getDataFormatString());
		if (type == CellType.STRING)
			return cell.getStringCellValue();
		if (type == CellType.BOOLEAN)
			return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
		return null;
	}

	/**
	 * A GRAPHIC element drawing the chart, between the anchor's cells, or from A1 at the chart
	 * record's size (points in 16.16 fixed point) without one.
	 */
	private DrawableElement chartElement(HSSFSheet sheet, EscherClientAnchorRecord anchor, ChartRecord record,
			ChartModel model) {
		DrawableElement element = new DrawableElement(controller);
		element.type = ShapeType.GRAPHIC;
		element.model = model;
		if (anchor != null) {
			element.wrapType = AnchorType.TWO_CELL_ANCHOR;
			element.leftRefIndex = anchor.getCol1();
			element.leftOffset = colOffset(sheet, anchor.getCol1(), anchor.getDx1());
			element.topRefIndex = anchor.getRow1();
			element.topOffset = rowOffset(sheet, anchor.getRow1(), anchor.getDy1());
			element.rightRefIndex = anchor.getCol2();
			element.rightOffset = colOffset(sheet, anchor.getCol2(), anchor.getDx2());
			element.bottomRefIndex = anchor.getRow2();
			element.bottomOffset = rowOffset(sheet, anchor.getRow2(), anchor.getDy2());
		} else {
			element.wrapType = AnchorType.ONE_CELL_ANCHOR;
			element.leftRefIndex = 0;
			element.topRefIndex = 0;
			element.widthEmu = record.getWidth() / 65536f * 12700;
			element.heightEmu = record.getHeight() / 65536f * 12700;
		}
		return element;
	}

	private static EscherClientAnchorRecord lastAnchor(List<EscherRecord> records, EscherClientAnchorRecord last) {
		for (EscherRecord record : records) {
			if (record instanceof EscherClientAnchorRecord)
				last = (EscherClientAnchorRecord) record;
			else if (record.getChildRecords() != null)
				last = lastAnchor(record.getChildRecords(), last);
		}
		return last;
	}

	/**
	 * An AreaFormat or LineFormat record's colour (its first three bytes): null when automatic,
	 * transparent when its pattern is the one meaning none.
	 */
	private static FillStyle format(byte[] bytes, int patternAt, int none, int flagsAt) {
		if (bytes.length < flagsAt + 2 || (u16(bytes, flagsAt) & 1) != 0)
			return null;
		if (u16(bytes, patternAt) == none)
			return new FillStyle(0);
		return new FillStyle(0xFF000000 | (bytes[4] & 0xFF) << 16 | (bytes[5] & 0xFF) << 8 | bytes[6] & 0xFF);
	}

	/** A little-endian 16-bit field of a serialized record (whose body starts at 4). */
	private static int u16(byte[] bytes, int at) {
		return at + 1 < bytes.length ? (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 : 0;
	}

	private static void list(StringBuilder out, String tag, ArrayList<String> items) {
		out.append('<').append(tag).append(" count=\"").append(items.size()).append("\">");
		for (String item : items)
			out.append(item);
		out.append("</").append(tag).append('>');
	}

	private static int index(ArrayList<String> items, String item) {
		int i = items.indexOf(item);
		if (i < 0) {
			i = items.size();
			items.add(item);
		}
		return i;
	}

	/**
	 * Whole numbers without a decimal point, others as Java writes a double.
	 */
	private static String number(double value) {
		return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
	}

	/**
	 * Text for a t element: escaped, and a literal _xHHHH_ kept from being read as an escape.
	 */
	private static String text(String value) {
		return escape(value).replaceAll("_(x[0-9A-Fa-f]{4}_)", "_x005F_$1");
	}

	/**
	 * Decodes the _xHHHH_ escapes of a t element's text.
	 */
	private static String unescape(String value) {
		Matcher matcher = ESCAPED.matcher(value);
		StringBuilder out = new StringBuilder();
		int last = 0;
		for (; matcher.find(); last = matcher.end())
			out.append(value, last, matcher.start()).append((char) Integer.parseInt(matcher.group(1), 16));
		return out.append(value.substring(last)).toString();
	}

}
