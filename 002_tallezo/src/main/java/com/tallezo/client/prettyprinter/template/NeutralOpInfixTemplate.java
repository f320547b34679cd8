package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.FunctionDagFactory;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

/**
 * Renders neutral operators in 2D infix form.
 */
public abstract class NeutralOpInfixTemplate {

    /**
     * Apply the template.
     * 
     * @param f the LayoutFormatter that is responsible for this layout,
     *            used to query for context-specific rendering properties.
     * @param query the function Dag to template
     * @param args the arguments of the Dag
     * 
     * @return the <tt>LayoutBox</tt> representing the rendering of the
     *     template
     */
    public static LayoutBox apply(LayoutFormatter f, Dag query, Dag args) {

        LayoutBox result = null;

        // Only exactly two operands are drawn in infix form; any other count, or null args,
        // returns null.
        if (args != null && args.getLength() == 2) {

            // it is a neutral-operator crammed in function clothes
            // display it in infix if it only has two operands

            NotationLayoutBox opbox = null;
            String operatorName = query.getData();

            // Only names starting with "&" qualify; the full name, including "&", becomes the
            // operator text.
            if (operatorName != null && operatorName.startsWith("&")) {
                opbox = f.createNotationBox(NotationLayoutBox.NB_CUSTOM,
                                            operatorName,
                                            NotationLayoutBox.FONT_OPERATOR);
                // Both operands are bracketed against the operator's own precedence, so an operand
                // of equal or looser binding may be bracketed.
                int precedence = FunctionDagFactory.getNeutralOperatorPrecedence(operatorName);


                // build bracket layouts and add them to the box
                LayoutBox left = DagBuilder.createLayout(f, args.getChild(0));
                left = BracketTemplate.apply(f, left, args.getChild(0), precedence, BracketTemplate.GREATER_EQUAL);

                LayoutBox right = DagBuilder.createLayout(f, args.getChild(1));
                right = BracketTemplate.apply(f, right, args.getChild(1), precedence, BracketTemplate.GREATER_EQUAL);

                result = new NeuOpInfixLayoutBox(f,
                                                 left,
                                                 opbox,
                                                 right);
            }
        }
        return result;
    }

    /**
     * This is a utility class used to create a neutral operator
     * with an infix form.
     */
    static class NeuOpInfixLayoutBox extends InlineLayoutBox {
        NeuOpInfixLayoutBox(LayoutFormatter f, LayoutBox left, LayoutBox opbox, LayoutBox right) {
            // Five children: a space box on each side of the operator, so the operator is always
            // spaced apart from its operands.
            super(5);
            this.addChild(left);
            this.addChild(NotationLayoutBox.createCustomBox(f, " "));
            this.addChild(opbox);
            this.addChild(NotationLayoutBox.createCustomBox(f, " "));
            this.addChild(right);
        }

        NeuOpInfixLayoutBox() {
        }
    }
}
