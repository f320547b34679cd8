package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;
import java.util.ArrayList;

/**
 * Multiscript view class.
 */
public class WmiMultiscriptView extends WmiTraversableCompositeMathView
{

    /**
     * Indices into the child list. The four constants below index the positions buckets instead,
     * so the same numbers mean different things.
     */
    private static final int BASE_INDEX = 0;
    private static final int SUB_SUP_OR_PRE_INDEX = 1;
    private static final int PRE_SUPERSCRIPTS_INDEX = 0;
    private static final int PRE_SUBSCRIPTS_INDEX = 1;
    private static final int POST_SUPERSCRIPTS_INDEX = 2;
    private static final int POST_SUBSCRIPTS_INDEX = 3;
    /**
     * Buckets of script views, in child order, filled by populatePositionArrays and rebuilt on
     * every layout.
     */
    private ArrayList[] positions = new ArrayList[4];
    /**
     * Running x cursor shared by layoutView and layoutSideOfMultiscript. It only ever grows during
     * one layout pass, so it must start at zero.
     */
    private int hoffset = 0;
    private int greatestSubscriptHeight = 0;
    private boolean allScriptsFilled = false;


    public WmiMultiscriptView(WmiModel model, WmiMathDocumentView view)
    {
        super(model, view);
    }


    /**
     * <p>
     * Layout the view.
     * </p>
     * 
     * @throws WmiNoReadAccessException
     */
    public void layoutView() throws WmiNoReadAccessException
    {
        if (isLayoutValid())
        {
            return;
        }

        // Let the container do its thing...
        //
        super.layoutView();
        // Both fields accumulate across the steps below, so stale values from the previous layout
        // would shift or enlarge this one.
        hoffset = 0;
        greatestSubscriptHeight = 0;

        // Fresh lists each time; reusing them would append every child a second time.
        for (int i = 0; i < positions.length; i++)
        {
            positions[i] = new ArrayList();
        }

        WmiFontMetrics metrics = WmiViewUtil.getFontMetrics(this);

        WmiPositionedView base = (WmiPositionedView)getChild(BASE_INDEX);

        // The base must have its size before the script offsets are measured against it.
        if (!base.isLayoutValid())
        {
            base.layoutView();
        }

        // get all the children in the right order in arraylists
        populatePositionArrays();

        // Superscripts share one baseline. With superscript baselines 8 and 12 this is 12, and
        // those scripts get vertical offsets 4 and 0.
        int superScriptBaseline =
            Math.max(getLargestBaseline(positions[PRE_SUPERSCRIPTS_INDEX]), getLargestBaseline(positions[POST_SUPERSCRIPTS_INDEX]));
        // The base is pushed down far enough to clear the tallest superscript on either side. This
        // is 0 when there are no superscripts.
        int lowestBaseVOffset =
            Math.max(getLargestVOffs(this, base, positions[PRE_SUPERSCRIPTS_INDEX], metrics), getLargestVOffs(this, base,
                positions[POST_SUPERSCRIPTS_INDEX], metrics));
        // The subscript offset is measured from the top of the base, so the base's own offset is
        // added to it below.
        int subScriptOffset =
            Math.max(getLargestSubscriptOffset(base, metrics, positions[PRE_SUBSCRIPTS_INDEX]), getLargestSubscriptOffset(base, metrics,
                positions[POST_SUBSCRIPTS_INDEX]));

        // now get all the offsets
        subScriptOffset += lowestBaseVOffset;
        base.setVerticalOffset(lowestBaseVOffset);

        // The pre side is laid out first because hoffset moves left to right from 0, then the
        // base, then the post side.
        layoutSideOfMultiscript(positions[PRE_SUBSCRIPTS_INDEX], positions[PRE_SUPERSCRIPTS_INDEX], true, subScriptOffset, superScriptBaseline);

        // now lay out the base
        base.setHorizontalOffset(hoffset);
        hoffset += base.getWidth();
        
        // Kerning between the base and the first post superscript applies only when one exists.
        // The pre side kerns inside layoutSideOfMultiscript.
        if (positions[POST_SUPERSCRIPTS_INDEX] != null && positions[POST_SUPERSCRIPTS_INDEX].size() > 0) {
            WmiPositionedView firstPostSuperscript = (WmiPositionedView)positions[POST_SUPERSCRIPTS_INDEX].get(0);
            if (firstPostSuperscript instanceof WmiTextView)
                hoffset += ((WmiTextView)firstPostSuperscript).computePreKernAdjustment();
            if (base instanceof WmiTextView)
                hoffset += ((WmiTextView)base).computePostKernAdjustment();
        }

        layoutSideOfMultiscript(positions[POST_SUBSCRIPTS_INDEX], positions[POST_SUPERSCRIPTS_INDEX], false, subScriptOffset, superScriptBaseline);

        // layout this view
        width = hoffset;
        // The view's baseline is the base's baseline moved down by the base's offset.
        baseline = lowestBaseVOffset + base.getBaseline();
        // The height reaches the bottom of the deepest subscript that was placed.
        height = subScriptOffset + greatestSubscriptHeight;
        // Links are rebuilt after each layout so they match the current children.
        addNavigationLinks();
    }


