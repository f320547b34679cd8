package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

/**
	WmiViewBuilder - Provides a factory method for creating initialized views.
 */
public interface WmiViewBuilder
{
	/**
	 * Creates a new view that matches with the given model, and sets up the view
	 * with it.  The model should be read locked (and model objects read unlocked)
     * when the view is generated.
	 *
	 * @param model the model to create a view for.  Should not be null.
     * @param docview the view in which the newly created view will live
	 * @return the created view.
	 */
	WmiView createView(WmiModel model, WmiMathDocumentView docview) throws WmiNoReadAccessException;
}
