/*
 * Handles expression sequences: creates them as attributed dags, prints them infix and lays them
 * out inline. In the layout, a long sequence is cut down to a left sample and a right sample of
 * terms, with a count of the hidden terms between them.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.template.BinaryOperationTemplate;

public class ExpseqDagFactory extends AbstractBinopDagFactory {

	public static Dag createExpseqDag(Dag[] args){
		return Dag.createDag(MapleNumbers.EXPSEQ_CASE, args, null, true);
	}

    public ExpseqDagFactory() {
    }

	public int getType(){
		return MapleNumbers.EXPSEQ_CASE;
    }

	/**
	 * The options choose a space or a comma as the separator between terms.
	 */
	public String getStringOperator(WmiLPrintOptions options){
		if (options.isNoCommasInExpression()){
			return " ";
		}
		return ", ";
    }

	public NotationLayoutBox createNotationBox(LayoutFormatter formatter){
	   return NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_COMMA);
	}

	public boolean isVariableLength(){
		return true;
    }


    /**
     * Every instance returns the one static line breaker; setLineBreaker ignores its argument, so
     * a caller cannot replace it.
     */
    static class ExpSeqLayoutBox extends InlineLayoutBox {
		private static LineBreaker lb = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_EXPSEQ);
		public ExpSeqLayoutBox(String s, int i) {
	    	super(s,i);
		}
		public ExpSeqLayoutBox(int i) {
	    	super(i);
		}
		public void setLineBreaker(LineBreaker l) {
	 		// this is a no-op.
	 		// All ExpSeqBoxes share the same line breaker.
		}
		public LineBreaker getLineBreaker() {
			return lb;
		}

	};


    public LayoutBox createLayout(LayoutFormatter f, Dag d){
		int length = d.getLength();
		// The initial size allows room for each term plus one separator.
		LayoutBox box = new ExpSeqLayoutBox(2 * length);
		if(length > 0){
	    	int i = 0;
			int n = length;
			while(i < n){
				// For example, with leftSample 3, rightSample 2 and 10 terms above the threshold:
				// terms 0 to 2 are laid out, then a separator and "[...5 terms...]" are added, i
				// jumps to 8, and terms 8 and 9 follow.
				if(n > elideThreshold && i == leftSample && n > (leftSample + rightSample)){
		    		LayoutBox elide  = NotationLayoutBox.createCustomBox(f, "[..." + (n - leftSample - rightSample) + " terms...]");
		    		box.addChild(createNotationBox(f));
		    		box.addChild(elide);
		    		i = n - rightSample;
		    		// This happens when rightSample is 0, leaving no terms after the elision.
		    		if (i == n)
		    			return box; // nothing left to show after the elided part.
				}
				
				BinaryOperationTemplate.apply(f, box, createNotationBox(f), d.getChild(i), getPrecedence());
				i++;
	    	}
		}
		return box;
    }

	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
		infixLinePrint(result, dag, options);
    }
}
