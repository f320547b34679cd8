package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiDocumentScroller;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.UIManager;

/**
 * <p>The class WmiCaret implements the WmiPositionMarker interface as a
 * blinking caret that marks the current position in the document view.</p>
 */
public class WmiCaret implements WmiPositionMarker {

    // The blink delay is initialized by the first constructed caret.
    private static final int TIMER_UNINITIALIZED = -1;
    /**
     * Blink period in milliseconds. It is used when the look and feel reports a caret blink rate
     * of 0.
     */
    private static final int DEFAULT_TIMER_DELAY = 600;
    /**
     * All carets share this value. The first constructor fills it in from UIManager, so later
     * look-and-feel changes do not affect it.
     */
    private static int timerDelay = TIMER_UNINITIALIZED;

    protected WmiMathDocumentView docView;
    protected WmiScrollableContainerView container;

    private int left = 0;
    private int right = 0;
    private int top = 0;
    private int bottom = 0;
    private boolean visible = false;
    private boolean blinkOn = true;
    private WmiPositionedView caretView = null;
    private WmiModel caretModel = null;
    private int offset = 0;
    private long blinkTime = 0;

    /**
     * Timer used to time the repaints needed to make the marker blink.
     */
    private static Timer timer = new Timer();

    /**
     * <p>Constructor for creating a new marker.</p>
     *
     * @param view the document view in which the marker is to be placed.
     */
    public WmiCaret(WmiMathDocumentView view) {
        super();
        docView = view;
        // The document view serves as the container until updateCaretBounds supplies another one.
        container = docView;
        if (timerDelay == TIMER_UNINITIALIZED) {
            timerDelay = UIManager.getInt("TextPane.caretBlinkRate");
            // UIManager.getInt yields 0 when the key is absent, so a missing setting and an
            // explicit 0 both fall back to the default.
            if (timerDelay == 0) {
                timerDelay = DEFAULT_TIMER_DELAY;
            }
        }
    }

    /**
     * Replace the shared timer with a new one.
     */
    public static void resetTimer() {
        timer = new Timer();
    }

    /**
     * Cancel the timer altogether.
     */
    public static void cancelTimer() {
        timer.cancel();
    }

    /*
     * Repaints the caret area in the document view.
     */
    protected void repaint() {
        // A bottom of 0 means no bounds have been set yet, so there is nothing to repaint.
        if (container != null && bottom > 0) {
            Point cOffset = WmiViewUtil.offsetForContainer(container);
            Point borderOffset = container.getContainerOffset();
            int x = left + cOffset.x + borderOffset.x;
            int y = top + cOffset.y + borderOffset.y;
            // Bounds are inclusive, so a caret with left == right still covers one pixel; left 10
            // and right 10 give width 1.
            int width = (right - left) + 1;
            int height = (bottom - top) + 1;

            docView.repaint(x, y, width, height);
        }
    }

    /**
     * Method updateCaretBounds
     *
     * @param view a WmiScrollableContainerView to update bounds for
     * @param left an int that specifies the left edge of the caret
     * @param top an int that specifies the top edge of the caret
     * @param right an int that specifies the right edge of the caret
     * @param bottom an int that specifies the bottom edge of the caret
     *
     */
    public void updateCaretBounds(WmiScrollableContainerView view, int left, int top, int right, int bottom) {
        // A null view falls back to the document view. A visible caret is hidden first so its old
        // rectangle is repainted, then shown again so the new one is drawn and the blink restarts.
        boolean wasVisible = visible;

        if (wasVisible) {
            hide();
        }
        container = (view != null) ? view : docView;

        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        if (wasVisible) {
            show();
        }
    }

    /**
     * Render the caret.
     *
     * @param g the Graphics object used to draw the caret.
     */
    protected void drawCaret(Graphics g) {
        Color saveColor = g.getColor();
        g.setColor(Color.BLACK);
        Point offset = WmiViewUtil.offsetForContainer(container);
        // The line runs from top-right to bottom-left. Bounds with right > left give a slanted
        // caret, and equal edges give a vertical one.
        g.drawLine(getRight() + offset.x, getTop() + offset.y,
                getLeft() + offset.x, getBottom() + offset.y);
        g.setColor(saveColor);
    }

    protected int getBottom() {
        return bottom;
    }

    protected int getLeft() {
        return left;
    }

    protected int getRight() {
        return right;
    }

    protected int getTop() {
        return top;
    }

