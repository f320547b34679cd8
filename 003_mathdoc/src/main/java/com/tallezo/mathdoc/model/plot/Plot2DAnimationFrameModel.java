package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * One frame of an animated plot: it is drawn only while the plot shows its frame number.
 */
public class Plot2DAnimationFrameModel extends AbstractPlotModel {

    private final int frameNumber;

    public Plot2DAnimationFrameModel(WmiMathDocumentModel doc, int frameNumber) {
        super(doc);
        this.frameNumber = frameNumber;
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_2D_ANIMATION_FRAME;
    }

    public int getFrameNumber() {
        return frameNumber;
    }
}
