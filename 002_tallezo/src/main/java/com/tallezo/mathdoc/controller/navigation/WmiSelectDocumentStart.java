/*
 * Document-start move registered as "select.document.start" that runs as a selection command.
 */
package com.tallezo.mathdoc.controller.navigation;

public class WmiSelectDocumentStart extends WmiMoveDocumentStart {

	public WmiSelectDocumentStart() {
		super("select.document.start");
	}

	public boolean isSelectionCommand() {
		return true;
	}
	
}
