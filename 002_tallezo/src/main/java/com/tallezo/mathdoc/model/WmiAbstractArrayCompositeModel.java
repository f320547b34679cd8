package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.util.Arrays;

/**
 * The base class for composite model that have a variable number of children and that
 * manipulate their children using arrays.
 * <p>
 * This model provides management of an array of children, automatically resizing the array as children
 * are added or removed.
 */
public abstract class WmiAbstractArrayCompositeModel extends WmiAbstractModel implements WmiCompositeModel {
    /**
     * The growth rate of the children var under normal circumstances.
     */
    protected static final float DEFAULT_ARRAY_GROWTH_FACTOR = 1.5f;
    
    /**
     * The array of Models that are the children of this model.
     */
    protected WmiModel[] children = null;

    /**
     * The number of models in children. Sometimes the array needs to be preallocated
     * to accommodate adding children without having to reallocate and copy the array continually.
     * This member stores the actual number of children WITHIN the allocated children array. In other
     * words, any models contained in array indexes GREATER THAN length-1 are consider to NOT be children
     * of this model.
     */
    protected int length = 0;

    /**
     * Creates a newly instantiated array composite with no children. This form is 
     * provided for classes that do not require a document reference for further
     * initialization.
     */
    protected WmiAbstractArrayCompositeModel() {
        super();
    }
    
    /**
     * Creates a newly instantiated array composite with no children. This form is 
     * provided for classes that require the document reference for further initialization.
     */
    protected WmiAbstractArrayCompositeModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    /**
     * Creates a newly instantiated array composite with children as its children.
     *   
     * @param children The children assigned to this model.
     * @throws WmiInvalidModelInitializationException if the parent of any member of the children 
     *                                 array could not be set to this model.
     */
    protected WmiAbstractArrayCompositeModel(WmiMathDocumentModel doc, WmiModel[] children) 
            throws WmiInvalidModelInitializationException {
        super(doc);
        // The caller's array is kept, not copied, and its full length becomes the child count, so
        // it must hold no unused slots. A null element makes setParent throw NullPointerException.
        this.children = children;
        
        // Update the length of children.
        length = children.length;

        // Update the parent of each the children.
        try {
            for (int i = 0; i < length; i++) {
                children[i].setParent(this);
            }
        } catch (WmiNoWriteAccessException e) {
            // A failure on any child becomes an initialization failure. Children already processed
            // keep this model as their parent.
            throw new WmiInvalidModelInitializationException(this);            
        }
    }

    public boolean hasChildren() throws WmiNoReadAccessException {
        if (getChildCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getChildCount() throws WmiNoReadAccessException {
        verifyReadLock();

        // While an edit is pending, the count comes from the pending copy, so callers in the same
        // edit see their own uncommitted changes.
        return (usePending() && pending instanceof WmiAbstractArrayCompositeModel) ? 
                ((WmiAbstractArrayCompositeModel)pending).length : length;
    }
    
    public void addChild(WmiModel model, int position) 
            throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiModel[] insertions = new WmiModel[1];
        insertions[0] = model;
        replaceChildren(insertions, position, 0);
    }
    
    /**
     * Adds models to this model at the specified position.
     * 
     * @param insertions The models to add.
     * @param position The index where the new models will be inserted.
     * @throws WmiModelIndexOutOfBoundsException if position is invalid for the current number of children 
     *                                           maintained by this model.
     */
    public void addChildren(WmiModel[] insertions, int position) 
            throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        replaceChildren(insertions, position, 0);
    }
    
