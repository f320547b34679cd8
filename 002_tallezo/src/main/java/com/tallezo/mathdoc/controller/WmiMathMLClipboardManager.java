package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.controller.edit.WmiMathDeleteUtil;
import com.tallezo.mathdoc.controller.edit.WmiMathMLTransfer;
import com.tallezo.mathdoc.controller.insert.MathInsertUtil;
import com.tallezo.mathdoc.controller.insert.WmiInsertGenericMathCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentHierarchyValidator;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTransferModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiBoundsMarker;
import com.tallezo.mathdoc.view.WmiMathMLDocumentView;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.StringReader;

/**
 * This class provides the MathML-specific clipboard management methods:
 * creating MathML transferables and pasting MathML information into
 * this document.
 */
public class WmiMathMLClipboardManager extends WmiClipboardManager
{

    /**
     * Name of the edit resource bundle.
     */
    public static final String RESOURCES = "com.tallezo.mathdoc.controller.edit.resources.Edit";
    
    
    /**
     * Constructs a WmiMathMLClipboardManager for the given
     * WmiMathMLDocumentView.
     * 
     * @param docView
     *            This view represents the document that the clipboard
     *            manager operates on.
     */
    public WmiMathMLClipboardManager(WmiMathMLDocumentView docView)
    {
        super(docView);
    }
    
    
    /**
     * Constructs a WmiMathMLClipboardManager for the given
     * WmiMathMLEditorDocumentView.
     */
    public WmiMathMLClipboardManager(WmiMathMLEditorDocumentView docView)
    {
        super(docView);
    }


    /**
     * Creates a Transferable from either the current selection or the
     * insertion point.
     * 
     * @param selection The currently-selected objects.  If nothing is
     * selected, then this parameter should be null;
     * 
     * @param marker The current insertion point.  If the selection parameter
     * is null, a transferable is only created if this is a WmiBoundsMarker.
     * It can also be null, which is acceptable as long as the selection
     * parameter is valid.
     * 
     * @param copySemantics Set to <CODE>true</CODE> if this method is
     * to return what is required for a copy operation, set to
     * <CODE>false</CODE> if not.
     */
    @Override
    protected Transferable createTransferable(WmiSelection selection,
        WmiPositionMarker marker,
        boolean copySemantics
        )
    {
        Transferable transfer = null;

        // A selection always wins over the insertion point. With no selection, only a bounds
        // marker yields a transferable; a plain caret or a null marker returns null, so there is
        // nothing to copy.
        if (selection != null) {
            transfer = WmiMathMLTransfer.createTransferable(selection);
        } else if (marker instanceof WmiBoundsMarker) {
            transfer = WmiMathMLTransfer.createTransferable((WmiBoundsMarker)marker);
        }
        return transfer;
    }


