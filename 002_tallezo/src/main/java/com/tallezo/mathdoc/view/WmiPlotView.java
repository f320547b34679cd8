/*
 * Shows a plot inside a math document, normally as a cached image of the interior area, and
 * replaces it with an interactive plot component when the user presses on it. A static field
 * tracks the one live view; setLiveView makes a view live at once and queues the previous view's
 * reset on the event thread, while document scrolling and resize presses turn the live view off.
 * Initialization runs lazily from drawContents or forceInitialize: it reuses or creates the
 * model's shared plot context, registers this view as an observer and creates a software plot
 * view. updateCache renders the image and then releases the plot view unless the view is live,
 * release is inhibited or an animation is playing; getView recreates or reactivates it on demand.
 * Observer notifications, controller callbacks and size changes invalidate the cache and repaint,
 * and the exports render to WMF, PostScript or PDF.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.controller.WmiPlotMouseListener;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImageUtilities;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPlotModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.plot.WmiNonStretchyResizeDecorator;
import com.tallezo.plot.PlayingEnum;
import com.tallezo.plot.PlotManager;
import com.tallezo.plot.controller.PlotDataController;
import com.tallezo.plot.controller.PlotDataCtrListener;
import com.tallezo.plot.model.AnimationState;
import com.tallezo.plot.model.PlotComponentNode;
import com.tallezo.plot.model.option.HighlightOption;
import com.tallezo.plot.model.option.PointProbeOption;
import com.tallezo.plot.model.option.SelectedOption;
import com.tallezo.plot.util.PlotAPIError;
import com.tallezo.plot.util.PlotError;
import com.tallezo.plot.util.PlotUtil;
import com.tallezo.plot.view.OVPlotView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiGarbageUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 *  View which contains a plot.
 *
 *  Draws a cached image of the plot unless the plot is live, in which case
 *  the interactive plot component is placed over the view's area.
 */
