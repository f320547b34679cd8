/*
 * Creates the operator token for an mo element and fills its operator attribute set from the
 * element's twelve operator attributes. createModel builds the token with an operator attribute
 * set as its context and keeps it in a field. processAttributes first lets the superclass handle
 * the shared attributes. It then writes every operator key, taking the value from the element with
 * a modified flag or from a fixed default without one. Finally it merges the set into the model
 * and updates the model under an update lock.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMoImportAction extends WmiMathMLTokenImportAction {

    /**
     * Holds the operator token made by the latest createModel call; each call replaces it, and
     * processAttributes works on its model argument instead.
     */
    private WmiMathTokenModel m = null;

    public WmiModel createModel(WmiMathDocumentModel doc) {
        // The context carries an operator attribute set, which processAttributes relies on when it
        // casts the model's attributes to WmiMathOperatorAttributeSet; a token holding any other
        // kind of set would fail that cast.
        WmiMathContext context = new WmiMathContext(new WmiMathOperatorModel.WmiMathOperatorAttributeSet());
        this.m = WmiMathFactory.createMathOperatorToken(doc, "", context);
        return this.m;
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);
        WmiMathOperatorModel.WmiMathOperatorAttributeSet charAttr = (WmiMathOperatorModel.WmiMathOperatorAttributeSet)model.getAttributes();

        // Each of the twelve operator attributes below follows one pattern: a value on the element
        // is copied and its modified flag set, while an absent one gets a default without a flag,
        // an empty string for form, lspace, rspace, maxsize and minsize and "unset" for the other
        // seven. Every one of these keys is thus written on each call.
        String form = source.getValue("form");
        if (form != null) {
            charAttr.addAttribute("form", form);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.FORM_FLAG);
        }
        else {
            charAttr.addAttribute("form", "");
        }

        // For example, an mo with only form="prefix" ends with form "prefix" flagged, and fence,
        // separator and the rest hold their defaults with no flags set.
        String fence = source.getValue("fence");
        if (fence != null) {
            charAttr.addAttribute("fence", fence);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.FENCE_FLAG);
        }
        else {
            charAttr.addAttribute("fence", "unset");
        }

        String separator = source.getValue("separator");
        if (separator != null) {
            charAttr.addAttribute("separator", separator);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.SEPARATOR_FLAG);
        }
        else {
            charAttr.addAttribute("separator", "unset");
        }

        String lspace = source.getValue("lspace");
        if (lspace != null) {
            charAttr.addAttribute("lspace", lspace);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.LSPACE_FLAG);
        }
        else {
            charAttr.addAttribute("lspace", "");
        }

        String rspace = source.getValue("rspace");
        if (rspace != null) {
            charAttr.addAttribute("rspace", rspace);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.RSPACE_FLAG);
        }
        else {
            charAttr.addAttribute("rspace", "");
        }

        String stretchy = source.getValue("stretchy");
        if (stretchy != null) {
            charAttr.addAttribute("stretchy", stretchy);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.STRETCHY_FLAG);
        }
        else {
            charAttr.addAttribute("stretchy", "unset");
        }

        String symmetric = source.getValue("symmetric");
        if (symmetric != null) {
            charAttr.addAttribute("symmetric", symmetric);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.SYMMETRIC_FLAG);
        }
        else {
            charAttr.addAttribute("symmetric", "unset");
        }

        String maxsize = source.getValue("maxsize");
        if (maxsize != null) {
            charAttr.addAttribute("maxsize", maxsize);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.MAXSIZE_FLAG);
        }
        else {
            charAttr.addAttribute("maxsize", "");
        }

        String minsize = source.getValue("minsize");
        if (minsize != null) {
            charAttr.addAttribute("minsize", minsize);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.MINSIZE_FLAG);
        }
        else {
            charAttr.addAttribute("minsize", "");
        }

        String laregop = source.getValue("largeop");
        if (laregop != null) {
            charAttr.addAttribute("largeop", laregop);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.LARGEOP_FLAG);
        }
        else {
            charAttr.addAttribute("largeop", "unset");
        }

        String movablelimits = source.getValue("movablelimits");
        if (movablelimits != null) {
            charAttr.addAttribute("movablelimits", movablelimits);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.MOVABLELIMITS_FLAG);
        }
        else {
            charAttr.addAttribute("movablelimits", "unset");
        }

        String accent = source.getValue("accent");
        if (accent != null) {
            charAttr.addAttribute("accent", accent);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.ACCENT_FLAG);
        }
        else {
            charAttr.addAttribute("accent", "unset");
        }

        // this is necessary here to correctly reset the 
        // default operator attributes as a new attribute
        // set is supplied.
        model.addAttributes(charAttr);

        // The update runs only if updateLock returns true; otherwise it is skipped without notice.
        // An update access failure is logged rather than thrown, and the finally block releases
        // the lock either way.
        if (WmiModelLock.updateLock(model, true)) {
            try {

                model.update(null);
            } catch (WmiNoUpdateAccessException nuae) {
                WmiErrorLog.log(nuae);
            } finally {
                WmiModelLock.updateUnlock(model);
            }
        }
    }
}
