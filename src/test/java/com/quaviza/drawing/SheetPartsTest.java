/*
 * Parses worksheet XML fragments into a SheetLayout with parseBytes followed by applyFormatting,
 * then checks sheet defaults, column geometry, merged ranges, view anchors and hyperlinks. The
 * default row height and column width are static fields that a sheet's sheetFormatPr overwrites,
 * so an @After hook restores them. The second test checks that a sheet without sheetFormatPr
 * returns the statics to their defaults, and that a cleared layout reads its columns again.
 */
package com.quaviza.drawing;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SheetPartsTest {
	private static final String HEAD = "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
			+ "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">";

	/**
	 * Both steps must succeed. applyFormatting is given the navigator and autoPilot that
	 * parseBytes left on the layout.
	 */
	private SheetLayout read(String body) {
		SheetLayout layout = new SheetLayout(new SheetController(null), 0, "S", "xl/worksheets/sheet1.xml");
		assertTrue(layout.parseBytes((HEAD + body + "</worksheet>").getBytes(StandardCharsets.UTF_8)));
		assertTrue(layout.applyFormatting(layout.getNav(), layout.autoPilot));
		return layout;
	}

	@After
	public void resetDefaults() {
		SheetLayout.defaultRowHeight = Defaults.DEFAULT_ROW_HEIGHT;
		SheetLayout.defaultColumnWidth = Defaults.DEFAULT_COLUMN_WIDTH;
	}

	@Test
	public void readsSizesViewMergesAndLinks() {
		SheetLayout layout = read("<dimension ref=\"B2:F20\"/>"
				+ "<sheetViews><sheetView zoomScale=\"150\" topLeftCell=\"C10\"><pane ySplit=\"1\"/>"
				+ "<selection pane=\"bottomLeft\" activeCell=\"$D$12\" sqref=\"D12\"/></sheetView></sheetViews>"
				+ "<sheetFormatPr baseColWidth=\"10\" defaultRowHeight=\"18\"/>"
				+ "<cols><col min=\"1\" max=\"1\" width=\"20\" style=\"3\" customWidth=\"1\"/>"
				+ "<col min=\"3\" max=\"4\" width=\"9\" hidden=\"1\"/><col min=\"5\" max=\"5\" width=\"9.140625\"/></cols>"
				+ "<sheetData/><mergeCells count=\"1\"><mergeCell ref=\"C4:B2\"/></mergeCells>"
				+ "<hyperlinks><hyperlink ref=\"A1:A2\" location=\"Sheet2!A1\"/></hyperlinks>");

		// 18 pt at 96 dpi; baseColWidth 10 gives 10 * 7 + 5 = 75, rounded up to 80.
		assertEquals(24f, SheetLayout.defaultRowHeight, 0.01f);
		assertEquals(80f, SheetLayout.defaultColumnWidth, 0.01f);

		// Column 1 is 140 px with its style as label; column 2 (no col element) takes the default;
		// 3 and 4 are hidden and take no space; column 5 starts right after column 2.
		RangeEntry first = layout.getColumnEntry(1);
		// Width 20 becomes 140 px at 7 px per width unit.
		assertEquals(140f, first.right - first.left, 0.01f);
		assertEquals("3", first.label);
		RangeEntry second = layout.getColumnEntry(2);
		assertEquals(140f, second.left, 0.01f);
		assertEquals(220f, second.right, 0.01f);
		assertEquals(second.right, layout.getColumnEntry(4).right, 0.01f);
		RangeEntry fifth = layout.getColumnEntry(5);
		assertEquals(220f, fifth.left, 0.01f);
		// Width 9.140625 times 7 gives 63.98, which comes out as 64 px.
		assertEquals(64f, fifth.right - fifth.left, 0.01f);
		ArrayList visible = layout.getColumnsInRange(0, 250);
		// The range 0 to 250 covers column 1 (0 to 140), column 2 (140 to 220) and column 5 (from
		// 220). Hidden columns 3 and 4 are not returned.
		assertEquals(3, visible.size());
		assertEquals(5, ((RangeEntry) visible.get(2)).getIndex());

		// A reversed merge ref is normalised; every covered cell answers with the same range.
		SpanRange merged = layout.getSpan(3, 3);
		assertNotNull(merged);
		assertSame(merged, layout.getSpan(2, 2));
		assertEquals(2, merged.startRow);
		assertEquals(4, merged.endRow);
		assertEquals(2, merged.startColumn);
		assertEquals(3, merged.endColumn);
		// Row 5 lies outside the merged rows 2 to 4.
		assertNull(layout.getSpan(5, 2));

		assertEquals("C10", layout.anchorStart);
		assertEquals("D12", layout.anchorEnd);
		// A zoomScale of 150 gives a factor of 1.5.
		assertEquals(1.5f, layout.offsetX, 0.001f);
		// The dimension ref B2:F20 sets the static grid bounds to column 2 on the left and row 20
		// at the bottom.
		assertEquals(2, SheetLayout.gridLeft);
		assertEquals(20, SheetLayout.gridBottom);
		// The hyperlink on A1:A2 with an internal location reads as "#" followed by the location
		// for row 2, column 1. Row 3 is outside the link.
		assertEquals("#Sheet2!A1", layout.getCellText(2, 1));
		assertNull(layout.getCellText(3, 1));
	}

	@Test
	public void sheetWithoutFormatGoesBackToDefaultsAndLayoutReloadsAfterClear() {
		read("<sheetFormatPr defaultRowHeight=\"30\" defaultColWidth=\"20\"/><sheetData/>");
		// A directly given defaultColWidth of 20 becomes 20 × 7 = 140 px.
		assertEquals(140f, SheetLayout.defaultColumnWidth, 0.01f);

		SheetLayout layout = read("<cols><col min=\"2\" max=\"2\" width=\"20\"/></cols><sheetData/>");
		assertEquals(Defaults.DEFAULT_ROW_HEIGHT, SheetLayout.defaultRowHeight, 0.01f);
		assertEquals(Defaults.DEFAULT_COLUMN_WIDTH, SheetLayout.defaultColumnWidth, 0.01f);
		// Column 1 takes the default width and column 2 is 140 px, so column 2's right edge is the
		// default plus 140.
		assertEquals(Defaults.DEFAULT_COLUMN_WIDTH + 140f, layout.getColumnEntry(2).right, 0.01f);

		// clear() empties the column layer; the next applyFormatting must read cols again.
		layout.clear();
		assertTrue(layout.parseBytes((HEAD + "<cols><col min=\"2\" max=\"2\" width=\"20\"/></cols><sheetData/></worksheet>")
				.getBytes(StandardCharsets.UTF_8)));
		assertTrue(layout.applyFormatting(layout.getNav(), layout.autoPilot));
		assertEquals(Defaults.DEFAULT_COLUMN_WIDTH + 140f, layout.getColumnEntry(2).right, 0.01f);
	}
}
