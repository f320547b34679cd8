package com.tallezo.mathdoc.components.dockingtools;

import com.tallezo.mathdoc.components.WmiDisclosureTriangle;
import com.tallezo.util.RuntimePlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.PanelUI;

/**
 * A collapsible palette group consisting of a title bar (disclosure triangle and title label)
 * and a content component that is shown when the palette is expanded.
 */
public class WmiPalette extends JPanel implements WmiDockable
{
    private static final int LEFT_RIGHT_BORDER = 4;
    private static final int PALETTE_IMAGE_MAX_HEIGHT = 600;
    
    protected JLabel label = null;
    private WmiDisclosureTriangle triangle = null;
    private JComponent content;
    
    /**
     * Starts true. setExpanded changes the hierarchy only when the requested state differs from
     * this.
     */
    private boolean wasExpanded = true;
    /**
     * Non-null while an animation runs or createImage paints. getSize, getWidth, getHeight and
     * getPreferredSize then report it instead of the real bounds, and the click listeners ignore
     * new requests.
     */
    private Dimension animatedResizeDim = null;
    private Image contentGhostImage = null;
    private int contentX = 0;
    private int contentY = 0;
    
    /**
     * Caches the resource name that was passed into the constructor.
     */
    public String resourceName = null;
    
	/**
	 * Constructor for the palette group - sets the layout to be BorderLayout.
	 * 
	 * @param resourceName the resource name associated with this group. This may be used as a
	 *        unique identifier for this palette group.
	 * @param title the name of the palette group
	 */
	public WmiPalette(String resourceName, String title)
	{
        this.resourceName = resourceName;

        configurePanel();

		setTitle(title);
	}

    public void configurePanel()
    {
        // Set up our custom UI (this makes the background be rounded and grey, the way
        // we want it to look)
        setUI(PaletteGroupPanelUI.getInstance());
        LayoutManager layout = new BorderLayout();
        setLayout(layout);
        // setUI must run before this, because installUI sets the 10 or 11 pt font that the title
        // label copies through getFont(). The drag listener needs the label, so it is installed
        // afterwards.
        JPanel upperPanel = createUpperPanel();
        add(upperPanel, BorderLayout.NORTH);
        WmiPaletteDnDManager.installDragListener(label, this);
    }
    
    
    private JPanel createUpperPanel()
    {
        JPanel upperPanel = new JPanel(new GridBagLayout());
        upperPanel.setOpaque(false);
        
        // Create the triangle that indicates expand/collapse (only the triangle is painted and used.
        // The button itself acts like a JPanel).
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.weightx = 0.0;
        g.weighty = 0.0;
        g.ipadx = 2;
        g.fill = GridBagConstraints.NONE;
        g.anchor = GridBagConstraints.WEST;
        triangle = new WmiDisclosureTriangle(true, WmiDisclosureTriangle.BLACK);
        triangle.addActionListener(new DisclosureTriangleListener());
        upperPanel.add(triangle, g);
        
        // Create the label (the user-visible title name) which gets added to the title panel
        g.gridx++;
        // The label takes all extra width, so the triangle stays at its natural size and the rest
        // of the title bar accepts clicks.
        g.weightx = 1.0;
        g.fill = GridBagConstraints.BOTH;
        label = new JLabel();
        label.setFont(getFont());
        label.setForeground(Color.WHITE);
        label.addMouseListener(new PaletteMouseListener());
        upperPanel.add(label, g);
        

        return upperPanel;
    }
    
    
	/**
	 * Get the title name of this PaletteGroup.
	 * 
	 * @return returns the PaletteGroup name
	 */
	public String getTitle()
	{
        if (label != null) {
            return label.getText();
        }
        return "";
	}

    public String getResourceName()
    {
        return resourceName;
    }
	
	/**
	 * Set the user-visible title name of this PaletteGroup.
	 * 
	 * @param title the title of the palette group
	 */
	public void setTitle(String title)
	{
	    if (label != null) {
	        label.setText(title);
	    }
	}
    
