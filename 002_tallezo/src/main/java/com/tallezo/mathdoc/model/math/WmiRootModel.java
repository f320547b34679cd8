package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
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

/**
 * This class represents the root portion of a two dimensional math expression. Its semantic form is implied.
 */
public class WmiRootModel extends WmiTwoArgumentMathModel {

    private WmiMathSemantics semantics = null;
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();
    /**
     * Traversal visits child 1 before child 0. The mapping is its own inverse, so it serves both
     * lookup directions.
     */
    private static final int[] TRAVERSAL_ORDER_MAPPINGS = new int[] { 1, 0 };

    /**
     * Color attributes of the root model.
     */
    public static final String[] ATTRS = { "foreground", "background" };

    public WmiRootModel(WmiMathDocumentModel model, WmiModel base, WmiModel exponent, WmiMathContext context) throws WmiNoWriteAccessException {
        super(model, base, exponent);
        attributes = createCompatibleAttributeSet();
        // One attribute for each entry in ATTRS.
        attributes.addAttributes(context.createAttributes(ATTRS.length));
        // This must stay after super(). The semantics field initializer runs once the superclass
        // constructor returns and would reset any value set earlier to null.
        setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Create an empty Root model.
     * 
     * @param model
     *            document model for the root.
     * @param context
     *            formatting context for the empty root.
     */
    public WmiRootModel(WmiMathDocumentModel model, WmiMathContext context) {
        super(model);
        attributes = createCompatibleAttributeSet();
        attributes.addAttributes(context.createAttributes(ATTRS.length));
        setSemantics(IMPLIED_SEMANTICS);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.MATH_NROOT;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAttributeSet();
    }

    /**
     * Sets the semantics for this root model.
     * 
     * @param semantics
     *            the semantics governing this nroot model.
     */
    public void setSemantics(WmiMathSemantics semantics) {
        this.semantics = semantics;
    }

    /**
     * Retrieves the semantics for this root model.
     * 
     * @return the semantics governing this nroot model.
     */
    public WmiMathSemantics getSemantics() {
        return this.semantics;
    }

    /**
     * Converts the model to a DAG. Performed by using the semantics governing it.
     * 
     * @return a DAG equivalent to this model, null if unable.
     */
    public Dag toDag() throws WmiNoReadAccessException {
        return (semantics != null) ? semantics.toDag(this) : null;
    }

    /**
     * Replaces children at a given position. Negative positions are ignored.
     * 
     * @param replacement
     *            the children to substitute.
     * @param layoutIndex
     *            the location where children should be replaced.
     * @param numRemoveNodes
     *            the number of children to be removed.
     */
    @Override
    public void replaceChildren(WmiModel[] replacement, int layoutIndex, int numRemoveNodes) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        // Negative layout indices are dropped silently instead of being passed on.
        if (layoutIndex >= 0) {
            super.replaceChildren(replacement, layoutIndex, numRemoveNodes);
        }
    }

    /**
     * Indicates if a subselection should include the model's parent.
     * 
     * @return false always for this class.
     */
    public boolean isCrossBoundarySubselectable() {
        return false;
    }

    /**
     * Retrieves a child in traversal order.
     * 
     * @param index
     * @return a child in traversal order.
     * @throws WmiNoReadAccessException
     */
    public WmiModel getChildInTraversalOrder(int index) throws WmiNoReadAccessException {
        // Indices 0 and 1 are swapped. Any other index, including one out of range, goes straight
        // to getChild.
        if (-1 < index && index < TRAVERSAL_ORDER_MAPPINGS.length)
            return getChild(TRAVERSAL_ORDER_MAPPINGS[index]);
        else
            return getChild(index);
    }

    /**
     * Return the index of the given child in the traversal order.
     * 
     * @return -1 if the given child is not present, otherwise, its index in traversal order.
     * @throws WmiNoReadAccessException
     */
    public int indexOfInTraversalOrder(WmiModel child) throws WmiNoReadAccessException {
        int index = indexOf(child);
        for (int i = 0; i < TRAVERSAL_ORDER_MAPPINGS.length; i++) {
            if (TRAVERSAL_ORDER_MAPPINGS[i] == index)
                return i;
        }
        // A missing child's -1 matches no mapping entry, so it is returned unchanged.
        return index;
    }

