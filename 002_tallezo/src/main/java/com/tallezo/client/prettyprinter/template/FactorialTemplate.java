/*
 * Lays out a factorial as its argument followed by a "!" box. The argument is bracketed by
 * BracketTemplate with level 3, then wrapped with ancestor path {1,0} so it stays tied to the
 * function's first argument. Both boxes go into a two-child inline box.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * Template for !
 */
public class FactorialTemplate implements SpecialFunctionTemplate {

	private static final SelectionData factSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);

	@Override
	public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
		LayoutBox box = null;		
		int[] path = new int[] {1, 0};
		
		// args.length is read without a null check, so callers must pass an array; an empty array
		// or a null first entry returns null.
		if(args.length > 0 && args[0] != null) {
			LayoutBox factorial = NotationLayoutBox.createCustomBox(formatter, "!");
			factorial.setSelectionData(factSD);
			Dag argument = args[0];
			
			LayoutBox term = DagBuilder.createLayout(formatter, argument);        
			
			// Brackets are added before the ancestor wrap, so the wrapped box includes them.
			term = BracketTemplate.apply(formatter, term, argument, 3);
			term = AncestorArrayLayoutBox.wrapWithAncestorData(term, function, path);			
			
			box = new FactorialLayoutBox(term, factorial);
			
			// this is just inline support.  no overrides necessary
		}
		
		return box;
	}
	
	static class FactorialLayoutBox extends InlineLayoutBox {
		FactorialLayoutBox(LayoutBox term, LayoutBox factorial) {
			super(2);
			addChild(term);
			addChild(factorial);
		}

		FactorialLayoutBox() {}
	}
}
