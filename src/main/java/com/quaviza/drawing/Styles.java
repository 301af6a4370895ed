package com.quaviza.drawing;

import com.quaviza.ooxml.ElementNode;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The style book of a workbook, read from styles.xml: number formats, fonts, fills, borders and
 * the cell formats (cellXfs) that cells point at by index. Colours are resolved to ARGB against
 * the theme and the indexed palette when the part is read.
 */
public class Styles {
	/**
	 * Theme colour index of SpreadsheetML to scheme name; the first two pairs are swapped against
	 * the order of the theme part.
	 */
	static final String[] THEME_ORDER = {"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4",
			"accent5", "accent6", "hlink", "folHlink"};

	/**
	 * The default indexed palette (indexes 0 to 63) of SpreadsheetML.
	 */
	static final int[] DEFAULT_PALETTE = {
			0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
			0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
			0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
			0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
			0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
			0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
			0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
			0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333};

	private static final Pattern NUMERAL_TAG = Pattern.compile("\\[(?i:DBNum|NatNum)\\d+\\]");
	private static final Pattern COLOR_CODE = Pattern.compile("\\[([A-Za-z]+)(\\d*)\\]");
	private static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue", "yellow", "magenta", "cyan"};

	public final NumberFormatter formatter = new NumberFormatter();

	private final HashMap theme;
	private int[] palette = DEFAULT_PALETTE;
	private final HashMap customFormats = new HashMap();
	private final ArrayList fonts = new ArrayList();
	private final ArrayList fills = new ArrayList();
	private final ArrayList borders = new ArrayList();
	private final ArrayList formats = new ArrayList();
	private final ConcurrentHashMap translated = new ConcurrentHashMap();

	/**
	 * styleSheet is the root of styles.xml, or null for a workbook without styles; theme maps
	 * scheme names to ARGB and may be null.
	 */
	public Styles(ElementNode styleSheet, HashMap theme) {
		this.theme = theme;
		if (styleSheet == null)
			return;
		readPalette(styleSheet.getChild("colors"));
		for (ElementNode node : children(styleSheet.getChild("numFmts"))) {
			String code = node.getAttribute("formatCode");
			if (code != null)
				customFormats.put(toInt(node.getAttribute("numFmtId"), -1), code);
		}
		for (ElementNode node : children(styleSheet.getChild("fonts")))
			fonts.add(readFont(node, null));
		for (ElementNode node : children(styleSheet.getChild("fills")))
			fills.add(readFill(node));
		for (ElementNode node : children(styleSheet.getChild("borders")))
			borders.add(readBorders(node));
		for (ElementNode node : children(styleSheet.getChild("cellXfs")))
			formats.add(readFormat(node));
	}

	/**
	 * The cell format at the cell's style index, or null when there is none.
	 */
	public CellFormat getStyleAt(int index) {
		return index >= 0 && index < formats.size() ? (CellFormat) formats.get(index) : null;
	}

	/**
	 * Font 0 of the workbook; Calibri 11 when styles.xml has no fonts.
	 */
	public FontStyle getDefaultFont() {
		return fonts.isEmpty() ? new FontStyle() : (FontStyle) fonts.get(0);
	}

	/**
	 * The colour span factory of the format, or of cell format 0 when format is null.
	 */
	public SpanFactory getSpanFactory(CellFormat format, int type) {
		CellFormat source = format != null ? format : getStyleAt(0);
		return source != null ? source.getSpanFactory(source, type) : null;
	}

	public SpanFactory getColorSpan(CellFormat format, int type) {
		return getSpanFactory(format, type);
	}

	/**
	 * The font of a rich-text run: base with the run properties (rPr) laid over it. Without run
	 * properties the base itself is returned.
	 */
	public FontStyle resolveFont(ElementNode runProperties, FontStyle base) {
		if (runProperties == null)
			return base;
		return readFont(runProperties, base);
	}

	/**
	 * Rewrites a format code into the form the formatter reads: [DBNumN] and [NatNumN] numeral
	 * tags are dropped, and in date formats quoted or backslash-escaped literals that hold no
	 * ASCII letters are unquoted (yyyy"年"m"月" and yyyy\年m\月 give yyyy年m月).
	 */
	public String translateFormat(String numFmt) {
		String known = (String) translated.get(numFmt);
		if (known != null)
			return known;
		String fmt = NUMERAL_TAG.matcher(numFmt).replaceAll("");
		if (DateUtil.isADateFormat(-1, fmt))
			fmt = unquoteLiterals(fmt);
		translated.put(numFmt, fmt);
		return fmt;
	}

