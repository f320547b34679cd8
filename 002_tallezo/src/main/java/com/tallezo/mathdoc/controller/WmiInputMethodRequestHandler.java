/*
 * Connects AWT input-method events to the worksheet document model. It answers the input method's
 * layout queries and turns composition events into model edits. When a composition starts, the
 * text model at the caret is split into a prefix and a suffix held in the inner composite, and the
 * original model is removed from its parent. Each later event rebuilds styled runs between the
 * prefix and suffix and inserts them at the recorded parent index. The instance fields carry this
 * state across events, and commitComposedText clears them after merging all runs back into one
 * model and closing the undo edit that beginEdit opened. In math views, some trailing characters
 * end the composition and instead insert a replacement character or run a named insert command.
 */
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.controller.insert.WmiInsertGenericMathCommand;
import com.tallezo.mathdoc.controller.insert.WmiInsertTokenCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPathInterval;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.util.RuntimePlatform;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.im.InputContext;
import java.awt.im.InputMethodHighlight;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * This class is responsible for handling the InputMethodEvents
 * that comes from the java.awt.im.InputMethod interface, specifically,
 * source the InputContext from a an AWT Component. For us, that's the
 * Worksheet view. WmiInputMethodRequestHandler is registered as both
 * an InputMethod listener and an InputMethodRequestor.
 * 
 */
public class WmiInputMethodRequestHandler implements InputMethodRequests, InputMethodListener
{
    /**
     * Undo labels are loaded once by the static block. If the resource lookup throws, they stay
     * null and only a log entry records the failure.
     */
    static private String undoInsertText = null;
    static private String undoDeleteText = null;
    /**
     * Each value is either a String command key, passed to WmiCommand.invokeCommand, or a
     * Character inserted instead of the key. The map is consulted only for math views, using the
     * last character of an event's text.
     */
    static private Map twoDEditorKeys = null;

    static {
        // Only the resource loading is inside the try, so the key map below is built even when the
        // resources are missing.
        try {
            WmiResourcePackage rb = WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.view.resources.View");
            undoInsertText = rb.getStringForKey("InsertText.undo");
            undoDeleteText = rb.getStringForKey("DeleteText.undo");
        } catch (MissingResourceException e) {
            WmiErrorLog.log(e);
        }
        
        // This is a map of keys to handle differently in 2D math
        // (e.g. on Japanese keyboards).
        initialize2DEditorKeys();
    }
    
    /**
     * The map is built once from the static initializer. It is a raw HashMap keyed by boxed
     * Character, so lookups must box too, as inputMethodTextChanged does with new Character(ch).
     */
    private static void initialize2DEditorKeys() {
        twoDEditorKeys = new HashMap();
        twoDEditorKeys.put(new Character((char)0xff3e), "Insert.Msup"); // power
        twoDEditorKeys.put(new Character((char)0xff3f), "Insert.Msub"); // sub
        twoDEditorKeys.put(new Character((char)0xff0f), "Insert.Mfrac"); // fraction
        // The following are the equivalent ASCII characters that must be 
        // treated specially (ex. delete from math mode) or not inserted
        twoDEditorKeys.put(new Character((char)0x005e), "Insert.Msup"); // power
        // The ASCII keys map to the same commands as the full-width keys above, so typing either
        // form in math ends the composition and runs the command.
        twoDEditorKeys.put(new Character((char)0x005f), "Insert.Msub"); // sub
        twoDEditorKeys.put(new Character((char)0x002f), "Insert.Mfrac"); // fraction
        
        // Full-width characters mapped to their ASCII equivalents
        twoDEditorKeys.put(new Character((char)0x201d), new Character((char)0x0022)); // Double quote
        twoDEditorKeys.put(new Character((char)0xff1c), new Character((char)0x003c)); // less than
        twoDEditorKeys.put(new Character((char)0xff1e), new Character((char)0x003e)); // greater than
        twoDEditorKeys.put(new Character((char)0xff1f), new Character((char)0x003f)); // question mark
        twoDEditorKeys.put(new Character((char)0xff1a), new Character((char)0x003a)); // Colon
        twoDEditorKeys.put(new Character((char)0xff1b), new Character((char)0x003b)); // semicolon
        twoDEditorKeys.put(new Character((char)0x300c), new Character((char)0x005b)); // open square bracket
        twoDEditorKeys.put(new Character((char)0x300d), new Character((char)0x005d)); // close square bracket
        twoDEditorKeys.put(new Character((char)0x300e), new Character((char)0x007b)); // open curly bracket
        twoDEditorKeys.put(new Character((char)0x300f), new Character((char)0x007d)); // close curly bracket
        // This key maps to itself, so its only effect is to end the composition and insert the
        // same character directly.
        twoDEditorKeys.put(new Character((char)0x005c), new Character((char)0x005c)); // (Yen, cancelling backslash)
        twoDEditorKeys.put(new Character((char)0xff5c), new Character((char)0x007c)); // vertical bar
        twoDEditorKeys.put(new Character((char)0xff40), new Character((char)0x0060)); // open quote        
        
        twoDEditorKeys.put(new Character((char)0xff01), new Character((char)0x0021)); // exclamation
        twoDEditorKeys.put(new Character((char)0xff05), new Character((char)0x0025)); // % percent
        twoDEditorKeys.put(new Character((char)0xff06), new Character((char)0x0026)); // &
        twoDEditorKeys.put(new Character((char)0xff0a), new Character((char)0x002A)); // *
        twoDEditorKeys.put(new Character((char)0xff08), new Character((char)0x0028)); // (
        twoDEditorKeys.put(new Character((char)0xff09), new Character((char)0x0029)); // )
        twoDEditorKeys.put(new Character((char)0xff1d), new Character((char)0x003D)); // =
        twoDEditorKeys.put(new Character((char)0xff0b), new Character((char)0x002B)); // +
        
        // The following are full-width representations of normal 0-9.
        twoDEditorKeys.put(new Character((char)0xff10), new Character((char)0x0030));
        twoDEditorKeys.put(new Character((char)0xff11), new Character((char)0x0031));
        twoDEditorKeys.put(new Character((char)0xff12), new Character((char)0x0032));
        twoDEditorKeys.put(new Character((char)0xff13), new Character((char)0x0033));
        twoDEditorKeys.put(new Character((char)0xff14), new Character((char)0x0034));
        twoDEditorKeys.put(new Character((char)0xff15), new Character((char)0x0035));
        twoDEditorKeys.put(new Character((char)0xff16), new Character((char)0x0036));
        twoDEditorKeys.put(new Character((char)0xff17), new Character((char)0x0037));
        twoDEditorKeys.put(new Character((char)0xff18), new Character((char)0x0038));
        twoDEditorKeys.put(new Character((char)0xff19), new Character((char)0x0039));        
    }
    
