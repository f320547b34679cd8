package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiStyleAttributeSet;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiMathTextModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;

import java.util.ArrayList;

/**
 * Math-specific insert command utilities to help with math insertion.
 * 
 */
public class MathInsertUtil
{

    // escape character used in identifiers indicating that the escape
    // sequence following it is a reserved math Latex macro name
    public static final char BS_ESCAPE_CHAR = '\\';

    // biases reflect whether or not an insert position is biased to the left,
    // or right when determining an alternative location for an insertion point
    // relative to the current position in the model hierarchy
    public static final int NO_BIAS = 0;
    /**
     * Passed as the bias argument, and as the bias of splitModel, where only LEFT_BIAS selects the
     * left part.
     */
    public static final int LEFT_BIAS = -1;
    public static final int RIGHT_BIAS = 1;

    /*
     * ********************** METHODS INTENDED TO BE PUBLIC (OR PROTECTED) **********************
     */

    /**
     * Deletes the selection, if it's in a structured math region. Returns the the position where the caret should go
     * after deletion. The selection and caret are result in an empty identifier model.
     * 
     * @param docView
     *            the docuemnt view containing the data
     * @return the position where the caret should go after the remove
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static WmiModelPosition deleteMathSelection( WmiMathDocumentView docView ) throws WmiNoReadAccessException,
        WmiNoWriteAccessException
    {
        WmiModelPosition pos = null;
        WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
        WmiSelection selection = docView.getSelection();
        if( selection != null )
        {
            WmiModel model;
            try
            {
                // The selection is lifted into its own model first, and that model is then swapped
                // for an empty identifier.
                pos = wrapSelection( docView );
                model = pos != null ? pos.getModel() : null;
                if( model != null )
                {
                    WmiCompositeModel parent = model.getParent();
                    // A model without a parent, or one not found in it, is left in place, and the
                    // wrapped position is returned.
                    int index = parent != null ? parent.indexOf( model ) : -1;
                    if( index >= 0 )
                    {
                        // The empty identifier takes an identifier's style (italic where letters
                        // are), not that of the token the selection ended on (an operator or a
                        // number is upright), which the letters typed over the selection would keep.
                        WmiFontAttributeSet activeAttr = getInsertAttributes( model );
                        activeAttr.setExtendedStyle( WmiAbstractMathTokenModel.getPrototype(
                            new WmiIdentifierModel( docModel, "", "", new WmiMathAttributeSet(), false ), activeAttr.getExtendedStyle() ) );
                        WmiModel replacement = new WmiIdentifierModel( docModel, "", "", activeAttr, false );
                        parent.replaceChild( replacement, index );
                        // should check parent here for modifications...
                        WmiInsertGenericMathCommand.refreshSemantics( parent );

                        pos = new WmiModelPosition( replacement, 0 );
                    }
                }
            }
            catch( WmiModelIndexOutOfBoundsException e )
            {
                // If wrapSelection throws, pos stays null; if the replace throws, the wrapped
                // position is returned.
                WmiErrorLog.log( e );
            }
        }
        return pos;
    }

    /**
     * This method contains rules governing where the insertion point for a particular piece of text may be. The needs
     * for math are more stringent than that of text as bare model pointers can be confusing and lead to inferred
     * operations. In other words, this method will retain ownership of casting the caret to the
     * model responsible for receiving the insert rather than try to infer the model in the presence of multiple insert
     * points.
     * 
     * @param marker
     *            the position marker
     * @return the model position where insert should be directed
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static WmiModelPosition updateInsertionPoint( WmiPositionMarker marker, int bias )
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiModelPosition pos = null;
        WmiView view = marker != null ? marker.getView() : null;
        WmiModel targetModel = view != null ? view.getModel() : null;
        if( targetModel != null )
        {
            int targetOffset = marker.getOffset();
            if( view instanceof WmiTextView )
            {
                // Text views can show a slice of their model. Example: a view starting at model
                // offset 10 with the marker at 3 gives 13.
                targetOffset += ( (WmiTextView)view ).getStartOffset();
            }
            // the marker offset is relative to the view, so it is converted
            // to an absolute offset into the model before use
            pos = updateInsertionPoint( new WmiModelPosition( targetModel, targetOffset ), bias );
        }
        return pos;
    }

    /**
     * This method contains rules governing where the insertion point for a particular piece of text may be. The needs
     * for math are more stringent than that of text as bare model pointers can be confusing and lead to inferred
     * operations. In other words, this method will retain ownership of casting the caret to the
     * model responsible for receiving the insert rather than try to infer the model in the presence of multiple insert
     * points.
     * 
     * @param pos
     *            the model position
     * @return the model position where insert should be directed
     * @throws WmiNoReadAccessException
     */
    public static WmiModelPosition updateInsertionPoint( WmiModelPosition pos, int bias ) throws WmiNoReadAccessException
    {
        WmiModel targetModel = pos.getModel();
        WmiCompositeModel parent = targetModel != null ? targetModel.getParent() : null;
        int targetIndex = parent != null ? parent.indexOf( targetModel ) : -1;
        WmiModelTag parentTag = parent != null ? parent.getTag() : null;
        WmiModelTag targetTag = targetModel != null ? targetModel.getTag() : null;

        // NO_BIAS indicates to return an updated insert point that may or may
        // not be the same as whatever was originally passed in.
        if( bias == NO_BIAS )
        {
            if( targetTag == WmiModelTag.MATH_OPERATOR )
            {
                WmiAttributeSet set = targetModel.getAttributesForRead();
                if( set instanceof WmiMathOperatorModel.WmiMathOperatorAttributeSet )
                {
                    if( ( (WmiMathOperatorModel.WmiMathOperatorAttributeSet)set ).isLargeOp()
                        && parentTag != WmiModelTag.MATH_ROW )
                    {
                        // A large operator outside a row is not a caret target itself. The caret
                        // moves to the start of its parent when at offset 0, and otherwise to the
                        // end (-1).
                        pos = new WmiModelPosition( parent, pos.getOffset() == 0 ? 0 : -1 );
                    }
                }
            }
            // A position at the edge of a row chain with semantics is lifted onto that semantic
            // model, so insertion lands outside it, not inside.
            WmiCompositeModel semanticModel = findAncestorWithSemantics( targetModel, pos.getOffset() );
            if( semanticModel != null )
            {
                // find the direct child of the composite model that is an ancestor of the targetModel
                WmiModel candidate = targetModel;
                // Climbs from the target to the child of semanticModel that contains it. If the
                // target is the first child, the caret goes before the semantic model; otherwise
                // it goes after.
                while( candidate != null && candidate.getParent() != semanticModel )
                {
                    candidate = candidate.getParent();
                }
                int index = semanticModel.indexOf( candidate );
                pos = new WmiModelPosition( semanticModel, index == 0 ? 0 : -1 );

            }

            // LEFT_BIAS will correct the offset in situations where an insert request is in the
            // context of a math model and the offset is to the left of that model. In general, this
            // method recurses through siblings to the left until it finds either a text model
            // or a model that does not exist in the upper reaches of the tree.
        }
        else if( bias == LEFT_BIAS && pos != null && pos.getOffset() == 0 )
        {
            // we need to look at the model context to try to infer whether or not there's more
            // of a path leading to the left of targetModel. We'll ignore rows because there is
            // always some ROW context that will constitute that, so we need to dig to
            // find a leaf model, rather than the row
            targetModel = pos.getModel();
            parent = targetModel != null ? targetModel.getParent() : null;
            boolean continueSearch = parentTag != null;
            if( parentTag != WmiModelTag.MATH_ROW && continueSearch )
            {
                // In a non-row parent, only the first child keeps searching left; any later child
                // keeps its own position.
                continueSearch = parent.indexOf( targetModel ) == 0;
                if( parentTag == WmiModelTag.MATH_MULTISCRIPTS || parentTag == WmiModelTag.MATH_FENCED
                    || parentTag == WmiModelTag.MATH )
                {
                    // Multiscripts, fences and the math wrapper stop the leftward search, so the
                    // caret never leaves them; a later child of the math wrapper goes on to its
                    // left sibling, as in a row.
                    continueSearch = parentTag == WmiModelTag.MATH && parent.indexOf( targetModel ) > 0;
                }
                else if( parentTag == WmiModelTag.MATH_SQUARE_ROOT || parentTag == WmiModelTag.MATH_NROOT )
                {
                    // Here, the click position is on the first child of one of these nodes.
                    // It would be best to offer up an alternative that has the caret
                    // on the parent so that future inputs of text (eg. 'x^{2})') will naturally
                    // want to land on the square root as the target model
                    continueSearch = false;
                    pos = new WmiModelPosition( parent, 0 );
                }
            }
            if( continueSearch )
            {
                targetIndex = parent.indexOf( targetModel );
                if( targetIndex > 0 )
                {
                    WmiModel child = parent.getChild( targetIndex - 1 );
                    boolean updateRequired = false;
                    // Descends through rows into their last child to find the leaf just left of
                    // the target. Example: a previous sibling row [a, +, b] ends the descent on b
                    // at offset b.length.
                    while( child.getTag() == WmiModelTag.MATH_ROW )
                    {
                        WmiCompositeModel comp = (WmiCompositeModel)child;
                        int size = comp.getChildCount();
                        if( size > 0 )
                        {
                            updateRequired = true;
                        }
                        else
                        {
                            // an empty row stops the descent; the caret is
                            // placed on the row itself
                            break;
                        }
                        // otherwise, this is a row with children... tunnel down to its last child
                        child = comp.getChild( size - 1 );
                    }

                    // Non-text leaves use -1 for their end.
                    int offset = -1;
                    if( child instanceof WmiTextModel )
                    {
                        offset = ( (WmiTextModel)child ).getLength();
                    }

                    pos = new WmiModelPosition( child, offset );
                    if( updateRequired )
                    {
                        // recurse until the final point is found; this always moves leftward
                        pos = updateInsertionPoint( pos, bias );
                    }
                }
                else
                {
                    // As the first child, the search restarts at the start of the parent, so it
                    // keeps climbing left until a sibling or a stop tag is found.
                    pos = updateInsertionPoint( new WmiModelPosition( parent, 0 ), bias );
                }
            }

            // RIGHT_BIAS remaps to the next available child
        }
        else if( bias == RIGHT_BIAS && pos != null )
        {
            targetModel = pos.getModel();
            boolean reposition = false;
            if( targetModel instanceof WmiTextModel )
            {
                int length = ( (WmiTextModel)targetModel ).getLength();
                boolean isEmpty = false;
                if( length == 0 )
                {
                    if( parentTag == WmiModelTag.MATH_ROW || parentTag == WmiModelTag.MATH )
                    {
                        // this is all for supporting empty insert locations
                        // from a row class (or the math wrapper, whose children
                        // are passed over as a row's). Eg. when the model is empty, the
                        // row will be asked for a caret and will be empty
                        if( parent.getChildCount() == 1 )
                        {
                            parent = parent.getParent();
                            parentTag = parent != null ? parent.getTag() : null;
                            if( parentTag != WmiModelTag.MATH_ROW )
                            {
                                isEmpty = true;
                            }
                        }
                    }
                    else
                    {
                        isEmpty = true;
                    }
                }
                // A caret at the end of non-empty text moves to the start of the next sibling,
                // except inside multiscripts.
                if( pos.getOffset() == length && !isEmpty )
                {
                    if( parentTag != WmiModelTag.MATH_MULTISCRIPTS )
                    {
                        reposition = true;
                    }
                }
            }
            else if( targetModel instanceof WmiCompositeModel )
            {
                // Any non-zero offset on a composite, including -1 for the end, counts as being
                // past its content.
                reposition = pos.getOffset() != 0;
            }
            if( reposition )
            {
                parent = targetModel.getParent();
                // the math wrapper test below makes sure that right bias propagation
                // doesn't propagate to the entire math model
                if( parentTag != null && parentTag != WmiModelTag.MATH_FENCED )
                {
                    targetIndex = parent != null ? parent.indexOf( targetModel ) : -1;
                    // With a following sibling, the caret moves to its start. Otherwise the method
                    // recurses at the end of the parent and climbs until a later sibling exists.
                    // Example: y in [x, +, y] at its end moves to the end of the row.
                    if( targetIndex >= 0 && targetIndex < parent.getChildCount() - 1 )
                    {
                        // Outside a row (a style, or the math wrapper), an earlier part keeps its own
                        // end, as LEFT_BIAS keeps a later one's start: a delete at the end of a
                        // numerator, base or table cell does not reach into the next part.
                        if( parent instanceof WmiInlineMathModel || parentTag == WmiModelTag.MATH )
                            pos = new WmiModelPosition( parent.getChild( targetIndex + 1 ), 0 );
                    }
                    else if( parent != null && parentTag != WmiModelTag.MATH )
                    {
                        pos = updateInsertionPoint( new WmiModelPosition( parent, -1 ), bias );
                    }
                }
            }
        }
        // This is applied after every bias, so a caret never rests on a fence delimiter.
        pos = MathInsertUtil.testForFenceBoundary( pos );
        return pos;
    }