    /**
     * Returns the largest base offset needed by any of the given superscripts, or 0 for an empty
     * list.
     */
    private int getLargestVOffs(WmiView parent, WmiPositionedView base, ArrayList views, WmiFontMetrics metrics) throws WmiNoReadAccessException
    {
        int largestVOffs = 0;
        int kids = views.size();

        for (int i = 0; i < kids; i++)
        {
            int thisoffs = WmiSuperscriptView.getBaseVOffset(parent, base, (WmiPositionedView)views.get(i), metrics);
            largestVOffs = largestVOffs > thisoffs ? largestVOffs : thisoffs;
        }

        return largestVOffs;
    }


    /**
     * Sorts children after the base into the four buckets. Scripts alternate subscript,
     * superscript, starting with a subscript. The prescript marker switches to the pre buckets and
     * restarts at subscript, and is not stored itself. For example, children [base, a, b, marker,
     * c, d] give post sub a, post sup b, pre sub c, pre sup d. Each child is laid out here so its
     * width and baseline are current.
     */
    private void populatePositionArrays() throws WmiNoReadAccessException
    {
        int numKids = getChildCount();
        boolean layoutPrescripts = false;
        boolean subMarker = true;

        for (int i = 1; i < numKids; i++)
        {
            WmiView view = getChild(i);
            if (view instanceof WmiPositionedView)
            {
                if (!view.isLayoutValid())
                {
                    ((WmiPositionedView)view).layoutView();
                }
            }

            if (view instanceof WmiMultiscriptView.WmiPrescriptMarkerView)
            {
                layoutPrescripts = true;
                subMarker = true;

            }
            else
            {
                if (layoutPrescripts)
                {
                    if (subMarker)
                    {
                        positions[PRE_SUBSCRIPTS_INDEX].add(view);
                    }
                    else
                    {
                        positions[PRE_SUPERSCRIPTS_INDEX].add(view);
                    }
                }
                else
                {
                    if (subMarker)
                    {
                        positions[POST_SUBSCRIPTS_INDEX].add(view);
                    }
                    else
                    {
                        positions[POST_SUPERSCRIPTS_INDEX].add(view);
                    }
                }
                // Only real scripts toggle the row; the marker resets it instead.
                subMarker = !subMarker;
            }
        }
    }


