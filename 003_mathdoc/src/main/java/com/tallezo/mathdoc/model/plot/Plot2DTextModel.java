package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * A text node of a 2-D plot (a title or caption, or their container, or a TEXT label placed at
 * a point of the data); the tag tells which.
 */
public class Plot2DTextModel extends AbstractPlotModel {

    private static final String TEXT = "text";
    private static final String POSITION = "position";

    private final PlotModelTag tag;

    public Plot2DTextModel(WmiMathDocumentModel doc, PlotModelTag tag) {
        super(doc);
        this.tag = tag;
    }

    public WmiModelTag getTag() {
        return tag;
    }

    public String getText() throws WmiNoReadAccessException {
        Object text = getAttributesForRead().getAttribute(TEXT);
        return text != null ? text.toString() : null;
    }

    public void setText(String text) throws WmiNoWriteAccessException {
        addAttribute(TEXT, text);
    }

    /**
     * The point {x, y} of the data a TEXT label is placed at; null for a title or caption.
     */
    public double[] getPosition() throws WmiNoReadAccessException {
        return (double[]) getAttributesForRead().getAttribute(POSITION);
    }

    public void setPosition(double x, double y) throws WmiNoWriteAccessException {
        addAttribute(POSITION, new double[] {x, y});
    }
}
