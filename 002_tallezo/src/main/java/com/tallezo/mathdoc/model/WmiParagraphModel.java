/*
 * Treats a paragraph as a composite whose text is whatever its text-containing children hold, in
 * child order. getAllText, getLength and getModelPosition all walk the same children and count
 * only WmiTextContainingModel ones, so an offset into getAllText lines up with getModelPosition.
 * update first checks the update lock, then runs guaranteeInsertPoints so that text or math sits
 * before, between and after every other child, and then hands off to the superclass. isEmpty
 * counts empty text and empty math children as blank.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;

import java.util.ArrayList;

public class WmiParagraphModel extends WmiAbstractArrayCompositeModel implements WmiTextContainingModel
{

    public WmiParagraphModel( WmiMathDocumentModel doc )
    {
        super( doc );
    }


    public WmiParagraphModel( WmiMathDocumentModel doc, WmiModel[] children ) throws WmiInvalidModelInitializationException
    {
        super( doc, children );
    }


    /**
     * The new paragraph has no children and gets a copy of this paragraph's attributes, so later
     * changes to either set do not reach the other.
     */
    public WmiParagraphModel createEmptyParagraph() throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        WmiParagraphModel newParagraph = new WmiParagraphModel( getDocument() );
        WmiAttributeSet set = this.getAttributesForRead();
        newParagraph.setAttributes( set.copyAttributes() );
        return newParagraph;
    }


    /**
     * A null buffer is ignored. Only direct text-containing children add to it; any other child
     * adds nothing, even if it holds text further down.
     */
    public void getAllText( StringBuffer buffer ) throws WmiNoReadAccessException
    {
        if( buffer != null )
        {
            for( int t = 0; t < this.getChildCount(); ++t )
            {
                WmiModel child = this.getChild( t );

                if( child instanceof WmiTextContainingModel )
                {
                    ( (WmiTextContainingModel)child ).getAllText( buffer );
                }
            }
        }
    }

    public ArrayList extractText() throws WmiNoReadAccessException
    {
        ArrayList list = new ArrayList();
        extractText( list, this );
        return list;
    }

    /**
     * Depth-first, in child order, this gathers every WmiTextModel leaf. It recurses into
     * composites but not into WmiMathWrapperModel, so text inside math is left out.
     */
    private static void extractText( ArrayList list, WmiCompositeModel composite ) throws WmiNoReadAccessException
    {
        for( int t = 0; t < composite.getChildCount(); ++t )
        {
            WmiModel child = composite.getChild( t );

            if( child instanceof WmiTextModel )
            {
                list.add( child );
            }
            else if( child instanceof WmiCompositeModel && ! (child instanceof WmiMathWrapperModel) )
            {
                extractText( list, (WmiCompositeModel)child );
            }
        }
    }

    public boolean isEmpty() throws WmiNoReadAccessException
    {
        return isEmpty( null );
    }


    /**
     * ignore is compared by identity and skipped, so a caller can ask whether the paragraph would
     * be empty without that child. The loop stops at the first non-empty child. For example, an
     * empty text, then empty math, then any other model gives false on the third.
     */
    public boolean isEmpty( WmiModel ignore ) throws WmiNoReadAccessException
    {
        boolean empty = false;
        int kids = getChildCount();

        if( kids == 0 )
        {
            empty = true;
        }
        else
        {
            empty = true;

            for( int i = 0; i < kids && empty; i++ )
            {
                WmiModel child = getChild( i );
                if( child != ignore )
                {
                    if( child instanceof WmiTextModel )
                    {
                        empty = ( (WmiTextModel)child ).getLength() == 0;
                    }
                    else if( child instanceof WmiMathWrapperModel )
                    {
                        empty = ( (WmiMathWrapperModel)child ).isEmptyMath();
                    }
                    else
                    {
                        // can't be empty if there is a child of any other type
                        empty = false;
                    }
                }
            }
        }

        return empty;
    }

    /**
     * Updates the layout style of the wrapped attribute set
     * 
     * @see {@link WmiLayoutAttributeSet#setNamedLayoutStyle(String, WmiMathDocumentModel)}
     */
    public void updateLayoutStyle( String styleName ) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Only a WmiLayoutAttributeSet can take a named style; for any other set the method does
        // nothing.
        WmiAttributeSet set = this.getAttributes();
        if( set instanceof WmiLayoutAttributeSet )
        {
            ( (WmiLayoutAttributeSet)set ).setNamedLayoutStyle( styleName, getDocument() );
            addAttributes( set );
        }
    }

    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new WmiLayoutAttributeSet();
    }


    public WmiModelTag getTag()
    {
        return WmiModelTag.PARAGRAPH;
    }


    public boolean isVisible() throws WmiNoReadAccessException
    {
        return true;
    }


    public void update( String undoName ) throws WmiNoUpdateAccessException
    {
        // This check runs before any child is touched, so a failed lock throws without changing
        // children. The three exceptions below are only logged, so super.update still runs.
        this.verifyUpdateLock();
        try
        {
            guaranteeInsertPoints();
        }
        catch( WmiNoWriteAccessException e )
        {
            WmiErrorLog.log( e );
        }
        catch( WmiNoReadAccessException e )
        {
            WmiErrorLog.log( e );
        }
        catch( WmiModelIndexOutOfBoundsException e )
        {
            WmiErrorLog.log( e );
        }

        super.update( undoName );
    }


    /**
     * Example: children [A, B], neither text nor math. At i=0 a filler goes in at 0, giving [F, A,
     * B]. At i=1, A follows F, so nothing is added. At i=2, B follows A, so a filler goes in,
     * giving [F, A, F, B]. At i=3, B follows F. Because each filler is added at the current index,
     * the displaced model is checked again on the next pass and passes.
     */
    protected void guaranteeInsertPoints() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // Guarantees that there is a text insert point inbetween all
        // non-text models.
        for( int i = 0; i < this.getChildCount(); i++ )
        {
            WmiModel child = this.getChild( i );
            if( !isTextOrMath( child ) )
            {
                // If this component is not an insert point and is not the first
                // model, then the previous model needs to be an insert point
                if( i > 0 )
                {
                    // If the previous model is not an insert point, add a filler one
                    if( !isTextOrMath( this.getChild( i - 1 ) ) )
                    {
                        this.addChild( createFillModel(), i );
                    }
                }
                // If this component is not an insert point and is the first
                // model, then add a filler insert point
                else
                {
                    this.addChild( createFillModel(), 0 );
                }
            }
        }

        // ensure that the final model is an insert point
        if( getChildCount() > 0 && !isTextOrMath( this.getChild( this.getChildCount() - 1 ) ) || this.getChildCount() == 0 )
        {
            this.appendChild( createFillModel() );
        }
    }


    protected boolean isTextOrMath( WmiModel model )
    {
        return ( model instanceof WmiTextModel || model instanceof WmiMathWrapperModel );
    }


    /**
     * Create a model that can be used to fill an insert point gap.
     * 
     * @return The new fill model
     */
    protected WmiModel createFillModel() throws WmiNoReadAccessException
    {
        // The filler is an empty text model whose font set is seeded from the paragraph's
        // attributes, so it adds no length but gives a text insert point.
        WmiFontAttributeSet attrs = new WmiFontAttributeSet();
        attrs.addAttributes( getAttributes() );
        return new WmiTextModel( getDocument(), "", attrs );
    }


    public String getAllText() throws WmiNoReadAccessException
    {
        StringBuffer text = new StringBuffer();
        getAllText( text );
        return text.toString();
    }


    /**
     * Only text-containing children count, which keeps this total equal to the length of
     * getAllText.
     */
    public int getLength() throws WmiNoReadAccessException
    {
        int length = 0;
        for( int t = 0; t < getChildCount(); ++t )
        {
            WmiModel child = getChild( t );

            if( child instanceof WmiTextContainingModel )
            {
                length += ( (WmiTextContainingModel)child ).getLength();
            }
        }

        return length;
    }


    /* Will search through all the children and find the WmiTextModel that
    contains the offset position within getAllText()
    */
    public WmiModelPosition getModelPosition( final int offset, final boolean before ) throws WmiNoReadAccessException
    {
        // Zero-length children are skipped, so a boundary offset always resolves inside a child
        // with text. Example: lengths [3, 4] and offset 3. Going forward, the first child is
        // passed and the second matches at charCount 3, giving its position 0. With before set,
        // the first child matches 0+3==3 and gives its position 3. Offset 5 gives position 2 in
        // the second child. An offset at or past the total, 7 here, matches nothing and returns
        // null.
        final int nKids = getChildCount();
        int charCount = 0;
        WmiModelPosition position = null;

        for( int k = 0; k < nKids; k++ )
        {
            final WmiModel child = getChild( k );
            if( child instanceof WmiTextContainingModel )
            {
                final WmiTextContainingModel textChild = (WmiTextContainingModel)child;
                final int length = textChild.getLength();

                if( length > 0 )
                {
                    if( !before && charCount == offset )
                    {
                        // We're in between two models for a forward 
                        // position, so just break out and use the beginning
                        // of this child as the model position
                        position = textChild.getModelPosition( 0, before );
                        break;
                    }
                    else if( before && charCount + length == offset )
                    {
                        position = textChild.getModelPosition( length, before );
                        break;
                    }
                    else if( offset - charCount < length )
                    {
                        position = textChild.getModelPosition( offset - charCount, before );
                        break;
                    }
                    charCount += length;
                }
            }
        }

        return position;
    }
}