    /**
     * Places sub/superscript pairs side by side, one column per pair. Only min(subs, sups) pairs
     * are placed, so an unmatched trailing script is skipped. The left side walks from the last
     * pair to the first, so pair 0 lands next to the base on both sides. Each column is as wide as
     * its wider script.
     */
    private void layoutSideOfMultiscript(ArrayList subscripts, ArrayList superscripts, boolean leftSide, int subScriptOffset, int superScriptBaseline)
    {
        int scriptCount = Math.min(subscripts.size(), superscripts.size());
        int direction = leftSide ? -1 : 1;
        int startLocation = leftSide ? scriptCount - 1 : 0;
        WmiPositionedView subScript = null;
        WmiPositionedView superScript = null;

        for (int i = startLocation; i > -1 && i < scriptCount; i += direction)
        {
            subScript = (WmiPositionedView)subscripts.get(i);
            superScript = (WmiPositionedView)superscripts.get(i);

            subScript.setHorizontalOffset(hoffset);
            subScript.setVerticalOffset(subScriptOffset);
            // Only placed subscripts count toward the view's height.
            greatestSubscriptHeight = Math.max(subScript.getHeight(), greatestSubscriptHeight);

            superScript.setHorizontalOffset(hoffset);
            // Aligns this superscript's baseline with the shared superscript baseline.
            superScript.setVerticalOffset(superScriptBaseline - superScript.getBaseline());

            hoffset += Math.max(subScript.getWidth(), superScript.getWidth());
        }
        
        // After the backward walk, subScript is from pair 0, the column beside the base. With no
        // pairs, no kerning is added.
        if (leftSide && subScript != null) {
            WmiPositionedView base = (WmiPositionedView)getChild(BASE_INDEX);
            if (subScript instanceof WmiTextView)
                hoffset += ((WmiTextView)subScript).computePostKernAdjustment();
            if (base instanceof WmiTextView)
                hoffset += ((WmiTextView)base).computePreKernAdjustment();
        }

    }


    /**
     * Largest baseline among the views, or 0 for an empty list.
     */
    private int getLargestBaseline(ArrayList views)
    {
        int baselineValue = 0;
        int superScriptCount = views.size();

        for (int i = 0; i < superScriptCount; i++)
        {
            int thisScriptBaseline = ((WmiPositionedView)views.get(i)).getBaseline();
            baselineValue = baselineValue > thisScriptBaseline ? baselineValue : thisScriptBaseline;
        }

        return baselineValue;
    }


    /**
     * Largest subscript offset any of the views needs below the base, or 0 for an empty list.
     */
    private int getLargestSubscriptOffset(WmiPositionedView base, WmiFontMetrics metrics, ArrayList views) throws WmiNoReadAccessException
    {
        int subscriptOffset = 0;
        int superScriptCount = views.size();

        for (int i = 0; i < superScriptCount; i++)
        {
            WmiPositionedView child = (WmiPositionedView)views.get(i);
            int thisOffset = WmiSubscriptView.getSubscriptVOffset(this, base, child, metrics);
            subscriptOffset = subscriptOffset > thisOffset ? subscriptOffset : thisOffset;
        }

        return subscriptOffset;
    }


    /**
     * <p>
     * Method to add the navigation links between this views sub-views.
     * </p>
     * 
     */
    public void addNavigationLinks()
    {
        WmiMScriptNavLinkBuilder linkBuilder = new WmiMScriptNavLinkBuilder(this);
        linkBuilder.createNavigationLinks();
    }


    /**
     * <p>
     * Sets the navigation link at the given location to the target, or to null
     * if the target is an empty text view.
     * </p>
     * 
     * @param target the view to be set
     * @param location the navigation location
     */
    private void setMainEntryPoint(WmiPositionedView target, int location)
    {
        boolean locked = WmiModelLock.readLock(target.getModel(), false);
        try
        {
            if (target instanceof WmiTextView)
            {
                if (((WmiTextView)target).getLength() == 0)
                {
                    setNextView(null, location);
                }
                else
                {
                    setNextView(target, location);
                }
            }
            else
            {
                setNextView(target, location);
            }
        }
        catch (WmiNoReadAccessException rle)
        {
            setNextView(null, location);
        }
        finally
        {
            if (locked)
            {
                WmiModelLock.readUnlock(target.getModel());
            }
        }
    }