    public void appendChild(WmiModel model) 
            throws WmiNoWriteAccessException {
        WmiModel[] insertions = new WmiModel[1];
        insertions[0] = model;
        try {
            // The position is the pending count, so appends made earlier in the same edit stay in
            // order. Read and index errors are only printed, and the child is then not added.
            int position = getChildCount();
            replaceChildren(insertions, position, 0);
        } catch (WmiNoReadAccessException e) {
            e.printStackTrace();
        } catch (WmiModelIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    
    public void appendChildren(WmiModel[] models) 
        throws WmiNoWriteAccessException {
        try{
            int position = getChildCount();      
            replaceChildren(models, position, 0);
        } catch (WmiNoReadAccessException e) {
            e.printStackTrace();
        } catch (WmiModelIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes a model from this model. Nothing happens if model is not a child of this model.
     *  
     * @param model
     * @throws WmiNoWriteAccessException when this model is read-only.
     * @see #removeChild(int)
     */
    public void removeChild(WmiModel model) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        // A model that is not a child leaves index at -1, and nothing is removed. Lacking read
        // access is reported as a write failure.
        int index = -1;
        
        try{
            index = indexOf(model);
        }catch(WmiNoReadAccessException e){
            throw new WmiNoWriteAccessException(this);
        }
        
        if(index >= 0){
            replaceChildren(null, index, 1); 
        }
    }

    /**
     * Removes the child of this model at index position index.
     *  
     * @param int index
     * @throws WmiNoWriteAccessException when this model is read-only.
     * @throws WmiModelIndexOutOfBoundsException if index is out of bounds.
     */
    public void removeChild(int index) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        replaceChildren(null, index, 1);
    }
    
    public void removeChildren(int position, int range) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        replaceChildren(null, position, range);
    }
    
    public void replaceChild(WmiModel replacement, int position) 
            throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiModel[] insertions = new WmiModel[1];
        insertions[0] = replacement;
        
        replaceChildren(insertions, position, 1);
    }

