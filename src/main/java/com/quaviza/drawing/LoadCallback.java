package com.quaviza.drawing;

/**
 * Handed to SheetParser.parse: adds each sheet the parser finds to the controller, as a
 * RowMatcher over a SheetLayout.
 */
public class LoadCallback {
	private final SheetController controller;

	public LoadCallback(SheetController controller) {
		this.controller = controller;
	}

	public RowMatcher addSheet(int sheetId, String name, String partPath, boolean hidden) {
		SheetLayout layout = new SheetLayout(controller, sheetId, name, partPath);
		if (hidden)
			layout.setVisibility("hidden");
		RowMatcher sheet = new RowMatcher(controller, layout);
		layout.init();
		controller.mSheets.add(sheet);
		return sheet;
	}
}
