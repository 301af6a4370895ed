/*
 * Holds a chart's plot area: its chart groups in the order added, fill and outline, manual layout,
 * and one axis per side. Every axis is null until set, so any side may lack one.
 */
package com.quaviza.model.chart;

import android.graphics.RectF;

import com.quaviza.drawing.FillStyle;

import java.util.ArrayList;

public class PlotAreaModel {
    /**
     * ChartModel.build walks these groups twice, counting series and then listing legend entries.
     * Groups must therefore be added before build runs, and addChartGroup keeps nulls out.
     */
    public ArrayList<ChartGroupModel> chartGroups = new ArrayList<>();
    public FillStyle fill;
    public FillStyle line;
    /** Inner plot rectangle as fractions of the chart; null for automatic. */
    public RectF layout;
    private AxisModel leftAxis;
    private AxisModel rightAxis;
    private AxisModel topAxis;
    private AxisModel bottomAxis;

    public void addChartGroup(ChartGroupModel chartGroup) {
        if (chartGroup != null) {
            chartGroups.add(chartGroup);
        }
    }

    public AxisModel getLeftAxis() {
        return leftAxis;
    }

    public void setLeftAxis(AxisModel leftAxis) {
        this.leftAxis = leftAxis;
    }

    public AxisModel getRightAxis() {
        return rightAxis;
    }

    public void setRightAxis(AxisModel rightAxis) {
        this.rightAxis = rightAxis;
    }

    public AxisModel getTopAxis() {
        return topAxis;
    }

    public void setTopAxis(AxisModel topAxis) {
        this.topAxis = topAxis;
    }

    public AxisModel getBottomAxis() {
        return bottomAxis;
    }

    public void setBottomAxis(AxisModel bottomAxis) {
        this.bottomAxis = bottomAxis;
    }
}
