package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * Formatter for the <tt>modp</tt> command.
 */
public class ModpTemplate implements SpecialFunctionTemplate {

    /**
     * Apply the template.
     * 
     * @param app the LayoutFormatter that is responsible for this layout,
     *            used to query for context-specific rendering properties.
     * @param query the function Dag to template
     * @param args the arguments of the Dag
     * 
     * @return the <tt>LayoutBox</tt> representing the rendering of the
     *     template
     */
    public LayoutBox apply(LayoutFormatter app, Dag query, Dag[] args) {

        LayoutBox result = null;

        // Arguments beyond the second are ignored; fewer than two return null.
        if((args != null) && (args.length >= 2)) {

            Dag convertIn = args[0];

            // The type test comes first, so child 0 is read only from a type 18 Dag; any other
            // first argument returns null.
            if((convertIn.getType() == MapleNumbers.FUNCTION_CASE) && convertIn.getChild(0).getData().equals("ConvertIn")) {
                // Only the first child of the call's second child is rendered; its other children
                // are dropped.
                Dag poly = convertIn.getChild(1).getChild(0);
                Dag degree = args[1];

                LayoutBox p = DagBuilder.createLayout(app, poly);
				// The polynomial is bracketed against level 6 so it is grouped before the notation
				// box.
				p = BracketTemplate.apply(app, p, poly, 6, BracketTemplate.GREATER_EQUAL);

                result = new ModpLayoutBox(p,
                                           NotationLayoutBox.createNotationBox(app, NotationLayoutBox.NB_MODOP),
                                           DagBuilder.createLayout(app, degree));

                SelectionData sd = new StandardSelectionData(SelectionData.SELECTABLE);
                result.setSelectionData(sd);

            }
        }

        return result;
    }

    /**
     * This is a utility class used to create the modp expression.
     */
    static class ModpLayoutBox extends InlineLayoutBox {
        /**
         * The children are placed inline in the order polynomial, notation, degree.
         */
        ModpLayoutBox(LayoutBox poly, LayoutBox notation, LayoutBox degree) {
            super(3);

            this.addChild(poly);
            this.addChild(notation);
            this.addChild(degree);
        }

        ModpLayoutBox() {
        }
    }
}
