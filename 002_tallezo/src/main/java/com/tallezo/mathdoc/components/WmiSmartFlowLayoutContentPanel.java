package com.tallezo.mathdoc.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Custom GUI container panel, with more flexible layout support.  Offers management support for "smart wrapping"
 * by monitoring the available horizontal space of its parent.
 */
public class WmiSmartFlowLayoutContentPanel extends JPanel
{
    /**
     * Default prototype component's size, used when we have neither a "prototype" size nor available content items
     * from which we can compute a common prototype item size (see <code>layoutUniformContentItemSize</code>).
     */
    private static Dimension DEFAULT_PROTOTYPE_SIZE = new Dimension(5, 5);

    /**
     * Hint that we can assume all children in our content are a uniform size.
     */
    private boolean uniformContentItemSize;

    /**
     * Pre-computed dimensions for potential preferred size calculations of previously constructed content.
     */
    private Dimension prototypeSize;


    /**
     * Constructor for the Smart Flow Layout Content Panel, using centered flow alignment.
     *
     * @param rowPadding the vertical gap between rows.
     * @param columnPadding the horizontal gap between components in a row.
     * @param uniformContentItemSize specifies whether or not all of the content items will have a uniform size.
     *
     */
    public WmiSmartFlowLayoutContentPanel(int rowPadding, int columnPadding, boolean uniformContentItemSize)
    {
        // Delegates with centred alignment; the panel still wraps by its parent's width whatever
        // the alignment.
        this(rowPadding, columnPadding, uniformContentItemSize, FlowLayout.CENTER);
    }

    /**
     * Constructor for the Smart Flow Layout Content Panel.
     *
     * @param rowPadding the vertical gap between rows.
     * @param columnPadding the horizontal gap between components in a row.
     * @param uniformContentItemSize specifies whether or not all of the content items will have a uniform size.
     * @param flowDirection the content alignment mode (e.g.  LEFT, RIGHT, etc.).
     *
     */
    public WmiSmartFlowLayoutContentPanel(int rowPadding, int columnPadding, boolean uniformContentItemSize, int flowDirection)
    {
        super();

        // Baseline aligned flow layout with the requested padding between components.
        this.setLayout(new BaselineFlowLayout(flowDirection, columnPadding, rowPadding));

        // Chooses the path getPreferredSize takes. The uniform path measures one prototype; the
        // variable path measures every child.
        this.uniformContentItemSize = uniformContentItemSize;

        // Non-opaque, so the parent's background shows through the gaps between children.
        this.setOpaque(false);
    }

    /**
     * Specify a prototype size.  May be set to null to unset.  Used to prime the smart flowing calculations without
     * having to require a common base content prototype, like a button, to be stored within this component.<br/>
     * <strong>Note:</strong><br/>
     * This is a sticky operation, meaning the prototype size value will persist until a new prototype is set.  Use
     * with care, as it is possible to invalidate the smart flow layout calculations if the monitored size does not correctly
     * correspond to the actual size of children held within this panel!
     *
     * @param d new prototype size to use for component layout.
     */
    public void setPrototypeButtonSize(Dimension d)
    {
        // The reference is stored as given, and it overrides both the first child's size and the
        // default until it is reset to null.
        this.prototypeSize = d;
    }

    /**
     * Accessor for our minimum size, which is the same as the preferred size.
     *
     * @return the user calculated "best" size considering smart wrapping and prototype buttons
     */
    public Dimension getMinimumSize()
    {
        // Minimum equals preferred, so a layout that honours minimum sizes cannot squeeze the
        // panel below its wrapped height.
        return getPreferredSize();
    }

    /**
     * Dynamic preferred size, smart wraps the content at the current width of this panel's parent.
     * @return The Dimension which is smart-wrapped.
     */
    public Dimension getPreferredSize()
    {
        Dimension d = null;

        // Children and their sizes are read under the AWT tree lock so they cannot change in the
        // middle of the calculation.
        synchronized (this.getTreeLock())
        {
            // derive the flow gap settings...
            int hgap = 0;
            int vgap = 0;
            LayoutManager layout = this.getLayout();
            // If the layout has been replaced by one that is not a FlowLayout, both gaps stay 0.
            if (layout instanceof FlowLayout)
            {
                hgap = ((FlowLayout)layout).getHgap();
                vgap = ((FlowLayout)layout).getVgap();
            }

            if (this.uniformContentItemSize)
            {
                d = layoutUniformContentItemSize(hgap, vgap);
            }
            else
            {
                d = layoutVariableContentItemSize(hgap, vgap);
            }
        }

        return d;
    }

