/*
 * Downward move registered as "select.down" that runs as a selection command.
 */
package com.tallezo.mathdoc.controller.navigation;

public class WmiSelectDown extends WmiMoveDown {

	public WmiSelectDown(){
		super("select.down");
	}
	
	public boolean isSelectionCommand() {
		return true;
	}	
}