    /**
     * This method checks the pasted text. If it contains a MathML
     * <CODE>math</CODE> element, then that element is pasted into the
     * document. Otherwise, nothing is pasted.
     * 
     * The datatype from the clipboard will be a String object, which is
     * searched for the MathML start and end tags.
     */
    @Override
    public boolean paste(Transferable t)
    {
        boolean success = false;

        if (docView != null) {
            WmiMathMLDocumentView mathmlDocView = (WmiMathMLDocumentView)docView;

            if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                try {
                    String value = (String)t.getTransferData(DataFlavor.stringFlavor);
                    // Only the first "<math" and the first "</math>" are found. The end tag must
                    // come after the start tag; otherwise nothing is pasted and false is returned.
                    int startIndex = value.indexOf("<math");
                    int endIndex = value.indexOf("</math>");

                    if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
                        success = pasteMathML(mathmlDocView, t);
                    }
                } catch (UnsupportedFlavorException e) {
                    WmiErrorLog.log(e);
                } catch (IOException e) {
                    WmiErrorLog.log(e);
                }
            }
        }

        return success;
    }


    /**
     * This method is responsible for pasting MathML information into 
     * this document. The WmiTransferModel will serve as a container
     * for the MathML pastes. This wrapper will allow the changes to
     * be validated before they are fully-inserted into the document.
     * 
     * @param target The document view to which the MathML pasted items
     * will be inserted.
     * @param t The MathML-encoded data
     */
    protected boolean pasteMathML(WmiMathMLDocumentView target, Transferable t)
    {
        boolean success = false;

        try {
            // The string is read again here and the tags are not re-checked, so callers must first
            // ensure both tags exist in order, as paste does.
            String mathml = (String)t.getTransferData(DataFlavor.stringFlavor);
            WmiCompositeModel composite = new WmiTransferModel((WmiMathDocumentModel)docView.getModel());
            // Keep only the text from the math start tag to the end tag
            int startIndex = mathml.indexOf("<math");
            int endIndex = mathml.indexOf("</math>");
            // Trims text around the first math element. For example, "ab<math>x</math>cd" gives
            // start 2 and end 9, so substring(2, 16) is "<math>x</math>".
            mathml = mathml.substring(startIndex, endIndex + "</math>".length());

            WmiMathMLImportParser parser = new WmiMathMLImportParser();
            // Parsing into a detached transfer model leaves the target document untouched until
            // insertMathMLModel adds the children.
            parser.parse(new StringReader(mathml), composite, 0);

            WmiMathDocumentModel targetModel = (WmiMathDocumentModel)target.getModel();
            WmiPositionMarker marker = target.getPositionMarker();
            WmiSelection selection = target.getSelection();
            WmiView view = null;
            int offset = 0;
            boolean compoundEdit = false;

            // Delete the selection, if there is one.
            // Remember, a selection will have precedence over an insertion point.
            if (selection != null) {
                compoundEdit = true;
                // Deleting the selection and inserting the MathML form one undoable edit, so a
                // single undo restores the replaced content. Without a selection no compound edit
                // is opened.
                targetModel.startUndoableEdit(null);
                // A math selection is deleted as the Delete key deletes it, leaving an empty
                // identifier for the paste (removed whole, a table cell's content took its
                // emptied column with it, and the paste went into another cell).
                if (!WmiMathDeleteUtil.isMathSelectionDelete(target) || !WmiMathDeleteUtil.deleteMathSelection(target, null))
                    selection.deleteSelection();

                // Deleting the selection moves the insertion point, so the marker must be fetched
                // again rather than reused.
                marker = target.getPositionMarker();
            }

            if (marker != null) {
                view = marker.getView();
                offset = marker.getOffset();
            }
            // With no view to insert into, nothing is added and false is returned, but the
            // compound edit is still closed below.
            if (view != null) {
                success = insertMathMLModel(composite,
                    targetModel,
                    view,
                    offset
                );
            }

            // Finished our undoable edit
            if (compoundEdit) {
                targetModel.endUndoableEdit();
            }

            return success;
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        } catch (WmiNoWriteAccessException nwae) {
            WmiErrorLog.log(nwae);
        } catch (WmiModelIndexOutOfBoundsException miobe) {
            WmiErrorLog.log(miobe);
        } catch (WmiParseException pe) {
            WmiErrorLog.log(pe);
        } catch (UnsupportedFlavorException e) {
            WmiErrorLog.log(e);
        } catch (IOException e) {
            WmiErrorLog.log(e);
        }

        return success;
    }


    /**
     * Inserts the children of the math wrapper held by the given composite
     * into the specified <CODE>targetModel</CODE> at the given location. The
     * location is defined by a WmiView object and input point (offset). It
     * will iterate up the model hierarchy from the view's model to find a
     * model that can hold the inserted children.
     * 
     * @param composite The WmiCompositeModel whose contents are to be
     * inserted into <CODE>targetModel</CODE>.
     * @param targetModel The WmiMathDocumentModel which will receive
     * the <CODE>composite</CODE>'s contents
     * @param view This view represents the location into which the
     * children will be inserted.
     * @param offset The location within <CODE>view</CODE> where the inserted
     * items will reside. The models between the view's model and the
     * insertion parent are split at this position.
     * @return false if no valid parent was found or the offset is invalid,
     * otherwise true.
     */
    public boolean insertMathMLModel(WmiCompositeModel composite,
        WmiMathDocumentModel targetModel,
        WmiView view,
        int offset)
    {
        boolean success = false;

        try {
            // Take the children of the math wrapper in the first paragraph.
            WmiParagraphModel p = (WmiParagraphModel)composite.getChild(0);
            WmiMathWrapperModel w = (WmiMathWrapperModel)p.getChild(0);
            WmiModel[] children = new WmiModel[w.getChildCount()];

            for (int i = 0; i < w.getChildCount(); i++) {
                children[i] = w.getChild(i);
            }

            // Use the document hierarchy validator to validate the model
            // before insertion.
            WmiMathDocumentHierarchyValidator validator = targetModel.getModelHierarchyValidator();
            WmiModel parent = view.getModel();
            // A caret at the start of a script's base (before x of x^2) stands before the script, as for
            // typing, so the pasted items go before it in its row, not into the base. An empty base (a
            // palette placeholder) is filled.
            while (offset == 0 && !WmiModelUtil.isEmptyModel(parent) && WmiInsertGenericMathCommand.shouldSplitOutside(parent)) {
                view = view.getParentView();
                parent = view.getModel();
            }
            // A token or structure alone in a slot (a numerator 1 or x^2, an empty exponent) first
            // gets a row of its own, as for typing, so the pasted items join it there, not the
            // fraction or script.
            MathInsertUtil.ensureParentMathRow(new WmiModelPosition(parent, offset));
            // A position on a model that is not text (the caret after a fraction) lies before or
            // after that model in its parent, as for typing, not among its children.
            if (!(view instanceof WmiTextView))
                parent = parent.getParent();

            // Climbs from the view's model until the validator accepts all the children. If no
            // ancestor accepts them, parent ends as null and nothing is inserted.
            while (parent != null && !validator.isValid(parent, children)) {
                // Cycle to the next level
                parent = parent.getParent();
            }

            // If the found parent can hold the children, then let's go to it.
            if (parent instanceof WmiCompositeModel) {
                if (view instanceof WmiTextView) {
                    // A text view's offset is relative to its start within the model. For example,
                    // a view starting at 5 with caret offset 2 gives model offset 7.
                    offset += ((WmiTextView)view).getStartOffset();
                }

                // Now that we know what model to insert the children
                // into, let's convert the view/offset into a (model, offset)
                // pair. This will be the insert location.
                if (view != null) {
                    WmiModel model = view.getModel();

                    while (model != parent) {
                        // Each model between the view's model and the chosen parent is split at
                        // the insert point. The returned value is the offset within the next level
                        // up, so after the loop it indexes into parent. A negative result stops
                        // the climb and skips the insertion.
                        offset = WmiModelUtil.splitModel(model, offset);

                        if (offset < 0) {
                            break;
                        }

                        model = model.getParent();
                    }
                }

                if (offset >= 0) {
                    ((WmiCompositeModel)parent).addChildren(children, offset);
                    // An emptied token the items went before (a palette placeholder the paste
                    // replaced, still marked as one, where Tab would go) is dropped, as typing drops it.
                    if (view instanceof WmiTextView && view.getModel().getParent() == parent && WmiModelUtil.isEmptyModel(view.getModel()))
                        ((WmiCompositeModel)parent).removeChild(((WmiCompositeModel)parent).indexOf(view.getModel()));
                    // The caret goes after the last pasted item, as after typing it.
                    docView.setPendingPosition(children[children.length - 1], -1);
                    // Refreshes the document so the views reflect the inserted children.
                    composite.getDocument().update(null);
                    success = true;
                }
            }
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        } catch (WmiNoWriteAccessException nwae) {
            WmiErrorLog.log(nwae);
        } catch (WmiNoUpdateAccessException nuae) {
            WmiErrorLog.log(nuae);
        } catch (WmiModelIndexOutOfBoundsException miobe) {
            WmiErrorLog.log(miobe);
        }

        return success;
    }


}