    /**
     * Returns our default prototype.  Can be overriden to represent a more useful default for derived
     * subclasses.
     */
    protected Dimension getDefaultPrototypeSize()
    {
        return DEFAULT_PROTOTYPE_SIZE;
    }

    /**
     * Gets the available content panel width.
     *
     * @return the width of this panel's parent,
     * 0 if no parent specified.
     */
    protected int getContentWidth()
    {
        Component c = this.getParent();
        // With no parent the width is 0. In the variable path that puts each child of non-zero
        // width on a row of its own.
        return c != null ? c.getWidth() : 0;
    }

    /**
     * Computes this panel's preferred size using full, panel prototype component for best width/height,
     * as well as all other children if no prototype exists.
     *
     * @param hgap horizontal padding
     * @param vgap vertical padding
     *
     * @return aggregate panel size
     */
    protected Dimension layoutUniformContentItemSize(int hgap, int vgap)
    {
        return layoutUniformContentItemSize(hgap, vgap, this.getComponentCount());
    }

    /**
     * Computes this panel's preferred size using full, panel prototype component for best width/height,
     * as well as all other children if no prototype exists.
     *
     * @param hgap horizontal padding
     * @param vgap vertical padding
     * @param componentCount number of items to lay out
     *
     * @return aggregate panel size
     */
    protected Dimension layoutUniformContentItemSize(int hgap, int vgap, int componentCount)
    {
        // Derive the prototype dimensions...
        Dimension d;
        // Size precedence is the explicit prototype, then the first child's preferred size, then
        // getDefaultPrototypeSize().
        if (this.prototypeSize != null)
        {
            d = this.prototypeSize;
        }
        else if (this.getComponentCount() > 0)
        {
            // locate the first best button, in the simple case,
            // the first is as good as the last here...
            Component c = this.getComponent(0);
            // Only the first child is measured, so every other child is taken to have this size.
            d = c.getPreferredSize();
        }
        else
        {
            // besides calculated properties of children and user
            // specified properties, we could conceivably hint that
            // we should make up some defaults, override this to
            // make them meaningful to you subclass instance...
            d = this.getDefaultPrototypeSize();
        }

        // derive the per row width required for the optimal configuration...
        int toolWidth = d.width;
        int toolHeight = d.height;
        // A zero or negative width becomes 32 so that the division below can never divide by zero
        // when hgap is 0.
        if (toolWidth < 1) toolWidth = 32;
        toolWidth += hgap;

        // Derive the component count per row the given the max width of this panel's parent...
        int width = this.getContentWidth();
        // An unparented or zero-width parent is treated as 32 pixels wide.
        width = width < 1 ? 32 : width;

        // The gap is counted once per item. Example: parent width 200, item width 40, hgap 5 gives
        // 200/45 = 4 per row.
        int componentsPerRow = width/toolWidth;
        // At least one item per row, even when an item is wider than the parent.
        componentsPerRow = Math.max(componentsPerRow, 1);

        // Derive the number of rows required given the total number of toolbar items...
        int rows = componentCount/componentsPerRow;

        // Add one for a final, partial, row...
        if ((componentCount % componentsPerRow) != 0) rows++;
        // Example: 10 items at 4 per row make 2 full rows plus a partial one, so 3 rows. With item
        // height 20 and vgap 5 the height is 3*(20+5) = 75. An empty panel still reserves one row.
        rows = Math.max(rows, 1);

        // Compute the total height for all rows...
        int height = rows*(toolHeight + vgap);

        // The reported width is the parent's width (or 32), not the content width, so the panel
        // asks for the full width of its parent.
        return new Dimension(width, height);
    }

