/*
 * Turns one chart series element into a ChartGroupModel.Series: name, category and value arrays
 * from the cached pt entries of its data sources, numeric x values when it uses xVal, fill and
 * line colours, marker, data labels and per-point colours. toSeries drives the conversion;
 * readPoints and readFormatCode both find the cache through the depth-first findCache, and
 * applyDataPoints runs last so dPt fills are set after the automatic colours.
 */
package com.quaviza.chart;

import com.quaviza.model.chart.ChartGroupModel;
import com.quaviza.model.chart.DataLabelsModel;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.pptx.loader.ShapePropertiesNode;

/**
 * A ser element: name (tx), categories (cat or xVal), values (val or yVal) from the cached points
 * of its references or literals, colours from spPr and dPt, marker and data labels.
 */
public class ChartSeries extends ElementNode {

    /**
     * A non-zero varyColors gives each point its own automatic colour.
     */
    public ChartGroupModel.Series toSeries(ChartContext chartContext, int varyColors) {
        ChartGroupModel.Series series = new ChartGroupModel.Series();
        double index = ChartNumbers.parseNumber(getAttribute("idx"));
        // A missing or unparsable idx counts as 0; the index also picks the automatic colour and
        // the default name.
        series.index = Double.isNaN(index) ? 0 : (int) index;
        series.autoColor = chartContext.getAutoColor(series.index);
        series.name = readName(series.index);
        // cat is preferred; xVal is used only when cat is absent.
        ElementNode categories = getChild("cat") != null ? getChild("cat") : getChild("xVal");
        series.categories = readPoints(categories);
        ElementNode values = getChild("val") != null ? getChild("val") : getChild("yVal");
        String[] points = readPoints(values);
        series.values = new double[points.length];
        for (int i = 0; i < points.length; i++) {
            // Missing or non-numeric points become NaN in values.
            series.values[i] = ChartNumbers.parseNumber(points[i]);
        }
        series.formatCode = readFormatCode(values);
        // Any xVal child, even alongside cat, makes the series try numeric x values from its
        // categories.
        if (getChild("xVal") != null) {
            series.xValues = new double[series.categories.length];
            // Points with no cached value stay NaN, but one text point drops the whole array: "1",
            // "2", null gives 1, 2, NaN, while "1", "a" gives null and the loop ends.
            for (int i = 0; i < series.categories.length && series.xValues != null; i++) {
                series.xValues[i] = ChartNumbers.parseNumber(series.categories[i]);
                if (series.categories[i] != null && Double.isNaN(series.xValues[i])) {
                    series.xValues = null;
                }
            }
        }
        ElementNode spPr = getChild("spPr");
        if (spPr instanceof ShapePropertiesNode) {
            series.fill = chartContext.resolveFill(((ShapePropertiesNode) spPr).getFill(), chartContext.getTheme(), null, chartContext.getColorMap());
            series.line = chartContext.resolveLine(((ShapePropertiesNode) spPr).getLine(), chartContext.getTheme(), null, chartContext.getColorMap());
        }
        ElementNode marker = getChild("marker");
        if (marker instanceof Marker) {
            series.marker = ((Marker) marker).getSymbol();
        }
        ElementNode dLbls = getChild("dLbls");
        if (dLbls instanceof DataLabels) {
            series.dataLabels = ((DataLabels) dLbls).toDataLabels();
        }
        // Covers the longer of the two arrays so per-point colours exist for every category or
        // value.
        int count = Math.max(series.values.length, series.categories.length);
        if (varyColors != 0) {
            series.varyColors = new int[count];
            for (int i = 0; i < count; i++) {
                series.varyColors[i] = chartContext.getAutoColor(i);
            }
        }
        applyDataPoints(chartContext, series, count);
        return series;
    }

