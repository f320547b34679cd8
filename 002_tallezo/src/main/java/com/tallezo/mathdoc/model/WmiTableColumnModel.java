package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public class WmiTableColumnModel
    extends WmiAbstractModel
{
    public final static String COLUMN_WEIGHT = "weight";
    /**
     * Default weight is 100. getColumnWeight also falls back to it for malformed values.
     */
    public final static Integer DEFAULT_COLUMN_WEIGHT = new Integer(100);

    public final static String SEPARATOR = "separator";
    public final static Boolean DEFAULT_SEPARATOR = Boolean.TRUE;


    public WmiTableColumnModel(WmiMathDocumentModel owningDocument)
    {
        super(owningDocument);
        
        try {
            // These calls go through the overriding addAttribute below. A write failure is logged,
            // and construction continues.
            this.addAttribute(COLUMN_WEIGHT, DEFAULT_COLUMN_WEIGHT);
            this.addAttribute(SEPARATOR, DEFAULT_SEPARATOR);
        } catch (WmiNoWriteAccessException nwe) {
            WmiErrorLog.log(nwe);
        }
    }

    public WmiModelTag getTag()
    {
        return WmiModelTag.TABLE_COLUMN;
    }


    public boolean isVisible()
        throws WmiNoReadAccessException
    {
        return true;
    }


    public int getColumnWeight()
        throws WmiNoReadAccessException
    {
        // A null value keeps 100. A string such as "250" gives 250, and one that does not parse
        // gives 100 without logging.
        int weight = DEFAULT_COLUMN_WEIGHT.intValue();

        WmiAttributeSet set = getAttributesForRead();
        Object value = set.getAttribute(WmiTableColumnModel.COLUMN_WEIGHT);

        if (value instanceof Integer) {
            weight = ((Integer) value).intValue();
        } else if (value != null) {
            String strvalue = value.toString();
            try {
                weight = Integer.parseInt(strvalue);
            } catch (NumberFormatException nfe) {
                // The parsed string is Malformed, just return the default.
                weight = DEFAULT_COLUMN_WEIGHT.intValue();
            }
        }

        return weight;
    }
    

    /**
     * Convenience method to directly add an attribute to the model. If using this
     * method to add an attribute to an existing table, care is taken to mark the 
     * table as dirty.
     *
     * @param key The key for the attribute.
     * @param value The value to store with the key
     */
    public void addAttribute(Object key, Object value)
        throws WmiNoWriteAccessException
    {
        try {
            // The enclosing table is marked dirty before the value is stored. A column outside any
            // table only has its attribute stored.
            WmiTableModel ancestor = (WmiTableModel) WmiModelUtil.findAncestorOfTag(this, WmiModelTag.TABLE);
            if (ancestor != null) {
                getDocument().markDirty(ancestor);
            }
        } catch (WmiNoReadAccessException nre) {
            // A read failure is logged, and the attribute is still stored.
            WmiErrorLog.log(nre);
        }

        super.addAttribute(key, value);
    }

    public WmiUndoableEdit createUndoableEdit()
    {
        return new WmiTableColumnUndoableEdit(this);
    }

    /**
     * Undoable edit for table column attribute modifications.
     *
     */
    protected static class WmiTableColumnUndoableEdit
        extends WmiAbstractModelEdit
    {
        /**
         * Creates the edit for the given column model.
         *
         * @param model The column model
         */
        protected WmiTableColumnUndoableEdit(WmiAbstractModel model)
        {
            super(model);
        }

        public void notifyTable()
        {
            // Listeners are notified for the enclosing table, not the column itself. Nothing is
            // sent when there is no table or no document.
            WmiModel model = getModel();
            
            WmiMathDocumentModel docModel = model.getDocument();
            try {
                WmiModel table = WmiModelUtil.findAncestorOfTag(model, WmiModelTag.TABLE);
                if (table != null && docModel != null) {
                    docModel.notifyModelListeners(table, WmiMathDocumentModel.UPDATE_NOTIFY);
                }
            } catch (WmiNoReadAccessException nre) {
                WmiErrorLog.log(nre);
            }
        }
        
        public void undo()
        throws WmiNoUpdateAccessException
        {
            super.undo();
            // Notification comes after the base undo, so listeners see the restored attributes.
            notifyTable();
        }

        public void redo()
        throws WmiNoUpdateAccessException
        {
            super.redo();
            notifyTable();
        }
    }
}
