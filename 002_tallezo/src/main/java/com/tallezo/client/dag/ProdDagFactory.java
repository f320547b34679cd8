/*
 * Builds, normalizes, prints and lays out product Dags, whose children alternate between a base
 * and its exponent. The static create methods assemble these pairs. normalize rewrites each
 * exponent to 1 or -1 and moves the net sign of negated sum factors into a wrapping sum. The text
 * printers and createLayout sort each factor into a numerator or a denominator by its exponent's
 * type. Line printing chooses between infix a*b/c text and nested `*` and `/` call text from the
 * print options. createLayout either lays out a leading rational as a separate coefficient or
 * merges it into the fraction that DivideTemplate builds.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.template.BinaryOperationTemplate;
import com.tallezo.client.prettyprinter.template.BracketTemplate;
import com.tallezo.client.prettyprinter.template.DivideTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;
import java.util.ArrayList;

public class ProdDagFactory extends AbstractDagFactory{

    // create a product from a set of product terms
    public static Dag create(Dag[] dag){
        // The array must hold base and exponent pairs, so its length is even; for example {x, 1,
        // y, -1} stands for x/y.
        return Dag.createDag(MapleNumbers.PROD_CASE, dag, null, false);
    }

    // create a product with numerator and denominator specified
    public static Dag create(Dag dag1, int sgn1, Dag dag2, int sgn2){
        // Any sign other than 1 gives exponent -1. So create(a, 1, b, -1) gives the pairs {a, 1,
        // b, -1}, meaning a/b, and a sign of 0 or 2 also gives an inverse.
        Dag[] d = new Dag[4];
        d[0] = dag1;
        d[1] = (sgn1 == 1 ? DagConstants.ONE : DagConstants.MINUS_ONE);
        d[2] = dag2;
        d[3] = (sgn2 == 1 ? DagConstants.ONE : DagConstants.MINUS_ONE);
        return Dag.createDag(MapleNumbers.PROD_CASE, d, null, false);
    }

    // create a product
    public static Dag create(Dag p1, Dag p2){
        // This flattens one level. When both arguments are products, their pair lists are joined,
        // so (a*b)*(c/d) gives {a,1,b,1,c,1,d,-1}. When only p2 is a product, p1 is put in front
        // with exponent 1. When p2 is not a product, both become factors with exponent 1 even if
        // p1 is a product, so that case nests instead of flattening.
        int n1 = p1.getLength();
        int n2 = p2.getLength();
        Dag[] d = null;
        if (p2.getType() == MapleNumbers.PROD_CASE) { // the factor is itself a product
            if (p1.getType() == MapleNumbers.PROD_CASE) {
                int i,j;
                d = new Dag[n1+n2];
                for (i=0,j=0; i < n1; i++)
                    d[j++] = p1.getChild(i);
                for (i=0; i < n2; i++)
                    d[j++] = p2.getChild(i);
            } else {
                d = new Dag[2+n2];
                d[0] = p1; d[1] = DagConstants.ONE;
                for (int i=0,j=2; i < n2; i++)
                    d[j++] = p2.getChild(i);
            }
        } else {
            d = new Dag[4];
            d[0] = p1; d[2] = p2; d[1]=d[3]=DagConstants.ONE;
        }
        return Dag.createDag(MapleNumbers.PROD_CASE, d, null, false);
    }

    @Override
    public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
        // The short integer is read from the stream before the shared reader runs and is handed to
        // it together with the product type.
        return readDotm(is, MapleNumbers.PROD_CASE, DagBuilder.parseShortInteger(is));
    }


    @Override
    public void writeDotm(StringBuffer sb, Dag dag) {
        writeDotm(sb, dag, MapleNumbers.PROD_CASE, true);
    }


    @Override
    public int getPrecedence() {
        return MapleNumbers.PROD_PRECEDENCE;
    }

    /**
     * Renders infix text with default print options. A factor whose base is the integer 1 is
     * dropped. Only the exponent's type is checked: a positive integer exponent puts the base in
     * the numerator, and any other exponent puts it in the denominator. The exponent itself is not
     * printed. {x,1,y,-1,z,-1} gives "x/(y*z)", and {y,-1} gives "1/y".
     */
    public StringBuffer toString(Dag dag){
        StringBuffer result = null;
        StringBuffer n = new StringBuffer();
        StringBuffer d = new StringBuffer();
        int sn = 0;
        int sd = 0;
        int length = dag.getLength();
        for (int i = 0; i < length; i+=2) {
            Dag base = dag.getChild(i);
            Dag power = dag.getChild(i+1);
            if (base.getType() == MapleNumbers.INTPOS_CASE && base.getData().equals("1")) {
                continue;
            }
            if (power.getType() == MapleNumbers.INTPOS_CASE) {
                infixAppendBuffer(n, base, sn, new WmiLPrintOptions(), false);
                sn++;
            } else {
                infixAppendBuffer(d, base, sd, new WmiLPrintOptions(), false);
                sd++;
            }
        }
        if (sd == 0) {
            result = n;
        } else {
            if (sn == 0) {
                result = new StringBuffer("1/");
            } else {
                result = n;
                result.append("/");
            }
            // Two or more denominator factors need brackets, because x/y*z would divide by y only.
            if (sd > 1) {
                result.append("(");
                result.append(d);
                result.append(")");
            } else {
                result.append(d);
            }
        }
        return result;
    }

    /**
     * Uses the same numerator and denominator split as toString, but with the caller's options,
     * and appends to result, which may already hold text from an enclosing sum. A base that is a
     * one-argument function named "/" has its argument list bracketed and placed on the side
     * opposite its exponent. A lone denominator factor that is itself a product still forces
     * brackets.
     */
    private void infixLinePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
        StringBuffer n = new StringBuffer();
        StringBuffer d = new StringBuffer();
        int sn = 0;
        int sd = 0;
        int length = dag.getLength();
        boolean addExtraDenominatorBrackets = false;
        for (int i=0; i < length; i+=2) {
            Dag base = dag.getChild(i);
            Dag power = dag.getChild(i+1);
            if (base.getType() == MapleNumbers.INTPOS_CASE && base.getData().equals("1")) {
                continue; // remove the initial 1
            }
            // Special case for quotients.
            if (base.getType() == MapleNumbers.FUNCTION_CASE) {
                Dag name = base.getChild(0);
                Dag args = base.getChild(1);
                if (name.getData() != null && name.getData().equals("/") && args.getLength() == 1) {
                    if(power.getType() == MapleNumbers.INTPOS_CASE) {
                        // A positive exponent sends the argument below the line, so the pairs
                        // {`/`(y), 1, x, 1} print as "x/(y)".
                        infixAppendBuffer(d, args, sd, options, true);
                        sd++;
                    } else {
                        infixAppendBuffer(n, args, sn, options, true);
                        if (base.getType() == MapleNumbers.PROD_CASE) {
                            addExtraDenominatorBrackets = true;
                        }
                        sn++;
                    }
                    continue;
                }
            }

            if (power.getType() == MapleNumbers.INTPOS_CASE) {
                infixAppendBuffer(n, base, sn, options, false);
                sn++;
            } else {
                infixAppendBuffer(d, base, sd, options, false);
                if (base.getType() == MapleNumbers.PROD_CASE) {
                    addExtraDenominatorBrackets = true;
                }
                sd++;
            }
        }
        if (sd == 0) {
            if(n.charAt(0) == '-' && result.length() > 0){
                // if the first thing is a minus, then take out the + that would have been placed.
                // This condition occurs when within a sum term. e.g. 2 + -3/2*x.
                result.setLength(result.length()-1);
            }
            result.append(n);
        } else {
            if (sn == 0) {
                result.append("1/");
            } else {
                result.append(n);
                result.append("/");
            }
            // Brackets are also needed when the single denominator factor is a product, so the
            // output reads x/(a*b) and not x/a*b.
            if (sd > 1 || addExtraDenominatorBrackets) {
                result.append("(");
                result.append(d);
                result.append(")");
            } else {
                result.append(d);
            }
        }
        return;
    }

    /**
     * Renders prefix text. Each factor opens a `*`( call that encloses every later factor on its
     * side, and the matching closing brackets are added after the loop. For {x,1,y,1,z,-1} the
     * numerator is `*`(x, `*`(y)), the denominator is `*`(z), and the result is `/`(`*`(x,
     * `*`(y)), `*`(z)). Bases equal to the integer 1 are skipped, and a product with only
     * denominator factors divides 1.
     */
    private void prefixLinePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
        StringBuffer n = new StringBuffer();
        StringBuffer d = new StringBuffer();
        int sn = 0;
        int sd = 0;
        int length = dag.getLength();
        for (int i=0; i < length; i+=2) {
            Dag base = dag.getChild(i);
            Dag power = dag.getChild(i + 1);
            if(base.getType() == MapleNumbers.INTPOS_CASE && base.getData().equals("1")){
               continue; // remove the initial 1
            }
            if (power.getType() == MapleNumbers.INTPOS_CASE) {
                if (sn > 0) {
                    n.append(", ");
                }
                n.append("`*`(");
                DagBuilder.linePrint(n, base, options);
                sn++;
            } else {
                if (sd > 0) {
                    d.append(", ");
                }
                d.append("`*`(");
                DagBuilder.linePrint(d, base, options);
                sd++;
            }
        }
        // Adds one closing bracket for each opened call, which closes the nesting innermost first.
        for(int i=0; i < sn; i++){
            n.append(")");
        }
        for(int i=0; i < sd; i++){
            d.append(")");
        }

        if (sd == 0) {
            result.append(n);
        } else if (sn == 0) {
            result.append("`/`(1, ");
            result.append(d);
            result.append(")");
        } else {
            result.append("`/`(");
            result.append(n);
            result.append(", ");
            result.append(d);
            result.append(")");
        }
    }

    @Override
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
        // Both paths append to result rather than replace it, so callers can build a longer
        // expression around the product.
        if(options.isInLineIfPossible()){
            infixLinePrint(result, dag, options);
        } else {
            prefixLinePrint(result, dag, options);
        }
    }
    
    /**
     * size counts the factors already in this buffer, so the * separator goes before every factor
     * except the first. Brackets are added when the caller asks for them or when the factor's
     * precedence value is at least the product's.
     */
    protected void infixAppendBuffer(StringBuffer sb, Dag dag, int size, 
            WmiLPrintOptions options, boolean addBrackets) {
        if (size > 0) {
            sb.append("*");
        }
        addBrackets |= DagBuilder.getPrecedence(dag, options) >= MapleNumbers.PROD_PRECEDENCE;
        if (addBrackets) {
            sb.append("(");
        }
        DagBuilder.linePrint(sb, dag, options);
        if (addBrackets) {
            sb.append(")");
        }
    }

    @Override
    public Dag normalize(Dag dag){
        boolean positive = true;
        Dag result = null;

        if(dag != null){
            if(!dag.isNormalized()){

                // Replacement children go into result, while the loop keeps reading the original
                // children from dag.
                result = dag.copy();
                int length = dag.getLength();

                for(int i=0; i < length; i+=2){
                    Dag term = dag.getChild(i);
                    Dag exp = dag.getChild(i+1);

                    // need to swap the sign if the term is a minus 1 node raised to 1.
                    if((term.getType() == MapleNumbers.SUM_CASE) && DagUtil.isOne(exp)){
                        // A sum of length 2 is a single pair. When its second entry is negative,
                        // the sum is negated and the overall sign flips; the flip only happens
                        // here, for exponent one, so the isOne branch below stores the negated
                        // term.
                        if(term.getLength() == 2){
                            Dag sign = term.getChild(1);
                            if(DagUtil.isNegative(sign)){
                                positive = !positive;
                                term = DagUtil.negate(term);
                            }
                        }
                    }


                    if(DagUtil.isNegative(exp)){
                        if(DagUtil.isMinusOne(exp)){
                            result.setChild(i, term);
                            result.setChild(i+1, exp);
                        } else {
                            result.setChild(i, PowerDagFactory.create(term, DagUtil.negate(exp)));
                            result.setChild(i+1, DagConstants.MINUS_ONE);
                        }
                    } else {
                        if(DagUtil.isOne(exp)){
                            result.setChild(i, term);
                            result.setChild(i+1, exp);
                        } else {
                            result.setChild(i, PowerDagFactory.create(term, exp));
                            result.setChild(i+1, DagConstants.ONE);
                        }
                    }
                }
                if(!positive){
                    // this just means to put it in a sum
                    Dag[] s = new Dag[2];
                    s[0] = result;
                    s[1] = DagConstants.MINUS_ONE;

                    result = Dag.createDag(MapleNumbers.SUM_CASE, s, null, false);
                }
                dag.setNormalized(result);
            } else {
                result = dag.getNormalized();
            }
        }
        return result;
    }

    @Override
    public LayoutBox createLayout(LayoutFormatter f, Dag dag){
        String boxName = DagBuilder.ELEMENT_NAME[MapleNumbers.PROD_CASE];
        int length = dag.getLength();
        LayoutBox b = new ProdLayoutBox(boxName, 3);

        // used to determine whether the list is the denominator or numerator
        int s = 1;

        if(dag.getChild(0).getType() == MapleNumbers.RATIONAL_CASE){
           s = 3;
        }

        
        ArrayList numeratorDags = new ArrayList();
        ArrayList denominatorDags = new ArrayList();

        int maxNumPrec = MapleNumbers.PROD_PRECEDENCE;
        int maxDenomPrec = MapleNumbers.PROD_PRECEDENCE;
        
        // i points at an exponent, so i-1 is its base. With s = 3, the first pair (the rational
        // and its exponent) is left out.
        for(int i=s; i < length; i+=2){
            Dag base = dag.getChild(i-1);
            Dag power = dag.getChild(i);

            int prec = DagBuilder.getPrecedence( base, f);

            if(power.getType() == MapleNumbers.INTPOS_CASE){
                numeratorDags.add(base);
                numeratorDags.add(power);
                maxNumPrec = Math.max(prec, maxNumPrec);
            } else {
                denominatorDags.add(base);
                denominatorDags.add(DagConstants.ONE);
                maxDenomPrec = Math.max(prec, maxDenomPrec);
            }
        }

        // need to make sure the rational is in the denominator if there was any denominator for the product
        if(denominatorDags.size() > 0 && (dag.getChild(0).getType() == MapleNumbers.RATIONAL_CASE)){
            Dag rational = dag.getChild(0); // should be a rational
            Dag rationalNumerator = rational.getChild(0);
            // A numerator of one is not written. So (1/4)*x/y gives numerator x over denominator
            // 4*y, while (3/4)*x/y gives 3*x over 4*y.
            if(!DagUtil.isOne(rationalNumerator)){
                numeratorDags.add(0, rationalNumerator);
                numeratorDags.add(1, DagConstants.ONE);
            }
            denominatorDags.add(0, rational.getChild(1));
            denominatorDags.add(1, DagConstants.ONE);
            s = 1; // set to one so we add to denominator
        }


        Dag numeratorDag = null;
        Dag denominatorDag = null;
        if(numeratorDags.size() > 0){
            Dag[] numArray = (Dag[]) numeratorDags.toArray(new Dag[0]);
            numeratorDag = create(numArray);
        }
        if(denominatorDags.size() > 0){
            Dag[] denomArray = (Dag[]) denominatorDags.toArray(new Dag[0]);
            denominatorDag = create(denomArray);
        }

        LayoutBox numeratorBox = null;
        LayoutBox denominatorBox = null;

        int operator;
        // Inside a procedure the explicit multiplication sign is shown; elsewhere the
        // implicit-multiplication notation is used.
        if(f.isInProc()){
            operator = NotationLayoutBox.NB_EXPL_MULT;
        } else {
            operator = NotationLayoutBox.NB_IMPL_MULT;
        }

        // When there is a denominator but no numerator factors, buildNumerator returns a box
        // holding 1. So numeratorBox is non-null whenever denominatorBox is.
        numeratorBox = buildNumerator(f, numeratorDag, denominatorDag, maxNumPrec, operator);
        denominatorBox = buildDenominator(f, denominatorDag, maxDenomPrec, operator);

        LayoutBox box = null;

        // no need for a line or bracket template if there is no denominator,
        if(denominatorBox == null){
            box = numeratorBox;
        } else {
            // Combines the bracket flags for both sides first; the width tests below then add one
            // layout flag.
            int mode = getLayoutMode(f, numeratorDags, true) | getLayoutMode(f, denominatorDags, false);
            double sizeLimit = f.getSafeBreakWidth();
            // Both halves are laid out here so their widths are known for the comparisons below.
            numeratorBox.applyLayout();
            denominatorBox.applyLayout();
            
            // if the denominator width is larger than the limit or we are in a proc, then
            // we will still use a box template for the quotient, but with the bilevel option set.
            if(denominatorBox.getWidth() > sizeLimit || f.isInProc()){
                mode |= DivideTemplate.LAYOUT_INLINE;
            } else if(numeratorBox.getWidth() > sizeLimit) {
                // if the numerator is too large to fit on one line, have to
                // do additional formating
                
                // re-format numerator
                LayoutBox oneBox = new ProdLayoutBox("numereator", 1);
                // This branch builds 1 over the stacked denominator, then an implicit
                // multiplication, then the numerator, giving (1/D) N, which keeps the wide
                // numerator out of the stacked fraction.
                oneBox.addChild(DagBuilder.createLayout(f, DagConstants.ONE));

                LayoutBox overBox = DivideTemplate.apply(f, oneBox, denominatorBox, DivideTemplate.LAYOUT_STACK);

                box = new InlineLayoutBox();
                box.addChild(overBox);
                box.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_IMPL_MULT));

                // add bracket to numerator if the numerator mode flag is set
                if((mode & DivideTemplate.BRACKET_NUMERATOR) != 0){
                    numeratorBox = BracketTemplate.apply(f, numeratorBox, NotationLayoutBox.NB_VLPAREN, NotationLayoutBox.NB_VRPAREN);
                }

                box.addChild(numeratorBox);
            } else {
                mode |= DivideTemplate.LAYOUT_STACK;
            }

            // Only the wide-numerator branch builds box itself; the other two branches pass their
            // chosen mode to DivideTemplate.
            if(box == null){
                box = DivideTemplate.apply(f, numeratorBox, denominatorBox, mode);
            }

            // add bracket only if the list was originally in the denominator and it was not just an integer
            // e.g, 1/8
            if(s != 1){
                box = BracketTemplate.apply(f, box);
                box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_BRACKET));
            }
        }

        if(s != 1){
            // this is the case when we also have an integer coefficient
            b.addChild(DagBuilder.createLayout(f, dag.getChild(0)));
            b.addChild(NotationLayoutBox.createNotationBox(f, operator));
            // a lone factor after the coefficient is bracketed as the factors of a longer product are
            b.addChild(numeratorDag.getLength() == 2 ? BracketTemplate.apply(f, box, numeratorDag.getChild(0), MapleNumbers.PROD_PRECEDENCE) : box);

        } else {
            // Without a separate coefficient, the result is the quotient or numerator box itself,
            // and the ProdLayoutBox made at the start is not used.
            b = box;
        }

        return b;
    }

    /**
     * Returns the numerator or denominator bracket flag for DivideTemplate. dags holds base and
     * exponent pairs, so a size of 2 is a single factor, bracketed only when its precedence value
     * is 6 or more. Two or more factors are always bracketed, and so is an empty list.
     */
    private int getLayoutMode(LayoutFormatter f, ArrayList dags, boolean numerator){
        int mode = 0;
        boolean needsBrackets = false;
        
        if(dags.size() == 2){
            int p = DagBuilder.getPrecedence((Dag) dags.get(0), f);
            if(p >= 6){
                needsBrackets = true;
            }
        } else {
            needsBrackets = true;
        }
        
        if(needsBrackets){
            mode = (numerator ? DivideTemplate.BRACKET_NUMERATOR : DivideTemplate.BRACKET_DENOMINATOR);
        }
        return mode;
    }

    /**
     * With several factors, each base goes through BinaryOperationTemplate with its own new
     * operator box and PROD_PRECEDENCE as the bracketing level. A single factor is laid out
     * directly, with no operator. The expected child count is the number of factors, length/2. The
     * box records the largest factor precedence passed in.
     */
    private LayoutBox buildNumerator(LayoutFormatter f, Dag numeratorDag, Dag denominatorDag, int precedence, int operator){
        LayoutBox numeratorBox = null;

        if(numeratorDag != null){
            int numeratorLength = numeratorDag.getLength();
            numeratorBox = new ProdLayoutBox("numerator", numeratorLength/2);
            numeratorBox.setDag(numeratorDag);
            ((ProdLayoutBox) numeratorBox).setPrecedence(precedence);

            NotationLayoutBox op = null;

            if(numeratorLength != 2){
                for(int i=0; i < numeratorLength; i+=2){
                    op = NotationLayoutBox.createNotationBox(f, operator);
                    BinaryOperationTemplate.apply(f, numeratorBox, op, numeratorDag.getChild(i), MapleNumbers.PROD_PRECEDENCE);
                }
            } else {
                numeratorBox.addChild(DagBuilder.createLayout(f, numeratorDag.getChild(0)));
            }

        } else if(denominatorDag != null){
            // With no numerator factors but a denominator, the numerator is the constant 1, as in
            // 1/y.
            numeratorBox = new ProdLayoutBox("numerator", 1);
            numeratorBox.addChild(DagBuilder.createLayout(f, DagConstants.ONE));
        }

        return numeratorBox;
    }

    /**
     * Builds the denominator the same way buildNumerator builds the numerator. It returns null
     * when there is no denominator, and createLayout then skips the fraction.
     */
    private LayoutBox buildDenominator(LayoutFormatter f, Dag denominatorDag, int precedence, int operator){
        LayoutBox denominatorBox = null;

        if(denominatorDag != null){
            int length = denominatorDag.getLength();
            denominatorBox = new ProdLayoutBox("denominator", length/2);
            denominatorBox.setDag(denominatorDag);
            ((ProdLayoutBox) denominatorBox).setPrecedence(precedence);
            NotationLayoutBox op = null;

            if(length != 2){
                for(int i=0; i < length; i+=2){
                    op = NotationLayoutBox.createNotationBox(f, operator);
                    BinaryOperationTemplate.apply(f, denominatorBox, op, denominatorDag.getChild(i), MapleNumbers.PROD_PRECEDENCE);
                }
            } else {
                denominatorBox.addChild(DagBuilder.createLayout(f, denominatorDag.getChild(0)));
            }
        }

        return denominatorBox;
    }
    
    
    /* returns true if dag is a quotient: a product whose first entry is a rational,
     * or which has a negative integer exponent; otherwise false
     */
    public static boolean isQuotient(Dag dag){
        
    	boolean q = false;
        
        if(dag.getType() == MapleNumbers.PROD_CASE){
            
        	int length = dag.getLength();
        
        	if(length > 0){
	        	// check if any of the exponents are negative integers
	        	if(!(dag.getChild(0).getType() == MapleNumbers.RATIONAL_CASE)){
	        	    // Exponents sit at odd positions, so i steps 1, 3, 5. Only an exponent of
	        	    // negative-integer type counts, so a symbolic exponent does not make a
	        	    // quotient.
	        	    for(int i = 1; i < length; i+=2){
	        	        if(dag.getChild(i).getType() == MapleNumbers.INTNEG_CASE){
	        	            q = true;
	        	            return q; // found one
	        	        }
	        	    }
	        	} else {
                	// first entry is a rational
	        	    return true;
	        	}
        	}
        }
        return q;
    }
    
    /**
     * Inline box that createLayout uses for product rows and for each fraction half. Every
     * instance returns the same static product line breaker, and setLineBreaker ignores its
     * argument, so the breaker cannot be replaced. The precedence field defaults to
     * PROD_PRECEDENCE and is set by buildNumerator and buildDenominator to the largest factor
     * precedence on that side.
     */
    public static class ProdLayoutBox extends InlineLayoutBox{
        
        private static LineBreaker lb = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_PRODUCT);
        private int precedence = MapleNumbers.PROD_PRECEDENCE;


        public ProdLayoutBox(String name, int expectedChildren){
            super(name, expectedChildren);
        }

        public ProdLayoutBox(){
         super();
        }

        @Override
        public void setLineBreaker(LineBreaker l){
            // do nothing - the breaker stays the one for just * operators.
        }

        @Override
        public LineBreaker getLineBreaker(){
            return lb;
        }

        public void setPrecedence(int prec){
            precedence = prec;
        }

        public int getPrecedence(){
            return this.precedence;
        }
    }
}
