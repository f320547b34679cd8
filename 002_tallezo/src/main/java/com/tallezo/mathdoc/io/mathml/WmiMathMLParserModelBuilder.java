/*
 * Declares one callback that builds a document model from an inline math expression, given the
 * target document, math context and parent composite model.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;

public interface WmiMathMLParserModelBuilder {

    /**
     * Implementations may fail on read access, write access or a model index out of range, and
     * each failure reaches the caller as a checked exception.
     */
    public WmiModel createModel(WmiMathDocumentModel document, WmiMathContext mathContext, WmiCompositeModel parent, WmiInlineMathModel expr)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;

}
