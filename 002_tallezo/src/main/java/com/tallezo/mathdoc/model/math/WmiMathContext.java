/*
 * Carries the state shared while math models are built from dags: the font style that tokens start
 * from, nesting counters for procedures and typesetting calls, and numeric format settings read
 * from the style. It also keeps the first recoverable error and the bookkeeping for subexpression
 * labels and assumptions. Counters are raised and lowered around nested builds and never drop
 * below zero. createSubexpressionLabel and makeAssumption collect labels and names while models
 * are built. reportSubexpressions and reportAssumptions turn what was collected before they are
 * called into legend rows.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiNumericFormattingAttributeSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The state that math models are built with: the font style the tokens inherit, the nesting of
 * procedures and typesetting calls, numeric formatting, subexpression labels, assumptions and a
 * recoverable error noticed during the build.
 */
public class WmiMathContext {

    /** Attribute codes of createAttributes. */
    private static final int ITALIC_IDENTIFIER = 0;
    private static final int UPRIGHT_IDENTIFIER = 1;
    private static final int NUMBER = 2;
    private static final int OPERATOR = 3;
    private static final int KEYWORD_OPERATOR = 4;
    private static final int NORMAL_OPERATOR = 5;
    private static final int STRING = 6;

    private static final String LABEL_PREFIX = "%";

    private WmiFontAttributeSet style;

    private int procCount = 0;
    private boolean operatorProc = false;
    private int typesettingCount = 0;
    private boolean inRational = false;
    private boolean syntaxMapping = true;
    private boolean splitModel = false;

    private RuntimeException recoverableError = null;

    /**
     * Dags seen more than once; only these can be labelled. Membership uses the dags' equals and
     * hashCode.
     */
    private HashSet duplicates = new HashSet();
    /**
     * Maps each labelled dag to its label number; the map's size gives the next number.
     */
    private HashMap labels = new HashMap();
    /**
     * Models in label order: the entry at index i belongs to label number i + 1.
     */
    private ArrayList labelledModels = new ArrayList();
    private ArrayList assumptions = new ArrayList();

    public WmiMathContext(WmiFontAttributeSet style) {
        // A null style is replaced by an empty math attribute set, so a new context starts with a
        // style. setStyle can still put null back, and createAttributes and getFormatAttribute
        // allow for that.
        this.style = style != null ? style : new WmiMathAttributeSet();
    }

    public WmiFontAttributeSet getStyle() {
        return style;
    }

    public void setStyle(WmiFontAttributeSet style) {
        this.style = style;
    }

    /**
     * Creates the attributes of a new token: the context style with the font style that the kind
     * of token calls for.
     *
     * @param code one of ITALIC_IDENTIFIER ... STRING
     */
    public WmiMathAttributeSet createAttributes(int code) {
        // Starts from the context style, or from empty attributes when the style is null.
        WmiMathAttributeSet attrs = (style != null) ? new WmiMathAttributeSet(style) : new WmiMathAttributeSet();
        // Italic is set on or off explicitly for every code, and only ITALIC_IDENTIFIER turns it
        // on. An italic context style therefore never reaches numbers, operators or strings.
        // KEYWORD_OPERATOR also turns bold on.
        attrs.setStyle(WmiFontAttributeSet.ITALIC_STYLE, code == ITALIC_IDENTIFIER);
        if (code == KEYWORD_OPERATOR) {
            attrs.setStyle(WmiFontAttributeSet.BOLD_STYLE, true);
        }
        return attrs;
    }

    /*
     * Procedures
     */

    public void incrementProcCounter() {
        procCount++;
    }

    public void decrementProcCounter() {
        // An extra decrement stops at zero instead of making the count negative.
        if (procCount > 0) {
            procCount--;
        }
    }

    public int getProcCount() {
        return procCount;
    }

    public boolean isInProc() {
        return procCount > 0;
    }

