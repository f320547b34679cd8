/*
 * Appends one operand of an infix expression to a row box that the caller fills by repeated calls.
 * An operator glyph goes in before each operand except the first, so the children alternate
 * operand, operator, operand. Each operand is laid out from its dag and bracketed by precedence,
 * with GREATER as the default rule.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

public class BinaryOperationTemplate
{

    public static void apply(LayoutFormatter formatter, LayoutBox box, int type, Dag dag, int precedence)
    {
        apply(formatter, box, type, dag, precedence, BracketTemplate.GREATER);
    }

    public static void apply(LayoutFormatter formatter, LayoutBox box, int type, Dag dag, int precedence, int precedenceRule)
    {
        NotationLayoutBox operator = NotationLayoutBox.createNotationBox(formatter, type);
        apply(formatter, box, operator, dag, precedence, precedenceRule);
    }

    public static void apply(LayoutFormatter formatter, LayoutBox box, NotationLayoutBox operator, Dag dag, int precedence)
    {
        apply(formatter, box, operator, dag, precedence, BracketTemplate.GREATER);
    }

    public static void apply(LayoutFormatter formatter, LayoutBox box, NotationLayoutBox operator, Dag dag, int precedence, int precedenceRule)
    {
        LayoutBox child;
        int index = box.numChildren();
        // An empty box means this is the first operand, which gets no leading operator; for
        // example, three calls give five children.
        if (index > 0)
        {
            box.addChild(operator);
        }

        child = DagBuilder.createLayout(formatter, dag);
        int opType = operator.getType();
        if (dag.getType() == MapleNumbers.PROC_CASE && (opType == NotationLayoutBox.NB_IMPL_MULT || opType == NotationLayoutBox.NB_EXPL_MULT || opType == NotationLayoutBox.NB_PLUS || opType == NotationLayoutBox.NB_MINUS))
        {
            // a sequence under these operators is always bracketed
            child = BracketTemplate.apply(formatter, child);
        }
        else
        {
            // Brackets are added when the operand's precedence is greater than precedence under
            // GREATER, or greater than or equal to it under GREATER_EQUAL.
            child = BracketTemplate.apply(formatter, child, dag, precedence, precedenceRule);
        }
        box.addChild(child);
    }
}
