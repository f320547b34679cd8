/*
 * Connects a math document view to the AWT clipboard and to drag and drop. When not headless, the
 * constructor registers a drag gesture recognizer and a drop target on the view. An armed drag
 * builds a Transferable under a read lock and starts the drag with a cursor and, where supported,
 * a translucent snapshot of the selection. The drop listener moves the position marker under the
 * pointer and accepts only mutable targets; on drop it either pastes or does a same-document move
 * as one undoable edit. The static fields dragDoc, dropLocation and forceCopy carry state between
 * source and target listeners, which may belong to different manager instances. Subclasses supply
 * the data by overriding createTransferable and paste(Transferable), which return null and false
 * here.
 */
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPosition;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.math.WmiMathCaret;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.RuntimePlatform;
import com.sun.media.jai.codec.MemoryCacheSeekableStream;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.media.jai.JAI;

public class WmiClipboardManager {

    /**
     * Passed to startDrag as the offset of the drag image from the cursor hotspot when the drag
     * begins.
     */
    private static final Point DRAG_IMAGE_OFFSET = new Point(5, 5);

    /**
     * One map shared by every instance and returned by getFlavorMap.
     */
    private static final FlavorMap DEFAULT_FLAVOR_MAP = new MathDocumentFlavorMap();

    /**
     * TIFF image for the Mac no-drop cursor; it is decoded through JAI, and only on Mac.
     */
    private static final String MAC_NO_DROP_CURSOR_RESOURCE = 
        "com/tallezo/mathdoc/controller/edit/resources/mac_no_drop.tiff"; //$NON-NLS-1$

