package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiContainerView;
import com.tallezo.mathdoc.view.WmiRowView;
import com.tallezo.mathdoc.view.WmiTableCellView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Default controller for WmiContainerView instances.
 */
public class WmiContainerController implements WmiController
{

    /**
     * One listener object serves both mouse and mouse-motion events.
     */
    private WmiContainerMouseListener mouseListener;
    private WmiDefaultKeyListener keyListener;
    
    /**
     * Constructor
     */
    public WmiContainerController()
    {
        this.mouseListener = new WmiContainerMouseListener();
        this.keyListener = new WmiDefaultKeyListener();
    }
    
    /* 
     * (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiController#getKeyListener()
     */
    public KeyListener getKeyListener()
    {
        return this.keyListener;
    }

    /* 
     * (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiController#getMouseListener()
     */
    public MouseListener getMouseListener()
    {
        return this.mouseListener;
    }

    /* 
     * (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiController#getMouseMotionListener()
     */
    public MouseMotionListener getMouseMotionListener()
    {
        // The same object as getMouseListener.
        return this.mouseListener;
    }
    
    /**
     * Get the height constraint for the supplied <code>view</code>.
     * 
     * @param view
     *    the view to get the constraint for.
     *    
     * @return Integer
     *    the constraint, or null for no constraint.
     */
    public Integer getHeightConstraint(WmiContainerView view){
        return null;
    }
    
    /**
     * Null means no wheel handling for containers.
     */
    public MouseWheelListener getMouseWheelListener()
    {
        return null;
    }

    /**
     * Get the width constraint for the supplied <code>view</code>,
     * taken from the break width of an enclosing table cell.
     * 
     * @param view
     *    the view to get the constraint for.
     *    
     * @return Integer
     *    the constraint, or null for no constraint.
     */
    public Integer getWidthConstraint(WmiContainerView view)
    {
        int constraint = WmiContainerController.getBreakWidthConstraint((WmiView)view);
        // Zero or negative widths, including -1 for "no cell", become null.
        return (constraint > 0) ? new Integer(constraint) : null;
    }

    /**
     * Static method to enable access to the width constraint to WmiContainerController's that don't
     * extend this class.
     *
     * @param view the view to get the constraint for.
     * @return the break width of the enclosing table cell less the indents of any rows
     *    in between, or -1 if there is no such constraint.
     */
    public static int getBreakWidthConstraint(WmiView view)
    {
        int constraint = -1;
        
        // Finds the nearest enclosing table cell. The cast assumes any TABLE_CELL ancestor is a
        // WmiTableCellView.
        WmiTableCellView cell = (WmiTableCellView)WmiViewUtil.findAncestorOfTag(view, 
                WmiModelTag.TABLE_CELL);
        if (cell != null) {
            int w = cell.getBreakWidth();
            // A break width of 0 means the cell imposes no constraint.
            if (w != 0) {
                WmiView v = (WmiView)view.getParentView();
                // The walk starts at the parent, so the view's own indents are not subtracted. It
                // relies on cell being an ancestor, otherwise it would run past the root.
                while (v != cell) {
                    // subtract the indents of each enclosing row
                    if (v instanceof WmiRowView) {
                        // Example: break width 400 and one intervening row with indents 20 and 10
                        // gives 370. The result can reach 0 or below, which callers treat as no
                        // constraint.
                        w -= (((WmiRowView)v).getLeftIndent());
                        w -= (((WmiRowView)v).getRightIndent());
                    }
                    v = v.getParentView();
                }
                constraint = w;
            }
        }

        return constraint;
    }

}
