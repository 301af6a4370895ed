/*
 * A ColorValue that reads three color bytes, then skips the fourth and sets alpha to 0.
 */
package com.quaviza.office.xls.record;

public class BlackColorValue extends ColorValue {
    public BlackColorValue() {
        super(false);
    }
}
