package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * WmiUseBuilder is the builder class for a 'use' math statement.
 *
 */
public class WmiUseBuilder implements WmiMathModelBuilder, WmiMathSemantics {

    /** The `use` keyword */
    public static final String USE_KEYWORD = "use";
    
    /** The textual representation of the `in` operator */
    public static final String IN_KEYWORD = "in";
    
    /** The textual representation of the `end use` operator */
    public static final String END_USE_KEYWORD = "end use";
    
    /** The short textual representation of the `end use` operator */
    public static final String END_USE_SHORT_KEYWORD = "end";

    /** The argument index of the use declaration */
    private static final int USE_DECLARE_INDEX = 0;
    
    /** The argument index of the use body */
    private static final int USE_BODY_INDEX = 1;

    /**
     * @see com.tallezo.mathdoc.model.math.WmiMathModelBuilder#createModel(com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiMathDocumentModel, com.tallezo.mathdoc.model.math.WmiMathContext)
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel document, WmiMathContext context)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // If building the full row below fails, this empty row is returned instead, without the
        // use semantics.
        WmiInlineMathModel useModel = new WmiInlineMathModel(document);

        // There are nine slots in a fixed order: keyword, space, declarations, space, "in",
        // linebreak marker, body, linebreak marker, closing keyword.
        WmiMathModel children[] = new WmiMathModel[9];
        children[0] = WmiMathFactory.createMathOperatorToken(document, USE_KEYWORD, context);
        children[1] = new WmiMathSpaceModel(document);
        children[1].addAttribute("width","0.5em");

        // Argument 0 of the DAG holds the declarations, and it is laid out as a statement sequence
        // row.
        children[2] = WmiProcBuilder.createStatementSequenceRow(dag.getChild(USE_DECLARE_INDEX), document, context);

        children[3] = new WmiMathSpaceModel(document);
        children[3].addAttribute("width","0.5em");
        children[4] = WmiMathFactory.createMathOperatorToken(document, IN_KEYWORD, context);
        // The increase marker after "in" and the decrease marker before the closing keyword pair
        // up around the body.
        children[5] = WmiProcBuilder.createLinebreakIndicator(document, WmiProcBuilder.PROC_INC_LINEBREAK_ATTR);

        children[6] = WmiProcBuilder.createStatementSequenceRow(dag.getChild(USE_BODY_INDEX), document, context);
        
        children[7] = WmiProcBuilder.createLinebreakIndicator(document, WmiProcBuilder.PROC_DEC_LINEBREAK_ATTR);
        // The closing text is chosen from the document's long-delimiter property.
        children[8] = WmiMathFactory.createMathOperatorToken(document, WmiProcBuilder.getLongDelimProperty(document) ? END_USE_KEYWORD : END_USE_SHORT_KEYWORD, context);
        try {
            // This replaces the empty row only if construction succeeds.
            useModel = new WmiInlineMathModel(document, children);
            useModel.setSemantics(this);
        } catch (WmiInvalidModelInitializationException e) {
            WmiErrorLog.log(e);
        }
        return useModel;
    }

    /**
     * Conversion of a 'use' statement back to a DAG is not supported.
     *
     * @see com.tallezo.mathdoc.model.math.WmiMathSemantics#toDag(com.tallezo.mathdoc.model.math.WmiMathModel)
     */
    public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
        // Callers get null for any use model and must handle it.
        return null;
    }

}
