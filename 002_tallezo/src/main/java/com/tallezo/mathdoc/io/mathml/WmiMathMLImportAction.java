package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.io.xml.WmiXMLBlockImportAction;
import com.tallezo.mathdoc.model.WmiModel;

import org.xml.sax.Attributes;

/**
 * <code>WmiMathMLImportAction</code> defines a model build to bridge
 * between the parser and the model construction.  The class has only
 * the knowledge of how to construct the model, and is not necessarily
 * aware of how much data will be supplied.
 * 
 */
public abstract class WmiMathMLImportAction extends WmiXMLBlockImportAction {

    private static boolean FULL_ATTRIBUTE_CHECK = false;
    
    public WmiMathMLImportAction() {
        super();
    }

    /**
     * Attributes are ignored by default. The set and tends-to actions override this to read their
     * type attribute.
     */
    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) 
    throws WmiNoReadAccessException, WmiNoWriteAccessException {
    	// do nothing
    }






    
}
