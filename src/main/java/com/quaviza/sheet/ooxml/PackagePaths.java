package com.quaviza.sheet.ooxml;

import java.util.ArrayList;

/**
 * Part names inside the workbook package, always written with forward slashes and without a
 * leading slash, as the archive holds them (for example "xl/worksheets/sheet1.xml").
 */
public final class PackagePaths {
	private PackagePaths() {
	}

	/**
	 * The folder that holds a part, which its relationship targets are relative to:
	 * "xl/worksheets/sheet1.xml" gives "xl/worksheets", a part at the package root gives "".
	 */
	public static String getBasePath(String partPath) {
		String path = normalizePath(partPath);
		if (path == null)
			return "";
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
	}

	/**
	 * Resolves "." and ".." segments, turns backslashes into slashes and drops the leading slash:
	 * "/xl/worksheets/../drawings/./drawing1.xml" gives "xl/drawings/drawing1.xml". A ".." above
	 * the package root is dropped.
	 */
	public static String normalizePath(String path) {
		if (path == null)
			return null;
		String[] segments = path.replace('\\', '/').split("/");
		ArrayList<String> kept = new ArrayList<String>();
		for (String segment : segments) {
			if (segment.isEmpty() || segment.equals("."))
				continue;
			if (segment.equals("..")) {
				if (!kept.isEmpty())
					kept.remove(kept.size() - 1);
				continue;
			}
			kept.add(segment);
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < kept.size(); i++) {
			if (i > 0)
				result.append('/');
			result.append(kept.get(i));
		}
		return result.toString();
	}

	/**
	 * The relationships part of a part: "xl/drawings/drawing1.xml" gives
	 * "xl/drawings/_rels/drawing1.xml.rels".
	 */
	public static String toRelsPath(String partPath) {
		String path = normalizePath(partPath);
		String base = getBasePath(path);
		String name = path.substring(path.lastIndexOf('/') + 1);
		return (base.isEmpty() ? "" : base + "/") + "_rels/" + name + ".rels";
	}
}
