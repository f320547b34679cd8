package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;

/**
 * This is a document model that can be used when loading a mathml document
 * that was not the native markup.  In MathML, there is no concept of styles,
 * so we need to sort of ignore any style stuff that is stored in the document
 * model.
 * 
 */
public class WmiMathMLDocumentModel extends WmiMathDocumentModel
{

    /**
     * The default constructor, this constructs a new, empty document
     * with a compatible attribute set.
     */
    public WmiMathMLDocumentModel()
    {
        super();
        // The attribute set is replaced after the base constructor has set up the styles, locks
        // and managers.
        this.attributes = createCompatibleAttributeSet();
    }

    
    /**
     * update ensures the document has its minimum contents, then updates it.
     * 
     * @param context The name of the undoable edit, or null to use the active edit's name.
     * @throws WmiNoUpdateAccessException
     */
    public void update(String context) throws WmiNoUpdateAccessException
    {
        try 
        {
            // The minimum contents are added before the base update, so listeners see the new
            // paragraph within the same update cycle.
            ensureMinimumContents();
            super.update(context);
        } catch (WmiModelIndexOutOfBoundsException ei)
        {
            WmiErrorLog.log(ei);
            
        } catch (WmiNoWriteAccessException wae)
        {
            WmiErrorLog.log(wae);
            
        } catch (WmiNoReadAccessException rae)
        {
            WmiErrorLog.log(rae);
        } catch (NullPointerException npe)
        {
        	WmiErrorLog.log(npe);
        }
    }
    
    
    /**
     * In MathML, a document can exists completely empty.  The mathdoc
     * doc model expects that the document always has at least one
     * paragraph model (that usually holds an empty WmiMathWrapperModel).
     * During the update cycle we make sure that the document
     * has the minimum contents, that being one empty paragraph and one
     * empty math wrapper.
     */
    public void ensureMinimumContents() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        boolean needsContent = false;
        
        // Only a document with no children at all is filled; a document with children of any kind
        // is left unchanged.
        if (this.getChildCount() == 0)
        {
            needsContent = true;
        }
        
        if (needsContent)
        {
            WmiMathMLParagraphModel para = new WmiMathMLParagraphModel(this);
            // This needs the read lock, and the wrapper is built from the document's shared active
            // edit attributes.
            WmiAttributeSet attrs = this.getActiveEditAttributes();
            WmiMathWrapperModel mw = WmiMathWrapperModel.createEmptyMathWrapper(this, attrs);
            // The wrapper goes into the paragraph before the paragraph is attached to the
            // document.
            para.appendChild(mw);
            this.appendChild(para);
            
        }
        
        
    }
}
