package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeComparator;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiDeleteHandler;
import com.tallezo.mathdoc.model.WmiDeleteManager;
import com.tallezo.mathdoc.model.WmiDeletePlaceholderModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentHierarchyValidator;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTaskWrapperModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiRootModel;
import com.tallezo.mathdoc.util.WmiAncestorPath;
import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.Toolkit;
import java.util.MissingResourceException;
import java.util.Stack;

/**
 * 
 * A selection interval between two WmiViewPath objects. The logic in this object
 * assumes that the lowerBound path is <em>always</em> before the upperBound
 * path in the range.
 */
public class WmiViewPathInterval implements WmiSelection
{

    /**
     * These modes tell modelToPath whether the position is a start or an end.
     */
    private static final int SELECTION_START_MODE = 0;
    private static final int SELECTION_END_MODE = 1;

    /**
     * Indices into the endpoint arrays. SELECTION_BOUNDS is the required array length.
     */
    public static final int SELECTION_START_INDEX = 0; // used for model
    public static final int SELECTION_END_INDEX = 1; // used for model
    public static final int SELECTION_BOUNDS = 2; // used for model

    // Undo names retrieved from the bundle
    private static String undoDeleteSelectionText;
    public static String undoReplaceSelectionText;
    static
    {
        try
        {
            // If a key is missing, both undo names stay null.
            WmiResourcePackage rb = WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.view.resources.View");
            undoDeleteSelectionText = rb.getStringForKey("DeleteSelection.undo"); //$NON-NLS-1$
            undoReplaceSelectionText = rb.getStringForKey("ReplaceSelection.undo"); //$NON-NLS-1$
        }
        catch (MissingResourceException mre)
        {
            WmiErrorLog.log(mre);
        }
    }

    // Some utility values
    private static int ONBOUNDERY = 0;
    /**
     * Per-side status codes used by contains(WmiView).
     */
    private static int OUTSIDEBOUNDRY = 1;
    private static int INSIDEBOUNDRY = 2;
    private static int ONBOUNDERYPARTIALLY = 3;
    private static int ONBOUNDERYFULLY = 4;

    protected WmiMathDocumentView docView;
    protected WmiViewPath lowerBound;
    protected WmiViewPath upperBound;

    private WmiViewPath anchor;

    private WmiSelectionHighlighter highlighter;

    /**
     * These endpoint fields are resynced from the bound paths by computeModelBounds. An offset of
     * -1 marks the end of a model.
     */
    private WmiModel startModel;
    private int startOffset;

    private WmiModel endModel;
    private int endOffset;

    public WmiViewPathInterval(WmiMathDocumentView docView)
    {
        this.docView = docView;
        anchor = null;
        upperBound = null;
        lowerBound = null;
        endModel = null;
        startModel = null;
    }

    public WmiViewPathInterval(WmiMathDocumentView docView, WmiViewPath anchor, WmiViewPath caret)
    {
        this.docView = docView;
        // The bounds are ordered whichever way the user dragged.
        this.anchor = (WmiViewPath)anchor.clone();

        boolean lowAnchor = true;
        if (caret.greaterThan(this.anchor))
        {
            lowerBound = (WmiViewPath)anchor.clone();
            upperBound = (WmiViewPath)caret.clone();
        }
        else
        {
            lowerBound = (WmiViewPath)caret.clone();
            upperBound = (WmiViewPath)anchor.clone();
            lowAnchor = false;
        }

        //Validate the interval
        validateSelectionInterval();
        //Interval validation may change the anchor position
        if(lowAnchor)
        {
            // The anchor is retaken from the validated bound on its own side, so it moves with any
            // widening.
            this.anchor = (WmiViewPath)lowerBound.clone();
            caret = (WmiViewPath)upperBound.clone();
        }
        else
        {
            this.anchor = (WmiViewPath)upperBound.clone();
            caret = (WmiViewPath)lowerBound.clone();
        }
    
       	if(caret != null)
        {
       		int[] offset = new int[1]; 
       		// The marker goes at the caret end, the end that moves.
       		WmiView view = caret.extractView(docView, offset);
       		if(view instanceof WmiPositionedView)
       		{
       			((WmiPositionedView)view).setPositionMarker(offset[0]);
       		}
        }
        if (this.docView != null)
        {
        	// resync the model to the selection. This is needed for case where we've done
        	// something like ctrl-A right after a refresh when the models aren't fully
        	// set up
        	computeModelBounds();
            this.highlighter = new WmiSelectionHighlighter(this.docView, this, null);
        }
    }

    /**
     * Updates the model positions of the selection interval.
     * Note on compliance: This method can be called by an unlocked/non-listening model.
     * 
     * @param startModel The new starting model
     * @param startOffset the new starting offset
     * @param endModel The new ending model
     * @param endOffset The new ending offset
     */
    public void updateModelSelection(WmiModel startModel, int startOffset, WmiModel endModel, int endOffset)
    {
        this.startModel = startModel;
        this.startOffset = startOffset;
        this.endModel = endModel;
        this.endOffset = endOffset;
    }

    /**
     * Updates the selection interval as the caret is moved by the user, typically via
     * a mouse drag.
     * 
     * @param caret
     */
    public void updateSelection(WmiViewPath caret)
    {
        if (anchor == null)
        {
            //If there's no anchor, then set the anchor point to be the lower bound, or
            //the upper bound if there's no lower bound.
            if (lowerBound != null && upperBound != null)
            {
                // With no anchor, the bound on the far side of the caret becomes the anchor.
                if (caret.greaterThan(this.lowerBound))
                {
                    anchor = (WmiViewPath)lowerBound.clone();
                }
                else
                {
                    anchor = (WmiViewPath)upperBound.clone();
                }
            }
            else if (lowerBound != null)
            {
                anchor = (WmiViewPath)lowerBound.clone();
            }
            else if (upperBound != null)
            {
                anchor = (WmiViewPath)upperBound.clone();
            }
        }

        if (anchor != null)
        {
            if (caret.greaterThan(anchor))
            {
                this.upperBound = (WmiViewPath)caret.clone();
                this.lowerBound = (WmiViewPath)anchor.clone();
            }
            else
            {
                this.lowerBound = (WmiViewPath)caret.clone();
                this.upperBound = (WmiViewPath)anchor.clone();
            }

            //Validate the interval
            validateSelectionInterval();
            if(caret != null)
            {
           		int[] offset = new int[1];
            	WmiView view = caret.extractView(docView, offset);
            	// Resizable container views do not get the position marker.
            	if(view instanceof WmiPositionedView && !(view instanceof WmiResizableContainerView))
            	{
            		((WmiPositionedView)view).setPositionMarker(offset[0]);
            	}
            }        
            
            if (this.docView != null)
            {
            	// resync the model to the selection. This is needed for case where we've done
            	// something like ctrl-A right after a refresh when the models aren't fully
            	// set up
            	computeModelBounds();

                highlighter = new WmiSelectionHighlighter(this.docView, this, this.highlighter);
            }
        }
    }

    /**
     * Updates the selection count according to the current start and endmodels.
     * Note on compliance: *Must* be called by a locked (read/write/finalization) model that
     * is guarenteed to not be engine processing. This is most commonly used by the kernel
     * when the selection is started. 
     * 
     * 
     * @param startModel
     * @param startOffset
     * @param endModel
     * @param endOffset
     * 
     * @throws WmiNoReadAccessException Usually indicating the document being resynced isn't locked
     */
    public void updateSelection(WmiModel startModel, int startOffset, WmiModel endModel, int endOffset)
        throws WmiNoReadAccessException
    {
        boolean validate = false;
        updateModelSelection(startModel, startOffset, endModel, endOffset);
        if ((this.startModel != null && this.startModel.getParent() == null) || 
        		(this.endModel != null && this.endModel.getParent() == null))
        {
        	// if either of the end-point models is not connected to the
        	// tree, then we shouldn't validate
        	validate = false;
        }
        // modelToPath may rewrite the endpoint fields set just above when an offset runs past its
        // text.
        this.lowerBound = modelToPath(this.startModel, this.startOffset, SELECTION_START_MODE);
        this.upperBound = modelToPath(this.endModel, this.endOffset, SELECTION_END_MODE);

        if (docView != null && validate && this.lowerBound != null && upperBound != null)
        {
            validateSelectionInterval();
        }

        if (this.docView != null && this.lowerBound != null && upperBound != null)
        {
        	// resync the model to the selection. This is needed for case where we've done
        	// something like ctrl-A right after a refresh when the models aren't fully
        	// set up
        	computeModelBounds();

            highlighter = new WmiSelectionHighlighter(this.docView, this, this.highlighter);
        }
    }

    /**
     * Gets the starting / ending model positions of the interval.
     * Note on compliance: shouldn't modify the model at all.
     * 
     * @param modelPositions An array of WmiModelPositions of the selection's endpoints.
     */
    public void getModelInterval(WmiModelPosition[] modelPositions)
    {
        // The array must have at least SELECTION_BOUNDS entries.
        modelPositions[SELECTION_START_INDEX] = new WmiModelPosition(startModel, startOffset);
        modelPositions[SELECTION_END_INDEX] = new WmiModelPosition(endModel, endOffset);
    }

    /**
     * Gets the starting / ending models and offsets of the interval.
     * Note on compliance: shouldn't modify the model at all
     * 
     * @param models receives the start and end models
     * @param offsets receives the start and end offsets
     */
    public boolean getModelInterval(WmiModel[] models, int[] offsets)
    {
        // Both arrays need SELECTION_BOUNDS entries. The method always returns true.
        models[SELECTION_START_INDEX] = startModel;
        models[SELECTION_END_INDEX] = endModel;

        offsets[SELECTION_START_INDEX] = startOffset;
        offsets[SELECTION_END_INDEX] = endOffset;

        return true;
    }

