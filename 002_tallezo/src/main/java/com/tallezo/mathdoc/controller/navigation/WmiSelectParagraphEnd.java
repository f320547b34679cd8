package com.tallezo.mathdoc.controller.navigation;

/**
 * Provides the command portion necessary to allow selecting text
 * from the caret position to the end of the current paragraph
 */
public class WmiSelectParagraphEnd extends WmiMoveParagraphEnd {

	public WmiSelectParagraphEnd() {
		super("select.paragraph.end");
	}

	/**
	 * This makes the inherited move extend the selection to the paragraph end.
	 */
	public boolean isSelectionCommand() {
		return true;
	}
}
