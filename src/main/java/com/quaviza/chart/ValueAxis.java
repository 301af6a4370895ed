package com.quaviza.chart;

import com.quaviza.model.chart.AxisModel;

/**
 * A valAx element: the axis a chart's values are measured on (both axes of a scatter chart).
 */
public class ValueAxis extends CategoryAxis {

    @Override
    protected int getKind() {
        return AxisModel.KIND_VALUE;
    }
}