    /**
     * While an operator (arrow) procedure is built, its body uses the math notation.
     */
    public void setOperatorProc(boolean operatorProc) {
        this.operatorProc = operatorProc;
    }

    public boolean useProcRules() {
        // Procedure rules apply only inside at least one procedure and not while an operator
        // procedure is built; for example, procCount 2 with operatorProc true gives false.
        return procCount > 0 && !operatorProc;
    }

    /*
     * Typesetting
     */

    public void incrementTypesettingCounter() {
        typesettingCount++;
    }

    public void decrementTypesettingCounter() {
        if (typesettingCount > 0) {
            typesettingCount--;
        }
    }

    public int getTypesettingCount() {
        return typesettingCount;
    }

    public boolean isMaple11OrLater() {
        return true;
    }

    public int getRenderMode() {
        return 0;
    }

    public boolean isSyntaxMappingEnabled() {
        return syntaxMapping;
    }

    public void enableSyntaxMapping(boolean enable) {
        syntaxMapping = enable;
    }

    public boolean isSplittingModel() {
        return splitModel;
    }

    public void setSplitModel(boolean split) {
        splitModel = split;
    }

    public boolean isOperatorPaddingEnabled() {
        return true;
    }

    public String getImaginaryUnit() {
        return "I";
    }

    /*
     * Numeric formatting, read from the style
     */

    private Object getFormatAttribute(String key) {
        return (style != null) ? style.getAttribute(key) : null;
    }

    private boolean isFormatFlagSet(String key) {
        Object value = getFormatAttribute(key);
        // The value's text is read with Boolean.valueOf, so "true" in any letter case sets the
        // flag, while a missing value or any other text reads as false.
        return value != null && Boolean.valueOf(value.toString()).booleanValue();
    }

    public String getFormatMask() {
        Object mask = getFormatAttribute(WmiNumericFormattingAttributeSet.OUTPUT_MASK);
        return (mask != null) ? mask.toString() : null;
    }

    public boolean isApplyInteger() {
        return isFormatFlagSet(WmiNumericFormattingAttributeSet.APPLY_INTEGER);
    }

    public boolean isApplyRational() {
        return isFormatFlagSet(WmiNumericFormattingAttributeSet.APPLY_RATIONAL);
    }

    public boolean isEngineeringNotation() {
        return isFormatFlagSet(WmiNumericFormattingAttributeSet.ENGINEERING_NOTATION);
    }

    public boolean isApplyNumericFormattingOnBuild() {
        // Formatting is applied during the build only when the style carries an output mask.
        return getFormatMask() != null;
    }

    public boolean isInRational() {
        return inRational;
    }

    public void setInRational(boolean inRational) {
        this.inRational = inRational;
    }

    /*
     * Recoverable errors
     */

    public void recordRecoverableError(RuntimeException error) {
        // Only the first error is kept; later ones are dropped, so the earliest cause is the one
        // reported.
        if (recoverableError == null) {
            recoverableError = error;
        }
    }

    public boolean hasRecoverableErrorOccured() {
        return recoverableError != null;
    }

    public RuntimeException getRecoverableError() {
        return recoverableError;
    }

    /*
     * Subexpression labels
     */

    public boolean isSubexpressionLabellingActive() {
        return WmiMathFactory.isSubexpressionLabellingOn();
    }

    public void addDuplicate(Dag dag) {
        duplicates.add(dag);
    }

    /**
     * A repeated subexpression is labelled when its text is at least the label width long.
     */
    public boolean shouldSubExpressionLabel(WmiMathModel model, Dag dag) {
        // All four checks must hold: labelling is on, a dag is given, the dag was recorded as a
        // duplicate, and its estimated text is at least the label width.
        return isSubexpressionLabellingActive() && dag != null && duplicates.contains(dag)
            && textLength(dag) >= WmiMathFactory.getLabelWidth();
    }

