package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;

public class WmiArrayCompositeView extends WmiGenericView implements WmiCompositeView, WmiPositionedView {

    private static final float GROWTH_FACTOR = 1.5f;

    private static final int DEFAULT_INDENT = 2;

    protected static final int SEARCH_VERTICAL   = 1;
    protected static final int SEARCH_HORIZONTAL = 2;
    protected static final int SEARCH_BOTH       = SEARCH_VERTICAL | SEARCH_HORIZONTAL;

    /**
     * Collection of view (children) that make up this composite
     */
    protected WmiView[] children;
    /**
     * Index one past the last used slot in children, not a count; the live count is length -
     * baseIndex, and slots at or beyond length are spare capacity.
     */
    protected int length = 0;
    /**
     * Array index of the first live child. Public child indices are relative to it, and splitView
     * advances it past the children it hands off or discards.
     */
    private int baseIndex = 0;

    /**
     * Constructor.
     *
     * @param  model  the model that this view represents
     */
    public WmiArrayCompositeView(WmiModel model, WmiMathDocumentView docView){
        super(model, docView);
    }

    /**
     * Constructor.
     *
     * @param  model  the model that this view represents
     * @param  docView  the document's view
     * @param  parent the parent of this view
     */
    public WmiArrayCompositeView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    /**
     * Appends this view to the tail of the view list
     */
    public void appendView(WmiView view){
        // length is an absolute index, so the new view goes after every slot in use, including any
        // before baseIndex.
        ensureCapacity(length + 1);
        children[length++] = view;
        // A null view is stored as a placeholder; updateView later removes null slots.
        if(view != null){
            view.setParentView(this);
        }
    }

    /**
     * Removes a child view at a certain index.
     *
     * @param  index  the index of the item to remove
     */
    public void removeChild(int index){
        index += baseIndex;
        WmiView[] newChildren = new WmiView[children.length - 1];
        int j = 0;
        for (int i = 0; i < children.length; i++) {
            if (i != index) {
                newChildren[j++] = children[i];
            }
        }
        length--;
        children = newChildren;
    }

    /**
     * Inserts a view at the given index
     */
    public void insertView(WmiView view, int index){
        index += baseIndex;

        if(index < length){
            ensureCapacity(length + 1);
            // Shifts the tail one slot right to open the gap at index before the view is stored.
            System.arraycopy(children, index, children, index + 1, length - index);
            length++;
            children[index] = view;
            view.setParentView(this);
        } else {
            appendView(view);
        }
    }

    public void insertViews(WmiView[] views, int span, int index) {
        index += baseIndex;
        ensureCapacity(length + span);
        // When inserting at or past the end, nothing needs to move.
        if (length > index) {
            System.arraycopy(children, index, children, index + span, length - index);
        }
        for (int i = 0; i < span; i++) {
            views[i].setParentView(this);
        }
        // Copied after the tail has been shifted, so no existing child is overwritten.
        System.arraycopy(views, 0, children, index, span);
        length += span;
    }

    public int indexOf(WmiView child) {
        int index = -1;
        if (children != null) {
            for (int i = baseIndex; i < children.length; i++) {
                if (children[i] == child) {
                    index = i;
                    break;
                }
            }
        }
        // A child that is not found gives -1 - baseIndex, which is always negative.
        return index - baseIndex;
    }

    /**
     * Retrieves the view at the given offset in this views list.
     */
    public WmiView getChild(int index){
        index += baseIndex;
        WmiView child = null;
        // An index outside the live range gives null rather than an exception.
        if (children != null && index >= baseIndex && index < length){
            child = children[index];
        }
        return child;
    }

    /**
     * Returns the number of child views
     */
    public int getChildCount(){
        return length - baseIndex;
    }

    /**
     * Replaces a child view at a given index.
     *
     * @param view  Replaces the child at the given index.
     * @param position  the index of the child to replace.
     */
    public void replaceChild(WmiView view, int position) {
        position += baseIndex;

        children[position] = view;
    }

    /**
     * Ensures that the layout is valid
     */
    public void layoutView() throws WmiNoReadAccessException
    {
        // ensure any dirty or invalid children re-layout
        validateChildren();
        super.layoutView();
    }

