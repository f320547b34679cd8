package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelAdapter;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DBoundaryView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DLineView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.util.GeometryUtil;
import com.tallezo.util.RuntimePlatform;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

public class G2DLineTool extends G2DDrawingTool {

    private static final String LINE_TOOL_UNDO_KEY = "Line_tool_edit";

    private static final int LINE_FINISH_DISTANCE = 8;
    private static final int LINE_FINISH_DISTANCE_SQ = LINE_FINISH_DISTANCE * LINE_FINISH_DISTANCE;
    private static final int LINE_CLOSE_DISTANCE = 8;
    private static final int LINE_CLOSE_DISTANCE_SQ = LINE_CLOSE_DISTANCE * LINE_CLOSE_DISTANCE;

    private G2DObjectFactory factory;
    private G2DDataModel insertModel;
    private G2DLineView insertView;
    private GfxMutableArray insertArray;
    private Point2D lastMouseDownLocation;
    private boolean lastPointIsPending;

    private MouseListener mouseListener = new LineMouseListener();
    private MouseMotionListener motionListener = new LineMotionListener();
    private KeyListener keyListener = new LineToolKeyListener();
    private G2DView lastViewUnderMouse;

    private WmiModelListener undoListener = new UndoListener();

    public G2DLineTool(G2DDrawingContext drawingContext, G2DObjectFactory factory) {
        super(drawingContext);
        this.factory = factory;
    }

    public MouseListener getMouseListener() {
        return this.mouseListener;
    }

    public MouseMotionListener getMouseMotionListener() {
        return this.motionListener;
    }

    public KeyListener getKeyListener() {
        return this.keyListener;
    }

    public Cursor createCursor() throws WmiNoReadAccessException {
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

        return cursor;
    }

    public void notifyToolLostFocus() throws WmiNoWriteAccessException {
        if (this.insertModel != null && this.insertView != null) {
            WmiMathDocumentModel model = this.insertView.getModel().getDocument();

            if (WmiModelLock.writeLock(model, true)) {
                try {
                    // Losing focus finishes the line in progress, closing it if the last mouse
                    // event was near the first point.
                    this.finishLine(this.isLineCloseEvent(this.getLastMouseEvent()));
                    this.updateDocument(model);
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(model);
                }
            }
        }
    }

    private boolean startLine(MouseEvent event, WmiPositionedView canvasView, G2DView viewUnderMouse,
                              WmiMathDocumentModel docModel) throws
                                                             WmiNoReadAccessException,
                                                             WmiNoWriteAccessException,
                                                             WmiNoUpdateAccessException {
        // This always returns false, so the edit opened here stays open across the following
        // presses until the line is finished.
        boolean finished = false;
        WmiAttributeSet attributes = this.getAttributes();

        this.insertModel = (G2DDataModel)this.factory.createObject(event.getPoint(), docModel, attributes);
        this.insertArray = GfxArrayFactory.createEmptySingleStructureArrayF();

        // add the first point to the list
        this.insertArray.appendValue2F(event.getX(), event.getY());

        this.insertModel.setDataArray(this.insertArray);

        // insert the line as the last child. Note that since this is inserted into the document, it will eventually
        // be the last draw command in the actual 2d graphics view
        this.getDrawingContext().getInsertionParent(canvasView.getModel()).appendChild(this.insertModel);

        // start the undoable edit
        String undoName = this.mapResource(LINE_TOOL_UNDO_KEY);
        // The edit, the listener and the update must happen in this order. The view exists only
        // after the update, and undo or redo while drawing has to discard the half-drawn state
        // through the listener.
        docModel.getUndoManager().beginEdit(undoName);

        // add a model listener so we can reset the state on undo/redo actions
        docModel.addModelListener(this.undoListener);

        // update the model so we get an undoable edit and a view
        docModel.update(undoName);

        // now retrieve the view
        this.insertView = (G2DLineView)WmiViewUtil.modelToView(canvasView.getDocumentView(), this.insertModel, 0);
        this.insertView.setPendingData(this.insertArray);
        if (shouldPin(event, viewUnderMouse)) {
            this.insertView.setPendingStartPin((G2DBoundaryView)viewUnderMouse);
        }

        return finished;
    }

