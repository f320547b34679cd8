/*
 * Placeholder selection registered as "select.placeholder.next" whose scanForwards flag is true,
 * so the search runs forward.
 */
package com.tallezo.mathdoc.controller.navigation;

public class WmiSelectNextPlaceholder extends WmiSelectPlaceholder {

	public WmiSelectNextPlaceholder() {
		super("select.placeholder.next");
	}

	protected boolean scanForwards() {
		return true;
	}
}
