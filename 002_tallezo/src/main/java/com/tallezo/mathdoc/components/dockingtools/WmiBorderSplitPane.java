package com.tallezo.mathdoc.components.dockingtools;

import com.tallezo.util.RuntimePlatform;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * A panel with four dockable sides around a central area. It always holds exactly five children,
 * indexed by the location constants: 0 to 3 are the sides and 4 is the central component. Sides
 * are switched by replacing the child at their index.
 */
public class WmiBorderSplitPane extends JPanel
{
    // These are the 5 allowed locations for components in a WmiBorderSplitPane.
    public static final int NORTH_LOCATION = 0;
    public static final int SOUTH_LOCATION = 1;
    public static final int EAST_LOCATION = 2;
    public static final int WEST_LOCATION = 3;
    public static final int CENTRAL_LOCATION = 4;

    // The first of the locations that actual components can be docked at.
    protected static final int FIRST_DOCK_LOCATION = NORTH_LOCATION;

    // An offset applied to location values in order to get the corresponding collapsed value.
    protected static final int COLLAPSED_VALUE_START = 4;

    // The dimension (width/height) of the splitter.
    protected static final int DEFAULT_SPLITTER_SIZE = RuntimePlatform.isWindows() ? 5 : 14;

    // The number of locations where components can be docked: north, south, east, west.
    public static final int NUMBER_OF_DOCK_LOCATIONS = 4;

    // The number of component slots held by this pane: the four dock locations plus the central one.
    public static final int MAX_COMPONENTS_SUPPORTED = 5;

    // Pixel amounts added when calculating preferred size / minimum size suggestions.
    public static final int ADJUSTMENT_TO_PREFERRED_SIZE = 200;
    /**
     * Minimum size adds nothing beyond the docked offsets and the central size.
     */
    public static final int ADJUSTMENT_TO_MIN_SIZE = 0;

    // The index, within a JSplitPane, of the grabbed part of the split (its divider).
    public static final int LOC_OF_SPLIT_IN_SPLITPANE = 0;

    // The minimum allowable width of any one divider.
    public static final int MINIMUM_DIVIDER_LOCATION_WIDTH = 80;

    // Property name for when the north splitter separating the north and central components is moved.
    public static final String NORTH_DIVIDER_LOCATION_PROPERTY = "dock.location.North";

    // Property name for when the south splitter separating the south and central components is moved.
    public static final String SOUTH_DIVIDER_LOCATION_PROPERTY = "dock.location.South";

    // Property name for when the east splitter separating the east and central components is moved.
    public static final String EAST_DIVIDER_LOCATION_PROPERTY = "dock.location.East";

    // Property name for when the west splitter separating west and central components is moved.
    public static final String WEST_DIVIDER_LOCATION_PROPERTY = "dock.location.West";

    /**
     * Fired by setCollapsed. Each name sits COLLAPSED_VALUE_START entries after the matching
     * location name in locationToPropertyTable.
     */
    public static final String NORTH_DIVIDER_COLLAPSED_PROPERTY = "dock.collapsed.North";
    public static final String SOUTH_DIVIDER_COLLAPSED_PROPERTY = "dock.collapsed.South";
    public static final String EAST_DIVIDER_COLLAPSED_PROPERTY = "dock.collapsed.East";
    public static final String WEST_DIVIDER_COLLAPSED_PROPERTY = "dock.collapsed.West";

    // table of all supported property fire target strings.
    protected static final String[] locationToPropertyTable = {
            NORTH_DIVIDER_LOCATION_PROPERTY,
            SOUTH_DIVIDER_LOCATION_PROPERTY,
            EAST_DIVIDER_LOCATION_PROPERTY,
            WEST_DIVIDER_LOCATION_PROPERTY,
            NORTH_DIVIDER_COLLAPSED_PROPERTY,
            SOUTH_DIVIDER_COLLAPSED_PROPERTY,
            EAST_DIVIDER_COLLAPSED_PROPERTY,
            WEST_DIVIDER_COLLAPSED_PROPERTY
    };

    // The splitter width/height. This is static to ensure consistency throughout the document.
    protected static int splitterSize = DEFAULT_SPLITTER_SIZE;

    /**
     * Holds only the four sides, so isVisible and setVisible with CENTRAL_LOCATION throw
     * ArrayIndexOutOfBoundsException.
     */
    protected boolean[] visible;

