package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.io.WmiImageUtilities;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.math.WmiFencedView;
import com.tallezo.mathdoc.view.math.WmiMathViewUtil;
import com.tallezo.util.SearchAlgorithms;
import com.tallezo.util.WmiSearchException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Utility class for common views operations
 */
public class WmiViewUtil {

    /**
     * These operations and docViewClassMatch hold no per-search state, so one shared instance of
     * each serves every search.
     */
    private static ViewUtilLogicalChildOperation logicalChildOp = new ViewUtilLogicalChildOperation();
    private static ViewUtilPhysicalChildOperation physicalChildOp = new ViewUtilPhysicalChildOperation();
    private static ViewUtilParentOperation parentOp = new ViewUtilParentOperation();
    private static ViewUtilClassMatch docViewClassMatch = new ViewUtilClassMatch(WmiMathDocumentView.class);

    /**
     * Tags are compared by identity. The object is cast to WmiView, so this condition serves view
     * searches only. The origin is skipped, so a search from a view with the tag does not return
     * that view.
     */
    private static class ViewUtilTagMatch implements SearchAlgorithms.MatchCondition {

        private WmiView origin = null;
        private WmiModelTag tag = null;

        private ViewUtilTagMatch(WmiView origin, WmiModelTag tag) {
            this.origin = origin;
            this.tag = tag;
        }

        /**
         * Check to see if the object is a view, other than the origin, whose model
         * has the tag to match.
         */
        public boolean matchesCondition(Object o) {
            if (o == origin) {
                // skip the starting node
                return false;
            }
            WmiModel model = ((WmiView)o).getModel();
            if (model != null) {
                return model.getTag() == tag;
            }
            return false;
        }
    }

    /**
     * Same rule as ViewUtilTagMatch, with the model's tag tested against each tag in the array. An
     * empty array never matches.
     */
    private static class ViewUtilTagsMatch implements SearchAlgorithms.MatchCondition {

        private WmiView origin = null;
        private WmiModelTag[] tags = null;

        private ViewUtilTagsMatch(WmiView origin, WmiModelTag[] tags) {
            this.origin = origin;
            this.tags = tags;
        }

        /**
         * Check to see if the object is a view, other than the origin, whose model
         * has any of the tags to match.
         */
        public boolean matchesCondition(Object o) {
            boolean answer = false;
            if (o == origin) {
                return false;
            }
            WmiModel model = ((WmiView)o).getModel();
            if (model != null) {
                for (int i = 0; i < tags.length; i++) {
                    if (tags[i] == model.getTag()) {
                        answer = true;
                        break;
                    }
                }
            }
            return answer;
        }
    }

    /**
     * With a null view nothing is excluded, so the shared docViewClassMatch can match the view a
     * search starts from. Subclasses of toMatch match.
     */
    private static class ViewUtilClassMatch implements SearchAlgorithms.MatchCondition {

        private WmiView view = null;
        private Class toMatch = null;

        private ViewUtilClassMatch(Class toMatch) {
            this(null, toMatch);
        }

        private ViewUtilClassMatch(WmiView view, Class toMatch) {
            this.view = view;
            this.toMatch = toMatch;
        }

