/*
 * Imports a ci identifier: createModel makes an empty identifier token, processAttributes keeps
 * the element's type attribute in a field, and endAction unwraps the active model from an inline
 * row if needed, tags it with that type as its Typesetting:-msemantics value and passes it to
 * pushApplyFunction. The type field carries state from processAttributes to endAction, so one
 * instance must see both calls, in that order, for each element.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;

import org.xml.sax.Attributes;

/**
 * Import the mathml token <ci> into the mathdoc</br>
 */
public class WmiMathMLContentCiImportAction extends WmiMathMLImportAction
{
    private static final String TYPE = "type"; //$NON-NLS-1$
    private static final String FUNCTION = "function"; //$NON-NLS-1$
    /**
     * Type attribute of the current ci; it is empty when the attribute is absent, and endAction
     * then stores an empty semantics value.
     */
    private String type;


    public WmiMathMLContentCiImportAction()
    {
        type = ""; //$NON-NLS-1$
    }


    @Override
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        return WmiMathFactory.createMathIdentifierToken(doc, "", context); //$NON-NLS-1$
    }


    @Override
    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        this.type = source.getValue(TYPE) != null ? source.getValue(TYPE) : ""; //$NON-NLS-1$
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathMLImportParser mathmlParser = (WmiMathMLImportParser)parser;
        WmiModel active = mathmlParser.getActiveModel();
        
        // When the active model is an inline row, its first child is cast to a math model, taken
        // out of the row and made the active model instead; if the row has no child, the index
        // error is only logged and the row stays active.
        if (active instanceof WmiInlineMathModel) {
            try {
                WmiMathModel newActive = (WmiMathModel)((WmiInlineMathModel)active).getChild(0);
                ((WmiInlineMathModel)active).removeChild(newActive);
                active = newActive;
                mathmlParser.setActiveModel(active);
            }
            catch(WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }
        if (active instanceof WmiMathModel) {
            WmiMathAttributeSet attrs = (WmiMathAttributeSet)((WmiMathModel)active).getAttributes();
            attrs.addAttribute("Typesetting:-msemantics", type); //$NON-NLS-1$
            ((WmiMathModel)active).setAttributes(attrs);
        }

        // The identifier, or the row if unwrapping failed, is pushed before the base endAction
        // runs.
        mathmlParser.pushApplyFunction(active);
        super.endAction(parser, inputSource);
    }

}
