/*
 * Turns a legend element into a LegendModel. Position, overlay flag and manual layout come from
 * attributes and the layout child. Text color and font size come from the first OutlineNode child
 * inside txPr, with colors resolved through the ChartContext theme and color map.
 */
package com.quaviza.chart;

import android.graphics.Color;

import com.quaviza.convert.ChartValueConverter;
import com.quaviza.model.chart.LegendModel;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.ooxml.drawing.OutlineNode;

public class Legend extends ElementNode {
    public String getLegendPosition() {
        String position = getAttribute("legendPos");
        // An absent legendPos falls back to "r" before parseLegendPosition converts it.
        return position == null ? "r" : position;
    }

    public boolean isOverlay() {
        String overlay = getAttribute("overlay");
        // An absent overlay counts as true, and only "false" or "0", in any case, turn it off, so
        // "no" or "" still mean true.
        return overlay == null || (!overlay.equalsIgnoreCase("false") && !overlay.equalsIgnoreCase("0"));
    }

    /**
     * Follows layout and then manualLayout, returning null if either level is missing; the cast
     * requires that node to have been built as a ManualLayoutNode.
     */
    public ManualLayoutNode getManualLayout() {
        ElementNode node = getChild("layout");
        if (node != null) {
            node = node.getChild("manualLayout");
            if (node != null) {
                return (ManualLayoutNode) node;
            }
        }
        return null;
    }

    void applyTextProperties(ChartContext chartContext, LegendModel legend, ElementNode elementNode) {
        OutlineNode outlineNode = null;
        if (elementNode != null) {
            int i;
            if (!(elementNode == null || elementNode.children == null)) {
                for (i = 0; i < elementNode.children.size(); i++) {
                    ElementNode child = (ElementNode) elementNode.children.get(i);
                    if (child instanceof OutlineNode) {
                        outlineNode = (OutlineNode) child;
                        break;
                    }
                }
            }
            // Only the first OutlineNode child is used, and nothing changes when it has no run
            // properties.
            if (outlineNode != null && outlineNode.getRunProperties() != null) {
                String color = chartContext.resolveColor(outlineNode.getRunProperties().getColor(), chartContext.getTheme(), null, chartContext.getColorMap());
                if (color != null) {
                    // Color.parseColor throws IllegalArgumentException if the resolved string is
                    // not a color format it accepts.
                    legend.textColor = Color.parseColor(color);
                }
                String size = outlineNode.getRunProperties().getSize();
                if (size != null) {
                    // The cast to int drops any fractional part of the parsed size.
                    legend.setFontSize((int) ChartNumbers.parseNumber(size));
                }
            }
        }
    }

    public LegendModel toLegend(ChartContext chartContext) {
        LegendModel legend = new LegendModel();
        // The presence of a legend element alone makes the legend visible.
        legend.setVisible(true);
        legend.setOverlay(isOverlay());
        legend.setLayout(ChartValueConverter.toLayout(getManualLayout()));
        legend.setPosition(ChartValueConverter.parseLegendPosition(getLegendPosition()));
        // Text properties are applied last; without a txPr child the call changes nothing.
        applyTextProperties(chartContext, legend, getChild("txPr"));
        return legend;
    }
}
