/*
 * Inserts an mover (over) structure made of two placeholders and flagged as an accent. When the
 * new over meets an existing under structure, the two are folded into one under/over model.
 * combineTag names the under tag as the partner. Both combine hooks pass createSubSupModel the
 * base, the under script and the over script in that order.
 */
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiOverModel;

/**
 * <p>
 * A Math command object that tries to insert an mover construct into the model.
 * <p>
 */
public class WmiInsertMOverCommand extends InsertMathStructureCommand
{

    public WmiInsertMOverCommand()
    {
        super( "Insert.Mover" );
    }


    public WmiInsertMOverCommand( String name )
    {
        super( name );
    }


    public WmiInsertMOverCommand( String name, boolean replace )
    {
        super( name, replace );
    }


    /**
     * Creates an mover with two placeholders, marked as an accent.
     * 
     * @param doc
     *            The document the model belongs to
     * @param context
     *            The math context for the new model
     */
    public WmiCompositeModel createCompositeInsertModel( WmiMathDocumentModel doc, WmiMathContext context ) throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        WmiMathModel placeholder = createPlaceHolder( doc, context );
        WmiMathModel placeholder2 = createPlaceHolder( doc, context );

        WmiOverModel mover = new WmiOverModel( doc, placeholder, placeholder2, context );
        // The set is cast to the over model's own attribute type, then passed back through
        // addAttributes so that the accent flag is applied to the model.
        WmiOverModel.WmiOverAttributeSet attrs = (WmiOverModel.WmiOverAttributeSet) mover.getAttributes();
        attrs.addAttribute( "accent", new Boolean( true ) );
        mover.addAttributes( attrs );
        return mover;
    }

    public WmiCompositeModel createCombinedInsertModel( WmiMathDocumentModel doc, WmiMathContext context ) throws WmiNoWriteAccessException
    {
        return createUnderOverModel( doc, context );
    }

    protected WmiModelTag combineTag()
    {
        return WmiModelTag.MATH_UNDER;
    }

    /**
     * Inner case: the new over's base is an under. Its base and under script come from that under,
     * and the over script comes from the new model's second child.
     */
    protected void doInnerCombine( WmiCompositeModel model, WmiCompositeModel base, WmiMathContext context ) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        createSubSupModel( model, base.getChild( 0 ), base.getChild( 1 ), model.getChild( 1 ), context );
    }

    /**
     * Outer case: the new over sits inside an under parent. The base and over script come from the
     * new model, and the under script comes from the parent's second child.
     */
    protected void doOuterCombine( WmiCompositeModel model, WmiCompositeModel parent, WmiMathContext context ) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        createSubSupModel( parent, model.getChild( 0 ), parent.getChild( 1 ), model.getChild( 1 ), context );
    }

}