    /**
     * Estimates the printed length. A leaf counts the characters of its data (zero when null), and
     * a node adds its children's lengths plus one for each gap between them. For a node with
     * leaves "ab" and "c" the result is 2 + 1 + 1 = 4.
     */
    private static int textLength(Dag dag) {
        int length = 0;
        if (dag.getLength() == 0) {
            String data = dag.getData();
            length = (data != null) ? data.length() : 0;
        } else {
            for (int i = 0; i < dag.getLength(); i++) {
                Dag child = dag.getChild(i);
                // one character for the operator or separator between children
                length += (child != null ? textLength(child) : 0) + (i > 0 ? 1 : 0);
            }
        }
        return length;
    }

    /**
     * Replaces the model by its label (%1, %2, ...); the same subexpression gets the same label.
     */
    public WmiMathModel createSubexpressionLabel(WmiMathModel model, Dag dag) {
        // Numbers come from the map size, so the first new dag gets 1 and the next gets 2. A dag
        // seen before reuses its number and its model is not recorded again, which keeps
        // labelledModels in step with the numbers.
        Integer number = (Integer) labels.get(dag);
        if (number == null) {
            number = Integer.valueOf(labels.size() + 1);
            labels.put(dag, number);
            labelledModels.add(model);
        }
        return WmiMathFactory.createMathIdentifierToken(model.getDocument(), LABEL_PREFIX + number, this);
    }

    public boolean needsSubexpressionLabelDetails() {
        return !labelledModels.isEmpty();
    }

    /**
     * The legend of the labels: "%1 = ..." for each label, separated by commas.
     */
    public WmiModel reportSubexpressions(WmiMathDocumentModel doc) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // For two labelled models A and B the row holds %1, =, A, a comma, %2, =, B, seven
        // children in all. The label text is rebuilt from the index, relying on the order kept by
        // createSubexpressionLabel.
        ArrayList kids = new ArrayList();
        for (int i = 0; i < labelledModels.size(); i++) {
            if (i > 0) {
                kids.add(WmiMathFactory.createMathOperatorToken(doc, ",", this));
            }
            kids.add(WmiMathFactory.createMathIdentifierToken(doc, LABEL_PREFIX + (i + 1), this));
            kids.add(WmiMathFactory.createMathOperatorToken(doc, "=", this));
            kids.add(labelledModels.get(i));
        }
        return createRow(doc, kids);
    }

    /*
     * Assumptions
     */

    public void makeAssumption(String name) {
        // Each name is kept once, in the order it was first assumed, compared with equals.
        if (!assumptions.contains(name)) {
            assumptions.add(name);
        }
    }

    public boolean needsAssumptionSummary() {
        return !assumptions.isEmpty();
    }

    /**
     * The legend "with assumptions on x, y and z".
     */
    public WmiModel reportAssumptions(WmiMathDocumentModel doc) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // For x, y and z the row reads "with assumptions on x, y and z". A comma goes before every
        // name except the first and the last, and " and " goes before the last. A single name gets
        // no separator.
        ArrayList kids = new ArrayList();
        kids.add(WmiMathFactory.createMathTextToken(doc, "with assumptions on ", this));
        for (int i = 0; i < assumptions.size(); i++) {
            if (i > 0) {
                kids.add(WmiMathFactory.createMathTextToken(doc, (i == assumptions.size() - 1) ? " and " : ", ", this));
            }
            kids.add(WmiMathFactory.createMathIdentifierToken(doc, (String) assumptions.get(i), this));
        }
        return createRow(doc, kids);
    }

    /**
     * Wraps the kids in an inline math row. If the row cannot be built, the failure is logged and
     * null is returned, so the report methods can return null.
     */
    private static WmiModel createRow(WmiMathDocumentModel doc, ArrayList kids) {
        WmiModel row = null;
        try {
            row = new WmiInlineMathModel(doc, (WmiModel[]) kids.toArray(new WmiModel[kids.size()]));
        } catch (WmiInvalidModelInitializationException e) {
            WmiErrorLog.log(e);
        }
        return row;
    }
}