    /**
     * Syncs up the view with its model
     */
    public void updateView() throws WmiNoReadAccessException {
        try {
            WmiModel model = getModel();
            if (model instanceof WmiCompositeModel) {
                WmiCompositeModel cmodel = (WmiCompositeModel)model;
                // length 0 means no child views exist yet, so they are all built from the model.
                if (length == 0) {
                    // this is the first time through -- let's create some views
                    initializeView(cmodel);
                } else if (cmodel.getChildCount() == 1 && length == 1) {
                    // With exactly one view and one model child, the cheaper single-child sync is
                    // used.
                    singleChildUpdate(cmodel);
                } else {
                    compoundUpdate(cmodel);
                }

                // remove any null entries from the views
                int pos = 0;
                // Compacts the null slots left for invisible or unbuildable children. For example,
                // [A, null, B] with length 3 becomes [A, B] with length 2.
                while (pos < length) {
                    if (children[pos] == null) {
                        if (pos < length - 1) {
                            System.arraycopy(children, pos+1, children, pos, length-pos-1);
                        }
                        length--;
                    } else {
                        pos++;
                    }
                }
            }
        } catch (WmiNoReadAccessException e) {
            // A read-access failure is logged, and the superclass update still runs.
            WmiErrorLog.log(e);
        }
        super.updateView();
    }

    /**
     * Traverses the observer list associated with the passed in model and counts
     * the number of unique view observers. Used to determine if a view is uniquely
     * associated with the provided model.
     *
     * @param  model  the model-tree
     *
     * @return  <code>true</code> if a single view observer exists with the specified
     *          document view for the given model-tree, <code>false</code> otherwise
     */
    public static boolean hasUniqueViewObserver(WmiModel model, WmiMathDocumentView docView) {
        // Counts only observers that are views of this document view. A null model, no matching
        // observer, or more than one gives false.
        int count = 0;
        if (model != null) {
            WmiModelObserver observer = model.getObserver();
            while (observer != null) {
                if (observer instanceof WmiView && ((WmiView)observer).getDocumentView() == docView) {
                    count++;
                }

                observer = observer.getNextObserver();
            }
        }

        if (count == 1) {
            return true;
        } else {
            return false;
        }
    }

    public String debugPrint(int indent) throws WmiNoReadAccessException {
        StringBuffer sb = new StringBuffer();
        String name = getDebugName();

        sb.append("\n");
        sb.append(createIndent(indent));
        sb.append("<");
        sb.append(name);
        sb.append(" x = ");
        sb.append(getHorizontalOffset());
        sb.append(" y = ");
        sb.append(getVerticalOffset());
        sb.append(" width = ");
        sb.append(width);
        sb.append(" height = ");
        sb.append(height);
        // Each null child is printed as <NULL/> so the printed output keeps every slot.
        if (length != 0) {
            sb.append(">");
            WmiView child;
            for (int i = baseIndex; i < length; i++) {
                child = children[i];
                if(child != null){
                    sb.append(child.debugPrint(indent + DEFAULT_INDENT));
                } else {
                    sb.append("<NULL/>");
                }
            }

            sb.append("\n");
            sb.append(createIndent(indent));
            sb.append("</");
            sb.append(name);
            sb.append(">");
        } else {
            sb.append("/>");
        }

        return sb.toString();
    }

    /**
     * Creates a copy of this view and returns it. The copy contains a routine
     * for returning a view list that's an exact copy of the current
     * view's list, so that subclasses don't have to translate the generic data
     * structure if possible.
     *
     * @return  an exact copy of this view
     */
    public WmiView copyView() {
        WmiArrayCompositeView copy = (WmiArrayCompositeView)super.copyView();

        // Copies only the live children from baseIndex on, so the copy starts its array at 0.
        int size = length - baseIndex;
        copy.children = new WmiView[size];
        for (int i = 0; i < size; i++) {
            WmiView child = children[i + baseIndex];
            child = child.copyView();
            copy.children[i] = child;
            child.setParentView(copy);
        }

        copy.length = size;

        // Links are built only after every copied child is in place and parented to the copy.
        copy.addNavigationLinks();

        return copy;
    }

