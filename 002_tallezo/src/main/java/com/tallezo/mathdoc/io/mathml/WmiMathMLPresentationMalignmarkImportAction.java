/*
 * Imports a malignmark element: it builds an alignment mark model, reads which edge the mark sits
 * on, and on close tells the parser to update the mark with that edge. processAttributes must run
 * before endAction, because it sets the edge field that endAction passes to the parser. The value
 * lives on the action instance, so this one object carries it from one call to the next.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathAlignMarkModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMalignmarkImportAction extends WmiMathMLImportAction
{
    /**
     * Holds 0 for the left edge or 1 for the right edge. It is reset to 0 on each
     * processAttributes call, so a mark without an edge attribute never inherits the previous
     * mark's value.
     */
    private int edge;

    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiMathAlignMarkModel m = null;

        try {
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathAlignMarkModel(doc);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }

        return m;
    }

    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // The mark is updated even when the base end handling is skipped below.
        if (parser != null) {
            ((WmiMathMLImportParser)parser).updateAlignMarkModel(edge);

            // don't call super.endAction if the active model is a math token.
            // children of math tokens should be appended to them, rather than
            // to their parent.
            if (!(((WmiMathMLImportParser)parser).getActiveModel() instanceof WmiAbstractMathTokenModel)) {
                super.endAction(parser, inputSource);
            }
        }
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);

        WmiMathAlignMarkModel.WmiMathAlignMarkAttributeSet charAttr = (WmiMathAlignMarkModel.WmiMathAlignMarkAttributeSet)model.getAttributes();

        // 0 = left edge, 1 = right edge
        edge = 0;
        String edgeString = source.getValue("edge");
        if (edgeString != null) {
            // The original string is stored unchanged, even when it is neither left nor right.
            charAttr.addAttribute("edge", edgeString);
            // The test ignores case, so "RIGHT" or "Right" gives 1. Any other value, such as
            // "left" or "center", gives 0.
            if (edgeString.toLowerCase().equals("right")) {
                edge = 1;
            } else {
                edge = 0;
            }
        }

        model.setAttributes(charAttr);
    }
}
