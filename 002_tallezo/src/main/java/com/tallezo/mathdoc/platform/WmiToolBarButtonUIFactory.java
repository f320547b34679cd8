package com.tallezo.mathdoc.platform;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.util.RuntimePlatform;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * A utility class for creating a ButtonUI for buttons used in
 * ToolBars. Before creating the ButtonUI, this class will determine the
 * platform runtime environment.
 *
 */
public class WmiToolBarButtonUIFactory {

	/**
	 * Creates the appropriate toolbar button UI manager delegate to
	 * match requirements of the platform host runtime.
	 * @return The proper UI manager delegate instance for the current 
	 *   runtime platform.
	 */
	public static ButtonUI createUI(){
		// Mac OS gets its own toolbar button UI; all other
		// platforms share the rollover highlight UI
		if (RuntimePlatform.isMac()) { 
			return new MacToolBarButtonUI();
		}
		return new WindowsUnixToolBarButtonUI();
	}
	
	/**
	 * The <code>WindowsUnixToolBarButtonUI</code> is implemented for 
	 * use as a WmiToolBarButton UI manager delegate for all platforms 
	 * other than Mac OS.
	 */
	public static class WindowsUnixToolBarButtonUI extends WmiRolloverHighlightButtonUI {
	}

	/**
	 * The <code>MacToolBarButtonUI</code> is implemented specifically
	 * for use as a WmiToolBarButton UI manager delegate for Mac OS.
	 * In particular pressed buttons should look different.
	 */
	public static class MacToolBarButtonUI extends BasicButtonUI {
		
		/**
		 * Installs the <code>MacToolBarButtonUI</code> delegate UI.
		 * @param c The JComponent that is having this UI installed.
		 *   This should be a WmiToolBarButton.
		 */
		public void installUI(JComponent c){
			super.installUI(c);
			// Runs after super.installUI so the icon already set on the button is the one
			// darkened.
			installPressedIcon(c);
			c.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			Font font = c.getFont();
			c.setFont(font.deriveFont(10.0F));
		}

		
		// Creates a darkened image version of the original icon for use
		// as the pressed button icon indicator
		private void installPressedIcon(JComponent c) {
			final AbstractButton b = (AbstractButton) c;
			Icon icon = b.getIcon();
			// Only ImageIcon icons get a pressed icon; for any other icon paint falls back to the
			// normal icon while pressed.
			if (icon instanceof ImageIcon) {
				BufferedImage buffy = new BufferedImage(
						icon.getIconWidth(),
						icon.getIconHeight(),
						BufferedImage.TYPE_INT_ARGB
				);
				Graphics2D g2 = buffy.createGraphics();
				g2.drawImage(((ImageIcon) icon).getImage(), 0, 0, null);
				// SRC_ATOP at 0.5 alpha darkens only the icon's opaque pixels by half, so
				// transparent areas stay transparent.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f));
				g2.setColor(Color.BLACK);
				g2.fillRect(0, 0, buffy.getWidth(), buffy.getHeight());
				g2.dispose();
				b.setPressedIcon(new ImageIcon(buffy));
			}
		}
		

		/**
		 * Paints the <code>MacToolBarButtonUI</code> delegate UI.
		 * @param g The <code>Graphics</code> class to perform
		 *   the actual rendering with.
		 * @param c The JComponent that is having this UI installed.
		 *   This should be a WmiToolBarButton.
		 */		
		public void paint(Graphics g, JComponent c) {

			final AbstractButton b = (AbstractButton) c;			
			Icon icon = null;
			final ButtonModel model = b.getModel();			

			// if the button is selected, fill in the background
			// before painting proceeds.
			if (model.isSelected()) {
				// Filled before the icon and text so they are drawn on top of the grey selection
				// background.
				g.setColor(Color.LIGHT_GRAY);
				g.fillRect(0, 0, b.getWidth(), b.getHeight());
			}
	        
			// Fetches the correct button icon to display, depending
			// on current button state and button properties.
			if (model.isPressed()) {
				icon = b.getPressedIcon();
			} else if (!b.isEnabled()) {
				icon = b.getDisabledIcon();
			}
			// The pressed or disabled icon may be unset, so the normal icon is the fallback in
			// every state.
			if (icon == null) {
				icon = b.getIcon();
			}

			// Draw the icon at a 1,1 offset inside the button.
			if (icon != null) {
				icon.paintIcon(b, g, 1, 1);
			}

			// Text is drawn centered in the button, without any
			// underlined character.
			String text = b.getText();
			if (text != null) {
				Rectangle textRect = WmiComponentUtil.centerTextInButton(b);

				g.setColor(b.getForeground());
				final FontMetrics fm = g.getFontMetrics();
				// Adding the ascent turns the top of the text rectangle into a baseline, and
				// getTextShiftOffset adds the pressed-state shift that BasicButtonUI maintains.
				BasicGraphicsUtils.drawStringUnderlineCharAt(
					g,
					text,
					-1,
					textRect.x + getTextShiftOffset(),
					textRect.y + fm.getAscent() + getTextShiftOffset()
				);
			}
		}
	}

	
	private WmiToolBarButtonUIFactory() {
	}
}