    public WmiView splitView(int offset, int consume) {
        WmiArrayCompositeView copy = null;
        try {
            copy = (WmiArrayCompositeView) this.clone();
        } catch ( CloneNotSupportedException e ) {
            WmiErrorLog.log(e);
        }

        // The first offset live children move to the returned copy. The next consume children are
        // dropped, and this view keeps the rest. For example, with [A, B, C, D], offset 2 and
        // consume 1, the copy holds [A, B] and this view keeps only D, with baseIndex 3.
        WmiView[] leftKids = new WmiView[offset];
        System.arraycopy(children, baseIndex, leftKids, 0, offset);
        Arrays.fill(children, baseIndex, baseIndex + offset + consume, null);
        baseIndex += (offset + consume);
        copy.length = offset;
        copy.children = leftKids;
        // clone() is shallow, so these would otherwise be shared with this view. They are cleared
        // so the copy rebuilds its own.
        copy.locations = null;
        copy.neighbors = null;
        copy.baseIndex = 0;
        for (int i = 0; i < offset; i++) {
            WmiView child = copy.children[i];
            child.setParentView(copy);
        }

        // Both halves have lost children, so both must lay out again.
        this.markInvalid(LAYOUT_VALIDITY);
        copy.markInvalid(LAYOUT_VALIDITY);

        return copy;
    }