    /**
     * Tests to determine if the logical position between two math fence nodes if the model position is a fenced node,
     * and points to either the opening or closing fence. If it does, then the model position is adjusted to be an
     * offset position into the fences children.
     * 
     * @param pos
     *            the model position
     * @return the model position where insert should be directed
     * @throws WmiNoReadAccessException
     */
    private static WmiModelPosition testForFenceBoundary( WmiModelPosition pos ) throws WmiNoReadAccessException
    {
        WmiModel targetModel = pos != null ? pos.getModel() : null;
        if( targetModel != null )
        {
            WmiCompositeModel parent = targetModel.getParent();
            if( parent != null && parent.getTag() == WmiModelTag.MATH_FENCED )
            {
                int targetIndex = parent.indexOf( targetModel );
                // A negative index means the model is not among the fence's children; the
                // delimiters are held apart from them. The left delimiter maps to the start of the
                // contents and the right one to the end.
                if( targetIndex < 0 )
                {
                    WmiMathFencedModel fence = (WmiMathFencedModel)parent;
                    WmiAttributeSet set = parent.getAttributesForRead();
                    if( set instanceof WmiMathFencedModel.WmiFencedAttributeSet )
                    {
                        WmiModel left = fence.getModelForLeft();
                        WmiModel right = fence.getModelForRight();
                        if( left == targetModel )
                        {
                            pos = new WmiModelPosition( parent, 0 );
                        }
                        else if( right == targetModel )
                        {
                            pos = new WmiModelPosition( parent, -1 );
                        }
                    }
                }
            }
        }
        return pos;
    }

