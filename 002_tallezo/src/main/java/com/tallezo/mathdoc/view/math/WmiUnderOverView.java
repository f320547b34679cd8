package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathModelUtil;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;
import com.tallezo.mathdoc.view.WmiAdjustableTextBounds;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.math.renderers.WmiHorizontalStretchyRenderer;

import java.awt.Point;

/**
 * The WmiUnderOverView is a composite math view for a WmiUnderOverModel. It stacks an
 * "over" and an "under" expression above and below a center math expression.
 *
 */
public class WmiUnderOverView extends WmiTraversableCompositeMathView {
    /** The index of the child model which contains the center (base) expression.  */
    public final static int CENTER_INDEX = 0;
    /** The index of the child model which contains the under expression.  */
    public final static int UNDER_INDEX = 1;
    
    /** The index of the child model which contains the over expression.  */
    public final static int OVER_INDEX = 2;
    
    /**
     * Children are stacked for line breaking top to bottom, in the same order as they are drawn:
     * over, center, under.
     */
    public static final int[] LINEBREAK_ORDERING = { WmiUnderOverView.OVER_INDEX, WmiUnderOverView.CENTER_INDEX, WmiUnderOverView.UNDER_INDEX };
        
	public static final float LARGE_OPERATOR_BASELINE_ADJUSTMENT = 0.25f;
    