    // The location, in offset pixels from the edge of their respective splits, of the north, south, east and west
    // splitter dividers.
    public int[] splitDividerOffset;

    // If one of the target components can be collapsed single click, these entries control the state of that
    // component. The indexes here map directly to the indexes used for splitDividerOffset.
    public boolean[] collapsed;

    private boolean oneTouchExpandable;
    /**
     * The translucent drag overlay, in pane coordinates. It is non-null only while a splitter is
     * being dragged.
     */
    private Rectangle dividerDraggedRect = null;

    /**
     * Constructor
     */
    public WmiBorderSplitPane()
    {
        // Do intialization.
        visible = new boolean[NUMBER_OF_DOCK_LOCATIONS];
        // All three arrays are indexed by location constant 0..3. Offsets start at 0 until a
        // divider is set.
        splitDividerOffset = new int[NUMBER_OF_DOCK_LOCATIONS];
        collapsed = new boolean[NUMBER_OF_DOCK_LOCATIONS];
        // Must be set before a component is docked; DockContainer reads it in its constructor.
        oneTouchExpandable = true;

        // Set a layout that knows how to deal with this container.
        super.setLayout(new SplitLayout());

        // First add all the components we'll ever need, then set their visibility to false. This is done so that
        // despite the fact that we use the standard layout manager to manage where components go, we actually have
        // the ability to switch components in and out of the four positions.
        for (int x = 0; x < MAX_COMPONENTS_SUPPORTED; x++)
        {
            // Add placeholder components.
            add(new JPanel());
        }

        // All components must start out as not visible. It is our responsibility to track visibility, not the
        // container's.
        for (int x = 0; x < NUMBER_OF_DOCK_LOCATIONS; x++)
        {
            // Set all the components to not visible.
            setVisible(x, false);
        }
    }

    /**
     * Returns true if the component at given location is visible.
     * 
     * @param orientation - location of component for which you'd like to read the visibility.
     * @throws ArrayIndexOutOfBoundsException
     */
    public boolean isVisible(int orientation) throws ArrayIndexOutOfBoundsException
    {
        return visible[orientation];
    }

    /**
     * Tells the split pane whether to make the component at the given orientation visible.
     * 
     * @param orientation - location of component for which you'd like to set the visibility.
     * @param value - boolean value representing desired visibility state of component.
     * @throws ArrayIndexOutOfBoundsException
     */
    public void setVisible(int orientation, boolean value) throws ArrayIndexOutOfBoundsException
    {
        visible[orientation] = value;
        // Child index equals the location constant. addAtLocation and removeAtLocation keep this
        // by always removing and re-adding at the same index, and the layout depends on it.
        getComponent(orientation).setVisible(value);
    }

    /**
     * Set the collapse state of one of the non-central components in the bordersplitpanel.
     */
    public void setCollapsed(int orientation, boolean value)
    {
        boolean oldValue = collapsed[orientation];
        collapsed[orientation] = value;

        // Only a docked DockContainer is updated; a placeholder JPanel just records the flag.
        // splitterSize is refreshed first because the layout uses it for collapsed sides.
        if (getComponent(orientation) instanceof DockContainer)
        {
            ((DockContainer)getComponent(orientation)).updateSplitterSize();
            ((DockContainer)getComponent(orientation)).setCollapsed(value);
            revalidate();
        }

        // Collapsed names start 4 entries into the table. For example, SOUTH_LOCATION 1 + 4 =
        // index 5, which is "dock.collapsed.South".
        String property = getPropertyNameForLocation(orientation, COLLAPSED_VALUE_START);
        // Component.firePropertyChange sends nothing when the old and new values are equal, so
        // setting the current state fires no event.
        firePropertyChange(property, oldValue, value);
    }

    /**
     * Remove the component contained within this thing and replace it with some blank panel.
     * 
     * @param location - The location where we want to remove the thing.
     */
    public void removeAtLocation(int location)
    {
        // Remove and add at the same index so the other locations keep their indices.
        remove(location);
        add(new JPanel(), location);
        setVisible(location, false);
        // Only marks the pane invalid; the layout runs the next time it is validated.
        invalidate();
    }

    public boolean isCollapsed(int orientation)
    {
        return collapsed[orientation];
    }

    public void setOneTouchExpandable(boolean value)
    {
        this.oneTouchExpandable = value;
    }

