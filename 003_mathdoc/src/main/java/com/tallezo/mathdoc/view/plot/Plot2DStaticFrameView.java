package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.plot.Plot3DCanvasAttributeSet;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * The view of a frame of a plot (a still frame, or one frame of an animation); a frame may
 * carry its own orientation and viewpoint.
 */
public class Plot2DStaticFrameView extends AbstractPlotContainerView {

    public Plot2DStaticFrameView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public Plot2DStaticFrameView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    private Object attribute(Object key) {
        try {
            WmiAttributeSet attributes = getModel().getAttributesForRead();
            return attributes != null ? attributes.getAttribute(key) : null;
        } catch (WmiNoReadAccessException e) {
            return null;
        }
    }

    /**
     * The frame's own rotation, or null when it uses the plot's.
     */
    public PlotMatrixUtilities.Matrix3 getRotation() {
        Object rotation = attribute(Plot3DCanvasAttributeSet.ROTATION_KEY);
        return rotation instanceof PlotMatrixUtilities.Matrix3 ? (PlotMatrixUtilities.Matrix3) rotation : null;
    }

    /**
     * Sets the projection for the frame's own viewpoint ("viewpoint" attribute: the eye position
     * {x, y, z}); returns false when the frame has none and the canvas's default is used.
     */
    public boolean setViewpoint(GL gl, GLU glu, float aspectRatio, float fieldOfView, int frameCount) {
        Object viewpoint = attribute("viewpoint");
        if (!(viewpoint instanceof double[]) || ((double[]) viewpoint).length < 3) {
            return false;
        }
        double[] eye = (double[]) viewpoint;
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        glu.gluPerspective(fieldOfView, aspectRatio, 0.1, 100.0);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        glu.gluLookAt(eye[0], eye[1], eye[2], 0, 0, 0, 0, 1, 0);
        return true;
    }
}
