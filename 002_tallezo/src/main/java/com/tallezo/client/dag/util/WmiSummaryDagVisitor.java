/*
 * Builds a short text summary of a Dag by appending strings to a StringBuffer that the walk
 * context holds as its result. The enqueue override passes only one-element expression sequences
 * on to the inherited enqueue, so most nodes add nothing further to the walk.
 * initializeDagVisitOps registers a display name for each listed Dag type and, for some of them,
 * an operation that writes a more specific summary. Each operation builds its text from the node's
 * data or length and falls back to the registered type name when the node is too long or not of
 * the expected leaf or branch kind.
 */
package com.tallezo.client.dag.util;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.BranchDag;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.LeafDag;

/**
 * A visitor that builds a short textual summary of a Dag.
 * 
 * 
 */
class WmiSummaryDagVisitor extends WmiAbstractDagVisitor
{
    /*
     * Only enqueue the children of the current node if it is a 1 element Exp.
     * Seq.
     */
    public void enqueue(WmiDagWalkNode parentNode, WmiDagWalkerContext context)
    {
        Dag dag = parentNode.getDag();
        // The check is on the current dag itself, so a one-element sequence is expanded while any
        // other node is summarized without anything being queued through this visitor.
        if (dag.getType() == MapleNumbers.EXPSEQ_CASE && dag.getLength() == 1)
        {
            // only walk one element expression sequences
            super.enqueue(parentNode, context);
        }
    }


