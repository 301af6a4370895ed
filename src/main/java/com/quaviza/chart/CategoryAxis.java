/*
 * Turns a chart axis element into an AxisModel: position, deleted flag, label visibility, major
 * gridlines, the scaling bounds and direction, number format and title, each read from its
 * attributes or child elements.
 */
package com.quaviza.chart;

import com.quaviza.model.chart.AxisModel;
import com.quaviza.ooxml.ElementNode;

/**
 * A catAx (or dateAx) element; ValueAxis reads the same children.
 */
public class CategoryAxis extends ElementNode {

    /** The axPos value: "l", "r", "t" or "b"; null when absent. */
    public String getPosition() {
        return getAttribute("axPos");
    }

    protected int getKind() {
        return AxisModel.KIND_CATEGORY;
    }

    public AxisModel toAxis(ChartContext chartContext) {
        AxisModel axis = new AxisModel();
        axis.kind = getKind();
        axis.position = getPosition();
        String delete = getAttribute("delete");
        // The deleted flag is set by either "1" or "true" in any letter case; absent means kept.
        axis.deleted = "1".equals(delete) || "true".equalsIgnoreCase(delete);
        // Labels stay visible unless tickLblPos is exactly "none", so a missing attribute shows
        // them.
        axis.labelsVisible = !"none".equals(getAttribute("tickLblPos"));
        axis.majorGridlines = getChild("majorGridlines") != null;
        ElementNode scaling = getChild("scaling");
        // Bounds stay at the model's own defaults without a Scaling child; a missing min or max
        // parses to NaN.
        if (scaling instanceof Scaling) {
            axis.min = ChartNumbers.parseNumber(((Scaling) scaling).getMin());
            axis.max = ChartNumbers.parseNumber(((Scaling) scaling).getMax());
            axis.reversed = "maxMin".equals(scaling.getAttribute("orientation"));
        }
        ElementNode numFmt = getChild("numFmt");
        if (numFmt != null) {
            axis.formatCode = numFmt.getAttribute("formatCode");
        }
        ElementNode title = getChild("title");
        if (title instanceof ChartTitle) {
            axis.title = ((ChartTitle) title).toTitle(chartContext);
            if (axis.title.text == null) {
                // A title element without text still gets a visible default caption.
                axis.title.text = "Axis Title";
            }
        }
        return axis;
    }
}
