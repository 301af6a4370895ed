package com.quaviza.drawing;

import android.os.Bundle;

import com.XLSXReader.ArchiveManager;
import com.XLSXReader.ThreadUtil;
import com.quaviza.common.AppException;
import com.quaviza.common.ErrorCode;
import com.quaviza.model.ooxml.text.StringItem;
import com.quaviza.model.ooxml.text.TextElement;
import com.quaviza.model.ooxml.text.TextRun;
import com.quaviza.model.reader.XmlDocumentHandler;
import com.quaviza.modify.CellModifier;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.sheet.ooxml.PackagePaths;
import com.quaviza.sheet.parser.handler.ElementFactory;
import com.quaviza.xml.reader.XmlReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The engine of .xlsx workbooks. parse reads the open package: the workbook part and its
 * relationships, the theme colours, styles.xml and the shared strings, then adds one sheet per
 * worksheet through the LoadCallback. The worksheets themselves are read later by their
 * SheetLayouts.
 */
public class XlsxParser extends SheetParser {
	private static final Pattern ESCAPE = Pattern.compile("_x([0-9A-Fa-f]{4})_");
	static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
	/** The start of the content types of SpreadsheetML parts. */
	static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.";

	/**
	 * Colours of the default Office theme, used when the package has no theme part.
	 */
	private static final String[][] DEFAULT_THEME = {{"dk1", "000000"}, {"lt1", "FFFFFF"}, {"dk2", "1F497D"},
			{"lt2", "EEECE1"}, {"accent1", "4F81BD"}, {"accent2", "C0504D"}, {"accent3", "9BBB59"},
			{"accent4", "8064A2"}, {"accent5", "4BACC6"}, {"accent6", "F79646"}, {"hlink", "0000FF"},
			{"folHlink", "800080"}};

	private Styles styles = null;
	private NumberFormats sharedStrings = new NumberFormats();

	/** The element builder of the shared strings: t and r give their text model classes. */
	private static final ElementFactory TEXT_MODEL = new ElementFactory() {
		@Override
		protected ElementNode createChartElement(String name) {
			return "t".equals(name) ? new TextElement() : "r".equals(name) ? new TextRun() : null;
		}
	};
	private HashMap theme = null;
	private String sharedStringsPath = null;
	private int loadedStrings = 0;

	public XlsxParser(SheetController controller) {
		super(controller);
	}

	/**
	 * Returns IO_ERROR when the package has no workbook part, XML_ERROR when the workbook, styles
	 * or shared strings cannot be read, ABORTED when the thread is interrupted.
	 */
	@Override
	public ErrorCode parse(LoadCallback callback) {
		try {
			String workbookPath = findWorkbook();
			ElementNode workbook = readPart(workbookPath, false);
			if (workbook == null)
				return ErrorCode.IO_ERROR;
			if (!"workbook".equals(workbook.name))
				return ErrorCode.XML_ERROR;
			HashMap rels = readRelationships(workbookPath);
			String base = getParentDir(workbookPath);
			ThreadUtil.checkpoint();

			theme = readTheme(findPart(rels, "/theme", base + "theme/theme1.xml"));
			styles = new Styles(readPart(findPart(rels, "/styles", base + "styles.xml"), false), theme);
			sharedStringsPath = findPart(rels, "/sharedStrings", base + "sharedStrings.xml");
			readSharedStrings(sharedStringsPath);
			loadedStrings = countStrings();
			ThreadUtil.checkpoint();

			ElementNode sheets = workbook.getChild("sheets");
			int index = 0;
			if (sheets != null && sheets.children != null) {
				for (Object item : sheets.children) {
					ElementNode sheet = (ElementNode) item;
					String[] rel = (String[]) rels.get(sheet.getAttribute("id"));
					// Chart, dialog and macro sheets have no cells to show.
					if (rel == null || !rel[0].endsWith("/worksheet"))
						continue;
					String state = sheet.getAttribute("state");
					boolean hidden = "hidden".equals(state) || "veryHidden".equals(state);
					callback.addSheet(index++, sheet.getAttribute("name"), rel[1], hidden);
				}
			}
			return ErrorCode.SUCCESS;
		} catch (AppException e) {
			e.printStackTrace();
			return e.code;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return ErrorCode.XML_ERROR;
		}
	}

