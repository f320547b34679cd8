package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.insert.MathInsertUtil;
import com.tallezo.mathdoc.controller.insert.WmiInsertGenericMathCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiDeleteManager;
import com.tallezo.mathdoc.model.WmiDeletePlaceholderModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathMultiscriptModel;
import com.tallezo.mathdoc.model.math.WmiMathPhantomModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.model.math.WmiRootModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;

import java.util.ArrayList;
import java.util.HashSet;

public class WmiMathDeleteUtil {

    /**
     * Tags of models whose deletion keeps part of their content in place, rather than discarding
     * the user's data.
     */
    private static HashSet PROMOTABLE_MODELS = new HashSet();
    static {
        PROMOTABLE_MODELS.add(WmiModelTag.MATH_SQUARE_ROOT);
        PROMOTABLE_MODELS.add(WmiModelTag.MATH_NROOT);
    }

    /**
     * There should be no instances created.
     */
    private WmiMathDeleteUtil() {
    }

    /**
     * Given the selection, see if this is possibly a delete/backspace command
     * within a selection.
     */
    public static boolean isMathSelectionDelete( WmiMathDocumentView docView ) throws WmiNoReadAccessException {
        // True only when both selection ends have the same nearest MATH ancestor. Selections
        // touching no math, or spanning two math regions, give false.
        boolean found = false;
        WmiSelection selection = docView.getSelection();
        WmiModel[] models = null;
        int[] offsets = null;
        if ( selection != null ) {
            models = new WmiModel[2];
            offsets = new int[2];
            if ( selection.getModelInterval( models, offsets ) ) {
                WmiModel startWrapper = WmiModelUtil.findAncestorOfTag( models[0],
                                                                        WmiModelTag.MATH );
                WmiModel endWrapper = WmiModelUtil.findAncestorOfTag( models[1],
                                                                      WmiModelTag.MATH );
                if ( (startWrapper == endWrapper) && (startWrapper != null) ) {
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Handles deleting the math selection. This includes both a backspace or
     * delete keypress.
     */
    public static boolean deleteMathSelection( WmiMathDocumentView docView, String undo ) throws WmiNoReadAccessException {
        boolean success = false;
        WmiMathDocumentModel docModel = (WmiMathDocumentModel) docView.getModel();
        try {
            // The lock is taken before the selection is read, and the finally below always
            // releases it.
            WmiModelLock.writeLock( docModel, true );

            WmiSelection selection = docView.getSelection();
            WmiModel[] models = new WmiModel[2];
            int[] offsets = new int[2];

            selection.getModelInterval( models, offsets );

            // check to make sure we're not trying to delete anything non-mutable
            boolean deleteEnabled = true;
            // If either end is null, the mutability check is skipped.
            if ( models[0] != null && models[1] != null ) {
                if ( !docModel.isMutableModel( models[0] ) || !docModel.isMutableModel( models[1] ) ) {
                    deleteEnabled = false;
                }
            }

            /* now, if it is a text model then simply delete all letter within that model.
             * otherwise, wrap the selection and replace it with an empty text model.
             * NOTE : the model[0] must be the same as model[1] for text models since we'll be deleting all letters within.
             */
            if ( deleteEnabled && models[0] == models[1] && models[0] instanceof WmiTextModel ) {
                // Equal offsets delete nothing, so there is no update and the result is false.
                // Offsets 2 and 5 remove three characters.
                if ( offsets[1] > offsets[0] ) {
                    WmiTextModel text = (WmiTextModel) models[0];
                    text.deleteText( offsets[0], offsets[1] - offsets[0] );
                    WmiModelPosition pos = MathTokenizer.retokenize( text, offsets[0] );

                    docView.setPendingPosition( pos );

                    docModel.update( undo );
                    success = true;
                }
            }
            else if ( deleteEnabled && !isMultiTableCellDelete( models ) ) {

                WmiModelPosition pos = MathInsertUtil.wrapSelection( docView );
                // insert a new text model and position the cursor in it
                if(pos != null){
                WmiModel model = pos.getModel();
                WmiCompositeModel parent = model.getParent();
                int index = (parent != null) ? parent.indexOf( model ) : -1;
                if ( index >= 0 ) {
                    WmiFontAttributeSet activeAttr = docModel.getActiveEditAttributes();
                    if ( activeAttr != null ) {
                        // A copy is used so the placeholder does not share the document's active
                        // attribute set.
                        activeAttr = (WmiFontAttributeSet)activeAttr.copyAttributes();
                    }
                    // The wrapped selection is replaced by empty text carrying the active font,
                    // giving the caret a place to sit.
                    WmiTextModel placeholder = new WmiTextModel( docModel, "", activeAttr);
                    parent.replaceChild( placeholder, index );
                    pos = MathTokenizer.retokenize( placeholder, 0 );
                    docView.setPendingPosition( pos );
                }

                // The update runs even when the wrapped model had no parent to replace into.
                docModel.update( undo );
                success = true;
            }
        }
        }
        catch ( WmiNoWriteAccessException e ) {
            WmiErrorLog.log( e );
        }
        catch ( WmiModelIndexOutOfBoundsException e ) {
            WmiErrorLog.log( e );
        }
        catch ( WmiNoUpdateAccessException e ) {
            WmiErrorLog.log( e );
        }
        finally {
            WmiModelLock.writeUnlock( docModel );
        }
        return success;
    }

    /**
     * Checks if the delete is an intra-math event where one math command is
     * deleted.
     */
    public static boolean isMathDelete( WmiMathDocumentView docView ) throws WmiNoReadAccessException {
        boolean found = false;
        WmiSelection selection = docView.getSelection();
        WmiPositionMarker marker = docView.getPositionMarker();
        WmiView view = (marker != null) ? marker.getView() : null;
        WmiModel model = (view != null) ? view.getModel() : null;
        // Only a bare caret counts. A selection is handled by the selection path.
        if ( model != null && selection == null ) {
            WmiMathDocumentModel docModel = model.getDocument();
            if ( docModel.isMutableModel( model ) ) {
                found = WmiModelUtil.findAncestorOfTag( model, WmiModelTag.MATH ) != null;
                if ( found ) { // more checks for the empty math content problem
                    // Empty math is left to other handling.
                    found = !isEmptyMath( model );
                }
            }
        }

        return found;
    }

    /**
     * Check to see if the incoming model lies inside an empty math region.
     */
    public static boolean isEmptyMath( WmiModel model ) throws WmiNoReadAccessException {
        boolean isEmpty = false;
        // A null model gives false. A model with no MATH ancestor gives true.
        if ( model != null ) {
            WmiCompositeModel wrapper = null;

            // make sure we're actually being passed a math composite model
            if ( model.getTag() == WmiModelTag.MATH ) {
                wrapper = (WmiCompositeModel) model;
            }
            else {
                wrapper = WmiModelUtil.findAncestorOfTag( model, WmiModelTag.MATH );
            }

            if ( wrapper != null ) {
                isEmpty = !hasContent( wrapper ); // find if this model has any content
            }
            else {
                isEmpty = true;
            }
        }

        return isEmpty;
    }

    /**
     * call for this method can exit as soon as any content is found
     */
    private static boolean hasContent( WmiCompositeModel model ) throws WmiNoReadAccessException {
        boolean found = false;
        int size = (model != null) ? model.getChildCount() : 0;
        for ( int i = 0; i < size; i++ ) {
            WmiModel child = model.getChild( i );
            // Rows are searched recursively, and empty text models are not content. Any other
            // child, including a null one, counts as content.
            if ( child != null && child.getTag() == WmiModelTag.MATH_ROW ) {
                found = hasContent( (WmiCompositeModel) child );
            }
            else if ( child instanceof WmiTextModel ) {
                if ( ((WmiTextModel) child).getLength() > 0 ) {
                    found = true;
                }
            }
            else {
                found = true;
            }

            // break if necessary to exit if any content if found
            if ( found ) {
                break;
            }
        }

        return found;
    }

    /**
     * Need to check on the delete of a character, word or line since that
     * affects the behaviour of the current math.
     */
    public static boolean deleteInMath( WmiMathDocumentView docView, String undo, int direction ) throws WmiNoReadAccessException {
        boolean success = false;
        WmiPositionMarker marker = docView.getPositionMarker();
        WmiView view = (marker != null) ? marker.getView() : null;
        WmiModel model = (view != null) ? view.getModel() : null;
        WmiSelection selection = docView.getSelection();
        if ( model != null && selection == null ) {
            // A text view can show a slice of its model, so a view offset becomes a model offset
            // by adding the slice start. Negative end markers are left as they are.
            int offset = marker.getOffset();
            if ( view instanceof WmiTextView && offset >= 0 ) {
                offset += ((WmiTextView) view).getStartOffset();
            }

            WmiModelPosition pos = new WmiModelPosition( model, offset );

            // update insert point based on the direction
            int bias = (direction > 0) ? 1 : -1;

            // On a backspace don't move past a linebreaking mspace;
            //  the 'delete' path will do this correctly.
            if(bias == 1 || !MathTokenizer.isLinebreakingMSpace(model)) {
                pos = MathInsertUtil.updateInsertionPoint( pos, bias );
            }
            if ( pos != null ) {
                model = pos.getModel();

                // if we are in an WmiMathPhantomModel, delete it by operating as if we are
                // at a position before or after the WmiMathPhantomModel
                WmiModel parentPhantom = WmiModelUtil.findAncestorOfTag( model, WmiModelTag.MATH_PHANTOM );
                // Inside a phantom, the position is moved to the phantom itself. deleteModel then
                // removes the phantom as a whole instead of editing its contents.
                if ( parentPhantom != null ) {
                    pos = new WmiModelPosition( parentPhantom, 0 );
                }

                // Check to see if we're inside an expandable math fence
                // that should be converted to inline math
                pos = expandMathFences( pos, direction );

                // now, check to see if we're on a matstring
                // that should be converted to an identifier
                pos = expandMathString( pos, direction );

                success = deleteInMath( docView, pos, true, direction );
                // The private deleteInMath has already released its lock. The update takes a new
                // write lock of its own.
                if ( success ) {
                    WmiMathDocumentModel docModel = (WmiMathDocumentModel) docView.getModel();
                    WmiModelLock.writeLock( docModel, true );
                    try {
                        docModel.update( undo );
                    }
                    catch ( WmiNoUpdateAccessException e ) {
                        WmiErrorLog.log( e );
                    }
                    finally {
                        WmiModelLock.writeUnlock( docModel );
                    }
                }
            }
        }

        return success;
    }

    /**
     * Verifies multiple cells from a table are being deleted.
     *
     * @param models the two models corresponding to the start/end of the
     *        selection.
     */
    private static boolean isMultiTableCellDelete( WmiModel[] models ) throws WmiNoReadAccessException {
        boolean multicell = false;

        WmiModel parentCell = WmiModelUtil.findAncestorOfTag( models[0], WmiModelTag.MATH_TABLE_CELL );
        WmiModel secondCell = WmiModelUtil.findAncestorOfTag( models[1], WmiModelTag.MATH_TABLE_CELL );

        // Two ends outside any table both give null, so this is false for them.
        multicell = (secondCell != parentCell);

        return multicell;
    }

    /**
     * The heart of math deletion.
     *
     * @param pos the model position
     * @param retry when this method does not handle the delete for some
     *        reason, this variable decides whether an attempt should
     *        be made to find a parent that can handle the delete.
     * @param direction the backspace/delete direction.
     */
    private static boolean deleteInMath( WmiMathDocumentView docView, WmiModelPosition pos, boolean retry, int direction ) throws WmiNoReadAccessException {
        boolean success = false;
        WmiModel model = pos.getModel();
        int offset = pos.getOffset();
        WmiMathDocumentModel doc = (model != null) ? model.getDocument() : null;
        // Without a document no lock is taken, and the delete fails.
        if ( doc == null ) {
            return false;
        }

        try {
            WmiModelLock.writeLock( doc, true );

            // ask if it knows how to delete itself first
            if ( model instanceof WmiMathPhantomModel ) {
                success = deleteModel( docView, model, direction );
            }
            else if ( model instanceof WmiMathSpaceModel ) {
                success = deleteModel( docView, model, direction);
            }
            else if ( model instanceof WmiMathModel ) {

                if ( model instanceof WmiTextModel ) {
                    WmiTextModel textModel = (WmiTextModel) model;
                    success = deleteInMathText( docView, textModel, offset, retry, direction );
                }
                else if ( model instanceof WmiRootModel && offset == 0 ) {
                    success = deleteMathRootModel( docView, model, direction );
                }
                else if ( model.getTag() == WmiModelTag.MATH_ROW ) {
                    // MATH_ROW models are cast here on the assumption that they are always inline
                    // math.
                    WmiInlineMathModel inline = (WmiInlineMathModel) model;
                    int size = inline.getChildCount();
                    boolean deleteInline = false;
                    if ( size == 0 ) { // empty model
                        deleteInline = true;
                    }
                    else if ( size == 1 ) { // has one model inside
                        WmiModel child = inline.getChild( 0 );
                        if ( child instanceof WmiTextModel && ((WmiTextModel) child).getLength() == 0 ) {
                            deleteInline = true;
                        }
                    }

                    if ( deleteInline ) {
                        success = deleteModel( docView, inline, direction);
                    }
                    else {

                        // redo the offset/position if inline used to be in a fence
                        if ( offset == 0 ) {
                            pos = new WmiModelPosition( inline.getChild( 0 ), 0 );
                        }
                        else if ( offset == -1 ) {
                            pos = new WmiModelPosition( inline.getChild( inline.getChildCount() - 1 ), -1 );
                        }
                        else {
                            retry = false;
                        }

                        if ( retry ) {

                            // convert math fences to inline math
                            pos = expandMathFences( pos, direction );

                            // now, check for matstring too
                            pos = expandMathString( pos, direction );

                            success = deleteInMath( docView, pos, true, direction );
                        }
                    }
                }
                else if ( model instanceof WmiMathMultiscriptModel ) {
                    // For an MSub/MSup/MSubSup model, navigate to the correct
                    // child model based on the cursor location and call the deleteInMath
                    // method again with the child model.
                    int leftModelIndex = 0;
                    int rightModelIndex = 0;
                    boolean scanRight = true;
                    WmiMathMultiscriptModel multi = (WmiMathMultiscriptModel) model;
                    int size = multi.getChildCount();

                    // Start at index 1 since lists on MSubSup models are offset
                    // by one.
                    for ( int i = 1; i < size; i++ ) {
                        WmiModel child = multi.getChild( i );
                        if ( !(child instanceof WmiMathMultiscriptModel.WmiMathNoneModel) ) {
                            if ( child instanceof WmiMathMultiscriptModel.WmiMathPrescriptModel ) {
                                scanRight = false;
                            }
                            else {
                                if ( scanRight ) {
                                    rightModelIndex = i;
                                }
                                else {
                                    leftModelIndex = i;
                                    break;
                                }
                            }
                        }
                    }

                    // Offset 0 means the caret is on the left of the scripts, so the left side is
                    // entered. Any other offset enters the right side.
                    if ( offset == 0 ) {
                        model = multi.getChild( leftModelIndex ); // Descend into the left child model
                    }
                    else {
                        model = multi.getChild( rightModelIndex );// Descend into the right child model
                    }

                    pos = new WmiModelPosition( model, offset );
                    success = deleteInMath( docView, pos, true, direction );
                }
                // else if composite and contents can be tossed, toss it
                else {
                    // This descends through first children for offset 0 or last children
                    // otherwise, forcing offset -1 for the latter. It stops at a leaf, or at null
                    // when a composite is empty.
                    WmiModel lastModel = null;
                    while ( model instanceof WmiCompositeModel ) {
                        // The same model seen twice means a fence expansion made no progress. This
                        // stops the loop from spinning.
                        if ( model == lastModel ) {
                            // if we have a composite model which contains only one or more
                            // inline math children, then convert it to inline math and retry.
                            WmiCompositeModel parent = model.getParent();
                            if ( parent instanceof WmiMathFencedModel ) {
                                // Conversion is tried only when the fence holds more than one
                                // child or a child that is not inline math.
                                if ( parent.getChildCount() > 1 || !(model instanceof WmiInlineMathModel) ) {
                                    ((WmiMathFencedModel) parent).convertToInlineMath( WmiMathFencedModel.POS_UNCHANGED );
                                    pos = MathInsertUtil.updateInsertionPoint( pos, (direction < 0) ? -1 : 1 );
                                    success = deleteInMath( docView, pos, retry, direction );
                                }
                            }
                            break;
                        }
                        lastModel = model;
                        WmiCompositeModel comp = (WmiCompositeModel) model;
                        if ( comp instanceof WmiMathPhantomModel ) {
                            success = deleteModel( docView, comp, direction );
                            break;
                        }
                        else if ( comp instanceof WmiMathFencedModel ) {
                            /* always do an inline conversion of the WmiMathFencedModel to ensure
                             * a well defined location of the insertion point.
                             */
                            pos = new WmiModelPosition( comp, offset );
                            pos = expandMathFences( pos, direction );

                            // now, check for matstring too
                            pos = expandMathString( pos, direction );

                            model = pos.getModel();
                        }
                        else {
                            int size = comp.getChildCount();
                            if ( offset == 0 ) {
                                model = (size > 0) ? comp.getChild( 0 ) : null;
                            }
                            else {
                                model = (size > 0) ? comp.getChild( size - 1 ) : null;
                                offset = -1;
                            }
                        }
                    }

                    if ( model instanceof WmiTextModel ) {
                        WmiTextModel textModel = (WmiTextModel) model;
                        // The text offset follows the caret: from the start of the composite
                        // (a table cell or row, a fraction) it starts at 0, so a backspace there
                        // finds nothing before it; from its end it starts at the end.
                        offset = (offset == 0) ? 0 : textModel.getLength();
                        success = deleteInMathText( docView, textModel, offset, retry, direction );
                    }
                }
            }
            else {
                // Non-math models are removed whole.
                success = deleteModel( docView, model, direction );
            }
        }
        catch ( WmiNoWriteAccessException e ) {
            WmiErrorLog.log( e );
        }
        catch ( WmiModelIndexOutOfBoundsException e ) {
            WmiErrorLog.log( e );
        }
        finally {
            WmiModelLock.writeUnlock( doc );
        }
        return success;
    }

    /**
     * Checks the parent of the incoming model to see what it actually
     * represents.
     *
     * @param model the model position
     * @param direction the backspace/delete direction.
     */
    private static boolean deleteModel( WmiMathDocumentView docView, WmiModel model, int direction) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        boolean success = false;
        WmiCompositeModel parent = model.getParent();
        WmiCompositeModel grandparent = (parent != null) ? parent.getParent() : null;
        int index = (parent != null) ? parent.indexOf( model ) : -1;
        int parentIndex = (grandparent != null) ? grandparent.indexOf( parent ) : -1;

        WmiModel reposModel = null;
        // -1 means the end of the model, matching the rule elsewhere in this class that a negative
        // offset means the text length.
        int reposOffset = (direction < 0) ? -1 : 0;

        boolean tableCellDeletion = false;

        // Table cell deletion sets its own caret position. reposModel stays null, so the
        // repositioning below is skipped.
        if ( parent instanceof WmiMathTableModel.WmiMathTableDataModel ) {
            tableCellDeletion = true;
            success = deleteMathTableCell( docView, (WmiMathTableModel.WmiMathTableDataModel) parent, direction);
        }

        // A model sitting directly under the MATH wrapper is never removed here. Outside a table
        // cell, success stays false for it.
        if ( parent != null && parent.getTag() != WmiModelTag.MATH ) {

            // see if we need to make up a replacement model
            // this is required since we don't want to just delete the user's data
            // for things like: surd, maroot, etc.
            if ( !tableCellDeletion ) {
                WmiModel replacements[] = getChildrenToPromote( parent, index );

                // With a delete handler the child is not removed. Any promoted children go in
                // after it at index + 1, and the child is swapped for a placeholder. Clearing
                // replacements lets the parent-collapse check below still run.
                if ( parent.getDeleteHandler() != null ) {
                    if ( replacements != null ) {
                        parent.addChildren( replacements, index + 1 );
                        replacements = null;
                    }
                    WmiDeletePlaceholderModel placeholder = new WmiDeletePlaceholderModel( model );
                    parent.replaceChild( placeholder, index );
                }

                // The parent is removed as well only when nothing was promoted and every other
                // child is a phantom. A parent whose only child is this one also qualifies, and
                // the recursion can climb several levels.
                boolean deleteParent = replacements == null;
                if ( deleteParent ) {
                    for ( int i = 0; i < parent.getChildCount(); i++ ) {
                        if ( i != index ) {
                            WmiModel child = parent.getChild( i );
                            if ( child.getTag() != WmiModelTag.MATH_PHANTOM ) {
                                deleteParent = false;
                                break;
                            }
                        }
                    }
                }

                if ( deleteParent ) {
                    success = deleteModel( docView, parent, direction);
                    reposModel = null;
                }
                else if ( parent.getDeleteHandler() == null ) {
                    // The size is read before the removal, so it still counts the removed child.
                    // With three children and index 1, backspace moves the caret to the end of
                    // child 0, and delete moves it to the start of the child that followed.
                    int size = parent.getChildCount();
                    parent.removeChild( index );
                    if ( replacements != null ) {
                        parent.addChildren( replacements, index );
                    }

                    // The index is decremented only on backspace, because the && short-circuits.
                    // Backspace on child 0 gives -1, which is reset to 0 with offset 0, so the
                    // caret lands at the start of the former next sibling.
                    if ( reposOffset < 0 && --index < 0 ) { // reduce index
                        index = 0;
                        reposOffset = 0;
                    }

                    // pick position and verify replacements
                    if ( replacements != null && replacements.length > 0 ) {
                        // When a root's base was promoted into the removed slot, no caret position
                        // is chosen here.
                        reposOffset = 0;
                        reposModel = null;
                    }
                    else if ( size > index + 1 ) {
                        reposModel = parent.getChild( index );
                    }
                    else if ( size > 1 ) { // the end of the row, after the child before (a table there takes no caret)
                        reposModel = parent;
                        reposOffset = -1;
                    }
                    success = true;
                }
                else {
                    WmiDeleteManager manager = new WmiDeleteManager();
                    manager.mark( parent );
                    manager.update();

                    if ( grandparent != null ) {
                        // After the manager update, this is whatever now occupies the parent's old
                        // slot in the grandparent.
                        reposModel = grandparent.getChild( parentIndex );
                        if ( direction > 0 ) {
                            WmiModelTag parentTag = parent.getTag();

                            // note that index == 0 is for placeholders when the zero is deleted
                            // hence allowing the cursor to remain in position
                            if ( index != 0 ) {
                                if ( parentTag == WmiModelTag.MATH_FRAC || parentTag == WmiModelTag.MATH_SUPERSCRIPT || parentTag == WmiModelTag.MATH_SUBSCRIPT || parentTag == WmiModelTag.MATH_SUB_SUP ) {
                                    reposOffset = -1;
                                }
                            }
                        }
                    }

                    success = true;
                }
            }

            // reset selection after removing model
            if ( reposModel != null ) {
                // On backspace into text, the caret goes after the last character (at the start
                // when the removed model was the first child), as it does on
                // a forward delete that keeps the caret after the model (offset -1: the removed
                // model was the last, or a fraction's or script's later part). Any other forward
                // delete places it at offset 0.
                if ( direction < 0 || reposOffset < 0 ) { // backspace
                    if ( reposModel instanceof WmiTextModel && reposOffset < 0 ) {
                        reposOffset = ((WmiTextModel) reposModel).getLength();
                    }
                    docView.setPendingPosition( new WmiModelPosition( reposModel, reposOffset ) );
                }
                else {
                    docView.setPendingPosition( new WmiModelPosition( reposModel, 0 ) );
                }
            }
        }
        return success;
    }

    /**
     * Mimics deleteModel() but with an added twist of positioning the cursor
     * after tokenizing
     */
    private static boolean deleteMathRootModel( WmiMathDocumentView docView, WmiModel model, int direction ) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiCompositeModel parent = model.getParent();
        int index = parent.indexOf( model );

        WmiTextModel destText = null;
        int destOffset = 0;
        // look to join this text with the previous text
        if ( index > 0 ) {
            WmiModel leftSibling = parent.getChild( index - 1 );
            if ( leftSibling instanceof WmiTextModel ) {
                destText = (WmiTextModel) leftSibling;
                destOffset = -1;
            }
            else if ( leftSibling != null ) {
                destText = (WmiTextModel) WmiModelUtil.findFirstDescendantOfClass( leftSibling, WmiTextModel.class );
                destOffset = -1;
            }
        }
        // The target is found before deletion, because afterwards the root's subtree is detached.
        if ( destText == null ) {
            destText = (WmiTextModel) WmiModelUtil.findFirstDescendantOfClass( model, WmiTextModel.class );
        }

        boolean success = deleteModel( docView, model, direction);

        if ( success && destText != null ) {
            WmiModelPosition newCaretPosition = MathTokenizer.retokenize( destText, destOffset );
            docView.setPendingPosition( newCaretPosition );
        }

        return success;
    }

    /**
     * Deletes the whole cell (and potentially row and column if all the cells
     * in the row (and column) are empty).
     */
    private static boolean deleteMathTableCell( WmiMathDocumentView docView, WmiMathTableModel.WmiMathTableDataModel cell, int direction ) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        boolean success = true;

        boolean emptyRow = cell.isInEmptyRow();
        boolean emptyColumn = cell.isInEmptyColumn();

        WmiMathTableModel table = (WmiMathTableModel) WmiModelUtil.findAncestorOfTag( cell, WmiModelTag.MATH_TABLE );
        WmiMathTableModel.WmiMathTableRowModel row = (WmiMathTableModel.WmiMathTableRowModel) cell.getParent();
        int indexOfDataInRow = row.indexOf( cell );
        int indexOfRowInTable = table.indexOf( row );
        int nextDataInRow = indexOfDataInRow + 1;

        // if we're keeping the rows and the column is empty
        // delete the whole column
        if ( emptyColumn && row.getChildCount() > 1 && indexOfDataInRow > 0 ) {
            nextDataInRow = indexOfDataInRow;
            for ( int i = 0; i < table.getChildCount(); i++ ) {
                WmiMathTableModel.WmiMathTableRowModel rowModel = (WmiMathTableModel.WmiMathTableRowModel) table.getChild( i );
                rowModel.removeChild( indexOfDataInRow );
            }
        }

        // The cell itself disappears only through a whole-column or whole-row removal. Otherwise
        // only the caret moves, and success stays true.
        if ( emptyRow ) {
            // delete the row model, don't have to check empty columns
            // there will no longer be any cells there
            table.removeChild( indexOfRowInTable );
        }

        WmiModel reposModel = null;
        int reposOffset = 0;

        // With no rows left, the table itself goes, possibly through further recursion in
        // deleteModel.
        if ( table.getChildCount() == 0 ) {
            // no rows left, delete the table
            success = deleteModel( docView, table, direction);
        }
        else {
            // update repos model
            // If direction backwards then we'll jump to the cell before the current offset.
            if ( direction < 0 ) {
                if ( emptyRow ) {
                    // we're at the beginning of an empty row
                    if ( indexOfRowInTable > 0 ) {
                        // jump to the cell at the end of the previous row
                        reposModel = table.getChild( indexOfRowInTable - 1 );
                        // -1 puts the caret at the end of the previous row.
                        reposOffset = -1;
                    }
                    else {
                        // we're at the beginning of the table after deletion
                        reposModel = table.getChild( 0 );
                    }
                }
                else if ( indexOfDataInRow > 0 ) {
                    // jump to the cell before in this row
                    reposModel = row.getChild( indexOfDataInRow - 1 );
                    reposOffset = -1;
                }
                else if ( indexOfRowInTable > 0 ) {
                    // jump to the cell at the end of the previous row
                    reposModel = table.getChild( indexOfRowInTable - 1 );
                    reposOffset = -1;
                }
                else {
                    // jump to the first row of the table
                    reposModel = table.getChild( 0 );
                }
            }
            else {
                // otherwise we're doing a delete, so move forward
                int rowLimit = table.getChildCount() - 1;
                if ( emptyRow ) {
                    // we're at the beginning of an empty row
                    if ( indexOfRowInTable <= rowLimit ) {
                        // jump to the cell at the beginning of the next row,
                        // note that the next row can't be empty
                        reposModel = table.getChild( indexOfRowInTable );
                    }
                    else {
                        // jump to the cell at the end of the previous row
                        reposModel = table.getChild( rowLimit );
                        reposOffset = -1;
                    }
                }
                else {
                    // not the end row
                    // jump to the beginning of the next cell
                    // (if possible), otherwise, the beginning of the next row
                    int columnLimit = row.getChildCount() - 1;
                    if ( nextDataInRow <= columnLimit ) {
                        reposModel = row.getChild( nextDataInRow );
                    }
                    else if ( indexOfRowInTable < rowLimit ) {
                        reposModel = table.getChild( indexOfRowInTable + 1 );
                    }
                    else {
                        reposModel = table.getChild( rowLimit );
                        reposOffset = -1;
                    }
                }
            }
        }

        if ( reposModel != null ) {
            docView.setPendingPosition( new WmiModelPosition( reposModel, reposOffset ) );
        }

        return success;
    }

    /**
     * Delete inside a text model context.
     */
    private static boolean deleteInMathText( WmiMathDocumentView docView, WmiTextModel textModel, int offset, boolean retry, int direction ) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiMathDocumentModel docModel = textModel.getDocument();
        boolean isImplicitMultiply = false;

        String text = textModel.getAllText();

        //Complicated: we can't delete implied multiplication
        //spaces directly with backspace, as then we'd end up with broken
        //identifiers/numbers, since there would be no space to separate them.
        //So the space is removed and the semantics of the parent refreshed instead.
        if( text.equals( " " ) ) {
            WmiModel previousModel = WmiModelUtil.findPreviousDescendantLeaf( docModel, textModel );
            WmiModel nextModel = WmiModelUtil.findNextDescendantLeaf( docModel, textModel );

            if( (previousModel instanceof WmiNumericModel) && (nextModel instanceof WmiIdentifierModel)) {
                isImplicitMultiply = true;
            }
        }


        boolean success = false;
        int limit = textModel.getLength();
        // A negative offset means the end of the text.
        if ( offset < 0 ) {
            offset = limit;
        }
        if ( direction < 0 ) { // BACKSPACE
            // The character before the caret is removed. In "abc" at offset 2, 'b' is deleted and
            // the caret is retokenized at 1.
            if ( offset > 0 ) {
                offset--;
                textModel.deleteText( offset, 1 );

                retokenizeAndReposition( textModel, offset, isImplicitMultiply, docView );

                success = true;
            }
            else {
                if ( retry ) {
                    WmiModel model = textModel;
                    WmiCompositeModel parent = model.getParent();
                    // This climbs past single-child wrappers. A step back into the previous model
                    // is tried only when the first ancestor with siblings is a MATH_ROW.
                    while ( parent != null && parent.getChildCount() == 1 ) {
                        model = parent;
                        parent = model.getParent();
                    }
                    if ( parent != null && parent.getTag() == WmiModelTag.MATH_ROW ) {
                        WmiModelPosition pos = new WmiModelPosition( textModel, offset );
                        pos = MathInsertUtil.updateInsertionPoint( pos, -1 );
                        // retry is false so the neighbour does not hop again. At most one model is
                        // crossed per keypress.
                        success = deleteInMath( docView, pos, false, direction );
                    }
                }
            }
        }
        else { // DELETE
            if ( offset < limit ) {
                textModel.deleteText( offset, 1 );

                retokenizeAndReposition( textModel, offset, isImplicitMultiply, docView );

                success = true;
            }
            else if ( retry ) {
                WmiModelPosition pos = new WmiModelPosition( textModel, offset );
                pos = MathInsertUtil.updateInsertionPoint( pos, 1 );
                success = deleteInMath( docView, pos, false, direction );
            }
        }

        // we can also return true if the textModel was empty, since that means
        // it should be removed.
        if ( !success && limit == 0 ) {
            success = deleteModel( docView, textModel, direction);
        }
        return success;
    }

