package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiModelNoSuchChildException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * <code>WmiAbstractArrayCandidateModel</code> gives a basic implementation of
 * <code>WmiCandidateModel</code> that uses <code>WmiAbstractArrayCompositeModel</code> underneath.
 *
 */
public abstract class WmiAbstractArrayCandidateModel extends WmiAbstractArrayCompositeModel implements WmiCandidateModel, Cloneable {
    /**
     * Given to a replacement or group child that has no confidence yet.
     */
    public static final float DEFAULT_CONFIDENCE = 1.0f;

    private static final boolean STRICT_CHILD_CHECKING = false;

    /**
     * The comparator used for sorting candidates.
     */
    private CandidateComparator comparator;

    /**
    * Whether the children are currently sorted by confidence. This flag gets
    * set to false whenever the children or their confidences change and need
    * to be sorted again.
    */
    private boolean sorted;

    /**
     * The manually selected candidate; null if no candidate has been manually
     * selected.
     */
    private WmiModel selected;

    /**
     * A map containing the confidence values of each child, from children of
     * type <code>WmiModel</code>, to values of type <code>Float</code>.  Note
     * that some of these mappings may be obsolete - they may refer to references
     * that are no longer in the array of children; it is only
     * used for lookups.
     */
    private HashMap confidences;


    /**
     * Constructor that defines the document which this model represents.
     *
     * @param doc the document from which this model was constructed
     */
    protected WmiAbstractArrayCandidateModel(WmiMathDocumentModel doc) {
        super(doc);
        this.comparator = new CandidateComparator();
        // An empty model is already in order.
        this.sorted = true;
        this.selected = null;
        this.confidences = new HashMap();
    }

    /**
     * Constructor that defines the document which this model represents.
     *
     * @param doc the document to which this model belongs
     * @param initialChildren the initial children
     * @exception WmiInvalidModelInitializationException if any parameter is
     * non-conforming
     */
    protected WmiAbstractArrayCandidateModel(WmiMathDocumentModel doc, WmiModel[] initialChildren) throws WmiInvalidModelInitializationException {
        super(doc, initialChildren);
        this.comparator = new CandidateComparator();
        // Initial children have no stored confidence, so all read as 0. The first sort keeps their
        // order because Arrays.sort on objects is stable.
        this.sorted = false;
        this.selected = null;
        this.confidences = new HashMap();
    }

    /**
     * Adds the given model as a child, with confidence as specified.
     *
     * @param candidate the model to be added as a candidate
     * @param confidence the new confidence for that model
     * @exception WmiNoWriteAccessException if the lock is not held
     */
    public void addChild(WmiModel candidate, float confidence) throws WmiNoWriteAccessException {
        // setConfidence verifies the write lock.
        setConfidence(candidate, confidence);
        // The confidence is stored before the child is appended, so the child never sits in the
        // list without one. setConfidence also checks the write lock before anything changes.
        super.appendChild(candidate);
        // The new child goes to the end, so confidence order must be restored before the next
        // indexed access.
        this.sorted = false;
    }

    /**
     * Changes the confidence of an existing candidate child.
     *
     * @param candidate the child that needs confidence updating
     * @param newConfidence the new confidence for the given candidate
     * @exception WmiNoWriteAccessException if the lock is not held
     * @exception WmiModelNoSuchChildException if the given child was not part of this model.
     */
    public void changeConfidence(WmiModel candidate, float newConfidence) throws WmiNoWriteAccessException, WmiModelNoSuchChildException {
        verifyWriteLock();
        // This check is a no-op in this class, so a confidence can be stored for a model that is
        // not a child.
        verifyModelInChildren(candidate);
        setConfidence(candidate, newConfidence);
        this.sorted = false;
    }

    /**
     * Returns the best candidate for this model.  If a candidate was selected via one of the <code>selectCandidate</code>
     * methods, then that selected candidate is returned, otherwise the first child after sorting is returned.
     *
     * @return the current best candidate for this model
     * @exception WmiNoReadAccessException if the lock is not held
     */
    public WmiModel getBestCandidate() throws WmiNoReadAccessException {
        verifyReadLock();
        if (this.selected != null) {
            return this.selected;
        }
        else {
            // After sorting, index 0 holds the highest confidence. A manual selection always wins
            // over it.
            verifyChildrenSorted(); // If it needs sorting, then sort now.
            return this.getChild(0);
        }
    }

