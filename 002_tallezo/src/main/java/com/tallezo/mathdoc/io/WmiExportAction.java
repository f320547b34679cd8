package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * An action that writes one kind of model for an export formatter. The formatter calls
 * openModel, then (when processChildModels is true) processes the model's children, then
 * closeModel.
 */
public interface WmiExportAction
{
    /**
     * Writes whatever comes before the model's children.
     *
     * @param formatter the formatter doing the export
     * @param model the model being exported
     * @throws WmiNoReadAccessException
     * @throws IOException
     */
    public void openModel(WmiExportFormatter formatter, WmiModel model)
        throws WmiNoReadAccessException, IOException;

    /**
     * Writes whatever comes after the model's children.
     *
     * @param formatter the formatter doing the export
     * @param model the model being exported
     * @throws WmiNoReadAccessException
     * @throws IOException
     */
    public void closeModel(WmiExportFormatter formatter, WmiModel model)
        throws WmiNoReadAccessException, IOException;

    /**
     * Indicates whether the formatter should export the model's children between openModel and
     * closeModel.
     *
     * @return true if the children are to be exported
     */
    public boolean processChildModels();
}
