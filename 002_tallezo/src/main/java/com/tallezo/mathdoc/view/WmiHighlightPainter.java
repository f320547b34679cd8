package com.tallezo.mathdoc.view;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A HighlightPainter defines an API used to paint highlights on top of and
 * behind views located on the document.  Custom painters can be implemented
 * to produce different highlighting effects.  Some of them might highlight
 * the views provided by the WmiView interface, while others may highlight
 * the characters contained in a paragraph.
 */
public interface WmiHighlightPainter {

	/**
	 * Value of getDrawingLayer for highlights painted before the document content, so they appear
	 * beneath it.
	 */
	public final static int DRAW_BEHIND = 0;

	/**
	 * Value of getDrawingLayer for highlights painted after the document content, so they appear
	 * on top of it.
	 */
	public final static int DRAW_IN_FRONT = 1;

	/**
	 * Draws this WmiHighlightPainter.
	 *
	 * @param g The graphics to draw in
	 */
	public void paint(Graphics g);

	/**
	 * Returns the position of the left edge of the bounds rectangle.
	 *
	 * @param zf The resolution of the output device
	 * @return The position of the left edge
	 */
	public int getLeftBoundary(int zf);

	/**
	 * Returns the position of the right edge of the bounds rectangle.
	 *
	 * @param zf The resolution of the output device
	 * @return The position of the right edge
	 */
	public int getRightBoundary(int zf);

	/**
	 * Returns the position of the top edge of the bounds rectangle.
	 *
	 * @param zf The resolution of the output device
	 * @return The position of the top edge
	 */
	public int getTopBoundary(int zf);

	/**
	 * Returns the position of the bottom edge of the bounds rectangle.
	 *
	 * @param zf The resolution of the output device
	 * @return The position of the bottom edge
	 */
	public int getBottomBoundary(int zf);

	/**
	 * Gets the bounding rectangle for this painter.
	 *
	 * @return The bounding rectangle for this painter
	 */
	public Rectangle getBounds();

	/**
	 * A painter can potentially be drawn using multiple bounding
	 * rectangles. This function retrieves the bounding rectangles
	 * that are considered visually significant to this painter.
	 * <br/>
	 * The bounding rectangles are returned in an array,
	 * logically in document order, starting at the top left.
	 *
	 * <br/>
	 * The X and Y location of the bounding rectangle is
	 * relative to the document view.
	 *
	 * @param x The leftmost location to consider.
	 * @param y The topmost location to consider.
	 * @param width The width of the rectangle to consider.
	 * @param height The height of the rectangle to consider
	 * @return The array of rectangles that have visual significance
	 * to the painter, or null if the painter does not overlap
	 * with the specified area.
	 */
	public Rectangle[] intersect(int x, int y, int width, int height);

	/**
	 * This function can be used by a highlight painter
	 * to be more precise in determining whether or not
	 * a point lies on the highlight. For example, simple
	 * rectangular highlights within a document only need
	 * to consider the bonding rectangle, however highlights
	 * can be more complicated then this.
	 *
	 * @param p The point in question.
	 * @return <b>true</b> if the mouse click point should
	 * be processed by this painter.
	 */
	public boolean isInsideHighlight(Point p);

	/**
	 * Highlights are drawn either before, or after the document content has been
	 * draw.  This is usually based off the logical level in the document.
	 *
	 * @return The logical layer that this highlight belongs to.
	 */
	public int getDrawingLayer();

}