    /**
     * Expand an empty fenced model to contain inline math if the cursor is
     * adjacent to it.
     *
     * @param pos the model position of the current cursor
     * @param direction the backspace/delete direction.
     */
    private static WmiModelPosition expandMathFences( WmiModelPosition pos, int direction ) throws WmiNoReadAccessException {
        WmiModel model = pos.getModel();
        int offset = pos.getOffset();

        // converting a fenced model into inline math
        if ( model instanceof WmiMathFencedModel ) {
            try {
                WmiModelLock.writeLock( model, true );
                // A fence held directly is converted when backspace comes from inside it, or when
                // delete comes from its start.
                if ( offset != 0 && direction < 0 ) {
                    pos = ((WmiMathFencedModel) model).convertToInlineMath( WmiMathFencedModel.POS_AFTER_CLOSE_BRACKET );
                }
                else if ( offset == 0 && direction > 0 ) {
                    pos = ((WmiMathFencedModel) model).convertToInlineMath( WmiMathFencedModel.POS_BEFORE_OPEN_BRACKET );
                }
            }
            catch ( WmiNoWriteAccessException e ) {
                WmiErrorLog.log( e );
            }
            finally {
                WmiModelLock.writeUnlock( model );
            }
        }
        else {
            WmiModel parentFence = WmiModelUtil.findAncestorOfTag( model, WmiModelTag.MATH_FENCED );
            if ( parentFence != null ) {
                try {
                    WmiModelLock.writeLock( model, true );
                    // A backspace at offset 0 converts the enclosing fence only when every step up
                    // to the fence is a first child, so the caret is really at the fence's left
                    // edge.
                    if ( offset == 0 && direction < 0 ) {

                        // check if the all parents on the left hand side are as expected [position = 0]
                        WmiModel candidate = model;
                        // The walk ends at parentFence, an ancestor, before getParent can return
                        // null.
                        while ( candidate != parentFence && candidate != null ) {
                            WmiCompositeModel comp = candidate.getParent();
                            if ( comp.getChild( 0 ) != candidate ) {
                                candidate = null;
                                break;
                            }
                            else {
                                candidate = comp;
                            }
                        }

                        if ( candidate != null ) {
                            pos = ((WmiMathFencedModel) parentFence).convertToInlineMath( WmiMathFencedModel.POS_AFTER_OPEN_BRACKET );
                        }
                    }
                    else {
                        boolean scanEndPath = false;
                        // A text model counts as at its end for -1 or its full length. Other
                        // models count only for -1.
                        if ( model instanceof WmiTextModel ) {
                            int length = ((WmiTextModel) model).getLength();
                            scanEndPath = offset == -1 || offset == length;
                        }
                        else {
                            scanEndPath = offset == -1;
                        }

                        if ( scanEndPath && direction > 0 ) {
                            // check if the all parents on the right hand side are as expected [position = size - 1]
                            WmiModel candidate = model;
                            // This is the mirror of the left check: every step up to the fence
                            // must be a last child.
                            while ( candidate != parentFence && candidate != null ) {
                                WmiCompositeModel comp = candidate.getParent();
                                if ( comp.getChild( comp.getChildCount() - 1 ) != candidate ) {
                                    candidate = null;
                                    break;
                                }
                                else {
                                    candidate = comp;
                                }
                            }

                            if ( candidate != null ) {
                                pos = ((WmiMathFencedModel) parentFence).convertToInlineMath( WmiMathFencedModel.POS_BEFORE_CLOSE_BRACKET );
                            }
                        }
                    }
                }
                catch ( WmiNoWriteAccessException e ) {
                    WmiErrorLog.log( e );
                }
                finally {
                    WmiModelLock.writeUnlock( model );
                }
            }
        }

        return pos;
    }

