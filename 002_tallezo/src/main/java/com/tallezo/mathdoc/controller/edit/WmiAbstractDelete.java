package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentHierarchyValidator;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.HashSet;

/**
 * Base for the delete commands. Subclasses give the direction through getDirection(), and most
 * checks here only test its sign, so any negative value deletes to the left. doCommand tries math
 * deletion, then plain deletion, then the document's custom handler, and beeps if all three fail.
 */
public abstract class WmiAbstractDelete extends WmiCommand
{

    private final static String RESOURCE_LOCATION = "com.tallezo.mathdoc.controller.edit.resources.Edit";
    /**
     * Only the sign of these direction values is tested by most callers;
     * getMutableDeletionBoundary compares against them exactly.
     */
    protected static final int DIRECTION_RIGHT = 1;
    protected static final int DIRECTION_LEFT = -1;


    protected WmiAbstractDelete(String commandName)
    {
        super(commandName);
    }


    protected WmiAbstractDelete(String commandName, boolean keystrokeAction)
    {
        super(commandName, keystrokeAction);
    }


    // Tags registered as ones for which a deletion should remove only the model.
    static private final HashSet<WmiModelTag>SELECT_MODEL_ONLY_TAGS = new HashSet<WmiModelTag>();


    /**
     * Adds a WmiModelTag to the {@link #SELECT_MODEL_ONLY_TAGS} set.
     * 
     * @param tag
     */
    public static void registerSelectModelOnlyTag(WmiModelTag tag)
    {
        SELECT_MODEL_ONLY_TAGS.add(tag);
    }


    /**
     * Executes the delete command. Deletion is first attempted in math (either a math
     * selection or at a position in math). If that fails, pending updates are reverted and
     * the selection or the content at the position marker is deleted. Failing that, a custom
     * delete handler of the document, if any, is given the chance to delete at the position
     * marker. If nothing could be deleted, a beep is sounded.
     * 
     * @param e The event carrying the document view.
     * 
     * @throws WmiNoReadAccessException if a document is not readable.
     * @throws WmiNoWriteAccessException if a document is not writeable
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathDocumentView docView = getDocumentView(e);
        boolean success = false;
        // The same resource index labels the update in every successful path, so each kind of
        // delete leaves an undo step with the same name.
        String undo = this.getResource(UNDO_KEY);

        if (WmiMathDeleteUtil.isMathSelectionDelete(docView))
        {
            success = WmiMathDeleteUtil.deleteMathSelection(docView, undo);
        }

        if (!success && WmiMathDeleteUtil.isMathDelete(docView))
        {
            success = WmiMathDeleteUtil.deleteInMath(docView, undo, getDirection());
        }

        if (!success)
        {
            WmiMathDocumentModel doc = (WmiMathDocumentModel)docView.getModel();
            // Discards any pending updates left by the failed math attempts, so the plain
            // deletion's doc.update does not commit them as well.
            doc.revertPendingUpdates();
            success = delete(docView);
        }

        if (!success)
        {
            // need to check for a custom handler
            WmiMathDocumentModel doc = (WmiMathDocumentModel)docView.getModel();

            // see if there is a custom handler
            WmiCustomDeleteHandler handler = doc.getCustomDeleteHandler();
            if (handler != null)
            {
                // The handler runs under the document write lock. Unlocking in finally releases
                // the lock even when the handler throws.
                WmiModelLock.writeLock(doc, true);
                try
                {
                    success = handler.deleteAtMarkerPosition(docView, getDirection());
                    if (success)
                    {
                        // The update runs only on success, so a handler that deletes nothing
                        // leaves no undo step.
                        doc.update(getResource(UNDO_KEY));
                    }
                }
                catch (WmiNoReadAccessException noReadEx)
                {
                    WmiErrorLog.log(noReadEx);
                }
                catch (WmiNoWriteAccessException noWriteEx)
                {
                    WmiErrorLog.log(noWriteEx);
                }
                catch (WmiNoUpdateAccessException noUpdateEx)
                {
                    WmiErrorLog.log(noUpdateEx);
                }
                finally
                {
                    WmiModelLock.writeUnlock(doc);
                }
            }
        }

        if (!success)
        {
            // nothing could be deleted, so we just beep
            Toolkit.getDefaultToolkit().beep();
        }
    }


    /**
     * Subclass hook that decides, from a position and a size, whether the next item in the
     * deletion direction may be selected.
     */
    protected abstract boolean canSelectNext(int max, int size);


