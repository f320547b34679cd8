package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

/**
 * Creates a graphics drawing object and tracks the users actions with the mouse.
 * <p>
 * Once the mouse is released, it's passed to the tool context so that tools that can
 * edit the initial nature of the object can do so.
 * 
 */
public class G2DObjectCreationTool extends G2DDrawingTool {
	private MouseListener mouseListener = new ObjectCreationMouseListener();
	private MouseMotionListener motionListener = new ObjectCreationMotionListener();
	private G2DObjectFactory factory;
	private G2DModel insertModel; // the model to be inserted
	private G2DView insertView; // the view to receive the model
	private Point2D mouseDownLocation; // location where mouse is depressed
	private G2DManipulator manipulator; // the manipulator created for this sequence
	
	
	/**
	 * The factory decides the model, the highlighter and the undo text for every
	 * press-drag-release sequence this tool runs.
	 */
	public G2DObjectCreationTool(G2DDrawingContext context, G2DObjectFactory factory) {
		super(context);
		
		this.factory = factory;
	}
	
	
	public Cursor createCursor() throws WmiNoReadAccessException {
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}
	
	
	public MouseListener getMouseListener() {
		return this.mouseListener;
	}
	
	
	public MouseMotionListener getMouseMotionListener() {
		return this.motionListener;
	}
	
	
	public void notifyToolLostFocus() throws WmiNoWriteAccessException {
		// if we are drawing, commit our edits
		if (this.insertView != null) {
			// insertView is set only between press and release, so replaying the last event as a
			// release commits the half-drawn object and clears the tool state before another tool
			// takes over.
			this.getMouseListener().mouseReleased(this.getLastMouseEvent());
		}
	}
	
	
	/**
	 * Get the view that is being manipulated by this tool.  Only valid between
	 * the time when the mouse is depressed and released
	 * 
	 * @return the view being manipulated
	 */
	protected G2DView getInsertView() {
		return this.insertView;
	}
	
	
	/**
	 * Get the default width of the view in screen pixels if no mouse drag takes place
	 * 
	 * @return the default width of the view
	 */
	protected int getDefaultWidth() {
		// Matches the default threshold of 5, so a click with no drag gives an object 5 pixels
		// wide.
		return 5;
	}
	
	
	/**
	 * Get the default height of the view in screen pixels if no mouse drag takes place
	 * 
	 * @return the default height of the view
	 */
	protected int getDefaultHeight() {
		return 5;
	}
	
	
	/**
	 * Adjust the bounds using the default thresholds
	 * 
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	protected void adjustBounds() throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Thresholds equal the default size, so any width or height under 5 pixels in magnitude
		// becomes 5.
		this.adjustBounds(5, 5);
	}

	
	/**
	 * Adjust the bounds by checking the width and/or height.  The model's values are adjusted
	 * as needed, but not explicitly committed. 
	 * 
	 * @param widthThreshold for ensuring width has some value
	 * @param heightThreshold for ensuring height has some value
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	protected void adjustBounds(int widthThreshold, int heightThreshold) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Does nothing outside a press-release sequence or when the view has no data model.
		G2DView view = this.getInsertView();
		G2DDataModel model = null;
		
		if (view != null) {
			model = (G2DDataModel)view.getModel();
		}
		
		if (model == null) {
			return;
		}
		
		// for rectangles, ellipses and such, get the right/bottom corner and 
		// use the default size when it is less than the threshold values
		
		GfxMutableArray data = model.getDataArrayForWrite();
		// Point 1 holds the right/bottom corner, read here as width and height. A width of -3 is
		// replaced by 5, which drops its sign; a width of -7 is kept.
		float width = data.getXValueF(1);
		float height = data.getYValueF(1);
		boolean changed = false;
		
		if (Math.abs(width) < widthThreshold) {
			width = this.getDefaultWidth();
			changed = true;
		}
		
		if (Math.abs(height) < heightThreshold) {
			height = this.getDefaultHeight();
			changed = true;
		}
		
		// Data is written back only when a value was replaced. Nothing is committed here; the
		// caller's doc.update applies it.
		if (changed) {
			data.setValue2F(1, width, height);
			model.setDataArray(data);
		}
	}

	
	
	/**
	 * Implements the MouseListener that only responds to the mouse events of interest to
	 * the object creation tool.  All other actions are ignored
	 */
	protected class ObjectCreationMouseListener extends DrawingToolMouseListener {
		/**
		 * Order matters: clear the selection, lock, create and append the model, update so a view
		 * exists, build a manipulator, and only then forward the press.
		 */
		public void mousePressed(MouseEvent e) {
			// Call the super to ensure the context remembers the last event
			super.mousePressed(e);
			
			WmiPositionedView canvasView = G2DObjectCreationTool.this.getCanvasView(e);
			WmiMathDocumentView docView = canvasView.getDocumentView();
			
			// If there is a selection, clear it.  We'll track the created object for future
			// reference
			if (docView.getSelection() != null) {
				docView.setSelection(null);
			}
			
			// create the object, if we can't acquire a lock, there isn't much we can do
			WmiPositionedView lockedView = canvasView;
			boolean editBegun = false;
			if (WmiModelLock.writeLock(lockedView.getModel(), true)) {
				try {
					G2DDrawingContext context = G2DObjectCreationTool.this.getDrawingContext();
					WmiCompositeModel parent = context.getInsertionParent(canvasView.getModel());
					
					WmiMathDocumentModel doc = context.getDocument();
					String undoString = G2DObjectCreationTool.this.factory.getLocalizedUndoString();
					
					// capture the mouse, store the depressed location, create the model
					// and append it as a child to the insertion parent
					G2DObjectCreationTool.this.captureMouse(canvasView);
					// Stored before createObject, which places the object at this point;
					// mouseDragged also compares against it.
					G2DObjectCreationTool.this.mouseDownLocation = e.getPoint();
					
					G2DObjectCreationTool.this.insertModel = G2DObjectCreationTool.this.factory.createObject(G2DObjectCreationTool.this.mouseDownLocation, doc, G2DObjectCreationTool.this.getAttributes());
					parent.appendChild(G2DObjectCreationTool.this.insertModel);
					
					// force an immediate update so that views are realized and can be manipulated
					doc.getUndoManager().beginEdit(undoString);
					editBegun = true;
					// The update has to run before modelToView, because the view does not exist
					// until then. The edit begun here is closed by endEdit in mouseReleased, or
					// below when no manipulator is created, so creation plus dragging is a single
					// undo step.
					doc.update(undoString);
					
					// get the new view and, if "manipulatable", create a manipulator
					G2DObjectCreationTool.this.insertView = (G2DView)WmiViewUtil.modelToView(docView, G2DObjectCreationTool.this.insertModel, 0);
					
					// Views that are not mutable get no manipulator here, so drags are ignored and
					// mouseReleased skips the commit.
					if (G2DObjectCreationTool.this.insertView instanceof G2DMutableView) {
						if (!(canvasView instanceof G2DCanvasView)) {
							// The event may come from a view inside the canvas; the highlighter
							// needs the enclosing G2DCanvasView.
							canvasView = (WmiPositionedView)
							   WmiViewUtil.findAncestorOfClass(G2DObjectCreationTool.this.insertView, G2DCanvasView.class);
						}
						
						G2DViewHighlighter hl = G2DObjectCreationTool.this.factory.createHighlighter((G2DMutableView)G2DObjectCreationTool.this.insertView, (G2DCanvasView)canvasView);
						G2DObjectCreationTool.this.manipulator = new G2DManipulator(hl, G2DObjectCreationTool.this, true, undoString);
					}
					
				} catch (WmiNoReadAccessException ex) {
					WmiErrorLog.log(ex);
				} catch (WmiNoWriteAccessException ex) {
					WmiErrorLog.log(ex);
				} catch (WmiNoUpdateAccessException ex) {
					WmiErrorLog.log(ex);
				} finally {
					WmiModelLock.writeUnlock(lockedView.getModel());
				}
			}
			
			if (G2DObjectCreationTool.this.manipulator == null) {
				if (editBegun) {
					G2DObjectCreationTool.this.getDrawingContext().getDocument().getUndoManager().endEdit();
				}
				G2DObjectCreationTool.this.insertModel = null;
				G2DObjectCreationTool.this.insertView = null;
				G2DObjectCreationTool.this.mouseDownLocation = null;
			}
			
			// pass the mouse press to the manipulator
			if (G2DObjectCreationTool.this.manipulator != null) {
				// The press is forwarded only after the lock is released, so the manipulator
				// starts from the pressed point.
				G2DObjectCreationTool.this.manipulator.mousePressed(e);
			}
			
		}
		
		
		public void mouseReleased(MouseEvent e) {
			// Call the super to ensure the context remembers the last event
			super.mouseReleased(e);
			
			// Both fields must be set; otherwise the release, including one replayed by
			// notifyToolLostFocus, does nothing.
			if (G2DObjectCreationTool.this.insertView != null &&
				G2DObjectCreationTool.this.manipulator != null) {
				WmiMathDocumentModel doc = G2DObjectCreationTool.this.getDrawingContext().getDocument();
				
				if (WmiModelLock.writeLock(doc, true)) {
					try {
						// center the origin in the view
						if (G2DObjectCreationTool.this.insertView instanceof G2DAbstractMutableView) {
							((G2DAbstractMutableView)G2DObjectCreationTool.this.insertView).centerSpatialOriginInBounds();
						}
						
						// force the update back to the model and adjust bounds so the node
						// has at least a minimal size
						G2DObjectCreationTool.this.manipulator.commit();						
						// Runs after commit so the minimum-size correction is applied to the
						// committed data and not overwritten by the manipulator. The following
						// update records it under the same undo text.
						G2DObjectCreationTool.this.adjustBounds();
						doc.update(G2DObjectCreationTool.this.factory.getLocalizedUndoString());
						
					} catch (WmiNoReadAccessException ex) {
						WmiErrorLog.log(ex);
					} catch (WmiNoWriteAccessException ex) {
						WmiErrorLog.log(ex);
					} catch (WmiNoUpdateAccessException ex) {
						WmiErrorLog.log(ex);
					} finally {
						WmiModelLock.writeUnlock(doc);
					}				
				}
				// Runs whether or not the lock was taken, closing the edit opened in mousePressed.
				doc.getUndoManager().endEdit();
			
				// notify the tool context that the object has been created so that some 
				// other tool can manipulate it if required
				G2DDrawingContext context = G2DObjectCreationTool.this.getDrawingContext();
				// Must run before the fields are cleared, since it needs insertView.
				G2DObjectCreationTool.this.getToolContext().notifyObjectCreated((G2DCanvasView)context.getCanvasView(G2DObjectCreationTool.this.insertView), G2DObjectCreationTool.this.insertView);
			
				// clear everything
				G2DObjectCreationTool.this.insertModel = null;
				// Clearing insertView ends the sequence; notifyToolLostFocus relies on it.
				G2DObjectCreationTool.this.insertView = null;
				G2DObjectCreationTool.this.mouseDownLocation = null;
				G2DObjectCreationTool.this.manipulator = null;
			}
		}
	}
	
	
	/**
	 * Inner class for handling the mouse motion events
	 */
	protected class ObjectCreationMotionListener extends DrawingToolMotionListener {
		
		public void mouseDragged(MouseEvent e) {
			// A drag with no manipulator from a completed press is ignored; whenever the
			// manipulator is set, mouseDownLocation is set too.
			if (G2DObjectCreationTool.this.manipulator == null) {
				return;
			}
			
			Point2D loc = e.getPoint();
			boolean isInverse = false;
			boolean isUpsideDown = false;
			if (loc.getX() < G2DObjectCreationTool.this.mouseDownLocation.getX()) {
				isInverse = true;
			}
			
			if (loc.getY() < G2DObjectCreationTool.this.mouseDownLocation.getY()) {
				isUpsideDown = true;
			}
			
			G2DObjectCreationTool.this.manipulator.mouseDragged(e);
		}
	}
}
