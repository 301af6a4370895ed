package com.quaviza.model.shape;

import com.quaviza.model.ShapeModel;

import java.util.ArrayList;

/**
 * A grpSp: its xfrm maps the children's coordinate space (chOff, chExt) onto its own box.
 */
public class GroupShape extends ShapeModel {
	public ArrayList<ShapeModel> getShapes() {
		ArrayList<ShapeModel> shapes = new ArrayList<ShapeModel>();
		if (children != null)
			for (Object child : children)
				if (child instanceof ShapeModel)
					shapes.add((ShapeModel) child);
		return shapes;
	}
}