	/**
	 * Writes the workbook to env's "path" as a new package: each edited sheet as its row blocks
	 * write it, the shared strings with the text that edits added (a new part gets its content type
	 * and workbook relationship), every other part as it was.
	 * Returns the path written, or null when there is no path or the package cannot be written.
	 */
	@Override
	public String finish(Bundle env) {
		String path = env == null ? null : env.getString("path");
		if (path == null)
			return null;
		HashMap parts = new HashMap();
		File temp = new File(path + ".tmp");
		try {
			ArrayList names = ArchiveManager.getInstance().getEntryNames();
			for (Object item : controller.mSheets) {
				SheetLayout sheet = (SheetLayout) ((RowMatcher) item).getSheet();
				ByteArrayOutputStream sheetXml = new ByteArrayOutputStream();
				if (sheet.exportTo(sheetXml) && sheetXml.size() > 0)
					parts.put(sheet.getSheetPath(), sheetXml.toByteArray());
			}
			int total = countStrings();
			if (total > loadedStrings) {
				StringBuilder added = new StringBuilder();
				for (int i = loadedStrings; i < total; i++)
					added.append("<si><t xml:space=\"preserve\">")
							.append(escape(sharedStrings.getItem(i).getText().value)).append("</t></si>");
				InputStream in = ArchiveManager.getInstance().openEntry(sharedStringsPath);
				if (in == null) {
					// A new part: the package gives its content type and the workbook its relationship.
					names.add(sharedStringsPath);
					String types = new String(readAll(ArchiveManager.getInstance().openEntry("[Content_Types].xml")),
							StandardCharsets.UTF_8);
					parts.put("[Content_Types].xml", types.replace("</Types>", "<Override PartName=\"/" + sharedStringsPath
							+ "\" ContentType=\"" + CONTENT_TYPE + "sharedStrings+xml\"/></Types>").getBytes(StandardCharsets.UTF_8));
					String workbookPath = findWorkbook();
					String relsPath = PackagePaths.toRelsPath(workbookPath);
					String rels = new String(readAll(ArchiveManager.getInstance().openEntry(relsPath)), StandardCharsets.UTF_8);
					int id = 1;
					while (rels.contains("Id=\"rId" + id + "\""))
						id++;
					parts.put(relsPath, rels.replace("</Relationships>", relation(id, "sharedStrings",
							sharedStringsPath.substring(getParentDir(workbookPath).length())) + "</Relationships>")
							.getBytes(StandardCharsets.UTF_8));
				}
				String xml = in == null ? HEAD + "<sst xmlns=\"" + MAIN + "\"></sst>" : new String(readAll(in), StandardCharsets.UTF_8);
				xml = xml.replaceFirst("\\bcount=\"\\d+\"", "count=\"" + total + "\"")
						.replaceFirst("\\buniqueCount=\"\\d+\"", "uniqueCount=\"" + total + "\"");
				int end = xml.lastIndexOf("</sst>");
				parts.put(sharedStringsPath, (xml.substring(0, end) + added + xml.substring(end)).getBytes(StandardCharsets.UTF_8));
			}
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
				for (Object name : names) {
					byte[] data = (byte[]) parts.get(name);
					InputStream in = data == null ? ArchiveManager.getInstance().openEntry((String) name) : null;
					zip.putNextEntry(new ZipEntry((String) name));
					zip.write(data != null ? data : readAll(in));
					zip.closeEntry();
				}
			}
			if (!temp.renameTo(new File(path)))
				throw new IOException("cannot write " + path);
			return path;
		} catch (Exception e) {
			temp.delete();
			controller.reportError(ErrorCode.IO_ERROR, "XlsxParser:finish", e);
			return null;
		}
	}

	static String relation(int id, String type, String target) {
		return "<Relationship Id=\"rId" + id + "\" Type=\"" + REL + "/" + type + "\" Target=\"" + target + "\"/>";
	}

	static String relations(String items) {
		return "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" + items
				+ "</Relationships>";
	}

	/** Puts the part, behind the XML declaration, into the ArchiveManager's memory. */
	static void put(String part, String xml) {
		ArchiveManager.getInstance().putEntry(part, (HEAD + xml).getBytes(StandardCharsets.UTF_8));
	}

	private int countStrings() {
		int count = loadedStrings;
		while (sharedStrings.getItem(count) != null)
			count++;
		return count;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = stream.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}

	/**
	 * Escapes the XML markup characters and drops the control characters XML cannot hold, CR
	 * included: an XML reader turns CRLF into LF anyway.
	 */
	static String escape(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '&')
				out.append("&amp;");
			else if (c == '<')
				out.append("&lt;");
			else if (c == '>')
				out.append("&gt;");
			else if (c == '"')
				out.append("&quot;");
			else if (c >= 0x20 || c == '\t' || c == '\n')
				out.append(c);
		}
		return out.toString();
	}

	@Override
	public CellModifier getResourceTable() {
		return sharedStrings;
	}

	@Override
	public Styles getStyles() {
		return styles;
	}

	@Override
	public NumberFormats getNumberFormats() {
		return sharedStrings;
	}

	@Override
	public HashMap getTheme() {
		return theme;
	}

	/**
	 * The workbook part named by the package relationships; xl/workbook.xml when they name none.
	 */
	private String findWorkbook() throws IOException {
		HashMap rels = readRelationships("");
		return findPart(rels, "/officeDocument", "xl/workbook.xml");
	}

	private static String findPart(HashMap rels, String typeSuffix, String fallback) {
		for (Object value : rels.values()) {
			String[] rel = (String[]) value;
			if (rel[0].endsWith(typeSuffix))
				return rel[1];
		}
		return fallback;
	}

	private static String getParentDir(String partPath) {
		int slash = partPath.lastIndexOf('/');
		return slash >= 0 ? partPath.substring(0, slash + 1) : "";
	}

	/**
	 * The relationships of a part (or of the package, for ""): Id to {Type, part path}. Targets
	 * are resolved against the part's folder, or taken from the package root when they start with
	 * '/'. External targets are left out.
	 */
	private static HashMap readRelationships(String partPath) throws IOException {
		HashMap rels = new HashMap();
		String dir = getParentDir(partPath);
		String name = partPath.substring(dir.length());
		ElementNode root = readPart(dir + "_rels/" + name + ".rels", false);
		if (root == null || root.children == null)
			return rels;
		for (Object item : root.children) {
			ElementNode rel = (ElementNode) item;
			String target = rel.getAttribute("Target");
			if (rel.getAttribute("Id") == null || target == null || "External".equals(rel.getAttribute("TargetMode")))
				continue;
			String type = rel.getAttribute("Type") != null ? rel.getAttribute("Type") : "";
			String path = PackagePaths.normalizePath(target.startsWith("/") ? target : dir + target);
			rels.put(rel.getAttribute("Id"), new String[] {type, path});
		}
		return rels;
	}

	/**
	 * The theme's scheme colours as ARGB; the default Office colours when the part is missing or
	 * cannot be read.
	 */
	private static HashMap readTheme(String path) {
		HashMap colors = new HashMap();
		for (String[] pair : DEFAULT_THEME)
			colors.put(pair[0], 0xFF000000 | Integer.parseInt(pair[1], 16));
		try {
			ElementNode root = readPart(path, false);
			ElementNode elements = root != null ? root.getChild("themeElements") : null;
			ElementNode scheme = elements != null ? elements.getChild("clrScheme") : null;
			if (scheme == null || scheme.children == null)
				return colors;
			for (Object item : scheme.children) {
				ElementNode entry = (ElementNode) item;
				ElementNode color = entry.getChild(0);
				if (color == null)
					continue;
				String rgb = "sysClr".equals(color.name) ? color.getAttribute("lastClr") : color.getAttribute("val");
				if (rgb != null && rgb.length() == 6)
					colors.put(entry.name, 0xFF000000 | Integer.parseInt(rgb, 16));
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		return colors;
	}

	/**
	 * Reads the si items of the shared-strings part in order; a missing part leaves the table
	 * empty.
	 */
	private void readSharedStrings(String path) throws IOException, AppException {
		ElementNode table = readPart(path, true);
		if (table == null)
			return;
		for (Object item : table.children) {
			ElementNode si = (ElementNode) item;
			if (!"si".equals(si.name))
				continue;
			int index = sharedStrings.add(toStringItem(si));
			if (index % 1000 == 0)
				ThreadUtil.checkpoint();
		}
	}

	private static StringItem toStringItem(ElementNode si) {
		TextElement text = null;
		ElementNode rich = null;
		if (si.children != null) {
			for (Object item : si.children) {
				if (item instanceof TextElement) {
					text = decoded((TextElement) item);
				} else if (item instanceof TextRun) {
					decoded(((TextRun) item).getText());
					if (rich == null) {
						rich = new ElementNode();
						rich.name = "si";
						rich.children = new ArrayList();
					}
					rich.children.add(item);
				}
			}
		}
		if (text == null && rich == null) {
			text = new TextElement();
			text.value = "";
		}
		return new StringItem(text, rich);
	}

	/**
	 * The part as an element tree read with the package's XmlReader, or null when the package has
	 * no such part. With textModel, t elements become TextElements and r elements TextRuns.
	 */
	static ElementNode readPart(String path, boolean textModel) throws IOException {
		InputStream in = ArchiveManager.getInstance().openEntry(path);
		if (in == null)
			return null;
		XmlDocumentHandler handler = new XmlDocumentHandler(textModel ? TEXT_MODEL : new ElementFactory());
		XmlReader reader = new XmlReader(false, null);
		reader.pushHandler(handler);
		try {
			reader.parse(in);
		} finally {
			in.close();
		}
		return handler.getRoot();
	}

	/**
	 * A t element's text as written, with _xHHHH_ escapes decoded; "" when it has none.
	 */
	private static TextElement decoded(TextElement text) {
		if (text != null)
			text.value = text.value != null ? decodeEscapes(text.value) : "";
		return text;
	}

	private static String decodeEscapes(String value) {
		if (value.indexOf("_x") < 0)
			return value;
		Matcher matcher = ESCAPE.matcher(value);
		StringBuffer out = new StringBuffer();
		while (matcher.find())
			matcher.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
		matcher.appendTail(out);
		return out.toString();
	}
}
