/*
 * Builds chart XML strings in memory and parses them with an XmlReader feeding a GraphicParser
 * into a chartSpace element. That element is converted to a ChartModel and rendered into a 400x300
 * bitmap through a ChartShapeView. The tests count pixels of exact colours to compare column
 * heights and pie slice areas with the data, and read the legend labels back from the model.
 */
package com.quaviza.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.quaviza.chart.view.ChartRenderer;
import com.quaviza.drawing.RenderEngine;
import com.quaviza.graphic.parser.GraphicParser;
import com.quaviza.graphics.BitmapTarget;
import com.quaviza.model.chart.ChartModel;
import com.quaviza.model.chart.LegendModel;
import com.quaviza.shapes.ChartShapeView;
import com.quaviza.sheet.parser.handler.ElementFactory;
import com.quaviza.xml.reader.XmlReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartRendererTest {
    /**
     * This is the opening of a chartSpace with the c and a namespaces bound. Each test appends its
     * plotArea and legend and then closes chart and chartSpace itself.
     */
    private static final String NS = "<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\""
            + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><c:chart>";

    /**
     * Builds one c:ser with an index, a cached name, an optional fill fragment and a numeric
     * cache. For example, values "1,2,4" gives c:pt entries with idx 0 to 2 and a ptCount of 3.
     */
    private static String series(int idx, String name, String fill, String values) {
        StringBuilder points = new StringBuilder();
        // Without this check, "".split(",") would give one empty element and so one empty point.
        // With it, an empty string gives ptCount 0 and no points.
        String[] split = values.isEmpty() ? new String[0] : values.split(",");
        for (int i = 0; i < split.length; i++) {
            points.append("<c:pt idx=\"").append(i).append("\"><c:v>").append(split[i]).append("</c:v></c:pt>");
        }
        return "<c:ser><c:idx val=\"" + idx + "\"/><c:tx><c:strRef><c:strCache><c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>" + name
                + "</c:v></c:pt></c:strCache></c:strRef></c:tx>" + fill + "<c:val><c:numRef><c:numCache><c:formatCode>General</c:formatCode>"
                + "<c:ptCount val=\"" + split.length + "\"/>" + points + "</c:numCache></c:numRef></c:val></c:ser>";
    }

    private static String solid(String rgb) {
        return "<c:spPr><a:solidFill><a:srgbClr val=\"" + rgb + "\"/></a:solidFill></c:spPr>";
    }

    /**
     * The model array is an out-parameter, so a caller can inspect the parsed ChartModel after
     * receiving the drawn bitmap.
     */
    private static Bitmap draw(String xml, ChartModel[] model) throws Exception {
        XmlReader reader = new XmlReader(false, null);
        GraphicParser parser = new GraphicParser(new ElementFactory());
        reader.pushHandler(parser);
        reader.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The chartSpace element is looked up by name as a child of the parse result, and it is
        // converted with a ChartContext built on null.
        ChartSpace space = (ChartSpace) parser.getResult().getChild("chartSpace");
        model[0] = space.toChart(new ChartContext(null));
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        BitmapTarget target = new BitmapTarget(new RenderEngine());
        target.setBitmap(bitmap);
        ChartShapeView view = new ChartShapeView();
        // The view bounds match the bitmap, so the chart fills the whole 400x300 area.
        view.bounds.width = 400;
        view.bounds.height = 300;
        view.setRenderer(new ChartRenderer(model[0]));
        view.draw(target);
        return bitmap;
    }

    /** Column heights follow the values; the empty second series is drawn without failing. */
    @Test
    public void columnsInProportionWithEmptySeries() throws Exception {
        ChartModel[] model = new ChartModel[1];
        Bitmap bitmap = draw(NS + "<c:plotArea><c:barChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/>"
                + series(0, "Sales", solid("FF0000"), "1,2,4") + series(1, "Empty", "", "")
                + "<c:gapWidth val=\"150\"/></c:barChart></c:plotArea><c:legend><c:legendPos val=\"t\"/></c:legend></c:chart></c:chartSpace>", model);
        // Columns of red pixels, grouped into runs; runs narrower than a bar are legend keys.
        ArrayList<Integer> heights = new ArrayList<>();
        // run holds the tallest count of red pixels in any column of the current run, and width
        // holds how many adjacent columns in that run contain red.
        int run = 0;
        int width = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int red = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                red += bitmap.getPixel(x, y) == 0xFFFF0000 ? 1 : 0;
            }
            if (red > 0) {
                run = Math.max(run, red);
                width++;
            } else {
                // A run is recorded as a bar only when it is wider than 15 px. Narrower red runs,
                // such as the legend key, are discarded when the next column without red ends
                // them.
                if (width > 15) {
                    heights.add(run);
                }
                run = 0;
                width = 0;
            }
        }
        // With values 1, 2 and 4, the three bar heights should stand at about 1:2:4, within the
        // given tolerances.
        assertEquals(3, heights.size());
        assertEquals(2.0, heights.get(1) / (double) heights.get(0), 0.1);
        assertEquals(4.0, heights.get(2) / (double) heights.get(0), 0.15);
        ArrayList<LegendModel.Entry> entries = model[0].getLegend().entries;
        assertEquals("Sales", entries.get(0).label);
        assertEquals("Empty", entries.get(1).label);
    }

    /** Pie slices take areas in proportion to the values, each in its own theme accent. */
    @Test
    public void pieSlicesInProportion() throws Exception {
        ChartModel[] model = new ChartModel[1];
        Bitmap bitmap = draw(NS + "<c:plotArea><c:pieChart><c:varyColors val=\"true\"/>" + series(0, "Share", "", "1,3")
                + "</c:pieChart></c:plotArea></c:chart></c:chartSpace>", model);
        // These are pixel counts of the first and second slice colours. Values 1 and 3 should make
        // the second area about three times the first.
        int first = 0;
        int second = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                first += bitmap.getPixel(x, y) == 0xFF4472C4 ? 1 : 0;
                second += bitmap.getPixel(x, y) == 0xFFED7D31 ? 1 : 0;
            }
        }
        // This requires a sizeable first slice, so the ratio below compares real areas and does
        // not divide by a near-zero count.
        assertTrue(first > 1000);
        assertEquals(3.0, second / (double) first, 0.15);
    }
}