    /**
     * Expand a matstring to contain identifier if the cursor is adjacent to it.
     *
     * @param pos the model position of the current cursor
     * @param direction the backspace/delete direction.
     */
    private static WmiModelPosition expandMathString( WmiModelPosition pos, int direction ) throws WmiNoReadAccessException {
        WmiModel model = pos.getModel();
        int offset = pos.getOffset();

        // converting a matstring model into an identifier
        if ( model instanceof WmiMathStringModel ) {
            int size = ((WmiMathStringModel) model).getLength();
            // Conversion happens only at these offset and direction pairs. Any other caret
            // position leaves the matstring as it is.
            if ( (direction == 1 && offset == 0) ||
                    (direction == -1 && offset == 1) ||
                    (direction == 1 && offset == (size - 1)) ||
                    (direction == -1 && offset == -1) ||
                    (direction == -1 && offset == size) ) {
                try {
                    WmiModelLock.writeLock( model, true );
                    pos = ((WmiMathStringModel) model).convertToIdentifier( offset );
                }
                catch ( WmiNoWriteAccessException e ) {
                    WmiErrorLog.log( e );
                }
                finally {
                    WmiModelLock.writeUnlock( model );
                }
            }
        }

        return pos;
    }


    /**
     * Handle retokenization after a delete. If the delete caused implied
     * multiplication to occur, some more resolving is necessary.
     *
     * We handle this by positioning at the end of the leaf before the
     * whitespace, removing the whitespace model and refreshing the semantics
     * of its parent.
     */
    private static void retokenizeAndReposition( WmiTextModel textModel, int offset, boolean isImplicitMultiply, WmiMathDocumentView docView ) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiModelPosition pos = null;
        WmiMathDocumentModel docModel = textModel.getDocument();

