/*
 * Makes palette buttons whose icons come from a font character, rendered MathML, an image file or
 * a rendered Swing component. Each method returns a plain PaletteButton or, when topLevel is set,
 * a TopLevelPaletteButton. That button paints a small black triangle over its normal look.
 */
package com.tallezo.mathdoc.components.palettes;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.components.dockingtools.WmiPaletteButtonFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class WmiMathMLPaletteButtonFactory extends WmiPaletteButtonFactory {
    
    public WmiMathMLPaletteButtonFactory() {
        // Passes null to the base factory's constructor.
        super(null);
    }


    public AbstractButton createButton(char iconChar, boolean topLevel) {
        
        PaletteButton b;
        if (topLevel) {
            b = new TopLevelPaletteButton();
        } else {
            b = new PaletteButton();
        }
        // The character is drawn with the inherited installFont, with no preferred size set here.
        installFont(b, iconChar);
        
        return b;
    }

    public AbstractButton createButton(String iconExpression, boolean topLevel, int width, int height) {

        PaletteButton b;
        if (topLevel) {
            b = new TopLevelPaletteButton();      
        } else {
            b = new PaletteButton();      
        }
    
        // Only strings starting with "<mrow" get an icon and a size; anything else returns a bare
        // button.
        if (iconExpression.startsWith("<mrow")) {
            try {
                // The model write lock is held while rendering and released in finally. Read or
                // write access errors are logged, and the button is returned without an icon.
                WmiModelLock.writeLock(renderView.getModel(), true);
                // One-element array whose first slot is read back after rendering as the button's
                // baseline.
                int[] baseline = new int[1];
                Image image = renderMathML(iconExpression, renderView, baseline, false);
                b.setIcon(new ImageIcon(image));
                b.setBaseline(baseline[0]);
                b.setPreferredSize(new Dimension(width, height));
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            } catch (WmiNoWriteAccessException nwae) {
                WmiErrorLog.log(nwae);
            } finally {
                WmiModelLock.writeUnlock(renderView.getModel());
            }
        }

        return b;
    }

    
    public AbstractButton createButton(String imageResourcePath, String iconFileName, boolean topLevel, int width, int height) {
        PaletteButton b;
        if (topLevel) {
            b = new TopLevelPaletteButton();      
        } else {
            b = new PaletteButton();      
        }
        
        //
        // For icons that are just the file name, get the file based on the
        // path passed in.
        //
        ImageIcon icon = WmiComponentUtil.getImageIcon(imageResourcePath + iconFileName);
        b.setIcon(icon);
        
        // A zero width or height keeps the button's own preferred size.
        if (width != 0 && height != 0) {
            b.setPreferredSize(new Dimension(width, height));
        }
        return b;
    }
        
    public AbstractButton createButton(JComponent comp, boolean topLevel, int width, int height) {

        PaletteButton b;
        if (topLevel) {
            b = new TopLevelPaletteButton();
        } else {
            b = new PaletteButton();
        }
        // The component is rendered to an image, and the size is always set, even when zero.
        Image ci = renderComponent(comp);

        b.setIcon(new ImageIcon(ci));
        b.setPreferredSize(new Dimension(width, height));

        return b;
    }
    
    public static class TopLevelPaletteButton extends WmiPaletteButtonFactory.PaletteButton {
        
        public void paint(Graphics g) {
            
            //
            // First perform default painting. 
            //
            Graphics2D g2 = (Graphics2D) g;
            // Both antialiasing hints are saved here and restored at the end, so the shared
            // Graphics is handed back unchanged in these settings.
            Object textHint = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            Object antiAliasHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            super.paint(g);
            
            //
            // Then draw our triangle. 
            //
            Rectangle r = this.getBounds();
            // The triangle is placed from the bottom-right corner. A 40x30 button gets points
            // (29,20), (35,20) and (32,25): 6px wide, 5px tall, pointing down.
            Polygon triangle = new Polygon();
            triangle.addPoint(r.width - 11, r.height - 10);
            triangle.addPoint(r.width - 5, r.height - 10);
            triangle.addPoint(r.width - 8, r.height - 5);
            g2.setColor(Color.black);
            g2.fill(triangle);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textHint);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasHint);
        }
    }
}
