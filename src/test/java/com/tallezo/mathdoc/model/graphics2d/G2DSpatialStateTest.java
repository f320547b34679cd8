/*
 * Tests 2-D geometry helpers. The first test checks that `G2DSpatialState` maps a point by scale,
 * then translation, then a rotation about its set origin. It also checks that the inverse maps the
 * point back and that a copy keeps the rotation. The second test checks that a mutable copy of a
 * point array can be edited without changing its source, and that a transformed copy moves every
 * point.
 */
package com.tallezo.mathdoc.model.graphics2d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

class G2DSpatialStateTest {

    /** Scale and translation place the model, the rotation then turns it about the world origin. */
    @Test
    void transformScalesTranslatesThenRotatesAboutOrigin() throws Exception {
        G2DSpatialState state = new G2DSpatialState();
        state.setScale(2, 2);
        state.setTranslation(10, 0);
        state.setOrigin(10, 0);
        // Worked through: (1,0) scaled by 2 gives (2,0), and translated by 10 gives (12,0). Its
        // offset from the origin (10,0) is (2,0). A quarter turn makes that offset (0,2), so the
        // point lands at (10,2).
        state.rotateByRadians(Math.PI / 2);

        Point2D p = new Point2D.Double(1, 0);
        state.transform(p, p);            // (12,0) turned a quarter about (10,0)
        assertEquals(10.0, p.getX(), 1e-9);
        assertEquals(2.0, p.getY(), 1e-9);
        state.inverseTransform(p, p);
        assertEquals(1.0, p.getX(), 1e-9);
        assertEquals(0.0, p.getY(), 1e-9);

        G2DSpatialState copy = new G2DSpatialState(state);
        copy.translateBy(5, 0);
        // The copy takes over the rotation, and a later translation leaves the rotation alone.
        assertEquals(Math.PI / 2, copy.getRotationRadians(), 1e-12);
    }

    /** Mutable copies hold the same points and closed flags, and edits do not reach the source. */
    @Test
    void mutableCopiesAndTransformedCopies() {
        GfxArray square = GfxArrayFactory.createSingleStructureArrayF(
            new float[][] {{0, 1, 1, 0}, {0, 0, 1, 1}}, true);
        GfxMutableArray copy = GfxArrayFactory.createMutableInstance(square);
        assertEquals(4, copy.getValueCount(0));
        assertEquals(true, copy.isClosed(0));
        copy.setValue2F(2, 5f, 6f);
        // Point 2 gets x=5. Deleting one value at index 0 shifts it down to index 1, which the
        // next assertions check. The source still has x=1 at index 2.
        copy.deleteValue(0, 0, 1);
        assertEquals(3, copy.getValueCount(0));
        assertEquals(5f, copy.getXValueF(0, 1));
        assertEquals(1f, square.getXValueF(0, 2));

        GfxArray moved = GfxArrayFactory.createTransformedInstance(square, AffineTransform.getTranslateInstance(3, 4));
        // The translation adds 3 to every x and 4 to every y. Point 1 has x=1, which becomes 4,
        // and point 2 has y=1, which becomes 5.
        assertEquals(4f, moved.getXValueF(0, 1));
        assertEquals(5f, moved.getYValueF(0, 2));
        assertEquals(2, moved.getDimensionCount());
    }
}