    /**
     * <p>
     * Given a point, returns the view to which keyboard or mouse navigation should point after moving to this view.
     * </p>
     * 
     * @param location an integer that describes the context in which navigation is occurring. The allowed values are
     *            represented by constants.
     * @param pt the point to which navigation is pointing.
     * @return the view for navigation.
     */
    public WmiPositionedView getViewForNavigation(int location, Point pt)
    {
        // With no link stored for this location, the child nearest the point is used.
        WmiPositionedView view = getNextView(location);
        if (view == null)
        {
            return getNearestChildView(pt);
        }
        return view;
    }


    /**
     * {@inheritDoc}
     * <p>
     * WmiMultiscriptView is a special case for implementing getNextView because its layout is not intuitive.  In particular,
     * its subscripts and superscripts may be laid out to either the left or to the right of the base.  In this method,
     * we adjust semantic directional navigation so that the user's keyboard navigation follows the actual layout of the
     * multiscript, rather than navigation the defaults to navigating from child offset 0 to child offset 1 etc.
     * </p>  
     */
    public WmiPositionedView getNextView(int direction)
    {
        if (allScriptsFilled)
        {
            WmiCaret caret = getDocumentView().getCaret();
            WmiPositionedView caretView = caret.getView();
            int caretOffSet = caret.getOffset();
            
            if (((caretView != this) && (direction == DIRECTION_UP)) || (direction == DIRECTION_DOWN))
            {
                WmiPositionedView baseView = (WmiPositionedView) getChild(BASE_INDEX);
                if ((baseView == caretView) || WmiViewUtil.isViewAncestorOfView(baseView, caretView))
                {
                    int baseX = WmiViewUtil.getAbsoluteOffset(baseView).x;
                    
                    int caretX = WmiViewUtil.getAbsoluteOffset(caretView).x;
                    if (caretView instanceof WmiTextView)
                    {
                        caretX += ((WmiTextView)caretView).getHorizontalOffset(caretOffSet);
                    }
                    
                    int innerX = caretX - baseX;
                    
                    if (innerX <= baseView.getWidth()/2)
                    {    
                        if (direction == DIRECTION_DOWN)
                        {
                            return (WmiPositionedView)getChild(4);
                        } else if (direction == DIRECTION_UP)
                        {
                            return (WmiPositionedView)getChild(5);
                        }
                    } else
                    {
                        if (direction == DIRECTION_DOWN)
                        {
                            return (WmiPositionedView)getChild(1);
                        } else if (direction == DIRECTION_UP)
                        {
                            return (WmiPositionedView)getChild(2);
                        }
                    }
                }
            }
        }
        
        return super.getNextView(direction);
    }


    /**
     * <p>
     * Class to represent the "none" subscripts/superscripts for a
     * multiscript element. This is really convenient since the view always
     * expects pairs of items. This is just the easiest representation for a
     * "blank" view that requires a cursor to be seen, etc.
     * </p>
     * 
     */
    public static class WmiNoneMarkerView extends WmiGenericView
    {
        public WmiNoneMarkerView(WmiModel model, WmiMathDocumentView view)
        {
            super(model, view);
        }


        /**
         * Placeholders are never navigable, so the link builder steps over them to the next real
         * script.
         */
        public boolean isNavagableView()
        {
            return false;
        }
    }

    /**
     * <p>
     * Class for marking the begining of pre-scripts for a multiscript view.
     * This is not actually a MathML representation, but rather one that is
     * used internally be the {@code WmiMultiscriptView}. This is simply
     * to mark the begining of pre-scripts on this view
     * </p>
     * 
     */
    public static class WmiPrescriptMarkerView extends WmiGenericView
    {
        public WmiPrescriptMarkerView(WmiModel model, WmiMathDocumentView view)
        {
            super(model, view);
        }