    /**
     * Returns the confidence of the child model.
     *
     * @param candidate a child to return previously set confidence for
     * @return the stored confidence value for the given child, or 0 if none is stored
     * @exception WmiNoReadAccessException if the model is locked, but not for reading
     * @exception WmiModelNoSuchChildException if the given candidate was not a child of this model
     */
    public float getConfidence(WmiModel candidate) throws WmiNoReadAccessException, WmiModelNoSuchChildException {
        verifyModelInChildren(candidate);
        verifyReadLock();
        // A child with no stored value reads as 0, which places it after every child with a
        // positive confidence.
        Object toCast = this.confidences.get(candidate);
        if (toCast instanceof Float) {
            return ((Float)toCast).floatValue();
        }
        return 0.0f;
    }

    /**
     * Merges this model and another candidate, creating a new instance that
     * has all the candidates of both models. The duplicate candidates, if any,
     * remain. A new WmiCandidateModel instance of the same class as this model
     * is created from a clone of this model.
     *
     * @param other the other candidate model to be merged with this model
     * @return the merged model including candidates from this and other
     * @exception WmiNoReadAccessException if this model isn't locked for reading
     */
    public WmiCandidateModel merge(WmiCandidateModel other) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiCandidateModel newModel = null;
        try {
            // New model is a clone of this, so it's forced to have the same class.
            newModel = (WmiCandidateModel)clone();
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException("error: subclasses of WmiAbstractArrayCandidateModel must be Cloneable in order to merge");
        }

