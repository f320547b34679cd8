package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiPrecedenceRules;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;

/**
 * Displays diff as a fraction of d operators followed by the expression. When built with INERT,
 * the d operators are inertized.
 */
public class WmiDiffBuilder extends WmiAbstractSpecialFunctionBuilder {
    public static final String D_OPERATOR = "&DifferentialD;";
    public static final String DI_OPERATOR = "&PartialD;";
    public static final int FUNC_DAG_INDEX = 0;

    // Marks in the extractVariables() 'order' array a variable whose
    // order is not an integer.
    private static final int LAST_ORDER_POSITION = -1;

    private static final WmiMathSemantics DIFF_SEMANTICS = new WmiDiffSemantics();

    public static final boolean INERT = true;
    public static final boolean NONINERT = false;

    private boolean isInert;

    /**
     * Constructs a non-inert builder of diff models.
     */
    public WmiDiffBuilder() {
        this(NONINERT);
    }

    /**
     * state is INERT or NONINERT and decides whether the d operators are inertized.
     */
    public WmiDiffBuilder(boolean state) {
        this.isInert = state;
    }

    /**
     * {@inheritDoc}
     */
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent,
            WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathModel model = null;
        // We need to get all the arguments past the FUNC_DAG_INDEX
        // (index 0 is the expression being differentiated).
        // This index could be to either the diff variable, or the list
        // containing the diff variable.
        int maxSize = extractMaxVariables(argParent, 1);
        // extractMaxVariables gives an upper bound on the slots needed. A repeated variable shares
        // one slot, so the tail of vars may stay null, and the first null marks the end of the
        // filled part.
        Dag[] vars = new Dag[maxSize];
        Dag[] orderDags = new Dag[maxSize];
        int[] order = new int[maxSize];
        String[] labels = new String[maxSize];

        // We need to get the variables and orders for the differential
        // variable(s) passed on to diff. If the variables and orders
        // are all zero, then we can't parse, so we return null.
        boolean extractionWorked = this.extractVariables(argParent, 1, vars, orderDags, order, labels);
        if (extractionWorked) {
            model = new WmiInlineMathModel(doc);
            WmiAbstractArrayCompositeModel composite = (WmiAbstractArrayCompositeModel) model;

            // Child 0 of the argument dag is the expression; variables start at index 1.
            Dag function = argParent.getChild(FUNC_DAG_INDEX);
            WmiMathModel diffModel = buildDiffModel(doc, function, vars, orderDags, order, labels, context);
            WmiMathModel functionModel = WmiMathFactory.createMath(doc, function, context);

            // Wrap the expression being differentiated in brackets where precedence requires it.
            if (WmiPrecedenceRules.areBracketsRequired(function, 3, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER)) {
                functionModel = WmiMathFactory.addBrackets(functionModel, context);
            }

            // Children are kept in the order fraction, invisible times, expression.
            // WmiDiffSemantics reads the fraction at index 0 and the expression at index 2, so
            // this order must not change.
            composite.appendChild(diffModel);
            composite.appendChild(WmiMathFactory.createMathOperatorToken(doc, "&InvisibleTimes;", context));
            composite.appendChild(functionModel);

            // Add semantics
            model.setSemantics(DIFF_SEMANTICS);
        }

