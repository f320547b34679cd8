package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiAbstractInlineWrapperView;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiDefaultPositionUpdateHandler;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionUpdateHandler;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPosition;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

/**
 * Key listener for text views. Typed characters are inserted at the caret or replace the
 * selection, Enter splits the paragraph, and delete and backspace are passed to the edit commands.
 */
public class WmiTextKeyListener extends WmiDefaultKeyListener
{
    protected boolean processChar(KeyEvent ke, WmiView view)
    {
        boolean success = false;
        // if we have the model lock, and we have the Document view, do all of the processing
        WmiModel model = view.getModel();
        WmiMathDocumentView docView = null;
        boolean editable = false; 
        WmiCaret caret = null; 
        WmiSelection selection = null;
        // Caret, selection and read-only state are gathered under a read lock. The key is
        // dispatched only after the lock is released, so the write lock taken by splitParagraph is
        // requested outside it.
        if (WmiModelLock.readLock(model, true)) {
            try {
                docView = view.getDocumentView();
                caret = (docView != null ? docView.getCaret() : null);
                selection = (docView != null ? docView.getSelection() : null);
                // With no caret the view counts as editable. When a selection exists, its
                // read-only flag decides instead of the caret's.
                editable = (caret == null || !caret.isReadOnly());
                if (selection != null) {
                    editable = !(selection.isReadOnly());
                }
                if (caret != null) {
                    // The caret may be moved into a neighbouring view here, so the view passed on
                    // is the one that now holds the caret.
                    view = updateCaretBias(caret, view, ke);
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(model);
            }
        }
        
        // Either we didn't have a caret and a selection, or we had the wrong view...bail out.
        if (caret != null || selection != null) {
            // Without a selection, the key is handled only when the caret sits in this view.
            if ((selection != null || view == caret.getView())) {
                success = finalKeyDispatch(ke, view, caret, selection, editable);

                // save the last horizontal position, since we just inserted a character
                docView.saveLastHorizontalPosition();
                
                success = true;
            }
        }
        return success;
    }

    /**
     * This is the final key dispatch.
     */
    protected boolean finalKeyDispatch(KeyEvent ke, WmiView view, WmiCaret caret, WmiSelection selection, boolean editable)
    {
        boolean success = true;
        // Offset 0 applies only when there is no caret. The insert and split branches need no
        // selection, and in that case processChar has already required a caret.
        int offset = (caret != null ? caret.getOffset() : 0);
        char ch = ke.getKeyChar();
        // Delete and backspace are dispatched before the editable check, so the beep for read-only
        // content applies only to typed characters and Enter.
        if (ch == KeyEvent.VK_DELETE) {
            WmiCommand.invokeCommand("edit.delete");
        } else if (ch == KeyEvent.VK_BACK_SPACE) {
            WmiCommand.invokeCommand("edit.backspace");
        } else if (!editable){
            Toolkit.getDefaultToolkit().beep();
        } else if (ch == KeyEvent.VK_ENTER) {
            // If there is a selection, do nothing
            if (selection == null) {
                // However, if this is a shift return, insert a return char
                if (ke.isShiftDown()) {
                    ((WmiTextView)view).insertChar(ch, offset);
                } else {
                    splitParagraph((WmiTextView)view, offset);        
                }
            }
        } else {
            // If there is a selection, do the edit
            if (selection == null) {
                ((WmiTextView)view).insertChar(ch, offset);
            } else {
                replaceSelection(selection, ch);
            }
        }
        // The event is consumed on every branch, including the beep.
        ke.consume();
        return success;
    }

    /**
     * Attempts to replace the given selection with the passed character
     * 
     * @param selection the selection to replace
     * @param ch the character to insert
     */
    private void replaceSelection(WmiSelection selection, char ch)
    {
        selection.replaceSelection(Character.toString(ch));
    }

    /**
     * Splits the paragraph around the point (view, offset).
     * 
     * @param view The view at which to begin the split.
     * @param offset An offset within the text (TextModel) that view represents.
     */
    private void splitParagraph(WmiTextView view, int offset)
    {
        // Positions are gathered under a read lock and the model is changed under a separate write
        // lock. If the text's parent is not a paragraph, parent stays null and nothing is changed.
        WmiModel model = view.getModel();
        WmiCompositeModel parent = null, paraParent = null;
        int index = 0;
        int realOffset = offset;
        int nParaParentIndex = 0;
        int nChildCount = 0;
        WmiModel caretModel = null;
        WmiMathDocumentView docView = null;
        WmiMathDocumentModel doc = model.getDocument();
        if (WmiModelLock.readLock(model, true)) {
            try {
                docView = view.getDocumentView();
                parent = model.getParent();
                if (model instanceof WmiTextModel) {
                    // This is the character length of the text model, not a child count. It marks
                    // the text's end offset.
                    nChildCount = ((WmiTextModel)model).getLength();
                }
                
                // If the parent is not a paragraph, do nothing, because either the 
                // document model or something else is broken. This would happen
                // if there was a region inside the paragraph that did not get its
                // own view (the standard way to do this is to make it a WmiInlineView,
                // which breaks the text string)
                if (parent instanceof WmiParagraphModel) {
                    index = parent.indexOf(model);
                    // The caret offset is relative to the view, which may show only part of the
                    // text model. Adding the view's start offset makes it an offset into the model
                    // text: a view starting at 10 with the caret at 3 gives 13.
                    realOffset += view.getStartOffset();
                    paraParent = parent.getParent();
                    nParaParentIndex = paraParent.indexOf(parent);
                } else {
                    parent = null;
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(model);
            }
        }
        
        // A negative index from either indexOf leaves the paragraph unsplit.
        if (parent != null && index >= 0 && nParaParentIndex >= 0 && WmiModelLock.writeLock(model, true)) {
            int childCount;
            try {
                childCount = parent.getChildCount();
                WmiParagraphModel newParagraph = ((WmiParagraphModel)parent).createEmptyParagraph();
                WmiLayoutAttributeSet layout = (WmiLayoutAttributeSet)parent.getAttributesForRead();
                int listType = layout.getInitialListValue(); 
                WmiMathDocumentModel docModel = newParagraph.getDocument();
                
                // The split point is at the very start of the paragraph: insert an
                // empty paragraph before it and leave the caret where it is.
                if (index == 0 && realOffset == 0) {
                    WmiFontAttributeSet attrs = new WmiFontAttributeSet();
                    attrs.addAttributes(doc.getActiveEditAttributes());
                    // The new paragraph gets an empty text child in the document's active edit
                    // attributes.
                    newParagraph.appendChild(new WmiTextModel(docModel, "", attrs));
                    paraParent.addChild(newParagraph, nParaParentIndex);
                    caretModel = model;
                                        
                    if (listType > 0) {
                        // In a list, whichever paragraph follows the split gets "initial" set to
                        // -1. Here that is the original paragraph, since the new one goes before
                        // it.
                        parent.addAttribute("initial", new Integer(-1));
                    }
                }
                // The split point is at the very end of the paragraph: append an
                // empty paragraph after it and move the caret into the new one.
                else if (index == childCount - 1 && realOffset == nChildCount) {
                    WmiFontAttributeSet attrs = new WmiFontAttributeSet();
                    attrs.addAttributes(doc.getActiveEditAttributes());
                    caretModel = new WmiTextModel(docModel, "", attrs);
                    paraParent.addChild(newParagraph, nParaParentIndex + 1);
                    newParagraph.appendChild(caretModel);
                    if (listType > 0) {
                        newParagraph.addAttribute("initial", new Integer(-1));
                    }
                } else {
                    // Caret at the start of a text that is not the paragraph's first child: that
                    // text and everything after it move to the new paragraph.
                    if (realOffset == 0) {
                        caretModel = splitParagraphBefore((WmiParagraphModel)parent, newParagraph, index);
                    } else if (realOffset == nChildCount) {
                        caretModel = splitParagraphAfter((WmiParagraphModel)parent, newParagraph, index);
                    } else {
                        // Caret inside the text: the text is replaced by two models sharing its
                        // attributes, and everything after the first part moves. Example: "hello"
                        // at offset 2 leaves "he" behind and starts the new paragraph with "llo".
                        String text = ((WmiTextModel)model).getText();
                        WmiTextModel[] children = new WmiTextModel[2];
                        children[0] = new WmiTextModel(docModel, text.substring(0, realOffset));
                        children[1] = new WmiTextModel(docModel, text.substring(realOffset));
                        children[0].setAttributes(model.getAttributes());
                        children[1].setAttributes(model.getAttributes());
                        parent.replaceChildren(children, index, 1);
                        caretModel = splitParagraphAfter((WmiParagraphModel)parent, newParagraph, index);
                    }
                    if (listType > 0) {
                        newParagraph.addAttribute("initial", new Integer(-1));
                    }
                }
                // The caret target, offset 0 of caretModel, is registered as a pending position
                // update before update() runs.
                if (caretModel != null) {
                    WmiPositionUpdateHandler posUpdate = new WmiDefaultPositionUpdateHandler(
                            docView, new WmiModelPosition(caretModel, 0));
                    docView.setPendingPositionUpdateHandler(posUpdate);
                }
                docModel.update(WmiTextView.getUndoInsertTextName());
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            } finally {
                // The write lock is released on every path, including the logged exceptions.
                WmiModelLock.writeUnlock(model);
            }
        }        
    }

    /**
     * Splits the paragraph up into two. Everything up to but NOT INCLUDING index is
     * left in oldParagraph, everything after AND INCLUDING index is moved to newParagraph,
     * which is inserted right after oldParagraph.
     * 
     * @return the first child of newParagraph
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    private WmiModel splitParagraphBefore(WmiParagraphModel oldParagraph, WmiParagraphModel newParagraph, int index) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // If oldParagraph is not found in its parent, no children move.
        WmiCompositeModel parent = oldParagraph.getParent();
        int parentIndex = parent.indexOf(oldParagraph);
        if (parentIndex >= 0) {
            int childCount = oldParagraph.getChildCount();
            // All children are appended first and then removed from oldParagraph in one call, so
            // indices do not shift during the loop. Example: with 5 children and index 2, children
            // 2 to 4 move and 3 are removed starting at 2.
            for (int i = index; i < childCount; i++) {
                newParagraph.appendChild(oldParagraph.getChild(i));
            }
            oldParagraph.removeChildren(index, childCount - index);
            parent.addChild(newParagraph, parentIndex + 1);
        }
        
        return newParagraph.getChild(0);
    }

    /**
     * Keeps the child at index in the old paragraph and moves everything after it.
     */
    private WmiModel splitParagraphAfter(WmiParagraphModel oldParagraph, WmiParagraphModel newParagraph, int index) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        return splitParagraphBefore(oldParagraph, newParagraph, index + 1);
    }    
    
    /**
     * Adjusts the caret position before the key is handled:
     * a delete at the right end of the text view moves the caret to the start of the view on the right;
     * a backspace at the left end moves it to the end of the view on the left (stepping into inline views);
     * a typed character at the left end moves it to the end of a text view on the left if that is on the same line.
     * 
     * @param caret the caret we might want to adjust
     * @param view the view we are typing in
     * @param ke the key event supplying the typed character
     * @return The view with the updated caret if it changed, otherwise the view passed in
     * @throws WmiNoReadAccessException
     */
    private WmiView updateCaretBias(WmiCaret caret, WmiView view, KeyEvent ke) throws WmiNoReadAccessException 
    {
        WmiView finalView = view;
        if (caret != null) {
            WmiTextView textview = (WmiTextView)finalView;
            int offSet = caret.getOffset();
            // True when the caret offset equals the view's length. Example: a view spanning 4 to 9
            // with the caret at 5.
            boolean rightend = textview.getEndOffset() - textview.getStartOffset() == offSet;
            boolean leftend = offSet == 0 ? true : false;
            char ch = ke.getKeyChar();
           
            if (rightend && ch == KeyEvent.VK_DELETE) {
                WmiPositionedView nextView = getRightView(textview);
                if (nextView != null && ch == KeyEvent.VK_DELETE) {
                    // Delete at the right end moves the caret to the start of the view on the
                    // right, where the delete then applies.
                    nextView.setPositionMarker(0);                   
                }
            } else if (leftend) {
                WmiPositionedView nextView = getLeftView(textview);
                
                if (ch == KeyEvent.VK_BACK_SPACE) {
                    if (nextView instanceof WmiTextView) { 
                        WmiTextView textView = (WmiTextView)nextView;                    
                        int offset = textView.getEndOffset() - textView.getStartOffset();
                        nextView.setPositionMarker(offset);
                    } else if (nextView instanceof WmiAbstractInlineWrapperView) {
                        WmiAbstractInlineWrapperView aiv = (WmiAbstractInlineWrapperView)nextView;
                        if (aiv.stepInto()) {
                            WmiViewPosition finalPosition = aiv.getFinalPosition(); 
                            finalPosition.getView().setPositionMarker(finalPosition.getOffset());
                        } 
                    } else if (nextView != null) {                            
                        // Descends through last children until reaching a traversable view or an
                        // empty composite, and places the caret there.
                        while (nextView instanceof WmiCompositeView) {
                            // if this view requires that we explicitly place the caret, 
                            if (WmiViewUtil.isTraversableView(nextView)) {
                                break;
                            }
                            WmiCompositeView comp = (WmiCompositeView)nextView;
                            int size = comp.getChildCount();
                            if (size <= 0) {
                                break;
                            }
                            nextView = (WmiPositionedView)comp.getChild(size - 1);                                
                        }
                        nextView.setPositionMarker(-1);
                    }
                } else if (ch != KeyEvent.VK_DELETE && ch != KeyEvent.VK_ENTER) {
                    if (nextView instanceof WmiTextView) {
                        WmiTextView textView = (WmiTextView)nextView;                    
                        int offset = textView.getEndOffset() - textView.getStartOffset();
                        Point rightViewPoint = WmiViewUtil.getAbsoluteOffset(textview);
                        Point leftViewPoint = WmiViewUtil.getAbsoluteOffset(nextView);                   
                        int leftY = leftViewPoint.y;
                        int rightY = rightViewPoint.y;
                        if (leftY == rightY) {
                            nextView.setPositionMarker(offset);
                        }
                    }                    
                }
            }        
            // Moving the position marker can change the caret's view, so the caller gets the view
            // now holding the caret.
            finalView = caret.getView() != null ? caret.getView() : view;
        }
        return finalView;
    }
    
    /**
     * The argument to getNextView selects the direction: 2 is used for left, 3 for right.
     */
    protected WmiPositionedView getLeftView(WmiTextView view)
    {
        return view.getNextView(WmiPositionedView.DIRECTION_LEFT);
    }
    
    protected WmiPositionedView getRightView(WmiTextView view) 
    {
        return view.getNextView(WmiPositionedView.DIRECTION_RIGHT);
    }
}
