/*
 * Checks the rotation and translation helpers of PlotMatrixUtilities: Euler angles built into a
 * matrix come back out of it, and matrices compose and act on vectors in the order given.
 */
package com.tallezo.mathdoc.view.plot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallezo.mathdoc.view.plot.PlotMatrixUtilities.Matrix3;
import com.tallezo.mathdoc.view.plot.PlotMatrixUtilities.Matrix4;
import com.tallezo.mathdoc.view.plot.PlotMatrixUtilities.Vector3;

import org.junit.jupiter.api.Test;

/**
 * The rotations a 3-D plot is turned with.
 */
class PlotMatrixUtilitiesTest {

    @Test
    void eulerAnglesGiveTheirRotationBack() {
        // The angles read back within 1e-5 of those the matrix was built from, in the same order.
        float[] angles = PlotMatrixUtilities.calculateThetaPhiPsi(PlotMatrixUtilities.thetaPhiPsiMatrix(0.3, 1.1, -0.7));
        assertEquals(0.3, angles[0], 1e-5);
        assertEquals(1.1, angles[1], 1e-5);
        assertEquals(-0.7, angles[2], 1e-5);
    }

    @Test
    void matricesTurnAndMoveVectorsInOrder() {
        // a quarter turn about z takes x to y
        Vector3 v = new Vector3(1, 0, 0);
        v.preMultiply(PlotMatrixUtilities.rotationZMatrix(Math.PI / 2));
        assertEquals(0, v.value(0), 1e-6);
        assertEquals(1, v.value(1), 1e-6);
        // translate after turning: T * R
        Matrix4 m = PlotMatrixUtilities.translationMatrix(new Vector3(5, 0, 0));
        // postMultiply puts the rotation on the right, so m is T times R: (1,0,0) first turns to
        // (0,1,0), then shifts to (5,1,0).
        m.postMultiply(new Matrix4(PlotMatrixUtilities.rotationZMatrix(Math.PI / 2)));
        Vector3 w = new Vector3(1, 0, 0);
        w.preMultiply(m);
        assertEquals(5, w.value(0), 1e-6);
        assertEquals(1, w.value(1), 1e-6);
        Matrix3 r = PlotMatrixUtilities.getRotationComponent(m);
        // Entry (0,1) of a quarter turn about z is minus sine, so -1, which shows the rotation
        // part comes back without the shift.
        assertEquals(-1, r.get(0, 1), 1e-6);
        assertEquals(5, PlotMatrixUtilities.getTranslationVector(m).value(0), 1e-6);
    }
}
