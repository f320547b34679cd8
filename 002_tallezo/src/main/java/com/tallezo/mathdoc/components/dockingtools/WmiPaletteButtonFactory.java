package com.tallezo.mathdoc.components.dockingtools;

import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteButtonDnDManager;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.platform.WmiPaletteButtonUIFactory;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.math.WmiMathViewUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.plaf.ButtonUI;

public class WmiPaletteButtonFactory
{
    /**
     * Padding around the left, right, top, and bottom of each button.
     * 
     * We perform a minimal amount of padding by making the images that get put onto the buttons
     * bigger than the baseline would indicate.
     */
    private static final int BUTTON_BORDER_PADDING = 4;
    
    // This is the default size of font that we load for the palettes.
    public static final float DEFAULT_FONT_SIZE = 20.0f;
    
    /**
     * Fallback font for characters the resolver finds no font for, also passed to it as the
     * default.
     */
    protected static final Font DEFAULT_RESOLVE_FONT =
        new Font("Times New Roman", Font.PLAIN, (int)DEFAULT_FONT_SIZE);
    
    protected WmiMathDocumentView renderView;
    private WmiPaletteButtonDnDManager dndManager = null;
    private JFrame contextFrame = null;
    
    public WmiPaletteButtonFactory(WmiPaletteButtonDnDManager dndManager)
    {
        this.renderView = new WmiMathDocumentView();
        this.dndManager = dndManager;
    }
    
    
    public WmiPaletteButtonDnDManager getDnDManager()
    {
        return dndManager;
    }
    
    
    /**
     * Given some MathML, do a quick render operation and return an image that can be placed on
     * a palette button.
     * 
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public Image renderMathML(String mathml, WmiMathDocumentView docView, int[] baseline, boolean centerVerticalWithBaseline)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // BUTTON_BORDER_PADDING is added around the rendered math, and baseline[0] receives the
        // baseline.
        return WmiMathViewUtil.renderMathML(mathml, docView, BUTTON_BORDER_PADDING, baseline, centerVerticalWithBaseline, null);
    }
    
    
    /**
     * Given a component, do a quick render operation and return an image that can be placed on
     * a palette button.
     */
    public Image renderComponent(JComponent c)
    {
        if (c instanceof JSlider) {
            // Make the slider half its preferred width
            Dimension size = c.getPreferredSize();
            // The halved preferred size stays on the slider after rendering.
            size.width /= 2;
            c.setPreferredSize(size);
        }
        JFrame dummyFrame = getContextFrame();
        dummyFrame.getContentPane().add(c);
        // pack lays c out at its preferred size in a frame that is never shown, so it has a width
        // and height to paint.
        dummyFrame.pack();
        
        // Create an image of the right dimensions (with a cushion)
        BufferedImage bImage = new BufferedImage(c.getWidth() + 2, c.getHeight() + 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bImage.createGraphics();
        c.paint(g2);
        g2.dispose();
        // Removing c leaves the shared frame empty for the next call.
        dummyFrame.remove(c);
        return bImage;
    }
    
    private JFrame getContextFrame()
    {
        // One hidden frame is reused for every render.
        if (contextFrame == null) {
            // Components are laid out within this frame before being rendered
            contextFrame = new JFrame();
        }
        return contextFrame;
    }
    
    
    public AbstractButton createButton(char unicodeChar)
    {
        JButton b = new JButton();
        installFont(b, unicodeChar);

        ButtonUI ui = WmiPaletteButtonUIFactory.createUI();
        b.setUI(ui);
        
        dndManager.installDragGestureListener(b);
        return b;
    }

    
    public AbstractButton createButton(String mathML)
    {
        PaletteButton b = new PaletteButton();
        // Only MathML starting with <mrow is rendered; anything else gives a button without an
        // icon.
        if (mathML.startsWith("<mrow")) {
            try {
                // The render view's model stays write-locked while rendering and is unlocked in
                // finally even on failure. A failed render is logged, and the button is returned
                // with no icon and baseline 0.
                WmiModelLock.writeLock(renderView.getModel(), true);
                int[] baseline = new int[1];
                Image image = renderMathML(mathML, renderView, baseline, false);
                b.setIcon(new ImageIcon(image));
                b.setBaseline(baseline[0]);
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            } catch (WmiNoWriteAccessException nwae) {
                WmiErrorLog.log(nwae);
            } finally {
                WmiModelLock.writeUnlock(renderView.getModel());
            }
        }
        
        ButtonUI ui = WmiPaletteButtonUIFactory.createUI();
        b.setUI(ui);
        
        dndManager.installDragGestureListener(b);
        return b;
    }

    
    public AbstractButton createButton(JComponent comp)
    {
        JButton b = new JButton();
        Image ci = renderComponent(comp);
        b.setIcon(new ImageIcon(ci));

        ButtonUI ui = WmiPaletteButtonUIFactory.createUI();
        b.setUI(ui);
        
        dndManager.installDragGestureListener(b);
        return b;
    }
    

    public static void installFont(AbstractButton b, char unicodeChar)
    {
        String unicodeString = Character.toString(unicodeChar);

        // make sure we have an appropriate font for the character
        Font font = WmiFontResolver.getFontForCharacter(unicodeString, DEFAULT_RESOLVE_FONT);

        // if a font was found install character
        if (font != null) {
            // The resolved font may draw the character at a different code point, so the mapped
            // character is shown.
            char mapped = WmiFontResolver.mapCharacterForFont(unicodeString.charAt(0), font);

            b.setFont(font.deriveFont(DEFAULT_FONT_SIZE));
            b.setText(Character.toString(mapped));
        }
        else {
            // otherwise just use default plain character
            b.setFont(DEFAULT_RESOLVE_FONT.deriveFont(DEFAULT_FONT_SIZE));
            b.setText(unicodeString);
        }
    }
    
    
    public static int getBaseline(AbstractButton b)
    {
        int result = 0;
        // Rendered MathML buttons carry their own baseline; other buttons use half their height,
        // and null gives 0.
        if (b instanceof PaletteButton) {
            result = ((PaletteButton)b).getBaseline();
        }
        else if (b != null) {
            result = b.getHeight() / 2;
        }
        return result;
    }
    
    
    public static class PaletteButton extends JButton {
        
        private int baseline;
        
        public int getBaseline() {
            return baseline;
        }
        
        public void setBaseline(int baseline) {
            this.baseline = baseline;
        }
    }    
}