        // Without an implicit multiply, the text is retokenized in place as usual.
        if ( !isImplicitMultiply ) {
            pos = MathTokenizer.retokenize( textModel, offset );
        }
        else {
            //Find the previous leaf, the position we'll return to, we need to remember it
            // in order to set the cursor on its exact same model
            WmiModel previousModel = WmiModelUtil.findPreviousDescendantLeaf( docModel, textModel );

            //Position the caret at the end of the previous leaf.
            pos = new WmiModelPosition( previousModel, -1 );

            //Delete space
            WmiCompositeModel parent = textModel.getParent();
            int indexInParent = parent.indexOf( textModel );
            // The space's text has already been deleted by the caller, so the now-empty model is
            // dropped rather than retokenized.
            parent.removeChild( indexInParent );

            WmiInsertGenericMathCommand.refreshSemantics(parent);
        }
        docView.setPendingPosition( pos );
    }

    /**
     * Returns an array of the children of the model at the index. This should
     * only applied to things like surds, maroots, etc. where if no
     * base arguments exist then just return null.
     *
     * @param fromModel the model from which the children is extracted from
     * @param atIndex the index at which this is to be extracted.
     */
    private static WmiModel[] getChildrenToPromote( WmiModel fromModel, int atIndex ) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        // Returns null when the child is not composite, its tag is not promotable, it has no
        // children, or all of them are null or delete placeholders. A null result lets the
        // caller's parent-collapse check run.
        WmiModel[] childrenToPromote = null;

        try {
            WmiModel indexModel = null;

            if ( fromModel instanceof WmiCompositeModel ) {
                indexModel = ((WmiCompositeModel) fromModel).getChild( atIndex );
            }

            if ( indexModel instanceof WmiCompositeModel ) {
                WmiModelTag indexTag = indexModel.getTag();
                if ( PROMOTABLE_MODELS.contains( indexTag ) ) {

                    WmiCompositeModel modelToDelete = (WmiCompositeModel) indexModel;
                    int kids = modelToDelete.getChildCount();
                    if ( kids > 0 ) {
                        // Only the base, child 0, of a root is promoted, and the index is dropped.
                        // Every tag in PROMOTABLE_MODELS is one of these, so kids is always 1
                        // here.
                        if ( indexTag == WmiModelTag.MATH_SQUARE_ROOT || indexTag == WmiModelTag.MATH_NROOT ) {
                            kids = 1; // only promote base
                        }

                        ArrayList list = new ArrayList();
                        for ( int i = 0; i < kids; i++ ) {
                            WmiModel child = modelToDelete.getChild( i );
                            // a base already swapped for a delete placeholder (Delete in an
                            // empty radicand) is not promoted: nothing of the user's is left
                            if ( child != null && !(child instanceof WmiDeletePlaceholderModel) ) {
                                list.add( child );
                            }
                        }
                        kids = list.size();
                        if ( kids > 0 ) {
                            childrenToPromote = new WmiModel[kids];
                            list.toArray( childrenToPromote );
                        }
                    }
                }
            }
        }
        catch ( WmiNoReadAccessException nrae ) {
            WmiErrorLog.log( nrae );
        }

        return childrenToPromote;
    }

}
