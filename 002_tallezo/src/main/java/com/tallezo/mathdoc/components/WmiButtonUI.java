package com.tallezo.mathdoc.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Provide standard UI for both the Button and ToggleButton classes.
 */
public class WmiButtonUI extends BasicButtonUI
{
    /**
     * Install the UI for the current swing component.
     * 
     * @param comp
     */
    public void installUI(JComponent comp)
    {
        super.installUI(comp);
        // With no opacity and no border, the rounded fill and outline drawn in paint() are the
        // whole frame. Pixels outside the rounded corners show the parent.
        comp.setOpaque(false);
        comp.setBorder(null);
    }
    
    /**
     * Paints the button
     * 
     * @param g is the graphics context to paint to
     * @param comp is the component to paint to.
     */
    public void paint(Graphics g, JComponent comp)
    {
        ButtonModel model = ((AbstractButton)comp).getModel();
        
        //Paint a background if the button is enabled
        Rectangle bounds = comp.getBounds();
        Graphics2D g2d = (Graphics2D)g;
        
        //Turn on AA
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        //Fill the whole component with a possible fill 
        if (model.isEnabled()){
            // Selected toggles and armed (pressed) buttons get the darker gradient. Disabled
            // buttons get no fill at all.
            if(model.isSelected() || model.isArmed()) {
                g2d.setPaint(new GradientPaint(new Point(0,0), Color.GRAY, 
                        new Point(0,comp.getHeight()), Color.LIGHT_GRAY));
            } else {
                g2d.setPaint(new GradientPaint(new Point(0,0), Color.LIGHT_GRAY.brighter(), 
                        new Point(0,comp.getHeight()), Color.LIGHT_GRAY));
            }
            // Using width - 1 and height - 1 with 8-pixel arcs keeps the shape inside the bounds,
            // and the outline drawn later uses the same rectangle.
            g2d.fillRoundRect(0, 0, bounds.width - 1, bounds.height - 1, 8, 8);
        }
        
        //Let the superclass paint the default button
        super.paint(g2d,comp);
        
        //Draw a border around the current component
        g2d.setColor(model.isEnabled() ? Color.GRAY : Color.LIGHT_GRAY);
        // The border is drawn after super.paint so it sits on top of the icon and text.
        g2d.drawRoundRect(0, 0, bounds.width - 1, bounds.height - 1, 8, 8);
        
        //Turn AA off
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }
    
    /**
     * Leave focus painting as a noop.
     */
    protected void paintFocus(Graphics g, AbstractButton b,
                              Rectangle viewRect, Rectangle textRect, Rectangle iconRect)
    {
        //Prevent super.paintFocus from being called
    }
    
    /**
     * Prevent the background from being filled. Painting will be done in
     * <code>paint</code>.
     */
    protected void paintButtonPressed(Graphics g, AbstractButton b)
    {
        //Prevent super.paintButtonPressed from being called
    }

    /**
     * Compute the preferred size
     */   
    public Dimension getPreferredSize(JComponent c)
    {
        Dimension d = super.getPreferredSize(c);
        
        // Text-only buttons gain 16 px of width and 1.5 times their height, so 20 becomes 30, and
        // 21 truncates to 31. Buttons with an icon gain only 4 px each way.
        if (((AbstractButton)c).getIcon() == null) {
            d.width += 16;
            d.height = (int)(d.height * 1.5);
        } else {
            d.width += 4;
            d.height += 4;
        }
        return d;
    }
}
