package com.tallezo.mathdoc.components.hud;

import com.tallezo.mathdoc.components.WmiLayoutManagerAdapter;
import com.tallezo.util.RuntimePlatform;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Provides basic functionality for heads-up-display panels.
 */
public class WmiHeadsUpDisplayPanel extends JPanel {
    private JButton closeButton;
    private JLabel titleLabel;
    private WmiHUDResizeWidget resizer;
    private JPanel contents;
    private float alpha = 1f;
    private Color outlineColor = Color.WHITE;


    /**
     * Construct a heads-up-display panel that will hold the specified
     * contents.
     *
     * @param title    The title shown at the top of this HUD panel.
     * @param contents The panel that will be displayed within this HUD panel.
     */
    public WmiHeadsUpDisplayPanel(String title, JPanel contents) {
        super();

        this.closeButton = new WmiHUDPanelCloseButton();
        this.add(this.closeButton);
        this.closeButton.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent evt) {
                // Repaint immediately to clear any rollover effects.
                WmiHeadsUpDisplayPanel.this.repaint();
            }
        });
        this.closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                WmiHeadsUpDisplayPanel.this.closeHUDPanel();
            }

        });

        this.titleLabel = new JLabel(title);
        Font f = this.titleLabel.getFont();        
        // The title font is 10pt on Mac and 12pt elsewhere.
        this.titleLabel.setFont(f.deriveFont(
        		RuntimePlatform.isMac() ? 10f: 12f
        ));
        this.titleLabel.setHorizontalAlignment(JLabel.CENTER);
        this.titleLabel.setVerticalAlignment(JLabel.CENTER);
        this.titleLabel.setOpaque(false);
        this.add(this.titleLabel);


        // Called from the constructor, so an override runs before the subclass fields are
        // initialised and must not depend on them.
        if (this.isResizable()) {
            this.resizer = new WmiHUDResizeWidget(this);
            this.add(this.resizer);
        }

        // Pressing and dragging on the panel itself moves it within its parent.
        WmiHUDMoveListener listener = new WmiHUDMoveListener(this);
        this.addMouseListener(listener);
        this.addMouseMotionListener(listener);

        this.setOpaque(false);
        this.setContents(contents);
        // HUDLayoutManager positions the fields directly and ignores add order and constraints.
        this.setLayout(new HUDLayoutManager());

        // Must come after the title label and close button are created, because it sets their
        // foreground.
        this.setOutlineColor(Color.WHITE);
    }


    /**
     * Determines whether or not this HUD panel can be resized.
     *
     * @return <code>true</code> if this HUD panel can be resized;
     *         <code>false</code> otherwise.
     */
    protected boolean isResizable() {
        return true;
    }

    /**
     * Set the component that will be displayed within this HUD panel.
     *
     * @param contents The component that will be displayed within this HUD panel.
     */
    protected void setContents(JPanel contents) {
        // Replaces earlier contents. A null argument removes them without adding anything. New
        // contents are made non-opaque so the translucent background shows through.
        if (this.contents != null) {
            this.remove(this.contents);
        }

        this.contents = contents;

        if (this.contents != null) {
            this.add(this.contents);
            this.contents.setOpaque(false);
        }
    }

    protected void closeHUDPanel() {
        // Implementation just needs to hide the panel.
        this.setVisible(false);
    }

    /**
     * super.paintComponent is not called, so only the rounded translucent shape is painted, not a
     * rectangular background.
     */
    protected void paintComponent(Graphics g) {
        this.drawBounds((Graphics2D) g);
    }

    public void setOutlineColor(Color color) {
        this.outlineColor = color;
        this.titleLabel.setForeground(color);
        this.closeButton.setForeground(color);
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * The value is not clamped and does not trigger a repaint. drawBounds passes it to
     * AlphaComposite, which needs values from 0 to 1.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    protected void drawBounds(Graphics2D g2) {
        float alpha = this.getAlpha();
        Object oldRule = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(this.getBackground());
        // The fill uses 80% of alpha and the outline uses the full alpha. For example, alpha 0.5
        // gives a fill at 0.4 and an outline at 0.5.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha * 0.8f));
        // The width and height are reduced by one so that the right and bottom edges of the
        // outline fall inside the panel.
        g2.fillRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 20, 20);
        g2.setColor(this.outlineColor);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g2.drawRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 20, 20);


        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldRule);
    }

    protected WmiHUDResizeWidget getResizeWidget() {
        return this.resizer;
    }

    /**
     * Layout manager to ensure that HUD panel elements are properly
     * placed within the HUD panel.
     */
    private class HUDLayoutManager extends WmiLayoutManagerAdapter {

        public void layoutContainer(Container parent) {
        	if (RuntimePlatform.isMac()) {
        		// The close button sits at the top-left on Mac and at the top-right elsewhere,
        		// inset 3 pixels.
        		closeButton.setLocation(3, 3);
        	} else {
        		closeButton.setLocation(WmiHeadsUpDisplayPanel.this.getWidth() - closeButton.getWidth() - 3, 3);
        	}
        	
        	titleLabel.setBounds(
        			3, 					// x
        			3, 					// y
        			getWidth() - 6, 			// width
        			closeButton.getHeight()	  	// height
        	);
            if (contents != null) {
                // The contents fill the area below the close-button row. For example, a 200x550
                // panel with an 18-pixel button places the contents at (3,21) with size 194x523.
                contents.setBounds(3, closeButton.getHeight() + 3, getWidth() - 6, getHeight() - 9 - closeButton.getHeight());
            }

            if (resizer != null) {
                // The resizer sits in the bottom-right corner, over the contents area.
                resizer.setLocation(getWidth() - resizer.getWidth() - 3, getHeight() - resizer.getHeight() - 3);
            }
        }


        /**
         * These are fixed sizes that do not depend on the children. Unless a minimum size is set
         * explicitly, the panel's getMinimumSize comes from here, so the resize widget never
         * shrinks the panel below 200x200.
         */
        public Dimension minimumLayoutSize(Container container) {
            return new Dimension(200, 200);
        }


        public Dimension preferredLayoutSize(Container container) {
            return new Dimension(200, 550);
        }
    }
}