    /**
     * Replaces the current children of the component with the components in
     * replacements. replacementLength costitutes the number of items that
     * should be replaced starting at startIndex.
     * 
     * IMPORTANT: The variables startIndex and replacementLength represent the
     * start index and length of the SECTION OF CHILDREN TO BE REPLACED, i.e.
     * the range of children being removed NOT the range of children being
     * added, which is implicit in insertions. If you need to add or remove
     * children without replacing others, simply use replacementLength of
     * 0 or replacements == null as applicable.
     * 
     * @param insertions
     * @param startIndex
     * @param replacementLength
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    public void replaceChildren(WmiModel[] insertions, int startIndex, int replacementLength) 
        throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {

        verifyWriteLock();
        createPendingModel();
        
        // Edits go only to the pending copy. This model's own children and length stay unchanged
        // until update commits them.
        if (pending instanceof WmiAbstractArrayCompositeModel) {
            WmiAbstractArrayCompositeModel target = (WmiAbstractArrayCompositeModel) pending;

            // Make sure the start index is within bounds.
            if (startIndex >= 0 && startIndex <= target.length) {
                
                // Avoid removing more models than those that exist.
                if (replacementLength < 0) {
                    // Negative counts and ranges running past the pending child count are rejected
                    // before any slot is moved.
                    throw new WmiModelIndexOutOfBoundsException(this, replacementLength);
                } else {
                    int endIndex = target.length;
                    if (startIndex + replacementLength > endIndex) {
                        throw new WmiModelIndexOutOfBoundsException(this, startIndex + replacementLength);
                    }
                }

                // Compute how far the tail moves and the resulting number of children.
                int offset = 0;
                int capacity = target.length - replacementLength;

                if (insertions != null) {
                    // offset is how far the tail after the replaced range moves, and capacity is
                    // the new child count. Example: 5 children, startIndex 1, replacementLength 2,
                    // three insertions give offset = 1 and capacity = 6.
                    offset = 0 - replacementLength + insertions.length;
                    capacity += insertions.length;
                } else {
                    offset = 0 - replacementLength;
                }

                if (capacity < 0) {
                    throw new WmiModelIndexOutOfBoundsException(this, capacity);
                }


                // Make sure there is sufficient capacity to store the new children.
                target.ensureCapacity(capacity, this);

                // Create space in the array for children to go or remove space if the replacement
                // just needs to truncate.
                if (offset > 0) {
                    // Opens room by shifting everything from startIndex right by offset.
                    // System.arraycopy handles the overlap as if through a temporary copy.
                    // Example: in [a,b,c,d,e], b..e move to slots 2..5, then x,y,z overwrite slots
                    // 1..3, giving [a,x,y,z,d,e].
                    System.arraycopy(target.children, startIndex,
                            target.children, startIndex + offset, 
                            target.length - startIndex);
                } else if (offset < 0) {
                    // Closes the gap by moving the tail left. Example: with 5 children, startIndex
                    // 1 and three removed, e moves to slot 1 and slots 2..4 are nulled, leaving
                    // [a,e].
                    System.arraycopy(target.children, 
                            startIndex - offset, 
                            target.children, startIndex, 
                            target.length - startIndex + offset);
                    
                    // Null out the tail so the array no longer references removed children.
                    Arrays.fill(target.children, target.length + offset, target.length, null);
                }

                
                // If insertions were supplied, replace the current children with the 
                // new children and, for trees, make this model their parent.
                if (insertions != null) {
                    // Parents are set to this model, not to the pending copy. Null entries are
                    // stored but receive no parent.
                    System.arraycopy(insertions, 0, target.children, startIndex, insertions.length);
                    if (isTree()) {
                        for (int i = 0; i < insertions.length; i++) {
                            if (insertions[i] != null) {
                                insertions[i].setParent(this);
                            }
                        }
                    }
                }
                
                // Update the number of children.
                target.length = capacity;
            } else {
                // startIndex may equal the child count, which appends.
                throw new WmiModelIndexOutOfBoundsException(this, startIndex);
            }
        } else {
            throw new WmiNoWriteAccessException(this);            
        }
    }
    
    /**
     * Replaces the current children of the component with the components in
     * replacements. 
     * 
     * @param replacements
     * @throws WmiNoWriteAccessException
     */
    public void replaceChildren(WmiModel[] replacements) 
        throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        try {
            // Simply replace the total number of children with replacements(no clever deletions).
            replaceChildren(replacements, 0, getChildCount());
        } catch (WmiModelIndexOutOfBoundsException e) {
            // Does not occur, error is ignored.
        }
    }
    
    /**
     * Adds a new model as a group node and puts the grouped children inside
     * of it instead of doing in-place insertions. The group model replaces the
     * children in the range [startIndex, startIndex+length).
     *  
     * @param groupModel The model to insert at position startIndex.
     * @param startIndex The position to insert groupModel in this model.
     * @param length The length of the group, i.e. the number of elements 
     *               adjacent and beyond index to group together.
     * @throws WmiModelIndexOutOfBoundsException if the position is greater than 
     *                                           the length of this model or startIndex + length 
     *                                           is greater than the length of this model.
     * @throws WmiNoWriteAccessException if the model is read-only.
     */
    public void groupChildren(WmiCompositeModel groupModel, int startIndex, int length) 
            throws WmiModelIndexOutOfBoundsException, WmiNoWriteAccessException {

        verifyWriteLock();
        
        // Check if index is invalid.
        int childCount = (pending instanceof WmiAbstractArrayCompositeModel) ?
                ((WmiAbstractArrayCompositeModel)pending).length : this.length;
        if (startIndex < 0 || startIndex > childCount) {
            throw new WmiModelIndexOutOfBoundsException(this, startIndex);
        }
        
        if (length < 0 || length + startIndex > childCount) {
            throw new WmiModelIndexOutOfBoundsException(this, length);
        }
        
        // Only move children when there are some to group.
        if (length > 0) {
        
            // Children are read before replaceChildren removes them, so the group receives the
            // same models. With length 0, an empty group is inserted at startIndex.
            WmiModel[] groups = new WmiModel[length];
            try{
                // Move the group of models from this models children to the new groups array.
                // This needs to be done manually.
                for(int i = startIndex; i < startIndex + length; i++){
                    groups[i - startIndex] = getChild(i);
                }
                
                //add the group to the group model.
                groupModel.addChildren(groups, groupModel.getChildCount());
                
            } catch (WmiNoReadAccessException e) {
                // The exception is ignored.
            }
        }
        
        // Assign the group as a child of this model.
        WmiModel[] add = new WmiModel[1];
        add[0] = groupModel; 
        // The whole grouped range is replaced by the single group model.
        replaceChildren(add, startIndex, length);
    }

    /**
     * Not supported by this model; only verifies the write lock.
     * 
     * @param index The index where the split child would be divided.
     * @param childIndex The index of the child to split.
     * @throws WmiNoWriteAccessException if this model is read-only.
     */
    public void splitChild(int index, int childIndex) 
            throws WmiNoWriteAccessException {
        // The write lock is still enforced, so a call on a read-only model raises as it would for
        // a supported edit.
        verifyWriteLock();
    }
    
    /**
     * Splits the model into two children of its parent at index index. The children
     * from index onward are moved to a clone of this model that is inserted after it.
     * 
     * @param index The index at which to split the model.
     * 
     * @throws WmiNoWriteAccessException if this model is read-only.
     * @throws WmiNoReadAccessException
     */
    public void splitModel(int index) throws WmiNoWriteAccessException, WmiNoReadAccessException {
        
        // Does nothing without a parent, or when the parent does not list this model.
        WmiCompositeModel myParent = getParent();
        if(myParent != null){
            int parentIndex = myParent.indexOf(this);
            if(parentIndex >= 0){ 
                try{
                    // Clone this model with child values set to null and length set to 0.
                    WmiAbstractArrayCompositeModel newModel =  (WmiAbstractArrayCompositeModel) this.clone();
                    // The clone starts with no children array of its own and a count of 0. Its
                    // pending points at itself, and its attributes come from getAttributes.
                    newModel.children = null;
                    newModel.length = 0;
                    newModel.pending = newModel;
                    newModel.attributes = getAttributes();
                    
                    // Get the end of this model.
                    int childCount = getChildCount();
                    
                    // Gather the values to be removed from this model.
                    int size = childCount - index; 
                    // Children are copied out before removeChildren nulls their slots. An index at
                    // or past the end moves nothing, and an empty clone is still inserted.
                    if(size > 0){
                        
                        //Build up a list of children to be moved and remove them from this model.
                        WmiModel[] copyChildren = new WmiModel[size];
                        for(int i = 0; i < size; i++){
                            copyChildren[i] = getChild(index + i);
                        }
                        
                        // Remove the children from the end of this model.
                        removeChildren(index, size);
                        
                        // Add the old children of this model to the new model.
                        newModel.addChildren(copyChildren, 0);
                    }
                    
                    // The clone goes directly after this model in the parent.
                    myParent.addChild(newModel, parentIndex + 1);
                }
                catch(CloneNotSupportedException e){
                    WmiErrorLog.log(e);
                } catch (WmiModelIndexOutOfBoundsException e) {
                    WmiErrorLog.log(e);
                }
            }
        }
    }

    /**
     * Not supported by this model; only verifies the write lock.
     * @param index The index of the child to promote.
     * @throws WmiNoWriteAccessException if this model is read-only.
     */
    public void promoteChild(int index) throws WmiNoWriteAccessException {
        verifyWriteLock();
    }
    
    public int indexOf(WmiModel child) throws WmiNoReadAccessException {
        int index = -1;
        WmiModel[] children = getChildren();
        if (children != null) {
            for (int i = 0, numChildren = children.length; i < numChildren; i++) {
                // Matching is by identity, not by equals.
                if (children[i] == child) {
                    index = i;
                    break;
                }
            }
        }
        
        return index;
    }
    
    /**
     * This does not work for all composites, where the traversal order differs from the
     * order of the children list. This is ok.
     */
    public int indexOfInTraversalOrder(WmiModel child) throws WmiNoReadAccessException {
    	return indexOf(child);
    }

    public WmiModel getChild(int index) throws WmiNoReadAccessException {
        WmiModel child = null;
        WmiModel[] children = getChildren();
        
        // An out-of-range index or a missing array yields null rather than an exception.
        if (children != null && index >= 0 && index < children.length) {
            child = children[index];
        }
        
        return child;
    }
    
    public WmiModel getChildInTraversalOrder(int traversalIndex) throws WmiNoReadAccessException {
        // For composites where the order does not match the order in the array must
        // override.
    	return getChild(traversalIndex);
    }
    
    /**
     * Gets the first model that is a direct child of this model and whose
     * tag matches tag. If there is no such model, null is returned.
     * <p>
     * This method is intended as a convenience for accessing children
     * whose position is arbitrary but whose type is guaranteed to be 
     * singular when the model is in a valid state.
     */
    public WmiModel getFirstChildWithTag(WmiModelTag tag) throws WmiNoReadAccessException {
        WmiModel[] children = getChildren();
        if (children != null) {
            for (int i = 0, numChildren = getChildCount(); i < numChildren; i++) {
                if (children[i].getTag() == tag) {
                    return children[i];
                }
            }
            
            return null;
        }
        
        return null;
    }

    public void release() throws WmiNoWriteAccessException {
        verifyWriteLock();
        
        // Releases each child recursively and drops the references. Only non-null slots are
        // released.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                // Release all the children.
                if (children[i] != null) {
                    children[i].release();
                    children[i] = null;
                }
            }
            
            // Null out the array to encourage timely garbage collection.
            children = null;
        }
        length = 0;
    }


    /**
     * Models of this class are trees by default.
     */
    public boolean isTree() {
        return true;
    }
    
    public boolean isComposite(){
        return true;
    }
    
    /**
     * Gets the children that this model maintains. This method returns
     * different values depending upon the lock status of this model and 
     * hence modifying the values in the array will have different results
     * depending upon context.
     *  
     * @return The array of children(do no modify directly) or null if this 
     *         model has no children array.
     * @throws WmiNoReadAccessException if the model is not read locked.
     */
    protected WmiModel[] getChildren() throws WmiNoReadAccessException {
        verifyReadLock();
        
        return (usePending() && pending instanceof WmiAbstractArrayCompositeModel) ? 
                ((WmiAbstractArrayCompositeModel)pending).children : children;
    }
    
    /**
     * Ensures that the internal children array will support a length of minSize. When growing,
     * it allocates a new array of length growthFactor() * children.length + 1, or minSize if that
     * is larger.
     * 
     * @param minSize The minimum total length of the children array. If there is no array yet,
     *                an array of exactly minSize is allocated.
     * @param other Another model that may share the children array with this model. 
     *              The shared array is cloned so that changes to this
     *              model do not alter the other model.
     */
    protected void ensureCapacity(int minSize, WmiAbstractArrayCompositeModel other) {
        if (children != null) {
        	// If the children of the other model are the children of this model,
        	// clone the array so the two no longer share it.
        	if (other != null && other.children == children) {
        		// replaceChildren passes the committed model as other. If the pending copy still
        		// shares the committed array, it gets its own copy before any shift, so the
        		// committed children, and any undo record holding them, stay intact until update.
        		WmiModel[] replacements = new WmiModel[children.length];
        		System.arraycopy(children, 0, replacements, 0, children.length);
        		children = replacements;
        	}
        	
            // Resize the array if necessary.
            if (minSize > children.length) {
                // Example: 4 slots with growth 1.5 become 7 slots. If minSize is 10, the array
                // gets 10 slots instead.
                int replacementSize = (int) (children.length * growthFactor()) + 1;
      
                // Ensure that the requested capacity is fulfilled, if possible.
                if (replacementSize < minSize) {
                    replacementSize = minSize;
                }
                
                // Resize the array to match the required size.
                WmiModel[] replacements = new WmiModel[replacementSize];
                System.arraycopy(children, 0, replacements, 0, children.length);
                children = replacements;
            }
        } else {
            // With no array yet, exactly minSize slots are allocated, possibly 0.
            children = new WmiModel[minSize];
        }
    }

    /**
     * Gets the growth factor of this model's children storage array.
     * @return DEFAULT_ARRAY_GROWTH_FACTOR.
     */
    protected float growthFactor() {
        return DEFAULT_ARRAY_GROWTH_FACTOR; 
    }
    
    /**
     * No delete handler by default.
     */
    public WmiDeleteHandler getDeleteHandler() {
        return null;
    }
    
    /**
     * Commits the pending changes of this model and its children.<p>
     * 
     * If recorderName is not null, the change is captured by an undoable
     * edit and stored with the undo manager of the document.
     * 
     * @throws WmiNoUpdateAccessException if not being updated.
     */
    public void update(String recorderName) throws WmiNoUpdateAccessException {
        verifyUpdateLock();
        
        if (pending instanceof WmiAbstractArrayCompositeModel) {
            WmiAbstractArrayCompositeModel t = (WmiAbstractArrayCompositeModel) pending;

            WmiUndoableCompositeModelEdit undoable = null;
            
            if (recorderName != null) {
                undoable = (WmiUndoableCompositeModelEdit) createUndoableEdit();
                // Captured before the fields below are overwritten, so undo can restore them.
                undoable.setPreupdateProperties();
            }

            // Replace the current state of this model with the contents of the target.
            // Also update the children and adjust ownership appropriately.
            if (children != t.children) {
            	// A pending array with spare slots is trimmed to exactly length. Otherwise the
            	// committed model takes over the pending array itself.
            	if (t.children != null && t.children.length > t.length) {
                    children = new WmiModel[t.length];
                    System.arraycopy(t.children, 0, children, 0, t.length);
            	}
            	else {
            		children = t.children;
            	}
            }
            length = t.length;
            if (pending.parent != parent) {
                parent = pending.parent;
            }
            
            if (pending.attributes != attributes) {
                attributes = pending.attributes;
            }

            // Subclasses run after the new state is in place but before the post-update values are
            // recorded, so changes they make here become part of the undoable edit.
            prepareForEditCommit();
            
            if (undoable != null) {
                // Store all the attributes permanently on this model so
                // they can be undone and redone.
                undoable.setPostupdateProperties();
                WmiUndoManager undoManager = getDocument().getUndoManager();
                undoManager.addEdit(undoable);
            }

            // Commit all of the children this model updated.
            for (int i = 0; i < length; i++) {
                // Children are committed after this model, each with the same recorderName.
                WmiModel model = children[i];
                if (model != null) {
                    model.update(recorderName);
                }
            }
            
        }
        
        // Drop the set of modifications to the children, committing it to the new
        // state of this model.
        pending = null;    
    }
    
    /**
     * This is a messaging point for subclasses to get notifications for all edits.
     * It happens before the recorder holds undo-redo information. 
     */
    public void prepareForEditCommit() throws WmiNoUpdateAccessException
    {
        verifyUpdateLock();
    }
    
    public WmiUndoableEdit createUndoableEdit() {
        return new WmiUndoableCompositeModelEdit(this);
    }
    
    /**
     * Describes a change to the model so that it can be undone and redone.
     */
    protected static class WmiUndoableCompositeModelEdit implements WmiUndoableEdit {
        
        /**
         * The model that this edit pertains to.
         */
        protected WmiAbstractArrayCompositeModel model;
    
        /**
         * The pre-update array of children to the model.
         */
        protected WmiModel[] oldChildren = null;

        /**
         * The post-update array of children to the model.
         */
        private WmiModel[] newChildren = null;
        
        /**
         * The pre-update length of this model without updating the bounds of the children array.
         */
        private int oldLength = 0;

        /**
         * The post-update length of this model without updating the bounds of the children array.
         */
        private int newLength = 0;
        
        /**
         * The pre-update parent of this model.
         */
        private WmiCompositeModel oldParent = null;

        /**
         * The post-update parent of this model.
         */
        private WmiCompositeModel newParent = null;
        
        /**
         * The pre-update attributes of this model.
         */
        private WmiAttributeSet oldAttributes = null;

        /**
         * The post-update attributes of this model.
         */
        private WmiAttributeSet newAttributes = null;

        /**
         * Creates a new edit that stores the editing being performed on a model
         * so that the edit can be undone and redone.
         */
        protected WmiUndoableCompositeModelEdit(WmiAbstractArrayCompositeModel target) {
            model = target;
        }
        
        /**
         * Collects the current properties of the model so that they may be restored
         * when the edit is undone. This must be called before the update occurs.
         * 
         * @pre isUpdateLocked()
         */
        protected void setPreupdateProperties() {
            // References are stored, not copies. Undo relies on these arrays not being changed in
            // place later, which ensureCapacity ensures for a shared array.
            oldChildren = model.children;
            oldLength = model.length;
            oldParent = model.parent;
            oldAttributes = model.attributes;
        }
        
        /**
         * Completes the collection of the model properties that changed before the update so 
         * that they may be restored when the edit is redone. This must be called immediately
         * after the update occurs.
         * 
         * @pre isUpdateLocked()
         */
        protected void setPostupdateProperties() {
            newChildren = model.children;
            newLength = model.length;
            newParent = model.parent;
            newAttributes = model.attributes;
        }        
        
        public void undo() throws WmiNoUpdateAccessException {
            model.verifyUpdateLock();
            
            // When you undo a tree modification there should be no pending model.
            if (model.pending != null)
            	WmiErrorLog.log(new Exception("undo on a model with a pending edit: " +
            			"model =  " + model));
            
            // A pending edit is only logged; applyPreupdateValues then discards it.
            applyPreupdateValues();
            try {
                model.getDocument().notifyModelListeners(model, WmiMathDocumentModel.UPDATE_NOTIFY);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
        
        protected void applyPreupdateValues() throws WmiNoUpdateAccessException {
            model.length = oldLength;
            model.children = oldChildren;
            model.parent = oldParent;
            model.attributes = oldAttributes;
            
            // Clear the value that held the transition values while updating.
            model.pending = null;
        }

        protected void applyPostupdateValues() throws WmiNoUpdateAccessException {
            model.length = newLength;
            model.children = newChildren;
            model.parent = newParent;
            model.attributes = newAttributes;
            
            // Clear the value that held the transition values while updating.
            model.pending = null;
        }
        
        public void redo() throws WmiNoUpdateAccessException {
            model.verifyUpdateLock();
            
            // When you redo a tree modification there should be no pending model.
            if (model.pending != null)
            	WmiErrorLog.log(new Exception("redo on a model with a pending edit: " +
            			"model =  " + model));
            
            applyPostupdateValues();
            try {
                model.getDocument().notifyModelListeners(model, WmiMathDocumentModel.UPDATE_NOTIFY);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
        
        /**
         * Gets the model that this edit applies to.
         */
        public WmiAbstractArrayCompositeModel getModel() {
            return model;
        }
        
        /**
         * Return whether this composite model edit causes a change in attributes.
         */
        public boolean containsAttributeEdit(){
            // This is a reference comparison, so a distinct set with equal contents still counts
            // as an attribute edit.
            if(oldAttributes != newAttributes){
                return true;
            }else{
                return false;
            }
        }
    }
}
