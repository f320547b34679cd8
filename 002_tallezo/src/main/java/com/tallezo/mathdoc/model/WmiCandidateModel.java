package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiModelNoSuchChildException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

/**
 * A composite whose children are alternative interpretations of the same content, each child
 * carrying a confidence. getBestCandidate returns the highest one, and the first child wins a tie.
 */
public interface WmiCandidateModel extends WmiCompositeModel {

    /**
     * Name of the confidence attribute. appendChild gives a child 0.0 under this contract.
     */
    public final static String CONFIDENCE_ATTRIBUTE = "confidence";

    /**
     * Adds an alternative model to this candidate model.  Requires that a
     * confidence be provided indicating this models likelihood of being the
     * correct interpretation of content represented by this candidate model.
     *
     * @param child - The child to be added
     * @param confidence - the confidence of the child
     */
    public void addChild(WmiModel child, float confidence) throws WmiNoWriteAccessException;

    /**
     * Adds an alternative model to this candidate model.  The confidence value
     * for this model will be set to 0.0.  To set a child model with a specific
     * confidence value, use addChild(WmiModel, float).
     *
     * @param child - The child to be appended
     */
    public void appendChild(WmiModel child) throws WmiNoWriteAccessException;

    /**
     * Rank formula is for all candidates with rank X and above.  This might mean
     * that all children are removed from this candidate model.
     *
     * @param rank
     */
    public void removeChildrenBelowRank(int rank) throws WmiNoWriteAccessException;

    /**
     * Confidence values over 0 to 1.  This is the most flexible method.
     *
     * @param confidence
     */
    public void removeChildrenBelowConfidence(float confidence) throws WmiNoWriteAccessException;

    /**
     * Replaces an existing child of this candidate model with another model.
     * An exception will be thrown if the child to be replaces is not actually
     * a child of this candidate model.
     *
     * @param child - The child to be replaced
     * @param confidence - the confidence of the child
     */
    public void replaceChild(WmiModel child, float confidence, WmiModel replace) throws WmiNoWriteAccessException,
            WmiModelNoSuchChildException;

    /**
     * Throws WmiModelNoSuchChildException when the model is not an immediate child. Confidences
     * are on the 0 to 1 scale used by removeChildrenBelowConfidence.
     */
    public float getConfidence(WmiModel child) throws WmiNoReadAccessException, WmiModelNoSuchChildException;

    /**
     * Changes the confidence value for a specified child.  The child must be one
     * of the immediate children of this candidate model.
     *
     * @param child - The child whose confidence is to be changed
     * @param confidence - the new confidence of the child
     */
    public void changeConfidence(WmiModel child, float confidence) throws WmiNoWriteAccessException,
            WmiModelNoSuchChildException;

    /**
     * Moves the confidence of specified child to that of the best candidate.
     * Exception should be thrown if the current best candidate is the same as
     * the specified child.
     *
     * @param child - The child who is to be the new best candidate
     */
    public void selectCandidate(WmiModel child) throws WmiNoWriteAccessException,
            WmiModelNoSuchChildException;

    /**
     * Index form of selectCandidate. An index outside the children throws
     * WmiModelIndexOutOfBoundsException rather than WmiModelNoSuchChildException.
     */
    public void selectCandidate(int index) throws WmiNoWriteAccessException,
    		WmiModelIndexOutOfBoundsException;

    /**
     * Returns the candidate that is most likely the correct content for this
     * candidate model.  If there are two candidates with the same confidence
     * values, then the one that occurs first in the enumeration is to be
     * returned.
     *
     * @return The candidate with the highest confidence value
     */
    public WmiModel getBestCandidate() throws WmiNoReadAccessException;

    /**
     * Merges the children of this candidate model with the children of the other
     * candidate model.  If both candidate models have a child that is the same
     * in the same position (the children are at the same position), then only the
     * child with the best confidence value will be kept after the merge.
     * The children of this candidate model should have the same parent as the
     * other candidate model.  For instance if the other candidate model is
     * the parent of this candidate model, then the other candidate model should
     * retain all of its original children.
     *
     * This method will also handle the merging of children at the ends of this
     * candidate model with the children at the beginning of the other candidate.
     * If after the merge, the candidate that is kept is one of the original
     * candidates (i.e. not a candidate newly formed from merging small candidates
     * together), then the other candidate model that participated in the merge
     * "must" be destroyed and removed from the model tree.  The expectation is
     * that the other candidate model will be the next sibling of this candidate
     * model.
     *
     * @param other - The other candidate model
     * @return The created candidate, the resulting candidate model
     */
    public WmiCandidateModel merge(WmiCandidateModel other) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * Same contract as WmiCompositeModel.indexOf: -1 when the model is not an immediate child.
     */
    public int indexOf(WmiModel child) throws WmiNoReadAccessException;

    /**
     * The index counts positions among the candidate children, in the range 0 <= index <
     * getChildCount().
     */
    public WmiModel getChild(int index) throws WmiNoReadAccessException;

}
