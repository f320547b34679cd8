package com.tallezo.client.prettyprinter;

import java.util.Iterator;

/**
 * Iterates over left-to-right <code>LayoutAnchor</code>s, one for each
 * pair of consecutive children.
*/
class InlineAnchorIterator implements Iterator {
	int currIndex = 0;
	int numAnchors;
	
	InlineAnchorIterator(int numChildren) {
		// For example, 3 children give anchors for indexes 0 and 1. With 0 or 1 child there are
		// none.
		numAnchors = numChildren - 1;
	}
	
	@Override
	public boolean hasNext() {
		return currIndex < numAnchors;
	}
	
	@Override
	public Object next() {
		currIndex++;
		return LayoutAnchor.createLeftToRightAnchor(currIndex-1);
	}
	
	@Override
	public void remove() {}
	
}
