/*
 * Writes inline math models as Content MathML, choosing the markup from each model's
 * Typesetting:-msemantics attribute. openModel maps that value through semanticMap to an element
 * name and pushes it on tagStack. It then either writes a bare opening tag or hands the model to
 * an exporter from exporterFactoryMap, which writes the opening markup and often exports chosen
 * children itself through the formatter's processModel. The exporter's result replaces the stacked
 * name, keeps it (null) or empties it (""), and closeModel pops that name to write the closing
 * tag. openModel and closeModel share tagStack and the processChildren flag, so they must be
 * called in matching pairs, with processChildModels asked in between to learn whether the normal
 * child export should run.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;
import com.tallezo.util.WmiMathEntityNameMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Per-instance state is only tagStack and processChildren. The lookup tables are static, filled
 * once when the class loads, and hold one exporter instance per entry. Those exporters keep no
 * per-call fields, so each instance is shared by every export.
 */
public class WmiContentMathMLInlineMathExportAction extends WmiMathMLExportAction {

    /**
     * Maps a semantic attribute value to a Content MathML element name, and several values share
     * one element: rational, complex-polar and complex-cartesian all become cn. A value with no
     * entry yields the empty tag, which writes nothing at open or close.
     */
    private static HashMap semanticMap = new HashMap();
    /**
     * False while the model just opened has an exporter that already wrote the children it needs.
     * processChildModels reports it, and closeModel sets it back to true.
     */
    private boolean processChildren = true;
    /**
     * Element name to exporter. A name with no entry here, such as fn or declare, gets only a bare
     * opening tag from openModel and the matching closing tag from closeModel.
     */
    private static HashMap exporterFactoryMap;
    /**
     * Holds semantic values, not element names, whose exporters write every child they need, so
     * the normal child export is switched off for them. For example, integral is listed although
     * its element is int.
     */
    private static ArrayList skipProcessChildrenList;
    /**
     * One open element name per open model, so closeModel knows what to close. An exporter's
     * returned tag may replace the top entry, and an empty entry closes nothing.
     */
    private Stack tagStack = new Stack();

    static {
        semanticMap.put("rational", "cn");
        semanticMap.put("complex-polar", "cn");
        semanticMap.put("complex-cartesian", "cn");
        semanticMap.put("function", "apply");
        semanticMap.put("prefix", "apply");
        semanticMap.put("infix", "infix");
        semanticMap.put("cartesianproduct", "infix");
        semanticMap.put("postfix", "apply");
        semanticMap.put("integral", "int");
        semanticMap.put("forall", "forall");
        semanticMap.put("list", "list");
        semanticMap.put("list-numeric", "list");
        semanticMap.put("list-lexicographic", "list");
        semanticMap.put("fn", "fn");
        semanticMap.put("bound-variable", "bvar");
        semanticMap.put("condition", "condition");
        semanticMap.put("declare", "declare");
        semanticMap.put("lambda", "lambda");
        semanticMap.put("abs", "abs");
        semanticMap.put("ceiling", "ceiling");
        semanticMap.put("floor", "floor");
        semanticMap.put("card", "card");
        semanticMap.put("quotient", "quotient");
        semanticMap.put("exists", "exists");
        semanticMap.put("condition", "condition");
        semanticMap.put("diff", "diff");
        semanticMap.put("degree", "degree");
        semanticMap.put("curl", "curl");
        semanticMap.put("moment", "moment");
        semanticMap.put("partialdiff", "partialdiff");
        semanticMap.put("divergence", "divergence");
        semanticMap.put("limit", "limit");
        semanticMap.put("laplacian", "laplacian");
        semanticMap.put("log", "log");
        semanticMap.put("product", "product");
        semanticMap.put("sum", "sum");
        semanticMap.put("tendsto", "tendsto");
        semanticMap.put("determinant", "determinant");

        // FencedExporter and LargeOpExporter each serve several names and tell them apart by the
        // semantic or the tag passed to export.
        exporterFactoryMap = new HashMap();
        exporterFactoryMap.put("apply", new ApplyExporter());
        exporterFactoryMap.put("cn", new CnExporter());
        exporterFactoryMap.put("lambda", new LambdaExporter());
        exporterFactoryMap.put("list", new ListExporter());
        exporterFactoryMap.put("abs", new FencedExporter());
        exporterFactoryMap.put("ceiling", new FencedExporter());
        exporterFactoryMap.put("floor", new FencedExporter());
        exporterFactoryMap.put("card", new FencedExporter());
        exporterFactoryMap.put("quotient", new FencedExporter());
        exporterFactoryMap.put("int", new IntegralExporter());
        exporterFactoryMap.put("forall", new ForAllExporter());
        exporterFactoryMap.put("exists", new ExistsExporter());
        exporterFactoryMap.put("condition", new ConditionExporter());
        exporterFactoryMap.put("diff", new DiffExporter());
        exporterFactoryMap.put("bvar", new BVarExporter());
        exporterFactoryMap.put("degree", new DegreeExporter());
        exporterFactoryMap.put("curl", new CurlExporter());
        exporterFactoryMap.put("moment", new MomentExporter());
        exporterFactoryMap.put("partialdiff", new PartialDiffExporter());
        exporterFactoryMap.put("infix", new InfixExporter());
        exporterFactoryMap.put("divergence", new DivergenceExporter());
        exporterFactoryMap.put("limit", new LimitExporter());
        exporterFactoryMap.put("laplacian", new LaplacianExporter());
        exporterFactoryMap.put("log", new LogExporter());
        exporterFactoryMap.put("product", new LargeOpExporter());
        exporterFactoryMap.put("sum", new LargeOpExporter());
        exporterFactoryMap.put("tendsto", new TendsToExporter());
        exporterFactoryMap.put("determinant", new DeterminantExporter());

        // sum, product, log, limit, abs, ceiling, floor and card are absent from this list. Their
        // exporters write only the head and bounds, and rely on the normal child export for the
        // operands.
        skipProcessChildrenList = new ArrayList();
        skipProcessChildrenList.add("lambda");
        skipProcessChildrenList.add("integral");
        skipProcessChildrenList.add("forall");
        skipProcessChildrenList.add("exists");
        skipProcessChildrenList.add("diff");
        skipProcessChildrenList.add("quotient");
        skipProcessChildrenList.add("curl");
        skipProcessChildrenList.add("moment");
        skipProcessChildrenList.add("infix");
        skipProcessChildrenList.add("cartesianproduct");
        skipProcessChildrenList.add("partialdiff");
        skipProcessChildrenList.add("divergence");
        skipProcessChildrenList.add("condition");
        skipProcessChildrenList.add("laplacian");
        skipProcessChildrenList.add("tendsto");
        skipProcessChildrenList.add("determinant");
        skipProcessChildrenList.add("list");

    }

