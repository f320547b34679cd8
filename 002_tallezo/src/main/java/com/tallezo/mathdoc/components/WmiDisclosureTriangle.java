/*
 * Draws a small toggle button as a disclosure triangle, using one of six preloaded icons chosen by
 * the armed state, the open state and the color. All instances share one UI delegate. It fixes the
 * size at 12 by 12, removes the border and opacity, and paints only the icon instead of the usual
 * button look. The delegate keeps no per-button state and reads the color and model from the
 * component it paints.
 */
package com.tallezo.mathdoc.components;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * UI-Only component that renders a triangle for a toggle button.
 * 
 */
public class WmiDisclosureTriangle extends JToggleButton {
    /**
     * These are color codes for the constructor. Paint treats any value other than WHITE as black.
     */
    public static final int WHITE = 1;
    public static final int BLACK = 2;
    
    public static final Dimension DEFAULT_SIZE = new Dimension(12, 12);
    
    private static final String RESOURCES = "com/tallezo/mathdoc/components/resources/disclosuretriangle/";
    private static final String TRIANGLE_BLACK_CLOSED_ICON = RESOURCES + "disclosure_triangle_black_closed.gif";
    private static final String TRIANGLE_BLACK_OPEN_ICON = RESOURCES + "disclosure_triangle_black_open.gif";
    private static final String TRIANGLE_BLACK_ARMED_ICON = RESOURCES + "disclosure_triangle_black_armed.gif";
    private static final String TRIANGLE_WHITE_CLOSED_ICON = RESOURCES + "disclosure_triangle_white_closed.gif";
    private static final String TRIANGLE_WHITE_OPEN_ICON = RESOURCES + "disclosure_triangle_white_open.gif";
    private static final String TRIANGLE_WHITE_ARMED_ICON = RESOURCES + "disclosure_triangle_white_armed.gif";

    /**
     * The static initializer fills these once when the class loads. If getImageIcon returns null
     * for one of them, that state paints nothing.
     */
    public static Icon TRIANGLE_BLACK_CLOSED = null;
    public static Icon TRIANGLE_BLACK_OPEN = null;
    public static Icon TRIANGLE_BLACK_ARMED = null;
    public static Icon TRIANGLE_WHITE_CLOSED = null;
    public static Icon TRIANGLE_WHITE_OPEN = null;
    public static Icon TRIANGLE_WHITE_ARMED = null;

    static {
        loadTriangleIcons();
    }

    /**
     * This stays -1 only until the constructor sets it, and -1 would also paint black.
     */
    private int color = -1;
        
    private static class DisclosureTriangleUI extends BasicToggleButtonUI {
        /**
         * One lazily created instance serves every triangle. This works because installUI and
         * paint receive the component as an argument.
         */
        private static DisclosureTriangleUI instance = null;
        
        /**
         * @see javax.swing.plaf.basic.BasicButtonUI#installUI(javax.swing.JComponent)
         */
        public void installUI(JComponent c) {
            super.installUI(c);
            c.setOpaque(false);
            
            // Setting minimum, maximum and preferred to the same size keeps layout managers from
            // stretching or shrinking the triangle.
            c.setMinimumSize(DEFAULT_SIZE);
            c.setMaximumSize(DEFAULT_SIZE);
            c.setPreferredSize(DEFAULT_SIZE);
            
            c.setBorder(null);
        }

        /**
         * @see javax.swing.plaf.basic.BasicButtonUI#paint(java.awt.Graphics, javax.swing.JComponent)
         */
        public void paint(Graphics g, JComponent c) {
            WmiDisclosureTriangle b = (WmiDisclosureTriangle)c;
            ToggleButtonModel model = (ToggleButtonModel)b.getModel();
            
            Icon icon = null;
            int x = 0;
            int y = 0;
            // Armed is checked first, so while the mouse is held down the armed icon shows whether
            // the triangle is open or closed. The offsets place each icon inside the 12 by 12 box:
            // armed at the origin, open at (0, 3) and closed at (3, 1).
            if (model.isArmed()) {
                icon = (b.color == WHITE) ? TRIANGLE_WHITE_ARMED : TRIANGLE_BLACK_ARMED;
            } else if (model.isSelected()) {
                icon = (b.color == WHITE) ? TRIANGLE_WHITE_OPEN : TRIANGLE_BLACK_OPEN;
                y = 3;
            } else {
                icon = (b.color == WHITE) ? TRIANGLE_WHITE_CLOSED : TRIANGLE_BLACK_CLOSED;
                x = 3;
                y = 1;
            }
            
            if (icon != null) {
                icon.paintIcon(c, g, x, y);
            }
        }
        
        public static DisclosureTriangleUI getInstance() {
            if (instance == null) {
                instance = new DisclosureTriangleUI();
            }
            
            return instance;
        }
    }

    /**
     * Create a Disclosure Triangle button in selected state <code>selected</code> (either <code>true</code>
     * or <code>false</code>) and in the specified <code>color</code> (either <code>WmiDisclosureTriangle.WHITE</code>
     * or <code>WmiDisclosureTriangle.BLACK</code>).
     * @param selected <code>true</code> to select the button, <code>false</code> to 
     * deselect the button.
     * @param color One of <code>WmiDisclosureTriangle.WHITE</code> or <code>WmiDisclosureTriangle.BLACK</code>, specifying
     * the color for the triangle.
     */
    public WmiDisclosureTriangle(boolean selected, int color) {
        // The color is stored before setUI, so the first paint already sees it. setUI replaces the
        // delegate installed by the JToggleButton constructor with the shared one.
        this.color = color;
        setSelected(selected);
        configureButton();
    }
    
    private void configureButton() {
        setUI(DisclosureTriangleUI.getInstance());
    }
    
    private static void loadTriangleIcons() {
        TRIANGLE_BLACK_CLOSED = WmiComponentUtil.getImageIcon(TRIANGLE_BLACK_CLOSED_ICON);
        TRIANGLE_BLACK_OPEN = WmiComponentUtil.getImageIcon(TRIANGLE_BLACK_OPEN_ICON);
        TRIANGLE_BLACK_ARMED = WmiComponentUtil.getImageIcon(TRIANGLE_BLACK_ARMED_ICON);

        TRIANGLE_WHITE_CLOSED = WmiComponentUtil.getImageIcon(TRIANGLE_WHITE_CLOSED_ICON);
        TRIANGLE_WHITE_OPEN = WmiComponentUtil.getImageIcon(TRIANGLE_WHITE_OPEN_ICON);
        TRIANGLE_WHITE_ARMED = WmiComponentUtil.getImageIcon(TRIANGLE_WHITE_ARMED_ICON);
    }
}
