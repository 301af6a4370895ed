/*
 * One unit of parse work: execute passes the type to the sheet's onEvent, then to onCleanup with
 * the same type if the sheet's state is FAILED afterwards.
 */
package com.quaviza.render;

import com.quaviza.drawing.SheetFilter;
import com.quaviza.drawing.SheetStatus;

public class ParseTask {
	
	private SheetFilter sheet = null;
	private TaskType type = TaskType.NONE;
	
	public ParseTask(SheetFilter sheet, TaskType type) {
		
		this.sheet = sheet;
		this.type = type;
	}
	
	public void execute() {
		
		sheet.onEvent(type);
		
		if (sheet.getState() == SheetStatus.FAILED)
			sheet.onCleanup(type);
	}
	
	public SheetFilter getSheet() {
		return sheet;
	}

	public TaskType getType() {
		return type;
	}
}