    /**
     * Types given only a name here get no operation of their own; the operation set under
     * DEFAULT_TYPE_INDEX writes a node's type name.
     */
    protected void initializeDagVisitOps()
    {
        // add stuff for WmiSummaryDefaultOperation
        setDagVisitOp(DEFAULT_TYPE_INDEX, new WmiSummaryDefaultOperation());

        // Product and Sum share one operation class, as do List and Set, so their text differs
        // only by the name registered alongside.
        setupDagOp(MapleNumbers.INTNEG_CASE, new WmiSummaryNegativeIntegerOperation(), "Negative Integer");
        setupDagOp(MapleNumbers.INTPOS_CASE, new WmiSummaryPositiveIntegerOperation(), "Positive Integer");
        setDagTypeName(MapleNumbers.RATIONAL_CASE, "Rational");
        setDagTypeName(MapleNumbers.FLOAT_CASE, "Float Number");
        setDagTypeName(MapleNumbers.HFLOAT_CASE, "Hardware Float");
        setDagTypeName(MapleNumbers.COMPLEX_CASE, "Complex Value");
        setupDagOp(MapleNumbers.STRING_CASE, new WmiSummaryStringOperation(), "String");
        setupDagOp(MapleNumbers.NAME_CASE, new WmiSummaryIdentifierOperation(), "Identifier");
        setDagTypeName(MapleNumbers.MEMBER_CASE, "Member");
        setDagTypeName(MapleNumbers.TABLEREF_CASE, "Table Reference");
        setDagTypeName(MapleNumbers.DCOLON_CASE, "Type Specification");
        setDagTypeName(MapleNumbers.CATENATE_CASE, "Name Concatenation");
        setDagTypeName(MapleNumbers.POWER_CASE, "Power");
        setupDagOp(MapleNumbers.PROD_CASE, new WmiSummaryProductSumOperation(), "Product");
        setupDagOp(MapleNumbers.SERIES_CASE, new WmiSummarySeriesOperation(), "Series");
        setupDagOp(MapleNumbers.SUM_CASE, new WmiSummaryProductSumOperation(), "Sum");
        setDagTypeName(MapleNumbers.ZPPOLY_CASE, "Polynomial");
        setDagTypeName(MapleNumbers.FUNCTION_CASE, "Function Call");
        setDagTypeName(MapleNumbers.UNEVAL_CASE, "Unevaluated Expression");
        setDagTypeName(MapleNumbers.EQUATION_CASE, "Equality");
        setDagTypeName(MapleNumbers.INEQUAT_CASE, "Inequality");
        setDagTypeName(MapleNumbers.LESSEQ_CASE, "Less Than or Equal");
        setDagTypeName(MapleNumbers.LESSTHAN_CASE, "Less Than");
        setDagTypeName(MapleNumbers.AND_CASE, "Logical AND");
        setDagTypeName(MapleNumbers.NOT_CASE, "Logical NOT");
        setDagTypeName(MapleNumbers.OR_CASE, "Logical OR");
        setDagTypeName(MapleNumbers.XOR_CASE, "Logical Xor");
        setDagTypeName(MapleNumbers.IMPLIES_CASE, "Inplication");
        setupDagOp(MapleNumbers.EXPSEQ_CASE, new WmiSummaryExpSeqOperation(), "Expression Sequence");
        setupDagOp(MapleNumbers.LIST_CASE, new WmiSummaryListSetOperation(), "List");
        setDagTypeName(MapleNumbers.LOCAL_CASE, "Local Variable");
        setDagTypeName(MapleNumbers.PARAM_CASE, "Procedure Parameter");
        setDagTypeName(MapleNumbers.LEXICAL_CASE, "Lexically Scoped Variable");
        setDagTypeName(MapleNumbers.PROC_CASE, "Procedure Definition");
        setDagTypeName(MapleNumbers.RANGE_CASE, "Range");
        setupDagOp(MapleNumbers.SET_CASE, new WmiSummaryListSetOperation(), "Set");
        setDagTypeName(MapleNumbers.TABLE_CASE, "Table");
        setDagTypeName(MapleNumbers.RTABLE_CASE, "Rectangular Table");
        setDagTypeName(MapleNumbers.MODDEF_CASE, "Module Definition");
        setDagTypeName(MapleNumbers.MODULE_CASE, "Module Instance");
        setDagTypeName(MapleNumbers.ASSIGN_CASE, "Assignment");
        setDagTypeName(MapleNumbers.FOR_CASE, "For/While Loop");
        setDagTypeName(MapleNumbers.IF_CASE, "If Statement");
        setDagTypeName(MapleNumbers.READ_CASE, "Read Statement");
        setDagTypeName(MapleNumbers.SAVE_CASE, "Save Statement");
        setDagTypeName(MapleNumbers.STATSEQ_CASE, "Statement Sequence");
        setDagTypeName(MapleNumbers.STOP_CASE, "Stop Maple");
        setDagTypeName(MapleNumbers.ERROR_CASE, "Error Statement");
        setDagTypeName(MapleNumbers.TRY_CASE, "Try Statement");
        setDagTypeName(MapleNumbers.RETURN_CASE, "Return Statement");
        setDagTypeName(MapleNumbers.BREAK_CASE, "Break Statement");
        setDagTypeName(MapleNumbers.NEXT_CASE, "Next Statement");
        setDagTypeName(MapleNumbers.USE_CASE, "Use Statement");
        setDagTypeName(MapleNumbers.BINARY_CASE, "Binary Object");
        setDagTypeName(MapleNumbers.HASHTAB_CASE, "Hash Table");
        setDagTypeName(MapleNumbers.BACKREF_CASE, "Back Reference");
        setDagTypeName(MapleNumbers.GARBAGE_CASE, "Garbage");
        setDagTypeName(MapleNumbers.FOREIGN_CASE, "Foreign Data");
        setDagTypeName(MapleNumbers.CONTROL_CASE, "Control Structure");
        setDagTypeName(MapleNumbers.DEBUG_CASE, "Debug");
    }


    /*
     * Make this visitor default to a StringBuffer, since we plan to fill it up.
     */
    public Object createStartingResultObject()
    {
        // The walker asks for this only when its context has no result yet, so a supplied context
        // that already holds a result keeps its own object.
        return new StringBuffer();
    }


    /**
     * Registers an operation and its type's display name together, so that getDagTypeName
     * fallbacks inside the operation find a name.
     */
    private void setupDagOp(int type, WmiDagVisitOperation op, String name)
    {
        setDagVisitOp(type, op);
        setDagTypeName(type, name);
    }

    // StringBuffer for summary
    private abstract static class WmiSummaryOperation implements WmiDagVisitOperation
    {
        /**
         * Joins each node's text onto one shared buffer in the order nodes are visited, with no
         * separators added.
         */
        private void appendResults(Object data, WmiDagWalkerContext context)
        {
            // If the result is missing or another kind of object, it is replaced by a fresh
            // StringBuffer, and the earlier value is discarded.
            if (!(context.getResult() instanceof StringBuffer))
            {
                context.setResult(new StringBuffer());
            }
            StringBuffer buff = (StringBuffer)context.getResult();
            buff.append(data);
        }


