/*
 * Builds a SheetRowBlock over a small in-memory worksheet parsed with VTD-XML and registers it
 * with a SheetRowProvider. The block's controller uses a stubbed parser: parse does nothing, and
 * the resource table appends each string it receives to the test's list. One test checks row
 * geometry, hidden and absent rows, cell types and cell values. The other applies
 * CellModifications through the provider and checks the XML written back by writeTo.
 */
package com.quaviza.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaviza.common.ErrorCode;
import com.quaviza.modify.CellModification;
import com.ximpleware.VTDGen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/** Rows and cells read from sheet XML, and edits written back into it. */
@RunWith(RobolectricTestRunner.class)
public class RowDataPathTest {
	/**
	 * Row 1 holds six cells: a shared string, inline rich text with a phonetic run, a styled
	 * number, a boolean, an error and a formula with a string result. There is no row 2. Row 3 is
	 * hidden, carries style 4 and has a cell without an r attribute.
	 */
	private static final String SHEET = "<worksheet><sheetData>"
			+ "<row r=\"1\" ht=\"30\" customHeight=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c>"
			+ "<c r=\"B1\" t=\"inlineStr\"><is><r><t>in</t></r><r><t>line</t></r><rPh><t>x</t></rPh></is></c>"
			+ "<c r=\"C1\" s=\"2\"><v>3.5</v></c><c r=\"D1\" t=\"b\"><v>1</v></c><c r=\"E1\" t=\"e\"><v>#N/A</v></c>"
			+ "<c r=\"F1\" t=\"str\"><f>A1&amp;\"!\"</f><v>a &lt;b&gt;</v></c></row>"
			+ "<row r=\"3\" hidden=\"1\" s=\"4\" customFormat=\"1\"><c><v>7</v></c></row>"
			+ "</sheetData></worksheet>";

	private final ArrayList<String> strings = new ArrayList<String>();
	private SheetRowProvider provider;

	private SheetRowBlock parse() throws Exception {
		SheetController controller = new SheetController(null);
		controller.mParser = new SheetParser(controller) {
			@Override
			public ErrorCode parse(LoadCallback callback) {
				return ErrorCode.SUCCESS;
			}

			@Override
			public com.quaviza.modify.CellModifier getResourceTable() {
				// Each text handed to the table is appended to the list, and its list position
				// becomes the string index. The first string stored therefore gets index 0.
				return mod -> {
					strings.add(mod.text);
					mod.stringIndex = strings.size() - 1;
					return true;
				};
			}
		};
		provider = new SheetRowProvider(controller, null, null);
		SheetRowBlock block = new SheetRowBlock(controller, 0, provider, null);
		VTDGen gen = new VTDGen();
		gen.setDoc(SHEET.getBytes("UTF-8"));
		gen.parse(true);
		block.setNavigator(gen.getNav());
		block.markLast();
		block.parse();
		provider.addBlock(block);
		return block;
	}

	@Test
	public void readsRowsAndTypesCells() throws Exception {
		SheetRowBlock block = parse();
		RowCache first = block.getRowIfPresent(1);
		// ht 30 pt becomes 40 px at 96 dpi.
		assertEquals(40f, first.height, 0.01f);
		// A row with no XML element still answers with a virtual row.
		assertTrue(block.getRowIfPresent(2).isVirtual());
		RowCache third = block.getRowIfPresent(3);
		assertTrue(third.hidden);
		assertEquals("4", third.label);
		// The absent row 2 takes the default row height between rows 1 and 3. Hidden row 3 has
		// zero height, so its top equals its bottom.
		assertEquals(first.bottom + SheetLayout.defaultRowHeight, third.top, 0.01f);
		assertEquals(third.top, third.bottom, 0.01f);

		first.ensureLoaded(0, Integer.MAX_VALUE);
		// Type codes are listed for columns A to F. B1 joins the runs "in" and "line" and leaves
		// out the phonetic run, D1's stored 1 reads as TRUE, and F1's entity-escaped value comes
		// back unescaped.
		int[] types = {4, 5, 2, 1, 3, 7};
		String[] values = {"0", "inline", "3.5", "TRUE", "#N/A", "a <b>"};
		for (int column = 1; column <= 6; column++) {
			RowEntry entry = first.getEntry(column);
			assertEquals(types[column - 1], entry.getType());
			assertEquals(values[column - 1], entry.getValue());
			assertEquals(1, entry.getRowIndex());
		}
		assertEquals(0, first.getEntry(6).getSubType());
		assertEquals(2, first.getEntry(3).getStyleIndex());
		third.ensureLoaded(0, Integer.MAX_VALUE);
		assertEquals(7.0, third.getEntry(1).getRawNumber(), 0);
	}

	@Test
	public void writesEditedAndNewCells() throws Exception {
		SheetRowBlock block = parse();
		// C1 becomes a number and keeps its style, and D1 is replaced by the text "yes". F1 turns
		// into a plain number, so its type and formula are dropped. H1 is added at the end of row
		// 1, and row 5 is created after the existing rows.
		edit(1, 3, "42");
		edit(1, 4, "yes");
		edit(1, 6, "12");
		edit(1, 8, "new");
		edit(5, 2, "far");
		assertEquals("42", block.getRowIfPresent(1).getEntry(3).getValue());
		assertEquals(4, block.getRowIfPresent(1).getEntry(4).getType());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		block.writeTo(out);
		String xml = out.toString("UTF-8");
		assertTrue(xml, xml.contains("<c r=\"C1\" s=\"2\"><v>42</v></c>"));
		assertTrue(xml, xml.contains("<c r=\"D1\" t=\"s\"><v>0</v></c>"));
		// With its type attribute removed, F1 is written with a space left before the closing
		// bracket.
		assertTrue(xml, xml.contains("<c r=\"F1\" ><v>12</v></c>"));
		assertTrue(xml, xml.contains("<c r=\"H1\" t=\"s\"><v>1</v></c></row>"));
		assertTrue(xml, xml.endsWith("<row r=\"5\"><c r=\"B5\" t=\"s\"><v>2</v></c></row></sheetData></worksheet>"));
		// Only texts that are not numbers reach the string table, in edit order. That gives yes,
		// new and far indexes 0, 1 and 2, which match the written v values.
		assertEquals("[yes, new, far]", strings.toString());
	}

	private void edit(int row, int column, String text) {
		CellModification mod = new CellModification(null);
		mod.row = row;
		mod.column = column;
		mod.text = text;
		mod.setModifier(provider);
		assertTrue(mod.apply());
	}
}
