package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;

import java.util.HashSet;
import java.util.Iterator;

/**
 * A selection built from whole views plus other selections. contains combines their answers, and a
 * full match wins over a partial one.
 */
public class WmiAggregateSelection implements WmiSelection {
	
	private WmiMathDocumentView docView = null;
	/**
	 * Views held here count as completely selected.
	 */
	private HashSet views = new HashSet();
	private HashSet selections = new HashSet();

	public WmiAggregateSelection(WmiMathDocumentView docView){
		this.docView = docView;
	}
	
    /**
     * Call to determine if the view passed in as an argument is contained in the Selection.
     * 
     * @param view the WmiView representing the node to test the selection for.
     * @return    an indication of the degree to which the object passed in as an argument is selected
     *            1 - the view passed in is partially selected
     *            2 - the view passed in is completely selected
     *            0 - the view passed in is unselected by this selection.
     */
	public int contains(WmiView view) {
		// A view held directly is fully selected (2). Otherwise the component selections are
		// asked: the first full answer returns at once, and any partial answer gives 1.
		int status = 0;
		if(!this.views.contains(view)){
			Iterator it = selections.iterator();
			while(it.hasNext()){
				WmiSelection selection = (WmiSelection)it.next();
				switch(selection.contains(view)){
				case 1: status = 1;
				break;
				case 2: status = 2;
					return status;
				default:
					// don't care
				}
			}
		}
		else {
			status = 2;
		}
		return status;
	}

	public boolean contains(WmiView view, int offset) {
		return false;
	}

    /**
     * Call to determine if the path passed in as an argument is contained in the Selection.
     * 
     * @param path the WmiViewPath representing the node to test the selection for.
     * @return    an indication of the degree to which the object passed in as an argument is selected
     *            1 - the view passed in is partially selected
     *            2 - the view passed in is completely selected
     *            0 - the view passed in is unselected by this selection.
     */
	public int contains(WmiViewPath path) {
		// Component selections are checked first. Only if none of them matches are the directly
		// held views tested, and any overlap between one of those views and the path gives partial
		// (1), never full.
		int status = 0;
		Iterator it = selections.iterator();
		while(it.hasNext()){
			WmiSelection sel = (WmiSelection)it.next();
			switch(sel.contains(path)){
			case 1: status = 1;
			break;
			case 2: status = 2;
				return status;
			default:
				// don't care
			}
		}
		if(status==0){
			it = views.iterator();
			WmiViewPathInterval interval = new WmiViewPathInterval(docView, path, path);
			while(it.hasNext()){
				WmiView view = (WmiView)it.next();
				switch(interval.contains(view)){
					case 1:
					case 2:
						status = 1;
						return status;
					default:
				}
			}
		}
		return status;
	}

    /**
     * Determines if the caret should be drawn while this selection is active.
     * An aggregate selection always hides the caret.
     * 
     * @return true if the caret should be hidden.
     */
	public boolean hideCaret() {
		return true;
	}

	public WmiViewPath getSelectionStartPath() {
		return null;
	}

	public WmiViewPath getSelectionEndPath() {
		return null;
	}

	public boolean isCompoundSelection() {
		return true;
	}
	
	/**
	 * Removes the view's model from its parent model. If the index is out of range, the stack
	 * trace is printed and the removal is skipped.
	 */
	protected void deleteView(WmiView view) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		WmiModel model = view.getModel();
		WmiCompositeModel parent = model.getParent();
		try {
			parent.removeChild(model);
		} catch (WmiModelIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	public void deleteSelection() {
		Iterator it = getViewIterator();
		try {
			// All views are removed under one write lock, followed by a single update. The
			// selection reset is requested before that update is issued.
			WmiModelLock.writeLock(docView.getModel(), true);
			while(it.hasNext()){
				WmiView view = (WmiView)it.next();
				deleteView(view);
			}
			docView.resetSelectionOnUpdate();
			docView.getModel().update("Delete Selection");
		} 
		catch (WmiNoReadAccessException nrae) {
			nrae.printStackTrace();
		}
		catch (WmiNoWriteAccessException nwae) {
			nwae.printStackTrace();
		}
		catch (WmiNoUpdateAccessException nuae) {
			nuae.printStackTrace();
		}
		finally {
			WmiModelLock.writeUnlock(docView.getModel());
		}		
	}

	public void replaceSelection(String contents) {

	}

	public void resync() {

	}

	public boolean isReadOnly() throws WmiNoReadAccessException {
		return false;
	}

	public boolean isValid() {
		return true;
	}

	public void updateSelection(WmiViewPath path) {

	}
	
	public void add(WmiView view){
		views.add(view);
		// Adding or removing a view refreshes the document's context so it matches the new view
		// set.
		docView.getContextManager().setContextForDocument(docView);
	}
	
	/**
	 * Another aggregate is flattened by copying in its views and selections rather than nesting
	 * it, and the sets drop duplicates. Unlike add(WmiView), this does not refresh the document
	 * context.
	 */
	public void add(WmiSelection sel){
		if(sel instanceof WmiAggregateSelection){
			views.addAll(((WmiAggregateSelection)sel).views);
			selections.addAll(((WmiAggregateSelection)sel).selections);
		}
		else {
			this.selections.add(sel);
		}
	}
	
	public void remove(WmiView view){
		views.remove(view);
		docView.getContextManager().setContextForDocument(docView);
	}
	
	/**
	 * Empties both sets without refreshing the document context.
	 */
	public void clear(){
		this.views.clear();
		this.selections.clear();
	}
	
	public int getViewCount() {
	    return this.views.size();
	}
	
	public Iterator getViewIterator(){
		return this.views.iterator();
	}
	
	public Iterator getSelectionIterator(){
		return this.selections.iterator();
	}

	public WmiHighlightPainter getSelectionHighlighter() {
		return null;
	}

	public void repaintDirtyRegions() {
	}

	public boolean getModelInterval(WmiModel[] models, int[] offsets) {
		return false;
	}

	public WmiMathDocumentView getSourceDocument() {
		return docView;
	}

}
