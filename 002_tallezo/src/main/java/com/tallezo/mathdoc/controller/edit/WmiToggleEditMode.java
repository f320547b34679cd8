package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.insert.WmiInsert2DMathCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiDefaultPositionUpdateHandler;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionUpdateHandler;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.event.ActionEvent;

/**
 * Command that toggles the caret between text mode and 2D math mode.
 */
public class WmiToggleEditMode
    extends WmiCommand
{

    private static final String RESOURCE_LOCATION = "com.tallezo.mathdoc.controller.edit.resources.Edit";


    /**
     * Instantiate a new WmiToggleEditMode object.
     */
    public WmiToggleEditMode()
    {
        super("edit.mode.toggle");
    }

    /**
     * Instantiate a new WmiToggleEditMode object.
     * 
     * @param commandName -- Name of the WmiToggleEditMode command
     */
    public WmiToggleEditMode(String commandName)
    {
        super(commandName);
    }

    /**
     * Instantiate a new WmiToggleEditMode object.
     * 
     * @param commandName -- name of this command
     * @param allowMultipleSelect -- flag passed on to the WmiCommand constructor
     */
    public WmiToggleEditMode(String commandName, boolean allowMultipleSelect)
    {
        super(commandName, allowMultipleSelect);
    }

    /**
     * Returns the .properties file containing the UI text strings
     */
    protected String getResourcePath()
    {
        return RESOURCE_LOCATION;
    }


    /**
     * Determines if the Toggle Edit Mode Command is enabled in the passed context.
     * 
     * @param ctx -- the context in which the Toggle Edit Mode Command will be executed.
     * @return true if this command is enabled, false if it is disabled.
     */
    public boolean isEnabled(WmiView ctx)
    {
        boolean enabledNow = false;
        WmiModel model = null;

        if (ctx != null) {
            WmiMathDocumentView docView = ctx.getDocumentView();
            WmiPositionMarker marker = docView.getPositionMarker();

            boolean isInContainer = false;
            if (marker != null) {
                WmiView viewAtMarker = marker.getView();
                if (viewAtMarker != null) {
                    // check if this is the main document view or a nested container
                    WmiScrollableContainerView container = WmiViewUtil.findEnclosingContainer(viewAtMarker);
                    // A container that is itself the document view counts as top level.
                    if (container != null && !container.isDocumentView()) {
                        isInContainer = true;
                    } else {
                        model = viewAtMarker.getModel();
                    }
                }
            }

            // Enabled only when the caret is in the top-level document rather than a nested
            // container, sits on a math or text model, and nothing is selected. The model stays
            // null inside a nested container or without a marker view, so the instanceof checks
            // then fail.
            enabledNow = (!isInContainer && (model instanceof WmiMathModel || model instanceof WmiTextModel) && docView.getSelection() == null);
        }

        return enabledNow;
    }

    /**
     * Executes the WmiToggleEditMode command. This implementation does nothing.
     * 
     * @param evt -- passed in OPTIONAL ActionEVent
     * @exception WmiNoReadAccessException If there was an error that prevented data to be read from the model
     * @exception WmiNoWriteAccessException If there was an error updating the model
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    }


    /**
     * Finds the WmiModel marked by the caret
     */
    protected WmiModel fetchModel(ActionEvent evt )
    {
        // Returns null when there is no document view, no position marker, or the marker has no
        // view.
        WmiMathDocumentView docView = getDocumentView(evt);
        WmiModel model = null;
        WmiPositionMarker marker = null;
        WmiView view = null;

        if (docView != null) {
            marker = docView.getPositionMarker();
            if (marker != null) {
                view = marker.getView();
                if( view != null ) {
                    model = view.getModel();
                }
            }
        }

        return model;
    }


    /**
     * Inserts 2D math at the caret position
     * 
     * @param model -- the WmiModel that should be turned into a 2D math
     * @param doc -- the WmiMathDocumentModel model that wraps the model
     * @param docView -- the WmiMathDocumentView that represents the document
     * @return the leaf of the mathml model that represents the model in math mode. If this method succeeds the position marker will be put into the
     *         mathml model replacing the passed model, otherwise the return value will be null.
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    protected WmiModel toggleIntoMathMode(WmiModel model, WmiMathDocumentModel doc, WmiMathDocumentView docView ) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoUpdateAccessException, WmiNoWriteAccessException
    {
        WmiPositionMarker marker = docView.getPositionMarker();
        WmiModelPosition mpos = marker.getModelPosition();
        // The caret offset inside the model is where the 2D math is inserted.
        int offset = mpos.getOffset();

        WmiMathWrapperModel wrapperInserted = WmiInsert2DMathCommand.insert2DMath( model, offset, doc );

        // wrapperInserted is not a leaf, so re-retrieve the leaf and plug it in.
        WmiModel leafModel = null;
        // If insertion yields null or an empty wrapper, leafModel stays null, the caret is not
        // moved, and null is returned.
        if(wrapperInserted!=null && wrapperInserted.getChildCount()>0){
            // The wrapper's first child is taken as the row, and the leaf is that row's first
            // child.
            WmiMathModel newRow = (WmiMathModel)wrapperInserted.getChild(0);
            if(newRow!=null && newRow instanceof WmiCompositeModel){
                leafModel = ((WmiCompositeModel)newRow).getChild(0);
            }
        }

        // The insertion is committed before the caret is placed on the new leaf.
        doc.update(getResource(UNDO_KEY));
        updateCaretPosition(leafModel, marker);

        return leafModel;
    }
    
    
    /**
     * Takes the current position marker view and toggles it back into text mode.
     *
     * @throws WmiNoWriteAccessException
     */
    protected WmiModel toggleBackToTextMode(WmiModel model, WmiMathDocumentModel doc, WmiMathDocumentView docView) throws WmiNoReadAccessException, WmiNoUpdateAccessException, WmiNoWriteAccessException
    {
        WmiModel targetModel = null;
        // The nearest MATH-tagged ancestor. Without one, nothing changes and null is returned.
        WmiMathWrapperModel wrapper = (WmiMathWrapperModel) WmiModelUtil.findAncestorOfTag( model, WmiModelTag.MATH );
        try {
            // Empty math is removed from the tree. Non-empty math stays, and only the caret moves
            // out of it.
            if (wrapper != null && wrapper.isEmptyMath()) {
                // determine where we should put the caret
                WmiPositionMarker marker = docView.getPositionMarker();
                WmiCompositeModel wrapperParent = wrapper.getParent();
                int wrapperIndex = wrapperParent.indexOf( wrapper );

                int parentLength = wrapperParent.getChildCount();
                int beforeIndex = wrapperIndex - 1;
                int afterIndex = wrapperIndex + 1;
                boolean removePerformed = false;

                // if the modelRoot has children on either side of the removed model, we'll need to glue the
                // WmiTextModel children together
                // we are doing the glue before we delete because it will automatically and simultaneously preserve the
                // caret position
                if (beforeIndex >= 0 && afterIndex < parentLength) {
                    WmiModel beforeModel = wrapperParent.getChild( beforeIndex );
                    WmiModel afterModel = wrapperParent.getChild( afterIndex );
                    if (beforeModel instanceof WmiTextModel && afterModel instanceof WmiTextModel) {
                        // This also requires both texts to have equal attributes. If they differ
                        // it returns false, and the wrapper is removed alone below.
                        removePerformed = textRemovalWithJoin(targetModel, wrapper, wrapperParent, doc, beforeModel, afterModel, docView);
                        if (removePerformed) {
                            targetModel = wrapperParent.getChild( beforeIndex );
                        }
                    }
                }

                if (!removePerformed) {

                    // not performing a textRemovalWithJoin, so determine where we should put the caret
                    int newCaretIndex = wrapperParent.indexOf( wrapper );
                    targetModel = wrapperParent.getChild( newCaretIndex );

                    // check if this wrapper is an only child - add a model so we sure to always have valid
                    // content in the container
                    if (wrapperParent.getChildCount() < 2) {
                        addEmptyTextModel( wrapperParent, docView, true );
                    } else {
                        // if this is the last wrapper, move the caret to the left
                        if (wrapperIndex == parentLength - 1) {
                            WmiTextModel destModel = null;
                            int destOffset = 0;
                            
                            // move the caret to the end of the left sibling.
                            WmiModel leftSibling = wrapperParent.getChild( wrapperIndex - 1 );

                            if (leftSibling instanceof WmiTextModel) {
                                destModel = (WmiTextModel)leftSibling;
                                destOffset = destModel.getLength();
                                // For a text left sibling, the caret goes to its end both
                                // immediately and through the pending handler below.
                                updateCaretPosition(destModel, marker, destOffset);
                            } else {
                                // A non-text left sibling gets an empty text model appended after
                                // the wrapper. That model becomes the last child once the wrapper
                                // is removed, with the caret at offset 0.
                                destModel = addEmptyTextModel(wrapperParent, docView, false);
                            }
                            if (destModel != null) {
                                positionCaret(docView, destModel, destOffset);
                            }

                        } else {                            
                            // Inserting at wrapperIndex pushes the wrapper one place right. After
                            // removal, the filler occupies the wrapper's former slot.
                            addEmptyTextModel(wrapperParent, wrapperIndex, docView, true);
                         }
                    }

                    // finally remove the wrapper
                    wrapperParent.removeChild( wrapper );
                    doc.update(getResource(UNDO_KEY));
                }
            } else if (wrapper != null) {
                // The document is updated only when advanceToNextModel added a model or queued a
                // caret handler.
                if( advanceToNextModel( wrapper, docView )) {

                	doc.update(getResource(UNDO_KEY));
                }
            }
        } catch( WmiModelIndexOutOfBoundsException miob ) {

            // Index errors are logged and not rethrown. The caller still receives targetModel,
            // which may be null.
            WmiErrorLog.log(miob);
        }
        return targetModel;
    }

    /**
     * Removes the 2D math epsilon, merging the before and after text segments.
     * 
     * @param wrapper The 2D math epsilon being removed
     * @param wrapperParent The enclosing math composite
     * @return <CODE>true</CODE> if the removal can occur, <CODE>false </CODE> if it can't
     * @throws WmiModelIndexOutOfBoundsException If a model index is wrong
     * @throws WmiNoReadAccessException If there is a problem reading the model to match the model position
     * @throws WmiNoUpdateAccessException If the document is locked
     * @throws WmiNoWriteAccessException If there is a problem writing the model
     */
    protected boolean textRemovalWithJoin(WmiModel targetModel, WmiMathWrapperModel wrapper, WmiCompositeModel wrapperParent, WmiMathDocumentModel doc,
            WmiModel beforeModel, WmiModel afterModel, WmiMathDocumentView docView)
            throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoUpdateAccessException, WmiNoWriteAccessException
    {
        boolean removePerformed = false;
        WmiPositionMarker marker = docView.getPositionMarker();

        WmiAttributeSet befAtts = beforeModel.getAttributes();
        // Text is joined only when the attributes are equal. Otherwise nothing changes and false
        // is returned.
        if (befAtts.equals(afterModel.getAttributes())) {
            // the text models have the same attributes, so combined them for
            // efficiency
            WmiTextModel replacement = new WmiTextModel(doc, ((WmiTextModel) beforeModel).getText(), (WmiFontAttributeSet) befAtts);
            replacement.appendText(((WmiTextModel) afterModel).getText());

            // replace the before text, the wrapper and the after text with the joined text
            int replaceIndex = wrapperParent.indexOf(wrapper);
            // The caret lands at the junction. For example, "ab", math, "cd" becomes "abcd" with
            // the caret at 2.
            int caretTargetIndex = ((WmiTextModel) beforeModel).getLength();
            WmiModel[] replacements = { replacement };
            // Replaces three children starting at the left neighbour: the before-text, the wrapper
            // and the after-text. The caller guarantees that both neighbours exist.
            wrapperParent.replaceChildren(replacements, replaceIndex - 1, 3);
            doc.update(getResource(UNDO_KEY));
            updateCaretPosition(replacement, marker, caretTargetIndex);
            removePerformed = true;
            targetModel = replacement;
        }

        return removePerformed;
    }

    /**
     * Attempts to move the position marker to a text model next to the wrapper. If there is no such text model, a new empty text model
     * is added.
     * 
     * @param model The wrapper model
     * @param docView The document view, which contains the position marker
     * @return <CODE>true</CODE> if the document needs an update, <CODE>false</CODE> otherwise
     * @throws WmiModelIndexOutOfBoundsException If a model index is wrong
     * @throws WmiNoReadAccessException If there is a problem reading the model to match the model position
     * @throws WmiNoWriteAccessException If there is a problem writing the model
     */
    protected boolean advanceToNextModel(WmiModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        boolean needsUpdate = false;

        if (model != null) {
            WmiCompositeModel parent = model.getParent();
            if (parent != null) {
                int wrapperIndex = parent.indexOf(model);
                int parentLength = parent.getChildCount();
                WmiTextModel textModel = null;
                WmiPositionMarker marker = docView.getPositionMarker();

                // At the leftmost position of the math the caret leaves to the left, and otherwise
                // to the right.
                if (WmiModelUtil.isLeftmostPosition(marker.getModelPosition())) {
                    // look back in the parent, to see if there is a text model
                    if (wrapperIndex > 0) {
                        WmiModel leftSibling = parent.getChild(wrapperIndex - 1);
                        if (leftSibling instanceof WmiTextModel) {
                            textModel = (WmiTextModel) leftSibling;
                        }
                    }

                    // no text model to the left, so add a new model
                    if (textModel == null) {
                        // Inserting at wrapperIndex places the filler just before the wrapper.
                        textModel = addEmptyTextModel(parent, wrapperIndex, docView, false);
                    }
                    
                    // This is the end of the left text, or 0 for a new filler.
                    int newOffset = textModel.getLength();
                    positionCaret(docView, textModel, newOffset);
                    needsUpdate = true;

                } else {
                    int targetIndex = wrapperIndex + 1;
                    if (targetIndex < parentLength) {
                        WmiModel nextModel = parent.getChild(targetIndex);
                        if (nextModel instanceof WmiTextModel) {
                            // An existing right-hand text gets the caret at offset 0. The tree is
                            // unchanged, so no update is requested.
                            updateCaretPosition(nextModel, marker);
                        } else {
                            addEmptyTextModel(parent, targetIndex, docView, true);
                            needsUpdate = true;
                        }
                    } else {
                        // The wrapper is the last child, so an empty text model is appended after
                        // it.
                        addEmptyTextModel(parent, docView, true);
                        needsUpdate = true;
                    }
                }
            }
        }

        return needsUpdate;
    }

    /**
     * Moves the caret position to the specified model. This method will automatically drop the caret to a position at the beginning of the model.
     * 
     * @param leafModel -- the WmiModel leaf that will contain the caret position
     * @param marker- the WmiPositionMarker
     * @throws WmiNoReadAccessException
     */
    protected void updateCaretPosition(WmiModel leafModel, WmiPositionMarker marker) throws WmiNoReadAccessException
    {
        updateCaretPosition(leafModel, marker, 0);
    }

    /**
     * Moves the caret position to the specified model.
     * 
     * @param leafModel -- the WmiModel leaf that will contain the caret position
     * @param offset -- the offset in the model
     * @param marker- the WmiPositionMarker
     * @throws WmiNoReadAccessException
     */
    protected void updateCaretPosition(WmiModel leafModel, WmiPositionMarker marker, int offset) throws WmiNoReadAccessException
    {

        // This is a no-op when the marker, its view or the leaf is null.
        WmiView view = marker != null ? marker.getView() : null;
        if (view != null && marker != null && leafModel != null) {

            // set position
            marker.updateMarkerPosition(leafModel, offset);

            // make sure the caret propagates to the appropriate document
            // view--with nesting this is important
            WmiMathDocumentView docView = view.getDocumentView();
            if (docView != null) {
                marker = docView.getPositionMarker();
                if (marker != null) {
                    marker.show();
                }
            }
        }
    }


    /**
     * Appends a new, empty WmiTextModel leaf to the passed parent model. Its attributes are derived from the attributes of the parent.
     * 
     * @param parent -- the WmiCompositeModel that is the parent of the new model
     * @param docView -- the WmiMathDocumentView that represents the document
     * @param shouldPositionCaret -- whether the caret should be placed in the new model
     * @return the newly inserted WmiTextModel
     * @throws WmiNoReadAccessException
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoWriteAccessException
     */
    protected WmiTextModel addEmptyTextModel(WmiCompositeModel parent, WmiMathDocumentView docView, boolean shouldPositionCaret)
    throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // An index of -1 selects appending in the overload.
        return addEmptyTextModel(parent,  -1,  docView,  shouldPositionCaret);

    }

    /**
     * Inserts a new, empty WmiTextModel leaf into the passed parent model at the given index, or appends it if the index is negative.
     * Its attributes are derived from the attributes of the parent.
     *
     * @param parent -- the WmiCompositeModel that is the parent of the new model
     * @param index -- index of the text model
     * @param docView -- the WmiMathDocumentView that represents the document
     * @param shouldPositionCaret -- whether the caret should be placed in the new model
     * @return the newly inserted WmiTextModel
     * @throws WmiNoReadAccessException
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoWriteAccessException
     */
    protected WmiTextModel addEmptyTextModel(WmiCompositeModel parent, int index, WmiMathDocumentView docView, boolean shouldPositionCaret)
    throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        WmiTextModel filler = createTextFillModel(parent);
        // A negative index appends. Otherwise the filler is inserted at that index, shifting the
        // existing child there to the right.
        if(index < 0 ){
            parent.appendChild(filler); 
        } else {
            parent.addChild(filler, index);
        }
        
        if (shouldPositionCaret) {
            // The caret is placed at the start of the empty filler through a pending handler, not
            // immediately.
            positionCaret(docView, filler, 0);
        }
        return filler;
    }


    /**
     * Creates an empty WmiTextModel for the parent, using an attribute set derived from the parent's attributes.
     * 
     * @param parent -- the WmiCompositeModel that is the parent of the new model
     */
    protected WmiTextModel createTextFillModel(WmiCompositeModel parent) throws WmiNoReadAccessException
    {
        WmiTextModel filler;
        WmiFontAttributeSet attrs = new WmiFontAttributeSet();
        // The parent's attributes are copied into a new font attribute set, so the empty filler
        // carries the parent's formatting.
        attrs.addAttributes(parent.getAttributes());
        filler = new WmiTextModel(parent.getDocument(), "", attrs);
        return filler;
    }


    /**
     * Creates and registers a WmiDefaultPositionUpdateHandler to update the caret position
     * 
     * @param docView
     * @param model
     * @param offset
     */
    protected void positionCaret(WmiMathDocumentView docView, WmiModel model, int offset)
    {
        WmiModelPosition mdlPos = new WmiModelPosition(model, offset);
        WmiPositionUpdateHandler posHdlr= new WmiDefaultPositionUpdateHandler(docView, mdlPos);
        // The caret is not moved here. The handler is registered on the view as pending, to be
        // applied later.
        docView.setPendingPositionUpdateHandler(posHdlr);
    }
}
