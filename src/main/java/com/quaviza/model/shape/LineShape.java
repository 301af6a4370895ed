package com.quaviza.model.shape;

/**
 * A cxnSp: a connector drawn as a straight line across its box, corner to corner as flipped.
 */
public class LineShape extends BasicShape {
}
