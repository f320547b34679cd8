package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;

/**
 * The undo manager keeps a stack of transactions in a circular buffer.  On each call to undo or
 * redo, the appropriate transaction is retrieved from the stack, and undone or redone fully.
 *
 */
public class WmiUndoManager {

    /**
     * This parameter defines the maximum number of buffered edits that can be undone or redone before
     * junking old ones.
     */
    private static final int UNDO_BUFFER_LENGTH = 20;

    /** The buffer of undo transactions */
    private WmiCompositeUndoableEdit[] edits;
    /** The parent document for this undo manager */
    private WmiMathDocumentModel doc;
    /** The location of the active undo in the buffer */
    private int active;
    /** The end of the circular buffer */
    private int tail;
    /** The current edit being recorded since a call to beginEdit */
    private WmiCompositeUndoableEdit currentEdit;
    
    /** 
     * This flag is an indication that the undo manager is in the process of undoing or redoing 
     * data models.  This flag will remain <code>true</code> regardless of what interations are taking
     * on the document hierarchy until the undo or redo is complete.
     */
    private boolean duringUndoOrRedo;

    /**
     * Creates a new undo manager for the indicated document.
     *
     * @param document The parent document for this undo manager
     */
    public WmiUndoManager(WmiMathDocumentModel document) {
        // Edits live in a circular array of 20 slots. After endEdit the slot at tail is always
        // null, so at most 19 transactions can be undone. active is the next undo slot and active
        // + 1 the next redo slot. An active of -1 means nothing can be undone.
        this.edits = new WmiCompositeUndoableEdit[UNDO_BUFFER_LENGTH];
        this.doc = null;
        this.active = -1;
        this.tail = 0;
        this.currentEdit = null;
        this.duringUndoOrRedo = false;
        this.doc = document;
    }

    /**
     * Begins a transaction on this document.  This will allow the undo manager to merge various
     * undoable edits into a single undoable edit object.
     *
     * @param name The name of this transaction (typically a user defined name such as "Edit Math").
     * @return The composite undoable edit that is created for this transaction
     */
    public WmiCompositeUndoableEdit beginEdit(String name) {
    	return this.beginEdit(name, null);
    }
    
