package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.LayoutVector;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ResizableNotationBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

public class BracketTemplate
{

    /**
     * Shared by every bracket glyph; context help is disabled once, in the static block.
     */
    final static SelectionData bracketSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);

    static
    {
        bracketSD.setContextHelpAvailable(false);
    }

    public static final int ALWAYS_BRACKET_PRECEDENCE = -1;
    final static LayoutAnchor RIGHT_BRACKET_ANCHOR;
    final static LayoutAnchor LEFT_BRACKET_ANCHOR;

    static
    {
        RIGHT_BRACKET_ANCHOR = new LayoutAnchor(0, LayoutVector.WEST, 1, LayoutVector.EAST, LayoutAnchor.BASELINE);
        LEFT_BRACKET_ANCHOR = new LayoutAnchor(0, LayoutVector.EAST, 2, LayoutVector.WEST, LayoutAnchor.BASELINE);
    }
    /**
     * Any rule value other than GREATER_EQUAL is treated as GREATER.
     */
    public final static int GREATER_EQUAL = 0;
    public final static int GREATER = 1;

    /**
     * Convenience function that checks whether the second argument is bracketed.  Conventional
     * rules require that the given argument's dag precedence must be strictly greater to not
     * require brackets.  Uses greater rule.
     *
     * @param formatter formatter this layout will belong to.  Passed along to DagBuilder.getPrecedence
     * @param box layout of the argument, returned as is if no brackets are needed
     * @param dag argument whose precedence is compared
     * @param precedence precedence number to compare against
     * @return the box with potential brackets
     */
    public static LayoutBox apply(LayoutFormatter formatter, LayoutBox box, Dag dag, int precedence)
    {
        return apply(formatter, box, dag, precedence, GREATER);
    }


    /**
     * Convenience function that checks whether the second argument is bracketed.  Whether
     * brackets are added depends on the rule passed in.
     *
     * @param formatter formatter this layout will belong to.  Passed along to DagBuilder.getPrecedence
     * @param box layout of the argument, returned as is if no brackets are needed
     * @param dag argument whose precedence is compared
     * @param precedence precedence number to compare against
     * @param rule one of GREATER_EQUAL or GREATER.  determines which rule to use for the comparison
     * @return the box with potential brackets
     */
    public static LayoutBox apply(LayoutFormatter formatter, LayoutBox box, Dag dag, int precedence, int rule)
    {
        LayoutBox brBox = box;
        boolean add = false;
        int dagPrecedence = DagBuilder.getPrecedence(dag, formatter);

        // For example, with dag precedence 5 and precedence 5, GREATER_EQUAL adds brackets and
        // GREATER does not. With 6 against 5, both add them.
        if (rule == GREATER_EQUAL)
        {
            add = (dagPrecedence >= precedence);
        }
        else // GREATER
        {
            add = (dagPrecedence > precedence);
        }

        if (add)
        {
            brBox = apply(formatter, box, NotationLayoutBox.NB_VLPAREN, NotationLayoutBox.NB_VRPAREN);
        }

        return brBox;
    }

    /**
     * Applies a bracket layout box to box, based on the size of proceeding.
     *
     * @param formatter formatter this layout will belong to
     * @param proceeding if this is not null, we assume that the vectical size of the bracket
     *           box should be equal to that of proceeding.  For example, when applying parentheses
     *           immediately after a reciprocal sign, the parentheses should be as tall as the
     *           reciprocal notation.
     * @param box text which needs to get new brackets
     * @return box, with brackets around it
     */
    public static LayoutBox apply(LayoutFormatter formatter, LayoutBox proceeding, LayoutBox box)
    {
        return apply(formatter, proceeding, box, NotationLayoutBox.NB_VLPAREN, NotationLayoutBox.NB_VRPAREN);
    }

    /**
     * Applies a bracket layout box to box.
     *
     * @param formatter formatter this layout will belong to
     * @param box text which needs to get new brackets
     * @return box, with brackets around it
     */
    public static LayoutBox apply(LayoutFormatter formatter, LayoutBox box)
    {
        return apply(formatter, null, box, NotationLayoutBox.NB_VLPAREN, NotationLayoutBox.NB_VRPAREN);
    }


    public static LayoutBox apply(LayoutFormatter formatter, LayoutBox box, int leftID, int rightID)
    {
        return apply(formatter, null, box, leftID, rightID);
    }

    /**
     * Applies a bracket layout box to box.  The brackets are resized to fit
     * the box, unless the box is small and has no contents.
     *
     * @param formatter formatter this layout will belong to
     * @param proceeding if this is not null, we assume that the vectical size of the bracket
     *           box should be equal to that of proceeding.  For example, when applying parentheses
     *           immediately after a reciprocal sign, the parentheses should be as tall as the
     *           reciprocal notation.
     * @param leftID ID of the notation for the left bracket
     * @param box text which needs to get new brackets
     * @param rightID ID of the notation for the right bracket
     * @return box, with brackets around it
     */
    public static LayoutBox apply(LayoutFormatter formatter, LayoutBox proceeding, LayoutBox box, int leftID, int rightID)
    {
        // we'll wrap it all in a box
        LayoutBox brBox = new DefaultLayoutBox(3);
        brBox.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_BRACKET));


        // lay out box, then add to composite box
        box.applyLayout();
        brBox.addChild(box);
        brBox.setDag(box.getDag());

        // small boxes without contents get fixed-size brackets where available

        final double height = box.getHeight() + box.getDescentAdjustment();
        boolean resize = true;
        int smallLeftID = -1;
        int smallRightID = -1;
        double minHeight = -1;

        // Only left IDs 91, 93 and 95 have fixed-size counterparts. Any other ID keeps minHeight
        // at -1, so only height == 0 can pass the small-box test below.
        if (leftID == NotationLayoutBox.NB_VLPAREN)
        {
            smallLeftID = NotationLayoutBox.NB_LPAREN;
            smallRightID = NotationLayoutBox.NB_RPAREN;
        }
        else if (leftID == NotationLayoutBox.NB_VLBRACE)
        {
            smallLeftID = NotationLayoutBox.NB_LBRACE;
            smallRightID = NotationLayoutBox.NB_RBRACE;
        }
        else if (leftID == NotationLayoutBox.NB_VLBRACKET)
        {
            smallLeftID = NotationLayoutBox.NB_LBRACKET;
            smallRightID = NotationLayoutBox.NB_RBRACKET;
        }

        if (smallLeftID >= 0)
        {
            minHeight = NotationLayoutBox.createNotationBox(formatter, smallLeftID).getHeight();
        }

        // For example, if the small glyph is 10 high, content under 17 counts as small.
        if (height == 0 || height < (1.7 * minHeight))
        {
            // is there actually a selection?  if so, then we want resizable brackets
            if (box.numChildren() == 0 || box.getData() == null || (box.getData() != null && box.getData().length() == 0))
            {
                if (minHeight > 0)
                {
                    // Both IDs are swapped for fixed glyphs. resize = false then selects the
                    // custom anchors further down.
                    leftID = smallLeftID;
                    rightID = smallRightID;
                    resize = false;
                }
                else if (proceeding != null)
                {
                    // There is no fixed glyph, so the empty box is stretched to the preceding
                    // box's height. The resizable brackets built from it then match that height.
                    // This is skipped when font height is 1 or less.
                    final double bracketHeight = proceeding.getHeight();
                    // match the height of the preceding box
                    if (formatter.getFontHeight(NotationLayoutBox.FONT_PLAIN) > 1)
                    {
                        box.setSize(box.getWidth(), bracketHeight);
                        box.setBaseline(bracketHeight);
                    }
                }
            }
        }


        LayoutBox left;
        LayoutBox right;


        // Resizable brackets take the standard anchors. Fixed glyphs need the custom anchors built
        // in the static block.
        if (resize)
        {
            // brackets that stretch to fit the box
            left = new ResizableNotationBox(formatter, leftID, ResizableNotationBox.HEIGHT_CONSTRAINT, box);
            right = new ResizableNotationBox(formatter, rightID, ResizableNotationBox.HEIGHT_CONSTRAINT, box);
            brBox.addLayoutAnchor(LayoutAnchor.RIGHTOF_01);
            brBox.addLayoutAnchor(LayoutAnchor.LEFTOF_02);
        }
        else
        {
            // we're not resizing them, so just create the glyphs
            left = NotationLayoutBox.createNotationBox(formatter, leftID);
            right = NotationLayoutBox.createNotationBox(formatter, rightID);
            brBox.addLayoutAnchor(RIGHT_BRACKET_ANCHOR);
            brBox.addLayoutAnchor(LEFT_BRACKET_ANCHOR);
        }

        left.setSelectionData(bracketSD);
        right.setSelectionData(bracketSD);

        // Each bracket is linked to its partner as the other end of the pair.
        left.setPairEndPointBox(right);
        right.setPairEndPointBox(left);

        // add the left and right bracket layout boxes in
        brBox.addChild(left);
        brBox.addChild(right);

        // assign the selection data
        int[] pathArray = {1,0,2};
        SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);
        sd.setTraversalEastWest(pathArray);
        sd.setStandardNorthSouthArray();
        sd.setFirstCaretPosition(1);
        brBox.setSelectionData(sd);

        return brBox;
    }





}
