package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * Builds a tableref from a DAG with the base at child 0 and the reference at child 1, and converts
 * either display form back.
 */
public class WmiTablerefBuilder implements WmiMathModelBuilder, WmiMathSemantics
{

    public static final int BASE_DAG_INDEX = 0;

    public static final int SUBSCRIPT_DAG_INDEX = 1;

    public static final int BASE_MODEL_INDEX = 0;

    public static final int SUBSCRIPT_MODEL_INDEX = 1;

    /**
     * In the inline form the children are base, "[", reference, "]", so the reference sits at
     * index 2.
     */
    public static final int MODULE_SUBSCRIPT_MODEL_INDEX = 2;

    /**
     * The left bracket that surrounds the tableref in "procedure" style.
     */
    public static final String INLINE_TABLEREF_LEFT_BRACKET = "[";

    /**
     * The right bracket that surrounds the tableref in "procedure" style.
     */
    public static final String INLINE_TABLEREF_RIGHT_BRACKET = "]";
    
    /**
     * Name of the line-break context for tablerefs
     */
    private static final String LINEBREAK_CONTEXT_NAME = "tableref";

    /**
     * Constructs a model that represents a tableref.  In "procedure" style the
     * result is base[ref] inline, otherwise a subscript model.
     * 
     * @see com.tallezo.mathdoc.model.math.WmiMathModelBuilder#createModel(com.tallezo.client.dag.Dag,
     *      com.tallezo.mathdoc.model.WmiMathDocumentModel,
     *      com.tallezo.mathdoc.model.math.WmiMathContext)
     */
    @Override
    public WmiMathModel createModel( Dag dag, WmiMathDocumentModel docModel, WmiMathContext context )
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        Dag baseDag = dag.getChild( BASE_DAG_INDEX );
        Dag refDag = dag.getChild( SUBSCRIPT_DAG_INDEX );

        WmiMathModel base = WmiMathFactory.createMath( docModel, baseDag, context );
        // Whether the base is bracketed depends on its precedence relative to the whole tableref
        // DAG.
        if ( WmiPrecedenceRules.areBracketsRequired( baseDag,
               dag, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER ))
        {
            base = WmiMathFactory.addBrackets( base, context );
        }
        
        WmiMathModel model = null;
        
        if (context.useProcRules()) // a function call like form?
        {
            model = new WmiInlineMathModel( docModel );
            WmiMathModel[] children = new WmiMathModel[4]; 
            children[0] = base;
            children[1] = WmiMathFactory.createMathOperatorToken( docModel, 
                                                                  INLINE_TABLEREF_LEFT_BRACKET, 
                                                                  context );
            children[2] = WmiMathFactory.createMath( docModel, refDag, context );
            children[3] = WmiMathFactory.createMathOperatorToken( docModel, 
                                                                  INLINE_TABLEREF_RIGHT_BRACKET, 
                                                                  context );

            try
            {
                ((WmiInlineMathModel) model).replaceChildren( children, 0, 0 );
            }
            catch ( WmiModelIndexOutOfBoundsException e )
            {
                WmiErrorLog.log( e );
            }
        }
        else
        {
            // in 2-D the reference is shown as a subscript of the base
            WmiMathModel sub = WmiMathFactory.createMath( docModel, refDag, context );
            model = new WmiSubscriptModel( docModel, base, sub, context );
        }
        
        // set the semantics
        model.setSemantics( this );
        
        return model;
    }
    


    /**
     * Converts a tableref model (subscript or inline form) back to a
     * tableref DAG.
     *
     * @see com.tallezo.mathdoc.model.math.WmiMathSemantics#toDag(com.tallezo.mathdoc.model.math.WmiMathModel)
     */
    @Override
    public Dag toDag( WmiMathModel mdl ) throws WmiNoReadAccessException
    {
        Dag dag = null;
        
        WmiMathModel base = null;
        WmiMathModel subscript = null;

        // Model types other than subscript and inline leave both parts null, and the result is
        // null.
        if (mdl instanceof WmiSubscriptModel)
        {
            WmiSubscriptModel msub = (WmiSubscriptModel) mdl;
            base = (WmiMathModel) msub.getChild( BASE_MODEL_INDEX );
            subscript = (WmiMathModel) msub.getChild( SUBSCRIPT_MODEL_INDEX );
        }
        else if(mdl instanceof WmiInlineMathModel)
        {
            WmiInlineMathModel math = (WmiInlineMathModel) mdl;
            base = (WmiMathModel) math.getChild( BASE_MODEL_INDEX );
            // there should be handling for errors in here and probably for
            // the bracketed option,to be safe        
            subscript = (WmiMathModel) math.getChild(MODULE_SUBSCRIPT_MODEL_INDEX);
        }
        
        if (base != null && subscript != null)
        {
            Dag[] children = new Dag[2];
            children[BASE_DAG_INDEX] = base.toDag();
            children[SUBSCRIPT_DAG_INDEX] = subscript.toDag();
            WmiSemanticDagUtil.fillNullDags( children );
            // The children are ordered base then reference, matching the indices createModel
            // reads.
            dag = Dag.createDag( MapleNumbers.TABLEREF_CASE, children, null, false );
        }
        
        return dag;
    }
}
