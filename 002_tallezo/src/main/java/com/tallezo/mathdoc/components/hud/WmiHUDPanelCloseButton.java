package com.tallezo.mathdoc.components.hud;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.JButton;

/**
 * The close button that is located in an upper corner of a
 * heads-up-display panel.
 */
public class WmiHUDPanelCloseButton extends JButton {

    /**
     * Construct the close button for the heads-up-display panel.
     */
    public WmiHUDPanelCloseButton() {
        // The HUD layout only sets this button's location, so this fixed 18x18 size is the one
        // shown.
        this.setSize(18, 18);
        this.setRolloverEnabled(true);
        this.setBorder(null);
        this.setOpaque(false);
        this.setForeground(Color.WHITE);
    }

    /**
     * Draw a pseudo "X" in this button.  Highlight the button on
     * rollover.
     */
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g2.setColor(this.getForeground());

        ButtonModel model = this.getModel();

        float width = 1.5f;
        // The stroke thickens from 1.5 to 2.0 while hovered or pressed. This is the only rollover
        // feedback.
        if (model.isRollover() || model.isPressed()) {
            width = 2.0f;
        }
        g2.setStroke(new BasicStroke(width));

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // A 3-pixel inset at 18x18 puts the circle at 3..15 and the X from 6 to 12.
        g2.drawOval(3, 3, this.getWidth() - 6, this.getHeight() - 6);
        g2.drawLine(6, 6, this.getWidth() - 6, this.getHeight() - 6);
        g2.drawLine(this.getWidth() - 6, 6, 6, this.getHeight() - 6);
        // Antialiasing is set back to the default, not to the caller's previous value.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }
}
