/*
 * Displays a piecewise call as an opening brace followed by a two-column table, with one row per
 * argument; each argument is read as a pair filling the left and right cells. The shared
 * WmiPeicewiseSemantics reverses this. It reads the table at child 1, turns each row into a
 * two-element list, and wraps the lists in a piecewise call, so rows and arguments keep the same
 * order in both directions.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;

public class WmiPiecewiseBuilder extends WmiAbstractSpecialFunctionBuilder
{

    /**
     * A single semantics instance shared by every piecewise model this builder creates.
     */
    private static final WmiMathSemantics PEICEWISE_SEMANTICS = new WmiPeicewiseSemantics();

    @Override
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel document, String name, Dag args, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
    {
        WmiMathModel function = null;

        // The table gets one row for each argument in the sequence.
        int rowCount = args.getLength();

        WmiMathTableModel.WmiMathTableRowModel[] rows = new WmiMathTableModel.WmiMathTableRowModel[rowCount];
        for (int i = 0; i < rowCount; i++) {

            WmiMathTableModel.WmiMathTableDataModel [] cells = new WmiMathTableModel.WmiMathTableDataModel[2];
            // Element 0 of argument i fills the left cell and element 1 the right; for example, an
            // argument [x^2, x > 0] gives a row with x^2 on the left and x > 0 on the right.
            cells[0] = new WmiMathTableModel.WmiMathTableDataModel(document, WmiMathFactory.createMath(document,args.getChild(i).getChild(0), context));
            cells[1] = new WmiMathTableModel.WmiMathTableDataModel(document, WmiMathFactory.createMath(document,args.getChild(i).getChild(1), context));
            rows[i] = new WmiMathTableModel.WmiMathTableRowModel(document, cells);
        }
        WmiMathTableModel table = new WmiMathTableModel(document, rows);
        // Sets the space between the two columns.
        table.addAttribute("columnspacing", "2em");

        // The row holds the brace token at index 0 and the table at index 1, which is the index
        // WmiPeicewiseSemantics reads.
        function = new WmiInlineMathModel(document);
        ((WmiInlineMathModel)function).appendChild(WmiMathFactory.createMathOperatorToken(document, "{", context));
        ((WmiInlineMathModel)function).appendChild(table);

        function.setSemantics(PEICEWISE_SEMANTICS);

        return function;
    }

    @Override
    public boolean shouldBeUsed(Dag dag, WmiMathContext context)
    {
        boolean shouldBeUsed = super.shouldBeUsed(dag, context);

        Dag argsDag = dag.getChild(1);
        int length = argsDag.getLength();
        // Any non-empty argument sequence is accepted; whether its members are pairs is not
        // checked here.
        if (shouldBeUsed && argsDag != null && length > 0) {
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the piecewise call from the brace-and-table row that createSpecialFunctionModel
     * lays out.
     */
    public static class WmiPeicewiseSemantics implements WmiMathSemantics
    {
        private static final int TABLE_INDEX = 1;
        private static final int VALUE_INDEX_IN_ROW = 0;
        private static final int CONDITION_INDEX_IN_ROW = 1;

        @Override
        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException
        {
            Dag function = null;

            if (model != null && model.isComposite()) {
                WmiCompositeModel composite = (WmiCompositeModel)model;
                WmiModel table = composite.getChild(TABLE_INDEX);

                if (table != null && table.isComposite()) {
                    // Argument i is built from table row i, so the number of arguments equals the
                    // table's child count.
                    int rowCount = ((WmiCompositeModel)table).getChildCount();
                    Dag[] args = new Dag[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        WmiModel row = (WmiCompositeModel)((WmiCompositeModel)table).getChild(i);
                        if (row != null && row.isComposite()) {
                            Dag[] listArgs = new Dag[2];
                            WmiModel valueCell = ((WmiCompositeModel)row).getChild(VALUE_INDEX_IN_ROW);
                            WmiModel conditionCell = ((WmiCompositeModel)row).getChild(CONDITION_INDEX_IN_ROW);

                            // Each cell contributes only its first child, which is the math model
                            // the builder wrapped in the cell.
                            if (valueCell != null && valueCell.isComposite() && conditionCell != null && conditionCell.isComposite()) {
                                WmiMathModel valueCellChild = (WmiMathModel)((WmiCompositeModel)valueCell).getChild(0);
                                WmiMathModel conditionCellChild = (WmiMathModel)((WmiCompositeModel)conditionCell).getChild(0);

                                if (valueCellChild != null && conditionCellChild != null) {
                                    listArgs[0] = valueCellChild.toDag();
                                    listArgs[1] = conditionCellChild.toDag();

                                    // The row becomes a two-element list; for example, cells x^2
                                    // and x > 0 give [x^2, x > 0].
                                    args[i] = WmiSemanticDagUtil.createList(listArgs);
                                }
                            }
                        }
                    }
                    // The piecewise call receives the lists in row order.
                    function = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.PIECEWISE_FUNC_NAME, args);
                }
            }

            // If the model is not composite or has no composite table at index 1, function is
            // still null here and handleNullDag supplies the result.
            function = WmiSemanticDagUtil.handleNullDag(function, model);

            return function;
        }

    }

}