    /**
     * Resync the model to the selection interval. This updates the startModel,
     * startOffset, endModel, and endOffset as necessary.
     * Note on compliance: must be protected by the read lock
     */
    protected void computeModelBounds()
    {
    	if (this.docView != null)
    	{
	        // A path that cannot be resolved yields a null model at offset 0.
	        WmiModelPosition pos = pathToModel(lowerBound);
	        this.startModel = pos.getModel();
	        this.startOffset = pos.getOffset();
	        pos = pathToModel(upperBound);
	        this.endModel = pos.getModel();
	        this.endOffset = pos.getOffset();
	    }
    }

    /**
     * Validates a selection to make sure it's top and bottom are in order.
     * Note on compliance: must be protected by the read lock
     */
    protected void validateSelectionInterval()
    {
        // A missing bound or a bound without a view leaves the interval unchanged.
        WmiView upperView = this.upperBound != null ? this.upperBound.extractView(docView) : null;
        WmiView lowerView = this.lowerBound != null ? this.lowerBound.extractView(docView) : null;

        if (lowerView == null || upperView == null)
        {
            return;
        }
        // adjust for containers
        WmiScrollableContainerView startContainer = lowerView == null ? null : WmiViewUtil
            .findEnclosingContainer(lowerView);
        WmiScrollableContainerView endContainer = upperView == null ? null : WmiViewUtil
            .findEnclosingContainer(upperView);
        // Endpoints in different scrollable containers are widened to the containers themselves,
        // except the document view.
        if (startContainer != endContainer)
        {
            if (startContainer != null && !startContainer.isDocumentView())
                this.lowerBound = new WmiViewPath(startContainer);
            if (endContainer != null && !endContainer.isDocumentView())
                this.upperBound = new WmiViewPath(endContainer);
        }
        // no adjustment for items that can't be selectable
        WmiViewPath commonPath = WmiViewPath.commonParent(this.lowerBound, this.upperBound);
        WmiView commonParent = commonPath.extractView(docView);
        WmiModel parentModel = commonParent != null ? commonParent.getModel() : null;

        WmiModel lowerModel = lowerView.getModel();
        WmiModel upperModel = upperView.getModel();
        // Locks without waiting, and unlocks only if the lock was taken.
        boolean locked = WmiModelLock.readLock(lowerModel, false);
        try
        {
            WmiModel lowerTableRowParent = WmiModelUtil.findAncestorOfTag(lowerModel,
                WmiModelTag.MATH_TABLE_ROW);
            WmiModel upperTableRowParent = WmiModelUtil.findAncestorOfTag(upperModel,
                WmiModelTag.MATH_TABLE_ROW);
            // Endpoints in different rows of one table select the whole table. Index 0 marks its
            // start and -1 its end, matching -1 as the end offset elsewhere.
            if (lowerTableRowParent != null && upperTableRowParent != null
                && lowerTableRowParent != upperTableRowParent)
            {
                commonParent = WmiViewUtil.findAncestorOfTag(lowerView, WmiModelTag.MATH_TABLE);
                if (commonParent != null)
                {
                	// treat table as a single unit
                    this.lowerBound = new WmiViewPath(commonParent);
                    this.lowerBound.push(0);
                    this.upperBound = new WmiViewPath(commonParent);
                    this.upperBound.push(-1);
                }
            }
            else
            {
                // Across different models under a parent that cannot be sub-selected, the
                // selection grows to the whole parent.
                if (parentModel != null && lowerModel != upperModel && !parentModel.isSubselectable())
                {
                    // maintain their ancestor bounds
                    this.lowerBound = new WmiViewPath(commonParent);
                    this.lowerBound.push(0);
                    this.upperBound = new WmiViewPath(commonParent);
                    this.upperBound.push(-1);
                }
                else if (commonParent != null)
                {
                	// first check to see if the ancestor view is traversable.
                	// if it is, we will apply boundaries on it.
                	applyViewBoundaryConstraints();
                	// Bounded traversal views clamp first, then model constraints. The view-based
                	// adjustment runs only when no common model path was found.
                	if (!applyModelConstraints())
                	{
	                    this.lowerBound = adjustPath(this.lowerBound, commonParent, 0);
	                    this.upperBound = adjustPath(this.upperBound, commonParent, -1);
                	}
                }
            }
        }
        catch (WmiNoReadAccessException nrae)
        {
            WmiErrorLog.log(nrae);
        }
        finally
        {
            if (locked)
            {
                WmiModelLock.readUnlock(lowerModel);
            }
        }
    }

    private void applyViewBoundaryConstraints() throws WmiNoReadAccessException
    {
    	// Only the nearest bounded traversal ancestor of the anchor is used. anchor must be
    	// non-null here.
    	WmiView anchorView = this.anchor.extractView(this.docView);
    	while (anchorView != null)
        {
            if (anchorView instanceof WmiTraversableView)
            {
                WmiTraversableView traverse = (WmiTraversableView)anchorView;
                int type = traverse.getTraversalType();
                // bounded traversal flag
                if ((type & WmiTraversableView.TRAVERSAL_FOCUS_BOUNDARY) != 0)
                {
                    WmiView lowView = this.lowerBound.extractView(docView);
                    WmiView highView = this.upperBound.extractView(docView);
                    // A bound lying outside that view is clamped to the view's start or end.
                    boolean anchorLow = true;
                    while (lowView != null)
                    {
                        if (lowView == anchorView)
                        {
                            anchorLow = false;
                            break;
                        }
                        lowView = lowView.getParentView();
                    }
                    boolean anchorHigh = true;
                    while (highView != null)
                    {
                        if (highView == anchorView)
                        {
                            anchorHigh = false;
                            break;
                        }
                        highView = highView.getParentView();
                    }
                    if (anchorLow)
                    {
                        this.lowerBound = new WmiViewPath(anchorView);
                        this.lowerBound.push(0);
                    }
                    if (anchorHigh)
                    {
                        this.upperBound = new WmiViewPath(anchorView);
                        this.upperBound.push(-1);
                    }
                    break;
                }
            }
            anchorView = anchorView.getParentView();
        }    	
    }
    
    private boolean applyModelConstraints() throws WmiNoReadAccessException
    {
    	boolean success = false;
    	// Bounds are recomputed first because validation may have replaced the paths.
    	this.computeModelBounds();
    	WmiModelPath startModelPath = new WmiModelPath(startModel);
    	WmiModelPath endModelPath = new WmiModelPath(endModel);
    	WmiModelPath commonPath = (WmiModelPath) WmiAncestorPath.commonPath(startModelPath, endModelPath);
    	if (commonPath != null)
    	{
    		success = true;
	    	WmiModelPosition pos = commonPath.getModelPosition((WmiMathDocumentModel)docView.getModel());
	    	WmiModel ancestor = pos.getModel();
	    	WmiModel candidate = startModel;
	    	boolean update = false;
	    	// The last assignment wins, so the outermost composite that cannot be crossed by a
	    	// selection boundary becomes the start, covered from offset 0.
	    	while (candidate != ancestor)
	    	{
	    		if ((candidate instanceof WmiCompositeModel) && !candidate.isCrossBoundarySubselectable())
	    		{
	    			startModel = candidate;
	    			startOffset = 0;
	    			update = true;
	    		}
	    		candidate = candidate.getParent();
	    	}
	    	// The same rule applies to the end, covered to offset -1.
	    	candidate = endModel;
	    	while (candidate != ancestor)
	    	{
	    		if ((candidate instanceof WmiCompositeModel) && !candidate.isCrossBoundarySubselectable())
	    		{
	    			endModel = candidate;
	    			endOffset = -1;
	    			update = true;
	    		}
	    		candidate = candidate.getParent();
	    	}
	    	// validate stays false in that method, so this call does not reach
	    	// validateSelectionInterval again.
	    	if (update)
	    	{
	    		// update the tree with the new selection points
	    		this.updateSelection(startModel, startOffset, endModel, endOffset);
	    	}
    	}
    	// true whenever a common path exists, even if nothing moved.
    	return success;
    }
    
    private WmiViewPath adjustPath(WmiViewPath boundary, WmiView parentView, int offset)
    {
        WmiViewPath adjustment = boundary;
        WmiView boundaryView = boundary.extractView(docView);

        WmiView newBoundary = null;
        WmiView currentBoundary = boundaryView;
        // The outermost view below parentView whose model cannot be crossed replaces the boundary.
        while (boundaryView != null && boundaryView != parentView)
        {
            WmiModel boundaryModel = boundaryView.getModel();
            if (boundaryModel != null && !boundaryModel.isCrossBoundarySubselectable())
            {
                newBoundary = boundaryView;
            }
            boundaryView = boundaryView.getParentView();
        }
        if (newBoundary != null && !newBoundary.equals(currentBoundary))
        {
            adjustment = new WmiViewPath(newBoundary);
            adjustment.push(offset);
        }

        // The path must end in the offset; for example [2,4] with -1 becomes [2,4,-1]. A path
        // already ending in that value, like [3,0] for 0, is kept.
        int tail = adjustment.peek(adjustment.depth() - 1);
        if (tail != offset)
        {
            adjustment = new WmiViewPath(adjustment);
            adjustment.push(offset);
        }

        return adjustment;
    }

    /**
     * Synchronizes a model selection with a view selection, if possible.
     * Note on compliance: must be protected by the read lock
     */
    public void resync() throws WmiNoReadAccessException
    {
        if (this.docView != null)
        {
            // Find the path
            WmiViewPath lower;
            if (this.startModel != null)
            {
                lower = this.modelToPath(this.startModel, this.startOffset, SELECTION_START_MODE);
                // A bound that cannot be mapped keeps its previous path.
                if (lower != null)
                {
                    this.lowerBound = lower;
                }
            }
            WmiViewPath upper;
            if (this.endModel != null)
            {
                upper = this.modelToPath(this.endModel, this.endOffset, SELECTION_END_MODE);
                if (upper != null)
                {
                    this.upperBound = upper;
                }
            }

            highlighter = new WmiSelectionHighlighter(this.docView, this, highlighter);
            highlighter.repaintDirtyRegions();
        }
    }

