/*
 * Carries one selection, action or context request from the equation layout to its listeners: the
 * root layout box, the event that caused it, and either one selected box, a list of boxes, or
 * neither, which counts as a cleared selection. All five public constructors pass through one
 * private constructor, so each event has exactly one of those three shapes. A listener can consume
 * the event to end dispatch, and can flag it as an action or a context trigger. A dag cached in
 * advance can stand in for the one held by the selected box.
 */
package com.tallezo.client.prettyprinter.selection;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.LayoutBox;

import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EquationSelectionEvent extends EventObject {
    
    // stores if this event should be consumed i.e., not propagated to anyone else.
    protected boolean consumed;
    /**
     * Both flags start false; once either setter has run, exactly one of them is true.
     */
    protected boolean actionTrigger;
    protected boolean contextTrigger;

    protected boolean multiSelection;
    protected EventObject sourceEvent;
    protected LayoutBox selected;
    /**
     * Raw list whose elements are cast to LayoutBox when read, so it must hold only layout boxes.
     */
    protected List multiSelected;
    // Used to store a dag if it was cached ahead of the actual request.
    protected Dag selectedDag;
    protected boolean partialSelection;
    protected LayoutBox rootBox;
    
    public EquationSelectionEvent(LayoutBox rootBox, EventObject sourceEvent, LayoutBox selectedBox) {
        this(rootBox, sourceEvent, selectedBox, null, null);
    }
    
    public EquationSelectionEvent(LayoutBox rootBox, EventObject sourceEvent, LayoutBox selectedBox, Dag cachedDag) {
        this(rootBox, sourceEvent, selectedBox, null, cachedDag);
    }
    
    public EquationSelectionEvent(LayoutBox rootBox, EventObject sourceEvent) {
        this(rootBox, sourceEvent, null, null, null);
    }

    /**
     * Passing a null list gives the same state as the two-argument constructor: multiSelection
     * stays false and the selection counts as cleared.
     */
    public EquationSelectionEvent(LayoutBox rootBox, EventObject sourceEvent, List multiSelected) {
        this(rootBox, sourceEvent, null, multiSelected, null);
    }
    
    public EquationSelectionEvent(LayoutBox rootBox, EventObject sourceEvent, List multiSelected, Dag cachedDag) {
        this(rootBox, sourceEvent, null, multiSelected, cachedDag);
    }

    private EquationSelectionEvent(LayoutBox rootBox, EventObject sourceEvent, LayoutBox selectedBox, List multiSelected, Dag cachedDag) {
        // sourceEvent must not be null, since its getSource() is called here; the wrapped event's
        // source becomes this event's source.
        super(sourceEvent.getSource());
        
        consumed = partialSelection = false;
        this.sourceEvent = sourceEvent;
        this.rootBox = rootBox;
        selected = selectedBox;
        this.multiSelected = multiSelected;
        selectedDag = cachedDag;
        // Any non-null list, even an empty one, marks the event as a multi-selection.
        multiSelection = (multiSelected != null);
    }
    
    public void setPartialSelection(boolean partial) {
        partialSelection = partial;
    }
    
    public boolean isPartialSelection() {
        return partialSelection;
    }
    
    public boolean isConsumed() {
        return consumed;
    }
    
    public void consume() {
        consumed = true;
    }
    
    public void setSelectedDag(Dag d) {
        selectedDag = d;
    }
    
    public EventObject getSourceEvent() {
        return sourceEvent;
    }

    public LayoutBox getRootBox() {
       return rootBox;
    }

    public boolean isActionTrigger() {
    	return actionTrigger;
    }
    public boolean isContextTrigger() {
    	return contextTrigger;
    }

    public void setActionTrigger(boolean trigger) {
    	actionTrigger = trigger;
    	contextTrigger = !trigger;
    }
    
    public void setContextTrigger(boolean trigger) {
    	contextTrigger = trigger;
    	actionTrigger = !trigger;
    }
    
    public LayoutBox getSelectedBox() {
        return selected;
    }
    
    public boolean isMultiSelection() {
        return multiSelection;
    }
    
    public List getMultiSelectedBoxes() {
    	return multiSelected;
    }
    
    /**
     * Only the (rootBox, sourceEvent) constructor, or a null box or list passed to another one,
     * yields a cleared selection.
     */
    public boolean isClearedSelection() {
        boolean isCleared;
        if (selected == null && multiSelected == null) {
            isCleared = true;
        } else {
            isCleared = false;
        }
        return isCleared;
    }
    
    /**
     * For a multi-selection the name comes from the first listed box, so get(0) needs the list to
     * hold at least one box; the result is "" when nothing is selected.
     */
    public String getSelectedName() {
        String name = "";
        if (multiSelection) {
            name = ((LayoutBox) multiSelected.get(0)).getName();
        } else if (selected != null) {
            name = selected.getName();
        }
        return name;
    }
    
    public String getData() {
        return (selected == null) ? null : selected.getData();
    }

    /**
     * False both for a null and for an empty data string.
     */
    public boolean hasData() {
        return (selected == null) ? false : (selected.getData() != null && !selected.getData().equals(""));
    }
    
    public boolean hasChildren() {
        return (selected == null) ? false : selected.numChildren() > 0;
    }
    
    /**
     * Gives an empty iterator rather than null when nothing is selected, so callers can loop
     * without checking.
     */
    public Iterator getChildren() {
        return (selected == null) ? new LinkedList().iterator() : selected.getChildren();
    }
    
    /**
     * Uses the box's own dag first and falls back to the cached dag; if neither exists the print
     * is "".
     */
    public String getLPrint() {
        Dag dag = null;
        dag = (selected == null) ? null : selected.getDag();
        // set the dag, if don't have one, from selectedDag
        dag = (dag == null && selectedDag != null) ? selectedDag : dag;
        return (dag == null)? "" : DagBuilder.lPrint(dag);
    }

    /**
     * The opposite order to getLPrint: the cached dag wins, and only without one is the dag taken
     * from the selected box's ideal layout box.
     */
    public Dag getDag() {
        Dag toReturn = selectedDag;
        // If the user didn't set a dag cached in advance, we need to get it directly from
        // the box.
        toReturn = (toReturn == null && selected != null) ? selected.getIdealLayoutBox().getDag() : toReturn;
        return toReturn;
    }
}
