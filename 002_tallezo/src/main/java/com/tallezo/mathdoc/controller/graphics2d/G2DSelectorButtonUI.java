package com.tallezo.mathdoc.controller.graphics2d;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * UI of the drawing toolbar's selector buttons: a swatch showing the current choice and an
 * arrow telling that a press opens a list of choices. Subclasses draw the swatch and arrow.
 */
public abstract class G2DSelectorButtonUI extends BasicButtonUI {

	private static final Color OUTLINE_COLOR = Color.GRAY;

	/**
	 * Draws the swatch showing the current choice.
	 */
	protected abstract void drawSwatch(Graphics g, Component c);

	/**
	 * Draws the arrow that tells the button opens a list.
	 */
	protected abstract void drawArrow(Graphics g, Component c);

	/**
	 * Brings the style of the button up to date before it is painted.
	 */
	protected abstract void updateStyle();

	public void paint(Graphics g, JComponent c) {
		updateStyle();
		ButtonModel model = ((AbstractButton) c).getModel();
		Rectangle bounds = c.getBounds();
		// the outline shows while the mouse is over the button or it is pressed
		if (model.isRollover() || model.isPressed()) {
			g.setColor(OUTLINE_COLOR);
			g.drawRoundRect(0, 0, bounds.width - 1, bounds.height - 1, 4, 4);
		}
		drawSwatch(g, c);
		drawArrow(g, c);
	}
}
