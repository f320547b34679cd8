/*
 * Builds a status bar whose layout places one group of components at the left and another at the
 * right, and stretches the last left component to fill the spare width. Components join a group
 * when the container's add call passes the LEFT or RIGHT string as its constraint, which reaches
 * addLayoutComponent. Each size query and each layout pass recomputes the group totals through
 * getTotalSize. When RuntimePlatform reports a Mac, the bar also gets a one pixel gray line along
 * its top edge.
 */
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.platform.WmiComponentMetrics;
import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

/**
 * A component for simple status bars that has good cross-platform support.
 *
 *
 */
public class WmiStatusBar extends JComponent
{
    /**
     * These are the constraint strings the layout accepts. Any other string leaves the component
     * in neither group, so the layout never sizes or places it.
     */
    public static final String LEFT = "left";
    public static final String RIGHT = "right";

    /**
     * The default horizontal gap size for the status bar.
     */
    public static final int DEFAULT_HORIZONTAL_GAP = 5;

    /**
     * Constructor for the WmiStatusBar which sets the horizontal gap size.
     * @param gapSize the horizontal gap size to set.
     */
    public WmiStatusBar(int gapSize)
    {
        super();

        // The matte border is one pixel on top and zero on the other sides, so it draws only a
        // gray separator above the bar.
        if (RuntimePlatform.isMac())
        {
            MatteBorder brdr = new MatteBorder(1, 0, 0, 0, Color.GRAY);
            this.setBorder(brdr);
        }

        this.setLayout(new WmiStatusBarLayout(gapSize));
    }

    /**
     * Default constructor for the WmiStatusBar.
     */
    public WmiStatusBar()
    {
        this(DEFAULT_HORIZONTAL_GAP);
    }

    /**
     * This layout manager lays out a container with a group of components on the left
     * followed by a group on the right.  The last left component grows to fill any
     * extra width of the parent.
     *
     */
    public class WmiStatusBarLayout implements LayoutManager2
    {
        /**
         * These select which size getTotalSize reads from each child. Any value other than
         * MINIMUM_DIMENSIONS or PREFERRED_DIMENSIONS falls through to maximum sizes.
         */
        public static final int MINIMUM_DIMENSIONS = 0,
            MAXIMUM_DIMENSIONS = 1,
            PREFERRED_DIMENSIONS = 2;

        /**
         * Each group keeps insertion order, and that order is the left to right placement order
         * within the group.
         */
        protected Vector leftComponents = null;
        protected Vector rightComponents = null;
        protected int hGapSize;


        /**
         * Creates a new <code>WmiStatusBarLayout</code>
         *
         * @param gapSize the horizontal gap between components
         */
        public WmiStatusBarLayout(int gapSize)
        {
            super();

            this.leftComponents = new Vector();
            this.rightComponents = new Vector();

            this.hGapSize = gapSize;
        }

        public void addLayoutComponent(Component comp, Object constraints)
        {
            // The constraint is cast to String, so callers must pass a String, and the match is
            // case sensitive.
            String where = (String)constraints;
            if (where.equals(WmiStatusBar.LEFT) == true)
            {
                this.leftComponents.add(comp);
            }
            else if (where.equals(WmiStatusBar.RIGHT) == true)
            {
                this.rightComponents.add(comp);
            }
        }

        public void addLayoutComponent(String name, Component comp)
        {
            // The name string serves as the constraint, so the add(String, Component) form groups
            // components the same way.
            this.addLayoutComponent(comp, name);
        }

        public float getLayoutAlignmentX(Container target)
        {
            return (float)0.0;
        }

        public float getLayoutAlignmentY(Container target)
        {
            return (float)0.0;
        }

        /**
         * No sizes are cached, because every size query and layout pass walks both groups again.
         */
        public void invalidateLayout(Container target)
        {
            // Nothing
        }

        /**
         * Each group drops its first matching entry, whichever group the component was in.
         */
        public void removeLayoutComponent(Component comp)
        {
            if (this.leftComponents.contains(comp) == true)
            {
                this.leftComponents.remove(comp);
            }
            if (this.rightComponents.contains(comp) == true)
            {
                this.rightComponents.remove(comp);
            }
        }

        /**
         * Width is the two group totals plus the side insets. Height is the taller group plus the
         * top and bottom insets.
         */
        public Dimension preferredLayoutSize(Container parent)
        {
            Insets insets = parent.getInsets();
            Dimension leftDims = this.getTotalSize(this.leftComponents, PREFERRED_DIMENSIONS);
            Dimension rightDims = this.getTotalSize(this.rightComponents, PREFERRED_DIMENSIONS);

            int maxHeight = leftDims.height > rightDims.height ?
                leftDims.height : rightDims.height;

            int width = leftDims.width + rightDims.width + insets.left + insets.right;
            int height = maxHeight + insets.top + insets.bottom;

            return new Dimension(width, height);
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            Insets insets = parent.getInsets();
            Dimension leftDims = this.getTotalSize(this.leftComponents, MINIMUM_DIMENSIONS);
            Dimension rightDims = this.getTotalSize(this.rightComponents, MINIMUM_DIMENSIONS);

            int maxHeight = leftDims.height > rightDims.height ?
                leftDims.height : rightDims.height;

            int width = leftDims.width + rightDims.width + insets.left + insets.right;
            int height = maxHeight + insets.top + insets.bottom;

            return new Dimension(width, height);
        }

