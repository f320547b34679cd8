/*
 * Selection data for a box whose first numIndents child positions are indentation, so the caret
 * skips over them. Moving up or down leaves the box, moving right past the indents snaps to the
 * first real position, and moving left into them leaves the box. The traversal-array setters do
 * nothing.
 */
package com.tallezo.client.prettyprinter.selection;

import com.tallezo.client.prettyprinter.LayoutBox;

public class IndentSelectionData extends SelectionData {
	private int numIndents = 0;

	public IndentSelectionData() {
		super();
	}

	public IndentSelectionData(int selectionCode) {
		super(selectionCode);
	}

	public void setTraversalNorthSouth(int traversal[]) {
		
	}

	public void setTraversalEastWest(int traversal[]) {
		
	}

	public void setNumIndents(int numIndents) {
		this.numIndents= numIndents;
	}

	public int getNumIndents() {
		return numIndents;
	}

	public int getFirstCaretPosition() {
		return numIndents;
	}
	
	/**
	 * Example with numIndents 2: right from 0 gives 1, which is clamped to 2; left from 2 gives 1,
	 * which is below 2 and so ascends; any other direction returns pos unchanged.
	 */
	public int traverse(int pos, int traverseDir) {
		if (SelectionData.isUp(traverseDir)) {
			pos = SelectionData.TRAVERSE_ASCEND;
		} else if (SelectionData.isDown(traverseDir)) {
			pos = SelectionData.TRAVERSE_ASCEND;
		} else if (SelectionData.isRight(traverseDir)) {
			pos++;
			pos = (pos < numIndents) ? numIndents : pos;
		}else if (SelectionData.isLeft(traverseDir)) {
			pos--;
			pos = (pos < numIndents) ? SelectionData.TRAVERSE_ASCEND : pos;
		}
		return pos;
	}
	
	public void setStandardEastWestArray(LayoutBox box) {
		
	}

	public void setStandardNorthSouthArray() {
		
	}
	
	/**
	 * Example with numIndents 2: position 3 with a horizontal direction gives 3, while position 1,
	 * or any vertical direction, gives 0.
	 */
	public int getTraversalArrayIndex(int boxChildPosition, int traversalDir) {
		int traversalArrayIndex = 0;
		if (boxChildPosition >= this.numIndents && isRightLeft(traversalDir)) {
			// vertical traversals use a different traversal array
			traversalArrayIndex = boxChildPosition;
		}
		return traversalArrayIndex;
	}
}
