/*
 * Subclass of ElementNode that adds no fields or methods of its own.
 */
package com.quaviza.chart;

import com.quaviza.ooxml.ElementNode;

public class SeriesNode extends ElementNode {
}
