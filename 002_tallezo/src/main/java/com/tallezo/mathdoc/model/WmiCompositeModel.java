package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

/**
 * An interface representing a model that can have children.  All Wmi models
 * except leaf node models--graphs, tags, etc.--will implement this <code>WmiCompositeModel</code>
 * interface.
 * <p>
 * In composite models, the order of the children indicates the linear order of how
 * those children when displayed, that is, how those children relate to each other
 * in "reading order" in the sense that the order of items in this interface
 * should indicate how the children should be displayed in the user interface.
 */
public interface WmiCompositeModel extends WmiModel {


    /**
     * Returns whether or not the model contains children.
     *
     * @return <code>true</code> if the model has children;
     *         otherwise <code>false</code>.
     */
    public boolean hasChildren()
            throws WmiNoReadAccessException;


    /**
     * Returns the number of children this model has. If the model
     * does not have children, it should return 0.
     *
     * @return the number of immediate child models
     */
    public int getChildCount()
            throws WmiNoReadAccessException;


    /**
     * Adds a new model to the end of this model as a child of this model.
     *
     * @param child the child model to append
     */
    public void appendChild(WmiModel child)
            throws WmiNoWriteAccessException;


    /**
     * Add a child to the model at the specified index.
     *
     * @param child the model to add as a child.
     * @param pos position to insert the child at.
     *
     */
    public void addChild(WmiModel child, int pos)
            throws WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException;

    /**
     * Add a array of child models to the end of the children of this model
     *
     * @param children 	- the array of children to be added to this model.
     * @param offset	- the offset inside the children array.
     *
     */
    public void addChildren(WmiModel[] children, int offset)
            throws WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException;


    /**
     * Removes the given child model from this model.
     *
     * @param child the child model to remove
     * @throws WmiModelIndexOutOfBoundsException
     *         when the given child is not a child of this model
     */
    public void removeChild(WmiModel child)
            throws WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException;


    /**
     * Removes the child model at the given index from this model.
     *
     * @param index the position of the child in this model
     * @throws WmiModelIndexOutOfBoundsException
     *         when the given index does not point to a valid
     *         child of this model
     */
    public void removeChild(int index)
            throws WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException;


    /**
     * remove the first n children starting at the child with index i.
     *
     * @param i the index of the first child model to remove
     * @param n the number of children to remove
     * @throws WmiModelIndexOutOfBoundsException
     *         when any combination of i and n results in an invalid
     *         slice of children
     */
    public void removeChildren(int i, int n)
            throws WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException;


    /**
     * Replaces the child at the given index with a given model.
     *
     * @param child the model to replace the existing child
     * @param index the position of the child to be replaced in this model
     * @throws WmiModelIndexOutOfBoundsException
     *          when the given index is out of range
     */
    public void replaceChild(WmiModel child, int index)
            throws WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException;


    /**
     * Replace n children with another array of children starting from
     * a given index.
     *
     * @param replace the array of <code>WmiModel</code>s to replace the existing children
     * @param i the index of the first child to be replaced
     * @param n the number of children to replace
     * @throws WmiModelIndexOutOfBoundsException
     *          when the given slice of children cannot be replaced
     *          with the given array of models
     */
    public void replaceChildren(WmiModel[] replace, int i, int n)
            throws WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException;

    
    /**
     * Group a specified number of children into a composite and add that composite
     * at a specified offset
     *
     * @param composite - The new composite to insert as a child
     * @param offset - position to insert the composite
     * @param n - the number of children to group
     *
     */
    public void groupChildren(WmiCompositeModel composite, int offset, int n)
            throws WmiModelIndexOutOfBoundsException,
            WmiNoWriteAccessException;

    /**
     * Splits the immediate child at the index specified into two or more
     * separate child models, such that each new child's sub-tree
     * is a distinct model.
     *
     * @param index the index of the child to split into separate
     *              models at tree branch boundaries of
     * @throws WmiNoWriteAccessException
     *          when write access is denied to this model and/or
     *          the child model to split
     */
    public void splitChild(int index, int count)
            throws WmiNoWriteAccessException;


    /**
     * Splits the model at index into multiple models such that each
     * child of modelToSplit's sub-model tree is separated at its
     * parent's immediate children.
     *
     * @param index the index of the child in this model to split all
     *              others at its natural boundaries leaving it intact
     */
    public void splitModel(int index)
            throws WmiNoWriteAccessException,
                   WmiNoReadAccessException;


    /**
     * Promotes the child at index up the document tree such that it is
     * a child of this current model's ancestor at this child's depth.
     *
     * @param index the index of this model's child to promote
     */
    public void promoteChild(int index)
            throws WmiNoWriteAccessException;


    /**
     * Returns the index of the given child model, or -1 if the given
     * child is not an immediate child of this model.
     *
     * @param child the model to find the position of in this one.
     */
    public int indexOf(WmiModel child)
            throws WmiNoReadAccessException;


    /**
     * Returns the model contained in this model at position in the child traversal order.
     * In most cases, this method will behave in exactly the same way as getChild(int). The
     * primary exception is the case where container models in the Maplet design space will
     * return their contents.
     *
     * @param i the position of the immediate child.
     * @return the model contained in this model at i
     * @throws WmiModelIndexOutOfBoundsException
     *         when i is not 0 <= i < getChildCount()
     */
    public WmiModel getChildInTraversalOrder(int i)
            throws WmiNoReadAccessException;

    /**
     * Returns index of a child's parent in the total ordering of traversal.
     * In most cases, it will give the same result as indexOf(WmiModel child). For 
     * MapletOperatorModels in the Maplet design space it will return the index of 
     * the contents
     * @param child The child for which we want the parent index for 
     * @return index of <code>childModel</code> in the traversal order
     * @throws WmiNoReadAccessException
     */
    public int indexOfInTraversalOrder(WmiModel child) throws WmiNoReadAccessException;
    
    /**
     * Returns the model contained in this model at position i.
     *
     * @param i the position of the immediate child.
     * @return the model contained in this model at i
     * @throws WmiModelIndexOutOfBoundsException
     *         when i is not 0 <= i < numChildren()
     */
    public WmiModel getChild(int i)
            throws WmiNoReadAccessException;

    /**
     * Get the first child model of the specified QTag in a depth first traversal.
     *
     * @param tag the QTag of interest.
     */
    public WmiModel getFirstChildWithTag(WmiModelTag tag)
            throws WmiNoReadAccessException;

    /**
     * Used for efficient determination if a model can potentially have
     * children which themselves can be composite models
     *
     * @return true if the model can have children which are composites, false otherwise.
     */
    public boolean isTree();

    /**
     * Returns a delete handler for this model. The handler should be shared
     * across all types of this model type.
     * 
     * @return the delete hander for this model type
     */
    public WmiDeleteHandler getDeleteHandler();
}
