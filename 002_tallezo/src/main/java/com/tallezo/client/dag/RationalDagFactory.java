/*
 * Handles rational numbers, a Dag whose child 0 is the numerator and child 1 the denominator. It
 * prints them as n/d with any sign moved in front. It lays them out as a two-level fraction unless
 * the formatter calls for inline output. It can also convert them to the equivalent product with
 * exponents 1 and -1. Precedence is the rational one, except for negative values.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.TTYFormatter;
import com.tallezo.client.prettyprinter.template.DivideTemplate;

/** The RationalDagFactory is responsible with parsing Dags that represent a Rational, and converting
  * them into appropriate LayoutBox Structures. This is a DagType of 3.  
  */
public class RationalDagFactory extends AbstractBinopDagFactory {

    @Override
    public int getType() {
        return MapleNumbers.RATIONAL_CASE;
    }

    @Override
    public boolean isVariableLength() {
        return false;
    }
    
    
    @Override
    public String getStringOperator(WmiLPrintOptions options) {
        return "/";
    }
    
    
    @Override
    public int getPrecedence() {
        return MapleNumbers.RATIONAL_PRECEDENCE; // it's a product, for all intents and purposes.
    }
    
    
    @Override
    public int getPrecedence(Dag dag) {
        if (DagUtil.isNegative(dag)) {
            // Negative numbers should be treated as having the negate's precedence so
            // that we will get brackets around them.
            return 6;
        }
        
        return MapleNumbers.RATIONAL_PRECEDENCE;
    }
    
        
    /**
     * Gives {numerator, 1, denominator, -1}, so 3/4 becomes the product 3^1 * 4^-1 for code that
     * handles products.
     */
    public Dag toProduct(Dag dag) {
        Dag numerator = dag.getChild(0);
        Dag denominator = dag.getChild(1);
        Dag[] prodKids = new Dag[4];
        prodKids[0] = numerator;
        prodKids[1] = DagConstants.ONE;
        prodKids[2] = denominator;
        prodKids[3] = DagConstants.MINUS_ONE;
        return Dag.createDag(MapleNumbers.PROD_CASE, prodKids, null, false );
    }
    

    @Override
    public LayoutBox createLayout( LayoutFormatter f, Dag dag ) {
        LayoutBox result = null;
        // Inline layout is used when the formatter asks for it, inside a procedure, or for a TTY
        // formatter in a superscript; only otherwise is a fraction built.
        if (!f.useInLine(dag) && !f.isInProc() && 
                (!(f instanceof TTYFormatter) || !f.isInSuperscript())) {
            // Add the fraction
            Dag numeratorDag = dag.getChild(0);
            Dag denominatorDag = dag.getChild(1);

            double sizeLimit = f.getSafeBreakWidth();
            LayoutBox numeratorBox = new InlineLayoutBox(1);
            LayoutBox denominatorBox = new InlineLayoutBox(1);
            numeratorBox.addChild(DagBuilder.createLayout(f,numeratorDag));
            denominatorBox.addChild(DagBuilder.createLayout(f,denominatorDag));
            numeratorBox.applyLayout();
            denominatorBox.applyLayout();
            
            // Mode is 0 when both halves are narrower than the safe break width and 1 when either
            // reaches it. With a limit of 40, widths 12 and 45 give 1.
            int mode = ((numeratorBox.getWidth() < sizeLimit) && (denominatorBox.getWidth() < sizeLimit)) 
                      ? 0 : 1;
            
            result = DivideTemplate.apply(f, numeratorBox, denominatorBox, mode);
        } else {
            result = super.createLayout(f, dag);
        }
        return result;
    }
    
    
    @Override
    public NotationLayoutBox createNotationBox(LayoutFormatter f) {
        return NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_SOLIDUS);
    }

    
    @Override
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
        Dag numerator = dag.getChild(0);
        // For -3/4 this appends "-" and then prints 3/4. The negated numerator is set on a copy,
        // not on the given Dag.
        if (DagUtil.isNegative(numerator)) {
            dag = dag.copy();
            dag.setChild(0, DagUtil.negate(numerator));
            result.append("-");
        }
        super.linePrint(result, dag, options);
    }

}
