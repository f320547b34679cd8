/*
 * Sizes an explicit math space from its width, height and depth attributes, and takes part in
 * caret navigation and line breaking. Layout converts each attribute to pixels, scales it by the
 * zoom percentage and may clear canNavigate, which then drives isNavagableView, getTraversalType
 * and isRepeatable. Static helpers classify a space by its linebreak attribute: isGoodBreakSpace
 * serves implicit breaking, and isCandidateExplicitBreakSpace tests for the newline values in
 * PROC_BREAKS. breakAtAllNewlines first collects candidate spaces and then splits the paragraph at
 * each one, adjusting the indentation of each new fragment.
 */
package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiTraversableView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;

public class WmiMathSpaceView extends WmiGenericView
    implements WmiTraversableView {

    /**
     * Linebreak values treated as explicit procedure-layout breaks; only the increase and decrease
     * variants also change indentation, in adjustIndentation.
     */
    private static final HashSet PROC_BREAKS;
    
    static {
        PROC_BREAKS = new HashSet();
        PROC_BREAKS.add("increaseindentnewline");
        PROC_BREAKS.add("indentingnewline");
        PROC_BREAKS.add("decreaseindentnewline");
        PROC_BREAKS.add("newline");
        PROC_BREAKS.add("firstprocnewline");
    }
    
    /**
     * Cleared by layoutView for a zero-width space that is not a linebreaking space; nothing here
     * sets it back to true on a later layout.
     */
    private boolean canNavigate = true;
    
	public WmiMathSpaceView(WmiModel m, WmiMathDocumentView v) {
		super(m, v);
	}
	
	
	public void layoutView() throws WmiNoReadAccessException {
	
		if (!isLayoutValid()) {
			super.layoutView();
			WmiMathSpaceModel model = (WmiMathSpaceModel) getModel();
			
			WmiMathSpaceModel.WmiMathSpaceAttributeSet attrs = (WmiMathSpaceModel.WmiMathSpaceAttributeSet) model.getAttributes();
			int zoomFactor = getZoomFactor();
	        boolean printView = getDocumentView().isPrintView();
			
	        // Integer arithmetic: a 21-pixel width at zoom 150 gives 3150/100 = 31, because the
	        // division truncates before Math.round is applied.
	        width = Math.round(WmiMathViewUtil.getPixelValueForDimension(
	        		attrs.getWidth(), attrs, printView) * zoomFactor / 100);
			int heightAttribute = Math.round(WmiMathViewUtil.getPixelValueForDimension(
						attrs.getHeight(), attrs, printView) * zoomFactor / 100);
			int depthAttribute = Math.round(WmiMathViewUtil.getPixelValueForDimension(
						attrs.getDepth(), attrs, printView) * zoomFactor / 100);
			// Height is the ascent above the baseline and depth lies below it: height 12 and depth
			// 4 give baseline 12 and total height 16.
			baseline = heightAttribute;
			height = heightAttribute + depthAttribute;
			if( height == 0 ) {
				//Need to set some height if a WmiMathSpaceView is empty or we don't
				//see cursor when moving up or down. 
				WmiMathTextView.setDefaultHeight(this);
			}
			
			if (width == 0 && !MathTokenizer.isLinebreakingMSpace(model)) {
				//linebreaking spaces are allowed to have zero size.
				canNavigate = false;
			}
		}
	}
	
	
	public boolean isNavagableView() {
		return canNavigate;
	}

	public boolean isDeletableSpace() {
        return true;
    }
	
	    public void setPositionMarker(int offset) {
	    	try {
		        WmiMathDocumentView docView = getDocumentView();
		        if (docView != null) {
		            WmiScrollableContainerView container = WmiViewUtil.findEnclosingContainer(this);
		            Point pt = WmiViewUtil.containerRelativeOffset(this, container);
		            // An offset of -1 is treated as offset 1. Any nonzero offset places the
		            // upright caret line at the right edge, and zero places it at the left edge.
		            if (offset == -1) {
			            offset = 1;
			        }
		            int uprightOffset = offset == 0 ? 0 : getWidth();
		            WmiCaret caret = docView.getCaret();
		            boolean setMarker = false;
		            // A fresh math caret is built when the current caret is another kind. It is
		            // installed as the document's position marker only after its bounds and view
		            // are set.
		            if (!(caret instanceof WmiMathCaret)) {
		                caret = new WmiMathCaret(docView);
		                setMarker = true;
		            }
		            caret.updateCaretBounds(container, pt.x, pt.y, pt.x + getWidth(), pt.y + getHeight());
		            ((WmiMathCaret)caret).setUprightPosition(pt.x + uprightOffset, pt.x + uprightOffset);
		            caret.updateView(this, offset);
		            if (setMarker) {
		                docView.setPositionMarker(caret);
		            }
		            caret.show();
		        }
		        else {
		        	// this should only occur if a view is orphaned from a document
		        	WmiErrorLog.log(new Exception("unable to find document view"));
		        }
	    	}
	    	catch (WmiNoReadAccessException e) {
	    		WmiErrorLog.log(e);
	    	}
	    }
    
    
	/**
	 * A navigable space is a left traversal boundary; a collapsed one is stepped over as a single
	 * atomic unit.
	 */
	public int getTraversalType() {
        return canNavigate ? LEFT_TRAVERSAL_BOUNDARY : ATOMIC_TRAVERSAL;
	}

	public int getOffset(Point pt) {
	    return 0;
	}
    
    public int getTraversableCount() {
		return 0;
	}

    public boolean isRepeatable() {
		return canNavigate;
	}
    
    /**
     * Only the value newline breaks: the paragraph is split at this space's index in its parent.
     * Any other value returns LINEBREAK_FAIL.
     */
    public int doExplicitLinebreak(WmiParagraphView view) throws WmiNoReadAccessException {
        int success = LINEBREAK_FAIL;
        WmiModel model = getModel();
        WmiAttributeSet attributes = (model != null) ? model.getAttributesForRead() : null;
        if (attributes instanceof WmiMathSpaceModel.WmiMathSpaceAttributeSet) {
            WmiMathSpaceModel.WmiMathSpaceAttributeSet spaceAttributes = (WmiMathSpaceModel.WmiMathSpaceAttributeSet)attributes;
            String linebreak = spaceAttributes.getLinebreak();
            if (linebreak.equals("newline")) {
                WmiCompositeView parent = getParentView();
                int index = parent.indexOf(this);
                view.split(parent, index, 1);
                success = LINEBREAK_SUCCESS_INCREMENT;
            }
        }
        return success;
    }
    
    /**
     * Breaks unconditionally at this space; the offset and break width are not consulted.
     */
    public int doForcedLinebreak(WmiParagraphView view, int currentHorzOffset, int breakWidth) throws WmiNoReadAccessException {
        WmiCompositeView parent = getParentView();
        int index = parent.indexOf(this);
        view.split(parent, index, 1);
        return LINEBREAK_SUCCESS_INCREMENT;
    }
    
    /**
     * Breaks only where isGoodBreakSpace approves, delegating to the forced break; the threshold
     * cost is ignored.
     */
    public int doImplicitLinebreak(WmiParagraphView view, int currentHorzOffset, int breakWidth, int thresholdBreakCost) throws WmiNoReadAccessException {
        int success = LINEBREAK_FAIL;
        if (isGoodBreakSpace(this)) {
            success = doForcedLinebreak(view, currentHorzOffset, breakWidth);
        }
        return success;
    }
    
    public boolean hasGoodBreakpoint(int currentHorzOffset, int breakWidth, int thresholdBreakCost) throws WmiNoReadAccessException {
        return isGoodBreakSpace(this);
    }
    
    /**
     * True for a non-empty linebreak other than badbreak or nobreak, so newline qualifies. A null
     * or empty value, or attributes that are not math space attributes, give false.
     */
    public static boolean isGoodBreakSpace(WmiMathSpaceView view) throws WmiNoReadAccessException {
        boolean goodBreak = false;
        WmiModel model = view.getModel();
        WmiAttributeSet attributes = (model != null) ? model.getAttributesForRead() : null;
        if (attributes instanceof WmiMathSpaceModel.WmiMathSpaceAttributeSet) {
            WmiMathSpaceModel.WmiMathSpaceAttributeSet spaceAttributes = (WmiMathSpaceModel.WmiMathSpaceAttributeSet)attributes;
            String linebreak = spaceAttributes.getLinebreak();
            if ((linebreak != null) && (linebreak.length() > 0)) {
                if (!(linebreak.equals("badbreak") || linebreak.equals("nobreak"))) {
                    goodBreak = true;
                }
            }
        }
        return goodBreak;
    }
    
    public static boolean isCandidateExplicitBreakSpace(WmiMathSpaceView view) throws WmiNoReadAccessException {
        boolean goodBreak = false;
        WmiModel model = view.getModel();
        WmiAttributeSet attributes = (model != null) ? model.getAttributesForRead() : null;
        if (attributes instanceof WmiMathSpaceModel.WmiMathSpaceAttributeSet) {
            WmiMathSpaceModel.WmiMathSpaceAttributeSet spaceAttributes = (WmiMathSpaceModel.WmiMathSpaceAttributeSet)attributes;
            String linebreak = spaceAttributes.getLinebreak();
            if (PROC_BREAKS.contains(linebreak)) {
                goodBreak = true;
            }
        }
        return goodBreak;
    }
    
    /**
     * Returns true if at least one candidate space was collected. Each space's parent and index
     * are looked up again just before its split, rather than reusing the container argument, and a
     * space not found in its parent is skipped.
     */
    public static boolean breakAtAllNewlines(WmiParagraphView view, 
					     WmiCompositeView container, 
					     int breakWidth) throws WmiNoReadAccessException {
	boolean found = false;
	
	ArrayList breaks = breakAtAllNewlines(view, container, breakWidth, null);
	
	if (breaks != null) {
	    found = true;
	    
	    int size = breaks.size();
	    for (int i = 0; i < size; i++) {
		WmiMathSpaceView space = (WmiMathSpaceView)breaks.get(i);
		container = space.getParentView();
		int index = (container != null) ? container.indexOf(space) : -1;
		if (index >= 0) {
		    WmiView fragment = view.split(container, index, 1);
		    space.adjustIndentation(fragment);
		}
	    }
	}
	
	return found;
    }
    
    /**
     * Appends matches to breaks and creates the list only on the first match, so the result is
     * null when nothing is found. Children are visited in order, so the list follows document
     * order.
     */
    public static ArrayList breakAtAllNewlines(WmiParagraphView view, 
					       WmiCompositeView container, 
					       int breakWidth, ArrayList breaks) throws WmiNoReadAccessException {
 		
	int size = container.getChildCount();
	// Direct space children are checked regardless of width, but inline children are searched only
	// when this container is wider than breakWidth. For example, a 300-pixel container with
	// breakWidth 250 is searched in depth, while a 200-pixel one is not.
	boolean traverseInlines = (((WmiPositionedView)container).getWidth() > breakWidth);
	
	for (int i = 0; i < size; i++) {
	    WmiView child = container.getChild(i);
	    
	    if (child instanceof WmiMathSpaceView) {
		WmiMathSpaceView space = (WmiMathSpaceView)child;
		if (isCandidateExplicitBreakSpace(space)) {
		    if (breaks == null) {
			breaks = new ArrayList();
		    }
		    breaks.add(space);
		}
	    }
	    else if (traverseInlines && (child instanceof WmiMathInlineView)) {
		WmiInlineView inline = (WmiInlineView)child;
		breaks = breakAtAllNewlines(view, inline, breakWidth, breaks);
	    }
	}
	
	return breaks;
    }
    
    /**
     * Changes the indent level only when the fragment is a paragraph inline view and this space's
     * linebreak is increaseindentnewline or decreaseindentnewline.
     */
    private void adjustIndentation(WmiView view) throws WmiNoReadAccessException {
	if (view instanceof WmiParagraphView.WmiParagraphInlineView) {
	    WmiParagraphView.WmiParagraphInlineView inline = (WmiParagraphView.WmiParagraphInlineView)view;
	    WmiModel model = getModel();
	    WmiAttributeSet set = (model != null) ? model.getAttributesForRead() : null;
	    if (set instanceof WmiMathSpaceModel.WmiMathSpaceAttributeSet) {
		WmiMathSpaceModel.WmiMathSpaceAttributeSet attribs = (WmiMathSpaceModel.WmiMathSpaceAttributeSet)set;
		String linebreak = attribs.getLinebreak();
		if (linebreak.equals("increaseindentnewline")) {
		    inline.incrementIndentLevel();
		}
		else if (linebreak.equals("decreaseindentnewline")) {
		    inline.decrementIndentLevel();
		}
	    }
	}
    }
}
