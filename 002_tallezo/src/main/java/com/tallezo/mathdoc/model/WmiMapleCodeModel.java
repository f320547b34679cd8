/*
 * Defines a document model node that holds a code string and reports itself as not visible.
 * Changes are staged in a pending copy. setCode writes into that copy under the write lock,
 * getCode returns the pending value when usePending allows it, and update copies the pending code,
 * attributes and parent onto this model and then clears pending. When update is given a non-null
 * undo name, it records before and after snapshots in an edit and adds that edit to the document's
 * undo manager, whose undo and redo restore a snapshot and notify listeners.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public class WmiMapleCodeModel extends WmiAbstractModel {

    /**
     * The committed value; getCode may return the pending copy's value instead.
     */
    private String code;

    public WmiMapleCodeModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    /** @return false */
    public boolean isVisible() {
        return false;
    }

    public WmiModelTag getTag() {
        return WmiModelTag.MAPLE_CODE;
    }

    public void update(String undoName) throws WmiNoUpdateAccessException {
        verifyUpdateLock();
        // Stays null when undoName is null, so that update records no undo step.
        WmiMapleCodeModelEdit edit = null;

        if (undoName != null) {
            edit = new WmiMapleCodeModelEdit(this);
            // Taken before the pending values are copied in, so this snapshot holds the state the
            // undo will restore.
            edit.setPreupdateProperties(parent,
                                        attributes,
                                        code);
        }

        if (pending != null) {
            // Pending is expected to be a WmiMapleCodeModel here, since the cast is not guarded by
            // the instanceof check used in getCode and setCode.
            WmiMapleCodeModel mcmm = (WmiMapleCodeModel)pending;
            this.code = mcmm.code;
           
            if (this.attributes != mcmm.attributes)
            this.attributes = mcmm.attributes;

            this.parent = mcmm.parent;
        }

        if (edit != null) {
            edit.setPostupdateProperties(parent, attributes, code);

            WmiUndoManager undoManager = this.getDocument().getUndoManager();
            undoManager.addEdit(edit);
        }

        // Once pending is cleared, getCode returns the committed code until the next setCode.
        pending = null;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMapleCodeAttributeSet();
    }

    public String getCode() throws WmiNoReadAccessException {
        // Read before the lock check; if verifyReadLock throws, this value is simply discarded.
        String retCode = this.code;

        verifyReadLock();

        if (usePending() && pending instanceof WmiMapleCodeModel) {
            WmiMapleCodeModel mcmm = (WmiMapleCodeModel)pending;
            retCode = mcmm.code;
        }

        return retCode;
    }

    public void setCode(String newCode) throws WmiNoWriteAccessException {
        verifyWriteLock();
        // Ensures a pending copy exists, so the new code lands there and becomes the committed
        // value only when update runs.
        createPendingModel();

        if (pending instanceof WmiMapleCodeModel) {
            WmiMapleCodeModel mcmm = (WmiMapleCodeModel)pending;
            mcmm.code = newCode;
        }
    }

    /**
     * Keeps references to the parent, attribute set and code string, swapping them back into the
     * model on undo and redo.
     */
    protected static class WmiMapleCodeModelEdit implements WmiUndoableEdit {

        private WmiMapleCodeModel model = null;
        private WmiAttributeSet oldAttributes = null;
        private WmiAttributeSet newAttributes = null;
        private String oldCode = null;
        private String newCode = null;
        private WmiCompositeModel oldParent = null;
        private WmiCompositeModel newParent = null;

        public WmiMapleCodeModelEdit(WmiMapleCodeModel model) {
            this.model = model;
        }

        protected void setPreupdateProperties(WmiCompositeModel parent,
                                              WmiAttributeSet attributes,
                                              String code)
        {
            this.oldParent = parent;
            this.oldAttributes = attributes;
            this.oldCode = code;
        }

        protected void setPostupdateProperties(WmiCompositeModel parent,
                                               WmiAttributeSet attributes,
                                               String code)
        {
            this.newParent = parent;
            this.newAttributes = attributes;
            this.newCode = code;
        }

        public void redo() throws WmiNoUpdateAccessException {
            this.model.verifyUpdateLock();

            // Assigns the fields directly, bypassing the pending copy that setCode and update use.
            this.model.parent = this.newParent;
            this.model.attributes = this.newAttributes;
            this.model.code = this.newCode;

            // notify listeners, the model has updated
            try {
                this.model.getDocument().notifyModelListeners(this.model, WmiMathDocumentModel.UPDATE_NOTIFY);
            } catch (WmiNoReadAccessException ex) {
                WmiErrorLog.log(ex);
            }
        }

        public void undo() throws WmiNoUpdateAccessException {
            this.model.verifyUpdateLock();

            this.model.parent = this.oldParent;
            this.model.attributes = this.oldAttributes;
            this.model.code = this.oldCode;

            // notify listeners, the model has updated
            try {
                this.model.getDocument().notifyModelListeners(this.model, WmiMathDocumentModel.UPDATE_NOTIFY);
            } catch (WmiNoReadAccessException ex) {
                WmiErrorLog.log(ex);
            }
        }
    }
}