    public boolean isOneTouchExpandable()
    {
        return oneTouchExpandable;
    }

    /**
     * Find out the location of the divider for the component at position 'pos'. The return is the offset, in pixels,
     * from the edge of the split.
     * 
     * @param pos
     */
    public int getDividerLocation(int pos)
    {
        return splitDividerOffset[pos];
    }

    /**
     * Find out the location of the north divider. The return is the offset, in pixels, from the top of the split.
     */
    public int getNorthDividerLocation()
    {
        return splitDividerOffset[NORTH_LOCATION];
    }

    /**
     * Find out the location of the south divider.
     */
    public int getSouthDividerLocation()
    {
        return splitDividerOffset[SOUTH_LOCATION];
    }

    /**
     * Find out the location of the west divider. The return is the offset, in pixels, from the left edge of the split.
     */
    public int getWestDividerLocation()
    {
        return splitDividerOffset[WEST_LOCATION];
    }

    /**
     * Find out the location of the east divider.
     */
    public int getEastDividerLocation()
    {
        return splitDividerOffset[EAST_LOCATION];
    }

    /**
     * Set the location of the north divider. The parameter is the offset, in pixels, from the top of the split.
     * 
     * @param size - offset, in pixels, from the top of the split.
     */
    public void setNorthDividerLocation(int size)
    {
        setDividerLocation(NORTH_LOCATION, size);
    }

    /**
     * Set the location of the south divider.
     * 
     * @param size - offset, in pixels, of the divider.
     */
    public void setSouthDividerLocation(int size)
    {
        setDividerLocation(SOUTH_LOCATION, size);
    }

    /**
     * Set the location of the west divider. The parameter is the offset, in pixels, from the left edge of the split.
     * 
     * @param size - offset, in pixels, from the left edge of the split.
     */
    public void setWestDividerLocation(int size)
    {
        setDividerLocation(WEST_LOCATION, size);
    }

    /**
     * Set the location of the east divider.
     * 
     * @param size - offset, in pixels, of the divider.
     */
    public void setEastDividerLocation(int size)
    {
        setDividerLocation(EAST_LOCATION, size);
    }

    /**
     * Set the location of a divider. The parameter is the offset, in pixels, of the divider.
     * 
     * @param dividerLoc - An integer specifying which divider (top,bottom,left,right) this call applies to.
     * @param location - offset, in pixels, of the divider.
     */
    public void setDividerLocation(int dividerLoc, int location)
    {
        // The old value is read before clamping, so listeners see the stored value change. If the
        // clamp lands on the old value, no event is fired.
        int old = splitDividerOffset[dividerLoc];

        // Enforce a minimum divider width.
        location = location < MINIMUM_DIVIDER_LOCATION_WIDTH ? MINIMUM_DIVIDER_LOCATION_WIDTH : location;

        // Set the part that was changed (east, west, north, or south).
        splitDividerOffset[dividerLoc] = location;
        revalidate();

        // FIRST_DOCK_LOCATION is 0, so EAST_LOCATION 2 maps to "dock.location.East".
        String property = getPropertyNameForLocation(dividerLoc, FIRST_DOCK_LOCATION);
        firePropertyChange(property, old, location);
    }

    /**
     * Returns the property name for the given location, starting from the given offset in the property table.
     * 
     * @param dividerLoc
     */
    protected String getPropertyNameForLocation(int dividerLoc, int start)
    {
        // start + location must fall within 0..7, so only the four side locations are valid.
        // CENTRAL_LOCATION with the collapsed start gives index 8 and throws.
        return locationToPropertyTable[start + getLocationOffset(dividerLoc)];
    }
    
    // Maps a location to its index among the property names.
    private int getLocationOffset(int location)
    {
        // Identity mapping, so the order of locationToPropertyTable must match the location
        // constants.
        return location;
    }

    /**
     * Sets the given component to the North part of the split.
     * 
     * @param toDock Component to set as north docked item.
     */
    public void setNorth(Component toDock)
    {
        addAtLocation(NORTH_LOCATION, toDock);
    }

    /**
     * Sets the given component to the South part of the split.
     * 
     * @param toDock Component to set as south docked item.
     */
    public void setSouth(Component toDock)
    {
        addAtLocation(SOUTH_LOCATION, toDock);
    }

    /**
     * Sets the given component to the East part of the split.
     * 
     * @param toDock Component to set as east docked item.
     */
    public void setEast(Component toDock)
    {
        addAtLocation(EAST_LOCATION, toDock);
    }