    /**
     * Computes this panel's preferred size using aggregate panel child sizes.
     *
     * @param hgap horizontal padding
     * @param vgap vertical padding
     *
     * @return aggregate panel size
     */
    protected Dimension layoutVariableContentItemSize(int hgap, int vgap)
    {
        // Accumulate the preferred widths of the children along each row, wrapping
        // whenever the available width is exceeded, and sum the baseline aligned row heights.
        int width = getContentWidth();
        // The layout excludes the insets and one gap on each side from the usable row width.
        Insets insets = this.getInsets();
        int rowWidth = width - (insets.left + insets.right + hgap*2);
        int height = 0;
        int currentRowWidth = 0;
        int rowStart = 0;
        Dimension d;
        for (int i=0; i < this.getComponentCount(); i++)
        {
            Component c = this.getComponent(i);
            d = c.getPreferredSize();
            int compWidth = d.width;
            int compHeight = d.height + vgap;
            // The fit test compares only the item's width with the space left; the gap is added
            // after the test passes.
            if ((currentRowWidth + compWidth) <= rowWidth)
            {
                // meets the criteria, current column is not maxed...
                if (currentRowWidth > 0)
                {
                    // take in to account horizontal layout padding if the row still needs items...
                    currentRowWidth += hgap;
                }
                currentRowWidth += compWidth;
            }
            else
            {
                // start a new row...
                // compute the within row alignment (to adjust the real height if children are mixed)
                int rowHeight = this.computeBaselineAlignment(this, rowStart, i, height,  false) + vgap;

                // increment the row start incl this last item, which is the start of a new row...
                rowStart = i;

                // The row just closed is measured by computeBaselineAlignment, which reads the
                // children's current heights rather than their preferred sizes. Before the first
                // layout pass those heights can be 0.
                height += rowHeight;

                // all large items end up on their own row...
                if (compWidth < rowWidth)
                {
                    // The item that did not fit opens the next row.
                    currentRowWidth = compWidth;
                }
                else
                {
                    currentRowWidth = 0;

                    // An item at least as wide as the available width takes a row of its own. Its
                    // preferred height plus vgap is added directly to the height.
                    height += compHeight;
                    // increment the row start incl this last item, which is the start of a new row...
                    if (rowStart < (this.getComponentCount() - 1))
                    {
                        rowStart++;
                    }
                }


            }
        }

        // Closes the last row. With no children the range is empty, so the height is just vgap.
        height += this.computeBaselineAlignment(this, rowStart, this.getComponentCount(), height, false) + vgap;

        return new Dimension(width, height);
    }

    /**
     * Derives the component baseline.  Defaults to it's midpoint, but may be overriden by a subclass for
     * platform specific baseline support.
     *
     * @param c child component for which we wish to specify a baseline value
     *
     * @return the child c's baseline, in pixels
     */
    protected int getBaseline(Component c)
    {
        // Uses the current height, so a component that has not yet been sized has baseline 0.
        return c.getHeight()/2;
    }

    /**
     * Computes the height of a row of components from the supplied start to end indices.  Each child is offset
     * vertically by the difference between the row's maximum baseline and its own baseline, and the row height is
     * the largest resulting bottom edge.
     *
     * @param p container whose children should be sized on a per row basis
     * @param start component start for that row's processing
     * @param end component end
     * @param y baseline y offset
     * @param move yes to move each component with the minimum search bounds to the adjusted y value, otherwise no
     *
     * @return the height of the baseline aligned row
     */
    protected int computeBaselineAlignment(Container p, int start, int end, int y, boolean move)
    {
        int maxBaseline = 0;
        int maxHeight = 0;

        // Find the maximum baseline offset...
        for (int i = start; i < end; i++)
        {
            Component child = p.getComponent(i);
            int baseline = getBaseline(child);

            // we'll use this to move the baselines...
            maxBaseline = Math.max(baseline, maxBaseline);
        }

        // Using the max baseline offset, offset each component so that all baselines line up.
        for (int i = start; i < end; i++)
        {
            Component child = p.getComponent(i);
            int baseline = getBaseline(child);
            // Example: baselines 10 and 6 give maxBaseline 10, so the second child is moved down
            // 4. With heights 20 and 30 the row height is max(0+20, 4+30) = 34.
            int alignedBaselineY = (maxBaseline - baseline);

            // add to it, e.g, Y delta of baseline added to this components height...
            maxHeight = Math.max(alignedBaselineY + child.getHeight(), maxHeight);

            // Only the layout pass moves children. The preferred-size path passes false, so
            // measuring never moves anything.
            if (move)
            {
                // aligned y values + max component height per row (set vertical pan offset) ...
                child.setLocation(child.getX(), y + alignedBaselineY);
            }
        }

        return maxHeight;
    }

    /**
     * Sets the uniform content item size flag.
     * @param uniformContentItemSize the state to set the uniform content item size flag.
     */
    public void setUniformContentItemSize(boolean uniformContentItemSize)
    {
        this.uniformContentItemSize = uniformContentItemSize;
    }

    /**
     * Flow layout whose rows are baseline aligned: a row's height is the greatest
     * extent below the common baseline, with each component offset by the difference
     * between the row's maximum baseline and its own.
     */
    private class BaselineFlowLayout extends FlowLayout
    {

