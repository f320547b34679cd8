/*
 * Declares what the creation tool asks of each drawable kind: the new model, a highlighter for
 * dragging it into shape, and an undo label.
 */
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;

import java.awt.geom.Point2D;

/**
 * 
 * Creates and initializes instances of G2D Models for insertion in the document.
 * 
 */
public interface G2DObjectFactory {
	/**
	 * Receives the mouse-press point; the returned model is appended to the insertion parent under
	 * the canvas write lock.
	 */
	public G2DModel createObject(Point2D loc, WmiMathDocumentModel doc, WmiAttributeSet defaultAtts) throws WmiNoReadAccessException, WmiNoWriteAccessException;
	public G2DViewHighlighter createHighlighter(G2DMutableView view, G2DCanvasView canvas);
	/**
	 * Labels the single undo edit that spans creation and dragging.
	 */
	public String getLocalizedUndoString();
}
