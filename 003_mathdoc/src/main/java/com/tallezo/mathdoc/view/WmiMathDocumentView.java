package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.WmiDefaultViewFactory;
import com.tallezo.mathdoc.controller.WmiDocumentType;
import com.tallezo.mathdoc.controller.WmiInputMethodRequestHandler;
import com.tallezo.mathdoc.controller.WmiLayoutController;
import com.tallezo.mathdoc.controller.WmiMathDocumentKeyListener;
import com.tallezo.mathdoc.controller.WmiMathDocumentMouseListener;
import com.tallezo.mathdoc.controller.WmiSelectionManager;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DToolContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DToolbarButtonManager;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiInputLock;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelPathInterval;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DCanvasModel;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.util.PlotExportFactory;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.math.WmiMathCaret;
import com.tallezo.mathdoc.view.plot.PlotSelection;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class WmiMathDocumentView extends JComponent implements WmiCompositeView, WmiPositionedView, WmiScrollableContainerView,
        InputMethodListener, FocusListener, Scrollable, Autoscroll
{

    private static final long serialVersionUID = 0L;

    protected static final int DEFAULT_INDENT = 5;

    /**
     * This index specifies which color should be used as the default background color for the
     * control being rendered. This color is currently resolved from the look-and-feel
     * manager so that changing the look-and-feel will automatically change the rendered
     * colors.
     */
    public static final int BACKGROUND_COLOR_INDEX = 0;

    /**
     * This index specifies which color should be used as the default foreground color for the
     * control being rendered. This color is currently resolved from the look-and-feel
     * manager so that changing the look-and-feel will automatically change the rendered
     * colors.
     */
    public static final int FOREGROUND_COLOR_INDEX = 1;

    /**
     * This index specifies which color should be used as the caret color for the
     * control being rendered. This color is currently resolved from the look-and-feel
     * manager so that changing the look-and-feel will automatically change the rendered
     * colors.
     */
    public static final int CARET_COLOR_INDEX = 2;

    /**
     * This index specifies which color should be used as the selection foreground color for the
     * control being rendered. This color is currently resolved from the look-and-feel
     * manager so that changing the look-and-feel will automatically change the rendered
     * colors.
     */
    public static final int SELECTION_FOREGROUND_COLOR_INDEX = 3;

    /**
     * This index specifies which color should be used as the selection background color for the
     * control being rendered. This color is currently resolved from the look-and-feel
     * manager so that changing the look-and-feel will automatically change the rendered
     * colors.
     */
    public static final int SELECTION_BACKGROUND_COLOR_INDEX = 4;

    /**
     * For optimal lookup, this value indicates how many colors are found in this
     * table. The value is one more than the highest valid index in the table.
     */
    public static final int COLOR_INDEX_TABLE_SIZE = 5;

    /**
     * This is the prefix for resources pulled from the look-and-feel.
     */
    public static final String RESOURCE_PREFIX = "TextPane";

    public static final int DEFAULT_BREAK_WIDTH = 400;

    protected static final int DEFAULT_WIDTH = 500;
    protected static final int DEFAULT_HEIGHT = 400;

    public static final Insets SCROLL_INSETS = new Insets(8, 8, 8, 8);
    public static final int SCROLL_INCREMENT = 15;

    public static final WmiDocumentType DOCUMENT_TYPE_DEFAULT = new WmiDocumentType();

    public static final String COMPONENT_VIEW_PROPERTY = "__WmiView__";
    public static final String COMPONENT_OFFSET_PROPERTY = "__WmiViewOffset__";

    public static final Point CONTAINER_OFFSET = new Point(0, 0);

    protected WmiArrayCompositeView rootView;
    private WmiMathDocumentModel model;
    private WmiLayoutController layoutController;
    private WmiSelectionManager selectionManager;
    /**
     * breakWidth is the width last laid out. pendingBreakWidth is the width the viewport currently
     * wants, applied by layoutView or updateBreakWidth.
     */
    protected int breakWidth = DEFAULT_BREAK_WIDTH;
    /**
     * Effective zoom including the DPI scale, not the model's raw zoom factor.
     */
    protected int zoom = 100;
    protected int pendingBreakWidth = DEFAULT_BREAK_WIDTH;
    private WmiPositionMarker marker;
    private WmiSelection currentSelection = null;
    private Color[] colorTable = null;
    protected WmiView focusView = null;
    private boolean isScrolling = false;
    private boolean pendingSelectionReset = false;
    private WmiModelPath pendingModelPath = null;
    private WmiPositionUpdateHandler pendingPositionHandler = null;
    private ArrayList<WmiPositionUpdateHandler> positionHandlers = null;
    private Dimension docSize = null;
    private Long messageId = null;
    private WmiLayoutDecorator layoutDecorator = null;

    private List<WmiHighlightPainter> highlightPainters = null;

    private int lastHorizontalPosition = 0;

    protected WmiContextManager contextManager = null;
    protected WmiClipboardManager clipboardManager = null;
    protected boolean isLayoutEnabled = true;
    protected boolean isRepaintEnabled = true;
    protected PaintingLock paintingLock = new PaintingLock();
    protected boolean isInLayout = false;
    /**
     * Scroll target saved during layout or painting. It is applied afterwards through
     * DelayedScroll.
     */
    protected Point pendingScrollPosition = null;
    
    protected ArrayList<WmiSelectionChangeListener> selectionChangeListeners = new ArrayList<WmiSelectionChangeListener>();

    private BufferedImage renderImage = null;

    private HashSet<WmiPositionedView> dirtyViews = new HashSet<WmiPositionedView>();
    private G2DAbstractCanvasView.GridProperties gridProperties = new G2DAbstractCanvasView.GridProperties();

    // indicates whether we should always be doing a multi-layer draw, or only when we need to
    private static final boolean DO_MULTILAYER_DRAW = true;

    private static boolean allowUnsynchronizedLayout = false;

    private boolean loadingFromFile = false;

    private boolean paintSelectionHighlighter = false;

    private static WmiMathDocumentView activeDocumentView = null;

    private WmiScrollableContainerView activeContainerView = null;
    private final Object activeContainerAccessLock = new Object();

    private boolean skipAutoexecWarning = false;

    public WmiMathDocumentView()
    {
        this(null, null, null);
    }

    public WmiMathDocumentView(WmiMathDocumentModel model)
    {
        this(model, null, null);
    }

    public WmiMathDocumentView(WmiMathDocumentModel model, WmiViewFactory viewFactory)
    {
        this(model, viewFactory, null);
    }

    public WmiMathDocumentView(WmiMathDocumentModel model, WmiViewFactory viewFactory, WmiSelectionManager selectionManager)
    {
        // register this global handler before the model is created
        this.addSelectionChangeListener(G2DToolbarButtonManager.getInstance());

        // ensure proper defaults are in place, in case null values were passed in
        this.model = model != null ? model : new WmiMathDocumentModel();

        // use a default view factory if none was given
        if (viewFactory == null) {
            viewFactory = new WmiDefaultViewFactory();
        }

        this.layoutController = new WmiLayoutController(this, viewFactory);

        // create a default selection manager
        this.selectionManager = selectionManager != null ? selectionManager : new WmiSelectionManager();
        
        // register to receive notification of model changes
        this.model.addModelListener(this.layoutController);

        // create root view, passing itself in as container
        rootView = createRootView(this.model, getDebugName());
        rootView.setParentView(this);
        
        /*
         * Configure the selection manager and view factory with a root
         * view so that they may use it in order to lookup various views
         */
        viewFactory.setRootView(this);
        this.selectionManager.setRootView(this);
        
        // put a caret in the view
        marker = new WmiCaret(this);

        // create the list of position update handlers
        positionHandlers = new ArrayList<WmiPositionUpdateHandler>();

        // create highlight collector
        highlightPainters = new LinkedList<WmiHighlightPainter>();

        // create paste manager
        getClipboardManager();

        // we want this view to consume focus traversal keys (like tab) instead of
        // letting them shift the focus to other components
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new TreeSet<AWTKeyStroke>());
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new TreeSet<AWTKeyStroke>());
        initializeColorTable();

        // we need to lay out the components ourselves, in the updateView() method
        setLayout(null);
        this.setOpaque(true);

        registerTestKeys();
    }

    public WmiModelListener getLayoutController() {
        return layoutController;
    }

    public PlotExportFactory getPlotExportFactory()
    {
        return PlotExportFactory.getInstance();
    }

    public void setContextManager(WmiContextManager contextManager)
    {
        this.contextManager = contextManager;
    }


    public WmiContextManager getContextManager()
    {
        return contextManager;
    }

    public void enableLayout(boolean isLayoutEnabled)
    {
        this.isLayoutEnabled = isLayoutEnabled;
    }

    public void enableRepaint(boolean isRepaintEnabled)
    {
        this.isRepaintEnabled = isRepaintEnabled;
        // Paints skipped while disabled are made up for once drawing is enabled again.
        if (isRepaintEnabled) {
            this.repaint();
        }
    }


    public WmiDocumentType getDocumentType()
    {
        return DOCUMENT_TYPE_DEFAULT;
    }

    /**
     * Return a flag indicating whether or not this view is a document view.
     * In practice, this will only return true for WmiMathDocumentView or subclasses.
     *
     * @return whether or not this view represents a document
     */
    public boolean isDocumentView()
    {
        return true;
    }

    /**
     * Remove the internal layout controller as a listener on <code>model</code>.
     * Note that it is the responsibility of the caller of this method
     * to ensure that either <code>model</code> is invalid or that it
     * has another listener to receive layout updates in its place.
     *
     * @param model the model to remove the listener from.
     */
    public void removeLayoutListener( WmiMathDocumentModel model )
    {
        model.removeModelListener( this.layoutController );
    }

    public G2DAbstractCanvasView.GridProperties getGridProperties() {
        return gridProperties;
    }

    /**
     * Append a view to the end of this view as a child. This method should <b>only</b>
     * be used to create the layout for this view. Calling updateView() after this method
     * with a valid model will initialize the composite view properly.
     *
     * @param view The view to be appended to this view
     */
    public void appendView(WmiView view)
    {
        if (rootView != null) {
            rootView.appendView(view);
        }
    }

    public WmiView getChild(int i)
    {
        WmiView result = null;

        if (rootView != null) {
            result = rootView.getChild(i);
        }

        return result;
    }

    public int getChildCount()
    {
        return (rootView != null) ? rootView.getChildCount() : 0;
    }

    public void replaceChild(WmiView child, int index)
    {
    }

    public void removeChild(int i)
    {
    }

    public int indexOf(WmiView child)
    {
        return (rootView != null) ? rootView.indexOf(child) : -1;
    }

    public WmiModel getModel()
    {
        return model;
    }

    public WmiInputLock getInputLock()
    {
        return (model != null) ? model.getInputLock() : null;
    }

    /**
     * Effective zoom is the model zoom times the DPI scale factor, rounded, except for print
     * views. For example, 100 at a factor of 1.25 gives 125. A change invalidates every view so
     * each is measured again.
     */
    public void updateView() throws WmiNoReadAccessException
    {
        if (rootView != null) {
            int zoom = getZoom();

            if ( !this.isPrintView() ) {
                zoom = Math.round( WmiFontResolver.DPI_SCALE_FACTOR * zoom );
            }

            if (zoom != this.zoom) {
                this.zoom = zoom;
                invalidateAll( rootView );
            }
            rootView.verifyReadLock();
            rootView.updateView();
        }

        // Grid spacing is copied from the model's active canvas attributes on every update.
        WmiModel model = getModel();
        if (model instanceof WmiMathDocumentModel) {
            // grab grid attributes from the model
            G2DCanvasAttributeSet gridAttributes = ((WmiMathDocumentModel) model).getActiveCanvasAttributes();

            gridProperties.setHorizontalSpacing(gridAttributes.getHorizontalGridSpacing());
            gridProperties.setVerticalSpacing(gridAttributes.getVerticalGridSpacing());
            gridProperties.setHorizontalFineSpacing(gridAttributes.getHorizontalFineGridSpacing());
            gridProperties.setVerticalFineSpacing(gridAttributes.getVerticalFineGridSpacing());
        }
    }

    protected int getZoom() throws WmiNoReadAccessException
    {
        return ((WmiMathDocumentModel) getModel()).getZoomFactor();
    }

    public void markValid(int level)
    {
        if (rootView != null) {
            rootView.markValid(level);
        }
    }

    public void markInvalid(int level)
    {
        if (rootView != null) {
            rootView.markInvalid(level);
        }
    }

    /**
     * After this call the view is unusable. rootView, model and layoutController are null, so
     * methods that use them without a check, such as isLayoutValid and getViewFactory, throw.
     * removeAll always runs on the event thread, either now or later.
     */
    public void release()
    {
        // we added this listener, so we should remove it too
        this.removeSelectionChangeListener(G2DToolbarButtonManager.getInstance());

        // stop listening to the model for layout updates
        model.removeModelListener(layoutController);

        // make sure all listeners are gone
        FocusListener[] list = getFocusListeners();

        for (int i = 0; i < list.length; i++) {
            removeFocusListener(list[i]);
        }

        // make sure position marker is gone
        setPositionMarker(null);
        setSelection(null);

        // recursively remove view and sub views
        rootView.release();

        // make sure the parent of the root view is released
        rootView.setParentView(null);
        rootView = null;

        if (layoutController != null) {
            layoutController.release();
            layoutController = null;
        }

        if (selectionManager != null) {
            selectionManager.release();
        }

        removeLayoutDecorator();

        resetKeyboardActions();

        if (clipboardManager != null) {
            clipboardManager.release();
            clipboardManager = null;
        }

        if(SwingUtilities.isEventDispatchThread()) {
            this.removeAll();
        } else {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    WmiMathDocumentView.this.removeAll();
                }
            });
        }

        // make sure these are NULL
        if (positionHandlers != null) {
            positionHandlers.clear();
        }

        model = null;
        pendingModelPath = null;
        pendingPositionHandler = null;
        this.renderImage = null;
    }

    public boolean isLayoutValid()
    {
        return rootView.isLayoutValid();
    }

    public boolean isContentValid()
    {
        return rootView.isContentValid();
    }

    public void invalidate(int level)
    {
        if (rootView != null) {
            rootView.invalidate(level);
        }
    }

    public void invalidate()
    {
        // Component invalidation is intentionally decoupled from view layout.
    }

    /**
     * Reaches Component.invalidate, which the override of invalidate() above skips.
     */
    protected void invalidateInternal()
    {
        super.invalidate();
    }

    /**
     * This method is the companion to the invalidate() method. Instead of
     * requiring a caller to supply a level of invalidation, this method will
     * invalidate the view and, recursively, all its children.
     *
     * @param view The view which is to be invalidated.
     */
    public void invalidateAll(WmiView view) throws WmiNoReadAccessException
    {
        if (view != null) {
            view.invalidate(1);

            if (view instanceof WmiCompositeView) {
                WmiCompositeView containerView = (WmiCompositeView) view;

                for (int i = 0; i < containerView.getChildCount(); i++) {
                    invalidateAll(containerView.getChild(i));
                }
            }
        }
    }

    /**
     * The read lock is requested without waiting. If it is busy, breakWidth keeps its old value
     * and still differs from pendingBreakWidth, so the next layoutView applies the change.
     */
    protected void updateBreakWidth()
    {
        calculatePendingBreakWidth();

        if (pendingBreakWidth != breakWidth) {
            boolean locked = false;

            try {
                locked = WmiModelLock.readLock(model, false);

                if (locked) {
                    breakWidth = pendingBreakWidth;
                    revalidateLayout();
                    layoutView();
                }
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            finally {
                if (locked) {
                    WmiModelLock.readUnlock(model);
                }
            }
        }
    }

    /**
     * Lays out under the model lock. A read lock is taken only when this thread does not already
     * own the write lock. isInLayout stays true for the whole pass and is cleared in finally, so
     * drawing and scroll requests made meanwhile are deferred.
     */
    public void layoutView()
    {
        if ((rootView != null) && isLayoutEnabled) {
            boolean locked = false;

            this.isInLayout = true;
            try {
                if (!WmiModelLock.ownsWriteLock(this.getModel())) {
                    locked = WmiModelLock.readLock(this.getModel(), true);
                }

                calculatePendingBreakWidth();

                // invalidate the root view, if the width has changed
                boolean breakWidthChange = false;
                // A width change invalidates every paragraph and adaptive view through
                // revalidateLayout before the pass.
                if (pendingBreakWidth != breakWidth) {
                    breakWidthChange = true;
                    breakWidth = pendingBreakWidth;
                    revalidateLayout();
                }

                // Unless unsynchronized layout is allowed, lay out while
                // holding the AWT tree lock.
                if ( allowUnsynchronizedLayout ) {
                    // allowUnsynchronizedLayout is static, so it applies to every document view at
                    // once.
                    syncLayoutView( breakWidthChange );
                                    } else {
                    synchronized( this.getTreeLock() ) {
                        syncLayoutView( breakWidthChange );
                                }
                            }
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            finally {
                this.isInLayout = false;
                if (locked) {
                    WmiModelLock.readUnlock(this.getModel());
                }
            }
        }
    }

            /**
             * One layout pass, in this order: dirty views, the root if invalid, repaint of changed
             * areas, own size, embedded components, deferred scroll, then the decorator. The
             * caller holds the model lock (see layoutView).
             */
            private synchronized void syncLayoutView(boolean breakWidthChange) throws WmiNoReadAccessException {
                        Container localEnclosingViewPort = getParent();
                        JViewport sc = null;
                        if (localEnclosingViewPort instanceof JViewport) {
                            sc = (JViewport) localEnclosingViewPort;
                        }

                        if(sc != null){
                            // SIMPLE scroll mode makes the viewport repaint its whole contents
                            // instead of blitting while sizes change. The next paint restores the
                            // normal mode.
                            sc.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
                        }

                        int currentWidth = rootView.getWidth();
                        int currentHeight = rootView.getHeight();

                        // perform any additional layout on views
                        Iterator dirtyViewIterator = dirtyViews.iterator();

            while (dirtyViewIterator.hasNext()) {
                                WmiPositionedView view = (WmiPositionedView)dirtyViewIterator.next();

                                // skip views which no longer have a model
                                if (view.getModel() != null) {
                                    view.layoutView();
                                }
                        }
                        dirtyViews.clear();

                        // layout the children
                        if (!rootView.isLayoutValid()) {
                                    layoutRoot();
                        }

                        // If the layout results in the document getting shorter,
                        // repaint the previously covered area.
                        if (rootView.getHeight() < currentHeight) {
                                    breakWidthChange = true;
                                    // Example: a height of 1000 shrinking to 900 repaints from
                                    // y=899 with h=102, which overlaps one pixel on each side.
                                    int y = rootView.getHeight() - 1;
                                    int w = Math.max(currentWidth, rootView.getWidth() + 1);
                                    int h = currentHeight - rootView.getHeight() + 2;
                                    repaint(0, y, w, h);
                        }

                        // A width change moves everything, so the selection is resynced and the
                        // whole view repainted.
                        if (rootView.getWidth() != currentWidth) {
                                    breakWidthChange = true;
                                    if (currentSelection != null) {
                                                currentSelection.resync();
                                    }
                                    repaint();
                        }

                        // correct the position marker
                        if (breakWidthChange && (marker != null)) {
                                    marker.resync();
                        }

                        // update our size to match the new size or rootView
                        int leftIndent = getRootViewLeftIndent();
                        // Width is at least the break width plus an indent on both sides. With
                        // breakWidth 400 and indent 5 this gives 410, even if the root is only 300
                        // wide, and the root sits at x=5.
                        int width = (Math.max(rootView.width, breakWidth) + (2 * leftIndent));
                        int height = rootView.height;
                        Dimension size = new Dimension(width, height);
                        rootView.x = leftIndent;

                        Rectangle bounds = getVisibleRegion();

                        // Never smaller than the visible area, so the background fill covers the
                        // whole viewport.
                        if (bounds != null) {
                                    size.height = Math.max(size.height, bounds.height);
                                    size.width = Math.max(size.width, bounds.width);
                        }

                        // setSize runs only when the size really changed, which avoids a resize
                        // event on every pass.
                        if (docSize == null || docSize.height != size.height || docSize.width != size.width) {
                                        Dimension oldSize = docSize;
                                        docSize = size;
                                        setSize(size);
                            if (oldSize != null && oldSize.width != size.width) {
                                            repaint();
                                } else if (oldSize != null && size.height > oldSize.height) {
                            repaint(0, oldSize.height-1, size.width+1, size.height - oldSize.height+2);
                        }
                        } 

            rootView.paintDirty();

                        // position the JComponents we are holding
                        layoutComponents();

                        // If requested, honor a pending scrolling request
                        if(sc != null && pendingScrollPosition != null){                 
                            // Posted rather than applied now, because isInLayout is still true.
                            // DelayedScroll requeues itself until layout and painting are
                            // finished.
                            javax.swing.SwingUtilities.invokeLater(new DelayedScroll((JViewport)localEnclosingViewPort,pendingScrollPosition));
                                    pendingScrollPosition = null;
                        }

            // Notify our layout decorator as well (as long as it is still visible)
            if ((layoutDecorator != null) && layoutDecorator.isVisible()) {
                                layoutDecorator.layoutView();
                                layoutDecorator.repaint();
                        }
            }

    private synchronized void layoutRoot() throws WmiNoReadAccessException {
        rootView.layoutView();
    }

    /**
     * Moves each embedded component to the document position of the view stored in
     * COMPONENT_VIEW_PROPERTY, plus any COMPONENT_OFFSET_PROPERTY. Components without a view
     * property stay where they are.
     */
    protected void layoutComponents()
    {
        for (int i = 0; i < this.getComponentCount(); i++) {
            java.awt.Component component = this.getComponent(i);

            // We want to ignore any component that is not a JComponent, since
            // we know we'll want to use the property accessors
            if (component instanceof JComponent) {

                // we are looking for the views that are marked as JComponent clientProperties
                JComponent jComponent = (JComponent) component;
                Object valid = jComponent.getClientProperty(COMPONENT_VIEW_PROPERTY);

                // did we find one?
                if (valid instanceof WmiPositionedView) {
                    WmiPositionedView componentView = (WmiPositionedView) valid;
                    Point componentLocation = WmiViewUtil.getAbsoluteOffset(componentView);

                    // any additional offsets? E.g., the component is inside of a
                    // cell and needs to be offset by the coordinates of the cell
                    // so that it can be positioned inside the cell properly.
                    Point offset = (Point) jComponent.getClientProperty(COMPONENT_OFFSET_PROPERTY);

                    if (offset != null) {

                        // add the offset to the absolute offset of the parent
                        // (aka the component type view)
                        componentLocation.x += offset.x;
                        componentLocation.y += offset.y;
                    }

                    // don't do this repeatedly, unless it moved - causes a resize event
                    if (!component.getLocation().equals(componentLocation)) {
                        component.setLocation(componentLocation);
                    }
                }
            }
        }
    }

    protected int getRootViewLeftIndent()
    {
        return DEFAULT_INDENT;
    }


    public void paintDirty()
    {
        if (rootView != null) {
            rootView.paintDirty();
        }
    }

    public void checkRepaint()
    {
        if (rootView != null) {
            rootView.checkRepaint();
        }
    }

    public void resetPaintFlags()
    {
        if (rootView != null) {
            rootView.resetPaintFlags();
        }
    }

    public void forceRepaint()
    {
        if (rootView != null) {
            rootView.forceRepaint();
        }
    }

    public boolean getCheckRepaint()
    {
        return (rootView != null)
            ? rootView.getCheckRepaint()
            : false;
    }

    public boolean getForceRepaint()
    {
        return (rootView != null)
            ? rootView.getForceRepaint()
            : false;
    }

    /**
     * The preferred size is the current size, which syncLayoutView sets from the layout.
     */
    public Dimension getPreferredSize()
    {
        return new Dimension( this.getWidth(), this.getHeight() );
    }

    public String debugPrint(int level) throws WmiNoReadAccessException
    {
        String message = "";

        if (rootView != null) {
            message = rootView.debugPrint(level);
        }

        return message;
    }

    public String getDebugName()
    {
        return "Document";
    }


    public WmiCompositeView getParentView()
    {
        // we don't have a parent
        return null;
    }

    public void setParentView(WmiCompositeView parentView)
    {
        throw new UnsupportedOperationException();
    }

    public Insets getAutoscrollInsets()
    {
        Insets insets = null;
        Rectangle bounds = getVisibleRegion();

        if (bounds != null) {
            insets = new Insets(bounds.y + SCROLL_INSETS.top,
                bounds.x + SCROLL_INSETS.left,
                (getHeight() - (bounds.y + bounds.height)) + SCROLL_INSETS.bottom,
                (getWidth() - (bounds.x + bounds.width)) + SCROLL_INSETS.right);
        }

        return insets;
    }

    /**
     * Scrolls by SCROLL_INCREMENT (15) when the point is within 8 pixels of the top or bottom of
     * the visible area. The result is clamped to [0, content height - visible height], so content
     * of 1000 with 400 visible allows at most y = 600.
     */
    public void autoscroll(Point location)
    {
        Rectangle bounds = getVisibleRegion();
        int adjustY = 0;

        if (bounds != null) {

            // this is simple -- we just add a constant offset when we're
            // close to the top or bottom edge of the current view
            if (location.y < (bounds.y + SCROLL_INSETS.top)) {
                adjustY = -SCROLL_INCREMENT;
            }
            else if (location.y > ((bounds.y + bounds.height) - SCROLL_INSETS.bottom)) {
                adjustY = SCROLL_INCREMENT;
            }

            if (adjustY != 0) {
                bounds.y += adjustY;

                if (bounds.y < 0) {
                    bounds.y = 0;
                }

                int maxY = ((rootView != null)
                    ? rootView.getHeight()
                    : this.getHeight()) -
                    bounds.height;

                if (maxY < 0) {
                    maxY = 0;
                }

                if (bounds.y > maxY) {
                    bounds.y = maxY;
                }

                setScrollPosition(bounds.x, bounds.y);
            }
        }
    }

    public WmiClipboardManager getClipboardManager()
    {
        if (clipboardManager == null) {
            clipboardManager = new WmiClipboardManager(this);
        }

        return clipboardManager;
    }

    /**
     * Throws here. focusLost, notifyViewLostFocus, setSelection and isInHighlight call it, so
     * subclasses that use drawing markers or G2D selections must override it.
     */
    public G2DDrawingContext getDrawingContext()
    {
        throw new UnsupportedOperationException();
    }

    public G2DToolContext getDrawingToolContext()
    {
        return this.getDrawingContext().getToolContext();
    }

    ////////////////////////////////////////
    //  Methods required by WmiPositionedView
    ////////////////////////////////////////

    public void setPositionMarker(int level)
    {
        if (rootView != null) {
            rootView.setPositionMarker(level);
        }
    }


    public int getBaseline()
    {
        int baseline = 0;

        if (rootView != null) {
            baseline = rootView.getBaseline();
        }

        return baseline;
    }

    public void setBaseline(int baseline)
    {
        if (rootView != null) {
            rootView.setBaseline(baseline);
        }
    }

    public void setHorizontalOffset(int xOffset)
    {
        if (rootView != null) {
            rootView.setHorizontalOffset(xOffset);
        }
    }

    public void setVerticalOffset(int yOffset)
    {
        if (rootView != null) {
            rootView.setVerticalOffset(yOffset);
        }
    }

    public int getHorizontalOffset()
    {
        int xOffset = 0;

        if (rootView != null) {
            xOffset = rootView.getHorizontalOffset();
        }

        return xOffset;
    }

    public int getVerticalOffset()
    {
        int yOffset = 0;

        if (rootView != null) {
            yOffset = rootView.getVerticalOffset();
        }

        return yOffset;
    }

    public WmiPositionedView getChildView(Point location)
    {
        WmiPositionedView result = null;

        if (rootView != null) {
            result = rootView.getChildView(location);
        }

        return result;
    }

    /**
     * Returns the child view nearest to the next navigation location.
     */
    public WmiPositionedView getViewForNavigation(int dir, Point nextLoc)
    {
        return getNearestChildView(nextLoc);
    }

    public WmiPositionedView getNearestChildView(Point location)
    {
        WmiPositionedView result = null;

        if (rootView != null) {
            result = rootView.getNearestChildView(location);
        }

        return result;
    }

    public void setHeight(int ht)
    {
        if (rootView != null) {
            rootView.setHeight(ht);
        }

        if (layoutDecorator != null) {
            layoutDecorator.setHeight(ht);
        }
    }

    /**
     * Keeps the layout decorator at the document's height.
     */
    public void setSize(int wi, int ht) {
        super.setSize(wi, ht);

        if (layoutDecorator != null) {
            layoutDecorator.setHeight(ht);
        }
    }

    public void setWidth(int wi)
    {
        if (rootView != null) {
            rootView.setWidth(wi);
        }
    }

    /**
     * Strictly below: y equal to the root height still counts as inside the document.
     */
    public boolean isBelowDocument(int y)
    {
        if (rootView != null) {
            return (y > rootView.getHeight());
        }
        else {
            return false;
        }
    }

    public WmiMathDocumentView getDocumentView()
    {
        return this;
    }

    /**
     * Offscreen rendering is used only while there is no selection.
     */
    protected boolean isBackingStoreEnabled()
    {
        return this.getSelection() == null;
    }


    /**
     * Paints in layers: background fill, base layer, selection highlight on its requested layer,
     * foreground layers, then the extra highlight painters. With the backing store on, all of this
     * goes to renderImage first, and only the filled rectangle is copied out at the end.
     */
    public void draw(Graphics graphics, WmiRenderContext renderContext, Rectangle drawingRegion)
    {
        // When the backing store is enabled, render into an offscreen image
        // and copy it to the supplied graphics at the end.
        Graphics src = null;

        Graphics dest = graphics;

        //Turn on backing store, if possible
        boolean backingStoreEnabled = this.isBackingStoreEnabled();

        // The offscreen image is only reallocated to grow, never to shrink. An 800x600 region
        // after a 1000x700 one reuses the larger image.
        if (backingStoreEnabled && (this.renderImage == null || this.renderImage.getWidth() < drawingRegion.width || this.renderImage.getHeight() < drawingRegion.height)) {
            this.renderImage = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(drawingRegion.width, drawingRegion.height);
        }

        if (this.renderImage != null && backingStoreEnabled) {
            src = renderImage.createGraphics();
            // Translating by the region origin lets views draw in document coordinates into an
            // image that starts at the region corner. A region at (0, 1200) writes document row
            // 1200 to image row 0.
            src.translate(-drawingRegion.x, -drawingRegion.y);
            dest = src;
        }

        if ((rootView != null) && (drawingRegion != null)) {
            int x = drawingRegion.x;
            int y = drawingRegion.y;
            int width = drawingRegion.width;
            int height = drawingRegion.height;
            Rectangle drawingRegionClip = null;
            Color origColor = null;

            renderContext.drawStringsWithGlyphVectors(false);

            // We do this atomically here, and do not change it later.
            if(!RuntimePlatform.isMac()){
                WmiFontMetrics.setRenderingHints((Graphics2D) dest);
            }

            // Colour and clip are read from the caller's graphics, not dest, so they can be
            // restored the same way with or without the backing store.
            origColor = graphics.getColor();
            drawingRegionClip = graphics.getClipBounds();

            // fill background for opaque documents
            if (isOpaque()) {
                dest.setColor(getColor(BACKGROUND_COLOR_INDEX));

                // need to intersect given draw bounds with clip bounds so we don't
                // paint in slower clipped areas
                if (drawingRegionClip != null) {
                    // Example: region (0,0,500,400) with clip (100,50,200,100) fills x=100, y=50,
                    // width 200, height 100. These values are reused by the final image copy.
                    x = Math.max(drawingRegion.x, drawingRegionClip.x);
                    y = Math.max(drawingRegion.y, drawingRegionClip.y);
                    width = Math.min(drawingRegion.x + drawingRegion.width, drawingRegionClip.x + drawingRegionClip.width) -
                        x;
                    height = Math.min(drawingRegion.y + drawingRegion.height, drawingRegionClip.y + drawingRegionClip.height) -
                        y;
                }

                if ((width > 0) && (height > 0)) {
                    dest.fillRect(x, y, width, height);
                }
            }

            // We're not in layout ->  paint the content
            if (!this.isInLayout) {

                // draw the base layer first
                renderContext.setActiveLayer(1);
                // Content is drawn only outside layout, when the view tree is complete. During
                // layout the branch below requests a repaint instead.
                rootView.draw(dest, renderContext, drawingRegion);
                renderContext.setActiveRegionAccumulator(null);
            }
            WmiSelection selection = this.getSelection();
            WmiHighlightPainter ph = null;
            if (selection != null) {
                ph = selection.getSelectionHighlighter();
            }

            // If flag paintSelectionHighlighter is active and we are painting on the back layer
            // Then paint the selection highlighter on the back layer
            if (paintSelectionHighlighter && ph != null && ph.getDrawingLayer() == 0) {
                this.paintSelectionHighlightInContext( dest );
            }

            // Restore graphics to original settings
            dest.setColor(origColor);

            // while in layout, request another repaint instead of drawing
            if (this.isInLayout) {
                if (drawingRegionClip != null) {
                    this.repaint(drawingRegionClip);
                }
                else {
                    this.repaint();
                }
            }
            else {
                if (drawingRegionClip != null) {
                    //Set clip to the clip bounds because our normal clip will restrict drawing to the selector.
                    dest.clipRect(drawingRegionClip.x, drawingRegionClip.y, drawingRegionClip.width, drawingRegionClip.height);
                }

                // draw the foreground and selection layers
                renderContext.setActiveLayer( 2 );
                // With DO_MULTILAYER_DRAW set, both foreground layers are drawn in this single
                // pass.
                if( DO_MULTILAYER_DRAW ) {
                    renderContext.addActiveLayer( 32768 );
                }
                rootView.draw( dest, renderContext, drawingRegion );
            }

            // If flag paintSelectionHighlighter is active and we are painting on the top layer
            // Then paint the selection highlighter on the top layer
            if (paintSelectionHighlighter && ph != null && ph.getDrawingLayer() == 1) {
                this.paintSelectionHighlightInContext(dest);
            }

            // Restore Clip
            dest.setClip(null);

            // paint any additional highlighters as the last step
            if(this.highlightPainters != null){
                Iterator painterIterator = this.highlightPainters.iterator();

                while (painterIterator.hasNext()) {
                    WmiHighlightPainter painter = (WmiHighlightPainter)painterIterator.next();
                    painter.paint(dest);
                }
            }

            //restore original clip
            dest.setClip(drawingRegionClip);

            if (src != null) {
                src.dispose();

                // Copies the filled rectangle from image coordinates, shifted by the region
                // origin. With a region at y=1200 and a clip starting at y=1250, image row 50 goes
                // to document row 1250. Without an opaque fill or a clip, the whole region is
                // copied.
                graphics.drawImage(this.renderImage, x, y, x + width, y + height, x - drawingRegion.x, y - drawingRegion.y, x - drawingRegion.x + width, y - drawingRegion.y + height, Color.WHITE, null);
            }
        }
    }

    /**
     * Decides whether draw paints the selection highlight itself. It does when the active
     * container is this document or is fully covered by the highlight. It does not when both ends
     * of the selection lie in the same sub-container other than the document.
     */
    private void updatePaintSelectionHighlighter() {
        WmiSelection selection = getSelection();
        boolean selectionInsideSingleAtomicContainer = false;
        paintSelectionHighlighter = false;

        if (selection != null) {
            WmiHighlightPainter selectionHighlighter = selection.getSelectionHighlighter();
            if (selectionHighlighter != null) {
                // Check whether the selection starts and ends in the same
                // subcontainer, using the views of the start and end positions.
                WmiModelPosition selectionStart = selection.getIntervalStart();
                WmiModelPosition selectionEnd = selection.getIntervalEnd();
                if (selectionStart != null && selectionEnd != null) {
                    WmiView selectionStartView = null;
                    WmiView selectionEndView = null;
                    // The lock is requested without waiting. If it is busy, both ends stay
                    // unresolved and the selection counts as not lying in a single sub-container.
                    if (WmiModelLock.readLock(this.getModel(), false)) {
                        try {
                            selectionStartView = WmiViewUtil.modelToView(this, selectionStart.getModel(), selectionStart.getOffset());
                            selectionEndView = WmiViewUtil.modelToView(this, selectionEnd.getModel(), selectionEnd.getOffset());
                        }
                        catch (WmiNoReadAccessException e) {
                            WmiErrorLog.log(e);
                        }
                        finally {
                            WmiModelLock.readUnlock(this.getModel());
                        }
                    }

                    if (selectionStartView != null && selectionEndView != null) {
                        // compare the enclosing containers of both ends, ignoring the document itself
                        WmiScrollableContainerView startContainer = WmiViewUtil.findEnclosingContainer(selectionStartView);
                        if (startContainer != null) {
                            boolean startsAndEndsInSubContainer = !startContainer.isDocumentView();
                            if (startsAndEndsInSubContainer && WmiViewUtil.findEnclosingContainer(selectionEndView) == startContainer) {
                                selectionInsideSingleAtomicContainer = true;
                            }
                        }
                        else {
                            WmiErrorLog.log(new NullPointerException());
                        }
                    }
                }
                // A null active container counts as neither this document nor covered by the
                // selection.
                boolean anchorInActiveContainer = (this.activeContainer() == this);

                boolean anchorInSelection = false;

                // query the containing region of the selection from
                // the highlight for all cases except when the active container is this document.
                if (!anchorInActiveContainer) {
                    anchorInSelection = this.selectionIncludesContainer( this.activeContainer() );
                }
                this.paintSelectionHighlighter =
                        ((anchorInActiveContainer || anchorInSelection) && !selectionInsideSingleAtomicContainer);
            }
        }
    }

    public WmiCompositeModel getDeleteBoundary(WmiCompositeModel deleteModel) throws WmiNoReadAccessException
    {
        // Subclasses may return a delete boundary; the document has none.
        return null;
    }

    public void doLayout()
    {
        // intentionally do nothing here
    }

    // update selection/spoofing state of any G2DViews
    public void notifyMousePressed(MouseEvent e)
    {
        G2DDrawingContainerView.resetActiveEditOnFocusLoss(e);
    }

    public Point getContainerOffset()
    {
        return CONTAINER_OFFSET;
    }

    public boolean mergeFragmentsOnUpdate() {
        return false;
    }


    /**
     * Duplicates are ignored. Painters run in insertion order at the very end of draw, after the
     * clip is cleared.
     */
    public void addHighlightPainter(WmiHighlightPainter painter){
        if(!(this.highlightPainters.contains(painter))) {
            this.highlightPainters.add(painter);
        }
    }

    public void removeHighlightPainter(WmiHighlightPainter painter){
        if(this.highlightPainters != null){
            this.highlightPainters.remove(painter);
        }
    }

    public void inputMethodTextChanged(InputMethodEvent e)
    {
    }

    public void caretPositionChanged(InputMethodEvent e)
    {
    }

    public void focusGained(FocusEvent e)
    {
        if (marker != null) {
            marker.show();
        }
    }

    public void focusLost(FocusEvent e)
    {
        if (marker != null) {
            boolean hideMarker = true;

            // non-caret markers stay visible while focus moves within the same window
            if (!(marker instanceof WmiCaret)) {
                Component opposite = e.getOppositeComponent();
                if (opposite instanceof JComponent
                    && getRootPane() == ((JComponent) opposite).getRootPane()) {
                    hideMarker = false;
                }
            }

            if (hideMarker) {
                marker.hide();
            }

            // Like the step above, this relies on getDrawingContext and getMouseListener being
            // provided by a subclass; here they throw and return null.
            if (marker instanceof WmiEightPointResizer) {
                this.getDrawingContext().notifyBoundedViewLostFocus();
                this.getMouseListener().setDragViewToReceiveMove(false);
            }
        }
    }

    /**
     * Returns the paragraph holding the marker's view, or the marker's model itself if it is a
     * paragraph. Returns null when there is no marker, no view or no paragraph ancestor.
     */
    public WmiParagraphModel getCurrentParagraphModel() throws WmiNoReadAccessException
    {
        WmiParagraphModel paragraph = null;

        if (marker != null) {
            WmiView view = marker.getView();

            if (view != null) {
                WmiModel markerModel = view.getModel();

                if (!(markerModel instanceof WmiParagraphModel)) {
                    markerModel = WmiModelSearcher.findFirstAncestor(markerModel,
                        WmiModelSearcher.matchModelTag(WmiModelTag.PARAGRAPH));
                }

                if (markerModel instanceof WmiParagraphModel) {
                    paragraph = (WmiParagraphModel) markerModel;
                }
            }
        }

        return paragraph;
    }

    /**
     * Records the selection start as a path plus offset, which updateNotify repairs with
     * adjustModelPath. Any pending handler is dropped, since it would otherwise take precedence.
     * Without a start model, only the selection clearing is scheduled.
     */
    public void resetSelectionOnUpdate() throws WmiNoReadAccessException
    {
        pendingSelectionReset = true;
        pendingModelPath = null;

        if (currentSelection != null) {
            WmiModelPosition start = currentSelection.getIntervalStart();
            WmiModel startModel = (start != null) ? start.getModel() : null;
            int startOffset = (start != null) ? start.getOffset() : 0;

            if (startModel != null) {
                pendingModelPath = new WmiModelPath(startModel);
                pendingModelPath.push(startOffset);
                pendingPositionHandler = null;
            }
        }
    }

    public void setPendingPositionUpdateHandler(WmiPositionUpdateHandler handler)
    {
        this.pendingPositionHandler = handler;
    }

    public void setPendingPosition(WmiModelPosition position)
    {
        setPendingPositionUpdateHandler(new WmiDefaultPositionUpdateHandler(this, position));
    }

    public void setPendingPosition(WmiModel positionModel, int offset)
    {
        setPendingPosition(new WmiModelPosition(positionModel, offset));
    }

    public void addPositionUpdateHandler(WmiPositionUpdateHandler handler)
    {
        if (!positionHandlers.contains(handler)) {
            positionHandlers.add(handler);
        }
    }

    public void removePositionUpdateHandler(WmiPositionUpdateHandler handler)
    {
        positionHandlers.remove(handler);
    }

    /**
     * Handlers run newest first, each under its own read lock unless this thread owns the write
     * lock. A handler is skipped when readLock returns false.
     */
    private void dispatchPositionUpdate()
    {
        // notify the handlers, most recently added first
        for (int i = positionHandlers.size() - 1; i >= 0; i--) {
            WmiPositionUpdateHandler handler = positionHandlers.get(i);
            WmiMathDocumentModel documentModel = (WmiMathDocumentModel) this.getModel();
            boolean ownsWriteLock = WmiModelLock.ownsWriteLock(documentModel);

            if (ownsWriteLock || WmiModelLock.readLock(documentModel, true)) {
                try {
                    handler.updatePosition();
                }
                catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }
                finally {
                    if (!ownsWriteLock) {
                        WmiModelLock.readUnlock(documentModel);
                    }
                }
            }
        }
    }

    /**
     * Applies the position change queued before a model update. A pending handler takes
     * precedence. Otherwise a pending reset moves the marker to the repaired start path and clears
     * the selection. Pending state is cleared afterwards, also when a WmiNoReadAccessException was
     * logged.
     */
    public void updateNotify()
    {
        boolean locked = false;
        WmiMathDocumentModel documentModel = (WmiMathDocumentModel) this.getModel();

        if (!WmiModelLock.ownsWriteLock(documentModel)) {
            locked = WmiModelLock.readLock(documentModel, true);
        }

        try {
            if (pendingPositionHandler != null) {
                pendingPositionHandler.updatePosition();
            }
            else if (pendingSelectionReset) {
                if (pendingModelPath != null) {
                    pendingModelPath = adjustModelPath(pendingModelPath);
                    updatePosition(pendingModelPath, 0);
                }
                setSelection(null);
            }
        }
        catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        finally {
            if (locked) {
                WmiModelLock.readUnlock(documentModel);
            }
        }

        pendingSelectionReset = false;
        pendingModelPath = null;
        pendingPositionHandler = null;
    }

    public void notifyPopupRequest(WmiView view, MouseEvent e)
    {
        // move the position to the clicked view unless the click is inside the highlight
        if (view instanceof WmiPositionedView && !isInHighlight(e, (WmiPositionedView) view)
            && (marker == null || marker.getView() != view)) {
            WmiMathDocumentMouseListener.snapToNearestView(e, view);

            if (getSelection() != null) {
                WmiMathDocumentMouseListener.updateSelection(e);
            }
        }
    }

    public void notifyUsing3DSoftwareRenderer()
    {

    }

    /**
     * The break width is the viewport width less 10 pixels, so a 600-pixel viewport breaks at 590.
     * Outside a viewport the previous pending value is kept, and zero or negative falls back to
     * DEFAULT_BREAK_WIDTH (400).
     */
    protected void calculatePendingBreakWidth()
    {
        Container parent = this.getParent();

        // default is right to that "phony" right margin we use
        if (parent instanceof JViewport) {
            JViewport sc = (JViewport) parent;

            pendingBreakWidth = sc.getViewRect().width - 10;
        }

        if (pendingBreakWidth <= 0) {
            pendingBreakWidth = WmiMathDocumentView.DEFAULT_BREAK_WIDTH;
        }
    }

    protected WmiArrayCompositeView createRootView(WmiModel model, String debugName)
    {
        return new WmiRowView(model, this, debugName);
    }


    private void registerTestKeys()
    {
        ActionListener printDebugData = new DebugPrintAction(this, false, true);
        ActionListener printDebugDataVerbose = new DebugPrintAction(this, true, true);
        ActionListener printData = new DebugPrintAction(this, false, false);
        ActionListener printVerboseData = new DebugPrintAction(this, true, false);
        
        this.registerKeyboardAction( printDebugData,
                                     "Debug-Print-Light-Views",
                                     KeyStroke.getKeyStroke( KeyEvent.VK_F1, InputEvent.SHIFT_MASK | InputEvent.ALT_MASK, false ),
                                     WHEN_IN_FOCUSED_WINDOW );

        this.registerKeyboardAction( printDebugDataVerbose,
                                     "Debug-Print-Verbose-Views",
                                     KeyStroke.getKeyStroke( KeyEvent.VK_F2, InputEvent.SHIFT_MASK | InputEvent.ALT_MASK, false ),
                                     WHEN_IN_FOCUSED_WINDOW );

        this.registerKeyboardAction( printData,
                                     "Debug-Print-Light",
                                     KeyStroke.getKeyStroke( KeyEvent.VK_F1, InputEvent.ALT_MASK, false ),
                                     WHEN_IN_FOCUSED_WINDOW );

        this.registerKeyboardAction( printVerboseData,
                                     "Debug-Print-Verbose",
                                     KeyStroke.getKeyStroke( KeyEvent.VK_F2, InputEvent.ALT_MASK, false ),
                                     WHEN_IN_FOCUSED_WINDOW );
    }

    protected WmiInputMethodRequestHandler createInputMethodRequestHandler()
    {
        WmiInputMethodRequestHandler inputMethodRequestHandler = null;

        // Input method request handling is only set up on the Windows
        // and Mac platforms
        if (RuntimePlatform.isWindows() || RuntimePlatform.isMac()) {
            inputMethodRequestHandler =
                new WmiInputMethodRequestHandler(this);
        }

        return inputMethodRequestHandler;
    }

    public void setFocusedView(WmiView view)
    {
        focusView = view;

        if (this.focusView != null) {
            // Only request focus for the document if it does not have it yet
            // and no child component is displayed at the center of the view.
            boolean gainFocus = !hasFocus();

            if (view instanceof WmiPositionedView) {
                WmiPositionedView pv = (WmiPositionedView) view;

                // The probe point is the view's centre in document coordinates. A view at (100,
                // 200) of size 40x20 probes (120, 210).
                Point p = WmiViewUtil.getAbsoluteOffset(pv);
                p.x += pv.getWidth() / 2;
                p.y += pv.getHeight() / 2;
                Component c = getComponentAt(p);
                if (c != null && c != this) {
                    // a child component is displayed there
                    gainFocus = false;
                }
            }

            if (gainFocus) {
                // only the active document view requests the focus
                if (getActiveDocumentView() == this) {
                    this.requestFocusInWindow();
                }
            }
        }
    }

    public WmiView getFocusedView()
    {
        return focusView;
    }

    public void notifyMarkerPositionChanged()
    {
        if (contextManager != null) {
            contextManager.positionChangeNotification(this);
        }

        dispatchPositionUpdate();
    }

    public Point getLastMousePoint()
    {
        return null;
    }

    public WmiView getDragSourceView()
    {
        return null;
    }

    public WmiView getDropTargetView()
    {
        return null;
    }

    public void notifyDragAndDropComplete(WmiModel dragSource, Point dropPoint)
    {
    }

    public void notifyViewLostFocus(WmiView view)
    {
        this.getDrawingContext().notifyBoundedViewLostFocus();
    }

    public WmiMathDocumentMouseListener getMouseListener()
    {
        return null;
    }

    public WmiMathDocumentKeyListener getKeyListener()
    {
        return null;
    }

    public WmiViewFactory getViewFactory()
    {
        return this.layoutController.getViewFactory();
    }

    public WmiSelectionManager getSelectionManager()
    {
        return this.selectionManager;
    }

    public WmiCaret getCaret()
    {
        return (marker instanceof WmiCaret) ? (WmiCaret) marker : null;
    }

    public WmiPositionMarker getPositionMarker(){

        return marker;
    }
    /**
     * Returns true if the marker is actually in a subcontainer.
     * 
     * @return true if the marker's view is inside another scrollable container.
     */
    public boolean isMarkerInSubcontainer() {
        boolean isInSubcontainer = false;
        if (marker != null) {
            WmiPositionedView view = marker.getView();
            if (view != null) {
            isInSubcontainer = WmiViewUtil.isInSubcontainer(view);
            }
        }
        return isInSubcontainer;
    }

    public void setPositionMarker(WmiPositionMarker marker)
    {
        if (this.marker != null) {
            this.marker.hide();
        }

        this.marker = marker;

        if (this.marker != null) {
            this.marker.show();
        }

        notifyMarkerPositionChanged();
    }

    /**
     * Verifies the model path against the current model hierarchy, taking
     * models that have been removed or changed into consideration.
     *
     * @param unverifiedPath The model path to be adjusted
     * @return the given path if it is valid, otherwise a corrected path
     */
    protected WmiModelPath adjustModelPath(WmiModelPath unverifiedPath) throws WmiNoReadAccessException
    {
        // By default, assume the model path is correct
        WmiModelPath verifiedPath = unverifiedPath;
        // Walks the path from the document root one index at a time. While every index names an
        // existing child, the path is returned unchanged. The walk also stops, without changing
        // the path, at the first child that is not composite.
        WmiCompositeModel currentModel = (WmiCompositeModel) this.getModel();
        int allocSize = unverifiedPath.depth();
        int[] indices = new int[allocSize];

        for (int index = 0; index < allocSize; index++) {
            int correctedIndex = unverifiedPath.peek(index);

            // An index at or past the child count means that part of the path is gone. The rest of
            // the path is replaced by a walk down the last children of the current model, so the
            // position lands at the end of the content that precedes it.
            if (correctedIndex >= currentModel.getChildCount()) {
                // index is pointing at a position in the path that no longer exists
                int end = index;

                // if the current model is empty, back up one position
                if (currentModel.getChildCount() == 0) {
                    // An empty composite has no last child to descend into. The walk restarts from
                    // its parent, and the index that led into the empty model is overwritten.
                    currentModel = currentModel.getParent();
                    end--;
                }

                // descend along the last children as far as we possibly can
                while (true) {
                    // If we're out of space, increase
                    // the size of the indices array
                    if (end + 1 >= allocSize) {
                        // Each pass can write two entries (a child index, and for text a length),
                        // so the array is doubled before it can overflow. For example, a path of
                        // depth 3 grows to 6 once end reaches 2.
                        int[] old = indices;
                        indices = new int[2 * allocSize];
                        System.arraycopy(old, 0, indices, 0, allocSize);
                        allocSize = 2 * allocSize;
                    }

                    int numChildren = currentModel.getChildCount();

                    if (numChildren <= 0) {
                        break;
                    }

                    indices[end++] = numChildren - 1;

                    WmiModel model = currentModel.getChild(numChildren - 1);

                    if (model instanceof WmiCompositeModel) {
                        currentModel = (WmiCompositeModel) model;
                        continue;
                    }

                    // plain text models require an additional
                    // index at the end of the text.
                    if (model instanceof WmiTextModel) {
                        // A trailing text model gets its length as the last index, which places
                        // the position after its final character. Example: path [2,5], where child
                        // 2 now has 3 children and the last is a 7-character text, becomes
                        // [2,2,7].
                        indices[end++] = ((WmiTextModel) model).getLength();
                    }
                    break;
                }

                WmiModelPath correctedPath = new WmiModelPath();

                for (int i = 0; i < end; i++) {
                    correctedPath.push(indices[i]);
                }

                return correctedPath;
            }

            indices[index] = correctedIndex;

            WmiModel model = currentModel.getChild(correctedIndex);

            if (!(model instanceof WmiCompositeModel)) {
                break;
            }

            currentModel = (WmiCompositeModel) model;
        }

        return verifiedPath;
    }

    public void updatePosition(WmiModelPath unverifiedPath, int scrollMode) throws WmiNoReadAccessException
    {
        updatePosition( unverifiedPath.getModelPosition( (WmiMathDocumentModel)this.getModel() ), scrollMode );
    }


    /**
     * True for math models other than the math, row and table cell/row tags. The descent in
     * updatePosition stops at such a model and places the marker on it as a whole.
     */
    protected boolean updatePositionAbortCondition( WmiModel model ) {

        boolean result = false;
        WmiModelTag tag = model.getTag();

        if( model instanceof WmiMathModel && tag != WmiModelTag.MATH && tag != WmiModelTag.MATH_ROW
            && tag != WmiModelTag.MATH_TABLE_CELL && tag != WmiModelTag.MATH_TABLE_ROW
            && tag != WmiModelTag.MATH_TABLE_LABELED_ROW ) {

            result = true;
        }

        return result;
    }

    public void updatePosition( WmiModelPosition pos, int scrollMode ) throws WmiNoReadAccessException {
        boolean foundPositionedView = false;
        
        if( pos != null ) {
            WmiModel posModel = pos.getModel();
            int posIndex = pos.getOffset();

            // A space model with no view of its own cannot hold the marker. The position moves to
            // just after it in its parent, and that position is resolved again recursively.
            if (posModel instanceof WmiMathSpaceModel && WmiViewUtil.modelToView(this,posModel, 0) == null) {
                WmiCompositeModel parentModel = posModel.getParent();
                int modelIndex = parentModel != null ? parentModel.indexOf( posModel ) : -1;
                if ( modelIndex >= 0) {
                    updatePosition(new WmiModelPosition(parentModel, modelIndex+1), scrollMode);
                    return;
                }
            }


            if (posModel instanceof WmiCompositeModel) {
                WmiView posView = WmiViewUtil.modelToView(this, posModel, 0);

                // if this position points to a math sub-expression or a child of it, use it instead.
                if( posView == null && posModel instanceof WmiMathFencedModel ) {
                    // For a fenced model without a view, offset 0 moves to the start of its left
                    // part and offset -1 to its right part, when those parts exist. Any other
                    // offset leaves the model as it is.
                    WmiMathFencedModel fencedModel = (WmiMathFencedModel)posModel;
                    if( posIndex == 0 ) {
                        WmiModel leftModel = fencedModel.getModelForLeft();
                        if( leftModel != null ) {
                            posModel = leftModel;
                            posIndex = 0;
                            posView = WmiViewUtil.modelToView( this, posModel, 0 );
                        }
                    } else if( posIndex == -1 ) {
                        WmiModel rightModel = fencedModel.getModelForRight();
                        if( rightModel != null ) {
                            posModel = rightModel;
                            posIndex = -1;
                            posView = WmiViewUtil.modelToView( this, posModel, 0 );
                        }
                    }
                }

                // A traversable view takes the marker directly at the requested offset, and no
                // descent happens.
                if( WmiViewUtil.isTraversableView(posView) ) {
                    // this positionable & traversable view
                    ((WmiPositionedView)posView).setPositionMarker(posIndex);
                    foundPositionedView = true;
                } else {

                    // Drill down if we can, or go up if we must.
                    while (posModel instanceof WmiCompositeModel && !updatePositionAbortCondition(posModel)) {
                        WmiCompositeModel compositeModel = (WmiCompositeModel) posModel;
                        int compositeChildCount = compositeModel.getChildCount();

                        // Descent rule: a non-negative offset enters that child at offset 0, and a
                        // negative offset enters the last child at -1, its end. An empty
                        // composite, or an offset past the last child, jumps to the nearest
                        // non-empty neighbour, or ends with no model when there is none.
                        if (compositeChildCount > 0 && posIndex < compositeChildCount) {
                            if (posIndex >= 0) {
                                // descend into the indexed child
                                posModel = compositeModel.getChild(posIndex);
                                posIndex = 0;
                            }
                            else {
                                posModel = compositeModel.getChild(compositeChildCount - 1);
                                posIndex = -1;
                            }
                        }
                        else {
                            WmiModelPosition newPos = findNonEmptyNeighbor( posModel );
                            if( newPos != null ) {
                                posModel = newPos.getModel();
                                posIndex = newPos.getOffset();
                            } else {
                                posModel = null;
                                posIndex = 0;
                            }
                        }
                    }

                }
            }

            // Math models need a WmiMathCaret and text models a plain WmiCaret. The current caret
            // is reused when it is already of the right kind and replaced only when it is not.
            if (posModel instanceof WmiMathModel && !foundPositionedView) {
                WmiCaret mathCaret = getCaret();
                if (!(mathCaret instanceof WmiMathCaret)) {
                    mathCaret = new WmiMathCaret(this);
                    this.setPositionMarker(mathCaret);
                }
                mathCaret.updateMarkerPosition(posModel, posIndex);
                foundPositionedView = true;
            }
            else if (posModel instanceof WmiTextModel && !foundPositionedView) {
                WmiCaret caret = getCaret();
                if (caret == null || caret instanceof WmiMathCaret) {
                    caret = new WmiCaret(this);
                    this.setPositionMarker(caret);
                }
                caret.updateMarkerPosition(posModel, posIndex);
                foundPositionedView = true;
            }
            else if (posModel != null && !foundPositionedView) {

                WmiView posView = WmiViewUtil.modelToView(this, posModel, 0);

                if (posView instanceof WmiPositionedView) {
                    ((WmiPositionedView) posView).setPositionMarker(posIndex);
                    foundPositionedView = true;
                }
            }
        }

        // No view accepted the position, so the marker is removed rather than left at its old
        // location.
        if( !foundPositionedView ) {
            this.setPositionMarker( null);
        }

        // scrollMode 1 scrolls just enough to show the marker and 2 scrolls it to the top. Any
        // other value leaves the scroll position alone.
        if (marker != null) {
            if (scrollMode == 1) {
                marker.scrollVisible();
            }
            else if (scrollMode == 2) {
                marker.scrollToTop();
            }
        }
    }


    /**
     * Finds a non-empty sibling of <code>model</code>, or of one of its ancestors,
     * looking first at the following siblings and then at the preceding ones.
     * A following sibling is returned with offset 0, a preceding one with offset -1.
     *
     * @param model model to use as the base model for the search.
     * @return the position in the found model, or null if none was found
     * @throws WmiNoReadAccessException
     */
    private WmiModelPosition findNonEmptyNeighbor( WmiModel model ) throws WmiNoReadAccessException {
        WmiModel result = null;
        int resultOffset = 0;
        WmiModelPosition nonEmptyModelPos = null;

        // work up the chain trying to find first preceding or following non-empty sibling
        WmiModel baseChild = model;

        // Climbs one ancestor level per pass until a sibling that WmiModelUtil reports as
        // non-empty is found, or a model without a parent is reached.
        while( result == null && baseChild != null ) {
            WmiModel previousModel = null;
            WmiModel nextModel = null;
            WmiCompositeModel baseModel = baseChild.getParent();
            if( baseModel == null ) {
                break;
            }

            int modelIndex = baseModel.indexOf(baseChild);

            // try the following siblings
            if (modelIndex >= 0 && modelIndex < baseModel.getChildCount() - 1) {
                for (int sectionChildIndex = modelIndex+1;
                     nextModel == null && sectionChildIndex < baseModel.getChildCount();
                     sectionChildIndex++) {
                    nextModel = baseModel.getChild(sectionChildIndex);
                    if (nextModel != null && WmiModelUtil.isEmptyModel( nextModel )) {
                        nextModel = null;
                    }
                }
            }

            // if no following sibling is found, try the preceding siblings...
            if (nextModel == null && modelIndex > 0) {
                // Preceding siblings are tried only when no following one was found, nearest
                // first.
                for (int sectionChildIndex = modelIndex - 1;
                    previousModel == null && sectionChildIndex >= 0;
                    sectionChildIndex--) {

                    previousModel = baseModel.getChild(sectionChildIndex);
                    if (previousModel != null && WmiModelUtil.isEmptyModel( previousModel )) {
                        previousModel = null;
                    }
                }
            }

            if (nextModel != null) {
                result = nextModel;
                resultOffset = 0;
            }
            else if (previousModel != null) {
                result = previousModel;
                // Offset -1 means the end of the preceding sibling, so the position faces the
                // model the search started from.
                resultOffset = -1;
            }
            else {
                baseChild = baseModel;
            }
        }

        if( result != null ) {
            nonEmptyModelPos = new WmiModelPosition(result, resultOffset);
        }

        return nonEmptyModelPos;
    }


    public WmiSelection getSelection()
    {
        return currentSelection;
    }

    /**
     * Replacing a G2DSelection clears it. Highlight repaint depends on the painters: with no new
     * highlighter the old regions are repainted, a new WmiSelectionHighlighter computes dirty
     * regions against the old painter, and an old PlotSelection repaints itself. Listeners are
     * notified even when the selection is unchanged.
     */
    public void setSelection(WmiSelection currentSelection)
    {
        WmiHighlightPainter oldPainter = null;
        WmiHighlightPainter currentSelectionHighlighter = null;

        if (this.currentSelection != null) {
            if ((currentSelection != this.currentSelection)
                && (this.currentSelection instanceof G2DSelection)) {
                ((G2DSelection) this.currentSelection).clear();

                if (currentSelection == null) {
                    // getDrawingContext throws UnsupportedOperationException in this class, so
                    // this step depends on a subclass that provides a drawing context.
                    this.getDrawingToolContext().getSelectionTool().setSelection(null, null);
                }
            }

            oldPainter = this.currentSelection.getSelectionHighlighter();
        }

        if (currentSelection != null) {
            currentSelectionHighlighter = currentSelection.getSelectionHighlighter();
        }

        if (currentSelectionHighlighter == null && oldPainter instanceof WmiSelectionHighlighter) {
            ((WmiSelectionHighlighter) oldPainter).computeDirtyRegions(null);
            ((WmiSelectionHighlighter) oldPainter).repaintDirtyRegions();
        }
        else if (currentSelectionHighlighter instanceof WmiSelectionHighlighter) {
            ((WmiSelectionHighlighter) currentSelectionHighlighter).computeDirtyRegions(oldPainter);
        }
        else if (oldPainter instanceof PlotSelection) {
            ((PlotSelection) oldPainter).repaintDirtyRegions();

        }

        this.currentSelection = currentSelection;
        this.fireSelectionChangeNotification(this.currentSelection);
    }
    
    protected void fireSelectionChangeNotification(WmiSelection currentSelection) {
        synchronized(this.selectionChangeListeners) {
            Iterator<WmiSelectionChangeListener> listeners = this.selectionChangeListeners.iterator();
            while(listeners.hasNext()) {
                WmiSelectionChangeListener listener = listeners.next();
                listener.notifySelectionChange(currentSelection);
            }
        }
    }


    public void addSelectionChangeListener(WmiSelectionChangeListener listener) {
        synchronized(this.selectionChangeListeners) {
            if(!this.selectionChangeListeners.contains(listener)) {
                this.selectionChangeListeners.add(listener);
            }
        }
    }
    
    public void removeSelectionChangeListener(WmiSelectionChangeListener listener) {
        synchronized(this.selectionChangeListeners) {
            if(this.selectionChangeListeners.contains(listener)) {
                this.selectionChangeListeners.remove(listener);
            }
        }
    }

    /**
     * Cause the current layout decorator to release its resources
     * (if any) and null it out. This method will be called automatically
     * as and when a new decorator is installed. It should not
     * be normally necessary to manually call this method.
     */
    protected void removeLayoutDecorator()
    {
        if (layoutDecorator != null) {
            layoutDecorator.release();
        }

        layoutDecorator = null;
    }


    public WmiLayoutDecorator getLayoutDecorator()
    {
        return layoutDecorator;
    }


    /**
     * The old decorator is released before the new one is stored, and layout runs later on the
     * event thread.
     */
    public void setLayoutDecorator(WmiLayoutDecorator newDecorator)
    {
        if (newDecorator == layoutDecorator) {

            // we will never clear out an identical decorator -- NOP
            return;
        }

        removeLayoutDecorator();
        layoutDecorator = newDecorator;

        // invalidate the document, making sure we relayout it
        invalidate(1);

        // lay out later on the event thread
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                layoutView();
            }
        });
    }

    public int getZoomFactor()
    {
        return zoom;
    }

    public void setTemporaryZoomFactor(int zoomFactor)
    {
        this.zoom = zoomFactor;
    }

    public WmiView copyView()
    {
        return null;
    }

    /**
     * Correct <code>Component</code>behaviour.
     * @param g the specified Graphics window
     * @see Component#update(Graphics)
     */
    public void update(Graphics g)
    {
        this.paint(g);
    }

    protected class PaintingLock {
        public boolean isPainting;
    }

    /**
     * Paint is not reentrant: while a paint runs, another call only schedules a repaint and
     * returns. The read exclusion and the painting flag are released on both the normal and the
     * throwing path, so a failed paint does not block later ones.
     */
    public void paint(Graphics g) {
        Rectangle r = null;
        if(this.isRepaintEnabled) {
            // prevent overlapping repaints; a repaint requested while one is
            // in progress is rescheduled
            synchronized(this.paintingLock){
                if(this.paintingLock.isPainting){
                    WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, WmiMathDocumentView.class, "Paintinglock set.");
                    this.repaint();
                    return;
                }
                this.paintingLock.isPainting = true;
            }
            try{
                updatePaintSelectionHighlighter();
                
                //Tell the model lock we are in a repaint operation
                WmiModelLock.setReadExclusionThread();
    
                // Remember whether the enclosing JViewport is not in its normal scroll mode,
                // so that it can be restored after painting.
                Container parent = this.getParent();
                boolean restoreScrollMode = false;
                // The normal mode is SIMPLE when unsynchronized layout is allowed and BLIT
                // otherwise. syncLayoutView switches to SIMPLE, so the normal mode is put back
                // once this paint is done.
                if(parent instanceof JViewport && ((JViewport)parent).getScrollMode() != getNormalScrollMode()){
                    restoreScrollMode = true;
                }
                r = getVisibleRegion();
    
                Graphics2D g2d = (Graphics2D)g;
                Object savedHint = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
    
                // We atomically do this here so that individual components don't need to worry about it.
                // We don't change it afterwards.
                if(!RuntimePlatform.isMac()){
                    WmiFontMetrics.setRenderingHints((Graphics2D)g);
                }
                this.draw(g, new WmiRenderContext(this), r);
    
                // Restore antialias state
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedHint);
    
                // Remind container to draw its children.
                if (this.getComponentCount() > 0) {
                    try{
                        this.paintChildren((Graphics)g);
                    }
                    catch(RuntimeException e){
                        WmiErrorLog.log(e);
                    }
                }
                // The pending scroll is posted only now, after painting, when the view area is
                // valid.
                if(parent instanceof JViewport){
                    // If requested, honor a pending scrolling request after repaint has been
                    // performed (then we know the view area is valid).
                    if(pendingScrollPosition != null){
                        javax.swing.SwingUtilities.invokeLater(new DelayedScroll((JViewport)parent,pendingScrollPosition));
                        pendingScrollPosition = null;
                    }
                    if(restoreScrollMode){
                        //Set the scroll mode back to normal mode, since we are done painting.
                        ((JViewport)parent).setScrollMode(getNormalScrollMode());
                    }
                }
    

                this.paintMarkerInContext(g);
                // Any pending scroll not taken above, because there is no viewport parent, is
                // dropped here.
                pendingScrollPosition = null;
            }catch(Throwable t){
                
                // release the read exclusion and the painting lock before rethrowing
                WmiModelLock.clearReadExclusionThread();
    
                synchronized(this.paintingLock){
                    this.paintingLock.isPainting = false;
                    this.paintingLock.notifyAll();
                }
                throw t;
            }
            
            WmiModelLock.clearReadExclusionThread();
    
            // release the painting lock and notify waiting threads
            synchronized(this.paintingLock){
                this.paintingLock.isPainting = false;
                this.paintingLock.notifyAll();
            }
        }
    }

    public void paintMarkerInContext(Graphics g) {
        WmiSelection selection = this.getSelection();
        // Paint the marker if we do not have a selection present and do not hide it for the selection
        boolean isClipboardEnabled = clipboardManager != null ? clipboardManager.isEnabled() : false;
        // The marker is hidden only when all of these hold: a selection exists and asks to hide
        // the caret, the marker is a WmiCaret, and the clipboard manager is absent or disabled.
        if((this.marker != null && (isClipboardEnabled || selection == null || !selection.hideCaret() || !(this.marker instanceof WmiCaret)))) {
            this.marker.paint(g);
        }
    }

    public void paintSelectionHighlightInContext(Graphics g)
    {
        WmiSelection sel = this.getSelection();
        if (sel != null) {
            WmiHighlightPainter p = sel.getSelectionHighlighter();
            if (p != null) {
                p.paint(g);
            }
        }
    }

    /**
     * True only when one highlight rectangle equals the view's bounds exactly. Partial overlap
     * counts as not included.
     */
    public boolean selectionIncludesContainer(WmiView view)
    {
        boolean covered = false;

        if ((currentSelection != null) && view instanceof WmiPositionedView){
            WmiPositionedView pView = (WmiPositionedView) view;
            WmiHighlightPainter highlighter = currentSelection.getSelectionHighlighter();
            if (highlighter != null) {
                Point anchorLoc = WmiViewUtil.getAbsoluteOffset(pView);
                Rectangle[] rects = highlighter.intersect(anchorLoc.x, anchorLoc.y,
                                                    pView.getWidth(), pView.getHeight());
                if (rects != null) {
                    for (int i = 0; i < rects.length; i++) {
                        Rectangle igns = rects[i];
                        covered = (igns.x == anchorLoc.x && igns.y == anchorLoc.y &&
                                    igns.width == pView.getWidth() &&
                                    igns.height == pView.getHeight());
                        if (covered) {
                            break;
                        }
                    }
                }
            }
        }
        return covered;
    }
    /**
     * Any non-null intersection with the view's bounds counts.
     */
    public boolean containerIncludesSelection(WmiView view)
    {
        boolean selectionInsideContainer = false;
        if ((currentSelection != null) && view instanceof WmiPositionedView){
            WmiPositionedView pView = (WmiPositionedView) view;
            WmiHighlightPainter highlighter = currentSelection.getSelectionHighlighter();
            if (highlighter != null) {
                Point anchorLoc = WmiViewUtil.getAbsoluteOffset(pView);
                Rectangle[] rects = highlighter.intersect(anchorLoc.x, anchorLoc.y,
                                                    pView.getWidth(), pView.getHeight());
                selectionInsideContainer = !(rects == null);
            }
        }
        return selectionInsideContainer;
    }





    public int getBreakWidth()
    {
        return breakWidth;
    }

    public Rectangle getVisibleRegion()
    {
        Rectangle r = null;
        Container parent = this.getParent();

        if (parent instanceof JViewport) {
            JViewport sc = (JViewport) parent;

            r = sc.getViewRect();
        }
        else {
            r = this.getBounds();
        }

        return r;
    }

    /**
     * This sets the visible region of a window where we're talking JViewport
     * here.
     *
     * @param x x position of upper left corner of viewport
     * @param y y position of upper left corner of viewport
     */
    public void setVisibleRegion(int x, int y)
    {
        Point newPos = new Point(x, y);

        // Negative coordinates are clamped to 0.
        if (newPos.x < 0) {
            newPos.x = 0;
        }

        if (newPos.y < 0) {
            newPos.y = 0;
        }

        Container parent = this.getParent();

        if (parent instanceof JViewport) {
            JViewport sc = (JViewport) parent;

            if (this.isInLayout || this.paintingLock.isPainting) {

                // During layout or painting, save the pending scroll position
                // and use it once layout or painting has completed.
                pendingScrollPosition = newPos;
            }
            else {
                sc.setViewPosition(newPos);
            }
        }
    }

    public void setScrollPosition(int x, int y, boolean animate)
    {
        // Requests made during an animated scroll are dropped, not queued.
        if (this.isScrolling()) {
            return;
        }

        Container c = this.getParent();

        if (c instanceof JViewport) {
            if (x < 0) {
                x = 0;
            }

            if (y < 0) {
                y = 0;
            }

            if (this.isInLayout || this.paintingLock.isPainting) {

                // During layout or painting, save the pending scroll position
                // and use it once layout or painting has completed.
                pendingScrollPosition = new Point(x, y);
            }
            else {
                JViewport viewport = (JViewport) c;

                if (animate) {
                    java.lang.Thread scrollThread = new Thread(new Scroller(viewport, x, y));
                    scrollThread.setName("live scroller");
                    scrollThread.setPriority(Thread.MAX_PRIORITY);
                    scrollThread.start();
                }
                else {
                    viewport.setViewPosition(new Point(x, y));
                }
            }
        }
    }

    public void setScrollPosition(int x, int y)
    {
        this.setScrollPosition(x, y, false);
    }

    public void setScrollPositionToView(WmiPositionedView view)
    {
        // Animated scroll that always goes to x = 0 and puts the view's top at the top of the
        // viewport.
        this.setScrollPosition(0, WmiViewUtil.getAbsoluteOffset(view).y, true);
    }

    /**
     * Animates a viewport scroll on its own thread, in about scrollSteps steps over scrollTime
     * milliseconds. Each position is posted to the event thread through DelayedScroll, and
     * setScrollPosition ignores new requests while isScrolling is true.
     */
    private class Scroller implements Runnable
    {
        public static final int DEFAULT_SCROLL_TIME = 300;
        public static final int DEFAULT_SCROLL_STEPS = 20;
        private static final int MINIMUM_SCROLL_WAIT_TIME = 20;

        private int scrollTime = -1;
        private int scrollSteps = -1;
        private long scrollStartTime = -1;
        private javax.swing.JViewport viewport = null;
        private int scrollEndX = -1;
        private int scrollEndY = -1;



        private Scroller(javax.swing.JViewport viewport, int scrollTime, int scrollSteps, int endX, int endY)
        {
            this.viewport = viewport;
            this.scrollTime = scrollTime;
            this.scrollSteps = scrollSteps;
            this.scrollEndX = endX;
            this.scrollEndY = endY;
        }

        private Scroller(javax.swing.JViewport viewport, int endX, int endY)
        {
            this(viewport, DEFAULT_SCROLL_TIME, DEFAULT_SCROLL_STEPS, endX, endY);
        }

        public void run()
        {
            this.scrollStartTime = System.currentTimeMillis();

            java.awt.Point currentScrollPosition = this.viewport.getViewPosition();
            // With the defaults, 300 / 20 = 15 ms is below the minimum, so steps are 20 ms apart.
            // Each step moves (end - start) / steps, so scrolling from y=0 to y=400 moves 20
            // pixels per step.
            int waitBetweenSteps = Math.max(MINIMUM_SCROLL_WAIT_TIME, this.scrollTime / this.scrollSteps);
            int xOffset = (this.scrollEndX - currentScrollPosition.x) / this.scrollSteps;
            int yOffset = (this.scrollEndY - currentScrollPosition.y) / this.scrollSteps;

            try {
                synchronized (WmiMathDocumentView.this) {
                    isScrolling = true;
                }

                int step = 1;

                while (step <= this.scrollSteps) {
                    // The step comes from elapsed time, so a slow event thread skips steps instead
                    // of stretching the animation. After 150 ms the step is 150 * 20 / 300 + 1 =
                    // 11.
                    int currentStep = (int) ( System.currentTimeMillis() - this.scrollStartTime);
                    currentStep =
                        (currentStep * this.scrollSteps) / this.scrollTime;

                    // make sure we allow for rounding
                    currentStep++;

                    if (currentStep > step) {
                        step = currentStep;
                    }

                    int x = 0;
                    int y = 0;


                    // The position is (1 + step) offsets from the start, clamped so it never
                    // passes the target in either direction.
                    if (xOffset < 0) {
                        x = Math.max(this.scrollEndX,
                            currentScrollPosition.x + ((1 + step) * xOffset));
                    }
                    else {
                        x = Math.min(this.scrollEndX,
                            currentScrollPosition.x + ((1 + step) * xOffset));
                    }

                    boolean xDone = false;

                    // Keeps the viewport inside the document. Reaching an edge ends scrolling on
                    // that axis even if the target lies beyond it.
                    if (x + this.viewport.getWidth() > WmiMathDocumentView.this.getWidth()) {
                        x = WmiMathDocumentView.this.getWidth() - this.viewport.getWidth();
                        xDone = true;
                    }

                    if ((x < 0)) {
                        x = 0;
                        xDone = true;
                    }

                    if (yOffset < 0) {
                        y = Math.max(this.scrollEndY,
                            currentScrollPosition.y + ((1 + step) * yOffset));
                    }
                    else {
                        y = Math.min(this.scrollEndY,
                            currentScrollPosition.y + ((1 + step) * yOffset));
                    }

                    boolean yDone = false;

                    if (y + this.viewport.getHeight() > WmiMathDocumentView.this.getHeight()) {
                        y = WmiMathDocumentView.this.getHeight() - this.viewport.getHeight();
                        yDone = true;
                    }

                    if ((y < 0)) {
                        y = 0;
                        yDone = true;
                    }

                    // Scrolling in one direction may stop at the edge of the document
                    // while scrolling in the other direction must continue, so we
                    // distinguish between reaching the target and reaching the edge.
                    javax.swing.SwingUtilities.invokeLater(new DelayedScroll(viewport,new java.awt.Point(x, y)));

                    if( (x == this.scrollEndX || xDone) &&
                        (y == this.scrollEndY || yDone) ) {
                        break;
                    }

                    // wait releases the monitor, so isScrolling() can be read while this thread
                    // sleeps between steps.
                    synchronized (WmiMathDocumentView.this) {
                        WmiMathDocumentView.this.wait(waitBetweenSteps);
                        step++;
                    }
                }
            }
            catch (Exception e) {
                WmiErrorLog.log(e);
            }
            finally {
                synchronized (WmiMathDocumentView.this) {
                    isScrolling = false;
                }
            }
        }
    }

    public synchronized boolean isScrolling()
    {
        return this.isScrolling;
    }

    public boolean isPrintView()
    {
        return false;
    }

    public Cursor getDefaultCursor()
    {
        return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    }


    protected void revalidateLayout() throws WmiNoReadAccessException
    {
        invalidate(rootView, WmiModelTag.PARAGRAPH);
        invalidateAdaptiveViews(rootView);
    }

    public void invalidate(WmiView view, WmiModelTag tag) throws WmiNoReadAccessException
    {
        WmiModel model = (view != null) ? view.getModel() : null;
        WmiModelTag modelTag = (model != null) ? model.getTag() : null;

        if (modelTag != null && modelTag.equals(tag)) {
            view.invalidate(1);
        }
        else if (view instanceof WmiCompositeView) {
            WmiCompositeView compositeView = (WmiCompositeView) view;
            int count = compositeView.getChildCount();

            for (int i = 0; i < count; i++) {
                invalidate(compositeView.getChild(i), tag);
            }
        }
    }

    protected void invalidateAdaptiveViews(WmiView view)
    {
        if (view instanceof WmiAdaptiveLayoutView) {
            view.invalidate(1);
        }

        if (view instanceof WmiCompositeView) {
            WmiCompositeView compositeView = (WmiCompositeView) view;
            int count = compositeView.getChildCount();

            for (int i = 0; i < count; i++) {
                invalidateAdaptiveViews(compositeView.getChild(i));
            }
        }
    }


    public void invalidate(WmiModelTag tag) throws WmiNoReadAccessException
    {
        invalidate(rootView, tag);
    }

    public boolean isRequestFocusEnabled()
    {
        return true;
    }

    public boolean isFocusCycleRoot()
    {
        return true;
    }

    /**
     * Indices outside 0..4 return null. An entry can also be null when the look-and-feel has no
     * such key.
     */
    public Color getColor(int index)
    {
        Color color = null;

        if ((index >= 0) && (index < COLOR_INDEX_TABLE_SIZE)) {
            color = colorTable[index];
        }

        return color;
    }

    public void setColor(Color color, int index)
    {
        if ((index >= 0) && (index < COLOR_INDEX_TABLE_SIZE)) {
            colorTable[index] = color;
        }
    }


    /**
     * Also stored in the colour table, because getBackground reads from there. A later updateUI
     * replaces it with the look-and-feel value.
     */
    public void setBackground(Color c)
    {
        super.setBackground(c);
        this.setColor(c, BACKGROUND_COLOR_INDEX);
    }

    public Color getBackground()
    {
        return this.getColor(BACKGROUND_COLOR_INDEX);
    }

    public void updateUI()
    {
        // Make sure that we update the colors anytime UI data changes
        initializeColorTable();
    }

    private void initializeColorTable()
    {
        String prefix = RESOURCE_PREFIX;

        colorTable = new Color[COLOR_INDEX_TABLE_SIZE];
        colorTable[BACKGROUND_COLOR_INDEX] = UIManager.getColor(prefix + ".background");
        colorTable[FOREGROUND_COLOR_INDEX] = UIManager.getColor(prefix + ".foreground");
        colorTable[CARET_COLOR_INDEX] = UIManager.getColor(prefix + ".caretForeground");
        colorTable[SELECTION_BACKGROUND_COLOR_INDEX] = UIManager.getColor(prefix + ".selectionBackground");
        colorTable[SELECTION_FOREGROUND_COLOR_INDEX] = UIManager.getColor(prefix + ".selectionForeground");
    }

    public Dimension getPreferredScrollableViewportSize()
    {
        return this.getPreferredSize();
    }

    /**
     * A block scroll moves one full visible width or height. Any other orientation gives 0.
     */
    public int getScrollableBlockIncrement(Rectangle r, int orientation, int depth)
    {
        int blockIncrement = 0;

        if (orientation == SwingConstants.HORIZONTAL) {
            blockIncrement = (int) r.getWidth();
        }
        else if (orientation == SwingConstants.VERTICAL) {
            blockIncrement = (int) r.getHeight();
        }

        return blockIncrement;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    public boolean getScrollableTracksViewportWidth()
    {
        return false;
    }

    public int getScrollableUnitIncrement(Rectangle r, int orientation, int depth)
    {
        return SCROLL_INCREMENT;
    }

    public static WmiMathDocumentView getActiveDocumentView()
    {
        return activeDocumentView;
    }
    
    public static void setActiveDocumentView(WmiMathDocumentView documentView)
    {
        activeDocumentView = documentView;
    }
    
    public static void setAllowUnsynchronizedLayout(boolean isAllowed)
    {
        allowUnsynchronizedLayout = isAllowed;
    }
    
    /**
     * Blit scrolling copies pixels on screen and is the normal mode only when layout is
     * synchronized.
     */
    private static int getNormalScrollMode() {
        return allowUnsynchronizedLayout ? JViewport.SIMPLE_SCROLL_MODE :  JViewport.BLIT_SCROLL_MODE;
    }    

    public WmiScrollableContainerView activeContainer(){
        synchronized(this.activeContainerAccessLock){
            return this.activeContainerView;
        }

    }

    public void setActiveContainer(WmiScrollableContainerView view){
        synchronized(this.activeContainerAccessLock){
            this.activeContainerView = view;
        }

    }

    public WmiPositionedView getNextView(int dir){
        return null;
    }

    public void setNextView(WmiPositionedView nextView, int dir){
        if(this.rootView != null) this.rootView.setNextView(nextView, dir);
    }

    public void addNavigationLinks()
    {
        if(this.rootView != null) this.rootView.addNavigationLinks();
    }

    public boolean isNavagableView(){
        return true;
    }

    /**
     * Converts the mouse point to document coordinates: the hit view's absolute offset plus the
     * position within it.
     */
    public boolean isInHighlight(MouseEvent e) {
        boolean isInHighlight = false;
        WmiSelection selection = this.getSelection();
        WmiHighlightPainter highlighter = selection != null ? selection.getSelectionHighlighter() : null;
        WmiPositionInView spv = WmiViewUtil.getPositionInView(e);
        Point offset = WmiViewUtil.getAbsoluteOffset(spv.getView());
        offset.translate(spv.getPosition().x, spv.getPosition().y);
        if(highlighter != null) {
            isInHighlight = highlighter.isInsideHighlight(offset);
        }
        return isInHighlight;
    }

    public boolean isInHighlight(WmiPositionedView pView) {
        boolean isInHighlight = false;
        WmiSelection selection = this.getSelection();
        WmiHighlightPainter highlighter = selection != null ? selection.getSelectionHighlighter() : null;
        Point offset = WmiViewUtil.getAbsoluteOffset(pView);
        if(highlighter != null && highlighter.isInsideHighlight(offset)) {
            isInHighlight = true;
        }
        return isInHighlight;
    }

    /**
     * For other selections, the mouse position is tested, and if that throws NullPointerException
     * the view's own offset is used. For G2D selections, the point is made relative to the canvas
     * of the first selected view, and the child under it is checked against the selection.
     */
    public boolean isInHighlight(MouseEvent e, WmiPositionedView pView) {
        boolean isInHighlight = false;
        WmiSelection selection = this.getSelection();
        if (!(selection instanceof G2DSelection)) {
            try {
                isInHighlight = isInHighlight(e);
            } catch (NullPointerException ne) {
                isInHighlight = isInHighlight(pView);
            }
        } else {
            G2DView gview = ((G2DSelection)selection).getFirstSelectedView();
            G2DCanvasView drv = (G2DCanvasView) this.getDrawingContext().getCanvasView(gview);
            Point offset = WmiViewUtil.getAbsoluteOffset(drv);
            Point p = e.getPoint();
            p.x -= offset.x;
            p.y -= offset.y;
            isInHighlight = (selection.contains(drv.getChildView(p))!=WmiSelection.SelectionType.None);
        }
        return isInHighlight;
    }

    /**
     * Returns the horizontal position of the caret when it was used last time.
     *
     * @return horizontal caret position
     */
    public int getLastHorizontalPosition() {
        return this.lastHorizontalPosition;
    }

    /**
     * Saves the horizontal position of the caret.
     */
    public void saveLastHorizontalPosition() {
        WmiPositionMarker marker = this.getPositionMarker();
        if (marker != null) {
            if (marker instanceof WmiMathCaret) {
                this.lastHorizontalPosition = ((WmiMathCaret)marker).getUprightPosition();
            } else {
                this.lastHorizontalPosition = marker.getBounds().x;
            }
        }
    }

    /**
     * Inserting views is not supported by the document view; this does nothing.
     */
    public void insertView(WmiView view, int offset)
    {
    }

    /**
     * Splitting is not supported by the document view.
     *
     * @return always null
     */
    public WmiView splitView(int index, int offset)
    {
        return null;
    }

    /**
     * This method is called from a child view to note that a linebreak has occured.
     * @return The child to repaint.
     */
    public int doExplicitLinebreak(WmiParagraphView child)
    {
        return 0;
    }

    /**
     * This method is called from a child view to note that a linebreak has occured.
     * @return The child to repaint.
     */
    public int doImplicitLinebreak(WmiParagraphView child, int added, int remaining, int xOffset)
    {
        return 0;
    }

    /**
     * This method is called from a child view to note that a forced linebreak has occured.
     * @return The child to repaint.
     */
    public int doForcedLinebreak(WmiParagraphView child, int added, int remaining)
    {
        return 0;
    }

    /**
     * Ask the view if a given view has a good breakpoint after it.
     *
     * @param index is the view index, relative to the
     *        composite view, at which to split, in view coordinates. This should be greater
     *        than 0 and less than the length of the view
     * @param offset is the position, relative to the
     *        start of the view, at which to split, in view coordinates. This should be greater
     *        than 0 and less than the length of the view
     * @param direction is the flag that indicates whether to look for good breakpoints right
     *        or left
     * @return boolean value
     */
    public boolean hasGoodBreakpoint(int index, int offset, int direction) throws WmiNoReadAccessException
    {
        return false;
    }

    /**
     * Returns the width constraint for the view
     *
     * @param ignoreConstraint if true, no constraint (-1) is returned
     * @return the width
     */
    public int getWidthConstraint(boolean ignoreConstraint)
    {
        return (ignoreConstraint ? -1 : this.getBreakWidth());
    }

    public int getHeightConstraint()
    {
        return -1;
    }

    /**
     * Indicates whether files may be dropped onto this view.
     *
     * @return always true
     */
    public boolean canDropFile()
    {
        return true;
    }

    public boolean getSkipAutoexecWarning()
    {
        return skipAutoexecWarning;
    }
    public void setSkipAutoexecWarning(boolean skipWarning)
    {
        this.skipAutoexecWarning = skipWarning;
    }

    /**
     * Tries to find a canvas view for the current active component. If a canvas
     * view can be found, then update the canvas model attributes.
     *
     * @param attributes - the attributes to apply, used only if a canvas is found.
     */
    public void updateCanvasAttributes(G2DCanvasAttributeSet attributes) throws 
            WmiNoWriteAccessException, WmiNoReadAccessException {

        // Only a WmiBoundsMarker on a canvas view counts as an active canvas. Otherwise the
        // attributes are not applied.
        G2DAbstractCanvasView canvas = findActiveCanvasView();
        if (canvas != null) { // found a canvas
            G2DCanvasModel canvasModel = (G2DCanvasModel)canvas.getModel();
            if (canvasModel != null) { // got a model, update it
                canvasModel.setAttributes(attributes);
            }
        }
    }

    private G2DAbstractCanvasView findActiveCanvasView() {

        G2DAbstractCanvasView result = null;
        
        // Try to find active canvas for active component...
        WmiPositionMarker marker = getPositionMarker();
        if (marker instanceof WmiBoundsMarker) {
            WmiPositionedView component = marker.getView();
            if (component instanceof G2DAbstractCanvasView) {
                result = (G2DAbstractCanvasView)component;
            }
        }

        return result;
    }



    /**
     * Tries to find a canvas view for the current active component. If a canvas
     * view can be found, then try to set the default canvas MODEL attributes
     * to match the current canvas view.
     */
    public void updateActiveCanvasAttributes() {

        G2DAbstractCanvasView canvas = findActiveCanvasView();

        if (canvas != null) { // found a canvas, update active settings

            WmiMathDocumentModel documentModel = (WmiMathDocumentModel)this.getModel();
            // A write lock is needed because the document model changes. If the lock is not
            // obtained, nothing happens.
            if (WmiModelLock.writeLock(documentModel, true)) {
                try {
                    WmiModel canvasModel = canvas.getModel();

                    if (canvasModel != null) {
                        G2DCanvasAttributeSet attributes =
                                (G2DCanvasAttributeSet)canvasModel.getAttributes();

                        documentModel.setActiveCanvasAttributes(attributes);
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(documentModel);
                }
            }
        }
    }

    /**
     * Collected views get an extra layoutView early in the next syncLayoutView pass, unless their
     * model is gone. The set drops duplicates.
     */
    public void addDirtyView(WmiPositionedView view) {
        this.dirtyViews.add(view);
    }

    public int getHeightOfScrollable(){
        return this.getHeight();
    }

    public int getWidthOfScrollable(){
        return this.getWidth();
    }

    public AffineTransform getViewTransform(){ // return null, we do not have a transform.
        return null;
    }

    public Rectangle getPrintBounds(){
        return this.getBounds();
    }

    public void setMessageId(Long id){
        this.messageId = id;
    }

    public Long getMessageId(){
        return this.messageId;
    }

    public boolean isInLayout(){

        return this.isInLayout;

    }

    public synchronized void setLoadingFromFile(boolean isLoadingFromFile) {
        this.loadingFromFile = isLoadingFromFile;
    }

    public synchronized boolean isLoadingFromFile() {
        return this.loadingFromFile;
    }


    /**
     * Event-thread task that moves the viewport, requeueing itself while the view is painting or
     * in layout. It repaints both before and after the move.
     */
    private class DelayedScroll implements Runnable{
        JViewport port;

        Point pt;

        private DelayedScroll(JViewport port, Point pt){
            this.port = port;
            this.pt = pt;

        }

        public void run(){
            if(this.pt != null){
                // If we are painting, or in layout, try this later...
                if(!WmiMathDocumentView.this.paintingLock.isPainting && !WmiMathDocumentView.this.isInLayout){
                    WmiMathDocumentView.this.repaint();
                    this.port.setViewPosition(this.pt);
                    // repaint again later as well
                    javax.swing.SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            WmiMathDocumentView.this.repaint();
                        }
                    });
                }else{
                    javax.swing.SwingUtilities.invokeLater(this);
                }
            }
        }

    }

    /**
     * Writes the model, and for the views variants also the view tree, to standard output.
     * Alt+F1/F2 give light/verbose output, adding Shift also prints the views, and the keys work
     * whenever the window has focus.
     */
    private static class DebugPrintAction implements ActionListener {
        private boolean isVerbose = false;
        private boolean views = false;
        private final WmiMathDocumentView view;
        
        private DebugPrintAction(WmiMathDocumentView view, boolean isVerbose, boolean views)
        {
            this.view = view;
            this.isVerbose = isVerbose;
            this.views = views;
        }
        
        public void actionPerformed( ActionEvent e )
        {
            WmiModelPathInterval interval;
            WmiSelection sel;
            WmiMathDocumentModel model = (WmiMathDocumentModel)this.view.getModel();
            
            if ( WmiModelLock.readLock( model, true ) ) {
                try {
                    interval = null;
                    sel = this.view.getSelection();
                    if ( sel != null ) {
                        WmiModelPosition start = sel.getIntervalStart();
                        WmiModelPosition end = sel.getIntervalEnd();
                        WmiModelPath firstPath = new WmiModelPath( start );
                        WmiModelPath secondPath = new WmiModelPath( end );
                        interval = new WmiModelPathInterval( firstPath, secondPath );
                    }
                    if ( this.isVerbose ) {
                        model.debugPrintVerbose( interval );
                    }
                    else {
                        model.debugPrintLight( interval );
                    }
                    if ( this.views ) {
                        System.out.println( this.view.debugPrint( 0 ) );
                    }
                }
                catch ( WmiNoReadAccessException ex ) {
                    // The finally block still releases the read lock on this early return.
                    return;
                }
                finally {
                    WmiModelLock.readUnlock( model );
                }
            }
        }
    }
}
