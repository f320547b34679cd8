package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.view.WmiAbstractSelectionHighlighter;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Paints a marquee selection shape, then whatever bounds painter has been attached.
 */
public class G2DMarqueeHighlighter extends WmiAbstractSelectionHighlighter {

	private int x;
	private int y;
	private Shape shape;
	private WmiHighlightPainter boundsHighlighter;

	public G2DMarqueeHighlighter(WmiPositionedView root) {
		super();

		// The root's absolute offset is captured once. If the root moves later, paint is not
		// updated to match.
		Point origin = WmiViewUtil.getAbsoluteOffset(root);
		this.x = origin.x;
		this.y = origin.y;

	}

	public void setGraphicsViewHighlighter(WmiHighlightPainter boundsHighlighter) {
		this.boundsHighlighter = boundsHighlighter;
	}

	public void setSelectionShape(Shape shape) {
		this.shape = shape;
	}

	public void paint(Graphics g) {



		if (this.shape != null) {
			// Drawing on a copy keeps the stroke, translation and composite changes off g. The
			// bounds painter below still receives the untouched g.
			Graphics2D g2 = (Graphics2D)g.create();
			g2.setStroke(new BasicStroke(1));
			g2.translate(x, y);
			g2.setColor(Color.LIGHT_GRAY);
			// The fill is 20% opaque. The composite is reset to plain SrcOver before the outline
			// so the outline draws fully opaque.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
			g2.fill(this.shape);
			g2.setColor(Color.GRAY);
			g2.setComposite(AlphaComposite.SrcOver);
			g2.draw(this.shape);
			g2.dispose();
		}

		if (this.boundsHighlighter != null) {
			boundsHighlighter.paint(g);
		}
	}

	/**
	 * Boundaries come from the shape in its own coordinates, without the root offset that paint
	 * applies. They are 0 when no shape is set, and the argument is ignored.
	 */
	public int getLeftBoundary(int text) {
		int left = 0;

		if (this.shape != null) {
			Rectangle r = this.shape.getBounds();
			left = r.x;
		}

		return left;
	}

	public int getRightBoundary(int text) {
		int right = 0;

		if (this.shape != null) {
			Rectangle r = this.shape.getBounds();
			right = r.x + r.width;
		}

		return right;
	}

	/**
	 * Return the top edge of the highlighter in pixels.
	 * 
	 * @param text
	 *  This value is ignored.
	 * 
	 * @return
	 *  the <code>int</code> position of the top edge of the highlight
	 *  in pixels.
	 */
	public int getTopBoundary(int text) {
		int top = 0;

		if (this.shape != null) {
			Rectangle r = this.shape.getBounds();
			top = r.y;
		}

		return top;
	}

	/**
	 * Return the bottom edge of the highlighter in pixels.
	 * 
	 * @param text
	 *  This value is ignored.
	 * 
	 * @return
	 *  the <code>int</code> position of the bottom edge of the highlight
	 *  in pixels.
	 */
	public int getBottomBoundary(int text) {
		int bottom = 0;

		if (this.shape != null) {
			Rectangle r = this.shape.getBounds();
			bottom = r.y + r.height;
		}

		return bottom;
	}

	/**
	 * Returns the rectangle the highlighter is drawing. The bounds may
	 * be slightly larger than the highlight.
	 * 
	 * @return
	 *  a <code>Rectangle</code>, or <code>null</code>
	 */
	public Rectangle getBounds() {
		// Returns null, not an empty rectangle, when no shape has been set.
		Rectangle r = null;

		if (this.shape != null) {
			r = this.shape.getBounds();
		}

		return r;
	}

	/**
	 * Intersection is not supported by this highlighter.
	 * 
	 * @param x
	 *  the x position on the screen
	 * @param y
	 *  the y position on the screen
	 * @param width
	 *  the width in pixels
	 * @param height
	 *  the height in pixels
	 * 
	 * @return
	 *  always <code>null</code>
	 */
	public Rectangle[] intersect(int x, int y, int width, int height) {
		return null;
	}

	public int getDrawingLayer() {
		return 1;
	}
}
