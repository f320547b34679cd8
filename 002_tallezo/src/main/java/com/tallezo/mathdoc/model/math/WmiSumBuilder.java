package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelUtil;

import java.util.ArrayList;

/**
 * A builder class that generates the mathematical model for a sum.
 * The DAG has the following form:
 * <ul>
 * <li>Term 1</li>
 * <li>Scale of term 1 (multiplier)</li>
 * <li>Term 2</li>
 * <li>...</li>
 * </ul>
 */
public class WmiSumBuilder extends WmiAbstractElisionBuilder implements WmiMathSemantics
{

    /**
     * Marker text for a single elided term
     */
    public static final String SINGLE_ELIDED_TERM_MARKER = "term";

    /**
     * Marker text for several elided terms
     */
    public static final String ELIDED_TERM_MARKER = "terms";

    /**
     * Default text for an operator between a pair of terms in a '+'
     */
    public static final String PLUS_OPERATOR = "+";

    /**
     * Default text for an operator between a pair of terms in a '-'
     */
    public static final String MINUS_OPERATOR = "&minus;";

    /**
     * The text used for the minus operator when it is part of the expression
     * flattening (the &minus; is used for the strictly-semantic minus)
     */
    public static final String PROC_MINUS_OPERATOR = " \u2212 ";

    /**
     * Default text for an operator before a unary '-'
     */
    public static final String UNARY_MINUS_OPERATOR = "&uminus0;";

    /**
     * The text used for the unary minus operator when it is part of the expression
     * flattening (the &uminus0; is used for the strictly-semantic minus)
     */
    public static final String PROC_UNARY_MINUS_OPERATOR = "\u2212";

    /**
     * Name of the line-break context for sums
     */
    private static final String LINEBREAK_CONTEXT_NAME = "sum";

    /**
     * Default semantics for a '+' operator. Used when the DAG is being
     * constructed
     */
    private static final WmiMathSemantics PLUS_SEMANTICS = new PlusSemantics();

    /**
     * Default semantics for a '-' operator. Used when the DAG is being
     * constructed
     */
    private static final WmiMathSemantics MINUS_SEMANTICS = new MinusSemantics();
    
    /**
     * The name is matched against the annotation name in the DAG. The semantics text and the
     * display character go to the ± operator model.
     */
    private static final String PLUS_MINUS_OPERATOR_NAME = "&+-";
    private static final String PLUS_MINUS_OPERATOR_SEMANTICS = "&plusmn;";
    private static final String PLUS_MINUS_OPERATOR_CHAR = "\u00b1";

    /**
     * Builds the model from alternating term/scale entries. A one-term sum is returned as the bare
     * term, or as a unary minus plus the term when its scale is -1. Longer sums become one inline
     * model of operators and terms. When isElisionRequired holds, only the leftSample and
     * rightSample terms are kept, with a marker in between.
     */
    @Override
    public WmiMathModel createModel( Dag dag, WmiMathDocumentModel docModel,
        WmiMathContext context )
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathModel model = null;

        // The DAG holds two entries per term, so dagLength / 2 is the term count. For example, 20
        // entries are 10 terms.
        int dagLength = dag.getLength();

        // get the default for the total term count (ignoring +/- signs)
        int size = dagLength;
        
        // if there are too many terms & we're supposed to elide, do it
        boolean useElision = this.isElisionRequired( size / 2 );
        // This is the number of terms hidden behind the marker. It stays 0 when no elision
        // happens.
        int elisionSize = 0;
        
        if( useElision )
        {
            // This leaves size as an upper bound on the children needed; the array is shrunk after
            // the loop. For example, with 20 entries, leftSample 2 and rightSample 3, elisionSize
            // = 10 - 2 - 3 = 5 and size = 15. At most 2*2 + 2 + 3*2 = 12 slots are used.
            elisionSize = size/2 - this.leftSample - this.rightSample;
            // skip the elided terms
            size -= elisionSize ;
        }

        // create a temporary children array
        WmiMathModel[] children = new WmiMathModel[size];

        // This is used to keep track of the actual number of children that
        // we will have in the end
        int childCount = 0;