    /**
     * Create the WmiUnderOverView
     */
    public WmiUnderOverView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }
    
    /**
     * Layout the under/over.  The bulk of the work in this method is centering the over/under with 
     * the base of the view.
     * <br>
     * 
     * @see WmiCompositeMathView#layoutView()
     */
    public void layoutView() throws WmiNoReadAccessException {
        // Offsets and sizes are recomputed only when the layout has been invalidated; otherwise
        // the previous layout stands.
        if (!isLayoutValid()) {

            WmiPositionedView over = (WmiPositionedView) this.getChild(OVER_INDEX);
            WmiPositionedView center = (WmiPositionedView) this.getChild(CENTER_INDEX);
            WmiPositionedView under = (WmiPositionedView) this.getChild(UNDER_INDEX);
            
        	// A child whose stretchy operator was reset is only marked invalid, not laid out now.
        	// Every other child is laid out first, so its size is known before the offsets below
        	// are set.
        	if(!WmiHorizontalStretchyRenderer.resetStretchyOperator(over))
        		over.layoutView();
        	else
        		((WmiGenericView)over).markInvalid(LAYOUT_VALIDITY);
        	if(!WmiHorizontalStretchyRenderer.resetStretchyOperator(center))
        		center.layoutView();
        	else
        		((WmiGenericView)center).markInvalid(LAYOUT_VALIDITY);
        	if(!WmiHorizontalStretchyRenderer.resetStretchyOperator(under))
        		under.layoutView();
        	else
        		((WmiGenericView)under).markInvalid(LAYOUT_VALIDITY);
            
            super.layoutView();
            
    		boolean layoutAsSubAndSuperscript = false;
    		WmiUnderOverModel model = (WmiUnderOverModel)getModel();
    		WmiModel centerModel = model.getChild(CENTER_INDEX);
    		WmiFontMetrics metrics = WmiViewUtil.getFontMetrics(this);
    		WmiMathOperatorModel operator = WmiMathModelUtil.getEmbellishedOperator(centerModel);
    		// Movable limits set the flag, but displayStyle is fixed to false, which clears it
    		// again. The stacked layout is therefore the one that runs.
    		if (operator != null) {
    			WmiMathOperatorModel.WmiMathOperatorAttributeSet opAttrs = (WmiMathOperatorModel.WmiMathOperatorAttributeSet) operator.getAttributesForRead();
    			if (opAttrs.hasMovableLimits())
    				layoutAsSubAndSuperscript = true;
    		if(layoutAsSubAndSuperscript){
    			boolean displayStyle = false;
                                 if(!displayStyle)
                                     layoutAsSubAndSuperscript=false;
                                 
                                 
                             }
    		}
            
            int underH = 0;
            int overH = 0;
            
            over.setVerticalOffset(0);
            overH = over.getHeight();
            width = over.getWidth();
            
            // Despite its name, underH holds the center's height here. baseOverH (over plus
            // center) starts as the vertical offset of the under child.
            underH = center.getHeight();

            // set the vertical offset for the under 
            int baseOverH = overH+underH;

            if (!layoutAsSubAndSuperscript) {       		
            	// One pixel of blank space is kept below the over, and the rest is closed up. For
            	// example, if computeSpaceBelow() is 4, the over moves down by 3.
            	if (over instanceof WmiAdjustableTextBounds && over.getWidth() > 0) {
            		// Add some adjustment here to account for some normally accepted perturbations
            		// in the metrics.
            		int adjust = ((WmiAdjustableTextBounds) over).computeSpaceBelow();
            		if (adjust > 1) {
            			over.setVerticalOffset(adjust - 1);
            		}
            	}
                // Blank space above the center pulls the center and the under up together. Blank
                // space below the center pulls up only the under. For example, with overH 20,
                // center height 30, above 5 and below 3, the center sits at 16 and the under at 50
                // - 4 - 2 = 44.
                if (center instanceof WmiAdjustableTextBounds && center.getWidth() > 0) {
                    int adjust = ((WmiAdjustableTextBounds) center).computeSpaceAbove();
                    if (adjust > 1) {
                        overH -= adjust - 1;
                        baseOverH -= adjust - 1;
                    }
                    adjust = ((WmiAdjustableTextBounds) center).computeSpaceBelow();
                    if (adjust > 1) {
                        baseOverH -= adjust - 1;
                    }
                }
                center.setVerticalOffset(overH);
                // The under's own blank space above, minus one pixel, also moves it up.
                if (under instanceof WmiAdjustableTextBounds && under.getWidth() > 0) {
                    int adjust = ((WmiAdjustableTextBounds) under).computeSpaceAbove();
                    if (adjust > 1){
                        baseOverH -= adjust - 1;
                    }
                }
                under.setVerticalOffset(baseOverH);
                height = baseOverH + under.getHeight();

                // The baseline follows the center, so the whole stack aligns with surrounding text
                // on the center expression.
                baseline = overH + center.getBaseline();
                
                width = center.getWidth()>width?center.getWidth():width;
                
                width = under.getWidth()>width?under.getWidth():width;
                
                // center each child horizontally within the total width
                over.setHorizontalOffset(width / 2 - over.getWidth() / 2);
                // Integer halves are used, so odd differences round toward the left. For example,
                // width 20 and child width 7 give 10 - 3 = 7.
                center.setHorizontalOffset(width / 2 - center.getWidth() / 2);
                under.setHorizontalOffset(width / 2 - under.getWidth() / 2);
    		}else{
    			// In this branch the over is placed like a superscript and the under like a
    			// subscript, both to the right of the center.
    			int superHOffset = WmiSuperscriptView.getSuperscriptHOffset(center,over);
    			int baseVOffset = WmiSuperscriptView.getBaseVOffset(this, center, over,metrics);
    			center.setVerticalOffset(baseVOffset);
    			int centerWidth = center.getWidth();
    			int subVOffset = WmiSubscriptView.getSubscriptVOffset(this, center,under,metrics);
    			int subHOffset = 0;
    			if (center instanceof WmiMathOperatorView) {
    				WmiMathOperatorView centerOp = (WmiMathOperatorView) center;
    				// pull the lower limit of an integral sign back under the slanted glyph
    				if (centerOp.getText().equals("\u222b")) {
    					// For example, an integral glyph 20 wide moves its lower limit 6 pixels
    					// left.
    					subHOffset = -Math.round(centerOp.getWidth()*0.3f);
    				}
    			}
    			over.setHorizontalOffset(superHOffset);
    			under.setHorizontalOffset(centerWidth + subHOffset);
    			under.setVerticalOffset(subVOffset);
    			height = subVOffset + under.getHeight();

    			int width1 = superHOffset + over.getWidth();
    			int width2 = centerWidth + under.getWidth();
    			width = Math.max(width1, width2);
    			baseline = center.getBaseline() + center.getVerticalOffset();
    		}
    		// If the over or under is wider than the center, a stretchy center is widened to match
    		// and gets offset 0. Any other center is re-centered, e.g. maxWidth 30 and center 20
    		// give offset 5.
    		int maxWidth = Math.max(over.getWidth(),under.getWidth());
    		if(maxWidth > center.getWidth()){
    			if(WmiHorizontalStretchyRenderer.isStretchyOperator(centerModel))
    				center.setWidth(maxWidth);
    			int offset = (maxWidth - center.getWidth())/2;
    			center.setHorizontalOffset(offset);
    		}
            
            addNavigationLinks();
        }
    }
    
    public void addNavigationLinks() {
        WmiPositionedView base = (WmiPositionedView) this.getChild(CENTER_INDEX);
        WmiPositionedView over = (WmiPositionedView) this.getChild(OVER_INDEX);
        WmiPositionedView under = (WmiPositionedView) this.getChild(UNDER_INDEX);

        // Links are set only when a base child exists. The over and the under each link back to
        // the base, so caret movement can return to it.
        if (base != null) {
            base.setNextView(over, DIRECTION_UP);
            base.setNextView(under, DIRECTION_DOWN);
            over.setNextView(base, DIRECTION_DOWN);
            under.setNextView(base, DIRECTION_UP);
            
            setNextView(over, LOCATION_TOP);
            setNextView(under, LOCATION_BOTTOM);
            setNextView(base, LOCATION_START);
            setNextView(base, LOCATION_END);
        }
    }
    
    /**
     * Returns the view for the appropriate child based on the direction of the search and the 
     * location specified by the user.
     * 
     * @param location the location where view will be found
     * @param pt the point specified by the user that is attempting to cause a
     *        caret to be placed
     */
    public WmiPositionedView getViewForNavigation(int location, Point pt) {
        // If no explicit link exists for this direction, the child nearest the point is used.
        WmiPositionedView view = getNextView(location);
        if (view == null) {
            view = getNearestChildView(pt);
        }
        return view;
    }
    
    public int getNearestSearchRule() {
        return 1;
    }
    
    /**
     * Handle implicit line breaking.  The children are stacked in LINEBREAK_ORDERING
     * order (over, center, under) and split onto separate lines.
     */
    public int doImplicitLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int thresholdCost) throws WmiNoReadAccessException {
   		// The return value is 2 when the view was split and 0 otherwise.
   		return (doStackingLinebreak(paragraph, this, LINEBREAK_ORDERING, horizontalOffset, breakWidth, thresholdCost)) ? LINEBREAK_SUCCESS_INCREMENT : LINEBREAK_FAIL;
    }

    /**
     * doStackingLinebreak is the utility method used to convert a view which represents an n-ary expression
     * into a stack to facilitate stack line breaking.
     *  
     * @param paragraph The parent paragraph view.
     * @param target The composite view to break.
     * @param order The ordering of the children used to create the stack.
     * @param horizontalOffset The horizontal offset.
     * @param breakWidth The maximum allowed desired width.
     * @param thresholdCost The cost threshold for breaking this view.
     * @return True if the view was split.
     * @throws WmiNoReadAccessException
     */
    public static boolean doStackingLinebreak(WmiParagraphView paragraph, WmiCompositeView target, int[] order, int horizontalOffset, int breakWidth, int thresholdCost) throws WmiNoReadAccessException {
    	boolean success = false;
    	// A threshold cost of zero or less never breaks the view.
    	if (thresholdCost > 0) {
    		WmiCompositeView parent = target.getParentView();
    		int index = parent.indexOf(target);

    		// If the view is not at the start of a line and fits within breakWidth, the line is
    		// split before it and the view moves whole to the next line. Otherwise its children
    		// are stacked.
    		if (!paragraph.isStartOfLine(target) && ((WmiPositionedView)target).getWidth() < breakWidth) {
    			// Index -1 means the target is not a child of its parent, so nothing is split.
    			if (index >= 0) {
    				paragraph.split(parent, index, 0);
    				success = true;
    			}
    		}
    		else if (index >= 0) {
    			int size = order.length;
    			WmiMathDocumentView docView = target.getDocumentView();
    			WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
    			WmiInlineMathModel inlineModel = new WmiInlineMathModel(docModel);
    			WmiInlineView inline = new WmiInlineView(inlineModel, docView);

    			for (int i = 0; i < size; i++) {
    				WmiView child = target.getChild(order[i]);
    				// Each child is invalidated, because it will be laid out again under the new
    				// inline parent.
    				child.markInvalid(LAYOUT_VALIDITY);
    				inline.appendView(child);
    				child.setParentView(inline);
    			}

    			// Insert inline parent between target and grandparent.
    			parent.replaceChild(inline, index);
    			((WmiArrayCompositeView)target).release(false);				
    			inline.setParentView(parent);

    			// Lay out the inline, then split it so each stacked child gets its own line.
    			inline.layoutView();
    			inline.releaseObserver();
    			paragraph.split(parent, index, 0);
    			paragraph.split(parent, 1, 0);
    			WmiView fragment = null;				
    			// Splitting size - 1 times gives each child its own line. The piece left before
    			// each new fragment is laid out and centered within breakWidth.
    			for (int i = 0; i < size - 1; i++) {
    				fragment = paragraph.split(inline, 1, 0);
    				parent = fragment.getParentView();
    				index = parent.indexOf(fragment);
    				if (index > 0) {
    					WmiView child = parent.getChild(index - 1);
    					if (child instanceof WmiInlineView) {
    						WmiInlineView childInline = (WmiInlineView)child;
    						childInline.layoutView();
    						childInline.centerInline(breakWidth);
    					}
    				}
    			}

    			// Apply inline centering on final fragment.
    			if (fragment instanceof WmiInlineView) {
    				WmiInlineView childInline = (WmiInlineView)fragment;
    				childInline.layoutView();
    				childInline.centerInline(breakWidth);
    			}
    			success = true;
        	}
    	}
    	return success;
    }
}
