package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.util.ArrayList;

/**
 * The builder for a `uneval` statement.
 *
 */
public class WmiUnevalBuilder implements WmiMathModelBuilder, WmiMathSemantics {

    /** Represents the single quote character (ASCII 39) for the opening and closing model. */
    public static final String UNEVAL_QUOTE = "'";

    /** The constant value to pick the unevaluated child in the uneval argument DAG tree */
    private static final int UNEVALED_INDEX = 0;

    /** The context name for the linebreaks of a statement sequence inside a 'uneval quoted block. */
    private static final String LINEBREAK_CONTEXT_NAME = "uneval";
    
    /**
     * @see com.tallezo.mathdoc.model.math.WmiMathModelBuilder#createModel(com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiMathDocumentModel, com.tallezo.mathdoc.model.math.WmiMathContext)
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel document, WmiMathContext context)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // The row is built as quote, body, quote. toDag depends on this layout.
        WmiMathModel model = new WmiInlineMathModel(document);

        // This cast depends on WmiInlineMathModel being an array composite model.
        WmiAbstractArrayCompositeModel composite = ((WmiAbstractArrayCompositeModel) model);
        Dag unevaledDag = dag.getChild(UNEVALED_INDEX);

        // Builds the uneval quoted block.
        composite.appendChild(WmiMathFactory.createMathOperatorToken(document, UNEVAL_QUOTE, context));
        // Only child 0 of the uneval DAG is rendered. Any further children are not shown.
        WmiMathModel unevalModel = WmiMathFactory.createMath(document, unevaledDag, context);
        composite.appendChild(unevalModel);
        composite.appendChild(WmiMathFactory.createMathOperatorToken(document, UNEVAL_QUOTE, context));

        // The semantics are set so that toDag on this row returns to this builder.
        model.setSemantics(this);
        
        return model;
    }

    /**
     * @see com.tallezo.mathdoc.model.math.WmiMathSemantics#toDag(com.tallezo.mathdoc.model.math.WmiMathModel)
     */
    public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
        Dag dag = null;
        
        WmiCompositeModel inline = (WmiCompositeModel)model;
        int size = inline.getChildCount();
        
        ArrayList<Dag> children = new ArrayList<Dag>();
        for (int i = 0; i < size; i++) {
            WmiModel child = inline.getChild(i);
            
            // Builds the list of children without the two delimiter tokens.
            if (i > 0 || i < (size - 1)) {
                // Every operator token whose text is a single quote is dropped, wherever it sits.
                // Every other child is converted to a DAG.
                if (!(child instanceof WmiMathOperatorModel) || !UNEVAL_QUOTE.equals(((WmiMathOperatorModel)child).getText())) {
                    children.add(((WmiMathModel)child).toDag());
                }
            }
        }
        
        // The DAGs keep the order of the row's children.
        Dag[] childrenDags = children.toArray(new Dag[0]);
        WmiSemanticDagUtil.fillNullDags(childrenDags);
        
        // Creates the uneval DAG tree (DAG type 19).
        dag = Dag.createDag(MapleNumbers.UNEVAL_CASE, childrenDags, null, false);

        return dag;
    }
}
