package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.graphics2d.G2DBoundaryView;
import com.tallezo.mathdoc.view.graphics2d.G2DLineView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DBoundsHotspot;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DCompositeViewHighlighter;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DHotspot;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DLineHighlighter;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DNodeHotspot;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;
import com.tallezo.util.GeometryUtil;
import com.tallezo.util.RuntimePlatform;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * The G2DManipulator class assumes responsibility for interpreting mouse events
 * and applying geometric transformations to the view it is managing.  Although
 * this is not a UI class, it is heavily dependent on AWT and mouse gestures.
 */
public class G2DManipulator implements MouseListener, MouseMotionListener
{
    /**
     * Sector boundaries at odd multiples of π/8. mouseMoved widens or narrows each one by π/16
     * when it maps a handle direction to a cursor.
     */
    private static final double[] DIVISIONS = {
        Math.PI * .125,
        Math.PI * .375,
        Math.PI * .625,
        Math.PI * .875,
        Math.PI * 1.125,
        Math.PI * 1.375,
        Math.PI * 1.625,
        Math.PI * 1.875,
    };

    public static final String TRANSLATE_UNDO_KEY = "Translate_edit";
    public static final String SCALE_UNDO_KEY = "Scale_edit";
    public static final String ROTATE_UNDO_KEY = "Rotate_edit";
    public static final String NODE_EDIT_UNDO_KEY = "Node_edit";

    private static final int NO_OP = 0;
    private static final int TRANSLATE_OP = 1;
    private static final int SCALE_OP = 2;
    private static final int ROTATE_OP = 3;
    private static final int NODE_EDIT_OP = 4;

