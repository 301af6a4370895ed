package com.quaviza.convert;

import android.graphics.RectF;

import com.quaviza.chart.ChartNumbers;
import com.quaviza.chart.ManualLayoutNode;
import com.quaviza.model.chart.ChartGroupModel;
import com.quaviza.model.chart.LegendModel;

/**
 * Turns the raw attribute text of chart elements into model values.
 */
public class ChartValueConverter {

    /**
     * The chart group's element name (barChart, pie3DChart ...) to a ChartGroupModel type; 3-D
     * groups map to their flat kind, bubble to scatter and stock to line.
     */
    public static int parseChartType(String name) {
        if (name == null) {
            return ChartGroupModel.TYPE_UNKNOWN;
        }
        if (name.startsWith("bar")) {
            return ChartGroupModel.TYPE_BAR;
        } else if (name.startsWith("line") || name.startsWith("stock")) {
            return ChartGroupModel.TYPE_LINE;
        } else if (name.startsWith("area")) {
            return ChartGroupModel.TYPE_AREA;
        } else if (name.startsWith("pie") || name.startsWith("ofPie")) {
            return ChartGroupModel.TYPE_PIE;
        } else if (name.startsWith("doughnut")) {
            return ChartGroupModel.TYPE_DOUGHNUT;
        } else if (name.startsWith("scatter") || name.startsWith("bubble")) {
            return ChartGroupModel.TYPE_SCATTER;
        } else if (name.startsWith("radar")) {
            return ChartGroupModel.TYPE_RADAR;
        }
        return ChartGroupModel.TYPE_UNKNOWN;
    }

    /** "stacked" and "percentStacked"; clustered and standard give STYLE_STANDARD. */
    public static int parseGrouping(String grouping) {
        if ("stacked".equals(grouping)) {
            return ChartGroupModel.STYLE_STACKED;
        } else if ("percentStacked".equals(grouping)) {
            return ChartGroupModel.STYLE_PERCENT_STACKED;
        }
        return ChartGroupModel.STYLE_STANDARD;
    }

    public static int parseRadarStyle(String radarStyle) {
        return "filled".equals(radarStyle) ? ChartGroupModel.STYLE_FILLED : ChartGroupModel.STYLE_STANDARD;
    }

    public static int parseScatterStyle(String scatterStyle) {
        if ("marker".equals(scatterStyle)) {
            return ChartGroupModel.STYLE_MARKER_ONLY;
        } else if ("line".equals(scatterStyle) || "smooth".equals(scatterStyle)) {
            return ChartGroupModel.STYLE_LINE_ONLY;
        }
        return ChartGroupModel.STYLE_STANDARD;
    }

    /** "l", "t", "b", "tr"; anything else is the right side. */
    public static int parseLegendPosition(String position) {
        if ("l".equals(position)) {
            return LegendModel.POSITION_LEFT;
        } else if ("t".equals(position)) {
            return LegendModel.POSITION_TOP;
        } else if ("b".equals(position)) {
            return LegendModel.POSITION_BOTTOM;
        } else if ("tr".equals(position)) {
            return LegendModel.POSITION_TOP_RIGHT;
        }
        return LegendModel.POSITION_RIGHT;
    }

    /**
     * The x, y, w and h of a manual layout as fractions of the chart, or null when the node is
     * null, a value is missing, or a mode is "factor" (an offset from the automatic place).
     */
    public static RectF toLayout(ManualLayoutNode node) {
        if (node == null || "factor".equals(node.getAttribute("xMode")) || "factor".equals(node.getAttribute("yMode"))) {
            return null;
        }
        double x = ChartNumbers.parseNumber(node.getAttribute("x"));
        double y = ChartNumbers.parseNumber(node.getAttribute("y"));
        double w = ChartNumbers.parseNumber(node.getAttribute("w"));
        double h = ChartNumbers.parseNumber(node.getAttribute("h"));
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(w) || Double.isNaN(h) || w <= 0 || h <= 0) {
            return null;
        }
        return new RectF((float) x, (float) y, (float) (x + w), (float) (y + h));
    }
}
