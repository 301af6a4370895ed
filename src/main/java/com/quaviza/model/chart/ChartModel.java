package com.quaviza.model.chart;

/**
 * A whole chart: title, legend and plot area, each null when the chart part has none.
 */
public class ChartModel {
    private TitleModel title;
    private LegendModel legend;
    private PlotAreaModel plotArea;

    public TitleModel getTitle() {
        return title;
    }

    public void setTitle(TitleModel title) {
        this.title = title;
    }

    public LegendModel getLegend() {
        return legend;
    }

    public void setLegend(LegendModel legend) {
        this.legend = legend;
    }

    public PlotAreaModel getPlotArea() {
        return plotArea;
    }

    public void setPlotArea(PlotAreaModel plotArea) {
        this.plotArea = plotArea;
    }

    /**
     * Gives a title without text the only series' name (or "Chart Title"), keeps colours varied by
     * point only in pies, doughnuts and single-series groups, and lists the legend entries: one per
     * series, or one per category for a chart of one series varying its colours.
     */
    public void build() {
        int seriesCount = 0;
        ChartGroupModel.Series first = null;
        if (plotArea != null) {
            for (ChartGroupModel group : plotArea.chartGroups) {
                seriesCount += group.series.size();
                if (first == null && !group.series.isEmpty()) {
                    first = group.series.get(0);
                }
                if (group.series.size() > 1 && group.chartType != ChartGroupModel.TYPE_PIE && group.chartType != ChartGroupModel.TYPE_DOUGHNUT) {
                    for (ChartGroupModel.Series series : group.series) {
                        series.varyColors = null;
                    }
                }
            }
        }
        if (title != null && title.text == null) {
            title.text = seriesCount == 1 && first.name != null ? first.name : "Chart Title";
        }
        if (legend == null || plotArea == null) {
            return;
        }
        legend.entries.clear();
        for (ChartGroupModel group : plotArea.chartGroups) {
            boolean lineType = group.isLineType();
            for (ChartGroupModel.Series series : group.series) {
                if (series.varyColors != null && seriesCount == 1) {
                    for (int i = 0; i < series.values.length; i++) {
                        String label = i < series.categories.length && series.categories[i] != null ? series.categories[i] : String.valueOf(i + 1);
                        legend.entries.add(new LegendModel.Entry(label, series.getPointColor(i, lineType), false));
                    }
                } else {
                    int color = series.getColor(lineType);
                    boolean line = lineType;
                    if (lineType && (color >>> 24) == 0) {
                        // A series drawn without its line shows its markers' colour instead.
                        line = false;
                        color = series.fill != null && (series.fill.color >>> 24) != 0 ? series.fill.color : series.autoColor;
                    }
                    legend.entries.add(new LegendModel.Entry(series.name, color, line));
                }
            }
        }
    }
}
