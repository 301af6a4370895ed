package com.quaviza.common.util;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

public final class VtdUtils {
	private VtdUtils() {
	}

	/**
	 * Value of the named attribute of the navigator's current element, with entity and character
	 * references resolved, or null when the element lacks it. Prefixed names such as "r:id" are
	 * matched by their qualified name.
	 */
	public static String getAttribute(VTDNav nav, String name) throws NavException {
		int index = nav.getAttrVal(name);
		return index == -1 ? null : nav.toString(index);
	}
}
