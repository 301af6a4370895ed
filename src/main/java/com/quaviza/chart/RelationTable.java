/*
 * Converts one chart-group element into a ChartGroupModel. toChartGroup reads chart type,
 * vary-colors and hole size from attributes and turns each series child into a series with the
 * same vary-colors value. It then sets data labels, style, marker visibility, the axis id sum, gap
 * and overlap fractions, and bar direction. Parse failures are caught, so a bad attribute leaves
 * its default instead of aborting the group.
 */
package com.quaviza.chart;

import android.text.TextUtils;

import com.quaviza.convert.ChartValueConverter;
import com.quaviza.model.chart.ChartGroupModel;
import com.quaviza.model.chart.DataLabelsModel;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.ooxml.NodeType;

import java.util.List;

/**
 * Chart-group element turned into a ChartGroupModel by toChartGroup; attributes are read as raw
 * strings and parsed here.
 */
public class RelationTable extends ElementNode {

    public boolean isMarkerVisible() {
        String marker = getAttribute("marker");
        // As with the legend overlay flag, an absent marker attribute means visible, and only
        // "false" or "0" hide markers.
        return marker == null || (!marker.equalsIgnoreCase("false") && !marker.equalsIgnoreCase("0"));
    }

    public ChartGroupModel toChartGroup(ChartContext chartContext) {
        ChartGroupModel chartGroup = new ChartGroupModel();
        chartGroup.setChartType(ChartValueConverter.parseChartType(getAttribute("chartType")));
        String varyColors = getAttribute("varyColors");
        // Stays 0 when varyColors is absent or neither an integer nor "true"; the value goes to
        // every series.
        int varyColorsValue = 0;
        if (varyColors != null) {
            try {
                // For example, "true" gives 1, "FALSE" gives 0 and "2" gives 2, while "yes" throws
                // NumberFormatException, which is printed and leaves 0.
                varyColorsValue = varyColors.equalsIgnoreCase("true") ? 1 : varyColors.equalsIgnoreCase("false") ? 0 : Integer.parseInt(varyColors);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        getAttribute("firstSliceAng");
        String holeSize = getAttribute("holeSize");
        if (holeSize != null) {
            try {
                // A non-integer holeSize such as "50.5" throws and leaves the hole size unset on
                // the model.
                chartGroup.setHoleSize(Integer.parseInt(holeSize));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        if (children != null) {
            for (ElementNode node : (List<ElementNode>) children) {
                if (node.type == NodeType.SERIES.intValue()) {
                    // Series are built in document order, and each child of the series type must
                    // be a ChartSeries.
                    chartGroup.addSeries(((ChartSeries) node).toSeries(chartContext, varyColorsValue));
                }
            }
        }
        chartGroup.setDataLabels(getDataLabels());
        chartGroup.setStyle(getStyle());
        chartGroup.setMarkerVisible(isMarkerVisible());
        // Passed as a decimal string; for example, axis ids 100 and 200 give "300".
        chartGroup.setAxisIds(getSumValue());
        chartGroup.setGapAndOverlap(getGapWidth(), getOverlap());
        String barDirection = getBarDirection();
        // TextUtils.isEmpty covers both a missing and an empty barDir; values other than bar or
        // col leave the direction unset.
        if (!TextUtils.isEmpty(barDirection)) {
            if (barDirection.equalsIgnoreCase("bar")) {
                chartGroup.setBarDirection(2);
            } else if (barDirection.equalsIgnoreCase("col")) {
                chartGroup.setBarDirection(1);
            }
        }
        return chartGroup;
    }

    // Sums the numeric values of all axis id children; unparsable values are skipped.
    public String getSumValue() {
        // Accumulates in a long; an empty or non-numeric id is skipped, so a group with no usable
        // ids gives "0".
        long sum = 0;
        if (this.children != null) {
            for (ElementNode elementNode : (List<ElementNode>) this.children) {
                if (elementNode.type == NodeType.AXIS_ID.intValue()) {
                    String axisId = elementNode.value;
                    try {
                        sum += Long.parseLong(axisId);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return sum + "";
    }

    public int getStyle() {
        String radarStyle = getAttribute("radarStyle");
        // The first of radarStyle, grouping and scatterStyle that is present decides the style,
        // and with none present the result is 0.
        if (radarStyle != null) {
            return ChartValueConverter.parseRadarStyle(radarStyle);
        }
        String grouping = getAttribute("grouping");
        if (grouping != null) {
            return ChartValueConverter.parseGrouping(grouping);
        }
        String scatterStyle = getAttribute("scatterStyle");
        if (scatterStyle != null) {
            return ChartValueConverter.parseScatterStyle(scatterStyle);
        }
        return 0;
    }

    public String getBarDirection() {
        return getAttribute("barDir");
    }

    public DataLabelsModel getDataLabels() {
        ElementNode node = getChild("dLbls");
        if (node != null) {
            // The dLbls child must be a DataLabels node.
            return ((DataLabels) node).toDataLabels();
        }
        return null;
    }

    private float getGapWidth() {
        float fraction = 0.0f;
        String gapWidth = getAttribute("gapWidth");
        if (gapWidth != null) {
            try {
                // Converts a percentage to a fraction: gapWidth "150" becomes 1.5, while a missing
                // or non-integer value gives 0.
                fraction = Integer.parseInt(gapWidth) / 100.0f;
            } catch (Exception exception) {
            }
        }
        return fraction;
    }

    private float getOverlap() {
        float fraction = 0.0f;
        String overlap = getAttribute("overlap");
        if (overlap != null) {
            try {
                // Uses the same scale as the gap width: overlap "-25" becomes -0.25, and a failed
                // parse gives 0.
                fraction = Integer.parseInt(overlap) / 100.0f;
            } catch (Exception exception) {
            }
        }
        return fraction;
    }
}
