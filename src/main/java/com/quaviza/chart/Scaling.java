package com.quaviza.chart;

import com.quaviza.ooxml.ElementNode;

public class Scaling extends ElementNode {
    /**
     * Raw attribute text, null when absent; callers parse it.
     */
    public String getMax2() {
        return getAttribute("max");
    }

    public String getMin2() {
        return getAttribute("min");
    }
}