        return model;
    }

    public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
        boolean useTemplate = super.shouldBeUsed(dag, context);
        // Requires exactly two children, with child 1 holding the expression plus at least one
        // more entry, and a positive slot count from index 1.
        useTemplate = useTemplate && dag.getLength() == 2 && dag.getChild(1) != null && dag.getChild(1).getLength() >= 2
                && extractMaxVariables(dag.getChild(1), 1) > 0;
        return useTemplate;
    }

    /**
     * The numerator is one d carrying the combined order; the denominator has one d-box per
     * variable.
     */
    private WmiMathModel buildDiffModel(WmiMathDocumentModel doc, Dag function, Dag[] vars, Dag[] orderDags,
            int[] order, String[] labels, WmiMathContext context) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        WmiMathModel diffModel = null;

        // Convert the order to a dag.
        // totalOrder is the sum of all integer orders.
        Dag orderDag = null;
        Dag lastDag = null;
        int totalOrder = 0;
        int numvars = 0;
        int i = 0;
        boolean firstLabel = true;

        // labels joined for the numerator order
        StringBuffer buffer = new StringBuffer();

        // Stops at the first empty slot, since slots fill from the front.
        for (i = 0; i < vars.length && vars[i] != null; i++) {
            numvars++;

            // Integer orders, zero included, are summed. A slot marked LAST_ORDER_POSITION
            // contributes its order dag instead.
            if (order[i] > WmiDiffBuilder.LAST_ORDER_POSITION) {
                totalOrder += order[i];

                if (labels[i] != null) {
                    if (!firstLabel) {
                        buffer.append("+");
                    }
                    buffer.append(labels[i]);
                    firstLabel = false;
                }

            } else {

                // Todo: Order with last order still needs work, cause we may have multiple 'last order' val
                lastDag = orderDags[i];
            }
        }

        // With an integer total, a non-integer order is added to it as a sum;
        // otherwise the non-integer order is used alone.
        if (totalOrder > 0) {
            // Example: x, x and $(y, n) give total 2 and last n, so the numerator order is the sum
            // of 2 and n.
            orderDag = DagUtil.createIntDag(totalOrder);
            if (lastDag != null) {
                orderDag = Dag.createDag(MapleNumbers.SUM_CASE, new Dag[] { orderDag,
                        DagUtil.createIntDag(1), lastDag, DagUtil.createIntDag(1) }, null, false);
            }
        } else if (lastDag != null) {
            // With only non-integer orders, the last one is shown alone. With neither kind,
            // orderDag stays null and the numerator d has no superscript.
            orderDag = lastDag;
        }

        // An empty buffer becomes null, so buildTopVarBox treats it as no label.
        if (buffer.length() == 0) {
            buffer = null;
        }

        // Use the upright d only for a single variable when the function
        // depends on no other variable.
        boolean dNotation = numvars == 1 ? this.numFunctionVars(function, vars[0]) == 0 : false;
        // Example: f(x) with variable x counts 0 other variables and uses the upright d. f(x, y)
        // counts 1 and uses the partial d, as do two or more variables.
        WmiMathModel numeratorModel = this.buildTopVarBox(doc, orderDag, buffer != null ? buffer.toString() : null,
                dNotation, context);

        WmiAbstractArrayCompositeModel denomModel = new WmiInlineMathModel(doc);

        boolean firstVariable = true;
        // Walks vars from the end, so the denominator lists variables in reverse order. A slot
        // with order 0 still gets a d-box.
        for (i = vars.length - 1; i > -1; i--) {
            if (vars[i] != null) {
                if (!firstVariable) {
                    denomModel.appendChild(WmiMathFactory.createMathOperatorToken(doc, "&InvisibleTimes;", context));
                }
                firstVariable = false;

                // the denominator holds one d-box per variable, in reverse order
                denomModel.appendChild(this.buildBottomVarBox(doc, vars[i], orderDags[i], order[i], dNotation, context));
            }
        }

        diffModel = new WmiFractionModel(doc, numeratorModel, denomModel, context);

        return diffModel;
    }

    /**
     * Fills result[0] with the container and result[1] with the base, which the caller appends
     * either plain or under a superscript. With no variable, the d operator is the base and the
     * container starts empty. With a variable, the d goes into the container and the variable is
     * the base.
     */
    private void buildDBoxRun(WmiMathDocumentModel doc, Dag var, boolean dNotation, WmiMathContext context, WmiMathModel[] result) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        WmiInlineMathModel model = new WmiInlineMathModel(doc);
        WmiMathModel base = null;
        String op = dNotation ? D_OPERATOR : DI_OPERATOR;

        if (var == null) {
            base = WmiMathFactory.createMathOperatorToken(doc, op, context);
            // Both branches inertize the d operator when the builder was made with INERT.
            if (isInert) {
                inertize((WmiMathOperatorModel) base);
            }
        } else {
            base = WmiMathFactory.createMathOperatorToken(doc, op, context);

            if (isInert) {
                inertize((WmiMathOperatorModel) base);
            }

            model.appendChild(base);

            base = WmiMathFactory.createMath(doc, var, context);
        }

        result[0] = model;
        result[1] = base;

    }

    /**
     * Builds the top part of the opening d template.
     *
     * @param doc
     * @throws WmiNoWriteAccessException
     * @throws WmiNoReadAccessException
     */
    private WmiMathModel buildTopVarBox(WmiMathDocumentModel doc, Dag order, String label, boolean dNotation,
            WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Two-slot out array filled by buildDBoxRun.
        WmiMathModel[] dbox = new WmiMathModel[2];
        this.buildDBoxRun(doc, null, dNotation, context, dbox);

        // The cast holds because buildDBoxRun always puts a WmiInlineMathModel in slot 0.
        WmiCompositeModel model = (WmiCompositeModel) dbox[0];
        WmiMathModel base = dbox[1];
        String value = null;

        if (order != null && DagUtil.isInt(order)) {
            // The order is a simple integer, so we just make a string
            // out of it.
            int iorder = DagUtil.parseInt(order);

            // Order 1 without a label shows a bare d. Order 3 gives superscript 3, order 2 with
            // label L gives 2+L, and order 0 with label L gives just L.
            if (iorder != 1 || label != null) {

                // If the order is zero, and there was a label, no reason
                // to print out the zero, just the label.
                if (label == null) {
                    value = Integer.toString(iorder);
                } else {
                    if (iorder == 0) {
                        value = label;
                    } else {
                        value = Integer.toString(iorder) + "+" + label;
                    }
                }
                WmiMathModel exp = WmiMathFactory.createMathNumericToken(doc, value, context);
                model.appendChild(new WmiSuperscriptModel(doc, base, exp, context));
            } else {
                model.appendChild(base);
            }
        } else if (order != null) {
            // The order is a general expression.
            WmiMathModel exp = WmiMathFactory.createMath(doc, order, context);
            model.appendChild(new WmiSuperscriptModel(doc, base, exp, context));
        } else {
            // No order was collected, so a bare d is shown.
            model.appendChild(base);
        }
        return (WmiMathModel) model;
    }

    /**
     * Builds one d-box of the denominator.
     *
     * @param doc
     * @throws WmiNoWriteAccessException
     * @throws WmiNoReadAccessException
     */
    private WmiMathModel buildBottomVarBox(WmiMathDocumentModel doc, Dag var, Dag orderDag, int order,
            boolean dNotation, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // constructs the denominator portion of the model
        WmiMathModel[] dbox = new WmiMathModel[2];
        buildDBoxRun(doc, var, dNotation, context, dbox);

        WmiCompositeModel model = (WmiCompositeModel) dbox[0];
        WmiMathModel base = dbox[1];

        // An integer order of 1 with no order dag shows no superscript. Order -1 always comes
        // with an order dag from extractVariables.
        if (orderDag == null && order != 1) {
            orderDag = DagUtil.createIntDag(order);
        }
        // Labels are not shown on the bottom, and an order of one
        // is not shown either.
        if (orderDag != null && !DagUtil.isOne(orderDag)) {
            WmiMathModel exp = WmiMathFactory.createMath(doc, orderDag, context);
            model.appendChild(new WmiSuperscriptModel(doc, base, exp, context));
        } else {
            model.appendChild(base);
        }
        return (WmiMathModel) model;
    }

    /**
     * Counts entries from start onward, recursing into sub-dags; function calls and empty dags
     * count as one. For example, children f, x, [y, z] from start 1 give 1 + 2 = 3.
     */
    private int extractMaxVariables(Dag arg, int start) {
        int count = 0;
        if (arg.getLength() > 0 && arg.getType() != MapleNumbers.FUNCTION_CASE) {
            // Sum the leaves below the start position.
            for (int j = start, length = arg.getLength(); j < length; j++) {
                count += this.extractMaxVariables(arg.getChild(j), 0);
            }
        } else {
            // A leaf or a function call counts as one.
            count++;
        }

        return count;
    }

    /**
     * Extracts the variables, and their orders from the diff function dag's remaining
     * children. It does this recursively, descending into the sub-dags that contain more variables.
     *
     * @param args - the dag containing the variables and orders for the diff.
     * @param startPos - the position in the args to start iteration from
     * @param vars - an array that will contain identifier variable information at
     *  each position of vars matches up with the order information held in order.
     * @note It should be noted that orderDags[x] matches up to vars[x] and labels[x]
     *  it does not match up to 'order' if the order element is -1.
     * @param orderDags - an array containing a non-integer order for a particular
     *  identifier. This order is utilized when order[x] is equal to -1.
     * @param order - array containing the orders for the variables. The orders are
     *  initialized to zero.
     * @param labels - an array of labels for the variables.
     * @return if it worked or not. If one of the variables for the diff is of some
     *  unrecognized type, or no variable has a nonzero order, this returns false.
     */
    private boolean extractVariables(Dag args, int startPos, Dag[] vars, Dag[] orderDags, int[] order, String[] labels) {
        // todo: label case
        boolean success = true;
        Dag varDiff = null;
        Dag varOrder = null;
        Dag name = null;
        int position = 0;

        for (int i = startPos, length = args.getLength(); i < length && success; i++) {
            Dag arg = args.getChild(i);
            // A null child maps to -1 and falls to the default case, which fails the extraction.
            int type = arg != null ? arg.getType() : -1;

            switch (type) {
            case MapleNumbers.NAME_CASE:
            case MapleNumbers.TABLEREF_CASE:
            case MapleNumbers.MEMBER_CASE:
                // any of these should be potentially variables
                findVariableUpdateOrder(arg, vars, order);
                break;
            case MapleNumbers.LIST_CASE:
                // var currently is a group of variables (e.g. [x,y])
                // we must process the var dag recursively if we run into one of these
                success = this.extractVariables(arg, 0, vars, orderDags, order, labels);
                break;
            case MapleNumbers.FUNCTION_CASE:
                // var is currently a function call; only $ is handled
                name = arg.getChild(0);
                // Calls other than $ are passed over without failing and add no variable.
                if (name.getData().equals("$")) {
                    if (arg.getLength() > 1) {
                        Dag varDag = arg.getChild(1);
                        varDiff = varDag.getChild(0);
                        varOrder = varDag.getChild(1);

                        // Matching is by reference, so only the same dag instance shares a slot.
                        // An equal but distinct dag takes a new slot.
                        position = this.findVariable(vars, varDiff);
                        if (position < 0) {
                            // Returns -1 when every slot is taken; the order is then not stored.
                            position = this.addVariable(vars, varDiff);
                        }
                    } else {
                        // A $ call with no arguments yields no position and is skipped.
                        position = -1;
                    }

                    if (position >= 0) {
                        // We have found the position to place the order.
                        // this position now contains the sum total of orders
                        // to apply to this particular dag.
                        // The order dag may represent a complex
                        // variable order (e.g. $(x(t), a+2))
                        if (varOrder.getType() == MapleNumbers.INTPOS_CASE) {
                            // store the order, used in simple calc (e.g. $(x(t), 2))
                            int value = Integer.parseInt(varOrder.getData());
                            // Integer orders for one variable add up, e.g. $(x, 2) then $(x, 3) on
                            // the same dag gives 5.
                            order[position] += value;
                            orderDags[position] = null;
                        }
                        else {
                            // Integer and non-integer orders of one variable
                            // cannot be combined here; a non-integer order
                            // is taken as the last one.
                            order[position] = LAST_ORDER_POSITION;
                            orderDags[position] = varOrder;
                        }
                    }
                }
                break;
            default:
                // the variable is unfamiliar, we need to abort
                success = false;
                break;
            }
        }

        // check to see if there actually are variables with orders
        if (success) {
            // Success also needs a nonzero order. For example, only $(x, 0) leaves every order at
            // 0, so extraction fails. A non-integer marker of -1 counts as nonzero.
            success = false;
            for (int i = 0; i < order.length; i++) {
                if (order[i] != 0) {
                    success = true;
                    break;
                }
            }
        }

        return success;
    }

    /**
     * Method to find if a Dag variable exists in an array of dags.
     * @param vars the array of dag references.
     * @param varDiff the identifier to search for in the list of dags
     * @return an integer value when >= 0 indicates the position of the reference in
     *  in the list of dags (vars). A value less than zero indicates that the variable
     *  cannot be not found in the array.
     */
    private int findVariable(Dag[] vars, Dag varDiff) {
        // The search ends at the first null, since slots fill from the front; -1 means not found.
        int position = -1;
        for (int i = 0; i < vars.length; i++) {
            if (vars[i] == varDiff) {
                position = i;
                break;
            }
            else if (vars[i] == null) {
                break;
            }
        }

        return position;
    }

    /**
     * Adds a variable to the list of unique variables at
     * the next empty position in the array of Diff Dag variables.
     */
    private int addVariable(Dag[] vars, Dag varDiff) {
        int position = -1;

        for (int i = 0; i < vars.length; i++) {
            if (vars[i] == null) {
                vars[i] = varDiff;
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Iterates through the list of unique variables looking for
     * an identifier that matches the desired structure. If a
     * variable exists in the list, the order of the variable
     * is incremented by one. If the variable is not yet
     * in the list of unique variables, it is appended to
     * the unique variable list and the variable order is
     * set to one.
     * @param arg the Dag that contains the identifier.
     * @param vars the array holding the unique reference to
     *  a variable.
     * @param order the array holding the orders, each position
     *  matching the order with the position of the variable.
     */
    private void findVariableUpdateOrder(Dag arg, Dag[] vars, int[] order) {
        boolean acceptVariable = true;

        // Pi is not accepted as a variable.
        if (arg.getType() == MapleNumbers.NAME_CASE) {
            String data = arg.getData();
            // Pi takes no slot and adds no order.
            if (data != null && data.equals("Pi")) {
                acceptVariable = false;
            }
        }

        if (acceptVariable) {
            for (int i = 0; i < vars.length; i++) {
                if (vars[i] == arg) {
                    // Each repeat of the same dag instance raises its order by one, e.g. x, x
                    // gives order 2 in one slot.
                    order[i]++;

                    break;
                }
                else if (vars[i] == null) {
                    // Slots fill from the front with no gaps; the null checks in findVariable and
                    // buildDiffModel rely on this.
                    vars[i] = arg;
                    order[i] = 1;

                    break;
                }
            }
        }
    }

    /**
     * Counts the variables in the given functional dag that differ
     * from the given variable.
     * @param dag the dag to iterate over
     * @param var the variable to compare against
     * @return the number of other variables found
     */
    private int numFunctionVars(Dag dag, Dag var) {
        int numvars = 0;
        boolean checkSubDags = false;
        int base = 0;
        int i = 0;
        // A null dag counts as no variable.
        if (dag == null) {
            numvars = 0;
        }
        else {
            String value = dag.getData();

            switch (dag.getType()) {
            case MapleNumbers.NAME_CASE:
                if (value != null && value.equals("Pi")) {
                    break;
                }
            // Type 8 data other than Pi falls through to this comparison.
            case MapleNumbers.TABLEREF_CASE:
                // This compares printed forms, so equal dags match even as separate instances.
                // This differs from the reference checks in findVariable and
                // findVariableUpdateOrder.
                numvars = DagBuilder.lPrint(dag).equals(DagBuilder.lPrint(var)) ? 0 : 1;
                break;
            case MapleNumbers.POWER_CASE:
            case MapleNumbers.PROD_CASE:
            case MapleNumbers.SUM_CASE:
            case MapleNumbers.EXPSEQ_CASE:
                base = 0;
                checkSubDags = true;
                break;
            case MapleNumbers.FUNCTION_CASE:
            case MapleNumbers.PROC_CASE:
                // Function call. Assume the function arguments
                // contain the only variables in here
                base = 1;
                checkSubDags = true;
                break;
            default:
                numvars = 0;
                break;
            }

            if (checkSubDags) {
                for (i = base; i < dag.getLength(); i++) {
                    numvars += numFunctionVars(dag.getChild(i), var);
                }
            }
        }

        return numvars;
    }

    public static class WmiDiffSemantics implements WmiMathSemantics {
        private static final int OUTER_DIFF_FRAC_INDEX = 0;
        private static final int OUTER_DIFF_ARG_INDEX = 2;
        private static final int FRAC_DENOM_INDEX = 1;
        private static final int DVAR_VAR_INDEX = 1;
        private static final int VAR_SUP_VAR_INDEX = 0;
        private static final int VAR_SUP_ORDER_INDEX = 1;

        /**
         * Converts a diff model into a dag.
         * @param model the math model to be parsed into a Dag
         * @throws WmiNoReadAccessException indicating that model cannot be a read from state when
         *  converting model to Dag.
         * @return returns a Dag that can be parsed by the kernel.
         *
         **/
        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            Dag function = null;

            if (model != null && model.isComposite()) {

                WmiCompositeModel comp = (WmiCompositeModel) model;
                WmiMathModel arg = (WmiMathModel) comp.getChild(OUTER_DIFF_ARG_INDEX);

                WmiModel frac = comp.getChild(OUTER_DIFF_FRAC_INDEX);
                if (frac != null && frac.isComposite() && arg != null) {
                    WmiModel denomModel = ((WmiCompositeModel) frac).getChild(FRAC_DENOM_INDEX);
                    if (denomModel != null && denomModel.isComposite()) {
                        WmiCompositeModel denom = (WmiCompositeModel) denomModel;
                        // The d-boxes are parted by operator tokens, and an updated row has an input
                        // placeholder before and after them (built math has none): one slot for each
                        // d-box plus one for the expression, e.g. 5 children with 2 placeholders give 3.
                        int first = WmiModelUtil.isEmptyIdentifierModel(denom.getChild(0)) ? 1 : 0;
                        int diffArgSize = 1 + (denom.getChildCount() - WmiModelUtil.getNumEmptyIdentifiers(denom) + 1) / 2;
                        Dag[] diffArgKids = new Dag[diffArgSize];
                        diffArgKids[0] = arg.toDag();
                        WmiMathModel var;
                        WmiCompositeModel dvar;

                        // index 0 of diffArgKids is already taken by the argument
                        // so start at index 1
                        for (int i = first, j = diffArgKids.length - 1; i < denom.getChildCount(); i += 2, j--) {
                            // Reads every second child starting at the first d-box and fills
                            // diffArgKids from the end, e.g. children 1 and 3 go to slots 2 and 1.
                            var = (WmiMathModel) denom.getChild(i);

                            // A composite box holds the d operator at index 0 and the variable,
                            // plain or superscripted, at index 1, as buildDBoxRun lays it out.
                            if (var.isComposite()) {

                                dvar = (WmiCompositeModel) var;
                                var = (WmiMathModel) dvar.getChild(DVAR_VAR_INDEX);
                            }
                            // extractVarAndDegree returns null for an unrecognized box, and that
                            // null is stored as a diff argument.
                            diffArgKids[j] = extractVarAndDegree(var);
                        }

                        function = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.DIFF_FUNC_NAME, diffArgKids);
                    }
                }
            }

            // Receives null when the model is not composite or the fraction, denominator or
            // expression is missing.
            function = WmiSemanticDagUtil.handleNullDag(function, model);
            return function;
        }

        /**
         * Converts a dvar to a Dag. The model that holds a single variable that must be differentiated
         * can either be a simple identifier or a composite (such as a
         * {@link com.tallezo.mathdoc.model.math.WmiSuperscriptModel WmiSuperscriptModel}) with an exponent
         * given by the order of the dvar.
         * @param var a model representing a variable in a diff command.
         * @return returns the identifier Dag, or a Dag representing a dollar sign function with the
         * variable to be differentiated and the order with which to be differentiated.
         * @throws WmiNoReadAccessException indicating that var cannot be read from when converting to Dag.
         */
        private Dag extractVarAndDegree(WmiMathModel var) throws WmiNoReadAccessException {
            // A null var, or a box that is neither an identifier nor composite, yields null.
            Dag result = null;
            if (var != null) {
                WmiModelTag tag = var.getTag();

                // A bare identifier becomes a plain diff variable, matching a d-box with no
                // superscript.
                if (tag == WmiModelTag.MATH_IDENTIFIER) {
                    // No order superscript
                    Dag idDag = var.toDag();

                    result = idDag;
                } else if (var.isComposite()) {
                    // Order has been superscripted
                    WmiCompositeModel varComp = (WmiCompositeModel) var;
                    WmiMathModel id = (WmiMathModel) varComp.getChild(VAR_SUP_VAR_INDEX);
                    WmiMathModel order = (WmiMathModel) varComp.getChild(VAR_SUP_ORDER_INDEX);

                    if (id != null && order != null) {
                        // Child 0 is read as the variable and child 1 as the order, giving
                        // $(variable, order).
                        result = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.DOLLAR_SIGN_FUNC_NAME, id
                                .toDag(), order.toDag());
                    }
                }
            }

            return result;
        }
    }
}
