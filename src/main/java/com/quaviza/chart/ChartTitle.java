/*
 * Builds a TitleModel from a chart or axis title element. The text comes from the rich-text child,
 * or else from the first point read from the string reference. Font colour, size and bold are
 * taken from the run properties of the first paragraph: the rich text's own paragraph first, the
 * txPr paragraph only as a fallback. The overlay attribute and any manual layout are copied over
 * as well.
 */
package com.quaviza.chart;

import android.graphics.Color;

import com.quaviza.convert.ChartValueConverter;
import com.quaviza.model.chart.TitleModel;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.ooxml.drawing.OutlineNode;

/**
 * A title element of a chart or an axis. Its text is rich text (tx/rich) or a cell reference
 * (tx/strRef); without either the text stays null for the chart to fill in.
 */
public class ChartTitle extends ElementNode {

    /**
     * The paragraph is only set when rich text is present, which lets the txPr fallback below run
     * for string-reference titles and for rich text that has no p child.
     */
    public TitleModel toTitle(ChartContext chartContext) {
        TitleModel title = new TitleModel();
        ElementNode paragraph = null;
        ElementNode tx = getChild("tx");
        if (tx != null) {
            ElementNode rich = tx.getChild("rich");
            if (rich instanceof RichText) {
                title.text = ((RichText) rich).getTitleText();
                paragraph = rich.getChild("p");
            } else {
                // Only the first cached point is used as the title. With no points the text stays
                // null, and the renderer then skips the title.
                String[] points = ChartSeries.readPoints(tx.getChild("strRef"));
                title.text = points.length > 0 ? points[0] : null;
            }
        }
        if (paragraph == null) {
            ElementNode txPr = getChild("txPr");
            paragraph = txPr != null ? txPr.getChild("p") : null;
        }
        // Without run properties, textColor, fontSize and bold keep the model's defaults.
        if (paragraph instanceof OutlineNode && ((OutlineNode) paragraph).getRunProperties() != null) {
            OutlineNode.RunProperties properties = ((OutlineNode) paragraph).getRunProperties();
            // The colour is resolved through the chart's theme and colour map. A null result
            // leaves textColor unset.
            String color = chartContext.resolveColor(properties.getColor(), chartContext.getTheme(), null, chartContext.getColorMap());
            if (color != null) {
                title.textColor = Color.parseColor(color);
            }
            // NaN for a missing or unreadable size leaves fontSize at its default. The renderer
            // divides fontSize by 100 to get points, so a value of 1400 draws at 14 pt.
            double size = ChartNumbers.parseNumber(properties.getSize());
            if (!Double.isNaN(size)) {
                title.fontSize = (int) size;
            }
            title.bold = properties.isBold();
        }
        String overlay = getAttribute("overlay");
        // Both "1" and "true" (in any case) count as on; any other value, or no attribute, counts
        // as off.
        title.overlay = "1".equals(overlay) || "true".equalsIgnoreCase(overlay);
        ElementNode layout = getChild("layout");
        if (layout != null && layout.getChild("manualLayout") instanceof ManualLayoutNode) {
            title.layout = ChartValueConverter.toLayout((ManualLayoutNode) layout.getChild("manualLayout"));
        }
        return title;
    }
}
