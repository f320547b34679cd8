/*
 * Turns mouse events on a drawing canvas into a drawing selection. A press either goes to the
 * manipulator of the current selection, picks the child view under the point, or starts a marquee.
 * Shared fields record which canvas holds the selection, whether a manipulation is under way and
 * where the marquee began. The release finishes whichever of the two was in progress and rebuilds
 * the highlighter and manipulator through setSelection. Shift edits the kept selection in place
 * instead of starting a new one.
 */
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DCompoundHighlighter;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The tool that selects drawing objects, by a click on them or by a marquee dragged over
 * them, and moves, scales and rotates the selection through a G2DManipulator.
 */
public class G2DSelectionTool extends G2DDrawingTool {

	private MouseListener mouseListener = new SelectionMouseListener();
	private MouseMotionListener motionListener = new SelectionMotionListener();

	/**
	 * Built by setSelection for the current selection. It is null when nothing is selected or when
	 * building it failed with a read-access error.
	 */
	private G2DManipulator manipulator = null;
	/**
	 * Canvas the selection or marquee belongs to; a press on any other canvas never reaches the
	 * manipulator.
	 */
	private G2DCanvasView canvas = null;
	/**
	 * True from a press the manipulator took until the release, so drags feed the manipulator
	 * rather than the marquee.
	 */
	private boolean manipulating = false;
	/**
	 * Press point of a marquee drag. It is non-null only between that press and its release or a
	 * loss of focus.
	 */
	private Point2D marqueeStart = null;

	public G2DSelectionTool(G2DDrawingContext context) {
		super(context);
	}

	/**
	 * True for the mouse events that add views to or remove them from the selection.
	 */
	public static boolean isAddOrSubtractEvent(MouseEvent e) {
		return e.isShiftDown();
	}

	public Cursor createCursor() throws WmiNoReadAccessException {
		return Cursor.getDefaultCursor();
	}

	public MouseListener getMouseListener() {
		return this.mouseListener;
	}

	public MouseMotionListener getMouseMotionListener() {
		return this.motionListener;
	}

	/**
	 * Makes the selection the document's selection, with a highlighter and a manipulator
	 * for it. A null or empty selection only drops the manipulator.
	 */
	public void setSelection(G2DCanvasView canvasView, G2DSelection selection) {
		// The old manipulator goes first, so the early return leaves none, while canvas still
		// records the given view, even null.
		this.manipulator = null;
		this.canvas = canvasView;
		if (canvasView == null || selection == null || selection.getViewCount() == 0) {
			return;
		}
		G2DViewHighlighter highlighter;
		// One view is highlighted by the object factory registered for its model's tag; several
		// views share one compound highlighter.
		if (selection.getViewCount() == 1) {
			G2DMutableView view = (G2DMutableView) selection.getViewIterator().next();
			highlighter = getToolContext().getManipulator(view.getModel().getTag()).createHighlighter(view, canvasView);
		} else {
			highlighter = new G2DCompoundHighlighter(selection, canvasView, canvasView, getDrawingContext());
		}
		selection.setHighlightPainter(highlighter);
		WmiMathDocumentView docView = canvasView.getDocumentView();
		if (docView.getSelection() != selection) {
			docView.setSelection(selection);
		}
		try {
			// If this fails, the error is logged and manipulator stays null, so later presses fall
			// through to hit testing.
			this.manipulator = new G2DManipulator(highlighter, this);
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		}
		docView.repaint();
	}

	private G2DSelection getCurrentSelection(WmiMathDocumentView docView, boolean keep) {
		WmiSelection current = docView.getSelection();
		// a kept selection is the current one itself: replacing it by a copy would clear its shapes
		if (keep && current instanceof G2DSelection) {
			return (G2DSelection) current;
		}
		return new G2DSelection(docView);
	}

	private Rectangle2D getMarquee(MouseEvent e) {
		// Grows a zero-size rectangle at the press point to include the current point, so a drag
		// up and left still has positive size. Start (50,40) with point (10,20) gives x 10, y 20,
		// width 40, height 20.
		Rectangle2D marquee = new Rectangle2D.Double(this.marqueeStart.getX(), this.marqueeStart.getY(), 0, 0);
		marquee.add(e.getPoint());
		return marquee;
	}