    /**
     * scroll the end of the selection visible on a resize
     * Note on compliance: must be protected by the write lock
     */
    public void scrollVisible()
    {
        if (this.highlighter != null)
        {
            this.highlighter.scrollVisible();
        }
    }

    public WmiViewPath getAnchor()
    {
        return anchor;
    }

    /**
     * Contains performs an approximate test to determine if path is contained within 
     * this interval. The test itself will be conservative,
     * as slight degredation in the painting through a conservative test will be better
     * than failing to paint a particular selected item.
     * Note on compliance: must be protected by the read lock
     * 
     * @param path The path to query
     * @return 2 if the path is completely in the interval, 0 if it is
     * 		completely outside the interval, or 1 if the path overlaps this interval.
     */
    public int contains(WmiViewPath path)
    {
        int size = path.depth();
        int fromDepth = lowerBound.depth();
        int toDepth = upperBound.depth();

        int depth;
        int index;

        // test from the from-side
        boolean lowInside = true;
        // The lower side is compared entry by entry. For example, with lowerBound [1,2,3]: [1,1,9]
        // is before it and outside, and [1,2,3,0] runs past its depth and is inside. [1,2] is a
        // prefix, so the loop ends with lowInside still true and an ancestor counts as inside.
        depth = Math.max(size, fromDepth);
        for (int i = 0; i < depth; i++)
        {
            if ( i < size ) // check for entries in the test path
            {
                index = path.peek(i);
            }
            else
            {
                // there aren't any trailing entries, so we need to
                // check against the bounds themselves
                index = 0;
            }
            if ( i >= fromDepth)
            {
                // no entries in the fromPath, so anything is inside
                lowInside = true;
                break;
            }
            if ( i < size)
            {
                if ( index < lowerBound.peek(i))
                {
                    lowInside = false;
                    break;
                }
                else if ( index > lowerBound.peek(i))
                {
                    lowInside = true;
                    break;
                }
                if ( i == depth - 1 )
                {
                    lowInside = true;
                }
            }
        }

        // test the high side
        boolean highInside = false;
        int i = 0;
        // For the upper side, [1,2,5,7] against upperBound [1,2,5] is inside because it runs past
        // the bound's depth. [1,2] is an ancestor of the bound and is only partly covered, so it
        // is not inside. An empty path leaves highInside false.
        depth = size;
        while (i < depth)
        {
            index = path.peek(i);
            if ( i >= toDepth)
            {
                highInside = true;
                break;
            }
            if ( index > upperBound.peek(i))
            {
                highInside = false;
                break;
            }
            else if ( index < upperBound.peek(i))
            {
                highInside = true;
                break;
            }
            if ( i != size - 1)
            {
                i++;
            }
            else
            {
                if ( toDepth > size )
                {
                    highInside = false;
                }
                else
                {
                    highInside = true;
                }
                break;
            }
        }

        // In keeping with the conservative test, a path failing only one side is reported as
        // overlapping (1) rather than outside.
        if ( !lowInside && !highInside )
        {
            return 0;
        }
        if ( lowInside && highInside )
        {
            return 2;
        }

        return 1;
    }

    /**
     * Given a View, determine if the view is contained in the interval. If the view
     * is a boundary of the interval we are selectively painting the view based on if
     * the interval includes all or part of the child set of that view.
     * Note on compliance: must be protected by the read lock
     * 
     * @param view the <code>WmiView</code> to test
     * @return 2 if the view is in the interval, 0 if it is outside,
     * 1 if it is partially in the interval.
     */
    public int contains(WmiView view)
    {
        int result = 2;

        WmiViewPath viewPath = new WmiViewPath(view);
        WmiMathDocumentView docView = view.getDocumentView();

        // The lower or upper can end in a WmiModel that is a leaf model (like a
        // WmiUTextModel)
        // This complicates the calculation so the limits are established
        // by the type of leaf
        int lowerViewPathLimit = (startOffset == -1 ? lowerBound.depth() : lowerBound.depth() - 1);
        int upperViewPathLimit = (endOffset == -1 ? upperBound.depth() : upperBound.depth() - 1);

        int lowerBoundStatus = ONBOUNDERY;
        int upperBoundStatus = ONBOUNDERY;

        // A status leaves ONBOUNDERY at the first differing entry and never changes after that. At
        // the limit depth the view index is compared with the offset itself.
        for (int i = 0; i < viewPath.depth(); i++)
        {
            if (lowerBoundStatus == ONBOUNDERY && i < lowerViewPathLimit)
            {
                if (viewPath.peek(i) < lowerBound.peek(i))
                {
                    lowerBoundStatus = OUTSIDEBOUNDRY;
                }
                else if (viewPath.peek(i) > lowerBound.peek(i))
                {
                    lowerBoundStatus = INSIDEBOUNDRY;
                }
            }
            if (lowerBoundStatus == ONBOUNDERY)
            {
                if (i == lowerViewPathLimit)
                {
                    lowerBoundStatus = viewPath.peek(i) >= startOffset ? INSIDEBOUNDRY : OUTSIDEBOUNDRY;
                }
            }
            if (upperBoundStatus == ONBOUNDERY && i < upperViewPathLimit)
            {
                if (viewPath.peek(i) < upperBound.peek(i))
                {
                    upperBoundStatus = INSIDEBOUNDRY;
                }
                else if (viewPath.peek(i) > upperBound.peek(i))
                {
                    upperBoundStatus = OUTSIDEBOUNDRY;
                }
            }
            if (upperBoundStatus == ONBOUNDERY)
            {
                if (i == upperViewPathLimit)
                {
                    upperBoundStatus = (viewPath.peek(i) <= endOffset || endOffset == -1) ? INSIDEBOUNDRY
                        : OUTSIDEBOUNDRY;
                }
            }
        }

        // The view is an ancestor of the lower bound. It is fully covered on the left only if
        // every index from the bound up to the view is 0, starting from an offset of 0.
        if (lowerBoundStatus == ONBOUNDERY)
        {
            WmiView currentLowerView = lowerBound.extractView(docView);
            boolean currentLeftFullySelected = startOffset == 0 ? true : false;
            int currentIndex = lowerViewPathLimit - 1;
            while (currentLowerView != view && currentLeftFullySelected)
            {
                currentLeftFullySelected = currentLeftFullySelected && (lowerBound.peek(currentIndex--) == 0);
                currentLowerView = currentLowerView.getParentView();
            }
            lowerBoundStatus = currentLeftFullySelected ? ONBOUNDERYFULLY : ONBOUNDERYPARTIALLY;
        }

        // The right side is full only if the end offset is -1 and each step up to the view is the
        // last child of its parent.
        if (upperBoundStatus == ONBOUNDERY)
        {
            WmiView currentUpperView = upperBound.extractView(docView);
            boolean currentRightFullySelected = endOffset == -1 ? true : false;
            while (currentUpperView != null && currentUpperView != view && currentRightFullySelected)
            {
                WmiCompositeView parentView = currentUpperView.getParentView();
                if (parentView != null)
                {
                    currentRightFullySelected = currentRightFullySelected
                        && (parentView.indexOf(currentUpperView) == parentView.getChildCount() - 1);
                }
                currentUpperView = parentView;
            }
            upperBoundStatus = currentRightFullySelected ? ONBOUNDERYFULLY : ONBOUNDERYPARTIALLY;
        }

        // Precedence follows the order of assignment. A partly covered lower boundary overrides an
        // outside upper status, and an outside lower status overrides everything. The default of 2
        // covers the rest.
        if (lowerBoundStatus == INSIDEBOUNDRY || lowerBoundStatus == ONBOUNDERYFULLY)
        {
            if (upperBoundStatus == INSIDEBOUNDRY || upperBoundStatus == ONBOUNDERYFULLY)
            {
                result = 2;
            }
            else if (upperBoundStatus == ONBOUNDERYPARTIALLY)
            {
                result = 1;
            }
        }

        if (upperBoundStatus == OUTSIDEBOUNDRY)
        {
            result = 0;
        }

        if (lowerBoundStatus == ONBOUNDERYPARTIALLY)
        {
            result = 1;
        }

        if (lowerBoundStatus == OUTSIDEBOUNDRY)
        {
            result = 0;
        }

        return result;
    }

    /**
     * test to determine if the view/offset is within the selection. This test is
     * pessimistic. If it's not definte the view is in, it is not in.
     * Note on compliance: must be protected by the read lock
     * 
     * @param view the view to test
     * @param offset the offset within the <code>WmiView</code> to test
     * @return true if it is definitely within the interval
     */
    public boolean contains(WmiView view, int offset)
    {
        // short-circuit the real contains test
        // if the view isn't within the interval, we aren't
        WmiViewPath vp = new WmiViewPath(view);
        boolean isContained = contains(vp) != 0;
        if (isContained)
        {
            // we get to do all the hard work.
            WmiModelPosition pos = pathToModel(vp);
            WmiModel model = pos.getModel();
            if (view instanceof WmiTextView)
            {
                // Text view offsets are relative to the view. Adding the view's start gives a
                // model offset; for example, a view starting at 10 with offset 3 gives 13.
                offset += ((WmiTextView)view).getStartOffset();
            }
            // Both endpoint offsets are inclusive.
            if (this.startModel == this.endModel)
            {
                // in the same model, if wrong offset, false, else true
                if (offset < this.startOffset || offset > this.endOffset)
                {
                    isContained = false;
                }
            }
            else
            {
                if (model == this.startModel && offset < this.startOffset)
                {
                    isContained = false;
                }
                else if (model == this.endModel && offset > this.endOffset)
                {
                    isContained = false;
                }
            }
        }

        return isContained;
    }

    /**
     * Always hides the caret. This method should only be called internal to the view
     * subsystem.
     * Note on compliance: Implementations *must* be protected by the (synchronously 
     * called) read lock.
     */
    public boolean hideCaret()
    {
        return true;
    }

