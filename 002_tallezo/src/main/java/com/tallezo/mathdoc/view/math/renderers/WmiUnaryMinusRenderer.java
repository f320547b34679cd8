package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * This handles the rendering of the Unary Minus Operator.  It uses clipping to 
 * effectively scale the operator text into a fraction of a regular minus sign 
 */
public class WmiUnaryMinusRenderer extends WmiAbstractOperatorRenderer
{
	/**
	 * The width of the displayed unary minus is a fixed percent of the 
	 * text layout width
	 */
	private static final float WIDTH_ASPECT_RATIO = 0.7F;
	
	
	/**
	 * The clip rectangle is a fixed percent of the displayed width.  
	 * The clip percent is a little bigger to make sure that the minus
	 * signs line up at different sizes.
	 */
	private static final float CLIP_ASPECT_RATIO = 0.8F;

	/**
	 * Applies the renderer to the supplied operator view, if it compatible.
	 * This is setup to only handle unary minuses (named uminus0).
	 * @param view The view to apply the renderer to
	 * @return true if the view can be applied, false if it is not compatible.
	 * @throws WmiNoReadAccessException 
	 */
	public boolean applyRenderer(WmiMathOperatorView view, int axesOffset) throws WmiNoReadAccessException 
	{
		boolean apply = false;
		
		// The cast assumes an operator view always holds an operator model; anything else throws
		// ClassCastException.
		WmiMathOperatorModel model = (WmiMathOperatorModel) view.getModel();
		String label = model.getSemanticLabel();
		if ("&uminus0;".equals(label)) {
			apply = true;
		}

		return apply;
	}

	/**
	 * Indicates that this is not a stretchy symbol, so other stretchy symbols
	 * should not treat it as one.
	 * @return This will always return false, as this is not a stretchy symbol.
	 */
	public boolean isStretchy() {
		return false;
	}


	/**
	 * Lays out the unary minus glyph.   Since the text layout draws a wider symbol, the 
	 * width is clipped during graphic layout
	 * @param view The view for which the layout should be performed
	 */
	public void layoutView(WmiMathOperatorView view, int axesOffset) throws WmiNoReadAccessException 
	{
		// Note axesOffset is ignored for unary minuses
		WmiTextLayout layout = view.getLayout();		
		// Height follows the text layout only; axesOffset and neighbouring operands never change
		// it.
		int height = layout.getHeight();
		// Example: a layout 10 wide gives a view width of 7, and draw clips that to round(0.8 * 7)
		// = 6.
		int width = layout.getWidth();

		// The width of the displayed operator is always a fixed percentage of the layout width
		view.setWidth(Math.round(WIDTH_ASPECT_RATIO * width));
		
		// This now takes up a fixed lines height of space
		view.setStretchHeight(height);
	}

	
	/**
	 * Draws the unary minus.
	 * The graphics context is clipped to a region narrower than the text
	 * layout, then the operator text is drawn within it.
	 */
	public void draw(Graphics g, WmiRenderPath path, Rectangle bounds, WmiMathOperatorView view)
	{
		// May be null when g has no clip; setClip(null) below then removes the clip again.
		Rectangle saveClip = g.getClipBounds();

		// Absolute position: the path offset plus the view's offset within it.
		int xOffset = path.getHorizontalOffset() + view.getHorizontalOffset();
		int yOffset = path.getVerticalOffset() + view.getVerticalOffset();
		// With a cloned context the clip goes away with the copy; otherwise the saved clip must be
		// put back, since clipRect only narrows the existing clip.
		if(path.cloneGCForClip()) {
			g = g.create();
		}
		g.clipRect(xOffset, yOffset, Math.round(CLIP_ASPECT_RATIO * view.getWidth()), view.getHeight());
		view.drawText(g, path, bounds);
		if(path.cloneGCForClip()) {
			g.dispose();
		} else {
			g.setClip(saveClip);
		}
	}

}