    /**
     * Set the color of this PaletteGroup's title.
     * 
     * @param c the color to set the title color to
     */
    public void setTitleColor(Color c)
    {
        if (label != null) {
            label.setForeground(c);
        }
    }

	/**
	 * Get the color of this PaletteGroup's title.
	 */
	public Color getTitleColor()
	{
		if (label != null) {
			return label.getForeground();
		}
		return null;
	}
    
    /**
     * Set the expanded/collapsed state of this palette group.
     * 
     * @param expanded True for expanded, false for collapsed.
     * 
     * <strong>Note:</strong> This function can change the component's hierarchy - calling it should
     * always be done on the event thread.
     */
    public void setExpanded(boolean expanded)
    {
        setExpanded(expanded, false);
    }
    
    /**
     * Set the expanded/collapsed state of this palette group.
     * 
     * @param expanded True for expanded, false for collapsed.
     * @param animate If true, a ghost image is created to animate the expand/collapse. If false,
     *        the palette is resized directly.
     * 
     * <strong>Note:</strong> This function can change the component's hierarchy - calling it should
     * always be done on the event thread.
     */
    public void setExpanded(boolean expanded, boolean animate)
    {
        if (triangle != null) {
            triangle.setSelected(expanded);
        }
        // Without content, only the triangle changes. The wasExpanded check makes a request for
        // the current state a no-op, so content is never added or removed twice.
        if (content != null && expanded != wasExpanded) {
            wasExpanded = expanded;
            // currentDim is the animation start and d, a copy, its end. For example, a 200 px
            // palette with 180 px content collapses to 20 px.
            Dimension currentDim = getSize();
            Dimension contentDim = content.getSize();
            Dimension d = new Dimension(currentDim);
            if (expanded) {
                // Add the contents and extend the size
                setContent(content); // expand to full content size
                // The content height read above still holds here because a removed component keeps
                // its last bounds.
                d.height += contentDim.height;
            }
            else {
                if (animate) {
                    // Make an image of the content to use in an animation
                    contentGhostImage = new BufferedImage(contentDim.width, contentDim.height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = (Graphics2D)contentGhostImage.getGraphics();
                    g.setColor(Color.BLUE);
                    g.fillRect(0, 0, contentDim.width, contentDim.height);
                    content.paint(g);
                    g.dispose();
    
                    // Remember the content's current coordinates
                    contentX = content.getX();
                    contentY = content.getY();
                }
                
                // Remove the contents and shrink the size
                remove(content);
                d.height -= contentDim.height;
            }

            // When animating, the real size never changes here. The resizer only reports
            // intermediate heights, and layout picks up the final size once animatedResizeDim is
            // cleared.
            if (animate) {
                // Animate the resize
                animateResize(currentDim, d);
            }
            else {
                // Resize our component directly
                setSize(d);
                // The parent must re-validate for the new height to move the palettes around this
                // one.
                invalidate();
                Container c = getParent();
                if (c != null) {
                    c.validate();
                    c.repaint();
                }
            }
        }
    }
    
    public boolean isExpanded()
    {
        // Reports the triangle's state, which holds even when no content has been set.
        return triangle != null ? triangle.isSelected() : false;
    }
    
    public void setExpandEnabled(boolean enabled)
    {
        if (triangle != null) {
            triangle.setEnabled(enabled);
        }
    }

    public boolean isExpandEnabled()
    {
        if (triangle != null) {
            return triangle.isEnabled();
        }
        return false;
    }
    
    /**
     * Wraps the default add component method so we know which component is the main content
     * and which is the label. This way we can easily collapse the component by cropping the one
     * component out and expand it by adding the component back in.
     */
    protected void setContent(JComponent c)
    {
        this.content = c;
        // Opaque content paints its own background over the rounded panel.
        this.content.setOpaque(true);
        add(content, BorderLayout.CENTER);
        content.invalidate();
        content.doLayout();
    }
    
    protected JComponent getContent()
    {
        return content;
    }

    public void paint(Graphics g)
    {
        Shape oldClip = null;
        // The clip limits painting to the overridden size, intersected with any clip already set.
        if (animatedResizeDim != null) {
            // Animating a resize: we want to use a clip so that we handle both horizontal and vertical
            // clipping
            oldClip = g.getClip();
            Dimension d = getSize();
            Rectangle r = new Rectangle(0, 0, d.width, d.height);
            if (oldClip != null) {
                Rectangle s = oldClip.getBounds(); 
                SwingUtilities.computeIntersection(s.x, s.y, s.width, s.height, r);
            }
            g.setClip(r);
        }
        
        // The standard component painting method will take care of the painting
        // for the background of ourselves.
        super.paintComponent(g);

        // While collapsing, draw the ghost image of the content that was cached
        // when the collapse process started.
        if (contentGhostImage != null) {
            g.drawImage(contentGhostImage, contentX, contentY, null);
        }
        
        // Call the normal paint method for any child components. This will paint the actual
        // content panel when expanding by adding real components.
        super.paintChildren(g);

        if (oldClip != null) {
            g.setClip(oldClip);
        }
    }
    
    protected Window getParentWindow()
    {
        return (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
    }

    //
    // DRAG AND DROP OPERATIONS
    //
    public void dragAndDropStarted()
    {
    }

    /**
     * On failure the drag manager cancels the drag; on success the parent and the enclosing
     * viewport lay out again.
     */
    public void dragAndDropEnded(boolean success)
    {
        if (success) {
            invalidateParent();
            invalidateScrollPane();
        }
        else {
            WmiPaletteDnDManager.cancelPaletteDrag();
        }
    }
    
    public Image createImage() {
        
        int w = getWidth();
        // The image is capped at 600 px tall. An unsized palette gets 250 x 14, because
        // BufferedImage rejects zero or negative sizes.
        int h = Math.min(getHeight(), PALETTE_IMAGE_MAX_HEIGHT);
        if (w <= 0) w = 250;
        if (h <= 0) h = 14;
        Image img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)img.getGraphics();
        
        // Temporarily fix our size to the image size while painting into the image.
        synchronized (WmiPalette.this.getTreeLock()) {
            synchronized (WmiPalette.this) {
                animatedResizeDim = new Dimension(w, h);
                paint(g);
                animatedResizeDim = null;
            }
        }
        
        g.dispose();
        return img;
    }
    
    protected int getContentWidth()
    {
        Container c = getParent();
        // Parent width minus the 4 px border on each side, e.g. 200 gives 192; 0 without a parent.
        return c != null ? (c.getWidth() - LEFT_RIGHT_BORDER * 2) : 0;
    }
    //
    // END DRAG AND DROP METHODS
    //
    
    
    /**
     * Takes care of animating the resize of our palette by using a background thread that
     * changes the size a bit at a time
     */
    protected void animateResize(Dimension oldSize, Dimension newSize)
    {
        // synchronize to avoid a race condition that starts several animations at the same
        // time if the button is clicked several times in quick succession. We don't allow a
        // second animation thread until the first one is done.
        synchronized (this) {
            // A request made while an animation or createImage holds animatedResizeDim is dropped,
            // and no second thread starts.
            if (animatedResizeDim != null) {
                // Skip the animation
            }
            else {
                // Starts as a copy of the real size, since Component.getSize returns a new
                // Dimension. The resizer then changes only its height.
                animatedResizeDim = getSize();
    
                // Create a runnable that takes care of chunking the animation into smaller pieces
                PaletteGroupResizer resizer = new PaletteGroupResizer(oldSize, newSize);
                // The animation runs on its own thread so the sleeps between frames don't block
                // the event thread.
                Thread t = new Thread(resizer);
                t.setName("palette animate resize thread");
                t.start();
            }
        }
    }
    
    /**
     * Fixing minimum and maximum to the preferred size keeps layouts from stretching or shrinking
     * the palette.
     */
    public synchronized Dimension getMaximumSize()
    {
        // the maximum size must be restricted to the preferred size so that the
        // components inside don't get forced bigger than they are.
        return getPreferredSize();
    }

    public synchronized Dimension getMinimumSize()
    {
        // the minimum size must be restricted to the preferred size so that the
        // components inside don't get forced bigger than they are.
        return getPreferredSize();
    }
    
    public synchronized Dimension getPreferredSize()
    {
        // During animation this returns the animatedResizeDim object itself and overwrites its
        // width, so the animated width always follows the parent.
        Dimension d = animatedResizeDim != null  ? animatedResizeDim : super.getPreferredSize();
        // Always use the width of the container we're embedded within, so that the panel
        // doesn't grow wider than its parent.
        d.width = getContentWidth();
        return d;
    }
    
    /**
     * Reports the animated size while one is set, so painting and layout see the intermediate
     * height. The returned object is the live one, not a copy.
     */
    public synchronized Dimension getSize()
    {
        return animatedResizeDim != null ? animatedResizeDim : super.getSize();
    }
    
    public synchronized int getWidth()
    {
        return animatedResizeDim != null ? animatedResizeDim.width : super.getWidth();
    }
    
    public synchronized int getHeight()
    {
        return animatedResizeDim != null ? animatedResizeDim.height : super.getHeight();
    }

    protected void invalidateParent()
    {
        Container parent = getParent();
        if (parent != null) {
            parent.invalidate();
            parent.doLayout();
            parent.repaint();
        }
    }
    
    protected void invalidateScrollPane()
    {
        JViewport vp = (JViewport)SwingUtilities.getAncestorOfClass(JViewport.class, this);
        if (vp != null) {
            vp.invalidate();
            vp.doLayout();
            vp.repaint();
        }
    }

    
    public static class PaletteGroupPanelUI
        extends PanelUI
    {
        private static PaletteGroupPanelUI instance = null;
        private static final int ROUNDNESS = RuntimePlatform.isMac() ? 15 : 8;
        
        private PaletteGroupPanelUI()
        {
        }
        
        public void installUI(JComponent c)
        {
            super.installUI(c);

            Font font = c.getFont();
            float fontSize = 0;
            if (RuntimePlatform.isMac()) {
                fontSize = 10.0F;
            } else {
                fontSize = 11.0F;
            }
            // 10 pt on Mac and 11 pt elsewhere; the palette's title label copies this font.
            font = font.deriveFont(fontSize);
            c.setFont(font);

            c.setOpaque(true);
            c.setBorder(BorderFactory.createEmptyBorder(5, 4, 5, 4));
        }
        
        public void paint(Graphics g, JComponent c)
        {
            paint(g, c.getSize(), c.getForeground(), false);
        }
        
        
        public void paint(Graphics g, Dimension d, Color c, boolean selected)
        {
            Graphics2D g2 = (Graphics2D)g;
            Color color = g2.getColor();
            Object alias = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2.setColor(c);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // This is read after setColor(c), so it is c; restoring it before the outline draws
            // the outline in the component's foreground.
            Paint paint = g2.getPaint();

            if (RuntimePlatform.isMac()) {
                Color gcolor = selected ? Color.DARK_GRAY : Color.LIGHT_GRAY;
                GradientPaint gp = new GradientPaint(0, 0, selected ? Color.BLACK : Color.WHITE, 0, 10, gcolor);
                
                // Manually intersect the pre-existing clip with the part we want to draw, then set it.
                // The top 10 pixels and the rest of the component are filled with separate gradients.
                Shape s = g2.getClip();
                // On Mac, the top 10 px and the rest are filled with separate gradients, each
                // under its own clip. Only a rectangular existing clip is intersected; any other
                // shape is replaced.
                Rectangle r = new Rectangle(0, 0, d.width - 1, 10);
                if (s instanceof Rectangle) {
                    r = r.intersection((Rectangle)s);
                }
                g2.setClip(r);
                g2.setPaint(gp);
                g2.fillRoundRect(0, 0, d.width - 1, d.height - 1, ROUNDNESS, ROUNDNESS);
                
                r = new Rectangle(0, 10, d.width - 1, d.height - 11);
                if (s instanceof Rectangle) {
                    r = r.intersection((Rectangle)s);
                }
                g2.setClip(r);
                gp = new GradientPaint(0, 10, gcolor, 0, 20, gcolor.brighter());
                g2.setPaint(gp);
                g2.fillRoundRect(0, 0, d.width - 1, d.height - 1, ROUNDNESS, ROUNDNESS);
                
                g2.setClip(s);
                
            } else {
                Color gcolor = selected ? Color.GRAY : Color.LIGHT_GRAY;
                GradientPaint gp = new GradientPaint(0, 0, gcolor.brighter(), 0, 20, gcolor);
                g2.setPaint(gp);
                g2.fillRoundRect(0, 0, d.width - 1, d.height - 1, ROUNDNESS, ROUNDNESS);
            }
            
            g2.setPaint(paint);
            // The -1 keeps the right and bottom edges of the outline inside the component.
            g2.drawRoundRect(0, 0, d.width - 1, d.height - 1, ROUNDNESS, ROUNDNESS);
            g2.setColor(color);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, alias);
        }
        
        public static PaletteGroupPanelUI getInstance()
        {
            // One instance is shared by every palette and created on first use.
            if (instance == null) {
                instance = new PaletteGroupPanelUI();
            }
            return instance;
        }
    }
    
    
    private class PaletteGroupResizer
        implements Runnable
    {
        private static final int ANIMATION_TIME = 100;
        private static final int FRAME_DELAY = 10;
        private static final int MIN_STEP_SIZE = 10;
        
        private long startTime = 0;
        private Dimension currentSize = null;
        private Dimension targetSize = null;
        
        public PaletteGroupResizer(Dimension currentSize, Dimension targetSize)
        {
            startTime = System.currentTimeMillis();
            
            this.currentSize = currentSize;
            this.targetSize = targetSize;
        }
        
        public void run()
        {
            Dimension oldSize = new Dimension(currentSize);
            // 100 / 10 gives 10 frames; the integer division happens before the float conversion.
            float steps = ANIMATION_TIME / FRAME_DELAY;
            float deltaX = targetSize.width - oldSize.width;
            float deltaY = targetSize.height - oldSize.height;
            // Per-frame change: collapsing 200 to 20 gives -18; expanding 20 to 60 gives 4, which
            // checkStepSize raises to 10, so the target is reached in four frames.
            deltaX /= steps;
            deltaY /= steps;
            
            // Do a minimum sized step size to avoid tiny one pixel steps.
            deltaX = checkStepSize(deltaX);
            deltaY = checkStepSize(deltaY);
            
            // Tell a parent stack panel that a child is resizing
            Container parent = getParent();
            WmiPaletteStackPanel panel = parent instanceof WmiPaletteStackPanel ?
                (WmiPaletteStackPanel)parent : null;
            if (panel != null) {
                // Tells the stack panel that a child's size is changing. The flag is cleared in
                // finally whatever happens.
                panel.setChildResizing(true);
            }
            
            try {
                for (int i = 0; i < steps; i++) {
                    // Calculate the time difference between this cycle of the loop and
                    // when the loop started. We step our expansion based on that.
                    long t = System.currentTimeMillis();
                    t -= startTime;
                    // The step comes from elapsed time, not the loop counter, so late frames jump
                    // ahead instead of stretching the animation. t / FRAME_DELAY is integer
                    // division, e.g. 35 ms gives step 3.
                    float step = t / FRAME_DELAY;
        
                    resize(deltaX, deltaY, step, oldSize);
                    
                    // Alternate way of ending the loop. This ensures that for very small dimension
                    // changes, the animation ends promptly.
                    if (animatedResizeDim.width == targetSize.width && animatedResizeDim.height == targetSize.height) {
                        // Stops early once the height is clamped at the target, as happens when
                        // the minimum step size overshoots.
                        break;
                    }
        
                    // Synchronous slowdown event for the sake of smoother animation
                    Thread.sleep(FRAME_DELAY);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Clearing these hands sizing back to the real bounds and stops the ghost from
                // painting. scrollToVisible then triggers the re-layout.
                synchronized (WmiPalette.this) {
                    animatedResizeDim = null;
                    contentGhostImage = null;
                }
                
                // reverse whatever we did at the beginning
                if (panel != null) {
                    panel.setChildResizing(false);
                }
            }
            
            // When done, scroll so that the whole palette is visible.
            scrollToVisible();
        }
        
        private float checkStepSize(float delta)
        {
            // The magnitude is at least 10 px in the direction of change. A zero delta goes to the
            // else branch and becomes -10, which does no harm because resize clamps to the target.
            if (delta > 0) {
                delta = Math.max((float)MIN_STEP_SIZE, delta);
            }
            else {
                delta = Math.min(-(float)MIN_STEP_SIZE, delta);
            }
            return delta;
        }

        private void resize(float deltaX, float deltaY, float step, Dimension oldSize)
        {
            // Only the height is animated
            animatedResizeDim.height = oldSize.height + (int)(deltaY * step);
            if (deltaY > 0){
                animatedResizeDim.height = Math.min(animatedResizeDim.height, targetSize.height);
            }
            else {
                animatedResizeDim.height = Math.max(animatedResizeDim.height, targetSize.height);
            }
            // This runs off the event thread, so invalidation is posted to it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    invalidate();
                    invalidateParent();
                }
            });
        }

        private void scrollToVisible()
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    invalidateParent();
                    JViewport vp = (JViewport)SwingUtilities.getAncestorOfClass(JViewport.class, WmiPalette.this);
                    if (vp != null) {
                        // Figure out the visibility situation
                        int bottom = getY() + getHeight();
                        Rectangle viewRect = vp.getViewRect();
                        int diff = bottom - (viewRect.y + viewRect.height);
                        if (diff > 0) {
                            vp.setViewPosition(new Point(0, viewRect.y + diff));
                        }
                    }
                    invalidateScrollPane();
                    invalidate();
                    validate();
                }
            });
        }
    }
    
    
    private class DisclosureTriangleListener
        implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // synchronize to avoid a race condition that starts several animations at the same
            // time if the button is clicked several times in quick succession. We don't allow a
            // second animation thread until the first one is done.
            synchronized (WmiPalette.this.getTreeLock()) {
                synchronized (WmiPalette.this) {
                    // While an animation or createImage holds animatedResizeDim, a click changes
                    // nothing.
                    if (animatedResizeDim != null) {
                        // Skip the animation and put the triangle back to its previous state
                        triangle.setSelected(!triangle.isSelected());
                    }
                    else {
                        ButtonModel model = triangle.getModel();
                        setExpanded(model.isSelected(), true);
                    }
                }
            }
        }
    }

    private class PaletteMouseListener
        extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            // synchronize to avoid a race condition that starts several animations at the same
            // time if the title is clicked several times in quick succession. We don't allow a
            // second animation thread until the first one is done.
            synchronized (WmiPalette.this.getTreeLock()) {
                synchronized (WmiPalette.this) {
                    if (animatedResizeDim != null) {
                        // Skip the animation
                    }
                    else {
                        // Toggles from the triangle's state, so title clicks and triangle clicks
                        // agree.
                        setExpanded(!isExpanded(), true);
                    }
                }
            }
        }
    }


    //
    // WmiDockable implementation
    //
    
    public boolean canStack()
    {
        // Nothing is stacked onto a palette, so contains always reports false.
        return false;
    }

    public boolean contains(WmiDockable dockable)
    {
        // We don't "stack" anything on top of us, so this is a no-op
        return false;
    }
    
    
    public void dock(WmiDockingHost host, int location) throws WmiDockException
    {
        host.dock(this, location);
    }
    
    
    public void dock(WmiDockingHost host) throws WmiDockException
    {
        this.dock(host, WmiDockingHost.DOCK_WEST);
    }

    
    public Component getDockableComponent()
    {
        return this;
    }
    
    
    public void undock(WmiDockingHost host)
    {
        // NOP. We can't be undocked
    }
}
