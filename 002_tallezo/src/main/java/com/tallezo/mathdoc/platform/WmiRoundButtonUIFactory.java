/*
 * Supplies a Swing button delegate that draws the button as a gradient-filled circle, with an
 * optional icon inside it and the text centred underneath. Both getPreferredSize and paint take
 * their layout from calculateSizes, so the painting matches the size fixed at install time.
 * installUI pins all of the component's size values to that preferred size and turns on rollover,
 * which paint uses to lighten the circle.
 */
package com.tallezo.mathdoc.platform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A round-button UI factory.
 *
 */
public class WmiRoundButtonUIFactory {

    /**
     * Creates a UI instance
     *
     * @return the new UI delegate
     */
    public static ButtonUI createUI() {
	return new RoundButtonUI();
    }


    // Round Button UI Renderer
    private static class RoundButtonUI extends BasicButtonUI {

	public RoundButtonUI() {
	}


	public void installUI(JComponent c) {
	    super.installUI(c);


	    // The size comes from the text, font and icon present at install time, and the four
	    // setters pin it there.
	    final Dimension d = getPreferredSize(c);
	    c.setSize(d);
	    c.setMaximumSize(d);
	    c.setMinimumSize(d);
	    c.setPreferredSize(d);

	    c.setOpaque(false);
	    ((AbstractButton) c).setRolloverEnabled(true);
	}


	public void paint(Graphics g, JComponent c) {
	    final AbstractButton b = (AbstractButton) c;

	    final int gap = getDefaultTextIconGap(b);

	    final SizeCalculation size = calculateSizes(c);

	    Color color = c.getBackground();

	    final ButtonModel model = b.getModel();
	    // Pressed takes precedence over rollover, and rollover over disabled; an enabled idle
	    // button keeps its background colour.
	    if (model.isPressed()) {
		color = color.darker();
	    } else if (model.isRollover()) {
		color = color.brighter();
	    } else if (!model.isEnabled()) {
		color = Color.LIGHT_GRAY;
	    }

	    final Graphics2D g2 = (Graphics2D) g;

	    // The gradient runs vertically from white just above the top edge to the state colour at
	    // the circle's bottom.
	    g2.setPaint(new GradientPaint(0, -5, Color.WHITE, 0, size.circleSize, color));
	    g2.setRenderingHint(
		RenderingHints.KEY_ANTIALIASING,
		RenderingHints.VALUE_ANTIALIAS_ON
	    );
	    g2.fillOval(size.circleXOffset, 0, size.circleSize, size.circleSize);

	    g2.setStroke(new BasicStroke(2));
	    g2.setPaint(new GradientPaint(0, 0, Color.DARK_GRAY, size.circleSize, size.circleSize, Color.WHITE));
	    g2.drawOval(size.circleXOffset, 0, size.circleSize, size.circleSize);

	    final Icon icon = b.getIcon();
	    if (icon != null) {
		icon.paintIcon(c, g2, size.circleXOffset + gap, gap);
	    }

	    g2.setColor(Color.BLACK);
	    // The baseline sits one labelHeight plus the gap below the circle, matching the height
	    // that getPreferredSize reserves.
	    g2.drawString(b.getText(), size.labelXOffset, size.circleSize + size.labelHeight + gap);
	}


	public Dimension getPreferredSize(JComponent c) {
	    final SizeCalculation size = calculateSizes(c);
	    return new Dimension(
		Math.max(size.circleSize, size.labelWidth),
		size.circleSize + size.labelHeight + getDefaultTextIconGap((AbstractButton) c)
	    );
	}


	private SizeCalculation calculateSizes(JComponent c) {
	    final SizeCalculation size = new SizeCalculation();
	    final String s = ((AbstractButton) c).getText();
	    final FontMetrics fm = c.getFontMetrics(c.getFont());

	    size.labelWidth = fm.stringWidth(s);
	    size.labelHeight = fm.getHeight() + fm.getDescent();

	    int circleSize = 32;
	    final Icon icon = ((AbstractButton) c).getIcon();
	    if (icon != null) {
		// A 24x16 icon with a 4-pixel gap gives a 28-pixel circle; without an icon the circle
		// stays at 32.
		circleSize = Math.max(icon.getIconWidth(), icon.getIconHeight())
		    + getDefaultTextIconGap((AbstractButton) c);
	    }
	    size.circleSize = circleSize;
	    // Only the narrower element gets an offset: a label of 50 with a circle of 32 gives
	    // circleXOffset 9 and labelXOffset 0.
	    size.circleXOffset = Math.max(0, (size.labelWidth - size.circleSize) / 2);
	    size.labelXOffset = Math.max(0, (size.circleSize - size.labelWidth) / 2);

	    return size;
	}


	private static class SizeCalculation {

	    public int labelWidth;
	    public int labelHeight;
	    public int circleSize;
	    public int circleXOffset;
	    public int labelXOffset;
	}
    }


    private WmiRoundButtonUIFactory() {
    }
}
