/*
 * Builds small .xls workbooks with Apache POI, writes them to a temporary file and opens them
 * through an XLSXReader host wrapped in a SheetController. Both tests call write() before using
 * the controller; it sets the controller that close() later releases and records each listener
 * callback as "code arg1" in events. The first test checks sheet names, a formatted number, a text
 * cell, a merged range and a picture anchor. The second runs a password-protected load on a second
 * thread and answers it through submitPassword.
 */
package com.quaviza.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.XLSXReader.ArchiveManager;
import com.XLSXReader.XLSXReader;
import com.quaviza.common.ErrorCode;
import com.quaviza.render.TaskType;
import com.quaviza.xml.reader.XmlReader;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class XlsParserTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Callbacks may arrive on the load thread while the test thread reads the list, so a
	 * copy-on-write list lets both threads use it without locking.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private SheetController controller;

	@After
	public void close() {
		// Stays null when a test fails before write() assigns it.
		if (controller != null)
			controller.close();
	}

	private File write(HSSFWorkbook book, String password) throws Exception {
		File file = folder.newFile("book.xls");
		// POI reads this password from static state while writing, so a non-null value writes the
		// file encrypted; the finally block clears it even if the write throws, so later books in
		// the same run are written unencrypted.
		Biff8EncryptionKey.setCurrentUserPassword(password);
		try (FileOutputStream out = new FileOutputStream(file)) {
			book.write(out);
		} finally {
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
		XLSXReader host = new XLSXReader();
		// Only the code and first argument are kept, so code 210 with a null first argument is
		// stored as "210 null".
		host.setListener((code, arg1, arg2) -> events.add(code + " " + arg1));
		host.getSettings().putString("path", file.getPath());
		controller = new SheetController(host);
		assertTrue(controller.initParser(1));
		return file;
	}

	@Test
	public void showsSheetsThroughTheXlsxPath() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFRow row = book.createSheet("Sales").createRow(0);
		book.createSheet("Notes");
		HSSFCellStyle money = book.createCellStyle();
		money.setDataFormat(book.createDataFormat().getFormat("#,##0.00"));
		row.createCell(0).setCellValue(1234.5);
		row.getCell(0).setCellStyle(money);
		HSSFFont bold = book.createFont();
		bold.setBold(true);
		HSSFCellStyle boldStyle = book.createCellStyle();
		boldStyle.setFont(bold);
		row.createCell(1).setCellValue("Total");
		row.getCell(1).setCellStyle(boldStyle);
		// Rows 2 to 3 and columns 0 to 1 are zero-based, so the converted sheet part must show the
		// range A3:B4.
		book.getSheetAt(0).addMergedRegion(new CellRangeAddress(2, 3, 0, 1));
		Bitmap png = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		// The anchor starts at column 3, which is the value leftRefIndex must carry once the
		// drawing part is read back.
		book.getSheetAt(0).createDrawingPatriarch().createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 3, 1, (short) 5, 4),
				book.addPicture(bytes.toByteArray(), Workbook.PICTURE_TYPE_PNG));
		write(book, null);

		assertEquals(ErrorCode.SUCCESS, controller.loadSheets());
		assertEquals(2, controller.getSheetCount());
		assertEquals("Sales", controller.getSheetName(0));
		assertEquals("Notes", controller.getSheetName(1));
		RowMatcher sheet = (RowMatcher) controller.mSheets.get(0);
		SheetLayout layout = (SheetLayout) sheet.getSheet();
		// The cell data is parsed only after this event, so without it getRowCache has nothing to
		// return.
		layout.onEvent(TaskType.SHEET_DATA);
		RowCache cells = layout.getRowCache(1);
		cells.ensureLoaded(0, Integer.MAX_VALUE);
		assertEquals("1,234.50", sheet.formatNumber(cells.getEntry(1)));
		// The text cell holds an index into the engine's string table rather than the text itself,
		// so the value is parsed and then looked up.
		int text = Integer.parseInt(cells.getEntry(2).getValue());
		assertEquals("Total", controller.getEngine().getNumberFormats().getItem(text).getText().getValue());
		// The .xls content is converted into xlsx parts inside the shared ArchiveManager, so the
		// generated worksheet XML can be read directly.
		String part = new String(ArchiveManager.getInstance().openEntry("xl/worksheets/sheet1.xml").readAllBytes(),
				StandardCharsets.UTF_8);
		assertTrue(part, part.contains("<mergeCell ref=\"A3:B4\"/>"));
		ArrayList pictures = new ArrayList();
		new DrawingLoader(controller).loadDrawingShapes(pictures, new XmlReader(false, StandardCharsets.UTF_8),
				"xl/drawings/drawing1.xml");
		assertEquals(1, pictures.size());
		assertEquals(3, ((DrawableElement) pictures.get(0)).leftRefIndex);
	}

	@Test
	public void encryptedBookWaitsForTheRightPassword() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		book.createSheet("Secret").createRow(0).createCell(0).setCellValue("hidden");
		write(book, "s3cret");
		ErrorCode[] result = new ErrorCode[1];
		// loadSheets blocks until a password is accepted, so it runs on its own thread and hands
		// its result back through a one-element array.
		Thread load = new Thread(() -> result[0] = controller.loadSheets());
		load.start();
		// Polls at most 200 times at 50 ms, about ten seconds, before the assertion reports the
		// events seen.
		for (int i = 0; i < 200 && !events.contains("210 null"); i++)
			Thread.sleep(50);
		assertTrue(events.toString(), events.contains("210 null"));

		controller.submitPassword("wrong");
		assertTrue(events.contains("211 false"));
		// If the thread is still alive after 300 ms, the rejected password did not end the load.
		load.join(300);
		assertTrue("a wrong password keeps the load paused", load.isAlive());

		controller.submitPassword("s3cret");
		// The correct password resumes the load, and the 20-second bound stops a stuck load from
		// hanging the run.
		load.join(20000);
		assertFalse(load.isAlive());
		assertTrue(events.contains("211 true"));
		assertEquals(ErrorCode.SUCCESS, result[0]);
		assertEquals("Secret", controller.getSheetName(0));
	}
}
