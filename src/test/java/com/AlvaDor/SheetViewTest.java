/*
 * Writes a two-sheet workbook with Apache POI to a temp file, where sheet "one" has a solid red A1
 * and sheet "two" a text cell, then opens it through the archive manager and a SheetController and
 * drives a SheetView and SheetRenderer under Robolectric with native graphics. The first half
 * polls until the red cell appears in a drawn frame and checks the header strip beside it. The
 * second half holds sheet 0's lock while a tile is requested, switches the view to sheet 1 and
 * then releases the lock. It then checks that the tile was neither reported to the page listener
 * nor drawn.
 */
package com.AlvaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.XLSXReader.ArchiveManager;
import com.XLSXReader.XLSXReader;
import com.quaviza.common.ErrorCode;
import com.quaviza.drawing.SheetController;
import com.quaviza.drawing.SheetFilter;
import com.quaviza.sheet.util.paint.RenderPaints;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SheetViewTest {

	@Test
	public void tilesDrawCellsUnderHeadersAndATileOfALeftSheetIsDropped() throws Exception {
		File book = File.createTempFile("tiles", ".xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(book)) {
			XSSFCellStyle red = wb.createCellStyle();
			red.setFillForegroundColor(new XSSFColor(new byte[] { (byte) 255, 0, 0 }, null));
			red.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			wb.createSheet("one").createRow(0).createCell(0).setCellStyle(red);
			wb.createSheet("two").createRow(0).createCell(0).setCellValue("x");
			wb.write(out);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XLSXReader host = new XLSXReader();
		host.setActivity(activity);
		ArchiveManager.getInstance().open(book.getPath());
		SheetController controller = new SheetController(host);
		// The parser has to be initialised before loadSheets can build the sheet list.
		assertTrue(controller.initParser(2));
		assertEquals(ErrorCode.SUCCESS, controller.loadSheets());
		SheetRenderer renderer = new SheetRenderer(controller);
		SheetView view = new SheetView(activity, renderer, 1f);
		// The view needs its size before any tiles can be laid out and drawn into the 400x300
		// frame.
		view.setViewSize(400, 300);

		// A1 (red) appears right of and below the header strips once its tile has rendered.
		Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// Polls for up to 10 s, stopping early once the probe pixel turns red. Each pass idles the
		// main looper so posted work runs, sleeps 50 ms to give the background render time, and
		// redraws the whole frame.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& frame.getPixel(50, 28) != Color.RED;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			view.draw(new Canvas(frame));
		}
		assertEquals(Color.RED, frame.getPixel(50, 28));
		// x = 5 lies inside the row header strip at the same height as the red cell, so it must
		// show the header background paint.
		assertEquals(RenderPaints.getHeaderBackgroundPaint().getColor(), frame.getPixel(5, 28));

		// A tile asked for sheet 0 and then left for sheet 1 is never reported nor drawn.
		List<String> heard = new CopyOnWriteArrayList<>();
		renderer.setPageListener(new PageListener() {
			public void onPageChanged(int sheet, float scale, int row, int col) {
				// Keys read "sheet col row", so a report for the tile requested below would read
				// "0 2 2".
				heard.add(sheet + " " + col + " " + row);
			}

			public void onTileRangeChanged(int sheet, int scale) {
			}

			public void onSheetChanged(int sheet) {
			}
		});
		// The sheet's lock holds the render back until the view has switched sheets.
		SheetFilter first = controller.getSheet(0).getSheet();
		first.lockSheet();
		// The render for sheet 0 is queued while the lock is held, so it cannot finish before the
		// sheet switch.
		renderer.requestTile(0, 1f, 2, 2);
		// Gives the render thread time to pick up the request and block on the lock before the
		// view changes sheets.
		Thread.sleep(100);
		view.setSheet(1);
		first.unlockSheet();
		// Gives the released render time to complete or be dropped before the checks.
		Thread.sleep(500);
		Bitmap tile = Bitmap.createBitmap(300, 225, Bitmap.Config.ARGB_8888);
		// The tile bitmap is pre-filled blue, so a blue pixel afterwards proves drawTile painted
		// nothing for the sheet 0 tile.
		tile.eraseColor(Color.BLUE);
		renderer.drawTile(new Canvas(tile), 0, 1f, 2, 2);
		assertTrue(heard.toString(), !heard.contains("0 2 2"));
		assertEquals(Color.BLUE, tile.getPixel(150, 100));
		// The view is finished before the controller closes and the temp file is deleted.
		view.toFinish();
		controller.close();
		book.delete();
	}
}