    /**
     * This flag enabled/disables logging.
     */
    private static boolean IM_DEBUG = false;
    
    //
    // Java integration with the IME saves state between these
    // calls. Each call to the worksheet update function must be
    // between a beginEdit/endEdit with no shortcut by passing
    // previous state.
    //
    
    private WmiTextModel insertModel = null;
    /**
     * Offset into the full text of insertModel where the composition splits it. It is
     * model-relative because setupInsertModel adds the view's start offset to the caret offset.
     */
    private int insertOffset = 0;
    /**
     * Set by WmiComposedModel.initialize to the parent of the original text model. Composed runs
     * are inserted into this model and later removed from it.
     */
    private WmiCompositeModel parentModel = null;
    /**
     * Index the original model held in parentModel, where runs are inserted. A value of -1 means
     * there is no active split, and updateComposedText then skips inserting runs.
     */
    private int parentIndex = -1;
    /**
     * Child index, within the composed model, of a selected unconverted run. update sets it, and
     * updateComposedText uses it once and resets it to -1.
     */
    private int select = -1;
    /**
     * Non-null while a composition split exists. commitComposedText sets it back to null.
     */
    private WmiComposedModel composedModel = null;
    /**
     * Recomputed only while insertModel is null, so it stays fixed for the whole of one
     * composition.
     */
    private boolean isMath = false;
    /**
     * The siblings on either side of the original model act as anchors for
     * removeComposedTextFromParent, because the number of runs between them changes with every
     * event. Each is null when the original model is at that end of the parent.
     */
    private WmiModel leftChild = null;
    private WmiModel rightChild = null;
    
    /**
     * Caret, selection, input context, model and screen position lookups all go through this view.
     */
    private WmiMathDocumentView docView;
    
    public WmiInputMethodRequestHandler(WmiMathDocumentView docView) {
          this.docView = docView;
    }
    
    /**
     * Returns "null" whenever debugging is off or the array is null, so callers can format it
     * unconditionally. Otherwise it yields a form like "[a,b,c]".
     */
    private String printAttributes(AttributedCharacterIterator.Attribute[] att) {
        String s = "null";
        if (IM_DEBUG && att != null) {
            StringBuffer buffy = new StringBuffer();
            buffy.append('[');
            for (int i = 0; i < att.length; i++) {
                buffy.append(att[i]);
                if (i < att.length - 1) {
                    buffy.append(',');
                }
            }
            buffy.append(']');                
            s = buffy.toString();
        }
        return s;
    }
    
    private void imlog(String s) {
        if (IM_DEBUG) {
            System.out.println(s);
        }
    }

    /**
     * Returns the screen bounds of the caret, or of the composed text
     * at the given index when there is no caret.
     */
    @Override
    public Rectangle getTextLocation(TextHitInfo offset) {
        // A null hit is treated as index 0.
        int index = (offset != null) ? offset.getCharIndex() : 0;
        Rectangle r = null;
        
        // The caret takes precedence over the composed text. Its bounds are relative to the view,
        // so the view's screen location is added.
        WmiCaret caret = this.docView.getCaret();
        if (caret != null) {
            r = caret.getBounds();
            
            // Convert to screen coordinates.
            Point pt = this.docView.getLocationOnScreen();
            r.x += pt.x;
            r.y += pt.y;
        }
        else if(this.composedModel != null) {
            // Bounds of the composed text at the given index.
            r = this.composedModel.getCaretBounds(index);
        }
        // The input method always receives a rectangle. It is an empty one at the origin when
        // neither source gives bounds.
        if(r == null) {
            r = new Rectangle();
        }
        if(IM_DEBUG) {
            System.out.println(
                new StringBuilder("getTextLocation returning [").append(r.x).
                    append(",").append(r.y).
                    append(",").append(r.width).
                    append(",").append(r.height).
                    append("]").toString());
        }
        return r;
    }

