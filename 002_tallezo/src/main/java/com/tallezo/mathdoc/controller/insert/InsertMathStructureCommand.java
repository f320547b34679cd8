package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.controller.navigation.WmiSearchAndSelect;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionUpdateHandler;

import java.awt.Color;

/**
 * Insert a mathematical structure into the document.  A math structure is an
 * expression consisting of a root item and children.
 */
public class InsertMathStructureCommand extends WmiInsertGenericMathCommand {
    /**
     * Foreground colour for placeholders made by createTablePlaceholder.
     */
    private final Color PLACEHOLDER_COLOR = new Color(200, 0, 200);


    /**
     * Constructor that specifies the name of the command.
     *
     * @param name the command name
     */
    public InsertMathStructureCommand(String name) {
        super(name);
    }

    /**
     * Constructor that specifies the name of the command.
     *
     * @param name    the command name
     * @param replace the replace flag passed on to the superclass
     */
    public InsertMathStructureCommand(String name, boolean replace) {
        super(name, replace);
    }

    /**
     * If a placeholder is to be given a particular index for replacement
     * purposes after a math structure has been created that incorporates the
     * existing placeholder as a child, this method returns the index of the
     * placeholder within the list of new structure's children.  The default
     * behaviour is to return 0, meaning that the first child of the structure
     * is the child model to be replaced.
     *
     * @return the index of the structure's children to be replaced by an
     *         existing placeholder
     */
    protected int getReplacePlaceholderIndex() {
        return 0;
    }

    /**
     * The caret should be positioned at a specific location within the model
     * after this command has been performed.  This method returns an index
     * into a list of the new structure's children indicating which of these
     * children should be used as the target of the caret placeholder.  The
     * default behaviour for this method is to return 1, indicating that the
     * caret placeholder should be placed in the second child.
     *
     * @return an index into the list of mathematics structures children where
     *         the caret placeholder is to be placed
     */
    protected int getCaretPlaceHolderIndex() {
        return 1;
    }


    /**
     * @param target the model which is the target of the insert
     * @return The existing place holder to be inserted on, if there is one,
     *         else null
     */
    protected WmiModelPosition getExistingPlaceholder(WmiModel target)
            throws WmiNoReadAccessException {
        // The default finds no placeholder, so performInsert always builds and wraps a new
        // structure.
        return null;
    }

    /**
     * Bias passed to MathInsertUtil.wrapSelection by the instance performInsert. The static
     * performInsert always uses 0.
     */
    protected int getInsertBias() {
        return 0;
    }