    /**
     * Sets the given component to the West part of the split.
     * 
     * @param toDock Component to set as west docked item.
     */
    public void setWest(Component toDock)
    {
        addAtLocation(WEST_LOCATION, toDock);
    }

    /**
     * Sets the given component to the Central part of the split.
     * 
     * @param toDock Component to set as central docked item.
     */
    public void setCentral(Component toDock)
    {
        // Replaces the previous occupant at index 4, so the other locations keep their indices.
        remove(CENTRAL_LOCATION);
        add(toDock, CENTRAL_LOCATION);
        revalidate();
    }

    /**
     * Sets the given component to the given part of the split.
     * 
     * @param orientation Location to place the split.
     * @param toDock Component to set as docked item.
     */
    public void addAtLocation(int orientation, Component toDock)
    {
        remove(orientation);
        // The component is wrapped with a splitter, so getComponent(orientation) returns the
        // DockContainer; getFromLocation unwraps it.
        add(new DockContainer(toDock, orientation), orientation);
        setVisible(orientation, true);
        revalidate();
    }

    /**
     * Returns the component that is docked at a specified location in the WmiBorderSplitPane.
     */
    public Component getFromLocation(int loc)
    {
        Component returned = null;
        Component comp = getComponent(loc);

        // We should only get back a dockable container.
        if (comp instanceof DockContainer)
        {
            DockContainer docked = (DockContainer)getComponent(loc);
            // In a DockContainer, child 0 is the splitter and child 1 is the docked component,
            // because the constructor adds them in that order.
            returned = (docked.getComponentCount() > 1) ? docked.getComponent(1) : null;
        }

        return returned;
    }

    /**
     * Override set layout. You don't want to change the layout that this thing uses.
     */
    public void setLayout(LayoutManager mgr)
    {
        // Do nothing. You don't want to change the layout manager used.
    }
    