public class WmiPlotView extends WmiResizableContainerView
implements PlotDataCtrListener, Observer, PlotExportableView {

    /**
     * Shared by every plot view, so at most one view is live at a time when setLiveView is used;
     * cleared when null is passed.
     */
    private static WmiPlotView lastLiveView = null;

    // Makes the given view the single live view, resetting the previous one
    protected static void setLiveView(WmiPlotView view) {
        // Passing the view that is already live does nothing, and passing null only retires the
        // current one. The old view's reset is queued with invokeLater, so it stays live until
        // that task runs, while the new view goes live immediately.
        if (view != lastLiveView) {
            if (lastLiveView != null) {
                if (lastLiveView.isLive) {
                    // Copied into a final local because lastLiveView is cleared below, before the
                    // queued task runs.
                    final WmiPlotView toReset = lastLiveView;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            toReset.resetLiveView();            
                        }
                    });
                }
                lastLiveView = null;
            }
            if (view != null) {
                lastLiveView = view;
                if (!lastLiveView.isLive) {
                    lastLiveView.makeViewLive();
                }
            }
        }
    }

    // Gets the scroll pane which contains the entire document
    protected static JScrollPane getDocumentScrollPane(WmiPlotView pv) {
        return WmiViewUtil.getDocumentScrollPane(pv);
    }

    /**
     * Name of the update that resizeModel asks the document to perform after storing a new size.
     */
    private static final String RESIZE = "Resize Plot";

    private static final String RESOURCE_PATH = "com.tallezo.mathdoc.view.resources.Plot"; // $NON-NLS-1$
    private static final WmiResourcePackage RESOURCES = WmiResourcePackage.getResourcePackage(RESOURCE_PATH);

    /**
     * Text drawn centred in the view until initialization completes, unless initialization failed.
     */
    private static final String INITIALIZING = RESOURCES.getStringForKey("Initializing"); // $NON-NLS-1$

    /**
     * Rendering mode passed to createView; SOFTWARE is the only mode this class uses.
     */
    protected static final String SOFTWARE = "software"; // $NON-NLS-1$
    protected static final String HARDWARE = "hardware"; // $NON-NLS-1$

    /**
     * makeViewLive points this controller at the plot manager and registers the view as its
     * listener; resetLiveView removes the listener again.
     */
    protected PlotDataController controller = new PlotDataController();;
    /**
     * Set when initialization has been started, which in drawContents happens before the queued
     * initialize runs; initComplete marks that drawing can proceed.
     */
    private boolean initialized = false;
    protected boolean initComplete = false;
    protected OVPlotView plotView;
    /**
     * plotView is the view this object created; currView is the one getView last activated.
     * releaseView clears both when they are the same view, so the next getView builds a fresh one.
     */
    protected OVPlotView currView; // This is the OV plot that's currently active, which may not be the OV plot originally used.
    protected PlotComponentMouseListener componentMouseListener;
    private DocumentScrollListener docScrollListener = null;

    /**
     * True while the interactive component sits in the plot container and receives input in place
     * of the cached image.
     */
    protected boolean isLive = false;
    protected Image cacheImage;
    /**
     * Cleared by invalidateCache when the size or plot changes; updateCache sets it again after
     * rendering.
     */
    protected boolean isCacheValid = false;

    /**
     * Once set, updateCache returns at once and drawContents draws initializationErrorMessage in
     * place of the plot.
     */
    protected boolean initializationFailed = false;
    protected String initializationErrorMessage = null;

    /**
     * While true, updateCache and releaseView keep the plot view instead of releasing it.
     */
    protected boolean releaseInhibit = false;

    public WmiPlotView(WmiModel model, WmiMathDocumentView documentView) {
        this(model, documentView, null);
    }

    public WmiPlotView(WmiModel model, WmiMathDocumentView documentView, WmiCompositeView parent) {
        super(model, documentView, parent);
        // This listener is attached to each plot component that initialize or getView creates.
        this.componentMouseListener = new PlotComponentMouseListener(this);

        // Registered only if the document scroll pane exists now; release() removes it from both
        // scroll bars.
        JScrollPane docScrollpane = getDocumentScrollPane(this);
        if (docScrollpane != null) {
            this.docScrollListener = new DocumentScrollListener();
            docScrollpane.getHorizontalScrollBar().addAdjustmentListener(this.docScrollListener);
            docScrollpane.getVerticalScrollBar().addAdjustmentListener(this.docScrollListener);
        }
    }

    // Used to call initialize at that point where we can be sure that the docView has been set.
    public void forceInitialize() {
        // Sets the flag after initialize returns, so a paint that arrives in between will not
        // start a second initialization.
        if (!this.initialized) {
            this.initialize();
            this.initialized = true;
        }
    }

    /**
     * Locks are taken in the order document tree lock, then the plot model's monitor, then the
     * model read lock, and the read lock is released in the finally block even when a PlotError or
     * access error is caught. On success the view repaints (except in print views) and renders its
     * first cache image; on failure initComplete stays false so drawContents keeps showing the
     * error text.
     */
    protected void initialize() {

        WmiAttributeSet attr;
        int plotType;
        boolean is2D = true;

        WmiMathDocumentView mdv = getDocumentView();
        if (mdv != null) {
            synchronized(mdv.getTreeLock()) {
                WmiPlotModel plotModel = (WmiPlotModel)getModel();
                if (plotModel != null) {
                    synchronized(plotModel) {
                        WmiPlotModel.WmiPlotContext subModel;
                        // The read lock is always released in the finally block; errors are
                        // caught so that the remaining initialization can continue.
                        try {
                            WmiModelLock.readLock(getModel(), true);
                            if ((attr = getModel().getAttributes()) != null) {
                                // A missing attribute set or any type value other than
                                // "three-dimensional" yields a 2D plot.
                                if ("three-dimensional".equals(attr.getAttribute("type"))) { // $NON-NLS-1$ // $NON-NLS-2$
                                    is2D = false;
                                }
                            } 

                            // 2 for a two-dimensional plot, 3 for a three-dimensional plot
                            plotType = (is2D) ? 2 : 3;
                            // The context is stored on the model as its proxy, so every view of
                            // one model shares it; plotType only matters when a new context is
                            // built.
                            subModel = plotModel.getModelProxy();
                            if (subModel == null) {
                                subModel = new WmiPlotModel.WmiPlotContext(plotModel, getDag(), plotType);
                                plotModel.setModelProxy(subModel);
                            }
                            
                            if(subModel.isAnimation()) {
                                subModel.addAnimationObserver(this);
                            }
                            subModel.addPlotObserver(this);
                            // Both fields start on the same view, and the mouse listeners let
                            // clicks on the live component reach componentMouseListener.
                            this.plotView = this.currView = subModel.createView(WmiPlotView.SOFTWARE);
                            Component comp = this.plotView.getComponent();
                            comp.addMouseListener(this.componentMouseListener);
                            comp.addMouseMotionListener(this.componentMouseListener);
                        }
                        catch (PlotError e) {
                            this.initializationFailed = true;
                            this.initializationErrorMessage = e.getLocalizedMessage();
                        }
                        catch (WmiNoReadAccessException e) {
                            this.initializationFailed = true;
                            // String.valueOf turns a null message into the text "null", so
                            // drawContents always has a string to measure.
                            this.initializationErrorMessage = String.valueOf(e.getLocalizedMessage());
                            WmiErrorLog.log(e);
                        }
                        finally {
                            WmiModelLock.readUnlock(getModel());
                        }
                        if (!this.initializationFailed) {
                            if (!getDocumentView().isPrintView()) {
                                Runnable repainter;
                                repainter = new Repainter(this);
                                // Repainter invalidates the cache and repaints; it runs directly
                                // on the event thread and is queued from any other thread.
                                if (EventQueue.isDispatchThread()) {
                                    repainter.run();
                                }
                                else {
                                    SwingUtilities.invokeLater(repainter);
                                }
                            }
                            this.initComplete = true;
                            // updateCache renders the image and, because the view is not live yet,
                            // releases the plot view just created; getView builds it again when
                            // needed.
                            updateCache();
                        }
                    }
                }
            }
        }
    }

    /**
     * Bounds are reset only when they differ from the plot region, and preferred, minimum and
     * maximum sizes are all pinned to that region so a layout pass cannot give the component
     * another size. The component is validated on every call.
     */
    protected synchronized void positionPlot() {
        if (currView != null) {
            Component jc = null;
            Rectangle plotRegion = getPlotRegion();
            Rectangle actualBounds;
            jc = currView.getComponent();
            actualBounds = jc.getBounds();
            if (actualBounds.x != plotRegion.x || actualBounds.y != plotRegion.y ||
                    actualBounds.height != plotRegion.height || actualBounds.width != plotRegion.width) {
                jc.setBounds(plotRegion);
                if (jc instanceof JComponent) {
                    JComponent temp = (JComponent)jc;
                    Dimension size;
                    size = new Dimension(plotRegion.width, plotRegion.height);
                    temp.setPreferredSize(size);
                    temp.setMinimumSize(size);
                    temp.setMaximumSize(size);
                }
            }
            jc.invalidate();
            jc.validate();
        }
    }

    /**
     * Interior of the view, inset on every side by the resize border. For a 300 by 200 view at
     * absolute offset (40, 100) with the 8 pixel border: Rectangle(48, 108, 284, 184).
     */
    protected Rectangle getPlotRegion() {
        int w = this.width;
        int h = this.height;
        int borderThickness;
        Point point;
        point = WmiViewUtil.getAbsoluteOffset(this);
        borderThickness = getResizeBorderThickness();
        w -= 2 * borderThickness;
        h -= 2 * borderThickness;
        return new Rectangle(point.x + borderThickness, point.y + borderThickness, w, h);
    }

    /**
     * Returns the document viewport's visible rectangle when a scroll pane and viewport exist, and
     * the plot region otherwise.
     */
    protected Rectangle getDocScrollPosition() {
        JScrollPane docScroller; 
        JViewport docViewport;
        Rectangle viewRect = null;
        Rectangle plotRect;
        Rectangle result;  // To be returned
        plotRect = getPlotRegion();

        docScroller = getDocumentScrollPane(this);
        if (docScroller != null && (docViewport = docScroller.getViewport()) != null) {
            viewRect = docViewport.getViewRect();
        }

        // Use the visible area of the document viewport if there is one, otherwise the plot region
        if (viewRect != null) {
            result = viewRect;
        }
        else {
            result = plotRect;
        }
        return result; 
    }

    public BufferedImage getCurrentImage() {
        return getCurrentImage(false);
    }

    /**
     * With forceRender the cache is bypassed and the plot view, created or reactivated by getView,
     * renders a fresh image; otherwise a stale cache is refreshed first.
     */
    public BufferedImage getCurrentImage(boolean forceRender) {
        BufferedImage result = null;
        if (forceRender) {
            result = getView().getImage(true);
        }
        else {
            if (!this.isCacheValid) {
                updateCache();
            }
            try {    
                result = (BufferedImage)this.cacheImage;
            }
            catch (ClassCastException cce){
                // The cached image is not a BufferedImage, so draw it into one
                result = WmiImageUtilities.createImageObject(width, height);
                Graphics g = result.createGraphics();
                g.drawImage(cacheImage,0,0,null);
                g.dispose();
            }
        }
        return result;
    }

    /*
     * Renders the plot into the cached image, which is drawn while the plot is not live.
     * The view is released afterwards unless the plot is live or release is inhibited.
     */
    protected synchronized void updateCache() {
        if (this.initializationFailed) {
            return;
        }
        // Have to be sure we have a plotView to work with
        if (currView == null) {
            // getView creates or reactivates the plot view and assigns currView.
            getView();
        }
        // Have to position the plotView inside the document before redraw
        positionPlot();
        cacheImage = currView.getImage();
        if (!isLive && !releaseInhibit) {
            releaseView();
        }
        // Marks the view drawable even when the cache is filled before initialize has finished.
        if (!this.initComplete) {
            this.initComplete = true;
        }
        this.isCacheValid = true;
    }

    /**
     * Passing true keeps the plot view alive; passing false releases it at once unless the view is
     * live.
     */
    public void setReleaseInhibit(boolean releaseDesired) {
        this.releaseInhibit = releaseDesired;
        if (!this.releaseInhibit) {
            if (!isLive) {
                releaseView();
            }
        }
    }

    public boolean isReleaseInhibit() {
        return this.releaseInhibit;
    }

    /*
     * Releases the current plot view unless release is inhibited or an animation is playing.
     */
    protected synchronized void releaseView() {
        // Nothing is released while release is inhibited or an animation is playing, nor before
        // initComplete, since getPlotManager returns null until then.
        boolean shouldRelease;
        PlotManager plotMngr = getPlotManager();
        // We won't be releasing views while animating.
        shouldRelease = (!this.releaseInhibit && 
                ( plotMngr == null 
                        || !plotMngr.isAnimation() 
                        || !plotMngr.getAnimationModel().isPlaying()
                )
        );
        if (shouldRelease && this.currView != null && plotMngr != null) {
            synchronized (currView) {
                // plotView is cleared only when it is the view being released, so getView knows to
                // create a new one.
                if (this.currView == this.plotView){
                    this.plotView = null;
                }
                plotMngr.releaseView(currView);
                this.currView = null;
            }
            // Request garbage collection so that the released view is disposed.
            WmiGarbageUtil.requestGC();
        }
    }

    @Override
    public boolean shouldConstrainPrintSize() {
        return true;
    }

    /**
     * Clears the cache so that the image will be regenerated.
     */
    private void invalidateCache() {
        this.isCacheValid = false;
    }

    /**
     * Resizing only marks the cache stale; the image is rendered again at the new size on the next
     * getCurrentImage.
     */
    protected void resizeUpdate() {
        invalidateCache();
    }

    /**
     * A live view repaints only its plot component. Otherwise the document view repaints this
     * view's rectangle at its absolute offset so the cached image is drawn again; nothing happens
     * if the model is not in a document.
     */
    protected void triggerRepaint() {
        Component comp = null;
        OVPlotView pView = this.currView;
        if (this.isLive && pView != null) {
            comp = pView.getComponent();
            comp.repaint();
        }
        else {
            WmiModel model = getModel();

            if (model != null && model.getDocument() != null) {
                WmiMathDocumentView mdv = getDocumentView();
                Point offset = WmiViewUtil.getAbsoluteOffset(this);
                if (mdv != null) {
                    mdv.repaint(offset.x, offset.y, width, height);
                }
            }
        }
    }

    /**
     * getView may create the plot view; returns null when none is available.
     */
    private BufferedImage[] getImages (boolean forceRender) {   	 
        BufferedImage[] plotImages = null;
        OVPlotView plotView = getView();

        if (plotView != null){
            plotImages = plotView.getImages(forceRender);
        }

        return plotImages;
    }

    /**
     * A null path returns null without creating a file. A file that cannot be opened is logged and
     * rethrown as PlotAPIError, whereas the PostScript and PDF path variants return null.
     */
    public Rectangle exportToWMF(String pathName) {
        Rectangle result = null;
        if (pathName != null) {
            try {
                FileOutputStream fileOut = new FileOutputStream(pathName);
                try {
                    result = exportToWMF(fileOut);
                }
                finally {
                    closeStream(fileOut);
                }
            }
            catch (FileNotFoundException e) {            	
                WmiErrorLog.log(e);
                throw new PlotAPIError("could not render wmf: " + e.getLocalizedMessage());
            }
        }
        return result;
    }

    /**
     * Makes this the live view and leaves it live after rendering, unlike the PostScript and PDF
     * exports, which restore the cached image. The returned rectangle is the view's full size,
     * border included.
     */
    public Rectangle exportToWMF(OutputStream out) {
        Rectangle result = null;
        WmiMathDocumentView mdv = getDocumentView();

        setLiveView(this);

        OVPlotView plotView = this.currView;
        if (out != null && plotView != null && mdv != null) {
            plotView.renderToWmf(out, mdv.getGraphics());
            result = new Rectangle(getWidth(), getHeight());
        }
        return result;
    }

    /**
     * isLiveAtStart is 1 when the view was not live, in which case it goes live for the render,
     * with its component added to the container and positioned, and resetLiveView turns it back
     * into the cached image afterwards.
     */
    public Rectangle exportToPostscript(OutputStream out) {
        Rectangle result = null;
        WmiMathDocumentView mdv = getDocumentView();
        OVPlotView plotView = getView();
        if (out != null && plotView != null && mdv != null) {
            int isLiveAtStart = (!this.isLive) ? 1 : 0;
            if (isLiveAtStart != 0) {
                makeViewLive();
            }
            positionPlot();

            plotView.renderToPostscript(out);

            if (isLiveAtStart != 0) {
                this.resetLiveView();
            }
            result = new Rectangle(getWidth(), getHeight());
        }
        return result;
    }

    /**
     * A component with no parent has no native peer, so addNotify creates one for printAll and
     * removeNotify removes it again; a component already in a container is left as it is.
     */
    public void print(Graphics g) {
        OVPlotView plotView = getView();
        if (plotView != null) {
            Component c = plotView.getComponent();
            if (c != null && c.getParent() == null) {
                c.addNotify();
            }
            c.printAll(g);
            if (c != null && c.getParent() == null) {
                c.removeNotify();
            }
        }
        return;
    }

    /**
     * If the file cannot be opened the error is logged and null is returned.
     */
    public Rectangle exportToPostscript(String pathName) {

        OutputStream out = null;
        Rectangle result = null;

        try {
            out = new FileOutputStream(pathName);
        }
        catch (FileNotFoundException e) {
            WmiErrorLog.log(e);
        }
        if (out != null) {
            try {
                result = exportToPostscript(out);
            }
            finally {
                closeStream(out);
            }
        }
        return result;
    }

    /**
     * Close failures are logged, not thrown, so they never replace an export's result or its
     * exception.
     */
    private static void closeStream(OutputStream out) {
        try {
            out.close();
        }
        catch (IOException e) {
            WmiErrorLog.log(e);
        }
    }

    /**
     * If the file cannot be opened the error is logged and null is returned.
     */
    public Rectangle exportToPDF(String pathName) {
        Rectangle result = null;
        try {
            FileOutputStream fileOut = new FileOutputStream(pathName);
            try {
                result = exportToPDF(fileOut);
            }
            finally {
                closeStream(fileOut);
            }
        }
        catch (FileNotFoundException e) {
            WmiErrorLog.log(e);
        }
        return result;
    }

    /**
     * Same pattern as exportToPostscript: a view that was not live goes live for the render and is
     * reset afterwards.
     */
    public Rectangle exportToPDF(OutputStream out) {
        Rectangle bounds = null;
        WmiMathDocumentView outputView = getDocumentView();
        OVPlotView plot = getView();

        if(out != null && plot != null && outputView != null) {
            //determine if View should be made live
            int isLiveAtStart = (!this.isLive) ? 1 : 0;
            if (isLiveAtStart != 0) {
                makeViewLive();
            }
            positionPlot();

            plot.renderToPDF(out);

            if (isLiveAtStart != 0) {
                resetLiveView();
            }
            bounds = new Rectangle(this.getWidth(), this.getHeight());
        }

        return bounds;
    }

    /**
     * Returns null for any model that is not a WmiPlotModel.
     */
    public Dag getDag() throws WmiNoReadAccessException {
        Dag dag = null;
        WmiModel model = getModel();
        if (model instanceof WmiPlotModel) {
            dag = ((WmiPlotModel)model).getDag();
        }
        return dag;
    }

    /**
     * The model's shared plot context serves as the plot manager. Returns null until initComplete,
     * so the animation queries and releaseView treat an uninitialized view as having no plot.
     */
    public PlotManager getPlotManager() {
        WmiPlotModel plotModel = ((WmiPlotModel)getModel());
        WmiPlotModel.WmiPlotContext subModel = null;
        if (this.initComplete) {
            subModel = (plotModel == null) ? null : plotModel.getModelProxy();
        }
        return subModel;
    }   

    /*
     * Returns a WmiResizeDecorator in the form of a WmiThickResizer if the view is user resizable.
     * Returns a WmiNonStretchyResizeDecorator if the view is not user resize-able.
     */
    protected WmiResizeDecorator createResizeDecorator(WmiMathDocumentView editor) {
        WmiResizeDecorator decorator = null;

        // resizableByUser picks between a thick resize frame and a decorator that does not
        // stretch.
        if (resizableByUser) {
            decorator = new WmiThickResizer(editor);
        }
        else {
            decorator = new WmiNonStretchyResizeDecorator(editor);
        }

        return decorator;
    }

    /**
     * Only shrinks, and keeps the aspect ratio. A 600 by 400 view fit to 300 gets height round(400
     * / 600 * 300) = 200, then width 300; each setter also invalidates the cache.
     */
    public void fitToWidth(int width) {
        if (getWidth() > width) {
            int newWidth = width;
            int newHeight = (int)Math.round(((double)getHeight()/(getWidth() * 1.0)) * newWidth);
            setHeight(newHeight);
            setWidth(width);
        }
    }

    // Intentionally empty: the plot container is always the document view
    public void setPlotContainer(JComponent newContainer) {
    }

    /**
     * The document view is the container the live component is added to; the cast requires it to
     * be a JComponent.
     */
    protected JComponent getPlotContainer() {
        return (JComponent)this.getDocumentView();
    }

    /**
     * Set the height of the plot and invalidate the cached image.
     *
     * @param h
     *   The  plot height
     */
    public void setHeight(int h) {
        super.setHeight(h);
        invalidateCache();
    }

    /**
     * Set the width of the plot and invalidate the cached image.
     *
     * @param w
     *   The  plot width
     */
    public void setWidth(int w) {
        super.setWidth(w);
        invalidateCache();
    }

    /**
     * On the first paint, initialize is queued, or run directly in a print view so the plot itself
     * is printed. The flag is set before queuing so later paints do not queue again. Until
     * initComplete, a centred initializing or error message is drawn.
     */
    protected void drawContents(Graphics g, int width, int height) {
        if (!this.initialized) {
            Runnable initializer = new Runnable () {
                public void run() {
                    WmiPlotView.this.initialize();
                }
            };
            this.initialized = true;
            if (getDocumentView().isPrintView()) {
                initializer.run();
            }
            else {
                SwingUtilities.invokeLater(initializer);
            }
        }
        if (this.initComplete) {
            // Keeps the live component aligned with the view's interior on every paint.
            positionPlot();    
            int borderThickness;
            int interiorWidth;
            int interiorHeight;

            borderThickness = getResizeBorderThickness();
            interiorWidth = width - (2 * borderThickness);
            interiorHeight = height - (2 * borderThickness);
            // Translating makes the interior start at (0, 0); the finally block undoes it so the
            // marker is drawn in view coordinates.
            g.translate(borderThickness, borderThickness);

            WmiMathDocumentView mdv = getDocumentView();
            if(mdv==null)
                return;
            try {
                if (mdv.isPrintView()) {
                    boolean paintHQRequested = isHighQualityPrintEnabled();
                    // On the Mac with high-quality printing, the plot manager ignores transparency
                    // before printing.
                    if (paintHQRequested && RuntimePlatform.isMac()) {
                        getPlotManager().setIsIgnoringTransparency(true);
                    }
                    // make sure the plot view is hooked up
                    setLiveView(this);
                    // isHighQualityPrintEnabled selects print over paint; it returns true in this
                    // class.
                    OVPlotView activeView = getView();
                    if (paintHQRequested) {
                        activeView.print(g);
                    }
                    else {
                        activeView.paint(g);
                    }
                }
                else {
                    BufferedImage imageToDraw = null;
                    try {
                        // The cached image is drawn stretched to the interior when the view is not
                        // live, or while this view holds the resize, so the scaled image stands in
                        // for the live component during a resize drag.
                        if (!this.isLive || this.resizingHold == this) {
                            imageToDraw = getCurrentImage();
                            if (imageToDraw != null) {
                                g.drawImage(imageToDraw, 0, 0, interiorWidth, interiorHeight, null);
                            }
                        }
                    }
                    catch (Exception e) {
                        // If there is an error in the image, just don't draw it.
                    }
                }
            }
            catch (PlotError e) {
                // A drawing error moves the view into the error state: later paints show the
                // message, and initialize is not retried because initialized stays true.
                this.initComplete = false;
                this.initializationFailed = true;
                this.initializationErrorMessage = "Plot error : " + e.getLocalizedMessage();
            }
            finally {
                g.translate(-borderThickness, -borderThickness);
                // The marker's bounds are drawn only for a live view, across the full view size
                // including the border.
                if(this.marker != null) {
                    if (this.isLive) {
                        if(!this.marker.isVisible())
                            this.marker.show();

                        this.marker.drawBounds(g, 0, 0, width, height);
                    }
                }
            }
        }
        else {
            String initMessage;
            FontMetrics fontMetrics;
            Rectangle2D messageRectangle;
            int x;
            int y;

            // drawString places text at its baseline, so the message sits a little above centre.
            // For a 300 by 200 view and a 120 by 14 message, the text starts at x 90 with baseline
            // y 93.
            initMessage = this.initializationFailed ? this.initializationErrorMessage : String.valueOf(WmiPlotView.INITIALIZING);
            fontMetrics = g.getFontMetrics();
            messageRectangle = fontMetrics.getStringBounds(initMessage, g);
            x = (width - (int)messageRectangle.getWidth()) / 2;
            y = (height - (int)messageRectangle.getHeight()) / 2;
            g.drawString(initMessage, x, y);

        }
    }

    /**
     * Subclasses can return false so that printing uses paint instead of print.
     */
    protected boolean isHighQualityPrintEnabled() {
        return true;
    }

    protected void paintPlotComponent(Graphics g) {
        if (this.isLive) {
            OVPlotView jc = this.currView;
            if (jc != null) {
                jc.paint(g);
            }
        }
    }

    /**
     * The same 8 pixel inset is used by getPlotRegion, drawContents and correctEventOffset.
     */
    protected int getResizeBorderThickness() {
        return 8;
    }


    /**
     * Returns 0 when the model, its attributes or an Integer "height" value is missing.
     */
    protected int getContentsVisibleHeight() throws WmiNoReadAccessException {
        int height = 0;

        WmiModel model = getModel();
        if (model != null) {
            WmiAttributeSet attrs = model.getAttributes();

            if (attrs != null) {
                Object heightObject = attrs.getAttribute("height");
                if (heightObject instanceof Integer) {
                    height = ((Integer)heightObject).intValue();
                }
            }
        }

        return height;
    }

    /**
     * Returns 0 when the model, its attributes or an Integer "width" value is missing.
     */
    protected int getContentsVisibleWidth() throws WmiNoReadAccessException {
        int width = 0;

        WmiModel model = getModel();
        if (model != null) {
            WmiAttributeSet attrs = model.getAttributes();

            if (attrs != null) {
                Object widthObject = attrs.getAttribute("width");
                if (widthObject instanceof Integer) {
                    width = ((Integer)widthObject).intValue();
                }
            }
        }

        return width;
    }
    
    // Stores the new size in the model; -2 leaves a dimension unchanged
    public void resizeModel(int width, int height, boolean updateDocument){

        // A dimension equal to RESIZE_NO_CHANGE is left alone; if both are, the method does
        // nothing at all.
        if((height != RESIZE_NO_CHANGE) || (width != RESIZE_NO_CHANGE)){
            WmiModel model = getModel();
            if(model != null){
                WmiMathDocumentModel doc = model.getDocument();

                if(doc == null){
                }
                else if(WmiModelLock.writeLock(doc, true)){
                    try{
                        if(height != RESIZE_NO_CHANGE){
                            model.addAttribute("height", new Integer(height));
                        }

                        if(width != RESIZE_NO_CHANGE){
                            model.addAttribute("width", new Integer(width));
                        }
                        // The document update runs while the write lock is still held; an update
                        // access error is logged and the lock is still released.
                        if(updateDocument){
                            try{
                                doc.update(RESIZE);
                            } catch (WmiNoUpdateAccessException e) {
                                WmiErrorLog.log(e);
                            }
                        }
                    }
                    catch(WmiNoWriteAccessException e){
                        WmiErrorLog.log(e);
                    }
                    finally{
                        WmiModelLock.writeUnlock(doc);
                    }
                }

                invalidateCache();
            }
            positionPlot();
        }
    }

    /**
     * After the superclass handles any resize drag, an unconsumed drag is forwarded to the plot
     * component. The event is always consumed at the end.
     */
    public void onMouseDragged(MouseEvent e) {
        // Resize as the drag dictates
        super.onMouseDragged(e);

        if (!e.isConsumed() && this.initComplete) {
            dispatchMouseEvent(e);
        }

        // Consume the event so that it does not reach a tool and change the cursor
        e.consume();
    }

    public void onMousePressed(MouseEvent e) {
        super.onMousePressed(e);

        if (this.initComplete) {
            // A press on the resize handle retires the live view so the resize works on the cached
            // image; any other unconsumed press makes this view live and forwards the press to the
            // plot.
            if (this.resizingHold == this) {
                // If it's live, we must immediately kill it
                if (this.isLive) {
                    setLiveView(null); 
                }
            }
            else {
                if (!e.isConsumed() && this.initComplete) {
                    setLiveView(this);
                    dispatchMouseEvent(e);
                }
            }
        }
    }

    public void onMouseReleased(MouseEvent e) {
        // Ending a resize drag invalidates the cache so the next paint renders the plot at its new
        // size.
        if (this.resizingHold == this && this.initComplete) {
            invalidateCache();
        }
        super.onMouseReleased(e);

        if (!e.isConsumed() && this.initComplete) {
            dispatchMouseEvent(e);
        }
    }

    public void onMouseMoved(MouseEvent e) {
        super.onMouseMoved(e);
        if (!e.isConsumed() && this.initComplete) {
            // The cursor comes from the plot manager's state and is applied to the container and
            // the live component only when it differs, which avoids repeated setCursor calls.
            Cursor cursor = PlotUtil.getCursor(getPlotManager());
            // Only change cursor if it hasn't already been changed
            WmiMathDocumentView mdv;
            mdv = getDocumentView();
            if (!cursor.equals(mdv != null ? mdv.getCursor() : null)) {
                getPlotContainer().setCursor(cursor);
            }
            OVPlotView jc = this.currView;
            if (this.isLive && jc != null && !cursor.equals(jc.getComponent().getCursor())) {
                jc.getComponent().setCursor(cursor);
            }
        }
        // Consume the event so that it does not reach a tool and change the cursor
        e.consume();
    }

    /**
     * Changes the given event in place and returns it. With add true the point moves by +8 on each
     * axis, otherwise by -8, so (20, 30) becomes (28, 38) and back again.
     */
    protected MouseEvent correctEventOffset(MouseEvent e, boolean add) {

        int borderThickness = getResizeBorderThickness();
        int xOffset = borderThickness;
        int yOffset = borderThickness;

        // Coordinate conversion	
        if (!add) {
            xOffset *= -1;
            yOffset *= -1;
        }
        e.translatePoint(xOffset, yOffset);
        return e;
    }

    /**
     * Builds a copy of the event with the plot component as its source and the current time,
     * keeping the coordinates, and queues the dispatch to run later on the event thread.
     */
    protected void dispatchMouseEvent(MouseEvent e) {
        OVPlotView plotView = this.currView;
        if (plotView != null) {
            final Component plotComponent = plotView.getComponent();
            final MouseEvent dispatchedEvent =
                new MouseEvent(plotComponent,
                        e.getID(), System.currentTimeMillis(),
                        e.getModifiers(), 
                        e.getX(),
                        e.getY(),
                        e.getClickCount(),
                        e.isPopupTrigger(),
                        e.getButton());

            try {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        plotComponent.dispatchEvent(dispatchedEvent);
                    }
                });
            }
            catch (Exception exception) {
                WmiErrorLog.log(exception);
            }
        }
    }

    /**
     * Needs initComplete, since the plot manager from getPlotManager is used without a null check.
     * A released view is recreated with its mouse listeners; an existing view that is not the
     * manager's live view is made active with setView. Either way currView ends up equal to
     * plotView.
     */
    protected synchronized OVPlotView getView() {
        OVPlotView activeView;
        PlotManager subModel = getPlotManager();
        if (this.plotView == null) {
            // The view has been released, so create a new plot view
            this.plotView = subModel.createView(SOFTWARE);
            Component comp = this.plotView.getComponent();
            comp.addMouseListener(this.componentMouseListener);
            comp.addMouseMotionListener(this.componentMouseListener);
        }
        
        else if (!subModel.isViewLive(this.plotView)) {
            subModel.setView(this.plotView);

        }
        activeView = this.currView = this.plotView;
        // If view is changed, we need to position it.
        positionPlot();
        return activeView;
    }

    // Paste a live, interactive copy of this plot over the area
    // the static image is occupying.
    protected void makeViewLive() {

        if (!this.isLive) {
            this.isLive = true; 
            JComponent pContainer = getPlotContainer();
            PlotManager subModel = getPlotManager();

            // Even if this.plotView is not null, the active view might be different, 
            // so make sure it is active.
            getView();
            if (pContainer != null) {
                // The component is added only if the document view is not already its parent;
                // addNotify gives it a peer, and it takes the container's tooltip and the
                // manager's cursor.
                Component pView = this.currView.getComponent();
                JComponent parent = getPlotContainer();
                if (pView.getParent() != parent) {
                    pContainer.add(pView);
                }
                pView.addNotify();
                if(pView instanceof JComponent) {
                    JComponent jc = (JComponent)pView;
                    jc.setToolTipText(pContainer.getToolTipText());
                }
                pView.setCursor(PlotUtil.getCursor(subModel));
                pView.setVisible(true);
                positionPlot();
                this.isLive = true;
            }
            // Binding the controller to the manager registers this view as a listener, so the
            // PlotDataCtrListener methods below receive its notifications.
            if(this.controller != null) {
                this.controller.setModel(subModel);
                this.controller.addCtrListener(this);
            }

        }
    }

    // Remove the live, interactive view of this plot,
    // replacing it with a static image
    protected void resetLiveView() {

        // The cache is filled before teardown because releaseView below frees the plot view, and
        // the cached image must be drawn in its place. The selection is then cleared, the
        // component hidden and removed, and the controller listener dropped.
        if (this.isLive) {
            // Make sure we have a cache image before destroying the live view
            if(!this.isCacheValid) {
                updateCache();
            }
            this.isLive = false;
            OVPlotView plotView = this.currView;
            if (plotView != null) {
                plotView.clearSelection();
                Component pView = plotView.getComponent();
                Container parentPanel = pView.getParent();
                pView.setVisible(false);
                parentPanel.remove(pView);
                if(this.controller != null) {
                    this.controller.removeCtrListener(this);
                }
                this.releaseView();
            }
        }
    }

    // PlotDataCtrListener

    public void update2dPoint(double x, double y, boolean add) {
    }


    /**
     * The model receives the deltas in reversed order (deltaY, deltaX); a write access failure is
     * ignored, and the view repaints either way.
     */
    public void update3dRotation(float deltaX, float deltaY) {
        try {
            ((WmiPlotModel)getModel()).apply3DPlotRotation(deltaY, deltaX);
        } catch (WmiNoWriteAccessException e) {
        }
        triggerRepaint();
    }

    /**
     * The selection is drawn by the repaint alone.
     */
    public void updateSelection(Object arg) {
        triggerRepaint();
        return;
    }

    // Changes within the plot model produce notifications
    // that trigger this update method, allowing the
    // view to update itself accordingly
    public void update(Observable obs, Object arg) {
        boolean repaint = false;
        OVPlotView activeView = this.currView;
        if (arg instanceof HighlightOption) {
            if (((HighlightOption)arg).get()) {
                invalidateCache();
                repaint = true;
            }
        } else if (arg instanceof PlotComponentNode) {
            repaint = true;
            if (this.currView != null) {
                ((PlotComponentNode)arg).createView(this.currView);
            }
        } else {
            if (arg instanceof SelectedOption && activeView != null) {
                if(((SelectedOption)arg).getSelected()){
                    WmiPlotSelection plotSelection;
                    plotSelection = new WmiPlotSelection(this, (SelectedOption)arg);
                    getDocumentView().setSelection(plotSelection);
                }
                else {
                    if(getDocumentView().getSelection() instanceof WmiPlotSelection)
                        getDocumentView().setSelection(null);

                    if(activeView != null)
                        activeView.clearSelection();
                }
            }
            if (!(arg instanceof PointProbeOption)) {
                repaint = true;
            }
        }
        if (repaint) {
            Runnable repainter;
            repainter = new Repainter(this);
            if (EventQueue.isDispatchThread()) {
                repainter.run();
            }
            else {
                SwingUtilities.invokeLater(repainter);
            }
        }
    }

    /*
     * Clean up plotView and associates like the listener
     */        
    public void release(){
        // Prevent attempts to create a view during the release.
        this.isCacheValid = true;

        // Safely remove live view
        resetLiveView();

        JScrollPane docScrollpane = getDocumentScrollPane(this);

        // Clean up listener on the scroll bars of the surrounding document
        if (this.docScrollListener != null && docScrollpane != null) {
            docScrollpane.getVerticalScrollBar().removeAdjustmentListener(this.docScrollListener);
            docScrollpane.getHorizontalScrollBar().removeAdjustmentListener(this.docScrollListener);
        }
        // A playing animation is stopped here. Observers are removed whenever the plot manager
        // exists.
        PlotManager subModel = getPlotManager();
        // Stop animations.
        if(subModel != null 
                && subModel.isAnimation() 
                && subModel.getAnimationModel().isPlaying()) {
            subModel.getAnimationModel().setPlaying(PlayingEnum.STOP, false);
        }
        this.docScrollListener = null;

        if (subModel != null) {
            subModel.deletePlotObserver(this);
            if(subModel.isAnimation()) {
                subModel.deleteAnimationObserver(this);
            }
        }
        // The component is removed from the document view or, failing that, from its own parent,
        // then released in the manager and destroyed.
        if (this.plotView != null) {
            Component comp = this.plotView.getComponent();
            Container parent = getPlotContainer();
            if(parent == null)
                parent = comp.getParent();

            if(parent != null)
                parent.remove(comp);

            if (subModel != null) {
                subModel.releaseView(this.plotView);
            }
            this.plotView.destroy();
            this.plotView = null;
        }

        this.currView = null;
        this.cacheImage = null;

        // Clean up objects in the superclasses
        super.release();

        // Request garbage collection so that the released view is disposed.
        WmiGarbageUtil.requestGC();
    }


    /**
     * Listens on the plot component itself. It shifts each press and release by the border before
     * the superclass handles it and shifts it back afterwards. Model coalescing is turned on at a
     * press and off at the release, and a press also shows the marker.
     */
    private static class PlotComponentMouseListener extends WmiPlotMouseListener {

        private WmiPlotView view = null;
        private WmiPlotModel model = null;

        private PlotComponentMouseListener(WmiPlotView view) {
            super(view);
            this.view = view;
            // Captured once at construction, so the view's model must be a WmiPlotModel by then.
            this.model = (WmiPlotModel)this.view.getModel();
        }

        public void mousePressed(MouseEvent event) {

            // Must correct for offset of resize border
            event = this.view.correctEventOffset(event, true);

            // Let the super class do what it's supposed to do
            super.mousePressed(event);

            // Fix event to its original offsets
            event = this.view.correctEventOffset(event, false);

            // eat the event, don't need anyone else
            event.consume();	    
            this.model.setCoalescing(true);

            if (this.view.marker != null) {
                this.view.marker.show();
            }
        }

        public void mouseReleased(MouseEvent event) {	

            // Must correct for offset of resize border
            event = this.view.correctEventOffset(event, true);

            // Let the super class do what it's supposed to do
            super.mouseReleased(event);

            // Fix event to its original offsets      
            event = this.view.correctEventOffset(event, false);

            this.model.setCoalescing(false);
            // eat the event, don't need anyone else
            event.consume();	    
        }

        /**
         * Lets the view's cursor logic run for moves over the live component.
         */
        public void mouseMoved(MouseEvent event) {
            // Don't eat the event; the view updates the cursor shape
            this.view.onMouseMoved(event);
        }
    }

    private static class DocumentScrollListener implements AdjustmentListener {
        /**
         * Any adjustment of either scroll bar retires the live view through setLiveView(null).
         */
        public void adjustmentValueChanged(AdjustmentEvent e) {
            // Scrolling the document resets the live view
            WmiPlotView.setLiveView(null);
        }
    }

    public BufferedImage[] getAllFrames() {
        return getAllFrames(false);
    }

    /**
     * Delegates to getImages, which may create the plot view.
     */
    public BufferedImage[] getAllFrames(boolean forceRender) {
        return getImages(forceRender);
    }

    /**
     * Returns forward (1), backward (2) or oscillate (3) as appropriate.
     */
    public int getAnimationDirection() throws WmiNoReadAccessException {
        // Defaults to forward when there is no plot manager or animation state; backward is tested
        // before oscillate.
        int direction = 1;
        AnimationState animationState;
        PlotManager plotMngr = getPlotManager();
        animationState = (plotMngr == null) ? null : plotMngr.getAnimationModel();
        if(animationState != null) {
            if(animationState.isDirectionBackward()) {
                direction = 2;
            } else if (animationState.isDirectionOscillate()) {
                direction = 3;
            }
        }
        return direction;
    }

    /**
     * Returns number of frames as an int.
     */
    public int getFrameCount() {
        // One frame when there is no animation state.
        int noframes = 1;
        AnimationState animationState;
        PlotManager plotMngr = getPlotManager();
        animationState = (plotMngr == null) ? null : plotMngr.getAnimationModel();
        if(animationState != null) {
            noframes = animationState.getNoFrames();
        }
        return noframes;

    }

    /**
     * Returns true if this plot has an animation model,
     * false otherwise.
     */
    public boolean isAnimation() {
        // Decided by whether getAnimationModel returns a value, not by PlotManager.isAnimation.
        AnimationState animationState;
        PlotManager plotMngr = getPlotManager();
        animationState = (plotMngr == null) ? null : plotMngr.getAnimationModel();
        return animationState!=null;
    }

    /**
     * Returns the speed of the animation.
     */    
    public int getAnimationFPS() throws WmiNoReadAccessException {
        // Zero when there is no plot manager or animation model.
        int fps = 0;
        PlotManager plotMngr = getPlotManager();
        if(plotMngr != null && plotMngr.getAnimationModel() != null) {
            fps = plotMngr.getAnimationModel().getSpeed();
        }
        return fps;
    }

    /**
     * Returns the plot region.
     */
    public Rectangle getDrawingBounds() throws WmiNoReadAccessException {
        // The same interior rectangle that positionPlot gives the plot component.
        return getPlotRegion();
    }    

    /**
     * Invalidates the cache before repainting, so a view that is not live draws a freshly rendered
     * image rather than the stale one.
     */
    private static class Repainter implements Runnable {
        private WmiPlotView myView = null;

        public  Repainter(WmiPlotView view) {
            this.myView = view;
        }

        public void run() {
            if (this.myView != null) {
                this.myView.invalidateCache();
                this.myView.triggerRepaint();
            }

        }

    }

}
