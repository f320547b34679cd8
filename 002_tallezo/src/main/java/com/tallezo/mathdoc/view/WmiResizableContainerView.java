package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiMathDocumentMouseListener;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * This class defines the handlers and flags for any <code>WmView</code> that can be
 * resized. The combination of flags and handlers provides a uniform interface for
 * use by the <code>WmiMathDocumentMouseListener</code>.
 */
public abstract class WmiResizableContainerView
extends WmiArrayCompositeView implements WmiContainerView {

	public static final int RESIZE_NO_CHANGE = -2;

    /**
     * Both fields are static, so only one view at a time can hold a resize, and every instance
     * shares the snapshot image.
     */
    protected static WmiResizableContainerView resizingHold = null;
    protected static BufferedImage resizeImage = null;

    protected WmiResizeDecorator marker = null;
    protected boolean resizableByUser;

    protected WmiResizableContainerView(WmiModel model, WmiMathDocumentView docView) {
        this(model, docView, null);
    }

    protected WmiResizableContainerView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
        resizableByUser = true;
    }


    /**
     * Creates an image that holds the non-resized view. 
     */
    protected void createResizeImage() {
        GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gDev = gEnv.getDefaultScreenDevice();
        GraphicsConfiguration gConf = gDev.getDefaultConfiguration();
        // The snapshot is taken at the current size on the default screen configuration. draw
        // stretches it to the live size during a drag, so the contents are not redrawn on every
        // drag event.
        resizeImage = gConf.createCompatibleImage(width, height);
        java.awt.Graphics g = resizeImage.createGraphics();
        drawContents(g, width, height);
        g.dispose();
    }


    protected Point getAbsoluteCoordinates() {
        return WmiViewUtil.getAbsoluteOffset(this);
    }


    protected Rectangle getAbsoluteRegion() {
        Rectangle region = getBounds();
        region.setLocation(getAbsoluteCoordinates());
        return region; 
    }


    protected void highlight(Graphics g, Color color) {
        Graphics2D g2 = (Graphics2D)g;
        Composite original = g2.getComposite();

        // SRC_ATOP at 50% tints only pixels already drawn. Colour and composite are restored
        // afterwards so later drawing is unaffected.
        g2.setComposite(
                AlphaComposite.getInstance(
                        AlphaComposite.SRC_ATOP, 0.50f /* alpha */));
        java.awt.Color c = g2.getColor();
        if (color != null) g2.setColor(color);
        g2.fillRect(0, 0, getWidth(), getHeight());
       	g2.setColor(c);
        if (original != null) g2.setComposite(original);
    }


    public boolean shouldConstrainPrintSize() {
        return false;
    }

    
    public float getConstrainedSizeRatio() {
		// The ratio is capped at 1, so it only ever shrinks. For example, a constraint of 300 on a
		// width of 600 gives 0.5.
		return Math.min(1f, getWidthConstraint(false)/(float)getWidth());
    }
    
    
    public String debugPrint(int indent) throws WmiNoReadAccessException {
        return new StringBuilder(System.getProperty("line.separator")).append(super.debugPrint(indent)).toString();
    }

    public void layoutView() throws WmiNoReadAccessException {
        // Layout is skipped for the view being dragged, so the width and height set by the drag
        // are not replaced by the contents' size.
        if (isLayoutValid() == false && resizingHold != this) {
            calculateRestrictedSize();
            super.layoutView();
            
            WmiMathDocumentModel document;
            WmiModel thisModel = getModel();
            document = (thisModel != null) ? thisModel.getDocument() : null;
            WmiUndoManager undoManager = (document != null) ? document.getUndoManager() : null;
            if (undoManager != null && undoManager.isUndoingOrRedoing()) {
            	// Do not attempt to change canvases during undo or redo
            } else {
            	resizeCanvasIfNecessary(this.getCanvasBounds());
            	if (requiresCanvasResizeCommit()) {
            		// The commit needs a write lock on the document. It runs later on the event
            		// thread rather than inside layout.
            		SwingUtilities.invokeLater(new CanvasUpdater());
            	}
            }
        }
    }


    /**
     * Updater for modifying canvas shifts in a separate document roll. The updating
     * is separated from the layout using <code>invokeLater</code>.
     */
    private class CanvasUpdater implements Runnable {
    	
        public void run() {
            WmiMathDocumentModel document;
            WmiModel thisModel = getModel();
            document = (thisModel != null) ? thisModel.getDocument() : null;
            if (document != null) {
                WmiUndoManager undoManager = document.getUndoManager();
                // After the write, the canvas change is merged into the previous undo step.
                // Coalescing is then switched off so that later edits stay separate.
                undoManager.makeLastEditCoalescable(true);
                if (WmiModelLock.writeLock(document, true)) {
                    try {
                    	commitCanvasResize();
                    }
                    catch(WmiNoWriteAccessException nwae) {
                        WmiErrorLog.log(nwae);
                    }
                    catch(WmiNoUpdateAccessException nuae) {
                        WmiErrorLog.log(nuae);
                    }
                    finally {
                        // The unlock is in finally, so the lock is released even when the commit
                        // throws.
                        WmiModelLock.writeUnlock(document);
                    }
                    // Coalesce the installation of the new canvas bounds with the previous edit
                    undoManager.makeLastEditCoalescable(true);
                    undoManager.coalesceLastEdits();
                    undoManager.makeLastEditCoalescable(false);
                } else {
                    undoManager.makeLastEditCoalescable(false);
                }
            }
        }
    	
    }
    
    
    protected void calculateRestrictedSize() throws WmiNoReadAccessException {
        WmiMathDocumentView docView;
        boolean isPrintView;

        height = getContentsVisibleHeight();
        width = getContentsVisibleWidth();

        baseline = height / 2;
        
        docView = getDocumentView();
        isPrintView = (docView == null) ? false : docView.isPrintView();

        // Aspect ratio is kept for print views and for user-resizable views.
        if (applySizeConstraint(isPrintView || resizableByUser)) {
            resizeUpdate();
        }
        
        if (marker != null) {
            marker.updateView(this);
        }

    } // calculateRestrictedSize()


    protected void resizeUpdate() {
        // subclasses should override this method if they want a callback when the resize occurs
    }


    /**
     * The constraint only shrinks, and a non-positive constraint means none. For example, 800x400
     * with a constraint of 600 becomes 600x300 when the aspect ratio is kept, and 600x400
     * otherwise.
     */
    protected boolean applySizeConstraint(boolean maintainAR) throws WmiNoReadAccessException {
        boolean constrained = false;
        
        int originalWidth = width;
        int widthConstraint = getWidthConstraint(true);
        
        if (widthConstraint > 0 && widthConstraint < width) {
            // Constrain the size of this container within the
            // width of its parent. 
            width = widthConstraint;
            if (maintainAR) {
	            double scale = (double)widthConstraint/originalWidth;
	            height = (int) (this.height * scale);
            }
            constrained = true;
        }
        return constrained;
    }


    protected boolean shouldDrawChildren() {
        return true;
    }
    
    
    protected boolean shouldDrawSelectionHighlight() {
    	return true;
    }
    
    
    public void draw(Graphics g, WmiRenderPath startPath, Rectangle clipBoundary) {

    	WmiMathDocumentView docView;
    	Color highlight = null;

        // These are absolute coordinates. Both the graphics translation and the path shift are
        // undone before the children are drawn, because super.draw applies its own offsets.
        int xOffset = startPath.getHorizontalOffset() + x;
        int yOffset = startPath.getVerticalOffset() + y;

        g.translate(xOffset, yOffset);
        startPath.applyShift(xOffset, yOffset);
        
        // During this view's resize, the snapshot is scaled into the current bounds over a white
        // background.
        if (resizingHold == this && resizeImage != null) {
            g.drawImage(
                    resizeImage, 
                    0, 0, width, height,
                    0, 0, resizeImage.getWidth(), resizeImage.getHeight(),
                    Color.WHITE,
                    null);
        } else {
            drawContents(g, width, height);
        }

        // The selection highlight takes precedence; otherwise the view being resized gets a white
        // wash.
        if (shouldDrawSelectionHighlight() && startPath.isSelected(xOffset, width)) {
        	docView = getDocumentView();
        	highlight = docView.getColor(WmiMathDocumentView.SELECTION_BACKGROUND_COLOR_INDEX);
        } else if (resizingHold == this) {
        	highlight = Color.WHITE;
        }
        if (highlight != null) {
            highlight(g, highlight);
        }
        
        g.translate(-xOffset, -yOffset);
        startPath.applyShift(-xOffset, -yOffset);

        if (shouldDrawChildren()) {
            super.draw(g, startPath, clipBoundary);
        }

    }


    // remove the marker when it is released.
    public void release() {
        super.release();

        // The snapshot is static, so releasing any view drops it.
        resizeImage = null;

        if (marker != null) {
            marker.hide();
            marker = null;
        }
    }


    public void onMouseClicked(MouseEvent e) {
        // do nothing
    }


    public void onMouseDragged(MouseEvent e) {
        // Only the view holding the resize reacts, taking its new size from the marker.
        if (resizingHold == this && marker != null) {
            Dimension resize = marker.onMouseDragged(e);
            this.width = (int) resize.getWidth();
            this.height = (int) resize.getHeight();

            WmiMathDocumentModel doc = null;
            WmiModel model = getModel();
            if (model != null) {
            	doc = model.getDocument();
	            if (doc != null && WmiModelLock.readLock(doc, true)) {
	                try {
	                	// The aspect ratio is not forced here; the marker already supplies the
	                	// dragged size.
	                	applySizeConstraint(false);
	                    marker.updateView(this);
	                    WmiCompositeView parent = getParentView();
	                    if (parent != null) {
	                        parent.invalidate(LAYOUT_VALIDITY);
	                    }
	                    WmiMathDocumentView view = getDocumentView();
	                    if (view != null) {
	                        view.layoutView();
	                        view.repaint();
	                        view.getSelection();
	                    }
	                } catch(WmiNoReadAccessException e1) {
	                    WmiErrorLog.log(e1);
	                } finally {
	                    WmiModelLock.readUnlock(doc);
	                }
	            }
            }
            
            e.consume();
        }
    }


    public void onMouseExited(MouseEvent e) {
        setCursor(null);
    }


    public void onMouseMoved(MouseEvent e) {
        Cursor cursor = null;
        if (marker != null && marker.isVisible()) {
            cursor = marker.onMouseMoved(e);
        }

        if (cursor != null) {
            setCursor(cursor);
            e.consume();
        }
    }


    public void onMousePressed(MouseEvent e) {
        // Every press clears any earlier resize first. Only a left-button press on a visible
        // marker starts a new one.
        resizingHold = null;
        resizeImage = null;

        if (marker != null && marker.isVisible() && (e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
            boolean hit = marker.onMousePressed(e);

            if (hit) {
                WmiMathDocumentView docView = getDocumentView();
                WmiMathDocumentMouseListener docListener = docView.getMouseListener();
                // Registering as the drag view routes the following drag events to this view.
                docListener.setMouseDragView(this);
                resizingHold = this;
                createResizeImage();
                e.consume();
            }
        }
    }


    public void onMouseReleased(MouseEvent e) {
        if (resizingHold == this) {
            if (marker != null) {
                marker.onMouseReleased(e);
            }
            // The hold is cleared before resizeModel so that the next layout of this view is no
            // longer skipped.
            resizingHold = null;
            resizeImage = null;
            resizeModel(width, height, true);
            e.consume();
        }
    }


    /**
     * Returns the rectangle corresponding to the extent of the canvas of this container.
     * The canvas is the area in which the children of this container can be drawn and
     * have the children moved around with manipulators.  For most componets, this will be
     * the size of the view.
     *
     * @return The current draw extent.
     */
    protected Rectangle getCanvasBounds() {
    	return getBounds();
    }


    /**
     * Hook for resizing the canvas of this container to fit its children. The default
     * implementation only visits the children and changes nothing.
     */
    protected void resizeCanvasIfNecessary(Rectangle canvasBounds) {
        for (int i = 0; i < getChildCount(); i++) {
            getChild(i);
        }
    }


    /**
     * Returns whether the actual canvas representation needs to be committed to
     * the underlying model.
     * 
     * @return <code>true</code> if resizing the canvas requires a model change.
     */
    protected boolean requiresCanvasResizeCommit() {
    	return false;
    }
    
    
    /**
     * Installs the new canvas bounds in the underlying document model
     */
    protected void commitCanvasResize() throws WmiNoWriteAccessException, WmiNoUpdateAccessException {
    	
    }

    
    /**
     * Ignores focus changes.
     */
    public void setFocus(boolean focus) {
        return;
    }


    /*
     * When the marker is set, we also create and display the resize marker.
     */
    public void setPositionMarker(int pos) {
        WmiMathDocumentView docView = getDocumentView();
        if (docView != null) {
            // Matching the document's position marker means this decorator is already installed.
            if (marker != null && marker.equals(docView.getPositionMarker())) {
                // The resize marker is already installed, so only refresh it.
                if (marker != null) {
                    marker.updateView(this);
                }
            } else {
                WmiResizeDecorator newMarker = createResizeDecorator(docView);
                if (newMarker != null) {
                    docView.setPositionMarker(newMarker);
                    newMarker.updateView(this);
                    newMarker.show();
                    marker = newMarker;
                    docView.setFocusedView(this);
                }
            }
            docView.repaint();
        }
    }
    
    public void setMarker(WmiResizeDecorator toSet){
    	marker = toSet;
    }


    /**
     * Create a resize decorator for for the current container view.
     * 
     * @param docView
     *            the document view to get the flags from.
     * @return new WmiResizeDecorator.
     */
    protected abstract WmiResizeDecorator createResizeDecorator(WmiMathDocumentView docView);


    protected abstract void drawContents(Graphics g, int width, int height);

    
    protected abstract int getContentsVisibleHeight() throws WmiNoReadAccessException;

    
    protected abstract int getContentsVisibleWidth() throws WmiNoReadAccessException;

    
    protected int getContentsFullHeight() throws WmiNoReadAccessException {
    	return getContentsVisibleHeight();
    }

    
    protected int getContentsFullWidth() throws WmiNoReadAccessException {
    	return getContentsVisibleWidth();
    }

    
    /**
     * Updates the model with the given width and height.
     * 
     * @param width the model should use for the width.
     * @param height 
     * @param shouldUpdateHeight - if the height should also be included in the update.
     *      - This is used with resizing that includes keeping aspect ratio. 
     */
    public abstract void resizeModel(int width, int height, boolean shouldUpdateHeight);
    
    
    public void setUserResizable(boolean resizable) {
        resizableByUser = resizable;
    }


    /**
     * Overridden to identify whether a point is contained in a child of this view. A point
     * inside the resize region of the marker resolves to no child view.
     *  
     * @param pt the point to resolve the view for
     * @return the active view
     */
    public WmiPositionedView getChildView(Point pt) {
        WmiMathDocumentView wks = getDocumentView();
        // A synthetic event with this view as source lets the resize-region hit test run for a
        // bare point. Points inside that region resolve to no child.
        MouseEvent fakeMouseEvent = new MouseEvent(wks, 0, 0, 0, pt.x, pt.y, 1, false);
        fakeMouseEvent.setSource(this);
        
        WmiPositionedView view;
        if (marker == null || !WmiEightPointResizer.isEventInResizeRegion(fakeMouseEvent)) {
        	view = super.getChildView(pt);
        } else {
        	view = null;
        }
        return view;
    }

    
}