    /**
     * Test as to whether the selection target indicates that brackets should
     * be added.  The default behaviour for this method is to return
     * <code>false</code> for over, under, underover, square root, nth root
     * and fenced models, and <code>true</code> for other models.
     *
     * @param target the model which is to be wrapped by a new structure
     *
     * @return <code>true</code> if brackets should be added, <code>false</code>
     *         otherwise
     */
    protected boolean addBrackets(WmiModel target) {
        boolean add = true;
        // A null target has no tag and therefore gets brackets.
        WmiModelTag tag = (target != null) ? target.getTag() : null;
        if (tag == WmiModelTag.MATH_OVER || tag == WmiModelTag.MATH_UNDER || tag == WmiModelTag.MATH_UNDER_OVER
                || tag == WmiModelTag.MATH_SQUARE_ROOT || tag == WmiModelTag.MATH_NROOT
                || tag == WmiModelTag.MATH_FENCED) {
            add = false;
        } else if (tag == WmiModelTag.MATH_ACTION) {
            // An action with a single child defers to that child
            WmiCompositeModel comp = (WmiCompositeModel) target;
            WmiMathDocumentModel docModel = comp.getDocument();
            // If the caller already holds the write lock, no read lock is taken and none is
            // released. If the read lock cannot be obtained, the answer stays true.
            boolean ownsWrite = WmiModelLock.ownsWriteLock(docModel);
            if (ownsWrite || WmiModelLock.readLock(docModel, true)) {
                try {
                    if (comp.getChildCount() == 1) {
                        // Recurses, so nested single-child actions resolve to the innermost child.
                        add = addBrackets(comp.getChild(0));
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    if (!ownsWrite) {
                        WmiModelLock.readUnlock(docModel);
                    }
                }
            }
        }
        return add;
    }

    /**
     * Builds an empty identifier styled from the document's active edit attributes. If the lock or
     * the read fails, it falls back to building the identifier from the context.
     */
    public WmiMathModel createPlaceHolder(WmiMathDocumentModel doc, WmiMathContext context) {
        WmiMathModel placeholder = null;
        WmiFontAttributeSet attributes = null;

        // Copy the active edit attributes under a read lock
        boolean ownsWriteLock = WmiModelLock.ownsWriteLock(doc);
        if (ownsWriteLock || WmiModelLock.readLock(doc, false)) {
            try {
                attributes = doc.getActiveEditAttributes();
                // Restyle a copy, so the document's own active edit attributes are left untouched.
                // The placeholder is styled as an empty identifier is: italic unless the italics mode is off.
                attributes = (WmiFontAttributeSet)attributes.copyAttributes();
                attributes.setStyle(WmiFontAttributeSet.BOLD_STYLE, false);
                attributes.setStyle(WmiFontAttributeSet.ITALIC_STYLE, WmiIdentifierModel.getAppropriateAttributeCode("", false) == 0);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                if (!ownsWriteLock) {
                    WmiModelLock.readUnlock(doc);
                }
            }
        }

        // Null here means the lock was not obtained or the read failed.
        if (attributes != null) {
            placeholder = new WmiIdentifierModel(doc, "", "", attributes, false);
        } else {
            placeholder = new WmiIdentifierModel(doc, "", "", context, false);
        }

        return placeholder;
    }

    /**
     * This method performs the actual insert: it creates a new math
     * structure and wraps the selected model with it.
     *
     * @param docView the view for the document the that is to be placed into
     * @param context the context in which the new model is to be created
     *
     * @return <code>true</code> if the insert succeeded
     */
    protected boolean performInsert(WmiMathDocumentView docView, WmiMathContext context)
            throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoUpdateAccessException,
            WmiNoWriteAccessException {
        boolean success = false;

        // A null position means there is nothing to wrap; the insert fails and pending updates are
        // reverted.
        WmiModelPosition pos = MathInsertUtil.wrapSelection(docView, getInsertBias());
        WmiMathDocumentModel doc = (WmiMathDocumentModel) docView.getModel();

        if (pos != null) {
            WmiModel targetModel = pos.getModel();
            WmiModelPosition existingPlaceholder = this.getExistingPlaceholder(targetModel);
            // With an existing placeholder the caret only moves there and no structure is built.
            if (existingPlaceholder == null) {
                WmiCompositeModel insertModel = createCompositeInsertModel(doc, context);
                boolean addBrackets = this.addBrackets(targetModel);
                if (addBrackets) {
                    // A target that already carries the combine tag is merged afterwards by
                    // combineModels, so it is not bracketed.
                    WmiModelTag target = this.combineTag();
                    if (target == targetModel.getTag()) {
                        addBrackets = false;
                    }
                }
                // The placeholder and caret indices come from the overridable hooks. The returned
                // position is the new caret location.
                pos = MathInsertUtil.performModelWrap(targetModel, insertModel, context, getReplacePlaceholderIndex(), getCaretPlaceHolderIndex(), addBrackets);
                // Must run after the wrap: combineModels inspects the inserted model's first child
                // and parent, which exist only once the target has been wrapped.
                if (combineTag() != null) {
                    combineModels(insertModel, context);
                }
            } else {
                pos = existingPlaceholder;
            }

            if (pos != null) {
                docView.setPendingPosition(pos);
                doc.update(getResource(UNDO_KEY));
                success = true;
            }
        }

        // Drops partial changes whenever no position was produced.
        if (!success) {
            doc.revertPendingUpdates();
        }

        return success;
    }

    /**
     * Insert the specified model after the selection.
     *
     * @param docView     the view for the document the that is to be placed into
     * @param insertModel the model to insert
     * @param undo        the undo name, or null
     *
     * @return <code>true</code> if the insert succeeded
     */
    public static boolean performInsert(WmiMathDocumentView docView, WmiMathModel insertModel, String undo)
            throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoUpdateAccessException,
            WmiNoWriteAccessException {
        boolean success = false;

        WmiMathDocumentModel doc = (WmiMathDocumentModel) docView.getModel();
        // With a null undo name no undoable edit is opened or closed. Otherwise the edit encloses
        // the update and any revert.
        if (undo != null) {
            doc.startUndoableEdit(undo);
        }
        WmiModelPosition pos = MathInsertUtil.wrapSelection(docView, 0);

        if (pos != null) {
            WmiModel model = pos.getModel();
            WmiCompositeModel parent = model.getParent();
            // A negative index leaves success false. The document is still updated, then pending
            // changes are reverted.
            int index = parent.indexOf(model);

            if (index >= 0) {
                success = true;
                // The position's model is the anchor; the new model goes right after it.
                index++;    // Insert *after*
                parent.addChild(insertModel, index);

                // Advance to the last leaf in the tree.
                WmiModel targetModel = insertModel;
                while (targetModel instanceof WmiCompositeModel) {
                    WmiCompositeModel comp = (WmiCompositeModel) targetModel;
                    int size = comp.getChildCount();
                    if (size > 0) {
                        targetModel = comp.getChild(size - 1);
                    } else {
                        break;
                    }
                }

                pos = new WmiModelPosition(targetModel, -1);
                // Set before retokenizing; it is replaced only when retokenize returns a non-null
                // position.
                docView.setPendingPosition(pos);
                pos = MathTokenizer.retokenize(pos);
                if (pos != null) {
                    docView.setPendingPosition(pos);
                }
            }

            doc.update(undo);
        }

        if (!success) {
            doc.revertPendingUpdates();
        }
        // Closed whenever it was opened, including on failure.
        if (undo != null) {
            doc.endUndoableEdit();
        }

        return success;
    }

    /**
     * Hook to create a simple structure for insertion which is extended to
     * create more specific structures.  The default returns null.
     *
     * @param doc     the owner document of the composite math model that is
     *                about to be created
     * @param context the math context for the placeholders
     *
     * @return the composite model to insert
     */
    protected WmiCompositeModel createCompositeInsertModel(WmiMathDocumentModel doc, WmiMathContext context)
            throws WmiNoWriteAccessException, WmiNoReadAccessException {
        // Subclasses supply the structure whose children receive the wrapped target and
        // placeholders.
        return null;
    }

    /**
     * Test for an insert scenario that will combine two different models into
     * one nested single model.
     *
     * @return null if the models shouldn't be combined, or the tag of the
     *         child or parent to combine into.
     */
    protected WmiModelTag combineTag() {
        // The default null disables both combining and the bracket suppression in performInsert.
        return null;
    }

    /**
     * Hook to create the model used when two models are combined.  The
     * default returns null.
     */
    public WmiCompositeModel createCombinedInsertModel(WmiMathDocumentModel doc, WmiMathContext context)
            throws WmiNoWriteAccessException {
        return null;
    }

    /**
     * Combines the inserted model with its first child or its parent when
     * either has the tag returned by {@link #combineTag()}.
     *
     * @param insertModel the model that has been inserted
     */
    protected void combineModels(WmiCompositeModel insertModel, WmiMathContext context)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        // The parent is only a candidate when the inserted model is its first child.
        WmiModel base = insertModel.getChild(0);
        WmiCompositeModel parent = insertModel.getParent();

        if (parent != null) {
            if (parent.getChild(0) != insertModel) {
                parent = null;
            }
        }

        WmiModelTag baseTag = (base != null) ? base.getTag() : null;
        WmiModelTag parentTag = (parent != null) ? parent.getTag() : null;

        // Special case in order to properly detect the math row
        if (parentTag == WmiModelTag.MATH_ROW && parent.getChildCount() == 1) {
            WmiModel ref = parent;
            parent = parent.getParent();
            if (parent != null) {
                if (parent.indexOf(ref) != 0) {
                    parent = null;
                }
            }

            parentTag = (parent != null) ? parent.getTag() : null;
        }

        WmiModelTag target = combineTag();
        // Checked first, so an inner combine wins when both the base and the parent match. The
        // base is assumed to be composite when its tag matches.
        if (baseTag == target) {
            doInnerCombine(insertModel, (WmiCompositeModel) base, context);
        } else if (parentTag == target) {
            doOuterCombine(insertModel, parent, context);
        }
    }

