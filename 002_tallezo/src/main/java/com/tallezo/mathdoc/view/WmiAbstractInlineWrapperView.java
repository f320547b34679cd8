package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A wrapper view, which wraps a sequence of row level display operator views in such a way
 * we can place them inine with the rest of the view tree.
 * 
 */
public abstract class  WmiAbstractInlineWrapperView extends WmiInlineView {

	/**
	 * Holds the same document view that the constructor passes to the superclass, so subclasses
	 * can reach it directly.
	 */
	protected WmiMathDocumentView doc = null;
	
    /**
     * Construct a WmiComposite View to correspond to the WmiRowModel passed as an argument.
     * 
     * @param model  the WmiModel from which this view will be created
     * @param docView the view of the document into which this view will be placed
     */
    protected WmiAbstractInlineWrapperView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
        doc = docView;
    }
    
    /**
     * Outlines the whole view box, moved into drawing coordinates by the render path offsets. This
     * changes the graphics colour and does not restore it; draw restores it.
     */
    protected void drawDecorator(Graphics g, WmiRenderPath p){
    	g.setColor(getDecoratorColor());
    	g.drawRect(x + p.getHorizontalOffset(), y + p.getVerticalOffset(), width, height);
    }
    
    /**
     * @return true
     */
    public boolean isDecoratorVisible(){
    	return true;
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.view.WmiView#draw(java.awt.Graphics, com.tallezo.mathdoc.view.WmiRenderPath, java.awt.Rectangle)
     */
    public void draw(Graphics g, WmiRenderPath p, Rectangle bounds) {
    	// The content is painted first so the outline lies on top of it. The caller's colour is
    	// saved and restored so later painting does not inherit the decorator colour.
    	super.draw(g, p, bounds);
    	if(isDecoratorVisible()){
    		Color saveColour = g.getColor();
    		drawDecorator(g, p);
    		g.setColor(saveColour);
    	}
    }
	
    protected abstract Color getDecoratorColor();

    /**
     * Returns a position at the end of the last text descendant, with the offset equal to the text
     * length. For example, start offset 4 and end offset 10 give offset 6. Returns null if that
     * descendant is missing or is not a WmiTextView.
     */
    public WmiViewPosition getFinalPosition() throws WmiNoReadAccessException {
    	WmiViewPosition answer = null;
    	WmiView lastChild = WmiViewUtil.findLastPhysicalDescendantOfTag(this, WmiModelTag.TEXT);
    	if (lastChild instanceof WmiTextView){
    		int end = ((WmiTextView) lastChild).getEndOffset() - ((WmiTextView)lastChild).getStartOffset();
    		answer = new WmiViewPosition((WmiPositionedView)lastChild, end);
    	}
    	return answer;
    }
    
    public abstract WmiAbstractInlineWrapperView createViewOfSameClass(WmiModel model, WmiMathDocumentView docView);

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.view.WmiCompositeView#stepInto()
     */
    public boolean stepInto() {
    	return false;
    }

}
