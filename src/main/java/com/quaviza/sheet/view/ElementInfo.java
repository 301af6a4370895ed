/*
 * Plain data holder for a named element's size, offsets and horizontal position.
 */
package com.quaviza.sheet.view;

public class ElementInfo {
    public float offsetX;
    public float offsetY;
    public String name;
    public float height;
    public float width;
    public float x;
}
