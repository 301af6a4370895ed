/*
 * Writes plain text files into a temporary folder, points the host's "path" setting at each one
 * and opens it through a SheetController with initParser(-1). Each test then loads the sheets and
 * runs the SHEET_DATA event on the single layout. One test checks that a CSV becomes one sheet
 * named after the file without its extension and that quoted fields are split correctly. The other
 * checks that an empty file still reaches PARSEDONE.
 */
package com.quaviza.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.XLSXReader.ArchiveManager;
import com.XLSXReader.XLSXReader;
import com.quaviza.common.ErrorCode;
import com.quaviza.render.TaskType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SheetController open(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		XLSXReader host = new XLSXReader();
		host.getSettings().putString("path", file.getAbsolutePath());
		SheetController controller = new SheetController(host);
		assertTrue(controller.initParser(-1));
		return controller;
	}

	@After
	public void release() {
		// ArchiveManager is a shared singleton, so it is released after each test to keep one
		// file's entries out of the next test.
		ArchiveManager.getInstance().release();
	}

	@Test
	public void csvOpensAsOneSheetNamedAfterTheFile() throws Exception {
		// The text starts with a U+FEFF byte-order mark, and its first line ends in CRLF while the
		// second ends in LF. The quoted field keeps its comma, giving the two cells "nuts, salted"
		// and "3".
		SheetController controller = open("prices.csv", "\uFEFFitem,price\r\n\"nuts, salted\",3\n");
		assertEquals(ErrorCode.SUCCESS, controller.loadSheets());
		RowMatcher sheet = (RowMatcher) controller.mSheets.get(0);
		assertEquals("prices", sheet.getName());
		SheetLayout layout = (SheetLayout) sheet.getSheet();
		layout.onEvent(TaskType.SHEET_DATA);
		// Row 1 holds the header, so the data line is row 2. ensureLoaded(0, MAX_VALUE) loads
		// every cell, and entries are read with 1-based column numbers.
		RowCache row = layout.getRowCache(2);
		row.ensureLoaded(0, Integer.MAX_VALUE);
		assertEquals("nuts, salted", row.getEntry(1).getValue());
		assertEquals("3", row.getEntry(2).getValue());
		controller.close();
	}

	@Test
	public void emptyFileOpensWithoutCrashing() throws Exception {
		SheetController controller = open("empty.txt", "");
		assertEquals(ErrorCode.SUCCESS, controller.loadSheets());
		SheetLayout layout = (SheetLayout) ((RowMatcher) controller.mSheets.get(0)).getSheet();
		layout.onEvent(TaskType.SHEET_DATA);
		assertEquals(SheetStatus.PARSEDONE, layout.getState());
		controller.close();
	}
}
