package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionBuilder;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;

import java.util.HashSet;

/**
 * <p>
 * Command that inserts /-entries into the math document.
 * </p>
 */
public class WmiInsertMFracCommand extends InsertMathStructureCommand
{
    /**
     * Tags of models that may be collected into the numerator when walking left from the marker.
     */
    private static final HashSet TERM_COLLECTION_MODELS = new HashSet();
    /**
     * Operators that don't end the numerator scan. They are matched against the operator's text.
     */
    private static final HashSet ALLOWED_OPERATORS = new HashSet();
    /**
     * Operators that may begin the numerator. Other leading operators are trimmed off after the
     * scan.
     */
    private static final HashSet ALLOWED_PREFIX_OPERATORS = new HashSet();
    
    static {
        TERM_COLLECTION_MODELS.add( WmiModelTag.MATH_SUPERSCRIPT );
        TERM_COLLECTION_MODELS.add( WmiModelTag.MATH_SUBSCRIPT );
        TERM_COLLECTION_MODELS.add( WmiModelTag.MATH_SUB_SUP );
        TERM_COLLECTION_MODELS.add( WmiModelTag.MATH_SQUARE_ROOT );
        TERM_COLLECTION_MODELS.add( WmiModelTag.MATH_FENCED );
        TERM_COLLECTION_MODELS.add( WmiModelTag.LABEL );
        TERM_COLLECTION_MODELS.add( WmiModelTag.MATH_IDENTIFIER );
        TERM_COLLECTION_MODELS.add( WmiModelTag.MATH_NUMERIC );
        TERM_COLLECTION_MODELS.add( WmiModelTag.MATH_SPACE );
        
        ALLOWED_OPERATORS.add( "&InvisibleTimes;" );
        ALLOWED_OPERATORS.add( "." );
        ALLOWED_OPERATORS.add( "&DifferentialD;" );
        ALLOWED_OPERATORS.add( "d" );
        ALLOWED_OPERATORS.add( "&sdot;" );
        ALLOWED_OPERATORS.add( "d" );
        ALLOWED_OPERATORS.add( "!" );
        ALLOWED_OPERATORS.add( "'" );
        ALLOWED_OPERATORS.add( "&prime;" );
        ALLOWED_OPERATORS.add( "&part;" );
        ALLOWED_OPERATORS.add( "&PartialD;" );
        ALLOWED_OPERATORS.add( "\u22C5" );
        ALLOWED_OPERATORS.add( "\u2202" );
        ALLOWED_OPERATORS.add( " " );
        
        ALLOWED_PREFIX_OPERATORS.add( "&DifferentialD;" );
        ALLOWED_PREFIX_OPERATORS.add( "d" );
        ALLOWED_PREFIX_OPERATORS.add( "&part;" );
        ALLOWED_PREFIX_OPERATORS.add( "&PartialD;" );
        ALLOWED_PREFIX_OPERATORS.add( "\u2202" );
    }
    
    public WmiInsertMFracCommand()
    {
        super( "Insert.Mfrac" );
    }


    public WmiInsertMFracCommand( String name )
    {
        super( name );
    }


    public WmiInsertMFracCommand( String name, boolean replace )
    {
        super( name, replace );
    }


    public WmiCompositeModel createCompositeInsertModel( WmiMathDocumentModel doc, WmiMathContext context ) throws WmiNoWriteAccessException
    {
        WmiMathModel placeholder = createPlaceHolder( doc, context );
        WmiMathModel placeholder2 = createPlaceHolder( doc, context );

        WmiFractionModel mfrac = new WmiFractionModel( doc, placeholder, placeholder2, context );
        return mfrac;
    }

    /**
     * Selects the terms before the position marker as the numerator when there is
     * no selection, then performs the insert.
     * 
     * @param docView
     *            The document view to insert into
     * @param context
     *            The math context for the new model
     */
    protected boolean performInsert( WmiMathDocumentView docView, WmiMathContext context ) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoUpdateAccessException, WmiNoWriteAccessException
    {
        boolean success = false;

        WmiPositionMarker marker = docView.getPositionMarker();
        WmiSelection selection = docView.getSelection();

        // Only when there is a caret and no selection are the preceding terms selected. The
        // fraction then takes them as its numerator instead of an empty placeholder.
        if ( marker != null && selection == null ) {
            // if the position marker is in a text model,
            // we need to look through it to see if we can
            // figure out what selection to give it.
            createSelectionForNumerator( docView );
        }
        success = super.performInsert( docView, context );

        return success;
    }

