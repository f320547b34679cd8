package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.view.math.WmiFencedView;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.Locale;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

/**
 * This class provides a default / generic implementation for
 * a <tt>WmiView</tt>.  Other views in the system extend this class to
 * get basic functionality and just add the requisite customization.
 */
public class WmiGenericView implements WmiPositionedView, WmiModelObserver
{
    /**
     * Cached document view. When null, getDocumentView looks it up through the hierarchy, and
     * quickRelease clears it.
     */
    private WmiMathDocumentView docView = null;
    private WmiModel model;
    private WmiCompositeView parent;
    protected int height = 0;
    protected int width = 0;
    protected int x = 0;
    protected int y = 0;
    protected int baseline = 0;
    // bit flags: 1 layout valid, 2 content valid, 4 force repaint, 8 check repaint
    private int validated = 0;
    /**
     * Indexed directly by a non-negative direction. It is allocated with 4 slots, so directions
     * must be 0 to 3.
     */
    protected WmiPositionedView[] neighbors = null;
    /**
     * Indexed by a negative direction mapped to -direction - 1, so -1 to -4 map to slots 0 to 3.
     */
    protected WmiPositionedView[] locations = null;
    private WmiModelObserver nextObserver = null;

    public WmiGenericView(WmiModel model, WmiMathDocumentView docView)
    {
        this(model, docView, null);
    }

