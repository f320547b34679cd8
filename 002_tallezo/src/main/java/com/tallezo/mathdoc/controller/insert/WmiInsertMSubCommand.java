/*
 * Inserts an msub structure, typed as the underscore character, made of two placeholders. When it
 * meets a superscript, the two are combined into one sub/sup model through createSubSupModel.
 * getExistingPlaceholder reports the subscript leg of an existing subscript or sub/sup as a
 * position, and getInsertBias makes the command attach to the term on its left.
 */
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;

/**
 * <p>
 * A Math command object used to insert an msub construct into the model.
 * <p>
 */
public class WmiInsertMSubCommand extends InsertMathStructureCommand
{
    private static final char INSERTED_CHAR = '_';

    public WmiInsertMSubCommand()
    {
        super( "Insert.Msub" );
    }


    public WmiInsertMSubCommand( String name )
    {
        super( name );
    }


    public WmiInsertMSubCommand( String name, boolean replace )
    {
        super( name, replace );
    }


    /**
     * Creates an msub with two placeholders.
     * 
     * @param doc
     *            The document the model belongs to
     * @param context
     *            The math context for the new model
     */
    public WmiCompositeModel createCompositeInsertModel( WmiMathDocumentModel doc, WmiMathContext context ) throws WmiNoWriteAccessException
    {
        WmiMathModel placeholder = createPlaceHolder( doc, context );
        WmiMathModel placeholder2 = createPlaceHolder( doc, context );

        WmiSubscriptModel msub = new WmiSubscriptModel( doc, placeholder, placeholder2, context );
        return msub;
    }

    /**
     * Returns a position in child 1 at offset -1 for a subscript or sub/sup model. For any other
     * tag, or a null model, it returns null.
     */
    protected WmiModelPosition getExistingPlaceholder( WmiModel model ) throws WmiNoReadAccessException
    {
        WmiModelPosition placeholder = null;
        WmiModelTag tag = model != null ? model.getTag() : null;

        if ( tag == WmiModelTag.MATH_SUBSCRIPT ) {
            model = ( (WmiCompositeModel) model ).getChild( 1 );
            placeholder = new WmiModelPosition( model, -1 );
        } else if ( tag == WmiModelTag.MATH_SUB_SUP ) {
            model = ( (WmiCompositeModel) model ).getChild( 1 );
            // the subscript leg of a sub/sup is also child 1
            placeholder = new WmiModelPosition( model, -1 );
        }

        return placeholder;
    }

    protected int getInsertBias()
    {
        // _ binds more strongly to the left
        return -1;
    }

    /**
     * Builds the empty sub/sup that is used when the new subscript is combined with a superscript,
     * the partner tag named by combineTag.
     */
    public WmiCompositeModel createCombinedInsertModel( WmiMathDocumentModel doc, WmiMathContext context ) throws WmiNoWriteAccessException
    {
        return createSubSupModel( doc, context );
    }

    protected WmiModelTag combineTag()
    {
        return WmiModelTag.MATH_SUPERSCRIPT;
    }

    /**
     * The arguments are the model to combine into, then the base, the subscript and the
     * superscript.
     */
    protected void doInnerCombine( WmiCompositeModel model, WmiCompositeModel base, WmiMathContext context ) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // given (a^b)_c, produce a_c^b
        createSubSupModel( model, base.getChild( 0 ), model.getChild( 1 ), base.getChild( 1 ), context );
    }

    /**
     * Here the msub is the child of a superscript, so the superscript parent is passed as the
     * model to combine into.
     */
    protected void doOuterCombine( WmiCompositeModel model, WmiCompositeModel parent, WmiMathContext context ) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // given (a_b)^c, produce a_b^c
        createSubSupModel( parent, model.getChild( 0 ), model.getChild( 1 ), parent.getChild( 1 ), context );
    }

    public String getInsertedText()
    {
        return String.valueOf( INSERTED_CHAR );
    }

}
