/*
 * Inline wrapper view for metatag wrapper models whose decorator is a translucent outlined box
 * drawn over its bounds. The decorator is visible when the model asks for it or when the
 * document's metadata manager has decorator visibility switched on. The metadata manager is looked
 * up once in the constructor, so inDocView must be non-null. Drawing needs a Graphics2D, and any
 * other Graphics falls back to the inherited decorator.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.metadata.WmiMetadataManager;
import com.tallezo.mathdoc.model.WmiMetatagWrapperModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Special wrapper view for type WmiMetatagWrapperModel
 * 
 */
public class WmiMetatagWrapperView extends WmiAbstractInlineWrapperView {

	
    /**
     * Create a view object for the specified model
     */
    public WmiMetatagWrapperView(WmiModel inModel, WmiMathDocumentView inDocView) 
	{
		super(inModel, inDocView);
		this.metadataManager = inDocView.getModel().getDocument().getMetadataManager();
	}

	
	
    
    
    protected void drawDecorator(Graphics g, WmiRenderPath path)
    {
        boolean drawDefaultHighlight = true;
        
        Graphics2D g2D = (g instanceof Graphics2D) ? (Graphics2D)g : null;
        
        if (g2D != null){
        	
			// The outline alpha is twice the fill alpha, 128 against 64, so the border draws
			// darker than the fill. Both shapes are shifted by the render path offsets.
			g2D.setColor(new Color(15, 15, 150, currentAlpha*2));
			g2D.drawRect(x + path.getHorizontalOffset(), y + path.getVerticalOffset(), 
						 width, height);
			
			// Draw the rest of the Rectangle
			g2D.setColor(new Color(123, 129, 196, currentAlpha));
			// The fill starts one pixel in and is one pixel smaller each way, so it stays inside
			// the outline drawn above.
			g2D.fillRect(x + path.getHorizontalOffset()+1, y + path.getVerticalOffset()+1,
						   width-1, height-1);
			
            
            drawDefaultHighlight = false;
        }
        
        if (drawDefaultHighlight) {
            super.drawDecorator(g, path);
        }
    }
    
    protected Color getDecoratorColor() 
    {
    	return Color.BLUE;
    }
  
    
    public boolean isDecoratorVisible() 
    {
        boolean modelVisibility = ((WmiMetatagWrapperModel)getModel()).isDecoratorVisible();
        // Only VISIBILITY_ON at document level forces the decorator on; any other manager value
        // leaves the choice to the model's own flag.
        boolean documentVisibility = metadataManager.getDecoratorVisibility() == WmiMetadataManager.VISIBILITY_ON; 

        if (modelVisibility || documentVisibility) {
            return true;
        }

    	return false;
    }
    
    /**
     * The copy goes through the public constructor, so the new view looks up the metadata manager
     * again from inDocView.
     */
    public WmiAbstractInlineWrapperView createViewOfSameClass(WmiModel inModel, WmiMathDocumentView inDocView) 
    {
        return new WmiMetatagWrapperView(inModel, inDocView);
    }
    
    private int currentAlpha = ALPHA_MAX;
    private WmiMetadataManager metadataManager;
    
    
    private static final int ALPHA_MAX = 64;
}
