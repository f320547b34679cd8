/*
 * Models a base with subscript/superscript pairs written after it and, optionally, before it.
 * Child 0 is the base, followed by alternating subscript and superscript children, an optional
 * WmiMathPrescriptModel marker, and then the prescript pairs. A WmiMathNoneModel fills any script
 * slot that has no content. The traversal methods reorder children so the base comes first, then
 * the prescripts, then the postscripts, with the marker last. After a deletion, the nested delete
 * handler turns deleted scripts into None models and drops None/None pairs; it then pads the model
 * back into shape or replaces it in its parent with something simpler.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAbstractMathDeleteHandler;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiDeleteHandler;
import com.tallezo.mathdoc.model.WmiDeleteManager;
import com.tallezo.mathdoc.model.WmiDeletePlaceholderModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;

public class WmiMathMultiscriptModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel {

    /**
     * Stays null until the first getDeleteHandler call creates it; that same handler is returned
     * on every later call.
     */
    protected WmiDeleteHandler deleteHandler = null;

    /**
     * One instance shared by every multiscript model; both constructors install it, so
     * getSemantics returns it until setSemantics replaces it.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();
    private WmiMathSemantics semantics;

    public WmiMathMultiscriptModel(WmiMathDocumentModel doc) {
        super(doc);
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    public WmiMathMultiscriptModel(WmiMathDocumentModel doc, WmiModel[] children) throws WmiInvalidModelInitializationException {
        super(doc, children);
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAttributeSet();
    }

    public WmiModelTag getTag() {
        return WmiModelTag.MATH_MULTISCRIPTS;
    }

    /**
     * A model with no document counts as visible; otherwise it is visible unless the document
     * reports it as hidden.
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        boolean visible = true;
        WmiMathDocumentModel doc = this.getDocument();
        if (doc != null) {
            visible = !doc.isHidden(this);
        }
        return visible;
    }

    public Dag toDag() throws WmiNoReadAccessException {
        // TODO: not implemented, always returns null
        return null;
    }

    public void setSemantics(WmiMathSemantics semantics) {
        this.semantics = semantics;
    }

    public WmiMathSemantics getSemantics() {
        return this.semantics;
    }

    public boolean isCrossBoundarySubselectable() {
        return false;
    }

    public WmiDeleteHandler getDeleteHandler() {
        if (this.deleteHandler == null) {
            this.deleteHandler = new WmiMathMultiscriptDeleteHandler(this);
        }
        return this.deleteHandler;
    }

    /**
     * Only the base at index 0 is drawn at normal size, compared by identity. Every other child,
     * including the marker, uses script size, and with no children the result is false.
     */
    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
        boolean scriptSize = false;
        if (this.getChildCount() > 0) {
            scriptSize = (child != this.getChild(0));
        }
        return scriptSize;
    }

    /**
     * Maps a traversal position to a stored child. Take base(0), sub(1), sup(2), marker(3),
     * psub(4), psup(5): positions 1 and 2 give children 4 and 5, positions 3 and 4 give children 1
     * and 2, and position 5 gives the marker.
     */
    public WmiModel getChildInTraversalOrder(int index) throws WmiNoReadAccessException {
        int prescriptIndex = this.getPrescriptModelIndex();
        WmiModel returnModel;
        // With no marker (index -1), with the marker at 0, or for position 0 itself, traversal
        // order equals storage order.
        if (prescriptIndex > 0 && index > 0) {
            // Counts the children after the marker, which are the prescript slots; this is 2 in
            // the six-child example.
            int lengthPrescript = this.getChildCount() - prescriptIndex - 1;
            if (index <= lengthPrescript) {
                returnModel = this.getChild(index + prescriptIndex);
            }
            else if (index < this.getChildCount()) {
                // Positions past the prescripts shift back by that count onto the postscripts and
                // then the marker, so position 3 becomes child 1.
                returnModel = this.getChild(index - lengthPrescript);
            }
            else {
                // A position at or beyond the child count goes straight to getChild, so its
                // out-of-range handling applies.
                returnModel = this.getChild(index);
            }
        }
        else {
            returnModel = this.getChild(index);
        }

        return returnModel;
    }

    /**
     * Inverse of getChildInTraversalOrder. In the six-child example, children 1, 2 and 3 map to
     * positions 3, 4 and 5, and children 4 and 5 map to 1 and 2.
     */
    public int indexOfInTraversalOrder(WmiModel child) throws WmiNoReadAccessException {
        int prescriptIndex = this.getPrescriptModelIndex();
        int actualIndex = this.indexOf(child);
        int returnIndex;
        if (prescriptIndex > 0 && actualIndex > 0) {
            int lengthPrescript = this.getChildCount() - prescriptIndex - 1;
            int lengthPostscript = prescriptIndex - 1;
            // Stored positions 1 through prescriptIndex cover the postscripts and the marker; they
            // move behind the prescripts.
            if (actualIndex <= lengthPostscript + 1) {
                returnIndex = actualIndex + lengthPrescript;
            }
            else if (actualIndex < this.getChildCount()) {
                // Prescript children move forward to follow the base directly, so child 4 becomes
                // position 1 when the marker sits at 3.
                returnIndex = actualIndex - prescriptIndex;
            }
            else {
                returnIndex = actualIndex;
            }
        }
        else {
            returnIndex = actualIndex;
        }

        return returnIndex;
    }

    /**
     * Returns the index of the first marker child found, or -1 when there is none. Callers test
     * for a negative result to detect a model without prescripts.
     */
    private int getPrescriptModelIndex() throws WmiNoReadAccessException {
        for (int i = 0; i < this.children.length; i++) {
            if (this.getChild(i) instanceof WmiMathPrescriptModel) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marker child separating postscript pairs from prescript pairs. It reports no semantics,
     * ignores setSemantics, and requests script size for any child.
     */
    public static class WmiMathPrescriptModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel {
        public WmiMathPrescriptModel(WmiMathDocumentModel doc) {
            super(doc);
        }

        public WmiModelTag getTag() {
            return WmiModelTag.MATH_PRESCRIPTS;
        }

        public boolean isVisible() throws WmiNoReadAccessException {
            boolean visible = true;
            WmiMathDocumentModel doc = this.getDocument();
            if (doc != null) {
                visible = !doc.isHidden(this);
            }
            return visible;
        }

        public Dag toDag() throws WmiNoReadAccessException {
            // TODO: not implemented, always returns null
            return null;
        }

        public void setSemantics(WmiMathSemantics semantics) {
            // the prescript model has no semantics

        }

        public WmiMathSemantics getSemantics() {
            // the prescript model has no semantics
            return null;
        }

        public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
            return true;
        }
    }

    /**
     * Fills a script slot that has no content so subscripts and superscripts stay paired. It has
     * no semantics and never requests script size.
     */
    public static class WmiMathNoneModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel {
        public WmiMathNoneModel(WmiMathDocumentModel doc) {
            super(doc);
        }

        public WmiModelTag getTag() {
            return WmiModelTag.MATH_NONE;
        }

        public boolean isVisible() throws WmiNoReadAccessException {
            boolean visible = true;
            WmiMathDocumentModel doc = this.getDocument();
            if (doc != null) {
                visible = !doc.isHidden(this);
            }
            return visible;
        }

        public Dag toDag() throws WmiNoReadAccessException {
            // TODO: not implemented, always returns null
            return null;
        }

        public void setSemantics(WmiMathSemantics semantics) {
            // the none model has no semantics

        }

        public WmiMathSemantics getSemantics() {
            // the none model has no semantics
            return null;
        }

        public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
            return false;
        }

    }

    /**
     * Restructures a multiscript model after some of its children were replaced by delete
     * placeholders. The order of steps is fixed: remove a deleted base, neutralise deleted
     * scripts, tidy empty pairs, then build a row or rebuild the scripts.
     */
    public static class WmiMathMultiscriptDeleteHandler extends WmiAbstractMathDeleteHandler {

        /**
         * Private, so within this code only getDeleteHandler creates it, always bound to its own
         * multiscript model.
         */
        private WmiMathMultiscriptDeleteHandler(WmiMathMultiscriptModel arg) {
            this.model = arg;
        }

        protected void processRestructure(WmiDeleteManager manager) throws WmiNoWriteAccessException, WmiNoReadAccessException, WmiModelIndexOutOfBoundsException {

            boolean convertToMRow = false;

            // A placeholder at index 0 means the base itself was deleted. Removing it shifts every
            // script down by one, and a row build replaces the usual rebuild.
            if (this.model.getChild(0) instanceof WmiDeletePlaceholderModel) {
                // the base was deleted: remove it from the model and convert the scripts to a row
                convertToMRow = true;
                this.model.removeChild(0);
            }

            // Each pass handles the first remaining placeholder. The loop ends because every
            // placeholder is either removed or swapped for a None model.
            while (WmiModelUtil.getDeletedChildCount(this.model) > 0) {
                int position = WmiModelUtil.getFirstDeletePlaceHolderPosition(this.model);
                WmiDeletePlaceholderModel deleted = (WmiDeletePlaceholderModel) this.model.getChild(position);
                WmiModel replaced = deleted.getReplacedModel();
                // A deleted None is dropped outright. A deleted real script becomes a None so that
                // its partner keeps its subscript or superscript slot.
                if (replaced instanceof WmiMathNoneModel) {
                    this.model.removeChild(position);
                } else {
                    this.model.replaceChild(new WmiMathNoneModel(this.model.getDocument()), position); // replace the deleted script with a none model
                }
            }

            // Cleanup the superscripts and subscripts if needs be
            processCleanup(manager);
            // Cleanup may just have placed new placeholders around None pairs. A deleted base
            // leads to the row build; otherwise the prescript rebuild runs.
            if (convertToMRow) {
                buildMRow();
            } else {
                rebuildPrescripts();
            }
        }

        /**
         * Gathers the surviving scripts of a model whose base is gone and replaces the model in
         * its parent with an inline row. The prescripts come first, then the postscripts.
         */
        private void buildMRow() throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // Buckets: 0 holds postscript subscripts, 1 postscript superscripts, 2 prescript
            // subscripts and 3 prescript superscripts.
            WmiInlineMathModel[] scripts = new WmiInlineMathModel[4];
            WmiMathDocumentModel doc = this.model.getDocument();
            for (int i = 0; i < 4; i++) {
                scripts[i] = new WmiInlineMathModel(doc);
            }

            int size = this.model.getChildCount();
            int index = 0;
            for (int i = 0; i < size; i++) {
                WmiModel child = this.model.getChild(i);
                if (!(child instanceof WmiMathNoneModel)) {
                    // The marker switches to the prescript buckets. It skips the toggle below, so
                    // the first prescript lands in bucket 2.
                    if (child instanceof WmiMathPrescriptModel) {
                        index = 2;
                        continue;
                    } else {
                        scripts[index].appendChild(child);
                    }
                }
                // Every other child, None included, flips between the subscript and superscript
                // bucket of the current group. For a, None, marker, None, b this puts a in bucket
                // 0 and b in bucket 3.
                if (index % 2 == 0) {
                    index++;
                } else {
                    index--;
                }
            }

            WmiModel pre = processScripts(scripts[2], scripts[3]);
            WmiModel post = processScripts(scripts[0], scripts[1]);

            // If no script content survives, nothing is replaced and the multiscript model stays
            // in its parent.
            if(pre == null && post == null) {
                return;
            }

            WmiInlineMathModel inline = new WmiInlineMathModel(doc);
            if (pre != null) {
                inline.appendChild(pre);
            }
            if (post != null) {
                inline.appendChild(post);
            }

            // The new row takes this model's position in the parent; an index failure is logged
            // instead of thrown.
            WmiCompositeModel parent = this.model.getParent();
            index = parent.indexOf(this.model);

            try {
                parent.replaceChild(inline, index);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }

        /**
         * Returns a combined sub/superscript model when both rows have content, the single
         * non-empty row when only one does, and null when both are empty.
         */
        private WmiModel processScripts(WmiCompositeModel sub, WmiCompositeModel sup) throws WmiNoReadAccessException {
            WmiModel build = null;
            int subCount = sub.getChildCount();
            int supCount = sup.getChildCount();
            if (subCount > 0 && supCount > 0) {
                WmiMathDocumentModel doc = sub.getDocument();
                WmiAttributeSet attribs = sub.getAttributesForRead();
                // If the subscript row's attributes are not font attributes, a fresh math
                // attribute set supplies the context.
                if (!(attribs instanceof WmiFontAttributeSet)) {
                    attribs = new WmiMathAttributeSet();
                }

                WmiMathContext context = new WmiMathContext((WmiFontAttributeSet) attribs);
                // The combined model needs a base, so a new identifier token from the factory
                // stands in for the deleted one.
                WmiModel base = WmiMathFactory.createMathIdentifierToken(doc, "", context);
                build = new WmiSubSupModel(doc, base, sub, sup, context);
            } else {
                if (subCount > 0) {
                    build = sub;
                } else if (supCount > 0) {
                    build = sup;
                }
            }
            return build;
        }

        /**
         * Runs only when cleanup left no placeholders; otherwise nothing changes in this pass.
         */
        private void rebuildPrescripts() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
            if (WmiModelUtil.getDeletedChildCount(this.model) == 0) {
                int prescriptIndex = ((WmiMathMultiscriptModel) this.model).getPrescriptModelIndex();
                // Two children here are the base and the marker with no scripts, so the base alone
                // replaces the model in its parent.
                if (this.model.getChildCount() == 2) {
                    WmiCompositeModel parent = this.model.getParent();
                    int index = parent.indexOf(this.model);
                    WmiModel base = this.model.getChild(0);
                    parent.replaceChild(base, index);
                } else if (this.model.getChildCount() == 4 && prescriptIndex == 3) {
                    buildSubSupModels();
                } else {
                    // When the marker is the last child, two None models give the prescripts one
                    // pair.
                    if (this.model.getChildCount() == prescriptIndex + 1) {
                        this.model.appendChild(new WmiMathNoneModel(this.model.getDocument()));
                        this.model.appendChild(new WmiMathNoneModel(this.model.getDocument()));
                    }
                    // When the marker directly follows the base, two Nones inserted at index 1
                    // give the postscripts one pair. For example, base, marker, psub, psup becomes
                    // base, None, None, marker, psub, psup.
                    if (prescriptIndex == 1) {
                        this.model.addChild(new WmiMathNoneModel(this.model.getDocument()), 1);
                        this.model.addChild(new WmiMathNoneModel(this.model.getDocument()), 1);
                    }
                }
            }
        }

        /**
         * Replaces None/None pairs with placeholders and marks the model on the delete manager. A
         * model without a marker also gets a marker appended here.
         */
        private void processCleanup(WmiDeleteManager manager) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
            int prescriptIndex = ((WmiMathMultiscriptModel) this.model).getPrescriptModelIndex();

            // If prescriptIndex == -1, then there's no prescripts.
            if (prescriptIndex < 0) {
                // Adjacent 'None' sub- and superscript pairs are stale and get removed.
                for (int i = 1; i < this.model.getChildCount(); i += 2) {
                    if (this.model.getChild(i) instanceof WmiMathNoneModel && this.model.getChild(i + 1) instanceof WmiMathNoneModel) {
                        // Each placeholder wraps the old None model, so a later check on its
                        // replaced model still sees a None.
                        this.model.replaceChild(new WmiDeletePlaceholderModel(this.model.getChild(i)), i);  // these will be removed elsewhere
                        this.model.replaceChild(new WmiDeletePlaceholderModel(this.model.getChild(i + 1)), i + 1);
                        manager.mark(this.model);
                    }
                }
                // Append the prescript model at the end
                this.model.appendChild(new WmiMathPrescriptModel(this.model.getDocument()));
                // After this branch the model has a marker, whose position rebuildPrescripts then
                // reads.
                return;
            }

            // We have a prescript model
            // Postscript cleanup - clear sequential 'None' models from the postscript
            for (int i = prescriptIndex + 1; i < this.model.getChildCount(); i += 2) {
                // Steps two children at a time, starting at the first slot after the marker.
                if (this.model.getChild(i) instanceof WmiMathNoneModel && this.model.getChild(i + 1) instanceof WmiMathNoneModel) {
                    this.model.replaceChild(new WmiDeletePlaceholderModel(this.model.getChild(i)), i);  // these will be removed elsewhere
                    this.model.replaceChild(new WmiDeletePlaceholderModel(this.model.getChild(i + 1)), i + 1);
                    manager.mark(this.model);
                }

            }

            // Prescript
            for (int i = 1;  i < prescriptIndex; i+=2) {
                // Steps through the pairs lying between the base and the marker.
                if (this.model.getChild(i) instanceof WmiMathNoneModel && this.model.getChild(i + 1) instanceof WmiMathNoneModel) {
                    this.model.replaceChild(new WmiDeletePlaceholderModel(this.model.getChild(i)), i);  // these will be removed elsewhere
                    this.model.replaceChild(new WmiDeletePlaceholderModel(this.model.getChild(i + 1)), i + 1);
                    manager.mark(this.model);
                }
            }
        }

        /**
         * Tests if the model is a non-empty delete place holder for use when building a list string
         * of deleted items.
         *
         * @param testModel The model to use for the test.
         * @return A boolean indicating if the model is non-empty place holder.
         * @throws WmiNoReadAccessException
         */
        protected boolean isNonEmptyPlaceholder(WmiModel testModel) throws WmiNoReadAccessException {
            boolean nonEmptyPlaceholder = false;

            if (testModel instanceof WmiDeletePlaceholderModel) {
                WmiDeletePlaceholderModel placeHolder = (WmiDeletePlaceholderModel) testModel;
                WmiModel replaced = placeHolder.getReplacedModel();
                // Empty identifiers and None models count as empty even when deleted; a model that
                // is not a placeholder yields false.
                nonEmptyPlaceholder = !(WmiModelUtil.isEmptyIdentifierModel(replaced) || replaced instanceof WmiMathNoneModel);
            }

            return nonEmptyPlaceholder;
        }

        /**
         * Expects base, subscript, superscript and marker, and puts the simplest equivalent model
         * in this model's place in the parent.
         */
        private void buildSubSupModels() throws WmiNoWriteAccessException, WmiNoReadAccessException, WmiModelIndexOutOfBoundsException {
            WmiCompositeModel myParent = this.model.getParent();
            int index = myParent.indexOf(this.model);

            WmiModel restructured = null;
            if (!(this.model.getChild(1) instanceof WmiMathNoneModel) && !(this.model.getChild(2) instanceof WmiMathNoneModel)) {
                WmiFontAttributeSet fontAttrib = new WmiFontAttributeSet();
                // The model's own attributes supply the context when they are font attributes;
                // otherwise a new font attribute set is used.
                if (this.model.getAttributes() instanceof WmiFontAttributeSet) {                    
                    fontAttrib = (WmiFontAttributeSet) this.model.getAttributes();
                }
                WmiMathContext context = new WmiMathContext(fontAttrib);
                restructured = new WmiSubSupModel(this.model.getDocument(), this.model.getChild(0), this.model.getChild(1), this.model.getChild(2), context);
            } else if (!(this.model.getChild(1) instanceof WmiMathNoneModel)) {
                // The single-script models receive a null context, unlike the combined case.
                restructured = new WmiSubscriptModel(this.model.getDocument(), this.model.getChild(0), this.model.getChild(1), null);
            } else if (!(this.model.getChild(2) instanceof WmiMathNoneModel)) {
                restructured = new WmiSuperscriptModel(this.model.getDocument(), this.model.getChild(0), this.model.getChild(2), null);
            } else {
                // Both slots hold None, so the bare base replaces the model.
                restructured = this.model.getChild(0);
            }
            myParent.replaceChild(restructured, index);
        }
    }

    /**
     * Appends at the end through replaceChildren. A None appended when exactly three children
     * exist (base plus one pair) is stored as a prescript marker instead.
     */
    public void appendChild(WmiModel model) throws WmiNoWriteAccessException {
        WmiModel[] add = new WmiModel[1];
        add[0] = model;
        try {
            int position = this.getChildCount();
            if(position == 3 && model instanceof WmiMathNoneModel) {
                // we have to append a prescript model
                add[0] = new WmiMathPrescriptModel(model.getDocument());
            }

            // The current child count is passed as the position, together with a replace count of
            // zero.
            replaceChildren(add, position, 0);
        } catch (WmiNoReadAccessException readE) {
            // Read and index failures are printed here and are not passed on to the caller.
            readE.printStackTrace();
        } catch (WmiModelIndexOutOfBoundsException boundsE) {
            boundsE.printStackTrace();
        }
    }
}