    /**
     * Begins a transaction on this document.  This will allow the undo manager to merge various
     * undoable edits into a single undoable edit object.
     *
     * @param name The name of this transaction (typically a user defined name such as "Edit Math").
     * @param edit The undoable edit or the composite undoable edit to use. If null, then a new
     * undoable edit is created
     * @return The composite undoable edit that is created for this transaction
     */
    public WmiCompositeUndoableEdit beginEdit(String name, WmiCompositeUndoableEdit edit) {
        // Starting a transaction drops the redo side. tail walks back, wrapping, to the slot after
        // active, and that slot is flushed and reused. For example, with active 4 and tail 7, the
        // new edit goes in slot 5. Active 19 wraps to slot 0.
        int newActive = this.active + 1;
        if (newActive >= UNDO_BUFFER_LENGTH) {
            newActive = 0;
        }

        // move the tail back to just after the active edit
        while (this.tail != newActive) {
            this.tail--;
            if (this.tail < 0) {
                this.tail = UNDO_BUFFER_LENGTH - 1;
            }
        }

        flush(this.tail);
        
        this.currentEdit = (edit == null ? new WmiCompositeUndoableEdit(name) : edit);
        this.edits[this.tail] = this.currentEdit;
        
        try {
            // Listeners get code 3 at begin and 4 at end. They get 5 when an edit is discarded, 6
            // after undo and 7 after redo. Codes 2 and 1 surround undo and redo.
            doc.notifyModelListeners(this.currentEdit, WmiMathDocumentModel.CREATE_EDIT_NOTIFY);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        
        return this.currentEdit;
    }

    /**
     * Ends a transaction on this document.  If beginEdit is not called before this
     * method is called (or this method is called more than once), nothing is done.
     *
     * @return <code>true</code> if the edit was completed successfully, <code>false</code> if
     *         there was no active edit.
     */
    public boolean endEdit() {
    	boolean success = false;
    	
    	if (this.currentEdit != null) {
    		success = true;
    		
    		try {
    			doc.notifyModelListeners(this.currentEdit, WmiMathDocumentModel.END_EDIT_NOTIFY);
    		} catch (WmiNoReadAccessException e) {
    			WmiErrorLog.log(e);
    		}
    		
    		this.currentEdit = null;
    		
    		// Advancing tail may land on the oldest stored edit once the buffer is full. That edit
    		// is notified with 5 and cleared, so the tail slot stays empty. active then points at
    		// the edit just finished; for example, tail 19 becomes 0 and active becomes 19.
    		this.tail++;
    		if (this.tail == UNDO_BUFFER_LENGTH) {
    			this.tail = 0;
    		}

    		if (this.edits[this.tail] != null) {
    			
    			try {
    				doc.notifyModelListeners(this.edits[this.tail], WmiMathDocumentModel.RELEASE_EDIT_NOTIFY);
    			} catch (WmiNoReadAccessException e) {
    				WmiErrorLog.log(e);
    			}
                
    		}
    		
    		this.edits[this.tail] = null;
    		this.active = this.tail - 1;
    		if (this.active < 0) {
    			this.active = UNDO_BUFFER_LENGTH - 1;
    		}

    	}
        
        return success;
    }

	/**
	 * Adds a new undoable edit to the current composite undoable edit.  If {@link #beginEdit(String)}
	 * was not called before this method was called, this method will log an error.
	 * 
	 * @param edit The edit to append to the current edit.
	 * @return <code>true</code> if the edit was added successfully, <code>false</code> otherwise.  This
	 *         method will return <code>false</code> if an active edit is not found.
	 */
	public boolean addEdit(WmiUndoableEdit edit) {
	    boolean success = false;

	    if (this.currentEdit != null) {
	        this.currentEdit.addEdit(edit);
	        success = true;
	    } else {
	        WmiErrorLog.log(new Exception("Cannot add edit"));
	    }
	    
	    return success;
	}

	/**
	 * Undoes the current operation.  This method will undo the current transaction's work
	 * on the document.
	 */
	public void undo() {
	    // An open transaction is closed first, so that it is the one that gets undone.
	    if (this.currentEdit != null) {
	        // we are still in the middle of editing something, so we can't pop
	        // a transaction until this is all done
	        endEdit();
	    }
	    
	    try {
	    	this.duringUndoOrRedo = true;
	    	doc.notifyModelListeners(doc, WmiMathDocumentModel.UPDATE_NOTIFY_BEGIN);
	    	// The update lock and the duringUndoOrRedo flag cover the whole undo. Both are
	    	// released in finally even when an exception is logged.
	    	WmiModelLock.updateLock(doc, true);
	    	WmiCompositeUndoableEdit edit = getEdit(this.active);
	    	if (edit != null) edit.undo();
	    	if (edit != null) doc.notifyModelListeners(edit, WmiMathDocumentModel.UNDO_NOTIFY);
	    	doc.notifyModelListeners(doc, WmiMathDocumentModel.UPDATE_NOTIFY_COMPLETE);
	    	
	    	if (edit != null) {
	    		this.active--;
	    		if (this.active < 0) {
	    			this.active = UNDO_BUFFER_LENGTH - 1;
	    		}
	    	}
	    } catch (WmiNoReadAccessException e) {
	    	WmiErrorLog.log(e);
	    } catch (WmiNoUpdateAccessException e) {
	    	WmiErrorLog.log(e);
	    } finally {
	    	WmiModelLock.updateUnlock(this.doc);
	    	this.duringUndoOrRedo = false;
	    }
	}

	/**
	 * Redoes the last operation.  This will redo the last undone transaction.
	 */
	public void redo() {
	    try {
	    	this.duringUndoOrRedo = true;
	    	doc.notifyModelListeners(doc, WmiMathDocumentModel.UPDATE_NOTIFY_BEGIN);
	    	WmiModelLock.updateLock(doc, true);
	    	// active + 1 may reach 20; getEdit wraps it to slot 0.
	    	WmiCompositeUndoableEdit edit = getEdit(this.active + 1);
	    	if (edit != null) edit.redo();
	    	if (edit != null) doc.notifyModelListeners(edit, WmiMathDocumentModel.REDO_NOTIFY);
	    	doc.notifyModelListeners(doc, WmiMathDocumentModel.UPDATE_NOTIFY_COMPLETE);
	    	
	    	if (edit != null) {
	    		this.active++;
	    		if (this.active == UNDO_BUFFER_LENGTH) {
	    			this.active = 0;
	    		}
	    	}
	    } catch (WmiNoReadAccessException nrae) {
	    	WmiErrorLog.log(nrae);
	    } catch (WmiNoUpdateAccessException nuae) {
	    	WmiErrorLog.log(nuae);
	    } finally {
	    	WmiModelLock.updateUnlock(this.doc);
	    	this.duringUndoOrRedo = false;
	    }
	}
	
	/**
	 * Checks to see whether the undo manager is currently undoing or redoing a model
	 * substrate.
	 * 
	 * @return <code>true</code> if the undo manager is undoing or redoing a model substrate,
	 *         <code>false</code> otherwise.
	 */
	public boolean isUndoingOrRedoing() {
        return this.duringUndoOrRedo;
	}

	/**
	 * Flushes the entire undo stack, making all operations including the active operations permanent.
	 */
	public void flush() {
		
	    // Every stored edit is notified with 5 and cleared, and the indexes go back to their
	    // initial empty state.
	    for (int i = 0; i < UNDO_BUFFER_LENGTH; i++) {
	        flush(i);
	    }
	    
	    this.active = -1;
	    this.tail = 0;
	    
	}
	
	private void flush(int index) {
	    if (this.edits[index] != null) {
            try {
                doc.notifyModelListeners(this.edits[index], WmiMathDocumentModel.RELEASE_EDIT_NOTIFY);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            this.edits[index] = null;
	    }
	}

	/**
	 * Gets the name of the active undo operation.  If there are no undoable operations in the
	 * buffer, this method will return <code>null</code>.
	 * 
	 * @return The name of the undoable operation or <code>null</code> if there is no active
	 *         undoable operation.
	 */
	public String getUndoName() {
	    String name = null;
	    WmiCompositeUndoableEdit edit = getEdit(this.active);
	    if (edit != null) {
	        name = edit.getName();
	    }
	    return name;
	}

	/**
	 * Gets the name of the active redo operation.  If there are no redoable operations in the
	 * buffer, this method will return <code>null</code>.
	 * 
	 * @return The name of the active redoable operation or <code>null</code> if there is no
	 *         active redoable operation.
	 */
	public String getRedoName() {
	    String name = null;
	    WmiCompositeUndoableEdit edit = getEdit(this.active + 1);
	    if (edit != null) {
	        name = edit.getName();
	    }
	    return name;
	}

	/**
	 * Returns <code>true</code> if this undo manager has edits remaining to be undone, <code>false</code>
	 * otherwise.
	 * 
	 * @return <code>true</code> if this undo manager has edits remaining to be undone, <code>false</code>
	 * otherwise
	 */
	public boolean canUndo() {
	    if (getEdit(this.active) != null) {
	        return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Returns <code>true</code> if this undo manager has edits remaining to be redone, <code>false</code>
	 * otherwise.
	 * 
	 * @return <code>true</code> if this undo manager has edits remaining to be redone, <code>false</code>
	 * otherwise
	 */
	public boolean canRedo() {
	    if (getEdit(this.active + 1) != null) {
	        return true;
	    }
	    
	    return false;
	}

	/**
	 * Gets the undoable edit at the indicated position in the undo manager's buffer.  If there are no
	 * undoable edits at the indicated position, this method will return <code>null</code>.
	 * 
	 * @param index the index in the undo manager's buffer of the required edit
	 * @return The edit at the indicated position or <code>null</code> if no active edit exists at
	 *         the indicated position.
	 */
	public WmiCompositeUndoableEdit getEdit(int index) {
	    // Indexes 20..39 wrap once and negative indexes give null. The tail slot is never
	    // returned, which is what ends both the undo and the redo side.
	    if (index >= UNDO_BUFFER_LENGTH) {
	        index = index - UNDO_BUFFER_LENGTH;
	    }
	    
	    WmiCompositeUndoableEdit edit = null;
	    if (index >= 0 && index < UNDO_BUFFER_LENGTH && index != this.tail) {
	        edit = this.edits[index];
	    }
	    
	    return edit;
	}
	
	/**
	 * Gets the pending edit if one exists.  This represents all of the changes that have been made
	 * to the model since the last call to beginEdit().  If no transaction has been started, this
	 * method will return <code>null</code>,
	 * 
	 * @return the pending edit.
	 */
	public WmiCompositeUndoableEdit getActiveEdit() {
	    return this.currentEdit;
	}
	
	/**
	 * Looks back from current point in time and puts edits that can be coalesced into one edit
	 */
	public void coalesceLastEdits() {
		
		// Starting from the newest edit, each one is merged into the edit before it while that one
		// is coalescable. Merged slots are flushed. For example, with coalescable slots 3..5 and
		// tail 6, slot 5 merges into 4 and slot 4 into 3. That leaves tail 4 and active 3.
		int index = this.tail - 1;		
		if (index < 0) index = UNDO_BUFFER_LENGTH - 1;
		
		// make sure the last edit is coalescable
		if (this.edits[index] != null && this.edits[index].isCoalescable()) {
			
			while (true) {
				int before = index - 1;
				if (before  < 0) before = UNDO_BUFFER_LENGTH - 1;
				if (this.edits[before] == null || !this.edits[before].isCoalescable()) {
					// then we are done
					break;
				}
				this.edits[before].combineWith(this.edits[index]);
				flush(index);
				index--;
				if (index < 0 ) index = UNDO_BUFFER_LENGTH - 1;
			}
			
			// set tail correctly to update undo stack 
			this.tail = index + 1;			
			if (this.tail >= UNDO_BUFFER_LENGTH) {
				this.tail = 0;
			}
			this.active = this.tail - 1;
			if (this.active < 0)
				this.active = UNDO_BUFFER_LENGTH - 1;
		}
	}
	
	public void removeCoalescableEdits() {
		
		int index = this.tail - 1;		
		if (index < 0) index = UNDO_BUFFER_LENGTH - 1;
		
		// make sure the last edit is coalescable
		if (this.edits[index] != null && this.edits[index].isCoalescable()) {
			
			// The whole trailing coalescable run is discarded, not merged. For example, with slots
			// 3..5 and tail 6, all three are flushed, leaving tail 3 and active 2.
			while (this.edits[index] != null && this.edits[index].isCoalescable()) {
				flush(index);
				index--;
				if (index < 0 ) index = UNDO_BUFFER_LENGTH - 1;
			}
			
			// set tail correctly to update undo stack 
			this.tail = index + 1;			
			if (this.tail >= UNDO_BUFFER_LENGTH) {
				this.tail = 0;
			}
			this.active = this.tail - 1;
			if (this.active < 0)
				this.active = UNDO_BUFFER_LENGTH - 1;
		}
	}
	
	/**
	 * Acts on the newest stored edit, the one in the slot just before tail.
	 */
	public void makeLastEditCoalescable(boolean isCoalescable) {

		int index = this.tail - 1;
		if (index < 0) 
			index = UNDO_BUFFER_LENGTH - 1;

		if (this.edits[index] != null) {
			this.edits[index].setCoalescable(isCoalescable);
		}

	}

	/**
	 * Clears the redo stack in the undo manager.  This can be used if an operation normally requiring
	 * notification to clear has done so.
	 */
	public void clearRedo() {
		// Afterwards tail equals active + 1, so getEdit(active + 1) returns null and canRedo is
		// false.
		int newActive = this.active + 1;
		if (newActive >= UNDO_BUFFER_LENGTH) {
			newActive = 0;
		}

		// move the tail back to just after the active edit
		while (this.tail != newActive) {
			this.tail--;
			if (this.tail < 0) {
				this.tail = UNDO_BUFFER_LENGTH - 1;
			}
		}
	}
	

}
