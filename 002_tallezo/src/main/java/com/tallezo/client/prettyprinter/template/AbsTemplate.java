/*
 * Lays out an absolute value: the single argument is laid out, tagged with its ancestor path, and
 * flanked by two vertical bars that stretch to the argument's height. The three children go into
 * one box in the order argument, left bar, right bar, and the anchors, the selection traversal and
 * the bracket line breaker all refer to those indices. Any argument count other than one yields
 * null.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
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

public class AbsTemplate implements SpecialFunctionTemplate
{

    /**
     * One selection object is shared by every bar this template builds; a bar selects its whole
     * parent and offers no context help.
     */
    private final static SelectionData barSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);
    static
    {
        barSD.setContextHelpAvailable(false);
    }

    public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args)
    {

        LayoutBox box = null;
        // Ancestor path attached to the argument box; CompositionTemplate and ConjugateTemplate
        // attach the same {1, 0} to their first argument.
        final int[] argPath = { 1, 0 };
        if (args != null && args.length == 1)
        {
            LayoutBox arg = DagBuilder.createLayout(formatter, args[0]);
            arg = AncestorArrayLayoutBox.wrapWithAncestorData(arg, function, argPath);

            boolean isLeft = true;
            LayoutBox left = createAbsBar(formatter, arg, isLeft);
            isLeft = false;
            LayoutBox right = createAbsBar(formatter, arg, isLeft);

            box = new DefaultLayoutBox(3);
            box.addChild(arg);
            box.addChild(left);
            box.addChild(right);

            box.addLayoutAnchor(LayoutAnchor.RIGHTOF_01);
            box.addLayoutAnchor(LayoutAnchor.LEFTOF_02);

            // East-west order by child index: left bar (1), argument (0), right bar (2), so the
            // caret crosses the bars in reading order rather than in the order the children were
            // added.
            final int[] traversalArray = { 1, 0, 2};
            SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);
            sd.setStandardNorthSouthArray();
            sd.setTraversalEastWest(traversalArray);
            sd.setFirstCaretPosition(1);
            box.setSelectionData(sd);

            box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_BRACKET));

        }
        return box;
    }

    public LayoutBox createAbsBar(LayoutFormatter formatter, LayoutBox constraint, boolean isLeft)
    {
        LayoutBox bar;
        int type;

        type  = (isLeft) ? NotationLayoutBox.NB_VLABSBAR : NotationLayoutBox.NB_VRABSBAR;
        // The bar's height follows the constraint box, so passing the argument keeps both bars as
        // tall as it.
        bar = new ResizableNotationBox(formatter, type, ResizableNotationBox.HEIGHT_CONSTRAINT, constraint);
        bar.setSelectionData(barSD);

        return bar;
    }
}