        /**
         * Check to see if the object, other than the excluded view, is an instance
         * of the class to match.
         */
        public boolean matchesCondition(Object o) {
            if ((view != null && view == o) || !toMatch.isInstance(o)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Matches by identity only.
     */
    private static class ViewUtilEqualityMatch implements SearchAlgorithms.MatchCondition {
        private WmiView toMatch = null;

        private ViewUtilEqualityMatch(WmiView toMatch) {
            this.toMatch = toMatch;
        }

        /**
         * Check to see if the object is the view to match.
         */
        public boolean matchesCondition(Object o) {
            if (o == toMatch) {
                return true;
            }
            return false;
        }
    }

    private static class ViewUtilLogicalChildOperation implements SearchAlgorithms.ChildOperation {

        /**
         * Obtain the child with a specific index.
         *
         * @param parent the parent to retrieve the child from
         * @param index the index of the child to retrieve
         * @return the child at the given index
         */
        public Object getChild(Object parent, int index) {
            WmiCompositeView view = (WmiCompositeView)parent;
            return view.getChild(index);
        }

        /**
         * Obtain the number of children the provided parent contains.
         *
         * @param parent the parent whose children are to be tested
         * @return the number of children that the parent has
         */
        public int getChildCount(Object parent) {
            WmiCompositeView view = (WmiCompositeView)parent;
            return view.getChildCount();
        }

        /**
         * Test a given node to see if it can possibly contain children. Note that even though this may return true,
         * it does not guarantee that any children exist.
         *
         * @param node the node to test
         * @return true if the node may have children, false otherwise
         */
        public boolean hasChildren(Object node) {
            return node instanceof WmiCompositeView;
        }
    }

    /**
     * For a switchable view with a physical root, both the index and the count refer to the
     * physical root's children. The two methods must stay in step, or the search would index one
     * child list while counting another.
     */
    private static class ViewUtilPhysicalChildOperation implements SearchAlgorithms.ChildOperation {

        /**
         * Obtain the child with a specific index.
         *
         * @param parent the parent to retrieve the child from
         * @param index the index of the child to retrieve
         * @return the child at the given index
         */
        public Object getChild(Object parent, int index) {
            WmiCompositeView view = (WmiCompositeView)parent;
            if (parent instanceof WmiSwitchableCompositeView) {
                WmiCompositeView physical = ((WmiSwitchableCompositeView)parent).getRootPhysicalView();
                if (physical != null) {
                    view = physical;
                }
            }
            return view.getChild(index);
        }

        /**
         * Obtain the number of children the provided parent contains.
         *
         * @param parent the parent whose children are to be tested
         * @return the number of children that the parent has
         */
        public int getChildCount(Object parent) {
            WmiCompositeView view = (WmiCompositeView)parent;
            if (parent instanceof WmiSwitchableCompositeView) {
                WmiCompositeView physical = ((WmiSwitchableCompositeView)parent).getRootPhysicalView();
                if (physical != null) {
                    view = physical;
                }
            }
            return view.getChildCount();
        }

        /**
         * Test a given node to see if it can possibly contain children. Note that even though this may return true,
         * it does not guarantee that any children exist.
         *
         * @param node the node to test
         * @return true if the node may have children, false otherwise
         */
        public boolean hasChildren(Object node) {
            return node instanceof WmiCompositeView;
        }
    }

    private static class ViewUtilParentOperation implements SearchAlgorithms.ParentOperation {

        /**
         * Obtain the parent of the provided node.
         *
         * @param container the node to retrieve the parent of
         * @return the parent of the given node
         */
        public Object getParent(Object container) {
            WmiView view = (WmiView)container;
            return view.getParentView();
        }
    }

    private WmiViewUtil() {
    }

    /**
     * Search the view hierarchy for a view with a matching model.
     *
     * @param view the view where the search should start
     * @param tag the model tag that the view must match
     * @return a view with the provided tag, or null if no match is found
     */
    public static WmiView findAncestorOfTag(WmiView view, WmiModelTag tag) {
        return parentSearch(view, new ViewUtilTagMatch(view, tag));
    }

    /**
     * Search the view hierarchy for a view with a matching model.
     *
     * @param view the view where the search should start
     * @param tags a set of model tags, any of which the view may match
     * @return a view with the provided tag, or null if no match is found
     */
    public static WmiView findAncestorOfTags(WmiView view, WmiModelTag[] tags) {
        return parentSearch(view, new ViewUtilTagsMatch(view, tags));
    }

    /**
     * Search the view hierarchy for a view that is an instance of the given class
     * (subclasses match as well).
     *
     * @param view the view to test
     * @param c the class to test for
     * @return a view with a matching class, or null if no match exists
     */
    public static WmiView findAncestorOfClass(WmiView view, Class c) {
        ViewUtilClassMatch match = new ViewUtilClassMatch(view, c);
        return parentSearch(view, match);
    }

    /**
     * Search backward in the view hierarchy to determine if the first parameter is an ancestor
     * of the second parameter.
     *
     * @param possibleAncestor    a view which may be an ancestor of the second view
     * @param childView the child whose ancestry should be checked
     * @return true if the first view is an ancestor of the second view, and false otherwise
     */
    public static boolean isViewAncestorOfView (WmiView possibleAncestor, WmiView childView) {

        // parentSearch tests its starting view too, so identity is rejected first; a view is not
        // its own ancestor.
        if (possibleAncestor == childView) {
            return false;
        }

        ViewUtilEqualityMatch match = new ViewUtilEqualityMatch(possibleAncestor);
        if (parentSearch(childView, match) != null) {
            return true;
        }
        return false;
    }

    /**
     * Search the view hierarchy for the first view with a model that has a matching tag.
     *
     * @param view the parent view where the search should start
     * @param tag the tag that defines the match condition
     * @return The first child descendant with the matching tag
     */
    public static WmiView findFirstDescendantOfTag(WmiView view, WmiModelTag tag) {
        // Search errors are logged and turn into a null result.
        WmiView dView = null;
        try {
            dView = depthFirstSearch(view, new ViewUtilTagMatch(view, tag), SearchAlgorithms.FORWARDS, false);
        } catch (WmiSearchException e) {
            WmiErrorLog.log(e);     // swallow this, but log it in case
        }
        return dView;
    }

    /**
     * Search the view hierarchy for the first view with a model that has a matching tag
     * and is contained in the view hierarchy (not in a temp container) of the parent view.
     *
     * @param view the parent view where the search should start
     * @param tag the tag that defines the match condition
     * @return The first child descendant with the matching tag
     */
    public static WmiView findFirstPhysicalDescendantOfTag(WmiView view, WmiModelTag tag) {
        WmiView dView = null;
        try {
            dView = depthFirstSearch(view, new ViewUtilTagMatch(view, tag), SearchAlgorithms.FORWARDS, true);
        } catch (WmiSearchException e) {
            WmiErrorLog.log(e);     // swallow this, but log it in case
        }
        return dView;
    }

    /**
     * Search the view hierarchy for the first view with a model that has a matching tag.
     *
     * @param view the parent view where the search should start
     * @param tags an array of tags that defines the match condition
     * @return The first child descendant with the matching tag
     */
    public static WmiView findFirstDescendantOfTags(WmiView view, WmiModelTag[] tags) {
        WmiView dView = null;
        try {
            dView = depthFirstSearch(view, new ViewUtilTagsMatch(view, tags), SearchAlgorithms.FORWARDS, false);
        } catch (WmiSearchException e) {
            WmiErrorLog.log(e);     // swallow this, but log it in case
        }
        return dView;
    }

    /**
     * Search the view hierarchy for the last view with a model that has a matching tag.
     *
     * @param view the parent view where the search should start
     * @param tag the tag that defines the match condition
     * @return The last child descendant with the matching tag
     */
    public static WmiView findLastDescendantOfTag(WmiView view, WmiModelTag tag) {
        WmiView dView = null;
        try {
            dView = depthFirstSearch(view, new ViewUtilTagMatch(view, tag), SearchAlgorithms.BACKWARDS, false);
        } catch (WmiSearchException e) {
            WmiErrorLog.log(e);     // swallow this, but log it in case
        }
        return dView;
    }

    /**
     * Search the view hierarchy for the last view with a model that has a matching tag
     * and is contained in the view hierarchy (not in a temp container) of the parent view.
     *
     * @param view the parent view where the search should start
     * @param tag the tag that defines the match condition
     * @return The last child descendant with the matching tag
     */
    public static WmiView findLastPhysicalDescendantOfTag(WmiView view, WmiModelTag tag) {
        WmiView dView = null;
        try {
            dView = depthFirstSearch(view, new ViewUtilTagMatch(view, tag), SearchAlgorithms.BACKWARDS, true);
        } catch (WmiSearchException e) {
            WmiErrorLog.log(e);     // swallow this, but log it in case
        }
        return dView;
    }

    /**
     * Find the last descendant of the given class within the specified view, searching
     * the logical view hierarchy.
     *
     * @param view the view to search in
     * @param c the class that we are searching for
     * @return the view, or null if none was found
     */
    public static WmiView findLastDescendantOfClass(WmiView view, Class c) {
        WmiView dView = null;
        try {
            dView = depthFirstSearch(view, new ViewUtilClassMatch(view, c), SearchAlgorithms.BACKWARDS, false);
        } catch (WmiSearchException e) {
            WmiErrorLog.log(e);     // swallow this, but log it in case
        }
        return dView;
    }

    /**
     * Find the first descendant of the given class within the specified view, searching
     * the logical view hierarchy.
     *
     * @param view the view to search in
     * @param c the class that we are searching for
     * @return the view, or null if none was found
     */
    public static WmiView findFirstDescendantOfClass(WmiView view, Class c) {
        WmiView dView = null;
        try {
            dView = depthFirstSearch(view, new ViewUtilClassMatch(view, c), SearchAlgorithms.FORWARDS, false);
        } catch (WmiSearchException e) {
            WmiErrorLog.log(e);     // swallow this, but log it in case
        }
        return dView;
    }

    /**
     * Return the WmiMathDocumentView that is the root view for this document
     *
     * @param view the view whose document view is wanted
     * @return the document view, or null if none is found
     */
    public static WmiMathDocumentView getDocumentView(WmiView view) {
        WmiMathDocumentView searchResult = null;
        try {
            if (view instanceof WmiMathDocumentView) {
                return (WmiMathDocumentView)view;    // speed break for the usual case
            } else {
                // Matches the nearest WmiMathDocumentView ancestor, subclasses included.
                searchResult = (WmiMathDocumentView) SearchAlgorithms.parentSearch(view, parentOp, docViewClassMatch);
            }
        } catch (WmiSearchException e) {
            WmiErrorLog.log(e);     // swallow this, but log it in case
        }
        return searchResult;
    }

    /**
     * Return the WmiMathDocumentView that is the root view for this document if the
     * passed in object is a WmiView, or null otherwise
     *
     * @param o the object whose document view is wanted
     * @return the document view, or null
     */
    public static WmiMathDocumentView getDocumentView(Object o) {

        return (o instanceof WmiView ? getDocumentView((WmiView)o) : null);
    }

    /**
     * Obtain the absolute pixel offset of the given view relative to
     * the WmiMathDocumentView.
     *
     * @param view the view for which the offset should be computed
     * @return a Point representing the offset of the given view from the
     *         edge of the WmiMathDocumentView
     */
    public static Point getAbsoluteOffset(WmiPositionedView view) {
        return getOffsetFrom(view, null);
    }

    /**
     * Obtain the pixel offset of the given view relative to a given reference
     * view.
     *
     * @param view the view for which the offset should be computed
     * @param referenceView the view from which the offset of the first view
     *                      is computed
     * @return a Point representing the offset of the given view from the
     *         reference view
     */
    public static Point getRelativeOffset(WmiPositionedView view, WmiPositionedView referenceView) {

        Point result;
        if (view == referenceView) {
            result = new Point(0, 0);
        } else if (WmiViewUtil.isViewAncestorOfView(referenceView, view)) {
            // if our reference view is an ancestor of the view whose location we
            // want, we can use a simple offset
            result = getOffsetFrom(view, referenceView);
        } else if (WmiViewUtil.isViewAncestorOfView(view, referenceView)) {
            // if our view is an ancestor of the reference view, then reverse things,
            // find the point for our reference view and flip its offset sign
            result = getOffsetFrom(referenceView, view);
            // The offset of the reference below the view, negated. Example: reference 12,8 below
            // view gives (-12,-8).
            result.setLocation(-result.getX(), -result.getY());
        } else {
            // we have to go back to the root view and subtract the locations
            result = getOffsetFrom(view, null);
            Point referencePoint = getOffsetFrom(referenceView, null);
            result.translate(-(int)referencePoint.getX(), -(int)referencePoint.getY());
        }
        return result;
    }

    /**
     * Compute the offset of the provided view from the given reference view.  If the reference
     * view is null, compute the absolute offset relative to the WmiMathDocumentView.
     *
     * @param view the view for which the offset should be computed
     * @param reference the reference view relative to which the offset
     *                  should be computed, or null
     * @return a Point representing the offset of the given view from the
     *         reference view, or from the edge of the WmiMathDocumentView if
     *         no reference view is provided
     */
    private static Point getOffsetFrom(WmiPositionedView view, WmiPositionedView reference) {
        int x = 0;
        int y = 0;

        WmiView traverser = view;
        // Summing stops at the reference, at the document view, or at the first ancestor that is
        // not positioned; none of these adds its own offset. If reference is not an ancestor, the
        // result is the offset from the document view.
        while (traverser instanceof WmiPositionedView &&
               !(traverser instanceof WmiMathDocumentView) &&
                traverser != reference) {

            x += ((WmiPositionedView)traverser).getHorizontalOffset();
            y += ((WmiPositionedView)traverser).getVerticalOffset();

            traverser = traverser.getParentView();
        }
        return new Point(x, y);
    }

    /**
     * Find an enclosing container (up the view hierarchy) for the given view.
     *
     * @param view the view in question, which may itself be a container
     * @return WmiScrollableContainerView - the containing view, or null if none is found
     */
    public static WmiScrollableContainerView findEnclosingContainer(WmiView view) {
        WmiScrollableContainerView scView = null;
        // The view counts as its own container here; findAncestorOfClass alone would skip it.
        if (view instanceof WmiScrollableContainerView) {
            scView = (WmiScrollableContainerView)view;
        } else if (view != null) {
            scView = (WmiScrollableContainerView)
                        findAncestorOfClass(view, WmiScrollableContainerView.class);
        }
        return scView;
    }

    /**
     * Is the given view in a subcontainer of the document or not?
     * @param view - the view in question
     * @return - true if the view is contained in a non-root container
     */
    public static boolean isInSubcontainer(WmiView view) {
        boolean isInContainer = false;
        if (view != null) {
            WmiScrollableContainerView container = findEnclosingContainer(view);
            if (container != null) {
                // The document's own container does not count as a subcontainer.
                isInContainer = (!container.isDocumentView());
            }
        }
        return isInContainer;
    }

    /**
     * Compute the cumulative offset for the specified container.  This is the
     * absolute offset of the container shifted by the origin of its visible
     * rectangle.  Document containers have no offset.
     *
     * @param cont the container
     * @return the offset of the container
     */
    public static Point offsetForContainer(WmiScrollableContainerView cont) {

        int xShift = 0;
        int yShift = 0;
        // A null container or a document container gives (0,0).
        if (cont != null && !cont.isDocumentView()) {
            Point pt = getAbsoluteOffset(cont);
            if (pt != null) {
                xShift += pt.x;
                yShift += pt.y;
            }
            // Subtracting the visible rectangle's origin accounts for scrolling. Example: a
            // container at (100,200), scrolled so its visible rect starts at (0,50), gives
            // (100,150).
            Rectangle cRect = cont.getVisibleRect();
            if (cRect != null) {
                xShift -= cRect.x;  // move left
                yShift -= cRect.y;  // move up
            }
        }

        return new Point(xShift, yShift);
    }

    /**
     * Compute the offset for the specified view relative to the specified enclosing
     * container.
     *
     * @param view - the view in question
     * @param container - the container, or null to use the enclosing container
     * @return the offset of the view within the container
     */
    public static Point containerRelativeOffset(WmiPositionedView view,
                                                WmiScrollableContainerView container) {
        Point pt = new Point(0,0);
        if (view != null) {
            if (container == null) {     // find the container
                container = findEnclosingContainer(view);
                // Without any enclosing container the document view is used. The result is (0,0)
                // when view is null or no container is found.
                if (container == null) {       // use the document as our container
                    container = view.getDocumentView();
                }
            }
            if (container != null) {
                pt = getRelativeOffset(view, container);
            }
        }
        return pt;
    }

    /**
     * Fn that computes the containerRelativeOffset for the passed view, or returns
     * (0,0) if the passed view is null
     * @param view - the view in question
     * @return the offset of the view within its enclosing container
     */
    public static Point containerRelativeOffset(WmiPositionedView view) {
        return containerRelativeOffset(view,null);
    }

    /**
     * Get the JScrollPane enclosing the document view of the given view.
     * @param view - a view in the document for which we are getting the scroll pane
     * @return the document's scroll pane, or null
     */
    public static JScrollPane getDocumentScrollPane(WmiView view) {
        // view must be non-null. The scroll pane is found among the document view's Swing
        // ancestors.
        WmiMathDocumentView docView = view.getDocumentView();
        JScrollPane docScroller = null;
        if (docView != null) {
            docScroller = (JScrollPane)
                    SwingUtilities.getAncestorOfClass(JScrollPane.class, docView);
        }
        return docScroller;
    }

    /**
     * Walks down to the first child node and returns the path to it.
     *
     * @param view the view to start from
     * @return the path to the beginning of the view
     */
    public static WmiViewPath mapBeginningOfCompositeView(WmiCompositeView view) {
        // Always follows the physical hierarchy, pushing index 0 at each level until a
        // non-composite child is reached.
        WmiCompositeView toCheck = view;
        WmiViewPath path = new WmiViewPath(view);
        while (toCheck != null && toCheck.getChildCount() > 0) {
            path.push(0);
            WmiView child = toCheck.getChild(0);
            if (child instanceof WmiSwitchableCompositeView) {
                WmiCompositeView morph = ((WmiSwitchableCompositeView)child).getRootPhysicalView();
                if (morph != null) {
                    child = morph;
                }
            }
            if (child instanceof WmiCompositeView) {
                toCheck = (WmiCompositeView) child;
            } else {
                toCheck = null;
                if (child instanceof WmiTextView) {
                    path.push(0);  // this is cheating a bit, since it assumes there is a model offset here
                }
            }
        }
        return path;
    }

    /**
     * Walks down the view hierarchy and returns a path rooted at the given view, but descending
     * to the end of the view hierarchy.  For a physical path, switchable composite views are
     * replaced by their physical roots where they have one.
     *
     * @param view the view to start from
     * @param isLogical indicates whether or not the path should be created via the logical
     *        hierarchy view, or physical hierarchy
     * @return the path to the end of the view, or null if the view is null
     */
    public static WmiViewPath mapEndOfCompositeView(WmiCompositeView view, boolean isLogical)
                    throws WmiNoReadAccessException {
        WmiCompositeView toCheck = view;
        WmiViewPath path = null;
        if (view != null) {
            path = new WmiViewPath(view);
            while (toCheck != null && toCheck.getChildCount() > 0) {
                // The path takes the last child at each level. Fenced views are the exception and
                // use index 1.
                int end = toCheck.getChildCount() - 1;
                if (toCheck instanceof WmiFencedView) {
                    // fenced views always descend into the child at index 1
                    end = 1;
                }
                path.push(end);
                WmiView child = toCheck.getChild(end);
                if (!isLogical && child instanceof WmiSwitchableCompositeView) {
                    WmiCompositeView morph = ((WmiSwitchableCompositeView)child).getRootPhysicalView();
                    if (morph != null) {
                        child = morph;
                    }
                }
                if (child instanceof WmiCompositeView) {
                    toCheck = (WmiCompositeView) child;
                } else {
                    toCheck = null;
                    // A text leaf adds its length as the final offset. Example: ending in a text
                    // view of length 7 appends 7.
                    if (child instanceof WmiTextView) {
                        // this is cheating a bit, since it assumes there is a model offset here
                        path.push(((WmiTextView)child).getLength());
                    }
                }
            }
        }
        return path;
    }

    /**
     * Returns the path to the end of the given view, using the physical view hierarchy.
     *
     * @param view the view to start from
     * @return the path to the end of the view, or null if the view is null
     */
    public static WmiViewPath mapEndOfCompositeView(WmiCompositeView view)
                    throws WmiNoReadAccessException {
        return mapEndOfCompositeView(view, false);
    }

    /**
     * Find the view associated with the given model in the given document.
     *
     * @param docView a handle to the document to check
     * @param model the model to search for
     * @param offset the offset into the model to check (used only for TextViews)
     * @return the requested view, or null if none is found
     */
    public static WmiView modelToView(WmiMathDocumentView docView, WmiModel model, int offset)
        throws WmiNoReadAccessException {
        // A null document or model gives null.
        if (docView != null && model != null) {
            WmiView view = null;
            if (model instanceof WmiTextModel) {
                // text views are matched by the offset range they cover
                WmiModelObserver observer = model.getObserver();
                // A text model may have several text views in its observer chain. The first one in
                // docView whose range contains offset wins. Both ends are inclusive, so an offset
                // on the boundary between two views picks whichever comes first in the chain.
                while (observer != null) {
                    if (observer instanceof WmiTextView) {
                        WmiTextView text = (WmiTextView)observer;
                        if (text.getDocumentView() == docView) {
                            if (text.getStartOffset() <= offset &&
                                   text.getEndOffset() >= offset) {
                                view = text;
                                break;
                            }
                        }
                    }
                    observer = observer.getNextObserver();
                }
            }
            // Non-text models, and text offsets no view covers, fall back to the physical view
            // search.
            if (view == null) {
                view = modelToPhysicalView(docView, model);
            }
            return view;
        }
        return null;
    }

    /**
     * Collects the leaf views whose vertical extent covers y. y is in document coordinates, since
     * each child is compared by its absolute offset. Both edges are inclusive, so a y on a shared
     * boundary collects views from both sides. Composites are descended into and never added
     * themselves; a switchable root is searched through its physical root.
     */
    public static void findChildViews(WmiCompositeView rootView, int y, ArrayList views) {
        if (rootView instanceof WmiSwitchableCompositeView) {
            WmiRowView physical = ((WmiSwitchableCompositeView)rootView).getRootPhysicalView();
            if (physical != null) {
                rootView = physical;
            }
        }
        for (int i = 0; i < rootView.getChildCount(); i++) {
            WmiView child = rootView.getChild(i);
            if (child instanceof WmiPositionedView) {
                WmiPositionedView posChild = (WmiPositionedView)child;
                Rectangle childBounds = posChild.getBounds();
                if (childBounds != null) {
                    Point childPos = getAbsoluteOffset(posChild);
                    int childY = childPos.y;
                    if (childY <= y && childBounds.height + childY >= y) {
                        if (child instanceof WmiCompositeView) {
                            findChildViews((WmiCompositeView)child, y, views);
                        } else {
                            views.add(child);
                        }
                    }
                }
            }
        }
    }

    /**
     * Locate the next child view of the given search tag, starting from the child of the given view, and working
     * forward through the view hierarchy.
     *
     * @param root The view that is the root of the view hierarchy to search in
     * @param reference the child view whose siblings we should search next.
     * @param tag The model tag to search for
     * @return the next child of the view that has the search tag
     */
    public static WmiView findNextDescendantOfTag(WmiView root, WmiView reference, WmiModelTag tag) {

        // Search order: the next sibling itself, then its descendants, then the siblings after it.
        // When reference is the last child, climb to the parent and continue after it, but never
        // above root. Neither root nor any ancestor of reference is ever returned.
        WmiView match = null;
        WmiCompositeView parent = reference.getParentView();
        // A reference with no parent yields -1 here and so a null result.
        int index = parent != null ? parent.indexOf(reference) : -1;
        if (index >= 0 && index < parent.getChildCount() - 1) {
            // There are more children on the other side.  Look for the first child of that matches
            // the tag.
            WmiView siblingView = parent.getChild(index + 1);
            WmiModel siblingModel = siblingView.getModel();
            WmiModelTag siblingTag = siblingModel.getTag();
            match = (siblingTag == tag ? siblingView : findFirstDescendantOfTag(siblingView, tag));
            if (match == null) {
                match = findNextDescendantOfTag(root, siblingView, tag);
            }
        } else if (parent != null && parent != root) {
            // We didn't find one, go up one level and start again.
            match = findNextDescendantOfTag(root, parent, tag);
        }

        return match;
    }

    /**
     * Locate the next child view of the given search tags, starting from the child of the given view, and working
     * forward through the view hierarchy.
     *
     * @param root The view that is the root of the view hierarchy to search in
     * @param reference the child view whose siblings we should search next.
     * @param tags an array of possible model tag to search for
     * @return the next child of the view that has the search tag
     */
    public static WmiView findNextDescendantOfTags(WmiView root, WmiView reference, WmiModelTag[] tags) {

        // Same walk as findNextDescendantOfTag, matching any of the tags by identity.
        WmiView match = null;
        WmiCompositeView parent = reference.getParentView();
        int index = parent != null ? parent.indexOf(reference) : -1;
        if (index >= 0 && index < parent.getChildCount() - 1) {
            // There are more children on the other side.  Look for the first child of that matches
            // the tag.
            WmiView siblingView = parent.getChild(index + 1);
            WmiModel siblingModel = siblingView.getModel();
            WmiModelTag siblingTag = siblingModel.getTag();
            boolean matchFound = false;
            for (int i = 0; i < tags.length && !matchFound; i++) {
                matchFound = (siblingTag == tags[i]);
            }
            match = (matchFound ? siblingView : findFirstDescendantOfTags(siblingView, tags));
            if (match == null) {
                match = findNextDescendantOfTags(root, siblingView, tags);
            }
        } else if (parent != null && parent != root) {
            // We didn't find one, go up one level and start again.
            match = findNextDescendantOfTags(root, parent, tags);
        }

        return match;
    }

    /**
     * Locate the next descendant of the root view of a given class, starting from the next sibling
     * of the reference view, and working forward until the end of the view hierarchy is reached.
     *
     * @param root The view that is the root of the view hierarchy to search in
     * @param reference the child view whose siblings we should search next
     * @param c the class that a view must be an instance of to match
     * @return a WmiView of the descendant, or null if no such descendant exists
     */
    public static WmiView findNextDescendantOfClass(WmiView root, WmiView reference, Class c) {

        // Same walk as findNextDescendantOfTag, matching by class; subclasses match too.
        WmiView match = null;
        WmiCompositeView parent = reference.getParentView();
        int index = parent != null ? parent.indexOf(reference) : -1;
        if (index >= 0 && index < parent.getChildCount() - 1) {
            // There are more children on the other side.  Look for the first child of that matches
            // the class.
            WmiView siblingView = parent.getChild(index + 1);
            match = (c.isInstance(siblingView) ? siblingView : findFirstDescendantOfClass(siblingView, c));
            if (match == null) {
                match = findNextDescendantOfClass(root, siblingView, c);
            }
        } else if (parent != null && parent != root) {
            // We didn't find one, go up one level and start again.
            match = findNextDescendantOfClass(root, parent, c);
        }

        return match;
    }

    /**
     * Locate the previous descendant of the root view of a given class, starting from the previous sibling
     * of the reference view, and working backward until the start of the view hierarchy is reached.
     *
     * @param root The view that is the root of the view hierarchy to search in
     * @param reference the child view whose siblings we should search next
     * @param c the class that a view must be an instance of to match
     * @return a WmiView of the descendant, or null if no such descendant exists
     */
    public static WmiView findPreviousDescendantOfClass(WmiView root, WmiView reference, Class c) {

        // Mirror of the forward walk: the previous sibling, then its last matching descendant,
        // then the siblings before it, then up toward root.
        WmiView match = null;
        WmiCompositeView parent = reference.getParentView();
        int index = parent != null ? parent.indexOf(reference) : -1;
        if (index > 0 && index < parent.getChildCount()) {
            // There are more children on the other side.  Look for the last child of that matches
            // the class.
            WmiView siblingView = parent.getChild(index - 1);
            match = (c.isInstance(siblingView) ? siblingView : findLastDescendantOfClass(siblingView, c));
            if (match == null) {
                match = findPreviousDescendantOfClass(root, siblingView, c);
            }
        } else if (parent != null && parent != root) {
            // We didn't find one, go up one level and start again.
            match = findPreviousDescendantOfClass(root, parent, c);
        }

        return match;
    }

    /**
     * Locate the next physical child view of the given search tag, starting from the child of the given view, and working
     * forward through the view hierarchy.
     *
     * @param root The view that is the root of the view hierarchy to search in
     * @param reference the child view whose siblings we should search next.
     * @param tag The model tag to search for
     * @return the next child of the view that has the search tag
     */
    public static WmiView findNextPhysicalDescendantOfTag(WmiView root, WmiView reference, WmiModelTag tag) {

        WmiView match = null;
        WmiCompositeView parent = reference.getParentView();
        int index = parent != null ? parent.indexOf(reference) : -1;
        if (index >= 0 && index < parent.getChildCount() - 1) {
            // There are more children on the other side.  Look for the first child of that matches
            // the tag.
            WmiView siblingView = parent.getChild(index + 1);
            WmiModel siblingModel = siblingView.getModel();
            WmiModelTag siblingTag = siblingModel.getTag();
            match = (siblingTag == tag ? siblingView : findFirstPhysicalDescendantOfTag(siblingView, tag));
            if (match == null) {
                match = findNextPhysicalDescendantOfTag(root, siblingView, tag);
            }
        } else if (parent != null && parent != root) {
            // We didn't find one, go up one level and start again.
            match = findNextPhysicalDescendantOfTag(root, parent, tag);
        }

        return match;
    }

    /**
     * Locate the previous child view of the given search tag, starting from the child of the given view, and working
     * backward through the view hierarchy.
     *
     * @param root The view that is the root of the view hierarchy to search in
     * @param reference the child view whose siblings we should search next.
     * @param tag The model tag to search for
     * @return the previous child of the view that has the search tag
     */
    public static WmiView findPreviousDescendantOfTag(WmiView root, WmiView reference, WmiModelTag tag) {

        WmiView match = null;
        WmiCompositeView parent = reference.getParentView();
        int index = parent != null ? parent.indexOf(reference) : -1;
        // Index 0 means there is no previous sibling, so the walk climbs to the parent.
        if (index >= 1 && index < parent.getChildCount()) {
            // There are more children on the other side.  Look for the last child of that matches
            // the tag.
            WmiView siblingView = parent.getChild(index - 1);
            WmiModel siblingModel = siblingView.getModel();
            WmiModelTag siblingTag = siblingModel.getTag();
            match = (siblingTag == tag ? siblingView : findLastDescendantOfTag(siblingView, tag));
            if (match == null) {
                match = findPreviousDescendantOfTag(root, siblingView, tag);
            }
        } else if (parent != null && parent != root) {
            // We didn't find one, go up one level and start again.
            match = findPreviousDescendantOfTag(root, parent, tag);
        }

        return match;
    }

    /**
     * Locate the previous physical child view of the given search tag, starting from the child of the given view, and working
     * backward through the view hierarchy.
     *
     * @param root The view that is the root of the view hierarchy to search in
     * @param reference the child view whose siblings we should search next.
     * @param tag The model tag to search for
     * @return the previous child of the view that has the search tag
     */
    public static WmiView findPreviousPhysicalDescendantOfTag(WmiView root, WmiView reference, WmiModelTag tag) {

        WmiView match = null;
        WmiCompositeView parent = reference.getParentView();
        int index = parent != null ? parent.indexOf(reference) : -1;
        if (index >= 1 && index < parent.getChildCount()) {
            // There are more children on the other side.  Look for the last child of that matches
            // the tag.
            WmiView siblingView = parent.getChild(index - 1);
            WmiModel siblingModel = siblingView.getModel();
            WmiModelTag siblingTag = siblingModel.getTag();
            match = (siblingTag == tag ? siblingView : findLastPhysicalDescendantOfTag(siblingView, tag));
            if (match == null) {
                match = findPreviousPhysicalDescendantOfTag(root, siblingView, tag);
            }
        } else if (parent != null && parent != root) {
            // We didn't find one, go up one level and start again.
            match = findPreviousPhysicalDescendantOfTag(root, parent, tag);
        }

        return match;
    }

    /**
     * Locate the next sibling of the given view, skipping siblings with empty
     * identifier models.
     *
     * @param view the view whose sibling should be found
     * @return a view that is the next sibling, or null
     *
     */
    public static WmiView findNextSibling(WmiView view) throws WmiNoReadAccessException {

        WmiCompositeView parent = view.getParentView();
        WmiView sibling = null;
        if (parent != null) {
            int index = parent.indexOf(view);
            int sibIndex = index + 1;
            // Siblings with empty identifier models are skipped. The result is null when only such
            // siblings remain.
            while (sibIndex < parent.getChildCount() && WmiModelUtil
                  .isEmptyIdentifierModel(parent.getChild(sibIndex).getModel())) {
                sibIndex++;
            }
            if (sibIndex < parent.getChildCount()) {
                sibling = parent.getChild(sibIndex);
            }
        }

        return sibling;
    }

    /**
     * Locate the previous sibling of the given view, skipping siblings with empty
     * identifier models.
     *
     * @param view the view whose sibling should be found
     * @return a view that is the previous sibling, or null
     *
     */
    public static WmiView findPreviousSibling(WmiView view) throws WmiNoReadAccessException {

        WmiCompositeView parent = view.getParentView();
        WmiView sibling = null;
        if (parent != null) {
            int index = parent.indexOf(view);
            int sibIndex = index - 1;
            // Same skipping rule as findNextSibling, walking toward index 0.
            while (sibIndex >= 0 && WmiModelUtil.isEmptyIdentifierModel(parent.getChild(sibIndex).getModel())) {
                sibIndex--;
            }
            if (sibIndex >= 0) {
                sibling = parent.getChild(sibIndex);
            }
        }

        return sibling;
    }

    /**
     * Search the given view's descendents for the view position nearest to
     * the given point.
     *
     * @param reference the view to start the search from
     * @param pt the point to test
     * @return the view position, or null
     */
    public static WmiViewPosition findNearestView(WmiPositionedView reference, Point pt) {
        WmiViewPosition position = null;
        WmiPositionedView nextView = reference;
        // Copied so the caller's point is not changed; pt is rewritten into the coordinates of
        // each view as the search descends.
        pt = new Point(pt.x, pt.y);
        // search for a child view
        while (nextView != null) {
            int offset = 0;
            // The starting view is never checked for hints, so a point outside the reference still
            // descends into it.
            if (nextView != reference && isTraversableView(nextView)) {
                // check for navigation hints
                WmiTraversableView traversable = (WmiTraversableView)nextView;
                // Navigation hint: the point lies at or left of this view's left edge, measured in
                // the parent's coordinates, and the traversal type has the 2 flag set. The
                // position then moves to the parent at offset 0, unless the parent is the
                // reference view.
                if (nextView.getHorizontalOffset() + pt.x <= 0 && (traversable.getTraversalType() & WmiTraversableView.LEFT_TRAVERSAL_BOUNDARY) != 0) {
                    if (nextView.getParentView() != reference) {
                        nextView = (WmiPositionedView)nextView.getParentView();
                    }
                    offset = WmiViewPosition.VIEW_START;    // the first position in the model
                    position = new WmiViewPosition(nextView, offset);
                    break;
                } else if (pt.x >= nextView.getWidth()) {
                    // Check for truly wrapped views
                    WmiPositionedView parentView = (WmiPositionedView)nextView.getParentView();
                    // Only when the point is also at or past the parent's right edge, and the
                    // traversal type has the 4 flag set, does the position move to the parent with
                    // offset -1. Otherwise the descent continues normally.
                    if (pt.x + nextView.getHorizontalOffset() >= parentView.getWidth()) {
                        if ((traversable.getTraversalType() & WmiTraversableView.RIGHT_TRAVERSAL_BOUNDARY) != 0) {
                            nextView = parentView;
                            offset = WmiViewPosition.VIEW_END;
                            position = new WmiViewPosition(nextView, offset);
                            break;
                        }
                    }
                }
            }

            WmiPositionedView child = nextView.getNearestChildView(pt);
            // A nearest child that cannot be navigated to is swapped for the view the current view
            // offers for navigation. If that is null, the current view becomes the result.
            if (child != null && !child.isNavagableView()) {
                // the nearest child cannot be navigated to, so ask for a navigable view instead
                child = nextView.getViewForNavigation(WmiPositionedView.LOCATION_START, pt);
            }
            if (child != null) {
                WmiPositionedView view = child;
                // Convert pt from nextView's coordinates into the child's by subtracting every
                // offset between them, since the child may be several levels below nextView.
                // Example: offsets (10,5) for the child and (20,0) for its parent turn (50,30)
                // into (20,25).
                while (view != nextView && view != null) {
                    pt.x -= view.getHorizontalOffset();
                    pt.y -= view.getVerticalOffset();
                    view = (WmiPositionedView)view.getParentView();
                }
                nextView = child;
            } else {
                // A view with no nearer child ends the search. Text views map the point to a
                // character offset; other views use offset 0.
                if (nextView instanceof WmiTextView) {
                    offset = ((WmiTextView)nextView).getOffset(pt);
                }
                position = new WmiViewPosition(nextView, offset);
                break;
            }

        }
        return position;
    }

    /**
     * Search upward from the current view until a model with the associated
     * tag is found.
     *
     * @param view the view to search on
     * @param tag the tag to search for
     * @return a model with the associated tag
     */
    public static WmiModel findModelAtSource(WmiView view, WmiModelTag tag)
        throws WmiNoReadAccessException {

        // note that the caller of this method is responsible for
        // implementing the read handlers
        WmiModel foundModel = null;
        if (view != null) {
            WmiModel searchModel = view.getModel();
            if (searchModel.getTag() == tag) {
                foundModel = searchModel;
            } else {
                // For the document view the search starts from the marker's view model, so it
                // finds the model around the caret rather than the document's own model.
                if (view instanceof WmiMathDocumentView) {
                    WmiMathDocumentView docView = (WmiMathDocumentView)view;
                    WmiPositionMarker marker = docView.getPositionMarker();
                    if (marker != null) {
                        WmiView searchView = marker.getView();
                        if (searchView != null) {
                            searchModel = searchView.getModel();
                        }
                    }
                }
                // Climb the model tree only when the start model does not already carry the tag.
                if (searchModel != null && searchModel.getTag() != tag) {
                    searchModel = WmiModelUtil.findAncestorOfTag(searchModel, tag);
                }
                if (searchModel != null && searchModel.getTag() == tag) {
                    foundModel = searchModel;
                }
            }
        }
        return foundModel;
    }

    /**
     * Search the view hierarchy upward from the given view to find a view
     * with the associated tag.
     *
     * @param view the view to search from
     * @param tag the tag to search for
     * @return a view with the associated tag
     */
    public static WmiView findViewAtSource(WmiView view, WmiModelTag tag) {
        WmiView foundView = null;
        // A null view falls through to the else branch and yields null.
        if (view != null && view.getModel().getTag() == tag) {
            foundView = view;
        } else {
            WmiView searchView = view;
            if (view instanceof WmiMathDocumentView) {
                WmiMathDocumentView docView = (WmiMathDocumentView)view;
                WmiPositionMarker marker = docView.getPositionMarker();
                if (marker != null) {
                    searchView = marker.getView();
                } else {
                    // Without a marker, a non-compound selection supplies the start: the view at
                    // the common parent of its start and end paths.
                    WmiSelection selection = docView.getSelection();
                    if (selection != null && !selection.isCompoundSelection()) {
                        // find the common parent view for this selection
                        WmiViewPath beginPath = selection.getSelectionStartPath();
                        WmiViewPath endPath = selection.getSelectionEndPath();
                        WmiViewPath root = WmiViewPath.commonParent(beginPath, endPath);
                        if (root != null) {
                            searchView = root.extractView(docView);
                        }
                    }
                }
            }
            if (searchView != null && searchView.getModel() != null &&
                searchView.getModel().getTag() != tag) {
                searchView = WmiViewUtil.findAncestorOfTag(searchView, tag);
            }
            if (searchView != null && searchView.getModel() != null &&
                     searchView.getModel().getTag() == tag) {
                foundView = searchView;
            }
        }
        return foundView;
    }

    /**
     * Locate a view that provides a physical (non-wrapped) view for the given model.
     *
     * @param docView a reference to the document view containing the model
     * @param targetModel the model to locate a view for
     * @return The view to which this object is rendered, null if there is no view
     */
    public static WmiView modelToPhysicalView(WmiMathDocumentView docView, WmiModel targetModel)
               throws WmiNoReadAccessException {

        WmiModelObserver observer = null;
        WmiView view = null;
        if (targetModel != targetModel.getDocument()) {
            observer =  (targetModel != null ? targetModel.getObserver() : null);
            while (observer != null) {
                if (observer instanceof WmiView) {
                    boolean isPhysicalView = true;
                    WmiView candidate = (WmiView)observer;
                    WmiCompositeView parent = candidate.getParentView();
                    // Climb from the observer to the document view. If a switchable ancestor has a
                    // physical root that is not on this chain, the observer belongs only to the
                    // logical hierarchy. If the chain ends in null before reaching docView, the
                    // observer is not attached to this document. Either way it is rejected.
                    while (parent != docView) {
                        if (parent instanceof WmiSwitchableCompositeView) {
                            WmiView physical = ((WmiSwitchableCompositeView)parent).getRootPhysicalView();
                            if (physical != null && physical != candidate) {
                                isPhysicalView = false;
                                break;
                            }
                        } else if (parent == null) {
                            isPhysicalView = false;
                            break;
                        }
                        candidate = parent;
                        parent = candidate.getParentView();
                    }
                    if (isPhysicalView) {
                        WmiView parentView = ((WmiView)observer).getParentView();
                        // An observer whose parent view renders the same model is rejected, so
                        // only the outermost of such nested views can be chosen.
                        if (parentView != null && parentView.getModel() == targetModel) {
                            // the parent view renders the same model
                            isPhysicalView = false;
                        }
                    }
                    if (isPhysicalView) {
                        view = (WmiView)observer;
                        break;
                    }
                }
                observer = observer.getNextObserver();
            }
        } else {
            // The document model is rendered by the document view itself, so no observer scan is
            // needed.
            view = docView;
        }

        // The hierarchy search wins whenever it finds a view, even one that differs from the
        // observer match. The observer scan decides the result only when findView returns null.
        WmiView view2 = findView(docView, targetModel, false);
        if (view2 != view && view2 != null) {
            view = view2;
        }

        return view;
    }

    /**
     * Locate a visible position for the current marker within the model.
     *
     * @param docView a reference to the document view to locate the position in.
     * @return The visible marker position.
     */
    public static WmiModelPosition findVisibleMarkerPosition(WmiMathDocumentView docView)
               throws WmiNoReadAccessException {

        WmiModelPosition pos = null;
        WmiPositionedView positionRef = null;
        WmiPositionMarker marker = docView.getPositionMarker();
        if (marker != null) {
            pos = marker.getModelPosition();
            WmiView markerView = marker.getView();
            if (markerView instanceof WmiPositionedView) {
                WmiModel caretModel = markerView.getModel();
                // When the caret model is hidden, positionRef becomes the outermost positioned
                // view below the first visible ancestor. The replacement position is then looked
                // for outside the whole hidden region.
                if (!caretModel.isVisible()) {
                    positionRef = (WmiPositionedView)markerView;
                    WmiView parentView = markerView.getParentView();
                    while (parentView != null) {
                        if (parentView.getModel().isVisible()) {
                            break;
                        }
                        if (parentView instanceof WmiPositionedView) {
                            positionRef = (WmiPositionedView)parentView;
                        }
                        parentView = parentView.getParentView();
                    }
                }
            }
        }
        // A visible caret model keeps the marker's own position, which may be null.
        if (positionRef != null) {
            int offset = -1;
            // The neighbour view is chosen in a fixed order of getNextView arguments: 2 first,
            // then 3 only when the marker had no model position, then 0, then 1.
            WmiView newPos = positionRef.getNextView(WmiPositionedView.DIRECTION_LEFT);
            if (newPos != null) {
                if (newPos instanceof WmiTextView) {
                    // A text neighbour puts the position at its end; other neighbours keep offset
                    // -1.
                    offset = ((WmiTextView)newPos).getLength();
                }
                pos = new WmiModelPosition(newPos.getModel(), offset);
            } else {
                if (pos == null) {
                    newPos = positionRef.getNextView(WmiPositionedView.DIRECTION_RIGHT);
                }
                if (newPos == null) {
                    newPos = positionRef.getNextView(WmiPositionedView.DIRECTION_UP);
                }
                if (newPos == null) {
                    newPos = positionRef.getNextView(WmiPositionedView.DIRECTION_DOWN);
                }
                if (newPos != null) {
                    WmiModel model = newPos.getModel();
                    if (model instanceof WmiCompositeModel) {
                        // Composite neighbours map to the start of their first descendant.
                        WmiModelPath path = WmiModelUtil.mapBeginningOfCompositeModel((WmiCompositeModel)model);
                        pos = path.getModelPosition(model.getDocument());
                    } else {
                        pos = new WmiModelPosition(model, offset);
                    }
                }
            }
        }

        return pos;
    }

    /**
     * Draw the specified view into a buffered image.
     *
     * @param view the view to draw
     * @param path the render path to draw with
     * @param maxWidth A value greater than zero is interpreted as a maximum width
     *        to render a view at.  If the view is too large, some sort of
     *        scaling is performed to fit the view into the image.  If the view
     *        is small enough, the width of the image will just be the width of
     *        the view.
     * @return the image the view was drawn into
     */
    public static BufferedImage drawViewToImage(WmiPositionedView view, WmiRenderPath path, int maxWidth)
                   throws WmiNoReadAccessException {
        BufferedImage image = null;
        // kernSpace is the horizontal padding added on each side of the image; inline views use at
        // least their math kerning size.
        int kernSpace = view.getModel().kerningPoints();
        if (view instanceof WmiInlineView) {
            kernSpace = Math.max(kernSpace, WmiMathViewUtil.getMathKerningSize((WmiInlineView)view));
        }
        AffineTransform at = null;
        // The >= means a view that exactly fills maxWidth with its padding also takes the fitting
        // branch. Example: width 180 with kernSpace 10 and maxWidth 200.
        if (maxWidth > 0 && view.getWidth() + 2 * kernSpace >= maxWidth) {
            if (view instanceof WmiInlineView) {
                kernSpace = WmiMathViewUtil.getMathKerningSize((WmiInlineView)view);
                image = WmiImageUtilities.createImageObject(maxWidth, view.getHeight());
                // Inline views are fitted by giving the view itself a narrower width, which stays
                // set after this call. The image keeps the view's height.
                view.setWidth(maxWidth - (2 * kernSpace));
            } else {
                int imageWidth = maxWidth;
                // Other views are scaled, keeping their aspect ratio. Example: a 400x100 view with
                // maxWidth 200 gives a 200x50 image and a scale of 0.5 on both axes.
                int imageHeight = (int)Math.round(view.getHeight() / (view.getWidth() * 1.0) * maxWidth);

                image = WmiImageUtilities.createImageObject(imageWidth, imageHeight);
                at = new AffineTransform();
                at.setToScale((float)imageWidth / view.getWidth(),
                              (float)imageHeight / view.getHeight());
            }
        } else {
            // The view fits: kernSpace padding on each side, height unchanged.
            image = WmiImageUtilities.createImageObject(view.getWidth() + (2 * kernSpace),
                                                        view.getHeight());
        }
        Graphics2D graphics = image.createGraphics();

        Rectangle rect = new Rectangle(image.getWidth(), image.getHeight());
        WmiMathDocumentView myDoc = view.getDocumentView();
        Color fillColour = (myDoc != null) ? myDoc.getColor(WmiMathDocumentView.BACKGROUND_COLOR_INDEX) : Color.WHITE;
        graphics.setPaint(fillColour);
        // Clip and fill are set before the translation and scaling, so the background covers the
        // whole image in pixel coordinates.
        graphics.setClip(rect);
        graphics.fill(rect);
        // These render path settings stay in effect on the caller's path after this method
        // returns.
        path.setScreenDraw(false);
        path.drawStringsWithGlyphVectors(false);
        // The kern shift is applied before the scale is concatenated, so it is measured in
        // unscaled image pixels.
        graphics.translate(kernSpace, 0);
        if (at != null) {
            graphics.transform(at);
        }
        view.draw(graphics, path, rect);
        // The graphics is disposed here; only the image is handed back.
        graphics.dispose();

        return image;
    }

    public static WmiView findFirstLeafView(WmiCompositeModel model, WmiMathDocumentView docView)
                throws WmiNoReadAccessException {
        WmiModel child = WmiModelUtil.findFirstDescendantLeaf(model);
        WmiView view = null;
        // Leaves are tried in document order. Invisible leaves, and leaves without a physical
        // view, are skipped. The first view found is returned, or null when none has one.
        while (child != null && view == null) {
            if (child.isVisible()) {
                view = modelToPhysicalView(docView, child);
            }
            child = WmiModelUtil.findNextDescendantLeaf(model, child);
        }
        return view;
    }

    public static WmiView findLastLeafView(WmiCompositeModel model, WmiMathDocumentView docView)
                throws WmiNoReadAccessException {
        WmiModel child = WmiModelUtil.findLastDescendantLeaf(model);
        WmiView view = null;
        // Same as findFirstLeafView, walking backward from the last leaf.
        while (child != null && view == null) {
            if (child.isVisible()) {
                view = modelToPhysicalView(docView, child);
            }
            child = WmiModelUtil.findPreviousDescendantLeaf(model, child);
        }
        return view;
    }

    /**
     * Breadth-first search below parent for views of model. Once a match is recorded no further
     * composites are queued, but views already queued are still visited. Because of this, the
     * other matches in the search order, often at the same depth, are collected too. If parent
     * itself renders model, only parent is returned.
     */
    private static Vector childModelToView(WmiCompositeView parent, WmiModel model, boolean logicalSearch) {
        int i;
        Vector result = new Vector();
        LinkedList viewsToVisit = new LinkedList();
        viewsToVisit.addLast(parent);

        if(parent.getModel() != model){
            while (!viewsToVisit.isEmpty()) {
                WmiCompositeView currentView = null;
                currentView = (WmiCompositeView) viewsToVisit.removeFirst();
                // A physical search goes through a switchable view's physical root.
                // WmiMapleTASwitchableCompositeView always goes through its root, even in a
                // logical search. Without a physical root the view's own children are used.
                if ((!logicalSearch && currentView instanceof WmiSwitchableCompositeView) ||
                    currentView instanceof WmiMapleTASwitchableCompositeView) {
                    WmiRowView physical = ((WmiSwitchableCompositeView)currentView).getRootPhysicalView();
                    if (physical != null) {
                        currentView = physical;
                    }
                }

                int size = currentView.getChildCount();
                for(i = 0; i < size; ++i){
                    WmiView child = currentView.getChild(i);
                    if(child != null){
                        if(child.getModel() == model){
                            result.add(child);
                        }
                        if((child instanceof WmiCompositeView) && result.isEmpty())
                            viewsToVisit.addLast((WmiCompositeView)child);
                    }
                }
            }
        } else {
          result.add(parent);
        }

        return result;
    }

    /**
     * Callers pass 1 for first-descendant searches and -1 for last-descendant ones. isPhysical
     * chooses which child hierarchy is walked.
     */
    private static WmiView  depthFirstSearch(WmiView view, SearchAlgorithms.MatchCondition condition, int dir,
                                boolean isPhysical) throws WmiSearchException {
        return (WmiView)SearchAlgorithms.depthFirstSearch(view,
                                                          (isPhysical ? physicalChildOp : logicalChildOp),
                                                          condition, dir);
    }

    /**
     * Locate a view that is a descendant of the document view to find a logical
     * or physical view that matches targetModel, even when the state of the views
     * is temporary.
     *
     * @param docView a reference to the document view to contained the view
     * @param targetModel the model to locate a view for.
     * @param isLogical indicates whether the logical view hierarchy should be searched
     * @return The view to which this object is rendered, null if there is no view
     */
    public static WmiView findView(WmiMathDocumentView docView, WmiModel targetModel, boolean isLogical)
               throws WmiNoReadAccessException {

        if (docView.getModel() == targetModel) {
            return docView;
        }

        WmiView found = null;
        // Collect the model's ancestors with the root on top, so popping walks down from the root
        // toward targetModel one level at a time.
        Stack modelAncestors = new Stack();
        modelAncestors.push(targetModel);
        WmiCompositeModel parent = targetModel.getParent();
        while (parent != null) {
            modelAncestors.push(parent);
            parent = parent.getParent();
        }
        // The root is popped and dropped here because the search already starts at docView.
        WmiModel searchModel = (WmiModel)modelAncestors.pop();
        Vector results;
        Vector searchParents = new Vector();
        searchParents.add(docView);
        while (!modelAncestors.isEmpty()) {
            searchModel = (WmiModel)modelAncestors.pop();
            results = null;
            int i = 0;
            // Search parents are tried in order, and only the first one that yields matches is
            // used for this level; the remaining parents are not searched.
            while ((results == null || results.size() == 0) && i < searchParents.size()) {
                WmiCompositeView searchParent = (WmiCompositeView)searchParents.get(i++);
                results = childModelToView(searchParent, searchModel, isLogical);
            }
            // When a level finds nothing, searchParents is kept, so the next level is searched
            // from the same views. childModelToView looks at all descendants, so a level with no
            // view of its own does not stop the descent.
            if(!(results == null || results.isEmpty()))
                // we found matches, discard all other matches from above
                searchParents.removeAllElements();
            while (results != null && !results.isEmpty()) {
                // Matches are taken last to first. A view of targetModel ends the search. Other
                // composites become the parents for the next level, with switchable views replaced
                // by their physical root unless the search is logical;
                // WmiMapleTASwitchableCompositeView instances are replaced even in a logical
                // search.
                WmiView findView = (WmiView)results.remove(results.size() - 1);
                if (findView != null && findView.getModel() == targetModel) {
                    // we have found a view that matches the model we are
                    // looking for
                    found = findView;
                    break;
                } else if ((!isLogical && findView instanceof WmiSwitchableCompositeView) ||
                           findView instanceof WmiMapleTASwitchableCompositeView) {

                    WmiCompositeView physical = ((WmiSwitchableCompositeView)findView).getRootPhysicalView();
                    searchParents.add(physical != null ? physical : (WmiCompositeView)findView);
                } else if (findView instanceof WmiCompositeView) {
                    searchParents.add(findView);
                }
            }
        }
        if (found == null) {
            // Fallback when the level-by-level descent found nothing: a breadth-first search of
            // the whole document for targetModel itself, taking the first match.
            results = childModelToView(docView, targetModel, isLogical);
            if (results != null && !results.isEmpty()) {
                found = (WmiView)results.get(0);
            }
        }

        return found;
    }

    /**
     * Search (upward) in the view hierarchy for a view that matches the
     * parameters in the match condition.
     *
     * @param view    a view which may descend from the view to match, including itself.
     * @param c the match condition to test
     * @return a view which matches the search condition
     */
    private static WmiView parentSearch (WmiView view, SearchAlgorithms.MatchCondition c) {

        // The starting view is tested as well. The match conditions exclude it where the callers
        // need that.
        WmiView searchResult = null;
        while (view != null) {
            if (c.matchesCondition(view)) {
                searchResult = view;
                break;
            } else {
                view = view.getParentView();
            }
        }
        return searchResult;
    }

    /**
     * Returns the view in which a MouseEvent occurred, as well as
     * the position of the mouse in that view.
     *
     * @param e Mouse event.
     * @return A wrapper that contains the view in which e occurred,
     * and the position in that view .
     */
    public static WmiPositionInView getPositionInView(MouseEvent e) {
        return getPositionInView(e, null);
    }

    /**
     * Returns the view in which a MouseEvent occurred, as well as
     * the position of the mouse in that view.
     *
     * @param e Mouse event.
     * @param view the fallback view to use, if a view cannot be found
     * @return A wrapper that contains the view in which e occurred,
     * and the position in that view.
     * @throws NullPointerException No view could be determined.
     */
    public static WmiPositionInView getPositionInView(MouseEvent e, WmiView view) {
        Object source = e.getSource();
        Point p = e.getPoint();
        // Each step adds the component's location to p, turning it into the parent's coordinates
        // until a positioned view is reached. Example: a click at (5,5) in a component located at
        // (100,20) becomes (105,25).
        while (!(source instanceof WmiPositionedView) && (source instanceof Component)) {
            Component c = (Component)source;
            p.translate((int)c.getLocation().getX(), (int)c.getLocation().getY());
            source = c.getParent();
        }

        if (source instanceof WmiPositionedView) {
            return new WmiPositionInView((WmiPositionedView)source, p);
        } else if (view instanceof WmiPositionedView) {
            // The fallback view gets the untranslated event point.
            return new WmiPositionInView((WmiPositionedView)view, e.getPoint());
        } else {
            // Neither the source chain nor the fallback is a positioned view.
            throw new NullPointerException();
        }
    }

    /**
     * Determine the font metrics for a particular view. An answer is always
     * provided.
     *
     * @param parent the parent view whose model attributes should be used
     *               as the source of the metrics
     * @return the font metrics desired
     */
    public static WmiFontMetrics getFontMetrics(WmiGenericView parent) throws WmiNoReadAccessException {

        WmiModel model = parent.getModel();
        WmiAttributeSet attributes = model.getAttributesForRead();
        boolean forPrint = parent.getDocumentView().isPrintView();
        // Attributes that are not font attributes fall back to the default font attributes. Zoom
        // and print mode come from the view and its document.
        WmiFontAttributeSet set = ((attributes instanceof WmiFontAttributeSet) ?
            (WmiFontAttributeSet)attributes : WmiFontAttributeSet.DEFAULT_FONT_ATTRIBUTES);
        Font font = WmiFontResolver.getFont(set, parent.getZoomFactor(), forPrint);
        return WmiFontResolver.getFontMetrics(font);
    }

    /**
     * Create a change of basis matrix about offsets from the
     * descendent to the ancestor
     *
     * @param ancestor - view where we should stop accumulating the offsets
     * @param descendent - view where we start accumulating the offsets
     */
    public static AffineTransform createCOBMatrix(WmiPositionedView ancestor,
                                                      WmiPositionedView descendent) {
        AffineTransform t = new AffineTransform();
        // ancestor must lie on descendent's parent chain, otherwise the walk runs out of parents.
        // Equal views give the identity.
        while (descendent != ancestor) {
            int x = descendent.getHorizontalOffset();
            int y = descendent.getVerticalOffset();
            // preConcatenate applies each ancestor's translation after the ones below it.
            // Translations commute, so the net result is the sum of the offsets. Example: (5,3)
            // then (10,20) gives a translation of (15,23).
            t.preConcatenate(AffineTransform.getTranslateInstance(x,y));
            descendent = (WmiPositionedView)descendent.getParentView();
        }
        return t;
    }

    /**
     * Check to see if the passed in view is a Traversable View or not.
     * @param view the view to check
     * @return true if view is traversable, false otherwise
     */
    public static boolean isTraversableView(WmiView view) {
        boolean traversable = false;
        if (view instanceof WmiTraversableView) {
            // A traversal type of 0 means the view is not traversable.
            traversable = (((WmiTraversableView)view).getTraversalType() != WmiTraversableView.IGNORE_TRAVERSABILITY);
        }
        return traversable;
    }
}
