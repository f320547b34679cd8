package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionBuilder;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPath;

/**
 * Interfaces the creation/destruction of views to the model
 */
public interface WmiViewFactory extends WmiModelListener, Cloneable
{

	/**
	 * Create a view to represent a particular model. The view will be created
	 * as a child of the specified composite view.
	 * 
	 * @param model
	 *            a <code>WmiModel</code> for which the view will be created.
	 * @param parentView
	 *            a <code>WmiCompositeView</code> that will serve as the
	 *            parent of the created view.
	 * @return a <code>WmiView</code> that can represent the specified model.
	 * @throws WmiNoReadAccessException
	 *             if the underlying model cannot be locked for reading at this
	 *             time.
	 */
	public WmiView createView(WmiModel model, WmiCompositeView parentView) throws WmiNoReadAccessException;


	/**
	 * Release a view created by this factory.
	 * 
	 * @param view
	 *            the view to be released
	 */
	public void releaseView(WmiView view);
	
	
	/**
	 * Sets the root view that this view factory manages.  Normally this would
	 * be set by the root view itself when the view is created.
	 * 
	 * @param rootView
	 *     The view to be set as the root of the view hierarchy managed by this factory. 
	 */
	public void setRootView(WmiMathDocumentView rootView);
	

	/**
	 * Return the controller appropriate for interacting with the specified view.
	 * This method is not generally used in practice, the controller object can
	 * be obtained directly from the view by invoking WmiView.getController().
	 * 
	 * @param view
	 *            the view to be interacted with
	 * @return the controller that can provide user interaction for the
	 *         specified view, or null if the specified view has no controller
	 *         associated with it
	 */
	public WmiController getController(WmiView view);
	

	/**
	 * Return a copy of the receiving view factory.  Each view factory should do a deep
	 * copy on all the controllers that it was managing.  They should make all the current
	 * controllers clones along with their corresponding inner controllers.  For example, 
	 * the table factory should make clones of the table controllers, since the controllers
	 * each reference inner controllers that are managed by a WmiMathDocumentController.  
	 * 
	 * @return a copy of the receiving view factory and its internal controllers
	 */
	public WmiViewFactory copyFactory();

	/**
	 * Update the receiving view factory based on an interaction event that occurred within
	 * a view.  For example, a table controller may make changes to the document's design mode
	 * based on documents it is responsible for.  Normally, these changes are passed upward to
	 * the enclosing document controller, but if that is not desired, these changes should be
	 * applied to the view factory which is responsible for the view.
	 * 
	 * @param view
	 *            the view in which the interaction occurred
	 * @param index
	 *            the offset within the view
	 */
	public void updateSelection(WmiView view, int index);


	/**
	 * Set the selection builder responsible for creating and destroying
	 * selections.  The selection builder is global for all selections managed
	 * by a document.
	 * 
	 * @param selectionBuilder
	 * 			A selection builder responsible for creating and destroying selections
	 * 			for the document.
	 */
	public void setSelectionBuilder(WmiSelectionBuilder selectionBuilder);

	/**
	 * Get the selection builder responsible for creating and destroying 
	 * selections.  The same selection builder should be used for the life
	 * of a document.
	 * 
	 * @return the selection builder responsible for creating and destroying selections
	 * 			managed by a document.
	 */
	public WmiSelectionBuilder getSelectionBuilder();


	/**
	 * Create a selection object using this factory's selection builder. 
	 * 
	 * @param start
	 *     a view path that indicates where the selection should start
	 * @param end
	 *    a view path that indicates where the selection should end
	 * @return
	 *    a selection object delimited by the specified view paths
	 */
	public WmiSelection createSelection(WmiViewPath start, WmiViewPath end);


	/**
	 * Release all internal resources used by this view factory, including views,
	 * controllers and selections.  
	 */
	public void releaseFactory();
}
