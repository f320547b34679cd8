/*
 * Leftward move registered as "select.left" that runs as a selection command.
 */
package com.tallezo.mathdoc.controller.navigation;

public class WmiSelectLeft extends WmiMoveLeft {

	public WmiSelectLeft(){
		super("select.left");
	}
	
	public boolean isSelectionCommand() {
		return true;
	}
}
