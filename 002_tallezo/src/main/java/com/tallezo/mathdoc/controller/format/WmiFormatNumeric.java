/*
 * Walks a math model tree and replaces each numeric subtree with a new model built for the
 * settings in the given math context. A model is a candidate only if it is a numeric-formatting
 * action, a numeric model, an inline math model, or a fraction while rationals are being
 * formatted, and only if its assigned semantics yield a numeric dag. That dag is rebuilt either
 * through the numeric mask builder or through the math factory, and the result is swapped into the
 * parent under a write lock. Any other composite model is searched child by child through
 * recursion, except units. Each visited model stays read-locked while it is handled, and the
 * context's style is updated along the way.
 */
package com.tallezo.mathdoc.controller.format;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiAssignedSemantics;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathActionModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.model.math.specialfunction.WmiUnitBuilder;

public class WmiFormatNumeric {

    public static void reformat(WmiModel model, WmiMathContext context, WmiMathDocumentModel document) {
        // This lock is released by the finally block at the end, so every exit path, including a
        // logged read failure, unlocks it.
        WmiModelLock.readLock(model, true);
        Dag dag = null;
        try {
            /*-
             * If the current model is numeric, a numeric formatting action,
             * an inline math model, or a fraction while rationals are being
             * formatted, then reformat it if its semantics yield a numeric dag.
             */
            WmiAttributeSet attr = model.getAttributes();
            if (attr instanceof WmiFontAttributeSet) {
                // The context is shared across the whole recursion, so its style follows the most
                // recently visited model that carries font attributes; models without them keep
                // the style set by an earlier model.
                context.setStyle((WmiFontAttributeSet) attr);
            }
            WmiMathModel result = null;
            // A fraction qualifies only when rational formatting is on; otherwise it gets no
            // numeric replacement here and falls through to the composite branch.
            if ((model instanceof WmiMathActionModel && ((WmiMathActionModel) model).getAttributesForRead().getAttribute("actiontype").equals("tallezo:numeric_formatting")) || (model instanceof WmiNumericModel) || (model instanceof WmiFractionModel && context.isApplyRational()) || (model instanceof WmiInlineMathModel)) {
                WmiMathSemantics semantics = ((WmiMathModel) model).getSemantics();
                if (semantics instanceof WmiAssignedSemantics) {
                    Dag d = ((WmiAssignedSemantics) semantics).toDag((WmiMathModel) model);
                    // The dag stays null when the semantics are not assigned or not numeric, which
                    // sends the model to the child search below.
                    if (DagUtil.isNumeric(d)) {
                        dag = d;
                    }
                }
            }
            if (dag != null) {
                /* this model is pure numeric, so reformat it */
                int type = dag.getType();
                try {
                    // The mask is used only when it is non-empty and the type passes the check.
                    // For example, type 2 with integers applied but inside a rational fails the
                    // check and goes to the factory, while type 3 needs isApplyRational and any
                    // type above 3 always qualifies.
                    if (context.getFormatMask() != null && context.getFormatMask().length() > 0 && ((type <= 2 && context.isApplyInteger() && !context.isInRational()) || (type == 3 && context.isApplyRational()) || (type > 3))) {
                        // masks applied to integers or rationals (depending on if we
                        // are applying rational numbers or integers), and always to
                        // the remaining numeric types
                        WmiNumericModel.WmiMaskBuilder maskBuilder = new WmiNumericModel.WmiMaskBuilder();
                        result = maskBuilder.createModel(dag, document, context);
                        // Only the mask path attaches the source dag as semantics here.
                        result.setSemantics(new WmiAssignedSemantics(dag));
                    } else {
                        /* create the replacement model */
                        result = WmiMathFactory.createMathModel(document, dag, context);
                    }

                    /* 
                     * if the model is inside a math wrapper model, clear the
                     * display dotm attached to the wrapper
                     */
                    WmiMathWrapperModel wrapper = (WmiMathWrapperModel) WmiModelUtil.findAncestorOfClass(model, WmiMathWrapperModel.class);
                    if (wrapper != null) {
                        wrapper.setDisplayDotM(null);
                    }
                } catch (WmiNoWriteAccessException nwae) {
                    WmiErrorLog.log(nwae);
                }
                WmiCompositeModel parent = model.getParent();
                // There is no replacement for a root model, or when the parent's write lock cannot
                // be taken.
                if (result != null && parent != null && WmiModelLock.writeLock(parent, true)) {
                    try {
                        // The index is looked up at replace time, and the replacement is not
                        // searched again.
                        parent.replaceChild(result, parent.indexOf(model));
                    } catch (WmiNoWriteAccessException nwae) {
                        WmiErrorLog.log(nwae);
                    } catch (WmiModelIndexOutOfBoundsException ioobe) {
                        WmiErrorLog.log(ioobe);
                    } finally {
                        WmiModelLock.writeUnlock(parent);
                    }
                }
            } else if (model instanceof WmiCompositeModel) {
                /* check the children for numerics */
                boolean isUnit = false;
                // units are not reformatted
                if (model instanceof WmiMathModel) {
                    WmiMathSemantics semantics = ((WmiMathModel) model).getSemantics();
                    if (semantics instanceof WmiUnitBuilder.WmiUnitSemantics) {
                        isUnit = true;
                    }
                }
                if (!isUnit) {
                    WmiCompositeModel compositeModel = (WmiCompositeModel) model;
                    // A child replaced during its own call keeps the same index, so the loop moves
                    // past it and never revisits the new model.
                    for (int i = 0; i < compositeModel.getChildCount(); i++) {
                        reformat(compositeModel.getChild(i), context, document);
                    }
                }
            }
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        } finally {
            WmiModelLock.readUnlock(model);
        }
    }
}
