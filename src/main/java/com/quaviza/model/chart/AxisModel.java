package com.quaviza.model.chart;

/**
 * One axis of the plot area. min and max are NaN unless the scaling fixes them.
 */
public class AxisModel {
    public static final int KIND_CATEGORY = 0;
    public static final int KIND_VALUE = 1;

    public int kind;
    public String position;
    public boolean deleted;
    public boolean labelsVisible = true;
    public boolean reversed;
    public boolean majorGridlines;
    public double min = Double.NaN;
    public double max = Double.NaN;
    public String formatCode;
    public TitleModel title;
}
