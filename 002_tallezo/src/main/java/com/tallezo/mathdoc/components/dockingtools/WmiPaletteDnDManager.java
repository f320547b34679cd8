package com.tallezo.mathdoc.components.dockingtools;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * <p>The manager class for drag and drop operations concerning WmiPalette objects.
 * To use any of the drag and drop functionality for palettes, one must install
 * drag listeners on each palette.  The source to drop listeners and drop targets
 * do not need to be installed since the WmiPaletteStackPanel class accepts 
 * all drops of the palette data type.</p>
 * <p>This class is guaranteed to only support one drag and drop of this type
 * at any one time.</p>
 */
public class WmiPaletteDnDManager {

    /**
     * The mime type for paletted transferable data.
     */
    private static final String PALETTE_DRAG_MIME_TYPE = "application/x-java-serialized-object;class=java.io.Serializable"; //$NON-NLS-1$
    /**
     * This is the transferable object for drag and drop palette events.  It is 
     * engineered only to support the single object at a time route. 
     */
    private static final Transferable PALETTE_DRAG_TRANSFERABLE = new PaletteTransferable();
    /**
     * The single data flavor that this class supports.
     */
    public static final DataFlavor PALETTE_DRAG_FLAVOR = new DataFlavor(PALETTE_DRAG_MIME_TYPE, "Maple Palette"); //$NON-NLS-1$
    /**
     * The single flavor for which this library supports flavor maps.
     */
    public static final FlavorMap PALETTE_DRAG_FLAVOR_MAP = new PaletteFlavorMap();
    /**
     * The palette currently being dragged.
     */
    private static WmiPalette dragPalette = null;
    /**
     * The stack panel that the current drag originated from.
     */
    private static WmiPaletteStackPanel dragOriginPanel = null;
    /**
     * The panel that the current drag is overlapping.
     */
    private static WmiPaletteStackPanel dropTargetPanel = null;
    /**
     * The split pane that the current drag originated from.
     */
    private static WmiBorderSplitPane dragOriginSplitPane = null;
    /**
     * Keeps track of whether or not the source east of the split pane had been collapsed
     * during the drag.
     */
    private static boolean splitPaneEastCollapsed = false;
    /**
     * Keeps track of whether or not the source west of the split pane had been collapsed
     * during the drag.
     */
    private static boolean splitPaneWestCollapsed = false;
    /**
     * The index from which the current drag started.  Used for replacing panels
     * when the drag is cancelled.
     */
    private static int dragOriginIndex = -1;
    /**
     * Flag that signifies that the current drag has been successful.  This is set back to false
     * any time a drag ends.
     */
    private static boolean paletteDragAccepted = false;
    /**
     * The parent document window from which the current palette drag originated.
     */
    private static Window dragPaletteOriginWindow = null;

    /**
     * Private constructor.
     */
    private WmiPaletteDnDManager() {}
    
    /**
     * Convenience method to install a palette drop listener onto a component.
     * @param c component to install the drag listener onto.  The most likely
     * candidates for this are palette items and palette item containers.
     * @param palette the WmiPalette that contains the component that is having
     * a drag listener installed.
     */
    public static void installDragListener(JComponent c, WmiPalette palette) {
        DragGestureListener dragListener = new PaletteDragListener(palette);
        DragSource dragSource = DragSource.getDefaultDragSource();
        // Only move gestures are recognized on this component.
        dragSource.createDefaultDragGestureRecognizer(c, DnDConstants.ACTION_MOVE, dragListener);
    }
    
    /**
     * @return the palette whose components are currently being dragged if applicable.
     * @see #paletteDragAccepted
     */    
    public static WmiPalette getDraggedPalette() {
        return dragPalette;
    }
    
    /**
     * @return the parent window from which the current palette originated.
     */
    public static Window getDraggedPaletteOriginWindow(){
        return dragPaletteOriginWindow;
    }
    
