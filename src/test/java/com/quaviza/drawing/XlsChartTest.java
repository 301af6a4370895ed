/*
 * Opens a binary .xls example book through a SheetController, parses the first sheet's data and
 * picks the drawable of type GRAPHIC. It checks that drawable's chart model: a column bar chart,
 * both series' values, a series name, a category and the first series' fill colour. It then
 * resolves the anchor against the layout, renders the chart at its own size and counts pixels of
 * the first series' fill to confirm bars were drawn.
 */
package com.quaviza.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.XLSXReader.XLSXReader;
import com.quaviza.common.ErrorCode;
import com.quaviza.model.chart.ChartGroupModel;
import com.quaviza.render.TaskType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XlsChartTest {

	/** example/books/chart.xls: a column chart of B2:B5 and C2:C5 over A2:A5, anchored at E2. */
	@Test
	public void columnChartOfAnXlsSheetIsDrawnInItsAnchor() throws Exception {
		XLSXReader host = new XLSXReader();
		host.getSettings().putString("path", new File("example/books/chart.xls").getAbsolutePath());
		SheetController controller = new SheetController(host);
		try {
			assertTrue(controller.initParser(1));
			assertEquals(ErrorCode.SUCCESS, controller.loadSheets());
			SheetLayout layout = (SheetLayout) ((RowMatcher) controller.mSheets.get(0)).getSheet();
			layout.onEvent(TaskType.SHEET_DATA);
			DrawableElement chart = null;
			// If several drawables are charts, the loop keeps the last one.
			for (Object item : layout.getDrawables())
				if (((DrawableElement) item).type == ShapeType.GRAPHIC)
					chart = (DrawableElement) item;
			assertNotNull(chart);
			ChartGroupModel group = chart.model.getPlotArea().chartGroups.get(0);
			assertEquals(ChartGroupModel.TYPE_BAR, group.chartType);
			assertEquals(ChartGroupModel.BAR_COLUMN, group.barDirection);
			assertArrayEquals(new double[] { 10, 20, 40, 30 }, group.series.get(0).values, 0);
			assertArrayEquals(new double[] { 5, 15, 10, 25 }, group.series.get(1).values, 0);
			assertEquals("2024", group.series.get(1).name);
			assertEquals("Plums", group.series.get(0).categories[2]);
			assertEquals(0xFF4472C4, group.series.get(0).fill.color);

			// Reference indexes are zero-based, so the E2 anchor gives column 4 and row 1.
			assertEquals(4, chart.leftRefIndex);
			assertEquals(1, chart.topRefIndex);
			// applyAnchors turns the cell references into pixel positions from the layout's rows
			// and columns. The position and size checks below depend on it.
			chart.applyAnchors(layout);
			assertTrue(chart.left > 0 && chart.top > 0 && chart.getWidth() > 100 && chart.getHeight() > 100);
			chart.renderBitmap(chart.getWidth(), chart.getHeight(), 1);
			int bar = 0;
			for (int y = 0; y < chart.bitmap.getHeight(); y++)
				for (int x = 0; x < chart.bitmap.getWidth(); x++)
					bar += chart.bitmap.getPixel(x, y) == 0xFF4472C4 ? 1 : 0;
			// Requiring more than 500 fill-coloured pixels separates drawn bars from a legend key
			// or stray pixels of that colour.
			assertTrue("bar pixels: " + bar, bar > 500);
		} finally {
			controller.close();
		}
	}
}
