package com.quaviza.model.shape;

import com.quaviza.model.ShapeModel;
import com.quaviza.ooxml.ElementNode;

/**
 * An sp: a preset geometry with fill and outline, from spPr or else the style's references.
 */
public class BasicShape extends ShapeModel {
	/**
	 * The preset geometry name (rect, roundRect, ellipse, triangle, line ...); "rect" when none
	 * is given, as for custom geometry.
	 */
	public String getGeometry() {
		ElementNode properties = getShapeProperties();
		ElementNode geometry = properties != null ? properties.getChild("prstGeom") : null;
		String preset = geometry != null ? geometry.getAttribute("prst") : null;
		return preset != null ? preset : "rect";
	}

	/**
	 * The first adjust value of the preset (gd name="adj" fmla="val 16667") in 1/100000, or
	 * fallback when absent.
	 */
	public float getAdjust(float fallback) {
		ElementNode properties = getShapeProperties();
		ElementNode geometry = properties != null ? properties.getChild("prstGeom") : null;
		ElementNode list = geometry != null ? geometry.getChild("avLst") : null;
		ElementNode guide = list != null ? list.getChild("gd") : null;
		String formula = guide != null ? guide.getAttribute("fmla") : null;
		if (formula != null && formula.startsWith("val ")) {
			try {
				return Float.parseFloat(formula.substring(4).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}
		return fallback;
	}

	public ElementNode getStyle() {
		return getChild("style");
	}
}
