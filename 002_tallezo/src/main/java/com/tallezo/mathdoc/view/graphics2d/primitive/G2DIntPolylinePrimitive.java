package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

import java.awt.geom.GeneralPath;

/**
 * Represents a polyline through the model's points, on whole pixel
 * coordinates. Each structure of the model is one line; a closed structure is
 * a polygon.
 */
class G2DIntPolylinePrimitive extends G2DShapePrimitive implements G2DReusablePrimitive {

    public void update(G2DAbstractView view, GfxArray model) {
        GeneralPath path = new GeneralPath();
        if (model != null) {
            for (int s = 0; s < model.getStructureCount(); s++) {
                int count = model.getValueCount(s);
                for (int i = 0; i < count; i++) {
                    // read as double (any point format), placed on whole pixels
                    int px = (int) Math.round(model.getXValueD(s, i));
                    int py = (int) Math.round(model.getYValueD(s, i));
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                if (count > 0 && model.isClosed(s)) {
                    path.closePath();
                }
            }
        }
        shape = path;
    }
}
