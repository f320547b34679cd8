package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportAction;
import com.tallezo.mathdoc.io.html.WmiHTMLFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.io.IOException;
import java.util.HashMap;

/**
 * Formatter for exporting MathML Presentation elements.
 */
public class WmiMathMLPresentationFormatter extends WmiMathFormatter {

    /**
     * Not read anywhere in this class.
     */
    public static final int LEFT_INDENT_SIZE = 15;

    /**
     * Maps each model tag to the action that writes its element. The table is static, so every
     * formatter instance shares one action object per tag. Actions must therefore keep no
     * per-export state.
     */
    public static HashMap mathmlActionTable = new HashMap();
    static {
        mathmlActionTable.put(WmiModelTag.DOCUMENT, new WmiMathMLDocumentExportAction());
        mathmlActionTable.put(WmiModelTag.PARAGRAPH, new WmiMathMLParagraphExportAction());
        mathmlActionTable.put(WmiModelTag.MATH, new WmiMathMLMathExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_IDENTIFIER, new WmiMathMLIdentifierExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_NUMERIC, new WmiMathMLNumericExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_OPERATOR, new WmiMathMLOperatorExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_TEXT, new WmiMathMLTextExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_SPACE, new WmiMathMLSpaceExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_STRING, new WmiMathMLStringExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_GLYPH, new WmiMathMLGlyphExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_ROW, new WmiMathMLRowExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_ENCLOSE, new WmiMathMLEncloseExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_FRAC, new WmiMathMLFractionExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_SQUARE_ROOT, new WmiMathMLSqrtExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_NROOT, new WmiMathMLRootExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_STYLE, new WmiMathMLStyleExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_ERROR, new WmiMathMLErrorExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_PADDED, new WmiMathMLPaddedExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_PHANTOM, new WmiMathMLPhantomExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_FENCED, new WmiMathMLFencedExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_SUBSCRIPT, new WmiMathMLSubExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_SUPERSCRIPT, new WmiMathMLSupExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_SUB_SUP, new WmiMathMLSubSupExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_UNDER, new WmiMathMLUnderExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_OVER, new WmiMathMLOverExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_UNDER_OVER, new WmiMathMLUnderOverExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_MULTISCRIPTS, new WmiMathMLMultiscriptsExportAction());
        // Prescripts and none markers are handled by nested classes of the multiscripts action, so
        // all parts of a multiscript come from one file.
        mathmlActionTable.put(WmiModelTag.MATH_PRESCRIPTS, new WmiMathMLMultiscriptsExportAction.WmiMathMLPrescriptExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_NONE, new WmiMathMLMultiscriptsExportAction.WmiMathMLNoneExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_TABLE, new WmiMathMLTableExportAction());
        // Plain rows, labeled rows and cells use the table action's nested classes. Their entries
        // must stay in step with the table entry.
        mathmlActionTable.put(WmiModelTag.MATH_TABLE_ROW, new WmiMathMLTableExportAction.WmiMathMLTableRowExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_TABLE_LABELED_ROW, new WmiMathMLTableExportAction.WmiMathMLTableLabeledRowExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_TABLE_CELL, new WmiMathMLTableExportAction.WmiMathMLTableDataExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_ALIGN_GROUP, new WmiMathMLAlignGroupExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_ALIGN_MARK, new WmiMathMLAlignMarkExportAction());
        mathmlActionTable.put(WmiModelTag.MATH_ACTION, new WmiMathMLActionExportAction());
    }

    /**
     * Creates a new <code>WmiMathMLPresentationFormatter</code> for formatting the Maple model
     * specified in the specified view.
     *
     * @param mathDocView a <code>WmiMathDocumentView</code>
     * @param exportAttributes set true if attributes for exported objects should be written
     */
    public WmiMathMLPresentationFormatter(WmiMathDocumentView mathDocView, boolean exportAttributes) {
        super(mathDocView, EXPRESSION_MATHML_PRESENTATION);
        // The flag is static on the base action class, so it applies to every action in every
        // formatter, not just this one. The one-argument constructor leaves whatever value was set
        // last.
        WmiMathMLExportAction.exportAttributes = exportAttributes;
    }

    /**
     * Creates a new <code>WmiMathMLPresentationFormatter</code> for formatting the Maple model
     * specified in the specified view.
     *
     * @param mathDocView a <code>WmiMathDocumentView</code>
     */
    public WmiMathMLPresentationFormatter(WmiMathDocumentView mathDocView) {
        super(mathDocView, EXPRESSION_MATHML_PRESENTATION);
    }

    /**
     * Returns null for any tag that has no entry in the table.
     */
    protected WmiExportAction getFormatAction(WmiModelTag tag) {
        return (WmiExportAction)mathmlActionTable.get(tag);
    }



    /**
     * Performs the formatting.
     *
     * @return 0 if successful, -1 otherwise.
     * @throws IllegalArgumentException if the specified <code>WmiModel</code> is not part
     * of the same hierarchy as the <code>WmiDocumentView</code> that the formatter was initialized with.
     * @throws WmiFormatException if unable to format the specified <code>WmiModel</code>
     * @throws WmiNoReadAccessException if unable to read the access the model
     */
    protected int format() throws IllegalArgumentException, WmiFormatException, WmiNoReadAccessException
    {
        WmiModel model = this.getRootModel();

        // Check that the model is part of correct document hierarchy
        if (this.docView != null && this.docView.getModel().getDocument() != model.getDocument())
        {
            throw new IllegalArgumentException("Model must be part of" +
                "the same hierarchy as the MathDocumentView used for" +
                "formatter initialization.");
        }

        // The result stays -1 only if throwFormatException returns instead of throwing.
        int result = FORMAT_FAILURE;
        try
        {
            this.processModel(model);
            // Without the flush, buffered output from the last elements could be lost even though
            // processing succeeded.
            this.flushBuffer(); // make sure all the buffer contents are flushed
            result = FORMAT_SUCCESS;
        } catch (IOException ioE)
        {
            this.throwFormatException(ioE);
        }

        return result;
    }


    /**
     * Returns the maximum line width, as given by <code>WmiHTMLFormatter</code>.
     *
     * @return the maximum width of a line
     */
    public static int getMaxWidth()
    {
        double width = WmiHTMLFormatter.getMaxWidth();
        // The cast truncates toward zero, e.g. 612.9 becomes 612.
        return (int)width;
    }


    /**
     * Writes the given <code>WmiMathModel</code> to the buffer
     *
     * @param math   The model to process.
     *
     * @throws WmiNoReadAccessException
     * @throws IOException
     */
    public void writeMathModel(WmiMathModel math) throws WmiNoReadAccessException, IOException {
        try {
            // This replaces the formatter's root model, so a later format() call writes this math
            // model again. Format errors are only logged here, while IOException and read-access
            // failures reach the caller.
            rootModel = math;
            format();
        } catch (WmiFormatException e) {
            WmiErrorLog.log(e);
        }
    }
}
