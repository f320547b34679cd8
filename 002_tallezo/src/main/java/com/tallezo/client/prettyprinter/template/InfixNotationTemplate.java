/*
 * Lays out an infix operation over a variable number of operands, such as a sum or product. apply
 * accepts only an argument count within minSize..maxSize and then builds an InfixLayoutBox, which
 * alternates operand boxes with operator boxes. Each operand is wrapped by BracketTemplate against
 * this template's precedence, and the operator box comes from the keyword text when the formatter
 * is in proc mode, otherwise from notationID.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

public class InfixNotationTemplate implements SpecialFunctionTemplate {
    private int notationID;
    private int precedence;
    private String keyword;
    private int minSize;
    private int maxSize;
    private double leftBearing;
    private double rightBearing;
    /**
     * Chooses the comparison passed to BracketTemplate: GREATER_EQUAL for the first operand when
     * true, GREATER when false.
     */
    private boolean precedenceGreaterEqual = false;
    
    /**
     * Uses zero bearings and the strict GREATER comparison.
     */
    public InfixNotationTemplate(String keyword, int notationID, int precedence, int minSize, int maxSize) {
    	this(keyword, notationID, precedence, minSize, maxSize, 0.0, 0.0, false);
    }

    public InfixNotationTemplate(String keyword, int notationID, int precedence, int minSize, int maxSize,double leftBearing,double rightBearing) {
    	this(keyword, notationID, precedence, minSize, maxSize, leftBearing, rightBearing, false);
    }
    
    public InfixNotationTemplate(String keyword, int notationID, int precedence, int minSize, int maxSize, double leftBearing, double rightBearing, boolean precedenceGreaterEqual) {
        this.keyword = keyword;
        this.notationID = notationID;
        this.precedence = precedence;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.leftBearing = leftBearing;
        this.rightBearing = rightBearing;
        this.precedenceGreaterEqual = precedenceGreaterEqual;
    }
    
	public LayoutBox apply(LayoutFormatter f, Dag function, Dag[] args) {
	    LayoutBox box = null;
	    
	    // A null array or a count outside the range yields null; with minSize 2 and maxSize 2,
	    // three operands return null.
	    if (args != null && args.length >= this.minSize && args.length <= this.maxSize) {
	        box = new InfixLayoutBox(f, this.keyword, this.notationID, args, this.precedence, this.leftBearing, this.rightBearing, this.precedenceGreaterEqual);
	    }
	    
	    return box;
	}
    
    static class InfixLayoutBox extends InlineLayoutBox {

        InfixLayoutBox(LayoutFormatter f, String keyword, int notationID, Dag args[], int precedence, double leftBearing, double rightBearing, boolean precedenceGreaterEqual) {
        	// Capacity 2n-1 holds n operands and n-1 operators, so three operands give five
        	// children.
        	super(2 * args.length - 1);
            
            // build the first function argument
        	LayoutBox first = DagBuilder.createLayout(f, args[0]);
        	first = BracketTemplate.apply(f, first, args[0], precedence, (precedenceGreaterEqual)?BracketTemplate.GREATER_EQUAL:BracketTemplate.GREATER);
        	this.addChild(first);
                        
        	// each iteration of the following loop adds two children, the
        	// infix notation box and an argument box
            for (int i = 1; i < args.length; i++) {
                this.addChild(buildNotation(f, keyword, notationID, first, leftBearing, rightBearing));
                
    	        LayoutBox next = DagBuilder.createLayout(f, args[i]);
    	        // Operands after the first pass the literal 0 when precedenceGreaterEqual is set
    	        // and 1 otherwise, and are laid out before being added.
    	        next = BracketTemplate.apply(f, next, args[i], precedence, (precedenceGreaterEqual)?0:1);
    	        next.applyLayout();
    	        this.addChild(next);                
            }
        }
        
        /**
         * Leaves the box with no children.
         */
        InfixLayoutBox() {
            
        }
        
        public NotationLayoutBox buildNotation(LayoutFormatter f, String keyword, int notationID, LayoutBox left, double leftBearing, double rightBearing)
        {
        	NotationLayoutBox notation = null;
        	if (f.isInProc()) {
        		notation = f.createNotationBox(NotationLayoutBox.NB_CUSTOM, keyword, NotationLayoutBox.FONT_KEYWORD);
        	} else {
        		notation = NotationLayoutBox.createNotationBox(f, notationID);
        	}

            // check if we need special adjustments for the font height
            if(notation.getHeight() == 0d) {
                // A zero-height operator glyph gets width 7 and the plain font's height, so it
                // still takes up space.
                notation.setSize(7d, f.getFontHeight(NotationLayoutBox.FONT_PLAIN));
                // The baseline is moved to the full height only when the plain font height is not
                // exactly 1.0.
                if(f.getFontHeight(NotationLayoutBox.FONT_PLAIN) != 1.0) {
                    notation.setBaseline(notation.getHeight()); // set the baseline to the height
                }
            }

            // Bearings are scaled by the formatter; a bearing of 0.5 with a multiplier of 2
            // becomes 1.0.
            notation.setLeftSideBearing(leftBearing * f.getBearingMultiplier());
        	notation.setRightSideBearing(rightBearing * f.getBearingMultiplier());
        	return notation;
        }
}
}