        /**
         * The marker only separates post-scripts from pre-scripts, and navigation must never stop
         * on it.
         */
        public boolean isNavagableView()
        {
            return false;
        }
    }


    /**
     * This class is basically responsible for setting up the navigation links
     * for the view in which it has been provided.
     * 
     */
    private static class WmiMScriptNavLinkBuilder
    {

        private WmiMultiscriptView mscript;


        private WmiMScriptNavLinkBuilder(WmiMultiscriptView view)
        {
            mscript = view;
        }


        /**
         * Creates the necessary navigation links for the view.
         * 
         */
        private void createNavigationLinks()
        {
            
            int baseIndex = 0;
            // -1 when there is no marker; then every child after the base is a post-script.
            int prescriptIndex = getPrescriptMarkverViewIndex();

            // Get the views
            int length = mscript.getChildCount();
            WmiPositionedView base = (WmiPositionedView)mscript.getChild(baseIndex);
            WmiPositionedView[] postViews = new WmiPositionedView[0];
            WmiPositionedView[] preViews = new WmiPositionedView[0];

            if (prescriptIndex < 0)
            {
                postViews = createSubChildren(1, length - 1);
            }
            else
            {
                // Post-scripts are children 1 to prescriptIndex-1 and pre-scripts follow the
                // marker. With the marker at 5 and 8 children, that is 4 post views and 2 pre
                // views.
                postViews = createSubChildren(1, prescriptIndex - 1);
                preViews = createSubChildren(prescriptIndex + 1, length - prescriptIndex - 1);
            }

            // The arrays are paired by column: tops[i] and bottoms[i] share a column, and index 0
            // is next to the base.
            WmiPositionedView[] postTops = getTopBottomArray(postViews, true);
            WmiPositionedView[] postBottoms = getTopBottomArray(postViews, false);
            WmiPositionedView[] preTops = getTopBottomArray(preViews, true);
            WmiPositionedView[] preBottoms = getTopBottomArray(preViews, false);

            if (postViews.length > 0)
            {
                buildPostNavigationLinks(base, postTops, postBottoms);
                // Location 3 from the base goes outward to the first post column that has a
                // navigable script. Location 2 does the same on the pre side.
                base.setNextView(getNextAppropriateView(postTops, postBottoms, -1, true), DIRECTION_RIGHT);
            }
            else
            {
                base.setNextView(null, DIRECTION_RIGHT);
            }
            if (preViews.length > 0)
            {
                buildPreNavigationLinks(base, preTops, preBottoms);
                base.setNextView(getNextAppropriateView(preTops, preBottoms, -1, true), DIRECTION_LEFT);
            }
            else
            {
                base.setNextView(null, DIRECTION_LEFT);
            }

            // With scripts on both sides, the base's vertical links follow only the innermost
            // columns. If both sides are navigable the choice is ambiguous, so the link is left
            // null.
            if (postTops.length > 0 && preTops.length > 0)
            {
                if (preTops[0].isNavagableView() && postTops[0].isNavagableView())
                {
                    base.setNextView(null, DIRECTION_UP);
                }
                else if (preTops[0].isNavagableView())
                {
                    base.setNextView(preTops[0], DIRECTION_UP);
                }
                else if (postTops[0].isNavagableView())
                {
                    base.setNextView(postTops[0], DIRECTION_UP);
                }
                else
                {
                    base.setNextView(null, DIRECTION_UP);
                }

                if (preBottoms[0].isNavagableView() && postBottoms[0].isNavagableView())
                {
                    base.setNextView(null, DIRECTION_DOWN);
                }
                else if (preBottoms[0].isNavagableView())
                {
                    base.setNextView(preBottoms[0], DIRECTION_DOWN);
                }
                else if (postBottoms[0].isNavagableView())
                {
                    base.setNextView(postBottoms[0], DIRECTION_DOWN);
                }
                else
                {
                    base.setNextView(null, DIRECTION_DOWN);
                }
            }
            else if (postTops.length > 0)
            {
                // With scripts on one side only, the base links straight to that side's innermost
                // scripts without checking navigability.
                base.setNextView(postTops[0], DIRECTION_UP);
                base.setNextView(postBottoms[0], DIRECTION_DOWN);
            }
            else if (preTops.length > 0)
            {
                base.setNextView(preTops[0], DIRECTION_UP);
                base.setNextView(preBottoms[0], DIRECTION_DOWN);
            }
            else
            {
                base.setNextView(null, DIRECTION_UP);
                base.setNextView(null, DIRECTION_DOWN);
            }

            // Handle the entire multiscript view
            mscript.setNextView(getEntryPoint(base, preTops, preBottoms), LOCATION_START);
            // Entering the whole view through -4 or -3 lands on the outermost navigable pre- or
            // post-script, or on the base when there is none.
            mscript.setNextView(getEntryPoint(base, postTops, postBottoms), LOCATION_END);

            if (hasNavagableView(preTops) && hasNavagableView(postTops))
            {
                mscript.setNextView(null, LOCATION_TOP);
            }
            else
            {
                mscript.setNextView(base, LOCATION_TOP);
            }

            if (hasNavagableView(preBottoms) && hasNavagableView(postBottoms))
            {
                mscript.setNextView(null, LOCATION_BOTTOM);
            }
            else
            {
                mscript.setNextView(base, LOCATION_BOTTOM);
            }
        }