        public Dimension maximumLayoutSize(Container parent)
        {
            Insets insets = parent.getInsets();
            Dimension leftDims = this.getTotalSize(this.leftComponents, MAXIMUM_DIMENSIONS);
            Dimension rightDims = this.getTotalSize(this.rightComponents, MAXIMUM_DIMENSIONS);

            int maxHeight = leftDims.height > rightDims.height ?
                leftDims.height : rightDims.height;

            int width = leftDims.width + rightDims.width + insets.left + insets.right;
            int height = maxHeight + insets.top + insets.bottom;

            return new Dimension(width, height);
        }

        public void layoutContainer(Container parent)
        {
            this.computeLayout(parent);
        }

        private Dimension getTotalSize(Vector compList, int type)
        {
            // Starting at minus one gap means n components yield their widths plus n-1 gaps. For
            // example, widths 40 and 60 with a gap of 5 give -5+40+5+60+5 = 105.
            int totalWidth = -1 * this.hGapSize;
            int singleHeight = 0;
            // The height never drops below the platform's status bar minimum, even for an empty
            // group.
            int maxHeight = WmiComponentMetrics.STATUS_BAR_MINIMUM_HEIGHT;

            for (int i = 0; i < compList.size(); i++)
            {
                JComponent comp = (JComponent)compList.get(i);
                if (comp != null)
                {
                    if (type == PREFERRED_DIMENSIONS)
                    {
                        totalWidth += comp.getPreferredSize().getWidth();
                        singleHeight = (int)comp.getPreferredSize().getHeight();
                    }
                    else if (type == MINIMUM_DIMENSIONS)
                    {
                        totalWidth += comp.getMinimumSize().getWidth();
                        singleHeight = (int)comp.getMinimumSize().getHeight();
                    }
                    else
                    {
                        totalWidth += comp.getMaximumSize().getWidth();
                        singleHeight = (int)comp.getMaximumSize().getHeight();
                    }

                    totalWidth += this.hGapSize;
                    maxHeight = singleHeight > maxHeight ? singleHeight : maxHeight;
                }
            }

            // An empty group leaves totalWidth at minus one gap, so it is clamped to 0.
            totalWidth = totalWidth > 0 ? totalWidth : 0;

            return new Dimension(totalWidth, maxHeight);
        }

        private void computeLayout(Container parent)
        {
            synchronized (parent.getTreeLock())
            {
                Insets parentInsets = parent.getInsets();
                Dimension leftSize = this.getTotalSize(this.leftComponents, PREFERRED_DIMENSIONS);
                Dimension rightSize = this.getTotalSize(this.rightComponents, PREFERRED_DIMENSIONS);

                // This is the spare width left after both groups, the side insets and one gap at
                // each end. For a width of 300, no insets, a gap of 5, a left total of 105 and a
                // right total of 50, it is 300 - (10+105+50) = 135, and it becomes 0 when the
                // parent is too narrow.
                int fillNeeded = parent.getWidth() -
                    (2 * this.hGapSize + leftSize.width + rightSize.width + parentInsets.left + parentInsets.right);
                fillNeeded = fillNeeded > 0 ? fillNeeded : 0;
                int xPos = parentInsets.left + this.hGapSize;
                int yPos = 0;

                for (int i = 0; i < this.leftComponents.size(); i++)
                {
                    Component cur = (Component)this.leftComponents.get(i);
                    Dimension curDim = cur.getPreferredSize();
                    // Each child is centered in the parent's full height and then shifted down by
                    // the top inset.
                    yPos = (parent.getHeight() - curDim.height)/2 + parentInsets.top;
                    int width = curDim.width;

                    // Only the last left component absorbs the spare width, which pushes the right
                    // group to the far edge. With an empty left group, nothing stretches.
                    if (i == (this.leftComponents.size() - 1))
                    {
                        width += fillNeeded;
                    }

                    int height = curDim.height;

                    cur.setBounds(xPos, yPos, width, height);
                    // Every layout pass makes the grouped components visible again, so hiding one
                    // lasts only until the next layout.
                    cur.setVisible(true);

                    xPos += width + this.hGapSize;
                }

                // Taking back the trailing gap places the first right component flush against the
                // end of the last left one. In the example the right group starts at
                // 5+40+5+(60+135) = 245 and ends at 295, which leaves one gap at the right edge.
                // With no left components, the right group starts at the left inset.
                xPos -= this.hGapSize;
                for (int i = 0; i < this.rightComponents.size(); i++)
                {
                    Component cur = (Component)this.rightComponents.get(i);
                    Dimension curDim = cur.getPreferredSize();
                    yPos = (parent.getHeight() - curDim.height)/2 + parentInsets.top;
                    int width = curDim.width;
                    int height = curDim.height;

                    cur.setBounds(xPos, yPos, width, height);
                    cur.setVisible(true);

                    xPos += width + this.hGapSize;
                }
            }
        }
    }
}