    /**
     * A search for an ancestor of a model that may potentially contain semantic information. The offset passed in is
     * necessary to indicate whether the target, or one of its sibling children is the final model in a chain of
     * ancestors.
     * 
     * @param targetModel
     *            the model to start the search from
     * @param offset
     *            the offset into which targetModel is an argument
     * @return the outermost ancestor found that contains the semantic information, null if none are found
     * @throws WmiNoReadAccessException
     */
    private static WmiCompositeModel findAncestorWithSemantics( WmiModel targetModel, int offset )
        throws WmiNoReadAccessException
    {
        WmiCompositeModel parent = targetModel.getParent();
        WmiCompositeModel semanticModel = null;
        WmiCompositeModel candidate = null;
        while( parent != null && parent.getTag() == WmiModelTag.MATH_ROW )
        {
            candidate = null;
            int targetIndex = parent.indexOf( targetModel );
            // limit is the end offset of targetModel: its child count if composite, its text
            // length if text, otherwise 1.
            int limit = targetModel instanceof WmiCompositeModel ? ( (WmiCompositeModel)targetModel ).getChildCount()
                : targetModel instanceof WmiTextModel ? ( (WmiTextModel)targetModel ).getLength() : 1;
            WmiAttributeSet set = parent.getAttributesForRead();
            if( set instanceof WmiMathAttributeSet )
            {
                // Only the presence of this attribute matters, not its value.
                Object value = set.getAttribute( "Typesetting:-msemantics" );
                if( value != null )
                {
                    candidate = parent;
                }
            }

            // the search only continues while the position is at the very end or the very start
            // of each row
            if( ( offset < 0 || offset == limit ) && targetIndex == parent.getChildCount() - 1 )
            {
                // the position is at the end of the last child
                offset = targetIndex + 1;
                if( candidate != null )
                {
                    semanticModel = candidate;
                }
            }
            else if( offset == 0 && targetIndex == 0 )
            {
                // it's the first child test... that's all it takes
                if( candidate != null )
                {
                    semanticModel = candidate;
                }
            }
            else
            {
                // no match, so better to get out now..
                break;
            }
            targetModel = parent;
            parent = targetModel.getParent();
        }
        return semanticModel;
    }

