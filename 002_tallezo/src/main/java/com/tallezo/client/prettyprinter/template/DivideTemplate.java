package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.ProdDagFactory;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ResizableNotationBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * This class is used to create fractional stacks
 * (or really whatever kind of stack you want)
 * terminology from TeX here.  Numerators are the top part
 * of a fraction and denominators the bottom because
 * numerators and denominators go together.
 * 
 * The options here are :
 * LAYOUT_STACK - rendering styles are handled in the context of the 
 * notation group
 * LAYOUT_INLINE - this should stack the items horizontally over the
 * line separator
 * BRACKET_NUMERATOR - force brackets round the inside of the numerator
 * BRACKET_DENOMINATOR - force brackets round the denominator
 * LAYOUT_RATIONAL - will force the style to rational
 * 
 * note that LAYOUT_INLINE will annihilate LAYOUT_STACK
 * and that brackets are only applied in the inline layout.
 */
public class DivideTemplate {
	/**
	 * Modes are bit flags combined with "|"; LAYOUT_STACK is 0, so stacking simply means
	 * LAYOUT_INLINE is not set.
	 */
	public static final int LAYOUT_STACK = 0;
	public static final int LAYOUT_INLINE = 1;
	public static final int BRACKET_NUMERATOR = 2;
	public static final int BRACKET_DENOMINATOR = 4;

	public static final int LAYOUT_RATIONAL = 8;  // force unit fractions


	/**
	 * The stacked layout uses this array for both axes; the inline layout uses EW_TRAVERSAL
	 * east-west and EXIT_TRAVERSAL north-south.
	 */
	private final static int[] NS_TRAVERSAL = new int[] { 
        1,
        2,
        -10,
        0
        };
	
	private final static int[] EXIT_TRAVERSAL = new int[] { 
            -10
            };

	private final static int[] EW_TRAVERSAL = new int[] { 
	        1,
	        0,
	        2,
	        -10
	        };
	
	
    /**
     * Created lazily on first use and shared by every divide symbol built afterwards.
     */
    private static SelectionData divideSD = null;

    
	/**
	 * Applies the divide template for a simple case
	 * defaults to the stacked layout
	 * 
	 * @param formatter
	 *            the customized layout formatter
	 * @param numerator
	 *            the top part of the fraction
	 * @param denominator
	 *            the bottom part of the fraction
	 * @return the LayoutBox containing the layout
	 */
	static public LayoutBox apply(LayoutFormatter formatter, LayoutBox numerator, LayoutBox denominator) {		
	    return apply(formatter, numerator, denominator, LAYOUT_STACK);		
	}
		
