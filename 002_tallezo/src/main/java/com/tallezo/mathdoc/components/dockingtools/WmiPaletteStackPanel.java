/*
 * Keeps a vertical stack of dockable palettes in a scroll pane, with a spacer filler before each
 * palette and one at the bottom, so the content panel holds fillers at even indices and palettes
 * at odd ones. Docking inserts a filler and palette pair at an even index, and undocking removes a
 * palette together with the filler above it. A drop target follows palette drags from its own
 * window and picks the filler gap nearest the cursor. A background animation thread grows that
 * gap, steps each filler's height toward its goal and queues relayouts on the event thread. Shared
 * state is guarded by the AWT tree lock and then this panel's monitor, and only release() stops
 * the thread.
 */
package com.tallezo.mathdoc.components.dockingtools;

import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteButtonDnDManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * <code>WmiPaletteStackPanel</code> allows you to dock a vertical stack of <code>WmiPalette</code>s.
 */
public class WmiPaletteStackPanel extends JPanel implements WmiDockingHost
{
    /**
     * Location code reported by getWhereDocked for a palette in the stack; it is the only location
     * that isValidDockLocation, isDockOpen and getPreferredDockLocation deal in.
     */
    public static final int DOCK_INLINE = 999;
    /**
     * Resting height in pixels of each filler; StrutResizer steps every filler that is not the
     * drop target back to this height.
     */
    public static final int DOCK_INTER_VERTICAL_SPACE=4;
    /**
     * Height that StrutResizer grows the targeted filler to while a palette is being dragged,
     * opening a visible gap for the drop.
     */
    public static final int DROP_TARGET_STRUT_SIZE=24;

    /**
     * Bands at the top (100 px) and bottom (150 px) of the visible area in which a drag cursor
     * triggers autoscroll.
     */
    public static final Insets AUTOSCROLL_INSETS = new Insets(100, 0, 150, 0);
    /**
     * Zero bands, used while a palette button drag is active, so autoscroll fires only when the
     * cursor reaches the visible edge itself.
     */
    public static final Insets NO_AUTOSCROLL_INSETS = new Insets(0, 0, 0, 0);
    /**
     * Pixels scrolled per autoscroll step, clamped so the view never moves past either end.
     */
    public static final int AUTOSCROLL_DELTA_Y = 60;

    /**
     * Children in BoxLayout order are filler, palette, filler, ..., filler; the methods here index
     * it assuming palettes at odd indices and fillers at even ones, so the count stays odd.
     */
    protected PaletteStackContentPanel content = null;
    protected JViewport viewport = null;
    /**
     * Stored from the constructor; null when the no-argument constructor is used.
     */
    protected WmiDockingHost host = null;
    /**
     * While true, invalidate leaves the content panel's layout alone.
     */
    private boolean isChildResizing = false;
    
    /**
     * Even index of the filler a drop would land in, or -1 when no drag is over the stack; written
     * and read under the tree lock and this panel's monitor.
     */
    private int targetIndex = -1;
    // set whenever the animation thread is notified, so a notify is not lost before it waits
    private boolean strutChanged = false;
    // so that we can be smart about which application we are dragging 
    // across so that we don't drag and drop into ourselves...we will only
    // accept drop from the application that created us.
    private Window myWindow = null;
    
    /**
     * Runnable of the animation thread started in configurePanel; null after release.
     */
    private StrutResizer resizer = null;
    
    /**
     * Create a new WmiPaletteStackPanel
     */
    public WmiPaletteStackPanel()
    {
    	this(null);
    }
    
    /**
     * Create a new WmiPaletteStackPanel, with a WmiDockingHost that you can reference
     */
    public WmiPaletteStackPanel(WmiDockingHost host)
    {
        super();
        this.host = host;
        configurePanel();            
    }
    
