/*
 * Builds palette buttons of fixed size that show either a centered icon or a centered line of
 * text, on top of the state colors of WmiRolloverHighlightButtonUI. createUI picks the Mac
 * subclass on a Mac and the Windows/Unix one otherwise. The shared PaletteButtonUI sizes the
 * button in installUI and replaces the parent's content painting. The Windows/Unix variant turns
 * text antialiasing on for each paint and restores the previous hint afterwards.
 */
package com.tallezo.mathdoc.platform;

import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ButtonUI;

public class WmiPaletteButtonUIFactory {
    /**
     * This is the side length of text buttons; icon buttons are sized from their icon.
     */
    public static final int DEFAULT_BUTTON_DIMENSION = 26;
    private static final int DEFAULT_ICON_BUTTON_WIDTH = 50;
    private static final Dimension DEFAULT_BUTTON_SIZE = new Dimension(DEFAULT_BUTTON_DIMENSION, DEFAULT_BUTTON_DIMENSION);

    public static ButtonUI createUI() {
        if (RuntimePlatform.isMac()) {
            return new MacPaletteButtonUI();
        }
        return new WindowsUnixPaletteButtonUI();
    }

    private static void setDefaultSizes(JComponent c, Dimension d) {
        c.setPreferredSize(d);
        c.setMinimumSize(d);
    }

    public static class PaletteButtonUI extends WmiRolloverHighlightButtonUI {
        private MouseAdapter rolloverListener;

        public void installUI(JComponent c) {
            super.installUI(c);
            final AbstractButton b = (AbstractButton)c;
            b.setRolloverEnabled(true);
            // This replaces the 2-pixel empty border set by the parent UI, so the contents can use
            // the whole button area.
            b.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

            if (RuntimePlatform.isWindows()) {
                // no rollover highlight when entering with the first mouse button held down
                rolloverListener = new MouseAdapter() {
                    public void mouseEntered(MouseEvent e) {
                        if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
                            ButtonModel model = b.getModel();
                            model.setRollover(false);
                        }
                    }
                };
                // The listener is kept in a field so uninstallUI removes exactly this one. On
                // other platforms it stays null and no removal happens.
                b.addMouseListener(rolloverListener);
            }

            Icon icon = b.getIcon();
            if(icon != null) {
                // icon buttons have fixed size.
                int width  = Math.max(DEFAULT_ICON_BUTTON_WIDTH, icon.getIconWidth());
                // The height matches the icon exactly, while the width is at least 50; a 30 by 20
                // icon gives 50 by 20.
                int height = icon.getIconHeight(); 
                Dimension d = new Dimension(width, height);
                setDefaultSizes(b, d);
            } else {
                setDefaultSizes(b, DEFAULT_BUTTON_SIZE);
            }

        }

        public void uninstallUI(JComponent c) {
            if (rolloverListener != null) {
                c.removeMouseListener(rolloverListener);
                rolloverListener = null;
            }
            super.uninstallUI(c);
        }
        protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
            String t = b.getText();
            Font font = b.getFont();
            FontMetrics fm = b.getFontMetrics(font);
            // The text is centered horizontally, and its baseline is placed so the deepest descent
            // ends 2 pixels above the bottom. For example, with width 26, string width 10, height
            // 26 and max descent 4, the text is drawn at 8,20.
            int x = (b.getWidth() - fm.stringWidth(t))/2;
            int y = b.getHeight() - fm.getMaxDescent()-2;
            if (font != null) {
                // the ESSTIXTen font is drawn one pixel higher
                if (font.getName().equals("ESSTIXTen")) {
                    y--;
                }
            }
            g.drawString(text, x, y);
        }

        protected void paintContents(Graphics g, AbstractButton b) {

            Icon icon = b.getIcon();
            if(icon != null) {
                int x = (b.getWidth()  - icon.getIconWidth()) / 2;
                int y = (b.getHeight() - icon.getIconHeight()) / 2;
                // The rectangle's origin is the centered icon position, and its size is the whole
                // button.
                paintIcon(g, b, new Rectangle(x, y, b.getWidth(), b.getHeight()));
            } else { // icon not defined
                Color textColor = null;
                // Enabled buttons use their foreground color and disabled ones use gray. No text
                // rectangle is passed because paintText does its own centering.
                if(b.isEnabled()) {
                    textColor = b.getForeground();
                } else {
                    textColor = Color.GRAY;
                }
                g.setColor(textColor);
                paintText(g, b, null, b.getText());
            }
        }
    }

    public static class WindowsUnixPaletteButtonUI extends PaletteButtonUI {
        public void paint(Graphics g, JComponent c) {
            Graphics2D g2 = (Graphics2D)g;
            // The previous hint is saved here and put back after painting, so the Graphics keeps
            // its earlier setting.
            Object hint = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            super.paint(g, c);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, hint);
        }
    }

    public static class MacPaletteButtonUI extends PaletteButtonUI {
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
        }
    }

    private WmiPaletteButtonUIFactory() {
    }
}
