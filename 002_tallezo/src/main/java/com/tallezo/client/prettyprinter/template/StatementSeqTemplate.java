/*
 * Lays out a statement sequence with one row per statement. Each row is indented through
 * ProcTemplate and ends with a semicolon unless the statement is a procedure, for, try or if. The
 * enclosing box ignores any line breaker set on it and always reports one shared procedure-style
 * breaker; the row boxes keep InlineLayoutBox's default behaviour.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;

public class StatementSeqTemplate {

    public static LayoutBox apply(LayoutFormatter formatter, Dag dag) {
        LayoutBox stmtSeqBox = null;
        int length = dag.getLength();
        // An empty sequence gives null, not an empty box, so callers must handle null.
        if (length > 0) {
	        stmtSeqBox = new StatementSeqLayoutBox();
	        for (int n = 0; n < length; n++) {
	            boolean applyTerminator = true;
	            LayoutBox row = new StatementSeqRowLayoutBox();
	            row.addChild(DagBuilder.createLayout(formatter, dag.getChild(n)));
	            int type = dag.getChild(n).getType();
	            // These statement types get no terminating semicolon
	            if (type == MapleNumbers.PROC_CASE || type == MapleNumbers.FOR_CASE || type == MapleNumbers.TRY_CASE || type == MapleNumbers.IF_CASE) {
	                applyTerminator = false;
	            }

	            if (applyTerminator) {
	                row.addChild(ProcTemplate.createSemiColon(formatter));
	            }

	            // The delimiter goes onto the enclosing box just before the next row is added, so
	            // it falls between rows and never comes before the first.
	            if (n > 0) {
	                ProcTemplate.addNeededDelimiter(formatter, stmtSeqBox);
	            }
	            stmtSeqBox.addChild(new ProcTemplate.ProcIndentLayoutBox(row));
	        }
        }
        return stmtSeqBox;
    }

    static public class StatementSeqLayoutBox extends InlineLayoutBox {
        /**
         * Every instance shares this one breaker, and because setLineBreaker does nothing,
         * getLineBreaker always returns it.
         */
        private static LineBreaker lb = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_PROC);

        @Override
		public void setLineBreaker(LineBreaker lineBreaker) {
            // The line breaker is fixed
        }

        @Override
		public LineBreaker getLineBreaker() {
            return lb;
        }
    }

    static public class StatementSeqRowLayoutBox extends InlineLayoutBox {}
}
