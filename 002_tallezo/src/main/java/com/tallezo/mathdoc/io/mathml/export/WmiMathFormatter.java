package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.html.WmiHTMLFormatter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

/**
 * Base class of the formatters that write math as markup (MathML presentation or content).
 * It shares the traversal, encoding and markup-safe text handling of the HTML formatter.
 */
public abstract class WmiMathFormatter extends WmiHTMLFormatter
{
    /**
     * The kind of math expression this formatter writes, one of the EXPRESSION_ constants of
     * WmiHTMLFormatter.
     */
    protected int expressionType;

    /**
     * @param mathDocView the view of the document being formatted; may be null
     * @param expressionType the kind of math expression written, one of the EXPRESSION_
     * constants of WmiHTMLFormatter
     */
    protected WmiMathFormatter(WmiMathDocumentView mathDocView, int expressionType)
    {
        super(mathDocView);
        this.expressionType = expressionType;
    }
}
