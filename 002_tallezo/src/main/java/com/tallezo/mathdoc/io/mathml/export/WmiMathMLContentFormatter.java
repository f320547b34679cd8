package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportAction;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.io.IOException;
import java.util.HashMap;

/**
 * Formatter for exporting MathML Content elements. The content of each math model is chosen
 * from its Typesetting:-msemantics attribute by the WmiContentMathML actions.
 */
public class WmiMathMLContentFormatter extends WmiMathFormatter {

    /**
     * Maps each model tag to the action that writes its element. Tags without an entry (such as
     * table cells, which the row action writes itself) write nothing and their children are not
     * visited.
     */
    private static HashMap contentActionTable = new HashMap();
    static {
        contentActionTable.put(WmiModelTag.DOCUMENT, new WmiMathMLDocumentExportAction());
        contentActionTable.put(WmiModelTag.PARAGRAPH, new WmiMathMLParagraphExportAction());
        contentActionTable.put(WmiModelTag.MATH, new WmiContentMathMLMathExportAction());
        contentActionTable.put(WmiModelTag.MATH_ROW, new WmiContentMathMLInlineMathExportAction());
        contentActionTable.put(WmiModelTag.MATH_STYLE, contentActionTable.get(WmiModelTag.MATH_ROW));
        contentActionTable.put(WmiModelTag.MATH_IDENTIFIER, new WmiContentMathMLIdentifierExportAction());
        contentActionTable.put(WmiModelTag.MATH_NUMERIC, new WmiContentMathMLNumericExportAction());
        contentActionTable.put(WmiModelTag.MATH_OPERATOR, new WmiContentMathMLOperatorExportAction());
        contentActionTable.put(WmiModelTag.MATH_FENCED, new WmiContentMathMLFencedExportAction());
        contentActionTable.put(WmiModelTag.MATH_FRAC, new WmiContentMathMLFractionExportAction());
        contentActionTable.put(WmiModelTag.MATH_OVER, new WmiContentMathMLOverExportAction());
        contentActionTable.put(WmiModelTag.MATH_NROOT, new WmiContentMathMLRootExportAction());
        contentActionTable.put(WmiModelTag.MATH_SQUARE_ROOT, new WmiContentMathMLRootExportAction());
        contentActionTable.put(WmiModelTag.MATH_SUBSCRIPT, new WmiContentMathMLSubscriptExportAction());
        contentActionTable.put(WmiModelTag.MATH_SUPERSCRIPT, new WmiContentMathMLSuperscriptExportAction());
        contentActionTable.put(WmiModelTag.MATH_TABLE, new WmiContentMathMLTableExportAction());
        contentActionTable.put(WmiModelTag.MATH_TABLE_ROW, new WmiContentMathMLTableRowExportAction());
    }

    /**
     * Creates a new <code>WmiMathMLContentFormatter</code> for formatting the model shown in the
     * specified view.
     *
     * @param mathDocView a <code>WmiMathDocumentView</code>; may be null
     */
    public WmiMathMLContentFormatter(WmiMathDocumentView mathDocView) {
        super(mathDocView, EXPRESSION_MATHML_CONTENT);
    }

    /**
     * Returns null for any tag that has no entry in the table.
     */
    protected WmiExportAction getFormatAction(WmiModelTag tag) {
        return (WmiExportAction)contentActionTable.get(tag);
    }

    /**
     * Writes the root model as Content MathML, with no document header or footer.
     *
     * @return 0 if successful, -1 otherwise.
     * @throws WmiFormatException if unable to format the model
     * @throws WmiNoReadAccessException if unable to read the model
     */
    protected int format() throws WmiFormatException, WmiNoReadAccessException
    {
        WmiModel model = this.getRootModel();
        int result = FORMAT_FAILURE;
        try
        {
            this.processModel(model);
            this.flushBuffer();
            result = FORMAT_SUCCESS;
        } catch (IOException ioE)
        {
            this.throwFormatException(ioE);
        }
        return result;
    }
}
