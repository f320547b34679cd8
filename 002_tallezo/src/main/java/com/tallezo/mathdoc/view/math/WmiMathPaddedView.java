package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathPaddedModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiNonSplitableInlineView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * @see com.tallezo.mathdoc.model.math.WmiMathPaddedModel
 */
public class WmiMathPaddedView extends WmiNonSplitableInlineView {

	/**
	 * Only the inherited construction is used. Sizing is adjusted afterwards in layoutView from
	 * the padded attributes.
	 */
	public WmiMathPaddedView(WmiModel model, WmiMathDocumentView view) {
		super(model, view);
	}
	
	
	public void draw(Graphics g, WmiRenderPath path, Rectangle dirtyRegion) {
		super.draw(g, path, dirtyRegion);
	}
	
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.view.WmiNonSplitableInlineView#layoutView()
	 */
	public void layoutView() throws WmiNoReadAccessException {
		
		// super.layoutView() runs first so that getWidth, getHeight and getBaseline hold the
		// unpadded size that the attributes are applied to.
		if (!isLayoutValid()) {
			super.layoutView();
			WmiModel model = getModel();
			if (model instanceof com.tallezo.mathdoc.model.math.WmiMathPaddedModel) {
				com.tallezo.mathdoc.model.math.WmiMathPaddedModel.WmiMathPaddedAttributeSet atts
					= (com.tallezo.mathdoc.model.math.WmiMathPaddedModel.WmiMathPaddedAttributeSet) model.getAttributesForRead();
				
				
				WmiPositionedView childView = (WmiPositionedView)getChild(0);
				
				/* compute the final width of this element, relative to the width of the child view */
				int newWidth = computeDimension(atts.getWidth(), atts, getWidth());
				
				/* compute the height or baseline */
				int originalHeight = getHeight();
				int originalBaseline = getBaseline();
				// Depth is taken before the baseline changes so that it is not lost. For example,
				// height 30 and baseline 20 give depth 10.
				int originalDepth = originalHeight - originalBaseline;
				int newBaseline = computeDimension(atts.getHeight(), atts, getBaseline());
				setBaseline(newBaseline);
				setHeight(newBaseline + originalDepth);
				
				/* compute the depth */
				int newDepth = computeDimension(atts.getDepth(), atts, originalDepth);
				setHeight(newBaseline + newDepth);
				
				/* set the vertical offset on the child view, to make sure that it is within the right position */
				childView.setVerticalOffset(getBaseline()-originalBaseline);
				
				/* compute the horizontal offset for this view, and also the width of the padded view */
				int lspace = computeDimension(atts.getLSpace(), atts, getHorizontalOffset());
				childView.setHorizontalOffset(lspace);
				
				// Width includes the left space, so a positive lspace pushes later content right
				// and a negative one pulls it left.
				newWidth += lspace; //should affect the linespace, affecting position of material to the right
				
				
				setWidth(Math.max(newWidth, 0)); //can not be less than zero
			}
		}
	}
	
	
	/**
	 * This method uses the values for a dimension in a WmiMathSpaceDimensionUnit
	 * along with information about the dimensions in the containing padded view
	 * and the child view to compute the dimension that needs to be set on this view.
	 * 
	 * It is used to adjust the width, height (baseline), depth and lspace values of this view.
	 * 
	 * @param unit the unit that defines the new value that the target dimension will take
	 * @param attrs the attribute set for this view
	 * @param originalValue the current value of the target dimension
	 * 
	 * @return the new value of the target dimension
	 */
	private int computeDimension(WmiMathPaddedModel.WmiMathSpaceDimensionUnit unit,
			WmiMathPaddedModel.WmiMathPaddedAttributeSet attrs, int originalValue) {
		
		// The original value is returned unchanged when a named dimension has a unit other than ""
		// or "%".
		int newValue = originalValue;
		
		/* no dimension specified - width, height, depth, lspace  */
		if (unit.getDimension().equals("")){
			/* percentage of the original value */
			if (unit.getUnit().equals("%")){
				/* this is an absolute value */
				if (unit.getSign() == 0){
					// An absolute percentage scales the original value. For example, 150% of 20
					// gives 30.
					newValue = Math.round(originalValue * unit.getUnitsValue()/100.0F);
				}
				/* this is a relative value */
				else{
					// A relative percentage adds the signed share to the original. For example, 20
					// with 50% and sign 1 gives 30.
					newValue = originalValue + Math.round(originalValue * 
							unit.getUnitsValue()/100.0F * 
							unit.getSign()
					);
				}
			}
			/* unit is set, ie: em, ex, in, cm..  */
			else {
				/* this is an absolute value */
				if (unit.getSign() == 0){
					newValue = WmiMathViewUtil.getPixelValueForDimension(unit, attrs, getDocumentView().isPrintView());
				}
				else {
					// A relative length adds its pixel size, times the sign, to the original
					// value.
					newValue = originalValue + 
							WmiMathViewUtil.getPixelValueForDimension(unit, attrs, getDocumentView().isPrintView())
						 	* unit.getSign();
				}
			}
		}
		
		/* a dimension other than '' is specified.  */
		else {
			String dimension = unit.getDimension();
			WmiPositionedView childView = (WmiPositionedView) getChild(0);
			// An unrecognised dimension name leaves v at 0, so any scaled result is 0. "depth" and
			// "lspace" read the child's vertical and horizontal offsets.
			int v = 0;
			
			if (dimension.equals("width"))
				v = childView.getWidth();
			else if (dimension.equals("height"))
				v = childView.getHeight();
			else if (dimension.equals("depth"))
				v = childView.getVerticalOffset();
			else if (dimension.equals("lspace"))
				v = childView.getHorizontalOffset();
			
			// With no unit, the value is a multiplier of the named child dimension. For example, 2
			// times a width of 40 gives 80.
			if (unit.getUnit().equals("")){
				if (unit.getSign() != 0){
					newValue = v + Math.round(unit.getUnitsValue() * v * unit.getSign());
				}
				else {
					newValue = Math.round(unit.getUnitsValue() * v);
				}
			}
			else if (unit.getUnit().equals("%")){
				if (unit.getSign() == 0){
					newValue = Math.round(v * unit.getUnitsValue()/100.0F);
				}
				else {
					// A relative percentage of a named dimension is added to originalValue, not to
					// v.
					newValue = originalValue + Math.round(v * unit.getUnitsValue()/100.0F * unit.getSign());
				}
			}
		}
		return newValue;
	}
	
	
	
	
	/**
	 * The padded view is never a caret stop. It exposes no positions, and every point maps to
	 * offset 0.
	 */
	public boolean isNavagableView() {
		return false;
	}

	public void adjustVerticalLayout() throws WmiNoReadAccessException {
	}

	public void setPositionMarker(int offset) {
    }
	
	public int getTraversableCount() {
		return 0;
	}
	
	public int getOffset(Point pt) {
		return 0;
	}
}