    /**
     * Not supported; always returns null.
     */
    @Override
    public TextHitInfo getLocationOffset(int x, int y) {
        imlog(new StringBuilder("*** getLocationOffset(").append(x).append(
            ",").append(y).append(")").toString());
        return null;
    }

    /**
     * Not supported; always returns 0.
     */
    @Override
    public int getInsertPositionOffset() {
        imlog("*** getInsertPositionOffset()");
         return 0;
    }

    /**
     * Not supported; always returns null.
     *
     * @param beginIndex the initial index.
     * @param endIndex the final index.
     * @param attributes an array of attribute keys to query for, 
     */
    @Override
    public AttributedCharacterIterator getCommittedText(int beginIndex, 
                                                        int endIndex, 
                                                        AttributedCharacterIterator.Attribute[] attributes) {
        if (IM_DEBUG) {
            System.out.println(
                    new StringBuilder("*** getCommittedText(").append(
                    beginIndex).append(",").append(endIndex).append(",").
                    append(printAttributes(attributes)).append(")").toString());
        }
        return null;
    }

    /**
     * Reports 0, matching getCommittedText returning null, so the input method sees no committed
     * document text.
     */
    @Override
    public int getCommittedTextLength() {
        imlog("*** getCommittedTextLength()");
        return 0;
    }