    /**
     * Place the caret in the given view at the given position.  A position
     * of -1 places the caret at the end of the view.
     */
    public void updateView(WmiPositionedView view, int pos) throws WmiNoReadAccessException {
        // The previous model and offset let the edit attributes be refreshed only when the caret
        // really moves.
        WmiModel originalModel = null;
        int originalOffset = offset;
        if (caretView != null) {
            originalModel = caretView.getModel();
        }

        caretView = view;
        caretModel = (view != null) ? view.getModel() : null;

        // -1 means the end of the view: the child count for composite views, the traversable count
        // for traversable views, otherwise 0.
        if (pos == -1) {
            if (view instanceof WmiCompositeView) {
                pos = ((WmiCompositeView) view).getChildCount();
            } else if (view instanceof WmiTraversableView) {
                pos = ((WmiTraversableView) view).getTraversableCount();
            } else {
                pos = 0;
            }
        }
        offset = pos;

        // I want to ensure that my position works as a lookup for the edit
        // attributes.  Okay, so if the model position is at offset 0,
        // that means that we want to look at the newly inherited attributes
        // for the first element in the model.  If the model position is at
        // an offset greater than zero, we want to get the attributes for the
        // element on the left side of the marker.
        if (view != null) {
            WmiModel myModel = view.getModel();
            if (myModel != null && (myModel != originalModel || offset != originalOffset)) {
                WmiMathDocumentModel doc = myModel.getDocument();

                // If we have a composite model now, look for the first (offset == 0) or
                // last (offset > 0) element.
                while (myModel instanceof WmiCompositeModel) {
                    WmiCompositeModel comp = (WmiCompositeModel) myModel;
                    int size = comp.getChildCount();
                    if (size > 0) {
                        if (offset == 0) {
                            myModel = comp.getChild(0);
                        } else {
                            myModel = comp.getChild(size - 1);
                        }
                    } else {
                        // We're here if we have an empty composite model.
                        break;
                    }
                }

                doc.getActiveEditAttributes().addAttributes(myModel.getAttributes());
            }
        }

        // The active container follows the caret's enclosing scrollable container, when there is
        // one.
        WmiScrollableContainerView c = WmiViewUtil.findEnclosingContainer(caretView);
        if (c != null && docView != null) {
            docView.setActiveContainer(c);
        }
        docView.notifyMarkerPositionChanged();
    }

    /**
     * <p>The method getBounds returns the bounding rectangle for the
     * marker.</p>
     *
     * @return the bounding rectangle for the marker in container coordinates.
     */
    @Override
    public Rectangle getBounds() {
        Point cOffset = WmiViewUtil.offsetForContainer(container);
        // Unlike repaint and the scroll methods, width and height here are the plain edge
        // differences, not padded by one.
        return new Rectangle(left + cOffset.x, top + cOffset.y, right - left, bottom - top);
    }

    /**
     * Get the position mark as a WmiViewPath.
     *
     * @return the view path of the caret, or null if the caret is not visible
     *  or has no view
     */
    @Override
    public WmiViewPath getViewPath() {

        WmiViewPath path = null;

        if (visible && caretView != null) {
            path = new WmiViewPath(caretView);

            // In a composite view, any offset past 0 is recorded as -1, the end-of-view value that
            // updateView also accepts.
            if (offset > 0 && caretView instanceof WmiCompositeView) {
                path.push(-1);
            } else {
                path.push(offset);
            }
        }
        return path;
    }

    /**
     * Get the model and position to which the mark refers.
     *
     * @return the model position, or null if the caret has no view or model
     */
    @Override
    public WmiModelPosition getModelPosition() {
        WmiModelPosition position = null;
        if (caretView != null && caretModel != null) {
            int modelOffset = offset;
            // Text view offsets are relative to the view's start. A view starting at model offset
            // 10 with caret offset 3 gives model offset 13.
            if (caretView instanceof WmiTextView) {
                modelOffset += ((WmiTextView) caretView).getStartOffset();
            }
            position = new WmiModelPosition(caretModel, modelOffset);
        }

        return position;
    }