	/**
	 * The apply method for creating custom dividing representations.
	 * 
	 * @param mode  see the mode descriptions at the beginning of this file
	 */
	static public LayoutBox apply(LayoutFormatter formatter, LayoutBox numerator, LayoutBox denominator, int mode) {

		int operator = 0;
		LayoutAnchor anchor1 = null;
		LayoutAnchor anchor2 = null;
		
		// Bracketing below replaces the box, and the new box gets line breaker 1 instead of 10.
		numerator.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_PRODUCT));
		denominator.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_PRODUCT));

		
        // Inside a proc the inline form is forced whatever the mode says.
        if(formatter.isInProc() || (mode & LAYOUT_INLINE) != 0) {
            // set to see if we have an inline in proc.
    		boolean isInProc = formatter.isInProc();
            boolean isRationalLayout = (mode & LAYOUT_RATIONAL) != 0 ;
			boolean bracketNumerator = (mode & BRACKET_NUMERATOR) != 0 ;
			boolean bracketDenominator = (mode & BRACKET_DENOMINATOR) != 0 ;
			
    		// first bracket everything
    		if(bracketNumerator) {
                numerator = BracketTemplate.apply(formatter, numerator, NotationLayoutBox.NB_VLPAREN, NotationLayoutBox.NB_VRPAREN);
                numerator.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_BRACKET));
    		}     	
    		// and again
    		if(bracketDenominator) {
            	denominator = BracketTemplate.apply(formatter, denominator, NotationLayoutBox.NB_VLPAREN, NotationLayoutBox.NB_VRPAREN);
                denominator.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_BRACKET));
    		}	
    		
    		// use the /-sign
    		operator = (isInProc || isRationalLayout) ? NotationLayoutBox.NB_SOLIDUS : NotationLayoutBox.NB_VDIV_SLASH;
            anchor1 = LayoutAnchor.RIGHTOF_01;
            anchor2 = LayoutAnchor.LEFTOF_02;            
    	} else { // default case
    		operator = NotationLayoutBox.NB_VSOLIDUS;
            anchor1 = LayoutAnchor.UNDER_01;
            anchor2 = LayoutAnchor.OVER_02;  
    	}
		
		return reallyApply(formatter,numerator,
				              denominator,
				              operator, 
				              anchor1, 
				              anchor2);
	

	}
	
	
	
	/**
	 * The apply method for creating custom dividing representations.
	 * This method doesn't do bracketing and so on.
	 * 
	 * @param anchor1  anchor position of left box
	 * @param anchor2  anchor position of right box
	 */
	static public LayoutBox reallyApply(LayoutFormatter formatter, LayoutBox numerator, LayoutBox denominator, 
			                           int operator, LayoutAnchor anchor1, LayoutAnchor anchor2) 
	{
        LayoutBox box = new DefaultLayoutBox("divide", 3);

        // The product dag, numerator^1 times denominator^-1, is attached only when both parts
        // carry a dag; otherwise the box has none.
        if (numerator.getDag() != null && denominator.getDag() != null) {
            Dag divDag = ProdDagFactory.create(numerator.getDag(), 1, denominator.getDag(), -1);
            box.setDag(divDag);
        }
        
    	LayoutBox divide = null;		
        int linebreakMode = LineBreakerFactory.LB_RATIONAL;

    	// Only operator 19 gets a fixed notation box. 98 resizes with argument 1 and line break
    	// mode 5, and every other operator resizes with argument 0.
    	if(operator == NotationLayoutBox.NB_SOLIDUS) {
    		divide = NotationLayoutBox.createNotationBox(formatter,operator);
    	} else if(operator == NotationLayoutBox.NB_VSOLIDUS) {    		
    		// symmetric so uses the middle 
    		divide = new ResizableNotationBox(formatter,operator,ResizableNotationBox.WIDTH_CONSTRAINT,numerator,denominator);
    		((ResizableNotationBox)divide).setBaselineAdjustment(true);
    		linebreakMode = LineBreakerFactory.LB_NOBREAK;
    	}  else {
    		divide = new ResizableNotationBox(formatter, operator, ResizableNotationBox.HEIGHT_CONSTRAINT,numerator,denominator);
    		((ResizableNotationBox)divide).setBaselineAdjustment(true);
    	} 			
        if (divideSD == null) {
        	// divide
            divideSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);
            divideSD.setContextHelpAvailable(false);
        }
        divide.setSelectionData(divideSD);

        // side bearing for the stacked layout
        if(anchor2 == LayoutAnchor.OVER_02 && anchor1 == LayoutAnchor.UNDER_01) {
        	divide.setLeftSideBearing(1.0*formatter.getBearingMultiplier());
        	divide.setRightSideBearing(1.0*formatter.getBearingMultiplier());
        }        
        
        // Child index 1 is the numerator, which is where setFirstCaretPosition(1) puts the caret.
        box.addChild(divide);    	
        box.addChild(numerator);
        box.addChild(denominator);
        box.addLayoutAnchor(anchor1);
        box.addLayoutAnchor(anchor2);
		box.setLineBreaker(LineBreakerFactory.newLineBreaker(linebreakMode));

        // set up traversal                
        SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);
        // Only the RIGHTOF/LEFTOF pair counts as left-to-right; any other pair gets the stacked
        // traversal.
        boolean leftRightArrangement =  (anchor1 == LayoutAnchor.RIGHTOF_01 && anchor2 == LayoutAnchor.LEFTOF_02);
        int[] traversal = leftRightArrangement ? EW_TRAVERSAL : NS_TRAVERSAL;
        int[] nstraversal = leftRightArrangement ? EXIT_TRAVERSAL : NS_TRAVERSAL;


        sd.setTraversalNorthSouth(nstraversal);
        sd.setTraversalEastWest(traversal);
        sd.setFirstCaretPosition(1);  // move caret here
        box.setSelectionData(sd);
        
    	return box;	
	}	
	
}
