package com.tallezo.mathdoc.view;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JViewport;

public abstract class WmiLayoutDecorator extends JComponent
{

	protected WmiLayoutDecorator()
    {
    }

    /**
     * Get the visible region of the enclosing viewport.
     *
     * @return the viewport's view rectangle, or null if the parent is
     *         not a viewport
     */
    public Rectangle getVisibleRegion()
    {
        Rectangle r = null;
        Component parent = this.getParent();
        // Outside a JViewport this returns null, so callers must check for it.
        if (parent instanceof JViewport) {
            r = ((JViewport)parent).getViewRect();
        } 
        return r;
    }


    public void setHeight(int height) {
        // The width passed on is leftIndent, so only the height really changes.
        this.setSize(getWidth(), height);
    }

    public Dimension getPreferredSize() {
       // The preferred width is always leftIndent, whatever size was last set.
       return new Dimension(getWidth(), getHeight());
    }

    /**
     * The width is taken from leftIndent, not from the component's size, so setSize does not
     * change it.
     */
    public int getWidth() {
        return leftIndent();
    }


	/**
	  * Draw the view. Clients can use the path and bounds arguments to
	  * ensure that the view appears as expected. Implementations should
	  * ensure that their subviews are added to the render path when
	  * drawing child elements.
	  *
	  * @param g the graphics context in which the drawing is done
	  * @param path the path used to traverse along the editor
	  *            hierarchy to this view.
	  * @param bounds a region of the view hierarchy to draw
	 */
	public abstract void draw(Graphics g, WmiRenderPath path, Rectangle bounds);

    /**
     * Layout this view, either initially when created or whenever
     * anything significant changes.
     */
    public abstract void layoutView();

    
    /**
     * Method required of all layout decorators used as paragraph
     * leading or trailing decorations.
     */
    public abstract int leftIndent();

    /**
     * Release any resources as they are no longer needed.
     */
    public abstract void release();

}
