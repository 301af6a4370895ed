package com.quaviza.model.chart;

/**
 * Which parts of a data point a chart writes next to it.
 */
public class DataLabelsModel {
    public boolean showValue;
    public boolean showPercent;
    public boolean showCategory;
    public boolean showSeriesName;

    public boolean isVisible() {
        return showValue || showPercent || showCategory || showSeriesName;
    }
}
