/*
 * Builds the layout box for a unary prefix operator: a two-child box holding the operator's
 * notation box first and the operand's layout second, with the operand bracketed by
 * BracketTemplate as the parent precedence requires. Every apply overload ends in the six-argument
 * form, with operandNum defaulting to 1 and ancestorPath to null. The finished box gets an
 * INLINE_LOW_01 anchor, the unary line breaker and selection data built from its children.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/** A generic template for unary prefix operators.
 * The layout consists of the operator in front, the operand bracketed as
 * needed, and an INLINE_LOW anchor.
 */
public class UnaryOperationTemplate {

	/**
	 * Treats the operand as operand 1 and records no ancestor path.
	 */
	public static LayoutBox apply(LayoutFormatter formatter, int notation, Dag operand, int parentPrecedence) {
    	return apply(formatter, notation, operand, parentPrecedence, 1, null);
    }
	
    public static LayoutBox apply(LayoutFormatter formatter, int notation, Dag operand, int parentPrecedence, int[] ancestorPath) {
    	return apply(formatter, notation, operand, parentPrecedence, 1, ancestorPath);
    }
	
	public static LayoutBox apply(LayoutFormatter formatter, int notation, Dag operand, int parentPrecedence, int operandNum) {
		return apply(formatter, notation, operand, parentPrecedence, operandNum, null);
	}
	
    /**
     * The order of steps matters: both children must be added before the east-west selection array
     * is built from the box at the end.
     */
    public static LayoutBox apply(LayoutFormatter formatter, int notation, Dag operand, int parentPrecedence, int operandNum, int[] ancestorPath) {
		NotationLayoutBox notationBox;
		
		// Capacity 2 matches the two children added below, notation at index 0 and operand at
		// index 1.
		LayoutBox box = new DefaultLayoutBox(2);
		
		notationBox = NotationLayoutBox.createNotationBox(formatter, notation);
		notationBox.setSelectionData(new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT));
		box.addChild(notationBox);
		
		LayoutBox child = DagBuilder.createLayout(formatter, operand);
		// Only when an ancestor path is given is the operand's Dag stored on its box and the box
		// wrapped with that path. Bracketing comes after the wrap, so any brackets enclose the
		// wrapped box.
		if ( ancestorPath != null ){
			child.setDag(operand);
			child = AncestorArrayLayoutBox.wrapWithAncestorData(child, operand, ancestorPath);
		}
		// operandNum and parentPrecedence go to BracketTemplate, which decides whether brackets
		// are drawn.
		child = BracketTemplate.apply(formatter, child, operand, parentPrecedence, operandNum);
		box.addChild(child);
		
		box.addLayoutAnchor(LayoutAnchor.INLINE_LOW_01);
		box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_UNARY));
		
		SelectionData sd = new SelectionData();
		sd.setStandardNorthSouthArray();
		// Passes the box itself, so this uses the children added above.
		sd.setStandardEastWestArray(box);
		box.setSelectionData(sd);
		
		return box;
	}
}
