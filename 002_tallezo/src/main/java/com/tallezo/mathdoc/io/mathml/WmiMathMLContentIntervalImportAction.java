/*
 * Imports an interval element as an empty fenced model tagged with the msemantics value interval.
 * For each element, processAttributes reads the closure attribute into an instance field.
 * endAction then reads that field to choose round or square delimiters for each end. The field is
 * shared between these two calls, so processAttributes must run for an element before that
 * element's endAction.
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

import org.xml.sax.Attributes;

public class WmiMathMLContentIntervalImportAction extends WmiMathMLImportAction {

    private static final String CLOSURE = "closure";

    private static final String OPEN = "open";
    private static final String CLOSED = "closed";
    private static final String OPEN_CLOSED = "open-closed";
    private static final String CLOSED_OPEN = "closed-open";

    /**
     * Defaults to closed. processAttributes sets it for each element, from the closure attribute
     * or back to closed when that attribute is absent.
     */
    private String closure;

    public WmiMathMLContentIntervalImportAction() {
        // Closed holds until the first call to processAttributes.
        closure = CLOSED;
    }

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {

        WmiMathFencedModel m = null;
        try {
            WmiMathContext context = new WmiMathContext( new WmiMathAttributeSet());

            m = new WmiMathFencedModel(doc, new WmiModel[]{}, context);
            m.addAttribute("Typesetting:-msemantics", "interval");
        } catch (WmiInvalidModelInitializationException e) {
           WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
        return m;
    }

    @Override
    public void processAttributes(WmiImportParser parser,
                                  Attributes source,
                                  WmiModel model)
    throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // An absent attribute means closed.
        String  closureString  =  source.getValue(CLOSURE);
        // The reset comes before the check, so a value read for an earlier element never leaks
        // into one with no closure attribute.
        closure = CLOSED;
        if (closureString != null){
            closure = closureString;
        }
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiMathFencedModel active  =  (WmiMathFencedModel)((WmiMathMLImportParser)parser).getActiveModel();
        // The comparisons are exact and case-sensitive. For example, open-closed gives ( and ],
        // closed-open gives [ and ), and an unknown string such as Open falls to the closed
        // branch, which gives [ and ].
        if (closure.equals(OPEN)){
            active.addAttribute("open", "(");
            active.addAttribute("close", ")");
        }
        else if (closure.equals(OPEN_CLOSED)){
            active.addAttribute("open", "(");
            active.addAttribute("close", "]");
        }
        else if (closure.equals(CLOSED_OPEN)){
            active.addAttribute("open", "[");
            active.addAttribute("close", ")");
        }
        else { // CLOSED is the default
            active.addAttribute("open", "[");
            active.addAttribute("close", "]");
        }
        // Runs after the delimiters are set, for every closure value.
        super.endAction(parser, inputSource);
    }

}
