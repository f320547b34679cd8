package com.tallezo.client.prettyprinter;

import java.util.Iterator;

/**
 * Iterates over the single <code>LayoutAnchor</code> of a power: the exponent
 * (child 1) raised over the right of the base (child 0).
 */
class PowerAnchorIterator implements Iterator {
	boolean done = false;

	@Override
	public boolean hasNext() {
		return !done;
	}

	@Override
	public Object next() {
		done = true;
		return LayoutAnchor.SUPERSCRIPT_10;
	}

	@Override
	public void remove() {}

}
