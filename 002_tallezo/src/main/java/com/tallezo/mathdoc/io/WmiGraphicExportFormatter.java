package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * A formatter that can write graphic models (plots and the like).
 */
public interface WmiGraphicExportFormatter
{
    /**
     * Writes the graphic model to the formatter's output.
     *
     * @param model the graphic model
     * @throws WmiNoReadAccessException
     * @throws IOException
     */
    public void writeGraphic(WmiModel model) throws WmiNoReadAccessException, IOException;
}