    /**
     * This is here to update graphics related to dragging the split pane.
     */    
    public void paint(Graphics g)
    {
        // The overlay is drawn after the children so it sits on top of them.
        super.paint(g);
        if (dividerDraggedRect != null)
        {
            Graphics2D g2 = (Graphics2D)g;
            Composite saveComp = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f));
            g2.setColor(Color.GRAY);
            g2.fillRect(dividerDraggedRect.x, dividerDraggedRect.y, dividerDraggedRect.width, dividerDraggedRect.height);
            // Restore the composite so later painting with this Graphics is not translucent.
            g2.setComposite(saveComp);
        }
    }
    
    /**
     * Handle the layout of components in the parent.
     */
    private class SplitLayout implements LayoutManager
    {

        /**
         * {@inheritDoc}
         * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String, java.awt.Component)
         */
        public void addLayoutComponent(String name, Component comp)
        {
        }

        /**
         * Get the location of the passed in orientation. Will return a fixed value if collapsed
         * 
         * @param orientation The location of the component
         * @return The size or splitterSize (if collapsed)
         */
        private int getLocationWithCollapse(int orientation)
        {
            // A collapsed side shrinks to just the splitter thickness, leaving its divider visible
            // so it can be expanded.
            return WmiBorderSplitPane.this.isCollapsed(orientation) ? splitterSize : splitDividerOffset[orientation];
        }

        /**
         * {@inheritDoc}
         * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
         */
        public void layoutContainer(Container parent)
        {
            int parentWidth = parent.getWidth();
            int parentHeight = parent.getHeight();

            int centralX, centralWidth, yPos, centralHeight, bottomY;

            // Check if there is a west panel and save the xPos and width for the central Panel.
            if (isVisible(WEST_LOCATION))
            {
                // Make sure that some of the central component is always visible.
                centralX = getLocationWithCollapse(WEST_LOCATION);
                centralX = centralX >= splitterSize ? centralX : splitterSize;
                // Clamp the west edge to [splitterSize, parentWidth - 2*splitterSize]. Example:
                // width 800, splitter 5, west offset 200 gives centralX 200, and an offset of 900
                // gives 790.
                centralX = centralX >= parentWidth - splitterSize * 2 ? parentWidth - splitterSize * 2 : centralX;
            }
            else
            {
                centralX = 0;
            }

            // The east edge is measured from the right. An east offset of 150 in an 800-wide
            // parent gives rightX 650, so the central width is 450 when west is 200.
            int rightX = parentWidth - getLocationWithCollapse(EAST_LOCATION);

            if (isVisible(EAST_LOCATION))
            {
                // Make sure that some of the central component is always visible.
                rightX = rightX >= parentWidth ? parentWidth - splitterSize : rightX;
                rightX = rightX >= 0 ? rightX : 0;
            }
            else
            {
                rightX = parentWidth;
            }

            // This can be negative when the west and east sides overlap; it is floored at 0 below.
            centralWidth = rightX - centralX;

            // Check if there is a north panel and save the yPos and heigh for the central panel.
            if (isVisible(NORTH_LOCATION))
            {
                yPos = getLocationWithCollapse(NORTH_LOCATION);
                // Make sure that some of the central component is always visible.
                yPos = yPos >= splitterSize ? yPos : splitterSize;
                yPos = yPos >= parentHeight - splitterSize * 2 ? parentHeight - splitterSize * 2 : yPos;
            }
            else
            {
                yPos = 0;
            }

            if (isVisible(SOUTH_LOCATION))
            {
                bottomY = parentHeight - getLocationWithCollapse(SOUTH_LOCATION);
                // Make sure that some of the central component is always visible.
                bottomY = bottomY >= 0 ? bottomY : 0;
                bottomY = bottomY >= parentHeight - splitterSize ? parentHeight - splitterSize : bottomY;

            }
            else
            {
                bottomY = parentHeight;
            }

            centralHeight = bottomY - yPos;

            // make sure the central width and height are correct.
            centralWidth = centralWidth >= 0 ? centralWidth : 0;
            centralHeight = centralHeight >= 0 ? centralHeight : 0;

            // make sure that the south component never starts above the north one.
            bottomY = bottomY < getLocationWithCollapse(NORTH_LOCATION) ? getLocationWithCollapse(NORTH_LOCATION) : bottomY;
            // make sure that the east component never starts left of the west one.
            rightX = rightX < centralX ? centralX : rightX;

            // Set the proper location and size for each component.
            if (getComponent(WEST_LOCATION) != null)
            {
                // West and east take the full height. North and south fill only the span between
                // them, at centralX with centralWidth.
                getComponent(WEST_LOCATION).setLocation(0, 0);
                getComponent(WEST_LOCATION).setSize(centralX, parentHeight);
            }
            if (getComponent(EAST_LOCATION) != null)
            {
                getComponent(EAST_LOCATION).setLocation(rightX, 0);
                getComponent(EAST_LOCATION).setSize(parentWidth - rightX, parentHeight);
            }
            if (getComponent(CENTRAL_LOCATION) != null)
            {
                getComponent(CENTRAL_LOCATION).setLocation(centralX, yPos);
                getComponent(CENTRAL_LOCATION).setSize(centralWidth, centralHeight);

            }
            if (getComponent(NORTH_LOCATION) != null)
            {
                getComponent(NORTH_LOCATION).setLocation(centralX, 0);
                getComponent(NORTH_LOCATION).setSize(centralWidth, yPos);
            }
            if (getComponent(SOUTH_LOCATION) != null)
            {
                getComponent(SOUTH_LOCATION).setLocation(centralX, bottomY);
                getComponent(SOUTH_LOCATION).setSize(centralWidth, parentHeight - bottomY);
            }

        }

        /**
         * {@inheritDoc}
         * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
         */
        public Dimension minimumLayoutSize(Container parent)
        {
            return calculateSize(parent, ADJUSTMENT_TO_MIN_SIZE);
        }

        /**
         * {@inheritDoc}
         * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
         */
        public Dimension preferredLayoutSize(Container parent)
        {
            return calculateSize(parent, ADJUSTMENT_TO_PREFERRED_SIZE);
        }

        /**
         * Calculate the size for the preferred or minimum layout sizes.
         * 
         * @param parent A Container object to be used to calculate the return value.
         * @param adjustment A number added to both the width and the height.
         * @return A dimension with proper width and height values.
         */
        private Dimension calculateSize(Container parent, int adjustment)
        {
            // Collapsed sides add 0, not the splitter size. Visibility is not checked, so a hidden
            // side's stored offset still counts. The central part adds its current size, not its
            // preferred size, so the result depends on the last layout. Example: east 150, west
            // 200, central 450, preferred adjustment 200 gives width 1000.
            int width = (!collapsed[EAST_LOCATION] && getComponent(EAST_LOCATION) != null) ? splitDividerOffset[EAST_LOCATION]
                    : 0;
            width += (!collapsed[WEST_LOCATION] && getComponent(WEST_LOCATION) != null) ? splitDividerOffset[WEST_LOCATION]
                    : 0;
            width += getComponent(CENTRAL_LOCATION) == null ? 0 : getComponent(CENTRAL_LOCATION).getWidth();

            width += adjustment;

            int height = (!collapsed[NORTH_LOCATION] && getComponent(NORTH_LOCATION) != null) ? splitDividerOffset[NORTH_LOCATION]
                    : 0;
            height += (!collapsed[SOUTH_LOCATION] && getComponent(SOUTH_LOCATION) != null) ? splitDividerOffset[SOUTH_LOCATION]
                    : 0;
            height += getComponent(CENTRAL_LOCATION) == null ? 0 : getComponent(CENTRAL_LOCATION).getHeight();

            height += adjustment;

            return new Dimension(width, height);
        }

        /**
         * {@inheritDoc}
         * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
         */
        public void removeLayoutComponent(Component comp)
        {
        }
    }

    /**
     * Used to hold on to components that can be docked with us. It holds a splitter next to the docked component
     * and lets us handle the mouse and dragging of the splitters around.
     */
    public class DockContainer extends JPanel
    {

        private Cursor resizeCursor;

        /**
         * Constructor
         * 
         * @param target Target component to put into this container.
         * @param orientation Compass location where the target component will be located.
         */
        public DockContainer(Component target, int orientation)
        {

            // Create a layout manager.
            setLayout(new BorderLayout());

            // The splitter goes on the side facing the central area, opposite the docked location.
            String addLocation = BorderLayout.SOUTH;
            JSplitPane tempSplit = null;
            Container split = null;
            // 0 is JSplitPane.VERTICAL_SPLIT, which north and south keep; its divider is a
            // horizontal bar.
            int splitStyle = JSplitPane.VERTICAL_SPLIT;

            // Pick the correct location to put the split pane in and which component split pane to grab.
            switch (orientation)
            {
                case NORTH_LOCATION:
                    addLocation = BorderLayout.SOUTH;
                    break;
                case SOUTH_LOCATION:
                    addLocation = BorderLayout.NORTH;
                    break;
                case EAST_LOCATION:
                    addLocation = BorderLayout.WEST;
                    splitStyle = JSplitPane.HORIZONTAL_SPLIT;
                    break;
                case WEST_LOCATION:
                    addLocation = BorderLayout.EAST;
                    splitStyle = JSplitPane.HORIZONTAL_SPLIT;
                    break;
            }

            // Make a JSplitPane and take its divider for ourselves, so we can add listeners to it to keep track
            // of any user updates to the location.
            tempSplit = new JSplitPane(splitStyle);
            tempSplit.setOneTouchExpandable(isOneTouchExpandable());
            // Only the divider of this JSplitPane is used. Adding it to this container takes it
            // out of tempSplit, which is then discarded, so the divider's look and one-touch
            // buttons come with it.
            split = (Container)tempSplit.getComponent(LOC_OF_SPLIT_IN_SPLITPANE);

            MouseDragger dragListener = new MouseDragger(orientation);
            
            // Add custom drag listener that will handle updating the divider location during a drag.
            split.addMouseListener(dragListener);
            split.addMouseMotionListener(dragListener);

            // On Unix the splitter gets an etched border around it.
            if (RuntimePlatform.isUnix())
            {
                JPanel splitContainer = new JPanel();
                splitContainer.setLayout(new BorderLayout());
                splitContainer.setBorder(BorderFactory.createEtchedBorder());
                splitContainer.add(split, BorderLayout.CENTER);
                add(splitContainer, addLocation);
            }
            else
            {
                add(split, addLocation);
            }

            // Saved so that expanding after a collapse can restore the resize cursor.
            this.resizeCursor = split.getCursor();
            updateSplitterSize();
            
            // The cast to JButton is reached only when one-touch is on, since the buttons exist
            // only then. The setting is read once per container, so a later setOneTouchExpandable
            // call leaves existing DockContainers unchanged.
            if(WmiBorderSplitPane.this.isOneTouchExpandable())
            {
                // Add listeners to the one touch buttons. Which button collapses depends on the orientation.
                int collapseButtonIndex = orientation == NORTH_LOCATION || orientation == WEST_LOCATION ? 0 : 1;
                int uncollapseButtonIndex = orientation == NORTH_LOCATION || orientation == WEST_LOCATION ? 1 : 0;    
                ((JButton)split.getComponent(collapseButtonIndex)).addActionListener(new CollapseListener(orientation));
                ((JButton)split.getComponent(uncollapseButtonIndex)).addActionListener(new UnCollapseListener(orientation));
            }

            // dock Component in container.
            setComponent(target);
        }

        public void updateSplitterSize()
        {
            // splitterSize is static, so every pane shares it and the last DockContainer to run
            // this wins. Child 0 here is the splitter, or its etched wrapper on Unix, which
            // includes the border. The smaller of its width and height is its thickness; before
            // the first layout that is 0, so the default is used instead.
            splitterSize = getComponent(LOC_OF_SPLIT_IN_SPLITPANE).getWidth() <= getComponent(LOC_OF_SPLIT_IN_SPLITPANE).getHeight() ? getComponent(LOC_OF_SPLIT_IN_SPLITPANE).getWidth()
                : getComponent(LOC_OF_SPLIT_IN_SPLITPANE).getHeight();
            splitterSize = splitterSize <= 0 ? DEFAULT_SPLITTER_SIZE : splitterSize;
        }
        
        /**
         * Validates and then updates the splitter size.
         * {@inheritDoc}
         *
         * @see java.awt.Component#validate()
         */
        public void validate()
        {
            // After layout the splitter has real bounds, so the shared thickness is refreshed
            // here.
            super.validate();
            updateSplitterSize();
        }

        /**
         * Setter for the component I should contain.
         * 
         * @param component Component that we should have in our guts.
         */
        public void setComponent(Component component)
        {
            // Add the target component.
            add(component, BorderLayout.CENTER);
        }

        public void setCollapsed(boolean value)
        {
            Component comp = getComponent(1);

            if (comp != null)
            {
                // Hide the docked component while collapsed.
                comp.setVisible(!value);
            }

            Component split = getComponent(LOC_OF_SPLIT_IN_SPLITPANE);
            // A null cursor falls back to the parent's, so a collapsed splitter shows no resize
            // cursor.
            split.setCursor(value ? null : resizeCursor);
        }
    }

    /**
     * Default action listener for the collapse button.
     */
    public class CollapseListener implements ActionListener
    {

        // Keeps track of what location the collapser is supposed to act on.
        protected int orientation;

        /**
         * Constructor for the listener.
         * 
         * @param orientation Which of the positions to collapse.
         */
        public CollapseListener(int orientation)
        {
            this.orientation = orientation;
        }

        /**
         * {@inheritDoc}
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e)
        {
            // This is the enclosing pane's setCollapsed, which also fires the collapsed property.
            setCollapsed(orientation, willCollapseTarget());
        }

        /**
         * Override me to decide which way to collapse the target. The default is true.
         * 
         * @return True if the orientation should be collapsed (using setCollapse).
         */
        public boolean willCollapseTarget()
        {
            return true;
        }
    }

    /**
     * Overrides willCollapseTarget() to return false so that the target is expanded again.
     */
    public class UnCollapseListener extends CollapseListener
    {

        /**
         * Constructor
         * 
         * @param orientation
         */
        public UnCollapseListener(int orientation)
        {
            super(orientation);
        }

        /**
         * {@inheritDoc}
         */
        public boolean willCollapseTarget()
        {
            return false;
        }
    }

    /**
     * Handles dragging of a splitter so that a new divider location is set.
     */
    public class MouseDragger extends MouseAdapter implements MouseMotionListener
    {

        private int orientation;
        private int startingMouseLocation;
        private int startingDividerLocation;
        private int lastDelta = 0;

        /**
         * Constructor
         * 
         * @param orientation The location of the splitter being dragged.
         */
        public MouseDragger(int orientation)
        {
            this.orientation = orientation;
            // -1 means no press has been recorded yet.
            startingMouseLocation = -1;
            // Captured at construction; mousePressed refreshes it for each drag.
            startingDividerLocation = getDividerLocation(orientation);
        }

        /**
         * Don't want to drag a collapsed splitter.
         * 
         * {@inheritDoc}
         * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
         */
        public void mousePressed(MouseEvent e)
        {
            if (isVisible(orientation) && !collapsed[orientation])
            {
                // Get the correlating mouse location on press since that is when the user thinks the dragging
                // started.
                startingMouseLocation = (orientation == NORTH_LOCATION) || (orientation == SOUTH_LOCATION) ? e.getY()
                    : e.getX();
                startingDividerLocation = getDividerLocation(orientation);
                lastDelta = 0;
            }
            
            // Consume the event so that the split pane doesn't do anything.
            e.consume();
        }

        /**
         * Sets the new divider location when the drag ends.
         * 
         * {@inheritDoc}
         * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
         */
        public void mouseReleased(MouseEvent e)
        {
            if (isVisible(orientation) && !collapsed[orientation])
            {

                // Get the mouse location on release.
                int newLocation = (orientation == NORTH_LOCATION) || (orientation == SOUTH_LOCATION) ? e.getY()
                    : e.getX();
                // Coordinates are relative to the splitter that was pressed. For east, press at
                // x=10 and release at x=-40 gives delta 50, so the east side grows by 50. For west
                // and north, the sign flips below, so dragging toward the centre also makes the
                // offset larger.
                int delta = startingMouseLocation - newLocation;
    
                // For the west and north sides the delta is inverted.
                delta = (orientation == WEST_LOCATION) || (orientation == NORTH_LOCATION) ? delta *= -1 : delta;
    
                // If the delta determined by the mouse release is the same as the lastDelta, then don't do anything.
                if (lastDelta != delta)
                {
                    // setDividerLocation clamps the result to at least
                    // MINIMUM_DIVIDER_LOCATION_WIDTH.
                    setDividerLocation(orientation, startingDividerLocation + delta);
                }
    
                // Kee track of the last delta that was used.
                lastDelta = delta;
    
                // Walk the tree until you hit the split itself. This is the one that should be marked as invalid.
                Component c = (Component)e.getSource();
                while (c != null && !(c instanceof WmiBorderSplitPane))
                {
                    c = (Component)c.getParent();
                }
                c.invalidate();
            }
            // The overlay is cleared on every release, and the repaint erases it.
            dividerDraggedRect = null;
            repaint();
            e.consume();
        }

        /**
         * {@inheritDoc}
         * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
         */
        public void mouseMoved(MouseEvent e)
        {
        }

        /**
         * {@inheritDoc}
         * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
         */
        public void mouseDragged(MouseEvent e)
        {
            if (isVisible(orientation) && !collapsed[orientation])
            {
                // Walk the tree until you hit the split itself.
                Component source = (Component)e.getSource();
                Component parent = source;
                while (parent != null && !(parent instanceof WmiBorderSplitPane))
                {
                    parent = parent.getParent();
                }
                
                int width = parent.getWidth();
                int height = parent.getHeight();
   
                Rectangle draggedRectRepaintRegion = dividerDraggedRect;
                if(orientation != SOUTH_LOCATION && orientation != NORTH_LOCATION)
                {
                    // West: the offset plus the mouse x, relative to the splitter. East: measured
                    // from the right edge. With width 800, east offset 150 and mouse x=-30, xloc
                    // is 620 and the overlay covers x 615 to 620.
                    int xloc = orientation == WEST_LOCATION ? startingDividerLocation + e.getX() : width - startingDividerLocation + e.getX();                  
                    dividerDraggedRect = new Rectangle(xloc - splitterSize, 0, splitterSize, height);
                }
                else
                {
                    int yloc = orientation == NORTH_LOCATION ? startingDividerLocation + e.getY() : height - startingDividerLocation + e.getY();                  
                    dividerDraggedRect = new Rectangle(0, yloc, width, splitterSize);
                }                
                // Repaint the union of the old and new overlay so the old one is erased and the
                // new one drawn in one pass.
                if (draggedRectRepaintRegion != null)
                {
                    draggedRectRepaintRegion = SwingUtilities.computeUnion(dividerDraggedRect.x, dividerDraggedRect.y, dividerDraggedRect.width, dividerDraggedRect.height, draggedRectRepaintRegion);
                }
                else
                {
                    draggedRectRepaintRegion = dividerDraggedRect;
                }
                    
                // This calls the enclosing pane's repaint, so the region is in pane coordinates,
                // the same space paint() uses for dividerDraggedRect.
                repaint(draggedRectRepaintRegion);
            }
            e.consume();
        }
    }
}