    public void configurePanel()
    {
        setLayout(new BorderLayout());
        
        content = new PaletteStackContentPanel();
        // The content panel must exist before the first PanelFiller is built, because the filler's
        // constructor reads content's width.
        content.add(new PanelFiller());
        
        DropTargetListener dropListener = new PaletteStackDropTarget();
        // Only move drops are accepted, and the flavor map lets the drop target recognise the
        // palette flavor that drop checks for.
        content.setDropTarget(new DropTarget(content,
                                             DnDConstants.ACTION_MOVE,
                                             dropListener,
                                             true,
                                             WmiPaletteDnDManager.PALETTE_DRAG_FLAVOR_MAP));        
        
        // A Y-axis BoxLayout with fillers whose minimum, preferred and maximum sizes all equal
        // their current size gives each filler exactly the height last set on it.
        LayoutManager layout = new BoxLayout(content, BoxLayout.Y_AXIS);
        content.setLayout(layout);
        
        // The vertical bar is always shown and the horizontal never, matching
        // getScrollableTracksViewportWidth returning true.
        JScrollPane jsp =
            new JScrollPane(content,
                            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.viewport= jsp.getViewport();
        add(jsp, BorderLayout.CENTER);
        
        // The thread starts at once and waits until targetStrut, dragExited or release notifies
        // it; it keeps looping until release is called.
        resizer = new StrutResizer();
        Thread t = new Thread(resizer);
        t.setName("palette panel movement animation thread");
        t.start();
    }
    
    /**
     * Stops the animation thread by setting its flag and waking it; a second call does nothing
     * because resizer is then null.
     */
    public void release() {
    	if (resizer != null) {
    		resizer.interrupt();
    		resizer = null;
    	}
    }
    
    /**
     * While setChildResizing(true) is in effect, the content panel is not invalidated and only
     * this panel is marked invalid.
     */
    public void invalidate() {
    	if (!isChildResizing) content.invalidate();
    	
    	super.invalidate();
    }
    
    public void setChildResizing(boolean isChildResizing) {
    	this.isChildResizing = isChildResizing;
    }
    
    /**
     * Get an iterator over all of the palettes contained in the stack- they will be returned in
     * the order that they are found in the stack, top to bottom.
     * @return A <code>java.util.Iterator</code> for all docked palettes
     */
    public Iterator getPaletteIterator()
    {
    	return new PaletteIterator();
    }
    
    /**
     * Adds a popup listener to this palette, so that the right-click menu
     * can be displayed.
     *
     * @param l the popup listener.
     */
    public void addPopupListener(MouseListener l)
    {
        content.addMouseListener(l);
    }

    public void dock(WmiDockable dockable)
    {
        dockComponentAtIndex(dockable, -1);
    }

    /**
     * The location argument is not used; the palette goes to the bottom of the stack, as with
     * dock(dockable).
     */
    public void dock(WmiDockable dockable, int location)
    {
        dockComponentAtIndex(dockable, -1);
    }

    /**
     * Non-Component dockables are ignored. The index is normalised to an even filler position, and
     * a new filler and the palette are inserted there, pushing the existing filler below the
     * palette. Example with [F0, P1, F2]: index -1 becomes 2, giving [F0, P1, Fnew, palette, F2];
     * index 1 becomes 0 and puts the palette at the top.
     */
    public void dockComponentAtIndex(WmiDockable dockable, int componentIndex)
    {
        if (dockable instanceof Component)
        {
            synchronized (getTreeLock())
            {
            	JPanel filler = new PanelFiller();
            	
            	// an index outside the contents means adding before the last filler
            	if (componentIndex < 0 || componentIndex >= this.content.getComponentCount())
            	{
            		componentIndex = this.content.getComponentCount() - 1;
            	}
            	
            	// make sure we aren't asked to add between a palette and a strut, because that
            	// implies we are being asked to add between fillers
            	if (componentIndex % 2 == 1)
            	{
            		componentIndex--;
            	}
            	
            	this.content.add(filler, componentIndex);
            	this.content.add((Component)dockable, componentIndex + 1);
                // Swing relayout happens on the event dispatch thread, directly when already on it
                // and otherwise queued with invokeLater.
                if (SwingUtilities.isEventDispatchThread())
                {
                    invalidate();
                    validate();
                    repaint();
                }
                else
                {
                    SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run()
                            {
                                invalidate();
                                validate();
                                repaint();
                            }
                        });
                }
            }
        }
    }
    
    public WmiDockable getDocked()
    {
        return getDocked(0);
    }

    /**
     * Location 0 maps to index 1 (the first palette), 2 to 3, and so on, while odd locations are
     * used as given. Returns null past the end, and the component found is cast to WmiDockable.
     */
    public WmiDockable getDocked(int location)
    {
    	// palettes sit at odd indices; shift even ones to avoid grabbing fillers
    	if (location % 2 == 0)
    	{
    		location += 1;
    	}
        return (this.content.getComponentCount() > location)?(WmiDockable)this.content.getComponent(location):null;
    }

    public int getWhereDocked(WmiDockable target)
    {
        return (getComponentIndexWhereDocked(target) != -1 )?DOCK_INLINE:DOCK_UNDOCKED;
    }

    /**
     * Compares by identity and returns the raw content index (odd for a palette), or -1 when the
     * dockable is not in the stack.
     */
    public int getComponentIndexWhereDocked(WmiDockable target)
    {
    	int loc = -1;
    	// because we have fillers, we need to iterate through to see where exactly
    	for (int i = 0; i < this.content.getComponentCount(); i++)
    	{
    		if(this.content.getComponent(i) == target)
    		{
    			loc = i;
    			break;
    		}
    	}
        return loc;
    }
    
    public WmiDockable undock(WmiDockable dockable)
    {
    	return undock(dockable, false);
    }
    
    /**
     * Removes the dockable and the filler directly above it, keeping the alternating layout. With
     * resizeStrut, the filler below first takes the palette's height, so the gap closes gradually
     * as StrutResizer shrinks it instead of jumping. A Component dockable is still passed to
     * remove and returned even when it is not found at an index above 0.
     */
    public WmiDockable undock(WmiDockable dockable, boolean resizeStrut)
    {
        WmiDockable removed = null;
        if (dockable instanceof Component)
        {
            synchronized (getTreeLock())
            {
            	for (int i = 0; i < this.content.getComponentCount(); i++)
            	{
            		if(this.content.getComponent(i) == dockable && i > 0)
            		{
	            		if (resizeStrut && i + 1 < this.content.getComponentCount()) {
	            			Component strutToResize = this.content.getComponent(i + 1);
	            			int h = ((Component) dockable).getHeight();
	            			// A width of 0 has no effect because PanelFiller.getSize always
	            			// reports the content width.
	            			strutToResize.setSize(0, h);            				
	            		}
	            		
            			// Removing the filler first shifts the palette to i - 1; the palette is
            			// then removed by reference below.
            			this.content.remove(i - 1);
            			break;
            		}
            	}
                this.content.remove((Component)dockable);
                // Repack our contents
                invalidate();
                validate();
                repaint();
                removed = dockable;
            }
        }
        return removed;
    }
    
    /**
     * Remove all docked palettes
     */
    public void undockAll()
    {
    	// A single filler restores the empty-stack state created in configurePanel.
    	this.content.removeAll();
    	this.content.add(new PanelFiller());
    	
    	// Repack our contents
        invalidate();
        validate();
        repaint();
    }

    public boolean isValidDockLocation(int doclocation)
    {
        if (doclocation == DOCK_INLINE) {
            return true;
        }
        return false;
    }

    public boolean isDocked(WmiDockable dockable)
    {
        if (getWhereDocked(dockable) == DOCK_INLINE) {
            return true;
        }
        return false;
    }

    public boolean isDockOpen(int doclocation)
    {
        if (doclocation == DOCK_INLINE) {
            return true;
        }
        return false;
    }
    public int getPreferredDockLocation()
    {
        return DOCK_INLINE;
    }

    /**
     * Moves the drop target to another filler, takes the highlight with it, and wakes the
     * animation thread so the old gap shrinks and the new one grows; -1 clears the target. The
     * tree lock is taken before this panel's monitor, the same order doLayout and StrutResizer
     * use.
     */
    public void targetStrut(int strut)
    {
        synchronized (getTreeLock())
        {
            synchronized (this)
            {
            	if (strut != targetIndex)
            	{            		
            		setTargetHighlight(false);
            		targetIndex = strut;
            		setTargetHighlight(targetIndex != -1);
            		strutChanged = true;
            		notifyAll();
            	}
            }
        }    	
    }
    
    /**
     * Does nothing for an index outside the content or for a component that is not a filler.
     */
    private void setTargetHighlight(boolean b) {
    	if (targetIndex >= 0 && targetIndex < this.content.getComponentCount())
    	{
    		Component c = this.content.getComponent(targetIndex);
    		if (c instanceof PanelFiller)
    		{
    			((PanelFiller) c).setHighlight(b);
    		}
    	}
    }
    
    /**
     * Called when the drag & drop operation moves outside of the palette stack, so that we reset
     * the layout
     */
    public void dragExited() 
    {
    	// reset the size of the strut
    	targetStrut(-1);    	

    	// forget which window we were interested in receiving from
    	myWindow = null;
    	
    	// Flags a change and notifies even when targetStrut found nothing new, so the animation
    	// thread makes a pass and settles every filler.
    	synchronized (getTreeLock())
    	{
    		synchronized (this)
    		{
    			strutChanged = true;
    			notifyAll();
    		}    		
    	}
    }

    
    /**
     * Sizes are read under the same two locks as layout and the animation thread, so they are not
     * read while StrutResizer is changing filler heights.
     */
    public Dimension getPreferredSize()
    {
        Dimension d=null;
        synchronized (getTreeLock())
        {
            synchronized (this)
            {
                d = super.getPreferredSize();
            }
        }
        return d;
    }

    /**
     * Minimum and maximum equal the preferred size, so a parent layout that honours them gives
     * this panel exactly its preferred size.
     */
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    public Dimension getSize()
    {
        Dimension d=null;
        synchronized (getTreeLock())
        {
            synchronized (this)
            {
                d = super.getSize();
            }
        }
        return d;
    }

    /**
     * Scrollable view inside the scroll pane that holds the fillers and palettes and scrolls
     * itself during drags.
     */
    public class PaletteStackContentPanel extends JPanel implements Scrollable, Autoscroll
    {
    
    	public PaletteStackContentPanel()
    	{
    		super();
    	}
    
        public Dimension getPreferredScrollableViewportSize() 
        {
            return viewport.getSize();
        }
        
        /**
         * Stretches to the viewport height only when the viewport is taller than the content's
         * preferred height, so a short stack fills the view and a tall one scrolls.
         */
        public boolean getScrollableTracksViewportHeight() 
        {
            Dimension d = getPreferredSize();
            Dimension v = viewport.getSize();
            if (v.height>d.height) {
                return true;
            }
            else {
                return false;
            }
        }
        
        public boolean getScrollableTracksViewportWidth() 
        {
            return true;
        }
        
        /**
         * Scrolling moves 10 px per unit and a whole visible height per block.
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect,
                                              int orientation,
                                              int direction)
        {
            return 10;
        }
        
        public int getScrollableBlockIncrement(Rectangle visibleRect,
                                               int orientation,
                                               int direction) 
        {
            return visibleRect.height;
        }
    
        /**
         * Synchronize on the heirarchy lock while calling
         * <code>JComponent</code>'s layout
         */
        public void doLayout() 
        {
            synchronized (getTreeLock())
            {
                synchronized (WmiPaletteStackPanel.this)
                {
                    super.doLayout();
                }
            }
        }
        
        public void autoscroll(Point cursorLocn) 
        {
            int delta = getAutoscrollDeltaY(cursorLocn);
            if (delta != 0) {
                Rectangle r=getVisibleRect();
                r.y += delta;
                scrollRectToVisible(r);
            }
        }
        
        /**
         * Negative when the cursor is in the top band, positive in the bottom band, otherwise 0,
         * and clamped to the content. Example: visible y=30, height 400, content height 1000,
         * bands 100/150; cursor y=100 is at or above 130, giving max(30 - 60, 0) - 30 = -30, while
         * cursor y=300 is at or below 280, giving min(90, 600) - 30 = 60.
         */
        public int getAutoscrollDeltaY(Point cursorLocn)
        {
            Rectangle r=getVisibleRect();
            int delta = 0;
            Insets insets = WmiPaletteStackPanel.this.getAutoscrollInsets();
            int deltaY = getAutoscrollAmount();
            if (cursorLocn.y<=r.y+insets.top)
                delta = Math.max(r.y - deltaY, 0) - r.y;
            else if (cursorLocn.y>=r.y+r.height-insets.bottom)
                delta = Math.min(r.y + deltaY, getHeight()-r.height) - r.y;
            return delta;
        }
    
        /**
         * Turns the bands in the visible area into insets measured from the whole content panel's
         * edges, as Autoscroll expects. Example: visible y=200, height 400, content height 1000,
         * bands 100/150 give top 300 and bottom 1000 - 200 - 400 + 150 = 550.
         */
        public Insets getAutoscrollInsets()
        {
            Rectangle r=getVisibleRect();
            Insets    i= WmiPaletteStackPanel.this.getAutoscrollInsets();
            return new Insets(i.top+r.y, 0, getHeight()-r.y-r.height+i.bottom, 0);
        }
    }
    
    protected Insets getAutoscrollInsets()
    {
        // no autoscroll margins while a palette button is being dragged
        return (WmiPaletteButtonDnDManager.getDragButton() == null ? AUTOSCROLL_INSETS : NO_AUTOSCROLL_INSETS);
    }
    
    /**
     * Step in pixels used by getAutoscrollDeltaY.
     */
    protected int getAutoscrollAmount()
    {
        return AUTOSCROLL_DELTA_Y;
    }
    
    /**
     * Drop listener on the content panel; it chooses the target filler as the cursor moves and
     * docks the dragged palette on drop.
     */
    public class PaletteStackDropTarget implements DropTargetListener
    {

        /**
         * Accepts only a palette whose origin window is the one recorded in dragEnter. In an
         * autoscroll band with a nonzero delta it rejects, because after the clamping in
         * getAutoscrollDeltaY a negative delta needs r.y above 0 and a positive one needs the view
         * short of the bottom, so neither clause holds.
         */
        public boolean acceptOrRejectDrag(Point p)
        {
            int delta=0;
            boolean accepted=false;
			Window paletteWindow = WmiPaletteDnDManager.getDraggedPaletteOriginWindow();
            accepted = myWindow == paletteWindow ? true : false;
            
            if (accepted)
            {
                delta=content.getAutoscrollDeltaY(p);
                if (delta!=0)
                {
                    Rectangle r=WmiPaletteStackPanel.this.content.getVisibleRect();
                    accepted = ((r.y==0 && delta<0) || ((r.y+r.height==WmiPaletteStackPanel.this.content.getHeight()) && delta>0));
                }
            }                                
            return accepted;
        }
        
        // remember the window we live in, so that only drags from it are accepted
    	public void dragEnter(DropTargetDragEvent ev) 
        {
            myWindow = (Window) SwingUtilities.getAncestorOfClass(Window.class, WmiPaletteStackPanel.this);
            if (acceptOrRejectDrag(ev.getLocation()))
            {
                ev.acceptDrag(DnDConstants.ACTION_MOVE);
                // Tells the palette manager that this stack is the current drop host.
                WmiPaletteDnDManager.dragEntered(WmiPaletteStackPanel.this);
            }
            else
            {
                ev.rejectDrag();
            }
        }
        public void dragExit(DropTargetEvent ev) 
        {
        	WmiPaletteStackPanel.this.dragExited();
        }
    
        /**
         * Maps the cursor to an even filler index. Palettes are scanned upward from the bottom,
         * and the target moves to the filler above each palette whose vertical midpoint is not
         * above the cursor. Example with [F0, P1, F2, P3, F4], midpoints 54 and 158: y=120 stops
         * at P1 and targets F2, y=300 stops at P3 and keeps F4, and y=20 passes both and targets
         * F0.
         */
        public void dragOver(DropTargetDragEvent ev) 
        {
            Point p=ev.getLocation();
    
            if (acceptOrRejectDrag(p))
            {
                p.x = WmiPaletteStackPanel.this.getWidth()/2;
                // our target index will be the filler that we enclose this strut with. Start at the end and assume that is where we will be if 
                // the cursor is quite far down
                int found = content.getComponentCount() - 1;
                // now we work from the bottom up, moving the target above each palette
                // whose midpoint lies below the cursor
                for (int i = content.getComponentCount() - 2; i > 0; i -= 2)
                {
                	Component c = content.getComponent(i);
                	int y = c.getY();
                	if (y + c.getHeight()/2 < p.y)
                	{                		
                		break;
                	}
                	found = i - 1;
                }
                
            	WmiPaletteStackPanel.this.targetStrut(found);
                ev.acceptDrag(DnDConstants.ACTION_MOVE);
            }
            else
            {
                ev.rejectDrag();
            }
        }
    
        /**
         * Docks the dragged palette at the targeted filler, or at the bottom when targetIndex is
         * -1. It then reports the result and clears the target, whether or not the drop succeeded.
         */
        public void drop(DropTargetDropEvent ev) 
        {
            boolean success=false;
            if (acceptOrRejectDrag(ev.getLocation()))
            {
                Transferable t=ev.getTransferable();        
                if (t.isDataFlavorSupported(WmiPaletteDnDManager.PALETTE_DRAG_FLAVOR))
                {
                    WmiPalette palette=WmiPaletteDnDManager.getDraggedPalette();
                    if (palette!=null)
                    {
                        ev.acceptDrop(DnDConstants.ACTION_MOVE);
                        success=true;

                        WmiPaletteDnDManager.acceptPaletteDrag(WmiPaletteStackPanel.this);
                        // reset the size of our target
                        if (WmiPaletteStackPanel.this.targetIndex != -1)
                        {
                        	// Sets the grown filler back to 4 px before the insert, so the filler
                        	// pushed below the new palette does not keep the 24 px gap.
                        	WmiPaletteStackPanel.this.content.getComponent(WmiPaletteStackPanel.this.targetIndex).setSize(0, 4);
                        }

                        // now dock the palette where we were last wanting to be
                        dockComponentAtIndex(palette, WmiPaletteStackPanel.this.targetIndex);
                        // relayout the palette and the viewport so they pick up the new sizes
                        palette.invalidate();
                        palette.doLayout();
                        viewport.invalidate();
                        viewport.doLayout();
                        viewport.repaint();
                    }
                }
            }
            ev.dropComplete(success);
            // Clearing the target also wakes the animation thread for a settling pass.
            WmiPaletteStackPanel.this.targetStrut(-1);
        }
    
        public void dropActionChanged(DropTargetDragEvent ev) 
        {
        }
    }

    /**
     * Starts at index 1 and steps by 2, so only palettes are returned; with five components it
     * yields indices 1 and 3, then stops at 5.
     */
    private class PaletteIterator implements Iterator
    {
    	private int i = 1;
    	
    	public boolean hasNext()
    	{
    		if (i < content.getComponentCount())
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	
    	public Object next()
    	{
    		int j = i;
    		// +2 to account for the fillers on either side
    		i += 2;
    		return content.getComponent(j);
    	}
    	
    	public void remove()
    	{
    		// we don't support this
    		throw new UnsupportedOperationException();
    	}
    }
    
    /**
     * Spacer between palettes whose height is the animated quantity and whose width always follows
     * the content panel.
     */
    private class PanelFiller extends JPanel
    {
    	private boolean highlight = false;
    	
    	public PanelFiller()
    	{
    		// Starts at the resting height, reading content's width, so content must already be
    		// assigned.
    		this.setSize(WmiPaletteStackPanel.this.content.getWidth(), DOCK_INTER_VERTICAL_SPACE);
    		this.setOpaque(false);
    	}
    	
    	public void setHighlight(boolean b)
    	{
    		highlight = b;
    		repaint();
    	}
    	
    	/**
    	 * The width is replaced by the content width on every call, so setSize(0, h) elsewhere
    	 * only changes the height.
    	 */
    	public Dimension getSize()
    	{
    		Dimension d = super.getSize();
    		d.width = WmiPaletteStackPanel.this.content.getWidth();
    		return d;
    	}
    	
    	/**
    	 * Preferred, minimum and maximum all return the current size, so BoxLayout uses exactly
    	 * the height that StrutResizer or undock last set.
    	 */
    	public Dimension getPreferredSize()
    	{
    		return getSize();
    	}
    	
        public Dimension getMinimumSize()
        {
            return getSize();
        }

        public Dimension getMaximumSize()
        {
            return getSize();
        }    	
        
    	/**
    	 * When highlighted it draws a gray rounded bar inset 5 px on each side; otherwise it
    	 * paints normally, leaving its area transparent because it is not opaque.
    	 */
    	public void paint(Graphics g)
    	{
    		if (highlight)
    		{
    			g.setColor(Color.GRAY);
    			g.fillRoundRect(5, 5, getWidth() - 10, getHeight() - 10, 15, 15);
    		}
    		else
    		{
    			super.paint(g);
    		}
    	}
    }
    
    /**
     * Animation loop run on its own thread. Each pass steps every filler height toward its goal,
     * and once nothing changes it waits on this panel's monitor until notified.
     */
    private class StrutResizer implements Runnable
    {
    	private static final int MOVEMENT_SIZE = 5;
    	private static final int MOVEMENT_DELAY = 2;
    	private boolean interrupted = false;
    	
    	/**
    	 * Sets the flag and notifies under the monitor the loop waits on, so a waiting thread
    	 * wakes and returns.
    	 */
    	public synchronized void interrupt() 
    	{
    		synchronized (WmiPaletteStackPanel.this) {
    			interrupted = true;
    			WmiPaletteStackPanel.this.notifyAll();
    		}    		
    	}
    	
    	public void run()
    	{
    		try
    		{
    			synchronized (WmiPaletteStackPanel.this) {    			
    				// The first wait is skipped when a change or release happened before the
    				// thread got here.
    				if (!interrupted && !strutChanged) WmiPaletteStackPanel.this.wait();
    			}
    		}
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    		}
    		
    		while (true) 
    		{
    			synchronized (WmiPaletteStackPanel.this) 
    			{
    				if (interrupted) 
    				{
    					return;
    				}
    			}
    			
    			try
    			{
    				boolean neededResize = false;
    				
		            synchronized (getTreeLock())
		            {
		                synchronized (WmiPaletteStackPanel.this)
		                {
				    		WmiPalette palette = WmiPaletteDnDManager.getDraggedPalette();
				    		// Cleared inside the lock before the pass, so any targetStrut after
				    		// this pass leaves it true and the wait below is skipped.
				    		strutChanged = false;
				    		
				    		for (int i = 0; i < content.getComponentCount(); i+=2)
				    		{
				    			JComponent c = (JComponent) content.getComponent(i);
				    			int h = c.getHeight();
				    			int targetSize = 0;
				    			
				    			// The target filler opens to 24 px only while a palette drag is in
				    			// progress; all others head to 4 px.
				    			if (i == targetIndex && palette != null)
				    			{
				    				targetSize = DROP_TARGET_STRUT_SIZE;
				    			}
				    			else
				    			{
				    				targetSize = DOCK_INTER_VERTICAL_SPACE;
				    			}
				    			
				    			// The step is a tenth of the distance but at least 5 px, and the
				    			// result is clamped at the goal. Example: 4 to 24 goes 9, 14, 19,
				    			// 24; a 200 px filler left by undock first shrinks by 196 / 10 =
				    			// 19 to 181.
				    			int delta = Math.max(MOVEMENT_SIZE, Math.abs(h - targetSize)/10);
				    			
				    			if (h > targetSize)
				    			{
				    				h -= delta;
				    				if (h < targetSize)
				    				{
				    					h = targetSize;
				    				}
				    			}
				    			else if (h < targetSize)
				    			{
				    				h += delta;
				    				if (h > targetSize)
				    				{
				    					h = targetSize;
				    				}
				    			}
				    			
				    			if (h != c.getHeight()) 
				    			{
				    				neededResize = true;
				    				c.setSize(0, h);
				    			}
				    		}
		                }
		            }
		            
		            // While anything moved, the content is relaid out and the next pass follows
		            // after 2 ms; when all fillers are at their goal, the viewport gets a final
		            // relayout and the thread waits.
		            if (neededResize) 
		            {
		            	synchroUpdate(content);
		            	Thread.sleep(MOVEMENT_DELAY);
		            }
		            else 
		            {
		            	synchroUpdate(viewport);
		            	synchronized (WmiPaletteStackPanel.this) 
		            	{
		            		if (!interrupted && !strutChanged) WmiPaletteStackPanel.this.wait();
		            	}		            	
		            }
    			}
    			catch (Exception e) 
    			{
    				// Any exception, including an interrupted wait or sleep, is printed and the
    				// loop goes on; only the flag ends it.
    				e.printStackTrace();
    			}    			
    		}
    	}
    	
    	/**
    	 * Queues invalidate and doLayout of the given component on the event dispatch thread under
    	 * the same two locks, then repaints the whole stack panel.
    	 */
    	private void synchroUpdate(final Component c)
    	{
    		SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run()
                        {
                            synchronized (getTreeLock())
                            {
                                synchronized (WmiPaletteStackPanel.this)
                                {
                                	c.invalidate();
                                	c.doLayout();
                                	repaint();
                                }
                            }
                        }
                    });    		
    	}
    }
}
