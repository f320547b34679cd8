package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * The <code>WmiSemanticDagUtil</code> class describes a set of common DAG utilities which apply specifically to
 * creating a DAG to go within math semantics.
 */
public class WmiSemanticDagUtil {

    /**
     * Name dags are built once and shared. Callers embed these instances rather than creating new
     * ones.
     */
    public static final Dag ABS_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "abs", false);
    public static final Dag COMPOSITION_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "@@", false);
    public static final Dag CONJUGATE_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "conjugate", false);
    public static final Dag DIFF_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "diff", false);
    public static final Dag DOLLAR_SIGN_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "$", false);
    public static final Dag EVAL_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "eval", false);
    public static final Dag EXP_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "exp", false);
    public static final Dag FACTORIAL_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "factorial", false);
    public static final Dag PRODUCT_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "product", false);
    public static final Dag SUM_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "sum", false);
    public static final Dag INTEGRAL_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "int", false);
    public static final Dag LIMIT_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "limit", false);
    public static final Dag PIECEWISE_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "PIECEWISE", false);
    public static final Dag MATRIX_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "MATRIX", false);
    public static final Dag VECTOR_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "VECTOR", false);
    public static final Dag RTABLE_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "RTABLE", false);
    public static final Dag UNIT_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "Unit", false);
    public static final Dag CURL_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "Curl", false);
    public static final Dag GRADIENT_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "Gradient", false);
    public static final Dag DIVERGENCE_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "Divergence", false);
    public static final Dag SERIES_FUNC_NAME = Dag.createDag(MapleNumbers.NAME_CASE, null, "_SERIES", false);

    /**
     * One shared placeholder instance stands in for every missing child.
     */
    public static final Dag QUESION_MARK_DAG = Dag.createDag(MapleNumbers.NAME_CASE, null, "?", false);

    /**
     * Assembles the function name and arguments that make up a function dag.
     * 
     * @param fname
     *            The dag which contains the function name.
     * @param arg
     *            The dag which contains the arguments to this function.
     * @return The function dag.
     */
    private static Dag assembleFunction(Dag fname, Dag arg) {
        // The name is child 0 and the argument sequence is child 1.
        Dag[] functionKids = new Dag[] { fname, arg };
        return Dag.createDag(MapleNumbers.FUNCTION_CASE, functionKids, null, false);
    }

    /**
     * Creates a function dag. This function takes in an array of dags and transforms them to an expression sequence and
     * then assembles them into a function dag with the name passed in.
     * 
     * @param fname
     *            The dag which contains the name of this function.
     * @param args
     *            An array of dags which contains the arguments to this function.
     * @return A function dag object.
     */
    public static Dag createFunction(Dag fname, Dag[] args) {
        // Nulls are replaced inside the caller's array, which is changed in place.
        fillNullDags(args);
        // All arguments are wrapped in one sequence dag, so the function always has two children
        // whatever the argument count.
        Dag argExpSeq = Dag.createDag(MapleNumbers.EXPSEQ_CASE, args, null, false);
        return assembleFunction(fname, argExpSeq);
    }

    public static Dag createFunction(Dag fname, Dag arg1) {
        // The fixed-arity forms build a fresh array, so no caller-owned array is modified.
        return createFunction(fname, new Dag[] { arg1 });
    }

    public static Dag createFunction(Dag fname, Dag arg1, Dag arg2) {
        return createFunction(fname, new Dag[] { arg1, arg2 });
    }

    public static Dag createFunction(Dag fname, Dag arg1, Dag arg2, Dag arg3) {
        return createFunction(fname, new Dag[] { arg1, arg2, arg3 });
    }

    public static Dag createFunction(Dag fname, Dag arg1, Dag arg2, Dag arg3, Dag arg4) {
        return createFunction(fname, new Dag[] { arg1, arg2, arg3, arg4 });
    }

    /**
     * Creates a list from an array of dags.
     * 
     * @param listArgs
     *            An array of dags which will be the kids to this list.
     * @return A list dag.
     */
    public static Dag createList(Dag[] listArgs) {
        // Same in-place null replacement as createFunction.
        fillNullDags(listArgs);
        return Dag.createDag(MapleNumbers.LIST_CASE, listArgs, null, false);
    }

    /**
     * Creates a name dag
     * 
     * @param name
     *            The name of the dag.
     * @return The name dag.
     */
    public static Dag createName(String name) {
        return Dag.createDag(MapleNumbers.NAME_CASE, null, name, false);
    }

    /**
     * Creates an intpos dag to represent a number.
     * 
     * @param number
     *            The number to represent with the dag.
     * @return A number dag.
     */
    public static Dag createIntpos(String number) {
        // Only whitespace is trimmed, e.g. " 42 " is stored as "42". No digit or sign check
        // happens here.
        return Dag.createDag(MapleNumbers.INTPOS_CASE, null, number.trim(), false);
    }

    /**
     * Create a dag equal to (x=y)
     * 
     * @param identifier
     *            Left side of the equation.
     * @param value
     *            Right side of the equation.
     * @return Equation dag.
     */
    public static Dag createEquation(Dag identifier, Dag value) {
        // A missing side becomes the question-mark placeholder, so (x = null) gives (x = ?).
        Dag[] equationDagKids = new Dag[] { identifier, value };
        fillNullDags(equationDagKids);
        return Dag.createDag(MapleNumbers.EQUATION_CASE, equationDagKids, null, false);
    }

    /**
     * Checks if the DAG is null and implies it and returns the new dag. If the given dag is not null it simply returns
     * the passed in dag.
     * 
     * @param dag
     * @param model
     * @return the given dag, or the implied dag of the model if the given dag is null
     * @throws WmiNoReadAccessException
     */
    public static Dag handleNullDag(Dag dag, WmiMathModel model) throws WmiNoReadAccessException {
        // A non-null dag is returned unchanged and the model is not consulted.
        if (dag == null) {
            dag = WmiImpliedSemantics.getDag(model, false);
        }
        return dag;
    }

    /**
     * The models children may be null. This method checks against null model and null children in the composite. If
     * null a null model is returned. This is very useful for semantics which may be accepting of empty arguments.
     * 
     * @param model
     *            WmiModel that is typically composite.
     * @param position
     *            index of the child.
     * @return The child model, or null.
     * @throws WmiNoReadAccessException
     */
    public static WmiModel getModelSafely(WmiModel model, int position) throws WmiNoReadAccessException {
        WmiModel answer = null;
        // Null and non-composite models give null. Position is not range-checked, so it must be a
        // valid child index.
        if (model != null && model.isComposite()) {
            answer = ((WmiCompositeModel) model).getChild(position);
        }
        return answer;
    }

    /**
     * Fills the array of Dags with a DAG that represents a DAG question mark in the place of null. If the array itself
     * is null then <code>fillNullDags</code> simply returns.
     * 
     * @param dags
     */
    public static void fillNullDags(Dag[] dags) {
        // A null array is ignored and an empty one is left as is.
        if (dags != null) {
            for (int i = 0; i < dags.length; i++) {
                if (dags[i] == null) {
                    // Every null slot receives the same instance, so placeholders can be found by
                    // identity with QUESION_MARK_DAG.
                    dags[i] = QUESION_MARK_DAG;
                }
            }
        }
    }
}
