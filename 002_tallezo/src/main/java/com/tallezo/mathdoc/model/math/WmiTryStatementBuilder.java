package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * 
 * Builder for the Try/Catch/Finally statement
 * 
 * The built model starts with the "try" token, followed by a linebreak indicator,
 * the statement sequence row for the try body and another linebreak indicator.
 * Each catch clause then follows as a single row, as does the finally clause if
 * present.  The last model is the "end try" or "end" token.
 * 
 * Each catch row holds the "catch" token, optionally a space and the catch
 * condition, the ":" token, a linebreak indicator, the statement sequence row for
 * the actions if there are any, and another linebreak indicator.
 * 
 */
public class WmiTryStatementBuilder implements WmiMathModelBuilder, WmiMathSemantics{
    public static final String TRY_KEYWORD = "try";
    public static final String END_TRY_KEYWORD = "end try";
    public static final String END_TRY_SHORT_KEYWORD = "end";
    public static final String CATCH_KEYWORD = "catch";
    public static final String FINALLY_KEYWORD = "finally";
    public static final String CATCH_DELIM_OP = ":";
    
    private static final int STATEMENT_INDEX    = 0;
    private static final int CATCH_START_INDEX        = 1;
    // index of the first catch row in the built model
    private static final int CHILD_CATCH_INDEX        = 4;
    /**
     * One shared, stateless instance serves every catch and finally row.
     */
    private static final WmiMathSemantics CATCH_LINE_SEMANTICS = new WmiCatchSemantics();
    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.math.WmiMathModelBuilder#createModel(com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiMathDocumentModel, com.tallezo.mathdoc.model.math.WmiMathContext)
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        int dagLength = dag.getLength();
        // The dag holds the try body, then a condition/actions pair for each catch clause,
        // and the finally body last if present.  The length is therefore even exactly
        // when a finally clause is present.
        
        WmiInlineMathModel trycatch = new WmiInlineMathModel(docModel);
        // Four slots hold the try token, a linebreak, the body and a linebreak, and one more holds
        // the end token. Each catch pair adds a row. For example, a dag of length 5 (body plus two
        // catches) gives 5 + 2 = 7 children.
        int childSize = 5 + ((dagLength - 1)/2);
        // Parity of the dag length tells whether a finally body is present: odd means body plus
        // catch pairs only, even means a trailing finally body.
        boolean finallyPresent = (dagLength & 1) == 0;
        // make room for the finally clause
        childSize += finallyPresent ? 1 : 0;
        WmiMathModel[] children = new WmiMathModel[childSize];
        
        children[STATEMENT_INDEX] = WmiMathFactory.createMathOperatorToken(docModel, TRY_KEYWORD, context);
        children[STATEMENT_INDEX + 1] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_INC_LINEBREAK_ATTR);
        children[STATEMENT_INDEX + 2] = WmiProcBuilder.createStatementSequenceRow(dag.getChild(0), docModel, context);
        children[STATEMENT_INDEX + 3] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_DEC_LINEBREAK_ATTR);

        // Catch rows are placed directly after the second linebreak indicator, one per
        // condition/actions pair.
        int addIndex = CHILD_CATCH_INDEX;
        // the catch pairs follow the try body; a finally body at the end is left out here
        for(int i = 1, iterationEndOffset = finallyPresent ? 2 : 1;
            i < (dagLength - iterationEndOffset);
            i += 2, ++addIndex){
            children[addIndex] = createCatchRow(docModel, dag.getChild(i), dag.getChild(i+1), context);
        }
        if(finallyPresent){
            // add on the finally clause.  It's the last expression
            WmiInlineMathModel finallyStatement = new WmiInlineMathModel(docModel);
            
            // The finally row mirrors the try part: keyword, linebreak, body row, linebreak.
            WmiMathModel[] finKids = new WmiMathModel[4];
            finKids[0] = WmiMathFactory.createMathOperatorToken(docModel, FINALLY_KEYWORD, context);
            finKids[1] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_INC_LINEBREAK_ATTR);
            finKids[2] = WmiProcBuilder.createStatementSequenceRow(dag.getChild(dagLength-1), docModel, context);
            finKids[3] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_DEC_LINEBREAK_ATTR);
            try {
                finallyStatement.replaceChildren(finKids, 0, 0);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
            // The finally row reuses the catch-row semantics, so it also yields no dag.
            finallyStatement.setSemantics(CATCH_LINE_SEMANTICS);
            children[addIndex++] = finallyStatement;
        }
        // The closing token depends on the document's long-delimiter property: "end try" in the
        // long form, otherwise "end".
        children[children.length-1] = WmiMathFactory.createMathOperatorToken(docModel,
                WmiProcBuilder.getLongDelimProperty(docModel) ? END_TRY_KEYWORD : END_TRY_SHORT_KEYWORD, context);
        
        try {
            // All children are inserted in one call at index 0. An index error is only logged, and
            // the model is still returned.
            trycatch.replaceChildren(children, 0, 0);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }
        
        trycatch.setSemantics(this);
        return trycatch;
    }
    
    private WmiMathModel createCatchRow(WmiMathDocumentModel docModel, Dag condition, Dag actions, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException{
        // The base row is the catch token, ":" and two linebreak indicators. A condition adds a
        // space and the expression, and actions add a statement row. With both present the size is
        // 4 + 2 + 1 = 7.
        final int tryBaseSize = 4;
        WmiInlineMathModel catchModel = new WmiInlineMathModel(docModel);
        
        // A null condition gives a bare "catch:" row with no space.
        boolean conditionEmpty = DagUtil.isNull(condition);
        // A catch with no actions still keeps both linebreak indicators around an empty slot
        // position.
        boolean actionsEmpty = actions.getLength() <= 0;
        
        int childSize = tryBaseSize + (conditionEmpty ? 0 : 2) + (actionsEmpty ? 0 : 1);
        WmiMathModel[] children = new WmiMathModel[childSize];
        int addIndex = 0;
        children[addIndex++] = WmiMathFactory.createMathOperatorToken(docModel, CATCH_KEYWORD, context);
        
        if(!conditionEmpty){
            children[addIndex] = new WmiMathSpaceModel(docModel);
            // Fixed half-em gap between the catch keyword and the condition.
            children[addIndex++].addAttribute("width", "0.5em");
            children[addIndex++] = WmiMathFactory.createMath(docModel, condition, context);
        }
        
        children[addIndex++] = WmiMathFactory.createMathOperatorToken(docModel, CATCH_DELIM_OP, context);
        children[addIndex++] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_INC_LINEBREAK_ATTR);
        if(!actionsEmpty){
            children[addIndex++] =  WmiProcBuilder.createStatementSequenceRow(actions, docModel, context);
        }
        children[addIndex++] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_DEC_LINEBREAK_ATTR);
        
        try {
            catchModel.replaceChildren(children, 0, 0);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }
        catchModel.setSemantics(CATCH_LINE_SEMANTICS);
        return catchModel;
    }
    
    /**
     * No dag is produced for a try/catch/finally statement.
     */
    public Dag toDag(WmiMathModel model) {
        return null;
    }

    public static class WmiCatchSemantics implements WmiMathSemantics{

        /**
         * Semantics of the catch and finally rows; no dag is produced.
         */
        public Dag toDag(WmiMathModel model) {
            return null;
        }
        
    }
}
