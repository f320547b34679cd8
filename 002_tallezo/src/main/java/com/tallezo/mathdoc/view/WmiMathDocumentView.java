package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.WmiDocumentType;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.controller.WmiInputMethodRequestHandler;
import com.tallezo.mathdoc.controller.WmiMathDocumentKeyListener;
import com.tallezo.mathdoc.controller.WmiMathDocumentMouseListener;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.controller.graphics2d.G2DDefaultDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiInputLock;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelPathInterval;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.math.WmiMathCaret;
import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.im.InputMethodRequests;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class WmiMathDocumentView extends JComponent implements WmiCompositeView, WmiPositionedView, WmiScrollableContainerView, InputMethodListener, FocusListener, Scrollable, Autoscroll {

    /**
     * Default indentation for drawing the inner paragraph. This
     * indentation is applied to every paragraph in the worksheet.
     */
    protected static final int DEFAULT_INDENT = 5;
    // context indices for the color table
    /** Index of the background color in this view's color table. */
    public static final int BACKGROUND_COLOR_INDEX = 0;
    /** Index of the foreground color in this view's color table. */
    public static final int FOREGROUND_COLOR_INDEX = 1;
    /** Index of the caret color in this view's color table. */
    public static final int CARET_COLOR_INDEX = 2;
    /** Index of the selection foreground in this view's color table. */
    public static final int SELECTION_FOREGROUND_COLOR_INDEX = 3;
    /** Index of the selection background in this view's color table. */
    public static final int SELECTION_BACKGROUND_COLOR_INDEX = 4;
    /** The number of colors contained in the color table of this document. */
    public static final int COLOR_INDEX_TABLE_SIZE = 5;
    /** The color resource key for this class's color lookups */
    public static final String RESOURCE_PREFIX = "TextPane";
    /**
     * The default width for line breaking.
     */
    public static final int DEFAULT_BREAK_WIDTH = 400;
    /**
     * Default width for this view.
     */
    protected static final int DEFAULT_WIDTH = 500;
    /**
     * Default height for this view.
     */
    protected static final int DEFAULT_HEIGHT = 400;
    /**
     * This inset band triggers drag autoscroll, in pixels on each side.
     */
    public static final Insets SCROLL_INSETS = new Insets(8, 8, 8, 8);
    /**
     * This is the step in pixels for both drag autoscroll and unit scroll increments.
     */
    public static final int SCROLL_INCREMENT = 15;
    public static final WmiDocumentType DOCUMENT_TYPE_DEFAULT = new WmiDocumentType();
    /**
     * Client property used to store the pointer to the view associated with a given
     * component.
     * @see javax.swing.JComponent#putClientProperty(Object, Object)
     */
    public final static String COMPONENT_VIEW_PROPERTY = "__WmiView__";
    /**
     * Client property used to store the offset of the view associated with a given
     * component. An offset of <code>null</code> is assumed to have values of <code>zero</code>.
     * @see javax.swing.JComponent#putClientProperty(Object, Object)
     */
    public final static String COMPONENT_OFFSET_PROPERTY = "__WmiViewOffset__";
    /**
     * The millisecond delay used when checking for layout conditions on the editor.
     * @see com.tallezo.mathdoc.view.WmiMathDocumentView#layoutView()
     */
    public static final int LAYOUT_DELAY_TIMEOUT = 10;
    /**
     * This shared instance is returned by getContainerOffset, so callers must not change it.
     */
    public final static Point CONTAINER_OFFSET = new Point(0, 0);
    /**
     * The single root of view's that represent the document's content. All other
     * views for the document branch from this root node.
     */
    protected WmiRowView rootView;
    /** The document model that is represented by this view. */
    private WmiMathDocumentModel model;
    /**
     * The factory used to create the views of the document.
     */
    private WmiViewFactory factory;
    /**
     * Parameter that controls the maximum length of a sequence of content before
     * forcing a line break.
     */
    protected int breakWidth = DEFAULT_BREAK_WIDTH;
    protected int zoom = WmiMathDocumentModel.DEFAULT_ZOOM;
    /**
     * Stores the proposed break width. It is computed from the viewport in the
     * layout method; if it differs from the break width, the break width is
     * updated and the layout is invalidated.
     */
    protected int pendingBreakWidth = DEFAULT_BREAK_WIDTH;
    /**
     * The position marker for the document.
     */
    private WmiPositionMarker marker;
    /**
     * Mouse listener associated with this document.
     */
    protected WmiMathDocumentMouseListener documentMouseListener = null;
    /**
     * Key listener associated with this document.
     */
    protected WmiMathDocumentKeyListener documentKeyListener = null;
    /**
     * Stores the most recent active view in this document.
     */
    protected WmiView focusView = null;
    /**
     * Stores the current selection state of this view.
     */
    private WmiSelection currentSelection = null;
    /**
     * Table of colors used to paint this view. This table is rebuilt in the
     * <code>updateUI()</code> method.
     * @see #getColor(int)
     * @see #initializeColorTable()
     */
    private Color[] colorTable = null;
    /**
     * Input method handler used in this document.
     */
    protected WmiInputMethodRequestHandler inputHandler = null;
    /**
     * Set to <code>true</code> when this document is scrolling. This field is checked
     * by methods that initiate scrolling. If <code>true</code> scrolling should not
     * occur. Use !(<code>isScrolling</code>) to check if scrolling is ok.
     * @see #setScrollPosition(int, int, boolean)
     * @see #isScrolling()
     */
    private boolean isScrolling = false;
    /**
     * Set to <code>true</code> when the position needs to be reset on the next
     * <code>updateNotify()</code> method is called.
     */
    private boolean pendingSelectionReset = false;
    /**
     * The pending model path which will be used to reset the document
     * caret when <code>updateNotify()</code> is called.
     */
    private WmiModelPath pendingModelPath = null;
    /**
     * Stores the pending position handler callback for this view.
     */
    private WmiPositionUpdateHandler pendingPositionHandler = null;
    /**
     * List of objects which implement the <code>WmiPositionUpdateHandler</code>
     * interface of handling the <code>updateNotify()</code> update mechanism.
     */
    private ArrayList positionHandlers = null;
    /**
     * The size of this document. The document size is computed in the <code>layoutView()</code>
     * method.
     */
    private Dimension docSize = null;
    /**
     * The current active layout decorator. This subspace is used to draw highlight regions
     * along side certain configurations of the layout.
     */
    private WmiLayoutDecorator layoutDecorator = null;
    /**
     * A list of painters that are used to draw highlights in the document.
     */
    private List highlightPainters = null;
    /**
     * The last horizontal position of the document marker.  This number is
     * used when the user changes locations using the directional arrows.
     */
    private int lastHorizontalPosition = 0;
    /**
     * The context manager tied to this view.
     */
    protected WmiContextManager contextManager = null;
    /**
     * The clipboard manager tied to this view. It is used
     * to support drag-n-drop and the implementation of the generic clipboard.
     */
    protected WmiClipboardManager clipboardManager = null;
    private G2DDrawingContext drawingContext = null;
    /**
     * Boolean property that controls the behaviour of the <code>layoutView()</code>
     * method. Setting this property to <code>false</code> will exit from the method
     * by skipping all processing.
     */
    protected boolean isLayoutEnabled = true;
    /**
     * Boolean property that controls the behaviour of the <code>paint()</code>
     * method. Setting this property to <code>false</code> will skip the drawing.
     */
    protected boolean isRepaintEnabled = true;
    /**
     * Set to <code>true</code> while the document is updating its paint regions.
     * This is updated inside the <code>paint(Graphics g)</code> method.
     */
    protected boolean isPainting = false;
    /**
     * Set to <code>true</code> while the document view is being laid out. This value
     * is set by the <code>layoutView()</code> method.
     */
    protected boolean isInLayout = false;
    /**
     * Stores the pending scrolling position pending the end of an update.
     */
    protected Point pendingScrollPosition = null;
    /**
     * Listeners that are notified when the selection changes.
     */
    protected ArrayList selectionChangeListeners = new ArrayList();
    /**
     * Back-store image used for rendering the view.
     */
    private BufferedImage renderImage = null;

    ////////////////////
    //Constructors
    ////////////////////

    public WmiMathDocumentView() {
        this(null, null);
    }

    /**
     * Initializes the document view with a document model and an optional factory
     * for view production.
     * @param _model The document model.
     * @param _factory (Optional) The factory used to create the views that represents
     * the document structure.
     */
    public WmiMathDocumentView(WmiMathDocumentModel _model, WmiViewFactory _factory) {
        super();

        // A null model or factory is replaced by a default instance, so model and factory are
        // never null until release().
        this.model = _model != null ? _model : new WmiMathDocumentModel();
        this.factory = _factory != null ? _factory : new WmiIndexedViewFactory();

        // The factory is registered as a model listener before the root view exists. The factory
        // is given this view as its root right after the root view is created.
        this.model.addModelListener(factory);
        this.rootView = createRootView(this.model, getDebugName());
        this.rootView.setParentView(this);

        this.factory.setRootView(this);
        this.marker = new WmiCaret(this);

        this.positionHandlers = new ArrayList();
        this.highlightPainters = new LinkedList();

        // Create the clipboard manager eagerly.
        this.getClipboardManager();

        // Disable the focus traversal keys so that they reach this component.
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new TreeSet());
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new TreeSet());

        initializeColorTable();
        setLayout(null);
        // The view is opaque and draw() fills its own background, so Swing does not paint anything
        // behind it.
        setOpaque(true);

        // Register the debug-print keyboard shortcuts
        registerTestKeys();

    }

    public void setContextManager(WmiContextManager ctxMgr) {
        contextManager = ctxMgr;
    }

    public WmiContextManager getContextManager() {
        return contextManager;
    }

    public void enableLayout(boolean state) {
        this.isLayoutEnabled = state;
    }

    public void enableRepaint(boolean state) {
        this.isRepaintEnabled = state;
        // Paints skipped while disabled are made up for once drawing is enabled again.
        if (state) {
            this.repaint();
        }
    }

    public WmiDocumentType getDocumentType() {
        return DOCUMENT_TYPE_DEFAULT;
    }

    ////////////////////
    //ERView
    ////////////////////

    /**
     * Returns <code>true</code> to indicate that this view represents the view of a document.
     * @return Returns <code>true</code> in all cases.
     */
    public boolean isDocumentView() {
        return true;
    }

    ////////////////////
    // ERCompositeView
    ////////////////////

    /**
     * Appends the view to the root view of this document.
     *
     * @param view The view to append.
     */
    public void appendView(WmiView view) {
        if (this.rootView != null) {
            this.rootView.appendView(view);
        }
    }

    /**
     * Returns the child of the root view at the given position.
     *
     * @param position The child index.
     * @return The child view, or <code>null</code> if there is no root view.
     */
    public WmiView getChild(int position) {
        WmiView child = null;

        if (this.rootView != null) {
            child = this.rootView.getChild(position);
        }

        return child;
    }

    /**
     * Returns the number of children of the root view.
     *
     * @return The child count, or zero if there is no root view.
     */
    public int getChildCount() {
        return this.rootView != null ? this.rootView.getChildCount() : 0;
    }

    public void replaceChild(WmiView view, int position) {
    }

    public void removeChild(int index) {
    }

    public int indexOf(WmiView child) {
        return this.rootView != null ? this.rootView.indexOf(child) : -1;
    }

    ////////////////////
    // ERCompositeView
    ////////////////////

    /**
     * The view returns the model which it represents.
     *
     * @return The document model.
     */
    public WmiModel getModel() {
        return this.model;
    }

    /**
     * Returns the input lock of the document model.
     *
     * @return The input lock of the model.
     */
    public WmiInputLock getInputLock() {
        return this.model.getInputLock();
    }

    /**
     * Performs an update of the view
     */
    public void updateView() throws WmiNoReadAccessException {
        if (this.rootView != null) {
            int newZoom = getZoom();

            // Outside of print views, the zoom is scaled by the display DPI factor.
            if (!this.isPrintView()) {
                // Screen views scale the model zoom by the display DPI factor. Example: zoom 100
                // and factor 1.5 give 150. Print views use the model value as is.
                float zoomScale = WmiFontResolver.DPI_SCALE_FACTOR;
                newZoom = Math.round(zoomScale * (float) newZoom);
            }

            // Any zoom change invalidates every view, because all sizes depend on the zoom.
            if (newZoom != this.zoom) {
                this.zoom = newZoom;
                invalidateAll(this.rootView);
            }
            this.rootView.verifyReadLock();
            this.rootView.updateView();
        }
    }

    protected int getZoom() throws WmiNoReadAccessException {
        return ((WmiMathDocumentModel) getModel()).getZoomFactor();
    }

    /**
     * Marks the all parts of view.
     *
     * @param flags The layout state.
     * @see WmiView#markValid
     */
    public void markValid(int flags) {
        if (this.rootView != null) {
            this.rootView.markValid(flags);
        }
    }

    /**
     * Marks the all parts of view.
     *
     * @param flags The layout state.
     * @see WmiView#markInvalid
     */
    public void markInvalid(int flags) {
        if (this.rootView != null) {
            this.rootView.markInvalid(flags);
        }
    }

    /**
     * Release all the internal allocation for this view (or reusable objects). Note this
     * will NOT release the model associated with the view.
     *
     */
    public void release() {
        // Mouse, key and input listeners are detached before the references are nulled, so events
        // cannot reach a released view.
        this.removeMouseListener(documentMouseListener);
        this.removeMouseMotionListener(documentMouseListener);
        this.removeKeyListener(documentKeyListener);
        this.removeInputMethodListener(inputHandler);

        if (model instanceof WmiMathDocumentModel) {
            model.removeModelListener(this.factory);
        }

        this.documentMouseListener = null;
        this.documentKeyListener = null;
        this.inputHandler = null;

        FocusListener[] focus = this.getFocusListeners();
        for (int i = 0; i < focus.length; i++) {
            this.removeFocusListener(focus[i]);
        }

        this.setPositionMarker(null);
        this.setSelection(null);

        // After this, rootView and model are null. Methods that dereference them without a check,
        // such as isLayoutValid, must not be called on a released view.
        this.rootView.release();
        this.rootView.setParentView(null);
        this.rootView = null;

        if (this.factory != null) {
            this.factory.releaseFactory();
            this.factory = null;
        }

        this.removeLayoutDecorator();
        this.resetKeyboardActions();

        if (clipboardManager != null) {
            clipboardManager.release();
            clipboardManager = null;
        }

        this.removeAll();

        if (this.positionHandlers != null) {
            this.positionHandlers.clear();
        }

        this.model = null;
        this.pendingModelPath = null;
        this.pendingPositionHandler = null;

        this.renderImage = null;
    }

    /**
     * Returns <code>true</code> if the all of the parts of view don't need to be relaid
     * out. The <code>false</code> indicates that the layout is no longer valid, and
     * will have to be recomputed.
     *
     * @return <code>true</code> if all of the parts of view are valid, <code>false</code> otherwise.
     */
    public boolean isLayoutValid() {
        return rootView.isLayoutValid();
    }

    /**
     * Returns <code>true</code> if the content of the view is valid. A value of
     * <code>false</code> indicates that layout calculations need to be redone.
     *
     * @return <code>boolean true</code> if the content is valid, otherwise
     * <code>false</code>.
     */
    public boolean isContentValid() {
        return rootView.isContentValid();
    }

    public void invalidate(int state) {
        if (this.rootView != null) {
            this.rootView.invalidate(state);
        }
    }

    public void invalidate() {
    }

    /**
     * Invalidates the whole subtree depth-first with state 1, whatever the view's model.
     */
    public void invalidateAll(WmiView root) throws WmiNoReadAccessException {
        if (root != null) {
            root.invalidate(LAYOUT_VALIDITY);
            if (root instanceof WmiCompositeView) {
                WmiCompositeView parent = (WmiCompositeView) root;
                for (int c = 0; c < parent.getChildCount(); c++) {
                    invalidateAll(parent.getChild(c));
                }
            }
        }
    }

    protected void updateBreakWidth() {
        calculatePendingBreakWidth();
        if (pendingBreakWidth != breakWidth) {
            boolean locked = false;
            try {
                // The readLock flag here is false, whereas other call sites pass true. If the lock
                // is not obtained, breakWidth keeps its old value and a later call tries again,
                // since the pending width still differs.
                locked = WmiModelLock.readLock(model, false);
                if (locked) {
                    breakWidth = pendingBreakWidth;
                    revalidateLayout();
                    this.layoutView();
                }
            } catch (WmiNoReadAccessException e) {
                // should never get here.
                WmiErrorLog.log(e);
            } finally {
                if (locked) {
                    WmiModelLock.readUnlock(model);
                }
            }
        }
    }

    /**
     * Laysout the base content of the view according to the current viewport size.
     *
     */
    public void layoutView() {
        if (this.rootView != null && this.isLayoutEnabled) {
            boolean syncMarker = false;
            boolean locked = false;

            this.isInLayout = true;

            try {

                // A thread that already owns the write lock lays out under that lock. Only other
                // callers take and later release a read lock.
                if (!WmiModelLock.ownsWriteLock(this.getModel())) {
                    locked = WmiModelLock.readLock(this.getModel(), true);
                }

                calculatePendingBreakWidth();
                if (pendingBreakWidth != breakWidth) {
                    syncMarker = true;
                    breakWidth = pendingBreakWidth;
                    revalidateLayout();
                }

                // Off the event dispatch thread, this waits in 10 ms slices until the current
                // paint finishes, so the view tree is not laid out while it is being drawn.
                if (!SwingUtilities.isEventDispatchThread()) {
                    while (isPainting) {
                        try {
                            Thread.sleep(LAYOUT_DELAY_TIMEOUT);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // This holds the AWT tree lock while sizes and child component positions change,
                // so Swing layout and painting see a consistent component tree.
                synchronized (getTreeLock()) {
                    Container parent = this.getParent();
                    JViewport port = parent instanceof JViewport ? (JViewport) parent : null;

                    if (port != null) {
                        // Simple scroll mode is used while the content changes, so the viewport
                        // does not blit stale pixels. paint() restores blit mode afterwards, but
                        // only outside layout.
                        port.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
                    }

                    int oldWidth = this.rootView.getWidth();
                    int oldHeight = this.rootView.getHeight();

                    this.rootView.layoutView();

                    // When the content shrinks, the strip it vacated is repainted. Example: height
                    // 500 drops to 400, so y = 399 and height = 500 - 400 + 2 = 102. The extra
                    // rows cover rounding at both edges.
                    if (this.rootView.getHeight() < oldHeight) {
                        syncMarker = true;
                        this.repaint(0, this.rootView.getHeight() - 1, Math.max(oldWidth, this.rootView.getWidth() + 1), oldHeight - this.rootView.getHeight() + 2);
                    }

                    // A width change re-flows content, so the selection and marker geometry are
                    // resynced and everything is repainted.
                    if (this.rootView.getWidth() != oldWidth) {
                        syncMarker = true;
                        if (this.currentSelection != null) {
                            this.currentSelection.resync();
                        }
                        this.repaint();
                    }

                    if (syncMarker && this.marker != null) {
                        this.marker.resync();
                    }

                    int leftIndent = getRootViewLeftIndent();
                    // The drawable width is never less than the break width and has the indent on
                    // both sides. Example: root width 300, break width 400, indent 5 gives 410.
                    int drawWidth = Math.max(this.rootView.width, this.breakWidth) + (2 * leftIndent);

                    Dimension d = new Dimension(drawWidth, this.rootView.height);
                    this.rootView.x = leftIndent;

                    // The size is grown to at least the visible viewport, so the opaque background
                    // fills the whole viewport even for short documents.
                    Rectangle visibleRegion = this.getVisibleRegion();
                    if (visibleRegion != null) {
                        d.height = Math.max(d.height, visibleRegion.height);
                        d.width = Math.max(d.width, visibleRegion.width);
                    }

                    // setSize is only called when the size actually changes, which avoids needless
                    // revalidation on every layout pass.
                    if (docSize == null || docSize.height != d.height || docSize.width != d.width) {
                        Dimension oldSize = this.docSize;
                        this.docSize = d;
                        // When only the height grows, only the newly revealed rows are repainted.
                        // Example: 600 -> 900 repaints from y = 599 with height 302.
                        this.setSize(d);

                        // If the width of the document has changed (or the document has not been
                        // sized before), repaint everything; otherwise repaint the revealed rows
                        // according to the original document size.
                        if (oldSize == null || oldSize.width != d.width) {
                            this.repaint();
                        } else if (d.height > oldSize.height) {
                            // Force repaint of document region that is likely to cover revealed rows
                            this.repaint(0, oldSize.height - 1, d.width + 1, d.height - oldSize.height + 2);
                        }
                    }

                    // Dirty regions are painted after the size update, so their repaint requests
                    // fall inside the new bounds.
                    rootView.paintDirty();

                    layoutComponents();

                    if (port != null && pendingScrollPosition != null) {
                        // this is a bit of a hack, but I haven't found any other way.
                        SwingUtilities.invokeLater(new DelayedScroll(((JViewport) parent), pendingScrollPosition));
                        // The stored scroll request is applied later on the event dispatch thread,
                        // after this layout pass has released the tree lock and cleared
                        // isInLayout.
                        pendingScrollPosition = null;
                    }

                    // The decorator is laid out after the root view, because it draws alongside
                    // the layout just computed.
                    if (layoutDecorator != null) {
                        if (layoutDecorator.isVisible()) {
                            layoutDecorator.layoutView();
                            layoutDecorator.repaint();
                        }
                    }
                }
            } catch (WmiNoReadAccessException e) {
                // should never get here.
                WmiErrorLog.log(e);
            } finally {
                this.isInLayout = false;
                if (locked) {
                    WmiModelLock.readUnlock(this.getModel());
                }
            }
        }
    }

    /**
     * Layout components contained in this container.
     */
    protected void layoutComponents() {
        for (int i = 0; i < this.getComponentCount(); i++) {
            Component child = this.getComponent(i);
            if (child instanceof JComponent) {
                // Embedded components are tied to views by client properties. They are placed at
                // the view's absolute offset plus any stored offset, and a missing offset means
                // (0, 0).
                Object potentialView = ((JComponent) child).getClientProperty(WmiMathDocumentView.COMPONENT_VIEW_PROPERTY);
                if (potentialView instanceof WmiPositionedView) {
                    WmiPositionedView view = (WmiPositionedView) potentialView;
                    Point p = WmiViewUtil.getAbsoluteOffset(view);

                    Point offset = (Point) ((JComponent) child).getClientProperty(WmiMathDocumentView.COMPONENT_OFFSET_PROPERTY);
                    if (offset != null) {
                        p.x += offset.x;
                        p.y += offset.y;
                    }

                    child.setLocation(p);
                }
            }
        }
    }

    /**
     * Specifies the indentation for the interior of the root view.
     */
    protected int getRootViewLeftIndent() {
        return DEFAULT_INDENT;
    }

    ////////////////////
    // ERView
    ////////////////////

    /**
     * Paints the dirty regions of the root view.
     */
    public void paintDirty() {
        if (this.rootView != null) {
            this.rootView.paintDirty();
        }
    }

    /**
     * Recursively set the repaint flags for each view in the document.
     */
    public void checkRepaint() {
        if (this.rootView != null) {
            this.rootView.checkRepaint();
        }
    }

    /**
     * Set the paint flag to false for all views in this document.
     */
    public void resetPaintFlags() {
        if (this.rootView != null) {
            this.rootView.resetPaintFlags();
        }
    }

    /**
     * Recursively set the <code>forceRepaint</code> flag for each view
     * in the document.
     */
    public void forceRepaint() {
        if (this.rootView != null) {
            this.rootView.forceRepaint();
        }
    }

    /**
     * Returns the check-repaint flag of the root view.
     */
    public boolean getCheckRepaint() {
        return this.rootView != null ? this.rootView.getCheckRepaint() : false;
    }

    /**
     * Returns the force-repaint flag of the root view.
     */
    public boolean getForceRepaint() {
        return this.rootView != null ? this.rootView.getForceRepaint() : false;
    }

    ////////////////////
    //Component
    ////////////////////

    /**
     * Returns the size of this component in the form of a <code>Dimension</code>
     * instance. The current width and height are codified as the x and y variable
     * in the return object.
     * @return The current size of the component.
     * @see java.awt.Component#getPreferredSize()
     */
    public Dimension getPreferredSize() {
        // The preferred size is the size set by layoutView, so the scroll pane follows the
        // computed document size.
        return new Dimension(this.getWidth(), this.getHeight());
    }

    /**
     * Returns the string representation to use as debugging information for the views
     * of this document.
     *
     * @param indent Indicates the indentation of this line
     * @return debug break down of items in terms of output
     */
    public String debugPrint(int indent) throws WmiNoReadAccessException {
        return this.rootView != null ? this.rootView.debugPrint(indent) : "";
    }

    ////////////////////
    // WmiView
    ///////////////////

    public String getDebugName() {
        return "Document";
    }

    public WmiCompositeView getParentView() {
        return null;
    }

    /**
     * The document view has no parent; this method always throws.
     *
     * @param parent unused
     */
    public void setParentView(WmiCompositeView parent) {
        // The document is always the root of the view tree, so re-parenting is rejected.
        throw new UnsupportedOperationException();
    }

    public void setInputInhibit(boolean inhibit) {
        if (this.documentMouseListener != null) {
            this.documentMouseListener.setDispatchInhibit(inhibit);
        }
    }

    ///////////////////
    // Autoscroll
    ////////////////////

    /**
     * Returns the inset used when autoscrolling. When the mouse <code>(during drag operations)</code>
     * is located within the inset, the view will be scrolled.
     * @return Insets for autoscrolling action, or <code>null</code> if there is no
     * visible region.
     * @see java.awt.dnd.Autoscroll#getAutoscrollInsets()
     * @see #autoscroll(Point)
     */
    public Insets getAutoscrollInsets() {
        Rectangle r = getVisibleRegion();
        return (r != null) ? (new Insets(r.y + SCROLL_INSETS.top, r.x + SCROLL_INSETS.left, (getHeight() - (r.y + r.height)) + SCROLL_INSETS.bottom, (getWidth() - (r.x + r.width)) + SCROLL_INSETS.right)) : null;
    }

    /**
     * Notifies the viewport to scroll during drag.
     * @param location Location in view coordinates to scroll to.
     * @see java.awt.dnd.Autoscroll#autoscroll(Point)
     * @see #getAutoscrollInsets()
     */
    public void autoscroll(Point location) {
        Rectangle r = getVisibleRegion();
        int dy = 0;
        if (r != null) {
            // An 8 pixel band at the top or bottom of the visible region triggers a 15 pixel step.
            // Example: visible y 100 and height 300 make y 105 scroll up to 85.
            if (location.y < (r.y + SCROLL_INSETS.top)) {
                dy = -SCROLL_INCREMENT;
            } else if (location.y > (r.y + (r.height - SCROLL_INSETS.bottom))) {
                dy = SCROLL_INCREMENT;
            }

            if (dy != 0) {
                r.y += dy;
                if (r.y < 0) {
                    r.y = 0;
                }

                // The limit is the content height less the visible height, never negative.
                // Example: 1000 - 300 caps the top at 700.
                int limit = (rootView != null) ? rootView.getHeight() : getHeight();
                limit -= r.height;

                if (limit < 0) {
                    limit = 0;
                }

                if (r.y > limit) {
                    r.y = limit;
                }

                setScrollPosition(r.x, r.y);
            }
        }

    }

    /**
     * Returns the clipboard manager of this document, creating it on first use.
     */
    public WmiClipboardManager getClipboardManager() {
        if (clipboardManager == null) {
            clipboardManager = new WmiClipboardManager(this);
        }
        return (this.clipboardManager);
    }

    /**
     * Called when a 3-D plot of this document falls back to software drawing. A plain document
     * view has nothing to report.
     */
    public void notifyUsing3DSoftwareRenderer() {
    }

    /**
     * Returns the drawing context of this document, creating it on first use.
     */
    public G2DDrawingContext getDrawingContext() {
        if (drawingContext == null) {
            drawingContext = new G2DDefaultDrawingContext(this);
        }
        return drawingContext;
    }

    ////////////////////
    // Positioned view methods
    ////////////////////

    public void setPositionMarker(int pos) {
        if (rootView != null) {
            rootView.setPositionMarker(pos);
        }
    }

    public int getBaseline() {
        int baseline = 0;
        if (this.rootView != null) {
            baseline = this.rootView.getBaseline();
        }
        return baseline;
    }

    public void setBaseline(int baseline) {
        if (this.rootView != null) {
            this.rootView.setBaseline(baseline);
        }
    }

    public void setHorizontalOffset(int x) {
        if (this.rootView != null) {
            this.rootView.setHorizontalOffset(x);
        }
    }

    public void setVerticalOffset(int y) {
        if (this.rootView != null) {
            this.rootView.setVerticalOffset(y);
        }
    }

    public int getHorizontalOffset() {
        int offset = 0;
        if (this.rootView != null) {
            offset = this.rootView.getHorizontalOffset();
        }
        return offset;
    }

    public int getVerticalOffset() {
        int offset = 0;
        if (this.rootView != null) {
            offset = this.rootView.getVerticalOffset();
        }
        return offset;
    }

    public WmiPositionedView getChildView(Point pt) {
        WmiPositionedView view = null;
        if (rootView != null) {
            view = rootView.getChildView(pt);
        }
        return view;
    }

    public boolean getIntersectingChildViews(Shape shape, WmiAggregateSelection selection, int selectionOp) {
        return false;
    }

    public WmiPositionedView getViewForNavigation(int direction, Point pt) {
        return this.getNearestChildView(pt);
    }

    public WmiPositionedView getNearestChildView(Point pt) {
        WmiPositionedView view = null;
        if (rootView != null) {
            view = rootView.getNearestChildView(pt);
        }
        return view;
    }

    public void setHeight(int height) {
        if (rootView != null) {
            rootView.setHeight(height);
        }
        if (layoutDecorator != null) {
            layoutDecorator.setHeight(height);
        }
    }
    
    public void setSize(int w, int h) {
        super.setSize(w, h);
        // The decorator's height follows the component's height on every resize.
        if (layoutDecorator != null) {
            layoutDecorator.setHeight(h);
        }
    }

    public void setWidth(int width) {
        if (rootView != null) {
            rootView.setWidth(width);
        }
    }

    public boolean isBelowDocument(int y) {
        if (this.rootView != null) {
            // Points exactly on the last row (y equal to the height) count as inside the document.
            if (y > this.rootView.getHeight())
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * This method returns a reference to this object.
     * @see WmiPositionedView#getDocumentView
     */
    public WmiMathDocumentView getDocumentView() {
        return this;
    }

    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
        int x, y, width, height;

        Graphics imageg = null;
        Graphics drawg = g;

        // The back-store image is used only when nothing is selected. With a selection, drawing
        // goes straight to the supplied Graphics.
        boolean backstoreEnable = getSelection() == null;

        // The image is reused while it is at least as large as the requested bounds. It is
        // reallocated only when the bounds outgrow it, never when they shrink.
        if ( backstoreEnable &&
             ( (this.renderImage == null) ||
               (this.renderImage.getWidth()  < bounds.width) ||
               (this.renderImage.getHeight() < bounds.height) ) ) {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice device = env.getDefaultScreenDevice();
            GraphicsConfiguration config = device.getDefaultConfiguration();
            this.renderImage = config.createCompatibleImage(bounds.width, bounds.height );
        }

        if ( this.renderImage != null && backstoreEnable ) {
            imageg = this.renderImage.createGraphics();
            // The translation maps document coordinates to the image origin, so bounds.x/bounds.y
            // land at pixel (0, 0) of the image.
            imageg.translate( -bounds.x, -bounds.y );
            drawg = imageg;
        }

        if (rootView != null && bounds != null) {
            x = bounds.x;
            y = bounds.y;
            width = bounds.width;
            height = bounds.height;
            if (RuntimePlatform.isMac()) {
                path.drawStringsWithGlyphVectors(false);
            }

            // Clear the view's area
            Color saveColor = g.getColor();
            // The clip is read from the component graphics, not the image graphics, because the
            // component graphics carries Swing's repaint region.
            Rectangle clip = g.getClipBounds();

            if (this.isOpaque()) {
                drawg.setColor(getColor(BACKGROUND_COLOR_INDEX));

                if (clip != null) {
                    // The fill is limited to the intersection of bounds and clip. Example: bounds
                    // (0,100,600,400) and clip (50,150,100,100) give x 50, y 150, width 100,
                    // height 100. The same rectangle is copied from the image at the end.
                    x = Math.max(bounds.x, clip.x);
                    y = Math.max(bounds.y, clip.y);
                    width = Math.min(bounds.x + bounds.width, clip.x + clip.width) - x;
                    height = Math.min(bounds.y + bounds.height, clip.y + clip.height) - y;
                }

                if (width > 0 && height > 0) {
                    drawg.fillRect(x, y, width, height);
                }
            }
            
            WmiSelection selection = getSelection();
            WmiHighlightPainter highlighter = null;
            boolean paintSelectionHighlighter = false;
            
            if (selection != null) {
                highlighter = selection.getSelectionHighlighter();
                if (highlighter != null) {
                    // The selection highlight is painted here only if the document itself is the
                    // active container, or if the selection fully encloses it (contains() == 2).
                    boolean documentIsActiveContainer = (activeContainer() == this);
                    boolean selectionEnclosesActiveContainer = documentIsActiveContainer ? false : this.selectionIncludesContainer(activeContainer());
                    paintSelectionHighlighter = documentIsActiveContainer || selectionEnclosesActiveContainer;
                }
            }
            

            // Highlighters on the bottom layer are painted below the content
            if (paintSelectionHighlighter  && (highlighter.getDrawingLayer() == 0)) {
                // Drawing layer 0 is painted beneath the content and layer 1 on top of it. Other
                // layers are not painted here.
                paintSelectionHighlightInContext(drawg);
            }

            drawg.setColor(saveColor);

            // While in layout, the drawing is deferred to a repaint request.
            if (this.isInLayout) {
                // During layout, the view tree is not drawn. A repaint of the same region is
                // requested so the content is drawn once layout ends.
                if (clip != null) {
                    this.repaint(clip);
                } else {
                    this.repaint();
                }
            } else {

                if (clip != null) {
                    drawg.clipRect(clip.x, clip.y, clip.width, clip.height);
                }

                rootView.draw(drawg, path, bounds);
                
            }

            // Highlighters on the top layer are painted over the content
            if (paintSelectionHighlighter && (highlighter.getDrawingLayer() == 1)) {
                paintSelectionHighlightInContext(drawg);
            }

            // The clip is removed so region highlight painters can draw outside the current
            // repaint region. It is restored below.
            drawg.setClip(null);

            // Paint highlights for regions. This should be fairly small. Just paint it as
            // it comes.

            if (highlightPainters != null) {
                Iterator it = highlightPainters.iterator();
                while (it.hasNext()) {
                    WmiHighlightPainter p = (WmiHighlightPainter) it.next();
                    p.paint(drawg);
                }
            }

            drawg.setClip(clip);
            
            if ( imageg != null ) {
                imageg.dispose();
                // Copies the cleared/clipped rectangle from the back-store, offset by the bounds
                // origin, to the same place on screen. Unpainted image pixels are composited over
                // white.
                g.drawImage( this.renderImage,
                             x, y, x + width, y + height,
                             x - bounds.x, y - bounds.y, x - bounds.x + width, y - bounds.y + height,
                             Color.WHITE,
                             null );
            }
        }
    }

    public WmiCompositeModel getDeleteBoundary(WmiCompositeModel parent) throws WmiNoReadAccessException {
        return null;
    }

    ////////////////////
    // Positioned view methods
    ////////////////////

    /**
     * Methods for container view. This method does nothing as the preferred dimension
     * are already set during processing.
     *
     * @see WmiMathDocumentView#getPreferredSize()
     */
    public void doLayout() {
    }

    public void notifyMousePressed(MouseEvent e) {
        G2DDrawingContainerView.resetActiveEditOnFocusLoss(e);
        // a press off the drawing canvas that has the marker: its tool finishes what it draws
        if (marker instanceof WmiEightPointResizer && !marker.getBounds().contains(e.getPoint())) {
            getDrawingContext().notifyBoundedViewLostFocus();
        }
    }

    /**
     * Returns the origin in this context. The viewing is enclosing the entire document, the
     * offset is always [0,0].
     * @return Point indicating the origin for the single view hierarchy.
     * @see WmiScrollableContainerView#getContainerOffset()
     */
    public Point getContainerOffset() {
        return CONTAINER_OFFSET;
    }

    /**
     * This document does not merge fragments on update.
     */
    public boolean mergeFragmentsOnUpdate() {
        return false;
    }

    /**
     * Adds a new highlight painter to this document.
     * @param p
     */
    public void addHighlightPainter(WmiHighlightPainter p) {
        if (!highlightPainters.contains(p)) {
            highlightPainters.add(p);
        }
    }

    /**
     * Removes a highlight painter from this document.
     * @param p
     */
    public void removeHighlightPainter(WmiHighlightPainter p) {
        if (highlightPainters != null) {
            highlightPainters.remove(p);
        }
    }

//----------------------------------------------------------------------
// Internationalization and input method management
//----------------------------------------------------------------------

    /**
     * This method collects the change to the input method text to be entered
     * at the caret position or active component selection state. This method
     * is a no operation for the <code>WmiMathDocument</code>.
     * @param event The input method recognition event.
     */
    public void inputMethodTextChanged(InputMethodEvent event) {
    }

    /**
     * This method collects the caret position change to the input method
     * text to be entered at the caret position or active component selection
     * state. This method is a no operation for the <code>WmiMathDocument</code>.
     * @param event The input method recognition event.
     */
    public void caretPositionChanged(InputMethodEvent event) {
    }

    ////////////////////////////////
    // implemented focus interface
    ////////////////////////////////

    /**
     * Notification that the document has received the focus of the application.
     *
     * @param e The standard focus event object.
     * @see FocusListener#focusGained
     */
    public void focusGained(FocusEvent e) {
        if (marker != null) {
            marker.show();
        }
    }

    /**
     * Notification that the document has lost focus of the application.
     *
     * @param e The standard focus event object.
     * @see FocusListener#focusLost
     */
    public void focusLost(FocusEvent e) {
        if (marker != null) {
            boolean hideMarker = true;
            // A plain caret is always hidden on focus loss. Other markers stay visible when focus
            // moves to a component in the same root pane.
            if (!(marker instanceof WmiCaret)) {

                // Test to see if the opposite component has the same root pane that this
                // document uses. If the answer is yes, then don't turn off the marker display.
                Component opp = e.getOppositeComponent();
                if (opp instanceof JComponent) {
                    JRootPane myRoot = this.getRootPane();
                    JRootPane oppRoot = ((JComponent) opp).getRootPane();
                    if (myRoot == oppRoot) {
                        hideMarker = false;
                    }
                }
            }

            if (hideMarker) {
                marker.hide();
            }


            // This stops the resizer from continuing to receive drag moves after focus has gone.
            if (marker instanceof WmiEightPointResizer) {
                getMouseListener().setDragViewToReceiveMove(false);
            }
        }
    }

    /**
     * Method convenient to return the model corresponding to the current
     * paragraph. This implementation detects which paragraph contains the
     * position marker for the document and returns its associated paragraph.
     * @return The <code>WmiModel</code> corresponding to the
     * paragraph containing the caret. This value will be <code>null</code>
     * if the marker was not installed or is not inside a paragraph.
     * @see #getPositionMarker()
     */
    public WmiParagraphModel getCurrentParagraphModel() throws WmiNoReadAccessException {
        WmiParagraphModel paragraph = null;
        if (marker != null) {
            WmiView view = marker.getView();
            if (view != null) {
                WmiModel markerModel = view.getModel();
                if (!(markerModel instanceof WmiParagraphModel)) {
                    // The marker may sit inside a paragraph rather than on it, so the nearest
                    // paragraph ancestor is looked up.
                    markerModel = WmiModelUtil.findAncestorOfTag(markerModel, WmiModelTag.PARAGRAPH);
                }

                if (markerModel instanceof WmiParagraphModel) {
                    paragraph = (WmiParagraphModel) markerModel;
                }
            }
        }

        return paragraph;
    }

    /**
     * Resets the current caret position on the next update of this component.
     */
    public void resetSelectionOnUpdate() throws WmiNoReadAccessException {
        // Only the start of the selection is kept, as a model path plus offset. The path is
        // re-validated by adjustModelPath when updateNotify runs.
        this.pendingSelectionReset = true;
        this.pendingModelPath = null;

        if (this.currentSelection != null) {
            WmiModel[] modelBounds = new WmiModel[2];
            int[] offsetBounds = new int[2];
            this.currentSelection.getModelInterval(modelBounds, offsetBounds);

            WmiModel boundModel = modelBounds[0];

            if (boundModel != null) {
                this.pendingModelPath = new WmiModelPath(boundModel);
                this.pendingModelPath.push(offsetBounds[0]);
                // A stored path replaces any pending handler, but only when the selection has a
                // start model. A handler set after this call still takes priority.
                this.pendingPositionHandler = null;
            }
        }
    }

    /**
     * Set this handler to be used for setting the caret position the
     * next time the view receives a <code>updateNotify()</code> call.
     * @param handler New pending handler. The parameter can be <code>null</code>.
     */
    public void setPendingPositionUpdateHandler(WmiPositionUpdateHandler handler) {
        this.pendingPositionHandler = handler;
    }

    /**
     * Sets a position on the next update of the document. The default position implementation
     * generates a <code>WmiPositionUpdateHandler</code> implementation of the position.
     */
    public void setPendingPosition(WmiModelPosition position) {
        WmiDefaultPositionUpdateHandler posHandler = new WmiDefaultPositionUpdateHandler(this, position);
        this.setPendingPositionUpdateHandler(posHandler);
    }

    /**
     * Set the pending position handler on this document to the target position. The
     * pending position is one that is intended to be displayed on the next update.
     * @param model The model set to receive the pending position update.
     * @param offset The model offset.
     * @see #updateNotify()
     */
    public void setPendingPosition(WmiModel model, int offset) {
        this.setPendingPosition(new WmiModelPosition(model, offset));
    }

    /**
     * Adds a new position update handler to this view.
     * @param handler New handler to add to this view's list.
     */
    public void addPositionUpdateHandler(WmiPositionUpdateHandler handler) {
        if (!this.positionHandlers.contains(handler)) {
            this.positionHandlers.add(handler);
        }
    }

    /**
     * Removes the position update handler from this view.
     * @param handler The handler to remove from this view's list.
     */
    public void removePositionUpdateHandler(WmiPositionUpdateHandler handler) {
        this.positionHandlers.remove(handler);
    }

    /**
     * Calls the update method on the position handlers.
     */
    private void dispatchPositionUpdate() {
        // Handlers are iterated from last to first, so a handler that removes itself during
        // updatePosition does not cause another to be skipped.
        for (int i = this.positionHandlers.size() - 1; i >= 0; i--) {
            WmiPositionUpdateHandler positionHandler = (WmiPositionUpdateHandler) positionHandlers.get(i);
            WmiMathDocumentModel docModel = (WmiMathDocumentModel) this.getModel();
            boolean hasWriteLock = WmiModelLock.ownsWriteLock(docModel);
            // The lock is taken for each handler and only when no write lock is owned. If the read
            // lock cannot be obtained, that handler is skipped for this update.
            if (hasWriteLock || WmiModelLock.readLock(docModel, true)) {
                try {
                    positionHandler.updatePosition();
                } catch (WmiNoReadAccessException e) {
                    // should never get here
                    WmiErrorLog.log(e);
                } finally {
                    if (!hasWriteLock) {
                        WmiModelLock.readUnlock(docModel);
                    }
                }
            }
        }
    }

    /**
     * This method is called to allow the current component to set
     * focus on the caret position. The pending position handler is used if
     * present; otherwise the pending model path (<code>pendingModelPath</code>)
     * is resolved to the closest valid position. The pending state is
     * cleared afterwards.
     * @see #resetSelectionOnUpdate()
     */
    public void updateNotify() {
        boolean locked = false;
        WmiMathDocumentModel myModel = (WmiMathDocumentModel) getModel();
        if (!WmiModelLock.ownsWriteLock(myModel)) {
            locked = WmiModelLock.readLock(myModel, true);
        }

        try {

            // A pending handler takes priority over a pending selection reset. When both are set,
            // the stored model path is ignored.
            if (this.pendingPositionHandler != null) {
                this.pendingPositionHandler.updatePosition();
            } else if (this.pendingSelectionReset) {
                if (this.pendingModelPath != null) {
                    this.pendingModelPath = this.adjustModelPath(this.pendingModelPath);
                    this.updatePosition(this.pendingModelPath, 0);
                }

                // After a reset, the selection is cleared and only the caret position remains.
                this.setSelection(null);
            }
        } catch (WmiNoReadAccessException e) {
            // should never happen
            WmiErrorLog.log(e);
        } finally {
            if (locked) {
                WmiModelLock.readUnlock(myModel);
            }
        }

        // Reset the pending state after the update.
        this.pendingSelectionReset = false;
        this.pendingModelPath = null;
        this.pendingPositionHandler = null;
    }

    /**
     * This method is called when the user has requested a popup on a view.
     * The selection is moved to the view unless the click lies in the current
     * highlight.
     * @param view The view under the mouse.
     * @param e The mouse event of the popup request.
     */
    public void notifyPopupRequest(WmiView view, MouseEvent e) {
        // A popup click inside the current highlight leaves the selection alone. Otherwise the
        // selection moves to the clicked view, unless that view already holds the marker and
        // nothing is selected.
        if (view instanceof WmiPositionedView && !isInHighlight(e, (WmiPositionedView) view) && (getSelection() != null || marker == null || marker.getView() != view)) {
            WmiMathDocumentMouseListener.snapToNearestView(e, view);
            WmiMathDocumentMouseListener.updateSelection(e);
        }
    }

    /**
     * Calculates the pending scrollpane view region that is used to
     * construct the <code>breakWidth</code> property used to update
     * interior view adaptive layouts.
     */
    protected void calculatePendingBreakWidth() {
        Component parent = this.getParent();
        if (parent instanceof JViewport) {
            Rectangle r = ((JViewport) parent).getViewRect();

            // The break width is the viewport width less a 10 pixel border. Example: a 610 pixel
            // viewport gives 600.
            pendingBreakWidth = r.width - 10; //border buffer

        }

        // Outside a viewport, the previous pending value is kept. A result of zero or less, such
        // as a viewport 8 pixels wide giving -2, falls back to 400.
        if (pendingBreakWidth <= 0) {
            pendingBreakWidth = WmiMathDocumentView.DEFAULT_BREAK_WIDTH;
        }
    }

    /**
     * Creates the root view for the top item to be drawn.
     *
     * @param docModel The model associated with this document.
     * @param name The debug name of the root view.
     * @return New row view connected with the document content.
     */
    protected WmiRowView createRootView(WmiModel docModel, String name) {
        return new WmiRowView(docModel, this, name);
    }

    /**
     * Alt+F1/F2 print the model briefly or verbosely. Adding Shift also prints the view tree. The
     * keys fire anywhere in the focused window.
     */
    private void registerTestKeys() {
        // Keyboard shortcuts that print debug output of the document
        this.registerKeyboardAction(
            new DebugPrintAction(this, false, true),
            "Debug-Print-Light-Views",
            KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK, false),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

        this.registerKeyboardAction(
            new DebugPrintAction(this, true, true),
            "Debug-Print-Verbose-Views",
            KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK, false),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

        this.registerKeyboardAction(
            new DebugPrintAction(this, false, false),
            "Debug-Print-Light",
            KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.ALT_MASK, false),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

        this.registerKeyboardAction(
            new DebugPrintAction(this, true, false),
            "Debug-Print-Verbose",
            KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.ALT_MASK, false),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Creates all the listeners for this component
     */
    protected void createListeners() {

        // Listeners are created here rather than in the constructor. Until this runs, the mouse
        // and key listener getters return null.
        this.documentMouseListener = new WmiMathDocumentMouseListener(this);
        this.addMouseListener(this.documentMouseListener);
        this.addMouseMotionListener(this.documentMouseListener);
        this.addMouseWheelListener(this.documentMouseListener);
        this.addFocusListener(this);

        this.documentKeyListener = new WmiMathDocumentKeyListener(this);
        this.addKeyListener(this.documentKeyListener);

        // An input method handler exists only on Windows and Mac. Elsewhere, null is passed, which
        // AWT ignores, and getInputMethodRequests returns null.
        if (RuntimePlatform.isWindows() || RuntimePlatform.isMac()) {
            this.inputHandler = new WmiInputMethodRequestHandler(this);
        }
        this.addInputMethodListener(this.inputHandler);
    }

    /**
     * Sets the current active view in the document.
     *
     * @param view The currently focussed view.
     */
    public void setFocusedView(WmiView view) {
        this.focusView = view;
        if (view != null) {

            // Try to regain focus if we don't have it already
            boolean grabRootFocus = !this.hasFocus();

            // If the focus is being set to a sub component, and that sub component is
            // still in the component structure, then don't regain world focus
            //
            if (view instanceof WmiPositionedView) {
                WmiPositionedView posView = (WmiPositionedView) view;
                Point pt = WmiViewUtil.getAbsoluteOffset(posView);

                // Pick the center of the component to make sure we are completely
                // within the sub component bounds
                pt.x += posView.getWidth() / 2;
                pt.y += posView.getHeight() / 2;

                Component child = this.getComponentAt(pt);
                // When an embedded component covers the view, it keeps the keyboard focus and the
                // document does not take it back.
                if (child != null && (child != this)) {
                    grabRootFocus = false;
                }
            }

            if (grabRootFocus) {
                // Focus is requested only for the globally active document, so a background
                // document cannot steal focus.
                if (getActiveDocumentView() == this) {
                    this.requestFocus();
                }
            }
        }

        if (this.documentKeyListener != null) {
            // The key listener is updated even when the view is null, which clears its focus
            // target.
            this.documentKeyListener.setFocus(view);
        }
    }

    /**
     * Returns the most recent active view in this document.
     */
    public WmiView getFocusedView() {
        return focusView;
    }

    /**
     * The method notifies the context manager that the cursor location
     * has changed.
     */
    public void notifyMarkerPositionChanged() {
        if (contextManager != null) {
            contextManager.positionChangeNotification(this);
        }

        this.dispatchPositionUpdate();
    }

//---------------------------------------------------------------------------------------
// Raw mouse event processing method
//----------------------------------------------------------------------------------------

    public Point getLastMousePoint() {
        return this.documentMouseListener.getLastMousePoint();
    }

    public WmiView getDragSourceView() {
        return this.documentMouseListener.getDragSourceView();
    }

    public WmiView getDropTargetView() {
        return this.documentMouseListener.getDropTargetView();
    }

    public void notifyDragAndDropComplete(WmiModel changeModel, Point mouseLocInView) {
        this.documentMouseListener.notifyDragAndDropComplete(changeModel, mouseLocInView);
    }

    public void notifyViewLostFocus(WmiView view) {
    }

    public WmiMathDocumentMouseListener getMouseListener() {
        return this.documentMouseListener;
    }

    public WmiMathDocumentKeyListener getKeyListener() {
        return this.documentKeyListener;
    }

    /**
     * Returns the view factory used by this document.
     */
    public WmiViewFactory getViewFactory() {
        return this.factory;
    }

//---------------------------------------------------------------------------
// Caret Positioning Methods
//---------------------------------------------------------------------------

    /**
     * Convenience method that returns the caret when the position marker is
     * a caret. If the marker does not exist or is not a caret, the returned
     * value will be <code>null</code>.
     * @return Caret installed in the document, or <code>null</code> if
     * a caret is not installed in this document.
     */
    public WmiCaret getCaret() {
        return this.marker instanceof WmiCaret ? (WmiCaret) this.marker : null;
    }

    /**
     * Returns the current position marker installed in this document. The
     * <code>WmiPositionMarker</code> is the method used to identify the current
     * location assigned in the document.
     */
    public WmiPositionMarker getPositionMarker() {
        return marker;
    }

    /**
     * Tests if the marker is inside a subcontainer of the document view.
     */
    public boolean isMarkerInSubcontainer() {
        boolean isInSubcontainer = false;
        if (marker != null) {
            WmiView markerView = marker.getView();
            if (markerView != null) {
                isInSubcontainer = WmiViewUtil.isInSubcontainer(markerView);
            }
        }
        return (isInSubcontainer);
    }

    public void setPositionMarker(WmiPositionMarker newMarker) {
        if (marker != null) {
            marker.hide();
        }

        marker = newMarker;
        if (marker != null) {
            marker.show();
        }
        notifyMarkerPositionChanged();
    }

    /**
     * Adjusts the <code>WmiModelPath</code> stored in this view. The path
     * is converted to a valid viewable path.
     * @param path The original path. The original path is not modified and need not
     * be a caret path in this document.
     * @return The new path
     */
    protected WmiModelPath adjustModelPath(WmiModelPath path) throws WmiNoReadAccessException {
        // If every index in the path is still valid, the same path object is returned unchanged.
        WmiModelPath newPath = path;
        WmiCompositeModel adjustModel = (WmiCompositeModel) this.getModel();

        // Use a resizable array to assemble the path fragment. The initial
        // size of the array is set to the size of the initial path.
        //
        int depth = path.depth();
        // Worked case: path [2,5] where child 2 now has only 4 children. At i = 1 the path becomes
        // [2,3] and then descends into child 3. If that child is a text model of length 7, the
        // result is [2,3,7], which is the end of the reachable content.
        int[] adjustedPath = new int[depth];

        for (int i = 0; i < depth; i++) {
            // peek(i) is read from the outermost level inward, matching the descent from the
            // document model.
            int index = path.peek(i);

            // The path has changed and the model does not contain the node
            // referenced by the stored path. Construct a new path to the last
            // element reachable from the last valid node.
            //
            if (index >= adjustModel.getChildCount()) {

                // First revert to the last valid path.
                //
                int n = i;

                // If the model has no children, then choose the parent model as root and continue
                // from there.
                //
                if (adjustModel.getChildCount() == 0) {
                    // An empty composite cannot hold the position, so its index is dropped and the
                    // search continues from the last child of the parent.
                    adjustModel = adjustModel.getParent();
                    n--;
                }

                // Descend along the last children to the end of the content. The array
                // is enlarged if necessary.
                //
                while (true) {
                    // Resize array if necessary.
                    if (n + 1 >= depth) {
                        // The array doubles whenever the next write could overflow. Example: depth
                        // 2 and n = 1 grow it to 4 entries before the write.
                        int[] expandedPath = new int[depth * 2];
                        System.arraycopy(adjustedPath, 0, expandedPath, 0, depth);
                        adjustedPath = expandedPath;
                        depth *= 2;
                    }

                    // Always takes the last child, so the repaired path points at the end of the
                    // surviving content.
                    index = adjustModel.getChildCount();
                    if (index > 0) {
                        adjustedPath[n++] = index - 1;

                        WmiModel child = adjustModel.getChild(index - 1);
                        if (child instanceof WmiCompositeModel) {
                            adjustModel = (WmiCompositeModel) child;
                        } else {
                            if (child instanceof WmiTextModel) {
                                // For text, the final index is the text length, placing the
                                // position after the last character.
                                adjustedPath[n++] = ((WmiTextModel) child).getLength();
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }

                // Have a new path.
                newPath = new WmiModelPath();
                for (int j = 0; j < n; j++) {
                    newPath.push(adjustedPath[j]);
                }
                break;
            } else {
                // Valid prefix indices are copied so they can be reused if a deeper level turns
                // out to be invalid.
                adjustedPath[i] = index;
            }

            WmiModel child = adjustModel.getChild(index);

            // The verification stops when encountering a non-composite model.
            //
            if (child instanceof WmiCompositeModel) {
                adjustModel = (WmiCompositeModel) child;
            } else {
                // A path that reaches a leaf is not checked any further. Any trailing offset is
                // kept as stored.
                break;
            }
        }

        return newPath;
    }

    public void updatePosition(WmiModelPath path, int scrollFlag) throws WmiNoReadAccessException {
        this.updatePosition(path.getModelPosition((WmiMathDocumentModel) this.getModel()), scrollFlag);
    }

    public void updatePosition(WmiModelPosition position, int scrollFlag) throws WmiNoReadAccessException {
        // Resolve the position to a model that has a view able to hold the
        // position marker. Models without such a view are replaced by a
        // neighbouring model.
        boolean resolved = false;
        if (position != null) {
            WmiModel posModel = position.getModel();
            int offset = position.getOffset();
            // A math space model with no view cannot hold the caret. The position moves to just
            // after it in its parent, and resolution restarts there.
            if (posModel instanceof WmiMathSpaceModel) {
                if (WmiViewUtil.modelToView(this, posModel, 0) == null) {
                    WmiCompositeModel parent = posModel.getParent();
                    int index = parent != null ? parent.indexOf(posModel) : -1;
                    if (index >= 0) {
                        position = new WmiModelPosition(parent, index + 1);
                        updatePosition(position, scrollFlag);
                        return;
                    }

                }
            }

            if (posModel instanceof WmiCompositeModel) {
                WmiView view = WmiViewUtil.modelToView(this, posModel, 0);

                // Test the posModel if it is a WmiMathFencedModel. If so, then use
                // the left and right fields of this model.
                if (view == null && posModel instanceof WmiMathFencedModel) {
                    // A fence with no view of its own maps offset 0 to its left delimiter and
                    // offset -1 (the end) to its right delimiter.
                    WmiMathFencedModel fence = (WmiMathFencedModel) posModel;
                    if (offset == 0) {
                        WmiModel left = fence.getModelForLeft();
                        if (left != null) {
                            posModel = left;
                            offset = 0;
                            view = WmiViewUtil.modelToView(this, posModel, 0);
                        }
                    } else if (offset == -1) {
                        WmiModel right = fence.getModelForRight();
                        if (right != null) {
                            posModel = right;
                            offset = -1;
                            view = WmiViewUtil.modelToView(this, posModel, 0);
                        }
                    }
                }

                // Only a traversable view accepts the marker directly. Otherwise the model tree is
                // descended to find a leaf-like model that can take the caret.
                if (!WmiViewUtil.isTraversableView(view)) {
                    while (posModel instanceof WmiCompositeModel) {
                        // Stop descending at math models other than rows and table parts
                        WmiModelTag tag = posModel.getTag();
                        // Descent stops at math models other than math, rows and table parts.
                        // Those models are handed to the math caret as they are.
                        if (posModel instanceof WmiMathModel
                                && tag != WmiModelTag.MATH
                                && tag != WmiModelTag.MATH_ROW
                                && tag != WmiModelTag.MATH_TABLE_CELL
                                && tag != WmiModelTag.MATH_TABLE_ROW
                                && tag != WmiModelTag.MATH_TABLE_LABELED_ROW) {
                            break;
                        }

                        WmiCompositeModel comp = (WmiCompositeModel) posModel;
                        int size = comp.getChildCount();
                        // A non-negative offset picks that child and restarts at its start. A
                        // negative offset picks the last child and keeps -1, meaning its end.
                        if (size > 0 && offset < size) {
                            if (offset >= 0) {
                                posModel = comp.getChild(offset);
                                offset = 0;
                            } else {
                                posModel = comp.getChild(size - 1);
                                offset = -1;
                            }
                        } else {
                            // If the offset is past the last child or the composite is empty, the
                            // position moves to the start of the next sibling of the nearest
                            // ancestor that has one. With no such ancestor, posModel becomes null
                            // and the marker is cleared below.
                            WmiModel sibling = null;
                            while (sibling == null && comp != null) {
                                WmiCompositeModel cParent = comp.getParent();
                                if (cParent == null) {
                                    break;
                                }
                                int index = cParent.indexOf(comp);
                                if (index < cParent.getChildCount() - 1) {
                                    sibling = cParent.getChild(index + 1);
                                } else {
                                    comp = cParent;
                                }
                            }
                            posModel = sibling;
                            offset = 0;
                        }
                    }

                    // The descent has stopped. The model found is resolved below
                    // with the appropriate caret or marker.
                    //
                } else {
                    ((WmiPositionedView) view).setPositionMarker(offset);
                    resolved = true;
                }
            }

            // The caret type follows the content. Math models need a WmiMathCaret, and a new one
            // replaces any other marker.
            if ((posModel instanceof WmiMathModel) && (resolved == false)) {
                WmiCaret currentCaret = this.getCaret();
                if (!(currentCaret instanceof WmiMathCaret)) {
                    currentCaret = new WmiMathCaret(this);
                    this.setPositionMarker(currentCaret);
                }

                currentCaret.updateMarkerPosition(posModel, offset);
                resolved = true;
            } else if ((posModel instanceof WmiTextModel) && (resolved == false)) {
                WmiCaret currentCaret = this.getCaret();
                // Text needs a plain WmiCaret. WmiMathCaret is a subtype of WmiCaret, so it is
                // tested for explicitly and replaced.
                if (currentCaret == null || (currentCaret instanceof WmiMathCaret)) {
                    currentCaret = new WmiCaret(this);
                    this.setPositionMarker(currentCaret);
                }

                currentCaret.updateMarkerPosition(posModel, offset);
                resolved = true;
            }

            // Another case to resolve. The view found from the model is a
            // WmiPositionedView other than a caret or WmiMathCaret. If the view
            // is not a positioned view, then this position is cancelled.
            else if (posModel != null && resolved == false) {
                // For other models, the marker is set only if the view is positioned. Otherwise
                // the position stays unresolved.
                WmiView view = WmiViewUtil.modelToView(this, posModel, 0);
                if (view instanceof WmiPositionedView) {
                    ((WmiPositionedView) view).setPositionMarker(offset);
                    resolved = true;
                }
            }
        }

        // An unresolved position removes the marker entirely rather than leaving it at a stale
        // location.
        if (resolved == false) {
            setPositionMarker((WmiPositionMarker) null);
        }

        if (this.marker != null) {
            // A scrollFlag of 1 scrolls the marker into view and 2 scrolls it to the top. Any
            // other value, such as the 0 used by updateNotify, does not scroll.
            if (scrollFlag == 1) {
                marker.scrollVisible();
            } else if (scrollFlag == 2) {
                marker.scrollToTop();
            }
        }
    }

    /**
     * Retrieves the current selection in this document.
     * @return Current selection in this document, or <code>null</code> if nothing is
     * selected.
     */
    public WmiSelection getSelection() {
        return currentSelection;
    }

    /**
     * Update the selection state of this document. Use <code>null</code> to
     * clear the selection.
     */
    public void setSelection(WmiSelection selection) {
        WmiHighlightPainter oldPainter = null;
        WmiHighlightPainter newPainter = null;

        // Repaint the portion of the selection that has changed.
        //
        if (currentSelection != null) {
            // A drawing selection that is replaced drops the highlight of its shapes.
            if (selection != currentSelection && currentSelection instanceof G2DSelection) {
                ((G2DSelection) currentSelection).clear();
                if (selection == null) {
                    // nor does the selection tool keep handles of it to grab
                    getDrawingContext().getToolContext().getSelectionTool().setSelection(null, null);
                }
            }
            oldPainter = currentSelection.getSelectionHighlighter();
        }

        if (selection != null) {
            newPainter = selection.getSelectionHighlighter();
        }

        // If the new selection has no highlighter, the old highlight computes its dirty regions
        // against nothing and repaints them. Otherwise the new highlighter diffs against the old
        // one.
        if (newPainter == null) {
            if (oldPainter instanceof WmiSelectionHighlighter) {
                ((WmiSelectionHighlighter) oldPainter).computeDirtyRegions(null);
                ((WmiSelectionHighlighter) oldPainter).repaintDirtyRegions();
            }
        } else if (newPainter instanceof WmiSelectionHighlighter) {
            ((WmiSelectionHighlighter) newPainter).computeDirtyRegions(oldPainter);
        }

        this.currentSelection = selection;

        // Listeners are notified on every call, even when the selection object is unchanged.
        fireSelectionChangeNotification(this.currentSelection);
    }

    /**
     * Calls the <code>notifySelectionChange(WmiSelection)</code> method
     * on all registered listeners.
     */
    protected void fireSelectionChangeNotification(WmiSelection selection) {
        // Iteration holds the list's monitor, but a listener must not add or remove listeners from
        // inside notifySelectionChange on the same thread.
        synchronized (selectionChangeListeners) {
            Iterator iter = selectionChangeListeners.iterator();
            while (iter.hasNext()) {
                WmiSelectionChangeListener listener = (WmiSelectionChangeListener) iter.next();
                listener.notifySelectionChange(selection);
            }
        }
    }

    /**
     * Adds a new <code>WmiSelectionChangeListener</code> to this view.
     * The message <code>notifySelectionChange(WmiSelection)</code>
     * is called on all listeners contained by this document.
     * </p>
     * This method does nothing if the listener list already contains the
     * selection listner.
     */
    public void addSelectionChangeListener(WmiSelectionChangeListener listener) {
        synchronized (selectionChangeListeners) {
            if (!selectionChangeListeners.contains(listener)) {
                selectionChangeListeners.add(listener);
            }
        }
    }

    /**
     * Removes the selection change listener from this object.
     */
    public void removeSelectionChangeListener(WmiSelectionChangeListener listener) {
        synchronized (selectionChangeListeners) {
            if (selectionChangeListeners.contains(listener)) {
                selectionChangeListeners.remove(listener);
            }
        }
    }

    /**
     * Removes the layout decorator for this document.
     */
    protected void removeLayoutDecorator() {
        if (this.layoutDecorator != null) {
            this.layoutDecorator.release();
        }
        this.layoutDecorator = null;
    }

    /**
     * Returns the current layout decorator.
     */
    public WmiLayoutDecorator getLayoutDecorator() {
        return layoutDecorator;
    }

    /**
     * Assigns a new layout decorator for this document. The layout decorator
     * method is used to do additional painting along side the layout.
     * @param decorator The new decorators to use as the paint-in-the-background mechanism.
     * @see #getLayoutDecorator
     */
    public void setLayoutDecorator(WmiLayoutDecorator decorator) {

        // Do nothing
        if (decorator == layoutDecorator) {
            return;
        }

        removeLayoutDecorator();

        this.layoutDecorator = decorator;
        invalidate(LAYOUT_VALIDITY);

        // The layout is deferred since this method may be called while
        // a write lock is held.
        final WmiMathDocumentView docView = this;
        // Layout is posted to the event queue because this may run under a model write lock.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                docView.layoutView();
            }
        });
    }

    public int getZoomFactor() {
        return this.zoom;
    }

    public void setTemporaryZoomFactor(int newZoom) {
        this.zoom = newZoom;
    }

    public WmiView copyView() {
        return null;
    }

    //----------------------------------------------------
    // View Drawing and highlighting methods
    //----------------------------------------------------

    /**
     * Overrides the JComponent.update() method in order to prevent a call to Swings 
     * paint(), which erases the screen for every update.
     */
    public void update(Graphics g) {
        // This calls paint directly, so Swing does not clear the component before each update.
        paint(g);
    }

    /**
     * Paint the view associated with this text document. While in layout, the
     * back-store image is drawn and a repaint is requested.
     * 
     * @param g The graphics context for the parent.
     */
    public void paint(Graphics g) {
        // While layout is running, the last back-store image is shown at the visible origin as a
        // placeholder and a repaint is queued. Execution still continues into the normal draw
        // below.
        if (this.isInLayout) {
            if (this.renderImage != null) {
                int w = this.renderImage.getWidth();
                int h = this.renderImage.getHeight();

                Rectangle bounds = this.getVisibleRegion();
                g.translate(bounds.x, bounds.y);
                g.drawImage(this.renderImage,
                            0, 0, w, h,
                            0, 0, w, h,
                            Color.WHITE,
                            null);
                g.translate( -bounds.x, -bounds.y);
            }

            Rectangle clip = g.getClipBounds();
            if (clip != null) {
                this.repaint(clip);
            } else {
                this.repaint();
            }
        }

        if (this.isRepaintEnabled) {
            try {
                this.isPainting = true;

                Container parent = this.getParent();
                // Computed before drawing. Blit scrolling is restored only if this paint is not
                // part of a layout, because layout switches to simple mode on purpose.
                boolean resetScrollMode = (parent instanceof JViewport) && (((JViewport) parent).getScrollMode() != JViewport.BLIT_SCROLL_MODE) && (!isInLayout);

                Rectangle bounds = this.getVisibleRegion();
                Graphics2D g2 = (Graphics2D)g;
                // The caller's antialiasing hint is saved and restored after drawing, so only the
                // document text follows the screen font context.
                Object hint = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
                FontRenderContext c = WmiFontMetrics.getScreenContext();
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, c.isAntiAliased() ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

                this.draw(g, new WmiRenderPath(this), bounds);

                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, hint);
                if (this.getComponentCount() > 0) {
                    // Embedded components are painted after the document, so they appear over
                    // document content.
                    paintChildren(g);
                }

                if (parent instanceof JViewport) {
                    // This applies a scroll requested while painting. The field is also cleared
                    // after the marker is drawn.
                    if (this.pendingScrollPosition != null) {
                        SwingUtilities.invokeLater(new DelayedScroll(((JViewport) parent), this.pendingScrollPosition));
                        this.pendingScrollPosition = null;
                    }

                    // Restore blit scrolling if another scroll mode was
                    // active before painting outside of layout.
                    //
                    if (resetScrollMode) {
                        ((JViewport) parent).setScrollMode(JViewport.BLIT_SCROLL_MODE);
                    }
                }

                // The marker is drawn last so that it is never covered by content, highlights or
                // child components.
                paintMarkerInContext(g);

                // set to null, in case this is a forced repaint,
                // to prevent the new position from interfering
                this.pendingScrollPosition = null;
                
            } finally {
                this.isPainting = false;
            }
        }
    }

    /**
     * Paint the marker in the context of the specified graphics context. This method
     * considers the selection state of the current component in order to establish
     * is the marker should be drawn or not.
     * @see #getPositionMarker()
     */
    public void paintMarkerInContext(Graphics context) {
        WmiSelection selection = getSelection();
        boolean activeDnD = clipboardManager != null ? clipboardManager.isEnabled() : false;   // is there a dnd going on
        if (marker != null) {
            // The caret is hidden only when a selection asks for it, the marker is a plain caret,
            // and no drag-and-drop is active.
            if (activeDnD || selection == null || !selection.hideCaret() || !(marker instanceof WmiCaret)) {
                marker.paint(context);
            }
        }
    }

    /**
     * Paint the selection highlight in the context of the specified graphics context.
     * @see #getSelection()
     */
    public void paintSelectionHighlightInContext(Graphics context) {
        WmiSelection selection = getSelection();
        if (selection != null) {
            WmiHighlightPainter highlighter = selection.getSelectionHighlighter();

            if (highlighter != null) {
                highlighter.paint(context);
            }
        }
    }

    /**
     * This method tests whether or not the specified view specifies a container that
     * is included in the current selection.
     * @param container Container view to test.
     * @return Returns <code>true</code> if the interior of the conatiner is contained
     * inside the current selection.
     * @see #getSelection
     */
    public boolean selectionIncludesContainer(WmiView container) {
        boolean included = false;
        if (this.currentSelection != null && container != null) {
            // A contains() result of 2 means the whole container lies inside the selection.
            // Partial overlap does not count.
            included = (this.currentSelection.contains(container) == 2);
        }
        return included;
    }

    /**
     * Returns the current break width that is used by nested views for line
     * breaking flow-content horizontal breaks and adaptive paragraph layout.
     */
    public int getBreakWidth() {
        return breakWidth;
    }

    /**
     * Returns the region that is currently visible in this document.
     * @return Current visible region
     */
    public Rectangle getVisibleRegion() {
        Rectangle r = null;
        Component parent = this.getParent();
        if (parent instanceof JViewport) {
            r = ((JViewport) parent).getViewRect();
        } else {
            r = this.getBounds();
        }

        return r;
    }

    /**
     * Sets the visible location of this view to the target position.
     * @param x
     * @param y
     */
    public void setVisibleRegion(int x, int y) {
        Point p = new Point(x, y);
        if (p.x < 0) {
            p.x = 0;
        }
        if (p.y < 0) {
            p.y = 0;
        }

        Component parent = this.getParent();
        if (parent instanceof JViewport) {
            // Negative coordinates are clamped to zero above. As in setScrollPosition, the move is
            // deferred while layout or paint is in progress.
            if (!this.isInLayout && !this.isPainting) {
                ((JViewport) parent).setViewPosition(p);
            } else {
                pendingScrollPosition = p;
            }
        }
    }

    /**
     * Sets the document scroll position in the view. While a layout or paint is in
     * progress, the scroll is deferred until it has completed.
     */
    public void setScrollPosition(int x, int y, boolean liveScroll) {

        // Dont allow scrolling from within scrolling code.
        if (isScrolling()) {
            return;
        }

        Component parent = this.getParent();
        if (parent instanceof JViewport) {
            if (x < 0) {
                x = 0;
            }

            if (y < 0) {
                y = 0;
            }

            // Only scroll if the current state is not in the middle of either
            // of the update or the layout.
            //
            // Pend scroll otherwise.
            if (!this.isInLayout && !this.isPainting) {
                JViewport port = (JViewport) parent;
                if (liveScroll) {
                    // Animated scrolls run on a new high-priority thread so that the event
                    // dispatch thread stays free to apply each step.
                    Thread t = new Thread(new Scroller(port, x, y));
                    t.setName("live scroller");
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.start();
                } else {
                    port.setViewPosition(new Point(x, y));
                }
            } else {
                pendingScrollPosition = new Point(x, y);
            }
        }
    }

    /**
     * This method is required by the WmiScrollableContainerView interface.
     * The scroll position is set without animation.
     * @param x Horizontal position to scroll to. A negative value indicates a request
     * to move to the leftmost position.
     * @param y Vertical position to scroll to. A negative value indicates a request to
     * move to the top most position.
     */
    public void setScrollPosition(int x, int y) {
        this.setScrollPosition(x, y, false);
    }

    /**
     * Scrolls with animation so that the top of the view is at the top of
     * the visible region.
     */
    public void setScrollPositionToView(WmiPositionedView view)
    {
       Point p = WmiViewUtil.getAbsoluteOffset(view);
       this.setScrollPosition(0, p.y, true);
    }    
    
    /**
     * Check if this document is currently scrolling.
     * @see #setScrollPosition(int, int)
     */
    public synchronized boolean isScrolling() {
        return this.isScrolling;
    }

    /**
     * Defines this document as either an editor or print view. The
     * default is editor view.
     *
     * @return <code>false</code> if this is an editor view,
     * <code>true</code> if this is a print view.
     */
    public boolean isPrintView() {
        return false;
    }

    /**
     * Returns the text cursor used by default in this document.
     */
    public Cursor getDefaultCursor() {
        return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    }

    ////////////////////////////////////
    //Internal helper methods
    ////////////////////////////////////

    /**
     * Invalidates the paragraph and adaptive layout views so that the layout
     * is recomputed.
     */
    protected void revalidateLayout() throws WmiNoReadAccessException {
        // Paragraphs and adaptive views are the views whose layout depends on the break width, so
        // these are what a width change must invalidate.
        invalidate(this.rootView, WmiModelTag.PARAGRAPH);
        invalidateAdaptiveViews(rootView);
    }

    /**
     * Invalidates all views whose model has the target tag.
     */
    public void invalidate(WmiView view, WmiModelTag target) throws WmiNoReadAccessException {
        // A view whose model has the target tag is invalidated, and its descendants are not
        // visited, because they are relaid out with it.
        WmiModel invalidModel = (view != null ? view.getModel() : null);
        WmiModelTag tag = (invalidModel != null ? invalidModel.getTag() : null);

        // Found the tag. This is the trigger point for searching.
        if (tag != null && tag.equals(target)) {
            view.invalidate(LAYOUT_VALIDITY);

            // Search through the current composition.
        } else if (view instanceof WmiCompositeView) {
            WmiCompositeView composite = (WmiCompositeView) view;
            int length = composite.getChildCount();
            for (int i = 0; i < length; i++) {
                WmiView child = composite.getChild(i);
                this.invalidate(child, target);
            }
        }
    }

    /**
     * Invalidate all views containln an instance of the adaptive layout view.
     */
    protected void invalidateAdaptiveViews(WmiView base) {

        // This traverses the whole view tree and can be expensive.
        if (base instanceof WmiAdaptiveLayoutView) {
            base.invalidate(LAYOUT_VALIDITY);
        }

        if (base instanceof WmiCompositeView) {
            WmiCompositeView composite = (WmiCompositeView) base;
            int length = composite.getChildCount();
            for (int i = 0; i < length; i++) {
                WmiView child = composite.getChild(i);
                this.invalidateAdaptiveViews(child);
            }
        }
    }

    public void invalidate(WmiModelTag tag) throws WmiNoReadAccessException {
        this.invalidate(this.rootView, tag);
    }

    ///////////////////////////////////
    // implemented focus interface
    ///////////////////////////////////
    public boolean isRequestFocusEnabled() {
        return true;
    }

    public boolean isFocusCycleRoot() {
        return true;
    }

    ///////////////////////////////////
    // implemented input methods
    //////////////////////////////////
    public InputMethodRequests getInputMethodRequests() {
        return inputHandler;
    }

    //----------------------------------------------------
    // Colors used by this class
    //----------------------------------------------------

    /**
     * Retrieves the color at the specified <code>index</code>. Note that
     * if no color exists for a given index, then the value <code>null</code>
     * is returned.
     * @param colorIndex The value within the range of indices maintained by a color
     * table maintained by this class.
     * @return Color assigned to the specified <code>index<code>.
     * @see #setColor(Color, int)
     */
    public Color getColor(int colorIndex) {
        Color c = null;
        // Indices outside 0..4 return null rather than throwing. Entries missing from the look and
        // feel are also null.
        if (colorIndex >= 0 && colorIndex < COLOR_INDEX_TABLE_SIZE) {
            c = colorTable[colorIndex];
        }

        return c;
    }

    /**
     * Sets the color for the specified <code>index</code> that corresponds
     * to a type of element painted by this class. No effect is produced
     * if the specified <code>index</code> if not defined in the range of
     * values of integers maintained by this object. The <code>index</code>
     * values are typically codified as static field of this class.
     * @param newColor New color defined for the specified index.
     * @param colorIndex The index as defined in this class and used for this
     * document.
     */
    public void setColor(Color newColor, int colorIndex) {
        if (colorIndex >= 0 && colorIndex < COLOR_INDEX_TABLE_SIZE) {
            colorTable[colorIndex] = newColor;
        }
    }

    /**
     * This property method is overriden to ensure that the
     * color associated with the current color table
     * is updated when the background is changed.
     * @param c
     * @see #setColor setColor(Color, int)
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        this.setColor(c, BACKGROUND_COLOR_INDEX);
    }

    /**
     * This property method is overriden to retrieve the
     * color associated with the current color table
     * not the underlying background color maintained by this
     * document view.
     * @see #setColor setColor(Color, int)
     */
    public Color getBackground() {
        // This reads the colour table, not the component property, so it returns null when the
        // look and feel has no background entry.
        return this.getColor(BACKGROUND_COLOR_INDEX);
    }

    /**
     * This method is overriden to ensure that the colors are updated
     * when the user switches to a different look and feel. It calls
     * <code>initializeColorTable()</code> to reload each color from the
     * UIDefaults resources.
     * @see javax.swing.JComponent#updateUI()
     * @see #setColor setColor(Color, int)
     */
    public void updateUI() {
        // The whole table is rebuilt from UIManager, discarding colours set earlier through
        // setColor or setBackground.
        this.initializeColorTable();
    }

    //----------------------------------------------------------------------
    // Private helper methods
    //----------------------------------------------------------------------

    /**
     * The method to initialize the color table of this class. This method queries the
     * the look and feels designated by the UIManager for the colors to be stored in
     * this object's color table. Any color that is not defined inside the look and feel
     * will not be initialized by this method. The <code>index</code> values are typically
     * codified as static field of this class.
     */
    private void initializeColorTable() {
        String prefix = RESOURCE_PREFIX;
        this.colorTable = new Color[COLOR_INDEX_TABLE_SIZE];
        this.colorTable[BACKGROUND_COLOR_INDEX] = UIManager.getColor(prefix + ".background");
        this.colorTable[FOREGROUND_COLOR_INDEX] = UIManager.getColor(prefix + ".foreground");
        this.colorTable[CARET_COLOR_INDEX] = UIManager.getColor(prefix + ".caretForeground");
        this.colorTable[SELECTION_BACKGROUND_COLOR_INDEX] = UIManager.getColor(prefix + ".selectionBackground");
        this.colorTable[SELECTION_FOREGROUND_COLOR_INDEX] = UIManager.getColor(prefix + ".selectionForeground");
    }

    ////////////////////////////////////
    // Scrollable
    ////////////////////////////////////

    /**
     * Returns the preferred viewport size of this document. This
     * implementation calls the method <code>getPreferredSize()</code>.
     * @return Preferred size is the current assigned size of this document.
     * @see #getPreferredSize()
     */
    public Dimension getPreferredScrollableViewportSize() {
        return this.getPreferredSize();
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        int block = 0;

        if (orientation == SwingConstants.HORIZONTAL) {
            // A block scroll moves by one full visible width or height. An unknown orientation
            // yields 0.
            block = (int) visibleRect.getWidth();
        } else if (orientation == SwingConstants.VERTICAL) {
            block = (int) visibleRect.getHeight();
        }

        return block;
    }

    /**
     * This property is not supported as we need to ensure the two
     * viewport values are maintained in harmony.
     * @see #getScrollableTracksViewportHeight
     */
    public boolean getScrollableTracksViewportHeight() {
        // Returning false for both lets layoutView size the document itself, without the viewport
        // forcing it to its own size.
        return false;
    }

    /**
     * This property is not supported.
     * @see #getScrollableTracksViewportWidth
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public int getScrollableUnitIncrement(Rectangle arg0, int orientation, int direction) {

        // A fixed unit increment is used for this view.
        return SCROLL_INCREMENT;

    }

    private static class DebugPrintAction implements ActionListener {

        private boolean isVerbose = false;
        private boolean views = false;
        private WmiMathDocumentView view;

        private DebugPrintAction(WmiMathDocumentView view, boolean verbose, boolean withViews) {
            super();

            this.view = view;
            this.isVerbose = verbose;
            this.views = withViews;
        }

        public void actionPerformed(ActionEvent event) {
            WmiMathDocumentModel doc = (WmiMathDocumentModel) this.view.getModel();
            // The debug dump runs under a read lock. A selection is converted to a model interval,
            // so only that span is printed.
            if (WmiModelLock.readLock(doc, true)) {
                try {
                    WmiModelPathInterval span = null;
                    WmiSelection selection = this.view.getSelection();
                    if (selection != null) {

                        WmiViewPath beginPath = selection.getSelectionStartPath();
                        WmiViewPath endPath = selection.getSelectionEndPath();

                        WmiModelPath begin = new WmiModelPath(beginPath.createModelPosition(this.view));
                        WmiModelPath end = new WmiModelPath(endPath.createModelPosition(this.view));
                        span = new WmiModelPathInterval(begin, end);
                    }

                    if (this.isVerbose) {
                        doc.debugPrintVerbose(span);
                    } else {
                        doc.debugPrintLight(span);
                    }

                    if (this.views) {
                        System.out.println(this.view.debugPrint(0));
                    }
                } catch (WmiInvalidModelInitializationException e) {
                    // Do nothing, for now
                } catch (WmiNoReadAccessException e) {
                    // Do nothing, for now
                } finally {
                    WmiModelLock.readUnlock(doc);
                }
            }
        }
    } // END [Inner Class] DebugPrintAction


    /**
     * Applies a viewport position on the event dispatch thread. While a paint or layout is in
     * progress, it re-posts itself instead of moving the viewport mid-update.
     */
    private class DelayedScroll implements Runnable {

        JViewport port;
        Point pt;

        private DelayedScroll(JViewport port, Point pt) {
            super();

            this.port = port;
            this.pt = pt;
        }

        public void run() {
            // Retry later while a paint or layout is in progress.
            if (!isPainting && !isInLayout) {
                // The document is repainted before the move and again in a later event. The second
                // repaint runs after the viewport has processed the new position.
                repaint();
                port.setViewPosition(this.pt);
                SwingUtilities.invokeLater( new Runnable() { public void run() { repaint(); } });
            } else {
                // This re-posts the same instance, so the point is kept until a cycle finds
                // neither painting nor layout active.
                SwingUtilities.invokeLater(this);
            }
        }
    }
    
    /**
     * This is shared by every document view in the process. Only the view stored here may request
     * focus in setFocusedView.
     */
    private static WmiMathDocumentView activeDocumentView = null;
    public static WmiMathDocumentView getActiveDocumentView() {
        return activeDocumentView;
    }
    public static void setActiveDocumentView(WmiMathDocumentView view) {
        activeDocumentView = view;
    }

    private WmiScrollableContainerView activeContainerView = null;
    private Object activeContainerAccessLock = new Object();
    
    /**
     * Access is synchronized because the active container can be set from threads other than the
     * painting thread.
     */
    public WmiScrollableContainerView activeContainer() {
        WmiScrollableContainerView container = null;
        synchronized (activeContainerAccessLock) {
            container = activeContainerView;
        }
        return container;                        
    }

    public void setActiveContainer(WmiScrollableContainerView view) {
        synchronized (activeContainerAccessLock) {
            activeContainerView = view;
        }
    }    

    public WmiPositionedView getNextView(int direction) {
        return null;
    }

    public void setNextView(WmiPositionedView next, int direction) {
        if (this.rootView != null) {
            this.rootView.setNextView(next, direction);
        }
    }

    public void addNavigationLinks() {
        if (this.rootView != null) {
            this.rootView.addNavigationLinks();
        }
    }

    public boolean isNavagableView() {
        return true;
    }

    /**
     * Tests if the location of the mouse event lies inside the current
     * selection highlight.
     */
    public boolean isInHighlight(MouseEvent e) {
        boolean enabled = false;
        WmiHighlightPainter highlighter = this.currentSelection != null ? this.currentSelection.getSelectionHighlighter() : null;
        WmiPositionInView pinv = WmiViewUtil.getPositionInView(e);
        Point origin = WmiViewUtil.getAbsoluteOffset(pinv.getView());
        origin.translate(pinv.getPosition().x, pinv.getPosition().y);
        if (highlighter != null) {
            enabled = highlighter.isInsideHighlight(origin);
        }
        return enabled;
    }

    /**
     * Tests if the origin of the view lies inside the current selection highlight.
     */
    public boolean isInHighlight(WmiPositionedView view) {
        boolean enabled = false;
        WmiHighlightPainter highlighter = this.currentSelection != null ? this.currentSelection.getSelectionHighlighter() : null;
        Point origin = WmiViewUtil.getAbsoluteOffset(view);
        if (highlighter != null && highlighter.isInsideHighlight(origin)) {
            enabled = true;
        }
        return enabled;
    }

    public boolean isInHighlight(MouseEvent e, WmiPositionedView view) {
        boolean inside = false;
        getSelection();
        try {
            // When the mouse position cannot be resolved, position lookup throws
            // NullPointerException. The view origin is then tested instead.
            inside = isInHighlight(e);
        } catch (NullPointerException npe) {
            // The mouse position could not be resolved; use the view origin instead
            inside = isInHighlight(view);
        }
        return inside;
    }

    public int getLastHorizontalPosition() {
        return this.lastHorizontalPosition;
    }

    /**
     * Stores the horizontal position of the current marker for vertical
     * navigation.
     */
    public void saveLastHorizontalPosition() {
        WmiPositionMarker marker = getPositionMarker();
        if (marker != null) {
            // The math caret reports its own horizontal position. Other markers use the left edge
            // of their bounds.
            if (marker instanceof WmiMathCaret) {
                this.lastHorizontalPosition = ((WmiMathCaret) marker).getUprightPosition();
            } else {
                this.lastHorizontalPosition = marker.getBounds().x;
            }
        }
    }

    public void insertView(WmiView view, int offset) {
    }

    public WmiView splitView(int offset, int consume) {
        return null;
    }

    public int doExplicitLinebreak(WmiParagraphView paragraph) {
        return LINEBREAK_FAIL;
    }

    public int doImplicitLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int thresholdCost) {
        return LINEBREAK_FAIL;
    }

    public int doForcedLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth) {
        return LINEBREAK_FAIL;
    }

    public boolean hasGoodBreakpoint(int horizontalOffset, int breakWidth, int thresholdCost)
            throws WmiNoReadAccessException {
        return false;
    }

    public int getWidthConstraint(boolean ignoreTopLevelView) {
        // -1 means there is no width limit when the top-level view is ignored.
        return ignoreTopLevelView ? DIMENSION_UNCONSTRAINED : getBreakWidth();
    }

    public int getHeightConstraint() {
        return DIMENSION_UNCONSTRAINED;
    }

    /**
     * Runnable that animates the viewport from its current position to a target
     * position in a number of steps over a given duration.
     */
    private class Scroller implements Runnable {
        public final static int DEFAULT_SCROLL_TIME  = 300;
        public final static int DEFAULT_SCROLL_STEPS = 20;
        
        private final static int MINIMUM_SCROLL_WAIT_TIME = 20;
        
        private int scrollTime  = -1;
        private int scrollSteps   = -1;
        private long scrollStartTime  = -1;
        private JViewport viewport = null;
        private int scrollEndX    = -1;
        private int scrollEndY    = -1;
        
        private Scroller(JViewport viewport, int scrollTime, int scrollSteps,
                         int scrollEndX, int scrollEndY ) {
            this.viewport = viewport;
            this.scrollTime  = scrollTime;
            this.scrollSteps   = scrollSteps;
            this.scrollEndX    = scrollEndX;
            this.scrollEndY    = scrollEndY;
        }
        
        private Scroller(JViewport viewport,
                         int scrollEndX, int scrollEndY ) {
            this(viewport, DEFAULT_SCROLL_TIME, DEFAULT_SCROLL_STEPS, scrollEndX, scrollEndY);                        
        }
        
        public void run() {
            this.scrollStartTime = System.currentTimeMillis();
            Point p = viewport.getViewPosition();
        
            // With the defaults, 300 / 20 = 15 ms is raised to the 20 ms floor. That floor keeps
            // the per-step wait from getting too short when there are many steps.
            int waitTime = Math.max(MINIMUM_SCROLL_WAIT_TIME, this.scrollTime / this.scrollSteps);
            // Integer division truncates toward zero. A 37 pixel move over 20 steps gives an
            // increment of 1, and a move shorter than the step count gives 0.
            int scrollXIncrement = (this.scrollEndX - p.x) / this.scrollSteps;
            int scrollYIncrement = (this.scrollEndY - p.y) / this.scrollSteps;
                    
            try {
            
                // We can go ahead and scroll...
                //
                synchronized(WmiMathDocumentView.this) {
                    // The flag is written under the same monitor that isScrolling() synchronizes
                    // on. While it is true, setScrollPosition ignores new requests, so a second
                    // animation cannot start.
                    isScrolling = true;                    
                }
            
                int i = 1;
                while (i <= scrollSteps) {
                
                    // see if we are off schedule - adjust accordingly
                    int shouldBeAtStep = (int) (System.currentTimeMillis() - this.scrollStartTime) * this.scrollSteps;
                    shouldBeAtStep /= this.scrollTime;
                    shouldBeAtStep++;   // we are counting from 0, but i is counting from 1
                    
                    if (shouldBeAtStep > i) {
                        // The step counter only ever moves forward. A thread that wakes late skips
                        // intermediate positions, so the animation still ends close to scrollTime.
                        i = shouldBeAtStep;
                    }
                    
                    boolean xAtBounds = false;
                    boolean yAtBounds = false;
                    int newX = 0;
                    int newY = 0;
              
                    // get the new viewport coordinates    
                    if (scrollXIncrement < 0) {                
                        // The target uses (i + 1) increments from the start position. Example:
                        // start 0, end 100, 20 steps gives an increment of 5, so at i = 1 the
                        // target is 10. max()/min() keep it from passing the end point in either
                        // direction.
                        newX = Math.max(scrollEndX, p.x + ((i + 1) * scrollXIncrement));
                    }
                    else {
                        newX = Math.min(scrollEndX, p.x + ((i + 1) * scrollXIncrement));
                    }
                    
                    // if we are scrolling too far, reset to limts
                    if (newX + viewport.getWidth() > WmiMathDocumentView.this.getWidth()) {  // scrolling right
                        // Clamp so the viewport never extends past the document's right edge.
                        // Hitting the edge counts as finished for this axis even if scrollEndX was
                        // not reached.
                        newX = WmiMathDocumentView.this.getWidth() - viewport.getWidth();
                        xAtBounds = true;
                    }
                    
                    if (newX < 0) {  // scrolling left
                        newX = 0;
                        xAtBounds = true;
                    }
                    
                    // get the new viewport coordinates
                    if (scrollYIncrement < 0) {
                        // The vertical target is computed the same way as the horizontal one,
                        // including the one-step lead and the clamp to the end point.
                        newY = Math.max(scrollEndY, p.y + ((i + 1) * scrollYIncrement));
                    }
                    else {
                        newY = Math.min(scrollEndY, p.y + ((i + 1) * scrollYIncrement));
                    }  
                    
                    // Example: a document 1000 pixels high with a 300 pixel viewport caps newY at
                    // 700.
                    if (newY + viewport.getHeight() > WmiMathDocumentView.this.getHeight()) {  // scrolling down
                        newY = WmiMathDocumentView.this.getHeight() - viewport.getHeight();
                        yAtBounds = true;
                    }
                                        
                    if (newY < 0) {  // scrolling up
                        newY = 0;
                        yAtBounds = true;
                    }       
                                    
                    // Start animation event in the event dispatch thread
                    SwingUtilities.invokeLater(new DelayedScroll(this.viewport, new Point(newX, newY))); 
                    
                    // Stop once the end position (or the bounds) have been reached.
                    if ( (newX == scrollEndX || xAtBounds) && (newY == scrollEndY || yAtBounds)) {
                        // The loop stops as soon as both axes have reached their end point or a
                        // document edge. The remaining scheduled steps are then not posted.
                        break; 
                    }
                    
                    // wait for a bit
                    synchronized (WmiMathDocumentView.this) {
                        // wait() must be called while holding the view's monitor and releases it
                        // during the pause. isScrolling() can therefore be read from other threads
                        // while the animation sleeps.
                        WmiMathDocumentView.this.wait(waitTime);                
                        i++;
                    }
                }
            }
            catch(Exception e) {
                WmiErrorLog.log(e);
            }
            finally {
                synchronized(WmiMathDocumentView.this) {
                    // Cleared in finally so an exception or interruption does not leave the view
                    // refusing all later scroll requests.
                    isScrolling = false;
                }
            }            
        }        
    }
    
    public boolean getSkipAutoexecWarning() {
        return skipAutoexecWarning;
    }
    
    public void setSkipAutoexecWarning(boolean b) {
        this.skipAutoexecWarning = b;
    }
    
    private boolean skipAutoexecWarning = false;
}
