package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * An invisible model that serves as a placeholder for a deleted model.
 *
 */
public class WmiDeletePlaceholderModel extends WmiAbstractModel
{

    /**
     * The deleted model is kept so it can be retrieved later. The placeholder shares that model's
     * document.
     */
    WmiModel replace;

    public WmiDeletePlaceholderModel(WmiModel model)
    {
        super(model.getDocument());
        replace = model;
    }

    /**
     * Retrieve the <code>WmiModelTag</code> of this model.
     *
     * @return the <code>WmiModelTag</code> of this model, always <code>DELETE_PLACEHOLDER</code>.
     */
    public WmiModelTag getTag()
    {
        return WmiModelTag.DELETE_PLACEHOLDER;
    }

    public boolean isVisible() throws WmiNoReadAccessException
    {
        // The placeholder is always invisible, whatever the replaced model's visibility.
        return false;
    }

    public WmiModel getReplacedModel()
    {
        return replace;
    }

}
