/*
 * Exports container elements as bare tags: the inherited code writes the open and close tags, but
 * the attribute step writes nothing.
 */
package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiAttributeSet;

public class WmiXMLContainerExportAction extends WmiXMLBlockExportAction
{

    protected void processAttributes(WmiAttributeSet attrSet, WmiExportFormatter formatter)
    {
        // container elements are written without attributes
        return;
    }

}