    /**
     * Call this method to start a palette drag.  Doing so will remember the last
     * palette that was dragged.  This is called automatically by drag gesture 
     * listeners added to WmiPalette objects using the installDragListener() 
     * method of this class.
     * @param palette the palette that was dragged.
     * @see #installDragListener(JComponent, WmiPalette)
     */
    public static Transferable startPaletteDrag(WmiPalette palette) {
        dragPalette = palette;
        // This is null when the palette is not inside a stack panel. In that case the palette is
        // neither undocked nor given an origin index, and cancelling re-docks nothing.
        dragOriginPanel = (WmiPaletteStackPanel)SwingUtilities.getAncestorOfClass(WmiPaletteStackPanel.class, palette);
        // The origin panel starts as the drop target, so the first move into another panel sends
        // dragExited to the origin.
        dropTargetPanel = dragOriginPanel;
        // In the case that the source panel's border split pane east or west section is collapsed,
        // expand it for the drag.
        if (dragOriginPanel != null){
            dragOriginSplitPane = (WmiBorderSplitPane)SwingUtilities.getAncestorOfClass(WmiBorderSplitPane.class, dragOriginPanel);
            if (dragOriginSplitPane != null){
                // Locations 2 and 3 are the east and west sections. endPaletteDrag reads these
                // same codes to restore the collapsed state once the drag ends.
                splitPaneEastCollapsed = dragOriginSplitPane.isCollapsed(WmiBorderSplitPane.EAST_LOCATION);
                splitPaneWestCollapsed = dragOriginSplitPane.isCollapsed(WmiBorderSplitPane.WEST_LOCATION);
                if (splitPaneEastCollapsed){
                    dragOriginSplitPane.setCollapsed(WmiBorderSplitPane.EAST_LOCATION, false);
                }
                if (splitPaneWestCollapsed){
                    dragOriginSplitPane.setCollapsed(WmiBorderSplitPane.WEST_LOCATION, false);
                }
            }
        }
        // The palette must be non-null here; it is dereferenced unconditionally.
        dragPaletteOriginWindow = palette.getParentWindow();
        
        if (dragOriginPanel != null){
            dragOriginIndex = dragOriginPanel.getComponentIndexWhereDocked(palette);
            
            // Invoking later to ensure that undocking happens on EDT but after drag has already started
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dragOriginPanel.undock(palette, true);
                }
            });
        }
        
        // Every drag returns the same shared instance. Its data depends on the static dragPalette.
        return PALETTE_DRAG_TRANSFERABLE;
    }
    
    /**
     * When a drag moves over a new panel, this method should be called.  Doing 
     * so will check whether or not the new panel that is being entered is
     * different than the previous.  If not, this method will exit quickly.  If
     * so, it will tell the current drop target panel that it has been exited and
     * set up the new drop target panel.
     * @param panel the WmiPaletteStackPanel that is being entered.
     */
    public static void dragEntered(WmiPaletteStackPanel panel){
        // This is an identity check. Re-entering the current target does nothing. A null panel
        // makes the old target exit and leaves no target.
        if (panel != dropTargetPanel){
            if (dropTargetPanel != null){
                dropTargetPanel.dragExited();
            }
            dropTargetPanel = panel;
        }
    }
    
    /**
     * Resets all of the state information that was being used for the previous
     * drag.
     * @param host WmiDockingHost - the host that the palette was dropped on and should
     * remain on top.  May be null if the drag has finished and should be ignored.
     */
    private static void endPaletteDrag(WmiDockingHost host){
        // The collapse flags are not reset here. They are read only while dragOriginSplitPane is
        // non-null, and startPaletteDrag rewrites both whenever it sets that field.
        if (dragOriginSplitPane != null){
            Component east = dragOriginSplitPane.getFromLocation(WmiBorderSplitPane.EAST_LOCATION);
            // A section is collapsed again only if it was collapsed when the drag began and is not
            // the host that took the drop. A null host exempts no section unless that location is
            // empty.
            if (splitPaneEastCollapsed && east != host){
                // collapse, but don't collapse the component that has just had a successful
                // drop on it.
                dragOriginSplitPane.setCollapsed(WmiBorderSplitPane.EAST_LOCATION, splitPaneEastCollapsed);
            }
            
            Component west = dragOriginSplitPane.getFromLocation(WmiBorderSplitPane.WEST_LOCATION);
            if (splitPaneWestCollapsed && west != host){
                // collapse, but don't collapse the component that has just had a successful
                // drop on it.
                dragOriginSplitPane.setCollapsed(WmiBorderSplitPane.WEST_LOCATION, splitPaneWestCollapsed);
            }
        }
        // dragPaletteOriginWindow is kept, so getDraggedPaletteOriginWindow still returns the last
        // origin window after the drag ends.
        dropTargetPanel = null;
        dragPalette = null;
        dragOriginPanel = null;
        dragOriginIndex = -1;
        paletteDragAccepted = false;
        dragOriginSplitPane = null;
    }
    
    /**
     * Called when the drop that was being dragged has been successfully received.
     * @param host WmiDockingHost - the host that the palette was dropped on and should
     * remain on top.
     */
    public static void acceptPaletteDrag(WmiDockingHost host){
        endPaletteDrag(host);
        paletteDragAccepted = true;
    }
    
    /**
     * Cancels all of the state information for the current palette drag.
     */
    public static void cancelPaletteDrag(){
        if (dragOriginPanel != null){
            // Re-docking must come before endPaletteDrag, which clears the palette and the index.
            dragOriginPanel.dockComponentAtIndex(dragPalette, dragOriginIndex);
        }
        // The panel under the drag receives dragExited before the target is forgotten.
        if (dropTargetPanel != null){
            dropTargetPanel.dragExited();
        }
        endPaletteDrag(null);
    }
    
    /**
     * The drag listener for the current palette that is being dragged.
     */
    private static class PaletteDragListener implements DragGestureListener, DragSourceListener {

        private WmiPalette palette = null;
        
        public PaletteDragListener(WmiPalette palette){
            this.palette = palette;
        }
        
        /* (non-Javadoc)
         * @see
         * java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd
         * .DragGestureEvent)
         */
        public void dragGestureRecognized(DragGestureEvent dge) {

            InputEvent event = dge.getTriggerEvent();

            // Only drags started with the first mouse button are handled
            if (!(event instanceof MouseEvent) || ((MouseEvent)event).getButton() != MouseEvent.BUTTON1){
                return;
            }
            
            // The shared state is set before startDrag, while the undock is deferred until
            // afterwards.
            Transferable t = WmiPaletteDnDManager.startPaletteDrag(palette);
               
            // Turn off the weird buttons hover highlighting when dragging
            Component c = dge.getComponent();
            if (c instanceof AbstractButton){
                ButtonModel model = ((AbstractButton)c).getModel();
                // Clearing armed and pressed stops the button from staying highlighted for the
                // length of the drag.
                model.setArmed(false);
                model.setPressed(false);
            }
            if (DragSource.isDragImageSupported()){
                Image img = palette.createImage();
                // Offset the image so the drag origin matches its position within the palette
                Point p = new Point(dge.getDragOrigin());
                p.x = -p.x;
                p.y = -p.y;
                for(; c != palette && c != null; c = c.getParent()){
                    p.x -= c.getX();
                    p.y -= c.getY();
                }
                // The loop reached null, so the gesture component is not inside this palette. The
                // offset then places the image's bottom-right corner at the cursor.
                if (c != palette){
                    p.x = -img.getWidth(null);
                    p.y = -img.getHeight(null);
                }
                dge.startDrag(DragSource.DefaultMoveDrop, img, p, t, this);
            }
            else{
                dge.startDrag(DragSource.DefaultMoveDrop, t, this);
            }       
            // This runs after startDrag returns, on both the image and the non-image path.
            palette.dragAndDropStarted();
        }

        /* (non-Javadoc)
         * @see
         * java.awt.dnd.DragSourceListener#dragDropEnd(java.awt.dnd.DragSourceDropEvent
         * )
         */
        public void dragDropEnd(DragSourceDropEvent dsde) {
            // This passes whatever value paletteDragAccepted holds when the drop ends.
            palette.dragAndDropEnded(paletteDragAccepted);
            paletteDragAccepted = false;
        }

        /* (non-Javadoc)
         * @see
         * java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent
         * )
         */
        public void dragEnter(DragSourceDragEvent dsde) {
        }

        /* (non-Javadoc)
         * @see
         * java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent
         * )
         */
        public void dragExit(DragSourceEvent dse) {
        }

        /* (non-Javadoc)
         * @see
         * java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent
         * )
         */
        public void dragOver(DragSourceDragEvent dsde) {
        }

        /* (non-Javadoc)
         * @see
         * java.awt.dnd.DragSourceListener#dropActionChanged(java.awt.dnd.DragSourceDragEvent
         * )
         */
        public void dropActionChanged(DragSourceDragEvent dsde) {
        }
    }

    /**
     * A private class defining the transferable object to be used for palette
     * drag operations.
     */
    private static class PaletteTransferable implements Transferable {

        /* (non-Javadoc)
         * @see
         * java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer
         * .DataFlavor)
         */
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
            // Flavors are compared by identity, so an equal but separate DataFlavor instance gets
            // null. The result is also null once the drag has ended. The payload is a fixed
            // string; receivers get the palette from getDraggedPalette.
            if (flavor == PALETTE_DRAG_FLAVOR && dragPalette != null){
                return "Maple Palette"; //$NON-NLS-1$
            }
            return null;
        }

        /* (non-Javadoc)
         * @see
         * java.awt.datatransfer.Transferable#getTransferDataFlavors()
         */
        public DataFlavor[] getTransferDataFlavors() {
            // A new array is returned on each call, so callers cannot alter a shared copy.
            return new DataFlavor[] { PALETTE_DRAG_FLAVOR };
        }

        /* (non-Javadoc)
         * @see
         * java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer
         * .DataFlavor)
         */
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Only the PALETTE_DRAG_FLAVOR instance itself is supported, not flavors that are
            // merely equal to it.
            return (flavor == PALETTE_DRAG_FLAVOR); 
        }
    }
    
    
    
    /**
     * A basic class that defines the relationship between known MIME type and
     * <code>DataFlavor</code>.  Just relates to one :)
     * 
     */
    private static class PaletteFlavorMap implements FlavorMap{

        /* (non-Javadoc)
         * @see
         * java.awt.datatransfer.FlavorMap#getFlavorsForNatives(java.lang.String[])
         */
        public Map getFlavorsForNatives(String[] natives) {
            // The argument is ignored. The single mime-type-to-flavor mapping is always returned.
            Map m = new HashMap(1);
            m.put(PALETTE_DRAG_MIME_TYPE, PALETTE_DRAG_FLAVOR);
            return m;
        }

        /* (non-Javadoc)
         * @see
         * java.awt.datatransfer.FlavorMap#getNativesForFlavors(java.awt.datatransfer.DataFlavor[])
         */
        public Map getNativesForFlavors(DataFlavor[] flavors) {
            // The argument is ignored. The single flavor-to-mime-type mapping is always returned.
            Map m = new HashMap(1);
            m.put(PALETTE_DRAG_FLAVOR, PALETTE_DRAG_MIME_TYPE);
            return m;
        }
    }
    

}
