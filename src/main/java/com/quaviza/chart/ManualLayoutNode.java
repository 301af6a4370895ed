/*
 * Typed node for manualLayout, cast to by the Legend and PlotArea layout conversion.
 */
package com.quaviza.chart;

import com.quaviza.ooxml.ElementNode;

public class ManualLayoutNode extends ElementNode {
}
