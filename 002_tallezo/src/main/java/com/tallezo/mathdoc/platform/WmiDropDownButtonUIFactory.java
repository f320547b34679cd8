/*
 * Gives drop-down buttons their look by extending the platform tool-bar button UIs; createUI
 * returns the Mac variant on a Mac and the Windows/Unix variant otherwise. Both reserve a
 * right-hand strip of DROP_DOWN_ARROW_REGION_WIDTH with an empty border, and they paint the
 * drop-down icon into it after the normal button paint. The Windows/Unix variant also shades that
 * strip while the menu is visible and draws a divider in highlighted states.
 */
package com.tallezo.mathdoc.platform;

import com.tallezo.mathdoc.components.WmiDropDownButton;
import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ButtonUI;

public class WmiDropDownButtonUIFactory {
    public static ButtonUI createUI() {
        if (RuntimePlatform.isMac()) {
            return new MacDropDownButtonUI();
        }
        return new WindowsUnixDropDownButtonUI();
    }

    static void paintDropDownArrow(Graphics g, WmiDropDownButton b) {
        Icon icon = b.getDropDownIcon();
        if (icon != null) {
            // The icon is right-aligned 3 pixels from the edge and centered vertically, then moved
            // 2 pixels down. For example, a 40 by 24 button with an 8 by 4 icon paints it at
            // 29,12.
            int x = b.getWidth() - icon.getIconWidth() - 3;
            int y = (b.getHeight() - icon.getIconHeight()) / 2 + 2;
            icon.paintIcon(b, g, x, y);
        }
    }

    public static class WindowsUnixDropDownButtonUI extends WmiToolBarButtonUIFactory.WindowsUnixToolBarButtonUI {
        public void installUI(JComponent c) {
            super.installUI(c);
            // The wide right inset keeps the button's content out of the arrow strip.
            c.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, WmiDropDownButton.DROP_DOWN_ARROW_REGION_WIDTH));
        }

        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            WmiDropDownButton b = (WmiDropDownButton)c;
            paintDropDownArrow(g, b);
        }

        protected void paintBackground(Graphics g, AbstractButton b) {
            super.paintBackground(g, b);
            if (((WmiDropDownButton)b).isMenuVisible()) {
                g.setColor(Color.GRAY);
                // The fill starts 2 pixels inside the strip. The rounded fill is followed by a
                // 2-pixel rectangle that squares off its left edge.
                int x = b.getWidth() - WmiDropDownButton.DROP_DOWN_ARROW_REGION_WIDTH + 2;
                g.fillRoundRect(x, 0, WmiDropDownButton.DROP_DOWN_ARROW_REGION_WIDTH, b.getHeight(), 2, 2);
                g.fillRect(x, 0, 2, b.getHeight());
            }
        }

        protected void paintBorder(Graphics g, AbstractButton b) {
            super.paintBorder(g, b);

            ButtonModel model = b.getModel();
            // The divider is drawn only when the button is selected, hovered or pressed. It is a
            // gray line at the strip's left edge plus a brighter line beside it, inset one pixel
            // at the top and bottom.
            if (model.isSelected() || model.isRollover() || model.isPressed()) {
                g.setColor(Color.GRAY);
                int x = b.getWidth() - WmiDropDownButton.DROP_DOWN_ARROW_REGION_WIDTH + 2;
                g.drawLine(x, 0, x, b.getHeight());
                g.setColor(b.getBackground().brighter());
                g.drawLine(x + 1, 1, x + 1, b.getHeight() - 2);
            }
        }
    }

    public static class MacDropDownButtonUI extends WmiToolBarButtonUIFactory.MacToolBarButtonUI {
        public void installUI(JComponent c) {
            super.installUI(c);
            c.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, WmiDropDownButton.DROP_DOWN_ARROW_REGION_WIDTH));
        }

        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            WmiDropDownButton b = (WmiDropDownButton)c;
            paintDropDownArrow(g, b);
        }
    }

    private WmiDropDownButtonUIFactory() {
    }
}
