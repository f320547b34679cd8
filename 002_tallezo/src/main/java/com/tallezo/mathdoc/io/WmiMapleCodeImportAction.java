/*
 * Supplies a block import action whose model factory returns a new WmiMapleCodeModel belonging to
 * the document passed in.
 */
package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.io.xml.WmiXMLBlockImportAction;
import com.tallezo.mathdoc.model.WmiMapleCodeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

public class WmiMapleCodeImportAction extends WmiXMLBlockImportAction
{
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        return new WmiMapleCodeModel(doc);
    }
}
