package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Observer of an export pass, registered with WmiExportFormatter.registerObserver.
 */
public interface WmiFormatObserver
{
    /**
     * Called when a format pass starts.
     *
     * @param document the document being formatted
     */
    public void formatBegin(WmiMathDocumentModel document);

    /**
     * Called when a format pass ends.
     *
     * @param document the document being formatted
     */
    public void formatEnd(WmiMathDocumentModel document);

    /**
     * Called when the formatter finds an error in a model.
     *
     * @param model the model in error
     * @param details a description of the error
     */
    public void modelError(WmiModel model, Object details);

    /**
     * Called when the formatter has no action for a model's tag.
     *
     * @param model the model that was not exported
     */
    public void unrecognizedModelTag(WmiModel model);
}
