package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;

/**
 * This is a paragraph model that exists when we are displaying mathml.
 * It overrides the default fill model with an empty math wrapper.
 * 
 */
public class WmiMathMLParagraphModel extends WmiParagraphModel
{

    /**
     * Constructor, constructs a WmiMathMLParagraphModel based on a document.
     * 
     * @param doc the mathml document this paragraph belongs to
     */
    public WmiMathMLParagraphModel(WmiMathDocumentModel doc)
    {
        super(doc);
    }


    /**
     * Constructor, constructs a WmiMathMLParagraphModel based on a
     * document and a set of children.
     * 
     * @param doc the mathml document this paragraph belongs to
     * @param children the children this paragraph should have
     */
    public WmiMathMLParagraphModel(WmiMathDocumentModel doc, WmiModel[] children) throws WmiInvalidModelInitializationException
    {
        super(doc, children);
    }


    /**
     * We're ignoring the basics of the normal paragraph model, and simply
     * returning the empty math wrapper as our fill model.
     * 
     * @return a math wrapper model, as a fill value for the paragraph
     */
    protected WmiModel createFillModel() throws WmiNoReadAccessException
    {
        // A fresh font set is filled with the paragraph's attributes, so the wrapper never shares
        // the paragraph's own attribute object.
        WmiFontAttributeSet attrs = new WmiFontAttributeSet();
        attrs.addAttributes(getAttributes());
        WmiMathWrapperModel wrapper = null;

        try
        {
            wrapper = WmiMathWrapperModel.createEmptyMathWrapper(getDocument(), attrs);
        }
        catch (WmiNoWriteAccessException nwae)
        {
            // On a write-lock failure, the error is logged and null is returned, so callers must
            // accept a null fill model.
            WmiErrorLog.log(nwae);
        }

        return wrapper;
    }

    
    
    
}
