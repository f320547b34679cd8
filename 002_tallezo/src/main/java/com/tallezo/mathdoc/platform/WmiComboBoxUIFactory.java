/*
 * Draws a Swing combo box as a rounded pill with a vertical gradient fill and an outline, in a
 * light or a dark scheme. createUI builds the four shared gradient paints once and returns a new
 * OvalComboBoxUI. That UI paints the pill itself, then lets the basic UI draw the current value
 * through a pane that makes the value's renderer transparent, so the gradient shows behind the
 * text. The arrow button draws only its triangle, and the list renderer is opaque only for the
 * selected row.
 */
package com.tallezo.mathdoc.platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.CellRendererPane;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.basic.BasicComboBoxUI;

public final class WmiComboBoxUIFactory {

    /**
     * Any value other than LIGHT_COLOR selects the dark paints and the dark outline in
     * OvalComboBoxUI.paint.
     */
    public static final int LIGHT_COLOR = 1;
    public static final int DARK_COLOR = 2;

    /**
     * These stay null until the first createUI call. Each gradient runs from y 0 to y 20, which
     * matches the 20-pixel display height fixed in getDisplaySize.
     */
    public static Paint LIGHT_BACKGROUND_PAINT = null;
    public static Paint LIGHT_SELECTED_BACKGROUND_PAINT = null;

    public static Paint DARK_BACKGROUND_PAINT = null;
    public static Paint DARK_SELECTED_BACKGROUND_PAINT = null;

    private static void createPaints() {
        LIGHT_SELECTED_BACKGROUND_PAINT = new GradientPaint(new Point(0, 0), Color.GRAY, new Point(0, 20), Color.LIGHT_GRAY);
        LIGHT_BACKGROUND_PAINT = new GradientPaint(new Point(0, 0), Color.LIGHT_GRAY.brighter(), new Point(0, 20), Color.LIGHT_GRAY);

        DARK_SELECTED_BACKGROUND_PAINT = new GradientPaint(new Point(0, 0), Color.GRAY, new Point(0, 20), Color.WHITE);
        DARK_BACKGROUND_PAINT = new GradientPaint(new Point(0, 0), Color.LIGHT_GRAY, new Point(0, 20), Color.GRAY);
    }

	public static ComboBoxUI createUI(int color) {
        // Only one paint is tested because createPaints assigns all four together.
        if (LIGHT_BACKGROUND_PAINT == null) {
            createPaints();
        }
        return new OvalComboBoxUI(color);
	}

    private static class OvalComboBoxUI extends BasicComboBoxUI {

        private int color;

        public OvalComboBoxUI(int color) {
            this.color = color;
        }

        public void installUI(JComponent c) {
            // This is set before super.installUI because the basic UI adds currentValuePane to the
            // combo box while it installs its components, so the transparent pane is the one that
            // paints the value.
            currentValuePane = new TransparentCellRendererPane();
            super.installUI(c);
            // With no opacity and no border, only the pill drawn in paint shows around the
            // content. The renderer set next replaces the one the basic UI installed.
            c.setOpaque(false);
            c.setBorder(null);
            ((JComboBox)c).setRenderer(new ListItemRenderer());
        }

        protected JButton createArrowButton() {
            return new TransparentArrowButton();
        }

        protected Insets getInsets() {
            Insets i = super.getInsets();
            // The eight extra pixels on the left keep the current value clear of the rounded left
            // end.
            i.left += 8;
            return i;
        }

        public void paint( Graphics g, JComponent c ) {
            Rectangle bounds = c.getBounds();
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // While the list is open, the selected gradient is used. setPopupVisible repaints so
            // the switch shows at once.
            if (isPopupVisible(comboBox)) {
                g2.setPaint(color == LIGHT_COLOR ? LIGHT_SELECTED_BACKGROUND_PAINT : DARK_SELECTED_BACKGROUND_PAINT);
            } else {
                g2.setPaint(color == LIGHT_COLOR ? LIGHT_BACKGROUND_PAINT : DARK_BACKGROUND_PAINT);
            }
            // Using the height as both arc sizes makes each end a half circle. Width and height
            // are one less so the outline stays inside the component; only the size of bounds is
            // used, so the shape starts at the origin.
            g2.fillRoundRect(0, 0, bounds.width-1, bounds.height-1, bounds.height, bounds.height);
            super.paint(g2, c);
            g2.setColor(color == LIGHT_COLOR ? Color.GRAY : Color.DARK_GRAY);
            g2.drawRoundRect(0, 0, bounds.width-1, bounds.height-1, bounds.height, bounds.height);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }

        public void paintCurrentValue( Graphics g, Rectangle bounds, boolean hasFocus ) {
            super.paintCurrentValue(g, bounds, hasFocus);
        }

        /**
        * The oval background is painted in paint(), so nothing is painted here.
        */
        public void paintCurrentValueBackground( Graphics g, Rectangle bounds, boolean hasFocus ) {
        }

        protected Dimension getDisplaySize() {
            Dimension d = super.getDisplaySize();
            // Width is capped at 100 and height fixed at 20; for example, a display size of 140 by
            // 18 becomes 100 by 20.
            d.width = Math.min(d.width, 100);
            d.height = 20;
            return d;
        }

        public void setPopupVisible( JComboBox c, boolean v ) {
            super.setPopupVisible(c, v);
            c.repaint();
        }
    }

    protected static class ListItemRenderer extends BasicComboBoxRenderer implements ListCellRenderer<Object> {

        public ListItemRenderer() {
        }

        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean hasFocus ) {
            // do default rendering
            BasicComboBoxRenderer c = (BasicComboBoxRenderer)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
            // Only the selected row paints its background, and the other rows show what lies
            // behind them.
            c.setOpaque(isSelected);
            return c;
        }
    }

    private static class TransparentCellRendererPane extends CellRendererPane {

        public void paintComponent( Graphics g, Component c, Container p, int x, int y, int w, int h, boolean shouldValidate ) {
            Color foreground = Color.BLACK;
            if (p instanceof JComboBox) {
                OvalComboBoxUI ui = (OvalComboBoxUI) ((JComboBox)p).getUI();
                if (ui.color == WmiComboBoxUIFactory.DARK_COLOR) {
                    foreground = Color.BLACK;
                }
            }
            c.setForeground(foreground);
            // A non-opaque renderer component does not cover the gradient behind the current
            // value.
            if (c instanceof JComponent) {
                ((JComponent)c).setOpaque(false);
            }
            super.paintComponent(g, c, p, x, y, w, h, shouldValidate);
        }
    }

    private static class TransparentArrowButton extends BasicArrowButton {

        public TransparentArrowButton() {
            super(BasicArrowButton.SOUTH, null, Color.GRAY, Color.DARK_GRAY, null);
            setOpaque(false);
        }

        /**
        * Intentionally disables painting the background.
        */
        public void paint(Graphics g) {
           int w = getSize().width;
           int h = getSize().height;

           boolean isPressed = getModel().isPressed();

           boolean isEnabled = isPressed || isEnabled();

           // The triangle is a third of the smaller side less 4, with a minimum of 2, and it is
           // centered. A 20 by 20 button gives size 5, drawn at 7,7.
           int size = Math.min((h - 4) / 3, (w - 4) / 3);
           size = Math.max(size, 2);
           paintTriangle(g, (w - size) / 2, (h - size) / 2,
                         size, direction, isEnabled);
        }
     }

    private WmiComboBoxUIFactory() {
    }
}
