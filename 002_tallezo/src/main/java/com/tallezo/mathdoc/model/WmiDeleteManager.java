package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.util.Stack;

/**
 * <p>
 * The <code>WmiDeleteManager</code> collects composite models that have been
 * marked for deletion fixup and runs their delete handlers on update.
 * </p>
 *
 */
public class WmiDeleteManager
{

    /**
     * Each marked model is held at most once, and the most recently marked one is processed first.
     */
    private Stack deletionStack;

    /**
     * Creates a new <code>WmiDeleteManager</code>.
     */
    public WmiDeleteManager()
    {
        deletionStack = new Stack();
    }

    /**
     * Neither clear() nor update() resets this. Callers pass null to reset it.
     */
    private WmiModelPosition modelToReposition = null;

    /**
     * <p>
     * Mark the specified model as one that will be checked for deletion
     * when the update method is called.
     * </p>
     *
     * @param model the model to mark for deletion consideration.
     */
    public void mark(WmiCompositeModel model)
    {
        // Marking the same model twice has no effect, so its handler runs once per pass.
        if (!deletionStack.contains(model)) {
            deletionStack.push(model);
        }
    }

    /**
     * <p>
     * Remove the specified model from the deletion stack.
     * </p>
     *
     * @param model the model to remove from the deletion stack.
     */
    public void unMark(WmiCompositeModel model)
    {
        deletionStack.removeElement(model);
    }

    /**
     * Clear any markings that have been made for deletion fix up.
     */
    public void clear()
    {
        deletionStack.clear();
    }

    /**
     * <p>
     * The <code>update</code> method pops each marked model and invokes its
     * delete handler, if it has one.
     * </p>
     *
     * @throws WmiNoReadAccessException if there was an error with reading from a model
     * @throws WmiNoWriteAccessException if there was an error with writing to a model
     * @throws WmiModelIndexOutOfBoundsException if there was an error with the model index
     */
    public void update() throws WmiNoReadAccessException, WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException
    {
        // The loop runs until the stack is empty rather than over a snapshot. Handlers receive
        // this manager, so models they mark are processed in the same update.
        while (!deletionStack.isEmpty()) {
            Object popped = deletionStack.pop();

            if (popped instanceof WmiCompositeModel) {

                // 1) call the delete handler appropriate to the type of model that was deleted

                WmiCompositeModel model = (WmiCompositeModel) popped;

                WmiDeleteHandler handler = model.getDeleteHandler();
                if (handler != null) {

                    // If a handler throws, the loop stops and the remaining models stay marked for
                    // the next update.
                    handler.processDelete(this);

                }
            }
        }
    }

    /**
     * returns the position where the cursor should be moved after a deletion, or null if none was set.
     */
    public WmiModelPosition getModelToReposition()
    {
        return modelToReposition;
    }

    /**
     * sets the position to where the cursor should be moved after a deletion. pass null to reset the location.
     */
    public void setModelToReposition(WmiModelPosition modelToReposition)
    {
        this.modelToReposition = modelToReposition;
    }

}
