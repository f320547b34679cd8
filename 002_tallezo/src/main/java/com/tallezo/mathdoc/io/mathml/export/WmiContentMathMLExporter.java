package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

import java.io.IOException;

/**
 * Converts an inline math model into a string of content math markup; it fails when the model
 * cannot be read.
 */
public interface WmiContentMathMLExporter {

    /**
     * Export a model into a string of content math markup
     * 
     */
    public String export(String name, WmiExportFormatter formatter, String markup, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException;
}
