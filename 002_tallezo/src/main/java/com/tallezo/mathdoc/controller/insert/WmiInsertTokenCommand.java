/*
 * Inserts a typed character, a newline or input-method text into math at the caret. The static
 * insertAndUpdate entry points reject a selection that crosses table cells or math wrappers, or a
 * read-only marker, with a beep; otherwise they delegate to insertMathToken. That method takes the
 * document's write lock and, when given an edit name, opens a compound undoable edit. It then
 * either uses the string-insert path, or deletes the selection, prepares a placeholder, inserts
 * and retokenizes the text, and updates the document. A newline first lifts the insertion point
 * out of the structures listed in INVALID_NEWLINE_PARENTS.
 */
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Toolkit;
import java.util.ArrayList;

/**
 * Command for replacing the current selection with a character. The character is inserted 
 * at the selection, or the cursor if the insertion point is collapsed. 
 */
public class WmiInsertTokenCommand extends WmiInsertGenericMathCommand {
    /**
     * Structures a newline must not land inside; updatePositionForSoftReturn climbs past the
     * outermost ancestor carrying any of these tags.
     */
    private static WmiModelTag[] INVALID_NEWLINE_PARENTS = {
        WmiModelTag.MATH_SUBSCRIPT,
        WmiModelTag.MATH_SUPERSCRIPT,
        WmiModelTag.MATH_SUB_SUP,
        WmiModelTag.MATH_SQUARE_ROOT,
        WmiModelTag.MATH_MULTISCRIPTS,
        WmiModelTag.MATH_FRAC,
        WmiModelTag.MATH_TABLE,
        WmiModelTag.MATH_FENCED
    };

    /**
     * Shared instance whose resources supply the default undo name used in insertAndUpdate.
     */
    public static WmiInsertTokenCommand INSTANCE = new WmiInsertTokenCommand("Insert.Token");
    public static WmiInsertTokenCommand DEFAULT_TOKEN_INSERTER;
    
    static {
        // The default token inserter starts out as the same object as INSTANCE.
        DEFAULT_TOKEN_INSERTER = INSTANCE;
    }
    
    public WmiInsertTokenCommand(String commandString) {
        super(commandString);
    }
    
    public WmiInsertTokenCommand(String commandString, boolean createNewMath) {
        super(commandString, createNewMath);
    }
    
