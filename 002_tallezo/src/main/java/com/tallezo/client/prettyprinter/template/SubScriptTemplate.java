/*
 * Lays out a subscript Dag (a base and an index) in one of two forms. In the two-dimensional form,
 * the index is laid out at a raised superscript count and anchored to the base with SUBSCRIPT_10.
 * The inline form, used when the formatter asks for inline layout or is inside a procedure, writes
 * base[index] with bracket boxes. A Dag with fewer than two children gives null.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/** The <CODE>SubScriptTemplate</CODE> class formats subscripted expressions.
  */
public class SubScriptTemplate {

    /**
     * Created on first inline use, then shared by the left and right brackets of every later
     * inline subscript.
     */
    private static SelectionData braceSD = null;
    /**
     * Applies this formatter to a <CODE>Dag</CODE> of type
     * <CODE>DagHelper.SUBSCRIPT</CODE> to create a <CODE>LayoutBox</CODE>.
     *
     * @param formatter a copy of the top <CODE>LayoutFormatter</CODE> at
     * the time the instance on which this method is called was registered.
     * @param subscriptDag the Dag of type <CODE>DagHelper.SUBSCRIPT</CODE>
     * to format.
     *
     * @return the <CODE>LayoutBox</CODE> which is built by formatting
     *  <CODE>subscriptDag</CODE>.
     */
    public static LayoutBox apply(LayoutFormatter formatter, Dag subscriptDag) {
        LayoutBox subscript = null;

        if (subscriptDag.getLength() > 1) {
            // Only the two-dimensional branch keeps this box; the inline branch replaces it with
            // an InlineSubScriptLayoutBox.
            subscript = new DefaultLayoutBox(2);

            Dag first = subscriptDag.getChild(0);
            Dag second = subscriptDag.getChild(1);

            if (!formatter.useInLine(subscriptDag) && !formatter.isInProc()) {
                LayoutBox firstBox = DagBuilder.createLayout(formatter, first);
                // The base is bracketed by BracketTemplate against precedence 2, the same rule the
                // inline branch applies.
                firstBox = BracketTemplate.apply(formatter, firstBox, first, 2);

                subscript.addChild(firstBox);
                // Lay out the index at superscript depth
                formatter.incSuperscriptCount();
                subscript.addChild(DagBuilder.createLayout(formatter, second));
                formatter.decSuperscriptCount();

                subscript.addLayoutAnchor(LayoutAnchor.SUBSCRIPT_10);

                // Unlike the inline form, the two-dimensional box is subselectable, with
                // north-south and east-west traversal arrays built from its two children.
                SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);

                sd.setStandardNorthSouthArray();
                sd.setStandardEastWestArray(subscript);

                subscript.setSelectionData(sd);

            } else {
                if (braceSD == null) {
                    braceSD = new StandardSelectionData(SelectionData.SELECTABLE);
                    braceSD.setContextHelpAvailable(false);
                }
                LayoutBox firstBox = DagBuilder.createLayout(formatter, first);
                firstBox = BracketTemplate.apply(formatter, firstBox, first, 2);
                LayoutBox lBrace = NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_LBRACKET);
                LayoutBox rBrace = NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_RBRACKET);

                lBrace.setSelectionData(braceSD);
                rBrace.setSelectionData(braceSD);

                subscript = new InlineSubScriptLayoutBox(firstBox, lBrace, DagBuilder.createLayout(formatter, second), rBrace);
            }

        }

        return subscript;
    }

    /**
     * Holds its four boxes in reading order: base, left bracket, index, right bracket. The
     * no-argument constructor leaves it empty.
     */
    static class InlineSubScriptLayoutBox extends InlineLayoutBox {
        InlineSubScriptLayoutBox(LayoutBox firstBox, LayoutBox lBrace, LayoutBox secondBox, LayoutBox rBrace) {
            super(4);
            addChild(firstBox);
            addChild(lBrace);
            addChild(secondBox);
            addChild(rBrace);
        }

        InlineSubScriptLayoutBox() {
            super();
        }

    }

}