    /**
     * Reads the semantic, pushes its element name and writes the opening markup. Example: semantic
     * function maps to apply, whose ApplyExporter writes <apply> plus the head and returns null,
     * so apply stays on the stack. Because function is not in the skip list, the operands then
     * come from the normal child export.
     */
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        String tag;
        try {
            WmiInlineMathModel mathModel = (WmiInlineMathModel)model;
            WmiMathAttributeSet attributes = (WmiMathAttributeSet)model.getAttributesForRead();
            String semantic = (String)attributes.getAttribute("Typesetting:-msemantics");

            tag = (String)semanticMap.get(semantic);
            // A semantic with no entry, including a missing one, becomes the empty tag. It is
            // still pushed, so the matching closeModel pops its own entry rather than an outer
            // model's.
            tag = tag == null ? "" : tag;
            // Pushed before the exporter runs so that the exporter's returned tag can replace it.
            tagStack.push(tag);
            WmiContentMathMLExporter exporter = (WmiContentMathMLExporter)exporterFactoryMap.get(tag);
            
            if (exporter != null) {
                // The cn semantics are not in the skip list, so the flag is cleared here by tag
                // instead.
                if(tag.equals("cn")) { //some cn processing created sub elements
                    processChildren = false;
                }
                // The exporter writes to the formatter directly and may export children itself. A
                // non-null result replaces the pushed tag: IntegralExporter turns int into apply,
                // so closeModel writes </apply>.
                String newTag = exporter.export(tag, formatter, semantic, mathModel);
                if (newTag != null) {
                    tagStack.pop();
                    tagStack.push(newTag);
                }
                // The lookup uses the semantic value, not the mapped tag.
                if (skipProcessChildrenList.contains(semantic)) {
                    processChildren = false;
                }
            }
            else if(!tag.equals("")){
                // Without an exporter only the bare opening tag is written, and the children
                // follow through the normal export. For example, semantic fn writes <fn>.
                formatter.writeBinary("<" + tag + ">");
            }
        } catch (WmiNoReadAccessException e) {
            // A read failure is logged rather than rethrown, so only IOException leaves this
            // method.
            WmiErrorLog.log(e);
        }
    }

    /**
     * Pops the name pushed by openModel and writes its closing tag with a leading space. An empty
     * name writes nothing, which is how InfixExporter, having closed its own apply elements, gets
     * no extra closing tag.
     */
    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        String tag;
        try {
            // An empty identifier model pops nothing.
            if (!WmiModelUtil.isEmptyIdentifierModel(model)) {
                tag = (String)tagStack.pop();
                if(!tag.equals("")){
                    formatter.writeBinary(" </" + tag + ">");
                }
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        // Reset on every close, even after a failed read, so a skip set by one model does not
        // carry over to the next.
        processChildren = true;
    }

    /**
     * Asked between openModel and closeModel. It is true unless the model just opened is a cn or
     * has a semantic in the skip list.
     */
    public boolean processChildModels() {
        return processChildren;
    }

    /**
     * Writes the determinant head and the first entry of the fenced third child. determinant is in
     * the skip list, so nothing else of the model is exported.
     */
    private static class DeterminantExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><determinant/>");
            WmiMathFencedModel fencedModel = (WmiMathFencedModel)model.getChild(2);
            ((WmiMathMLContentFormatter)formatter).processModel(fencedModel.getChild(0));
            return "apply";
        }

    }

    /**
     * Names the arrow by the entity of the operator's first character: LowerRightArrow adds
     * type='above', and any other operator gives a plain tendsto. The operands on either side,
     * children 0 and 2, follow, and tendsto is in the skip list.
     */
    private static class TendsToExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><tendsto");
            WmiMathOperatorModel operatorModel = (WmiMathOperatorModel)model.getChild(1);
            String entity = WmiMathEntityNameMapper.getEntityName(operatorModel.getTokenContents().charAt(0));
            if(entity.equals("LowerRightArrow")) {
                formatter.writeBinary(" type='above'/>");
            } else {
                formatter.writeBinary("/>");
            }
            ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(0));
            ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(2));
            return "apply";
        }

    }
    
    /**
     * Shared by sum and product, with the element name taken from the tag. The operands come from
     * the normal child export, which runs because neither semantic is in the skip list. The bound
     * variable and the limits sit under and over the operator (i = low, or i alone, under it, up
     * over it), where that export does not go (an under-over has no action), so they are written
     * here.
     */
    private static class LargeOpExporter implements WmiContentMathMLExporter {

        /**
         * With tag sum this writes <apply><sum/>. The bounds are searched for only inside the
         * first child, the under-over that holds the operator.
         */
        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><" + tag + "/>");
            // Each search returns the first descendant carrying that semantic, or null when the
            // bound is absent.
            WmiModel low = WmiModelUtil.findFirstDescendantWithAttribute(model.getChild(0), "Typesetting:-msemantics", "lowlimit");
            WmiModel up = WmiModelUtil.findFirstDescendantWithAttribute(model.getChild(0), "Typesetting:-msemantics", "uplimit");
            // A bvar is written when either limit exists. With neither limit, the apply holds only
            // the head and the operands from the normal export.
            if (low != null || up != null) {
                formatter.writeBinary("<bvar>");
                ((WmiMathMLContentFormatter)formatter).processModel(firstItem((WmiInlineMathModel)((WmiUnderOverModel)model.getChild(0)).getChild(1)));
                formatter.writeBinary("</bvar>");
            }
            if (low != null) {
                // The row marked lowlimit is not exported itself; its first child is wrapped
                // instead, and the uplimit row below is handled the same way.
                formatter.writeBinary("<lowlimit>");
                ((WmiMathMLContentFormatter)formatter).processModel(((WmiInlineMathModel)low).getChild(0));
                formatter.writeBinary("</lowlimit>");
            }
            if (up != null) {
                formatter.writeBinary("<uplimit>");
                ((WmiMathMLContentFormatter)formatter).processModel(((WmiInlineMathModel)up).getChild(0));
                formatter.writeBinary("</uplimit>");
            }
            // Returning apply replaces sum or product on the stack, so closeModel closes with
            // </apply> after the operands.
            return "apply";
        }

    }    

    /**
     * Writes only the head. log is not in the skip list, so the normal child export supplies the
     * operands, and closeModel, holding apply, closes the element.
     */
    private static class LogExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><log/>");
            return "apply";
        }

    }
    
    /**
     * Writes the head and exports child 1 as the only operand. laplacian is in the skip list, so
     * no other child is exported.
     */
    private static class LaplacianExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><laplacian/>");
            ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(1));
            return "apply";
        }

    }    
    
    /**
     * Writes the head and a lowlimit, or the bvar and the condition; limit is not in the skip list,
     * so the children are exported normally, but that export does not enter the under-over, where
     * x -> a stands under lim (from a lowlimit: the row of a marked condition, after its variable;
     * from a condition: the marked condition row itself, holding x -> a).
     */
    private static class LimitExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><limit/>");
            // Only the first descendant of child 0 marked condition counts. With none, just the
            // head is written and the operands come from the normal child export.
            WmiModel condition = WmiModelUtil.findFirstDescendantWithAttribute(model.getChild(0), "Typesetting:-msemantics", "condition");
            // variable is the first item of the row holding the condition. When that item is the
            // condition itself, the second branch below is taken.
            WmiModel variable = condition != null ? firstItem((WmiInlineMathModel)condition.getParent()) : null;
            // Example: a row holding x followed by a condition row whose first child is a gives a
            // bvar wrapping the export of x and a lowlimit wrapping the export of a.
            if (variable != null && variable != condition) {
                formatter.writeBinary("<bvar>");
                ((WmiMathMLContentFormatter)formatter).processModel(variable);
                formatter.writeBinary("</bvar><lowlimit>");
                ((WmiMathMLContentFormatter)formatter).processModel(((WmiInlineMathModel)condition).getChild(0));
                formatter.writeBinary("</lowlimit>");
            } else if (condition != null) {
                formatter.writeBinary("<bvar>");
                ((WmiMathMLContentFormatter)formatter).processModel(firstItem((WmiInlineMathModel)((WmiInlineMathModel)condition).getChild(0)));
                formatter.writeBinary("</bvar>");
                ((WmiMathMLContentFormatter)formatter).processModel(condition);
            }
            return "apply";
        }

    }

    /**
     * Writes the head and exports child 2 as the only operand. divergence is in the skip list, so
     * no other child is exported.
     */
    private static class DivergenceExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><divergence/>");
            ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(2));
            return "apply";
        }

    }

    /**
     * Rebuilds a flat row of operand, operator, operand and so on into nested apply elements by
     * operator precedence. The XML is assembled in expandBuffer, while startIndex and endIndex
     * mark the text of the most recent right operand. A tighter operator replaces that text, and a
     * repeated operator extends it.
     */
    private static class InfixExporter implements WmiContentMathMLExporter {

        /**
         * Keyed as &name;, and a larger number binds tighter. An operator with no entry gets 0, so
         * any listed operator that follows it binds tighter and nests inside.
         */
        private static HashMap precedenceMap = new HashMap();
        /**
         * Turns entity names and labels into element names, so equals becomes eq and mod becomes
         * rem. A name without an entry is used as the element name unchanged.
         */
        private static HashMap operatorMap = new HashMap();
        static {
            operatorMap.put("excl", "factorial");
            operatorMap.put("sdot", "times");
            operatorMap.put("&InvisibleTimes;", "times");
            operatorMap.put("equals", "eq");
            operatorMap.put("equiv", "equivalent");
            operatorMap.put("ge", "geq");
            operatorMap.put("le", "leq");
            operatorMap.put("ne", "neq");
            operatorMap.put("verbar", "factorof");
            operatorMap.put("CircleTimes", "outerproduct");
            operatorMap.put("period", "scalarproduct");
            operatorMap.put("bigcup", "union");
            operatorMap.put("bigcap", "intersect");
            operatorMap.put("nsub", "notprsubset");
            operatorMap.put("NotSubsetEqual", "notsubset");
            operatorMap.put("subset", "prsubset");
            operatorMap.put("setmn", "setdiff");
            operatorMap.put("sube", "subset");
            operatorMap.put("Implies", "implies");
            operatorMap.put("compfn", "compose");
            operatorMap.put("mod", "rem");


            precedenceMap.put("&uminus0;", new Integer(13));
            precedenceMap.put("&factorial;", new Integer(12));
            precedenceMap.put("&power;", new Integer(11));
            precedenceMap.put("&compose;", new Integer(11));
            precedenceMap.put("&divide;", new Integer(10));
            precedenceMap.put("&times;", new Integer(10));
            precedenceMap.put("&outerproduct;", new Integer(10));
            precedenceMap.put("&scalarproduct;", new Integer(10));
            precedenceMap.put("&vectorproduct;", new Integer(10));
            precedenceMap.put("&cartesianproduct;", new Integer(10));
            precedenceMap.put("&intersect;", new Integer(10));
            precedenceMap.put("&plus;", new Integer(9));
            precedenceMap.put("&minus;", new Integer(9));
            precedenceMap.put("&union;", new Integer(9));
            precedenceMap.put("&rem;", new Integer(8));
            precedenceMap.put("&subset;", new Integer(7));
            precedenceMap.put("&lt;", new Integer(6));
            precedenceMap.put("&leq;", new Integer(6));
            precedenceMap.put("&gt;", new Integer(6));
            precedenceMap.put("&geq;", new Integer(6));
            precedenceMap.put("&equals;", new Integer(6));
            precedenceMap.put("&neq;", new Integer(6));
            precedenceMap.put("&equivalent;", new Integer(6));
            precedenceMap.put("&approx;", new Integer(6));
            precedenceMap.put("&in;", new Integer(6));
            precedenceMap.put("&factorof;", new Integer(6));
            precedenceMap.put("&not;", new Integer(5));
            precedenceMap.put("&and;", new Integer(4));
            precedenceMap.put("&or;", new Integer(3));
            precedenceMap.put("&xor;", new Integer(2));
            precedenceMap.put("&implies;", new Integer(1));
        }

        /**
         * Operators sit at odd indices, with operands i - 1 and i + 1 around each, and odd
         * children that are not operators are skipped. Worked for a + b op c, where op maps to
         * times and the operand texts are A, B and C. + squeezes to <apply><plus/>AB</apply>, with
         * the span on B. times has 10, above 9, so B is deleted and <apply><times/>BC</apply> is
         * inserted there, giving <apply><plus/>A<apply><times/>BC</apply></apply>.
         */
        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {

            StringBuffer expandBuffer = new StringBuffer();
            // A scratch writer is pushed for the whole loop. Each operand export below pushes its
            // own writer, and the assembled text reaches the formatter only after this one is
            // popped.
            formatter.pushWriter(new StringWriter());
            String lastOp = null;
            // MAX_VALUE keeps the first operator from expanding, and with lastOp null it always
            // takes the squeeze branch.
            int lastPrec = Integer.MAX_VALUE;
            int startIndex = 0;
            int endIndex = 0;
            int index = 0;
            // The squeeze and expand branches set this empty because they close their own apply
            // elements. The repeat branch can only follow one of them, so "apply" survives only
            // when no operator child is handled.
            String returnTag = "apply";
            for (int i = 1; i < model.getChildCount(); i = i + 2) {
                WmiModel child = model.getChild(i);
                if (child.getTag() == WmiModelTag.MATH_OPERATOR) {

                    StringWriter innerWriter = new StringWriter();
                    StringBuffer innerBuffer = new StringBuffer();
                    StringWriter outerWriter = new StringWriter();
                    StringBuffer outerBuffer = new StringBuffer();

                    WmiMathOperatorModel operator = (WmiMathOperatorModel)child;
                    String op = ((WmiMathOperatorModel)child).getTokenContents();
                    // A blank token falls back to the operator's semantic label.
                    if(op.trim().equals("")) {
                        op = operator.getSemanticLabel();
                    }
                    // A single character is replaced by its entity name, which operatorMap may
                    // then rename.
                    if (op.length() == 1) {
                        op = WmiMathEntityNameMapper.getEntityName(op.charAt(0));
                    }
                    if (operatorMap.containsKey(op)) {
                        op = (String)operatorMap.get(op);
                    }
                    
                    // times becomes vectorproduct when its neighbours carry the vector semantic,
                    // or cartesianproduct inside a cartesianproduct row. Both keep precedence 10,
                    // the same as times.
                    if (op.equals("times")) {
                        if (hasVectorParameters(operator)) {
                            op = "vectorproduct";
                        }
                        else if(semantic == "cartesianproduct") {
                            op = "cartesianproduct";
                        }                        
                    }        

                    // For example, op times looks up &times; and gets 10, while leq looks up &leq;
                    // and gets 6.
                    Integer precValue = (Integer)precedenceMap.get("&" + op + ";");
                    int opPrec = precValue != null ? precValue.intValue() : 0;

                    // Expand: this operator binds tighter than the last one, so it takes the last
                    // right operand as its own left operand.
                    if (opPrec > lastPrec) {  //expand

                        // delete the last expansion
                        expandBuffer.delete(startIndex,endIndex);

                        formatter.pushWriter(innerWriter);
                        // The left operand, child i - 1, is exported again into innerWriter to
                        // replace the deleted copy inside the new apply.
                        innerBuffer.append("<apply><" + op + "/>");
                        // i starts at 1, so this holds for every operator.
                        if (i > 0) {
                            ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(i - 1));
                        }
                        formatter.popWriter();
                        innerBuffer.append(innerWriter.toString());

                        // An operator that is the row's last child has no right operand, and its
                        // apply is closed at once.
                        if (i < model.getChildCount() - 1) {
                            formatter.pushWriter(outerWriter);
                            ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(i + 1));
                            formatter.popWriter();
                            outerBuffer.append(outerWriter.toString() + "</apply>");
                        }
                        else {
                            outerBuffer.append("</apply>");
                        }
                        
                        // save the expanded xml with the indexes
                        expandBuffer.insert(startIndex, innerBuffer.toString() + outerBuffer.toString());
                        // The new span covers only the right operand inside the new apply,
                        // excluding its </apply>. A still tighter operator therefore nests one
                        // level deeper, and a repeat of this one inserts before that closing tag.
                        // With no right operand the span is empty.
                        startIndex = startIndex + innerBuffer.length();
                        endIndex = startIndex + outerBuffer.length() - "</apply>".length();
                            
                        returnTag = "";
                    }
                    else if (lastOp != null && op.equals(lastOp)) { //same operator as before
                        // An operator equal to the previous one inserts its right operand just
                        // before the closing tag of the innermost open apply, making it n-ary: a + b + c
                        // gives one plus apply with three operands. The span then covers the inserted operand.
                        formatter.pushWriter(outerWriter);
                        ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(i + 1));
                        formatter.popWriter();
                        outerBuffer.append(outerWriter.toString());
                        expandBuffer.insert(endIndex, outerBuffer.toString());
                        startIndex = endIndex;
                        endIndex = startIndex + outerBuffer.length();
                    }
                    else {//squeeze
                        // Squeeze: this operator binds no tighter than the last, or differs from
                        // it at equal precedence. Everything built so far becomes its left operand
                        // by prepending the head. Example: a + b - c gives
                        // <apply><minus/><apply><plus/>AB</apply>C</apply>, grouping left to
                        // right.
                        expandBuffer.insert(0, "<apply><" + op + "/>");
                        // Only the first operator exports a left operand, since later ones take
                        // the whole buffer. Otherwise innerWriter stays empty and adds nothing to
                        // outerBuffer below.
                        if(i==1) {
                            formatter.pushWriter(innerWriter);
                            ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(i - 1));
                            formatter.popWriter();
                        }
                        formatter.pushWriter(outerWriter);
                        ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(i + 1));
                        formatter.popWriter();
                        outerBuffer.append(innerWriter.toString() + outerWriter.toString() + "</apply>");

                        // The span covers the right operand text written by this step, which a later
                        // tighter operator replaces.
                        startIndex = expandBuffer.length() + innerWriter.toString().length();
                        endIndex = startIndex + outerWriter.toString().length();
                        expandBuffer.append(outerBuffer);
                        returnTag = "";
                    }
                    // Remembered so that a repeat of the same operator joins its apply instead of
                    // nesting.
                    lastOp = op;
                    lastPrec = opPrec;
                }
            }
            // Pops the scratch writer pushed on entry, then writes the assembled XML in one piece.
            formatter.popWriter();
            formatter.writeBinary(expandBuffer.toString());
            return returnTag;
            
        }
        
    

    /**
     * Looks at the operator's neighbours in its parent row. The left one must carry the vector
     * semantic, and the right one must too when the operator has one.
     */
    private static boolean hasVectorParameters(WmiMathOperatorModel op) throws WmiNoReadAccessException {
        WmiInlineMathModel inlineModel = (WmiInlineMathModel)op.getParent();
        int opIndex = inlineModel.indexOf(op);
        boolean result = false;
        String semantic;
        if (opIndex > 0) {
            WmiModel left = inlineModel.getChild(opIndex - 1);
            semantic = (String)((WmiMathAttributeSet)((WmiMathModel)left).getAttributesForRead()).getAttribute("Typesetting:-msemantics");
            if (semantic != null && semantic.equals("vector")) {
                result = true;
               
            }
        }
        if (result && opIndex < inlineModel.getChildCount() - 1) {
            WmiModel right = inlineModel.getChild(opIndex + 1);
            semantic = (String)((WmiMathAttributeSet)((WmiMathModel)right).getAttributesForRead()).getAttribute("Typesetting:-msemantics");
            if (semantic != null && semantic.equals("vector")) {
                result = true;
            }
            else {
                result = false;
            }
        }
        return result;
    }        
    }

    /**
     * Handles two layouts of the first child row. A fraction gives bound variables from the
     * denominator and a degree from the numerator, written before the operand children. A
     * subscripted operator is followed by a fenced argument list. partialdiff is in the skip list,
     * so only what is written here appears.
     */
    private static class PartialDiffExporter implements WmiContentMathMLExporter {

        /**
         * Exports partial differential operators like
         * 
         * diff(f(x,y),x$2,y),
         * diff(f(x,y),x,y)
         */
        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><partialdiff/>");
            WmiInlineMathModel lhs = (WmiInlineMathModel)model.getChild(0);
            // Any other first child writes only the head.
            if (lhs.getChild(0).getTag() == WmiModelTag.MATH_FRAC) {
                // 1st case
                WmiFractionModel fractionModel = (WmiFractionModel)lhs.getChild(0);
                WmiInlineMathModel numerator = (WmiInlineMathModel)fractionModel.getChild(0);
                WmiInlineMathModel denominator = (WmiInlineMathModel)fractionModel.getChild(1);

                // exports x and y in the denominator
                
                for (int k = 1; k < denominator.getChildCount(); k+=2) {
                    // Denominator entries at odd indices are read as superscripts, with the base
                    // as the variable. The exponent is added inside the same bvar unless it is an
                    // empty identifier, so a variable with an empty power gives just the variable.
                    WmiSuperscriptModel superscriptModel = (WmiSuperscriptModel)denominator.getChild(k);
                    formatter.writeBinary("<bvar>");
                    ((WmiMathMLContentFormatter)formatter).processModel(superscriptModel.getChild(0));
                    WmiMathModel sup = (WmiMathModel)superscriptModel.getChild(1);
                    if (!WmiModelUtil.isEmptyIdentifierModel(sup)) {
                        ((WmiMathMLContentFormatter)formatter).processModel(sup);
                    }
                    formatter.writeBinary("</bvar>");
                }

                // exports the degree in the numerator
                for (int k = 0; k < numerator.getChildCount(); k+=1) {
                    // Every numerator child is read as a superscript. Only exponents marked with
                    // the degree semantic are exported, and the rest are dropped.
                    WmiSuperscriptModel superscriptModel = (WmiSuperscriptModel)numerator.getChild(k);
                    WmiMathModel sup = (WmiMathModel)superscriptModel.getChild(1);
                    WmiMathAttributeSet attributeSet = (WmiMathAttributeSet)sup.getAttributesForRead();
                    Object semantics = attributeSet.getAttribute("Typesetting:-msemantics");
                    if (semantics == "degree") {
                        ((WmiMathMLContentFormatter)formatter).processModel(sup);
                    }
                }

                // The model's remaining children, from index 1 on, are written after the bound
                // variables and the degree.
                for (int i = 1; i < model.getChildCount(); i++) {
                    ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(i));
                }
            }
            else if (lhs.getChild(0).getTag() == WmiModelTag.MATH_SUBSCRIPT) {
                // 2nd case
                WmiSubscriptModel subscriptModel = (WmiSubscriptModel)lhs.getChild(0);
                ((WmiMathMLContentFormatter)formatter).processModel(subscriptModel.getChild(1));
                // Second layout: the subscript's script, child 1, is exported first, then each
                // entry of the fenced group, child 1 of the row.
                WmiMathFencedModel functionModel = (WmiMathFencedModel)lhs.getChild(1);

                for (int k = 0; k < functionModel.getChildCount(); k++) {
                    ((WmiMathMLContentFormatter)formatter).processModel(functionModel.getChild(k));
                }
            }
            return "apply";
        }

    }

    /**
     * moment is in the skip list, so the degree, the point and the operand are all written by
     * export.
     */
    private static class MomentExporter implements WmiContentMathMLExporter {

        /*

         Should look like the following;

         <apply><moment/>
         <degree><cn>2</cn></degree>
         <momentabout><vector><cn>0</cn><cn>8</cn><cn>0</cn></vector></momentabout>
         <vector><cn>8</cn><cn>0</cn><cn>8</cn></vector>
         </apply>
         */

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><moment/>"); // opening apply followed by the empty moment element
            
            // The fenced first child holds a superscript. Its exponent is written first as the
            // degree, and its base is written last as the operand, matching the layout shown
            // above.
            WmiMathFencedModel fencedModel = (WmiMathFencedModel)model.getChild(0);
            WmiSuperscriptModel superscriptModel = (WmiSuperscriptModel)fencedModel.getChild(0);
            ((WmiMathMLContentFormatter)formatter).processModel(superscriptModel.getChild(1));
            
            // Only a model with exactly two children has a point to take the moment about, its
            // second child.
            if (model.getChildCount() == 2) {
                formatter.writeBinary("<momentabout>");
                ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(1));
                formatter.writeBinary("</momentabout>");
            }            
            ((WmiMathMLContentFormatter)formatter).processModel(superscriptModel.getChild(0));
            
            return "apply";
        }
    }

    /**
     * Writes the head and exports child 2 as the only operand. curl is in the skip list, so no
     * other child is exported.
     */
    private static class CurlExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><curl/>");
            ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(2));
            return "apply";
        }

    }

    /**
     * The first item of a row, past the empty input placeholder the row puts in front of it.
     */
    private static WmiModel firstItem(WmiInlineMathModel row) throws WmiNoReadAccessException {
        WmiModel first = row.getChild(0);
        boolean placeholder = first instanceof WmiIdentifierModel && ((WmiIdentifierModel)first).getTokenContents().length() == 0;
        // A row holding only the empty identifier returns that identifier itself.
        return placeholder && row.getChildCount() > 1 ? row.getChild(1) : first;
    }

    /**
     * With a fraction first child, the bound variable comes from the denominator and the operand
     * from the model's last child. Otherwise only the first child is exported after the head. diff
     * is in the skip list.
     */
    private static class DiffExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><diff/>");
            WmiModel firstChild = model.getChild(0);
            if (firstChild instanceof WmiFractionModel) {
                WmiFractionModel fractionModel = (WmiFractionModel)firstChild;
                WmiInlineMathModel denominator = (WmiInlineMathModel)fractionModel.getChild(1);

                // The denominator's first item is cast to a row whose child 1 is the variable,
                // possibly raised to a power.
                WmiInlineMathModel dVariable = (WmiInlineMathModel)firstItem(denominator);

                formatter.writeBinary("<bvar>");
                // A superscripted variable splits into its base inside bvar and its exponent as
                // the degree. For x squared this gives a bvar holding x and a degree holding 2.
                if (dVariable.getChild(1) instanceof WmiSuperscriptModel) {

                    WmiSuperscriptModel superscriptModel = (WmiSuperscriptModel)dVariable.getChild(1);
                    ((WmiMathMLContentFormatter)formatter).processModel(superscriptModel.getChild(0));
                    formatter.writeBinary("<degree>");
                    ((WmiMathMLContentFormatter)formatter).processModel(superscriptModel.getChild(1));
                    formatter.writeBinary("</degree>");

                }
                else {
                    ((WmiMathMLContentFormatter)formatter).processModel(dVariable.getChild(1));
                }
                formatter.writeBinary("</bvar>");

                ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(model.getChildCount() - 1));    
            }
            else {
                ((WmiMathMLContentFormatter)formatter).processModel(firstChild);
            }

            return "apply";
        }
    }

    /**
     * Writes <condition> and rewrites an arrow or membership row as an apply. Returning null keeps
     * condition on the stack, so closeModel writes </condition>.
     */
    private static class ConditionExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<condition>");
            WmiInlineMathModel conditionModel = (WmiInlineMathModel)model.getChild(0);

            // The label of the operator at child 1 of the inner row decides, and the operands are
            // children 0 and 2. For example, x, a RightArrow operator and a give <apply><tendsto/>
            // followed by x and a. Any other label exports the whole row unchanged inside the
            // condition.
            String symbol = ((WmiMathOperatorModel)conditionModel.getChild(1)).getSemanticLabel();
            int childIndex = 0; 
            if(symbol.equals("&RightArrow;")) {
                formatter.writeBinary("<apply><tendsto/>");
                childIndex = 0;
                ((WmiMathMLContentFormatter)formatter).processModel(conditionModel.getChild(childIndex));
                childIndex = 2;
                ((WmiMathMLContentFormatter)formatter).processModel(conditionModel.getChild(childIndex));
                formatter.writeBinary("</apply>");
            }
            else if(symbol.equals("&LowerRightArrow;")) {
                formatter.writeBinary("<apply><tendsto type='above'/>");
                childIndex = 0;
                ((WmiMathMLContentFormatter)formatter).processModel(conditionModel.getChild(childIndex));
                childIndex = 2;
                ((WmiMathMLContentFormatter)formatter).processModel(conditionModel.getChild(childIndex));
                formatter.writeBinary("</apply>");
            }
            else if(symbol.equals("&in;")) {
                formatter.writeBinary("<apply><in/>");
                childIndex = 0;
                ((WmiMathMLContentFormatter)formatter).processModel(conditionModel.getChild(childIndex));
                childIndex = 2;
                ((WmiMathMLContentFormatter)formatter).processModel(conditionModel.getChild(childIndex));
                formatter.writeBinary("</apply>");            
            }
            else {
                ((WmiMathMLContentFormatter)formatter).processModel(conditionModel);
            }
            
            return null;
        }
    }

    /**
     * Child 0 is not exported. From child 1 on, a child marked bound-variable writes a bvar from
     * its first identifier's text inside ci, another row child is exported, and any other child is
     * skipped.
     */
    private static class ExistsExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><exists/>");
            for (int i = 1; i < model.getChildCount(); i++) {
                WmiModel child = model.getChild(i);
                WmiMathAttributeSet attributeSet = (WmiMathAttributeSet)child.getAttributesForRead();
                Object msemantics = attributeSet.getAttribute("Typesetting:-msemantics");
                if (msemantics == "bound-variable") {
                    WmiIdentifierModel idModel = (WmiIdentifierModel)((WmiInlineMathModel)model.getChild(i)).getChild(0);
                    formatter.writeBinary("<bvar><ci>" + idModel.getTokenContents() + "</ci></bvar>");
                }
                else if (child instanceof WmiInlineMathModel) {
                    ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(i));
                }
            }
            
            return "apply";
        }

    }

    /**
     * Follows the same walk as ExistsExporter under a forall head. Children marked bound-variable
     * become bvar elements from their first identifier's text, other rows are exported, and
     * children that are neither are left out.
     */
    private static class ForAllExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><forall/>");
            for (int i = 1; i < model.getChildCount(); i++) {
                WmiModel child = model.getChild(i);
                WmiMathAttributeSet attributeSet = (WmiMathAttributeSet)child.getAttributesForRead();
                Object msemantics = attributeSet.getAttribute("Typesetting:-msemantics");
                if (msemantics == "bound-variable") {
                    WmiIdentifierModel idModel = (WmiIdentifierModel)((WmiInlineMathModel)model.getChild(i)).getChild(0);
                    formatter.writeBinary("<bvar><ci>" + idModel.getTokenContents() + "</ci></bvar>");
                }
                else if (child instanceof WmiInlineMathModel) {
                    ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(i));
                }
            }
            return "apply";
        }

    }

    /**
     * Writes the bound variables first, then the limits from child 0, and finally child 1, the
     * integrand. integral is in the skip list, so nothing else is exported.
     */
    private static class IntegralExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply><int/>");
            // Children from index 2 on are rows whose child 1 is the identifier of a bound
            // variable, and its text goes into ci directly.
            for (int i = 2; i < model.getChildCount(); i++) {
                WmiIdentifierModel boundedVar = (WmiIdentifierModel)((WmiInlineMathModel)model.getChild(i)).getChild(1);
                formatter.writeBinary("<bvar><ci>" + boundedVar.getTokenContents() + "</ci></bvar>");
            }
            // In the under/over script, child 1 is the lower part and child 2 the upper. Limits
            // marked lowlimit or uplimit are written as such; when neither is marked they become
            // the two ends of an interval.
            if (model.getChild(0) instanceof WmiUnderOverModel) {
                WmiUnderOverModel underOverModel = (WmiUnderOverModel)model.getChild(0);
                WmiInlineMathModel lowerModel = (WmiInlineMathModel)underOverModel.getChild(1);
                WmiMathAttributeSet attributeSet = (WmiMathAttributeSet)((WmiMathModel)firstItem(lowerModel)).getAttributesForRead();
                Object semantics = attributeSet.getAttribute("Typesetting:-msemantics");
                WmiInlineMathModel upperModel = (WmiInlineMathModel)underOverModel.getChild(2);
                WmiMathAttributeSet attributeSet2 = (WmiMathAttributeSet)((WmiMathModel)firstItem(upperModel)).getAttributesForRead();
                Object semantics2 = attributeSet2.getAttribute("Typesetting:-msemantics");
                // interval is true only when neither bound is marked. Example: a lower bound
                // marked lowlimit and an unmarked upper bound. The lower writes its row's child 0
                // as lowlimit, and since interval is false the upper writes its first item as
                // uplimit.
                boolean interval = semantics != "lowlimit" && semantics2 != "uplimit";
                if (semantics == "lowlimit") {
                    WmiInlineMathModel lowlimit = (WmiInlineMathModel)firstItem(lowerModel);
                    formatter.writeBinary("<lowlimit>");
                    ((WmiMathMLContentFormatter)formatter).processModel(lowlimit.getChild(0));
                    formatter.writeBinary("</lowlimit>");
                }
                else if (!interval) {
                    formatter.writeBinary("<lowlimit>");
                    ((WmiMathMLContentFormatter)formatter).processModel(firstItem(lowerModel));
                    formatter.writeBinary("</lowlimit>");
                }
                else {
                    // Opened here and closed after the upper bound, so both unmarked bounds sit
                    // inside one interval.
                    formatter.writeBinary("<interval>");
                    ((WmiMathMLContentFormatter)formatter).processModel(firstItem(lowerModel));
                }
                if (semantics2 == "uplimit") {
                    WmiInlineMathModel uplimit = (WmiInlineMathModel)firstItem(upperModel);
                    formatter.writeBinary("<uplimit>");
                    ((WmiMathMLContentFormatter)formatter).processModel(uplimit.getChild(0));
                    formatter.writeBinary("</uplimit>");
                }
                else if (!interval) {
                    formatter.writeBinary("<uplimit>");
                    ((WmiMathMLContentFormatter)formatter).processModel(firstItem(upperModel));
                    formatter.writeBinary("</uplimit>");
                }
                else {
                    ((WmiMathMLContentFormatter)formatter).processModel(firstItem(upperModel));
                    formatter.writeBinary("</interval>");
                }
            }
            else if (model.getChild(0) instanceof WmiUnderModel) {
                // A lone under script exports the first child of its row whole, with no lowlimit
                // or interval wrapper.
                WmiUnderModel underModel = (WmiUnderModel)model.getChild(0);
                WmiInlineMathModel underScript = (WmiInlineMathModel)underModel.getChild(1);
                WmiInlineMathModel rangeModel = (WmiInlineMathModel)underScript.getChild(0);
                ((WmiMathMLContentFormatter)formatter).processModel(rangeModel);
            }

            ((WmiMathMLContentFormatter)formatter).processModel(model.getChild(1));
            return "apply";
        }

    }

    /**
     * Entries of the fenced child 2 before the last are identifiers written as bvar elements, and
     * the last entry is the body. Returning null keeps lambda for the closing tag. With entries x,
     * y and a body, this writes two bvar elements and then the body.
     */
    private static class LambdaExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<lambda>");    
            WmiMathFencedModel fencedModel = (WmiMathFencedModel)model.getChild(2);
            int itemCount = fencedModel.getChildCount();
            for (int counter = 0; counter < itemCount - 1; counter++) {
                WmiIdentifierModel idModel = (WmiIdentifierModel)fencedModel.getChild(counter);
                formatter.writeBinary("<bvar><ci>" + idModel.getTokenContents() + "</ci></bvar>");
            }
            ((WmiMathMLContentFormatter)formatter).processModel(fencedModel.getChild(itemCount - 1));
            return null;        
        }

    }

    /**
     * The fenced child 2 holds the items at entry 0 and an identifier at entry 1. The text numeric
     * gives order='numeric', and any other text gives lexicographic. Returning null keeps list for
     * the closing tag.
     */
    private static class ListExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {

            formatter.writeBinary("<list");
            WmiMathFencedModel fencedModel = (WmiMathFencedModel)model.getChild(2);
            WmiIdentifierModel orderModel = (WmiIdentifierModel)fencedModel.getChild(1);
            if (orderModel.getTokenContents().equals("numeric")) {            
                formatter.writeBinary(" order='numeric'>");
            }
            else {
                formatter.writeBinary(" order='lexicographic'>");
            }
            ((WmiMathMLContentFormatter)formatter).processModel(fencedModel.getChild(0));
            return null;
        }

    }

    /**
     * Shared by abs, ceiling, floor, card and quotient, told apart by the semantic. The first four
     * are not in the skip list, so their operand comes from the normal child export. quotient is
     * in the list, so its two operands, children 0 and 2 of the row inside the fenced first child,
     * are written here.
     */
    private static class FencedExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply>");
            if (semantic == "abs") {
                formatter.writeBinary("<abs/>");     
            }
            else if (semantic == "floor") {
                formatter.writeBinary("<floor/>");
            }
            else if (semantic == "ceiling") {
                formatter.writeBinary("<ceiling/>");
            }
            else if (semantic == "card") {
                formatter.writeBinary("<card/>");
            }
            else if (semantic == "quotient") {
                formatter.writeBinary("<quotient/>");

                WmiMathFencedModel fencedModel = (WmiMathFencedModel)model.getChild(0);
                WmiInlineMathModel inlineModel = (WmiInlineMathModel)fencedModel.getChild(0);
                ((WmiMathMLContentFormatter)formatter).processModel(inlineModel.getChild(0));
                ((WmiMathMLContentFormatter)formatter).processModel(inlineModel.getChild(2));
            }
            return "apply";
        }

    }

    /**
     * Writes <apply> and the function or operator head, then leaves the operands to the normal
     * child export. Returning null keeps apply for the closing tag.
     */
    private static class ApplyExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<apply>");
            int index = 0;
            String[][] functionNameList = WmiMathMLImportParser.functionNameList;
            String operatorName = "";
            // function and prefix read the name from child 0. postfix, the remaining semantic that
            // openModel maps to apply, reads it from child 1, after the operand.
            if ("function".equals(semantic)) {
                index = 0;
                functionNameList = WmiMathMLImportParser.functionNameList;
            }
            else if (semantic == "prefix") {
                index = 0;
                functionNameList = WmiMathMLImportParser.prefixOperatorList;
            }
            else if (semantic == "infix") {
                index = 1;
                functionNameList = WmiMathMLImportParser.infixOperatorList;

            }
            else {
                index = 1;
                functionNameList = WmiMathMLImportParser.postfixOperatorList;
            }

            // The token's semantic label is looked up in the chosen import table. A match becomes
            // an empty element of the mapped name, and otherwise the label is wrapped as <ci
            // type='fn'>. A non-token child writes no head.
            if (model.getChild(index) instanceof WmiAbstractMathTokenModel) {
                String name = ((WmiAbstractMathTokenModel)model.getChild(index)).getSemanticLabel();
                String mapName = WmiMathMLImportParser.getOperatorName(functionNameList, name);
                if (mapName != null) {
                    formatter.writeBinary("<" + mapName + "/>");
                }
                else {
                    formatter.writeBinary("<ci type='fn'>" + name + "</ci>");
                }
            }   
            return null;  
        }

    }

    /**
     * Writes the number's parts separated by <sep/>, with the semantic as the type attribute.
     * Example: rational with tokens 3 and 4 at children 0 and 2 writes <cn type='rational'> 3
     * <sep/> 4 followed by a space, and closeModel adds </cn>.
     */
    private static class CnExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<cn");
            formatter.writeBinary(" type='" + semantic + "'> ");
            if (semantic == "rational") {
                formatter.writeBinary(((WmiAbstractMathTokenModel)model.getChild(0)).getTokenContents());
                formatter.writeBinary(" <sep/> ");
                formatter.writeBinary(((WmiAbstractMathTokenModel)model.getChild(2)).getTokenContents());
            }
            else if (semantic == "complex-cartesian") {

                formatter.writeBinary(((WmiAbstractMathTokenModel)model.getChild(0)).getTokenContents());

                formatter.writeBinary(" <sep/> ");
                // complex-cartesian takes the token at child 0 and the first token of the row at
                // child 2.
                WmiInlineMathModel inlineModel = (WmiInlineMathModel)model.getChild(2);
                formatter.writeBinary(((WmiAbstractMathTokenModel)inlineModel.getChild(0)).getTokenContents());
            }
            else if (semantic == "complex-polar") {
                // complex-polar takes both entries of the fenced child 2.
                WmiMathFencedModel fencedModel = (WmiMathFencedModel)model.getChild(2);

                formatter.writeBinary(((WmiAbstractMathTokenModel)fencedModel.getChild(0)).getTokenContents());
                formatter.writeBinary(" <sep/> ");
                formatter.writeBinary(((WmiAbstractMathTokenModel)fencedModel.getChild(1)).getTokenContents());
            }

            formatter.writeBinary(" ");
            return null;
        }

    }

    /**
     * Writes only the opening tag. degree is not in the skip list, so the children follow and
     * closeModel writes </degree>.
     */
    private static class DegreeExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<degree>");
            return null;
        }

    }

    /**
     * Writes only the opening tag. bound-variable is not in the skip list, so the children follow
     * and closeModel writes </bvar>.
     */
    private static class BVarExporter implements WmiContentMathMLExporter {

        public String export(String tag, WmiExportFormatter formatter, String semantic, WmiInlineMathModel model) throws IOException, WmiNoReadAccessException {
            formatter.writeBinary("<bvar>");
            return null;
        }

    }

}
