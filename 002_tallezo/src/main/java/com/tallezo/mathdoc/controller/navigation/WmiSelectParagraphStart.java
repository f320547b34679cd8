package com.tallezo.mathdoc.controller.navigation;

/**
 * Selects the text from the caret position to the start
 * of the current paragraph.
 */
public class WmiSelectParagraphStart extends WmiMoveParagraphStart {

	public WmiSelectParagraphStart() {
		super("select.paragraph.start");
	}

	/**
	 * This makes the inherited move extend the selection to the paragraph start.
	 */
	public boolean isSelectionCommand() {
		return true;
	}
}