        // If we have only one term in the sum, we don't bother creating
        // a group
        boolean discardSemantics = false;
        // Exactly one term. Any scale other than -1 leaves the term bare, with none of this
        // builder's semantics attached.
        if ( size == 2 )
        {
            Dag term = dag.getChild( 0 );
            Dag scale = dag.getChild( 1 );
            model = WmiMathFactory.createMath( docModel, term, context );   
            if( scale.equals( DagConstants.MINUS_ONE ))
            {
                // we are operating on the operand of the unary minus, so 
                // check whether it needs brackets
                boolean bracketed = false;
                // This uses the same precedence check the loop applies to a negatively scaled term
                // (rule 1).
                if ( WmiPrecedenceRules.areBracketsRequired( term, MapleNumbers.SUM_PRECEDENCE, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL ))
                {
                    // we want to add brackets around the term, then
                    model = WmiMathFactory.addBrackets( model, context );
                    bracketed = true;
                }
                
                // the unary minus operator followed by the operand
                children[0] = WmiMathFactory.createMathOperatorToken( docModel, 
                    context.useProcRules() ? PROC_UNARY_MINUS_OPERATOR : UNARY_MINUS_OPERATOR, context );
                // marked as having negative scale, as the first operator of a longer sum is
                children[0].setSemantics( MINUS_SEMANTICS );
                children[1] = model;

                try
                {
                    model = new WmiInlineMathModel( docModel, children );
                    model.setSemantics( this );
                }
                catch ( WmiInvalidModelInitializationException e )
                {
                    // If construction fails, model still holds the operand alone, possibly
                    // bracketed.
                    WmiErrorLog.log( e );
                }
            }
        }
        else
        {
            // Draw the terms as one inline model. We'll put all the children
            // into an array, and then pass that array into the
            // WmiInlineMathModel constructor. This way, we're not paying
            // for all the tree alteration, since we're generating the
            // model once

            // Loop through the terms, even index. Odd index is the coefficient, so if it's
            // -1, that's when we should be deciding if we want a +/-
            for ( int i = 0; i < dagLength; i += 2 )
            {
                
                WmiMathTokenModel op = null;
                Dag term = dag.getChild( i );
                Dag scale = dag.getChild( i + 1 );
                
                // Example: with 20 entries, leftSample 2 and rightSample 3, the marker goes in at
                // i = 4. i then jumps to 20 - 6 = 14, so the terms at entries 14, 16 and 18 are
                // kept.
                if (useElision && i == leftSample*2)
                {
                    // add the plus outside the marker (who knows what type 
                    // the next term is?)
                    children[childCount++] = WmiMathFactory.createMathOperatorToken( 
                                              docModel, 
                                              PLUS_OPERATOR, 
                                              context );
                    
                    // insert the "n terms" message
                    children[childCount++] = this.getElisionMarker( docModel, elisionSize, context );
                    
                    // jump to the end of terms we're keeping
                    i = dagLength-rightSample*2;
                    // rightSample is 0, so nothing follows the marker.
                    if (i == dagLength)
                    {
                        // no right-side terms are kept, so
                        // don't bother processing any more
                        break; 
                    }
                    // continue with the first kept term on the right
                    term = dag.getChild( i );
                    scale = dag.getChild( i + 1 );
                }
                
                // The first term gets no operator unless its scale is -1. toDag treats a missing
                // leading operator as scale ONE.
                if ( i == 0 ) 
                {
                    //if the first pair, we want to create a "-", if with a -1
                    if( scale.equals( DagConstants.MINUS_ONE ))
                    {
                        op = WmiMathFactory.createMathOperatorToken( docModel,
                            context.useProcRules() ? PROC_UNARY_MINUS_OPERATOR : UNARY_MINUS_OPERATOR, 
                                                     context );
                        // mark this operator as having negative scale
                        op.setSemantics( MINUS_SEMANTICS );
                    }
                }
                else if(  scale.equals( DagConstants.ONE ))
                {
                    op = WmiMathFactory.createMathOperatorToken( docModel, PLUS_OPERATOR, context );
                    // mark this operator as having positive scale
                    op.setSemantics( PLUS_SEMANTICS );
                }
                else  
                {
                    op = WmiMathFactory.createMathOperatorToken( docModel,
                        context.useProcRules() ? PROC_MINUS_OPERATOR : MINUS_OPERATOR, 
                        context );
                    // mark this operator as having negative scale
                    op.setSemantics( MINUS_SEMANTICS );
                }
                
                // Small check for the annotation for +/-.  Otherwise, we have
                // to fish through the DAG and MathML for these guys.
                if ( term.getType() == MapleNumbers.FUNCTION_CASE )
                {
                    // the first child is the annotation name; only &+- is handled
                    Dag nameDag = ( term.getLength() > 1 ? term.getChild( 0 ) : null );
                    // getData may give null, and the null check keeps equals from being called on
                    // it.
                    String functionName = ( nameDag != null ? nameDag.getData() : null );
                    if (functionName != null && functionName.equals( PLUS_MINUS_OPERATOR_NAME ))
                    {
                        // unwrap the single operand of the annotation
                        Dag testTerm = term.getChild( 1 );
                        // Only a wrapper with exactly one operand is unwrapped. Otherwise the term
                        // and the sign chosen above are kept unchanged.
                        if (testTerm != null && testTerm.getType() == MapleNumbers.EXPSEQ_CASE
                            && testTerm.getLength() == 1)
                        {
                            term = testTerm.getChild( 0 );
                            // This replaces whatever sign was chosen above. The flag covers the
                            // whole sum, so a single ± anywhere removes this builder's semantics
                            // from the result.
                            op = new WmiMathOperatorModel( docModel,
                                                           PLUS_MINUS_OPERATOR_CHAR, 
                                                           PLUS_MINUS_OPERATOR_SEMANTICS,
                                                           context );
                            // the resulting sum does not get this builder's semantics
                            discardSemantics = true;
                        }
                    }
                }
                    
                
                // Add brackets around any term that doesn't have high enough
                // precedence for the preceding operator
                int precedenceRule = DagUtil.isNegative( scale ) ? WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL : WmiPrecedenceRules.PRECEDENCE_RULE_GREATER;
                // Render the term
                WmiMathModel termModel = WmiMathFactory.createMath( docModel, term, context );
                boolean bracketed = false;
                if ( WmiPrecedenceRules.areBracketsRequired( term, MapleNumbers.SUM_PRECEDENCE, precedenceRule ))
                {
                    // we want to add brackets around the term, then
                    termModel = WmiMathFactory.addBrackets( termModel, context );
                    bracketed = true;
                }
                
                // if an unbracketed nested sum starts with a minus operator, replace
                // this term's operator with a minus and drop the leading operator
                if (term.getType() == MapleNumbers.SUM_CASE && 
                    !bracketed && 
                    termModel instanceof WmiCompositeModel && 
                    ((WmiCompositeModel) termModel).getChild( 0 ) instanceof WmiMathOperatorModel &&
                    !PLUS_MINUS_OPERATOR_CHAR.equals( ((WmiMathOperatorModel) ((WmiCompositeModel) termModel).getChild( 0 )).getText() ) )
                {
                    op = WmiMathFactory.createMathOperatorToken( docModel, 
                                                                 MINUS_OPERATOR, 
                                                                 context );
                    // mark this operator as having negative scale
                    op.setSemantics( MINUS_SEMANTICS );
                    // If removal fails, the error is only logged, and the term keeps its leading
                    // operator next to the new minus.
                    try
                    {
                        // remove the leading operator from the term
                        ((WmiCompositeModel) termModel).removeChild( 0 );
                    }
                    catch ( WmiModelIndexOutOfBoundsException e )
                    {
                        // log the error, but this isn't a big deal
                        WmiErrorLog.log( e );        
                    }
                }
                
                if( op != null )
                {
                    children[childCount++] = op;
                }
                children[childCount++] = termModel;
            }
            
            // shrink the array (if necessary)
            if (childCount < size)
            {
                // The inline model gets an array with no trailing null slots.
                WmiMathModel[] temp = new WmiMathModel[childCount];
                System.arraycopy( children, 0, temp, 0, childCount );
                children = temp;
            }
            
            // Create an unwrapped inline group
            try
            {
                model = new WmiInlineMathModel(docModel, children);
                if (!discardSemantics)
                {
                    // only when no +/- operator was created
                    model.setSemantics( this );
                }
            }
            catch (WmiInvalidModelInitializationException e)
            {
                WmiErrorLog.log(e);
            }
        }