    /**
     * Does nothing when the view has no marker or the marker has no model position.
     */
    public static final void insertAndUpdate(char character, WmiView view, String compoundEditName) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoUpdateAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView docView = view.getDocumentView();
        WmiMathDocumentModel doc = (WmiMathDocumentModel) docView.getModel();
        WmiPositionMarker marker = docView.getPositionMarker();
        if (marker != null && marker.getModelPosition() != null) {
            insertAndUpdate(character, marker, docView.getSelection(), doc, docView, compoundEditName);
        }
    }
    
    /**
     * A selection passes only if both ends lie in the same table cell, or neither lies in any
     * cell, and both share the same MATH ancestor.
     */
    public static final void insertAndUpdate(char character, WmiPositionMarker marker, WmiSelection selection, WmiMathDocumentModel doc, WmiMathDocumentView docView, String compoundEditName) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoUpdateAccessException, WmiNoWriteAccessException {
        boolean isSelectionOk = true;
        if (selection != null) {
            WmiModel[] endModels = new WmiModel[2];
            int[] offsets = new int[2];
            selection.getModelInterval(endModels, offsets);
            
            WmiModel startTableModel = WmiModelUtil.findAncestorOfTag(endModels[0], WmiModelTag.MATH_TABLE_CELL);
            WmiModel endTableModel = WmiModelUtil.findAncestorOfTag(endModels[1], WmiModelTag.MATH_TABLE_CELL);
            WmiModel startWrapper = WmiModelUtil.findAncestorOfTag(endModels[0], WmiModelTag.MATH);
            WmiModel endWrapper = WmiModelUtil.findAncestorOfTag(endModels[1], WmiModelTag.MATH);
            
            // A start in one cell and an end outside any cell fails the first test, and the
            // reverse case fails the second, so both directions of crossing a cell boundary are
            // caught.
            if (startTableModel != null && endTableModel != startTableModel) {
                isSelectionOk = false;
            }
            else if (endTableModel != null && endTableModel != startTableModel) {
                isSelectionOk = false;
            }
            
            if (startWrapper != endWrapper) {
                isSelectionOk = false;
            }
        }
        if (!marker.isReadOnly() && isSelectionOk) {
            // A null name is replaced so that a typed character always opens a compound edit under
            // this command's undo label.
            if (compoundEditName == null) {
                compoundEditName = INSTANCE.getResource(UNDO_KEY);
            }
            insertMathToken(Character.toString(character), docView, compoundEditName, false);
        }
        else {
            // A rejected insertion changes nothing and only sounds the system beep.
            Toolkit.getDefaultToolkit().beep();
        }        
    }
    
    /**
     * Input-method text is passed with inputMethodRequest true, so it is not retokenized.
     */
    public static void insertComposedText(String imText, WmiMathDocumentView docView, String compoundEditName) {
        insertMathToken(imText, docView, compoundEditName, true);
    }
    
    public static WmiTextModel createComposedText(WmiMathDocumentView docView, String compoundEditName) {
        // Inserting an empty string with the input-method flag returns the text model that later
        // composed text goes into, or null if there is none.
        return insertMathToken("", docView, compoundEditName, true);
    }
    
    public static void insertMathToken(char character, WmiMathDocumentView docView, String compoundEditName) {
        insertMathToken(Character.toString(character), docView, compoundEditName, false);
    }
    
    /**
     * Runs under the document's write lock, which is released in the finally block even when an
     * exception occurs; a compound edit is ended there too. Model exceptions are logged, not
     * rethrown. Returns the edited model when it is a text model, else null.
     */
    public static WmiTextModel insertMathToken(String characterString, WmiMathDocumentView docView, String compoundEditName, boolean inputMethodRequest) {
        WmiPositionMarker marker = docView.getPositionMarker();
        // Only a non-null name opens a compound edit, and the same flag decides whether the
        // finally block ends one.
        boolean compoundEdit = compoundEditName != null;
        WmiModel targetModel = null;
        
        if (marker != null) {
            WmiMathDocumentModel doc = (WmiMathDocumentModel) docView.getModel();

            try {
                WmiModelLock.writeLock(doc, true);
                if (compoundEdit) {
                    doc.startUndoableEdit(compoundEditName);
                }

                // On the string-insert path, the returned model is whatever the marker's view
                // shows after the insertion.
                if (isStringInsert(docView)) {
                    performStringInsert(docView, characterString);
                    WmiView view = marker.getView();
                    if (view != null) {
                        targetModel = view.getModel();
                    }
                }
                else { // Insert single token
                    int targetOffset = 0;
                    // The position where the deleted selection was becomes the insertion point;
                    // when it is null, the caret marker is used instead.
                    WmiModelPosition pos = MathInsertUtil.deleteMathSelection(docView);
                    
                    WmiSelection selection = docView.getSelection();
                    
                    WmiModel placeholderAncestor = null;
                    if (selection != null) {
                        WmiModel[] models = new WmiModel[2];
                        int[] offsets = new int[2];
                        selection.getModelInterval(models, offsets);
                    }

                    if (pos == null) {
                        pos = MathInsertUtil.updateInsertionPoint(marker, 0);
                    }
                    else {
                        pos = MathInsertUtil.updateInsertionPoint(pos, 0);
                    }
                    
                    // Only an exact newline string triggers the move out of scripts, fractions,
                    // roots, tables and fences.
                    if ("\n".equals(characterString)) {
                        pos = updatePositionForSoftReturn(pos);
                    }
                    
                    MathInsertUtil.ensureParentMathRow(pos);
                    ArrayList retokenizeList = new ArrayList();
                    
                    // The returned position is where the text goes; the cast below relies on it
                    // lying in a text model.
                    pos = MathInsertUtil.insertEmptyPlaceholder(pos, retokenizeList);
                    
                    targetModel = pos.getModel();
                    targetOffset = pos.getOffset();
                    ((WmiTextModel) targetModel).insertText(characterString, targetOffset);

                    WmiFontAttributeSet attrs = (WmiFontAttributeSet) targetModel.getAttributes();
                    // Ordinary typing is retokenized from the end of the text model. Composed
                    // text, or text from an input method, is left as one run, and the caret is
                    // placed at its end.
                    if (!attrs.isComposed() && !inputMethodRequest) {
                        pos = MathTokenizer.retokenize((WmiTextModel) targetModel, ((WmiTextModel) targetModel).getLength());
                    }
                    else {
                        pos = new WmiModelPosition(targetModel, ((WmiTextModel) targetModel).getLength());
                    }
                    // The final position is handed to the view as its pending caret position
                    // rather than being set directly.
                    docView.setPendingPosition(pos);
                }
                doc.update(compoundEditName);
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            }
            catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
            catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            }
            finally {
                // The edit is closed and the lock released even when one of the logged exceptions
                // interrupts the insertion.
                if (compoundEdit) {
                    doc.endUndoableEdit();
                }
                WmiModelLock.writeUnlock(doc);
            }
        }
        // Null when there was no marker or when the edited model is not a text model.
        return targetModel instanceof WmiTextModel ? (WmiTextModel) targetModel : null;
    }

    /**
     * With the caret in a fraction inside a square root, the loop first finds the fraction, then
     * the root, then nothing. The position becomes the root with offset -1, while positions
     * outside such structures are returned unchanged.
     */
    private static WmiModelPosition updatePositionForSoftReturn(WmiModelPosition pos) throws WmiNoReadAccessException {
        WmiModel model = pos.getModel();
        WmiCompositeModel parent = WmiModelUtil.findAncestorOfTag(model, INVALID_NEWLINE_PARENTS);
        boolean repos = false;
        while (parent != null) {
            model = parent;
            parent = WmiModelUtil.findAncestorOfTag(model, INVALID_NEWLINE_PARENTS);
            repos = true;
        }
        if (repos) {
            pos = new WmiModelPosition(model, -1);
        }
        return pos;
    }
    
}
