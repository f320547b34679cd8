package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathModelUtil;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;
import com.tallezo.mathdoc.view.WmiAdjustableTextBounds;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.math.renderers.WmiHorizontalStretchyRenderer;

import java.awt.Point;

/**
 * The WmiUnderView is used to manage the Under objects
 * aligned with a math expression.  For
 * example, it aligns 3 periods under the center character of
 * a math expression:
 * [[center]]  
 * .
 * .
 * . 
 *
 */
public class WmiUnderView extends WmiTraversableCompositeMathView {
    /** The index of the child model which contains the center (base) expression.  */
    public final static int CENTER_INDEX = 0;
    /** The index of the child model which contains the under expression.  */
    public final static int UNDER_INDEX = 1;
    
    /**
     * Create the WmiUnderView
     */
    public WmiUnderView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }
    
    /**
     * Layout the under.  
     * <br>
     * 
     * @see WmiCompositeMathView#layoutView()
     */
    public void layoutView() throws WmiNoReadAccessException {
        // Offsets and sizes are recomputed only when the layout has been invalidated.
        if (!isLayoutValid()) {

            WmiPositionedView under = (WmiPositionedView) this.getChild(UNDER_INDEX);
            WmiPositionedView center = (WmiPositionedView) this.getChild(CENTER_INDEX);
            
        	// A child whose stretchy operator was reset is only marked invalid. The other child is
        	// laid out first so its size is known.
        	if(!WmiHorizontalStretchyRenderer.resetStretchyOperator(under))
        		under.layoutView();
        	else
        		((WmiGenericView)under).markInvalid(LAYOUT_VALIDITY);
        	if(!WmiHorizontalStretchyRenderer.resetStretchyOperator(center))
        		center.layoutView();
        	else
        		((WmiGenericView)center).markInvalid(LAYOUT_VALIDITY);
            
            super.layoutView();
            
    		boolean layoutAsSubscript = false;
    		WmiUnderModel model = (WmiUnderModel)getModel();
    		WmiModel centerModel = model.getChild(CENTER_INDEX);
    		WmiMathOperatorModel operator = WmiMathModelUtil.getEmbellishedOperator(centerModel);
    		// Movable limits set the flag, but displayStyle is fixed to false, which clears it
    		// again, so the stacked layout runs.
    		if (operator != null) {
    			WmiMathOperatorModel.WmiMathOperatorAttributeSet opAttrs = (WmiMathOperatorModel.WmiMathOperatorAttributeSet) operator.getAttributesForRead();
    			if (opAttrs.hasMovableLimits())
    				layoutAsSubscript = true;
    			if (layoutAsSubscript){
    				boolean displayStyle = false;
    				if(!displayStyle)
    					layoutAsSubscript=false;
    			}
    		}
            
            int underH = 0;
            
            center.setVerticalOffset(0);
            // underH starts as the center's height and becomes the vertical offset of the under.
            underH = center.getHeight();
            width = center.getWidth();
            
            if (!layoutAsSubscript) {
            	// A padded center keeps its full height, and no blank space is trimmed.
            	if (!(center instanceof WmiMathPaddedView)) {
            		if (center instanceof WmiAdjustableTextBounds && center.getWidth() > 0) {
            			// Add some adjustment here to account for some normally accepted perturbations
            			// in the metrics.
            			int adjust = ((WmiAdjustableTextBounds) center).computeSpaceBelow();
            			if (adjust > 1)
            				underH -= adjust - 1;
            		}
            		if(under instanceof WmiAdjustableTextBounds && under.getWidth()>0){
            			int adjust = ((WmiAdjustableTextBounds) under).computeSpaceAbove();
            			if (adjust > 1)
            				underH -= adjust - 1;
            		}
            	}
            	under.setVerticalOffset(underH);
            	             	
            	width = under.getWidth()>width?under.getWidth():width;

            	// center each child horizontally within the total width
            	center.setHorizontalOffset(width / 2 - center.getWidth() / 2);
            	under.setHorizontalOffset(width / 2 - under.getWidth() / 2);

            	height = underH + under.getHeight();
            } else {
            	// In this branch the under is placed like a subscript to the right of the center.
            	int subscriptWidth = under.getWidth();
            	int hoffs = center.getWidth();
            	under.setHorizontalOffset(hoffs);
            	WmiFontMetrics metrics = WmiViewUtil.getFontMetrics(this);
            	int subsVoffs = WmiSubscriptView.getSubscriptVOffset(this, center,under,metrics);
            	under.setVerticalOffset(subsVoffs);
            	height = subsVoffs + under.getHeight();
            	width = hoffs + subscriptWidth;
            }
            // If the under is wider than the center, a stretchy center is widened to match and
            // gets offset 0. Otherwise the center is re-centered over the under.
            if(under.getWidth() > center.getWidth()){
    			if(WmiHorizontalStretchyRenderer.isStretchyOperator(centerModel))
    				center.setWidth(under.getWidth());
    			int offset = (under.getWidth() - center.getWidth())/2;
    			center.setHorizontalOffset(offset);
    		}
            // The center's vertical offset is 0, so its baseline is the baseline of the whole
            // view.
            baseline = center.getBaseline();
            
            addNavigationLinks();
        }
    }
    
    public void addNavigationLinks() {
        WmiPositionedView base = (WmiPositionedView) this.getChild(CENTER_INDEX);
        WmiPositionedView under = (WmiPositionedView) this.getChild(UNDER_INDEX);

        // Links are set only when a base child exists. The under links back to the base so caret
        // movement can return to it.
        if (base != null) {
            base.setNextView(under, DIRECTION_DOWN);
            under.setNextView(base, DIRECTION_UP);
           
            setNextView(base, LOCATION_TOP);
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
    
 }
