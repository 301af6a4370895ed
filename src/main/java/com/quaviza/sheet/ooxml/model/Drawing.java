package com.quaviza.sheet.ooxml.model;

import com.quaviza.ooxml.ElementNode;

/**
 * The wsDr root of a sheet drawing; its children are the twoCellAnchor, oneCellAnchor and
 * absoluteAnchor elements in document order.
 */
public class Drawing extends ElementNode {
}
