/*
 * Opens demo.xlsx, or a CSV file, in an ExampleHost and applies cell edits as action 120 commands
 * that carry a row, a column and the new text. The results are checked two ways. Rendered bitmaps
 * are compared with an unedited copy, and the book is saved with action 122 to a temporary .xlsx
 * whose cells are read back with Apache POI. Each host is shut down with toFinish once its checks
 * are done.
 */
package com.quaviza.modify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import example.ExampleHost;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The host edits cells through doAction and saves the workbook; the saved package opens in
 * Apache POI with the edits in place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditAndSaveTest {

	private ExampleHost openAndEdit() throws Exception {
		ExampleHost host = new ExampleHost();
		host.open("example/books/demo.xlsx", 800, 600);
		// Each edit is a flat run of "action", the code and key=value arguments. Rows and columns
		// count from 1, so row=2, column=1 lands on POI's getRow(1).getCell(0).
		host.perform(Arrays.asList("action", "120", "row=2", "column=1", "text=Bananas", "action", "120", "row=2",
				"column=3", "text=42", "action", "120", "row=3", "column=2", "text=n/a", "action", "120", "row=2",
				"column=8", "text=new"));
		return host;
	}

	@Test
	public void editsShowAndReportModified() throws Exception {
		ExampleHost before = new ExampleHost();
		before.open("example/books/demo.xlsx", 800, 600);
		Bitmap original = before.draw();
		before.reader.toFinish();
		ExampleHost host = openAndEdit();
		// Each of the four edits reports modified=true exactly once.
		assertEquals(4, host.callbacks.stream().filter(line -> line.equals("104 {modified=true} null")).count());
		Bitmap edited = host.draw();
		// Row 2 (y 40..60) changed; row 6 (y 100..120) did not.
		assertFalse(Bitmap.createBitmap(original, 0, 40, 800, 20).sameAs(Bitmap.createBitmap(edited, 0, 40, 800, 20)));
		assertTrue(Bitmap.createBitmap(original, 0, 100, 800, 20).sameAs(Bitmap.createBitmap(edited, 0, 100, 800, 20)));
		host.reader.toFinish();
	}

	@Test
	public void savedWorkbookKeepsTheEdits() throws Exception {
		File saved = File.createTempFile("saved", ".xlsx");
		ExampleHost host = openAndEdit();
		// Action 122 saves to the given path, and success shows as a 213 callback naming that
		// path.
		host.perform(Arrays.asList("action", "122", "path=" + saved.getAbsolutePath()));
		assertTrue(host.callbacks.toString(), host.callbacks.contains("213 " + saved.getAbsolutePath() + " null"));
		host.reader.toFinish();
		try (XSSFWorkbook book = new XSSFWorkbook(saved)) {
			XSSFSheet sheet = book.getSheetAt(0);
			XSSFCell text = sheet.getRow(1).getCell(0);
			assertEquals("Bananas", text.getStringCellValue());
			// The edited text is stored as a shared-string cell, whose type is "s".
			assertEquals("s", text.getCTCell().getT().toString());
			// The text "42" is saved as the number 42, while "n/a" below stays a string cell.
			assertEquals(42, sheet.getRow(1).getCell(2).getNumericCellValue(), 0);
			assertEquals(CellType.STRING, sheet.getRow(2).getCell(1).getCellType());
			assertEquals("n/a", sheet.getRow(2).getCell(1).getStringCellValue());
			// column=8 becomes cell index 7.
			assertEquals("new", sheet.getRow(1).getCell(7).getStringCellValue());
			// Parts of the book that were not edited, such as the second sheet's name, survive the
			// save.
			assertEquals("Second", book.getSheetName(1));
		}
	}

	@Test
	public void savedTextKeepsTheEditWithoutASharedStringsPart() throws Exception {
		File csv = File.createTempFile("list", ".csv");
		// Three lines of CSV give a one-sheet book whose third row is Fig,4.
		Files.write(csv.toPath(), "name,qty\nPear,3\nFig,4\n".getBytes(StandardCharsets.UTF_8));
		File saved = File.createTempFile("saved", ".xlsx");
		ExampleHost host = new ExampleHost();
		host.open(csv.getAbsolutePath(), 800, 600);
		host.perform(Arrays.asList("action", "120", "row=3", "column=2", "text=tidy", "action", "122",
				"path=" + saved.getAbsolutePath()));
		host.reader.toFinish();
		try (XSSFWorkbook book = new XSSFWorkbook(saved)) {
			// The edit at row=3, column=2 replaced 4 with tidy, and the unchanged Fig shows the
			// rest of the row was kept.
			assertEquals("tidy", book.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
			assertEquals("Fig", book.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
		}
	}
}
