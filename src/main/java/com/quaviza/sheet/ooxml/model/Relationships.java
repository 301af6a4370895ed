package com.quaviza.sheet.ooxml.model;

import com.quaviza.ooxml.ElementNode;
import com.quaviza.sheet.ooxml.PackagePaths;

/**
 * Root of a relationships part; its Relationship children carry Id, Type, Target and TargetMode.
 */
public class Relationships extends ElementNode {
	private String basePath = "";

	/**
	 * The folder of the part these relationships belong to.
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath != null ? basePath : "";
	}

	/**
	 * The package path of a relationship's target: "../media/image1.png" from "xl/drawings" gives
	 * "xl/media/image1.png", "/xl/media/image1.png" gives "xl/media/image1.png". External targets
	 * come back as written; an unknown id gives null.
	 */
	public String getTarget(String rId) {
		if (rId == null || children == null)
			return null;
		for (Object child : children) {
			ElementNode relationship = (ElementNode) child;
			if (!rId.equals(relationship.getAttribute("Id")))
				continue;
			String target = relationship.getAttribute("Target");
			if (target == null || "External".equalsIgnoreCase(relationship.getAttribute("TargetMode")))
				return target;
			if (target.startsWith("/") || basePath.isEmpty())
				return PackagePaths.normalizePath(target);
			return PackagePaths.normalizePath(basePath + "/" + target);
		}
		return null;
	}
}