	public void notifyToolLostFocus() {
		this.marqueeStart = null;
		this.manipulating = false;
	}

	protected class SelectionMouseListener extends DrawingToolMouseListener {

		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			WmiPositionedView view = getCanvasView(e);
			if (!(view instanceof G2DCanvasView)) {
				return;
			}
			G2DCanvasView canvasView = (G2DCanvasView) view;
			boolean addOrSubtract = isAddOrSubtractEvent(e);

			// a press on the current selection starts moving or resizing it
			if (manipulator != null && canvasView == canvas && !addOrSubtract) {
				manipulator.mousePressed(e);
				if (e.isConsumed()) {
					manipulating = true;
					captureMouse(canvasView);
					return;
				}
			}

			WmiMathDocumentView docView = canvasView.getDocumentView();
			G2DView hit = canvasView.getChildViewExcluding(e.getPoint(), null);
			// With shift, the document's current selection is edited in place; without it, a fresh
			// selection replaces it.
			G2DSelection selection = getCurrentSelection(docView, addOrSubtract);
			if (hit != null) {
				// Shift on an already contained view removes it; every other hit adds the view.
				if (addOrSubtract && selection.contains(hit) > 0) {
					selection.remove(hit);
				} else {
					selection.add(hit);
				}
				if (selection.getViewCount() > 0) {
					setSelection(canvasView, selection);
				} else {
					// the last shape shift-clicked off: its highlight and handles go from the screen
					setSelection(null, null);
					docView.setSelection(null);
					docView.repaint();
				}
				// After a plain click the manipulator gets the same press, so a drag starting on a
				// view moves it at once.
				if (manipulator != null && !addOrSubtract) {
					manipulator.mousePressed(e);
					manipulating = true;
					captureMouse(canvasView);
				}
			} else {
				// A plain press on empty space clears the selection before the marquee starts;
				// shift keeps it, so the marquee adds to it.
				if (!addOrSubtract) {
					setSelection(null, null);
					docView.setSelection(null);
				}
				canvas = canvasView;
				marqueeStart = e.getPoint();
				getDrawingContext().dispatchSelectionStarted(canvasView, marqueeStart);
				if (!addOrSubtract) {
					// left to the document, which puts the caret into the canvas
					return;
				}
			}
			e.consume();
		}

		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			// The flag and capture are cleared first. The selection is then re-applied so the
			// highlighter and manipulator match the changed views.
			if (manipulating) {
				manipulating = false;
				releaseMouse(canvas);
				manipulator.mouseReleased(e);
				WmiSelection selection = canvas.getDocumentView().getSelection();
				if (selection instanceof G2DSelection) {
					setSelection(canvas, (G2DSelection) selection);
				}
			} else if (marqueeStart != null) {
				G2DCanvasView canvasView = canvas;
				Rectangle2D marquee = getMarquee(e);
				marqueeStart = null;
				WmiMathDocumentView docView = canvasView.getDocumentView();
				boolean addOrSubtract = isAddOrSubtractEvent(e);
				G2DSelection selection = getCurrentSelection(docView, addOrSubtract);
				// Each child view that intersects the marquee joins the selection, with shift
				// alongside the kept views.
				canvasView.getIntersectingChildViews(marquee, selection, WmiPositionedView.SELECTION_ADD);
				getDrawingContext().dispatchSelectionFinished(canvasView, e.getPoint());
				// A marquee that catches nothing sets no selection; a plain press had already
				// cleared it.
				if (selection.getViewCount() > 0) {
					setSelection(canvasView, selection);
				}
			}
			e.consume();
		}
	}

	protected class SelectionMotionListener extends DrawingToolMotionListener {

		public void mouseDragged(MouseEvent e) {
			super.mouseDragged(e);
			if (manipulating) {
				manipulator.mouseDragged(e);
			} else if (marqueeStart != null) {
				getDrawingContext().dispatchSelectionShapeChanged(canvas, getMarquee(e));
			}
			e.consume();
		}

		public void mouseMoved(MouseEvent e) {
			super.mouseMoved(e);
			// Moves reach the manipulator whenever a selection has one, with no button pressed.
			if (manipulator != null) {
				manipulator.mouseMoved(e);
			}
		}
	}
}
