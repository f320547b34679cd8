package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMetatagWrapperModel;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Creates metadata wrapper models in place of metatag elements.
 *
 */
public class WmiXMLMetatagReferenceImportAction
    extends WmiXMLBlockImportAction
{
    /**
     * Every metatag reference element becomes a new wrapper model bound to the document.
     */
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        return new WmiMetatagWrapperModel(doc);
    }
}
