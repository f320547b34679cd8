package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public class WmiGenericCompositeModel extends WmiAbstractArrayCompositeModel
{
    /**
     * Fixed at construction; getTag returns whatever was passed, null included.
     */
    private WmiModelTag tag;

    public WmiGenericCompositeModel(WmiMathDocumentModel doc, WmiModelTag tag)
    {
        super(doc);
        this.tag = tag;
    }

    /**********************************************************************
     * Construct a model with the specified children
     *
     * @param doc The parent document to which this model belongs
     * @param children The children for this composite
     * @param tag The tag for this model
     *
     * @throws WmiInvalidModelInitializationException if any of the specified
     *          children is invalid.
     **********************************************************************
     */
    public WmiGenericCompositeModel(WmiMathDocumentModel doc, WmiModel[] children, WmiModelTag tag)
        throws WmiInvalidModelInitializationException
    {
        super(doc, children);
        this.tag = tag;
    }

    public WmiModelTag getTag()
    {
        return this.tag;
    }

    /**
     * Query whether this model is visible. Generic composite models are always visible.
     * @return true
     * @throws com.tallezo.mathdoc.exception.WmiNoReadAccessException
     */
    @Override
    public boolean isVisible() throws WmiNoReadAccessException {
        // Returns true regardless of content or document state. No read access is checked here,
        // even though the signature allows the exception.
        return true;
    }
}