    /**
     * Gets the start of the selection.
     * Note on compliance: Shouldn't modify the model
     */
    public WmiViewPath getSelectionStartPath()
    {
        return lowerBound;
    }

    /**
     * Gets the end of the selection.
     * Note on compliance: Shouldn't modify the model
     */
    public WmiViewPath getSelectionEndPath()
    {
        return upperBound;
    }

    /**
     * Is this selection compound?
     * Note on compliance: Shouldn't modify the model
     */
    public boolean isCompoundSelection()
    {
        return false;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(lowerBound.toString());
        sb.append(" ---> "); //$NON-NLS-1$
        sb.append(upperBound.toString());
        if (this.anchor != null)
        {
            sb.append(" anchor = "); //$NON-NLS-1$
            sb.append(this.anchor.toString());
        }
        return sb.toString();
    }

    /**
     * Deletes the selected model nodes.
     * Note on compliance: must be protected by the write lock
     */
    public void deleteSelection()
    {
        this.deleteSelection(true);
    }

    /**
     * Deletes the selected model nodes.
     * Note on compliance: must be protected by the write lock
     * 
     * @param autoUpdate Whether to automatically commit the update for undo/redo purposes
     */
    public void deleteSelection(boolean autoUpdate)
    {
        WmiMathDocumentModel docModel = (WmiMathDocumentModel)this.docView.getModel();

        try
        {
            WmiModelLock.writeLock(docModel, true);
            WmiModelPosition start = new WmiModelPosition(this.startModel, this.startOffset);
            WmiModelPosition end = new WmiModelPosition(this.endModel, this.endOffset);

            WmiPathDeletionHandler handler = new WmiPathDeletionHandler(start, end, this.docView);

            // reset the selection when things in the model change. This allows
            // the handler to hold on to it's data with impunity without the selection
            // attacking it.
            // This also avoids vexing issue where we've just kept a copy of the selection,
            // but the docView's idea of what is selected has changed out from under us
            docView.resetSelectionOnUpdate();
            handler.deleteSelection();
            if (autoUpdate)
            {
                docModel.update(undoDeleteSelectionText);
            }
        }
        catch (WmiNoWriteAccessException e)
        {
            // locking exceptions, that shouldn't be happening
            WmiErrorLog.log(e);
        }
        catch (WmiNoUpdateAccessException e)
        {
            // locking exceptions, that shouldn't be happening
            WmiErrorLog.log(e);
        }
        catch (WmiModelIndexOutOfBoundsException e)
        {
            // these shouldn't occur
            WmiErrorLog.log(e);
        }
        catch (WmiNoReadAccessException e)
        {
            // these shouldn't occur
            WmiErrorLog.log(e);
        }
        finally
        {
            WmiModelLock.writeUnlock(docModel);
        }

    }

