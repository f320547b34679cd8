package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

import java.awt.Point;

/**
 * Moves the document's position marker to the view nearest a point, then scrolls the marker into
 * view.
 */
public class WmiPointPositionUpdateHandler implements WmiPositionUpdateHandler {

    private WmiMathDocumentView docView;
    private Point point;

    public WmiPointPositionUpdateHandler(WmiMathDocumentView docView, Point pt) {
        this.docView = docView;
        this.point = pt;
    }

    /**
     * Sets the document position to the nearest view that
     * represents the location specified by the point position.
     */
    @Override
    public void updatePosition() throws WmiNoReadAccessException {
        WmiViewPosition pos = WmiViewUtil.findNearestView(docView, point);

        // If no nearest view is found, the marker is left unchanged.
        if (pos != null) {
            WmiPositionedView view = pos.getView();
            int offset = pos.getOffset();

            view.setPositionMarker(offset);

            // scroll the position marker into view
            WmiPositionMarker marker = docView.getPositionMarker();
            if (marker != null) {
                marker.scrollVisible();
            }
        }

    }
}
