/*
 * Presents a slice of one laid-out glyph vector as a glyph vector of its own. Each run keeps the
 * shared vector plus a start and count, and adds start to every glyph index it forwards. It also
 * shifts positions and shapes by its first glyph's position, so the run appears to begin at the
 * origin. splitVector trims this run and builds the tail over the same shared vector, so every run
 * cut from one text sees later changes to shared positions, transforms and layout.
 */
package com.tallezo.mathdoc.font;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphJustificationInfo;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A run of glyphs inside a glyph vector that several runs share. Splitting a run does not lay
 * the text out again: both parts keep reading the one shared vector, each through its own
 * range. Positions are given relative to the run's first glyph.
 */
public class WmiSharedGlyphVector extends GlyphVector
{
    /**
     * Owned jointly by every run split from it; the setters and performDefaultLayout change it for
     * all of them.
     */
    private GlyphVector shared;
    /**
     * Index in the shared vector of this run's glyph 0; glyph i of the run is shared glyph start +
     * i.
     */
    private int start;
    private int count;

    public WmiSharedGlyphVector(Font font, String text, FontRenderContext frc)
    {
        this(font.createGlyphVector(frc, text), 0, -1);
    }

    private WmiSharedGlyphVector(GlyphVector shared, int start, int count)
    {
        this.shared = shared;
        this.start = start;
        // A negative count means the rest of the shared vector from start on, which is how the
        // public constructor covers every glyph.
        this.count = count < 0 ? shared.getNumGlyphs() - start : count;
    }

    /**
     * Cuts this run at <code>startIndex</code>: this run keeps the glyphs before it, the
     * <code>length</code> glyphs from it on are dropped, and the glyphs after them are returned
     * as a new run over the same shared vector.
     */
    public GlyphVector splitVector(int startIndex, int length)
    {
        // Example: with start 3 and count 10, splitVector(4, 2) gives tailStart 6 and a tail at
        // shared index 9 holding 4 glyphs, and this run keeps 4 glyphs. When the dropped range
        // overruns the run, as in splitVector(8, 5), the min leaves an empty tail. This run is
        // shrunk only after the tail is built, because the tail is computed from the old count.
        int tailStart = Math.min(startIndex + length, count);
        WmiSharedGlyphVector tail = new WmiSharedGlyphVector(shared, start + tailStart, count - tailStart);
        count = startIndex;
        return tail;
    }

    /**
     * @return the distance from the start of this run to the glyph at <code>index</code>; an
     * index equal to the glyph count gives the run's advance.
     */
    public double getHorizontalOffset(int index)
    {
        // Both positions are in shared coordinates, so their difference is the run-relative x. An
        // index equal to count reads the position just after the run's last glyph.
        return shared.getGlyphPosition(start + index).getX() - shared.getGlyphPosition(start).getX();
    }

    private Point2D origin()
    {
        // Read afresh on every call, so moving glyph 0 through setGlyphPosition shifts the origin
        // that every later query subtracts.
        return shared.getGlyphPosition(start);
    }

    private Shape toRun(Shape s)
    {
        Point2D o = origin();
        return AffineTransform.getTranslateInstance(-o.getX(), -o.getY()).createTransformedShape(s);
    }

    public Font getFont()
    {
        return shared.getFont();
    }

    public FontRenderContext getFontRenderContext()
    {
        return shared.getFontRenderContext();
    }

    public void performDefaultLayout()
    {
        shared.performDefaultLayout();
    }

    public int getNumGlyphs()
    {
        return count;
    }

    public int getGlyphCode(int glyphIndex)
    {
        return shared.getGlyphCode(start + glyphIndex);
    }

    public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codeReturn)
    {
        return shared.getGlyphCodes(start + beginGlyphIndex, numEntries, codeReturn);
    }

    public Rectangle2D getLogicalBounds()
    {
        // An empty run returns an empty rectangle at (0, 0); otherwise the first glyph seeds the
        // rectangle, so (0, 0) is not folded into the union.
        Rectangle2D bounds = new Rectangle2D.Double();
        for (int i = 0; i < count; i++)
        {
            Rectangle2D r = getGlyphLogicalBounds(i).getBounds2D();
            if (i == 0)
                bounds.setRect(r);
            else
                bounds.add(r);
        }
        return bounds;
    }

    public Rectangle2D getVisualBounds()
    {
        return getOutline().getBounds2D();
    }

    public Shape getOutline()
    {
        return getOutline(0, 0);
    }

    public Shape getOutline(float x, float y)
    {
        GeneralPath path = new GeneralPath();
        for (int i = 0; i < count; i++)
        {
            // Each outline comes back already shifted to run coordinates, so the path needs only
            // the (x, y) offset.
            path.append(getGlyphOutline(i), false);
        }
        path.transform(AffineTransform.getTranslateInstance(x, y));
        return path;
    }

    public Shape getGlyphOutline(int glyphIndex)
    {
        return toRun(shared.getGlyphOutline(start + glyphIndex));
    }

    public Point2D getGlyphPosition(int glyphIndex)
    {
        Point2D o = origin();
        Point2D p = shared.getGlyphPosition(start + glyphIndex);
        return new Point2D.Double(p.getX() - o.getX(), p.getY() - o.getY());
    }

    public void setGlyphPosition(int glyphIndex, Point2D newPos)
    {
        Point2D o = origin();
        // The origin is added back to turn a run-relative position into the shared vector's
        // coordinates.
        shared.setGlyphPosition(start + glyphIndex, new Point2D.Double(newPos.getX() + o.getX(), newPos.getY() + o.getY()));
    }

    public AffineTransform getGlyphTransform(int glyphIndex)
    {
        return shared.getGlyphTransform(start + glyphIndex);
    }

    public void setGlyphTransform(int glyphIndex, AffineTransform newTX)
    {
        shared.setGlyphTransform(start + glyphIndex, newTX);
    }

    public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positionReturn)
    {
        // Fills x, y pairs through getGlyphPosition, so the values are run-relative; a null array
        // is allocated with two floats per entry.
        if (positionReturn == null)
            positionReturn = new float[numEntries * 2];
        for (int i = 0; i < numEntries; i++)
        {
            Point2D p = getGlyphPosition(beginGlyphIndex + i);
            positionReturn[2 * i] = (float)p.getX();
            positionReturn[2 * i + 1] = (float)p.getY();
        }
        return positionReturn;
    }

    public Shape getGlyphLogicalBounds(int glyphIndex)
    {
        return toRun(shared.getGlyphLogicalBounds(start + glyphIndex));
    }

    public Shape getGlyphVisualBounds(int glyphIndex)
    {
        return toRun(shared.getGlyphVisualBounds(start + glyphIndex));
    }

    public GlyphMetrics getGlyphMetrics(int glyphIndex)
    {
        return shared.getGlyphMetrics(start + glyphIndex);
    }

    public GlyphJustificationInfo getGlyphJustificationInfo(int glyphIndex)
    {
        return shared.getGlyphJustificationInfo(start + glyphIndex);
    }

    public boolean equals(GlyphVector set)
    {
        // Two runs are equal only when they read the same shared instance, by identity, over the
        // same range.
        if (!(set instanceof WmiSharedGlyphVector))
            return false;
        WmiSharedGlyphVector other = (WmiSharedGlyphVector)set;
        return other.shared == shared && other.start == start && other.count == count;
    }
}