    /** dPt children with their own fill override the colour of their point. */
    private void applyDataPoints(ChartContext chartContext, ChartGroupModel.Series series, int count) {
        if (children == null) {
            return;
        }
        for (Object child : children) {
            ElementNode node = (ElementNode) child;
            if (!"dPt".equals(node.name)) {
                continue;
            }
            double idx = ChartNumbers.parseNumber(node.getAttribute("idx"));
            ElementNode spPr = node.getChild("spPr");
            // A dPt whose idx is missing, negative or at or beyond count, or that has no shape
            // properties, is skipped.
            if (Double.isNaN(idx) || idx < 0 || idx >= count || !(spPr instanceof ShapePropertiesNode)) {
                continue;
            }
            com.quaviza.drawing.FillStyle fill = chartContext.resolveFill(((ShapePropertiesNode) spPr).getFill(), chartContext.getTheme(), null, chartContext.getColorMap());
            if (fill != null) {
                if (series.pointColors == null) {
                    // Created on the first override only; points without one stay null.
                    series.pointColors = new Integer[count];
                }
                series.pointColors[(int) idx] = fill.color;
            }
        }
    }

    /** The text of tx (a cell reference's cached text or a literal v); "Series n" without one. */
    private String readName(int index) {
        ElementNode tx = getChild("tx");
        if (tx != null) {
            ElementNode v = tx.getChild("v");
            if (v != null && v.value != null) {
                return v.value;
            }
            String[] points = readPoints(tx);
            if (points.length > 0 && points[0] != null) {
                return points[0];
            }
        }
        // Index 0 gives "Series1".
        return "Series" + (index + 1);
    }

    /**
     * The cached points under a data source (numRef, strRef, numLit, strLit, multiLvlStrRef ...):
     * the first node below it holding pt children, read by their idx into an array as long as
     * its ptCount. Empty when there is none.
     */
    static String[] readPoints(ElementNode source) {
        ElementNode cache = findCache(source);
        if (cache == null) {
            return new String[0];
        }
        double count = ChartNumbers.parseNumber(cache.getAttribute("ptCount"));
        if (Double.isNaN(count) && cache.getChild("ptCount") != null) {
            count = ChartNumbers.parseNumber(cache.getChild("ptCount").getAttribute("val"));
        }
        // size starts at ptCount and grows below to cover the highest idx, so ptCount 3 with pts
        // at idx 0 and 4 gives five points with null at 1 to 3.
        int size = Double.isNaN(count) ? 0 : (int) count;
        int position = 0;
        for (Object child : cache.children) {
            if ("pt".equals(((ElementNode) child).name)) {
                double idx = ChartNumbers.parseNumber(((ElementNode) child).getAttribute("idx"));
                // A pt without a parsable idx takes its position among the pt children.
                size = Math.max(size, (Double.isNaN(idx) ? position : (int) idx) + 1);
                position++;
            }
        }
        // The array is capped at 100000 entries; points with larger idx are dropped below.
        String[] points = new String[Math.min(size, 100000)];
        position = 0;
        for (Object child : cache.children) {
            ElementNode pt = (ElementNode) child;
            if ("pt".equals(pt.name)) {
                double idx = ChartNumbers.parseNumber(pt.getAttribute("idx"));
                int i = Double.isNaN(idx) ? position : (int) idx;
                ElementNode v = pt.getChild("v");
                // Negative idx and pts without a v child leave their slot null.
                if (i >= 0 && i < points.length && v != null) {
                    points[i] = v.value;
                }
                position++;
            }
        }
        return points;
    }

    private static String readFormatCode(ElementNode source) {
        ElementNode cache = findCache(source);
        // The formatCode is taken from the same cache the points come from.
        ElementNode formatCode = cache != null ? cache.getChild("formatCode") : null;
        return formatCode != null ? formatCode.value : null;
    }

    private static ElementNode findCache(ElementNode node) {
        if (node == null || node.children == null) {
            return null;
        }
        // A node counts as the cache when one of its own children is a pt; otherwise children are
        // searched depth first and the first match wins.
        if (node.getChild("pt") != null) {
            return node;
        }
        for (Object child : node.children) {
            ElementNode cache = findCache((ElementNode) child);
            if (cache != null) {
                return cache;
            }
        }
        return null;
    }
}
