package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;

import java.awt.geom.Rectangle2D;

/**
 * Visits each element of a drawing selection, see
 * {@link G2DSelectionController#iterateThroughSelection}.
 */
public interface G2DSelectionVisitor {

	/**
	 * @param highlighter the highlighter through which the view is edited
	 * @param view the selected view
	 * @param referenceBounds the bounds of the first selected view
	 */
	public void visitView(G2DViewHighlighter highlighter, G2DMutableView view, Rectangle2D referenceBounds)
			throws WmiNoReadAccessException, WmiNoWriteAccessException;
}