        /**
         * Builds the links for the post-script sub/superscripts
         * 
         * @param base the base view of the multiscript
         * @param topViews array containing superscript views
         * @param bottomViews array containg subscript views
         */
        private void buildPostNavigationLinks(WmiPositionedView base, WmiPositionedView[] topViews, WmiPositionedView[] bottomViews)
        {
            if (topViews.length != bottomViews.length)
            {
                return; // Can't build properly...leave null
            }
            
            boolean firstFound = false;
            
            for (int i = 0; i < topViews.length; i++)
            {
                // Vertical links inside a column are set whatever the navigability of the two
                // scripts.
                topViews[i].setNextView(bottomViews[i], DIRECTION_DOWN);
                bottomViews[i].setNextView(topViews[i], DIRECTION_UP);

                // Location 3 moves outward to the next column with a navigable script, preferring
                // the same row.
                topViews[i].setNextView(getNextAppropriateView(topViews, bottomViews, i, true), DIRECTION_RIGHT);
                bottomViews[i].setNextView(getNextAppropriateView(topViews, bottomViews, i, false), DIRECTION_RIGHT);
                
                // The first column holding any navigable script links back to the base. Later
                // columns link to the previous navigable column, and earlier, non-navigable
                // columns get null.
                if (!firstFound && (topViews[i].isNavagableView() || bottomViews[i].isNavagableView()))
                {
                    topViews[i].setNextView(base, DIRECTION_LEFT);
                    bottomViews[i].setNextView(base, DIRECTION_LEFT);  
                    firstFound = true;
                }
                else
                {
                    topViews[i].setNextView(getPreviousAppropriateView(topViews, bottomViews, i, true), DIRECTION_LEFT);
                    bottomViews[i].setNextView(getPreviousAppropriateView(topViews, bottomViews, i, false), DIRECTION_LEFT);
                }
            }
        }


