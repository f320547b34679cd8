/*
 * Builds an evaluation-bar layout for a call with exactly two arguments: the first is laid out and
 * bracketed as the function, and the equations taken from the second are laid out at superscript
 * size and separated by commas. A resizable bar sized from both boxes sits between them, with
 * anchors placing the function at the top left and the equations at the bottom right. The result
 * is laid out at once to measure it. If it is narrower than the formatter's safe break width it
 * gets selection traversal and no line breaking; otherwise the generic function layout replaces
 * it. A null return leaves the call to the default handling.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.FunctionDagFactory;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ResizableNotationBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * Template class for creating evaluation marks.
 * Notation looks like
 * 
 * f(x) |
 * ~~~~~~
 *     x = 5
 */
public class EvalTemplate implements SpecialFunctionTemplate {

	/**
	 * Every bar this template creates shares this one instance; its context help is switched off
	 * once, in the static block below.
	 */
	private static final SelectionData evalSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);

    static {
    	evalSD.setContextHelpAvailable(false);
    }

    
	@Override
	public LayoutBox apply(LayoutFormatter formatter, Dag evalFunction, Dag[] args) {
        LayoutBox box = null;
        // Ancestor paths into evalFunction that are handed to wrapWithAncestorData: {1,0} points
        // at the first argument and {1,1} at the second.
        int[] funcPath = new int[] {1, 0};
        int[] subPath = new int[] { 1, 1 };
        
    	//args[0] is the function being evaluated
    	//args[1] holds the arguments
    	if (args != null && args.length == 2) {
    		Dag function = args[0];
    		Dag eq[] = null;
    		
    		// A set is scanned twice. The first pass counts the equations so the array has the
    		// exact size, and the second fills it; members that are not equations are skipped. For
    		// example, {x=1, y, z=2} gives two entries.
    		if( args[1].getType() == MapleNumbers.SET_CASE ) {
    			int numChildEqDags = 0;
    			Dag setDag = args[1];
    			int length = setDag.getLength();
    			for(int i = 0; i < length; i++) {
    				if(setDag.getChild(i).getType() == MapleNumbers.EQUATION_CASE) {
    					numChildEqDags++;
    				}
    			}
    			eq = new Dag[numChildEqDags];
    			int index = 0;
    			for(int i = 0; i < length; i++) {
    				Dag child = setDag.getChild(i);
    				if(child.getType() == MapleNumbers.EQUATION_CASE) {
    					eq[index] = child;
    					index++;
    				}
    			}
    		} else if ( args[1].getType() == MapleNumbers.EQUATION_CASE ) {
    			eq = new Dag[1];
    			eq[0] = args[1];
    		}
    		
    		// Sized for n equations plus n-1 commas, so 2n+1 slots are always enough.
    		if (eq != null) {
        		// increase superscript, so the variables are drawn at superscript size
    			formatter.incSuperscriptCount();
    			
            	// over range
            	LayoutBox varBox = new InlineLayoutBox(eq.length * 2 +1);
            
            	for (int i = 0; i < eq.length; i++)
            	{
            		// With several equations, each path gets the set index appended (i=1 gives
            		// {1,1,1}); a single equation keeps {1,1}.
            		if ( eq.length > 1 )
            			subPath = new int[] { 1, 1, i };
            		LayoutBox subVarBox = DagBuilder.createLayout(formatter,eq[i]);
                    subVarBox = AncestorArrayLayoutBox.wrapWithAncestorData(subVarBox, evalFunction, subPath);
                    varBox.addChild(subVarBox);
                    
                    if ( i < eq.length-1 ) // add a comma
                    {
        			      LayoutBox comma = NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_COMMA);
        			      varBox.addChild(comma);
                    }
            	}
            	// The count is lowered again before the function is laid out, so the function is
            	// drawn at normal size.
            	formatter.decSuperscriptCount();
            
            	LayoutBox functionBox = DagBuilder.createLayout(formatter,function);
                functionBox = AncestorArrayLayoutBox.wrapWithAncestorData(functionBox, evalFunction, funcPath);

                functionBox = BracketTemplate.apply(formatter, functionBox, function, 3);	

                
            	// scale the evaluation bar like a superscript
            	formatter.incSuperscriptCount();
            	LayoutBox evalBar = new ResizableNotationBox(formatter, NotationLayoutBox.NB_VLABSBAR,
            												  ResizableNotationBox.HEIGHT_SUM_CONSTRAINT,functionBox,varBox);
            	evalBar.setSelectionData(evalSD);
            	formatter.decSuperscriptCount();
            
            	// This makes sure, that the sub-box is _not_ baseline aligned at the eval-bar
            	box = new DefaultLayoutBox(3);
            	box.addChild(functionBox);
            	box.addChild(evalBar);
            	box.addChild(varBox);
            	box.addLayoutAnchor(LayoutAnchor.TOPLEFT_01);
            	box.addLayoutAnchor(LayoutAnchor.BOTTOMRIGHT_21);

            
            	// lay out now so the width is known
            	box.applyLayout();

            	if(box.getWidth() < formatter.getSafeBreakWidth()) {
            	    SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);
            	    sd.setStandardEastWestArray(box);
            	    sd.setStandardNorthSouthArray();
            	    box.setSelectionData(sd);
    				box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK));
            	} else {
                    // too wide: fall back to the generic function layout
                    box =  FunctionDagFactory.createGenericLayout(formatter, evalFunction);
            	}            
            	return box;
        	}
        }
    	// null indicates WU needs to handle this the default way
    	return box;
	}
}