        try {
            // Information from the other model still needs to be added.
            for (int i=0; i<other.getChildCount(); i++) {
                final WmiModel child = other.getChild(i);
                newModel.addChild(child, other.getConfidence(child));
            }
        }
        catch (WmiModelNoSuchChildException mnsce) {
            // A missing child stops the copy at that point; children already added stay in the
            // merged model.
            WmiErrorLog.log(mnsce);
        }
        return newModel;
    }

    /**
     * Removes the children following the last child, in sorted order, whose
     * confidence is at least the given amount.
     *
     * @param minConfidenceToKeep the confidence below which children are removed
     * @exception WmiNoWriteAccessException if the lock is not held
     */
    public void removeChildrenBelowConfidence(float minConfidenceToKeep) throws WmiNoWriteAccessException {
        try {
            // If not locked for writing, throw out of this method immediately.
            verifyWriteLock();
            // Sort first if needed.
            verifyChildrenSorted();

            // -1 means no child is removed.
            int minimumRankToKeep = -1;
            // For example, sorted confidences 0.9, 0.7, 0.4, 0.2 with a minimum of 0.5 stop at
            // i=2, keeping ranks 0 and 1. If no child falls below the minimum, the rank stays -1
            // and nothing is removed.
            for (int i=0; i<this.getChildCount(); i++) {
                float whichConf = this.getConfidence(this.getChild(i));
                if (whichConf < minConfidenceToKeep) {
                    if (i == 0) {
                        // Every child is below the minimum, so all of them are removed.
                        this.replaceChildren(new WmiModel[]{ }, 0, this.getChildCount());
                        return;
                    }
                    // Keep everything before the first child below the minimum.
                    minimumRankToKeep = i-1;
                    break;
                }
            }
            // Removal goes through this class's replaceChildren, so a removed selection is
            // cleared.
            this.removeChildrenBelowRank(minimumRankToKeep);
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
        catch (WmiModelNoSuchChildException mnsce) {
            WmiErrorLog.log(mnsce);
        }
        catch (WmiModelIndexOutOfBoundsException mioobe) {
            WmiErrorLog.log(mioobe);
        }
    }

    /**
     * Removes any children whose index is greater than the given rank.
     * In other words, the <em>last</em> child that should
     * remain is the child at index rank. A negative rank removes nothing.
     *
     * @param minimumRankToKeep the index of the last child to keep
     * @exception WmiNoWriteAccessException if the lock is not held
     */
    public void removeChildrenBelowRank(int minimumRankToKeep) throws WmiNoWriteAccessException {
        try {
            // If not locked for writing, throw out of this method immediately.
            verifyWriteLock();
            // Sort first if needed.
            verifyChildrenSorted();

            // Remove all children after the given rank.
            int numChildren = this.getChildCount();
            // For example, 5 children with rank 1 remove 3 children starting at index 2. A rank at
            // or beyond the child count removes nothing.
            if (minimumRankToKeep >= 0 && minimumRankToKeep < numChildren) {
                this.replaceChildren(new WmiModel[]{ }, minimumRankToKeep+1, numChildren-(minimumRankToKeep+1));
            }
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
        catch (WmiModelIndexOutOfBoundsException mioobe) {
            WmiErrorLog.log(mioobe);
        }
    }

    /**
     * Replaces the given model, <code>toBeReplaced</code>, with a new model and new confidence.
     *
     * @param replacement the new model to be added as a child in place of <code>toBeReplaced</code>
     * @param confidence the confidence of the new replacement model
     * @param toBeReplaced the model to be replaced
     * @exception WmiNoWriteAccessException if the lock is not held
     * @exception WmiModelNoSuchChildException if the <code>toBeReplaced</code> parameter is not a child of this model
     */
    public void replaceChild(WmiModel replacement, float confidence, WmiModel toBeReplaced) throws WmiNoWriteAccessException, WmiModelNoSuchChildException {
        try {
            // If not locked for writing, this call should fail.
            verifyWriteLock();
            verifyModelInChildren(toBeReplaced);
            // indexOf sorts first, so the index is a position in confidence order.
            final int indexOfTBR = this.indexOf(toBeReplaced);

            // The replaced model's confidence entry stays in the map, and is only used for
            // lookups.
            this.setConfidence(replacement, confidence);
            this.replaceChild(replacement, indexOfTBR);
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log( nrae );
        }
        catch (WmiModelIndexOutOfBoundsException mioobe) {
            // The index of toBeReplaced was not valid, so it is not a child.
            throw new WmiModelNoSuchChildException(this, toBeReplaced);
        }
    }

    /**
     * Marks which child should be considered selected. This selection
     * overrides any built in ranking; a null candidate clears the selection.
     *
     * @param candidate the candidate to be marked as "selected"
     * @exception WmiNoWriteAccessException if no lock is held for writing
     * @exception WmiModelNoSuchChildException if a non-null parameter was not a child of this model
     */
    public void selectCandidate(WmiModel candidate) throws WmiNoWriteAccessException, WmiModelNoSuchChildException {
        verifyWriteLock();
        if (candidate != null) {
            // Acceptable for this parameter to be null.
            verifyModelInChildren(candidate);
        }
        // The selection is held by reference until it is changed here or removed by
        // replaceChildren.
        this.selected = candidate;
    }

    /**
     * Selects the candidate at the given index.
     *
     * @param index the index of the new selected candidate.
     * @exception WmiNoWriteAccessException if no lock is held
     * @exception WmiModelIndexOutOfBoundsException if the index is out of range
     */
    public void selectCandidate(int index) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        try {
            verifyWriteLock();
            // getChild sorts first, so the index refers to confidence order. On a read-lock
            // failure, the failure is logged and the selection is left unchanged.
            this.selected = this.getChild(index);
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
    }

    /**
     * Replaces part of the list of children from <code>firstToReplace</code> to
     * <code>firstToReplace+numToReplace-1</code> with the given array of
     * replacement children.  This method is general and can be
     * called to do an insert or a delete.
     *
     * Any non-null replacement child without a confidence value in this model
     * is given the default confidence of 1.0. If the selected candidate is
     * removed and not in the replacement, the selection is cleared.
     *
     * @param replacement the array of models that will be added starting at
     * index <code>firstToReplace</code>.
     * @param firstToReplace the zero-based index at which the first element of
     * the <code>replacement</code> array will replace the children already in
     * this model.
     * @param numToReplace the number of items to be removed before the
     * replacement array is inserted into the list of current children.  (This
     * value may be zero.)
     * @exception WmiNoWriteAccessException if the model is locked, but not for
     * writing
     * @exception WmiModelIndexOutOfBoundsException if the range to replace is
     * out of bounds
     */
    public void replaceChildren(WmiModel[] replacement,
                                int firstToReplace,
                                int numToReplace)
        throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        // The flag is cleared before any other step, so it is set even if a later step fails.
        this.sorted = false; // The children change, so they must be sorted again.
        try {
            boolean selectedIsInReplacement = false;
            if (replacement != null) {
                for (int i=0; i<replacement.length; i++) {
                    if (replacement[i] != null) { // Potentially, one or more elements of this array could be null.
                        Object toCast = this.confidences.get(replacement[i]);
                        // An existing confidence is kept, so a model that comes back keeps its
                        // earlier value.
                        if (!(toCast instanceof Float)) { // toCast will be null if not held.
                            this.setConfidence(replacement[i], DEFAULT_CONFIDENCE);
                        }
                    }
                    if ((this.selected != null) &&
                        (replacement[i] == this.selected)) {
                        selectedIsInReplacement = true;
                    }
                }
            }

            if ((numToReplace > 0) &&                       // Never 'delete' anything when replacing with nothing.
                (this.selected != null) &&                  // Has a selection been made at all?
                !(selectedIsInReplacement)) {               // Is the selected model also being added back in again?
                // Sorting here means the scan below sees children in confidence order.
                this.verifyChildrenSorted();
                // If the selected model is being removed, the selection must be removed.
                int endIndex = Math.min(firstToReplace+numToReplace,
                                        this.getChildCount()); // Exclusive end; never past the last child.
                for (int i=firstToReplace; i<endIndex; i++) {
                    WmiModel toRemove = this.getChild(i);
                    if (toRemove == this.selected) {
                        this.selected = null;
                        break; // Once the selected, having been found, is set to null, this loop should stop.
                    }
                }
            }
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log( nrae );
        }

        // Runs even when a read-lock failure above was only logged.
        super.replaceChildren(replacement, firstToReplace, numToReplace);
    }

    /**
     * Gets the child at the specified index, sorting the children first if needed.
     * 
     * @param childIndex  the position in the list where the model exists
     * @return the model at the specified index
     * @exception WmiNoReadAccessException if the model is locked, but not for reading
     */
    public WmiModel getChild(int childIndex) throws WmiNoReadAccessException {
        // Every indexed read may reorder the array first if confidences or children changed.
        this.verifyChildrenSorted();
        return super.getChild(childIndex);
    }

    /**
     * Groups <em>numChildToGroup</em> children starting from position
     * <em>offset</em> into <em>groupModel</em>, with the default confidence.
     * 
     * @param groupModel the new container of the grouped children
     * @param offset the position of the first Model that will be grouped
     * @param numChildToGroup the number of children from <em>offset</em> that will be grouped
     * @exception WmiNoWriteAccessException if the lock is not held
     */
    public void groupChildren(WmiCompositeModel groupModel, int offset, int numChildToGroup) throws WmiModelIndexOutOfBoundsException, WmiNoWriteAccessException {
        this.groupChildren(groupModel, DEFAULT_CONFIDENCE, offset, numChildToGroup);
    }

    /**
     * A method enabled to set a composite model's confidence when grouping.
     *
     * @param groupModel the composite model to hold the grouped children
     * @param groupModelConfidence the confidence that the group model
     * should have
     * @param offset the index at which the group should be created.
     * @param numChildToGroup the number of contiguous children in the
     * eventual subgroup
     * @exception WmiNoWriteAccessException if the lock is not held
     */
    public void groupChildren(WmiCompositeModel groupModel, float groupModelConfidence, int offset, int numChildToGroup) throws WmiModelIndexOutOfBoundsException, WmiNoWriteAccessException {
        try {
            // Sorting first makes the offset refer to confidence order. A read-lock failure is
            // only logged, and grouping then proceeds on the current order.
            this.verifyChildrenSorted();
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log( nrae );
        }
        // The group gets its confidence before it is inserted, so the default is never applied to
        // it.
        this.setConfidence(groupModel, groupModelConfidence);
        super.groupChildren(groupModel, offset, numChildToGroup);
    }

    /**
     * Returns the (zero-based) index of the model in the child list.
     * 
     * @param child  the model whose index is of interest
     * @return the index of the <code>child</code> model
     * @exception WmiNoReadAccessException if the lock is not held for reading
     */
    public int indexOf(WmiModel child) throws WmiNoReadAccessException {
        this.verifyChildrenSorted();
        return super.indexOf(child);
    }

    /**
     * Promotes the child at the given offset, sorting the children first if needed.
     *
     * @param offset the index of the child to be promoted
     * @exception WmiNoWriteAccessException if the lock is not held
     * for writing
     */
    public void promoteChild(int offset) throws WmiNoWriteAccessException {
        try {
            // Sorted first so the offset means the same position as in getChild.
            this.verifyChildrenSorted();
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log( nrae );
        }
        super.promoteChild(offset);
    }

    /**
     * Deletes some portion of the list of children, starting at a specified index.
     *
     * @param offset the index of the first child to be removed
     * @param numToRemove the number of children to be removed
     * @exception WmiNoWriteAccessException if the lock is not held for writing
     * @exception WmiModelIndexOutOfBoundsException if the specified index is not in the correct range.
     */
    public void removeChildren(int offset, int numToRemove) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        try {
            // Sorted first so offsets match the positions getChild reports.
            this.verifyChildrenSorted();
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log( nrae );
        }
        super.removeChildren(offset, numToRemove);
    }
    
    /**
     * Deletes a child from the list.
     * @exception WmiNoWriteAccessException if the lock is not held
     * @exception WmiModelIndexOutOfBoundsException if the specified index is not in the correct range.
     */
    public void removeChild(int offset) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        try {
            this.verifyChildrenSorted();
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log( nrae );
        }
        super.removeChild(offset);
    }

    /**
     * Replaces a child in the list with another child.
     *
     * @param child the new child to be added
     * @param offset the index of the child to be replaced
     * @exception WmiNoWriteAccessException if the lock is not held
     * @exception WmiModelIndexOutOfBoundsException if the specified index is not in the correct range.
     */
    public void replaceChild(WmiModel child, int offset) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        try {
            this.verifyChildrenSorted();
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log( nrae );
        }
        super.replaceChild(child, offset);
    }

    /**
     * Splits the child at the given position.
     * 
     * @param offset  the position of the child to be split
     * @param childOffset  the position at which to split the child
     * @exception WmiNoWriteAccessException if the lock is not held
     */
    public void splitChild(int offset, int childOffset) throws WmiNoWriteAccessException {
        try {
            this.verifyChildrenSorted();
        }
        catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log( nrae );
        }
        super.splitChild(offset, childOffset);
    }



    /**
     * Convenience method to get the array sorted.
     *
     * @exception WmiNoReadAccessException if the lock is not held
     */
    protected void verifyChildrenSorted() throws WmiNoReadAccessException {
        if (!this.sorted) {
            this.sortChildren();
        }
    }

    /**
     * Sorts the children using the comparator inherent to this class.
     *
     * @exception WmiNoReadAccessException if the lock is not held
     */
    protected void sortChildren() throws WmiNoReadAccessException {
        this.verifyReadLock();
        // Arrays.sort reorders this array in place; nothing is written back afterwards. The array
        // may be longer than the child count; the comparator puts null slots last, so the extras
        // stay at the end.
        final WmiModel[] children = getChildren();
        Arrays.sort(children, comparator);
        this.sorted = true;
    }

    /**
     * Maps the given model to the given confidence value.
     *
     * @param candidate the model
     * @param confidence a float representing the model's confidence
     * @exception WmiNoWriteAccessException if the lock is not held
     */
    protected void setConfidence(WmiModel candidate, float confidence) throws WmiNoWriteAccessException {
        verifyWriteLock();
        // Entries are keyed by the model through a HashMap, so the model's equals and hashCode
        // decide which child a confidence belongs to.
        this.confidences.put(candidate, new Float(confidence));
    }

    /**
     * Hook for verifying that the given model is part of this model's
     * children; performs no check in this implementation.
     *
     * @param model a model that may or may not already exist in the candidate
     * list
     */
    protected void verifyModelInChildren(WmiModel model) throws WmiModelNoSuchChildException {
    }

    /**
     * Makes a clone which has the same children and in the same order as this model,
     * and confidence mapping.
     */
    public Object clone() throws CloneNotSupportedException {

        WmiAbstractArrayCandidateModel clonedModel = null;
        RuntimeException clonedRE = null;
        try {
            // We must invoke the single argument constructor of the subclass,
            // looked up on the runtime class of this instance.
            Class thisClass = this.getClass();
            // getConstructor finds only a public constructor taking exactly WmiMathDocumentModel.
            // Without one, the reflective failure is turned into the RuntimeException below.
            Constructor c = thisClass.getConstructor(new Class[]{WmiMathDocumentModel.class});
            final Object o = c.newInstance(new Object[]{this.getDocument()});
            clonedModel = (WmiAbstractArrayCandidateModel)o;

            // Set write lock on this instance.
            WmiModelLock.writeLock(this, true);

            int childCount = this.getChildCount();
            if(childCount > 0)
            {
                WmiModel[] children1 = this.getChildren();
                // The array of children may actually be bigger than childCount.
                // This step allows only the good, non-"extra" elements of the array
                // to be copied.
                WmiModel[] children2 = new WmiModel[childCount];
                if (children1 != null) {
                    System.arraycopy(children1, 0, children2, 0, childCount);
                    // The clone's map is replaced after its children are added, so any entries the
                    // add made in the clone's map are discarded.
                    clonedModel.addChildren(children2, 0);
                }
                // HashMap.clone copies the map but shares keys and Float values. Later
                // setConfidence calls on either model do not affect the other. With no children,
                // the clone keeps its empty map.
                clonedModel.confidences = (HashMap)this.confidences.clone();
            }
        }                
        catch (WmiNoReadAccessException nrae) {
            // Lock and index failures are only printed; the partly built clone is still returned.
            nrae.printStackTrace();
        }
        catch (WmiNoWriteAccessException nwae) {
            nwae.printStackTrace();
        }
        catch (WmiModelIndexOutOfBoundsException mioobe) {
            mioobe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
            clonedRE = new RuntimeException("caught this exception in WmiAbArrCandidateModel.clone:" + e +
                                            "\nEnsure that subclasses have a one-argument constructor " +
                                            "of the form: <init>( WmiMathDocumentModel model )." );
        }
        finally {
            WmiModelLock.writeUnlock(this);
        }
        // The rethrow happens after the finally block, so the write unlock always runs first.
        if (clonedRE != null) {
            throw clonedRE;
        }
        else {
            return clonedModel;
        }
    }

    /**
     * Returns the delete handler, i.e. an <code>WmiDeleteHandler</code>, for
     * this model.
     *
     * @return  the delete handler; always null here
     */
    public WmiDeleteHandler getDeleteHandler()
    {
        return null;
    }

    /**
     * Returns whether this object is visible.
     *
     * @return true
     * @exception WmiNoReadAccessException never thrown here
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        return true;
    }


    /**
     * Compares two child models by their confidences in this model, higher
     * confidence first; nulls sort last. Throws a
     * <code>RuntimeException</code> for anything that isn't a
     * <code>WmiModel</code>.
     */
    private class CandidateComparator implements Comparator {
        /**
         * Null slots compare after any model, which keeps unused array capacity at the end.
         */
        public int compare(Object first, Object second) {
            if ((first == null) && (second == null)) {
                return 0;
            }
            else if ((first == null) && (second instanceof WmiModel)) {
                return 1;
            }
            else if ((second == null) && (first instanceof WmiModel)) {
                return -1;
            }
            else if ((first instanceof WmiModel) &&
                     (second instanceof WmiModel)) {
                try {
                    float firstConfidence = WmiAbstractArrayCandidateModel.this.getConfidence((WmiModel)first);
                    float secondConfidence = WmiAbstractArrayCandidateModel.this.getConfidence((WmiModel)second);

                    // Higher confidence sorts first: 0.9 comes before 0.4. Equal values return 0,
                    // and the stable sort then keeps their relative order.
                    if (firstConfidence == secondConfidence) {
                        return 0;
                    }
                    else if (firstConfidence > secondConfidence) {
                        return -1;
                    }
                    else {
                        return 1;
                    }
                }
                catch (WmiNoReadAccessException nrae) {
                    // Comparator cannot throw checked exceptions, so lock and membership failures
                    // surface as RuntimeException out of Arrays.sort.
                    throw new RuntimeException("caught a WmiNoReadAccessException during comparison");
                }
                catch (WmiModelNoSuchChildException mnsce) {
                    throw new RuntimeException("caught a WmiModelNoSuchChildException during comparison");
                }
            }
            else {
                throw new RuntimeException("trying to compare something that isn't a WmiModel:" + first +
                                            " and " + second);
            }
        }

        /**
         * Any instances of this comparator are equivalent.
         */
        public boolean equals(Object other) {
            // Any two comparators of this class are equal, since the ordering depends only on the
            // owning model's confidences.
            return other instanceof CandidateComparator;
        }
    };
}
