package com.quaviza.ooxml;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One element of a parsed XML part: its local name, text value, node type, attributes and
 * children in document order.
 */
public class ElementNode {
	public String name;
	public String value;
	public int type;
	public ArrayList children;
	public HashMap attributes;

	public ElementNode getChild(String childName) {
		if (children == null)
			return null;
		for (Object child : children) {
			ElementNode node = (ElementNode) child;
			if (childName.equals(node.name))
				return node;
		}
		return null;
	}

	public ElementNode getChild(int index) {
		return children != null && index >= 0 && index < children.size() ? (ElementNode) children.get(index) : null;
	}

	public ElementNode getChildAt(int index) {
		return getChild(index);
	}

	public String getAttribute(String attrName) {
		return attributes != null ? (String) attributes.get(attrName) : null;
	}
}