        // This also wraps the bare term returned for a one-term sum.
        if ( context.shouldSubExpressionLabel( model, dag ) )
        {
            // wrap the model in a sub-expression label
            model = context.createSubexpressionLabel( model, dag );
        }

        // This may be null if the inline model could not be created for a multi-term sum.
        return model;
    }

    /**
     * Reads the children as [optional leading operator] term, operator, term, ... and emits
     * alternating term/scale entries. Each operator's own toDag supplies the scale, for example
     * MINUS_ONE from MinusSemantics. The model must be a WmiCompositeModel. An empty model gives
     * null.
     */
    @Override
    public Dag toDag( WmiMathModel model ) throws WmiNoReadAccessException
    {
        WmiCompositeModel sum = (WmiCompositeModel) model;
        int size = sum.getChildCount();
        Dag dag = null;

        if( size > 0 )
        {
            // if the first child is an operator, it applies to the first term
            int start = 0;
            WmiMathModel operator = null;
            WmiMathModel first = (WmiMathModel)sum.getChild( 0 );
            // Without a leading operator, the first term gets scale ONE.
            if( first instanceof WmiMathOperatorModel )
            {
                operator = first;
                // move so start is the first term
                start = 1;
            }

            ArrayList children = new ArrayList();
            int childIndex = 0;
            for( int i = start; i < size; i += 2 )
            {
                // serialize the term
                WmiMathModel temp = (WmiMathModel)sum.getChild( i );
                if ( WmiModelUtil.isEmptyIdentifierModel( temp ) )
                {
                    // i-- followed by i += 2 advances by a single child. The child right after the
                    // empty identifier is read as the next term, and the pending operator carries
                    // over to it.
                    i--;
                    continue;
                }

                // Insert the term and the scaling factor
                children.add( childIndex, temp.toDag() );
                children.add( childIndex + 1, operator != null ? operator.toDag() : DagConstants.ONE );

                // crude hack to finish the dag if we are in a bad state
                if (children.get( childIndex + 1 ) == null)
                {
                    // A scale that comes back null becomes ONE, so every term keeps its scale
                    // entry and the term/scale alternation holds.
                    children.set( childIndex + 1, DagConstants.ONE );
                }

                // The last term has no following operator.
                if( i < size - 1 )
                {
                    // next operator
                    operator = (WmiMathModel)sum.getChild( i + 1 );
                }
                childIndex += 2;
            }

            // stuff it into the dag
            Dag[] childrenDags = (Dag[])children.toArray( new Dag[0] );
            WmiSemanticDagUtil.fillNullDags( childrenDags );
            // The entries alternate term, scale, the layout createModel reads.
            dag = Dag.createDag( MapleNumbers.SUM_CASE, childrenDags, null, false );
        }
        
        return dag;
    }
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.math.WmiAbstractElisionBuilder#getElisionThresholdProperty()
     */
    @Override protected String getElisionThresholdProperty()
    {
        return "elisiontermsthreshold";
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.math.WmiAbstractElisionBuilder#getElisionAfterProperty()
     */
    @Override protected String getElisionAfterProperty()
    {
        return "elisiontermsafter";
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.math.WmiAbstractElisionBuilder#getElisionBeforeProperty()
     */
    @Override protected String getElisionBeforeProperty()
    {
        return "elisiontermsbefore";
    }

    /**
     * @see WmiAbstractElisionBuilder#getDefaultElideThreshold()
     */
    @Override protected int getDefaultElideThreshold()
    {
        // createModel passes the term count, half the DAG length, to isElisionRequired.
        return 1000;
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.math.WmiAbstractElisionBuilder#getSingleElisionMarkerText()
     */
    @Override public String getSingleElisionMarkerText()
    {
        return SINGLE_ELIDED_TERM_MARKER;
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.math.WmiAbstractElisionBuilder#getElisionMarkerText()
     */
    @Override public String getElisionMarkerText()
    {
        return ELIDED_TERM_MARKER;
    }

    /**
     * returns true if the passed-in model is an operator whose text is the
     * unary minus '&uminus0;'
     *
     * @param model the model to test
     * @return true if the model is a unary minus operator
     * @throws WmiNoReadAccessException
     */
    public static boolean isUnaryMinus(WmiMathModel model)
        throws WmiNoReadAccessException
    {
        // Only the semantic text UNARY_MINUS_OPERATOR matches. An operator built with
        // PROC_UNARY_MINUS_OPERATOR under proc rules returns false.
        boolean result = false;
        if (model instanceof WmiMathOperatorModel)
        {
            WmiMathOperatorModel opModel = (WmiMathOperatorModel)model;
            String text = opModel.getText();
            if (text != null && text.equals(UNARY_MINUS_OPERATOR))
            {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Scale for a '+' operator token. The model argument is ignored.
     */
    private static class PlusSemantics implements WmiMathSemantics
    {
        public PlusSemantics()
        {
        }

        @Override
        public Dag toDag(WmiMathModel model)
        {
            return DagConstants.ONE;
        }
    }

    /**
     * Scale for a '-' operator token. The model argument is ignored.
     */
    private static class MinusSemantics implements WmiMathSemantics
    {
        public MinusSemantics()
        {
        }

        @Override
        public Dag toDag( WmiMathModel model )
        {
            return DagConstants.MINUS_ONE;
        }
    }
}
