package com.tallezo.applets;

import com.tallezo.mathdoc.components.WmiMathMLEditorButtonMenu;
import com.tallezo.util.RuntimePlatform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class GlassPaneListener extends MouseInputAdapter {
	WmiMathMLEditorButtonMenu owner;
	Toolkit toolkit;
	JPanel glassPane;
	Container contentPane;
	String prefix;
	
	public GlassPaneListener(WmiMathMLEditorButtonMenu owner, JPanel glassPane, Container contentPane, String prefix) {
		this.owner = owner;
		this.toolkit = Toolkit.getDefaultToolkit();
		this.glassPane = glassPane;
		this.contentPane = contentPane;
		this.prefix = prefix;
	}

	public void mouseMoved(MouseEvent e) {

		Point screenLocation = e.getPoint();
		// The point is a copy in glass-pane coordinates. This converts it to screen coordinates in
		// place.
		SwingUtilities.convertPointToScreen(screenLocation, glassPane);

		if (!owner.isActivePaletteWindowJustShown() && (owner.getActiveMenuItem() != null || owner.getActiveButton() != null)) {
			// A true result means menus were already hidden, so the button check is skipped.
			if (!hideOnExit(e)) {
				boolean pointInSubmenu = isPointInSubmenu(e);
				boolean pointInPalette = isPointInPalette(e);
				if (!pointInPalette) {
					if (!pointInSubmenu && (owner.getActiveMenuItem() != null || owner.getActiveButton() != null)) {
						if (owner.getActiveButton() != null) {
							// This reuses the same point, now converting from screen to button
							// coordinates.
							SwingUtilities.convertPointFromScreen(screenLocation, owner.getActiveButton());
							if (!owner.getActiveButton().contains(screenLocation)) {
								owner.hideSubmenu();
							}
						}
					}
				}
			}
		}
		// The flag is cleared only after the checks above, so the first move after a palette is
		// shown never hides anything.
		owner.setActivePaletteWindowJustShown(false);
		// Every event is forwarded, even after hiding, so the glass pane never swallows input
		// meant for the content.
		redispatchMouseEvent(e, false);
	}

	
		
	private boolean isPointInParentWindow(WmiMathMLEditorButtonMenu parent, MouseEvent e) {
		if (parent != null && parent.buttonSubmenuWindow != null) {
			// Note: This method of comparison doesn't work properly if
            // a heavy weight component is obscuring the window.  We can
            // live with that.            
            java.awt.Point pp = e.getLocationOnScreen();
            
            SwingUtilities.convertPointFromScreen(pp, parent.buttonSubmenuWindow);            
            return parent.buttonSubmenuWindow.contains(pp);
		}
		return false;
	}
	
	
	private boolean isPointInSubmenu(MouseEvent e) {
		if (owner.getActiveMenu() != null && owner.getActiveMenu().buttonSubmenuWindow != null) {
			// Note: This method of comparison doesn't work properly if
            // a heavy weight component is obscuring the window.  We can
            // live with that.            
            java.awt.Point pp = e.getLocationOnScreen();
            
            SwingUtilities.convertPointFromScreen(pp, owner.getActiveMenu().buttonSubmenuWindow);            
            return owner.getActiveMenu().buttonSubmenuWindow.contains(pp);
		}
		return false;
	}
	
	private boolean isPointInPalette(MouseEvent e) {
		if (owner.getActivePaletteWindow() != null) {
			// Note: This method of comparison doesn't work properly if
            // a heavy weight component is obscuring the window.  We can
            // live with that.            
            java.awt.Point pp = e.getLocationOnScreen();
            
            SwingUtilities.convertPointFromScreen(pp, owner.getActivePaletteWindow());            
            return owner.getActivePaletteWindow().contains(pp);
		}
		return false;
	}
	
	public void mouseDragged(MouseEvent e) {
		redispatchMouseEvent(e, false);
	}

	public void mouseClicked(MouseEvent e) {
		redispatchMouseEvent(e, false);
	}

	public void mouseEntered(MouseEvent e) {
		redispatchMouseEvent(e, false);
	}

	public void mouseExited(MouseEvent e) {
		// Hide palette when the mouse drifts off of the glass pane and we're not in the
		// parent window; only done on Oracle Java.
		if (RuntimePlatform.isOracleJava()) {
			hideOnExit(e);
		}
		redispatchMouseEvent(e, false);
	}
	
	private boolean hideOnExit(MouseEvent e) {
		if (owner.isActivePaletteWindowJustShown()) {
			return false;
		}
		boolean pointInSubmenu = isPointInSubmenu(e);
		boolean pointInPalette = isPointInPalette(e);
		if (!pointInPalette && !pointInSubmenu) {
			
			WmiMathMLEditorButtonMenu parent = owner;
			
			// Still inside the glass pane, allowing a 3 pixel margin at the edges
			Point p = e.getPoint();
			int gpw = glassPane.getWidth();
			int gph = glassPane.getHeight();
			// Points inside the pane count as still inside when they are at least 3 pixels from
			// every edge; with a 400-pixel-wide pane, x from 3 to 397 returns false here.
			if (p.x >= 3 && p.y >= 3 && p.x <= gpw - 3 && p.y <= gph - 3) {
				return false;
			}
			
			// Hide menus up the parent chain until one whose window contains the point
			while (parent != null && !isPointInParentWindow(parent, e)) {
				parent.hidePaletteWindow();
				parent.hide();
				parent = parent.getParentMenu();
			}
			
			return true;
		}
		return false;
	}

	public void mousePressed(MouseEvent e) {
		redispatchMouseEvent(e, false);
	}

	public void mouseReleased(MouseEvent e) {
		// Only a release repaints the glass pane.
		redispatchMouseEvent(e, true);
	}
	
	private void redispatchMouseEvent(MouseEvent e, boolean repaint) {
		if (this.glassPane instanceof MyGlassPane) {
			// While the warning panel shows, nothing is forwarded or repainted.
			if (((MyGlassPane)this.glassPane).getWarningPanel().isVisible()) {
				return;
			}
		}
		Point glassPanePoint = e.getPoint();
		Point containerPoint = SwingUtilities.convertPoint(this.glassPane, glassPanePoint, this.contentPane);
		Component component = SwingUtilities.getDeepestComponentAt(this.contentPane, containerPoint.x, containerPoint.y);
		if (component != null) {
			// The event is rebuilt with the deepest component as source and its own coordinates,
			// since dispatchEvent does not translate them.
			Point componentPoint = SwingUtilities.convertPoint(this.glassPane, glassPanePoint, component);
			component.dispatchEvent(new MouseEvent(component, e.getID(), e.getWhen(), e.getModifiers(),
								componentPoint.x, componentPoint.y, e.getClickCount(), e.isPopupTrigger()));
		}
		if (repaint) {
			this.glassPane.repaint();
		}
	}
}
