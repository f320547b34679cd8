package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.FunctionDagFactory;
import com.tallezo.client.dag.SeriesDagFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * A builder of models for series. A series with an order term is wrapped
 * in an internal function together with its base and order term.
 * 
 */
public class WmiSeriesBuilder implements WmiMathModelBuilder, WmiMathSemantics {

    /**
     * No DAG is created from the model.
     * 
     * @param model The model
     * @return <tt>null</tt>.
     */
    public Dag toDag(WmiMathModel model) {
        return null;
    }

    /**
     * @see WmiMathModelBuilder#createModel(com.tallezo.client.dag.Dag,
     *      com.tallezo.mathdoc.model.WmiMathDocumentModel,
     *      com.tallezo.mathdoc.model.math.WmiMathContext)
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel,
            WmiMathContext context) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        /* Build the sum from the series */
        Dag normalized = SeriesDagFactory.createSum(dag);

        // When the series carries an order term, the sum alone would drop it. So the sum, the base
        // and the order term are wrapped together as arguments of the internal function. The base
        // is read from operand 0 and the order term from the last operand.
        if (SeriesDagFactory.hasOrderFunction(dag)) {
            /* The order term is the last operand */
            int otindex = dag.getLength() - 1;
            // Argument order is sum, base, order term, matching SUM_POSITION, BASE_POSITION and
            // ORDER_TERM_POSITION (0, 1, 2). For example, a series dag of length 5 takes its order
            // term from child 4.
            normalized =
                    FunctionDagFactory
                            .createFunctionDag(
                                    SERIES_INTERNAL_FUNCTION_NAME,
                                    new Dag[] {
                                            DagBuilder.normalize(normalized),
                                            dag.getChild(BASE_INDEX),
                                            (dag.getChild(otindex)) });
        }
        WmiMathModel model = WmiMathFactory.createMath(docModel, normalized, context);
        // The semantics is this builder, and its toDag returns null.
        model.setSemantics(this);
        return model;
    }

    /* The index of the sum range (i..end) */
    private static final int SUM_POSITION = 0;

    /* The index of the series base */
    private static final int BASE_POSITION = 1;

    /** The index of the order term, if there is one. */
    private static final int ORDER_TERM_POSITION = 2;

    /* The index of the series base in the dag */
    private static final int BASE_INDEX = 0;

    /*
     * The offset to account for an additional operand in a series when there
     * is an order term
     */
    private static final int ORDER_TERM_OFFSET = 1;

    /**
     * Name of the function that wraps a series with an order term in createModel.
     */
    protected static final String SERIES_INTERNAL_FUNCTION_NAME =
            "_SERIES"; //$NON-NLS-1$

    private static final String LINEBREAK_CONTEXT_NAME = "series"; //$NON-NLS-1$

}
