/*
 * Builds each model exception on a new document model and checks its message: text from a bundle,
 * with the model's string form, an index, a cause or a reader filled in as arguments.
 */
package com.tallezo.mathdoc.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

class WmiModelExceptionTest
{
    @Test
    void messagesComeFromTheBundleWithTheirArgumentsAndCause()
    {
        WmiModel model = new WmiMathDocumentModel();
        assertEquals("No read access to model " + model, new WmiNoReadAccessException(model).getMessage());
        assertEquals("Index 7 is out of bounds in model " + model,
                new WmiModelIndexOutOfBoundsException(model, 7).getMessage());
        assertEquals("Model " + model + " was initialized with invalid values",
                new WmiInvalidModelInitializationException(model).getMessage());
        // The cause follows the bundle text as its own string form, class name then message.
        assertEquals("No write access to model " + model + ", caused by java.io.IOException: disk",
                new WmiNoWriteAccessException(model, new IOException("disk")).getMessage());
        StringReader in = new StringReader("");
        // The reader appears as its string form, not as its content.
        assertEquals("Bad parameter: " + in, new WmiParseException("Bad parameter", in).getMessage());
    }
}