    /**
     * Construct a view for the specified model and view, and set up the
     * view as a view of the model.
     *
     * @param model the model to which this view is related
     * @param parent the new parent view
     */
    public WmiGenericView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent)
    {
        this.model = model;
        this.parent = parent;
        this.docView = docView;

        // Registration happens only if a model was given. Copies made by copyView skip this
        // constructor and register themselves.
        registerObserver();
    }


    /**
     * Get the model associated with this view
     *
     * return a reference to the model associated with this view
     */
    public WmiModel getModel()
    {
        return this.model;
    }

    /**
     * A convenience method to get the reference for the
     * rectangle bounds of the View's current location.
     *
     */
    public Rectangle getBounds()
    {
        // A new Rectangle is built on each call, so callers can change it without moving the view.
        return new Rectangle(this.x, this.y, this.width, this.height);
    }

    /**
     * Get the parent view
     */
    public WmiCompositeView getParentView()
    {
        return this.parent;
    }

    /**
     * Set the parent view.  Setting a parent view does not automatically
     * add the view to the parent.
     */
    public void setParentView(WmiCompositeView parent)
    {
        this.parent = parent;
    }

    public Dimension getSize()
    {
       return new Dimension(this.width, this.height);
    }

    /**
     * Get the height of the view
     * @return the view height
     */
    public int getHeight()
    {
        return this.height;
    }

    /**
     * Set the height of the view
     */
    public void setHeight(int height)
    {
        this.height = height;
    }

    /**
     * Get the width of the view
     * @return the view width
     */
    public int getWidth()
    {
        return this.width;
    }

    /**
     * Set the width of the view
     */
    public void setWidth(int width)
    {
        this.width = width;
    }

    /**
     * @return the baseline of the view
     */
    public int getBaseline()
    {
        return this.baseline;
    }

    /**
     * Set the baseline of the view
     */
    public void setBaseline(int baseline)
    {
        this.baseline = baseline;
    }

    /**
     * Set the horizontal offset of the view
     * @param x the horizontal offset of the view
     */
    public void setHorizontalOffset(int x)
    {
        this.x = x;
    }

    /**
     * Set the vertical offset of the view
     * @param y the vertical offset of the view
     */
    public void setVerticalOffset(int y)
    {
        this.y = y;
    }

    /**
     * Get the horizontal offset of the view
     * @return the horizontal offset
     */
    public int getHorizontalOffset()
    {
        return this.x;
    }

    /**
     * Get the vertical offset of the view
     * @return the vertical offset
     */
    public int getVerticalOffset()
    {
        return this.y;
    }

    /**
     * Check whether the layout of this view is valid.
     *
     * @return true if the layout is valid.
     */

    public boolean isLayoutValid()
    {
        // Bit 1 is the layout-valid flag.
        if ((this.validated & LAYOUT_VALIDITY) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Check whether the content of this view is valid.
     *
     * @return true if the content is valid.
     */
    public boolean isContentValid() {
        // Bit 2 is the content-valid flag.
        if ((this.validated & CONTENTS_VALIDITY) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the given bits and leaves the others as they are.
     */
    public void markValid(int flag) {
        this.validated |= flag;
    }

    public void markInvalid(int flag) {
        this.validated &= ~flag;
    }

    /**
     * 0xc is 4 | 8, so the force-repaint and check-repaint bits are cleared together.
     */
    public void resetPaintFlags() {
        // clear the force and check repaint flags
        this.validated &= ~(0xc);
    }

    /**
     * Draw the view. Clients can use the path and bounds arguments to
     * ensure that the view appears as expected. This is normally done
     * by disabling drawing when this view is outside the visible
     * bounds of the drawing display. Implementations should ensure that
     * their subviews are added to the render path when drawing child
     * elements.
     *
     * @param g the graphics context in which the drawing is done
     * @param path the path used to traverse along the editor
     *            hierarchy to this view.
     * @param bounds a region of the view hierarchy to draw
     */
    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds)
    {
        // not implemented
    }

    /**
     * Invalidate the layout or content
     * of the view and all parent views.
     *
     * @param flags the layout flag or content flag
     */
    public void invalidate(int flags)
    {
        // All the given bits are cleared here. Only a layout invalidation (bit 1) travels upward,
        // and content invalidation stays local.
        this.validated &= ~flags;

        if (((flags & LAYOUT_VALIDITY) != 0) && parent != null) {
            // Propagation stops at the first ancestor whose layout is already invalid. That
            // ancestor's own ancestors were invalidated when it was, so the climb does not repeat.
            if (parent.isLayoutValid()) {
                parent.invalidate(LAYOUT_VALIDITY);
            }
        }
    }

    /**
     * Layout the view components.
     */
    public void layoutView() throws WmiNoReadAccessException
    {
        // Layout marks the view valid and sets the check-repaint bit, so the next paintDirty
        // repaints it.
        this.markValid(LAYOUT_VALIDITY);
        checkRepaint();
    }

    public void paintDirty() {
        // The view repaints if either repaint bit is set. The area grows by one pixel on every
        // side. For example, a view at absolute (10, 20) of size 30x5 repaints (9, 19, 32, 7).
        if ((this.validated & 0xc) != 0) {
            WmiMathDocumentView doc = getDocumentView();
            Point pt = WmiViewUtil.getAbsoluteOffset(this);
            doc.repaint(pt.x - 1, pt.y - 1, this.width + 2,
                this.height + 2);
        }
        // The repaint bits are cleared whether or not a repaint was issued.
        resetPaintFlags();
    }

    /**
     * Get the value for whether this object is marked as requiring a
     * screen update where it is drawn.
     * @return true if this node is marked by <code>forceRepaint</code>.
     */
    public boolean getForceRepaint() {
        if ((this.validated & FORCE_PAINT_VALIDITY) != 0) {

            return true;
        }
        return false;
    }

    /**
     * Get the value for whether this object is marked as an node that
     * should be tested to see if it needs to be updated where it is drawn.
     * @return true if this node is marked as needing a checkRepaint call.
     */
    public boolean getCheckRepaint() {
        if ((this.validated & CHECK_PAINT_VALIDITY) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mark this node as one that requires an update where
     * it is drawn on the screen. To reset, call <code>paintDirty</code>.
     */
    public void forceRepaint() {
        this.validated |= FORCE_PAINT_VALIDITY;
    }

    /**
     * Mark this node as one that should be tested to see if it requries
     * an update where it it drawn on the screen. To reset, call
     * <code>paintDirty</code>.
     */
    public void checkRepaint() {
        this.validated |= CHECK_PAINT_VALIDITY;
    }

    /**
     * Update the content for this view and its children.
     * The layout is invalidated and the content is marked valid.
     */
    public void updateView() throws WmiNoReadAccessException
    {
        // The layout is invalidated first, which also invalidates the parents, and then the
        // content is marked valid.
        this.invalidate(LAYOUT_VALIDITY);
        this.markValid(CONTENTS_VALIDITY);
    }

    /**
     * Release the view components
     */
    public void release()
    {
        // The factory gets the view while its model, parent and document are still attached.
        // quickRelease then clears them.
        WmiMathDocumentView doc = getDocumentView();
        if (doc != null) {
            WmiViewFactory factory = doc.getViewFactory();
            if (factory != null) {
                factory.releaseView(this);
            }
        }
        quickRelease();
    }

    /*
     * Empties the fields in this view and releases the model so
     * we won't have pointers back to things.
     */
    public void quickRelease()
    {
        // The observer must be released before the model is nulled, because releaseObserver
        // reaches the model through this.model.
        this.releaseObserver();
        this.model = null;
        this.parent = null;
        this.docView = null;
    }

    /**
     * Get a debug print string for this view.
     *
     * @param indent spaces to indent
     */

    public String debugPrint(int indent) throws WmiNoReadAccessException
    {
        StringBuffer sb = new StringBuffer();

        // This needs a model. It cannot be used after quickRelease.
        String name = getModel().getTag().toString();
        sb.append(createIndent(indent));
        sb.append("<");
        sb.append(name);
        sb.append(" x = ");
        sb.append(this.x);
        sb.append(" y = ");
        sb.append(this.y);
        sb.append(" width = ");
        sb.append(this.width);
        sb.append(" height = ");
        sb.append(this.height);
        sb.append("/>");

        return sb.toString();
    }

    /**
     * Returns the String used by a debugging routine to describe this View.
     *
     * @return a String containing the name of this object's model tag if
     *         the tag is
     *         non-<code>null</code>; the class object if the tag is
     *         <code>null</code>
     */
    public String getDebugName()
    {
        WmiModelTag tag = null;
        tag = getModel().getTag();
        // Uses the class name when the model has no tag. The model itself must still be non-null.
        String name = tag != null ? tag.toString() : this.getClass().toString();
        return name;
    }

    /**
     * This class exposes no accessible context and always returns null.
     */
    public AccessibleContext getAccessibleContext() {
        return null;
    }

    protected AccessibleContext createAccessibleContext() {
        return new WmiAccessibleContext();
    }

    /**
     * Set the position marker on the layout object.
     *
     * @param offset the vertical offset of the marker
     */
    public void setPositionMarker(int offset) {
        // not implemented generically
    }

    /**
     * Select a view based on the absolute position within the editor.
     *
     * @param pt the mouse location
     * @return the view that best matches this position or null
     *              if no match is found.
     */
    public WmiPositionedView getChildView(Point pt) {
        return null;
    }

    public boolean getIntersectingChildViews(Shape pickShape, WmiAggregateSelection selection, int pickDepth)
    {
        return false;
    }

    public WmiPositionedView getViewForNavigation(int direction, Point lastPos)
    {
        // Navigation in any direction uses the child nearest to lastPos. In this class that is
        // always null.
        return (this.getNearestChildView(lastPos));
    }

    /**
     * Select a view based on an absolute position within the editor. If
     * the position does not correspond to a view then the nearest view
     * is returned.
     *
     * @param pt the mouse location
     * @return the view that best matches this position
     */
    public WmiPositionedView getNearestChildView(Point pt) {
        // not implemented
        return null;
    }

    /**
     * Get the document view for this view
     * @return The <code>WmiMathDocumentView</code> for
     *              this view hierarchy
     */
    public WmiMathDocumentView getDocumentView()
    {
        // Looked up once and cached. Later changes of parent do not refresh it until quickRelease
        // clears the cache.
        if (this.docView == null) {
            this.docView = WmiViewUtil.getDocumentView(this);
        }

        return this.docView;
    }

    /**
     * Return a copy of this view. The copy is registered as an
     * observer of the model.
     */

    public WmiView copyView()
    {
        WmiGenericView view = null;

        try {
            // clone does not run a constructor, so the copy has to register as a model observer
            // itself. If cloning fails, the error is logged and null is returned.
            view = (WmiGenericView)clone();
            view.registerObserver();    // This registers the view to get model notifications, for when the model State changes
        } catch(CloneNotSupportedException ex) {
            WmiErrorLog.log(ex);
        }

        return (WmiView)view;
    }

    /**
     * Get the zoom factor from the parent view, or 133 if there is
     * no positioned parent view.
     */
    public int getZoomFactor() {
        // 133 is used when there is no positioned parent. Otherwise the value comes from the
        // nearest positioned ancestor.
        int zoom = WmiMathDocumentModel.DEFAULT_ZOOM;
        WmiView parent = getParentView();
        if (parent instanceof WmiPositionedView) {
            zoom = ((WmiPositionedView)parent).getZoomFactor();
        }
        return zoom;
    }

    /**
     * This checks to see if the current thread has read access to the model that
     * this view is associated with, either through a read lock or by owning
     * the write lock.  Otherwise an exception is thrown.
     */
    protected void verifyReadLock() throws WmiNoReadAccessException
    {
        // Read access means holding the read lock or owning the write lock. A view without a model
        // always throws.
        if(this.model != null && (WmiModelLock.hasLock(this.model, WmiModelLock.READ_LOCK) || WmiModelLock.ownsWriteLock(this.model))) {
            return;
        }
        throw new WmiNoReadAccessException(this.model);
    }

    /**
     * This checks to see if the current thread has the update lock for the model that
     * this view is associated with.
     */
    protected void verifyUpdateLock() throws WmiNoUpdateAccessException
    {
        if (this.model != null && WmiModelLock.hasLock(this.model, WmiModelLock.UPDATE_LOCK)) {
            return;
        }
        throw new WmiNoUpdateAccessException (this.model);
    }

    /**
     * This is the same test as verifyUpdateLock, but it returns false instead of throwing.
     */
    protected boolean hasUpdateLock() {
        if (this.model != null && WmiModelLock.hasLock(this.model, WmiModelLock.UPDATE_LOCK)) {
            return true;
        }
        return false;
    }

    /**
     * Protected method to create spaces for debug output
     */
    protected String createIndent(int indent)
    {
        // One space per unit of indent. A negative indent throws NegativeArraySizeException.
        byte[] array = new byte[indent];
        Arrays.fill(array, (byte)' ');
        return new String(array);
    }

    /**
     * Get the next view in the given direction. Non-negative directions
     * look up the neighbouring views; negative directions look up the
     * stored horizontal locations.
     */
    public WmiPositionedView getNextView(int direction)
    {
        WmiPositionedView next = null;
        // Directions 0 and above read neighbors, and negative ones read locations. If the array
        // was never set, the result is null.
        if(direction >= 0){
            if(this.neighbors != null){
                next = this.neighbors[direction];
            }
        }else{
            if(this.locations != null){
                // Maps -1 to slot 0 and -4 to slot 3.
                int index = (direction * -1) -1;
                next = this.locations[index];
            }
        }
        return next;
    }

    public void setNextView(WmiPositionedView view, int direction)
    {
        WmiPositionedView nextView = view;
        // A view that is not navigable is stored as null, so navigation never lands on it.
        if (nextView != null && !nextView.isNavagableView()) {
            nextView = null;
        }

        if(direction >= 0){
            // The arrays are created on the first store, with 4 slots each. A direction outside
            // the range throws ArrayIndexOutOfBoundsException.
            if(this.neighbors == null) {
                this.neighbors = new WmiPositionedView[TRAVERSAL_DIRECTIONS];
            }
            this.neighbors[direction] = nextView;
        }else{
            if(this.locations == null){
                this.locations = new WmiPositionedView[LOCATION_POINTS];
            }
            int index = (direction * -1) -1;
            this.locations[index] = nextView;
        }
    }


    public void addNavigationLinks()
    {
    }


    /**
     * Indicates whether or not this view can be reached by
     * simply navigating through the view hierarchy. Most
     * views can be traversed but some, such as line end markers,
     * cannot.
     */
    public boolean isNavagableView()
    {
        return true;
    }


    public WmiModelObserver getNextObserver() {
        return this.nextObserver;
    }

    public void setNextObserver(WmiModelObserver observer) {
        this.nextObserver = observer;

    }

    public void registerObserver() {
        // A view without a model observes nothing. This also covers views after quickRelease.
        if (this.model != null) {
            this.model.addObserver(this);
        }
    }

    public void releaseObserver()  {
        if (this.model != null) {
            this.model.releaseObserver(this);
        }
    }



    /**
     * An accessibility context that reports this view's bounds, location and state. Setters and
     * focus listeners are ignored.
     */
    protected class WmiAccessibleGenericView extends AccessibleContext implements AccessibleComponent {
        protected Boolean viewIsPhysical = null;

        public WmiAccessibleGenericView() {
            this(null);
        }

        public WmiAccessibleGenericView(String name, String description) {
            this(name);
            if (description != null) {
                setAccessibleDescription(description);
            }
        }

        public WmiAccessibleGenericView(String name) {
            // With no name given, the name falls back to the model's tag name, and it can end up
            // null.
            if (name == null) {
                WmiModel accModel = getModel();
                if (accModel != null) {
                    WmiModelTag tag = accModel.getTag();
                    if (tag != null) {
                        name = tag.getName();
                    }
                }
            }
            setAccessibleName(name);
        }

        public Accessible getAccessibleChild(int i) {
            return null;
        }

        public int getAccessibleChildrenCount() {
            return 0;
        }

        public int getAccessibleIndexInParent() {
            // Returns -1 when there is no parent or this context is not among the parent's
            // children. The scan stops at the first match.
            int index = -1;
            Accessible accParent = getAccessibleParent();
            if (accParent != null) {
                AccessibleContext parentContext = accParent.getAccessibleContext();
                int children = parentContext.getAccessibleChildrenCount();
                for (int i=0; i < children && index < 0; i++) {
                    if (parentContext.getAccessibleChild(i).getAccessibleContext() == this) {
                        index=i;
                    }
                }
            }
            return index;
        }

        public Accessible getAccessibleParent() {
            return getParentView();
        }

        public AccessibleRole getAccessibleRole() {
            return AccessibleRole.SWING_COMPONENT;
        }

        /**
         * VISIBLE, FOCUSABLE and TRANSIENT are always reported. FOCUSED is added only when the
         * caret is on this view.
         */
        public AccessibleStateSet getAccessibleStateSet() {
            AccessibleStateSet set = new AccessibleStateSet();
            set.add(AccessibleState.VISIBLE);
            set.add(AccessibleState.FOCUSABLE);
            set.add(AccessibleState.TRANSIENT);
            WmiModel viewModel = getModel();
            if (docView != null) {
                WmiCaret caret = WmiGenericView.this.docView.getCaret();
                if (caret != null && WmiGenericView.this == caret.getView()) {
                    set.add(AccessibleState.FOCUSED);
                }
            }
            if (viewModel != null) {
                WmiMathDocumentModel docModel = viewModel.getDocument();
                // Unlock only if this call actually took the lock, so a lock held by the caller is
                // left alone.
                boolean locked = WmiModelLock.readLock(docModel, true);
                try {
                    // If the document cannot be read, EDITABLE is left out and the error is
                    // logged.
                    if (docModel.isMutableModel(viewModel)) {
                        set.add(AccessibleState.EDITABLE);
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    if (locked) {
                        WmiModelLock.readUnlock(docModel);
                    }
                }
            }
            return set;
        }

        public Locale getLocale() throws IllegalComponentStateException {
            return Locale.getDefault();
        }

        public void addFocusListener(FocusListener l) {
        }

        public boolean contains(Point p) {
            boolean result = false;
            // The bounds start at the view's own origin, so p is in the view's own
            // coordinates.
            Rectangle bounds = new Rectangle(getSize());
            if (p != null && bounds != null) {
                result = bounds.contains(p);
            }
            return result;
        }

        public Accessible getAccessibleAt(Point p) {
            // The hit test goes through the whole document view, not just this view's children.
            WmiMathDocumentView view = WmiGenericView.this.getDocumentView();
            WmiView child = view.getNearestChildView(p);
            return (Accessible)child;
        }

        public Color getBackground() {
            return null;
        }

        public Rectangle getBounds() {
            return WmiGenericView.this.getBounds();
        }

        public Cursor getCursor() {
            return null;
        }

        public Font getFont() {
            return null;
        }

        public FontMetrics getFontMetrics(Font f) {
            return null;
        }

        public Color getForeground() {
            return null;
        }

        public Point getLocation() {
            return new Point(WmiGenericView.this.getHorizontalOffset(),
                    WmiGenericView.this.getVerticalOffset());
        }

        public Point getLocationOnScreen() {
            WmiMathDocumentView currentDocView = WmiGenericView.this.getDocumentView();
            // Screen position is the document's screen position plus this view's absolute offset
            // inside the document.
            Point p = currentDocView.getLocationOnScreen();
            Point offset = WmiViewUtil.getAbsoluteOffset(WmiGenericView.this);
            p.translate((int)offset.getX(), (int)offset.getY());
            return p;
        }

        public Dimension getSize() {
            return WmiGenericView.this.getSize();

        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isFocusTraversable() {
            return true;
        }

        public boolean isShowing() {
            return true;
        }

        public boolean isVisible() {
            return true;
        }

        public void removeFocusListener(FocusListener l) {
            System.err.println("Attempt to remove focus listener to view " + getAccessibleName());
        }


        public void requestFocus() {
            System.err.println("Attempt to request focus on view " + getAccessibleName());
        }
        public void setBackground(Color c) {
        }
        public void setBounds(Rectangle r) {
        }
        public void setCursor(Cursor cursor) {
        }
        public void setEnabled(boolean b) {
        }
        public void setFont(Font f) {
        }

        public void setForeground(Color c) {
        }
        public void setLocation(Point p) {
        }

        public void setSize(Dimension d) {
        }
        public void setVisible(boolean b) {
        }
        public AccessibleComponent getAccessibleComponent() {
            return this;
        }

        /**
         * Property changes are not fired for this view; this is a no-op.
         */
        public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        }



        /**
         * Whether this view lies under the root physical view of its
         * enclosing switchable view, if any. The result is cached after
         * the first call.
         */
        public boolean isPhysicalView() {
            // The result is cached for the lifetime of this context. It reflects the view
            // hierarchy as it was at the first call.
            if (this.viewIsPhysical == null) {
                // The answer is true when there is no switchable ancestor or it has no root
                // physical view.
                boolean isPhysicalView = true;
                WmiSwitchableCompositeView switchView = (WmiSwitchableCompositeView)WmiViewUtil.findAncestorOfClass(WmiGenericView.this, WmiSwitchableCompositeView.class);
                if (switchView != null) {
                    WmiRowView physical = switchView.getRootPhysicalView();
                    if (physical != null) {
                        isPhysicalView = WmiViewUtil.isViewAncestorOfView(physical, (WmiView)WmiGenericView.this);
                    }
                }
                this.viewIsPhysical = isPhysicalView;
            }
            return this.viewIsPhysical.booleanValue();
        }
    }

    public int doExplicitLinebreak(WmiParagraphView linebreakUser)
        throws WmiNoReadAccessException {
        // Returns 0 because a generic view takes no explicit break.
        return LINEBREAK_FAIL;
    }

    public int doImplicitLinebreak(WmiParagraphView linebreakUser,
                                   int pos, int breakWidth, int outsideLeftMargin)
        throws WmiNoReadAccessException
    {
        // Returns 2 once a split is made, and 0 if this view is not found in its parent. The
        // parent must be non-null.
        int success = LINEBREAK_FAIL;
        WmiCompositeView composite = getParentView();

        int index = composite.indexOf(this);
        if (index >= 0) {
            success = LINEBREAK_SUCCESS_INCREMENT;
            if (linebreakUser.isStartOfLine(this)){
                //This view starts the line, so split after it.
                linebreakUser.split(composite, index+1, 0);
            }else{
                //Otherwise split before this view.
                linebreakUser.split(composite, index, 0);
            }
        }

        return success;
    }

    public int doForcedLinebreak(WmiParagraphView linebreakUser,
                                 int pos, int breakWidth)
        throws WmiNoReadAccessException {
        // Returns 0 because a generic view offers no forced break.
        return LINEBREAK_FAIL;

    }

    public boolean hasGoodBreakpoint (int pos, int breakWidth,
                                          int outsideLeftMargin)
        throws WmiNoReadAccessException {
        // A generic view reports no good breakpoint.
        return false;
    }


    /**
     * Wraps the view in a new, empty fenced view at the same position in its parent. If the
     * wrapper cannot be built, the original view is returned unchanged.
     */
    public static WmiPositionedView addBrackets(WmiPositionedView view)
        throws WmiNoReadAccessException
    {
        WmiFencedView replacement = null;

        //Add a fenced wrapper
        WmiMathDocumentView docView =  view.getDocumentView();
        WmiMathDocumentModel document = (WmiMathDocumentModel)docView.getModel();
        WmiModel fractionModel = view.getModel();
        // The font style comes from the enclosing MATH model's font_style_name. When there is no
        // such ancestor or attribute, null is passed.
        WmiModel wrapper = WmiModelUtil.findAncestorOfTag(fractionModel, WmiModelTag.MATH);
        WmiAttributeSet set = (wrapper != null) ? wrapper.getAttributesForRead() : null;
        String styleName  = (set != null) ? (String) set.getAttribute("font_style_name") : null;
        WmiMathContext context = new WmiMathContext(document.getFontStyle(styleName));

        try {
            WmiModel[] kids = new WmiModel[0];
            WmiMathFencedModel model = new WmiMathFencedModel(document, kids, context);
            replacement = new WmiFencedView(model, view.getDocumentView());
        } catch (WmiInvalidModelInitializationException e) {
            WmiErrorLog.log(e);
        }

        WmiCompositeView parent = view.getParentView();
        int index = parent.indexOf(view);
        if (replacement != null && index >= 0) {
            // The view is moved into the wrapper first, and then the wrapper takes the view's old
            // slot in the parent.
            replacement.appendView(view);
            parent.replaceChild(replacement, index);
            replacement.setParentView(parent);
        }

        if (replacement != null) {
            // The wrapper stops observing its fenced model before layout. Layout runs even if the
            // view was not found in its parent.
            replacement.releaseObserver();
            replacement.layoutView();
        }


        return (replacement != null) ? (WmiPositionedView) replacement : view;
    }

    /**
     * Returns true only for a MATH_ROW with two or more children, or a chain of single-child
     * MATH_ROWs that ends in one. An empty row gives false. For example, row(row(a, b)) gives
     * true, and row(a) gives false when a is not a row.
     */
    public static boolean areBracketsRequired(WmiModel model)
        throws WmiNoReadAccessException
    {
        boolean outcome= false;

        if (model instanceof WmiCompositeModel
            && model.getTag()==WmiModelTag.MATH_ROW)
        {
            int count = ((WmiCompositeModel)model).getChildCount();
            if (count==1){
                outcome = areBracketsRequired(((WmiCompositeModel)model).getChild(0));
            }else if (count > 1){
                outcome = true;
            }
        }
        return outcome;
    }

    /**
     * Set the cursor to the input.
     */
    public void setCursor(Cursor cursor)
    {
        // Delegates to the parent, so the parent must be set.
        parent.setCursor(cursor);
        return;
    }

    /**
     * Get the height constraint, if any, for this view.
     * @return -1 if there is no height constraint, otherwise return
     * the constraint value
     */
    public int getHeightConstraint()
    {
        int heightConstraint = DIMENSION_UNCONSTRAINED;
        // The value comes from the nearest positioned ancestor. When there is none, -1 means
        // unconstrained.
        if (parent instanceof WmiPositionedView) {
            heightConstraint = ((WmiPositionedView) parent).getHeightConstraint();
        }
        return heightConstraint;
    }

    /**
     * Return the width constraint, if any, for this view, as reported
     * by the parent view.
     *
     * @param ignoreTopLevelView passed on to the parent view
     *
     * @return -1 if there is no width constraint (i.e. the width
     * should be considered to be infinite), otherwise return the
     * constraint value.
     */
    public int getWidthConstraint(boolean ignoreTopLevelView)
    {
        int widthConstraint = DIMENSION_UNCONSTRAINED;
        if (parent instanceof WmiPositionedView) {
            widthConstraint = ((WmiPositionedView) parent).getWidthConstraint(ignoreTopLevelView);
        }
        return widthConstraint;
    }

}
