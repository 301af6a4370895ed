/*
 * Converts a parsed chartSpace element into a ChartModel: toChart asks the title, legend and
 * plot-area builders in turn, each finds its element under the chart child and converts it with
 * the shared ChartContext, and build is called on the filled model. Any part that is not found is
 * passed on as null.
 */
package com.quaviza.chart;

import com.quaviza.model.chart.ChartModel;
import com.quaviza.model.chart.LegendModel;
import com.quaviza.model.chart.PlotAreaModel;
import com.quaviza.model.chart.TitleModel;
import com.quaviza.ooxml.ElementNode;

public class ChartSpace extends ElementNode {
    public ChartModel toChart(ChartContext chartContext) {
        ChartModel chart = new ChartModel();
        chart.setTitle(buildTitle(chartContext));
        chart.setLegend(buildLegend(chartContext));
        chart.setPlotArea(buildPlotArea(chartContext));
        // Runs only once all three parts, any of them possibly null, have been set on the model.
        chart.build();
        return chart;
    }

    public PlotAreaModel buildPlotArea(ChartContext chartContext) {
        ElementNode node = getChartChild("plotArea");
        return node != null ? ((PlotArea) node).toPlotArea(chartContext) : null;
    }

    public TitleModel buildTitle(ChartContext chartContext) {
        ElementNode node = getChartChild("title");
        return node != null ? ((ChartTitle) node).toTitle(chartContext) : null;
    }

    public LegendModel buildLegend(ChartContext chartContext) {
        ElementNode node = getChartChild("legend");
        return node != null ? ((Legend) node).toLegend(chartContext) : null;
    }

    // Title, legend and plot area stand in the chart child of the chartSpace element.
    private ElementNode getChartChild(String name) {
        ElementNode chart = getChild("chart");
        // Without a chart child, the name is looked up directly on this element instead.
        return chart != null ? chart.getChild(name) : getChild(name);
    }
}
