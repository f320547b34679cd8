package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiGenericCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiSearchVisitor;

import java.io.StringReader;

/**
 * Command to reimport a piece of MathML and insert it into the document
 */
public class WmiInsertMathMLCommand extends InsertMathStructureCommand
{

    public static final String INSERT_COMMAND_NAME = "Insert.Mathml"; //$NON-NLS-1$
    /**
     * A shared instance using the default command name.
     */
    public static final WmiInsertMathMLCommand DEFAULT_MATHML_INSERTER = new WmiInsertMathMLCommand(INSERT_COMMAND_NAME);

    public WmiInsertMathMLCommand()
    {
        this(INSERT_COMMAND_NAME);
    }

    public WmiInsertMathMLCommand(String commandName)
    {
        super(commandName);
    }

    /**
     * Create a command with the given string as its command name.
     * @param commandName the name of the command
     * @param replace whether a replacement should occur "when possible" (as defined by subclasses)
     */
    public WmiInsertMathMLCommand(String commandName, boolean replace)
    {
        super(commandName, replace);
    }


    @Override
	public boolean insert(WmiMathDocumentView docView, String insertString) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // A plain insert is never a completion.
        return insert(docView, insertString, false);
	}

    public boolean insert(WmiMathDocumentView docView, String insertString, boolean completion) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean success = false;
        WmiPositionMarker marker = docView.getPositionMarker();
        WmiSelection selection = docView.getSelection();

        WmiView view = (marker != null ? marker.getView() : null);
        WmiModel targetModel = (view != null ? view.getModel() : null);
        // Without a view under the position marker nothing is inserted, and false is returned.
        if (targetModel != null) {
            WmiMathContext context = createAppropriateContextForModel(targetModel);
            WmiMathModel insertModel = createInsertedModel(insertString, targetModel, context);
            if (insertModel == null) {
                return false;
            }
            // resource index of the undo description
            String undoName = getResource(UNDO_KEY);

            // With no selection the model goes in at the position marker. Otherwise the selection
            // is wrapped into it.
            if (selection == null) {
                success = insertAtPositionMarker(docView, insertModel, undoName);
            } else {
                // True asks for the selection to be substituted into the imported model's
                // selection placeholder.
                success = selectionWrapInsert(docView, insertModel, true, undoName, completion);
            }
        }
        return success;
    }

    /**
     * Insert the model at the current document view's position marker or selection.
     * 
     * This is method allows the insertion of a model (as opposed to a string representing
     * MathML)
     * 
     * @param docView WmiMathDocumentView
     * @param insertModel the Math model to be inserted
     * @param undoName A localized description of the undo action
     * @return whether or not the insertion was successful
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static boolean insert(WmiMathDocumentView docView, WmiModel insertModel, String undoName) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // A plain insert is never a completion.
        return insert(docView, insertModel, undoName, false);
    }

    public static boolean insert(WmiMathDocumentView docView, WmiModel insertModel, String undoName, boolean completion) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean success = false;
        WmiPositionMarker marker = docView.getPositionMarker();
        WmiSelection selection = docView.getSelection();

        WmiView view = (marker != null ? marker.getView() : null);
        WmiModel targetModel = (view != null ? view.getModel() : null);
        if (targetModel != null) {

            if (selection == null) {
                success = insertAtPositionMarker(docView, insertModel, undoName);
            } else {
                // False leaves the wrapped selection out of the placeholder and selects the
                // placeholder instead.
                success = selectionWrapInsert(docView, insertModel, false, undoName, completion);
            }
        }
        return success;
    }


    /**
     * Inserts a WmiModel at the current position marker.
     * @param docView WmiMathDocumentView
     * @param insertModel WmiModel
     * @param undoName String
     * @return boolean
     */
    private static boolean insertAtPositionMarker(WmiMathDocumentView docView, WmiModel insertModel, String undoName) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean success = false;
        WmiModelPosition pos;
        WmiCompositeModel parent;
        WmiModel targetModel;
        int targetIndex;
        String insertText;
        int insertOffset;
        WmiMathDocumentModel docModel;
        WmiPositionMarker marker = docView.getPositionMarker();

        try {
            pos = MathInsertUtil.updateInsertionPoint(marker, 0);

            // make sure the insertion point has a parent math row
            MathInsertUtil.ensureParentMathRow(pos);

            targetModel = pos.getModel();
            // When the target is a math string, only text models are merged into it. Any other
            // model leaves the document unchanged and returns false without an update.
            if ((targetModel != null) && (targetModel.getTag() == WmiModelTag.MATH_STRING)) {
                if (insertModel instanceof WmiTextModel) {

                    // set the position in the document view
                    insertText = ((WmiTextModel)insertModel).getText();
                    insertOffset = pos.getOffset();
                    ((WmiTextModel)targetModel).insertText(insertText, insertOffset);
                    // The caret lands after the inserted text. For example, inserting "ab" at
                    // offset 3 puts it at 5.
                    pos = new WmiModelPosition(targetModel, insertOffset + insertText.length());
                    docView.setPendingPosition(pos);
                    docModel = (WmiMathDocumentModel) docView.getModel();
                    docModel.update(undoName);
                    success = true;
                }
            } else {
                // insert an empty placeholder, which is then replaced by the new model
                pos = MathInsertUtil.insertEmptyPlaceholder(pos);
                targetModel = pos.getModel();
                parent = targetModel.getParent();
                targetIndex = parent.indexOf(targetModel);
                parent.replaceChild(insertModel, targetIndex);
                // Semantics are refreshed after each structural change to a parent.
                WmiInsertGenericMathCommand.refreshSemantics(parent);

                WmiModel placeholder = findPlaceholder(insertModel);

                // set the position in the document view
                if (placeholder != null) {
                    // If the new model has a placeholder, it is selected so typing fills it.
                    // Otherwise the caret goes to the end of text or to offset -1 for other
                    // models.
                    selectModel(docView, placeholder);
                } else {
                    int offset = (insertModel instanceof WmiTextModel) ? ((WmiTextModel)insertModel).getLength() : -1;
                    if (insertModel instanceof WmiTextModel) {
                        pos = MathTokenizer.retokenize((WmiTextModel)insertModel, offset);
                    } else {
                        pos = new WmiModelPosition(insertModel, offset);
                    }
                    docView.setPendingPosition(pos);
                }
                docModel = (WmiMathDocumentModel) docView.getModel();
                docModel.update(undoName);
                success = true;
            }
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        }
        return success;
    }


    /**
     * Inserts a WmiModel into a selection.
     * If the WmiModel has a placeholder, it is selected (or substituted with the selection).
     * Otherwise, text is placed at its end and other models at offset -1.
     * @param docView WmiMathDocumentView
     * @param insertModel WmiModel
     * @param undoName String
     */
    private static boolean selectionWrapInsert(WmiMathDocumentView docView, WmiModel insertModel, boolean substitutePlaceholder, String undoName, boolean completion) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean success = false;
        WmiModelPosition pos;
        WmiMathDocumentModel docModel;
        WmiCompositeModel parent;
        WmiModel targetModel;
        int targetIndex;

        try {
            // A selected placeholder is replaced, not substituted: its wrapped copy would be a plain
            // coloured z, no placeholder, whose colour what is typed over it takes.
            WmiModel[] selected = new WmiModel[2];
            docView.getSelection().getModelInterval(selected, new int[2]);
            substitutePlaceholder &= !"true".equals(selected[0].getAttributesForRead().getAttribute("placeholder"));
            // The selection is wrapped into one model. If no position comes back, nothing changes
            // and false is returned.
            pos = MathInsertUtil.wrapSelection(docView);
            targetModel = (pos != null ? pos.getModel() : null);
            WmiModel placeholder = findSelectionPlaceholder(insertModel);
            // When completing, any placeholder is used, not only a selection placeholder.
            if (completion) {
                placeholder = findPlaceholder(insertModel);
            }
            if (targetModel != null) {

                docModel = targetModel.getDocument();
                parent = targetModel.getParent();
                targetIndex = parent.indexOf(targetModel);
                parent.replaceChild(insertModel, targetIndex);
                WmiInsertGenericMathCommand.refreshSemantics(parent);

                if (placeholder != null) {
                    // Only the string entry point substitutes (not over a placeholder). The wrapped selection, detached
                    // from its slot by the replaceChild above, is moved into the placeholder's
                    // slot and selected. The model entry point just selects the placeholder.
                    if (substitutePlaceholder) {
                        parent = placeholder.getParent();
                        targetIndex = parent.indexOf(placeholder);
                        parent.replaceChild(targetModel, targetIndex);
                        WmiInsertGenericMathCommand.refreshSemantics(parent);
                        selectModel(docView, targetModel);
                    } else {
                        selectModel(docView, placeholder);
                    }
                } else {
                    // With no placeholder, text is retokenized with the caret at its end. Other
                    // models get offset -1.
                    if (insertModel instanceof WmiTextModel) {
                        pos = MathTokenizer.retokenize((WmiTextModel) insertModel, ((WmiTextModel) insertModel).getLength());
                        docView.setPendingPosition(pos);
                    } else {
                        docView.setPendingPosition(insertModel, -1);
                    }
                }

                docModel.update(undoName);
                success = true;
            }
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        }
        return success;
    }

    public WmiMathModel createInsertedModel(String insertString, WmiModel targetModel, WmiMathContext context) throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        return convertMathMLToModel(insertString, targetModel, context);
    }


    /**
     * Converts a string containing MathML to a WmiModel.
     * @param insertString String
     * @param targetModel WmiModel
     * @return WmiModel
     */
    public static WmiMathModel convertMathMLToModel(String insertString, WmiModel targetModel, WmiMathContext context) throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        WmiMathModel result = null;
        WmiMathDocumentModel docModel = targetModel.getDocument();

        WmiCompositeModel parent = new WmiGenericCompositeModel(docModel, null);
        WmiMathMLImportParser parser = new WmiMathMLImportParser();
        // Every ampersand is escaped before parsing, so the parser sees entity text as literal
        // characters. For example "&lt;" becomes "&amp;lt;" and comes out as the text "&lt;"
        // rather than "<".
        String escapedInsertString =  insertString.replaceAll("&","&amp;");
        StringReader reader = new StringReader(escapedInsertString);

        try {
            parser.parse(reader, parent, 0);
            // The parser writes into a throwaway composite at index 0, so the first child is the
            // imported root. On a parse or access failure this stays null and null is returned.
            result = (WmiMathModel)parent.getChild(0);
            // replace maction elements with their first child
            replaceMactions(result);
            // Styles are applied after maction removal, so the placeholder attributes set there
            // decide which models get the full style.
            updateAttributes(result, targetModel, (context != null ? context.getStyle() : null));
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        } catch (WmiModelIndexOutOfBoundsException mioobe) {
            WmiErrorLog.log(mioobe);
        } catch (WmiParseException pe) {
            // Both the raw and the escaped input are printed, so the effect of escaping can be
            // compared.
            System.err.println("*** parse exception dealing with:");
            System.err.println(insertString);
            System.err.println("===");
            System.err.println(escapedInsertString);
            WmiErrorLog.log(pe);
        }
        return result;
    }

    /**
     * Finds the first sub-model of a WmiModel that can act as a placeholder
     * for a selection.
     * @param insertedModel WmiModel
     * @return WmiModel
     */
    public static WmiModel findSelectionPlaceholder(WmiModel insertedModel) throws WmiNoReadAccessException
    {
        // Matches the "true" marker that replaceMactions sets on the children of
        // selection-placeholder mactions.
        WmiModel placeholder = WmiModelUtil.findFirstTraversalOrderedDescendantWithAttribute(insertedModel, "selection-placeholder", "true");
       return placeholder;
    }


    /**
     * Finds the first sub-model of a WmiModel that can act as a placeholder.
     * @param insertedModel WmiModel
     * @return WmiModel
     */
    public static WmiModel findPlaceholder(WmiModel insertedModel) throws WmiNoReadAccessException
    {

        // The first model in traversal order marked as a placeholder, or null.
        WmiModel firstPlaceholder = WmiModelUtil.findFirstTraversalOrderedDescendantWithAttribute(insertedModel, "placeholder", "true");

        boolean isEmpty = false;
        if (firstPlaceholder instanceof WmiTextModel) {
            isEmpty = ((WmiTextModel)firstPlaceholder).getLength() == 0;
            // An empty text placeholder is marked "false" and the search repeats, so the next
            // placeholder in traversal order is returned instead. Each pass marks one more, so the
            // recursion ends. Without the write lock the empty placeholder is returned as is.
            if (isEmpty && WmiModelLock.ownsWriteLock(insertedModel)) {
                try {
                    firstPlaceholder.addAttribute("placeholder", "false");
                    firstPlaceholder = findPlaceholder(insertedModel);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                }
            }
        }
        return firstPlaceholder;
    }


    /**
     * Visits all MathML <maction> elements and replaces the placeholder, selection placeholder
     * and atomic ones with their first child.
     *
     * @param mathModel A model representing math.
     * @return True if one or more modifications were made to the DOM; else false.
     */
    public static boolean replaceMactions(WmiModel mathModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // start off by checking if we have any <maction> elements
        WmiModel reference = WmiModelUtil.findFirstDescendantOfTag(mathModel, WmiModelTag.MATH_ACTION);
        boolean replaced = false;
        boolean placeholder = false;
        boolean selectionPlaceholder = false;
        while (reference != null) {

            WmiModel placeholderChild = null;

            // Selection placeholder is checked before plain placeholder, so an element matching
            // both is treated as a selection placeholder.
            if (isSelectionPlaceholder(reference)) {
                // select the first child of the maction for substitution
                placeholderChild = ((WmiCompositeModel)reference).getChild(0);
                selectionPlaceholder = true;

            } else if (isPlaceholder(reference)) {

                placeholderChild = ((WmiCompositeModel)reference).getChild(0);
                placeholder = true;
            } else if (isAtomic(reference)) {

                // select first child of maction atomic
                placeholderChild = ((WmiCompositeModel)reference).getChild(0);
                // The atomic child keeps its atomic meaning through an msemantics attribute once
                // the maction wrapper is gone.
                placeholderChild.addAttribute("Typesetting:-msemantics", "atomic");
            }

            // Mactions of any other action type are left in place and the search moves on.
            if (placeholderChild != null) {

                WmiCompositeModel parent = reference.getParent();
                int indexOfReference = parent.indexOf(reference);
                try {
                    parent.replaceChild(placeholderChild, indexOfReference);
                }
                catch (WmiModelIndexOutOfBoundsException mioobe) {
                    WmiErrorLog.log(mioobe);
                }

                // Moving the reference to the child makes the next maction search start from the
                // node now in the tree, where the maction used to be.
                if (placeholder || selectionPlaceholder) {
                    reference = placeholderChild;
                    reference.addAttribute("placeholder", "true");
                    placeholder = false;
                }
                // A selection placeholder gets both attributes: "placeholder" so findPlaceholder
                // sees it, and "selection-placeholder" for findSelectionPlaceholder. The flag is
                // cleared after each such element.
                if (selectionPlaceholder) {
                    reference = placeholderChild;
                    reference.addAttribute("selection-placeholder", "true");
                    selectionPlaceholder = false;
                }

                // consider this element to be replaced
                replaced = true;
            }
            // grab the next maction element
            reference = WmiModelUtil.findNextModel(mathModel, reference, WmiModelTag.MATH_ACTION);
        }

        // indicate whether any substitutions were performed
        return replaced;
    }

    private static boolean isSelectionPlaceholder(WmiModel model) throws WmiNoReadAccessException
    {
        // Composites are matched by their actiontype. Otherwise the model's own
        // selection-placeholder attribute is consulted.
        boolean isPlaceholder = model instanceof WmiCompositeModel && containsActionTypeValue(model, "tallezo:selection-placeholder");
        if (!isPlaceholder) {
            WmiAttributeSet set = model.getAttributesForRead();
            isPlaceholder = set.getAttribute("selection-placeholder") == "true";
        }
        return isPlaceholder;
    }

    private static boolean isAtomic(WmiModel model) throws WmiNoReadAccessException
    {
        if (model instanceof WmiCompositeModel && containsActionTypeValue(model, "tallezo:atomic")) {
            return true;
        }
        return false;
    }

    private static boolean isPlaceholder(WmiModel model) throws WmiNoReadAccessException
    {
        if (model instanceof WmiCompositeModel && containsActionTypeValue(model, "tallezo:placeholder")) {
            return true;
        }
        return false;
    }

    private static boolean containsActionTypeValue(WmiModel model, String actionTypeValue) throws WmiNoReadAccessException
    {
        boolean isPlaceholder = false;
        if (model != null) {
            WmiAttributeSet set = model.getAttributesForRead();
            if (set != null) {
                Object actionType = set.getAttribute("actiontype");
                // The attribute must be present and equal to the given value. A missing attribute
                // set or actiontype gives false.
                if ((actionType != null) && (actionType.equals(actionTypeValue))) {
                    isPlaceholder = true;
                }
            }
        }
        return isPlaceholder;
    }


    private static void updateAttributes(WmiModel inserted, WmiModel targetModel, WmiAttributeSet attribs) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // A math wrapper ancestor of the target takes precedence. The context style is used only
        // when there is no such ancestor.
        WmiModel root = WmiModelUtil.findAncestorOfClass(targetModel, WmiMathWrapperModel.class);
        if (root != null) {
            attribs = root.getAttributes();
        }

        if ((attribs != null) && (inserted != null)) {
            WmiMathMLAttributeUpdateVisitor visitor = new WmiMathMLAttributeUpdateVisitor(attribs);

            WmiModelUtil.visitModels(inserted, visitor);
        }
    }

    private static class WmiMathMLAttributeUpdateVisitor implements WmiSearchVisitor {
        private WmiAttributeSet attributeSet = null;

        private WmiMathMLAttributeUpdateVisitor(WmiAttributeSet attributes)
        {
            attributeSet = attributes;
        }

        @Override
        public int visitMatch(Object match)
        {
            // Returns 0 only when a model was updated, and 2 otherwise, including when an access
            // exception was logged.
            int success = 2;
            if (attributeSet != null) {
                try {
                    if (match instanceof WmiModel) {
                        update((WmiModel)match);
                        success = 0;
                    }
                } catch (WmiNoWriteAccessException writeE) {
                    WmiErrorLog.log(writeE);
                } catch (WmiNoReadAccessException readE) {
                    WmiErrorLog.log(readE);
                }
            }
            return success;
        }

        /**
         * Copies the style attributes of the target context onto the model. Models inside a
         * placeholder only receive the executable attribute; table attribute sets are left alone.
         */
        private void update(WmiModel model) throws WmiNoWriteAccessException, WmiNoReadAccessException
        {
            WmiAttributeSet oldAttributes = model.getAttributes();
            // Table attribute sets are left untouched.
            if (!(oldAttributes instanceof WmiMathTableModel.WmiMathTableAttributeSet)) {
                WmiModel placeholderAncestor = WmiModelUtil.findAncestorWithAttribute(model, "placeholder", "true");
                // Models in or under a placeholder keep their own style and only take "executable"
                // from the target.
                if (placeholderAncestor != null || oldAttributes.getAttribute("placeholder") == "true") {
                    WmiAttributeSet newAttribs = oldAttributes.copyAttributes();
                    Object executable = attributeSet.getAttribute("executable");
                    newAttribs.addAttribute("executable", executable);
                    model.addAttributes(newAttribs);
                } else {

                	// A copy is edited and then added back, so the model's existing attributes are
                	// kept apart from the ones overwritten here.
                	WmiAttributeSet newAttribs = oldAttributes.copyAttributes();
                	// don't assign the foreground attribute if the token's foreground was already modified
                	boolean assignForeground = true;
                	if (model instanceof WmiAbstractMathTokenModel) {
                    	long mods = ((WmiAbstractMathTokenModel)model).getModified();
                        // The lowest bit of the modified flags decides it, so a foreground set on
                        // the token itself survives the import.
                        assignForeground = ((mods & 1L) == 0);
                     }

                	if (assignForeground) {
                        Object foreground = attributeSet.getAttribute("foreground");
                        newAttribs.addAttribute("foreground", foreground);
                	}
                    Object executable = attributeSet.getAttribute("executable");
                    newAttribs.addAttribute("executable", executable);
                    Object readonly = attributeSet.getAttribute("readonly");
                    newAttribs.addAttribute("readonly", readonly);
                    Object size = attributeSet.getAttribute("size");
                    newAttribs.addAttribute("size", size);
                    model.addAttributes(newAttribs);
                }
            }
        }
    }
}
