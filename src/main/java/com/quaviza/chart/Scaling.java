/*
 * Gives an axis scaling element's max and min attributes as raw, unparsed strings.
 */
package com.quaviza.chart;

import com.quaviza.ooxml.ElementNode;

public class Scaling extends ElementNode {
    public String getMax() {
        return getAttribute("max");
    }

    public String getMin() {
        return getAttribute("min");
    }
}