        /**
         * Returns the text for one node; subclasses pick between a data-based form and the type
         * name.
         */
        protected abstract String getSummaryString(WmiDagWalkNode walkNode);


        public void performOperation(WmiDagWalkNode walkNode, WmiDagWalkerContext context)
        {
            // All appending goes through here, so a subclass that skips this call adds nothing for
            // its node.
            appendResults(getSummaryString(walkNode), context);
        }
    }

    private class WmiSummaryDefaultOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            // Used for every registered type without a specific operation, giving names such as
            // "Range" or "Table".
            return getDagTypeName(walkNode);
        }
    }

    private class WmiSummaryExpSeqOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            Dag dag = walkNode.getDag();
            // For example, a sequence of length 3 yields "Expression Sequence with 3 elements".
            return getDagTypeName(dag) + " with " + dag.getLength() + " elements";
        }


        // only summarize sequences with more than one element
        public void performOperation(WmiDagWalkNode walkNode, WmiDagWalkerContext context)
        {
            Dag dag = walkNode.getDag();
            // Sequences of length 0 or 1 write nothing; together with enqueue, a one-element
            // sequence is summarized only through its single element.
            if (dag.getLength() > 1)
            {
                super.performOperation(walkNode, context);
            }
        }
    }

    private class WmiSummaryIdentifierOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            Dag dag = walkNode.getDag();
            // A name of up to 15 characters is shown as is; a 16-character name yields
            // "Identifier", as does a node that is not a LeafDag.
            if (dag instanceof LeafDag && dag.getData().length() <= 15)
            {
                return dag.getData();
            }
            return getDagTypeName(dag);
        }
    }

    private class WmiSummaryListSetOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            Dag dag = walkNode.getDag();
            if (dag instanceof BranchDag && dag.getLength() > 1)
            {
                dag.getChild(0);
                // For example, a list of length 4 yields "List with 4 elements"; a length of 1
                // falls through to just "List".
                return getDagTypeName(dag) + " with " + dag.getLength() + " elements";
            }
            return getDagTypeName(dag);
        }
    }

    private class WmiSummaryNegativeIntegerOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            Dag dag = walkNode.getDag();
            // The limit here is strictly under 15 characters, and the sign is added in front, so
            // data "42" yields "-42", while 15 characters yield "Negative Integer".
            if (dag instanceof LeafDag && dag.getData().length() < 15)
            {
                return ("-" + dag.getData());
            }
            return getDagTypeName(dag);
        }
    }

    private class WmiSummaryPositiveIntegerOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            Dag dag = walkNode.getDag();
            // Same 15-character limit as identifiers, with the data returned without a sign.
            if (dag instanceof LeafDag && dag.getData().length() <= 15)
            {
                return dag.getData();
            }
            return getDagTypeName(dag);
        }
    }

    private class WmiSummaryProductSumOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            Dag dag = walkNode.getDag();
            if (dag instanceof BranchDag && dag.getLength() > 1)
            {
                // Half the length is reported as the term count, so a length of 6 gives "Product
                // with 3 terms" and an odd length of 5 rounds down to 2.
                int terms = dag.getLength() / 2;
                return getDagTypeName(dag) + " with " + terms + " terms";
            }
            return getDagTypeName(dag);
        }
    }

    private class WmiSummarySeriesOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            Dag dag = walkNode.getDag();
            if (dag instanceof BranchDag && dag.getLength() > 1)
            {
                // The last child's data is used as the order; with last child data "5" the text is
                // "Series of order 5".
                Dag orderDag = dag.getChild(dag.getLength() - 1);
                String order = orderDag.getData();
                return getDagTypeName(dag) + " of order " + order;
            }
            return getDagTypeName(dag);
        }
    }

    private class WmiSummaryStringOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            Dag dag = walkNode.getDag();
            // Strings of up to 13 characters are shown in double quotes, such as abc becoming
            // "abc" with quotes; longer ones yield "String".
            if (dag instanceof LeafDag && dag.getData().length() <= 13)
            {
                return "\"" + dag.getData() + "\"";
            }
            return getDagTypeName(dag);
        }
    }
}
