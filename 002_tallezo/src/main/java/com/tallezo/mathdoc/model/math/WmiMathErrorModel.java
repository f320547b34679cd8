/*
 * Builds an inline math element whose contents are drawn in red and whose Dag conversion goes
 * through a semantics object, holding either nothing or one text child with the given error
 * string. Both constructors add the red foreground first and then install the shared implied
 * semantics. The second constructor reads the element's attributes to build the text child only
 * after that, so the child's context is taken from attributes that already carry the red
 * foreground when that step succeeded.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.awt.Color;

public class WmiMathErrorModel extends WmiInlineMathModel {

    /**
     * Stays null until setSemantics is called; while it is null, toDag returns null instead of
     * converting.
     */
    private WmiMathSemantics semantics = null;

    /**
     * One instance shared by every error element created through these constructors.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    /**
     * Creates a new, empty math element meant to hold an error. Its contents
     * are drawn in red.
     */
    public WmiMathErrorModel(WmiMathDocumentModel doc) {
        super(doc);
        this.setForegroundToRed();
        this.setSemantics(IMPLIED_SEMANTICS);
    }


    /**
     * Creates a math error element holding the given error text.
     */
    public WmiMathErrorModel(WmiMathDocumentModel doc, String error) {
        super(doc);
        this.setForegroundToRed();
        this.setSemantics(IMPLIED_SEMANTICS);

        try {
            WmiMathContext context = new WmiMathContext((WmiFontAttributeSet) this.getAttributesForRead());
            WmiMathTextModel text = new WmiMathTextModel(doc, error, context);

            // If reading attributes or appending fails, the error is logged and the element is
            // kept with no text child.
            this.appendChild(text);
        }
        catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
    }

    private void setForegroundToRed() {
        final WmiFontAttributeSet defSet;
        try {
            // The attribute set is read, given the red foreground, and written back with
            // addAttributes; a failure at any step is only logged.
            defSet = (WmiFontAttributeSet) this.getAttributes();
            defSet.addAttribute("foreground", Color.RED);
            this.addAttributes(defSet);
        } catch (WmiNoWriteAccessException nwae) {
            WmiErrorLog.log(nwae);
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
    }

    @Override
    public Dag toDag() throws WmiNoReadAccessException {
        return semantics == null ? null : semantics.toDag(this);
    }

    @Override
    public WmiModelTag getTag() {
        return WmiModelTag.MATH_ERROR;
    }

    @Override
    public void setSemantics(WmiMathSemantics semantics) {
        this.semantics = semantics;
    }

    @Override
    public WmiMathSemantics getSemantics() {
        return this.semantics;
    }

    @Override
    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
        // Children are never shrunk to script size inside an error element.
        return false;
    }
}