    /**
     * Clears the focused view and repaints, so the caret disappears at once rather than at the
     * next blink.
     */
    @Override
    public void hide() {
        blinkOn = false;
        visible = false;
        docView.setFocusedView(null);
        this.repaint();

    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Paint the caret if necessary.
     *
     * @param g the Graphics used to render the caret.
     */
    @Override
    public void paint(Graphics g) {
        // Each paint draws according to the current blink phase, flips the phase once the period
        // has elapsed, and adds another repaint task to the shared timer. Blinking therefore
        // continues only while the caret is visible and being painted.
        if (visible) {
            if (blinkOn) {
                drawCaret(g);
            }

            long time = System.currentTimeMillis();
            if (blinkTime < time) {

                blinkOn = !blinkOn;
                blinkTime = time + timerDelay;

            }
            timer.schedule(new CaretRepainter(), timerDelay);
        }
    }

    /**
     * Scroll the view so that the caret is entirely visible.
     */
    @Override
    public void scrollVisible() {
        WmiDocumentScroller.scrollVisible(container, new Rectangle(left, top, right - left + 1, bottom - top + 1));
    }

    /**
     * Scroll the marker so that the view that is of interest is as close to the top of the
     * visible framing control as possible.
     */
    @Override
    public void scrollToTop() {
        WmiDocumentScroller.scrollToTop(container, new Rectangle(left, top, right - left + 1, bottom - top + 1));
    }

    /**
     * <p>Update the location of the caret in the displayed view.</p>
     *
     * @param model the model in which the marker is placed.
     * @param pos the position in the model.  A negative value on a text model
     *  indicates the end of the text.
     */
    @Override
    public void updateMarkerPosition(WmiModel model, int pos) throws WmiNoReadAccessException {
        offset = pos;

        if (model instanceof WmiTextModel) {
            int limit = ((WmiTextModel) model).getLength();
            // A negative position on a text model means the end of the text.
            if (offset < 0) {
                offset = limit;
            }
            // Move past the end of this text into following text siblings.
            while (offset > limit) {
                // Each pass either moves into the next text sibling, with this text's length
                // subtracted, or clamps to the end, so the loop always ends. Length 5 and position
                // 8 become position 3 in the following text sibling.
                WmiCompositeModel parent = model.getParent();
                int index = (parent != null) ? parent.indexOf(model) : -1;
                if (index >= 0 && index < parent.getChildCount() - 1) {
                    WmiModel sibling = parent.getChild(index + 1);
                    if (sibling instanceof WmiTextModel) {
                        offset -= limit;
                        model = sibling;
                        limit = ((WmiTextModel) model).getLength();
                    } else {
                        // We really should not end up here.
                        offset = limit;
                    }
                } else {
                    // Either the position was at the end of the document view or the
                    // text model seems to have been removed from the tree
                    offset = limit;
                }
            }
        }

        // The marker updating assumes a view rather than a model.
        // for text concerns, since the offset might refer to a
        // view offset rather than absolute model offset.
        WmiView view = WmiViewUtil.modelToView(docView, model, offset);
        if (view instanceof WmiPositionedView) {
            // The view found may start partway into the text model, so the offset becomes
            // view-relative. A negative offset selects the view's end.
            if (view instanceof WmiTextView) {
                if (offset >= 0) {
                    offset -= ((WmiTextView) view).getStartOffset();
                } else {
                    offset = ((WmiTextView) view).getLength();
                }
            }
            WmiPositionedView pView = (WmiPositionedView) view;
            pView.setPositionMarker(offset);

        } else {
            // When no positioned view holds the model position, the marker is removed from the
            // document view.
            docView.setPositionMarker(null);
        }
    }

    /**
     * Ensure the caret will be repainted in the correct location, whether
     * the model location has moved after an insert or the physical
     * model has been changed.
     */
    @Override
    public void resync() throws WmiNoReadAccessException {
        // Re-resolving from the model offset moves the caret to whichever view now holds that spot
        // after edits or relayout. Without a view and model the caret is cleared, but it is shown
        // in both cases.
        if (caretView != null && caretModel != null) {
            int modelOffset = offset;
            if (caretView instanceof WmiTextView) {
                modelOffset += ((WmiTextView) caretView).getStartOffset();
            }
            updateMarkerPosition(caretModel, modelOffset);

        } else {
            caretView = null;
            caretModel = null;
        }
        show();
    }

    /**
     * The tree lock is taken before the timer lock. Resetting blinkTime gives a full on-period
     * before the first toggle.
     */
    @Override
    public void show() {
        // Hold both locks so the caret state is fully set before
        // repainting and scheduling the next blink.
        synchronized (docView.getTreeLock()) {
            synchronized (timer) {
                blinkOn = true;
                visible = true;
                if (caretView != null) {
                    docView.setFocusedView(caretView);
                }
                this.repaint();
                blinkTime = System.currentTimeMillis() + timerDelay;
                timer.schedule(new CaretRepainter(), timerDelay);
            }
        }
    }

    @Override
    public WmiPositionedView getView() {
        return caretView;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public boolean isReadOnly() throws WmiNoReadAccessException {
        boolean readonly = false;
        // With no model under the caret, it reports writable.
        if (docView != null && caretModel != null) {
            // The model under the caret may be locked even if the document is not.
            WmiMathDocumentModel docModel = (WmiMathDocumentModel) docView.getModel();
            readonly = !docModel.isMutableModel(caretModel);
        }

        return readonly;
    }

    public class CaretRepainter extends TimerTask {

        @Override
        public void run() {
            // Runs on the timer's background thread, not the event dispatch thread.
            WmiCaret.this.repaint();
        }
    }
}
