package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;

/**
 * Special Function Template for mathematical gradient.
 * 
 * This template requires the Symbol font. In the event 
 * that the Symbol font is not present, no layout 
 * is created here.
 * 
 */
public class GradientTemplate implements SpecialFunctionTemplate {
	public int getType() {
		return NotationLayoutBox.NB_GRADIENT;
	}
	
    public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
    	LayoutBox box = null; // assume the worst
    	// Only the first element is set, so the path is {1, 0}.
    	int[] pathArray = new int[2];
			pathArray[0] = 1;
    	int path[] = pathArray;
    	// Without the Symbol font, or when there is not exactly one argument, this returns null.
    	if(formatter.useSymbolFont()) {
    		if(args != null && args.length == 1) {
		    	box = UnaryOperationTemplate.apply(formatter, getType(), args[0], 3, path);
		    	
				SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);
				sd.setStandardEastWestArray(box);
				sd.setStandardNorthSouthArray();
				box.setSelectionData(sd);                        
		    }
    	}
        
        return box;
    }
    
}
