package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelPathInterval;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiTextCollector;

import java.awt.Point;
import java.awt.Rectangle;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleText;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Accessible text for a composite view.  The text of the composite is the
 * concatenation of the accessible text of its child views.
 * 
 */
public class WmiAccessibleTextComposite implements AccessibleText {
	
	/**
	 * Character indexes in this class are offsets into the text of this view's children, taken in
	 * child order.
	 */
	protected WmiCompositeView view = null;
	/**
	 * Filled in by getCharCount on first use and reused after that.
	 */
	protected AccessibleContext context = null;
	
	/**
	 * This constructor sets up the text composite for the view that has been passed in.
	 * 
	 * @param parentView the parent view of this text composite.
	 */
	public WmiAccessibleTextComposite(WmiCompositeView parentView){
		this.view = parentView;
	}

	/**
	 * This method should retrieve the index of the character from the root TextView
	 * for this tree given the coordinates of the click passed in.
	 */
	public int getIndexAtPoint(Point point) {
		// Adds up the text lengths of the children before the child nearest the point, then adds
		// that child's own index. Only children whose context is a WmiAccessibleView count toward
		// the sum. If the view is not positioned, the result is 0.
		int offset = 0;
		if(view instanceof WmiPositionedView){
			WmiPositionedView parent = (WmiPositionedView) view;
			WmiPositionedView childView = parent.getNearestChildView(point);
			for(int i=0; i<view.getChildCount(); i++){
				WmiView child = view.getChild(i);
				AccessibleContext childContext = child.getAccessibleContext();
				if(child == childView){
					// This changes the caller's Point object; afterwards it holds the
					// child-relative coordinates.
					point.translate(-childView.getHorizontalOffset(), -childView.getVerticalOffset());
					AccessibleText childText = childContext.getAccessibleText();
					offset+=childText.getIndexAtPoint(point);
					break;
				}
				else {
					if(childContext instanceof WmiAccessibleView){
						offset+=((WmiAccessibleView)childContext).getTextLength();
					}
				}
			}
		}
		return offset;
	}

	/**
	 * This method should retrieve the bounds of the character at <code>index</code>.
	 * Since it a character index, you have to traverse the tree to find the TextViews
	 * and their associated character offsets, then the bounds of the character
	 * surrounding this command.
	 */
	public java.awt.Rectangle getCharacterBounds(int index) {
		Rectangle result = null;
		int offset = 0;
		// The loop stops at the first child that answers. If the index lies past all children, the
		// result is null.
		for(int i=0; i<view.getChildCount() && result==null; i++){
			WmiView child = view.getChild(i);
			AccessibleContext childContext = child.getAccessibleContext();
			if(childContext instanceof WmiAccessibleView){
				int length = ((WmiAccessibleView)childContext).getTextLength();
				// The test is >=, so an index at the end of a child's text resolves into that
				// child. For example, with a first child of length 5, index 5 goes to that child
				// as local index 5. Children with zero length are skipped and add nothing to the
				// offset.
				if(length > 0 && length + offset >= index){
					AccessibleText text = childContext.getAccessibleText();
					result = text.getCharacterBounds(index-offset);
				}
				else {
					offset+=length;
				}
			}
		}
		return result;
	}

	/**
	 * This method should retrieve the number of physical characters in the document,
	 * because they represent the composite text for this node tree.
	 * @return an integer representing the total number of physical characters in the tree.
	 */
	public int getCharCount() {
		int total = 0;
		
		// If the view's own context is a WmiAccessibleView, its text length is used directly.
		// Otherwise the character counts of the children are summed, and children with no context
		// or no text are skipped.
		if(context == null){
			context = view.getAccessibleContext();
		}
		if(!(context instanceof WmiAccessibleView)){
			int children = view.getChildCount();
			for(int i=0; i<children; i++){
				WmiView child = view.getChild(i);
				AccessibleContext childContext = child.getAccessibleContext();
				if(childContext != null){
					AccessibleText text = childContext.getAccessibleText();
					if(text != null){
						total+=text.getCharCount();
					}
				}
			}
		}
		else {
			total = ((WmiAccessibleView)context).getTextLength();
		}
		return total;
	}

