/*
 * Builds a PlotAreaModel from a plotArea element in four passes over its children. Chart-group
 * children become chart groups, value and category axes are placed on a side by their position,
 * the first layout child supplies the manual layout, and spPr supplies fill and line. Node kinds
 * are told apart through the NodeType codes, and the group, axis and spPr passes resolve through
 * the same ChartContext.
 */
package com.quaviza.chart;

import com.quaviza.convert.ChartValueConverter;
import com.quaviza.model.chart.AxisModel;
import com.quaviza.model.chart.PlotAreaModel;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.ooxml.NodeType;
import com.quaviza.pptx.loader.ShapePropertiesNode;
import com.quaviza.drawing.FillStyle;

import java.util.List;

public class PlotArea extends ElementNode {
    public PlotAreaModel toPlotArea(ChartContext chartContext) {
        PlotAreaModel plotArea = new PlotAreaModel();
        if (this.children != null) {
            for (ElementNode elementNode : (List<ElementNode>) this.children) {
                // Chart groups are added in document order, and each child of this type must be a
                // RelationTable.
                if (elementNode.type == NodeType.CHART_GROUP.intValue()) {
                    plotArea.addChartGroup(((RelationTable) elementNode).toChartGroup(chartContext));
                }
            }
        }
        applyAxes(plotArea, chartContext);
        applyManualLayout(plotArea);
        applyShapeProps(chartContext, plotArea);
        return plotArea;
    }

    void applyShapeProps(ChartContext chartContext, PlotAreaModel plotArea) {
        ShapePropertiesNode shapePropertiesNode = (ShapePropertiesNode) getChild("spPr");
        if (shapePropertiesNode != null) {
            FillStyle fill = chartContext.resolveFill(shapePropertiesNode.getFill(), chartContext.getTheme(), null, chartContext.getColorMap());
            // Set only when spPr exists; otherwise line and fill keep whatever the model started
            // with.
            plotArea.line = chartContext.resolveLine(shapePropertiesNode.getLine(), chartContext.getTheme(), null, chartContext.getColorMap());
            plotArea.fill = fill;
        }
    }

    public void applyAxes(PlotAreaModel plotArea, ChartContext chartContext) {
        if (children != null) {
            for (ElementNode node : (List<ElementNode>) this.children) {
                if (node.type == NodeType.VALUE_AXIS.intValue()) {
                    ValueAxis valueAxis = (ValueAxis) node;
                    // The axis goes to the side named by its position. Later axes on the same side
                    // replace earlier ones, except under the bottom rule in placeAxis.
                    placeAxis(plotArea, valueAxis.getPosition(), valueAxis.toAxis(chartContext));
                } else if (node.type == NodeType.CATEGORY_AXIS.intValue()) {
                    CategoryAxis categoryAxis = (CategoryAxis) node;
                    placeAxis(plotArea, categoryAxis.getPosition(), categoryAxis.toAxis(chartContext));
                }
            }
        }
    }

    void placeAxis(PlotAreaModel plotArea, String position, AxisModel axis) {
        // An axis with no position or a null model is dropped, and positions other than l, r, b or
        // t, compared without regard to case, are ignored.
        if (position != null && axis != null) {
            if ("l".equalsIgnoreCase(position)) {
                plotArea.setLeftAxis(axis);
            } else if ("r".equalsIgnoreCase(position)) {
                plotArea.setRightAxis(axis);
            } else if ("b".equalsIgnoreCase(position)) {
                // A deleted axis only takes the bottom place while it is still empty.
                if (plotArea.getBottomAxis() == null || !axis.deleted) {
                    plotArea.setBottomAxis(axis);
                }
            } else if ("t".equalsIgnoreCase(position)) {
                plotArea.setTopAxis(axis);
            }
        }
    }

    public void applyManualLayout(PlotAreaModel plotArea) {
        if (this.children != null) {
            ElementNode layoutNode = null;
            for (ElementNode node : (List<ElementNode>) this.children) {
                if (node.type == NodeType.LAYOUT.intValue()) {
                    layoutNode = node;
                    // Only the first layout child is used.
                    break;
                }
            }
            if (layoutNode != null) {
                // When the layout has no manualLayout child, the converter receives null.
                plotArea.layout = ChartValueConverter.toLayout((ManualLayoutNode) layoutNode.getChild("manualLayout"));
            }
        }
    }
}
