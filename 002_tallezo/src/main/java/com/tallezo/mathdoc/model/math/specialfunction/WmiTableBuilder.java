/*
 * Turns table-style function calls into display models in one of three shapes: a bracketed
 * single-row table when the function name is VECTOR in any letter case, a bracketed matrix when
 * there is a single argument, or an inline sum of coefficients times subscripted basis symbols e
 * when there are more arguments. shouldBeUsed accepts the call only when its arguments fit those
 * shapes: one list, or two or three arguments whose first two are lists. Cell and term content is
 * always built through WmiMathFactory.createMath. buildVector and buildTerm log read and write
 * failures and carry on with what was built, while buildMatrix and buildBasisVector let them
 * propagate.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.math.WmiAssignedSemantics;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel.WmiMathTableDataModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel.WmiMathTableRowModel;
import com.tallezo.mathdoc.model.math.WmiOverModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;

public class WmiTableBuilder extends WmiAbstractSpecialFunctionBuilder {
    private static final int ROW_INDEX = 0;
    private static final String VECTOR_TABLE = "VECTOR";
    private static final String FIELD_OPTION = "field";
    private static final String BASE_VECTOR = "e";
    private static final String OVER_BAR = "_";

    /**
     * The VECTOR name check comes first, so a VECTOR call renders as a row from its first argument
     * whatever its argument count; otherwise one argument means a matrix and anything else a
     * basis-vector sum.
     */
    @Override
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	WmiMathModel theModel = null;
    	int argLength = argParent.getLength();

    	// See if we really ought to be a vector
    	if (funcName.toUpperCase().equals(VECTOR_TABLE))
    	{
    		// Build it as a vector
    		theModel = buildVector(doc, argParent.getChild(0), context);
		}
 		else if (argLength == 1)
 		{
    		// Build it as an m x (m or 1) matrix
    		theModel = buildMatrix(doc, argParent.getChild(0), context);
 		}
    	else
    	{
    		// Build it as a basis vector
    		theModel = buildBasisVector(doc, argParent, context);
    	}

    	return theModel;
    }

    @Override
    public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
        boolean useTemplate = super.shouldBeUsed(dag, context);
        // Child 1 of the function Dag is its argument sequence.
        Dag argDag = dag.getChild(1);
        // Every branch below assigns useTemplate, so the returned value rests only on these
        // argument checks and not on the superclass result.
        int argLength = argDag.getLength();

        // Basic index check
        if (argLength == 1)
        {
        	// Need to be a list at the very least
        	useTemplate = (argDag.getChild(0) != null && argDag.getChild(0).getType() == MapleNumbers.LIST_CASE);
        }
        else if (argLength == 2 || argLength == 3) // Third arg is "field"
        {
        	// Need to have two lists
        	useTemplate = (argDag.getChild(0) != null && argDag.getChild(0).getType() == MapleNumbers.LIST_CASE && argDag.getChild(1) != null && argDag.getChild(1).getType() == MapleNumbers.LIST_CASE);
        }
    	else
    	{
    		// Zero arguments or more than three are never rendered by this builder.
    		useTemplate = false;
    	}

        return useTemplate;
    }

    /**
     * Builds up a vector from the VECTOR table
     * @param doc
     * @param cols
     * @param context
     * @return
     */
    private WmiMathModel buildVector(WmiMathDocumentModel doc, Dag cols, WmiMathContext context)
	{
    	WmiMathModel container = null;
	    // Each element of the list becomes one cell of a single table row.
	    int numCols = cols.getLength();

	    WmiMathTableRowModel tableRow = new WmiMathTableRowModel(doc);

	    for (int i = 0; i < numCols; i++)
	    {
	        // Starts false and is only ever combined with &&, so it stays false.
	        boolean numeric = false;

		    // Assemble the contents of the cell, and add it to the table composite
		    Dag cellDag = cols.getChild(i);
			WmiMathModel tableItem = null;

			try
			{
				// When a cell fails to build, the exception is logged and that cell is left out,
				// so the row can end up shorter than the list.
				tableItem = WmiMathFactory.createMath(doc, cellDag, context);
				numeric = numeric && DagUtil.isNumeric(cellDag);
			    WmiMathTableDataModel tableCell = new WmiMathTableDataModel(doc, tableItem);
			    tableRow.appendChild(tableCell);
			}
			catch (WmiNoReadAccessException e)
			{
				WmiErrorLog.log(e);
			}
			catch (WmiNoWriteAccessException e)
			{
				WmiErrorLog.log(e);
			}
	    }

	    try
		{
	    	WmiMathTableModel matrix = new WmiMathTableModel(doc);
	    	matrix.appendChild(tableRow);
			// The single-row table is wrapped in square brackets; if the append fails the error is
			// logged and null is returned.
			container = WmiMathFactory.addBrackets(matrix, "[", "]", context);
		}
		catch (WmiNoWriteAccessException e)
		{
			WmiErrorLog.log(e);
		}

		return container;
	}

	/**
     * Creates a basis vector mathmodel using the vector
     * notation: exp1 e_index1 + ...
     * optionally: (+field)
     * @param doc
     * @param dag
     * @param context
	 * @throws WmiNoWriteAccessException
     * @return
     */
	private WmiMathModel buildBasisVector(WmiMathDocumentModel doc, Dag dag, WmiMathContext context) throws WmiNoWriteAccessException
	{
        // These record the first coefficient, its simplicity and its sign so that something can
        // still be shown when every coefficient is zero.
        int termsAdded = 0;
        Dag firstTerm = null;
        boolean firstTermIsSimple = true;
        String firstOp = null;

		WmiInlineMathModel model = new WmiInlineMathModel(doc);

		boolean field = false;
		// Argument 0 holds the coefficients and argument 1 the basis names, paired by position i.
		Dag coeff = dag.getChild(0);
		Dag bases = dag.getChild(1);
        Dag term = null;

		// A third argument with data "field" switches every basis symbol to the overbar form in
		// buildCoordinate.
		if(dag.getLength() == 3 && dag.getChild(2).getData().equals(FIELD_OPTION))
		{
			field = true;
		}
		for(int i = 0; i < coeff.getLength(); i++)
		{
			String theOp = "+";
            term = coeff.getChild(i);
            boolean termIsSimple = false;

            // Only list-wrapped coefficients are inspected for sign and simplicity; any other
            // coefficient keeps "+" and is bracketed because termIsSimple stays false.
            if (term.getType() == MapleNumbers.LIST_CASE)
            {
                // A coefficient is unwrapped from its list and, if it is an expression sequence,
                // once more, so [[c]] and [c] both reach c.
                term = term.getChild(ROW_INDEX);

                if (term.getType() == MapleNumbers.EXPSEQ_CASE)
                {
                    term = term.getChild(ROW_INDEX);
                }

                // Simple means an integer or a sum Dag with at most two children; only simple
                // terms are drawn without brackets.
                termIsSimple = (term.getType() == MapleNumbers.SUM_CASE && term.getLength() <= 2) || term.getType() == MapleNumbers.INTPOS_CASE || term.getType() == MapleNumbers.INTNEG_CASE;

                // A coefficient of plus or minus one is reduced to one, turning minus one into a
                // minus sign, so buildTerm drops it: a leading [-1] for basis x becomes unary
                // minus followed by e_x.
                if (DagUtil.isOne(term) || DagUtil.isMinusOne(term))
                {
                    if (DagUtil.isPosInt(term))
                    {
                        theOp = "+";
                    }
                    else
                    {
                        // "&minus;" is the binary minus between terms and "&uminus0;" the leading
                        // unary minus when nothing has been emitted yet.
                        theOp = (termsAdded > 0) ? "&minus;" : "&uminus0;";
                        term = DagUtil.negate(term);
                    }
                }
                else if (!DagUtil.isZero(term) && termIsSimple)
                {
                    boolean isNegative = false;

                    if (term.getType() == MapleNumbers.SUM_CASE)
                    {
                        // For a sum, the sign is read from its second child, and only that child
                        // is negated when it is negative.
                        isNegative = DagUtil.isNegative(term.getChild(1));
                    }
                    else if (term.getType() == MapleNumbers.INTPOS_CASE || term.getType() == MapleNumbers.INTNEG_CASE)
                    {
                        isNegative = DagUtil.isNegative(term);
                    }

                    if (isNegative)
                    {
                        if (term.getType() == MapleNumbers.INTPOS_CASE || term.getType() == MapleNumbers.INTNEG_CASE)
                        {
                            term = DagUtil.negate(term);
                        }
                        else
                        {
                            Dag[] kids = {term.getChild(0), DagUtil.negate(term.getChild(1))};
                            term = Dag.createDag(MapleNumbers.SUM_CASE, kids, null, false);
                        }

                        theOp = (termsAdded > 0) ? "&minus;" : "&uminus0;";
                    }
                    else if (DagUtil.isNegative(term))
                    {
                        theOp = (termsAdded > 0) ? "&minus;" : "&uminus0;";
                        term = DagUtil.negate(term);
                    }
                }
            }

            // The first coefficient is remembered even when it is zero, because the all-zero
            // fallback below needs it.
            if (i == 0)
            {
                firstTerm = term;
                firstTermIsSimple = termIsSimple;
                firstOp = theOp;
            }

            // Zero coefficients produce no operator and no term, and termsAdded stays unchanged,
            // so the next term is still treated as leading.
            if (DagUtil.isZero(term))
            {
                // Do nothing, since we want to keep terms of value zero from being output
                continue;
            }

    		// No operator precedes the first emitted term when its sign is plus.
    		if(termsAdded > 0 || theOp != "+")
            {
    			WmiMathModel theOpModel = WmiMathFactory.createMathOperatorToken(doc, theOp, context);
    			model.appendChild(theOpModel);
            }
    		boolean buildInBrackets = !termIsSimple;
			// The basis name is taken from the same position i in the basis list.
			WmiMathModel termModel = buildTerm(doc, term, bases.getChild(i), context, field, buildInBrackets);
			model.appendChild(termModel);
			termsAdded++;
		}

        // If no terms were actually added, it means that all operands were zero.
        // In this case, we still want to show something, so we show a single term
        if (termsAdded == 0)
        {
            // Example: coefficients [[0], [0]] with bases [x, y] emit nothing in the loop, so the
            // first term alone is shown as 0 e_x.
            if(firstOp != "+")
            {
                WmiMathModel theOpModel = WmiMathFactory.createMathOperatorToken(doc, firstOp, context);
                model.appendChild(theOpModel);
            }
            boolean buildInBrackets = !firstTermIsSimple;
            WmiMathModel termModel = buildTerm(doc, firstTerm, bases.getChild(0), context, field, buildInBrackets);
            model.appendChild(termModel);
        }

		return model;
	}

	/**
	 * Builds each term in the vector
	 * exp * e_0
	 * or if exp is 1 it is dropped
	 * @param doc
	 * @param termDag
	 * @param dag
	 * @param context
	 * @param field
	 * @return
	 */
	private WmiMathModel buildTerm(WmiMathDocumentModel doc, Dag termDag, Dag dag, WmiMathContext context, boolean field, boolean buildInBrackets)
	{
		WmiMathModel term;
		WmiInlineMathModel model = new WmiInlineMathModel(doc);

		// Every coordinate uses the symbol e, subscripted with the basis name built from the basis
		// Dag's data string.
		Dag eDag = DagUtil.createNameDag(BASE_VECTOR);
		Dag nameDag = DagUtil.createNameDag(dag.getData());
		try
		{
			// A missing coefficient or a coefficient of one is left out, leaving only the
			// subscripted e.
			if(!(termDag == null || DagUtil.isOne(termDag)))
			{
				term = WmiMathFactory.createMath(doc, termDag, context);
                if (buildInBrackets)
                {
                    term = WmiMathFactory.addBrackets(term, context);
                }
				model.appendChild(term);
			}
			WmiMathModel coordinate = buildCoordinate(doc, eDag, nameDag, context, field);
			model.appendChild(coordinate);
		}
		catch(WmiNoReadAccessException e)
		{
			// On failure the error is logged and the partly filled inline model is still returned.
			WmiErrorLog.log(e);
		}
		catch (WmiNoWriteAccessException e)
		{
			WmiErrorLog.log(e);
		}
		return model;
	}

	/**
	 * Builds the e_0
	 * @param doc
	 * @param eDag
	 * @param nameDag
	 * @param context
	 * @return
	 */
	private WmiMathModel buildCoordinate(WmiMathDocumentModel doc, Dag eDag, Dag nameDag, WmiMathContext context, boolean field)
	throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// The result is e with the basis name as subscript, or e with an overbar above it under
		// field when field is true.
		WmiMathModel base;
		WmiMathModel e = WmiMathFactory.createMath(doc, eDag, context);
		WmiMathModel sub = WmiMathFactory.createMath(doc, nameDag, context);

		// Vector or column vector notation
		if (!field)
		{
			base = e;
		}
		else
		{
			// Row vector notation
			WmiMathModel over = WmiMathFactory.createMathOperatorToken(doc, OVER_BAR, context);
			// Places the underscore operator token over e to produce the overbar form.
			base = new WmiOverModel(doc, e, over, context);
		}

		return new WmiSubscriptModel(doc, base, sub, context);
	}

    /**
     * Creates a matrix
     * @param doc
     * @param rows
     * @param context
     * @throws WmiNoWriteAccessException
     * @return
     */
    public static WmiMathModel buildMatrix(WmiMathDocumentModel doc, Dag rows, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Stays null, and null is returned, when verifySquareListOfLists rejects the rows.
        WmiMathModel container = null;

        if(verifySquareListOfLists(rows))
        {
         	container = new WmiInlineMathModel(doc);
         	// The inline container is cast to its array-composite type so the table can be
         	// appended to it.
         	WmiAbstractArrayCompositeModel composite = (WmiAbstractArrayCompositeModel)container;
            WmiMathTableModel matrix = new WmiMathTableModel(doc);

            // Stays true only while every cell Dag is an integer; in that case the columns are
            // right-aligned.
            boolean isInteger = true;

            for(int i = 0; i < rows.getLength(); i++)
            {
                // Assemble the contents of the cell, and add it to the table composite
                WmiMathTableRowModel tableRow = new WmiMathTableRowModel(doc);

                Dag rowDag = rows.getChild(i);
                // A row of length 0 takes the else branch below and becomes a single cell made
                // from the whole row Dag.
                int cols = rowDag.getLength();

                // We may not have simple lists of lists, so handle those constructs
               if (cols != 0)
                {
                	for(int k = 0; k < cols; k++)
                	{
                	    WmiMathTableDataModel tableCell;
                	    Dag cellDag = rowDag.getChild(k);
                		WmiMathModel tableItem = WmiMathFactory.createMath(doc, cellDag, context);
                		isInteger = isInteger && DagUtil.isInt(cellDag);
                		// Cells from list rows keep their source Dag as assigned semantics; the
                		// single-cell case below does not set any.
                		tableItem.setSemantics(new WmiAssignedSemantics(cellDag));
                        tableCell = new WmiMathTableDataModel(doc, tableItem);
                		tableRow.appendChild(tableCell);
                	}
                }
                else
                {
                    WmiMathModel tableItem = WmiMathFactory.createMath(doc, rowDag, context);
                    isInteger = isInteger && DagUtil.isInt(rowDag);
                    WmiMathTableDataModel tableCell = new WmiMathTableDataModel(doc, tableItem);
                    tableRow.appendChild(tableCell);
                }

                matrix.appendChild(tableRow);
            }

            composite.appendChild(matrix);
            if (isInteger)
            {
                matrix.addAttribute("columnalign", "right");
            }

            // Square brackets are wrapped around the inline container that holds the table, not
            // around the table itself.
            container = WmiMathFactory.addBrackets(container, "[", "]", context);
        }

        return container;
    }

    /**
     * Verify that all rows of the given dag have the same length
     * @param rows
     */
    private static boolean verifySquareListOfLists(Dag rows)
    {
        // Rows are scanned from last to first, and the scan stops at the first row whose length
        // differs from the first one examined.
        int numRows = rows.getLength();
    	int numberOfCols = -1;
        Dag row;
        boolean isListOfLists = true;

        for (int i = numRows - 1; i > -1 && isListOfLists; i--)
        {
            row = rows.getChild(i);
            isListOfLists = row.getType() == MapleNumbers.LIST_CASE;
            // The column count is taken from the first row examined, which is the last row of the
            // list.
            numberOfCols = numberOfCols < 0 ? row.getLength() : numberOfCols;
            // Only the column count decides; rows that are not lists are handled by buildMatrix
            isListOfLists = numberOfCols == row.getLength();
        }

        // Example: row lengths 2, 2, 3 give 3 from the last row, then the middle row's 2 fails the
        // check and false is returned; no rows at all return true.
        return isListOfLists;
    }

}
