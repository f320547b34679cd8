package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DCompoundHighlighter;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Collection of functions for selections.
 * 
 */
public final class G2DSelectionController {
	
	
	/**
	 * Iterates the elements of a selection and commits updated data node by node
	 *  
	 * @param currentView view used to find the document view holding the selection
	 * @param visitor visitor object who's {@link G2DSelectionVisitor#visitView(G2DViewHighlighter, 
	 *                G2DMutableView, Rectangle2D)} method will be called on each element
	 * @param undoString string to use for undo purposes
	 * @param forceSelectionUpdate reset the selection even if its highlighter is a compound highlighter
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoUpdateAccessException
	 */
	public static void iterateThroughSelection(WmiView currentView, G2DSelectionVisitor visitor, String undoString, boolean forceSelectionUpdate) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiNoUpdateAccessException {
		// Assumes the document view holds a G2DSelection with at least one view. The first
		// selected view supplies the canvas and reference bounds shared by every visit.
		WmiMathDocumentView docView = currentView.getDocumentView();
		WmiMathDocumentModel doc = (WmiMathDocumentModel)docView.getModel();
		G2DDrawingContext context = docView.getDrawingContext();
		G2DToolContext toolContext = context.getToolContext();
		G2DSelection selection = (G2DSelection)docView.getSelection();
		G2DCanvasView canvasView = (G2DCanvasView)context.getCanvasView(selection.getFirstSelectedView());
		// Read once before the loop, so every visit compares against the same reference, for
		// example when aligning.
		Rectangle2D refBounds = selection.getFirstSelectedView().getTransformedBounds(null);
		
		// iterate through the views and allow processing by the visitor object
		for (Iterator i = selection.getViewIterator(); i.hasNext(); ) {
			G2DMutableView view = (G2DMutableView)i.next();
			// Each view is edited through the highlighter of the manipulator registered for its
			// model's tag.
			G2DViewHighlighter vh = toolContext.getManipulator(view.getModel().getTag()).createHighlighter(view, canvasView);
			visitor.visitView(vh, view, refBounds);
		}
		
		// force the model to update so the visited changes take effect
		doc.update(undoString);
		
		// reset the selection unless it uses a compound highlighter and no update is forced
		G2DViewHighlighter hl = (G2DViewHighlighter)selection.getSelectionHighlighter();
		G2DSelectionTool tool = toolContext.getSelectionTool();
		// A compound highlighter keeps its selection unless a reset is forced.
		if (!(hl instanceof G2DCompoundHighlighter) || forceSelectionUpdate) {
			tool.setSelection(canvasView, selection);
		}
	}
	

	
	/**
	 * Tool function for moving a view
	 * 
	 * @param view to move
	 * @param offsetX relative distance to move in the horizontal direction
	 * @param offsetY relative distance to move in the vertical direction
	 * @throws WmiNoWriteAccessException
	 */
	public static void moveView(G2DViewHighlighter view, float offsetX, float offsetY) throws WmiNoWriteAccessException {
		// create new bounds
		Rectangle2D bounds = view.getBounds2D();
		// Size is kept and only the position shifts. Bounds (10,20,30,40) with offset (5,-5)
		// become (15,15,30,40), centred at (30,35).
		bounds = new Rectangle2D.Double(bounds.getX() + offsetX, bounds.getY() + offsetY, bounds.getWidth(), bounds.getHeight());
		
		// apply bounds, get spatial state, adjust data, re-set the spatial state and commit
		view.setBounds(bounds);
		G2DSpatialState state = view.getSpatialState();
		// Keeps the spatial origin at the centre of the moved bounds.
		state.setOrigin(bounds.getCenterX(), bounds.getCenterY());
		view.setSpatialState(state);
		// Commit comes last so the bounds and the spatial state are written together.
		view.commit();
	}
	
	

    
	/**
	 * Ensure object cannot be instantiated
	 */
	private G2DSelectionController() {
		
	}
}
