package com.quaviza.model.shape;

import com.quaviza.model.ShapeModel;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.sheet.ooxml.model.DrawingModel;

/**
 * A pic: blipFill/blip's r:embed names the media part through the drawing's relationships.
 */
public class PictureShape extends ShapeModel {
	/**
	 * Set by the element factory when the picture is read.
	 */
	public DrawingModel drawingModel = null;

	/**
	 * Package path of the picture's media part; null when it has no blip or the id is unknown.
	 */
	public String getImagePath() {
		ElementNode fill = getChild("blipFill");
		ElementNode blip = fill != null ? fill.getChild("blip") : null;
		String rId = blip != null ? blip.getAttribute("embed") : null;
		return rId != null && drawingModel != null ? drawingModel.getTarget(rId) : null;
	}
}
