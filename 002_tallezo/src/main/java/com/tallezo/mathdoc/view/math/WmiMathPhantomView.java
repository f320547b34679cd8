/*
 * Lays out a phantom element like any other non-splittable inline view, so it keeps its place and
 * size in the line, but draws nothing. After the superclass computes the size, the phantom
 * attributes can zero the width or the height. Layout runs only while the layout is invalid.
 * Because the collapse comes after super.layoutView, it overrides the size computed there. The
 * view has no caret positions and ignores position markers.
 */
package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathPhantomModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiNonSplitableInlineView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class WmiMathPhantomView extends WmiNonSplitableInlineView {


	public WmiMathPhantomView(WmiModel model, WmiMathDocumentView view) {
		super(model, view);
	}
	
	
	public void draw(Graphics g, WmiRenderPath path, Rectangle dirtyRegion) {
		// a phantom takes up space but is never drawn
	}
	
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.view.WmiNonSplitableInlineView#layoutView()
	 */
	public void layoutView() throws WmiNoReadAccessException {
		
		if (!isLayoutValid()) {
			super.layoutView();
			WmiModel model = getModel();
			if (model instanceof com.tallezo.mathdoc.model.math.WmiMathPhantomModel) {
				com.tallezo.mathdoc.model.math.WmiMathPhantomModel.WmiMathPhantomAttributeSet atts
					= (com.tallezo.mathdoc.model.math.WmiMathPhantomModel.WmiMathPhantomAttributeSet) model.getAttributes();
				
				/* collapse the dimensions that the phantom should not occupy */
				this.width = atts.useWidth() ? width : 0;
				// Only the total height is zeroed here; the baseline set by the superclass layout
				// is left untouched.
				this.height = atts.useHeight() ? height : 0;
			}
		}
	}
	
	
	
	public boolean isNavagableView() {
		return false;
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
