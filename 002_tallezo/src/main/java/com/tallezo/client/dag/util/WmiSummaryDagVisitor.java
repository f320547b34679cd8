package com.tallezo.client.dag.util;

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
        // Type 29 is registered below as "Expression Sequence". Only a one element sequence lets
        // the walk go down into its element, so that element's text stands for the sequence. Every
        // other node adds only its own text and its children are never visited.
        if (dag.getType() == 29 && dag.getLength() == 1)
        {
            // only walk one element expression sequences
            super.enqueue(parentNode, context);
        }
    }


    /**
     * This maps each type code to a display name. Codes set up through setupDagOp also get their
     * own operation; the rest only get a name.
     */
    protected void initializeDagVisitOps()
    {
        // add stuff for WmiSummaryDefaultOperation
        setDagVisitOp(0, new WmiSummaryDefaultOperation());

        setupDagOp(1, new WmiSummaryNegativeIntegerOperation(), "Negative Integer");
        setupDagOp(2, new WmiSummaryPositiveIntegerOperation(), "Positive Integer");
        setDagTypeName(3, "Rational");
        setDagTypeName(4, "Float Number");
        setDagTypeName(5, "Hardware Float");
        setDagTypeName(6, "Complex Value");
        setupDagOp(7, new WmiSummaryStringOperation(), "String");
        setupDagOp(8, new WmiSummaryIdentifierOperation(), "Identifier");
        setDagTypeName(9, "Member");
        setDagTypeName(10, "Table Reference");
        setDagTypeName(11, "Type Specification");
        setDagTypeName(12, "Name Concatenation");
        setDagTypeName(13, "Power");
        setupDagOp(14, new WmiSummaryProductSumOperation(), "Product");
        setupDagOp(15, new WmiSummarySeriesOperation(), "Series");
        setupDagOp(16, new WmiSummaryProductSumOperation(), "Sum");
        setDagTypeName(17, "Polynomial");
        setDagTypeName(18, "Function Call");
        setDagTypeName(19, "Unevaluated Expression");
        setDagTypeName(20, "Equality");
        setDagTypeName(21, "Inequality");
        setDagTypeName(22, "Less Than or Equal");
        setDagTypeName(23, "Less Than");
        setDagTypeName(24, "Logical AND");
        setDagTypeName(25, "Logical NOT");
        setDagTypeName(26, "Logical OR");
        setDagTypeName(27, "Logical Xor");
        setDagTypeName(28, "Inplication");
        setupDagOp(29, new WmiSummaryExpSeqOperation(), "Expression Sequence");
        setupDagOp(30, new WmiSummaryListSetOperation(), "List");
        setDagTypeName(31, "Local Variable");
        setDagTypeName(32, "Procedure Parameter");
        setDagTypeName(33, "Lexically Scoped Variable");
        setDagTypeName(34, "Procedure Definition");
        setDagTypeName(35, "Range");
        setupDagOp(36, new WmiSummaryListSetOperation(), "Set");
        setDagTypeName(37, "Table");
        setDagTypeName(38, "Rectangular Table");
        setDagTypeName(39, "Module Definition");
        setDagTypeName(40, "Module Instance");
        setDagTypeName(41, "Assignment");
        setDagTypeName(42, "For/While Loop");
        setDagTypeName(43, "If Statement");
        setDagTypeName(44, "Read Statement");
        setDagTypeName(45, "Save Statement");
        setDagTypeName(46, "Statement Sequence");
        setDagTypeName(47, "Stop Maple");
        setDagTypeName(48, "Error Statement");
        setDagTypeName(49, "Try Statement");
        setDagTypeName(50, "Return Statement");
        setDagTypeName(51, "Break Statement");
        setDagTypeName(52, "Next Statement");
        setDagTypeName(53, "Use Statement");
        setDagTypeName(54, "Binary Object");
        setDagTypeName(55, "Hash Table");
        setDagTypeName(56, "Back Reference");
        setDagTypeName(57, "Garbage");
        setDagTypeName(58, "Foreign Data");
        setDagTypeName(59, "Control Structure");
        setDagTypeName(60, "Debug");
    }


    /*
     * Make this visitor default to a StringBuffer, since we plan to fill it up.
     */
    public Object createStartingResultObject()
    {
        // The operations append text to this buffer.
        return new StringBuffer();
    }


    private void setupDagOp(int type, WmiDagVisitOperation op, String name)
    {
        setDagVisitOp(type, op);
        setDagTypeName(type, name);
    }

    // StringBuffer for summary
    private abstract static class WmiSummaryOperation implements WmiDagVisitOperation
    {
        private void appendResults(Object data, WmiDagWalkerContext context)
        {
            // Any result that is not a StringBuffer is replaced and its old value is lost, for
            // example when a context passed in holds some other kind of object.
            if (!(context.getResult() instanceof StringBuffer))
            {
                context.setResult(new StringBuffer());
            }
            StringBuffer buff = (StringBuffer)context.getResult();
            buff.append(data);
        }


        protected abstract String getSummaryString(WmiDagWalkNode walkNode);


        public void performOperation(WmiDagWalkNode walkNode, WmiDagWalkerContext context)
        {
            appendResults(getSummaryString(walkNode), context);
        }
    }

    private class WmiSummaryDefaultOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            return getDagTypeName(walkNode);
        }
    }

    private class WmiSummaryExpSeqOperation extends WmiSummaryOperation
    {
        protected String getSummaryString(WmiDagWalkNode walkNode)
        {
            Dag dag = walkNode.getDag();
            // For example, a sequence of length 3 gives "Expression Sequence with 3 elements".
            return getDagTypeName(dag) + " with " + dag.getLength() + " elements";
        }


        // only summarize sequences with more than one element
        public void performOperation(WmiDagWalkNode walkNode, WmiDagWalkerContext context)
        {
            Dag dag = walkNode.getDag();
            // A one element sequence adds no text, because its element is walked and adds the text
            // instead. An empty sequence adds nothing at all.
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
            // Identifiers of up to 15 characters are shown as they are. Longer ones, or ones that
            // are not a LeafDag, fall back to the type name.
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
            // A list or set with one element, or one that is not a BranchDag, shows only its type
            // name.
            if (dag instanceof BranchDag && dag.getLength() > 1)
            {
                dag.getChild(0);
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
            // The limit is under 15 here, not 15 or less, so the text with the added "-" is at
            // most 15 characters. For example, data "42" gives "-42".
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
                // Every two children count as one term, and an odd length rounds down. For
                // example, a length of 6 gives "Sum with 3 terms" and a length of 5 gives "Sum
                // with 2 terms".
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
                // The order shown is the data of the last child, used as it is.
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
            // A limit of 13 plus the two quote marks keeps the shown text at no more than 15
            // characters.
            if (dag instanceof LeafDag && dag.getData().length() <= 13)
            {
                return "\"" + dag.getData() + "\"";
            }
            return getDagTypeName(dag);
        }
    }
}