    private static final String[] CURSOR_NAMES = { "N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private static final int CURSOR_N = 0;
    private static final int CURSOR_NE = 1;
    private static final int CURSOR_E = 2;
    private static final int CURSOR_SE = 3;
    private static final int CURSOR_S = 4;
    private static final int CURSOR_SW = 5;
    private static final int CURSOR_W = 6;
    private static final int CURSOR_NW = 7;
    private static Cursor[] ROTATE_CURSORS = new Cursor[8];

    private static int[] RESIZE_CURSORS;

    static {
        Arrays.fill(ROTATE_CURSORS, null);
        // The order must match CURSOR_NAMES and the CURSOR_ indices.
        RESIZE_CURSORS = new int[]{
            Cursor.N_RESIZE_CURSOR,
            Cursor.NE_RESIZE_CURSOR,
            Cursor.E_RESIZE_CURSOR,
            Cursor.SE_RESIZE_CURSOR,
            Cursor.S_RESIZE_CURSOR,
            Cursor.SW_RESIZE_CURSOR,
            Cursor.W_RESIZE_CURSOR,
            Cursor.NW_RESIZE_CURSOR
        };
    }

    /**
     * The local spatial transform for this drawing tool.
     */
    private G2DSpatialState spatial;

    /**
     * The outline display of the bounds being manipulated/resized.
     */
    private G2DViewHighlighter resizer;

    /**
     * Reference to the drawing tool instance.
     */
    private G2DDrawingTool tool;

    /**
     * The working bounds.  These are the sizes and dimensions from the highlighter.
     */
    private Rectangle2D bounds;

    /**
     * The hotspot under the mouse at mouse down, or null.
     */
    private G2DHotspot hotspot = null;

    /**
     * The user is dragging this object (rather than resizing it).
     */
    private boolean drag = false;

    /**
     * The locatio of the last mouse pointer position.
     */
    private Point2D lastMousePoint = null;

    /**
     * The point at which the mouse was pressed.
     */
    private Point2D mouseDownPoint = null;

    /**
     * The original bounds of the object.
     */
    private Rectangle2D boundsAtMouseDown;

    /**
     * True if this view is being created.  All mouse gestures are interpreted
     * as a resize gesture in this case.
     */
    private boolean create;

    /**
     * The model has been updated as a result of mouse activity.
     */
    private boolean modified;

    /**
     * Localized undo string for our operation
     */
    private String localizedUndoString = null;

    /**
     * Indicates the operation type for this manipulator.
     */
    private int operation = NO_OP;

    /**
     * Modifiers taken from the keyboard state of the current mouse event.
     */
    private boolean constrainMovement = false;
    private boolean constrainScaling = false;
    private boolean scaleFromCenter = false;

    /**
     * Constructs a G2DManipulator with the specified view highlighter instance.
     *
     * @param resizer the target of this resize operation.
     * @param tool the drawing tool.
     */
    public G2DManipulator(G2DViewHighlighter resizer, G2DDrawingTool tool) throws WmiNoReadAccessException {
        this(resizer, tool, false, null);
    }

    /**
     * Constructs a G2DManipulator with the specified view highlighter instance.
     * If the third argument is true, then the view is being created and the
     * manipulator handles all mouse events using a resize operation.
     *
     * @param resizer the target of this resize operation.
     * @param tool the drawing tool.
     * @param create Invoke resize operation for all mouse events.
     * @param localizedUndoString The localized name for our undo operation
     */
    public G2DManipulator(G2DViewHighlighter resizer, G2DDrawingTool tool, boolean create, String localizedUndoString)
       throws WmiNoReadAccessException
    {
        setViewHighlighter(resizer);
        // tool must be set before updateHotspots runs, because the snapping check reads it.
        this.tool = tool;
        updateHotspots();
        this.create = create;
        this.localizedUndoString = localizedUndoString;
    }

    public void setViewHighlighter(G2DViewHighlighter resizer) {
        this.resizer = resizer;
        // The manipulator edits its own spatial state, which reaches the highlighter only through
        // setSpatialState.
        spatial = new G2DSpatialState(resizer.getSpatialState());
        bounds = (Rectangle2D) resizer.getBounds().clone();
    }

    /**
     * Sets the working bounds and pushes them (snapped if needed) to the highlighter.
     *
     * @param x the new x position.
     * @param y the new y position.
     * @param width the new width.
     * @param height the new height.
     */
    private void updateBounds(double x, double y, double width, double height) {
        // The working bounds are re-read from the highlighter after it is updated, so they reflect
        // any snapping or adjustment the highlighter applies.
        bounds.setRect(x, y, width, height);
        resizer.setBounds(getBoundsSnapIfNecessary());
        bounds = (Rectangle2D) resizer.getBounds2D().clone();
    }

    private Rectangle2D getBoundsSnapIfNecessary() {
        // A null value marks the bounds as stale after a node edit or a commit, so they are
        // rebuilt from the highlighter.
        if (bounds == null) {
            resizer.refreshBounds();
            bounds = (Rectangle2D) resizer.getBounds2D().clone();
        }

        Rectangle2D r = bounds;
        // x, y, width and height are each snapped on their own, after narrowing to float.
        if (tool.snapsToGrid() && bounds != null) {
            r = new Rectangle2D.Float(
                tool.snapTo((float) bounds.getX()),
                tool.snapTo((float) bounds.getY()),
                tool.snapTo((float) bounds.getWidth()),
                tool.snapTo((float) bounds.getHeight()));
        }

        return r;
    }

    /**
     * Moves the spatial origin to the center of the highlighter's world bounds.
     */
    private void centerOriginInWorldBounds() {
        // Composite highlighters keep their origin.
        if (resizer instanceof G2DCompositeViewHighlighter) {
            return;
        }

        Rectangle2D world = resizer.getBounds2D();

        double x = world.getCenterX();
        double y = world.getCenterY();
        spatial.setOrigin(x, y);
        resizer.setSpatialState(spatial);
    }

    private void centerOriginInModelBounds() {
        if (bounds == null) {
            resizer.refreshBounds();
            bounds = (Rectangle2D) resizer.getBounds2D().clone();
        }

        // Composite highlighters keep their origin.
        if (resizer instanceof G2DCompositeViewHighlighter) {
            return;
        }

        // Set the new origin to the model center, but transformed to
        // world coordinates...
        Point2D modelCenter = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        // Source and destination are the same object, so modelCenter now holds the world position
        // of the center.
        spatial.transform(modelCenter, modelCenter);  // Warning!  inline feedback.
        spatial.setOrigin(modelCenter.getX(), modelCenter.getY());

        // Now we need to reset the model bounds...
        try {
            Point2D world = resizer.getWorldPosition();
            spatial.inverseTransform(world, modelCenter);
            bounds.setRect(modelCenter.getX(), modelCenter.getY(),
                           bounds.getWidth(), bounds.getHeight());
            resizer.centerInModelBounds(this.bounds, this.spatial);
        }
        catch(NoninvertibleTransformException e) {}
    }

    /**
     * Positions the bound hotspots on the current bounds, rotated about the origin.
     */
    private void updateHotspots() {
        Point2D anchor = spatial.getOrigin();
        double thetaRadians = spatial.getRotationRadians();
        // The handles go on the snapped bounds, turned by the current rotation about the spatial
        // origin.
        AffineTransform xfrm = AffineTransform.getRotateInstance(thetaRadians, anchor.getX(), anchor.getY());

        resizer.setBoundHotspotPositions(getBoundsSnapIfNecessary(), xfrm);
    }

    protected void scale(MouseEvent event, G2DBoundsHotspot hotspot) {
        // Rotate the mouse down point and the current mouse point back into
        // the unrotated frame of the bounds.
        Point2D mouseDown = new Point2D.Float();
        Point2D mouse = event.getPoint();
        Point2D origin = spatial.getOrigin();
        // Both points are rotated by the negative rotation about the origin, into the unrotated
        // frame of the bounds, so that dx and dy run along the box's own axes. The mouse is a
        // java.awt.Point, so its rotated coordinates are rounded to whole pixels.
        AffineTransform xfrm = AffineTransform.getRotateInstance(-spatial.getRotationRadians(), origin.getX(), origin.getY());
        xfrm.transform(mouseDownPoint, mouseDown);  // Do this XForm once...
        xfrm.transform(mouse, mouse);

        double dx = mouse.getX() - mouseDown.getX();
        double dy = mouse.getY() - mouseDown.getY();

        int hdx = hotspot.getDeltaX();
        int hdy = hotspot.getDeltaY();
        int hdw = hotspot.getDeltaWidth();
        int hdh = hotspot.getDeltaHeight();

        boolean wGrows = false;
        boolean hGrows = false;

        // If the scaleFromCenter is enabled, it only applies iff either the x or w
        // director is active.  Same for Y and H.
        boolean scaleX = scaleFromCenter && (hdx != 0 || hdw != 0);
        boolean scaleY = scaleFromCenter && (hdy != 0 || hdh != 0);

        // With constraint on, the dimension the handle doesn't drive is derived from the one it
        // does and grows about the center. A corner handle lets the width drive the height.
        if (constrainScaling) {
            if (hdy == 0 && hdh == 0) {
                scaleY = true;
                wGrows = true;
            }
            else if (hdx == 0 && hdw == 0) {
                scaleX = true;
                hGrows = true;
            }
            else {
                wGrows = true;
            }
        }

        // The width and height first follow the mouse along the handle's own directions. hdw or
        // hdh is zero for a handle that does not change that dimension.
        double w = boundsAtMouseDown.getWidth() + dx * hdw;
        double h = boundsAtMouseDown.getHeight() + dy * hdh;

        // When scaling from the center, the delta is added a second time because both edges move.
        // Example: width 100, hdw 1, dx 10 gives a width of 120, and x shifts left by 10 below, so
        // the center stays put.
        if (scaleX) {
            w = w + dx * hdw;
        }

        if (scaleY) {
            h = h + dy * hdh;
        }

        double oldW = w;
        double oldH = h;

        // The ratio is width over height at mouse down. Example: 200x100 gives ratio 2, so a width
        // of 240 gives a height of 120. The result is truncated to whole units. A zero-size box
        // uses ratio 1.
        if (constrainScaling) {
            double ratio;
            if (boundsAtMouseDown.getWidth() == 0 && boundsAtMouseDown.getHeight() == 0) {
                ratio = 1;
            }
            else if (boundsAtMouseDown.getHeight() == 0) {
                ratio = boundsAtMouseDown.getWidth();
            }
            else {
                ratio = boundsAtMouseDown.getWidth() / boundsAtMouseDown.getHeight();
            }

            if (wGrows) {
                h = (int)(w / ratio);
            }
            else if (hGrows) {
                w = (int)(h * ratio);
            }
        }

        double x;
        if (scaleX) {
            x = boundsAtMouseDown.getX() + (boundsAtMouseDown.getWidth() - w) / 2;
        }
        else {
            x = boundsAtMouseDown.getX() + dx * hdx;
            // If the width was derived from the height and this handle moves the left edge, x is
            // pulled back by the extra width so the right edge stays fixed.
            if (hGrows && hdx != 0) {
                x -= (w - oldW);
            }
        }

        double y;
        if (scaleY) {
            y = boundsAtMouseDown.getY() + (boundsAtMouseDown.getHeight() - h) / 2;
        }
        else {
            y = boundsAtMouseDown.getY() + dy * hdy;
            // If the height was derived from the width and this handle moves the top edge, y is
            // pulled back by the extra height so the bottom edge stays fixed.
            if (wGrows && hdy != 0) {
                y -= (h - oldH);
            }

        }

        updateBounds(x, y, w, h);
    }

    protected void rotate(MouseEvent event) {
        Point2D anchor = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        // The pivot is the model center mapped to world coordinates, so the mouse angles are
        // measured about where the object appears on screen.
        spatial.transform(anchor, anchor);
        Point2D oldPoint = new Point2D.Double(lastMousePoint.getX() - anchor.getX(),
                                              lastMousePoint.getY() - anchor.getY());
        Point2D newPoint = new Point2D.Double(event.getX() - anchor.getX(),
                                              event.getY() - anchor.getY());

        double oldTheta = Math.atan2(oldPoint.getY(), oldPoint.getX());
        double newTheta = Math.atan2(newPoint.getY(), newPoint.getX());
        // Only the step since the previous drag event is applied, so the rotation builds up over
        // the gesture. This relies on mouseDragged updating lastMousePoint after each call.
        double delta = GeometryUtil.angleDistance(newTheta, oldTheta);
        spatial.rotateByRadians(delta);
        resizer.setSpatialState(this.spatial);
    }

    protected void translate(MouseEvent event) {
        double x;
        double y;

        if (constrainMovement) {
            double dx = event.getX() - mouseDownPoint.getX();
            double dy = event.getY() - mouseDownPoint.getY();
            // The larger of the two offsets from mouse down wins. On a tie the movement is
            // vertical.
            if (Math.abs(dx) > Math.abs(dy)) {
                dy = 0;
            }
            else {
                dx = 0;
            }

            x = boundsAtMouseDown.getX() + dx;
            y = boundsAtMouseDown.getY() + dy;
        }
        else {
            // The grab offset between the press point and the box corner is kept. Example: box x
            // 50, pressed at 70, mouse now at 100 gives a new x of 80.
            double dx = mouseDownPoint.getX() - boundsAtMouseDown.getX();
            double dy = mouseDownPoint.getY() - boundsAtMouseDown.getY();
            x = event.getX() - dx;
            y = event.getY() - dy;
        }

        updateBounds(x, y, bounds.getWidth(), bounds.getHeight());
        // The origin follows the moved box, so the rotation pivot stays at its center.
        centerOriginInWorldBounds();
    }

    public void translate(int x, int y) {
        if (bounds == null) {
            resizer.refreshBounds();
            bounds = (Rectangle2D) resizer.getBounds2D().clone();
        }

        updateBounds(
            bounds.getX() + x,
            bounds.getY() + y,
            bounds.getWidth(),
            bounds.getHeight());

        centerOriginInWorldBounds();
        updateHotspots();
    }

    public void commit() throws WmiNoWriteAccessException {
        resizer.commit();
    }

    protected void handleHotspot(G2DHotspot hotspot, MouseEvent event) {
        if (!(hotspot instanceof G2DNodeHotspot)) {
            // nothing we know to do
            return;
        }

        G2DNodeHotspot isHotspot = (G2DNodeHotspot)hotspot;
        Point2D pt = new Point2D.Float(event.getX(), event.getY());
        G2DMutableView view = resizer.getView();
        boolean snap = tool.snapsToGrid();

        if (view instanceof G2DLineView) {
            G2DLineView line = (G2DLineView)view;
            boolean start = isHotspot.isStartPinNode();
            boolean end = isHotspot.isEndPinNode();

            if (start || end) {
                G2DView nearBy = resizer.getCanvas().getChildViewExcluding(pt, view);
                boolean pinHoveringOverView = G2DLineTool.shouldPin(event, nearBy);
                G2DBoundaryView boundaryView =
                    (pinHoveringOverView) ? (G2DBoundaryView)nearBy : null;

                // grid snapping only applies when pinning to a boundary view
                if (boundaryView == null) {
                    snap = false;
                }

                if (end) {
                    line.setPendingEndPin(boundaryView);
                    if (nearBy != null && pinHoveringOverView) {
                        // this will position at the over object's boundary
                        pt.setLocation(line.getPendingEndPinPosition());
                    } else {
                        // close the line onto its first point
                        if (G2DLineTool.shouldCloseLine(event.getPoint(), line, false)) {
                            // The end node is moved onto the first point, which closes the line.
                            GfxArray data = line.getPendingData();
                            pt.setLocation(data.getXValueF(0), data.getYValueF(0));
                            snap = false;
                        }
                    }
                }
                else if (start) {
                    line.setPendingStartPin(boundaryView);

                    if (nearBy != null && pinHoveringOverView) {
                        // this will position at the over object boundary
                        pt.setLocation(line.getPendingStartPinPosition());
                    } else {
                        if (G2DLineTool.shouldCloseLine(event.getPoint(), line, true)) {
                            // close the line onto its last point
                            GfxArray data = line.getPendingData();
                            // The start node is moved onto the last point.
                            int     i = data.getValueCount(0)-1;
                            pt.setLocation(data.getXValueF(i), data.getYValueF(i));
                            snap = false;
                        }
                    }
                }
            }
        }

        // snap the point to the grid
        if (snap) {
            pt.setLocation(tool.snapTo((float)pt.getX()), tool.snapTo((float)pt.getY()));
        }

        if (event.isShiftDown()) {
            // constrain line to horizontal or vertical
            int i = isHotspot.getIndex();
            if (i > 0) {
                i--;
            } else {
                i++;
            }
            GfxArray data = view.getPendingData();
            G2DDrawingTool.getConstrainedLocation(
                pt, pt,
                data.getXValueF(i), data.getYValueF(i));
        }

        isHotspot.handleMove(pt);
        resizer.repaintView();

        ((G2DLineHighlighter)resizer).updatePinnedHotspots();

        // Must be refreshed whenever bounds change.
        bounds = null;
    }

    private void setConstraintFlags(MouseEvent event) {
        constrainMovement = event.isShiftDown();
        constrainScaling = event.isShiftDown();
        // The scale-from-center modifier is the same key that selects rotation at press. It is
        // re-read on every event, but the operation itself is fixed at mouse down.
        scaleFromCenter = RuntimePlatform.isMac() ? event.isAltDown() : event.isControlDown();

    }

    private boolean isRotateEvent(MouseEvent event) {
        boolean isRotateEvent =  RuntimePlatform.isMac() ? event.isAltDown() : event.isControlDown();
        return isRotateEvent;
    }

    /**
     * Do nothing.
     * @param e The event whose action is to be performed.
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Do nothing.
     * @param e the event of interest.
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Do nothing.
     * @param e the event of interest.
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Captures the current point location and determines the operation.
     * @param e the event of interest.
     */
    public void mousePressed(MouseEvent e) {
        setConstraintFlags(e);
        lastMousePoint = e.getPoint();
        mouseDownPoint = e.getPoint();
        boundsAtMouseDown = (Rectangle2D) resizer.getBounds2D().clone();
        // A fresh spatial state and fresh bounds are taken on each press, which discards any stale
        // working copies.
        bounds = resizer.getBounds2D();
        spatial = new G2DSpatialState(resizer.getSpatialState());
        // While creating, the resize handle 3 drives the gesture.
        hotspot = create ? resizer.getHotspot(G2DBoundsHotspot.SOUTHEAST) :
                              resizer.getHotspot(lastMousePoint);

        // Drag (translate) when inside the highlighter but not on a hotspot.
        drag = (hotspot == null && resizer.contains(lastMousePoint) && !G2DSelectionTool.isAddOrSubtractEvent(e));

        // Only presses this manipulator acts on are consumed, so other listeners still see the
        // rest.
        if ((hotspot != null) || drag) {
            e.consume();
        }

        if (drag) {
            operation = TRANSLATE_OP;
        } else if (hotspot instanceof G2DNodeHotspot) {
            operation = NODE_EDIT_OP;
        } else if (hotspot instanceof G2DBoundsHotspot) {
            if (isRotateEvent(e)) {
                operation = ROTATE_OP;
            } else {
                operation = SCALE_OP;
            }
        } else {
            operation = NO_OP;
        }

        modified = false;
    }

    /**
     * Commits a modification made during the drag to the model.
     * @param e the event of interest.
     */
    public void mouseReleased(MouseEvent e) {
        setConstraintFlags(e);
        hotspot = null;
        drag = false;


        // Nothing is committed unless a drag happened after the press.
        if (modified && operation != NO_OP) {
            // Reset to defaults.
            modified = false;

            if (operation == SCALE_OP || operation == NODE_EDIT_OP) {
                // After a scale or node edit the center of the content has moved. The origin is
                // re-centred before the hotspots are placed and the change is committed, so the
                // next rotation pivots about the new center. Translate re-centres on every drag,
                // and rotate keeps its origin.
                centerOriginInModelBounds();
            }

            updateHotspots();
            // The next access rebuilds the bounds from the highlighter.
            bounds = null;

            WmiModel model = resizer.getView().getModel();
            // If the write lock is not obtained, the change is not committed, but the operation is
            // still reset below.
            if (WmiModelLock.writeLock(model, true)) {
                try {
                    commit();
                    // Mark the document for updating.
                    String undoString = getLocalizedUndoString();
                    model.getDocument().update(undoString);
                }
                catch (WmiNoWriteAccessException ex) {
                    WmiErrorLog.log(ex);
                }
                catch (WmiNoUpdateAccessException ex) {
                    WmiErrorLog.log(ex);
                }
                finally {
                    WmiModelLock.writeUnlock(model);
                }
            }

            e.consume();
            operation = NO_OP;

        }
    }

    private String getLocalizedUndoString() {
        String key;
        String localizedString;

        // An explicit undo name takes precedence. Otherwise the key comes from the operation,
        // which is never NO_OP here because the caller checks it.
        if (this.localizedUndoString != null) {
            localizedString = this.localizedUndoString;
        } else {
            key = null;
            switch (operation) {
                case TRANSLATE_OP:
                    key = TRANSLATE_UNDO_KEY;
                    break;
                case SCALE_OP:
                    key = SCALE_UNDO_KEY;
                    break;
                case ROTATE_OP:
                    key = ROTATE_UNDO_KEY;
                    break;
                case NODE_EDIT_OP:
                    key = NODE_EDIT_UNDO_KEY;
                    break;
            }
            localizedString = tool.mapResource(key);
        }

        return localizedString;
    }

    /**
     * Process the drag event to transform the view to the current location.
     * @param e the event of interest.
     */
    public void mouseDragged(MouseEvent e) {
        setConstraintFlags(e);
        modified = true;

        if (create) {
            // In this case the hotspot is just the handle being draged anyway.
            scale(e, (G2DBoundsHotspot)resizer.getHotspot(G2DBoundsHotspot.SOUTHEAST));
        }
        else if (hotspot != null) {
            if (hotspot instanceof G2DBoundsHotspot) {
                if (operation == ROTATE_OP) {
                    rotate(e);
                }
                else {
                    scale(e, (G2DBoundsHotspot) hotspot);
                }
            } else {
                handleHotspot(hotspot, e);
            }
        }
        else if (drag) {
            translate(e);
        }

        // Keep the bounds handles at the bounds of the object.
        if (hotspot != null || drag) {
            // The handle positions are refreshed only while something is being manipulated.
            updateHotspots();
        }

        lastMousePoint = e.getPoint();
        e.consume();
    }

    /**
     * Set the cursor based on the hotspot.
     *
     * @param e the event of interest.
     */
    public void mouseMoved(MouseEvent e) {
        Point mouse = e.getPoint();
        G2DHotspot hotspot = resizer.getHotspot(mouse);
        int cursorId = Cursor.DEFAULT_CURSOR;  // No resize hotspots found, default cursor.
        boolean isBoundsHotspot = false;

        if (hotspot == null) {
            // If the point is inside the resizer, then set the cursor to the move
            // icon.
            if (resizer.contains(mouse)) {
                // Icon representing a move operation...
                cursorId = Cursor.MOVE_CURSOR;
                e.consume();
            }
        }
        else if (hotspot instanceof G2DBoundsHotspot) {
            // Use the transformed deltas to identify the direction of the
            // resize handle under the mouse.
            Point2D delta = new Point2D.Float(
                ((G2DBoundsHotspot)hotspot).getDeltaWidth(),
                ((G2DBoundsHotspot)hotspot).getDeltaHeight());
            Point2D origin = new Point2D.Float(0f, 0f);
            spatial.transform(delta, delta);
            spatial.transform(origin, origin);
            // The y term is negated because screen y grows downward, so a handle above the center
            // gives a positive angle. Subtracting the transformed origin removes the translation,
            // which leaves only the direction of the handle's width/height deltas after rotation.
            double theta = Math.atan2(-delta.getY() + origin.getY(), delta.getX() - origin.getX());
            theta = GeometryUtil.normalizeAngle(theta);

            // The indices 0 to 7 index CURSOR_NAMES and RESIZE_CURSORS, which share the N-to-NW
            // order of the CURSOR_ constants.
            int d = 0;

            // The eight tests split the circle unevenly. With π/16 added to or taken from each
            // boundary, the diagonal cursors get sectors 3π/8 wide and the axis cursors π/8 wide.
            // For example, NE covers (π/16, 7π/16] and N covers (7π/16, 9π/16]. E is the fallback
            // and covers both sides of zero, so theta is expected to be normalized before these
            // tests.
            if (DIVISIONS[0] - Math.PI*.0625 < theta && theta <= DIVISIONS[1] + Math.PI*.0625) {
                d = CURSOR_NE;
            } else if (DIVISIONS[1] + Math.PI*.0625 < theta && theta <= DIVISIONS[2] - Math.PI*.0625) {
                d = CURSOR_N;
            } else if (DIVISIONS[2] - Math.PI*.0625 < theta && theta <= DIVISIONS[3] + Math.PI*.0625) {
                d = CURSOR_NW;
            } else if (DIVISIONS[3] + Math.PI*.0625 < theta && theta <= DIVISIONS[4] - Math.PI*.0625) {
                d = CURSOR_W;
            } else if (DIVISIONS[4] - Math.PI*.0625 < theta && theta <= DIVISIONS[5] + Math.PI*.0625) {
                d = CURSOR_SW;
            } else if (DIVISIONS[5] + Math.PI*.0625 < theta && theta <= DIVISIONS[6] - Math.PI*.0625) {
                d = CURSOR_S;
            } else if (DIVISIONS[6] - Math.PI*.0625 < theta && theta <= DIVISIONS[7] + Math.PI*.0625) {
                d = CURSOR_SE;
            } else {
                d = CURSOR_E;
            }

            cursorId = d;
            isBoundsHotspot = true;
            e.consume();
        }
        else {
            // Icon representing a node edit operation
            cursorId = Cursor.HAND_CURSOR;
            e.consume();
        }

        if (isBoundsHotspot) {
            if (isRotateEvent(e)) {
                tool.setCursor(getRotateCursor(cursorId));
            } else {
                tool.setCursor(getScaleCursor(cursorId));
            }
        }
        else {
            // Here cursorId is a predefined AWT cursor type, not a direction index.
            tool.setCursor(Cursor.getPredefinedCursor(cursorId));
        }
    }

    private static Cursor getScaleCursor(int cursorId) {
        return Cursor.getPredefinedCursor(RESIZE_CURSORS[cursorId]);
    }

    private static Cursor getRotateCursor(int cursorId) {
        // Each direction's rotate cursor is built once and cached in a static array.
        Cursor cursor = ROTATE_CURSORS[cursorId];
        if (cursor == null) {
            final String name = "com/tallezo/mathdoc/controller/graphics2d/resources/Rotate" + CURSOR_NAMES[cursorId] + ".gif";
            Image image = WmiComponentUtil.getImage(name);

            if (RuntimePlatform.isWindows()) {
                // On Windows the cursor image is drawn into a 32x32 image.
                BufferedImage bufferedImage = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bufferedImage.createGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();

                image = bufferedImage;
            }

            // The hotspot sits at pixel (7, 7) of the cursor image.
            cursor = Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(7, 7), "Rotate" + CURSOR_NAMES[cursorId]);
            ROTATE_CURSORS[cursorId] = cursor;
        }
        return cursor;
    }
}
