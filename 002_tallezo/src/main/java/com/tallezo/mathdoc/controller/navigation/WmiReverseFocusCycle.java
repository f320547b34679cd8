/*
 * Focus-cycle command registered as "focus.cycle.reverse" that gives its parent
 * "select.placeholder.prev" as the placeholder command to use.
 */
package com.tallezo.mathdoc.controller.navigation;

public class WmiReverseFocusCycle extends WmiFocusCycle {
	
	private final static String PLACEHOLDER_COMMAND = "select.placeholder.prev";

	public WmiReverseFocusCycle() {
		super("focus.cycle.reverse");
	}

	@Override
	protected String getPlaceholderCommand() {
		return PLACEHOLDER_COMMAND;
	}
}
