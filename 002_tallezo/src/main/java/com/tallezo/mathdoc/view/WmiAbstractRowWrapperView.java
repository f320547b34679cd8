package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A wrapper view, which wraps a sequence of row level display operator views in such a way
 * we can place them inine with the rest of the view tree.
 * 
 */
public abstract class  WmiAbstractRowWrapperView extends WmiRowView {

	protected WmiMathDocumentView doc = null;
	
    /**
     * Construct a WmiComposite View to correspond to the WmiRowModel passed as an argument.
     * 
     * @param model  the WmiModel from which this view will be created
     * @param docView the view of the document into which this view will be placed
     */
    protected WmiAbstractRowWrapperView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
        doc = docView;
    }
    
	/**
	 * Outlines the view bounds, moved by the render path offsets, in the decorator colour. The
	 * graphics colour is left changed; draw restores it.
	 */
	protected void drawDecorator(Graphics g, WmiRenderPath p){
    	g.setColor(getDecoratorColor());
    	g.drawRect(x + p.getHorizontalOffset(), y + p.getVerticalOffset(), width, height);
    }
    
    public boolean isDecoratorVisible(){
    	return true;
    }

    public void draw(Graphics g, WmiRenderPath p, Rectangle bounds) {
    	// The decorator is drawn over the row content, and the previous colour is saved and
    	// restored around it.
    	super.draw(g, p, bounds);
    	if(isDecoratorVisible()){
    		Color saveColour = g.getColor();
    		drawDecorator(g, p);
    		g.setColor(saveColour);
    	}
    }
	
    protected abstract Color getDecoratorColor();

}
