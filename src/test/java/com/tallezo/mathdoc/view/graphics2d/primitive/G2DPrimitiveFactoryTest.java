/*
 * Checks the drawing primitives that the factory builds from point arrays, and the helper that
 * finds where a line meets a rectangle's outline. Each primitive gets a two-row array of x and y
 * values, and its bounds and hits are compared with fixed numbers. Passing true to contains tests
 * the fill and false tests only the outline. One primitive is handed back to the factory with a
 * new model to show it is reused. The second test checks where a ray from the rectangle's centre
 * toward a point crosses its edge.
 */
package com.tallezo.mathdoc.view.graphics2d.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.view.graphics2d.intersection.G2DIntersection;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

/**
 * Drawing primitives built by the factory from their models: bounds, hit testing of fill and
 * outline, reuse on a new model; and where a line through a shape meets its outline.
 */
class G2DPrimitiveFactoryTest
{
    /**
     * For ovals and diamonds the second point is width and height, not a far corner: (10,20) and
     * (100,50) give bounds 10..110 by 20..70.
     */
    private static GfxArray points(float[] xs, float[] ys, boolean closed)
    {
        return GfxArrayFactory.createSingleStructureArrayF(new float[][] { xs, ys }, closed);
    }

    @Test
    void primitivesFollowTheirModels()
    {
        G2DPrimitiveFactory factory = G2DPrimitiveFactory.getInstance();
        // origin (10,20), size 100x50
        G2DDrawingPrimitive oval = factory.createPrimitive(null, points(new float[] { 10, 100 }, new float[] { 20, 50 }, false), G2DPrimitiveFactory.OVAL);
        assertEquals(new Rectangle2D.Float(10, 20, 100, 50), oval.getBounds());
        // (60,45) is the centre of those bounds, so it counts for the fill.
        assertTrue(oval.contains(new Point2D.Float(60, 45), true));
        assertFalse(oval.contains(new Point2D.Float(60, 45), false), "the interior is no outline hit");
        // (11,45) is one unit inside the left edge at x = 10, on the middle row, and the test
        // expects it to count as an outline hit.
        assertTrue(oval.contains(new Point2D.Float(11, 45), false), "the outline is hit");
        // (12,22) is inside the bounding box, but the ellipse curves away from that corner.
        assertFalse(oval.contains(new Point2D.Float(12, 22), true), "the corner of the bounds is outside the oval");

        // a new model reuses the primitive
        G2DDrawingPrimitive moved = factory.createPrimitive(null, null, points(new float[] { 0, 10 }, new float[] { 0, 10 }, false), oval, G2DPrimitiveFactory.OVAL);
        // The overload that takes the old primitive hands back the same object, now bounded by the
        // new points.
        assertSame(oval, moved);
        assertEquals(new Rectangle2D.Float(0, 0, 10, 10), moved.getBounds());

        // the corner arcs (third point) are read after the bounds
        G2DDrawingPrimitive round = factory.createPrimitive(null, points(new float[] { 0, 100, 40 }, new float[] { 0, 100, 40 }, false), G2DPrimitiveFactory.ROUND_RECTANGLE);
        // A third value of 40 rounds the corners, so (2,2) falls outside while (50,2) on the
        // straight top edge is still filled.
        assertFalse(round.contains(new Point2D.Float(2, 2), true));
        assertTrue(round.contains(new Point2D.Float(50, 2), true));

        G2DDrawingPrimitive diamond = factory.createPrimitive(null, points(new float[] { 0, 100 }, new float[] { 0, 100 }, false), G2DPrimitiveFactory.DIAMOND);
        assertTrue(diamond.contains(new Point2D.Float(50, 50), true));
        // (5,5) is in a corner of the 100 x 100 bounds, which the diamond leaves out.
        assertFalse(diamond.contains(new Point2D.Float(5, 5), true));

        // lines and splines pass through their points
        GfxArray path = points(new float[] { 0, 50, 100 }, new float[] { 0, 50, 0 }, false);
        G2DDrawingPrimitive polyline = factory.createPrimitive(null, path, G2DPrimitiveFactory.POLYLINE);
        G2DDrawingPrimitive spline = factory.createPrimitive(null, path, G2DPrimitiveFactory.SPLINE);
        assertTrue(polyline.contains(new Point2D.Float(25, 25), false));
        // The spline passes through the middle point (50,50), just as the polyline passes through
        // (25,25) on its first segment.
        assertTrue(spline.contains(new Point2D.Float(50, 50), false));
        // The spline spans the first and last x values, 0 to 100, to within half a unit.
        assertEquals(100, spline.getBounds().getWidth(), 0.5);
    }

    @Test
    void lineThroughTheCentreMeetsTheOutline()
    {
        Rectangle2D box = new Rectangle2D.Double(0, 0, 100, 50);
        // The point (200,25) is straight right of the centre (50,25), so the ray leaves through
        // the right edge at (100,25).
        assertEquals(new Point2D.Double(100, 25), G2DIntersection.findIntersections(box, 200, 25));
        // a point inside: the nearest crossing on the ray through it
        assertEquals(new Point2D.Double(50, 0), G2DIntersection.findIntersections(box, 50, 10));
        assertNull(G2DIntersection.findIntersections(box, 50, 25), "the centre gives no direction");
    }
}