    private boolean continueLine(MouseEvent event, G2DView viewUnderMouse) throws
                                                                           WmiNoReadAccessException,
                                                                           WmiNoWriteAccessException {
        boolean finished = false;

        // Pressing on a pinnable boundary attaches the end there and finishes the line at once.
        if (shouldPin(event, viewUnderMouse)) {
            this.insertView.setPendingEndPin((G2DBoundaryView)viewUnderMouse);
            finished = this.finishLine(false);
        } else {
            Point2D point = event.getPoint();
            if (this.shouldConstrain(event)) {
                // The point is constrained relative to the vertex before the trailing one, at
                // index count-2. shouldConstrain guarantees that count is at least 2.
                point = getConstrainedLocation(point, point, this.insertArray.getXValueF(this.insertArray.getValueCount(0) - 2), this.insertArray.getYValueF(this.insertArray.getValueCount(0) -2));
            }

            // The press turns the trailing point created by mouse movement into a real vertex.
            // Without a prior move no point is pending, and nothing is added here.
            if (this.lastPointIsPending) {
                int lastIndex = this.insertArray.getValueCount(0) - 1;
                this.insertArray.setValue2D(lastIndex, point.getX(), point.getY());
            }

            this.insertView.setPendingData(this.insertArray);
        }

        return finished;
    }

    private boolean shouldConstrain(MouseEvent event) {
        // The count above 1 keeps the count-2 index used by the callers from going negative.
        return event.isShiftDown() && this.insertArray != null && this.insertArray.getValueCount(0) > 1;
    }

    private boolean finishLine(boolean close) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // This always returns true, so callers always end the undoable edit after finishing.
        boolean finished = true;

        // if we are closing the line, snap the end point to the first point
        if (close) {
            closeLine(this.insertView);
        }

        // Count is checked first because isTrivial reads index 0 unconditionally. A line whose
        // points all coincide is removed from the model rather than committed.
        if (this.insertArray.getValueCount(0) > 0 && !this.isTrivial(this.insertArray)) {  // we have defined atleast a single line segment
            // if this is a valid line, center the view box around the destination draw point of the lines, and commit
            this.insertView.centerSpatialOriginInBounds();
            this.insertView.commit();
        } else {                        // remove this starting element marker we created from the model if it didn't form a complete line
            WmiCompositeModel parent = this.insertModel.getParent();
            try {
                parent.removeChild(this.insertModel);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }

        // notify the rest of the system that a graphic was created
        G2DLineView line = this.insertView;
        // reset() releases the mouse while insertView is still set, then clears every piece of
        // drawing state.
        this.reset();

        G2DDrawingContext context = this.getDrawingContext();
        this.getToolContext().notifyObjectCreated((G2DCanvasView)context.getCanvasView((G2DView)line), line);

        return finished;
    }

    private void reset() {
        if (this.insertView != null) {
            this.releaseMouse(this.insertView);
        }

        this.insertModel = null;
        this.insertView = null;
        this.insertArray = null;
        this.lastViewUnderMouse = null;
        this.lastPointIsPending = false;
        this.lastMouseDownLocation = null;
    }

    private boolean isTrivial(GfxArray array) {
        float x = array.getXValueF(0);
        float y = array.getYValueF(0);

        // each X and Y coordinate in the array is identical then the array represents a single point
        for (int i = 1; i < array.getValueCount(0); i++) {
            if (x != array.getXValueF(i)) {
                return false;
            }
            if (y != array.getYValueF(i)) {
                return false;
            }
        }
        return true;
    }

    private boolean isLineFinishEvent(MouseEvent event) {

        // Measured against the previous press, so a second click within 8 pixels ends the line.
        // This is compared as a squared distance of 64.
        double distance = GeometryUtil.distanceSq(event.getPoint(), this.lastMouseDownLocation);

        return distance <= LINE_FINISH_DISTANCE_SQ;

    }

    private boolean isLineCloseEvent(MouseEvent event) {
        return shouldCloseLine(event.getPoint(), this.insertView, false);
    }

