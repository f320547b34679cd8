package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.xml.WmiXMLBlockExportAction;
import com.tallezo.mathdoc.model.WmiMapleCodeModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

public class WmiMapleCodeExportAction extends WmiXMLBlockExportAction
{

    private static final String[] ATTR = { "action" }; //$NON-NLS-1$

    protected String[] getRelevantAttributeKeys()
    {
        return ATTR;
    }

    public void openModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException
    {
        // With a null formatter or model nothing is written, not even the block opening.
        if (formatter != null && model != null)
        {
            super.openModel(formatter, model);

            if (model instanceof WmiMapleCodeModel)
            {
                String s = ((WmiMapleCodeModel)model).getCode();
                
                // Null code adds no text, leaving an empty block.
                if (s != null)
                {
                    formatter.writeText(s);
                }
            }            
        }
    }

}