    // If there is a selection in the document, it is deleted (if deleteable). Otherwise, if
    // there is a position marker, the content at the marker is deleted according to the kind
    // of view the marker is in. At a boundary, the marker is moved and neighbouring paragraphs
    // may be conditionally merged according to the document hierarchy validator.
    public boolean delete(WmiMathDocumentView docView) throws WmiNoReadAccessException
    {
        // A selection takes precedence over the position marker. Returns false for a null view, or
        // when there is neither a selection nor a marker.
        boolean success = false;
        if (docView != null)
        {
            WmiSelection selection = docView.getSelection();
            if (selection != null)
            {
                success = deleteSelection(docView);
            }
            else
            {
                WmiPositionMarker marker = docView.getPositionMarker();
                if (marker != null)
                {
                    // There was no selection, but we have to choose something to delete. It depends
                    // what model view the cursor is sitting on.
                    success = deleteAtMarkerPosition(docView, true);
                }
            }
        }
        return success;
    }


    /**
     * Deletes a piece of content in the document view, at the current position marker in the
     * document. If the marker is not a caret, the model of its view is removed. If the caret is
     * in math, empty math is removed or a deletion at the math boundary is attempted. If the
     * caret is in text, a single character is deleted.
     * 
     * @param docView The view to mutate.
     * @param modifyPosition If <code>true</code>, deletion may continue at the new position
     * after moving across a boundary.
     * 
     * @return If the operation was successful, then <code>true</code>, else <code>false</code>. 
     * Note that the value <code>false</code> does 
     * not, of itself, indicate that an exception occurred. This can be the case, e.g. when the user 
     * attempts to delete the left-hand most portion of a document.
     */
    private boolean deleteAtMarkerPosition(WmiMathDocumentView docView, boolean modifyPosition)
    {
        // A top-level call passes modifyPosition true. Retries after a boundary move pass false,
        // so the caret crosses at most one boundary per command.
        boolean success = false;
        WmiPositionMarker marker = docView.getPositionMarker();
        if (marker != null)
        {
            WmiMathDocumentModel doc = (WmiMathDocumentModel)docView.getModel();
          
            // The lock is held across the whole operation, including the move command and any
            // retry at the new position.
            WmiModelLock.writeLock(doc, true);
            try
            {
                WmiView view = marker.getView();
                int offset = marker.getOffset();
                WmiModel model = view.getModel();
                // A marker that is not a caret removes its view's model as a whole, and its offset
                // is ignored.
                if (!(marker instanceof WmiCaret))
                {
                    success = this.deleteView(view);
                }
                else if(model instanceof WmiMathModel)
                {
                    // Empty math is removed through its MATH-tagged ancestor, so no empty wrapper
                    // is left behind. If there is no such ancestor or the removal fails, boundary
                    // deletion is tried instead.
                    if(WmiMathDeleteUtil.isEmptyMath(model))
                    {
                        WmiModel mathWrapper = WmiModelUtil.findAncestorOfTag(model, WmiModelTag.MATH);
                        if(mathWrapper != null)
                        {
                            success = this.removeEmptyModel(docView, mathWrapper);
                        }
                    }
                    if(!success)
                    {
                        success = this.deleteAtMathBoundary(docView, modifyPosition);
                    }
                }
                else if (view instanceof WmiTextView)
                {
                    // A caret in any other kind of view deletes nothing and returns false.
                    success = this.deleteInText((WmiTextView)view, offset, modifyPosition);
                }
                if(success)
                {
                    // The update runs only on success, so a no-op leaves no undo step. The access
                    // exceptions below are logged and reported as failure.
                    doc.update(getResource(UNDO_KEY));
                }
            }
            catch (WmiNoWriteAccessException modelEx)
            {
                WmiErrorLog.log(modelEx);
            }
            catch(WmiNoUpdateAccessException noUpdateEx)
            {
                WmiErrorLog.log(noUpdateEx);
            }
            catch(WmiNoReadAccessException noReadEx)
            {
            	WmiErrorLog.log(noReadEx);
            }
            finally
            {
                WmiModelLock.writeUnlock(doc);
            }
        }
        return success;
    }