        /**
         * Constructor for the BaselineFlowLayout which sets the flow direction,
         * the horizontal and vertical gaps.
         * @param flowDirection the direction in which the flow layout should go.
         * @param hGap horizontal gap.
         * @param vGap vertical gap.
         */
        public BaselineFlowLayout(int flowDirection, int hGap, int vGap)
        {
            super(flowDirection, hGap, vGap);
        }

        /**
         * Performs the actual component movement given the component alignment, the parent container, and the
         * width, height, y, and row start/end values.
         * @param target the container for the components
         * @param x the x alignment
         * @param y the y alignment
         * @param width the remaining width of the row, used to apply the alignment.
         * @param height the height of the row.
         * @param rowStart the starting component for the row
         * @param rowEnd the ending component for the row
         * @param ltr whether the direction is left to right or not.
         */
        protected void moveComponentsWithBaseline(Container target, int x, int y,
                                                  int width, int height, int rowStart, int rowEnd, boolean ltr)
        {
            synchronized (target.getTreeLock())
            {
                // LEADING matches no case here and leaves x unchanged.
                switch (this.getAlignment())
                {
                    case FlowLayout.LEFT:
                        x += ltr ? 0 : width;
                        break;
                    case FlowLayout.CENTER:
                        // width is the unused space in the row. Example: 100 pixels to spare under
                        // CENTER shifts the row right by 50.
                        x += width /2;
                        break;
                    case FlowLayout.RIGHT:
                        x += ltr ? width : 0;
                    break;
                    case FlowLayout.TRAILING:
                        x += width;
                    break;
                }

                // The vertical positions must be set first, because the loop below keeps each
                // child's y and sets only its x.
                WmiSmartFlowLayoutContentPanel.this.computeBaselineAlignment(target, rowStart, rowEnd, y, true);

                for (int i = rowStart; i < rowEnd; i++)
                {
                    Component m = target.getComponent(i);
                    // Invisible children keep their old location and take up no space in the row.
                    if (m.isVisible())
                    {
                        int childY = m.getY();
              
                        if (ltr)
                        {
                            m.setLocation(x, childY);
                        }
                        else
                        {
                            // In right-to-left orientation the x offset is mirrored across the
                            // container's width.
                            m.setLocation(target.getWidth() - x - m.getWidth(), childY);
                        }
              
                        x += m.getWidth() + getHgap();
                    }
                }
            }
        }
        /**
         * Lays out the provided container, with the direction and baseline alignment taken into account.
         * @param target the container that should be laid out.
         */
        public void layoutContainer(Container target)
        {
            synchronized (target.getTreeLock())
            {
                int hgap = getHgap();
                int vgap = getVgap();
                Insets insets = target.getInsets();
                // The usable row width excludes the insets and one gap on each side.
                int maxwidth = target.getWidth() - (insets.left + insets.right + hgap*2);
                int nmembers = target.getComponentCount();
                int x = 0, y = insets.top + vgap;
                int rowh = 0, start = 0;
    
                boolean ltr = target.getComponentOrientation().isLeftToRight();

                for (int i = 0 ; i < nmembers ; i++)
                {
                    Component m = target.getComponent(i);

                    if (m.isVisible())
                    {
                        Dimension d = m.getPreferredSize();
                        // Each child must be sized before its row is moved, because baseline
                        // alignment reads getHeight().
                        m.setSize(d.width, d.height);
    
                        // x == 0 marks an empty row. The first item is always placed even when it
                        // is wider than maxwidth, so no row is left empty.
                        if ((x == 0) || ((x + d.width) <= maxwidth))
                        {
                            if (x > 0)
                            {
                                x += hgap;
                            }
                            x += d.width;
                            rowh = Math.max(rowh, d.height);
                        }
                        else
                        {
                            // The remaining space, maxwidth - x, is passed on so that the
                            // alignment can offset the row.
                            moveComponentsWithBaseline(target, insets.left + hgap, y, maxwidth - x, rowh, start, i, ltr);
                            x = d.width;
                            // The next row starts below the tallest preferred height in this row,
                            // not below the baseline-aligned height.
                            y += vgap + rowh;
                            rowh = d.height;
                            start = i;
                        }
                    }
                }
                // Flushes the last row. It also runs when there are no visible children, in which
                // case it moves nothing.
                moveComponentsWithBaseline(target, insets.left + hgap, y, maxwidth - x, rowh, start, nmembers, ltr);
            }
        }
    }
}