    public WmiDeleteHandler getDeleteHandler() {
        // Created on first use and reused for later deletes.
        if (deleteHandler == null)
            deleteHandler = new WmiRootDeleteHandler(this);
        return deleteHandler;
    }

    /**
     * Determines if the child is displayed in script size.
     * 
     * @param child
     *            WmiModel to check.
     * @return true if the child is not the first child of this model.
     */
    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
        // Every child except the first is drawn in script size. With no children, nothing is
        // shrunk.
        return getChildCount() > 0 ? child != getChild(0) : false;
    }

    /**
     * A square root model is a specialized root which has only a base and reports at most one child.
     */
    public static class WmiSquareRootModel extends WmiRootModel {
        public WmiSquareRootModel(WmiMathDocumentModel model, WmiModel base, WmiMathContext context) throws WmiNoWriteAccessException {
            super(model, base, null, context);
        }

        public WmiModelTag getTag() {
            return WmiModelTag.MATH_SQUARE_ROOT;
        }

        /**
         * Hides the second child so a square root shows only its base. getChildCountForParsing
         * still reports the real count.
         */
        public int getChildCount() throws WmiNoReadAccessException {
            // report at most one child
            return (super.getChildCount() > 1) ? 1 : super.getChildCount();
        }

        public int getChildCountForParsing() throws WmiNoReadAccessException {
            return super.getChildCount();
        }

        /**
         * Only the base is visible here, and the swapped order would point index 0 at the hidden
         * child, so natural order is used.
         */
        public WmiModel getChildInTraversalOrder(int index) throws WmiNoReadAccessException {
            return getChild(index);
        }

        public int indexOfInTraversalOrder(WmiModel child) throws WmiNoReadAccessException {
            return indexOf(child);
        }
    }

    /**
     * Delete handler for root models. When a child has been deleted, the root is replaced in its parent by an empty
     * identifier (base deleted) or by its base (index deleted).
     */
    public class WmiRootDeleteHandler extends WmiTwoArgumentMathModel.WmiTwoArgumentMathDeleteHandler {
        public WmiRootDeleteHandler(WmiRootModel model) {
            super(model);
        }

        /**
         * Callback to indicate that this handler needs to be used.
         * 
         * @return Always true.
         */
        public boolean forceDeleteHandling() {
            return true;
        }

        /**
         * Replaces the root model in its parent once one of its children has been deleted.
         * 
         * @param deleteManager
         * @throws WmiNoWriteAccessException
         * @throws WmiNoReadAccessException
         * @throws WmiModelIndexOutOfBoundsException
         */
        protected void processRestructure(WmiDeleteManager deleteManager) throws WmiNoWriteAccessException, WmiNoReadAccessException, WmiModelIndexOutOfBoundsException {
            // Nothing is restructured until at least one child has been deleted.
            if (WmiModelUtil.getDeletedChildCount(model) > 0) {

                WmiModel restructured = null;
                WmiCompositeModel modelParent = WmiRootModel.this.getParent();
                // The index is read before replaceChild, which removes the root from its parent.
                int index = modelParent.indexOf(model);
                // The base is checked first, so if both children were deleted the result is an
                // empty identifier.
                if (WmiRootModel.this.getChild(0) instanceof WmiDeletePlaceholderModel) {
                    // Replace with an empty identifier token, initialized with a context
                    // built from the model's attributes
                    WmiMathContext context = new WmiMathContext((WmiFontAttributeSet) model.getAttributesForRead());
                    // The token takes the root's attributes, so it keeps the removed root's font
                    // and colors.
                    WmiIdentifierModel im = (WmiIdentifierModel) WmiMathFactory.createMathIdentifierToken(model.getDocument(), "", context);
                    restructured = im;
                } else if (WmiRootModel.this.getChild(1) instanceof WmiDeletePlaceholderModel) {
                    // Replace with the content that is present
                    restructured = WmiRootModel.this.getChild(0);
                }

                modelParent.replaceChild(restructured, index);
            }
        }
    }

}