    /**
     * Special case that handles replacing a selection where the parent object is
     * a placeholder value.
     * 
     * @param content the content to replace the placeholder with
     * 
     * @return Whether this case was handled and an update performed. If true, the update
     *         has been performed and the calling code shouldn't do any replacement. If
     *         false, the calling code should continue with the update.
     * 
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private boolean handlePlaceholder(String content) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Handles the case where we have selected a placeholder value.
        // WE replace it as a whole, so we can remove it entirely from the
        // parent.
        boolean handled = false;
        WmiAttributeSet attrs = this.startModel.getAttributesForRead();
        // The check is on the start model's own placeholder attribute.
        if (attrs != null && "true".equals(attrs.getAttribute("placeholder"))) //$NON-NLS-1$ //$NON-NLS-2$
        {
            WmiCompositeModel parent = this.startModel.getParent();
            // A placeholder at position 0 is left to the ordinary replacement.
            int position = parent.indexOf(this.startModel);
            // don't clear out the whole document, it just looks weird
            if (position != 0)
            {
                // get previous/next from this model
                WmiModel previousChild = parent.getChild(position - 1);
                if (parent.getChildCount() > position + 1)
                {
                    WmiModel nextChild = parent.getChild(position + 1);
                    // we assume that the next/previous text are leaves, so we don't
                    // check for descendants
                    if (previousChild instanceof WmiTextModel)
                    {
                        int prevLength = ((WmiTextModel)previousChild).getLength();
                        if (nextChild instanceof WmiTextModel)
                        {
                            // check attributes. if they're the same, merge both
                            WmiAttributeSet next = nextChild.getAttributes();
                            WmiAttributeSet prev = previousChild.getAttributes();
                            // The placeholder is merged away only between two text siblings with
                            // equal attributes.
                            if (next != null && prev != null && WmiAttributeComparator.isEqual(next, prev))
                            {
                                // Set the pending caret
                                WmiModelPosition modPos = new WmiModelPosition(previousChild, prevLength
                                    + content.length());
                                docView.setPendingPosition(modPos);

                                String nextString = ((WmiTextModel)nextChild).getText();
                                try
                                {
                                    ((WmiTextModel)previousChild).appendText(content + nextString);
                                    // "ab" + "x" + "cd" becomes "abxcd" in the previous model,
                                    // with the caret at 3. The placeholder and then the shifted
                                    // next sibling are removed at the same index.
                                    parent.removeChild(position);
                                    parent.removeChild(position); // yes, the second
                                    // time, we're removing
                                    // the next point
                                    handled = true;
                                }
                                catch (WmiModelIndexOutOfBoundsException boundE)
                                {
                                    WmiErrorLog.log(boundE);
                                }
                            }
                        }
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Replaces the selected content with the given text.
     * Note on compliance: must be protected by the write lock
     * 
     * @param content the text to replace the selection with.
     */
    public void replaceSelection(String content)
    {
        WmiMathDocumentModel docModel = startModel.getDocument();
        WmiModel startLeaf = startModel;
        WmiModel endLeaf = endModel;
        int startOff = startOffset;
        int endOff = endOffset;
        if (WmiModelLock.writeLock(docModel, true))
        {
            try
            {
                // for the replacement/insertion to work effectively, the models that
                // can be edited by the user *must* be leaf models at the current time.
                // In theory, it might be possible to have a non-leaf keyed onto a non
                // mutable model. In this case, editing this model MUST involve the root
                // non-leaf. So we're ok in all cases by restricting ourselves to leafs
                // models with text behaviour and non-leafs for all other case
                while (startLeaf instanceof WmiCompositeModel && ((WmiCompositeModel)startLeaf).getChildCount() > 0)
                {
                    // TODO: is there a more optimal way to do this. Our query interface
                    // is constraining, however.
                    startLeaf = ((WmiCompositeModel)startLeaf).getChild(0);
                    // Descends to the leftmost leaf, covered from 0.
                    startOff = 0;
                }

                // Descends to the rightmost leaf. The offset is the text length, or the last child
                // index for a childless composite.
                while (endLeaf instanceof WmiCompositeModel && ((WmiCompositeModel)endLeaf).getChildCount() > 0)
                {
                    endLeaf = ((WmiCompositeModel)endLeaf).getChild(((WmiCompositeModel)endLeaf).getChildCount() - 1);
                    if (endLeaf instanceof WmiTextModel)
                    {
                        endOff = ((WmiTextModel)endLeaf).getLength();
                    }
                    else if (endLeaf instanceof WmiCompositeModel)
                    {
                        endOff = ((WmiCompositeModel)endLeaf).getChildCount() - 1;
                    }
                    else
                    {
                        endOff = 0; // we shouldn't be getting here
                    }
                }

                WmiTextModel[] newText = new WmiTextModel[1];
                boolean insertNewText = false;
                boolean performUpdate = false;
                if (startLeaf != null && endLeaf != null)
                {
                    if (startLeaf instanceof WmiTextModel)
                    {
                        // look at the special case--if the parent is a place holder,
                        // we need to remove it entirely
                        performUpdate = handlePlaceholder(content);

                        if (!performUpdate)
                        {
                            // Negative offsets are clamped to 0. In the same-leaf case, "hello"
                            // with range 1–4 and content "X" becomes "hXo", with the caret at 2.
                            if (startOff < 0)
                            {
                                startOff = 0;
                            }

                            // Set the pending caret
                            this.docView.setPendingPosition(new WmiModelPosition(startLeaf, startOff + content.length()));
                            // We have a simple insertion case
                            if (startLeaf == endLeaf)
                            {
                                ((WmiTextModel)startLeaf).replaceText(content, startOff, endOff - startOff);
                                performUpdate = true;
                            }
                            else
                            {
                                if (docModel.isMutableModel(startLeaf))
                                {
                                    // insert the text, then delete the rest of the selection
                                    ((WmiTextModel)startLeaf).insertText(content, startOff);

                                    // recompute the models for each bound of the remaining selection
                                    WmiViewPathInterval deleteInterval = new WmiViewPathInterval(docView);
                                    // After the insertion, the remaining range starts just past
                                    // the inserted text and is deleted through a temporary
                                    // interval.
                                    deleteInterval.updateSelection(startLeaf, startOff + content.length(), endLeaf,
                                        endOff);
                                    WmiModelPosition newStartPos = pathToModel(deleteInterval.getSelectionStartPath());
                                    WmiModel newStartModel = newStartPos.getModel();
                                    WmiModelPosition newEndPos = pathToModel(deleteInterval.getSelectionEndPath());
                                    WmiModel newEndModel = newEndPos.getModel();
                                    WmiViewPath commonParentPath = WmiViewPath.commonParent(
                                        deleteInterval.getSelectionStartPath(), deleteInterval.getSelectionEndPath());
                                    WmiModel commonModel = pathToModel(commonParentPath).getModel();

                                    WmiCompositeModel commonParentModel = null;
                                    if (commonModel instanceof WmiCompositeModel)
                                    {
                                        commonParentModel = (WmiCompositeModel)commonModel;
                                    }
                                    else
                                    {
                                        WmiErrorLog.log(new WmiModelException("Model is not composite", commonModel)); //$NON-NLS-1$
                                        Toolkit.getDefaultToolkit().beep();
                                    }

                                    if (newStartModel instanceof WmiTextModel)
                                    {
                                        // if deletion handlers are set properly, the
                                        // delete method can be used directly
                                        deleteInterval.deleteSelection(false);
                                    }
                                    else
                                    {
                                        insertNewText = true;
                                        newText[0] = new WmiTextModel(docModel, content);

                                        // If the new start is not text, the children from start to
                                        // end, inclusive, are replaced by one new text model. For
                                        // example, indices 2 and 4 give a span of 3.
                                        int span = commonParentModel.indexOf(newEndModel)
                                            - commonParentModel.indexOf(newStartModel) + 1;
                                        if (commonParentModel.indexOf(newStartModel) >= 0 && span > 0)
                                        {
                                            commonParentModel.replaceChildren(newText, commonParentModel
                                                .indexOf(newStartModel), span);
                                        }
                                    }

                                    if (insertNewText == false)
                                    {
                                        // Set the pending caret
                                        this.docView.setPendingPosition(new WmiModelPosition(startLeaf, startOff
                                            + content.length()));
                                    }
                                    else
                                    {
                                        // Set the pending caret
                                        this.docView.setPendingPosition(new WmiModelPosition(newText[0],
                                            content.length()));
                                    }
                                    performUpdate = true;
                                }
                            }
                        }
                    }
                }

                // Beeps when nothing changed, for example when the start leaf is not text or is
                // not mutable.
                if (performUpdate)
                {
                    docModel.update(WmiViewPathInterval.undoReplaceSelectionText);
                }
                else
                {
                    java.awt.Toolkit.getDefaultToolkit().beep();
                }
            }
            catch (WmiModelIndexOutOfBoundsException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiNoWriteAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiNoUpdateAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            finally
            {
                WmiModelLock.writeUnlock(this.startModel);
            }
        }
    }

    /**
     * Paint the dirty regions.
     * Clients which might hold an older repaint request should call repaintDirtyRegions()
     * before attempting to paint. This is because new regions could have been
     * inserted in to the repaint list since the request was made (as might happen
     * if the client tried to paint some other object, like a tip, and added regions
     * that need to be repainted to repair the damage).
     * 
     */
    public void repaintDirtyRegions()
    {
        if (this.highlighter != null)
        {
            this.highlighter.repaintDirtyRegions();
        }
    }

    public WmiModelPosition pathToModel(WmiViewPath path)
    {
        // Resolution failure returns a position with a null model and offset 0.
        WmiModelPosition pos = new WmiModelPosition(null, 0);
        try
        {
            pos = path.createModelPosition(this.docView);
        }
        catch (WmiInvalidModelInitializationException imie)
        {
            // nothing to do, pos is an empty set model
        }
        return pos;
    }

    public WmiViewPath modelToPath(WmiModel model, int offset, int mode) throws WmiNoReadAccessException
    {
        // A task wrapper is replaced by its first leaf for a start and its last leaf for an end.
        if (model instanceof WmiTaskWrapperModel)
        {
            if (mode == SELECTION_START_MODE)
            {
                model = WmiModelUtil.findFirstDescendantLeaf((WmiCompositeModel)model);
            }
            else if (mode == SELECTION_END_MODE)
            {
                model = WmiModelUtil.findLastDescendantLeaf((WmiCompositeModel)model);
            }
        }

        WmiViewPath path = null;

        // first check to see if the offset is correct
        boolean updateModel = false;
        if (model instanceof WmiTextModel)
        {
            int limit = ((WmiTextModel)model).getLength();
            // An offset of -1 means the end of the text.
            if (offset == -1)
            {
                offset = limit;
            }

            // An offset past the end spills into following text siblings. For example, "abc"
            // followed by "de" at offset 5 gives the second model at offset 2. With no text
            // sibling left, the offset is clamped to the last length.
            while (offset > limit)
            {
                updateModel = true;
                WmiCompositeModel parent = model.getParent();
                int index = parent != null ? parent.indexOf(model) : -1;
                if (index >= 0 && index < parent.getChildCount() - 1)
                {
                    WmiModel sibling = parent.getChild(index + 1);
                    if (sibling instanceof WmiTextModel)
                    {
                        offset -= limit;
                        model = sibling;
                        limit = ((WmiTextModel)model).getLength();
                        continue;
                    }
                }
                offset = limit;
                break;
            }
        }
        // the view might be null if we have a 'split' view in the model
        // so nearest ancestor container might not be the spot started from
        // the docModel. This will contain aspects of the model that aren't
        // yet valid
        // If the view is null here, we're likely reconstutituing a table-view
        // split, so we're likely reconstituting something from the model that
        // doesn't have a valid view component. In that case we fall back to
        // the view of the nearest visible ancestor.
        if (updateModel)
        {
            // When the position moved, the matching endpoint fields of this interval are rewritten
            // as a side effect.
            if (mode == SELECTION_START_MODE)
            {
                startModel = model;
                startOffset = offset;
            }
            else
            {
                endModel = model;
                endOffset = offset;
            }
        }

        WmiView view = WmiViewUtil.modelToView(this.docView, model, offset);
        if (view == null)
        {
            view = findNearestVisibleView(model);
        }
        if (view != null)
        {
            path = new WmiViewPath(view);
        }

        // this should *always* be impossible. Just just_in_case
        if (view == null)
        {
            WmiErrorLog.log(new Exception("couldn't find view")); //$NON-NLS-1$
        }
        // Traversable text views get the offset relative to the view. For example, a view starting
        // at 10 and model offset 13 pushes 3. Other views get only a negative offset pushed, as an
        // end marker.
        if (view instanceof WmiTraversableView)
        {
            if (offset < 0)
            {
                path.push(offset);
            }
            else if (view instanceof WmiTextView)
            {
                offset = offset - ((WmiTextView)view).getStartOffset();
                path.push(offset);
            }
        }
        else
        {
            if (offset < 0)
            {
                path.push(offset);
            }
        }
        return path;
    }

    /*
     * given a model, find the nearest model that's rooted to the model
     * tree, and then start finding viewable models. 
     * This is similar to WmiViewUtil.modelToView, but does a sanity check/fallback.
     * This is done to address the 'falling off table split' problem. 
     * Note on compliance: must be protected by the read lock
     */
    private WmiView findNearestVisibleView(WmiModel model) throws WmiNoReadAccessException
    {
        WmiView view = null;
        // Starts at the parent, because the model itself already had no view. Returns null when no
        // ancestor has one.
        WmiCompositeModel parent = model != null ? model.getParent() : null;
        while (view == null && parent != null)
        {
            view = WmiViewUtil.modelToView(this.docView, parent, 0);
            if (view == null)
            {
                model = parent;
                parent = model.getParent();
            }
        }
        return view;
    }

    /**
     * <p>
     * Returns true if the selection is not editable.
     * </p>
     * 
     * <p>
     * The mutability of the endpoints of the selection is considered. At this time,
     * both ends need to be readonly for the test to return true.
     * </p>
     * 
     * @return true if neither endpoint of the selection is mutable
     */
    public boolean isReadOnly() throws WmiNoReadAccessException
    {
        boolean readonly = false;
        // A null start model counts as editable. Otherwise both ends must be immutable.
        if (this.startModel != null)
        {
            WmiMathDocumentModel docModel = this.startModel.getDocument();
            // test it's not editable.
            readonly = !docModel.isMutableModel(startModel);
            if (readonly)
            {
                readonly = !docModel.isMutableModel(endModel);
            }
        }
        return readonly;
    }

    public WmiMathDocumentView getSourceDocument()
    {
        return docView;
    }

    public WmiHighlightPainter getSelectionHighlighter()
    {
        return highlighter;
    }

    public boolean isValid()
    {
        // Equal bounds form an empty selection and are not valid.
        if (this.lowerBound == null || this.upperBound == null || lowerBound.equals(upperBound))
            return false;
        return true;
    }

    /**
     * Deletes the model range between two positions. Endpoint, stack and parent state are fixed in
     * the constructor, and deleteSelection consumes it once.
     */
    protected static class WmiPathDeletionHandler {

        protected WmiModel startModel;
        protected WmiModel endModel;
        protected WmiModel parentModel;
        protected WmiModel deleteLimit;
        protected int startOffset;
        protected int endOffset;
        private Stack startStack;
        private Stack endStack;
        private WmiDeleteManager manager;
        private WmiMathDocumentView docView; // The document view that initiated this
        // deletion handler.
        // Note this variable is used to set the cursor
        // position after the selection has been
        // deleted.
        protected WmiPathDeletionHandler(WmiModelPosition start, WmiModelPosition end, WmiMathDocumentView docView)
        {
            this.docView = docView;
            manager = new WmiDeleteManager();

            this.startModel = start.getModel();
            this.startOffset = start.getOffset();

            this.endModel = end.getModel();
            this.endOffset = end.getOffset();

            WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
            // The following flag is true if, and only if,
            // we are selecting everything in a document.
            boolean selectAll = startModel == docModel && endModel == docModel && startOffset == -1 && endOffset == -1;

            // The stacks are built before the lock below is taken. createStack takes its own read
            // lock on the document.
            this.startStack = this.createStack(startModel, startOffset, WmiViewPathInterval.SELECTION_START_MODE);
            this.endStack = this.createStack(endModel, endOffset, WmiViewPathInterval.SELECTION_END_MODE);

            boolean locked = WmiModelLock.readLock(this.startModel, true);
            try
            {
                // remove leading objects from startStack that
                // are the 0-index child of their parents and endStack objects
                // that are the $n-1$'th index child of $p$. In both cases, any part
                // of $p$ that is spanned by the selection could be scooped
                // out of $p$ without effectively altering the selection.
                int startLength = this.startStack.size();
                int endLength = this.endStack.size();

                // first, to help us reduce the work, we
                // scoop the common legs to move them off of the stacks
                while (startLength != endLength && startLength * endLength != 0)
                {
                    // Each pass climbs one level on the deeper side only, and only while the model
                    // there is the first child (start side) or the last child (end side) of its
                    // parent. Covering such a child up to its edge is the same as covering that
                    // part of the parent. The loop stops as soon as the depths match, a stack is
                    // empty, or the edge test fails.
                    if (startLength > endLength)
                    {
                        WmiCompositeModel parent = this.startModel.getParent();
                        if (parent.indexOf(this.startModel) == 0)
                        {
                            this.startModel = parent;
                            // java.util.Stack pushes onto the end of its Vector, so index 0 holds
                            // the entry pushed first. That is the deepest model, the one just
                            // replaced by its parent.
                            this.startStack.remove(0);
                            startLength--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        WmiCompositeModel parent = this.endModel.getParent();
                        if (parent.indexOf(this.endModel) == parent.getChildCount() - 1)
                        {
                            this.endModel = parent;
                            this.endStack.remove(0);
                            endLength--;
                        }
                        else
                        {
                            break;
                        }
                    }
                }

                if (selectAll)
                {
                    parentModel = docModel;

                    // To prevent us from adding a second instance
                    // of the docModel to our stacks, we remove the
                    // copy at the top of each stack. This way
                    // when we search the stacks, we do not make the
                    // error of adding in the docModel twice.
                    this.startStack.pop();
                    this.endStack.pop();
                }
                else
                {
                    // Remove any commonmodels at the base of the stack
                    parentModel = trimStacks(this.startStack, this.endStack);
                }

                // Calculate the deletion boundary: the common parent when the
                // selection spans models, otherwise the parent of the start model,
                // as bounded by the document view.
                this.deleteLimit = null;
                if (startModel != null)
                {
                    // A selection inside one model is bounded by that model's parent. A selection
                    // spanning models is bounded by their common parent. The document view may
                    // widen either one to its delete boundary. deleteModel stops cascading upward
                    // at this model.
                    deleteLimit = startModel != endModel ? parentModel : startModel.getParent();
                    if (deleteLimit != null)
                    {
                        deleteLimit = docView.getDeleteBoundary((WmiCompositeModel)deleteLimit);
                    }
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            finally
            {
                if (locked)
                {
                    WmiModelLock.readUnlock(this.startModel);
                }
            }

        }

        /**
         * <p> Test to determine if we can simply delete the parent itself, as opposed
         * to it's child-edits. Parents with delete handlers that force delete handling
         * are never deleted here. Otherwise, the parent can be deleted if it's only
         * child is deleted, or if no other child is visible.
         * </p>
         * 
         * @param parent The prospective parent model to delete
         * @param index The index of the current position to recheck.
         * @return whether the parent can be deleted
         * @throws WmiNoReadAccessException
         */
        private boolean canDeleteParent(WmiCompositeModel parent, int index) throws WmiNoReadAccessException
        {
            // index is the position of the child being removed. That child is ignored when looking
            // for other visible children.
            boolean deleteParent = false;
            if (!forceDeleteHandling(parent))
            {
                if (index == 0 && parent.getChildCount() == 1)
                {
                    deleteParent = true;
                }
                else if (WmiModelUtil.getRemainingChildCount(parent) == 1
                    && index == WmiModelUtil.getFirstNonDeletePlaceHolderPosition(parent))
                {
                    // uvercomplicated to cover the case where we have a delete
                    // placeholder as the first child of a composite model (yay)
                    deleteParent = true;
                }
                else
                {
                    // last sanity check--if we have an invisible parent,
                    // we can delete it too/
                    // first, check for any visible children that we're not
                    // replacing/deleting
                    boolean foundVisibleChild = false;
                    int size = parent.getChildCount();
                    for (int i = 0; i < size; i++)
                    {
                        if (i != index)
                        {
                            WmiModel child = parent.getChild(i);
                            if (child.isVisible())
                            {
                                foundVisibleChild = true;
                                break;
                            }
                        }
                    }
                    deleteParent = !foundVisibleChild;
                }
            }
            return deleteParent;
        }

        /**
         * Creates the model stack in reverse order. This is an utility function to help
         * simplify the deleteSelection method.
         * Note on compliance: must be protected by the read lock
         * 
         * @param model The initial position in the model tree
         * @param offset The offset into that position
         * @param mode Whether we are processing the from, or the to stack
         * @return A reverse stack of the offsets
         */
        private Stack createStack(WmiModel model, int offset, int mode)
        {
            // The stack is filled from the deepest model up to the document model, so the document
            // model is on top. Popping walks from the root down toward the endpoint.
            Stack stack = new Stack();
            WmiModel docModel = docView.getModel();
            try
            {
                WmiModelLock.readLock(docModel, true);
                WmiModelPath resolved = new WmiModelPath(model);

                boolean updateOffset = false;
                int depth = resolved.depth();
                WmiModel[] path = new WmiModel[depth + 1];
                WmiModel child;
                WmiCompositeModel composite;
                composite = (WmiCompositeModel)docModel;
                path[0] = docModel;
                for (int i = 0; i < depth; i++)
                {
                    child = composite.getChild(resolved.peek(i));
                    path[i + 1] = child;
                    if (child instanceof WmiCompositeModel)
                    {
                        composite = (WmiCompositeModel)child;
                    }
                    else
                    {
                        if (updateOffset)
                        {
                            if (child instanceof WmiTextModel)
                            {
                                if (mode == WmiViewPathInterval.SELECTION_START_MODE)
                                {
                                    this.startOffset = 0;
                                }
                                else
                                {
                                    this.endOffset = ((WmiTextModel)child).getLength();
                                }
                            }
                        }
                        break;
                    }
                }

                // first, push the actual model
                for (int i = depth; i >= 0; i--)
                {
                    // Entries stay null when the walk reached a leaf before using up the resolved
                    // path, and those are skipped.
                    if (path[i] != null)
                    {
                        stack.push(path[i]);
                    }
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            finally
            {
                WmiModelLock.readUnlock(docModel);
            }
            return stack;
        }

        /**
         * trims out model objects that appear as the base model case of a stack. We
         * know from the common path that the base case for a stack will always be a common
         * object.
         * Note on compliance: We only travel down to startModel/endModel, who must be protected by the read lock
         * 
         * @param start
         * @param end
         * @return the deepest common model, or null if there is none
         */
        private WmiModel trimStacks(Stack start, Stack end)
        {
            WmiModel parent = null;
            // Pops the shared ancestors from the top of both stacks. Afterwards each stack's top
            // is the child of the returned parent on that side of the selection. If not even the
            // top entries match, both stacks are left as they were and null is returned.
            while (!start.isEmpty() && !end.isEmpty() && start.peek() == end.peek())
            {
                parent = (WmiModel)start.peek();
                start.pop();
                end.pop();
            }

            return parent;
        }

        private void deleteSelection() throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException,
                WmiNoReadAccessException
        {
            // Semantics of enclosing math models are cleared before any edit, while parentModel is
            // still attached to the tree.
            refreshSemantics(parentModel);
            // A single model that cannot be sub-selected is removed whole, whatever the offsets.
            if (this.startModel == endModel && !startModel.isSubselectable())
            {
                deleteModel(this.startModel);
            }
            else if (parentModel instanceof WmiCompositeModel)
            {
                WmiCompositeModel comp = (WmiCompositeModel)parentModel;
                // First case, we are deleting all the way to the base node and
                // everything in between.
                if (startModel == endModel && startModel == parentModel)
                {
                    deleteModel(parentModel);
                }
                else
                {
                    if (startStack.isEmpty() != true && endStack.isEmpty() != true)
                    {
                        int index1 = comp.indexOf((WmiModel)startStack.peek());
                        int index2 = comp.indexOf((WmiModel)endStack.peek());
                        if (index1 != index2)
                        {
                            // The end side is pruned first, while index2 still points at the end
                            // child. Removing the intermediates only shifts children after index1,
                            // so the start child that pruneTail walks afterwards keeps its
                            // position.
                            boolean deleted = pruneHead(endStack);
                            // If the whole head of the end stack is covered by the
                            // deletion, the child at index2 is deleted along with
                            // the intermediates.
                            if(deleted)
                                index2 ++;
                            // Removes the children strictly between the two indices. For example,
                            // index1 = 1 and index2 = 4 removes children 2 and 3. If the whole end
                            // child was covered, index2 becomes 5 and child 4 is removed as well.
                            pruneIntermediates(comp, index1, index2);
                        }
                    }
                    pruneTail(startStack);

                    // Now that deletion is done we can merge attached nodes
                    // if possible.
                    // We allow merges when both start and end models are
                    // composite models OR both start and end models are text
                    // models. Text models must match or the merge will not
                    // occur.
                    postDeleteMerge();
                }
            }
            else if (parentModel instanceof WmiTextModel)
            {
                WmiTextModel textModel = (WmiTextModel)parentModel;
                deleteText(textModel, startOffset, endOffset);
            }
            else if (parentModel != null)
            {
                deleteModel(parentModel);
            }

            // Note the manager should be always be updated (i.e. scrubbed)
            manager.update();
            // override the cursor position after the selection
            // has been deleted.
            overrideCursorPosition();

        }

        /**
         * Helper method that handles the deletion of the beginning part of an end stack.
         * Note on compliance: Only modifies the models in the stack. Thus, the stack must be protected by the write lock
         * 
         * @param stack The segment of the stack to be deleted
         * @return true if the whole head is covered by the deletion
         */
        private boolean pruneHead(Stack stack) throws WmiNoReadAccessException, WmiNoWriteAccessException,
                WmiModelIndexOutOfBoundsException
        {
            boolean deleted = false; 

            // Recurses to the deepest entry first, so inner levels are trimmed before their
            // ancestors. The return value tells the caller whether the whole child on the path was
            // covered.
            WmiModel model = (WmiModel)stack.pop();
            if (model instanceof WmiCompositeModel && !stack.isEmpty())
            {
                WmiCompositeModel composite = (WmiCompositeModel)model;
                WmiModel child = (WmiModel)stack.peek();
                if (child != null)
                {
                    int index = composite.indexOf(child);
                    int limit = composite.getChildCount();
                    // If the deeper level was fully covered, the child on the path is counted
                    // among the leading children to delete.
                    deleted = pruneHead(stack);
                    // See comments in similar code for startStack.
                    if(deleted)
                        index ++;
                    // limit is the child count taken before deleting. The head counts as fully
                    // covered only when index reached it. For example, limit = 3 and the path
                    // child at 2 fully covered gives index 3, children 0–2 are removed, and the
                    // method reports true.
                    if (index > 0)
                    {
                        deleteChildren(composite, 0, index);
                    }
                    // we've removed everything to the left as long as the limit == index
                    deleted = limit > index ? false : true;
                }
            }
            else
            {
                if (model instanceof WmiTextModel)
                {
                    WmiTextModel textModel = (WmiTextModel)model;
                    // A text model that cannot be crossed by a selection boundary is treated as
                    // covered to its full length.
                    if (!textModel.isCrossBoundarySubselectable())
                    {
                        endOffset = textModel.getLength();
                    }
                    int limit = textModel.getLength();
                    // There are three cases. If the offset equals the length, the whole model is
                    // covered and the caller removes it. A positive offset, or an empty model,
                    // deletes [0, endOffset); for an empty model deleteText removes the model
                    // itself. An offset of 0 in non-empty text deletes nothing.
                    if (endOffset == limit)
                    {
                        // the whole text model is covered
                        deleted = true; 
                    }
                    else if (endOffset > 0 || limit == 0)
                    {
                        // deletes anything up to the
                        // end offset
                        deleteText(textModel, 0, endOffset);
                        // leave the deleted flag as false,
                        // as we did not delete the whole model.
                        deleted = false; 
                    }
                }
                else
                {
                    // any other model is covered as a whole
                    deleted = true; 
                }
            }
            return deleted;
        }

        /**
         * truncates a composite parent object by removing the children in between.
         * Note on compliance: only the parent is modified, must be protected by the write lock
         * 
         * @param parent The common parent of the start and end parts of stacks
         * @param from The index to start removing from (exclusive), where the starting part of the stack enters the parent
         * @param to The index to prune to (exclusive), where the end part of the stack enters the parent
         */
        private void pruneIntermediates(WmiCompositeModel parent, int from, int to) throws WmiNoWriteAccessException,
                WmiModelIndexOutOfBoundsException, WmiNoReadAccessException
        {
            // The end index may sit one past the last child after the increment for a covered end
            // child, so it is clamped to the child count.
            if (to > parent.getChildCount())
            {
                to = parent.getChildCount();
            }
            if (to - from > 1)
            {
                // to - from - 1 children start after index from. For example, from = 1 and to = 4
                // removes 2 children, starting at index 2.
                deleteChildren(parent, from + 1, to - from - 1);
            }
        }

        /**
         * Deletes a range of children. For parents without a delete handler the children
         * are removed in one step; otherwise each child is handled by deleteChild.
         * Note on compliance: must be protected by the write lock
         * 
         * @param parent The Parent
         * @param first The index of the first child, 0-based
         * @param length The number of children to remove
         */
        private void deleteChildren(WmiCompositeModel parent, int first, int length) throws WmiNoWriteAccessException,
                WmiNoReadAccessException, WmiModelIndexOutOfBoundsException
        {
            // Composite children are unmarked before the bulk removal, so the delete manager keeps
            // no marks on models that leave the tree.
            if (parent.getDeleteHandler() == null)
            {
                for (int c = first; c < first + length; c++)
                {
                    Object child = parent.getChild(c);
                    if (child instanceof WmiCompositeModel)
                        manager.unMark((WmiCompositeModel)child);
                }
                parent.removeChildren(first, length);
            }
            else
            {
                // Loops through each element, allowing delete handler functionaity
                for (int i = 0; i < length; i++)
                {
                    // With a delete handler each child is replaced in place by a placeholder, not
                    // removed. That is why first + i still addresses the right child on every
                    // pass.
                    deleteChild(parent, first + i);
                }
            }
        }

        /**
         * Deletes the selected child. If the parent has a delete handler, the child is
         * replaced by a delete placeholder and the parent is marked; otherwise the
         * child is simply removed.
         * Note on compliance: must be protected by the write lock
         * 
         * @param parent the parent that is being interrogated
         * @param index the index to query.
         */
        private void deleteChild(WmiCompositeModel parent, int index) throws WmiNoWriteAccessException,
                WmiNoReadAccessException, WmiModelIndexOutOfBoundsException
        {
            if (parent.getDeleteHandler() == null)
            {
                parent.removeChild(index);
            }
            else
            {
                WmiModel model = parent.getChild(index);
                WmiDeletePlaceholderModel placeholder = new WmiDeletePlaceholderModel(model);
                parent.replaceChild(placeholder, index);
                this.manager.mark(parent);
            }
        }

        /**
         * Append a child for deleted processing.
         * Note on compliance: mutates the parent, must be protected by the write lock
         * 
         * @param parent The parent to append to
         * @param child The child to append
         */
        private void appendChildForDelete(WmiCompositeModel parent, WmiModel child) throws WmiNoWriteAccessException
        {
            // Without a delete handler this does nothing. The child is only kept as a placeholder
            // when the parent handles deletions.
            if (parent.getDeleteHandler() != null)
            {
                WmiDeletePlaceholderModel placeholder = new WmiDeletePlaceholderModel(child);
                parent.appendChild(placeholder);
                this.manager.mark(parent);
            }
        }

        private void pruneTail(Stack stack) throws WmiNoReadAccessException, WmiNoWriteAccessException,
                WmiModelIndexOutOfBoundsException
        {

            while (!stack.isEmpty())
            {
                WmiModel model = (WmiModel)stack.pop();
                if (model instanceof WmiCompositeModel && !stack.isEmpty())
                {
                    WmiCompositeModel composite = (WmiCompositeModel)model;
                    WmiModel child = (WmiModel)stack.peek();
                    if (child != null)
                    {
                        int index = 0;
                        int length = 0;
                        WmiView view = WmiViewUtil.modelToView(this.docView, composite, 0);
                        // For this composite view only the model of the view currently shown is
                        // followed, and length stays 0, so no siblings are removed at this level.
                        if (view instanceof WmiMapleTACompositeView)
                        {
                            WmiGenericView currentView = ((WmiMapleTACompositeView)view).getCurrentView();
                            child = currentView.getModel();
                            length = 0;
                        }
                        else
                        {
                            index = composite.indexOf(child);
                            // Everything after the child on the start path is removed. For
                            // example, with 5 children and the path child at 1, children 2–4 are
                            // removed.
                            length = composite.getChildCount() - (index + 1);
                        }
                        if (length > 0)
                        { // Watch for an empty range (no markers)
                            deleteChildren(composite, index + 1, length);
                        }
                    }
                }
                else
                {
                    if (model instanceof WmiTextModel)
                    {
                        int limit = ((WmiTextModel)model).getLength();
                        // Deletes from the start offset to the end of the text. An offset of 0
                        // makes deleteText remove the model itself. The text model is the deepest
                        // entry, so the walk ends here.
                        if (limit > startOffset || startOffset == 0)
                        {
                            deleteText((WmiTextModel)model, startOffset, limit);
                        }
                        break;
                    }
                    // A non-text leaf on the start path is covered whole.
                    deleteModel(model);
                }
            }
        }

        private void deleteText(WmiTextModel model, int start, int end) throws WmiNoWriteAccessException,
                WmiModelIndexOutOfBoundsException, WmiNoReadAccessException
        {
            // Only a range starting at 0 and reaching the end removes the model. For example,
            // "abcd" with (0, 4) removes the model, and with (1, 3) leaves "ad".
            if (start <= 0)
            {
                if (end >= model.getLength())
                {
                    deleteModel(model);
                }
                else
                {
                    model.deleteText(start, end - start);
                }
            }
            else
            {
                model.deleteText(start, end - start);
            }
        }

        /**
         * Checks if the given paragraph can be deleted.
         *  
         * @param para the Paragraph to test.
         * @param ignore A model to ignore when testing whether the paragraph is empty.
         * @return whether is is deletable
         * @throws WmiNoReadAccessException
         */
        private boolean isDeleteableParagraph(WmiParagraphModel para, WmiModel ignore) throws WmiNoReadAccessException
        {
            boolean canDelete = false;
            if (para.isEmpty(ignore))
            {
                canDelete = true;
            }
            else
            {
                // Sanity check, if the head or tail is a paragraph that we are deleting
                // then deleting this paragraph might not be a good idea
                canDelete = para != parentModel && !WmiModelUtil.isModelAncestorOfModel(para, parentModel);
            }
            if (canDelete)
            {
                WmiCompositeModel ancestor = para.getParent();
                // Finds the nearest enclosing deletion boundary. The paragraph may go only if
                // another paragraph remains under that boundary, so the boundary is never left
                // without a paragraph.
                while (ancestor != null && !ancestor.isDeletionBoundary())
                {
                    ancestor = ancestor.getParent();
                }
                if (ancestor != null && ancestor.isDeletionBoundary())
                {
                    canDelete = (WmiModelUtil.findNextModel(ancestor, para, WmiParagraphModel.class) != null || WmiModelUtil
                        .findPreviousModel(ancestor, para, WmiParagraphModel.class) != null);
                }

            }
            return canDelete;
        }

        private void deleteModel(WmiModel model) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException,
                WmiNoReadAccessException
        {
            // References to a removed endpoint are dropped, so postDeleteMerge and
            // forceDeleteHandling stop using it.
            if (model == endModel)
            {
                endModel = null;
            }
            if (model == startModel)
            {
                startModel = null;
            }

            // Deleting the document model empties it rather than removing it, and puts the caret
            // at its start.
            if (model instanceof WmiMathDocumentModel)
            {
                WmiMathDocumentModel docModel = (WmiMathDocumentModel)model;
                int count = docModel.getChildCount();
                docModel.removeChildren(0, count);
                this.manager.clear();
                this.docView.setPendingPosition(new WmiModelPosition(docModel, 0));
            }
            else
            {
                WmiCompositeModel parent = model.getParent();

                if (parent != null)
                {
                    int index = parent.indexOf(model);
                    // A negative index means the model is not a regular child of its parent. A
                    // fenced parent keeps it as a delete placeholder. A root or fraction parent
                    // refuses the deletion with a beep. Anything else is treated as already
                    // deleted.
                    if (index < 0)
                    {
                        if (parent instanceof WmiMathFencedModel)
                        {
                            //
                            // This satellite point is a fencing operator. Don't completely delete.
                            //
                            appendChildForDelete(parent, model);
                            return;
                        }
                        else if (parent instanceof WmiRootModel || parent instanceof WmiFractionModel)
                        {
                            java.awt.Toolkit.getDefaultToolkit().beep();
                            return;
                        }
                        // This means we are trying to delete something that is already deleted.
                        throw new WmiModelIndexOutOfBoundsException(model, index);
                    }

                    // When the parent would be left with nothing visible, deletion moves up a
                    // level. The document model, the delete limit and paragraphs that must stay
                    // are kept, with only the child removed. Any other parent is unmarked and
                    // deleted in turn.
                    if (canDeleteParent(parent, index))
                    {
                        if (parent instanceof WmiMathDocumentModel)
                        {
                            this.manager.clear();
                            parent.removeChild(0);
                            // Set the pending caret
                            // If this condition is true, we are deleting
                            // The whole document.
                            this.docView.setPendingPosition(new WmiModelPosition(parent, 0));
                        }
                        else if (parent == this.deleteLimit)
                        {
                            this.manager.clear();
                            deleteChild(parent, 0);
                            this.docView.setPendingPosition(new WmiModelPosition(parent, 0));
                        }
                        else if (parent instanceof WmiParagraphModel
                            && !isDeleteableParagraph((WmiParagraphModel)parent, model))
                        {
                            this.manager.clear();
                            deleteChild(parent, 0);
                            // Set the pending cursor position in the document.
                            this.docView.setPendingPosition(new WmiModelPosition(parent, 0));
                        }
                        else
                        {
                            // Unmarked first so the manager holds no mark for a parent that is
                            // about to leave the tree, nor for a child it holds as a delete
                            // placeholder (a table cell whose handler would put the caret there).
                            this.manager.unMark(parent);
                            for (int c = 0; c < parent.getChildCount(); c++)
                                if (parent.getChild(c) instanceof WmiDeletePlaceholderModel
                                    && ((WmiDeletePlaceholderModel)parent.getChild(c)).getReplacedModel() instanceof WmiCompositeModel)
                                    this.manager.unMark((WmiCompositeModel)((WmiDeletePlaceholderModel)parent.getChild(c)).getReplacedModel());
                            deleteModel(parent);
                        }
                    }
                    else
                    {
                        deleteChild(parent, index);
                    }
                }
                else
                {
                    java.awt.Toolkit.getDefaultToolkit().beep();
                }
            }
        }

        private void postDeleteMerge() throws WmiNoReadAccessException, WmiNoWriteAccessException,
                WmiModelIndexOutOfBoundsException
        {
            // The merge runs only when both endpoints survived the deletion and the document's
            // hierarchy validator allows post-delete merging for the start tag.
            boolean doCheck = this.endModel != null && this.startModel != null;
            WmiMathDocumentModel docModel = startModel != null ? this.startModel.getDocument() : null;
            WmiMathDocumentHierarchyValidator validator = docModel != null ? docModel.getModelHierarchyValidator()
                : null;
            doCheck &= validator != null && this.startModel != null
                && validator.hasPostDeletePermission(this.startModel.getTag());
            // Climbs both sides in step until they are siblings. Every tag passed on either side
            // must permit merging; one refusal, or running off the tree, cancels the merge.
            while (doCheck && this.startModel.getParent() != this.endModel.getParent())
            {
                this.startModel = this.startModel.getParent();
                this.endModel = this.endModel.getParent();

                if (this.startModel == null || this.endModel == null)
                {
                    doCheck = false;
                }
                else
                {
                    if (!validator.hasPostDeletePermission(this.startModel.getTag()))
                    {
                        doCheck = false;
                    }

                    if (!validator.hasPostDeletePermission(this.endModel.getTag()))
                    {
                        doCheck = false;
                    }
                }
            }

            if (doCheck)
            {
                postDeleteMerge(this.startModel, this.endModel);
            }
        }

        private void postDeleteMerge(WmiModel startModel, WmiModel endModel)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException

        {
            // Only models with the same tag merge. Text models must also have equal font
            // attributes.
            if (startModel.getTag() == endModel.getTag())
            {
                if (startModel instanceof WmiCompositeModel)
                {
                    WmiCompositeModel comp1 = (WmiCompositeModel)startModel;
                    WmiCompositeModel comp2 = (WmiCompositeModel)endModel;

                    if (comp1 != comp2)
                    // Otherwise we are deleting within the same composite object.
                    {

                        // The following code tranfers all the nodes from the end to the start composite object.

                        int nextIndex = comp1.getChildCount(); // Save this information for post merge checking
                        // nextIndex is the start composite's child count before the append, so it
                        // is where the moved children begin.
                        int size = comp2.getChildCount();
                        for (int i = 0; i < size; i++)
                        {
                            comp1.appendChild(comp2.getChild(i));
                        }

                        // Now we remove the comp2 from the tree
                        WmiCompositeModel parent = endModel.getParent();
                        int index = parent.indexOf(endModel);
                        if (index >= 0)
                        // Just to be safe.
                        {
                            parent.removeChild(index);
                        }

                        // Perform the post-delete merge on the two models at the seam between the merged children.
                        if (nextIndex > 0 && nextIndex < comp1.getChildCount())
                        {
                            // Merges the two children that now meet at the seam. For example, 2
                            // children plus 3 moved gives a seam between children 1 and 2. This
                            // recursion repeats level by level.
                            postDeleteMerge(comp1.getChild(nextIndex - 1), comp1.getChild(nextIndex));
                        }
                    }
                }
                else if (startModel instanceof WmiTextModel)
                {
                    WmiTextModel startText = (WmiTextModel)startModel;
                    WmiTextModel endText = (WmiTextModel)endModel;

                    WmiFontAttributeSet startAttr = (WmiFontAttributeSet)startText.getAttributes();
                    WmiFontAttributeSet endAttr = (WmiFontAttributeSet)endText.getAttributes();

                    if (startAttr.equals(endAttr))
                    {
                        WmiCompositeModel parent = endModel.getParent();
                        int index = parent.indexOf(endModel);
                        if (index >= 0)
                        {
                            // The caret goes where the appended text begins, which is the old
                            // length of the start text.
                            int caretPos = startText.getLength();

                            // Here we record the cursor position in the manager
                            manager.setModelToReposition(new WmiModelPosition(startText, caretPos));

                            startText.appendText(endText.getText());
                            parent.removeChild(index);
                        }
                    }
                }
            }
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("WmiDeletionHandler["); //$NON-NLS-1$
            sb.append(this.startModel);
            sb.append("@"); //$NON-NLS-1$
            sb.append(System.identityHashCode(this.startModel));
            sb.append(":"); //$NON-NLS-1$
            sb.append(this.startOffset);
            sb.append("-->"); //$NON-NLS-1$
            sb.append(this.endModel);
            sb.append("@"); //$NON-NLS-1$
            sb.append(System.identityHashCode(this.endModel));
            sb.append(":"); //$NON-NLS-1$
            sb.append(this.endOffset);
            sb.append("]"); //$NON-NLS-1$
            return sb.toString();
        }

        /**
         * 
         * overrides the pending caret position--used in the case
         * when the caret needs to be set, but the models that
         * are involved will be deleted in this process.
         * If the manager holds a position to reposition to, a position
         * update handler for it is set on the document view.
         */
        private void overrideCursorPosition()
        {
            // Get model to reposition.
            WmiModelPosition position = this.manager.getModelToReposition();
            // if it is not valid then exit.
            if (position == null || position.getModel() == null)
                return;

            WmiDefaultPositionUpdateHandler posHandler = new WmiDefaultPositionUpdateHandler(this.docView, position);
            // Set the updater handler.
            this.docView.setPendingPositionUpdateHandler(posHandler);
            return;
        }

        private void refreshSemantics(WmiModel baseModel) throws WmiNoReadAccessException
        {
            // clear the semantics of all enclosing math models
            WmiCompositeModel editParentForSemantics = baseModel.getParent();
            // Stops at the first ancestor that is not a math model.
            while (editParentForSemantics instanceof WmiMathModel)
            {
                ((WmiMathModel)editParentForSemantics).setSemantics(null);
                editParentForSemantics = editParentForSemantics.getParent();
            }
        }

        /**
         * tests to see if parent's delete handler forces delete handling, except when the
         * start/endModels are children of the parent, or if the parent has no handler.
         * 
         * @param parent
         * @return whether delete handling is forced
         * @throws WmiNoReadAccessException
         */
        public boolean forceDeleteHandling(WmiCompositeModel parent) throws WmiNoReadAccessException
        {
            // A parent that contains either endpoint never forces handling. Otherwise the parent's
            // delete handler decides, and no handler means no forcing.
            boolean force = false;
            // You can't over-ride your own children
            if (startModel != null && WmiModelUtil.isModelAncestorOfModel(startModel, parent))
            {
                force = false;
            }
            else if (endModel != null && WmiModelUtil.isModelAncestorOfModel(endModel, parent))
            {
                force = false;
            }
            else
            {
                WmiDeleteHandler handler = parent.getDeleteHandler();
                if (handler != null)
                {
                    force = handler.forceDeleteHandling();
                }
            }
            return force;
        }
    }
}
