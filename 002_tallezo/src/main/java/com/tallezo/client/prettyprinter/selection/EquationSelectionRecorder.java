/*
 * A single shared instance, created on first use, keeps the latest selection state from selection
 * events so other code can read it through its getters. Context and action requests are ignored.
 * Code can also set a selection directly with forceRecordSelection, which leaves the recording
 * unchanged by the next selectionChanged call. A cleared-selection event wipes every record.
 */
package com.tallezo.client.prettyprinter.selection;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.LayoutBox;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens for EquationSelectionEvents and records the last non null selectionEvent's properties.
 */
public class EquationSelectionRecorder implements EquationSelectionListener {
    
    private static EquationSelectionRecorder instance;
    
    private Dag selectedDag;
    private LayoutBox selectedBox;
    private LayoutBox rootBox;
    private List selectedList; 
    private EventObject selectionTrigger;
    
    private EquationSelectionRecorder() {}
    
    public static EquationSelectionRecorder getInstance() {
        if (instance == null) {
            instance = new EquationSelectionRecorder();
        }
        return instance;
    }
    
    public void contextRequest(EquationSelectionEvent e) { }
    public void actionRequest (EquationSelectionEvent e) { }

    /**
     * Also resets the halt flag, so a forced selection followed by this call no longer suppresses
     * the next event.
     */
    public void forceRecordsClear() {
        selectedDag  = null;
        selectedBox  = null;
        selectedList = null;
        selectionTrigger = null;
        rootBox = null;
        haltUpdateForForcedSelection = false;
    }

    /**
     * Set only by forceRecordSelection; reset by the next selectionChanged call or by
     * forceRecordsClear.
     */
    boolean haltUpdateForForcedSelection = false;
    // Used to force a particular selection; the next selection change is then ignored.
    public void forceRecordSelection(Dag dag, LayoutBox rootBox, LayoutBox selectedBox) {
    	// Record the box as a one element selection list.
        selectedDag = dag;
        this.selectedBox = selectedBox;
        selectedList = new LinkedList();
        selectedList.add(selectedBox);
        this.rootBox = rootBox;
    	// selectionTrigger keeps whatever the last recorded event set.
    	haltUpdateForForcedSelection = true;
    }

    public void selectionChanged(EquationSelectionEvent e) {
        // While halted, the whole event is dropped, even one that clears the selection.
        if (haltUpdateForForcedSelection) {
    		haltUpdateForForcedSelection = false;
    		return;
    	}
    	if (e.isClearedSelection()) {
    		forceRecordsClear();
    	} else {
			// A single-box event leaves selectedList null, and a multi-box event leaves
			// selectedBox null.
			selectedDag  = e.getDag();
			selectedBox  = e.getSelectedBox();
			selectedList = e.getMultiSelectedBoxes();
			rootBox = e.getRootBox();
                        selectionTrigger = e.getSourceEvent();
    	}
    }

    public Dag getSelectedDag() {
        return selectedDag;
    }

    public LayoutBox getSelectedBox() {
        return selectedBox;
    }

    public List getMultiSelectionList() {
        return selectedList;
    }
    
    public EventObject getSelectionTrigger() {
        return selectionTrigger;
    }

    public LayoutBox getRootBox() {
            return rootBox;
    }
}