    /**
     * Create a selection for the numerator.
     */
    private void createSelectionForNumerator( WmiMathDocumentView docView ) throws WmiNoReadAccessException
    {
        WmiPositionMarker marker = docView.getPositionMarker();
        WmiView view = marker.getView();
        WmiModel endModel = view != null ? view.getModel() : null;
        int endOffset = marker.getOffset();

        // The marker offset is relative to the text view, so the view's start offset is added to
        // get an offset in the model. For example, a view starting at 3 with the marker at 2 gives
        // 5.
        if ( view instanceof WmiTextView && endOffset >= 0 ) {
            // we need to adjust the offset here to be the index, not
            // the overall offset
            endOffset += ( (WmiTextView) view ).getStartOffset();
        } else {
            // something weird is happening from here, we should always be
            // getting a textview back.
            endOffset = -1;
        }

        WmiCompositeModel parent = endModel != null ? endModel.getParent() : null;
        // With no parent, index and start are -1 and no selection is made.
        int index = parent != null ? parent.indexOf( endModel ) : -1;
        int start = index;
        int lastSpace = -1;

        if ( parent != null && parent.getTag() == WmiModelTag.MATH_ROW ) {
            // The scan walks left from the marker's model and moves start back over each child
            // that is a term or an allowed operator. Only math rows are scanned; elsewhere start
            // stays at the marker's own model.
            for ( int i = index - 1; i >= 0; i-- ) {
                WmiModel child = parent.getChild( i );
                WmiModelTag tag = child.getTag();
                if ( tag == WmiModelTag.MATH_OPERATOR ) {
                    String text = ( (WmiTextModel) child ).getText();
                    if ( text.equals( " " ) ) {
                        // Two adjacent spaces end the numerator after the pair. In a row a, " ", "
                        // ", b, with the marker model at 4, start ends at b (3).
                        if ( lastSpace == i + 1 ) {
                            // if we had two or more spaces in a row, we probably
                            // want to break here as well.
                            start = lastSpace + 1;
                            break;
                        }
                        // remember where the last space was seen
                        lastSpace = i;
                    }

                    if ( !ALLOWED_OPERATORS.contains( text ) ) {
                        break;
                    }
                } else if ( !TERM_COLLECTION_MODELS.contains( tag ) ) {
                    break;
                } else {
                    /*
                     * Only some operators are allowed to be inside a sub/superscript, so check for that
                     */
                    if ( tag == WmiModelTag.MATH_SUB_SUP || tag == WmiModelTag.MATH_SUBSCRIPT || tag == WmiModelTag.MATH_SUPERSCRIPT ) {
                        // A script whose base is a disallowed operator ends the scan. The base may
                        // sit inside a style model.
                        WmiModel base = ((WmiCompositeModel)child).getChild(0);
                        if (base.getTag() == WmiModelTag.MATH_STYLE) {
                            base = ((WmiCompositeModel)base).getChild(0);
                        }
                        if (base.getTag() == WmiModelTag.MATH_OPERATOR) {
                            String text = ((WmiTextModel)base).getText();
                            if (!ALLOWED_OPERATORS.contains(text)) {
                                break;
                            }
                        }

                    }
                }
                start = i;
            }
        }

        if ( start >= 0 ) {
            // Leading operators that can't start a term are skipped, except prefix ones such as d
            // or a partial. The loop never moves start past the marker's model.
            for ( WmiModel child = parent.getChild( start ); child.getTag() == WmiModelTag.MATH_OPERATOR; child = parent.getChild( start ) ) {
                String text = ( (WmiTextModel) child ).getText();
                if ( ALLOWED_PREFIX_OPERATORS.contains( text ) || start >= index ) {
                    break;
                }
                start++;
            }
        }

        // When the collected terms follow a model whose text is "proc", the first collected term
        // is dropped as well.
        if ( start > 0 && start < index ) {
            WmiModel child = parent.getChild( start - 1 );
            if ( child instanceof WmiTextModel ) {
                String text = ( (WmiTextModel) child ).getText();
                if ( text.equals( "proc" ) ) {
                    start++;
                }
            }
        }

        if ( start >= 0 ) {
            WmiViewFactory factory = docView.getViewFactory();
            WmiSelectionBuilder builder = factory.getSelectionBuilder();

            WmiModel startModel = parent.getChild( start );
            // if there is nothing to be selected, we need to move selection to before the
            // previous model.
            if ( start > 0 && parent.getTag() == WmiModelTag.MATH_ROW && startModel == endModel && endModel instanceof WmiTextModel && ( (WmiTextModel) endModel ).getLength() == 0 ) {
                startModel = parent.getChild( start - 1 );
            }
            WmiSelection selection = builder.createSelection( startModel, 0, endModel, endOffset );

            // we want to remove the position marker
            docView.setPositionMarker( null );

            // and add the selection we created
            docView.setSelection( selection );
        }
    }

    /**
     * fractions never need brackets
     */
    protected boolean addBrackets( WmiModel target )
    {
        // Fractions never wrap their target in brackets.
        return false;
    }

    protected String getInsertedText()
    {
        return "/";
    }

}