    //////////////////////////////DRAWING AND Markers//////////////////////////////////////////

    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
        path.push(getHorizontalOffset(), getVerticalOffset());
        drawChildren(g, path, bounds);
        path.pop();
    }

    protected void drawChildren(Graphics g, WmiRenderPath path, Rectangle bounds) {
        for (int i = 0; i < length; i++) {
            WmiPositionedView child = (WmiPositionedView)children[i];
            if (child != null) {
                child.draw(g, path, bounds);
            }

            // The path advances for null slots too, which keeps it in step with the child slot
            // index.
            path.next();
        }
    }

    /**
     * Retrieves the view that contains the given point.
     *
     * @param  pt  the point the view must contain
     */
    public WmiPositionedView getChildView(Point pt){
        WmiPositionedView view = null;
        Rectangle childBounds;
        // The first child whose bounds contain the point wins.
        for (int i = 0; i < length; i++) {
            WmiView child = getChild(i);
            if (child instanceof WmiPositionedView) {
                childBounds = ((WmiPositionedView)child).getBounds();
                if (childBounds != null && childBounds.contains(pt)) {
                    view = (WmiPositionedView) child;
                    break;
                }
            }
        }
        return view;
    }

    /**
     * Locates the child view that's closest (vertically and then horizontally)
     * to the point.  <code> leftBias </code> changes how clicks at the boundries
     * between adjacent symbols, which side of a particular symbol the click rests
     * on effects which view will be considered the closest.
     *
     * @param  pt  is the point to search from
     */
    public WmiPositionedView getNearestChildView(Point pt){
        return getNearestChildView(pt, SEARCH_BOTH);
    }

    /**
     * Based on the search criteria, this routine returns the error for the specified
     * child. Situations where link flags aren't set are outlined below:
     * <table border="2" CELLPADDING="5">
     *   <tr><th>Search criteria</th><th>Leftbias</th><th>Upbias</th></tr>
     * <tr><td>Horizontal</td><td>True</td><td>False</td></tr>
     * <tr><td>both</td><td>True</td><td>True</td></tr>
     * </table>
     *
     * @param pt the point to search from
     * @param child the child we're trying to get the error for
     * @param searchType the left, right and vertical position relative to the
     *        position to search from.
     * @param biases the biases of the search. biases[0] is set to true if the
     *        left bias applies. Bias up is stored in biases[1].
     *
     * @return the distance error of the child from the point
     */
    protected int getChildError(Point pt, WmiPositionedView child,
                                int searchType, boolean[] biases){
        int error = 0;
        Rectangle childBounds = child.getBounds();
        int dy = 0;
        int dx = 0;

        // Distance is measured to the nearest edge. A point within the child's span on an axis
        // adds 0 on that axis. biases[0] marks a child to the right of the point.
        if (childBounds.x > pt.x) {
            dx = childBounds.x - pt.x;
            if ((searchType == SEARCH_HORIZONTAL) || (searchType == SEARCH_BOTH)) {
                biases[0] = true;
            }
        } else if ((childBounds.x + childBounds.width) < pt.x) {
            dx = pt.x - childBounds.x - childBounds.width;
        }

        // biases[1] marks a child below the point.
        if (childBounds.y > pt.y) {
            dy = childBounds.y - pt.y;
            if ((searchType == SEARCH_VERTICAL) || (searchType == SEARCH_BOTH)) {
                biases[1] = true;
            }
        } else if ((childBounds.y + childBounds.height) < pt.y) {
            dy = pt.y - childBounds.y - childBounds.height;
        }

        if (searchType == SEARCH_BOTH) {
            // Squared distance, with no square root, because it is only compared. For example, dx
            // 3 and dy 4 give 25.
            error = (dx*dx) + (dy*dy);
        } else if (searchType == SEARCH_HORIZONTAL) {
            error = Math.abs(dx);
        } else if (searchType == SEARCH_VERTICAL) {
            error = Math.abs(dy);
        }
        return error;
    }

    /**
     * Gets the nearest view to the specified point, considering the search criteria
     *
     * @param pt the point to search from
     * @param searchType the left, right and vertical position relative to the
     *        position to search from.
     */
    protected WmiPositionedView getNearestChildView(Point pt, int searchType){
        WmiPositionedView view = null;
        WmiPositionedView closestView = null;
        int minError = Integer.MAX_VALUE;
        boolean biasLeft = false;
        boolean biasUp = false;

        int error;
        for (int i = 0; i < length; i++) {
            error = 0;
            WmiView child = getChild(i);
            if (child instanceof WmiPositionedView && ((WmiPositionedView)child).isNavagableView()) {
                Rectangle childBounds = ((WmiPositionedView) child).getBounds();
                if (childBounds != null) {
                    // A child that contains the point is returned at once, without further
                    // comparison.
                    if (childBounds.contains(pt)) {
                        view = (WmiPositionedView) child;
                        break;
                    }
                    boolean[] biases = new boolean[2];
                    biases[1] = false;
                    biases[0] = false;
                    error = getChildError(pt, (WmiPositionedView) child,
                                          searchType, biases);
                    biasLeft = biases[0];
                    biasUp = biases[1];
                    if (error < minError) {
                        minError = error;
                        closestView = (WmiPositionedView) child;
                    } else {
                        // On a tie, a later child replaces the current best only if it lies
                        // neither right of nor below the point.
                        if ((error == minError) &&
                            ((!biasLeft && !biasUp) || (closestView == null))) {
                            closestView = (WmiPositionedView) child;
                        }
                    }
                }
            }
        }
        if (view == null) {
            view = closestView;
        }
        return view;
    }

    public void drawStub(Graphics g, WmiRenderPath path, Rectangle bounds) {}

    /////////////////////////////END DRAWING AND Markers///////////////////////////////////////

    /////////////////////////////PRIVATE HELPERS///////////////////////////////////////

    /**
     * Asks all the children (views) to layout again.
     */
    protected void validateChildren() throws WmiNoReadAccessException
    {
        for (int i = 0; i < length; i++) {
            WmiView child = getChild(i);
            if (child instanceof WmiPositionedView) {
                // Only children with invalid layout are laid out again, then checked for repaint.
                if (!child.isLayoutValid()) {
                    ((WmiPositionedView) child).layoutView();
                    ((WmiPositionedView) child).checkRepaint();
                }
            }
        }
    }

    public void resetPaintFlags()
    {
        super.resetPaintFlags();
        for (int i = 0; i < length; i++) {
            WmiView child = getChild(i);
            if (child instanceof WmiPositionedView) {
                WmiPositionedView posView = (WmiPositionedView)child;
                // Only children with a pending repaint flag are reset, and each resets its own
                // subtree.
                if (posView.getCheckRepaint() || posView.getForceRepaint()) {
                    posView.resetPaintFlags();
                }
            }
        }
    }

    /**
     * Create view children for each model child.
     */
    protected void initializeView(WmiCompositeModel model) throws WmiNoReadAccessException {
        length = model.getChildCount();
        WmiView[] views = new WmiView[length];

        WmiViewFactory factory = getViewFactory();
        if (factory != null) {
            for (int i = 0; i < length; i++) {
                WmiModel child = model.getChild(i);
                // A null or invisible model child leaves a null slot, which updateView then
                // compacts away.
                if(child != null && child.isVisible()){
                    views[i] = factory.createView(model.getChild(i), this);
                }
            }
        } else {
            // Without a factory every slot stays null, so the view ends up with no children.
            WmiErrorLog.log(new Exception("Unable to locate view factory"));
        }

        children = views;
    }

    /**
     * Ensures that the child array can hold at least size child views.
     *
     * @param  size  the required capacity
     */
    protected void ensureCapacity(int size){
        if(children == null) {
            children = new WmiView[size];
        } else if (children.length < size) {
            // Grows by about half again, with +1 so an empty array still grows: length 4 becomes
            // (int)(1.5 * 4) + 1 = 7. If that is still below size, size is used.
            int newLength = (int)(GROWTH_FACTOR * children.length) + 1;
            if (newLength < size) {
                newLength = size;
            }
            WmiView[] newArray = new WmiView[newLength];
            // Only the first length slots hold children, so only they are copied.
            System.arraycopy(children, 0, newArray, 0, length);
            children = newArray;
        }
    }

    /**
     * This routine performs a sync between the view and the model where there
     * is a single view and a single child and the view is not uniquely
     * associated with the model. Thus, we can rely on the model testing for
     * equality in order to save ourselves some this->model traversals.
     *
     * We know that the view is a view for the model given, however, we need to
     * test that this view is <i>the</i> view for the model because it is
     * possible that multiple views are observering the model returned from
     * the recalc operation.
     */
    private void singleChildUpdate(WmiCompositeModel model) throws WmiNoReadAccessException
    {
        WmiModel child = model.getChild(0);
        WmiView childView = children[0];

        if (childView == null) {
            return;
        }

        WmiModel childModel = childView.getModel();
        // An existing view whose model has become invisible is released. It is not replaced.
        if (childModel != null && !childModel.isVisible()) {
            childView.release();
            children[0] = null;
            return;
        }

        // The view is rebuilt if the model child changed, or if other views of this document also
        // observe the model.
        if (childModel != child || !hasUniqueViewObserver(child, getDocumentView())) {
            WmiViewFactory factory = getViewFactory();
            if (factory != null) {
                // we need to thrown out the current view for this model
                childView.release();
                // If no factory is available, the old view is kept.
                children[0] = factory.createView(child, this);
            }
        }
    }

    /**
     * This routine is similar to the single-child update, but we need to
     * be a bit more careful when dealing with multiple views and multiple
     * children.
     */
    private void compoundUpdate(WmiCompositeModel model) throws WmiNoReadAccessException
    {
        WmiMathDocumentView docView = getDocumentView();

        int oldLength = length;
        int size = model.getChildCount();

        WmiView[] views = new WmiView[size];
        // viewIndex is a permutation of old slots. Matched views are swapped into the prefix
        // before viewOffset, so each old view is reused at most once. For example, old views [A,
        // B, C] with model children [mC, mA] reuse C and A, and only B is released.
        int[] viewIndex = new int[oldLength];
        int viewOffset = 0;

        WmiViewFactory factory = getViewFactory();

        int i;
        for (i = 0; i < oldLength; i++) {
            viewIndex[i] = i;
        }

        for (i = 0; i < size; i++) {
            WmiModel child = model.getChild(i);

            if (child != null) {
                for (int j = viewOffset; j < oldLength; j++) {
                    int index = viewIndex[j];
                    WmiView view = children[index];

                    if (view != null &&
                        view.getModel() == child &&
                        hasUniqueViewObserver(child, docView))
                    {

                        views[i] = view;

                        if (j != viewOffset) {
                            viewIndex[j] = viewIndex[viewOffset];
                            viewIndex[viewOffset] = index;
                        }
                        viewOffset++;
                        break;
                    }
                }

                if (child.isVisible()) {
                    if (views[i] == null && factory != null) {
                        views[i] = factory.createView(child, this);
                    }
                } else if (views[i] != null) {
                    // A reused view whose model is now invisible is released here. It sits in the
                    // matched prefix, so the final loop does not release it again.
                    views[i].release();
                    views[i] = null;
                }
            }
        }

        // Old views that no model child claimed are released.
        for (int j = viewOffset; j < oldLength; j++) {
            if (children[viewIndex[j]] != null) {
                children[viewIndex[j]].release();
            }
        }

        length = size;
        baseIndex = 0;
        children = views;
    }

    protected WmiViewFactory getViewFactory(){
        WmiViewFactory factory = null;
        WmiMathDocumentView docView = getDocumentView();
        if(docView != null){
            factory = docView.getViewFactory();
        }
        return factory;
    }

    public void release(){
        release(true);
    }

    /*
     * @see com.tallezo.mathdoc.view.WmiGenericView#release()
     */
    public void release(boolean recursive){
        // A non-recursive release drops the array without releasing the children.
        if (recursive && children != null) {
            for (int i = 0; i < length; i++) {
                WmiView child = children[i];
                if (child != null) {
                    child.release();
                    children[i] = null;
                }
            }
        }
        children = null;
        length = 0;
        super.release();
    }

    public boolean mergeFragmentsOnUpdate() {
        return false;
    }

    /////////////////////////////END PRIVATE HELPERS///////////////////////////////////////
}
