package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

import java.awt.geom.GeneralPath;

/**
 * Represents a smooth curve through the model's points: between each pair of
 * points a cubic segment whose tangents follow the neighbouring points
 * (a Catmull-Rom spline). A closed structure wraps around to its first point.
 */
class G2DCubicSplinePrimitive extends G2DShapePrimitive implements G2DReusablePrimitive {

    public void update(G2DAbstractView view, GfxArray model) {
        GeneralPath path = new GeneralPath();
        if (model != null) {
            for (int s = 0; s < model.getStructureCount(); s++) {
                int count = model.getValueCount(s);
                if (count == 0) {
                    continue;
                }
                boolean closed = model.isClosed(s);
                path.moveTo((float) model.getXValueD(s, 0), (float) model.getYValueD(s, 0));
                int segments = closed ? count : count - 1;
                for (int i = 0; i < segments; i++) {
                    int i0 = index(i - 1, count, closed);
                    int i1 = i;
                    int i2 = index(i + 1, count, closed);
                    int i3 = index(i + 2, count, closed);
                    float x0 = (float) model.getXValueD(s, i0), y0 = (float) model.getYValueD(s, i0);
                    float x1 = (float) model.getXValueD(s, i1), y1 = (float) model.getYValueD(s, i1);
                    float x2 = (float) model.getXValueD(s, i2), y2 = (float) model.getYValueD(s, i2);
                    float x3 = (float) model.getXValueD(s, i3), y3 = (float) model.getYValueD(s, i3);
                    path.curveTo(x1 + (x2 - x0) / 6, y1 + (y2 - y0) / 6,
                                 x2 - (x3 - x1) / 6, y2 - (y3 - y1) / 6,
                                 x2, y2);
                }
                if (closed) {
                    path.closePath();
                }
            }
        }
        shape = path;
    }

    /**
     * Index of a neighbouring point: wraps around on a closed curve and stops at
     * the end points on an open one.
     */
    private static int index(int i, int count, boolean closed) {
        if (closed) {
            return (i + count) % count;
        }
        return Math.max(0, Math.min(count - 1, i));
    }
}
