/*
 * Writes pairs of entry name and content into a temporary zip, opens it through the shared
 * ArchiveManager and runs XlsxParser.parse on it. The LoadCallback records each addSheet call
 * instead of creating sheets. The first test feeds a complete small package and checks the sheet
 * list, theme colours, shared strings, cell styles, number formatting and string-table edits. The
 * second checks the error codes for a package with no workbook part and for truncated workbook
 * XML. The archive singleton is released after each test so the next parse opens a fresh file.
 */
package com.quaviza.drawing;

import static org.junit.Assert.*;

import android.text.Layout;

import com.XLSXReader.ArchiveManager;
import com.quaviza.common.ErrorCode;
import com.quaviza.format.cell.ColumnNames;
import com.quaviza.model.ooxml.text.TextRun;
import com.quaviza.modify.CellModification;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XlsxParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ArrayList<String> added = new ArrayList<>();
	/**
	 * Returning null creates no sheet objects, so only the recorded "id name path hidden" lines
	 * show what the parser found.
	 */
	private final LoadCallback callback = new LoadCallback(null) {
		@Override
		public RowMatcher addSheet(int id, String name, String path, boolean hidden) {
			added.add(id + " " + name + " " + path + " " + hidden);
			return null;
		}
	};
	private static final String R = "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
	private static final String T = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

	private ErrorCode parse(XlsxParser parser, String... parts) throws Exception {
		File file = tmp.newFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// The parts array alternates entry names with their XML, so an odd count fails at
			// parts[i + 1].
			for (int i = 0; i < parts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(parts[i]));
				zip.write(parts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		ArchiveManager.getInstance().open(file.getPath());
		return parser.parse(callback);
	}

	/**
	 * Builds one relationship element whose Type is the shared relationships prefix plus the short
	 * type name.
	 */
	private static String rel(String id, String type, String target) {
		return "<Relationship Id=\"" + id + "\" Type=\"" + T + type + "\" Target=\"" + target + "\"/>";
	}

	@After
	public void release() {
		ArchiveManager.getInstance().release();
	}

	@Test
	public void readsSheetsStringsStylesAndTheme() throws Exception {
		XlsxParser parser = new XlsxParser(null);
		assertEquals(ErrorCode.SUCCESS, parse(parser,
				"xl/workbook.xml", "<workbook " + R + "><sheets><sheet name=\"Data\" sheetId=\"4\" r:id=\"a\"/>"
						+ "<sheet name=\"Chart\" sheetId=\"5\" r:id=\"c\"/><sheet name=\"Secret\" sheetId=\"6\" state=\"hidden\" r:id=\"b\"/></sheets></workbook>",
				"xl/_rels/workbook.xml.rels", "<Relationships>" + rel("a", "worksheet", "worksheets/s1.xml")
						+ rel("b", "worksheet", "/xl/worksheets/s2.xml") + rel("c", "chartsheet", "chartsheets/c1.xml")
						+ rel("s", "styles", "styles.xml") + rel("t", "theme", "theme/theme1.xml") + rel("x", "sharedStrings", "sharedStrings.xml") + "</Relationships>",
				"xl/theme/theme1.xml", "<a:theme xmlns:a=\"a\"><a:themeElements><a:clrScheme><a:dk1><a:sysClr val=\"windowText\" lastClr=\"112233\"/></a:dk1>"
						+ "<a:accent1><a:srgbClr val=\"4472C4\"/></a:accent1></a:clrScheme></a:themeElements></a:theme>",
				"xl/sharedStrings.xml", "<sst><si><t xml:space=\"preserve\"> a_x000D_b </t></si><si><r><t>plain </t></r><r><rPr><b/><sz val=\"14\"/>"
						+ "<color rgb=\"FFFF0000\"/></rPr><t>bold</t></r><rPh><t>x</t></rPh></si></sst>",
				"xl/styles.xml", "<styleSheet><numFmts><numFmt numFmtId=\"164\" formatCode=\"[Blue]#,##0.00\"/></numFmts>"
						+ "<fonts><font><sz val=\"11\"/><name val=\"Calibri\"/></font><font><b/><u/><color theme=\"1\"/></font></fonts>"
						+ "<fills><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"solid\"><fgColor theme=\"4\" tint=\"0.5\"/></patternFill></fill></fills>"
						+ "<borders><border/><border><left style=\"thin\"><color indexed=\"10\"/></left><bottom style=\"double\"/></border></borders>"
						+ "<cellXfs><xf/><xf numFmtId=\"164\" fontId=\"1\" fillId=\"1\" borderId=\"1\"><alignment horizontal=\"right\" vertical=\"top\" wrapText=\"1\" textRotation=\"135\"/></xf>"
						+ "<xf numFmtId=\"9\"/></cellXfs></styleSheet>"));
		// The chartsheet gets no addSheet call, and ids are 0 and 1 by position rather than
		// sheetId 4 and 6. The relative target is resolved under xl/, and the absolute target
		// loses its leading slash.
		assertEquals("[0 Data xl/worksheets/s1.xml false, 1 Secret xl/worksheets/s2.xml true]", added.toString());
		// dk1 is a system colour, so its lastClr value 112233 is used with full alpha added.
		assertEquals(0xFF112233, parser.getTheme().get("dk1"));

		NumberFormats strings = parser.getNumberFormats();
		// xml:space keeps the outer spaces, and the escape _x000D_ becomes a carriage return.
		assertEquals(" a\rb ", strings.getItem(0).getText().getValue());
		// Item 1 is rich text, and its child 1 is the run marked bold, size 14 and red.
		TextRun bold = (TextRun) strings.getItem(1).getRichText().getChild(1);
		assertEquals(2, strings.getItem(1).getRichText().children.size()); // rPh left out
		// The run sets no font name, so resolving it against the default font fills in Calibri
		// from the first font entry.
		FontStyle runFont = parser.getStyles().resolveFont(bold.getRunProperties(), parser.getStyles().getDefaultFont());
		assertTrue(runFont.bold && runFont.size == 14 && runFont.color == 0xFFFF0000 && "Calibri".equals(runFont.name));

		CellFormat format = parser.getStyles().getStyleAt(1);
		// Font 1 names theme colour 1, and the expected result is dk1's 0xFF112233.
		assertEquals(0xFF112233, (int) format.getFont().color);
		assertNotNull(format.getFont().getUnderlineSpan());
		// Fill theme index 4 with tint 0.5 is expected to give 0xFFA2B8E2, a lighter form of
		// accent1's 4472C4.
		assertEquals(0xFFA2B8E2, format.fill.color);
		// Indexed colour 10 is expected to read as opaque red.
		assertEquals(0xFFFF0000, format.borders.left.color);
		// The border sets only its left and bottom sides, so top stays null.
		assertTrue(format.borders.isDouble(BorderSide.bottom) && format.borders.top == null);
		assertEquals(Layout.Alignment.ALIGN_OPPOSITE, format.toAlignment(0));
		assertEquals(Layout.Alignment.ALIGN_OPPOSITE, format.getVerticalAlignment());
		// A textRotation of 135 is expected to come out as a rotation of 45.
		assertTrue(format.isWrapped() && format.getRotation() == 45);
		// The [Blue] section of format 164 makes the span factory colour the text opaque blue.
		assertEquals(0xFF0000FF, format.getSpanFactory(format, 2).createSpan(2).getForegroundColor());

		NumberFormatter f = parser.getStyles().formatter;
		assertEquals("1,234.50", f.format(1234.5, 164, format.numFmt, Locale.US));
		// Built-in format 9 rounds 0.256 to a whole percent, giving 26%.
		assertEquals("26%", f.format(0.256, 9, parser.getStyles().getStyleAt(2).numFmt, Locale.US));
		// translateFormat rewrites the [DBNum1] format, including its quoted literals, into one
		// the formatter can apply to a serial date number.
		assertEquals("2023年3月15日", f.format(45000, 170, parser.getStyles().translateFormat("[DBNum1]yyyy\"年\"m\"月\"d\"日\""), Locale.US));

		CellModification mod = new CellModification(null);
		mod.text = "new";
		// modify adds the edited text to the string table and stores its new index in
		// mod.stringIndex.
		assertTrue(parser.getResourceTable().modify(mod));
		assertEquals("new", strings.getItem(mod.stringIndex).getText().value);
		// Column numbers start at 1: 1 is A, 26 is Z, 27 rolls over to AA and 16384 is XFD.
		assertEquals("A Z AA XFD", ColumnNames.toLetters(1) + " " + ColumnNames.toLetters(26) + " " + ColumnNames.toLetters(27) + " " + ColumnNames.toLetters(16384));
	}

	@Test
	public void missingOrBrokenWorkbookIsAnError() throws Exception {
		// A zip with no xl/workbook.xml gives IO_ERROR, while a workbook part cut off inside
		// sheets gives XML_ERROR.
		assertEquals(ErrorCode.IO_ERROR, parse(new XlsxParser(null), "a.txt", "x"));
		assertEquals(ErrorCode.XML_ERROR, parse(new XlsxParser(null), "xl/workbook.xml", "<workbook><sheets>"));
		// Neither failure reaches the callback.
		assertTrue(added.isEmpty());
	}
}
