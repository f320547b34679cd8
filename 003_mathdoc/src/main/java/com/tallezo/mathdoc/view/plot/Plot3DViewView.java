package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.plot.PlotViewModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

/**
 * The view of a 3-D plot view: maps the view's coordinate range {xmin, xmax, ymin, ymax, zmin,
 * zmax} onto GL space, each coordinate onto -VIEW_RANGE..VIEW_RANGE, and holds the axis and
 * component views.
 */
public class Plot3DViewView extends AbstractPlotContainerView implements PlotViewView {

    public Plot3DViewView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public Plot3DViewView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    public int getViewNumber() {
        return 0;
    }

    private double[] getExtents() {
        double[] extents = ((PlotViewModel) getModel()).getCoordinateExtents();
        if (extents == null || extents.length < 6) {
            return new double[] {-1, 1, -1, 1, -1, 1};
        }
        return extents;
    }

    /**
     * The GL position of the coordinate c of the given dimension.
     */
    private static float toGL(double c, double min, double max) {
        double span = max - min;
        return (float) (span != 0 ? ((c - min) / span * 2 - 1) * Plot3DRangeViewMapper.VIEW_RANGE : 0);
    }

    /**
     * Converts the point (x, y, z) to GL space into glPoint.
     */
    public void convertOnePoint(double[] point, float[] glPoint) {
        double[] e = getExtents();
        for (int d = 0; d < 3 && d < point.length && d < glPoint.length; d++) {
            glPoint[d] = toGL(point[d], e[2 * d], e[2 * d + 1]);
        }
    }

    /**
     * The data in GL space.
     */
    public GfxArray convertData(GfxArray data) {
        double[] e = getExtents();
        double[][][] result = new double[data.getStructureCount()][][];
        boolean[] closed = new boolean[result.length];
        for (int s = 0; s < result.length; s++) {
            int n = data.getValueCount(s);
            result[s] = new double[3][n];
            for (int v = 0; v < n; v++) {
                result[s][0][v] = toGL(data.getXValueD(s, v), e[0], e[1]);
                result[s][1][v] = toGL(data.getYValueD(s, v), e[2], e[3]);
                result[s][2][v] = data.getDimensionCount() > 2 ? toGL(data.getZValueD(s, v), e[4], e[5]) : 0;
            }
            closed[s] = data.isClosed(s);
        }
        return GfxArrayFactory.createMultiStructureArrayD(result, closed);
    }

    /**
     * The data as fractions 0..1 of the view's range in each coordinate.
     */
    public GfxArray fractionData(GfxArray data) {
        double[] e = getExtents();
        double[][][] result = new double[data.getStructureCount()][][];
        for (int s = 0; s < result.length; s++) {
            int n = data.getValueCount(s);
            result[s] = new double[3][n];
            for (int v = 0; v < n; v++) {
                for (int d = 0; d < 3; d++) {
                    double value = d == 0 ? data.getXValueD(s, v) : d == 1 ? data.getYValueD(s, v)
                        : data.getDimensionCount() > 2 ? data.getZValueD(s, v) : 0;
                    double span = e[2 * d + 1] - e[2 * d];
                    result[s][d][v] = span != 0 ? (value - e[2 * d]) / span : 0;
                }
            }
        }
        return GfxArrayFactory.createMultiStructureArrayD(result, new boolean[result.length]);
    }

    /**
     * The shape (in GL space) with the points outside the GL extents made NaN, so they are not
     * drawn; the colours keep their places.
     */
    AbstractPlot3DComponentView.Shape3D clipData(AbstractPlot3DComponentView.Shape3D shape) {
        GfxArray data = shape.getData();
        float[] limits = getScaledGLExtents();
        double[][][] result = new double[data.getStructureCount()][][];
        boolean[] closed = new boolean[result.length];
        for (int s = 0; s < result.length; s++) {
            int n = data.getValueCount(s);
            result[s] = new double[3][n];
            for (int v = 0; v < n; v++) {
                double[] p = {data.getXValueD(s, v), data.getYValueD(s, v), data.getZValueD(s, v)};
                boolean inside = true;
                for (int d = 0; d < 3; d++) {
                    inside &= p[d] >= limits[2 * d] - 1e-6 && p[d] <= limits[2 * d + 1] + 1e-6;
                }
                for (int d = 0; d < 3; d++) {
                    result[s][d][v] = inside ? p[d] : Double.NaN;
                }
            }
            closed[s] = data.isClosed(s);
        }
        return new AbstractPlot3DComponentView.Shape3D(GfxArrayFactory.createMultiStructureArrayD(result, closed), shape.getColourData());
    }

    /**
     * The GL extents {xmin, xmax, ymin, ymax, zmin, zmax} of the view's range.
     */
    public float[] getScaledGLExtents() {
        float r = (float) Plot3DRangeViewMapper.VIEW_RANGE;
        return new float[] {-r, r, -r, r, -r, r};
    }

    /**
     * The orientation of the plot changed: the axes place their labels again.
     */
    public void changeOrientation() {
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof Plot3DAxisView) {
                ((Plot3DAxisView) child).changeOrientation();
            }
        }
    }
}