	private static String unquoteLiterals(String fmt) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < fmt.length(); i++) {
			char c = fmt.charAt(i);
			if (c == '"') {
				int end = fmt.indexOf('"', i + 1);
				if (end < 0)
					end = fmt.length();
				String literal = fmt.substring(i + 1, end);
				if (literal.matches("[^A-Za-z]*"))
					out.append(literal);
				else
					out.append('"').append(literal).append('"');
				i = end;
			} else if (c == '\\' && i + 1 < fmt.length() && fmt.charAt(i + 1) > 127) {
				out.append(fmt.charAt(++i));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	private static ArrayList<ElementNode> children(ElementNode node) {
		ArrayList<ElementNode> list = new ArrayList<>();
		if (node != null && node.children != null) {
			for (Object child : node.children)
				list.add((ElementNode) child);
		}
		return list;
	}

	private static int toInt(String value, int fallback) {
		try {
			return value != null ? (int) Double.parseDouble(value) : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static boolean isOn(ElementNode node) {
		String val = node.getAttribute("val");
		return val == null || "1".equals(val) || "true".equalsIgnoreCase(val) || "on".equalsIgnoreCase(val);
	}

	private void readPalette(ElementNode colors) {
		ArrayList<ElementNode> list = children(colors != null ? colors.getChild("indexedColors") : null);
		if (list.isEmpty())
			return;
		palette = DEFAULT_PALETTE.clone();
		for (int i = 0; i < list.size() && i < palette.length; i++) {
			Integer rgb = parseRgb(list.get(i).getAttribute("rgb"));
			if (rgb != null)
				palette[i] = rgb;
		}
	}

	private static Integer parseRgb(String rgb) {
		if (rgb == null || (rgb.length() != 6 && rgb.length() != 8))
			return null;
		try {
			// The alpha byte of the file is ignored, as spreadsheet programs do.
			return 0xFF000000 | (int) (Long.parseLong(rgb, 16) & 0xFFFFFF);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The ARGB colour of a color element (rgb, theme or indexed, with tint); null for automatic
	 * colour or when nothing is given.
	 */
	Integer resolveColor(ElementNode node) {
		if (node == null || "1".equals(node.getAttribute("auto")) || "true".equals(node.getAttribute("auto")))
			return null;
		Integer color = parseRgb(node.getAttribute("rgb"));
		if (color == null && node.getAttribute("theme") != null && theme != null) {
			int index = toInt(node.getAttribute("theme"), -1);
			if (index >= 0 && index < THEME_ORDER.length)
				color = (Integer) theme.get(THEME_ORDER[index]);
		}
		if (color == null && node.getAttribute("indexed") != null) {
			int index = toInt(node.getAttribute("indexed"), -1);
			if (index >= 0 && index < palette.length)
				color = 0xFF000000 | palette[index];
			else if (index == 65)
				color = 0xFFFFFFFF;
		}
		String tint = node.getAttribute("tint");
		if (color != null && tint != null) {
			try {
				color = applyTint(color, Double.parseDouble(tint));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return color;
	}

	/**
	 * Lightens (tint > 0) or darkens (tint < 0) the colour's HSL lightness as SpreadsheetML
	 * describes.
	 */
	static int applyTint(int argb, double tint) {
		double r = ((argb >> 16) & 0xFF) / 255.0, g = ((argb >> 8) & 0xFF) / 255.0, b = (argb & 0xFF) / 255.0;
		double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		double l = (max + min) / 2, h = 0, s = 0;
		if (max != min) {
			double d = max - min;
			s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
			if (max == r)
				h = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g)
				h = (b - r) / d + 2;
			else
				h = (r - g) / d + 4;
			h /= 6;
		}
		l = tint < 0 ? l * (1 + tint) : l * (1 - tint) + tint;
		if (s == 0) {
			r = g = b = l;
		} else {
			double q = l < 0.5 ? l * (1 + s) : l + s - l * s, p = 2 * l - q;
			r = hueToRgb(p, q, h + 1.0 / 3);
			g = hueToRgb(p, q, h);
			b = hueToRgb(p, q, h - 1.0 / 3);
		}
		return (argb & 0xFF000000) | ((int) Math.round(r * 255) << 16) | ((int) Math.round(g * 255) << 8) | (int) Math.round(b * 255);
	}

	private static double hueToRgb(double p, double q, double t) {
		if (t < 0)
			t += 1;
		if (t > 1)
			t -= 1;
		if (t < 1.0 / 6)
			return p + (q - p) * 6 * t;
		if (t < 1.0 / 2)
			return q;
		if (t < 2.0 / 3)
			return p + (q - p) * (2.0 / 3 - t) * 6;
		return p;
	}

	private FontStyle readFont(ElementNode node, FontStyle base) {
		FontStyle font = base != null ? base.copy() : new FontStyle();
		for (ElementNode child : children(node)) {
			String val = child.getAttribute("val");
			switch (child.name) {
				case "b":
					font.bold = isOn(child);
					break;
				case "i":
					font.italic = isOn(child);
					break;
				case "strike":
					font.strike = isOn(child);
					break;
				case "u":
					font.underline = !"none".equals(val);
					break;
				case "sz":
					try {
						font.size = Float.parseFloat(val);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case "color":
					font.color = resolveColor(child);
					break;
				case "name":
				case "rFont":
					if (val != null)
						font.name = val;
					break;
				default:
					break;
			}
		}
		return font;
	}

	/**
	 * A pattern fill becomes one colour: solid takes the foreground colour, the other patterns mix
	 * foreground into background by their share of foreground dots. No pattern gives null.
	 */
	private FillStyle readFill(ElementNode node) {
		ElementNode pattern = node.getChild("patternFill");
		if (pattern == null)
			return null;
		String type = pattern.getAttribute("patternType");
		if (type == null || "none".equals(type))
			return null;
		Integer fg = resolveColor(pattern.getChild("fgColor"));
		int front = fg != null ? fg : 0xFF000000;
		if ("solid".equals(type))
			return new FillStyle(front);
		Integer bg = resolveColor(pattern.getChild("bgColor"));
		int back = bg != null ? bg : 0xFFFFFFFF;
		double share;
		if ("gray0625".equals(type))
			share = 0.0625;
		else if ("gray125".equals(type))
			share = 0.125;
		else if ("darkGray".equals(type))
			share = 0.75;
		else if (type.startsWith("light"))
			share = 0.25;
		else
			share = 0.5;
		int color = 0xFF000000;
		for (int shift = 0; shift <= 16; shift += 8) {
			int mixed = (int) Math.round(((front >> shift) & 0xFF) * share + ((back >> shift) & 0xFF) * (1 - share));
			color |= mixed << shift;
		}
		return new FillStyle(color);
	}

	private BorderSet readBorders(ElementNode node) {
		BorderSet set = new BorderSet();
		boolean any = false;
		for (ElementNode child : children(node)) {
			int style = BorderLine.parseStyle(child.getAttribute("style"));
			if (style == 0)
				continue;
			Integer color = resolveColor(child.getChild("color"));
			BorderLine line = new BorderLine(style, color != null ? color : 0xFF000000);
			switch (child.name) {
				case "left":
				case "start":
					set.left = line;
					break;
				case "right":
				case "end":
					set.right = line;
					break;
				case "top":
					set.top = line;
					break;
				case "bottom":
					set.bottom = line;
					break;
				case "diagonal":
					set.diagonal = line;
					break;
				default:
					continue;
			}
			any = true;
		}
		if (set.diagonal != null) {
			String up = node.getAttribute("diagonalUp");
			String down = node.getAttribute("diagonalDown");
			set.diagonalUp = "1".equals(up) || "true".equals(up) ? "1" : null;
			set.diagonalDown = "1".equals(down) || "true".equals(down) ? "1" : null;
		}
		return any ? set : null;
	}

	private CellFormat readFormat(ElementNode xf) {
		CellFormat format = new CellFormat();
		format.numFmtId = toInt(xf.getAttribute("numFmtId"), 0);
		format.numFmt = (String) customFormats.get(format.numFmtId);
		if (format.numFmt == null)
			format.numFmt = BuiltinFormats.getBuiltinFormat(format.numFmtId);
		format.formatColor = getFormatColor(format.numFmt);
		int fontId = toInt(xf.getAttribute("fontId"), 0);
		if (fontId >= 0 && fontId < fonts.size())
			format.font = (FontStyle) fonts.get(fontId);
		int fillId = toInt(xf.getAttribute("fillId"), 0);
		if (fillId >= 0 && fillId < fills.size())
			format.fill = (FillStyle) fills.get(fillId);
		int borderId = toInt(xf.getAttribute("borderId"), 0);
		if (borderId >= 0 && borderId < borders.size())
			format.borders = (BorderSet) borders.get(borderId);
		ElementNode alignment = xf.getChild("alignment");
		if (alignment != null) {
			String horizontal = alignment.getAttribute("horizontal");
			for (int i = 0; i < CellFormat.HORIZONTAL_NAMES.length; i++) {
				if (CellFormat.HORIZONTAL_NAMES[i].equals(horizontal))
					format.horizontal = i;
			}
			if (alignment.getAttribute("vertical") != null)
				format.vertical = alignment.getAttribute("vertical");
			String wrap = alignment.getAttribute("wrapText");
			format.wrapped = "1".equals(wrap) || "true".equals(wrap);
			format.textRotation = toInt(alignment.getAttribute("textRotation"), 0);
		}
		return format;
	}

	/**
	 * The colour code shared by every section of the format ([Red], [Color10] ...); null when a
	 * section has none or the sections differ, as the colour would then depend on the value.
	 */
	private Integer getFormatColor(String numFmt) {
		if (numFmt == null || numFmt.indexOf('[') < 0)
			return null;
		Integer shared = null;
		for (String section : numFmt.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1)) {
			Integer color = null;
			Matcher m = COLOR_CODE.matcher(section);
			while (color == null && m.find()) {
				String name = m.group(1).toLowerCase(Locale.ROOT);
				if ("color".equals(name) && !m.group(2).isEmpty()) {
					int index = Integer.parseInt(m.group(2)) + 7;
					if (index < palette.length)
						color = 0xFF000000 | palette[index];
				} else if (m.group(2).isEmpty()) {
					for (int i = 0; i < COLOR_NAMES.length; i++) {
						if (COLOR_NAMES[i].equals(name))
							color = 0xFF000000 | DEFAULT_PALETTE[i];
					}
				}
			}
			if (color == null || (shared != null && !shared.equals(color)))
				return null;
			shared = color;
		}
		return shared;
	}
}
