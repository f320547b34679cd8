/*
 * Draws one tick of a 3-D plot axis and its label from model attributes: a line from the
 * "position" point along a given direction, and the label text in a bitmap font at that point.
 * Attributes are read through attribute(), which turns a missing attribute set or a refused read
 * into null. Label placement has its own order: calculatelabelOffset projects the position to
 * normalized device coordinates and stores the result in labelScreen, and getLabelBounds turns
 * that result into viewport pixels. Until calculatelabelOffset has run with a position,
 * getLabelBounds returns a box at the origin.
 */
package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.plot.PlotMatrixUtilities.Matrix4;
import com.tallezo.mathdoc.view.plot.PlotMatrixUtilities.Vector3;

import java.awt.Rectangle;

import javax.media.opengl.GL;

import com.sun.opengl.util.GLUT;

/**
 * A tickmark of a 3-D plot axis: a short line at its position (attribute "position", GL
 * coordinates {x, y, z}) and its label (attribute "label"); "custom" marks a tickmark the user
 * placed.
 */
public class Plot3DTickmarkView extends AbstractPlotView {

    /**
     * A single static GLUT instance, shared by every tickmark, renders the label strings.
     */
    private static final GLUT GLUT_INSTANCE = new GLUT();
    /**
     * Label size is estimated from these fixed per-character pixel sizes rather than measured from
     * the font.
     */
    private static final int CHAR_WIDTH = 6;
    private static final int CHAR_HEIGHT = 10;
    /**
     * Tick length in GL units; the direction is normalized first, so its own length has no effect.
     */
    private static final float TICK_LENGTH = 0.03f;

    /** The screen position of the label, set by calculatelabelOffset. */
    private Vector3 labelScreen = null;

    public Plot3DTickmarkView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public Plot3DTickmarkView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    /**
     * Returns null when the model refuses read access, so callers treat that the same as an absent
     * attribute.
     */
    private Object attribute(String name) {
        try {
            WmiAttributeSet attributes = getModel().getAttributesForRead();
            return attributes != null ? attributes.getAttribute(name) : null;
        } catch (WmiNoReadAccessException e) {
            return null;
        }
    }

    /**
     * An absent label gives the empty string, which has width 0 in the size estimates below.
     */
    private String getLabel() {
        Object label = attribute("label");
        return label != null ? label.toString() : "";
    }

    /**
     * The GL position of the tickmark, or null when it has none.
     */
    public Vector3 getTickmarkPositionGL() {
        Object position = attribute("position");
        // A float[] with fewer than three values leaves the missing coordinates at 0, but a
        // double[] must hold at least three values.
        if (position instanceof float[]) {
            return new Vector3((float[]) position);
        } else if (position instanceof double[]) {
            double[] p = (double[]) position;
            return new Vector3(p[0], p[1], p[2]);
        }
        return null;
    }

    public boolean isCustomTickmark() {
        // Only a Boolean TRUE counts as custom; any other value, including null, gives false.
        return Boolean.TRUE.equals(attribute("custom"));
    }

    /**
     * The diagonal of the label in pixels.
     */
    public float getTickmarkLabelDiagonal() {
        // Example: label "10" gives w = 12, so the diagonal is sqrt(144 + 100), about 15.6 pixels.
        int w = getLabel().length() * CHAR_WIDTH;
        return (float) Math.sqrt(w * w + CHAR_HEIGHT * CHAR_HEIGHT);
    }

    private Vector3 tickEnd(Vector3 tickDirection) {
        // Callers must check for a position first, since the copy is taken from
        // getTickmarkPositionGL without a null check.
        Vector3 end = getTickmarkPositionGL().copy();
        Vector3 step = tickDirection.copy();
        step.normalize();
        step.scale(TICK_LENGTH);
        end.add(step);
        return end;
    }

    public void drawTickmark(GL gl, Matrix4 modelView, Matrix4 projection, Vector3 tickDirection) {
        Vector3 position = getTickmarkPositionGL();
        // A tickmark with no position draws nothing.
        if (position != null) {
            Vector3 end = tickEnd(tickDirection);
            gl.glBegin(GL.GL_LINES);
            gl.glVertex3f(position.value(0), position.value(1), position.value(2));
            gl.glVertex3f(end.value(0), end.value(1), end.value(2));
            gl.glEnd();
        }
    }

    /**
     * Works out where the label lands on the screen (normalized device coordinates).
     */
    public void calculatelabelOffset(Matrix4 modelView, Matrix4 projection) {
        Vector3 position = getTickmarkPositionGL();
        if (position != null) {
            Vector3 screen = position.copy();
            // The model-view matrix is applied first, then the projection, and preMultiply divides
            // by w, so the result is in normalized device coordinates.
            screen.preMultiply(modelView);
            screen.preMultiply(projection);
            labelScreen = screen;
        }
    }

    /**
     * The bounds of the label in viewport pixels.
     */
    public Rectangle getLabelBounds(GL gl) {
        int[] viewport = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        int w = getLabel().length() * CHAR_WIDTH;
        if (labelScreen == null) {
            return new Rectangle(0, 0, w, CHAR_HEIGHT);
        }
        // NDC -1..1 maps onto the viewport width, and y is flipped so that pixel rows grow
        // downward. Example: labelScreen (0, 0) in viewport {0, 0, 400, 300} with a 12-pixel label
        // gives the box (194, 150, 12, 10).
        int x = (int) (viewport[0] + (labelScreen.value(0) + 1) / 2 * viewport[2]);
        int y = (int) (viewport[1] + (1 - labelScreen.value(1)) / 2 * viewport[3]);
        return new Rectangle(x - w / 2, y, w, CHAR_HEIGHT);
    }

    public void drawTickmarkLabel(GL gl, Matrix4 modelView, Matrix4 projection) {
        Vector3 position = getTickmarkPositionGL();
        if (position != null) {
            // The label is placed at the tick's own position, not at its far end.
            gl.glRasterPos3f(position.value(0), position.value(1), position.value(2));
            GLUT_INSTANCE.glutBitmapString(GLUT.BITMAP_HELVETICA_10, getLabel());
        }
    }
}
