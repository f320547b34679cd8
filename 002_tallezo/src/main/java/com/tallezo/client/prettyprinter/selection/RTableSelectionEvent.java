/*
 * A single-box selection event that also carries the numeric id of the table it came from.
 */
package com.tallezo.client.prettyprinter.selection;

import com.tallezo.client.prettyprinter.LayoutBox;

import java.util.EventObject;

public class RTableSelectionEvent extends EquationSelectionEvent {

	private long tableID;
	
	public RTableSelectionEvent(LayoutBox rootBox, EventObject e, LayoutBox selectedBox, long tableID) {
		super(rootBox, e, selectedBox);
		this.tableID = tableID;
	}
	
	public long getRTableID() {
		return tableID;
	}
}