    /**
     * No-op default; subclasses merge the inserted model with its matching first child.
     */
    protected void doInnerCombine(WmiCompositeModel model, WmiCompositeModel base, WmiMathContext context)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
    }

    /**
     * No-op default; subclasses merge the inserted model into its matching parent.
     */
    protected void doOuterCombine(WmiCompositeModel model, WmiCompositeModel parent, WmiMathContext context)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
    }

    /**
     * Hook for subclasses to provide special subscript/superscript models.
     */
    public WmiCompositeModel createSubSupModel(WmiMathDocumentModel doc, WmiMathContext context) throws WmiNoWriteAccessException {
        // Three separate placeholder models, one for each slot.
        WmiMathModel placeholder = createPlaceHolder(doc, context);
        WmiMathModel placeholder2 = createPlaceHolder(doc, context);
        WmiMathModel placeholder3 = createPlaceHolder(doc, context);
        WmiSubSupModel msup = new WmiSubSupModel(doc, placeholder,
                placeholder2, placeholder3, context);
        return msup;
    }

    /**
     * Returns "none" for non-math models and for missing, blank or unreadable semantics.
     */
    private String getSemanticsString(WmiModel model) {
        String result = "";
        if (model instanceof WmiMathModel) {
            try {
                String temp = (String) ((WmiMathModel) model).getAttributesForRead().getAttribute("Typesetting:-msemantics");
                if (temp != null) {
                    result = temp;
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
        if (result.trim().length() == 0) {
            result = "none";
        }
        return result;
    }

    /**
     * Replaces the reference model with a combined subsup model built from
     * the given base, subscript and superscript.
     */
    protected void createSubSupModel(WmiModel reference, WmiModel base, WmiModel subscript,
                                     WmiModel superscript, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        // Replaces reference in its parent with a combined model whose children are base,
        // subscript and superscript.
        WmiCompositeModel subsup = createCombinedInsertModel(reference.getDocument(), context);

        WmiModel replacement[] = new WmiModel[3];
        replacement[0] = base;
        replacement[1] = subscript;
        replacement[2] = superscript;

        // Built before the tree is changed below, while base still has its current parent. A
        // subscript reference comes first, for example "[refSem,baseParentSem]"; otherwise the
        // order is reversed. With no semantics on either, the result is "[none,none]".
        StringBuffer semantics = new StringBuffer();
        semantics.append("[");
        if (reference instanceof WmiSubscriptModel) {
            semantics.append(getSemanticsString(reference));
            semantics.append(",");
            semantics.append(getSemanticsString(base.getParent()));
        } else {
            semantics.append(getSemanticsString(base.getParent()));
            semantics.append(",");
            semantics.append(getSemanticsString(reference));
        }
        semantics.append("]");
        subsup.addAttribute("Typesetting:-msemantics", semantics.toString());

        WmiCompositeModel parent = reference.getParent();
        int targetIndex = parent.indexOf(reference);
        // The new model takes reference's index in the parent before its three children are filled
        // in.
        parent.replaceChild(subsup, targetIndex);
        subsup.replaceChildren(replacement, 0, 3);
    }

    /**
     * Hook for subclasses to provide special underover models.
     *
     * @param doc     the document in which the model is created
     * @param context the mathematical context
     */
    public WmiCompositeModel createUnderOverModel(WmiMathDocumentModel doc, WmiMathContext context) throws WmiNoWriteAccessException {
        WmiMathModel placeholder = createPlaceHolder(doc, context);
        WmiMathModel placeholder2 = createPlaceHolder(doc, context);
        WmiMathModel placeholder3 = createPlaceHolder(doc, context);
        WmiUnderOverModel msup = new WmiUnderOverModel(doc, placeholder,
                placeholder2, placeholder3, context);
        return msup;
    }

    /**
     * Same replacement as createSubSupModel, with base, under and over as children and no
     * semantics attribute.
     */
    protected void createUnderModel(WmiModel reference, WmiModel base, WmiModel under,
                                    WmiModel over, WmiMathContext context) throws WmiNoReadAccessException,
            WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiCompositeModel underover = createCombinedInsertModel(reference.getDocument(), context);

        WmiModel replacement[] = new WmiModel[3];
        replacement[0] = base;
        replacement[1] = under;
        replacement[2] = over;

        WmiCompositeModel parent = reference.getParent();
        int targetIndex = parent.indexOf(reference);
        parent.replaceChild(underover, targetIndex);
        underover.replaceChildren(replacement, 0, 3);
    }


    /**
     * Set up a deferred update handler that selects the given model.
     */
    protected static void selectModel(WmiMathDocumentView docView, WmiModel model) {
        // Selection is deferred to a handler rather than made immediately.
        docView.setPendingPositionUpdateHandler(new ModelSelector(docView, model));
    }

    protected WmiMathModel createTablePlaceholder(WmiMathDocumentModel doc, WmiMathContext context) throws WmiNoWriteAccessException {
        // A "?" identifier coloured and flagged as a placeholder.
        WmiMathModel model = new WmiIdentifierModel(doc, "?", "?", context, false);
        model.addAttribute("foreground", PLACEHOLDER_COLOR);
        model.addAttribute(WmiFontAttributeSet.PLACEHOLDER_KEY, "true");
        return model;
    }



    /*
     * Position update handler that selects a text or composite model.
     */
    protected static class ModelSelector implements WmiPositionUpdateHandler {
        private WmiMathDocumentView docView;
        private WmiModel model;

        protected ModelSelector(WmiMathDocumentView docView, WmiModel model) {
            this.docView = docView;
            this.model = model;
        }

        public void updatePosition() throws WmiNoReadAccessException {
            if (model instanceof WmiTextModel) {
                WmiSearchAndSelect.selectTextModel(docView, (WmiTextModel) model);
            } else if (model instanceof WmiCompositeModel) {
                WmiSearchAndSelect.selectCompositeModel(docView, (WmiCompositeModel) model);
            }
        }
    }
}
