package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements a button user interface element for the color chooser dropdown selector. 
 */
public class WmiColorChooserButton extends JButton
{
    /**
     * The popup menu to display the color chooser.
     */
    private JPopupMenu jpop = new JPopupMenu();
    /**
     * The panel holds the selected color. The button keeps none of its own.
     */
    private WmiColorChooserPanel panel;
    /**
     * This is non-null only while an Alt-click Swing chooser exists. It is reset to null when a
     * press closes that chooser.
     */
    private JPopupMenu jpopSwingChooser;
    

        
    /**
     * Creates the button with a color chooser panel using the given eyedropper source.
     */
    public WmiColorChooserButton(WmiColorChooserEyedropperSource colorSource)
    {
        super();
        
        // The chooser starts at black until setColor is called.
        this.panel = new WmiColorChooserPanel(Color.BLACK, colorSource, true);
        this.jpop.add(panel);
        
        ChooserButtonMouseListener mouseListener = new ChooserButtonMouseListener();
        addMouseListener(mouseListener);
        addMouseMotionListener(mouseListener);
        
        // Fix the size of the button.
        Dimension size = new Dimension(50, 24);
        // Preferred, minimum and maximum are all 50 by 24, so layouts can neither stretch nor
        // shrink the button.
        this.setPreferredSize(size);
        this.setMinimumSize(size);
        this.setMaximumSize(size);
        
        // Set the border so that the button won't have a weird look.
        setBorder(null);
        
        // This is a listener that is to be notified if the color changes, we need
        // to repaint the button.
        addColorChangeListener(new RepaintListener());
    }

    
    /**
     * Adds a listener for changes in color
     * 
     * @param listener will be notified if the user selects a new color
     */
    public void addColorChangeListener(WmiColorChooserListener listener)
    {
        // Listeners are registered on the panel, so they hear selections from either popup that
        // reach the panel.
        this.panel.addColorChooserListener(listener);
    }
    

    /**
     * Sets the color that the chooser starts with
     * 
     * @param color
     */
    public void setColor(Color color)
    {
        this.panel.setColor(color);
        // A repaint is needed because paintComponent draws the swatch from the panel's color.
        this.repaint();
    }
    
    
    /**
     * Gets the selected color
     * 
     * @return selected color
     */
    public Color getColor()
    {
        return this.panel.getColor();
    }
    
    
    /**
     * Paints a frame with an inset and a color box
     * 
     */
    protected void paintComponent(Graphics g)
    {
        // super is not called, so JButton's text, icon and pressed look are never drawn. The face
        // is only the frame and the color swatch.
        Graphics2D g2d = (Graphics2D)g;
        
        g2d.setPaint(new GradientPaint(new Point(0,0), Color.DARK_GRAY, 
                new Point(0,getHeight()), Color.LIGHT_GRAY.brighter()));
        
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // The outer gradient ring comes first, then a light gray ring inset by 1, then the swatch
        // inset by 2, which covers the middle.
        g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
        g2d.setColor(Color.LIGHT_GRAY);
        g2d.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 8, 8);
        
        g2d.setColor(panel.getColor());
        g2d.fillRoundRect(2, 2, getWidth() - 4, getHeight() - 4, 8, 8);
    }

    
    
    private class ChooserButtonMouseListener extends WmiMouseInputAdapter
    {

        public void mousePressed(MouseEvent e)
        {
            // A press while a popup is open closes it instead of reopening it. The built-in popup
            // is checked before the Swing chooser, and both before Alt.
            if(jpop.isVisible()){
                jpop.setVisible(false);
            } else  if(jpopSwingChooser != null && jpopSwingChooser.isVisible()){
                jpopSwingChooser.setVisible(false);
                // Dropping the reference makes the next Alt-click build a fresh chooser that
                // starts from the current color.
                jpopSwingChooser = null;
            } else if(e.isAltDown()){
                // Alt-click shows the standard Swing color chooser instead
                final JColorChooser chooser = new JColorChooser(getColor());
                jpopSwingChooser = new JPopupMenu();
                jpopSwingChooser.add(chooser);
                // Each change in the Swing chooser is pushed straight into the panel, so getColor
                // follows it live.
                chooser.getSelectionModel().addChangeListener(new ChangeListener(){
                    public void stateChanged(ChangeEvent e) {
                        panel.setColor(chooser.getColor());
                    } });
                // The popup appears at the button's left edge, overlapping its bottom pixel row.
                jpopSwingChooser.show(WmiColorChooserButton.this, 0, getHeight() - 1);
            } else {
                jpop.show(WmiColorChooserButton.this, 0, getHeight() - 1);
            }
        }

        
        private void redispatchEvent(JPopupMenu popup, MouseEvent e)
        {
            // Only the source is swapped. The coordinates stay relative to the button. The
            // original source is restored so later listeners see the event as it arrived.
            Object originalSrouce = e.getSource();
            e.setSource(popup);
            popup.dispatchEvent(e);
            e.consume();
            e.setSource(originalSrouce);
        }

        
        public void mouseMoved(MouseEvent e)
        {
          // Mouse moves over the button go to whichever popup is open. Only one can be visible,
          // given how mousePressed toggles them.
          if(jpop.isVisible()){
              redispatchEvent(jpop, e);
          } else if(jpopSwingChooser != null && jpopSwingChooser.isVisible()){
              redispatchEvent(jpopSwingChooser, e);
          }
        }
    }
    
    private class RepaintListener implements WmiColorChooserListener
    {
        public void colorSelected(Color selectedColor)
        {
            // Only a new color changes the swatch, so the other notifications need no repaint.
            WmiColorChooserButton.this.repaint();
        }


        public void colorSelectionFinished()
        {}


        public void colorSelectionStarted()
        {}
        
        public void colorSelectionCanceled()
        {}
    }
    
}
