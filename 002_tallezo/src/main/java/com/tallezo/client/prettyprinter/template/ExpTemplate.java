package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.FunctionDagFactory;
import com.tallezo.client.prettyprinter.AbstractFormatter;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.PowerLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * This template will reflect an odd behavior in the
 * Maple exp function that it displays differently
 * depending on what is contained in the first argument.
 * 
 * Short answer, if the content is 1, this will display
 * e otherwise it builds a power layout
 */
public class ExpTemplate implements SpecialFunctionTemplate {
	
	private static final SelectionData expSD = new StandardSelectionData(SelectionData.SELECTABLE);

    static {
    	expSD.setContextHelpAvailable(false);
    }

	@Override
	public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
		LayoutBox box = null;
		int[] path = new int[] {1, 0};
		
		// A null or missing first argument returns null, leaving the default layout to the caller.
		if(args.length > 0 && args[0] != null) {
			LayoutBox e = formatter.createNotationBox(NotationLayoutBox.NB_CUSTOM, "e", 2);
			e.setSelectionData(expSD);
			Dag argument = args[0];
			// The argument is laid out at superscript size; the decrement must follow before
			// anything else is built.
			formatter.incSuperscriptCount();
			LayoutBox b = DagBuilder.createLayout(formatter,argument);
            b = AncestorArrayLayoutBox.wrapWithAncestorData(b, function, path);
			formatter.decSuperscriptCount();

			b = BracketTemplate.apply(formatter, b, argument, MapleNumbers.POWER_PRECEDENCE, BracketTemplate.GREATER_EQUAL);
						
			// Only literal type 2 data "1" shows a bare e, e.g. exp(1); the bracketed exponent
			// built above is then discarded.
			if(argument.getType() == MapleNumbers.INTPOS_CASE && 
			   			argument.getData().equals("1")) {
					// ignore the power, just display e				
					box =  new InlineLayoutBox(); 
					box.addChild(e);
			} else {
				box =  new PowerLayoutBox(e,b, false, (AbstractFormatter)formatter);
				box.applyLayout();
				// Boxes at or beyond the safe break width fall back to the generic function
				// layout.
				if(box.getWidth() < formatter.getSafeBreakWidth()) {
					box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK));
				} else {
	                // too wide: fall back to the generic function layout
	                box =  FunctionDagFactory.createGenericLayout(formatter, function);
				}
			}			
		}
		
		return box;
	}
}
