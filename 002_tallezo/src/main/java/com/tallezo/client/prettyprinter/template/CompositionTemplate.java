/*
 * Lays out a two-argument function as a power: the first argument becomes the base and the second,
 * always parenthesized, becomes the exponent. Each is tagged with its ancestor path ({1, 0} and
 * {1, 1}) before PowerTemplate combines them. Any other argument count yields null.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;

public class CompositionTemplate implements SpecialFunctionTemplate
{

    public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args)
    {
        LayoutBox     box = null;
        final int[] basePath = {1, 0};
        final int[] expPath = {1,1};
        if (args != null && args.length == 2)
        {
            // base, to the power of exponent.  The exponent may need brackets
            LayoutBox base = DagBuilder.createLayout(formatter, args[0]);
            base = AncestorArrayLayoutBox.wrapWithAncestorData(base, function, basePath);
            LayoutBox exp = DagBuilder.createLayout(formatter, args[1]);
            exp = AncestorArrayLayoutBox.wrapWithAncestorData(exp, function, expPath);
            // Brackets are added without a precedence check, even around a single symbol.
            exp = BracketTemplate.apply(formatter, exp); // always bracket it
            box = PowerTemplate.apply(formatter, base, exp);
        }

        return box;
    }
}
