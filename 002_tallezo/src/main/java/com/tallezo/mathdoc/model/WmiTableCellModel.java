/*
 * A cell in a table: it is always visible and acts as a deletion boundary. Before each base update
 * it runs a content hook, and it reads its row and column spans from its attributes, which may
 * hold an Integer or a String.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public class WmiTableCellModel
extends WmiAbstractArrayCompositeModel
{

    public WmiTableCellModel(WmiMathDocumentModel docModel)
    {
        super(docModel);
    }


    public WmiModelTag getTag()
    {
        return WmiModelTag.TABLE_CELL;
    }


    public boolean isVisible()
    throws WmiNoReadAccessException
    {
        return true;
    }
    
    
    public void update(String name)
    throws WmiNoUpdateAccessException
    {
        // Access failures from the hook are only logged, so super.update still runs.
        try {
            ensureMinimalContent();
        } catch (WmiNoReadAccessException nre) {
            WmiErrorLog.log(nre);
        } catch (WmiNoWriteAccessException nwe) {
            WmiErrorLog.log(nwe);
        }
        
        super.update(name);
    }
    
    
    protected void ensureMinimalContent() throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Meant to be overridden by cells that require some minimal model content.
    }
    
    
    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        // A fresh WmiTableCellAttributeSet starts with ROWSPAN and COLUMNSPAN both set to 1.
        return new WmiTableCellAttributeSet();
    }


    public boolean isDeletionBoundary()
    {
        return true;
    }
    

    public int getRowSpan()
    throws WmiNoReadAccessException
    {
        WmiAttributeSet attribSet = this.getAttributesForRead();
        // 1 is returned when the attribute is null or is neither an Integer nor a String.
        int result = 1;

        Object o = attribSet.getAttribute(WmiTableCellAttributeSet.ROWSPAN);
        if(o instanceof Integer)
        {
            Integer value = (Integer)o;
            result = value.intValue();
        }
        else if(o instanceof String)
        {
            String value = (String)o;
            // A string such as "3" gives 3, but a malformed string such as "two" throws
            // NumberFormatException to the caller, unlike
            // WmiTableCellAttributeSet.getIntAttribute, which logs it and returns 1.
            result = Integer.parseInt(value);
        }

        return result;
    }

    
    public int getColumnSpan()
    throws WmiNoReadAccessException
    {
        WmiAttributeSet attribSet = this.getAttributesForRead();
        int result = 1;

        Object o = attribSet.getAttribute(WmiTableCellAttributeSet.COLUMNSPAN);
        if(o instanceof Integer)
        {
            Integer value = (Integer)o;
            result = value.intValue();
        }
        else if(o instanceof String)
        {
            String value = (String)o;
            // The conversion matches getRowSpan, so both an Integer 2 and the String "2" give 2.
            result = Integer.parseInt(value);
        }

        return result;
    }
}