    /**
    * Not supported; always returns null.
    */
    @Override
    public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
        if (IM_DEBUG) {
            System.out.println(new StringBuilder("*** cancelLatestCommittedText(").
                                append(printAttributes(attributes)).append(")").
                                toString());
        }
        return null;
    }
    
    /**
     * Returns null, so the input method is offered no selected text to reconvert.
     */
    @Override
    public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
        if (IM_DEBUG) {
            System.out.println(new StringBuilder("*** getSelectedText(").
                append(printAttributes(attributes)).append(")").toString());
        }
        
        return null;
    }

    /**
     * Main entry for composition events. It checks writability under a read lock and detects
     * special math keys. It then either inserts committed text directly or rebuilds the
     * in-document composition under a write lock. Every path it handles ends by consuming the
     * event, except when the write lock cannot be taken.
     */
    @Override
    public void inputMethodTextChanged(InputMethodEvent event) {
        
        // Each request to read or write the model requires a readlock or write
        // lock that "exclusively" coordinates model operations.
        boolean goForIt = false;
        WmiCaret caret = this.docView.getCaret();
        // goForIt becomes true only when the read lock is obtained and a writable caret exists.
        // Otherwise the else branch below consumes the event and ends any composition.
        if (WmiModelLock.readLock(this.docView.getModel(), true)) {
            try {
                goForIt = (caret != null && caret.isReadOnly() == false);
            }
            catch (WmiNoReadAccessException nre) {
                WmiErrorLog.log(nre);
            } finally {
                WmiModelLock.readUnlock(this.docView.getModel());
            }
        }
        if (goForIt == true) {
            // The view type is sampled only at the start of a composition, so moving the caret
            // mid-composition does not switch between math and text handling.
            if (this.insertModel == null) {        
                WmiView view = caret.getView();
                WmiModel m = (view != null) ? view.getModel() : null;
                this.isMath = (m instanceof WmiMathModel);
            }
            int committed = event.getCommittedCharacterCount();
            AttributedCharacterIterator it = event.getText();
            
            //
            // Handle 2D Special case. If the last character of the text is
            // one of the special 2D editor keys, the composition is ended and
            // the key's equivalent (a character or an insert command) is
            // handled instead.
            //
            Object equiv = null;
            if (this.isMath) {
                if(it != null) {
                    // last() returns DONE for empty text. DONE is not a key in the map, so empty
                    // events skip the special case.
                    char ch = it.last();
                    equiv = twoDEditorKeys.get(new Character(ch));
                }
                if (equiv != null) {
                    
                    // Abort our way out... this requires a close
                    commitComposedText();
                    InputContext context = this.docView.getInputContext();
                    if (context != null) {
                        context.endComposition();
                    }
                    // Consuming here makes the isConsumed check below skip the normal composition
                    // handling.
                    event.consume();
                    
                    // The equivalent is inserted only when the event commits characters. An
                    // uncommitted special key just ends the composition.
                    if (committed > 0) {
                        insert2DMathEquivalent(equiv);
                    }
                }
            }
            
            if (event.isConsumed() == false) {
                // No composition exists and the event commits text, for example a single committed
                // character typed straight through, so the text is inserted directly without
                // building runs.
                if (this.composedModel == null && committed > 0) {
                    // Direct commit of composed text
                    if (this.isMath) {
                        String value = getText(event);
                        WmiInsertTokenCommand.insertComposedText(value, this.docView, undoInsertText);
                    }
                    else {
                        textInsert(event);
                    }
                    
                    // Mark this as handled
                    event.consume();
                }
                else {
                    // At the start of a math composition, the composed-text command is created and
                    // an undo edit is opened before any run is written, so undo can remove the
                    // whole composition.
                    if (this.isMath && this.composedModel == null && it != null) {
                        // Black box out this update, this way we can roll this back with undo
                        // or redo
                        WmiInsertTokenCommand.createComposedText(docView, undoInsertText);
                        this.beginEdit();
                    }
                    // If the write lock cannot be taken, nothing is updated and the event stays
                    // unconsumed.
                    if (WmiModelLock.writeLock(this.docView.getModel(), true)) {
                        try {
                            updateComposedText(event);
                        } 
                        catch (WmiNoReadAccessException nrae) {
                            WmiErrorLog.log(nrae);
                        }
                        catch (WmiNoWriteAccessException nwae) {
                            WmiErrorLog.log(nwae);
                        }
                        finally {
                            WmiModelLock.writeUnlock(this.docView.getModel());
                        }    
                    }
                    
                }    
            }
        }
        else {
            // This branch is reached when there is no caret, the caret is read-only, or the read
            // lock failed.
            event.consume();
            
            // Not editable: end any composition in progress.
            InputContext context = this.docView.getInputContext();
            if (context != null) {
                context.endComposition();
            }
        }
    }
    
    /**
     * A Character is inserted under the document write lock. A String is run as a command without
     * taking a lock here. Any other value is ignored.
     */
    private void insert2DMathEquivalent(Object equiv) {
        if (equiv instanceof Character) {
            char ch = ((Character)equiv).charValue();
            if (WmiModelLock.writeLock(this.docView.getModel(), true)) {
                try {
                    WmiInsertTokenCommand.insertAndUpdate(ch, this.docView, undoInsertText);
                } catch (WmiModelIndexOutOfBoundsException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(this.docView.getModel());
                }
            }
        }
        else if (equiv instanceof String) {
            WmiCommand.invokeCommand((String)equiv);
        }
    }
    
    /**
     * A selection is replaced by the event's text. Otherwise the text is inserted at the caret
     * offset, but only when the caret is in a text view. Other view types receive nothing.
     */
    private void textInsert(InputMethodEvent event) {
        WmiCaret caret = this.docView.getCaret();
        WmiSelection selection = this.docView.getSelection();
        if (selection != null) {
            selection.replaceSelection(getText(event));
        }
        else if (caret != null) {
            WmiView view = caret.getView();
            if (view instanceof WmiTextView) {
                int offset = caret.getOffset();
                ((WmiTextView)view).insertString(getText(event), offset);
            }    
        }    
    }

    /**
     * The event must carry text, because first() is called without a null check. When exactly one
     * character is committed only that one is returned. Otherwise all of the text is returned, for
     * example "abc" when 3 of 3 characters are committed.
     */
    private String getText(InputMethodEvent event) {
        String contents = null;
        AttributedCharacterIterator it = event.getText();
        char ch = it.first();
        int committed = event.getCommittedCharacterCount();
        if (committed != 1) {
            // Collect all of the event's text
            StringBuffer sb = new StringBuffer();
            while (ch != AttributedCharacterIterator.DONE) {
                sb.append(ch);
                ch = it.next();    
            }
            contents = sb.toString();    
        }
        else {
            contents = Character.toString(ch);
        }
        return contents;
    }
    
    /**
     * Rebuilds the composed text in the document from the event's text.
     */
    private void updateComposedText(InputMethodEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        
        // The caret index is relative to the event text. A missing caret counts as index 0.
        TextHitInfo caretInfo = event.getCaret();
        int caretPos = (caretInfo != null) ? caretInfo.getCharIndex() : 0;

        // On this platform and runtime combination, the reported index is shifted by one before
        // use.
        if (RuntimePlatform.isMac() && RuntimePlatform.isJava15()) {
            // Caret fix for Java 1.5.x on OS X
            caretPos += 1;
        }
        
        AttributedCharacterIterator it = event.getText();
        int committed = event.getCommittedCharacterCount();
        // This stays true when the text is null, so a cancelled composition is committed below.
        // Otherwise it takes update's result.
        boolean reset = true;
        
        if (it != null) {
            //
            // This is an addition/update to uncommitted input method text.
            // State is managed in an independent model which knows the
            // pre-existing text and the markers within it.
            //
          
            if (this.insertModel == null) {
                // setupInsertModel leaves insertModel null when the caret is not in a text view.
                // composedModel then stays null and the event is consumed at the check below with
                // no change.
                setupInsertModel();
            }    
            if (this.insertModel != null) {
                // An undo edit is opened for every event that reaches here, and commitComposedText
                // ends one.
                this.beginEdit();
                if (this.composedModel == null) {
                    // Prepare the split.
                    this.composedModel = new WmiComposedModel(this.insertModel.getDocument(), this.insertModel, this.insertOffset);
                }
                else {
                    // Remove the old data first, then reuse the existing composed model
                    this.composedModel.removeComposedTextFromParent();
                    // reset(false) strips only the runs and keeps the prefix and suffix for reuse.
                    this.composedModel.reset(false);
                }
            }
            if (this.composedModel == null) {
                event.consume();
                return;
            }
            // The raw caret index is stored first. update may override it while it scans
            // highlighted runs.
            this.composedModel.setPositionMarker(caretPos);
            
            // Runs are inserted only when the original model was found in its parent during the
            // split.
            if (this.insertModel != null && this.parentIndex >= 0) {
                reset = this.composedModel.update(it, committed); 
                // Insert the non-empty composed children into the parent model
                try {
                    // The children are the prefix, the runs and the suffix. Empty ones are skipped
                    // so no empty text model enters the parent. For example, an empty prefix, run
                    // "ab" and suffix "x" put "ab" at parentIndex and "x" at parentIndex + 1.
                    int insertCount = this.composedModel.getChildCount();
                    int insertPos = this.parentIndex;
                    for (int i = 0; i < insertCount; i++) {
                        WmiTextModel child = (WmiTextModel)this.composedModel.getChild(i);
                        if (child.getText().length() > 0) {
                            this.parentModel.addChild(child, insertPos);
                            insertPos++;
                        }
                    }
                    
                    // The document is updated here only while the composition continues. The final
                    // commit is updated by finalCommit through commitComposedText.
                    if (reset == false) {
                        //two sets of undos
                        WmiMathDocumentModel doc = this.composedModel.getDocument();
                        doc.update(undoInsertText);
                    }
                }
                // Should try and handle this better
                catch (WmiModelIndexOutOfBoundsException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                }
            }
            
            // Move the caret (or selection) as needed...
            this.composedModel.updateCaretPosition();
                        
            // Make the selection happen 
            if (this.select != -1) {
                WmiTextModel child = null;
                child = (WmiTextModel)this.composedModel.getChild(this.select);
                WmiViewPathInterval selection = new WmiInputMethodPathInterval(this.docView);
                selection.updateSelection(child, 0, child, child.getText().length());
                this.docView.setSelection(selection);

                // Clear it.
                this.select = -1;
            }    
            else {
                // Without a selected run, any previous selection is cleared.
                this.docView.setSelection(null);
            }
    
        }
        else { // remove the composed regions
            // Null text means the input method withdrew the composition. All runs leave the
            // parent, and reset stays true so the prefix and suffix are merged back below.
            if (this.composedModel != null) {
                this.composedModel.removeComposedTextFromParent();
                this.composedModel.reset(true);
            }    
        }

        if (reset) {
            commitComposedText();
        }
        
        // The event is consumed on every path through this method, including after a commit.
        event.consume();
    }
    
    /**
     * Merges any composition into one model, ends the undo edit, and clears the split state. When
     * no composition exists, it only clears the fields. isMath is left as is and is recomputed
     * once insertModel is null.
     */
    public void commitComposedText() {
        if (this.composedModel != null) {
            this.composedModel.finalCommit();
            
            WmiUndoManager undo = this.composedModel.getDocument().getUndoManager();
            undo.endEdit();            
        }
        this.insertModel = null;
        this.parentModel = null;
        this.leftChild = null;
        this.rightChild = null;
        this.composedModel = null;
        this.parentIndex = -1;
        this.insertOffset = 0;
        this.select = -1;
    }

    /**
     * Any selection is deleted first so the composition replaces it. The caret must be non-null,
     * and the only caller reaches here after checking it.
     */
    private void setupInsertModel() {
        WmiSelection selection = this.docView.getSelection();
        if(selection != null) {
            selection.deleteSelection();
        }
        WmiCaret caret = this.docView.getCaret();
        WmiView view = caret.getView();
        if (view instanceof WmiTextView) {
            this.insertModel = (WmiTextModel)view.getModel();
            // Converts the caret offset to a model offset. For example, a view starting at model
            // offset 10 with the caret at 3 gives 13.
            this.insertOffset = caret.getOffset() + ((WmiTextView)view).getStartOffset();
        }
        
    }
    
    /**
     * Opens an undo edit labelled with the insert text. commitComposedText closes it with endEdit.
     */
    private void beginEdit() {
        WmiMathDocumentModel doc = (WmiMathDocumentModel)this.docView.getModel();
        WmiUndoManager undo = doc.getUndoManager();
        undo.beginEdit(undoInsertText);
    }

    @Override
    public void caretPositionChanged(InputMethodEvent event) {
        // Only logged; caret changes are not tracked here.
        imlog("*** caretPositionChanged");
    }
    
    /**
     * True from setupInsertModel until commitComposedText clears insertModel.
     */
    public boolean isActive() {
        if (this.insertModel != null) {
            return true;
        }
        return false;
    }
    
    /**
     * This is a support class that manages a composed region
     * for text marked with an IM composition attribute. The original
     * text model is split at the insertion point into a prefix and a
     * suffix model, with the composed runs placed between them.
     */
    protected class WmiComposedModel extends WmiAbstractArrayCompositeModel {
        
        
        /**
         * These three copies of the original attributes differ only in extended style. Runs are
         * restyled this way without touching the original's attribute set.
         */
        private WmiFontAttributeSet composedAttributes = null;
        private WmiFontAttributeSet convertedSelectedAttributes = null;
        private WmiFontAttributeSet convertedUnselectedAttributes = null;
        /**
         * Child 0 is always the prefix and the last child is always the suffix. Runs live between
         * them, starting at index 1.
         */
        private WmiTextModel prefixModel = null;
        private WmiTextModel suffixModel = null;
        private WmiTextModel originalModel = null;
        
        // This is the position relative to the composed text
        private int caretPositionIndex = 0;
        
        /**
         * Records whether the last reset came from a withdrawn composition. finalCommit clears it.
         */
        private boolean reset = false;
        
        /**
         * Building the composed model also splits the original model and removes it from its
         * parent. As a side effect it sets the outer parentModel, parentIndex, leftChild and
         * rightChild.
         */
        private WmiComposedModel(WmiMathDocumentModel doc, WmiTextModel reference, int offset) {
            super(doc);
            initialize(reference, offset);
            
        }
        
        /**
         * All parent changes happen under the document write lock, which is released in finally
         * whatever the outcome.
         */
        private void initialize(WmiTextModel model, int offset) {
            originalModel = model;
            WmiMathDocumentModel doc = originalModel.getDocument();
            try {
                WmiModelLock.writeLock(doc, true);
                WmiFontAttributeSet attr = (WmiFontAttributeSet)originalModel.getAttributesForRead();
                this.composedAttributes = (WmiFontAttributeSet)attr.copyAttributes();
                this.convertedSelectedAttributes = (WmiFontAttributeSet)attr.copyAttributes();
                this.convertedUnselectedAttributes = (WmiFontAttributeSet)attr.copyAttributes();
                
                WmiInputMethodRequestHandler.this.parentModel = originalModel.getParent();
                
                // Extended styles: unconverted, converted selected, converted unselected
                this.composedAttributes.setExtendedStyle(WmiFontAttributeSet.COMPOSED_STYLE);
                this.convertedSelectedAttributes.setExtendedStyle(1536);
                this.convertedUnselectedAttributes.setExtendedStyle(WmiFontAttributeSet.CONVERTED_STYLE);
                
                // Chop off at the insertion point.
                String str = getTextContents(originalModel);
                // The offset must lie within the text, because substring throws otherwise and that
                // exception is not among those caught. For example, "hello" at offset 2 gives
                // prefix "he" and suffix "llo".
                String prefix = str.substring(0, offset);
                String suffix = str.substring(offset);
                
                // The prefix and suffix keep the original attributes, not the composed styles.
                this.prefixModel = createTextModel(prefix, originalModel, attr);
                this.suffixModel = createTextModel(suffix, originalModel, attr);
                
                // Install partitions on both sides
                appendChild(this.prefixModel);
                appendChild(this.suffixModel);
                
                // Remove the original model from the parent, as we'll insert into the space
                WmiInputMethodRequestHandler.this.parentIndex = WmiInputMethodRequestHandler.this.parentModel.indexOf(originalModel);
                if (WmiInputMethodRequestHandler.this.parentIndex > 0) {
                    WmiInputMethodRequestHandler.this.leftChild = WmiInputMethodRequestHandler.this.parentModel.getChild(WmiInputMethodRequestHandler.this.parentIndex - 1);
                }
                else {
                    WmiInputMethodRequestHandler.this.leftChild = null;
                }    
                if (WmiInputMethodRequestHandler.this.parentIndex < WmiInputMethodRequestHandler.this.parentModel.getChildCount() - 1) {
                    WmiInputMethodRequestHandler.this.rightChild = WmiInputMethodRequestHandler.this.parentModel.getChild(WmiInputMethodRequestHandler.this.parentIndex + 1);
                }
                else {
                    WmiInputMethodRequestHandler.this.rightChild = null;
                }
                // If the original model is not found, it stays in the parent and parentIndex stays
                // negative, which disables run insertion in updateComposedText.
                if (WmiInputMethodRequestHandler.this.parentIndex >= 0) {
                    WmiInputMethodRequestHandler.this.parentModel.removeChild(WmiInputMethodRequestHandler.this.parentIndex);
                }
            } catch (WmiNoReadAccessException nre) {
                WmiErrorLog.log(nre);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(doc);
            }            
        }
        
        private String getTextContents(WmiTextModel textModel) throws WmiNoReadAccessException {
            return textModel.getText();
        }
        
        /**
         * Keeps the first and last children, the prefix and suffix. For example, with 5 children,
         * removeChildren(1, 3) leaves 2.
         */
        protected void reset(boolean deletedAllText) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            this.reset = deletedAllText;
            try {
                int currentLength = getChildCount();
                if (currentLength > 2) {
                    removeChildren(1, currentLength - 2);
                }
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }
        
        /**
         * Removes every parent child between leftChild and rightChild, using their current
         * indices. For example, leftChild at 2 and rightChild at 6 remove indices 3 to 5. With no
         * leftChild removal starts at 0, and with no rightChild it runs to the end.
         */
        protected void removeComposedTextFromParent() throws WmiNoReadAccessException, WmiNoWriteAccessException {
            if (WmiInputMethodRequestHandler.this.parentModel != null && WmiInputMethodRequestHandler.this.parentIndex >= 0) {
                try {
                    int currentLength = getChildCount();
                    if (currentLength > 0) {
                        // Compute where to start the delete and how many to take off
                        int firstIndex = 0;
                        if (WmiInputMethodRequestHandler.this.leftChild != null) {
                            firstIndex = WmiInputMethodRequestHandler.this.parentModel.indexOf(WmiInputMethodRequestHandler.this.leftChild) + 1;
                        }
                        int length;
                        if (WmiInputMethodRequestHandler.this.rightChild != null) {
                            // Relative to zero based
                            length = WmiInputMethodRequestHandler.this.parentModel.indexOf(WmiInputMethodRequestHandler.this.rightChild) - firstIndex;
                        }
                        else {
                            length = WmiInputMethodRequestHandler.this.parentModel.getChildCount() - firstIndex;
                        }
                        WmiInputMethodRequestHandler.this.parentModel.removeChildren(firstIndex, length);
                    }
                } catch (WmiModelIndexOutOfBoundsException e) {
                    WmiErrorLog.log(e);
                }
            }
        }

        /**
         * Creates a new text model in the parent's document from the given contents and
         * attributes.
         */
        protected WmiTextModel createTextModel(String contents, WmiModel model, WmiFontAttributeSet attr) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            return new WmiTextModel(WmiInputMethodRequestHandler.this.parentModel.getDocument(), contents, attr);
        }
        
        /**
         * Scans the event text run by run. Text up to the committed count joins the prefix, and
         * each later run becomes a styled child. The method returns true when every character is
         * committed, for example an end index of 4 with 4 committed.
         */
        protected boolean update(AttributedCharacterIterator it, int committed) {
            
            boolean finalCommit = it.getEndIndex() == committed;
            char ch = it.first();
            int runLimit = it.getRunLimit();
            Map charAttributes = it.getAttributes();
            InputMethodHighlight highlight = null;
            boolean isSelected = false;
            boolean isConverted = false;
            boolean composing = false;
            
            StringBuffer sb = new StringBuffer();
            int pos = 0;
            // Starts at 1 so the first run goes directly after the prefix at child 0.
            int insertPos = 1;
            
            while (ch != AttributedCharacterIterator.DONE) {
                sb.append(ch);
                
                charAttributes = it.getAttributes();
                // The flags are updated per character, so a run is styled by the highlight of its
                // last character.
                highlight = (InputMethodHighlight)charAttributes.get(TextAttribute.INPUT_METHOD_HIGHLIGHT);
                if (highlight != null) {
                    isConverted = (highlight.getState() == InputMethodHighlight.CONVERTED_TEXT);
                    isSelected = highlight.isSelected();
                }
                ch = it.next();                
                pos++;
                
                // End of a cluster (model)
                if (pos >= runLimit) {
                    // See if we have text in our buffer
                    if (sb.length() > 0 && pos >= committed) {
                        if (pos == committed) {
                            commitText(sb.toString());
                        }
                        else if (pos > committed) {
                            addChild(sb.toString(), insertPos++, isSelected, isConverted);
                        }    
                        
                        // Mark it if the child is not converted, and hasn't been selected.
                        if (isSelected == false && isConverted == false) {
                            composing = true;
                        }
                        // Update caret position marker
                        if (isSelected) {
                            // A selected run moves the caret marker to its end.
                            setPositionMarker(pos);
                        }    
                        if (isSelected && isConverted == false) {
                            // Records the index of the run just added, which updateComposedText
                            // then selects in the view.
                            WmiInputMethodRequestHandler.this.select = insertPos - 1; 
                        }    
                        sb.setLength(0);                        
                    }    
                    runLimit = it.getRunLimit();
                }
            }    
            // Any left over text
            if (sb.length() > 0) {
                // Text still buffered after the loop is added as a run at the current insert
                // position.
                addChild(sb.toString(), insertPos, isSelected, isConverted);    
            }
            
            // Put the caret position at the end of the composed text.
            if (composing == false || WmiInputMethodRequestHandler.this.select != -1) {
                // The caret goes to the end of the composed text unless a raw, unselected and
                // unconverted run exists with no selected run.
                setPositionMarker(it.getEndIndex());
            }
            return finalCommit;         
        }    
        
        /**
         * Committed text joins the prefix, so it survives reset and is kept by finalCommit. The
         * marker resets to 0 because updateCaretPosition counts the index from after the prefix.
         */
        protected void commitText(String str) {
            if (WmiModelLock.writeLock(this, true)) {
                try {
                    this.prefixModel.appendText(str);
                    setPositionMarker(0);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiModelIndexOutOfBoundsException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(this);
                }
            }    
        }

        /**
         * The style depends on the run's state. Unconverted text gets the composed style;
         * converted text gets the selected or unselected converted style.
         */
        protected void addChild(String str, int insertPos, boolean isSelected, boolean isConverted) {
            WmiFontAttributeSet attr = null;
            if (isConverted) {
                if (isSelected) {
                    attr = this.convertedSelectedAttributes;
                }
                else {
                    attr = this.convertedUnselectedAttributes;
                }    
            }
            else {
                attr = this.composedAttributes;
            }
            if (WmiModelLock.writeLock(this, true)) {
                try {
                    WmiTextModel model = createTextModel(str, originalModel, attr);
                    addChild(model, insertPos);
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiModelIndexOutOfBoundsException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(this);
                }
            }    
        }
        
        /**
         * Only stores the index. updateCaretPosition applies it to the view.
         */
        protected void setPositionMarker(int pos) {
            caretPositionIndex = pos;
        }
        
        /**
         * Walks the runs, excluding the prefix and suffix, to find the one that contains the
         * index. For run lengths 2 and 3 and index 4, the sum reaches 5 in the second run, giving
         * offset 4 - 2 = 2. If the index lies past every run, no marker is set.
         */
        protected void updateCaretPosition() {
            if (WmiModelLock.readLock(this, true)) {
                try {
                    int size = getChildCount() - 1; // suffix omitted
                    if (size > 1) {
                        int sum = 0;
                        for (int i = 1; i < size; i++) {
                            WmiTextModel child = (WmiTextModel)getChild(i);
                            int childLength = getTextContents(child).length();
                            sum += childLength;
                            if (sum >= caretPositionIndex) {
                                int offset = caretPositionIndex - (sum - childLength);
                                // Position before the start of this run: warn and clamp
                                if (offset < 0) {
                                    Toolkit.getDefaultToolkit().beep();
                                    offset = 0;
                                }
                                setPositionMarker(child, offset);
                                break;
                            }    
                        }    
                    }
                    else {
                        // Back to Start
                        setPositionMarker(this.prefixModel, this.prefixModel.getLength());                        
                    }
                } 
                catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.readUnlock(this);
                }
            }
        }
        
        /**
         * When the view has no caret, a new caret on the view places the marker.
         */
        protected void setPositionMarker(WmiModel model, int offset) throws WmiNoReadAccessException {
                WmiCaret caret = WmiInputMethodRequestHandler.this.docView.getCaret();
                if (caret != null) {
                    caret.updateMarkerPosition(model, offset);
                }
                else {
                    // No caret present; create one to place the marker
                    caret = new WmiCaret(WmiInputMethodRequestHandler.this.docView);
                    caret.updateMarkerPosition(model, offset);
                }
        }
        
        protected int getCaretPositionIndex() {
            return caretPositionIndex;
        }
        
        /**
         * Unlike updateCaretPosition, this count includes the prefix. With prefix "ab", run "cd"
         * and pos 3, the prefix ends at tally 2, and the run gives offset 1. The result is null
         * when no text view is found or pos lies past all children.
         */
        protected Rectangle getCaretBounds(int pos) {
            Rectangle bounds = null;
            try {
                WmiModelLock.readLock(this, true);
                int size = getChildCount();
                WmiTextModel child = null;
                int tally = 0;
                for (int i = 0; i < size; i++) {
                    child = (WmiTextModel)getChild(i);
                    int childLength = child.getLength();
                    // an empty prefix or suffix is not in the document, so it has no view
                    if (childLength > 0 && tally + childLength >= pos) {
                        int offset = pos - tally;
                        WmiView view = WmiViewUtil.modelToView(WmiInputMethodRequestHandler.this.docView, child, offset);
                        if (view instanceof WmiTextView) {
                            WmiTextView textView = (WmiTextView)view;
                            // The view may start partway into its model, so the offset is made
                            // relative to the view before measuring.
                            offset -= textView.getStartOffset();
                            Point pt = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)view);
                            int h = textView.getHorizontalOffset(offset);
                            int v = pt.y;
                            pt = WmiInputMethodRequestHandler.this.docView.getLocationOnScreen();
                            h += pt.x;
                            v += pt.y;
                            // The result is a 1-pixel-wide bar as tall as the view, in screen
                            // coordinates.
                            bounds = new Rectangle(h, v, 1, ((WmiPositionedView)view).getHeight());
                        }    
                        break;
                    }
                    tally+=childLength;
                }
            } catch (WmiNoReadAccessException nre) {
                WmiErrorLog.log(nre);
            } finally {
                WmiModelLock.readUnlock(this);
            }
            return bounds;
        }
        
        /**
         * Remove the children and tag the strings to the text model
         */
        protected void finalCommit() {
            // Concatenates the prefix, runs and suffix into one model with the original
            // attributes. That model then replaces the composed children at parentIndex.
            StringBuffer sb = new StringBuffer();
            try {
                WmiModelLock.writeLock(this, true);
                int size = getChildCount();
                WmiTextModel child = null;
                for (int i = 0; i < size; i++) {
                    child = (WmiTextModel)getChild(i);
                    sb.append(getTextContents(child));
                }
                
                // Now insert back with the original AttributeSet...
                WmiModel[] replacement = new WmiModel[1];
                replacement[0] = createTextModel(sb.toString(), originalModel, (WmiFontAttributeSet)originalModel.getAttributes());
                // The replacement is built before removal, so all child text is read before the
                // runs leave the parent.
                removeComposedTextFromParent();
                
                // Re-insert at the orignal location with the original attribute set
                WmiInputMethodRequestHandler.this.parentModel.addChildren(replacement, WmiInputMethodRequestHandler.this.parentIndex);
                this.reset = false;
                
                // Push the caret back to the right position, then retokenize
                WmiModel caretModel = replacement[0];
                // Places the caret just before the suffix text. For example, "he" + "XY" + "llo"
                // gives 7 characters, and with a 3-character suffix the caret goes to 4.
                int caretPos = sb.length() - getTextContents(this.suffixModel).length();
                WmiModelPosition pos = null;
                if (WmiInputMethodRequestHandler.this.isMath) {
                    // Math model requires invocation to ripple out the semantics of all invalidated children
                    pos = MathTokenizer.retokenize((WmiTextModel)caretModel, caretPos);
                    WmiInsertGenericMathCommand.refreshSemantics(WmiInputMethodRequestHandler.this.parentModel);
                }
                else {
                    pos = new WmiModelPosition(caretModel, caretPos);
                }
                // The caret is set as a pending position rather than moved directly.
                WmiInputMethodRequestHandler.this.docView.setPendingPosition(pos);
                
                getDocument().update(undoInsertText);
                
            } catch (WmiNoReadAccessException nre) {
                WmiErrorLog.log(nre);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(this);
            }
        }
        
        @Override
        public WmiModelTag getTag() {
            // Marks this composite with the composed tag.
            return WmiModelTag.COMPOSED;
        }
        
        @Override
        public boolean isVisible() {
            return true;
        }
        
    }
    
    /**
     * A selection used for a selected composed run. It returns false from hideCaret, so selecting
     * the run does not ask for the caret to be hidden.
     */
    protected static class WmiInputMethodPathInterval extends WmiViewPathInterval {
        private WmiInputMethodPathInterval(WmiMathDocumentView view) {
            super(view);
        }
        
        @Override
        public boolean hideCaret() {
            return false;
        }
    }
    
}