    // adds a new inline math model to the parent of the model pointed to if that must be the case. This happens
    // when a text model maps to a non row space (eg a paragraph)
    public static void ensureParentMathRow( WmiModelPosition pos ) throws WmiNoReadAccessException,
        WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        WmiModel targetModel = pos.getModel();
        WmiMathDocumentModel doc = targetModel.getDocument();
        WmiCompositeModel parent = targetModel.getParent();
        int targetIndex = parent != null ? parent.indexOf( targetModel ) : -1;
        // The inline model takes the target's slot, and the target becomes its first child, so its
        // place in the parent is kept.
        if( parent != null && parent.getTag() != WmiModelTag.MATH_ROW && targetIndex >= 0 )
        {
            WmiInlineMathModel inline = new WmiInlineMathModel( doc );
            parent.replaceChild( inline, targetIndex );
            inline.addChild( targetModel, 0 );
        }
    }

    /**
     * Inserts an empty placeholder model. If the insertion point is above text, the placeholder is inserted as a sibling
     * to the text, otherwise the placeholder is inserted at the insertion point, creating a text node if necessary.
     * 
     * @param pos
     *            the insertion point
     * @return the position where insertion should happen, this is based on the placeholder model
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    public static WmiModelPosition insertEmptyPlaceholder( WmiModelPosition pos ) throws WmiNoReadAccessException,
        WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        return insertEmptyPlaceholder( pos, null );
    }

    /**
     * retokenizeList may be null when called through the one-argument form; it is only passed on
     * to splitModel.
     */
    public static WmiModelPosition insertEmptyPlaceholder( WmiModelPosition pos, ArrayList retokenizeList )
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // an existing empty identifier or text model is re-used as the placeholder,
        // unless it or its parent is marked as a tag placeholder
        WmiTextModel placeholder = null;
        boolean placeholderParent = false;
        WmiModel targetModel = pos.getModel();
        WmiModelTag tag = targetModel.getTag();
        if( tag == WmiModelTag.MATH_IDENTIFIER || tag == WmiModelTag.MATH_TEXT )
        {
            if( ( (WmiTextModel)targetModel ).getLength() == 0 )
            {
                placeholder = (WmiTextModel)targetModel;
                WmiAttributeSet set = placeholder.getAttributesForRead();
                if( set instanceof WmiFontAttributeSet )
                {
                    // An empty model with style bit 2048, itself or on its parent, is not reused.
                    // The parent case is flagged so the new placeholder takes the math wrapper's
                    // attributes instead.
                    if( ( (WmiFontAttributeSet)set ).hasStyle( WmiFontAttributeSet.PLACEHOLDER_STYLE ) )
                    {
                        placeholder = null;
                    }
                    else
                    {
                        WmiCompositeModel parent = placeholder.getParent();
                        set = parent.getAttributesForRead();
                        if( ( (WmiFontAttributeSet)set ).hasStyle( WmiFontAttributeSet.PLACEHOLDER_STYLE ) )
                        {
                            placeholder = null;
                            placeholderParent = true;
                        }
                    }
                }
            }
        }

        if( placeholder == null )
        {
            int targetOffset = pos.getOffset();

            // this code block creates a new model to host the insertion
            WmiMathDocumentModel doc = targetModel.getDocument();
            WmiCompositeModel parent = targetModel.getParent();
            int targetIndex = parent.indexOf( targetModel );

            WmiFontAttributeSet activeAttr = getInsertAttributes( targetModel );

            if( activeAttr.hasStyle( WmiFontAttributeSet.PLACEHOLDER_STYLE ) || placeholderParent )
            {
                // take the attributes of the enclosing math wrapper
                WmiModel wrapper = WmiModelUtil.findAncestorOfTag( targetModel, WmiModelTag.MATH );
                if( wrapper != null )
                {
                    activeAttr = (WmiFontAttributeSet)wrapper.getAttributes();
                    // without bold and italic
                    int style = activeAttr.getExtendedStyle();
                    // Bits 1 and 2 are cleared, so the placeholder starts without bold and italic.
                    style &= ~1;
                    style &= ~2;
                    activeAttr.setExtendedStyle( style );
                }
            }
            else
            {
                // here, we want to factor out the font changes from the
                // prototype of the current move context in as much as
                // is possible. This is constrained to effects that change the
                // actual glyph
                int style = activeAttr.getExtendedStyle();
                int proto = WmiAbstractMathTokenModel.getPrototype( targetModel, style );
                // The XOR keeps only the bits where the actual style differs from the prototype.
                // Example: style 0b0011 and prototype 0b0010 give a deviation of 0b0001.
                int styleDeviation = style ^ proto;

                // want to pick out the font style of the current document and make
                // that the default!
                WmiMathDocumentModel docModel = targetModel.getDocument();
                Object styleName = activeAttr.getAttribute( WmiFontAttributeSet.STYLE_KEY );
                if( styleName != null )
                {
                    WmiStyleAttributeSet styleSet = docModel.getStyle( WmiMathDocumentModel.FONT_STYLE, styleName.toString() );
                    if( styleSet instanceof WmiFontAttributeSet )
                    {
                        // copy caret inherited font style
                        proto = ( (WmiFontAttributeSet)styleSet ).getExtendedStyle();
                    }
                }

                // A copy is changed so the document's active attributes stay as they were.
                activeAttr = (WmiFontAttributeSet)activeAttr.copyAttributes();
                if( styleDeviation != 0 )
                {
                    // some part of the prototype has deviated. we want
                    // to keep that portion

                    // clear the deviating styles
                    proto &= ~styleDeviation;
                    // copy back the deviating styles from the original
                    proto |= style & styleDeviation;
                }

                activeAttr.setExtendedStyle( proto );
            }
            // this model is initially created with a zero length, but ultimately
            // intended for the stuff being inserted
            placeholder = new WmiTextModel( doc, "", activeAttr );

            // this block defines rules for where to put a new model relative the the current position marker
            if( targetModel instanceof WmiTextModel )
            {
                WmiTextModel textModel = (WmiTextModel)targetModel;
                // The end test comes first, so an empty text model gets the placeholder after it.
                // Example: "abc" at offset 1 splits into "a" and "bc", and the placeholder lands
                // between them at targetIndex + 1.
                if( targetOffset == textModel.getLength() )
                {
                    // the cursor is at the end, so we put the insert at the immediate
                    // sibling after
                    parent.addChild( placeholder, targetIndex + 1 );
                }
                else if( targetOffset == 0 )
                {
                    // the cursor is at the beginning, so we put the insert at the
                    // same level directly before
                    parent.addChild( placeholder, targetIndex );
                }
                else
                {
                    // inside text model, we break apart the text at the offset
                    // and insert in between
                    textModel.splitModel( targetOffset, retokenizeList );
                    parent.addChild( placeholder, targetIndex + 1 );
                }
            }
            else
            {
                // For non-text targets, offset 0 inserts before and any other offset, including
                // -1, inserts after.
                if( targetOffset == 0 )
                {
                    parent.addChild( placeholder, targetIndex );
                }
                else
                {
                    parent.addChild( placeholder, targetIndex + 1 );
                }
                targetModel = placeholder;
                targetOffset = 0;
            }
        }
        // The returned caret is always at offset 0 of the empty placeholder.
        return new WmiModelPosition( placeholder, 0 );
    }

    /**
     * Find the current active edit attributes on the document.
     */
    private static WmiFontAttributeSet getInsertAttributes( WmiModel targetModel ) throws WmiNoReadAccessException
    {
        WmiMathDocumentModel doc = targetModel.getDocument();
        WmiFontAttributeSet activeAttr = doc.getActiveEditAttributes();
        // Without active edit attributes, null is returned unchanged.
        if( activeAttr != null )
        {
            boolean resetAttributes = false;
            // This is the same bit that is tested as style 2048 elsewhere in this class. If either
            // the active attributes or the target carry it, the wrapper's attributes are used
            // instead.
            if( ( activeAttr.getExtendedStyle() & WmiFontAttributeSet.PLACEHOLDER_STYLE ) != 0 )
            {
                resetAttributes = true;
            }
            else
            {
                WmiAttributeSet set = targetModel.getAttributes();
                if( set instanceof WmiFontAttributeSet )
                {
                    if( ( ( (WmiFontAttributeSet)set ).getExtendedStyle() & WmiFontAttributeSet.PLACEHOLDER_STYLE ) != 0 )
                    {
                        resetAttributes = true;
                    }
                }
            }

            int prototype = 0;
            boolean resetPrototypeAttributes = false;
            if( resetAttributes )
            {
                WmiModel wrapper = WmiModelUtil.findAncestorOfTag( targetModel, WmiModelTag.MATH );
                if( wrapper != null )
                {
                    // this will force a reset of the inherited attributes to those of the math wrapper
                    activeAttr = (WmiFontAttributeSet)wrapper.getAttributesForRead();

                    // here, we want to factor out the font changes from the
                    // prototype of the target model. The placeholder gives way to an empty
                    // identifier, so that prototype is an identifier's: the lifted placeholder may
                    // read as another token (a "?" table placeholder is the help operator), whose
                    // upright prototype the letters typed in its place would keep.
                    WmiAttributeSet targetSet = targetModel.getAttributesForRead();
                    if( targetSet instanceof WmiFontAttributeSet )
                    {
                        int targetStyle = ( (WmiFontAttributeSet)targetSet ).getExtendedStyle();
                        prototype = WmiAbstractMathTokenModel.getPrototype(
                            new WmiIdentifierModel( doc, "", "", new WmiMathAttributeSet(), false ), targetStyle );

                        // Bits 0x800 and 0x1000 are cleared, so the reset style never reintroduces
                        // the bit that triggered the reset.
                        prototype &= ~0x1800;
                        resetPrototypeAttributes = true;
                    }
                }
            }

            // Copy the attributes so that we don't effect the actual document's attribute set
            activeAttr = (WmiFontAttributeSet)activeAttr.copyAttributes();
            if( resetPrototypeAttributes )
            {
                activeAttr.setExtendedStyle( prototype );
            }
        }
        return activeAttr;
    }

    public static WmiModelPosition splitModel( WmiModelPosition pos, int bias ) throws WmiNoReadAccessException,
        WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        WmiModel targetModel = pos.getModel();
        int targetOffset = pos.getOffset();

        if( targetModel instanceof WmiTextModel )
        {
            WmiTextModel textModel = (WmiTextModel)targetModel;
            if( targetOffset < 0 )
            {
                // A negative offset means the end of the text.
                targetOffset = textModel.getLength();
            }
            WmiTextModel newModel = textModel.splitModel( targetOffset );
            // Example: "abcd" split at 2 with LEFT_BIAS gives ("ab", 2); any other bias gives (the
            // new "cd", 0). Non-text models come back unchanged.
            targetModel = bias == LEFT_BIAS ? textModel : newModel;
            targetOffset = bias == LEFT_BIAS ? textModel.getLength() : 0;
        }
        return new WmiModelPosition( targetModel, targetOffset );
    }

    /**
     * Method used to determine whether or not carrying out this insert will result in an escaped operator instead of
     * insert. Conditions that merit happening here are: no selection and the caret's insert point being immediately
     * after an escape character inside an identifier or operator token.
     * 
     * @param docView
     *            the view in context
     * @return true if this insert should occur immediately inside the math token, false otherwise
     * @throws WmiNoReadAccessException
     */
    public static boolean isEscapedInsert( WmiMathDocumentView docView ) throws WmiNoReadAccessException
    {
        boolean escaped = false;
        if( docView != null && docView.getSelection() == null && docView.getPositionMarker() != null )
        {
            WmiPositionMarker marker = docView.getPositionMarker();
            WmiModelPosition pos = marker.getModelPosition();
            WmiModel markerModel = pos.getModel();
            int markerOffset = pos.getOffset();

            WmiModelTag tag = markerModel != null ? markerModel.getTag() : null;
            if( tag == WmiModelTag.MATH_IDENTIFIER || tag == WmiModelTag.MATH_OPERATOR )
            {
                WmiTextModel text = (WmiTextModel)markerModel;
                // The offset > 0 test keeps charAt from reading index -1. Example: for "a\" at
                // offset 2, the character at index 1 is the escape.
                if( text.getLength() > 0 && markerOffset > 0
                // this will tell us if the character immediately to the left is a \
                    && text.getText().charAt( markerOffset - 1 ) == BS_ESCAPE_CHAR )
                {
                    escaped = true;
                }
            }
        }
        return escaped;
    }

    // convenience method to unwrap as much of the selection from the hierarchy as possible
    public static WmiModelPosition wrapSelection( WmiMathDocumentView docView ) throws WmiNoReadAccessException,
        WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // 0 is NO_BIAS.
        return wrapSelection( docView, 0 );
    }

    // wraps the selected models, or the model at the current insert point
    // if there is no active selection.
    public static WmiModelPosition wrapSelection( WmiMathDocumentView docView, int bias )
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        WmiSelection selection = docView.getSelection();
        WmiPositionMarker marker = docView.getPositionMarker();
        WmiModelPosition pos = null;

        // if the selection is present, we look at both endpoints and
        // try to find the minimal containing parent that contains the endpoints
        if( selection != null )
        {
            WmiModel[] models = new WmiModel[2];
            int offsets[] = new int[2];
            selection.getModelInterval( models, offsets );

            // Table cell endpoints are moved into the cell: the start to its first child at 0 and
            // the end to its last child at -1. The cell's contents are wrapped, not the cell.
            if( models[0] instanceof WmiMathTableModel.WmiMathTableDataModel )
            {
                models[0] = ( (WmiCompositeModel)models[0] ).getChild( 0 );
                offsets[0] = 0;
            }
            if( models[1] instanceof WmiMathTableModel.WmiMathTableDataModel )
            {
                models[1] = ( (WmiCompositeModel)models[1] ).getChild( ( (WmiCompositeModel)models[1] )
                    .getChildCount() - 1 );
                offsets[1] = -1;
            }

            // the offsets will point to the specific offset for the edge of the selection. Really
            // only has value when the selection endpoint is on a text model
            WmiModelPosition startPosition = new WmiModelPosition( models[0], offsets[0] );
            WmiModelPosition endPosition = new WmiModelPosition( models[1], offsets[1] );

            // correct the ends to bias the selection as wide as possible
            startPosition = updateInsertionPoint( startPosition, RIGHT_BIAS );
            endPosition = updateInsertionPoint( endPosition, LEFT_BIAS );
            pos = wrapSelection( startPosition, endPosition );
        }
        else
        {
            // if the view has no selection, then we fall back onto the
            // position marker as the basis for what to enclose
            pos = updateInsertionPoint( marker, bias );
            if( pos != null && !( pos.getModel() instanceof WmiCompositeModel ) && pos.getOffset() == 0 )
            {
                // defer to the insert point to the left if we get a leaf node at offset zero
                pos = updateInsertionPoint( marker, LEFT_BIAS );
            }
            // The same object is passed as both endpoints on purpose. singleNonTextModel compares
            // the two positions by reference, so identical objects take the single-split path with
            // LEFT_BIAS.
            pos = wrapSelection( pos, pos );
        }
        return pos;
    }

    /**
     * Unwraps the selection to lift it out into it's own block. The lift occurs at the highest level that
     * encompasses the two endpoints, taking care to avoid nodes that are sensitive to sub-selection.
     * 
     * @param startPos
     *            the start of the selection
     * @param endPos
     *            the end of the selection
     * @return WmiModelPosition the insertion point after selection
     */
    public static WmiModelPosition wrapSelection( WmiModelPosition startPos, WmiModelPosition endPos )
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        if( startPos == null || endPos == null )
        {
            return null;
        }

        WmiModel startModel = startPos.getModel();
        WmiModel endModel = endPos.getModel();

        WmiMathDocumentModel docModel = startModel.getDocument();
        // Positions in an immutable model return null and leave the tree unchanged.
        if( !docModel.isMutableModel( startModel ) )
        {
            return null;
        }

        WmiModelPosition pos = null;
        if( startModel == endModel )
        {
            if( startModel instanceof WmiTextModel )
            {
                pos = singleTextModel( startPos, endPos );
            }
            else
            {
                pos = singleNonTextModel( startPos, endPos );
            }
        }
        else
        {
            pos = multipleModels( startPos, endPos );
        }
        return pos;
    }

    // make appropriate modifications for a selection that only occurs within the bounds of a text
    // run
    private static WmiModelPosition singleTextModel( WmiModelPosition startPos, WmiModelPosition endPos )
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        WmiModel startModel = startPos.getModel();
        int startOffset = startPos.getOffset();
        WmiModel endModel = endPos.getModel();
        int endOffset = endPos.getOffset();

        ArrayList replacementsList = new ArrayList();
        ArrayList retokenizeList = new ArrayList();

        ensureParentMathRow( startPos );

        // The parent is read only after ensureParentMathRow, because that call may have put a new
        // inline model between startModel and its old parent.
        WmiCompositeModel parent = startModel.getParent();
        int indexInParent = parent.indexOf( startModel );

        String text = ( (WmiTextModel)startModel ).getText();
        // Empty text is returned as is, although ensureParentMathRow above may already have
        // wrapped it.
        if( text.length() == 0 )
        {
            return startPos;
        }

        String semantics = text;
        // complete operator/identifier selection
        boolean deleteInline = false;
        boolean fullModel = false;
        if( startModel instanceof WmiAbstractMathTokenModel )
        {
            WmiAbstractMathTokenModel mathModel = (WmiAbstractMathTokenModel)startModel;
            // The whole token counts as selected when the range covers its full length or starts
            // at its end. Example: length 3 with the range 0..3.
            if( ( endOffset - startOffset == mathModel.getLength() ) || startOffset == mathModel.getLength() )
            {
                // the whole token is selected, so its semantic label is kept
                semantics = mathModel.getSemanticLabel();
                fullModel = true;
            }
        }

        WmiModel prefix = null;
        if( startOffset > 0 )
        {
            // there is text to the left of the selection interval
            prefix = createModel( (WmiTextModel)startModel, text, semantics, !fullModel, 0, startOffset );

            retokenizeList.add( prefix );
            replacementsList.add( prefix );
        }

        // the selected text goes into a new inline math model
        WmiInlineMathModel inline = new WmiInlineMathModel( startModel.getDocument() );
        WmiModel middle = null;
        if( startOffset == endOffset )
        {
            // A collapsed selection still gets an inline model, marked so it isn't pruned while
            // retokenizing. deleteInline removes it again before returning.
            inline.addAttribute( "Typesetting:-msemantics", "donotprune" );
            deleteInline = true;
        }
        else
        {
            middle = createModel( (WmiTextModel)endModel, text, semantics, !fullModel, startOffset, endOffset );
            retokenizeList.add( middle );
            inline.addChild( middle, 0 );
        }
        replacementsList.add( inline );

        // now form the string part for the suffix of the insert operation.
        WmiModel suffix = null;
        // An end offset of -1 means the selection runs to the end, so there is no suffix.
        if( endOffset != -1 && endOffset != text.length() )
        {
            suffix = createModel( (WmiTextModel)endModel, text, endOffset, text.length() );
            retokenizeList.add( suffix );
            replacementsList.add( suffix );
        }

        // replace the original model with the aggregate set of models
        WmiModel[] replacements = new WmiModel[replacementsList.size()];
        replacementsList.toArray( replacements );

        // One child is replaced by up to three. Example: "abcd" selected 1..3 becomes "a", an
        // inline model holding "bc", and "d".
        parent.replaceChildren( replacements, indexInParent, 1 );
        // mark the parent to be immune against any recursive decisions that inspect and modify
        // the semantics that reside as the parent. We'll remove this before returning
        parent.addAttribute( "Typesetting:-msemantics", "donotprune" );

        boolean prefixExists = prefix != null;
        boolean middleExists = inline != null && inline.getChildCount() != 0;
        // Selects which retokenize candidate supplies the caret. With prefix and middle the list
        // is [prefix, middle, ...], so 1 picks the middle. With no prefix, 0 is the middle. With a
        // prefix but an empty middle, 0 is the prefix.
        int index = prefixExists && middleExists ? 1 : 0;

        // retokenizing may not yield a position, in which case the start position is used
        WmiModelPosition finalPosition = startPos;
        if( !retokenizeList.isEmpty() )
        {
            // -1 asks for the caret at the end of the retokenized candidate.
            finalPosition = retokenize( retokenizeList, index, -1 );
            if( finalPosition == null )
            {
                finalPosition = startPos;
            }
        }
        // Setting the attribute to null clears the marker added above. It must come after
        // retokenizing, which the marker is meant to guard.
        parent.addAttribute( "Typesetting:-msemantics", null );

        // Move the caret over in the context where necessary
        WmiModel positionModel = finalPosition.getModel();
        // Removal of the empty inline model relies on it sharing a parent with the model the caret
        // ended on.
        parent = positionModel.getParent();
        if( deleteInline )
        {
            parent.removeChild( inline );
            inline = null;
        }
        else
        {
            // a preceding minus sign moves the caret to the inline model
            if( positionModel instanceof WmiTextModel )
            {
                WmiModel sibling = WmiModelUtil.getPreviousSibling( positionModel );
                if( sibling instanceof WmiMathOperatorModel )
                {
                    // After a leading minus sign, the caret goes to the end of the inline model,
                    // not the text.
                    if( ( (WmiMathOperatorModel)sibling ).getAllText().equals( "\u2212" ) )
                    {
                        positionModel = inline;
                    }
                }
            }
        }
        return new WmiModelPosition( positionModel, -1 );
    }

    // conditions where selection is on a single model that is not text (ie. not subject
    // to backward parsing)
    private static WmiModelPosition singleNonTextModel( WmiModelPosition startPos, WmiModelPosition endPos )
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        int startOffset = startPos.getOffset();
        WmiModel endModel = endPos.getModel();
        int endOffset = endPos.getOffset();

        WmiModelPosition pos = null;

        ensureParentMathRow( startPos );

        // split at the start position; if the end position differs, split
        // again at the end position
        int bias = endPos != startPos ? RIGHT_BIAS : LEFT_BIAS;
        pos = splitModel( startPos, bias );

        if( endPos != startPos )
        {
            endModel = pos.getModel();
            if( endOffset != -1 )
            {
                // After the first split, the end is measured from the start of the right-hand
                // part. -1 means the end and needs no shift.
                endOffset -= startOffset;
            }
            endPos = new WmiModelPosition( endModel, endOffset );
            pos = splitModel( endPos, LEFT_BIAS );
        }

        return pos;
    }

    // conditions where the selection is between two models
    private static WmiModelPosition multipleModels( WmiModelPosition startPos, WmiModelPosition endPos )
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        WmiModelPosition pos = null;
        WmiModel startModel = startPos.getModel();
        int startOffset = startPos.getOffset();
        WmiModel endModel = endPos.getModel();
        int endOffset = endPos.getOffset();

        // get the common parent. If it's not a composite model, then we grab its parent.
        WmiModel commonModel = WmiModelUtil.commonParent( startModel, endModel );
        // The common ancestor may be a leaf; its parent is then the composite whose children are
        // wrapped.
        WmiCompositeModel commonParent = commonModel instanceof WmiCompositeModel ? (WmiCompositeModel)commonModel
            : commonModel.getParent();

        startModel = startPos.getModel();
        startOffset = startPos.getOffset();
        endModel = endPos.getModel();
        endOffset = endPos.getOffset();

        WmiModel prefix = null;
        WmiModel suffix = null;

        WmiModel retokenizeCandidates[] = new WmiModel[4];
        // A common parent that can't be sub-selected across its children is lifted one more level,
        // so it is wrapped whole; a table row's cells are not wrapped either: a selection over cells
        // lifts on past the row and the table, so the table is wrapped whole.
        while( !commonParent.isCrossBoundarySubselectable() || commonParent instanceof WmiMathTableModel.WmiMathTableRowModel )
        {
            commonParent = commonParent.getParent();
        }
        int startIndex = 0;
        // These defaults span every child of commonParent and are narrowed only when an endpoint
        // is below commonParent.
        int endIndex = commonParent.getChildCount() - 1;

        // unwind the common parent to the point that the children
        // are all full capture candidates.
        if( startModel != commonParent )
        {
            WmiCompositeModel parent = startModel.getParent();

            // and if we're on the first child boundary, then we can
            // skip this if block too...
            if( startOffset != 0 && parent == commonParent && parent.getTag() == WmiModelTag.MATH_ROW
                && startModel instanceof WmiTextModel )
            {
                String text = ( (WmiTextModel)startModel ).getText();
                if( startOffset > 0 )
                {
                    int index = parent.indexOf( startModel );
                    if( index >= 0 )
                    {
                        retokenizeCandidates[0] = prefix = createModel( (WmiTextModel)startModel, text, 0, startOffset );
                        retokenizeCandidates[1] = startModel = createModel( (WmiTextModel)startModel, text,
                            startOffset, text.length() );
                        parent.replaceChild( startModel, index );
                    }
                }
            }
            while( parent != commonParent )
            {
                startModel = parent;
                parent = parent.getParent();
            }

            startIndex = commonParent.indexOf( startModel );
        }

        // check this one to ensure that the end is not within the endpoints of the
        // common parent.
        if( endModel != commonParent )
        {
            WmiCompositeModel parent = endModel.getParent();
            if( parent == commonParent && parent.getTag() == WmiModelTag.MATH_ROW && endModel instanceof WmiTextModel )
            {
                String text = ( (WmiTextModel)endModel ).getText();
                if( endOffset > 0 && endOffset < text.length() )
                {
                    int index = parent.indexOf( endModel );
                    if( index >= 0 )
                    {
                        // The end is split only when strictly inside the text. The head "ab"
                        // replaces the original, and the suffix "c" is handed to wrap. Example:
                        // "abc" at offset 2.
                        retokenizeCandidates[2] = endModel = createModel( (WmiTextModel)endModel, text, 0, endOffset );
                        retokenizeCandidates[3] = suffix = createModel( (WmiTextModel)endModel, text, endOffset,
                            text.length() );
                        parent.replaceChild( endModel, index );
                    }
                }
            }

            // The null test stops the climb on a broken tree. indexOf then yields -1, and the
            // check below skips the wrap.
            while( parent != null && parent != commonParent )
            {
                endModel = parent;
                parent = parent.getParent();
            }

            // now watch out for malformed trees...
            endIndex = commonParent.indexOf( endModel );
        }

        if( startIndex >= 0 && endIndex >= 0 )
        {
            // Both endpoints under the same child leave the tree unchanged apart from the splits
            // above. The caret goes to the start of that child.
            if( endIndex != startIndex )
            {
                pos = wrap( commonParent, startIndex, endIndex, suffix, prefix );
            }
            else
            {
                pos = new WmiModelPosition( startModel, 0 );
            }
        }

        // retokenize new text nodes
        retokenize( retokenizeCandidates );

        return pos;
    }

    private static WmiModelPosition wrap( WmiCompositeModel commonParent, int startIndex, int endIndex,
        WmiModel suffix, WmiModel prefix ) throws WmiNoReadAccessException, WmiNoWriteAccessException,
        WmiModelIndexOutOfBoundsException
    {
        // The range is inclusive. Example: startIndex 1 and endIndex 3 give 3 children.
        int length = endIndex - startIndex + 1;
        WmiModel[] replacement = new WmiModel[length];
        for( int i = 0; i < length; i++ )
        {
            // The children are collected before replaceChildren runs, because that call changes
            // which models sit at startIndex..endIndex.
            replacement[i] = commonParent.getChild( i + startIndex );
        }

        WmiInlineMathModel inline = new WmiInlineMathModel( commonParent.getDocument() );
        // The inline model takes on the attributes of the parent it is lifted out of.
        inline.setAttributes( commonParent.getAttributes() );

        int parentReplaceSize = 1;
        int parentReplaceIndex = 0;
        if( prefix != null )
        {
            parentReplaceSize++;
        }
        if( suffix != null )
        {
            parentReplaceSize++;
        }

        WmiModel[] parentReplace = new WmiModel[parentReplaceSize];

        if( prefix != null )
        {
            parentReplace[parentReplaceIndex++] = prefix;
        }

        parentReplace[parentReplaceIndex++] = inline;

        if( suffix != null )
        {
            parentReplace[parentReplaceIndex++] = suffix;
        }

        // The order matters. The range is replaced by [prefix, inline, suffix] first, and
        // semantics are refreshed while the inline model is still empty. Only then are the
        // collected children added to the inline model, after they have left commonParent.
        commonParent.replaceChildren( parentReplace, startIndex, length );
        WmiInsertGenericMathCommand.refreshSemantics( commonParent );
        inline.replaceChildren( replacement, 0, 0 );

        return new WmiModelPosition( inline, -1 );
    }

    // Various interfaces on the retokenize rule.
    private static void retokenize( ArrayList candidates ) throws WmiNoReadAccessException, WmiNoWriteAccessException,
        WmiModelIndexOutOfBoundsException
    {
        WmiModel[] candidateArray = new WmiModel[candidates.size()];
        candidates.toArray( candidateArray );
        retokenize( candidateArray );
    }

    private static WmiModelPosition retokenize( ArrayList candidates, int position, int offset )
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        WmiModel[] candidateArray = new WmiModel[candidates.size()];
        candidates.toArray( candidateArray );
        return retokenize( candidateArray, position, offset );
    }

    private static void retokenize( WmiModel[] candidates ) throws WmiNoReadAccessException,
        WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        for( int i = 0; i < candidates.length; i++ )
        {
            WmiModel model = candidates[i];
            if( model instanceof WmiTextModel )
            {
                WmiCompositeModel parent = model.getParent();
                int index = parent.indexOf( model );
                if( index >= 0 )
                {
                    // only models still attached to a parent are retokenized
                    MathTokenizer.retokenize( (WmiTextModel)model, 0, false );
                }
            }
        }
    }

    private static WmiModelPosition retokenize( WmiModel[] candidates, int position, int offset )
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        WmiModelPosition modelPosition = null;
        for( int i = 0; i < candidates.length; i++ )
        {
            WmiModel model = candidates[i];
            if( model instanceof WmiTextModel )
            {
                WmiCompositeModel parent = model.getParent();
                int index = parent.indexOf( model );
                if( index >= 0 )
                {
                    // Only the candidate at position yields a caret. If it is not attached text,
                    // the result stays null.
                    if( i == position )
                    {
                        // the candidate at the requested position supplies the resulting position
                        modelPosition = MathTokenizer.retokenize( (WmiTextModel)model, offset, false );
                    }
                    else
                    {
                        MathTokenizer.retokenize( (WmiTextModel)model, 0, false );
                    }
                }
            }
        }
        return modelPosition;
    }

    /**
     * Creates a new instance of WmiTextModel, using the source model for information on the type, style, etc.
     * 
     * @param source
     *            the text model whose properties are to be copied
     * @param text
     *            the text for the new model
     * @param startOffset
     *            the starting offset (inclusive) in text
     * @param endOffset
     *            the ending offset (exclusive) in text
     * @returns WmiTextModel the new model
     */
    public static WmiTextModel createModel( WmiTextModel source, String text, int startOffset, int endOffset )
        throws WmiNoReadAccessException
    {
        return createModel( source, text, text, true, startOffset, endOffset );
    }

    public static WmiTextModel createModel( WmiTextModel source, String text, String semantics, boolean trimSemantics,
        int startOffset, int endOffset ) throws WmiNoReadAccessException
    {
        WmiTextModel model = null;

        WmiModelTag tag = source.getTag();
        text = text.substring( startOffset, endOffset );
        if( trimSemantics )
        {
            // The semantics string must be at least endOffset long when trimmed.
            semantics = semantics.substring( startOffset, endOffset );
        }
        WmiFontAttributeSet set = (WmiFontAttributeSet)source.getAttributes();
        int extStyle = set.getExtendedStyle();
        boolean isBold = ( extStyle & WmiFontAttributeSet.BOLD_STYLE ) != 0;
        boolean isItalic = ( extStyle & WmiFontAttributeSet.ITALIC_STYLE ) != 0;
        int prototype = WmiAbstractMathTokenModel.getPrototype( source, extStyle );
        // Records which style bits deviate from the source's prototype; only bold (1) and italic
        // (2) are used below.
        int significant = extStyle ^ prototype;

        // Clears bold, italic and bits 0x800 and 0x1000 before the new model is built.
        extStyle &= ~0x1803;
        set.setExtendedStyle( extStyle );

        WmiMathDocumentModel docModel = source.getDocument();
        // the type of the new model follows the tag of the source
        if( tag == WmiModelTag.MATH_IDENTIFIER )
        {
            set.setExtendedStyle( extStyle );
            model = new WmiIdentifierModel( docModel, text, semantics, set, false );
        }
        else if( tag == WmiModelTag.MATH_OPERATOR )
        {
            model = new WmiMathOperatorModel( docModel, text, semantics, set );
        }
        else if( tag == WmiModelTag.MATH_NUMERIC )
        {
            model = new WmiNumericModel( docModel, text, set );
        }
        else
        {
            model = new WmiMathTextModel( docModel, text, set );
        }

        // reset the new model to its prototype style, then re-apply the bold and italic
        // settings that deviated from the prototype on the source
        WmiFontAttributeSet postSet = (WmiFontAttributeSet)model.getAttributes();
        int postStyle = postSet.getExtendedStyle();
        int postPrototype = WmiAbstractMathTokenModel.getPrototype( model, postStyle );
        postSet.setExtendedStyle( postPrototype );

        // Example: an identifier italic only by its prototype has bit 2 clear here, so the new
        // model keeps its own prototype's italic.
        if( ( significant & WmiFontAttributeSet.BOLD_STYLE ) != 0 )
        {
            postSet.setStyle( WmiFontAttributeSet.BOLD_STYLE, isBold );
        }
        if( ( significant & WmiFontAttributeSet.ITALIC_STYLE ) != 0 )
        {
            postSet.setStyle( WmiFontAttributeSet.ITALIC_STYLE, isItalic );
        }

        try
        {
            model.addAttributes( postSet );
        }
        catch( WmiNoWriteAccessException e )
        {
            WmiErrorLog.log( e );
        }
        return model;
    }

    public static WmiMathContext createContext( WmiModel model ) throws WmiNoReadAccessException
    {
        WmiMathContext context = null;
        // The MATH-tagged ancestor is cast to a wrapper. Without one, the context is null.
        WmiMathWrapperModel wrapperModel = (WmiMathWrapperModel)WmiModelUtil.findAncestorOfTag( model,
            WmiModelTag.MATH );
        if( wrapperModel != null )
        {
            context = WmiMathWrapperModel.createContext( wrapperModel.getAttributesForRead() );
        }
        return context;
    }

    /**
     * Performs the model wrap procedure against the targetModel. The targetModel is replaced by the replacement
     * model and then placed inside it, and brackets are added to the target when requested.
     */
    public static WmiModelPosition performModelWrap( WmiModel targetModel, WmiCompositeModel replacement,
        WmiMathContext context, int replaceIndex, int caretIndex, boolean addBrackets ) throws WmiNoReadAccessException,
        WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        WmiModelPosition pos = null;
        WmiCompositeModel parent = targetModel.getParent();
        int index = parent != null ? parent.indexOf( targetModel ) : -1;
        // A null replacement is logged, and null is returned without changing the tree.
        if( replacement == null )
        {
            WmiErrorLog.log( new Exception( "null replacement" ) );
        }
        if( index >= 0 && replacement != null )
        {
            // The target gives up its slot to the replacement first, and is then placed inside it
            // at replaceIndex.
            parent.replaceChild( replacement, index );
            WmiInsertGenericMathCommand.refreshSemantics( parent );

            if( targetModel instanceof WmiCompositeModel )
            {
                WmiCompositeModel comp = (WmiCompositeModel)targetModel;
                // rows with at most one non-empty child don't pick up brackets
                if( comp.getTag() == WmiModelTag.MATH_ROW )
                {
                    int nonEmptyChildCount = 0;
                    for( int i = 0; i < comp.getChildCount(); i++ )
                    {
                        if( !WmiModelUtil.isEmptyModel( comp.getChild( i ) ) )
                        {
                            nonEmptyChildCount++;
                        }
                    }

                    // Example: [x, empty, +, y] has 3 non-empty children and keeps brackets; [x]
                    // has 1 and drops them.
                    addBrackets &= nonEmptyChildCount > 1;
                }

                // Only composite targets are bracketed, and a fence already has its own.
                if( addBrackets && targetModel.getTag() != WmiModelTag.MATH_FENCED )
                {
                    targetModel = WmiMathFactory.addBrackets( (WmiMathModel)targetModel, context );
                }
            }

            replacement.replaceChild( targetModel, replaceIndex );

            // now correct the insert position
            pos = caretIndex >= 0 ? new WmiModelPosition( replacement.getChild( caretIndex ), 0 ) : new WmiModelPosition(
                replacement, -1 );
        }
        return pos;
    }
}
