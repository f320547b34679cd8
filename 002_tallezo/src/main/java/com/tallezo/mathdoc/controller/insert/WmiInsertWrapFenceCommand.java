/*
 * Inserts a fenced expression: a single placeholder wrapped in a fence whose open and close
 * delimiters are fixed when the command is constructed.
 */
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;

public class WmiInsertWrapFenceCommand extends InsertMathStructureCommand {

    /**
     * Copied onto each new fence as its "open" and "close" attributes.
     */
    protected String openFence;
    protected String closeFence;
    
    public WmiInsertWrapFenceCommand(String commandString, boolean createNewMath, String openFence, String closeFence) {
        super(commandString, createNewMath);
        this.openFence = openFence;
        this.closeFence = closeFence;
    }

    protected int getCaretPlaceHolderIndex() {
        return -1;
    }
    
    /**
     * Builds a fresh placeholder and fence on each call. If the fenced model fails to initialize,
     * the error is logged and null is returned.
     */
    public WmiCompositeModel createCompositeInsertModel(WmiMathDocumentModel doc, WmiMathContext context) throws WmiNoWriteAccessException {
        WmiMathModel[] placeholder = new WmiMathModel[1];
        placeholder[0] = createPlaceHolder(doc, context);
        WmiMathFencedModel fence = null;
        try {
            fence = new WmiMathFencedModel(doc, placeholder, context);
            fence.addAttribute("open", openFence);
            fence.addAttribute("close", closeFence);
        } catch (WmiInvalidModelInitializationException e) {
            WmiErrorLog.log(e);
        }
        return fence;
    }

    /**
     * Answers false for any target, so this command never asks for extra brackets.
     */
    protected boolean addBrackets(WmiModel targetModel) {
        return false;
    }
    
}
