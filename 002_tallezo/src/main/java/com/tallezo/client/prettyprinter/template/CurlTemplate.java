package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ResizableNotationBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * Formats curl, represented by the standard curl operator
 */
public class CurlTemplate implements SpecialFunctionTemplate
{
    private static final String CURL_NAME = "curl";

    private static final SelectionData curlSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);

    static
    {
        curlSD.setContextHelpAvailable(false);
    }

    /**
     * Represents curl using the symbol font, if it is in use.
     *
     * @param formatter formatter this layout belongs to
     * @param function actual expression
     * @param args arguments; exactly one is required
     * @return layout tree for curl notation, or null if it cannot be built
     */
    public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args)
    {

        LayoutBox box = null;
        final int[] path = {1, 0};
        // Returns null when the symbol font is not in use, or when there is not exactly one
        // argument.
        if (formatter.useSymbolFont() && args != null && args.length == 1)
        {
            box = new CurlLayoutBox(CURL_NAME, 3);
            NotationLayoutBox left = NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_GRADIENT);
            // The cross has no constraint box, so it is not sized against the operand.
            LayoutBox cross = new ResizableNotationBox(formatter, NotationLayoutBox.NB_CROSS, ResizableNotationBox.NULL_CONSTRAINT, null, null);
            ((ResizableNotationBox)cross).setBaselineAdjustment(true);
            left.setSelectionData(curlSD);
            cross.setSelectionData(curlSD);
            LayoutBox right =  DagBuilder.createLayout(formatter, args[0]);
            right = AncestorArrayLayoutBox.wrapWithAncestorData(right, function, path);
            // Under the default GREATER rule, the operand is bracketed when its precedence is
            // above 3.
            right = BracketTemplate.apply(formatter, right, args[0], 3);

            // No layout anchors are added; the children are added in reading order: symbol, cross,
            // operand.
            box.addChild(left);
            box.addChild(cross);
            box.addChild(right);

            box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_FUNC_CALL));
        }
        return box;
    }

    /**
     * Adds no behaviour to InlineLayoutBox; it only gives curl layouts their own type.
     */
    static class CurlLayoutBox extends InlineLayoutBox
    {
        /**
         * Constructs a new inline layout box, with a signature and the number of children it expects
         *
         * @param signature name of the function/operator/expression this represents
         * @param expectedChildren number of children the box is sized for
         */
        CurlLayoutBox(String signature, int expectedChildren)
        {
            super(signature, expectedChildren);
        }

        CurlLayoutBox()
        {

        }
    }
}
