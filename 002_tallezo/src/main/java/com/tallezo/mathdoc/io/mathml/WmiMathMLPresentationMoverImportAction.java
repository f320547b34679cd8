/*
 * Creates an over model for an mover element and copies its accent attribute onto the model with a
 * modified flag. When the element ends, it asks the MathML import parser to update the over model
 * before the superclass finishes the element.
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
import com.tallezo.mathdoc.model.math.WmiOverModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMoverImportAction extends WmiMathMLImportAction {

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {
        return new WmiOverModel(doc);
    }

    @Override
    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);
        WmiOverModel.WmiOverAttributeSet charAttr = (WmiOverModel.WmiOverAttributeSet)model.getAttributes();
        String accent = source.getValue("accent");
        // Without an accent the set and flags stay as the superclass left them.
        if (accent != null) {
            charAttr.addAttribute("accent", accent);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.ACCENT_FLAG);
        }
        model.setAttributes(charAttr);
    }

    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // A null parser skips both the update and the superclass endAction; any other parser must
        // be a WmiMathMLImportParser, and an index error from the update is logged so the
        // superclass still runs.
        if (parser != null) {
            try {
                ((WmiMathMLImportParser)parser).updateOverModel();
            } catch (WmiModelIndexOutOfBoundsException miobe) {
                WmiErrorLog.log(miobe);
            }
            super.endAction(parser, inputSource);
        }
    }
}
