package com.quaviza.model.chart;

import com.quaviza.drawing.FillStyle;

import java.util.ArrayList;

/**
 * One chart group of a plot area (barChart, lineChart, pieChart ...) with its series.
 */
public class ChartGroupModel {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_BAR = 1;
    public static final int TYPE_LINE = 2;
    public static final int TYPE_AREA = 3;
    public static final int TYPE_PIE = 4;
    public static final int TYPE_DOUGHNUT = 5;
    public static final int TYPE_SCATTER = 6;
    public static final int TYPE_RADAR = 7;

    /** Clustered or standard grouping, standard radar, lineMarker scatter. */
    public static final int STYLE_STANDARD = 0;
    public static final int STYLE_STACKED = 1;
    public static final int STYLE_PERCENT_STACKED = 2;
    public static final int STYLE_FILLED = 3;
    public static final int STYLE_LINE_ONLY = 4;
    public static final int STYLE_MARKER_ONLY = 5;

    public static final int BAR_COLUMN = 1;
    public static final int BAR_HORIZONTAL = 2;

    public int chartType = TYPE_UNKNOWN;
    public int style = STYLE_STANDARD;
    public int holeSize;
    public int barDirection = BAR_COLUMN;
    public float gapWidth;
    public float overlap;
    public boolean markerVisible = true;
    public String axisIds;
    public DataLabelsModel dataLabels;
    public ArrayList<Series> series = new ArrayList<>();

    public void setChartType(int chartType) {
        this.chartType = chartType;
    }

    public void setHoleSize(int holeSize) {
        this.holeSize = holeSize;
    }

    public void addSeries(Series series) {
        if (series != null) {
            this.series.add(series);
        }
    }

    public void setDataLabels(DataLabelsModel dataLabels) {
        this.dataLabels = dataLabels;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setMarkerVisible(boolean markerVisible) {
        this.markerVisible = markerVisible;
    }

    public void setAxisIds(String axisIds) {
        this.axisIds = axisIds;
    }

    public void setGapAndOverlap(float gapWidth, float overlap) {
        this.gapWidth = gapWidth;
        this.overlap = overlap;
    }

    public void setBarDirection(int barDirection) {
        this.barDirection = barDirection;
    }

    public boolean isStacked() {
        return style == STYLE_STACKED || style == STYLE_PERCENT_STACKED;
    }

    /** Line, scatter and radar series show their colour in their line, the others in their fill. */
    public boolean isLineType() {
        return chartType == TYPE_LINE || chartType == TYPE_SCATTER || (chartType == TYPE_RADAR && style != STYLE_FILLED);
    }

    /**
     * One series: its name, category labels, values (NaN where a point is blank), x values of a
     * scatter series (null when they are not numbers), and colours. A null fill or line is left
     * automatic; a transparent one is switched off.
     */
    public static class Series {
        public int index;
        public String name;
        public String[] categories = new String[0];
        public double[] values = new double[0];
        public double[] xValues;
        public String formatCode;
        public FillStyle fill;
        public FillStyle line;
        public int autoColor;
        /** Colours of single points set by dPt; null entries use the series colour. */
        public Integer[] pointColors;
        /** Automatic colour of each point when the group varies colours by point, else null. */
        public int[] varyColors;
        /** Marker symbol, null for automatic, "none" for no marker. */
        public String marker;
        public DataLabelsModel dataLabels;

        /** The colour a legend key and the series' lines or bars are drawn in. */
        public int getColor(boolean lineType) {
            FillStyle style = lineType ? line : fill;
            return style != null ? style.color : autoColor;
        }

        public int getPointColor(int i, boolean lineType) {
            if (pointColors != null && i < pointColors.length && pointColors[i] != null) {
                return pointColors[i];
            }
            if (varyColors != null && i < varyColors.length) {
                return varyColors[i];
            }
            return getColor(lineType);
        }
    }
}
