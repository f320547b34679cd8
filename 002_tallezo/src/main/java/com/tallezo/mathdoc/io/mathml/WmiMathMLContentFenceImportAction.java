/*
 * Imports elements that show as a fenced operand, such as abs, card, floor, quotient and ceiling.
 * Each of these starts as an empty fenced model. On end, the tag name picks a semantic tag for the
 * parent and the open and close delimiters for the fence itself. The parser's active model must be
 * that fenced model, and it must already have a math parent.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.mathml.WmiMathMLTag;

public class WmiMathMLContentFenceImportAction extends WmiMathMLImportAction {

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {

        // Stays null if construction throws; the failure is logged and null is returned.
        WmiMathFencedModel m = null;

        try{

            WmiMathContext context = new WmiMathContext( new WmiMathAttributeSet());

            m = new WmiMathFencedModel(doc, new WmiModel[]{}, context);

        } catch(WmiInvalidModelInitializationException e){
            WmiErrorLog.log(e);
        }

        return m;
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Assumes the parser's active model is still the fenced model made by createModel;
        // anything else fails this cast.
        WmiMathFencedModel active  =  (WmiMathFencedModel)((WmiMathMLImportParser)parser).getActiveModel();
        // The semantic tag goes on the enclosing math model, not on the fence, while the
        // delimiters go on the fence.
        WmiMathModel parent  =  (WmiMathModel)active.getParent();

        String function = inputSource.toString();
        ((WmiMathMLImportParser)parser).pushApplyFunction(function);

        // Tag names pair up on delimiters: abs and card both get vertical bars, and floor and
        // quotient both get floor brackets. A name that matches none of the five gets no
        // attribute, though it is still pushed as the function.
        if (function.equals(WmiMathMLTag.ABS.getName())){
            parent.addAttribute("Typesetting:-msemantics", "abs");
            active.addAttribute("open", "&verbar;");
            active.addAttribute("close", "&verbar;");
        }else if (function.equals(WmiMathMLTag.CARD.getName())){
            parent.addAttribute("Typesetting:-msemantics", "card");
            active.addAttribute("open", "&verbar;");
            active.addAttribute("close", "&verbar;");
        }else if (function.equals(WmiMathMLTag.FLOOR.getName())){
            parent.addAttribute("Typesetting:-msemantics", "floor");
            active.addAttribute("open", "&lfloor;");
            active.addAttribute("close", "&rfloor;");
        }else if (function.equals(WmiMathMLTag.QUOTIENT.getName())){
            parent.addAttribute("Typesetting:-msemantics", "quotient");
            active.addAttribute("open", "&lfloor;");
            active.addAttribute("close", "&rfloor;");
        }else if (function.equals(WmiMathMLTag.CEILING.getName())){
            parent.addAttribute("Typesetting:-msemantics", "ceiling");
            active.addAttribute("open", "&lceil;");
            active.addAttribute("close", "&rceil;");
        }

        // Runs for every tag name, whether or not it matched one of the branches above.
        super.endAction(parser, inputSource);
    }

}