    /**
     * Deletes the model content associated with the candidate view.
     * @param view The prospective view to delete.
     * 
     * @return <code>true</code> if the view has a model and a document view, else
     * <code>false</code>.
     */
    private boolean deleteView(WmiView view) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean success = false;
        WmiModel m = view.getModel();
        if(m != null)
        {
            WmiMathDocumentView docView = view.getDocumentView();
            if(docView != null)
            {
                success = this.removeEmptyModel(docView, m);
                success = true;
            }
        }
        return success;
    }


    /** 
     * Deletes a piece of content in the document view, at the current caret offset in the
     * document. In this variation only text terminology is accommodated.
     * 
     * @param textView The text view holding the caret.
     * @param offset The caret offset in the view, or a negative value for the end of the text.
     * @param modifyPosition If <code>true</code>, deletion may continue after a boundary move.
     * @return If the operation was successful, then <code>true</code>, else <code>false</code>. 
     * Note that the value <code>false</code> does 
     * not, of itself, indicate that an exception occurred. This can be the case, e.g. when the user 
     * attempts to delete the left-hand most portion of a document.
     */
    private boolean deleteInText(WmiTextView textView, int offset, boolean modifyPosition)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean success = false;
        WmiModel model = textView.getModel();
        WmiMathDocumentView docView = textView.getDocumentView();
        // Without a document view there is no document to check mutability against, and nowhere to
        // set the pending position.
        if(docView == null)
        {
            return false;
        }

        WmiMathDocumentModel doc = (WmiMathDocumentModel)docView.getModel();
        // Only text models the document reports as mutable are edited. Anything else returns false
        // without trying a boundary.
        if ((model instanceof WmiTextModel) && doc.isMutableModel(model))
        {
            WmiTextModel textModel = (WmiTextModel)model;
            // a negative offset means the end of the text
            if (offset < 0)
            {
                offset = textModel.getLength();
            }
            else
            {
                // The view's offset is relative to where the view starts in the model. For
                // example, a view starting at 10 with the caret at 3 gives model offset 13.
                offset += textView.getStartOffset();
            }
            // Backspace removes the character before the caret, so caret 13 removes index 12, and
            // caret 0 becomes -1 and is a boundary. Forward delete removes the character at the
            // caret and is at a boundary when the offset equals the length.
            if (this.getDirection() < 0)
            {
                offset--;
                success = offset >= 0;
            }
            else
            {
                success = offset < textModel.getLength();
            }
            if (success)
            {
                try
                {
                    textModel.deleteText(offset, 1);
                    // Text that has become empty is removed if possible. If removal is declined,
                    // the empty model is kept and the caret is put at its start.
                    if (textModel.getLength() == 0)
                    {
                        success = this.removeEmptyModel(docView, textModel);
                        if(!success)
                        {
                            success = true;
                            docView.setPendingPosition(new WmiModelPosition(textModel, 0));
                        }
                    }
                    else
                    {
                        // For backspace this is the decremented offset, where the removed
                        // character was; for forward delete the caret stays put.
                        docView.setPendingPosition(new WmiModelPosition(textModel, offset));
                    }
                }
                catch (WmiModelIndexOutOfBoundsException addingExc)
                {
                    WmiErrorLog.log(addingExc);
                    success = false;
                }
            }
            else
            {
                // There is no character in the deletion direction, so the neighbouring content is
                // handled instead.
                success = this.deleteAtTextBoundary(docView, textModel, modifyPosition);
            }
        }
        return success;
    }


    /**
     * Attempts to perform at deletion at the boundary of a text model. A boundary condition arises
     * when an attempt is made to remove a character off either end of a view (depending upon the
     * direction). It is the intention of this method to find a text model at a different location 
     * and perform a conditional merge with respect to that model. Whether a conditional merge 
     * operation is appropriate will be defined by an associated document hierarchy validator.
     * @param textModel The model that is relative to our starting point.
     * @param modifyPosition Whether deletion may continue at the new position.
     */
    private boolean deleteAtTextBoundary(WmiMathDocumentView docView, WmiTextModel textModel,
        boolean modifyPosition) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean success = false;
        // The marker is saved before the move, so it can be restored if nothing ends up deleted.
        WmiPositionMarker oldMarker = docView.getPositionMarker();
        WmiPositionedView oldView = oldMarker.getView();
        int oldOffset = oldMarker.getOffset();
        String commandName = (getDirection() < 0) ? "move.left" : "move.right";
        WmiCommand moveCommand = WmiCommand.getCommandInstance(commandName);
        ActionEvent event = new ActionEvent(docView, 0, commandName);
        // The caret is moved one step in the deletion direction. The marker afterwards identifies
        // the neighbouring model.
        moveCommand.doCommand(event);

        WmiPositionMarker marker = docView.getPositionMarker();
        if (marker != null)
        {
            WmiView newView = marker.getView();
            WmiModel newModel = newView.getModel();
            WmiModel newParagraph = WmiModelUtil.findAncestorOfClass(newModel,
                WmiParagraphModel.class);
            WmiModel oldParagraph = WmiModelUtil.findAncestorOfClass(textModel,
                WmiParagraphModel.class);

            // The caret crossed into another paragraph, so the two paragraphs may be merged.
            if ((newParagraph != null) && (oldParagraph != null) && (newParagraph != oldParagraph))
            {
                success = this.conditionalParagraphMerge(docView, (WmiCompositeModel)oldParagraph,
                    (WmiCompositeModel)newParagraph, newModel);
            }
            else if ((newParagraph == oldParagraph) && (newModel != textModel))
            {
                // Same paragraph but a different model: the emptied text model is dropped, then
                // one retry deletes at the new position.
                if (textModel.getLength() == 0)
                {
                    this.removeEmptyModel(docView, textModel);
                }
                if (modifyPosition)
                {
                    success = this.deleteAtMarkerPosition(docView, false);
                }
            }
        }
        // On failure the caret goes back to where it was, so a failed delete does not move it.
        if (!success && (oldView != null))
        {
            oldView.setPositionMarker(oldOffset);
        }
        return success;
    }


    /**
     * Attempts to perform at deletion at the boundary of math or math in text. A boundary condition arises
     * when an attempt is made to remove a character off either end of a view (depending upon the
     * direction). It is the intention of this method to find a model at a different location 
     * and perform a conditional merge with respect to that model. Whether a conditional merge 
     * operation is appropriate will be defined by an associated document hierarchy validator.
     * @param modifyPosition Whether deletion may continue at the new position.
     */
    private boolean deleteAtMathBoundary(WmiMathDocumentView docView, boolean modifyPosition)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean success = false;
        WmiPositionMarker oldMarker = docView.getPositionMarker();
        WmiPositionedView oldView = oldMarker.getView();
        int oldOffset = -1;
        oldOffset = oldMarker.getOffset();
        String commandName = (getDirection() < 0) ? "move.left" : "move.right";
        WmiCommand moveCommand = WmiCommand.getCommandInstance(commandName);
        ActionEvent event = new ActionEvent(docView, 0, commandName);
        moveCommand.doCommand(event);

        WmiPositionMarker marker = docView.getPositionMarker();
        
        WmiView newView = null;
        
        if (marker != null)
        {
            newView = marker.getView();
        }

        WmiModel newModel = null;
        
        if(newView != null)
        {
            newModel = newView.getModel();
        }
        
        if(newModel != null)
        {
            // MATH-tagged ancestor of the starting model. Nothing is done unless the caret has
            // left that math and this is the first attempt.
            WmiModel possibleMathML =  WmiModelUtil.findAncestorOfTag(oldView.getModel(), 
                WmiModelTag.MATH);
            WmiModel newMathML =  WmiModelUtil.findAncestorOfTag(newModel, 
                WmiModelTag.MATH);
            if((possibleMathML != null) && (newMathML != possibleMathML) && (modifyPosition))
            {
                WmiModel oldParagraph = WmiModelUtil.findAncestorOfClass(oldView.getModel(),
                        WmiParagraphModel.class);
                WmiModel newParagraph = WmiModelUtil.findAncestorOfClass(newModel,
                        WmiParagraphModel.class);

                // This is also true when neither model is in a paragraph. The deletion is then
                // retried once at the new position.
                if (newParagraph == oldParagraph)
                {
                    success = this.deleteAtMarkerPosition(docView, false);
                }
                else if ((newParagraph != null) && (oldParagraph != null)
                        && (newParagraph != oldParagraph))
                {
                    success = this.conditionalParagraphMerge(docView, (WmiCompositeModel)oldParagraph,
                        (WmiCompositeModel)newParagraph, newModel);
                }
            }
        }
        if (!success)
        {
            // If the move replaced the marker object, the old object is reinstated; otherwise the
            // old view is repositioned at the saved offset.
            if(oldMarker != marker)
            {
                docView.setPositionMarker(oldMarker);
            }
            else
            {
                oldView.setPositionMarker(oldOffset);
            }
        }
        return success;
    }

    /**
     * Connects the two composite models with respect to a document hierarchy validator, if deletion
     * permissions are granted in the relevant direction.
     * @param targetParagraph The paragraph where the deletion started.
     * @param sourceParagraph The paragraph the position marker moved to.
     * @param rootModel The model at the new position marker. It is not removed as an empty model
     * during the merge.
     */
    private boolean conditionalParagraphMerge(WmiMathDocumentView docView,
        WmiCompositeModel targetParagraph, WmiCompositeModel sourceParagraph, WmiModel rootModel)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean success = (targetParagraph != null) && (sourceParagraph != null);

        WmiMathDocumentModel doc = (targetParagraph != null) ? targetParagraph.getDocument() : null;
        WmiMathDocumentHierarchyValidator validator = (doc != null) ? doc
            .getModelHierarchyValidator() : null;

        // The validator must permit deletion after the starting paragraph's tag before any
        // climbing starts.
        success &= (validator != null) & (targetParagraph != null)
            && validator.hasPostDeletePermission(targetParagraph.getTag());

        // walk up until both models share a parent, checking each level permits the merge
        while (success && (targetParagraph.getParent() != sourceParagraph.getParent()))
        {
            // Both models climb one level at a time. At each level the pair must share a tag, have
            // delete permission and not be a deletion boundary. The loop ends once both have the
            // same parent.
            targetParagraph = targetParagraph.getParent();
            sourceParagraph = sourceParagraph.getParent();
            if ((targetParagraph == null) || (sourceParagraph == null))
            {
                success = false;
                break;
            }
            if (targetParagraph.getTag() != sourceParagraph.getTag())
            {
                success = false;
            }
            if (!validator.hasPostDeletePermission(targetParagraph.getTag()))
            {
                success = false;
            }
            if (targetParagraph.isDeletionBoundary())
            {
                success = false;
            }
        }
        if (success)
        {
            // At this point both models are siblings, possibly ancestors of the original
            // paragraphs.
            success = this.mergeParagraphs(docView, targetParagraph, sourceParagraph, rootModel,
                getDirection());
        }

        return success;
    }


    /**
     * Performs the merge of two paragraphs. Contents of the "source" are removed, then posted
     * to target.
     * @param targetParagraph The paragraph where the deletion started.
     * @param sourceParagraph The paragraph the position marker moved to.
     * @param rootModel A model that is not removed as an empty text model.
     * @param direction The direction of deletion, which decides which paragraph receives the content.
     */
    private boolean mergeParagraphs(WmiMathDocumentView docView, WmiCompositeModel targetParagraph,
            WmiCompositeModel sourceParagraph, WmiModel rootModel, int direction) throws WmiNoReadAccessException,
            WmiNoWriteAccessException
    {
        boolean success = false;
        // Empty text children of the starting paragraph are stripped first, except rootModel,
        // which holds the new marker. Iterating backward keeps the unvisited indices valid as
        // children are removed.
        int childCount = targetParagraph.getChildCount();
        for (int i = childCount - 1; i >= 0; i--)
        {
            WmiModel test = targetParagraph.getChild(i);
            if ((test != rootModel) && (test instanceof WmiTextModel)
                && (((WmiTextModel)test).getLength() == 0))
            {
                try
                {
                    targetParagraph.removeChild(i);
                }
                catch (WmiModelIndexOutOfBoundsException err)
                {
                    WmiErrorLog.log(err);
                }
            }
        }
        WmiCompositeModel sourceModel = null;
        WmiCompositeModel targetModel = null;
        // The direction picks the receiver. Backspace appends the starting paragraph to the
        // previous one, and forward delete pulls the following paragraph into the starting one.
        // Content is always appended at the target's end.
        if (direction < 0)
        {
            targetModel = sourceParagraph;
            sourceModel = targetParagraph;
        }
        else
        {
            targetModel = targetParagraph;
            sourceModel = sourceParagraph;
        }
        childCount = sourceModel.getChildCount();
        // The children are copied before they are removed, so they can be re-added to the target.
        WmiModel[] cache = new WmiModel[childCount];
        for (int i = 0; i < childCount; i++)
        {
            cache[i] = sourceModel.getChild(i);
        }
        int offset = targetModel.getChildCount();
        // The target's last child and the source's first child are captured before the move;
        // afterwards they are adjacent.
        WmiModel oldTextModel = (offset > 0) ? targetModel.getChild(offset - 1) : null;
        WmiModel newTextModel = (childCount > 0) ? sourceModel.getChild(0) : null;
        try
        {
            sourceModel.removeChildren(0, childCount);
            targetModel.addChildren(cache, offset);

            WmiCompositeModel parent = sourceModel.getParent();
            // The source container is empty by now and is removed from its parent.
            parent.removeChild(sourceModel);
            // If the newly adjacent models share a tag and the validator permits it, they are
            // merged as well. Composites recurse with DIRECTION_RIGHT so the earlier model
            // receives the content; text goes to mergeText.
            if ((oldTextModel != null) && (newTextModel != null)
                && (oldTextModel.getTag() == newTextModel.getTag()))
            {
                WmiMathDocumentModel doc = oldTextModel.getDocument();
                WmiMathDocumentHierarchyValidator validator = (doc != null) ? doc
                    .getModelHierarchyValidator() : null;
                if (validator.hasPostDeletePermission(oldTextModel.getTag()))
                {
                    if (oldTextModel instanceof WmiCompositeModel)
                    {
                        this.mergeParagraphs(docView, (WmiCompositeModel)oldTextModel,
                            (WmiCompositeModel)newTextModel, rootModel, DIRECTION_RIGHT);
                    }
                    else if (oldTextModel instanceof WmiTextModel)
                    {
                        this.mergeText(docView, (WmiTextModel)oldTextModel,
                            (WmiTextModel)newTextModel);
                    }
                }
            }
            // Success is reported once the move is done, whatever the nested merge did.
            success = true;
        }
        catch (WmiModelIndexOutOfBoundsException err)
        {
            WmiErrorLog.log(err);
        }
        return success;
    }


    /**
     * Appends the contents of the source text model to the target and then removes the source text
     * model.
     */
    private void mergeText(WmiMathDocumentView docView, WmiTextModel targetModel,
        WmiTextModel sourceModel) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiFontAttributeSet oldAtt = (WmiFontAttributeSet)targetModel.getAttributes();
        WmiFontAttributeSet newAtt = (WmiFontAttributeSet)sourceModel.getAttributes();
        // Text is joined only when the font attributes are equal, so no formatting is lost.
        if (oldAtt.equals(newAtt))
        {
            WmiCompositeModel parent = targetModel.getParent();
            // The source must be a sibling under the target's parent; otherwise nothing is merged.
            int offset = parent.indexOf(sourceModel);
            if (offset >= 0)
            {
                int caretPos = targetModel.getLength();
                // The caret goes at the join point. For example, "ab" followed by "cd" gives
                // "abcd" with the caret at 2.
                docView.setPendingPosition(new WmiModelPosition(targetModel, caretPos));
                try
                {
                    targetModel.appendText(sourceModel.getText());
                    parent.removeChild(offset);
                }
                catch (WmiModelIndexOutOfBoundsException err)
                {
                    WmiErrorLog.log(err);
                }
            }
        }
    }


    /**
     * Removes the designated model from the document, with the caveat that if it is the last model
     * in a composite model, it is replaced by an empty text model to support a future caret in.
     * @param model The empty model to replace.
     */
    private boolean removeEmptyModel(WmiMathDocumentView docView, WmiModel model) throws WmiNoReadAccessException,
            WmiNoWriteAccessException
    {
        boolean success = false;
        WmiCompositeModel parent = model.getParent();
        if (parent != null)
        {
            int childCount = parent.getChildCount();
            // in the special case that we are the last model, we don't want
            // to remove it, so that we have something at the insertion point
            if ((childCount == 1) && (model.getTag() != WmiModelTag.TEXT) && !(model instanceof WmiMathModel))
            {
                WmiMathDocumentModel doc = model.getDocument();
                WmiMathDocumentHierarchyValidator validator = doc.getModelHierarchyValidator();
                if (validator.isValid(parent.getTag(), WmiModelTag.TEXT))
                {
                    try
                    {
                        WmiAttributeSet attr = parent.getAttributesForRead();
                        WmiTextModel newEntry = new WmiTextModel(doc);
                        newEntry.addAttributes(attr);
                        parent.replaceChild(newEntry, 0);
                        docView.setPendingPosition(new WmiModelPosition(newEntry, 0));
                        success = true;
                    }
                    catch (WmiModelIndexOutOfBoundsException addExc)
                    {
                        WmiErrorLog.log(addExc);
                    }
                }
            }
            // With several children the model is removed and the caret goes to a neighbour.
            // Removing index 2 puts it in child 1 at offset -1. Removing index 0 puts it in the
            // new child 0 at offset 0.
            if (childCount > 1)
            {
                try
                {
                    // system requires at least one child
                    int oldIndex = parent.indexOf(model);
                    int offset = -1;
                    if (oldIndex > 0)
                    {
                        oldIndex--;
                    }
                    else
                    {
                        offset = 0;
                    }
                    parent.removeChild(model);
                    success = true;
                    if (docView != null)
                    {
                        WmiModelPosition newPos = new WmiModelPosition(parent.getChild(oldIndex),
                            offset);
                        docView.setPendingPosition(newPos);
                    }
                }
                catch (WmiModelIndexOutOfBoundsException addExc)
                {
                    WmiErrorLog.log(addExc);
                }
            }
        }
        return success;
    }


    /**
     * Performs a selection deletion on the document view if there is a selection, first
     * through the document's custom delete handler, if any.
     * 
     * @param docView The document view to operate upon.
     */
    private boolean deleteSelection(WmiMathDocumentView docView) throws WmiNoReadAccessException
    {
        boolean success = false;
        WmiSelection selection = docView.getSelection();
        if (selection != null)
        {
            WmiMathDocumentModel doc = (WmiMathDocumentModel)docView.getModel();
            WmiCustomDeleteHandler handler = doc.getCustomDeleteHandler();
            // The document's custom handler gets the first chance. The built-in deletion runs if
            // the handler returns false or throws a write-access exception.
            if (handler != null)
            {
                try
                {
                    success = handler.deleteSelection(docView);
                }
                catch (WmiNoWriteAccessException err)
                {
                    WmiErrorLog.log(err);
                }
            }
            // The built-in deletion runs only when both ends of the selection pass the mutability
            // test.
            if (!success && isDeleteableSelection(selection, false))
            {
                selection.deleteSelection();
                success = true;
            }
        }
        return success;
    }


    /*
     * (non-Javadoc)
     * 
     * This function computes if the command is currently enabled
     * 
     * @see com.tallezo.mathdoc.controller.WmiCommand#isEnabled(com.tallezo.mathdoc.view.WmiView)
     */
    public boolean isEnabled(WmiView view)
    {
        // The command is always enabled. When nothing can be deleted, doCommand beeps instead.
        return true;
    }


    /**
     * Returns this direction of operation for a deletion. Direction
     * is used to determine if a deletion is to the left or to the right
     * of the cursor and/or selection. Derived types should overload this
     * simple method to indicate the direction.
     * 
     * @return the direction of deletion
     */
    protected abstract int getDirection();


    /*
     * (non-Javadoc)
     * 
     * Return the location of the resources for this command
     * 
     * @see com.tallezo.mathdoc.controller.WmiCommand#getResourcePath()
     */
    protected String getResourcePath()
    {
        return RESOURCE_LOCATION;
    }
    
    /**
     * Determines whether a given selection is permitted to be deleted. Each end of the selection
     * must be in a mutable model, or else at a deletion boundary whose parent is mutable.
     * 
     * @param selection The selection to test.
     * @param strictReadOnly Not used by this test.
     * @return  If the input selection is prepared for deletion, then <code>true</code>,
     * else <code>false</code>.
     */
    public static boolean isDeleteableSelection(WmiSelection selection, boolean strictReadOnly) throws WmiNoReadAccessException
    {
        boolean isDeletable = true;
        WmiMathDocumentView docView = selection.getSourceDocument();
        WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
        WmiModel[] models = new WmiModel[2];
        int[] offsets = new int[2];
        selection.getModelInterval(models, offsets);
        // An interval with a missing end is treated as deletable.
        if ((models[0] != null) && (models[1] != null))
        {
            isDeletable = false;
            WmiModel startModel = models[0];
            WmiModel endModel = models[1];
            int startOffset = offsets[0];
            int endOffset = offsets[1];
            boolean isStartMutable = docModel.isMutableModel(startModel);
            // An immutable start is still deletable when it sits at the left edge of a deletion
            // boundary whose parent is mutable; the end is tested the same way to the right.
            if (!isStartMutable)
            {
                WmiModel model = getMutableDeletionBoundary(startModel, startOffset, DIRECTION_LEFT);
                if (model != null)
                {
                    WmiModel parent = model.getParent();
                    isStartMutable = docModel.isMutableModel(parent);
                }
            }
            boolean isEndMutable = docModel.isMutableModel(endModel);
            if (!isEndMutable)
            {
                WmiModel model = getMutableDeletionBoundary(endModel, endOffset, DIRECTION_RIGHT);
                if (model != null)
                {
                    WmiModel parent = model.getParent();
                    isEndMutable = docModel.isMutableModel(parent);
                }
            }
            isDeletable = isStartMutable && isEndMutable;
        }
        return isDeletable;
    }


    /*
     * Locates a mutable deletion boundary from a reference mutable model and an offset.
     */
    private static WmiModel getMutableDeletionBoundary(WmiModel reference, int offset, int direction) throws WmiNoReadAccessException
    {
        WmiModel boundary = reference;
        WmiMathDocumentModel docModel = reference.getDocument();
        // Going left, only a selection that starts at offset 0 can attach to a boundary.
        if ((direction == DIRECTION_LEFT) && (offset != 0))
        {
            // not attached to mutable model
            boundary = null;
            return boundary;
        }
        // Going right, a text model qualifies only at or past its length. Any other model with a
        // non-negative offset does not qualify.
        if ((direction == DIRECTION_RIGHT) && (offset >= 0))
        {
            if (reference instanceof WmiTextModel)
            {
                if (offset < ((WmiTextModel)reference).getLength())
                {
                    // not attached to mutable model
                    boundary = null;
                    return boundary;
                }
            }
            else
            {
                // not attached to mutable model
                boundary = null;
                return boundary;
            }
        }
        // The search climbs until it reaches a mutable ancestor. At a level where the model is not
        // at the edge in the given direction, an immutable parent makes the search fail.
        while (!docModel.isMutableModel(boundary))
        {
            WmiCompositeModel parent = boundary.getParent();
            int index = parent.indexOf(boundary);
            if ((direction == DIRECTION_LEFT) && (index > 0))
            {
                if (!docModel.isMutableModel(parent))
                {
                    boundary = null;
                    break;
                }
            }
            if ((direction == DIRECTION_RIGHT) && (index >= 0)
                && (index < (parent.getChildCount() - 1)))
            {
                if (!docModel.isMutableModel(parent))
                {
                    boundary = null;
                    break;
                }
            }
            boundary = parent;
            // A deletion boundary ends the climb and is returned even if it is itself immutable.
            if (boundary.isDeletionBoundary())
            {
                // stop at a deletion boundary
                break;
            }
        }
        return boundary;
    }
}
