package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

/**
 * Provides the common interface for document models.  Document models
 * contain all of the data for a document.  Models may be updated directly
 * or through the use of <code>WmiUndoableEdit<code>s.  The view is
 * automatically updated when the model is modified.
 * 
 *
 */
public interface WmiModel {

    /**
     * Adds an attribute to the level of the model
     *
     * @param ws attribute name.
     * @param value attriubute value.
     * @throws WmiNoWriteAccessException if the calling thread does not have lock permission.
     */
    public void addAttribute(Object ws, Object value) throws WmiNoWriteAccessException;
	
    /**
     * Adds an <code>WmiAttributeSet</code> to the attributes 
     * of this model.  The set of attributes must be compatible with the attributes
     * for this model.
     *
     * @param ws attributes to copy into model.
     * @throws WmiNoWriteAccessException if the calling thread does not have lock permission.
     */
    public void addAttributes(WmiAttributeSet ws) throws WmiNoWriteAccessException;
	
    /**
     * Returns an <code>WmiAttributeSet</code> that contains all of the
     * attributes for the model.
     *
     * @return attribute set of the model.
     * @throws WmiNoReadAccessException if the calling thread does not have lock permission.    
     */
    public WmiAttributeSet getAttributes() throws WmiNoReadAccessException;

    /**
     * Returns an <code>WmiAttributeSet</code> that contains all of the
     * attributes for the model. The returned <code>WmiAttributeSet</code> is
     * guaranteed to be thread safe against minor modifications to the model.
     * More major modifications, such as removing the model, will cause
     * a <code>WmiNoReadAccessException</code> to be thrown. Callers of this method 
     * need to decide how to handle these modifications and whether it is 
     * safe to use the attributes from the read locked attribute set.
     *
     * @return thread safe cloned attribute set of the model.
     * @throws WmiNoReadAccessException if the calling thread cannot obtain a read lock at the current time.    
     */
    public WmiAttributeSet getAttributesForRead() throws WmiNoReadAccessException;
    
    /**
     * Sets the attributes of this model.
     *
     * @param ws attributes to copy onto model.
     * @throws WmiNoWriteAccessException if the calling thread does not have lock permission.    
     */
    public void setAttributes(WmiAttributeSet ws) throws WmiNoWriteAccessException;
	
    /**
     * Returns the tag for this model.
     *
     * @return the tag of this model.
     */
    public WmiModelTag getTag();
	
    /**
     * Updates the model contents.  For most models this would
     * update its <code>WmiAttributeSet</code>
     *
     * @param value the value to update the model with.
     * @throws WmiNoUpdateAccessException if the calling thread does not have lock permission.    
     */
    public void update(String value) throws WmiNoUpdateAccessException;

    /**
     * Reverts the model to match the parent attributes.
     *
     * @throws WmiNoWriteAccessException if the calling thread does not have lock permission.    
     */
    public void revert() throws WmiNoWriteAccessException;
	
    /**
     * Releases the model.
     *
     * @throws WmiNoWriteAccessException if the calling thread does not have lock permission.    
     */
    public void release() throws WmiNoWriteAccessException;
	
    /**
     * Returns the parent model.  All models except the document model are children
     * of some other model.
     * 
     * @return the parent model.
     * @throws WmiNoReadAccessException if the calling thread does not have lock permission.    
     */
    public WmiCompositeModel getParent() throws WmiNoReadAccessException;

    /**
     * Sets the parent of this model.
     *
     * @param parent the new parent of this model.
     * @throws WmiNoWriteAccessException if the calling thread does not have lock permission.    
     */
    public void setParent(WmiCompositeModel parent) throws WmiNoWriteAccessException;

    /**
     * Returns the document model for this model.
     * 
     * @return the document model 
     */
    public WmiMathDocumentModel getDocument();

    /**
     * Checks whether the model is visible or not.
     * 
     * @return true if the model is visible.
     * @throws WmiNoReadAccessException if the calling thread does not have lock permission.    
     */
    public boolean isVisible() throws WmiNoReadAccessException;

    /**
     * Returns true if the model is a composite model and can contain
     * children.
     * 
     * @return if the model is a composite.
     */
    public boolean isComposite();

    /**
     * Returns true if the model can be crossed when selecting across several models
     * from left to right.
     * 
     * @return true if the model can be selected by crossing it.
     */
    public boolean isCrossBoundarySubselectable();
    
    /**
     * Returns true if the model is subselectable when this model is in between the anchor
     * and the focus.
     * 
     * @return if the model is subselectable.  
     */
    public boolean isSubselectable();

    /**
     * Returns true if the element is a deletion boundary (this is just a hint, for
     * example a matrix can handle the deletion in its own way by for example just
     * deleting a cell)
     * 
     * @return true if the model is a deletion boundary
     * @throws WmiNoReadAccessException if attrs could not be retrieved.
     */
    public boolean isDeletionBoundary() throws WmiNoReadAccessException;
    
    /**
     * get the kerning attribute of the model
     * 
     * @return kerning in pixels
     * @throws WmiNoReadAccessException if attrs could not be retrieved.
     */
    public int kerningPoints() throws WmiNoReadAccessException;
    
    /**
     * Add an model observer to this model
     * 
     * @param observer
     */
    public void addObserver(WmiModelObserver observer);
    
    /**
     * Remove the model observer from this model
     * 
     * @param observer
     */
    public void releaseObserver(WmiModelObserver observer);
    
    /**
     * Gets the list of observers for dispatching events
     * 
     * @return list of observers, <code>null</code> if no observers.
     */
    public WmiModelObserver getObserver();
}
