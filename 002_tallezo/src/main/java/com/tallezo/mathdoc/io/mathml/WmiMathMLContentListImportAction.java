/*
 * Imports a list element as an empty fenced model and sets its msemantics attribute from the order
 * attribute. processAttributes stores the order in a field and tags the model with it. When the
 * element ends, the parser rebuilds the list through updateListModel, and then the shared end
 * handling runs.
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

public class WmiMathMLContentListImportAction extends WmiMathMLImportAction {

    private static final String ORDER = "order";
    private static final String NUMERIC = "numeric";
    private static final String LEXICOGRAPHIC = "lexicographic";

    /**
     * Starts empty. It is set from each element's order attribute and reset to empty when that
     * attribute is absent, so no value carries into later elements handled by this instance.
     */
    private String order;

    public WmiMathMLContentListImportAction() {
        // An empty string rather than null, so the equals checks in processAttributes can never
        // hit a null.
        order = "";
    }

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {

        WmiMathFencedModel m = null;
        try {

            WmiMathContext context = new WmiMathContext( new WmiMathAttributeSet());

            m = new WmiMathFencedModel(doc, new WmiModel[]{}, context);

            m.addAttribute("Typesetting:-msemantics", "list");



        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiInvalidModelInitializationException e) {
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
        String  orderString  =  source.getValue(ORDER);


        // The else branch resets the field, so each element is judged only by its own order
        // attribute.
        if (orderString != null){
            order = orderString;
        }
        else {
            order = "";
        }

        // Values map exactly. For example, order="numeric" gives list-numeric and
        // order="lexicographic" gives list-lexicographic. Anything else, including an absent
        // attribute, gives plain list, the same value createModel set.
        if (order.equals(NUMERIC)){
           model.addAttribute("Typesetting:-msemantics", "list-numeric");
        }
        else if (order.equals(LEXICOGRAPHIC)){
           model.addAttribute("Typesetting:-msemantics", "list-lexicographic");
        }
        else
        {
           model.addAttribute("Typesetting:-msemantics", "list");
        }
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        ((WmiMathMLImportParser)parser).updateListModel();

        // The parser's list update runs before the superclass end handling.
        super.endAction(parser, inputSource);

    }

}
