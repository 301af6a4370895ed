/*
 * Reads a dLbls element's on/off attributes into a DataLabelsModel. A deleted element yields a
 * model with every flag left at its default.
 */
package com.quaviza.chart;

import com.quaviza.model.chart.DataLabelsModel;
import com.quaviza.ooxml.ElementNode;

/**
 * A dLbls element; its showVal, showPercent ... flags come as attributes.
 */
public class DataLabels extends ElementNode {

    public DataLabelsModel toDataLabels() {
        DataLabelsModel dataLabels = new DataLabelsModel();
        // Deletion wins over every show flag, so none of them is read.
        if (isOn("delete")) {
            return dataLabels;
        }
        dataLabels.showValue = isOn("showVal");
        dataLabels.showPercent = isOn("showPercent");
        dataLabels.showCategory = isOn("showCatName");
        dataLabels.showSeriesName = isOn("showSerName");
        return dataLabels;
    }

    private boolean isOn(String name) {
        String value = getAttribute(name);
        // Only "1" or a case-insensitive "true" counts as on.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
