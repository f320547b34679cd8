/*
 * Holds one run of text in the document tree together with a packed font attribute set.
 * replaceText and its wrappers for append, insert and delete write into the pending model rather
 * than into contents. Reads go through getContents, which returns the pending text while
 * usePending is true. update then copies the pending contents, attributes and parent back and
 * clears pending. When update gets an undo name, it snapshots the state before and after that copy
 * into a WmiTextModelEdit registered with the document's undo manager. splitModel builds on these
 * edits to cut a run in two and place the tail after it in the parent.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.controller.insert.MathInsertUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;

import java.util.ArrayList;

public class WmiTextModel
    extends WmiAbstractModel
    implements WmiModel, WmiFontAttributeSource, WmiLocallyHideableModel, WmiTextContainingModel
{

    
    // INSTANCE VARIABLES
    private String contents;
	
    // CONSTRUCTORS & FACTORIES
    public WmiTextModel(WmiMathDocumentModel doc)
    {
        // Starts with empty text and, through the chained constructor, with the default font
        // attributes.
        this(doc, "");
    }

    public WmiTextModel(WmiMathDocumentModel doc, String contents)
    {
        this(doc, contents, WmiFontAttributeSet.DEFAULT_FONT_ATTRIBUTES);
    }

    public WmiTextModel(WmiMathDocumentModel doc, String contents, WmiFontAttributeSet attributes)
    {
        super(doc);

        this.contents = contents;
       
        // Supplied sets are packed before being stored; a null set falls back to the shared
        // default attributes.
        this.attributes = (attributes != null) ? attributes.pack() : WmiFontAttributeSet.DEFAULT_FONT_ATTRIBUTES;
        // A new model starts with itself as its pending copy, until the first update clears it.
        this.pending = this;
        
    }
    
    // IMPLEMENTING WmiModel
    /**
     * Gets the tag for this element.
     * @return the tag for this element.
     */
    public WmiModelTag getTag()
    {
        return WmiModelTag.TEXT;
    }

    public boolean isVisible() throws WmiNoReadAccessException
    {
        boolean visible = true;
        
        WmiMathDocumentModel doc = getDocument();
        
        if (doc != null) {
            // With no document the text counts as visible; otherwise the document's hidden check
            // decides.
            visible = ! doc.isHidden(this);
        }
        
        return visible;
    }

    /**
     * Sets the attributes for this tag. 
     * @param set the attributes to use.
     */
    public void setAttributes(WmiAttributeSet set) throws WmiNoWriteAccessException
    {
        // Only font attribute sets are accepted; any other set is logged and ignored, leaving the
        // current attributes in place.
        if (set instanceof WmiFontAttributeSet) {
            super.setAttributes(set);
        }
        else {
            WmiErrorLog.log(new Exception("Invalid attribute set"));
        }        
    }
 
    public void update(String undoName) throws WmiNoUpdateAccessException
    {
        verifyUpdateLock();
        
        WmiTextModelEdit edit = null;
        
        // if the undoName argument given was null, that means that this is not 
        // an edit that the user issued, and consequently, it shouldn't be added 
        // as an edit. 
        if (undoName != null) {
            edit = new WmiTextModelEdit(this);
            // The snapshot must come before the pending values are copied, so that undo can
            // restore the earlier parent, attributes and contents.
            edit.setPreupdateProperties(this.parent, this.attributes, this.contents);
        }
            
        if (pending != null) {
            // Copies the pending contents, attributes and parent into this model; skipped when
            // nothing is pending.
            updateValuesFromPending();
        }
        
        if (edit != null) {
            edit.setPostupdateProperties(this.parent, this.attributes, this.contents);
            
            // The edit is registered only after the post-update snapshot, so redo can re-apply the
            // final state.
            WmiUndoManager undoManager = getDocument().getUndoManager();
            undoManager.addEdit(edit);               
        }
        
        // Clearing pending ends the edit cycle, so a later write has to create a new pending
        // model.
        pending = null;
    }
    
    protected void updateValuesFromPending() throws WmiNoUpdateAccessException
    {
        verifyUpdateLock();
        
        contents = ((WmiTextModel)pending).contents;
        
        // The reference comparison skips repacking when the pending model still shares this
        // model's set.
        if (this.attributes != pending.attributes) {
        	// font attribute sets are packed before being taken over
        	if (pending.attributes instanceof WmiFontAttributeSet) {
    			this.attributes = ((WmiFontAttributeSet)pending.attributes).pack();
        	}
            else {
                this.attributes = pending.attributes;
            }
        }
        
        // A reparent made on the pending model takes effect here as well.
        this.parent = pending.parent;
    }
 
    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new WmiFontAttributeSet();
    }

    protected WmiTextModel createSubModel(int offset)
        throws WmiNoReadAccessException
    {
        // The tail from offset to the end shares this model's attribute set, cast to a font set;
        // for example, "abcdef" at offset 2 gives "cdef".
        return new WmiTextModel(getDocument(), getText().substring(offset),
                (WmiFontAttributeSet) this.getAttributes());
    }

    public int getLength() throws WmiNoReadAccessException
    {
        String data = getContents();
        // Null contents count as length zero.
        return (data != null) ? data.length() : 0;
    }

    public String getText() throws WmiNoReadAccessException
    {
        return getContents();
    }
    
    /**
     * Get a substring of the text.
     * 
     * @param offset
     *            the character position at which to start.
     * 
     * @param length
     *            the number of characters to get.
     * 
     * @return the substring.
     * 
     * @throws WmiModelIndexOutOfBoundsException
     */
    public String getSubstring(int offset, int length)
        throws WmiNoReadAccessException, WmiModelIndexOutOfBoundsException
    {
        String reply = null;
        String data = getContents();
        if (data != null) {
            // Null contents return null without any bounds check. For "hello", offset 1 and length
            // 3 give "ell", while offset 3 and length 3 fail with index 6.
            if (offset < 0) {
                throw new WmiModelIndexOutOfBoundsException(this, offset);
            }
            if (offset + length > data.length()) {
                throw new WmiModelIndexOutOfBoundsException(this, offset + length);
            }
            reply = data.substring(offset, offset + length);
        }
        return reply;
    }

    public char getChar(int pos) throws WmiNoReadAccessException,
            WmiModelIndexOutOfBoundsException
    {
        String data = getContents();
        // Also throws when the contents are null.
        if (data != null && pos >= 0 && pos < data.length()) {
            return data.charAt(pos);
        }
        throw new WmiModelIndexOutOfBoundsException(this, pos);
    }

    public void appendText(String text) throws WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException, WmiNoReadAccessException
    {
        // A zero span at the current length appends; insertText and deleteText reuse replaceText
        // the same way, with span 0 or with null text.
        replaceText(text, getLength(), 0);
    }

    public void insertText(String text, int pos)
            throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        replaceText(text, pos, 0);
    }

    public void deleteText(int offset, int length)
            throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        replaceText(null, offset, length);
    }

    public void replaceText(String text, int offset, int span)
            throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        verifyWriteLock();
        
        // Bounds are checked against the pending contents, not the committed ones, so edits made
        // since the last update are visible here.
        createPendingModel();
        if (pending instanceof WmiTextModel) {
            WmiTextModel textModel = (WmiTextModel)pending;
            String oldContents = textModel.contents;
            if (oldContents == null) {
                oldContents = new String();
            }
            int limit = oldContents.length();
            // The offset may equal the length, which addresses the end of the text.
            if (offset < 0 || offset > limit) {
                throw new WmiModelIndexOutOfBoundsException(this, offset);
            }
            if (span < 0) {
                throw new WmiModelIndexOutOfBoundsException(this, span);
            }
            if (text != null) {
                // With "abcdef" (limit 6), offset 4 and span 2 hit this branch and give "abcd"
                // plus text. Offset 0 and span 2 give text plus "cdef". Offset 2, span 3 and text
                // "X" give "ab" + "X" + "f" = "abXf".
                if (offset == limit - span) {
                    textModel.contents = oldContents.substring(0, limit - span) + text;
                } else if (offset == 0) {
                    textModel.contents = text + oldContents.substring(span);
                } else {
                    textModel.contents = oldContents.substring(0, offset) + text
                            + oldContents.substring(offset + span);
                }
            } else {
                // Null text deletes the span; for "abcdef", offset 1 and span 2 give "a" + "def" =
                // "adef".
                textModel.contents = oldContents.substring(0, offset)
                        + oldContents.substring(offset + span);
            }
        }
    }

    public WmiTextModel splitModel(int offset) throws WmiModelIndexOutOfBoundsException, 
            WmiNoReadAccessException, WmiNoWriteAccessException
    {
        return splitModel(offset, null);
    }
    
    public WmiTextModel createSubModel(int startOffset, int endOffset)
            throws WmiNoReadAccessException
    {
        // For "abcdef", start 1 and end 4 first take the tail "bcdef", then delete 6 - 4 = 2
        // characters from offset 3, leaving "bcd". Any failure is logged and the model is returned
        // as built so far.
        WmiTextModel newModel = createSubModel(startOffset);
        try {
            newModel.deleteText(endOffset - startOffset, getLength()
                    - endOffset);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        return newModel;
    }

    /**
     * Splits this text model apart at the given offset, if necessary. The positions on either
     * side of the split are added to the retokenize list when one is given.
     * 
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoReadAccessException
     */
    public WmiTextModel splitModel(int offset, ArrayList retokenizeList) throws WmiModelIndexOutOfBoundsException, 
            WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	// Text with the math-compatible style (128) is not split
    	if(((WmiFontAttributeSet)getAttributes()).hasStyle(WmiFontAttributeSet.READ_ONLY_STYLE)) {
    		// Runs with the read-only style are returned whole and never split.
    		return this;
    	} 
    	    	
        WmiTextModel newModel = this;
        // An offset outside 0 to the length throws below; an offset of exactly 0 or the length
        // returns this model unsplit.
        if (offset >= 0 && offset <= getLength()) {
            if (offset > 0 && offset < getLength()) {                
                newModel = createSubModel(offset);
                // For "abcdef" split at 2, the new model holds "cdef" and this one is truncated to
                // "ab".
                deleteText(offset, getLength() - offset);                                
                     
               
                // Ensure parent of text model is mod-row-model
                if (WmiModelUtil.findAncestorOfClass(this, WmiMathWrapperModel.class) != null) {
                	MathInsertUtil.ensureParentMathRow(new WmiModelPosition(this, offset));
                }
                        
                // The parent is read after the math-row call, so the insertion uses whatever
                // parent this run has once that call returns.
                WmiCompositeModel myParent = this.getParent();
                if (myParent != null) {
                    int index = myParent.indexOf(this);
                    // The tail goes directly after this run.
                    myParent.addChild(newModel, index + 1);

                    // A placeholder inline math model sits between the halves while positions are
                    // recorded, so child(index) is this run, taken at offset -1, and child(index +
                    // 2) is the tail, taken at offset 0. The placeholder is removed again
                    // afterwards.
                    WmiInlineMathModel inline = new WmiInlineMathModel(this.getDocument());
                    inline.addAttribute("Typesetting:-msemantics", "donotprune");
                    myParent.addChild(inline, index + 1);
                    if (retokenizeList != null) {
                        retokenizeList.add(new WmiModelPosition(myParent.getChild(index), -1));
                        retokenizeList.add(new WmiModelPosition(myParent.getChild(index + 2), 0));
                    }
                    myParent.removeChild(inline);
                      
                    // The parent link on the tail is set explicitly once the placeholder is gone.
                    newModel.setParent(myParent);
                }
            }
            return newModel;
        }
        throw new WmiModelIndexOutOfBoundsException(this, offset);
    }

    public void setStyleName(String name) throws WmiNoWriteAccessException
    {
        // Stored under font_style_name, the key getNamedFontStyle reads back.
        addAttribute("font_style_name", name);
    }
    
    protected String getContents() throws WmiNoReadAccessException
    {
        String data = contents;
        
        // The read lock is checked before the pending model is consulted.
        verifyReadLock();        
        
        if (usePending() && pending instanceof WmiTextModel) {
            data = ((WmiTextModel)pending).contents;
        }
            
        return data;
    }

    /**
     * Records the committed parent, attributes and contents from before and after one update. undo
     * and redo assign them straight to the model's fields, bypassing pending, and then notify
     * listeners with UPDATE_NOTIFY.
     */
    public static class WmiTextModelEdit
        implements WmiUndoableEdit
    {

        protected WmiTextModel model;
        private WmiCompositeModel oldParent = null;
        private WmiCompositeModel newParent = null;
        private WmiAttributeSet oldAttributes = null;
        private WmiAttributeSet newAttributes = null;
        private String oldContents = null;
        private String newContents = null;

        protected WmiTextModelEdit(WmiTextModel model)
        {
            this.model = model;
        }
        
        protected void setPreupdateProperties(WmiCompositeModel parent, WmiAttributeSet attributes, String contents)
        {
            this.oldParent = parent;
            this.oldAttributes = attributes;
            this.oldContents = contents;
            
        }
        
        protected void setPostupdateProperties(WmiCompositeModel parent, WmiAttributeSet attributes, String contents)
        {
            this.newParent = parent;
            this.newAttributes = attributes;
            this.newContents = contents;
            
        }
        
        public void undo() throws WmiNoUpdateAccessException
        {
            // Requires the update lock, like update itself; a read failure during notification is
            // logged rather than thrown.
            model.verifyUpdateLock();
            
            model.parent = oldParent;
            model.attributes = oldAttributes;
            model.contents = oldContents;
			try {
            model.getDocument().notifyModelListeners(model, WmiMathDocumentModel.UPDATE_NOTIFY);
			} catch (WmiNoReadAccessException e) {
	             WmiErrorLog.log(e);
	            }
			}

        public void redo() throws WmiNoUpdateAccessException
        {
            model.verifyUpdateLock();
            
            model.parent = newParent;
            model.attributes = newAttributes;
            model.contents = newContents;
			try {
            model.getDocument().notifyModelListeners(model, WmiMathDocumentModel.UPDATE_NOTIFY);
			} catch (WmiNoReadAccessException e) {
	             WmiErrorLog.log(e);
	            }
        }
        
    }
    
    public String getNamedFontStyle() throws WmiNoReadAccessException
    {
        String name = null;
        
        WmiAttributeSet attrs = getAttributesForRead();
        if (attrs != null) {
            // Null when no attribute set is readable or the key is absent; otherwise the value's
            // string form.
            Object nameObj = attrs.getAttribute("font_style_name");
    
            if (nameObj != null) {
                name = nameObj.toString();
            }
        }
        
        return name;
    }
    
    public void updateFontStyle(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiFontAttributeSet defSet = new WmiFontAttributeSet();
        // Builds a set from the named style in the document, then merges its entries into this
        // model's attributes.
        defSet.setNamedFontStyle(name, getDocument());
        addAttributes(defSet);
    }

    /**
     * Like isVisible, but asks the document with the extra flag set to false
     */
    public boolean isGlobalVisible()
        throws WmiNoReadAccessException
    {
        boolean visible = true;
        
        WmiMathDocumentModel doc = getDocument();
        
        if (doc != null) {
            // Same as isVisible except that false is passed as the document's extra argument.
            visible = ! doc.isHidden(this, false);
        }
        
        return visible; 
    }

    public void getAllText(StringBuffer buffer) throws WmiNoReadAccessException
    {
        buffer.append(getContents());
    }
    
    public String getAllText() throws WmiNoReadAccessException
    {
        return getContents();
    }

    public WmiModelPosition getModelPosition(int offset, boolean before) throws WmiNoReadAccessException
    {      
        // The before flag is not used; the result is always this run at the given offset.
        return new WmiModelPosition(this, offset);
    }
    
}
