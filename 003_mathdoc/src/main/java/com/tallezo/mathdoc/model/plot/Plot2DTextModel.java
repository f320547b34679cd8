package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * A text node of a 2-D plot (a title or caption, or their container); the tag tells which.
 */
public class Plot2DTextModel extends AbstractPlotModel {

    private static final String TEXT = "text";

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
}
