/*
 * Imports a matrix or vector element as a square-bracket fence holding a single table model. When
 * the element ends, the input source decides whether the parser rebuilds the content through
 * updateVectorModel or through updateMatrixModel. The shared end handling then follows.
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
import com.tallezo.mathdoc.model.math.WmiMathTableModel;

public class WmiMathMLContentMatrixImportAction extends WmiMathMLImportAction {

    private static final String VECTOR = "vector";

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {

        WmiModel m = null;
        WmiModel[] kids;
        try {
            // The table is the fence's one child, so the fence starts with one table inside.
            WmiMathTableModel table  =  new WmiMathTableModel(doc);
            kids = new WmiModel[]{table};
            WmiMathContext context = new WmiMathContext( new WmiMathAttributeSet());
            m = new WmiMathFencedModel(doc, kids,context);
            // If adding an attribute or building the fence throws, the failure is logged. The
            // method then returns whatever m holds, which is null when construction itself failed.
            m.addAttribute("open", "[");
            m.addAttribute("close", "]");
        }
        catch(WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }
        catch(WmiInvalidModelInitializationException e){
            WmiErrorLog.log(e);
        }
        return m;
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        if (parser != null){

            // Only an input source equal to the string vector takes the vector path; null and
            // every other value, including matrix, take the matrix path.
            if ((inputSource != null) && (inputSource.equals(VECTOR))){
                ((WmiMathMLImportParser)parser).updateVectorModel();
            }
            else{
                ((WmiMathMLImportParser)parser).updateMatrixModel();
            }
        // This sits inside the null check, so with a null parser neither the update nor the
        // superclass end handling runs.
        super.endAction(parser, inputSource);
        }
    }
}
