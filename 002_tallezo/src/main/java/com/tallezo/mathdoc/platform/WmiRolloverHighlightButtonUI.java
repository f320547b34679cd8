/*
 * Paints a flat button whose background and border appear only when it is pressed, selected or
 * rolled over. getPaintingColor maps the model's state to a color for each layer. paint draws the
 * background, then the border, then the icon and text, and subclasses can override any of these
 * steps while the order stays the same.
 */
package com.tallezo.mathdoc.platform;

import com.tallezo.mathdoc.components.WmiComponentUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class WmiRolloverHighlightButtonUI extends BasicButtonUI {

    protected static final int PAINT_BACKGROUND = 1;
    protected static final int PAINT_BORDER = 2;

    public void installUI(JComponent c) {
        super.installUI(c);
        // The 2-pixel empty border matches the 2-pixel offset at which paintContents draws the
        // icon.
        c.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        ((AbstractButton)c).setRolloverEnabled(true);
    }

    protected Color getPaintingColor(int which, AbstractButton b) {
        Color c = null;
        ButtonModel model = b.getModel();
        // Pressed takes priority over selected, and selected over rollover; a null result means
        // that layer is not painted. For example, a selected button gets a white background and a
        // blue border, and pressing it gives a darker background and a gray border.
        if (which == PAINT_BACKGROUND) {
            if (model.isPressed()) {
                c = b.getBackground().darker();
            } else {
                if (model.isSelected()) {
                    c = Color.WHITE;
                } else {
                    if (model.isRollover()) {
                        c = b.getBackground().brighter();
                    }
                }
            }
        } else if (which == PAINT_BORDER) {
            if (model.isPressed()) {
                c = Color.GRAY;
            } else {
                if (model.isSelected()) {
                    c = Color.BLUE;
                } else {
                    if (model.isRollover()) {
                        c = Color.LIGHT_GRAY;
                    }
                }
            }
        }
        return c;
    }

    protected void paintBackground(Graphics g, AbstractButton b) {
        Color backgroundColor = getPaintingColor(PAINT_BACKGROUND, b);

        // An opaque button is first filled with its plain background, so the rounded state fill
        // lies on a full rectangle.
        if (b.isOpaque()) {
            g.setColor(b.getBackground());
            g.fillRect(0, 0, b.getWidth(), b.getHeight());
        }
        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fillRoundRect(0, 0, b.getWidth(), b.getHeight(), 2, 2);
        }
    }

    protected void paintBorder(Graphics g, AbstractButton b) {
        Color borderColor = getPaintingColor(PAINT_BORDER, b);

        if (borderColor != null) {
            g.setColor(borderColor);
            // Width and height are one less so the stroked outline stays inside the button.
            g.drawRoundRect(0, 0, b.getWidth() - 1, b.getHeight() - 1, 4, 4);
        }
    }

    protected void paintContents(Graphics g, AbstractButton b) {

        Icon icon = null;
        // A disabled button uses its disabled icon when it has one; otherwise the normal icon is
        // used.
        if (b.isEnabled() == false) {
            icon = b.getDisabledIcon();
        }


        if (icon == null) {
            icon = b.getIcon();
        }

        if (icon != null) {
            // A pressed icon is drawn one pixel further right.
            if (b.getModel().isPressed()) {
                icon.paintIcon(b, g, 3, 2);
            } else {
                icon.paintIcon(b, g, 2, 2);
            }
        }

        String text;
        if ((text = b.getText()) != null) {
            Rectangle textRect = WmiComponentUtil.centerTextInButton(b);
            FontMetrics fm = g.getFontMetrics();
            // Selected buttons keep their foreground color even when disabled.
            if (b.isEnabled() || b.isSelected()) {
                g.setColor(b.getForeground());
            } else {
                g.setColor(Color.GRAY);
            }

            // An index of -1 means no character is underlined. The baseline is the top of the
            // centered rectangle plus the ascent, and getTextShiftOffset moves the text by the
            // press shift.
            BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, -1,
                                                         textRect.x + getTextShiftOffset(),
                                                         textRect.y + fm.getAscent() + getTextShiftOffset());
        }
    }

    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton)c;
        paintBackground(g, b);

        paintBorder(g, b);

        paintContents(g, b);

    }
}
