package com.quaviza.sheet.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import example.ExampleHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Through the host: tap, drag, pinch, the sheetView on open, sheet switch, night mode,
 * input method and scroll to selection. Columns are 64 and rows 20 units wide at scale 1, under
 * 40 x 20 headers; nav.xlsx opens at C11 (scroll 128, 200) with D13 selected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchAndSelectionTest {
	private ExampleHost host;
	private LocalSheetView view;

	private void open(int width, int height) throws Exception {
		host = new ExampleHost();
		host.open("example/books/nav.xlsx", width, height);
		view = (LocalSheetView) host.root.getChildAt(0);
	}

	@After
	public void finish() {
		if (host != null)
			host.reader.toFinish();
	}

	private long count(String prefix) {
		return host.callbacks.stream().filter(line -> line.startsWith(prefix)).count();
	}

	private void assertScroll(int x, int y) {
		assertEquals(x, view.getScrollX());
		assertEquals(y, view.getScrollY());
	}

	@Test
	public void opensAtTheTopLeftCellWithTheActiveCellSelectedOnce() throws Exception {
		open(800, 600);
		assertScroll(128, 200);
		assertEquals(host.callbacks.toString(), 1, count("200 {active=false column=4 label=null row=13 text=S1 D13}"));
	}

	@Test
	public void tapSelectsAndOutlinesACellAndAHeaderTapSelectsNothing() throws Exception {
		open(800, 600);
		Bitmap before = host.draw();
		host.perform(List.of("tap", "300", "210"));
		assertTrue(host.callbacks.toString(), host.callbacks.contains("200 {active=false column=7 label=null row=20 text=S1 G20} null"));
		// G20 lies at x 296..360, y 200..220: outlined, while G19 above stays as it was down to the
		// outline's upper half (3 of its 6 pixels lie above the grid line).
		Bitmap after = host.draw();
		assertEquals(Color.rgb(29, 153, 91), after.getPixel(328, 200) | 0xFF000000);
		for (int y = 181; y < 197; y++)
			for (int x = 298; x < 358; x++)
				assertEquals(x + "," + y, before.getPixel(x, y), after.getPixel(x, y));
		host.perform(List.of("tap", "300", "210"));
		assertTrue(host.callbacks.contains("200 {active=true column=7 label=null row=20 text=S1 G20} null"));
		assertTrue(host.callbacks.contains("201 {action_type=0} null"));
		long selections = count("200 ");
		host.perform(List.of("tap", "100", "10", "tap", "20", "100"));
		assertEquals(selections, count("200 "));
	}

	@Test
	public void dragScrollsPinchZoomsAndASheetSwitchResetsThem() throws Exception {
		open(800, 600);
		host.perform(List.of("drag", "500", "400", "300", "200"));
		assertTrue(view.getScrollX() > 128 && view.getScrollY() > 200);
		assertFalse(host.reader.isDocumentTop());
		host.perform(List.of("drag", "100", "100", "700", "580"));
		assertScroll(0, 0);
		assertTrue(host.reader.isDocumentTop());
		float scale = view.scale;
		host.perform(List.of("pinch", "400", "300", "1.5"));
		// Zooming keeps the view centre, so from the origin it scrolls right and down.
		assertTrue(view.scale > scale && view.getScrollX() > 0 && view.getScrollY() > 0);

		Bundle out = new Bundle();
		host.reader.doAction(100, null, out);
		assertArrayEquals(new String[] { "Sheet 1", "Sheet 2", "Sheet 3" }, out.getStringArray("names"));
		host.perform(List.of("action", "101", "arg=2"));
		assertEquals(2, count("229 "));
		assertTrue(host.callbacks.contains("200 {active=false column=1 label=null row=1 text=S3 A1} null"));
		assertEquals(scale, view.scale, 0f);
		assertScroll(0, 0);
	}

	@Test
	public void aSheetShownAgainTellsTheHostItsSelectedCellWithItsText() throws Exception {
		open(800, 600);
		host.perform(List.of("tap", "300", "210", "action", "101", "arg=1", "action", "101", "arg=0"));
		List<String> selections = host.callbacks.stream().filter(line -> line.startsWith("200 ")).toList();
		assertEquals(host.callbacks.toString(), "200 {active=false column=7 label=null row=20 text=S1 G20} null",
				selections.get(selections.size() - 1));
	}

	@Test
	public void nightModeDarkensTheSheetAndDayModeRestoresIt() throws Exception {
		open(400, 300);
		// Above the text of C11, inside the cell.
		assertEquals(Color.WHITE, host.draw().getPixel(70, 22));
		host.reader.setNightMode(true);
		assertTrue(Color.red(host.draw().getPixel(70, 22)) < 64);
		host.reader.setNightMode(false);
		assertEquals(Color.WHITE, host.draw().getPixel(70, 22));
	}

	@Test
	public void inputMethodAndScrollToSelectionBringTheActiveCellIntoView() throws Exception {
		open(400, 300);
		// G22; a keyboard 50 high under the 200-pixel menu leaves 50 pixels, so the tapped point
		// moves up to 25.
		host.perform(List.of("tap", "300", "250", "action", "102", "event=onShowInputMethod",
				"action", "102", "event=onInputMethodViewSizeChange", "i1=50"));
		assertScroll(228, 425);
		host.perform(List.of("action", "103"));
		assertScroll(384, 420);
	}
}