    /**
     * Returns null off Mac. On Mac it decodes the TIFF with the JAI "stream" operation and draws
     * it into an ARGB image so transparency survives createCustomCursor. Any failure, including
     * JAI classes being absent, falls back to the default cursor, so on Mac the result is never
     * null.
     */
    private static Cursor createMacNoDropCursor()
    {
        Cursor c = null;
        if (RuntimePlatform.isMac()) {
            InputStream is = null;
            try {
                is =
                    ResourceLoader.getResourceAsStream(MAC_NO_DROP_CURSOR_RESOURCE);
                // JAI's stream decoder needs a seekable stream, so the plain resource stream is
                // wrapped in a memory-cached one.
                RenderedImage rendered = 
                    JAI.create("stream", new MemoryCacheSeekableStream(is));
                BufferedImage buffy =
                    new BufferedImage(rendered.getWidth(), rendered.getHeight(),
                            BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = buffy.createGraphics();
                g2.drawRenderedImage(rendered, new AffineTransform());
                g2.dispose();
                
                // The hotspot of the cursor is 4,4.
                c = Toolkit.getDefaultToolkit().createCustomCursor(buffy, new Point(4, 4), "no drop"); //$NON-NLS-1$
            }
            catch (NoClassDefFoundError ncdfe) {
                // JAI is not available
                c = Cursor.getDefaultCursor();
            }
            catch (Throwable t) {
                c = Cursor.getDefaultCursor();
            }
            finally {
                // The stream is closed whether or not decoding worked; a failure while closing is
                // ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }
        }
        return c;
    }
    
    // Lazily created Mac "no drop" cursor.
    private static Cursor MAC_NO_DROP = null;

    /**
     * Base name of the resource package whose strings give the drag-and-drop undo label.
     */
    private static final String RESOURCE_PATH = 
        "com/tallezo/mathdoc/controller/edit/resources/Edit"; //$NON-NLS-1$
    private WmiResourcePackage bundle = 
        WmiResourcePackage.getResourcePackage(RESOURCE_PATH);
    
    // The document view the current drag started from.
    private static WmiMathDocumentView dragDoc = null;
    // This is the drop destination of the last drag move request.
    private static WmiPositionMarker dropLocation = null;
 
    // for forcing copy when the dragged selection is read only.
    private static boolean forceCopy = false;

    /**
     * The application-wide default DragSource; it stays null when headless and after release.
     */
    private DragSource dragSource = null;
    private DropTarget dropTarget = null;
    private DragGestureListener dragListener = null;
    /**
     * Package-visible so release can unregister them; both are set by the create methods.
     */
    DropTargetListener dropListener = null;
    DragGestureRecognizer dragGestureRecognizer = null;
    
    /**
     * Starts false, so gestures are ignored until armDragAndDrop(true) is called.
     */
    private boolean dragArmed = false;
    
    // this variable is true only during an active drag-and-drop operation
    private static boolean isDragAndDropOperation = false;
    
    /**
     * Cleared by release. createTransferable, paste and createDragImage check for null.
     */
    protected WmiMathDocumentView docView;

    
    /**
     * The DnD objects are skipped when headless because DropTarget construction throws
     * HeadlessException there. docView must be assigned first, since both create methods attach to
     * it.
     */
    public WmiClipboardManager(WmiMathDocumentView docView) {
        this.docView = docView;
        if (!GraphicsEnvironment.isHeadless()) {
            dragSource = createDragSource();
            dropTarget = createDropTarget();
        }
    }

    public void release() {
        if (dragSource != null) {
            // These are listeners registered on the shared default DragSource itself, not the one
            // this class passes to startDrag.
            DragSourceListener[] listeners = dragSource.getDragSourceListeners();
            if (listeners != null) {
                for (int i = 0; i < listeners.length; i++) {
                    dragSource.removeDragSourceListener(listeners[i]);
                }
            }
            dragSource = null;
        }
        dragListener = null;
        // Detaching from the component stops the recognizer from turning mouse drags on the view
        // into gestures.
        if (dragGestureRecognizer != null) {
            dragGestureRecognizer.setComponent(null);
            dragGestureRecognizer = null;
        }
        if (dropTarget != null) {
            // Removing the listener and component stops the view from acting as a drop target.
            dropTarget.removeDropTargetListener(dropListener);
            dropTarget.setComponent(null);
            dropTarget = null;
            dropListener = null;
        }
        docView = null;
    }
    
    /**
     * Override this to create a transferrable type of your choice
     * 
     * @param copySematics if true, create the transferrable based on
     * copy semantics, otherwise apply the typical logic.
     * 
     * @return a Transferable for the selected document data
     */
    public Transferable createTransferable(boolean copySematics) {
        Transferable transfer = null;
        // Yields null after release, and dragGestureRecognized then starts no drag.
        if (docView != null) {
            WmiSelection selection = docView.getSelection();
            WmiPositionMarker marker = docView.getPositionMarker();
            // The overload below returns null in this class, so unless a subclass overrides it no
            // drag is ever started.
            transfer = createTransferable(selection, marker, copySematics);
        }
        return transfer;
    }
    
    /**
     * Hook for subclasses; null means there is nothing to drag.
     */
    protected Transferable createTransferable(WmiSelection selection, WmiPositionMarker marker, boolean copySemantics)
    {
        return null;
    }
    
    /**
     * Override this to deal with a different type of paste operation
     * 
     * @return true if paste succeded, false otherwise
     */
    public boolean paste() {
        boolean success = false;        
        if (docView != null) {
            // AWT ignores the requestor argument of getContents, so null is passed.
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();            
            Transferable t = clipboard.getContents(null);
            success = paste(t);
        }
        
        return success;
    }

    /**
     * Hook for subclasses. The drop code calls it while holding the model write lock, with the
     * position marker already at the drop point.
     */
    public boolean paste(Transferable t) 
    {
        return false;
    }
    
    /**
     * Hook for subclasses that handle a drag over themselves.
     * @param event
     * @return true if the event was handled
     */
    protected boolean processDragOver(DropTargetDragEvent event) { return false; }
    
    /**
     * Calling armDragAndDrop against true should start up the drag and drop capabilities of the DocView
     * Calling it against false tells the DocView not to do any drag and drop stuff.
     * This needs to be armed so that mouse drags don't accidentally become drags and drops
     * when applications care.
     * @param state
     */
    public void armDragAndDrop(boolean state) {
        dragArmed = state;
    }
    
    /**
     * Reports only the arm flag set by armDragAndDrop, not whether the component is enabled.
     */
    public boolean isEnabled() {
        return dragArmed;
    }
    
    /**
     * Called from the constructor. The recognizer is bound to docView for copy or move, and it and
     * the listener are kept in fields so release can detach them.
     */
    public DragSource createDragSource() {
        dragListener = new MathDocumentDragListener();
        DragSource source = DragSource.getDefaultDragSource();
        dragGestureRecognizer = source.createDefaultDragGestureRecognizer(docView, DnDConstants.ACTION_COPY_OR_MOVE,
                dragListener);
        
        return source;
    }
    
    public DropTarget createDropTarget() {
        dropListener = new MathDocumentDropListener();
        // The drop target is created active. A null flavor map makes it use the system default, so
        // getFlavorMap is not used here.
        DropTarget target = new DropTarget(docView, DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true, null);
        
        return target;
    }
    
    /**
     * Returns the shared static map; nothing in this class installs it on the drop target.
     */
    public FlavorMap getFlavorMap() {
        return DEFAULT_FLAVOR_MAP;
    }
    
    /**
     * Before anything is removed, determine where the drop location falls relative
     * to the source selection.
     * 
     * @return -1 if the drop location is before the selection, 1 if it is after it,
     * 0 if it is within it
     */
    protected int determineOrdering(WmiPositionMarker marker, WmiSelection selection) {
        // Left at 0 when the selection or its highlighter is missing, and dropMove's caret path
        // does nothing on 0.
        int ordering = 0;
        
        WmiHighlightPainter painter = (selection != null ? selection.getSelectionHighlighter() : null);
        if (painter != null) {
            Rectangle selectionBounds = painter.getBounds();
            Rectangle markerBounds = marker.getBounds();
            // The marker's horizontal centre is the probe point unless the marker is a math caret.
            int xpos = markerBounds.x + (markerBounds.width / 2);
            
            if (marker instanceof WmiMathCaret) {
                WmiMathCaret mathCaret = (WmiMathCaret)marker;
                // A math caret uses its getUprightBottom value as the x to compare.
                xpos = mathCaret.getUprightBottom();
            }
            // The boundaries are read on the marker's vertical centre line.
            int ypos = markerBounds.y + (markerBounds.height / 2);
            int left = painter.getLeftBoundary(ypos);
            int right = painter.getRightBoundary(ypos);
            
            // Example: marker at x=100, width 2 gives xpos 101, and with left 120 the result is
            // -1. With left 20 and right 80 it is 1 (80 < 101). With both boundaries in range
            // around 101 it is 0. If either boundary is negative, the vertical test below decides
            // instead.
            if (left > xpos) {
                ordering = -1;
            } else if (right < xpos && right >= 0) {
                ordering = 1;
            } else if (left >= 0 && right >= 0) {
                ordering = 0;
            } else {
                // Try to cover the case where the marker is outside
                // the selection in one dimension.
                ordering = ypos < selectionBounds.y ? -1 : 1;
            }
        }
        
        return ordering;
    }
    
    /**
     * Hook for subclasses; drop has already accepted the event with copy-or-move before calling
     * it.
     */
    protected void handleFileListDrop(DropTargetDropEvent dtde) {}
    
    /**
     * The flag is static, so this reports a drag started by any instance, not only this view.
     */
    public boolean isActiveDragAndDrop() {
        return isDragAndDropOperation;
    }
    
    public static Cursor getMoveCursor() { return DragSource.DefaultMoveDrop; }
    public static Cursor getCopyCursor() { return DragSource.DefaultCopyDrop; }
    /**
     * On Mac the custom cursor is built on first use and cached. A fallback to the default cursor
     * is cached too, so creation runs only once.
     */
    public static Cursor getNoDropCursor() { 
        Cursor c = DragSource.DefaultMoveNoDrop; 
        if (RuntimePlatform.isMac()) {
            if (MAC_NO_DROP == null) {
                MAC_NO_DROP = createMacNoDropCursor();
            }
            c = MAC_NO_DROP;
        } 
        return c;
    }
    
    /**
     * Ignores its arguments and always returns the same two pairs, string and file-list flavors,
     * mapped between MIME type and flavor.
     */
    protected static class MathDocumentFlavorMap implements FlavorMap {
        
        public MathDocumentFlavorMap() {}
        
        public Map getFlavorsForNatives(String[] names) {
            Map m = new HashMap(2);
            DataFlavor flavor = DataFlavor.stringFlavor;
            // Keyed by the MIME type string, with the flavor as value.
            m.put(flavor.getMimeType(), flavor);
            flavor = DataFlavor.javaFileListFlavor;
            m.put(flavor.getMimeType(), flavor);
            return m;
        }
        
        public Map getNativesForFlavors(DataFlavor[] names) {
            Map m = new HashMap(2);
            DataFlavor flavor = DataFlavor.stringFlavor;
            // The reverse direction: keyed by the flavor, with its MIME type as value.
            m.put(DataFlavor.stringFlavor, flavor.getMimeType());
            flavor = DataFlavor.javaFileListFlavor;
            m.put(DataFlavor.javaFileListFlavor, flavor.getMimeType());
            return m;
        }
    }

    /**
     * Passes itself to startDrag as the source listener, so its dragDropEnd finishes each drag it
     * began.
     */
    protected class MathDocumentDragListener implements DragGestureListener, DragSourceListener {
        
        public MathDocumentDragListener() {}
        
        /**
         * Unarmed views ignore the gesture. The shared drop state is reset, and the transferable
         * is built under a read lock. A read-only selection switches to the copy cursor and sets
         * forceCopy so drop listeners downgrade the action. If the read lock is refused, the error
         * is logged, t stays null and no drag starts.
         */
        public void dragGestureRecognized(DragGestureEvent event) {
            if (isEnabled()) {
                Transferable t = null;
                dropLocation = null;
                forceCopy = false;
                WmiModel model = docView.getModel();
                Cursor cursor = getMoveCursor();
                try {
                    WmiModelLock.readLock(model, true);
                    
                    // Recorded before the drop side runs, so drop listeners can tell a
                    // same-document drag (dragDoc == their view) from one started elsewhere.
                    dragDoc = docView;
                    t = createTransferable(false);
                    WmiSelection selection = docView.getSelection();
                    if (selection != null && selection.isReadOnly()) {
                        cursor = getCopyCursor();
                        forceCopy = true;
                    } 
                } catch (WmiNoReadAccessException nrae) {
                    WmiErrorLog.log(nrae);
                } finally {
                    WmiModelLock.readUnlock(model);
                }
                
                if (t != null) {
                    // Set only when a drag really starts; dragDropEnd clears it.
                    isDragAndDropOperation = true;
                    if (DragSource.isDragImageSupported()) {
                        Image img = createDragImage();
                        // On Windows a null cursor leaves cursor choice to the drag source
                        // context; elsewhere the move or copy cursor chosen above is used.
                        event.startDrag(RuntimePlatform.isWindows() ? null : cursor,
                            img, DRAG_IMAGE_OFFSET, t, this);
                    } else {
                        event.startDrag(RuntimePlatform.isWindows() ? null : cursor,
                                t, this);
                    }
                }
            }
        }

        /**
         * Returns null without a selection highlighter. The image size is the smaller of the
         * selection and the visible region per axis: a 800x300 selection in a 600x400 region gives
         * 600x300.
         */
        public Image createDragImage() {
            Image image = null;
            if (docView != null) {
                WmiSelection selection = docView.getSelection();
                WmiHighlightPainter painter = (selection != null ? selection
                        .getSelectionHighlighter() : null);
                Rectangle selectionBounds = painter != null ? painter.getBounds()
                        : null;
                Rectangle windowBounds = docView.getVisibleRegion();
                if (selectionBounds != null) {
                    int w = selectionBounds.width < windowBounds.width ? selectionBounds.width
                            : windowBounds.width;
                    int h = selectionBounds.height < windowBounds.height ? selectionBounds.height
                            : windowBounds.height;

                    image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = (Graphics2D) image.getGraphics();
                    // At 0.7 alpha the drag image is partly see-through.
                    g
                            .setComposite(AlphaComposite.getInstance(
                                    AlphaComposite.SRC_OVER, 0.7f));
                    // The translation places the selection's top-left at the image origin, so
                    // painting the whole view crops to the selection.
                    g.translate(-selectionBounds.x, -selectionBounds.y);
                    // Selection and position marker are hidden while painting so the highlight and
                    // caret are not drawn into the image, then restored.
                    docView.setSelection(null);
                    WmiPositionMarker saveMarker = docView.getPositionMarker();
                    WmiModel model = docView.getModel();
                    try
                    {
                        WmiModelLock.readLock(model, true);
                    
                        docView.setPositionMarker(null);
                        docView.paint(g);
                        docView.setSelection(selection);
                        docView.setPositionMarker(saveMarker);
                    }
                    finally {
                        WmiModelLock.readUnlock(model);
                    }
                    g.dispose();
                }
            }
            return image;
        }
        
        /**
         * No work is done on these source-side events; the drop listener on the target view sets
         * the cursor.
         */
        public void dragEnter(DragSourceDragEvent event) {
        }

        public void dragOver(DragSourceDragEvent event) {
        }

        public void dropActionChanged(DragSourceDragEvent event) {
        }

        public void dragExit(DragSourceEvent event) {   
        }

        /**
         * A successful move (any action other than copy or none) deletes the source selection
         * unless a same-document move already did. A copy, a failed drop or no action clears the
         * selection under a read lock. The active-drag flag is reset in every case.
         */
        public void dragDropEnd(DragSourceDropEvent event) {
            if (event.getDropSuccess()
                    && (event.getDropAction() != DnDConstants.ACTION_COPY)
                    && (event.getDropAction() != DnDConstants.ACTION_NONE)) {
                // drop sets dropLocation only on the same-document move path, where dropMove has
                // already removed the selection.
                if (dropLocation == null) {
                    WmiSelection selection = docView.getSelection();
                    if (selection != null) {
                        selection.deleteSelection();
                    }
                }
            } else {
                WmiModel model = docView.getModel();
                try {
                    WmiModelLock.readLock(model, true);
                    
                    docView.setSelection(null);
                } catch (Exception e) {
                    WmiErrorLog.log(e);
                }
                finally {
                    WmiModelLock.readUnlock(model);
                }
            }
            isDragAndDropOperation = false;
        }
    }

    /**
     * Each drag event moves the document's real position marker to follow the pointer, so the
     * caret shows the drop point; marker caches the result.
     */
    public class MathDocumentDropListener implements DropTargetListener {
        /**
         * The view's position marker after the most recent updateMarkerPosition, or null before
         * any.
         */
        protected WmiPositionMarker marker = null;

        public MathDocumentDropListener() { }
        
        /**
         * Accepts file lists, otherwise checks the drop location under the event.
         * 
         * @param event
         * @return true if the drag can be accepted, false otherwise    
         */
        protected boolean acceptOrRejectDrag(DropTargetDragEvent event) {
            // File lists pass anywhere once the focus check succeeds; other data needs a mutable
            // model position under the pointer.
            boolean accept = false;
            if (canGrabFocus()) {
                if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    accept = true;
                } else {
                    Point pt = event.getLocation();
                    accept = acceptOrRejectDrag(pt);
                }
            }
            return accept;
        }
        
        protected boolean canGrabFocus() {
            
            // Climbs getParent until it reaches a Window, so the view is expected to be inside
            // one; the checks apply to that window, not the view.
            Component c = docView;
            while (!(c instanceof Window)) {
                c = c.getParent();
            }

            if (c.isDisplayable() && c.isFocusable() && c.isEnabled()) {
                return true;
            }

            return false;
        }
        
        /**
         * Responsible for both lock acquisition, queries about the model, and 
         * updating the target location
         * 
         * @param pt
         * @return true if drag target can be updated, false otherwise    
         */
        private boolean acceptOrRejectDrag(Point pt) {
            // Takes a read lock only when the write lock is not already owned; locked records
            // whether one was taken, so only that lock is released. A read-only document is
            // rejected before the marker is moved.
            boolean accept = false;
            boolean locked = false;
            
            if (canGrabFocus()) {
                WmiMathDocumentModel docModel = 
                    (WmiMathDocumentModel)docView.getModel();
                try {
                    if (!WmiModelLock.ownsWriteLock(docModel)) {
                        locked = WmiModelLock.readLock(docModel, true);
                    }
            
                    /*
                     * 1. Identify the position of the potential target view.
                     * 2. Verify that the model of the target view is mutable.
                     */
                    if (!docModel.isReadOnly()) {
    
                        // The marker moves even if the target later proves immutable, so the caret
                        // still follows the pointer.
                        updateMarkerPosition(pt);
    
                        if (marker != null) {
                            WmiView view = marker.getView();
                            docView.getSelection();
                            WmiModel model = view != null ? view.getModel() : null; 
                            // When the view is null the model passed is null, and the document
                            // model decides mutability.
                            if (docModel.isMutableModel(model)) {
                                accept = true;
                            }
                        }
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }
                finally {
                    if (locked) {
                        WmiModelLock.readUnlock(docModel);
                    }
                }
            }
            return accept;
        }
        
        // java.awt.dnd.DropTargetListener interface
        
        public void dragEnter(DropTargetDragEvent event) {
            event.getDropTargetContext();       
            // Read-only drags are offered as copy only; downgrading of drags from other views
            // happens in dragOver.
            int type = forceCopy ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_COPY_OR_MOVE;
            if (acceptOrRejectDrag(event)) {
                event.acceptDrag(type);
                docView.setCursor(getMoveCursor());
            }                
            else {
                event.rejectDrag();
                docView.setCursor(getNoDropCursor());
            }
        }

        /**
         * Undoes the cursor set by dragEnter and dragOver.
         */
        public void dragExit(DropTargetEvent event) {
            event.getDropTargetContext();               
            docView.setCursor(Cursor.getDefaultCursor());
        }
        /**
         * Tracks the drag over the document view, updating the cursor and
         * the accepted action.
         * 
         * A drag from another document, or of a read only selection, is a copy.
         */
        public void dragOver(DropTargetDragEvent event)
        {
            if (acceptOrRejectDrag(event)) {
                int type = event.getDropAction();
                // A drag from another view, or one from outside the application, where dragDoc is
                // null, is always a copy.
                if (dragDoc != docView || forceCopy) {
                    type = DnDConstants.ACTION_COPY;
                } 
                
                // A subclass that handles the event itself also takes over the cursor and
                // acceptDrag.
                if (processDragOver(event)) {
                    return;
                }
    
                event.getDropTargetContext();               
                Cursor cursor = null;
                // Example: a drag between two documents becomes ACTION_COPY and shows the copy
                // cursor; a plain move in the same view keeps the move cursor.
                switch (type) {
                case DnDConstants.ACTION_COPY:
                    cursor = getCopyCursor();
                    break;
                case DnDConstants.ACTION_MOVE:
                case DnDConstants.ACTION_COPY_OR_MOVE:
                    cursor = getMoveCursor();
                    break;
                default:
                    cursor = Cursor.getDefaultCursor();
                }
                docView.setCursor(cursor);
                event.acceptDrag(type);
            } else {
                event.getDropTargetContext();               
                Cursor cursor = getNoDropCursor();
                docView.setCursor(cursor);
                 event.rejectDrag();
            }
        }

        /**
         * When the drop occurs, decide the action from the drop data and the drag source.
         * 
         * 1. A file list is handed to handleFileListDrop.
         * 2. A move within the same document is done as one undoable edit.
         * 3. Otherwise the transferable is pasted at the drop location.
         */
        public void drop(DropTargetDropEvent event) {
            // Cleared first so dragDropEnd sees null unless the same-document move path below sets
            // it.
            dropLocation = null;
            Transferable t = event.getTransferable();
            // File lists skip the location check and go straight to the hook.
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                 handleFileListDrop(event);
            } else {
                // The target is checked again at the exact drop point, which also moves the marker
                // there.
                if (acceptOrRejectDrag(event.getLocation())) {
                    int type = event.getDropAction();
                    if (forceCopy) {
                        type = DnDConstants.ACTION_COPY;
                    }
                    event.acceptDrop(type);
                    
                    // A move happens only when the action is not copy and the drag began in this
                    // very view.
                    if (type != DnDConstants.ACTION_COPY && dragDoc == docView)
                    {
                        // move within the same document
                        updateMarkerPosition(event.getLocation());
                        // Storing the marker tells the source's dragDropEnd that the selection was
                        // already handled.
                        dropLocation = marker;
                        boolean success = dropMove(t, dropLocation);
                        event.dropComplete(success);
                    } else {
                        boolean success = false;
                        // copy, or drop coming from somewhere else
                        if (t != null && marker != null) {
                            WmiModel model = docView.getModel();
                            try {
                                // The write lock covers clearing the selection, placing the marker
                                // and pasting, so the model cannot change between them.
                                WmiModelLock.writeLock(model, true);
                                
                                docView.setSelection(null);
                                updateMarkerPosition(event.getLocation());
                                success = paste(t);   
                            } catch (Exception e) {
                                WmiErrorLog.log(e);
                            }
                            finally {
                                WmiModelLock.writeUnlock(model);
                            }
                            event.dropComplete(success);
                        }                   
                    }
                    docView.setCursor(Cursor.getDefaultCursor());
                }
            }            
            // Shared drag state is reset after every drop, accepted or not.
            dragDoc = null;
            forceCopy = false;
        }

        /**
         * The ordering is computed before the selection is cleared or deleted, while the
         * highlighter still reflects the original layout. All changes happen under the write lock
         * inside one undoable edit, so a move undoes in a single step.
         */
        private boolean dropMove(Transferable t, WmiPositionMarker dropLocation) {
            boolean success = false;
            WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
            WmiSelection selection = docView.getSelection();
            int ordering = determineOrdering(dropLocation, selection);
            boolean undoStarted = false;
                
            try {
                WmiModelLock.writeLock(docModel, true);                    
                // The undo label is a localized string from the resource package.
                String undoName = bundle.getStringForKey("edit.dragndrop.undo"); //$NON-NLS-1$
                docModel.startUndoableEdit(undoName);               
                undoStarted = true;
                // The document's position marker was set by updateMarkerPosition during drop.
                boolean isPasteAtCaret = docView.getPositionMarker() instanceof WmiCaret;
                // At a caret, a drop before the selection (-1) deletes then pastes, and a drop
                // inside (0) leaves success false. A drop after (1), or any non-caret marker,
                // takes the else branch.
                if (isPasteAtCaret && (ordering <= 0)) {
                    /*
                       A drop before the selection is done like this:
                       1) Get the view and offset at which the drop is to occur
                       2) Delete the selection
                       3) Clear the selection and set the marker on the view.
                       4) Do the paste operation
                       
                       A drop within the selection does nothing.
                    */
                    if (ordering < 0) {
                        // The drop view and offset are read before the deletion.
                        WmiPositionedView dropView = dropLocation.getView();
                        int dropOffset = dropLocation.getOffset();
                        // 2.
                        if (selection != null) {
                            selection.deleteSelection();
                        }
                        // 3.
                        docView.setSelection(null);
                        dropView.setPositionMarker(dropOffset);
                        
                        // 4.
                        success = paste(t);
                    }
                } else {
                    /* Otherwise do the paste before getting rid of the selection.
                     */
                    docView.setSelection(null);
                    docView.setPositionMarker(dropLocation);
    
                    success = paste(t);
                    // The source is removed only after a successful paste, so a failed paste keeps
                    // it.
                    if (selection != null && success) {
                        selection.deleteSelection();
                    }
                }
                // Runs after both branches, including the drop-inside case where nothing changed.
                docModel.update(null);
            } catch (Exception e) {
                WmiErrorLog.log(e);
                success = false;
            }
            finally {
                // The edit is closed only if it was opened, and the write lock is released in
                // every case.
                if (undoStarted) {
                    docModel.endUndoableEdit();
                }
                WmiModelLock.writeUnlock(docModel);
            }    
            return success;
        }

        public void dropActionChanged(DropTargetDragEvent event) { }

        /**
         * Finds the nearest view to the point and does nothing if none is found. Otherwise it
         * repaints the old marker area, sets the marker at the found offset, refreshes the marker
         * field and repaints the new area. The found view is cast to WmiPositionedView, so it must
         * be one.
         */
        protected void updateMarkerPosition(Point p) {
            WmiViewPosition pos = WmiViewUtil.findNearestView(docView, p);        
            if (pos != null) {
                WmiView view = pos.getView();
                int offset = pos.getOffset();
                WmiModel model = view.getModel();
                try {
                    marker = docView.getPositionMarker();
                    if (marker != null) {
                        docView.repaint(marker.getBounds());
                    }
                    WmiModelLock.readLock(model, true);
                    ((WmiPositionedView)view).setPositionMarker(offset);
                    marker = docView.getPositionMarker();
                    if (marker != null) {
                        Rectangle bounds = marker.getBounds();
                        docView.repaint(bounds);
                    }
                } finally {
                    WmiModelLock.readUnlock(model);
                }
            }
        }
    }
}