	/**
	 * This method should retrieve the current position of the caret, relative to
	 * the parent composite container for this group of nodes.
	 * @return the caret offset if the caret is within this composite view, otherwise 0.
	 */
	public int getCaretPosition() {
		int position = 0;
		WmiMathDocumentView docView = view.getDocumentView();
		if(docView != null){
			WmiCaret caret = docView.getCaret();
			if(caret != null){
				WmiViewPath caretPath = caret.getViewPath();
				WmiViewPath viewPath = new WmiViewPath(view);
				WmiViewPath common = WmiViewPath.commonParent(viewPath, caretPath);
				// The caret counts as inside this view only when the common parent of the two
				// paths is this view's own path.
				if(common.compareTo(viewPath) == 0){
					// the caret is within this composite view.
					position = caret.getOffset();
				}
			}
		}
		return position;
	}

	/**
	 * Retrieves the text part at the given character index by delegating to the
	 * child view that contains that index.
	 */
	public String getAtIndex(int part, int index) {
		String result = null;
		int children = view.getChildCount();
		int offset = 0;
		for(int i=0; i<children && result == null; i++){
			WmiView child = view.getChild(i);
			AccessibleContext childContext = child.getAccessibleContext();
			// A generic view counts only if it is physical. Non-physical generic children neither
			// answer the query nor add to the offset.
			if(childContext instanceof WmiAccessibleView && 
				(!(childContext instanceof WmiGenericView.WmiAccessibleGenericView) ||
					((WmiGenericView.WmiAccessibleGenericView)childContext).isPhysicalView())){
				int length = ((WmiAccessibleView)childContext).getTextLength();
				if(length > 0 && length +offset >= index){
					AccessibleText text = childContext.getAccessibleText();
					result = text.getAtIndex(part, index - offset);
				}
				else {
					offset+=length;
				}
			}
		}
		return result;
	}

	/**
	 * Neighbouring text is found by moving the index one character and reusing getAtIndex.
	 */
	public String getAfterIndex(int part, int index) {
		return getAtIndex(part, index+1);
	}

	public String getBeforeIndex(int part, int index) {
		return getAtIndex(part, index-1);
	}

	public AttributeSet getCharacterAttribute(int i) {
		return new SimpleAttributeSet();
	}

	public int getSelectionStart() {
		return 0;
	}

	public int getSelectionEnd() {
		return 0;
	}

	public String getSelectedText() {
		// Returns null when there is no selection or when either end path is missing.
		String selected = null;
		WmiMathDocumentView doc = view.getDocumentView();
		WmiSelection selection = doc != null ? doc.getSelection() : null;
		if(selection !=null){
			WmiMathDocumentModel docModel = (WmiMathDocumentModel) doc.getModel();
			WmiViewPath beginPath = selection.getSelectionStartPath();
			WmiViewPath endPath = selection.getSelectionEndPath();
			if((beginPath != null) && (endPath != null)){
				// The read lock covers converting the paths to model positions and walking the
				// interval. It is released in finally, and only if this call acquired it.
				boolean locked = WmiModelLock.readLock(docModel, true);
				try {
					WmiModelPosition startPos = beginPath.createModelPosition(doc);
					WmiModelPosition endPos = endPath.createModelPosition(doc);
					WmiModelPathInterval span = new WmiModelPathInterval(new WmiModelPath(startPos), new WmiModelPath(endPos));
					WmiTextCollector collector = new WmiTextCollector(startPos, endPos);
					span.walkInterval(docModel, collector);
					selected = collector.getCollectedText();
				} 
				catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				}
				catch (WmiInvalidModelInitializationException e) {
					WmiErrorLog.log(e);
				}
				finally {
					if (locked) {
						WmiModelLock.readUnlock(docModel);
					}	
				}
			}
		}
		return selected;
	}
}
