package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.AbstractFormatter;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.PowerLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;

/**
 * Format a Power DAG.
 *
 */
public class PowerTemplate {

    /**
     * Italic adjustment is not suppressed here.
     */
    public static LayoutBox apply(final LayoutFormatter f, final LayoutBox base, final LayoutBox exponent) {
        return apply( f, base, exponent, false );
    }
    
    public static LayoutBox apply(final LayoutFormatter f, LayoutBox base, LayoutBox exponent, final boolean forceNoItalicAdjustment) {
        LayoutBox box = null;
        // In proc output the power is inline, and the base is always passed through
        // BracketTemplate.
        if (f.isInProc()) {

            box = new InlineLayoutBox(3);
            //+ The bases need to be wrapped in parens
            base = BracketTemplate.apply(f, base, base.getDag(), MapleNumbers.POWER_PRECEDENCE, BracketTemplate.GREATER_EQUAL);
            
            // The children are base, power notation, exponent.
            box.addChild(base);
            box.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_EXPON));
            box.addChild(exponent);
            box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_POWER));
        } else {

            //+ Bases need brackets for all cases
            //+ If the base is a layout, so if there's a DAG, add brackets

            if (base.getDag() != null) {
                // Only a base that carries a DAG is bracketed.
                base = BracketTemplate.apply(f, base, base.getDag(), MapleNumbers.POWER_PRECEDENCE, BracketTemplate.GREATER_EQUAL);
            }
                // The superscript count is raised only while the exponent's brackets are built,
                // then restored.
                if (exponent.getDag() != null) {
                    //+ Increment the superscript counter
                    f.incSuperscriptCount();

                    //+ If the exponent is a layout, so if there's a DAG, add brackets
                            exponent = BracketTemplate.apply(f, exponent, exponent.getDag(), MapleNumbers.POWER_PRECEDENCE, BracketTemplate.GREATER_EQUAL);
                    f.decSuperscriptCount();
                }
                
                //+ A power layout for exponentiation
                box = new PowerLayoutBox(base, exponent, forceNoItalicAdjustment, (AbstractFormatter)f);
        }
        return box;
    }
}
