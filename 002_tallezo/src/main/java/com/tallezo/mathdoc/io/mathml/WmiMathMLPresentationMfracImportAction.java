/*
 * Imports an mfrac element. It creates a fraction model, copies the linethickness, denomalign,
 * numalign and bevelled attributes, and on close asks the parser to update the fraction model.
 * Each attribute that is present is stored as its raw string and sets its own modified flag, so
 * the flags record which of the four were given. endAction logs an index error from the update
 * instead of passing it on, and still runs the base end handling.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMfracImportAction extends WmiMathMLImportAction
{
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        // Each fraction gets a fresh context backed by an empty attribute set.
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        return new WmiFractionModel(doc, context);
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);

        WmiFractionModel.WmiFractionAttributeSet charAttr = (WmiFractionModel.WmiFractionAttributeSet)model.getAttributes();

        String lineThickness = source.getValue("linethickness");
        // For example, linethickness="0" is stored as the string "0" and sets LINETHICKNESS_FLAG.
        // The value is not parsed here.
        if (lineThickness != null) {
            charAttr.addAttribute("linethickness", lineThickness);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.LINETHICKNESS_FLAG);
        }

        String denominatorAlignment = source.getValue("denomalign");
        if ( denominatorAlignment != null )
        {
            charAttr.addAttribute("denomalign", denominatorAlignment);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.DENOMALIGN_FLAG);
        }

        String numeratorAlignment = source.getValue("numalign");
        if ( numeratorAlignment != null )
        {
            charAttr.addAttribute("numalign", numeratorAlignment);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.NUMALIGN_FLAG);
        }

        String bevelled = source.getValue("bevelled");
        // bevelled is kept as given, such as "true", and not converted to a boolean.
        if ( bevelled != null )
        {
            charAttr.addAttribute("bevelled", bevelled);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.BEVELLED_FLAG);
        }

        model.setAttributes(charAttr);
    }

    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if (parser != null) {
            // The fraction update runs before super.endAction, and a null parser skips both.
            try {
                ((WmiMathMLImportParser)parser).updateFractionModel();
            } catch (WmiModelIndexOutOfBoundsException miobe) {
                WmiErrorLog.log(miobe);
            }
            super.endAction(parser, inputSource);
        }
    }
}
