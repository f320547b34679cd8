package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.controller.WmiController;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

/**
 * Base class of the tools installed on a drawing canvas. The G2DDrawingController routes
 * the mouse and key events of the canvas to the current tool of the G2DToolContext.
 */
public abstract class G2DDrawingTool implements WmiController {

	private static final String RESOURCES = "com.tallezo.mathdoc.controller.graphics2d.resources.G2D";

	private G2DDrawingContext context;

	private MouseEvent lastMouseEvent = null;

	protected G2DDrawingTool(G2DDrawingContext context) {
		this.context = context;
	}

	/**
	 * Creates the cursor shown while this tool is current.
	 */
	public abstract Cursor createCursor() throws WmiNoReadAccessException;

	public KeyListener getKeyListener() {
		return null;
	}

	public MouseListener getMouseListener() {
		return null;
	}

	public MouseMotionListener getMouseMotionListener() {
		return null;
	}

	public MouseWheelListener getMouseWheelListener() {
		return null;
	}

	/**
	 * Called when another tool becomes current or the drawing loses focus, so that an
	 * edit in progress can be finished.
	 */
	public void notifyToolLostFocus() throws WmiNoWriteAccessException {
	}

	public G2DDrawingContext getDrawingContext() {
		return this.context;
	}

	public G2DToolContext getToolContext() {
		return this.context.getToolContext();
	}

	/**
	 * The last mouse event seen by this tool's listeners.
	 */
	protected MouseEvent getLastMouseEvent() {
		return this.lastMouseEvent;
	}

	/**
	 * Returns the canvas holding the source view of the event (or the nearest positioned view).
	 */
	protected WmiPositionedView getCanvasView(MouseEvent e) {
		return this.context.getCanvasView((WmiView) e.getSource());
	}

	/**
	 * Keeps the mouse events with this tool until releaseMouse is called: the canvas becomes the
	 * document's drag view, so a drag that leaves the canvas and its release still reach the tool.
	 */
	protected void captureMouse(WmiPositionedView view) {
		getToolContext().setToolCapturedMouse(true);
		view.getDocumentView().getMouseListener().setMouseDragView(view);
	}

	protected void releaseMouse(WmiPositionedView view) {
		getToolContext().setToolCapturedMouse(false);
	}

	/**
	 * The attributes a newly drawn object starts with: a black outline one pixel wide.
	 */
	protected WmiAttributeSet getAttributes() {
		G2DDefaultAttributeSet attributes = new G2DDefaultAttributeSet();
		attributes.setColor(0);
		return attributes;
	}

	/**
	 * Shows the cursor on the view that received the last mouse event.
	 */
	public void setCursor(Cursor cursor) {
		Object source = this.lastMouseEvent != null ? this.lastMouseEvent.getSource() : null;
		if (source instanceof WmiView) {
			((WmiView) source).setCursor(cursor);
		} else if (source instanceof Component) {
			((Component) source).setCursor(cursor);
		}
	}

	public boolean snapsToGrid() {
		return this.context.snapsToGrid();
	}

	/**
	 * Rounds the value to the nearest grid line.
	 */
	public float snapTo(float value) {
		int grid = this.context.getGridSize();
		return grid > 0 ? Math.round(value / grid) * (float) grid : value;
	}

	/**
	 * Moves the event onto the nearest grid point when the drawing snaps to the grid.
	 */
	protected void snapToIfNecessary(MouseEvent e) {
		if (snapsToGrid()) {
			int x = Math.round(snapTo(e.getX()));
			int y = Math.round(snapTo(e.getY()));
			e.translatePoint(x - e.getX(), y - e.getY());
		}
	}

	public String mapResource(String key) {
		return WmiResourcePackage.getResourcePackage(RESOURCES).getStringForKey(key);
	}

	/**
	 * Constrains the location to the horizontal or the vertical through (x, y), whichever is
	 * nearer, and stores it in result (a new point if result is null).
	 */
	public static Point2D getConstrainedLocation(Point2D location, Point2D result, float x, float y) {
		double dx = location.getX() - x;
		double dy = location.getY() - y;
		if (result == null) {
			result = new Point2D.Float();
		}
		if (Math.abs(dx) > Math.abs(dy)) {
			result.setLocation(location.getX(), y);
		} else {
			result.setLocation(x, location.getY());
		}
		return result;
	}

	/**
	 * Mouse listener of a tool; remembers each event as the tool's last mouse event. A click on
	 * the canvas is its tool's: the document selects no word or paragraph there. A press
	 * captures the mouse for the tool and a release frees it (the line tool, which takes no
	 * release, keeps it until its line is finished).
	 */
	protected class DrawingToolMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			G2DDrawingTool.this.lastMouseEvent = e;
			e.consume();
		}

		public void mousePressed(MouseEvent e) {
			G2DDrawingTool.this.lastMouseEvent = e;
			captureMouse(getCanvasView(e));
		}

		public void mouseReleased(MouseEvent e) {
			G2DDrawingTool.this.lastMouseEvent = e;
			releaseMouse(getCanvasView(e));
		}

		public void mouseEntered(MouseEvent e) {
			G2DDrawingTool.this.lastMouseEvent = e;
		}

		public void mouseExited(MouseEvent e) {
			G2DDrawingTool.this.lastMouseEvent = e;
		}
	}

	/**
	 * Motion listener of a tool; remembers each event as the tool's last mouse event.
	 */
	protected class DrawingToolMotionListener extends MouseMotionAdapter {
		public void mouseDragged(MouseEvent e) {
			G2DDrawingTool.this.lastMouseEvent = e;
		}

		public void mouseMoved(MouseEvent e) {
			G2DDrawingTool.this.lastMouseEvent = e;
		}
	}
}
