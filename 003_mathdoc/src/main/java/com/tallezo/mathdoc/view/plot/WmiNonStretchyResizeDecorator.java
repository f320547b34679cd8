package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiResizeDecorator;

import java.awt.Rectangle;

/**
 * The decoration of a plot that the user may not resize: its bounds are shown but it has no
 * hotspot to drag.
 */
public class WmiNonStretchyResizeDecorator extends WmiResizeDecorator {

    public WmiNonStretchyResizeDecorator(WmiMathDocumentView docView) {
        super(docView);
    }

    protected int selectedHotspot(int x, int y, Rectangle bounds) {
        return HOTSPOT_NONE;
    }
}
