package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.controller.edit.WmiMathDocumentEditUnixCopy;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiContainerView;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionInView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPosition;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.util.RuntimePlatform;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.im.InputMethodRequests;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class WmiMathDocumentMouseListener extends WmiMouseInputAdapter implements MouseWheelListener
{
    public static final int MOUSE_DRAGGED = 0;
    public static final int MOUSE_MOVED = 1;
    public static final int MOUSE_CLICKED = 2;
    public static final int MOUSE_PRESSED = 3;
    public static final int MOUSE_RELEASED = 4;
    public static final int MOUSE_ENTERED = 5;
    public static final int MOUSE_EXITED = 6;
    public static final int MOUSE_WHEEL_MOVED = 7;

    protected WmiMathDocumentView rootView = null;

    /**
     * The view that currently lies hierarchically under the mouse pointer.
     */
    private WmiView currentViewUnderMouse = null;

    /*
     * This class maintains the hierarchy of views under the mouse.  When mouse
     * movement is detected, any "mouseExit" events are dispatched to views that are
     * no longer in the MousePointer hierarchy, "mouseEntered" events are dispatched
     * to views that have been added, and "mouseMoved" events are dispatched to
     * views that persist.
     */
    private MousePathHierarchy viewHierarchyUnderMouse = new MousePathHierarchy();

    /**
     * The view that received the first "mousePressed" event in a drag operation.
     */
    private WmiView mouseDragView = null;

    /**
     * The controller used to dispatch events during a drag operation.
     */
    private WmiController mouseDragController = null;

    /**
     * The last Point detected from a MouseEvent
     */
    private Point lastMousePoint = null;

    /**
     * Whether a mouse button is currently down, tracked from pressed/released events.
     */
    private boolean mouseDown = false;

    /**
     * The model that triggerd the drag and drop action
     */
    private WmiModel dndModel = null;

    /**
     * The position, relative to the drop target view, where the mouse broke its
     * grip on the content of a model.  This may not be the same as the
     * <code>lastMousePoint</code>, since the mouse movement may have onsisted
     * of a single "press" event, followed by a (large) movement and then
     * release.
     */
    private Point mouseLocInDndView = null;

    /**
     * A runnable than when run asynchronously can cause the document view to
     * autoscroll
     */
    private Autoscroller scroller = null;

    /**
     * Boolean for autoscrolling
     */
    private boolean autoscrollEnabledOnNextDrag = false;
    
    /**
     * Boolean for menu override autoscroller state
     */
    private boolean autoscroll = true;
    /**
     * Set when a drop compponent has selected content so the mouse events will
     * be sent to the correct view.
     */
    private boolean mouseDragViewToReceiveMove = false;
    
    /** 
     * Set when a mouse action has left a selection in the document.
     * This is used to update the copy buffer on Unix.
     */
    
    private static boolean selectionMade=false;

    /*
     * Static block to load the Unix Copy object . Only need for linux
     * 
     */
    
   static {
   // On Unix, one instance is built when the class loads.
   if (RuntimePlatform.isUnix()) {
        new WmiMathDocumentEditUnixCopy();
    }
   }
    /**
     * Construct a new mouse listener for the given view.
     *
     * @param newRootView <code>WmiMathDocumentView</code> for which the
     * listener should listen.
     */
    public WmiMathDocumentMouseListener(WmiMathDocumentView newRootView)
    {
        rootView = newRootView;
    }

    /**
     * Saves the point of the last detected mouse event for later use
     */
    protected void saveMousePoint(MouseEvent e)
    {
        lastMousePoint = e.getPoint();
    }

    /**
     * Retrieves the last point at which a mouse event was detected
     */
    public Point getLastMousePoint()
    {
        return lastMousePoint;
    }

    /**
     * Obtain the view that is the source point of a drag and drop operation,
     * if any.
     *
     * @return <code>WmiView</code> that received the initial mouse
     * button press in a drag operation, or <code>null</code> if no such
     * event has been processed.
     */
    public WmiView getDragSourceView()
    {
        return mouseDragView;
    }

    /**
     * Obtain the view that is the destination point of a drag and drop
     * operation.  This is the view that lies under the current mouse position's
     * current location or, if the mouse button is still down, the last known
     * non-<code>null</code> location.  Note that this method does not hit
     * test on any views using the current mouse location.  It assumes that
     * view hit testing has already been computed, which it should have been,
     * upon processing mouse events.
     *
     * @return <code>WmiView</code> that lies under the mouse pointer's current
     * or last known position, or <code>null</code> if neither location is
     * known.
     */
    public WmiView getDropTargetView()
    {
        // While a button is held, this is the view last hit-tested during a drag; mouseReleased
        // clears it. Otherwise it falls back to the drag source view.
        return mouseDown ? currentViewUnderMouse : getDragSourceView();
    }

    /**
     * Records the dropped model and the drop location when a model is dragged and dropped.
     */
    public void notifyDragAndDropComplete(WmiModel model, Point mouseLocInView)
    {
        // Nothing is recorded unless some view is under the mouse.
        if (currentViewUnderMouse != null) {
            dndModel = model;
            mouseLocInDndView = mouseLocInView;

            // Clearing the drag view makes the next mouseDragged rebuild it from the dropped model
            // through modelToView.
            mouseDragView = null;
        }
    }
    /**
     * Has no effect.
     * @param State Boolean
     */
    public void setDispatchInhibit(boolean State)
    {
    }
    
    /**
     * This method allow a drop handler to set the mouse down view to the focused view
     * on it's pane
     * @param view to set drag view to
     */
    public void setMouseDragView(WmiView view)
    {
        mouseDragView = view;
    }
    
    /**
     * Set if the source view should be the target of the mouse events at the end of the drop
     * handling. Only used by drop handlers that move carets/selections
     * @param b boolean to enable sending move events to drag target 
     */
    public void setDragViewToReceiveMove(boolean b)
    {
        mouseDragViewToReceiveMove = b;
    }
    /**
     * Controls autoscroll
     * @param scroll enable/disable
     */
    public void setAutoscroll(boolean scroll)
    { 
        autoscroll = scroll;
    }
    /**
     * Return if the autoscroll is enabled for text drag. always true
     * unless the menu item is set to false
     * @return boolean
     */
    public boolean isAutoscrollEnabled()
    {
        return autoscroll;
    }
    
    /**
     * This method queries the clipboard manager for whether
     * it has dnd armed.
     *
     * @return boolean indicating whether a Drag and Drop is in progress.
     */
    public boolean isDragAndDropArmed()
    {
        boolean armed = false;
        WmiClipboardManager manager = rootView.getClipboardManager();
        armed = manager != null ? manager.isEnabled() : false;
        return armed;
    }

    /**
     * Arms or disarms drag and drop in the clipboard manager.
     */
    protected void armDragAndDrop(boolean enabled)
    {
        WmiClipboardManager manager = rootView.getClipboardManager();
        if (manager != null) {
            manager.armDragAndDrop(enabled);
        }
    }

    /**
     * Obtain a listener for the given view and an indictor of the type of
     * listener that is required.
     *
     * @param view <code>WmiView</code> for which a listener should be obtained.
     * @param dispatchType <code>int</code> indicating the type of listener.
     *
     * @return <code>Object</code> that should be assignable to either a
     * <code>MouseListener</code> or <code>MouseMotionListener</code>, depending
     * on the dispatch type, or <code>null</code> if the view doesn't expose
     * either type of listener.
     */
    protected Object getListenerFromViewAndEventType(WmiView view, int dispatchType)
    {
        Object listener = null;

        // no listeners are returned while the document input is locked
        if (!rootView.getInputLock().isLocked()) {
            // We'll obtain listeners using the controller, instead of the view.  This gives us
            // a finer degree of configurability for view actions.
            //
            // If we are dispatching a drag operation, use the original view that received the
            // mousePressed event for the life of the drag operation.  Otherwise, alternate views
            // could be returned within the hierarchy that do not have the
            // WmiMouseDragGestureRecognizer attached.  That would result in mouseDragged events
            // being lost.
            WmiController controller = mouseDragController != null ? mouseDragController : rootView.getViewFactory().getController(view);

            if (controller != null) {
                // The wheel type is tested first because MOUSE_WHEEL_MOVED (7) also satisfies ">=
                // MOUSE_CLICKED". Types 2 to 6 get the mouse listener and 0 to 1 the motion
                // listener, so new constants must keep this numbering.
                if (dispatchType == MOUSE_WHEEL_MOVED) {
                    listener = controller.getMouseWheelListener();
                } else if (dispatchType >= MOUSE_CLICKED) {
                    listener = controller.getMouseListener();
                } else if (dispatchType <= MOUSE_MOVED) {
                    listener = controller.getMouseMotionListener();
                }
            }
        }

        return listener;
    }

    /**
     * Dispatch a mouse event to a view, taking care not to consume the event.
     *
     * @param view <code>WmiView</code> that received the event
     * @param e <code>MouseEvent</code> that occurred while the mouse was over
     * the view
     * @param dispatchType <code>int</code> specifying the type of event to
     * dispatch.  Valid values are one of the <code>Mouse</code> constants
     * defined in this class, or in the <code>MouseMotionListener</code> and
     * <code>MouseListener</code> interfaces.
     */
    protected void dispatchToView(WmiView view, MouseEvent e, int dispatchType)
    {
        Object listener = getListenerFromViewAndEventType(view, dispatchType);

        // don't consume the event here
        if (listener != null) {

            // set the source of the event to the active view
            Object saveSource = e.getSource();
            // Listeners and updateSelection read coordinates relative to the event source, so the
            // source is switched to the view being served.
            e.setSource(view);

            // dispatch the event of 'dispatchType' to the given view.
            switch (dispatchType) {
                case MOUSE_DRAGGED:
                    // The autoscroller is rebuilt on every drag, so only the latest pointer
                    // position drives scrolling.
                    initiateAutoscroll((WmiPositionedView)view, e);
                    ((MouseMotionListener)listener).mouseDragged(e);
                    break;
                case MOUSE_MOVED:
                    ((MouseMotionListener)listener).mouseMoved(e);
                    break;
                case MOUSE_CLICKED:
                    ((MouseListener)listener).mouseClicked(e);
                    break;
                case MOUSE_PRESSED:
                    // only one view will persist the mouseDragView value
                    // within the same hierarchy
                    if (mouseDragViewToReceiveMove && mouseDragView != null && mouseDragView != view) {
                        WmiView oldFocus = mouseDragView;
                        mouseDragView = null;
                        mouseDragViewToReceiveMove = false;
                        rootView.notifyViewLostFocus(oldFocus);
                    }
                    // A press arms autoscroll for the following drag. Release and exit disarm it
                    // and stop any running scroller.
                    autoscrollEnabledOnNextDrag = true;
                    ((MouseListener)listener).mousePressed(e);
                    break;
                case MOUSE_RELEASED:
                    // mouseReleased resets the view used for proccessing drags
                    autoscrollEnabledOnNextDrag = false;
                    cancelAutoscroller();
                    ((MouseListener)listener).mouseReleased(e);
                    break;
                case MOUSE_ENTERED:
                    // Entering re-arms autoscroll only for button 1 when the event is not a popup
                    // trigger.
                    autoscrollEnabledOnNextDrag = (e.getButton() == MouseEvent.BUTTON1) && !e.isPopupTrigger();
                    ((MouseListener)listener).mouseEntered(e);
                    break;
                case MOUSE_EXITED:
                    autoscrollEnabledOnNextDrag = false;
                    cancelAutoscroller();
                    ((MouseListener)listener).mouseExited(e);
                    break;
                case MOUSE_WHEEL_MOVED:
                    ((MouseWheelListener)listener).mouseWheelMoved((MouseWheelEvent)e);
                    break;
            }

            // The original source is restored so callers further up the hierarchy, and
            // findEventSourceView, see the event as it arrived.
            e.setSource(saveSource);
        }

        // Regardless of the view, a mouseReleased event means the drag operation is completed,
        // so we'll reset the drag view so that we allow a new one to take its place
        if (dispatchType == MOUSE_RELEASED) {
            // The drag controller is always dropped on release. The drag view survives only when a
            // drop handler asked it to keep receiving moves.
            if (!mouseDragViewToReceiveMove) {
                mouseDragView = null;
            }
            mouseDragController = null;
        }
    }
    
    private void initiateAutoscroll(WmiPositionedView view, MouseEvent event)
    {
        // Any running scroller is stopped before a new one may start, so at most one autoscroll
        // thread exists per listener.
        cancelAutoscroller();

        if (autoscrollEnabledOnNextDrag && autoscroll) {
            scroller = Autoscroller.createAutoscroller(this, view, event);
        }
    }

    private void cancelAutoscroller()
    {
        if (scroller != null) {
            scroller.reset();
            scroller = null;
        }
    }

    /**
     * Obain the deepest view in the view tree that overlaps the given point.  We will
     * begin the test at the point specified by 'view'.
     *
     * @param X <code>int</code> containing the x-coordinate where the hit test should
     * begin, in local coordinates.
     * @param Y <code>int</code> containing the y-coordinate where the hit test should
     * begin, in local coordinates.
     *
     * @return <code>WmiView</code> that is deepest in the view hierarchy and intersects
     * the given point, or <code>view</code> if it does not contain children views
     * that intersect the point.
     */
    protected WmiView findView(WmiView view, int X, int Y)
    {
        WmiPositionedView child = null;
        WmiView found = null;

        boolean doLock = false;

        if (view instanceof WmiPositionedView) {
            // call getChildView only if we have the read lock...
            WmiModel model = null;
            try {
                model = view.getModel();
                if (model != null) {
                    // if we don't already own the write lock, then I'll aquire the read lock
                    if (!WmiModelLock.ownsWriteLock(model)) {
                        // The read lock is taken only when this thread does not hold the write
                        // lock. If it cannot be acquired, doLock stays false and no unlock is
                        // attempted.
                        doLock = WmiModelLock.readLock(model, true);
                    }
                    // Offsets are removed before getChildView, so the child lookup and the
                    // recursion both use coordinates local to this view.
                    X -= ((WmiPositionedView)view).getHorizontalOffset();
                    Y -= ((WmiPositionedView)view).getVerticalOffset();
                    child = ((WmiPositionedView)view).getChildView(new Point(X, Y));
                }
            } finally {
                if (doLock) {
                    WmiModelLock.readUnlock(model);
                }
            }

            // The lock is released before recursing, so each level takes and releases its own read
            // lock.
            if (child != null) {
                found = findView(child, X, Y);
            } else  {
                found = view;
            }
        }

        // This is null when the starting view is not a WmiPositionedView.
        return found;
    }

    /**
     * Obain the deepest view in the view tree that overlaps the given point specified
     * by the MouseEvent.  We will begin the test at the point specified by 'view',
     * and dispatch the supplied mouse event to the view at each step of the search.
     *
     * @param view <code>WmiView</code> at which the hit test should begin
     * @param e <code>MouseEvent</code> which represents a mouse event.  It is passed
     * to each view in the compsition path, and should be translated to the correct
     * coordinate system before this method is called.
     * @param dispatchType <code>int</code> which indicates how the event should be
     * dispatched.  Valid values are the <code>MOUSE_XXX</code> types defined in this
     * class.
     * @param depth <code>int</code> that indicates how deeply down the search
     * hierarchy we are.  At 0, 'view' represents the root view tree that is searched,
     * and each successively deeper level has depth + 1.  This parameter is used to
     * maintain a view hierarchy for the mouse path to facilitate mouse movement
     * tracking.
     */
    protected void findViewAndDispatch(WmiView view, MouseEvent e, int dispatchType, int depth)
    {
        WmiPositionedView child = null;
        int x = 0, y = 0;

        boolean dispatchInhibit = rootView.getInputLock().isLocked();

        // While input is locked, every event is consumed and nothing is dispatched. Only a press
        // beeps, so moves and drags stay silent.
        if (dispatchInhibit) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                Toolkit.getDefaultToolkit().beep();
            }
            e.consume();
        }

        // we maintain the view hierarchy for mouse move and mouse drag operations, so we'll
        // update the view in that path
        if (!dispatchInhibit) {
            // we will dispatch the event to this view, even if no child views are found
            // top-level views that are not positioned are not dispatched
            if (view instanceof WmiPositionedView) {

                if (dispatchType == MOUSE_MOVED) {
                    // NB:  This will poke the hierarchy of views into the MousePathHierarchy
                    // object.  That object will determine which views have been exited, entered
                    // and FINALLY, only then will it dispatch the mouseMoved events
                    viewHierarchyUnderMouse.setView(e, (WmiPositionedView)view, depth);
                }

                x = ((WmiPositionedView)view).getHorizontalOffset();
                y = ((WmiPositionedView)view).getVerticalOffset();

                // The event is moved into this view's local coordinates before the child lookup.
                // For example, with an offset of (10,20), a point at (15,25) becomes (5,5).
                e.translatePoint(-x, -y);
                child = ((WmiPositionedView)view).getChildView(e.getPoint());

                // if there is a child view at this view's coordinates, then we will
                // dispatch the event along the MouseEvent chain, so that the deepest
                // view in the view composition hierarchy receives the event first.
                if (child != null) {
                    // Recursing first means the deepest view gets the event, and any consumption
                    // there stops dispatch to its ancestors below.
                    findViewAndDispatch(child, e, dispatchType, depth + 1);
                } else if (dispatchType == MOUSE_MOVED) {
                    // We know that if we have reached this point, the coordinates fall
                    // within a bounding-box of the view specified by 'view'.  However, none
                    // of its child views intersect the point.  Thus, we can be assured that
                    // so that we understand that lower-level nodes in the hierarchy have
                    // been exited and will need to dispatch mouseExited events.
                    viewHierarchyUnderMouse.exitViews(e, depth + 1);
                }

                if (!e.isConsumed()) {
                    dispatchToView(view, e, dispatchType);
                }
                // Undoing the shift restores the caller's coordinates. Every path through this
                // method must keep the translations balanced.
                e.translatePoint(x, y);
            }
        }
    }

    /**
     * Process a "mouseDragged" event.  Can perform a hit test to determine which view
     * lies at the source of the event, and can compute other mouse coordinates if
     * necessary.
     */
    public void mouseDragged(MouseEvent e)
    {
        try
        {
            consumeOnActiveInputMethod(e);
    
            // Determine if the mouseDragged event is just the start of a drag
            // and drop operation. If that's the case, the dndModel will be
            // non-zero and we will want to reset it.
            boolean resetDndModel = (dndModel != null);
    
            // While drag and drop is armed, drag events are left to the clipboard manager and not
            // dispatched to views.
            if (!e.isConsumed() && !isDragAndDropArmed()) {
                saveMousePoint(e);
    
                WmiPositionedView srcView = findEventSourceView(e);
                // save view when dnd passes to another pane
                WmiPositionedView targetView = (WmiPositionedView) mouseDragView;
                
                if (!e.isConsumed()) {
                    
                    // we persist the value of currentViewUnderMouse outside the scope of this drag and drop 
                    // operation--this value should reflect the most recent view under the mouse
                    currentViewUnderMouse = findView(rootView, e.getX(), e.getY());
    
                    // If a model was dropped, the drag view becomes the view of that model
                    if (dndModel != null && WmiModelLock.readLock(dndModel, true)) {
                        try{
                            mouseDragView = WmiViewUtil.modelToView(rootView, dndModel, 0);
                        } catch (WmiNoReadAccessException nrae) {
                            WmiErrorLog.log(nrae);
                        } finally {
                            WmiModelLock.readUnlock(dndModel);
                        }
                        targetView = (WmiPositionedView) mouseDragView;
                    }
    
                    // When a drag view exists, the drag goes to it whatever lies under the
                    // pointer, in that view's container-relative coordinates.
                    if (targetView != null && targetView.getModel() != null) {
                        int x = 0, y = 0;
                        if (targetView != null) {
                            Point pt = WmiViewUtil.containerRelativeOffset(targetView);
                            x = pt.x;
                            y = pt.y;
                            e.translatePoint(-x, -y);
                        }
    
                        // If we're doing drag and drop, and the targetview is a container
                        // then we give a container view the chance to adjust the
                        // offset so it's pointing to the correct model.
                        // This is so drag and drop collapsing, expanding works
    
                        if (dndModel != null && targetView instanceof WmiContainerView) {
                            WmiContainerView container = (WmiContainerView)targetView;
                            container.setPositionMarker(0);
                            Point savePoint = e.getPoint();
                            // The event is moved to the recorded drop location only for
                            // onMousePressed, then moved back. For example, with the event at
                            // (40,50) and the drop point at (5,8), it is shifted by (-35,-42) and
                            // later by (+35,+42). This requires mouseLocInDndView to be non-null
                            // whenever dndModel is set.
                            e.translatePoint(-savePoint.x + mouseLocInDndView.x,
                                             -savePoint.y + mouseLocInDndView.y);
                            container.onMousePressed(e);
                            e.translatePoint( savePoint.x - mouseLocInDndView.x,
                                              savePoint.y - mouseLocInDndView.y);
                        }
    
    
                        
                        dispatchToView(targetView, e, MOUSE_DRAGGED);
                        e.translatePoint(x, y);
                    } else {
                        // Without a drag view, normal hit testing is used and the drag view stays
                        // null.
                        findViewAndDispatch(srcView, e, MOUSE_DRAGGED, 0);
                        mouseDragView = null;
                    }
                }
            }
    
            if (resetDndModel) {
                dndModel = null;
            }
    
            // If the event type is just a drag, then we may want to paint selection...
            if (!e.isConsumed() && dndModel == null && (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                if (!isDragAndDropArmed()) {
                    updateSelection(e);
                    
                } else {
                    
                    // We get here, and need root view's set cursor method if we are drag and dropping
                    // in another pane.
                    WmiPositionedView srcView = findEventSourceView(e);
                    srcView.getDocumentView().setCursor(WmiClipboardManager.getMoveCursor());
                }
            }
        } catch (Exception ex)
        {
            WmiErrorLog.log(ex);
        }  
    }

    /**
     * Process a "mouseMoved" event.  Can perform a hit test to determine which view
     * lies at the source of the event, and can compute other mouse coordinates if
     * necessary.
     */
    public void mouseMoved(MouseEvent e)
    {
        try
        {
            saveMousePoint(e);

            // When a drop handler asked for moves, they go to the drag view instead of the
            // hit-tested source, shifted by its absolute offset.
            WmiPositionedView srcView = mouseDragViewToReceiveMove && mouseDragView != null ? (WmiPositionedView)mouseDragView : findEventSourceView(e);

            if (mouseDragViewToReceiveMove && mouseDragView != null) {
                // set offset so the view gets the right point
                Point p  = WmiViewUtil.getAbsoluteOffset(srcView);
                e.translatePoint(-p.x, -p.y);
            }
            findViewAndDispatch(srcView, e, MOUSE_MOVED, 0);
        } catch (Exception ex)
                 {
                     WmiErrorLog.log(ex);
                 }

    }

    /**
     * Process a "mouseClicked" event.  Can perform a hit test to determine which view
     * lies at the source of the event, and can compute other mouse coordinates if
     * necessary.
     */
    public void mouseClicked(MouseEvent e)
    {
        try
        {
            consumeOnActiveInputMethod(e);
            if (!e.isConsumed()) {
                saveMousePoint(e);

                WmiPositionedView srcView = findEventSourceView(e);

                
                int count = e.getClickCount();
                // A single click inside a highlight never reached the views on press, because
                // mousePressed only arms drag and drop there. The press is dispatched here, before
                // the click, so the views still see a press and the caret or selection can move.
                if (enableDragOperation(e) && count == 1) {
                    findViewAndDispatch(srcView, e, MOUSE_PRESSED, 0);
                    if (!e.isConsumed() && isCaretPlacingEvent(e)) {
                        if (!e.isShiftDown()) {
                            snapToNearestView(e);
                        } else {
                            updateSelection(e);
                        }
                    }
                }
                findViewAndDispatch(srcView, e, MOUSE_CLICKED, 0);
                
                if (!e.isConsumed()) {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        // A double click selects a word and a triple click a paragraph. Higher
                        // counts only move the caret.
                        if (count > 1) {
                            snapToNearestView(e);
                            WmiPositionMarker marker = rootView.getPositionMarker();
                            WmiView view = marker != null ? marker.getView() : null;
                            WmiCommand command = null;
                            if (count == 2) {
                                command = WmiCommand.getCommandProxy("select.word");
                            } else if (count == 3) {
                                command = WmiCommand.getCommandProxy("select.paragraph");
                            }
                            if (command != null && view != null) {
                                ActionEvent event = new ActionEvent(view, 0, null);
                                command.actionPerformed(event);
                                e.consume();
                            }
                        }
                    } else 

                    /* If the middle button on UNIX was clicked then paste whatever 
                     * is in the global X Windows system selection buffer.
                     * This is commonly, but not always, the same as what is on the
                     * system clipboard.  Since a user would expect that what was
                     * selected by itself is there we run this command.
                     * This button does nothing on Windows or Mac.
                     */
                    if (e.getButton() == MouseEvent.BUTTON2) {
                        // This applies only to a single middle click on Unix. getSystemSelection
                        // returns null where the platform has no selection buffer.
                        if (count == 1 && RuntimePlatform.isUnix()) {

                            Toolkit tk = Toolkit.getDefaultToolkit();
                            Clipboard buffer = tk.getSystemSelection();
                            if (buffer != null) {
                                Transferable trans = buffer.getContents(null);

                                if (trans != null) {
                                    WmiCommand command = WmiCommand.getCommandProxy("MathDoc.Edit.Paste");

                                    if (command != null) {
                                        if (command.isEnabled(rootView)) {
                                            WmiDataActionEvent event = new WmiDataActionEvent(rootView, 0, null, trans);
                                            command.actionPerformed(event);
                                            e.consume();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // If event hasn't been consumed yet and an event occurs below the end of the document,
                // then we will place the caret at the end of the document.
                if (!e.isConsumed()) {
                    boolean end = rootView.isBelowDocument(e.getY()) && isCaretPlacingEvent(e);
                    if (end) {
                        WmiCommand.invokeCommand("move.document.end");
                    }

                    // We'll consume regardless of whether we just moved the cursor to the end of the
                    // document above, so that we don't cause background mouseClicked events above or
                    // below the end.
                    e.consume();
                }
            }
        } catch (Exception ex)
        {
            WmiErrorLog.log(ex);
        }  
    }

    /**
     * Process a "mousePressed" event.  Can perform a hit test to determine which view
     * lies at the source of the event, and can compute other mouse coordinates if
     * necessary.
     */
    public void mousePressed(MouseEvent e)
    {
        try
        {
            consumeOnActiveInputMethod(e);
            
            // mouseDown is set before any consume check, so getDropTargetView changes mode even
            // when the press is swallowed.
            mouseDown = true;

            rootView.notifyMousePressed(e);

            if (!e.isConsumed()) {
                WmiPositionedView srcView = findEventSourceView(e);

                saveMousePoint(e);

                // Cursor is on a highlight and drag and drop is enabled


                if (enableDragOperation(e)) {
                    armDragAndDrop(true);
                }
                else {

                    armDragAndDrop(false);
                    findViewAndDispatch(srcView, e, MOUSE_PRESSED, 0);
                    if (!e.isConsumed()) {
                        // The popup trigger is tested before caret placement, so a popup press
                        // does not move the caret.
                        if (isPopupTrigger(e)) {
                            rootView.notifyPopupRequest(rootView, e);
                            e.consume();
                        } else if (isCaretPlacingEvent(e)) {
                            snapToNearestView(e);
                            updateSelection(e);
                            e.consume();
                        } else if (isHighlightChangingEvent(e)) {
                            updateSelection(e);
                            e.consume();
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            WmiErrorLog.log(ex);
        }      
    }


    /**
     * Reports whether a drag operation should proceed or not
     */
    protected boolean enableDragOperation(MouseEvent e)
    {
        boolean enabled = false;
        boolean resizeCursor = false;
        Cursor c = rootView.getCursor();
        if (c.equals(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR))){
            resizeCursor = true;
        }
        
        // A press on a drawing canvas's selection goes to the canvas tools, which move the shapes.
        enabled = !resizeCursor && !(rootView.getSelection() instanceof G2DSelection) && rootView.isInHighlight(e);
        return enabled;
    }

    /**
     * Process a "mouseReleased" event.  Can perform a hit test to determine which view
     * lies at the source of the event, and can compute other mouse coordinates if
     * necessary.
     */
    public void mouseReleased(MouseEvent e)
    {
       
        // This runs before the try block and before any consume check. A selection left by
        // updateSelection is copied on Unix even when the release is consumed.
        if(RuntimePlatform.isUnix() && selectionMade){
             WmiCommand.invokeCommand("MathDoc.Edit.UnixCopy");
             selectionMade = false;
        }

        try
        {
            consumeOnActiveInputMethod(e);

            currentViewUnderMouse = null;
            mouseDown = false;

            // If we're doing dnd, and we're either using the selection to perform
            // the move or it was used as a target and has been deleted
            // we will need to update the selection due to selection locking etc..
            boolean dragHappening = isDragAndDropArmed();
            armDragAndDrop(false);

            if (!e.isConsumed()) {
                saveMousePoint(e);
                WmiPositionedView srcView = findEventSourceView(e);
                if (mouseDragView == null) {
                    findViewAndDispatch(srcView, e, MOUSE_RELEASED, 0);
                } else {
                    // A release during a drag goes to the drag view in that view's absolute
                    // coordinates, then the event is shifted back.
                    int x = 0, y = 0;
                    if (mouseDragView instanceof WmiPositionedView) {
                        Point pt = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)mouseDragView);
                        x = pt.x;
                        y = pt.y;
                        e.translatePoint(-x, -y);
                    }
                    dispatchToView(mouseDragView, e, MOUSE_RELEASED);
                    e.translatePoint(x, y);
                }

                if (!e.isConsumed() && isPopupTrigger(e)) {
                    rootView.notifyPopupRequest(rootView, e);
                    e.consume();
                }
                
                // Correct the selection if it hasn't been consumed during the drag and drop operation
                if (!e.isConsumed() && dragHappening&& srcView!=null) {
                    srcView.getDocumentView().getSelection();
                    snapToNearestView(e);
                }
            }

            // Drop data lasts only until the button is released.
            if (dndModel != null) {

                dndModel = null;
                mouseLocInDndView = null;
            }
        } catch (Exception ex)
        {
            WmiErrorLog.log(ex);
        }  
    }


    /**
     * Processes a "mouseEntered" event by recording the mouse point.
     */
    public void mouseEntered(MouseEvent e)
    {
        // we use findViewAndDispatch for mouse move and drag operations, as that maintains
        // a hierarchy of views so that mouseExited and mouseEntered events can be sent at
        // the appropriate times.

        saveMousePoint(e);
    }

    /**
     * Processes a "mouseExited" event by recording the mouse point and, unless a button
     * is down (a drag may autoscroll outside), dispatching "mouseExited" events to the
     * views under the mouse.
     */
    public void mouseExited(MouseEvent e)
    {
        saveMousePoint(e);
        if (!mouseDown) {
            viewHierarchyUnderMouse.exitViews(e, 0);
        }
    }

   /**
    * Processes a "mouseWheelMoved" event.  The event will be translated and passed down the
    * view hierarchy to those views with which the event intersects.
    */
   public void mouseWheelMoved(MouseWheelEvent e)
   {
       consumeOnActiveInputMethod(e);
       // Wheel hit testing always starts at the root view, whatever the event source.
       findViewAndDispatch(rootView, e, MOUSE_WHEEL_MOVED, 0);

       // An unhandled wheel event goes to the enclosing scroll pane, so ordinary scrolling still
       // works.
       if (!e.isConsumed()) {
           JScrollPane scrollPane = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, rootView);
           if (scrollPane != null) {
               scrollPane.dispatchEvent(e);
           }
       }
   }

   /**
    * Translates a MouseEvent into an event that can be processed by the source of the
    * event.
    */
    private WmiPositionedView findEventSourceView(MouseEvent e)
    {
        WmiPositionedView base = rootView;

        if (e != null) {
            Object evtSrc = e.getSource();
            // A null event or a source that is not positioned falls back to the root view.
            base = evtSrc instanceof WmiPositionedView ? (WmiPositionedView)evtSrc : rootView;
        }
        return base;
    }

    /**
     * isActive() is called on the input method requests handler and if it's
     * then inhibit any mouse events from making a change to the document
     */
    private void consumeOnActiveInputMethod(MouseEvent e)
    {
        InputMethodRequests input = rootView.getInputMethodRequests();
        if (input instanceof WmiInputMethodRequestHandler) {
            // While an input method is composing, mouse events are consumed so they cannot change
            // the document.
            if (((WmiInputMethodRequestHandler)input).isActive()) {
                e.consume();
            }
        }
    }

    /**
     * Update the selection upon a mouse event.  Note that this method is intended to
     * be applied only to views that have a well-defined root parent that is
     * the document.
     */
    public static void updateSelection(MouseEvent e)
    {
        if (e.isConsumed()) {
            return;
        }
        Object view = e.getSource();
        if (!(view instanceof WmiPositionedView)) {
            return;
        }

        WmiMathDocumentView docView = ((WmiView)view).getDocumentView();
        if (docView == null) {
            return;
        }

        WmiViewFactory factory = null;

        Point pt = e.getPoint();
        // The point becomes container-relative by adding the view's offset.
        Point viewPos = WmiViewUtil.containerRelativeOffset((WmiPositionedView)view);

        viewPos.x += pt.x;
        viewPos.y += pt.y;

        factory = docView.getViewFactory();

        // we need to find the nearest position where to place the cursor, since drag
        // selection can take place anywhere in the document, not just on the document.
        WmiViewPosition pos = WmiViewUtil.findNearestView((WmiPositionedView)view, viewPos);
        WmiPositionedView updateView = null;
        int offset = 0;

        if (pos != null) {
            if (factory != null) {
                updateView = pos.getView();
                offset = pos.getOffset();

                factory.updateSelection(updateView, offset);

                WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
                boolean locked = false;
                try {
                    locked = WmiModelLock.readLock(docModel, true);
                    WmiSelection selection = docView.getSelection();
                    WmiHighlightPainter painter = selection != null ? selection.getSelectionHighlighter() : null;
                    if (painter != null) {
                        Rectangle bounds = painter.getBounds();
                        // A highlight one pixel wide or less counts as no selection and collapses
                        // to a caret at the offset.
                        if (bounds == null || bounds.width <= 1) {
                            docView.setSelection(null);
                            updateView.setPositionMarker(offset);
                        }
                    }
                    // A static flag shared by all listeners, read on release for the Unix copy.
                    selectionMade=(docView.getSelection()!=null);//flag for Unix copy
                } finally {
                    if (locked) {
                        WmiModelLock.readUnlock(docModel);
                    }
                }
            }
        }
    }

    /**
     * Snap a view into position.  This method can only be applied to positioned views
     * that have a parent hierarchy that roots at a <code>WmiMathDocumentView</code>
     */
    public static void snapToNearestView(MouseEvent e)
    {
        WmiViewPosition pos = getNearestViewPosition(e, null);

        if (pos != null) {
            if (pos.snapToPosition()) {
                e.consume();
            }
        }
    }

    /**
     * Snap a mouse event to a view.
     *
     * @param e <code>MouseEvent</code> containing mouse coordinates that
     * are relative to the source of the event.  This is determined by the
     * "getSource" method of the event.  If the source is not a
     * <code>WmiPositionedView</code>, this method will not execute, and
     * no changes to the event will occur.
     * @param view <code>WmiView</code> from which the given relative
     * coordinates will be taken.  If this view is <code>null</code>, the
     * source of the event will be used.
     */
    public static void snapToNearestView(MouseEvent e, WmiView view)
    {
        WmiViewPosition pos = getNearestViewPosition(e, view);

        if (pos != null) {
            if (pos.snapToPosition()) {
                e.consume();
            }
        }
    }

    public static WmiViewPosition getNearestViewPosition(MouseEvent e, WmiView view)
    {
        // we need to find the nearest position where to place the cursor, since the mouse
        // may be located well away from the source view
        WmiPositionInView pinv = WmiViewUtil.getPositionInView(e, view);
        // getPositionInView is expected to return a non-null result here.
        WmiViewPosition pos = WmiViewUtil.findNearestView(pinv.getView(), pinv.getPosition());
        return pos;
    }

    /**
     * An object used to maintain the hierarchy under the mouse pointer.  This facilitates
     * tracking of enter and exit events to views so that mouse move events may be dispatched,
     * and for generating mouse enter/exit events at appropriate times.  This just implements
     * a lightweight stack for the hierarchy.
     */
    protected class MousePathHierarchy
    {
        private static final int ARRAY_GROWBY = 10;
        private WmiPositionedView[] hierarchy = null;

        /**
         * Set the view at a specified depth into the hierarchy.  Views that have been
         * previously exited will be marked.  Newly entered views will also be
         * marked.  All views will have "mouseMove" events dispatched to them.
         */
        public void setView(MouseEvent event, WmiPositionedView view, int depth)
        {
            // The array grows to depth + ARRAY_GROWBY slots, keeping old entries. For example,
            // depth 12 with length 10 gives 22 slots.
            if (hierarchy == null || depth >= hierarchy.length) {
                WmiPositionedView[] newArray = new WmiPositionedView[depth + ARRAY_GROWBY];

                if (hierarchy != null) {
                    System.arraycopy(hierarchy, 0, newArray, 0, hierarchy.length);
                }
                hierarchy = newArray;
            }

            // if we have a different view from last time, then we need to update the hierarchy
            if (view != hierarchy[depth]) {
                // if we had an existing hierarchy, we'll need to balance that out
                exitViews(event, depth);
                enterView(event, view, depth);
            }
        }

        /**
         * Physically exit a set of views, marking them and dispatching any "mouseExited"
         * events to them.  This is considered "balancing" all the events that occurred
         * before this was called.
         */
        public void exitViews(MouseEvent event, int depth)
        {
            Point base = null;

            if (hierarchy != null && depth < hierarchy.length) {
                // we'll compute everything relative to 'base', so that we don't have to keep
                // translating the mouse point relative to absolute position
                WmiPositionedView view = hierarchy[depth];
                // Points are taken relative to the view at the starting depth. If that slot is
                // empty, absolute coordinates are assumed.
                base = view != null ? WmiViewUtil.getAbsoluteOffset(view) : new Point(0, 0);

                // Deepest views are exited first, so children get mouseExited before their
                // parents.
                for (int i = hierarchy.length - 1; i >= depth; i--) {
                    view = hierarchy[i];
                    if (view != null) {
                        Point pos = WmiViewUtil.getAbsoluteOffset(view);
                        // For example, with the base at (100,40) and a descendant at (130,60), the
                        // point is shifted by (-30,-20) for that view and then restored.
                        int dx = pos.x - base.x;
                        int dy = pos.y - base.y;

                        // since base is merely an offset of the original point,
                        event.translatePoint(-dx, -dy);

                        // dispatch a mouseExited event for this view
                        dispatchToView(view, event, MOUSE_EXITED);

                        // before progressing, remove the exited view and translate the point back to
                        // its original location
                        event.translatePoint(dx, dy);
                        // Clearing the slot keeps enterView's assumption that the slot at a given
                        // depth is empty.
                        hierarchy[i] = null;
                    }
                }
            }
        }

        /**
         * Marks a view as entered and dispatches a "mouseEntered" event.  It is assumed
         * that any necessary balancing of exited and entered views has already taken place.
         */
        public void enterView(MouseEvent event, WmiPositionedView view, int depth)
        {
            // add the view to the hierarchy.  Here, we know that the view at [depth] is
            // null, because we've either just been exited, have never been set, or the
            // stuff at [depth] has been exited due to a change in the hierarchy
            hierarchy[depth] = view;
            dispatchToView(view, event, MOUSE_ENTERED);
        }
    }

    /**
     * This <code>Runnable</code> is responsible for poking the dispatch process
     * to make sure that mouseDragged events are sent while the mouse is physically
     * on the document.
     */
    protected static class Autoscroller implements Runnable
    {
        private static final int SCROLL_DELAY = 100;
        WmiMathDocumentView docView = null;
        boolean shutdown = false;
        Point offset = null;
        WmiMathDocumentMouseListener listener = null;

        private Autoscroller(WmiMathDocumentMouseListener listener, WmiMathDocumentView docView, Point pt) {
            this.listener = listener;
            this.docView = docView;
            Rectangle r = docView.getVisibleRegion();
            // The position is kept relative to the visible region, so it stays at the same place
            // on screen while the document scrolls under it.
            offset = (r != null) ? new Point(pt.x - r.x, pt.y - r.y) : pt;
        }

        /**
         * Construct an autoscroller for a given view.  Since this autoscroller may
         * not be necessary (the mouse may e located on the view, then
         * make sure that we are actually positioned outside the area so that the
         * scroller isn't wasting time.
         * 
         * @param listener <code>WmiMouseListener</code> which is requesting ti
         * incubate this autoscroller
         * @param view <code>WmiPositionedView</code> from which the owner of
         * the mouse event is positioned.
         * @param event <code>MouseEvent</code> containing the position of the
         * event.
         */
        protected static Autoscroller createAutoscroller(WmiMathDocumentMouseListener listener, WmiPositionedView view, MouseEvent event)
        {
            Autoscroller autoscroller = null;
            Point pt = event.getPoint();
            Point posOffset = WmiViewUtil.getAbsoluteOffset(view);
            pt.x = posOffset.x + pt.x;
            pt.y = posOffset.y + pt.y;
            boolean enabled = false;
            WmiMathDocumentView currDocView = view.getDocumentView();
            if (currDocView != null) {
                Insets insets = currDocView.getAutoscrollInsets();
                // The autoscroll insets are distances from the view's edges. A point nearer to an
                // edge than its inset starts scrolling.
                if (pt.x < insets.left || pt.x > currDocView.getWidth() - insets.right) {
                    enabled = true;
                }
                if (pt.y < insets.top || pt.y > currDocView.getHeight() - insets.bottom) {
                    enabled = true;
                }
            }

            // A thread is started only when scrolling is needed. Otherwise null is returned, which
            // cancelAutoscroller tolerates.
            if (enabled) {
                autoscroller = new Autoscroller(listener, currDocView, pt);
                Thread t = new Thread(autoscroller, "autoscroll" + autoscroller.hashCode());
                t.start();
            }

            return autoscroller;
        }

        public void reset()
        {
            shutdown = true;
        }

        
        /**
         * Loops until reset sets shutdown.
         */
        public void run()
        {
            try {
                while (!shutdown) {
                    // this will be in screen coordinates
                    final Rectangle r = docView.getVisibleRegion();
                    final Point pt = (r != null) ? new Point(offset.x + r.x, offset.y + r.y) : offset;

                    // Scrolling and dispatch run on the Swing event thread. This background thread
                    // only paces them every SCROLL_DELAY (100) milliseconds.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            docView.autoscroll(pt);

                            // we send another mouse event, since this autoscrolling is relative to
                            // the document position, not the mouse position

                            // re-get the offset in case the autoscroll changed it
                            Rectangle postScrollBounds = docView.getVisibleRegion();
                            if (postScrollBounds != null) {
                                // A drag is synthesized only when the visible region actually
                                // moved. This keeps the selection following the scroll without
                                // flooding events when scrolling has stopped.
                                if (postScrollBounds.x != r.x || postScrollBounds.y != r.y) {
                                    // The synthetic drag has zero modifiers and a click count of
                                    // 0. It is placed at the same on-screen offset within the new
                                    // region.
                                    MouseEvent event = new MouseEvent(docView, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), 0, offset.x + postScrollBounds.x, offset.y + postScrollBounds.y, 0, false); 
                                    // shutdown is checked again on the event thread, because reset
                                    // may run after this task was posted.
                                    if (!shutdown) {
                                        
                                        listener.findViewAndDispatch(docView, event, MOUSE_DRAGGED, 0);
                                    }
                                }
                            }
                        }
                    });
                    Thread.sleep(SCROLL_DELAY);
                }
            } catch (java.lang.InterruptedException e) {
                // An interrupt ends the loop; the thread then exits.
                WmiErrorLog.log(e);
            }

        }
    }

}