        /**
         * Builds the links for the prescript sub/superscripts.
         * 
         * @param base the multiscript base view
         * @param topViews array containg superscripts views
         * @param bottomViews array containing subscript views
         */
        private void buildPreNavigationLinks(WmiPositionedView base, WmiPositionedView[] topViews, WmiPositionedView[] bottomViews)
        {
            if (topViews.length != bottomViews.length)
            {
                return; // Can't build properly...leave null
            }

            boolean firstFound = false;
            
            for (int i = 0; i < topViews.length; i++)
            {
                topViews[i].setNextView(bottomViews[i], DIRECTION_DOWN);
                bottomViews[i].setNextView(topViews[i], DIRECTION_UP);

                // This mirrors the post side: pre-scripts lie left of the base, so location 2
                // moves outward and location 3 moves back toward it.
                topViews[i].setNextView(getNextAppropriateView(topViews, bottomViews, i, true), DIRECTION_LEFT);
                bottomViews[i].setNextView(getNextAppropriateView(topViews, bottomViews, i, false), DIRECTION_LEFT);
                
                if (!firstFound && (topViews[i].isNavagableView() || bottomViews[i].isNavagableView()))
                {
                    topViews[i].setNextView(base, DIRECTION_RIGHT);
                    bottomViews[i].setNextView(base, DIRECTION_RIGHT);
                    firstFound = true;
                }
                else
                {
                    topViews[i].setNextView(getPreviousAppropriateView(topViews, bottomViews, i, true), DIRECTION_RIGHT);
                    bottomViews[i].setNextView(getPreviousAppropriateView(topViews, bottomViews, i, false), DIRECTION_RIGHT);
                }
            }
        }


        /**
         * Gets the next view with an emphasis on navigability toward the next
         * script
         * 
         * @param topViews array containing superscript views
         * @param bottomViews array containing subscript views
         * @param currentIndex the current navigating index. -1 is treated as
         *            not on the sub/sup scripts.
         * @param top indicates that the navigation event is occuring on the
         *            superscripts
         * @return the next appropriate view
         */
        private WmiPositionedView getNextAppropriateView(WmiPositionedView[] topViews, WmiPositionedView[] bottomViews, int currentIndex, boolean top)
        {
            // Scans columns after currentIndex. A value of -1 starts at column 0, which is how the
            // base finds its first script. Returns null when no later column is navigable.
            WmiPositionedView next = null;
            if (topViews.length != bottomViews.length)
            {
                return next; // illegal multiscript element
            }

            // Index Calculation
            int startIndex = currentIndex + 1;
            WmiPositionedView topView;
            WmiPositionedView bottomView;

            // basically, if we are on the top, we want to traverse through the
            // top scripts first and then to bottom if need be
            for (int i = startIndex; i < topViews.length; i++)
            {
                topView = topViews[i];
                bottomView = bottomViews[i];
                if (top)
                {
                    if (topView.isNavagableView())
                    {
                        next = topView;
                        break;
                    }
                    else if (bottomView.isNavagableView())
                    {
                        next = bottomView;
                        break;
                    }
                }
                else
                {
                    if (bottomView.isNavagableView())
                    {
                        next = bottomView;
                        break;
                    }
                    else if (topView.isNavagableView())
                    {
                        next = topView;
                        break;
                    }
                }
            }
            return next;
        }


        /**
         * Determines if the given views contain a navigable view.
         * 
         * @param views array of views to be checked
         * @return true if contains a navigable view, false otherwise
         */
        private boolean hasNavagableView(WmiPositionedView[] views)
        {
            for (int i = 0; i < views.length; i++)
            {
                if (views[i].isNavagableView())
                {
                    return true;
                }
            }
            return false;
        }


        /**
         * Gets the first node entry point. We decrement because the last
         * entry point is really the entry point (for cursor placement
         * purposes)
         * 
         * @param base the base in case the entry point is not valid
         * @param topViews the superscripts
         * @param bottomViews the subscripts
         * @return the entry point view
         */
        private WmiPositionedView getEntryPoint(WmiPositionedView base, WmiPositionedView[] topViews, WmiPositionedView[] bottomViews)
        {
            WmiPositionedView entry = base;
            if (topViews.length != bottomViews.length)
            {
                return entry; // illegal multiscript element
            }

            // Scans from the outermost column inward, preferring the superscript in each column,
            // and falls back to the base.
            int startIndex = topViews.length - 1;
            WmiPositionedView topView;
            WmiPositionedView bottomView;

            for (int i = startIndex; i >= 0; i--)
            {
                topView = topViews[i];
                bottomView = bottomViews[i];
                if (topView.isNavagableView())
                {
                    entry = topView;
                    break;
                }
                else if (bottomView.isNavagableView())
                {
                    entry = bottomView;
                    break;
                }
            }

            return entry;
        }


