/*
 * A paragraph model whose only override reports the TEXT_CONTAINER tag.
 */
package com.tallezo.mathdoc.model;

public class WmiTextContainerModel
    extends WmiParagraphModel
{

    public WmiTextContainerModel(WmiMathDocumentModel doc)
    {
        super(doc);
    }

    public WmiModelTag getTag()
    {
        return WmiModelTag.TEXT_CONTAINER;
    }

}
