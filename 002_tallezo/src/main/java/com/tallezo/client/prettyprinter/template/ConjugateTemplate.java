/*
 * Draws the first argument with a bar over it whose width follows the argument. The box is laid
 * out at once to measure it. If it is narrower than the formatter's safe break width, it gets
 * caret traversal and a no-break line breaker. Otherwise the whole call is laid out as a generic
 * function instead. With null or empty args, an empty two-child box is returned rather than null.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.FunctionDagFactory;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ResizableNotationBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * Formats expressions such that the operand has a bar over it.
 */
public class ConjugateTemplate implements SpecialFunctionTemplate
{
    /**
     * Shared by every overbar: selecting the bar selects its whole parent, and context help is
     * off.
     */
    private static final SelectionData overbarSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);
    static
    {
        overbarSD.setContextHelpAvailable(false);
    }

    public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args)
    {
        final LayoutBox box = new DefaultLayoutBox(2);

        final int[] underPath = {1, 0};
        if (args != null && args.length > 0)
        {
            final Dag dag = args[0];
            LayoutBox under = DagBuilder.createLayout(formatter, dag);
            under = AncestorArrayLayoutBox.wrapWithAncestorData(under, function, underPath);
            // WIDTH_CONSTRAINT ties the bar's width to the under box, the reverse of the
            // height-constrained bars and brackets.
            LayoutBox overbar = new ResizableNotationBox(formatter, NotationLayoutBox.NB_VOVERBAR, ResizableNotationBox.WIDTH_CONSTRAINT, under);
            overbar.setSelectionData(overbarSD);

            box.addChild(under);
            box.addChild(overbar);
            box.addLayoutAnchor(LayoutAnchor.UNDER_01);

            // see if the centre way is possible
            box.applyLayout();
            // The width measured by the layout above decides the form; a box at or over the safe
            // break width discards this box and returns the generic function layout.
            if (box.getWidth() < formatter.getSafeBreakWidth())
            {
                // yes, centre
                final int[] EWtraversal = { 1 };
                final int[] NStraversal = { 1 };
                SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);
                sd.setLastCaretPosition(0);
                sd.setTraversalNorthSouth(NStraversal);
                sd.setTraversalEastWest(EWtraversal);
                box.setSelectionData(sd);
                box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK));

            }
            else
            {
                // no, make it a function
                return FunctionDagFactory.createGenericLayout(formatter, function);
            }
        }

        return box;
    }
}