    private void updateDocument(WmiMathDocumentModel docModel) throws WmiNoUpdateAccessException{
        // The undo listener is only wanted while a line is in progress. It is removed before the
        // final update closes the edit.
        docModel.removeModelListener(this.undoListener);
        docModel.update(this.mapResource(LINE_TOOL_UNDO_KEY));
        docModel.getUndoManager().endEdit();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    public static void closeLine(G2DLineView lineView) {
        GfxMutableArray pendingData = lineView.getPendingData();

        // remove previous end point
        pendingData.deleteValue(0, pendingData.getValueCount(0) - 1, 1);

        // closing the structure will snap the last point to the first
        pendingData.closeStructure(true);
    }

    public static boolean shouldCloseLine(Point2D point, G2DLineView lineView, boolean forward) {
        boolean close = false;
        // With a pending end pin, distance is ignored. The line closes only when both ends are
        // pinned to the very same boundary view, compared by reference.
        if (lineView.getPendingEndPin() == null) {
            GfxArray array = lineView.getPendingData();
            // When forward is true the point is compared with the last vertex, otherwise with the
            // first. Distances are squared, so 8 pixels is compared as 64.
            int index = forward ? array.getValueCount(0) - 1 : 0;
            double distance = GeometryUtil.distanceSq(new Point2D.Float(array.getXValueF(index), array.getYValueF(index)), point);
            if (distance <= LINE_CLOSE_DISTANCE_SQ) {
                close = true;
            }
        } else {
            close = lineView.getPendingStartPin() == lineView.getPendingEndPin();
        }

        return close;
    }

    public static boolean shouldPin(MouseEvent event, WmiPositionedView potentialPin) {
        boolean shouldPin = potentialPin instanceof G2DBoundaryView;
        if (shouldPin) {
            if (RuntimePlatform.isMac()) {
                // Holding Alt on Mac, or Ctrl elsewhere, suppresses pinning so a point can be
                // placed on top of a boundary. A null view is never pinned, because instanceof
                // fails.
                shouldPin &= ((event.getModifiers() & InputEvent.ALT_MASK) == 0);
            } else {
                shouldPin &= ((event.getModifiers() & InputEvent.CTRL_MASK) == 0);
            }
        }

        if (shouldPin && potentialPin instanceof G2DLineView) {
            // Another line can serve as a pin target only when its own data forms a closed shape.
            shouldPin &= ((G2DLineView)potentialPin).getPendingData().isClosed();
        }

        return shouldPin;
    }

    private class LineMouseListener extends DrawingToolMouseListener {

        public void mousePressed(MouseEvent event) {
            super.mousePressed(event);

            // to start or continue a line we need a canvas to insert it into
            WmiPositionedView canvasView = getCanvasView(event);

            Point point = event.getPoint();

            // find the view under the mouse, it may be a boundary we can pin the line to
            G2DView viewUnderMouse = null;
            if (canvasView instanceof G2DCanvasView) {
                // The line being drawn is excluded from the hit test, so it never becomes its own
                // pin target.
                viewUnderMouse = ((G2DCanvasView)canvasView).getChildViewExcluding(point, insertView);
            }

            // snap the mouse pointer to a grid point, this does nothing if not in snap to grid mode
            snapToIfNecessary(event);

            // lock the document model so we can modify it
            WmiMathDocumentModel docModel = canvasView.getModel().getDocument();
            if (WmiModelLock.writeLock(docModel, true)) {
                try {
                    boolean finished = false;

                    // if we haven't inserted a line yet
                    if (insertModel == null) {
                        finished = startLine(event, canvasView, viewUnderMouse, docModel);
                    } else if (isLineCloseEvent(event)) {   // end the line if a new single click is on the line we are drawing
                        finished = finishLine(true);
                    } else if (isLineFinishEvent(event)) {
                        finished = finishLine(false);
                    } else {                          // create a new point at the mouse location
                        finished = continueLine(event, viewUnderMouse);
                    }

                    if (finished) {
                        updateDocument(docModel);
                    }

                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(docModel);
                }
            }

            // The press position is recorded after handling, and it is read before snapping. The
            // next press is compared against it to detect a finishing click. Clearing the pending
            // flag makes the trailing point fixed, so the next mouse move appends a fresh trailing
            // point instead of moving this one.
            lastMouseDownLocation = point;
            lastPointIsPending = false;
            event.consume();
        }

        public void mouseReleased(MouseEvent event) {
            // intentionally empty, points are added on mouse presses
        }


        public void mouseExited(MouseEvent event) {
            super.mouseExited(event);
            lastViewUnderMouse = null;
        }
    }

    private class LineMotionListener extends DrawingToolMotionListener {

        public void mouseDragged(MouseEvent event) {
            // Dragging moves the trailing point exactly like plain movement does.
            mouseMoved(event);
        }

        public void mouseMoved(MouseEvent event) {
            super.mouseMoved(event);

            WmiPositionedView canvasView = getCanvasView(event);

            // get the view of the graphic under the mouse
            G2DView viewUnderMouse = null;
            if (canvasView instanceof G2DCanvasView) {
                viewUnderMouse = ((G2DCanvasView)canvasView).getChildViewExcluding(event.getPoint(), insertView);
            }

            boolean repaint = false;

            // clear the state flags from the previous view under the mouse, if necessary
            if (viewUnderMouse != lastViewUnderMouse && lastViewUnderMouse != null) {
                // The highlight is cleared only on the view the cursor has just left.
                lastViewUnderMouse.clearHighlightState(G2DView.HIGHLIGHT_PIN);
                repaint = true;
            }

            if (shouldPin(event, viewUnderMouse)) {

                // set the pin to be the graphic under the mouse
                if (insertView != null) {
                    insertView.setPendingEndPin((G2DBoundaryView)viewUnderMouse);
                }
                lastViewUnderMouse = viewUnderMouse;
                lastViewUnderMouse.setHighlightState(G2DView.HIGHLIGHT_PIN);
                repaint = true;
            } else  if (insertArray != null) {
                float x;
                float y;

                snapToIfNecessary(event);

                // Near the first point, the trailing point snaps onto it and the move cursor
                // signals that a press will close the shape.
                if (isLineCloseEvent(event)) {
                    x = insertArray.getXValueF(0);
                    y = insertArray.getYValueF(0);
                    setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                } else {
                    x = (float)event.getX();
                    y = (float)event.getY();
                    setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

                    // if the shift key is pressed, constrain the point relative to the previous one
                    if (shouldConstrain(event)) {
                        Point2D.Float point = new Point2D.Float(x, y);
                        Point2D cp = getConstrainedLocation(point, point, insertArray.getXValueF(insertArray.getValueCount(0)-2), insertArray.getYValueF(insertArray.getValueCount(0)-2));
                        x = (float)cp.getX();
                        y = (float)cp.getY();
                    }
                }

                // update the last point, or insert a new point to pend
                if (lastPointIsPending) {
                    int lastIndex = insertArray.getValueCount(0) - 1;                                
                    insertArray.setValue2F(lastIndex, x, y);
                } else {
                    insertArray.appendValue2F(x, y);
                    lastPointIsPending = true;
                }

                // clear any pending pins, now that the mouse has moved off them
                insertView.setPendingEndPin(null);
                insertView.setPendingData(insertArray);
                repaint = true;
            }

            if (repaint) {
                Point2D offset = WmiViewUtil.getAbsoluteOffset(canvasView);
                // The whole canvas is repainted, in document coordinates derived from its absolute
                // offset.
                canvasView.getDocumentView().repaint((int)offset.getX(), (int)offset.getY(), canvasView.getWidth(), canvasView.getHeight());
            }

            event.consume();
        }
    }

    private class LineToolKeyListener extends KeyAdapter {

        public void keyPressed(KeyEvent event) {
            // check for ESC or ENTER which will exit line creation of the current line
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE || event.getKeyCode() == KeyEvent.VK_ENTER) {
                if (insertArray != null) {

                    int count = insertArray.getValueCount(0);
                    if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        // remove an entire segment ... or cause the view to draw in pending mode where the trailing point is as the last origin
                        if (count == 2) {
                            insertArray.deleteValue(0, 0, count);
                        } else {
                            insertArray.deleteValue(0, count-1, 1);
                        }

                        insertView.setPendingData(insertArray);
                    }
                    WmiMathDocumentModel docModel = insertModel.getDocument();
                    if (WmiModelLock.writeLock(docModel, true)) {
                        try {
                            finishLine(false);
                            updateDocument(docModel);
                        } catch (WmiNoReadAccessException e) {
                            WmiErrorLog.log(e);
                        } catch (WmiNoWriteAccessException e) {
                            WmiErrorLog.log(e);
                        } catch (WmiNoUpdateAccessException e) {
                            WmiErrorLog.log(e);
                        } finally {
                            WmiModelLock.writeUnlock(docModel);
                        }
                    }
                    event.consume();
                }
            }
        }
    }

    private class UndoListener extends WmiModelAdapter {

        public void redoNotify(WmiUndoableEdit edit) {
            reset();
        }

        public void undoNotify(WmiUndoableEdit edit) {
            reset();
        }
    }
}
