/*
 * Renders a hash table dag whose children alternate key, value as one row per pair. Each row holds
 * a single text token that prints the key and value, e.g. "#(x) = 1". Rows are text only, and
 * toDag returns null, so the model gives no dag back.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * This class is responsible for creating math model components for rendering a
 * hash Table.
 */
public class WmiHashTableBuilder implements WmiMathModelBuilder, WmiMathSemantics {

    /**
     * Row text is lead + key + middle + value, e.g. key x, value 1 gives "#(x) = 1".
     */
    private final static String ROW_LEAD_CHARACTERS = "#(";
    private final static String ROW_MIDDLE_CHARACTERS = ") = ";
    private final static String LINEBREAK_CONTEXT_NAME = "hashtable";

    /**
     * Model construction failure is logged and yields null.
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiInlineMathModel tableModel = null;
        int dagLength = dag.getLength();

        // The step-by-two loop stops before the last index, so an odd length drops the trailing
        // child: length 5 gives 2 rows and ignores child 4. Length 0 gives an empty table.
        WmiMathModel[] children = new WmiMathModel[dagLength / 2];
        int addIndex = 0;
        for (int i = 0; i < (dagLength - 1); i+=2) {
            Dag key = dag.getChild(i);
            Dag value = dag.getChild(i+1);
            children [addIndex++] = buildHashRow(key, value, docModel, context);
        }

        try {
            tableModel = new WmiInlineMathModel(docModel, children);
            tableModel.setSemantics(this);
        } catch (WmiInvalidModelInitializationException e) {
             WmiErrorLog.log(e);
        }

        return tableModel;
    }


    private WmiMathModel buildHashRow(Dag key, Dag value,
                                      WmiMathDocumentModel docModel,
                                      WmiMathContext context) throws WmiNoWriteAccessException {
        WmiInlineMathModel row = new WmiInlineMathModel(docModel);
        WmiMathModel[] children = new WmiMathModel[1];

        // Key and value are printed as plain text, not built as math models.
        StringBuffer rsb = new StringBuffer(ROW_LEAD_CHARACTERS);
        rsb.append(DagBuilder.lPrint(key));
        rsb.append(ROW_MIDDLE_CHARACTERS);
        rsb.append(DagBuilder.lPrint(value));
        children [0] = WmiMathFactory.createMathTextToken(docModel, rsb.toString(), context);

        try {
            // Replacing the range 0 to 0 of the new, empty row inserts the single text token.
            row.replaceChildren(children, 0, 0);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }

        return row;
    }


    /**
     * There is no conversion back; callers get null.
     */
    public Dag toDag(WmiMathModel model) {
        return null;
    }
}
