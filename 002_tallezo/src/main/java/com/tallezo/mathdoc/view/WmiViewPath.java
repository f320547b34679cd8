package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.util.WmiAncestorPath;

/**
 * The path to a view relative to the root document view.
 * The path specification is a stack beginning with the child index
 * of the relative root view and ending with the index of the leaf (child) most view.
 * The path doesn't include the relative root view itself,
 * only the children of that view.
 * The document view itself needn't be specified because a document view can't be a child in the view
 * hierarchy (document views always stand alone in the document).
 * For example. a path of (10,5,2) refers to the 3rd child of the 6th child of the 11th child of the
 * document view's (0-based counting).
 */
public class WmiViewPath extends WmiAncestorPath {

    /**
     * Create an empty view path.
     */
    public WmiViewPath() {
        super();
    }

    /**
     * Create a view path from the given parameter
     */
    public WmiViewPath(WmiViewPath reference) {
        super(reference);
    }

    /**
     * Create a view path from the given view to the document view.
     * This assumes the given view is the document view or is one of its children.
     */
    public WmiViewPath(WmiView reference) {
        // Indices are pushed leaf first. A view its parent doesn't list is skipped, so the path is
        // shorter. A null reference gives an empty path.
        int index;

        //  Climb the view tree up to the nearest document view,
        // recording the child index at each level.
        WmiCompositeView parent = null;
        if (reference != null) {
            parent = reference.getParentView();
        }
        // The climb stops below the first document view ancestor, so that view never appears in
        // the path.
        while (parent != null && !(parent instanceof WmiMathDocumentView)) {

            index = parent.indexOf(reference);
            if (index >= 0) {
                this.push(index);
            }

            reference = parent;
            parent = reference.getParentView();
        }

        //  The path must now be reversed.
        int i;
        // This swaps the first length entries in place. A pushed stack of (2,5,10) becomes
        // (10,5,2).
        int j = length - 1;
        int temp = -1;

        for (i = 0; i < j; i++, j--) {
            temp = path[i];
            path[i] = path[j];
            path[j] = temp;
        }
    }

    /**
     * The common parent of two view paths.
     */
    public static WmiViewPath commonParent(WmiViewPath firstPath, WmiViewPath secondPath) {
        // Catch if we got null
        WmiViewPath parent = new WmiViewPath();
        // A null argument gives an empty path, never null.
        if (firstPath == null || secondPath == null) {
            return parent;
        }

        // Work on clones, because pop would otherwise shorten the caller's paths.
        WmiViewPath first = (WmiViewPath) firstPath.clone();
        WmiViewPath second = (WmiViewPath) secondPath.clone();

        // Drop the longer path to the same depth as the other.
        while (first.depth() > second.depth()) {
            first.pop();
        }
        while (second.depth() > first.depth()) {
            second.pop();
        }

        // Compare from the root and stop at the first mismatch. (10,5,2) and (10,5,7,1) give
        // (10,5).
        for (int idx = 0; idx < first.depth(); idx++) {
            if (first.peek(idx) == second.peek(idx)) {
                parent.push(first.peek(idx));
            } else {
                break;
            }
        }

        return parent;
    }

    /**
     * Create the model position from the full view path, given by this object, and the document view.
     */
    public WmiModelPosition createModelPosition(WmiMathDocumentView docView) throws WmiInvalidModelInitializationException {
        int index;
        WmiView view = docView;
        int size = this.depth();
        int offset = 0;

        for (int i = 0; i < size; i++) {
            index = peek(i);

            // A switchable view is replaced by its root physical view before indexing, when it has
            // one.
            if (view instanceof WmiSwitchableCompositeView) {
                WmiView physicalView = ((WmiSwitchableCompositeView) view).getRootPhysicalView();
                if (physicalView != null) {
                    view = physicalView;
                }
            }

            if (view instanceof WmiCompositeView) {
                // A negative entry is a leaf offset, not a child index, so descent stops here.
                if (index < 0) {
                    offset = index;
                    break;
                }

                WmiCompositeView cv = (WmiCompositeView) view;
                if (index >= cv.getChildCount()) {
                    // An index past the last child becomes -1. For a text view that turns into the
                    // end position below.
                    offset = -1;
                    break;
                }
                view = cv.getChild(index);
            } else {
                // On a non-composite view the current entry is taken as the offset into it.
                if (i < size) {
                    offset = index;
                }
                break;
            }
        }

        WmiModel model = (view != null) ? view.getModel() : null;
        if (view instanceof WmiTextView) {
            // A negative offset means the end of the text. The view's start offset then makes it
            // model-relative: start 4 with 3 positions gives 7.
            if (offset < 0) {
                offset = ((WmiTextView) view).getTraversableCount();
            }
            offset += ((WmiTextView) view).getStartOffset();
        }

        return new WmiModelPosition(model, offset);
    }

    /**
     * Extract the position view corresponding to this view path, from the given document view.
     *
     * @param docView the document view from which to find the internal view of this path
     * @return the WmiView that corresponds to this path, or the closest one
     */
    public WmiView extractView(WmiMathDocumentView docView) {
        return extractView(docView, null);
    }


    /**
     * Extract the position view corresponding to this view path, from the given document view.  The
     * returned view is the one denoted by the view path, except in the case of offsets.  The
     * position in the document denoted by the view path may be at a particular child index of the
     * returned view (there are no child views in the document for child offsets).  In this case, the
     * offset is placed as the first entry of the provided offset array.
     *
     * @param docView the document view from which to find the internal view of this path
     * @param offset a single-element placeholder to get the offset of the document position in the view
     * @return the WmiView that corresponds to this path, or the closest, if a leaf offset is required
     */
    public WmiView extractView(WmiMathDocumentView docView, int[] offset) {
        WmiView view = docView;
        WmiCompositeView cv;
        int i, size, index;
        WmiView physicalView;

        for (i = 0, size = this.depth(); i < size; i++) {
            index = peek(i);
            // Unlike createModelPosition, a negative entry is checked before any switchable view
            // is resolved.
            if (index < 0) {
                if (offset != null) {
                    offset[0] = index;
                }
                break;
            }

            if (view instanceof WmiSwitchableCompositeView) {
                physicalView = ((WmiSwitchableCompositeView) view).getRootPhysicalView();
                if (physicalView != null) {
                    view = physicalView;
                }
            }
            if (view instanceof WmiCompositeView) {
                cv = (WmiCompositeView) view;
                if (index < cv.getChildCount()) {
                    view = cv.getChild(index);
                } else {
                    if (offset != null) {
                        offset[0] = -1;
                    }
                    break;
                }
            } else {
                // When offset is non-null it needs at least one element, because the other
                // branches write offset[0] without checking.
                if (offset != null && offset.length > 0) {
                    offset[0] = index;
                }

                break;
            }
        }
        return view;
    }


    /**
     * Return a clone of this view path.
     */
    public Object clone() {
        // Cloning goes through the copy constructor, so the result is a WmiViewPath.
        return new WmiViewPath(this);
    }


}