        /**
         * determines the index of the WmiPrescriptMarkerView. This is the
         * initial #none marker
         * 
         * @return the index of the #none marker for prescripts
         */
        private int getPrescriptMarkverViewIndex()
        {
            // Only the first marker counts. The scan includes index 0, the base.
            for (int i = 0; i < mscript.children.length; i++)
            {
                if (mscript.children[i] instanceof WmiPrescriptMarkerView)
                {
                    return i;
                }
            }
            return -1;
        }


        /**
         * Gets the previous appropriate view based on the current index
         * 
         * @param topViews the array of superscripts
         * @param bottomViews the array of subscripts
         * @param currentIndex the current index of navigation. The indicies to
         *            this point should be already set up properly
         * @param top indicates that the navigation is occurring in the
         *            superscripts
         * @return the appropriate previous view
         */
        private WmiPositionedView getPreviousAppropriateView(WmiPositionedView[] topViews, WmiPositionedView[] bottomViews, int currentIndex, boolean top)
        {
            WmiPositionedView previous = null;
            if (topViews.length != bottomViews.length)
            {
                return previous; // illegal mview
            }

            // Index Calculation
            int startIndex = currentIndex - 1;
            WmiPositionedView topView;
            WmiPositionedView bottomView;

            // basically, if we are on the top, we want to traverse backwards
            // through the top scripts first and then to bottom if need be
            for (int i = startIndex; i >= 0; i--)
            {
                topView = topViews[i];
                bottomView = bottomViews[i];
                if (top)
                {
                    if (topView.isNavagableView())
                    {
                        previous = topView;
                        break;
                    }
                    else if (bottomView.isNavagableView())
                    {
                        previous = bottomView;
                        break;
                    }
                }
                else
                {
                    if (bottomView.isNavagableView())
                    {
                        previous = bottomView;
                        break;
                    }
                    else if (topView.isNavagableView())
                    {
                        previous = topView;
                        break;
                    }
                }
            }
            return previous;
        }


        /**
         * Creates a sub-set of the multiscripts children, starting at the
         * specified start index and then the specified length after that
         * 
         * @param start the start index
         * @param length the length after the start index
         * @return an array containing the children from start to start +
         *         length - 1
         */
        private WmiPositionedView[] createSubChildren(int start, int length)
        {
            // Each child in the range must be a WmiPositionedView, or the cast throws.
            WmiPositionedView[] newArray = new WmiPositionedView[length];
            for (int i = 0; i < length; i++)
            {
                newArray[i] = (WmiPositionedView)mscript.children[start + i];
            }
            return newArray;
        }


        /**
         * Gets an array containing only the superscripts or subscripts for
         * the specified multiscript views
         * 
         * @param views multiscript views
         * @param top indicates whether or not to get the top (superscripts) in
         *            the case of true, or the subscripts in the case of false
         * @return the array of subscripts or superscripts
         */
        private WmiPositionedView[] getTopBottomArray(WmiPositionedView[] views, boolean top)
        {
            // The input alternates subscript, superscript, so tops take the odd slots and bottoms
            // the even ones. For [s0, S0, s1, S1, s2], tops are [S0, S1], bottoms are [s0, s1],
            // and the odd trailing s2 is dropped.
            WmiPositionedView[] result = new WmiPositionedView[views.length / 2];
            int j = top ? 1 : 0;
            for (int i = 0; i < result.length; i++)
            {
                result[i] = views[j];
                j += 2;
            }
            return result;
        }
    }
}
