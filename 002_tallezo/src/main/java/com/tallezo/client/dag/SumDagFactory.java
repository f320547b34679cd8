package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;
import com.tallezo.client.prettyprinter.template.BinaryOperationTemplate;
import com.tallezo.client.prettyprinter.template.BracketTemplate;
import com.tallezo.client.prettyprinter.template.UnaryOperationTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * <p>An inherited Dag factory objects providing specific methods for creation
 * and conversion of MapleDags of type Sum.  This factory is used only within
 * the <code>DagBuilder</code> class.</p>
 *
 */
public class SumDagFactory
    extends AbstractElisionDagFactory
{
    /**
     * Creates a Sum type dag containing two terms.
     * @param term1 the first term
     * @param sign1 a 1 if the term is positive or -1 if the term is negative.
     * @param term2 the second term
     * @param sign2 a 1 if the second term is positive or -1 if the term is
     *        negative.
     * @return the Dag
     */
    public static Dag create(Dag term1, int sign1, Dag term2, int sign2)
    {
        // Children are stored as term/scale pairs, so a sum of n terms has 2n children. Any sign
        // other than 1 becomes MINUS_ONE, so create(x, 1, y, 0) gives [x, ONE, y, MINUS_ONE].
        Dag[] kids = new Dag[4];
        kids[0] = term1;
        if (sign1 == 1) {
            kids[1] = DagConstants.ONE;
        }
        else {
            kids[1] = DagConstants.MINUS_ONE;
        }
        kids[2] = term2;
        if (sign2 == 1) {
            kids[3] = DagConstants.ONE;
        }
        else {
            kids[3] = DagConstants.MINUS_ONE;
        }
        return Dag.createDag(MapleNumbers.SUM_CASE, kids, null, false);
    }

    /**
     * Add a term to the sum dag to grow a sum with n arguments into a sum with
     * n+1 arguments.
     * @param sum the sum to add to
     * @param sign sign of the term (1 for positive, anything else for negative)
     * @param term the term to add
     * @return the new Dag
     */
    public static Dag addTerm(Dag sum, int sign, Dag term)
    {
        Dag dSign = DagConstants.MINUS_ONE;
        if (sign == 1) {
            dSign = DagConstants.ONE;
        }
        // The passed sum is changed in place and returned. The term goes in before its sign so the
        // term/scale pair order stays intact.
        sum.addChild(term);
        sum.addChild(dSign);
        return sum;
    }

    /**
     * <p>Makes sure that the Dag passed is a valid integer dag.</p>
     *
     * Dags of type 1 or 2 are returned as they are.  A SUM dag with two
     * children is converted into a dag whose type is that of the second
     * child and whose data is the integer parsed from the first child.
     *
     * @param dag the Dag to convert
     * @return null if the input dag was not a valid int dag, the int
     * dag otherwise.
     */
    public static Dag sumDagToIntegerDag(Dag dag)
    {
        Dag value = null;

        // Only types 1, 2 and 16 are handled; every other type yields null.
        switch (dag.getType()) {
            case MapleNumbers.INTPOS_CASE :        //fall through
            case MapleNumbers.INTNEG_CASE : value = dag; break;

            case MapleNumbers.SUM_CASE :
            {
                // Only a single-term sum qualifies. The first child supplies the digits and the
                // second child's type becomes the type of the result.
                if (dag.getLength() == 2) {
                    //  Holds the number
                    Dag argOne = dag.getChild(0);
                    //  Gives the type of the result
                    Dag argTwo = dag.getChild(1);

                    // Parsing and reprinting drops leading zeros, so "007" becomes "7". Data that
                    // is null, non-numeric or outside the int range throws NumberFormatException
                    // and leaves the result null.
                    try {
                        //  Now we know the number.
                        int val = Integer.parseInt(argOne.getData());
                        //  what is the form?
                        int type = argTwo.getType();

                        value = Dag.createDag(type, null,
                                              Integer.toString(val), false);
                    }
                    catch (NumberFormatException e) {
                    }
                }
            }
        }

        return value;
    }


    /**
     * Given an array of Dags, creates a Sum dag consisting of those
     * arguments.
     *
     * @param dag the array containing the arguments
     * @return the Sum dag
     */
    public static Dag create(Dag[] dag)
    {
        // The array becomes the child list as given, so it must already hold term/scale pairs.
        return Dag.createDag(MapleNumbers.SUM_CASE, dag, null, false);
    }

    /**
     * Reads a dag from a basic dag in stream format.
     * @param is the input stream whose read pointer is at the beginning of the
     *           part of the stream from which the dag is expected to be parsed.
     * @return the parsed dag
     * @throws IOException if an I/O error occurs
     */
    public Dag readDotm(WmiByteArrayInputStream is) throws IOException
    {
        // The child count comes from the stream, since a sum may have any number of terms.
        return readDotm(is, MapleNumbers.SUM_CASE, DagBuilder.parseShortInteger(is));
    }

    /**
     * Writes the dag into a buffer using the basic dag format.
     * @param sb the buffer in which the dag is stored
     * @param dag the dag to write
     */
    public void writeDotm(StringBuffer sb, Dag dag)
    {
        writeDotm(sb, dag, MapleNumbers.SUM_CASE, true);
    }

    /**
     * Returns the evaluation precedence for this type of dag.  A precedence
     * is an integer value.  As the precedence increases, the evaluation takes
     * priority.
     * @return the evaluation precedence of the operator which this dag
     * represents
     * @see #getPrecedence(Dag, WmiLPrintOptions)
     */
    public int getPrecedence()
    {
        return MapleNumbers.SUM_PRECEDENCE;
    }

    /**
     * A single-term sum takes its precedence from its scale: -1 keeps the sum's 6, 1 uses the
     * precedence of the term itself, and any other scale gives 4. Sums of more terms always report
     * 6.
     */
    public int getPrecedence(Dag dag, WmiLPrintOptions options)
    {
        int precedence = MapleNumbers.SUM_PRECEDENCE;

        if (dag.getLength() == 2) {
            Dag scale = dag.getChild(1);
            if (!DagUtil.isMinusOne(scale)) {
                if (DagUtil.isOne(scale)) {
                    precedence = DagBuilder.getPrecedence(dag.getChild(0),
                                                          options);
                } 
                else {
                    precedence = 4;
                }
            }
        }
        
        return precedence;
    }

    /**
     * Returns the MathML representation of this type of dag.  This method is
     * unimplemented.
     * @param dag the dag to represent as MathML.
     * @return the MathML as a StringBuffer
     */
    public StringBuffer toMathML(Dag dag)
    {
        return new StringBuffer();
    }

    /**
     * Prints the prefix form. Terms x (scale of type 2) and y (scale of type 1) give `+`(x,
     * `-`(y)).
     */
    private void prefixLinePrint(StringBuffer result, Dag dag,
                                 WmiLPrintOptions options)
    {
        int length = dag.getLength();

        result.append("`+`(");
        for (int i = 0; i < length; i += 2) {
            if (i != 0) {
                result.append(", ");
            }

            Dag term = dag.getChild(i);
            Dag scale = dag.getChild(i + 1);

            if (scale.getType() == MapleNumbers.INTNEG_CASE) {
                result.append("`-`(");
            }

            DagBuilder.linePrint(result, term, options);

            if (scale.getType() == MapleNumbers.INTNEG_CASE) {
                result.append(")");
            }
        }
        result.append(")");
    }

    private void infixLinePrint(StringBuffer result, Dag dag,
                                WmiLPrintOptions options)
    {
        int length = dag.getLength();
        int termNumber = 0;

        // Any scale whose type is not 2 prints a leading "-", even on the first term. "+" is
        // written only between terms.
        for (int i = 0; i < length; i += 2) {
            Dag term = dag.getChild(i);
            Dag scale = dag.getChild(i + 1);

            boolean isPositive = (scale.getType() == MapleNumbers.INTPOS_CASE);

            if (isPositive) {
                if (termNumber > 0) {
                    result.append("+");
                }
            }
            else {
                result.append("-");
            }

            boolean mustBracket = false;
            int precedence = DagBuilder.getPrecedence(term, options);

            // Terms whose precedence is above the sum's 6 are always bracketed.
            if (precedence > MapleNumbers.SUM_PRECEDENCE) {
                mustBracket = true;
            }
            else {
                if (precedence == MapleNumbers.SUM_PRECEDENCE) {
                    // A nested sum after "+" whose first scale is negative is bracketed, so "a+"
                    // and "-b+c" do not run together as "a+-b+c".
                    if (scale.getType() == MapleNumbers.INTPOS_CASE && term.getType() == MapleNumbers.SUM_CASE) {
                        int termLength = term.getLength();
                        if (termLength > 2) {
                            Dag firstTermScale = term.getChild(1);
                            if (DagUtil.isNegative(firstTermScale)) {
                                mustBracket = true;
                            }
                        }
                    }
                    // A nested sum after "-" is bracketed because a-(b+c) and a-b+c differ.
                    if (scale.getType() == MapleNumbers.INTNEG_CASE) {
                        mustBracket = true;
                    }
                }
            }

            if (mustBracket) {
                result.append("(");
            }

            DagBuilder.linePrint(result, term, options);

            if (mustBracket) {
                result.append(")");
            }

            ++termNumber;
        }
    }

    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options)
    {
        if (options.isInLineIfPossible()) {
            infixLinePrint(result, dag, options);
        } else {
            prefixLinePrint(result, dag, options);
        }
    }

    public Dag normalize(Dag dag)
    {
    	// Returns null for null or non-sum input. The result is cached on the dag through
    	// setNormalized, so later calls return that object without recomputing.
    	Dag result = null;
    	
    	if (dag != null && dag.getType() == MapleNumbers.SUM_CASE) {
    		if (!dag.isNormalized()) {
    			int length = dag.getLength();
    			// New pairs are written into the copy, not into the input dag.
    			result = dag.copy();
    			for (int i = 0; i < length; i += 2) {
    				Dag term = dag.getChild(i);
    				Dag scale = dag.getChild(i + 1);
    				
    				// If the term is a one-term sum scaled by -1, then unwrap the term and negate the scale
    				if(term.getType() == MapleNumbers.SUM_CASE &&
    						term.getLength() == 2 &&
    						DagUtil.isMinusOne(term.getChild(1))){

    					term = term.getChild(0);
    					scale = DagUtil.negate(scale);
    					
    				}
    				
					// If the term is an expt and the base is a negative number
					// Then negate the term and the scale
					if(term.getType() == MapleNumbers.PROD_CASE){
						
						Dag child = term.getChild(0); 
						if(child.getType() == MapleNumbers.COMPLEX_CASE &&
								DagUtil.isNegative(child)){
							
							term = DagUtil.negate(term);
							scale = DagUtil.negate(scale);
						}
						
					}
					
					// Update the terms
    				if(DagUtil.isNegative(scale)){
    					
    					// If the scale is -1
    					if(DagUtil.isMinusOne(scale)){
    						
    						// Keep the term and its -1 scale
    						result.setChild(i, term);
    						result.setChild(i + 1, scale);
    						
    					}else{
    						
    						// A negative scale other than -1 moves into a product. A scale of -3
    						// on x becomes 3*x with scale -1.
    						result.setChild(i, ProdDagFactory.create(DagUtil.negate(scale), term));
    						result.setChild(i + 1, DagConstants.MINUS_ONE);
    					}
    					
    				}else if(DagUtil.isOne(scale)){
    					
    					// With scale 1, a negative term is negated and the sign moves to the
    					// scale, so the term itself does not stay negative.
    					if(DagUtil.isNegative(term)){
    						
    						result.setChild(i, DagUtil.negate(term));
    						result.setChild(i + 1, DagConstants.MINUS_ONE);
    						
    					}else{
    						
    						result.setChild(i, term);
    						result.setChild(i + 1, scale);
    					}
    					
    				}else{
    					
    					// Any other scale is folded into a product, so a scale of 2 on x becomes
    					// 2*x with scale 1. After the loop every scale is 1 or -1.
    					result.setChild(i, ProdDagFactory.create(scale, term));
    					result.setChild(i + 1, DagConstants.ONE);
    				}
    			}
    			
    			dag.setNormalized(result);
                
    		} else {
    			result = dag.getNormalized();
    		}
    	}
    	
    	return result;
    }
    
	protected String getElisionThresholdProperty() 
	{
		return "elisiontermsthreshold";
	}
	
	protected String getElisionAfterProperty() 
	{
		return "elisiontermsafter";
	}
	
	protected String getElisionBeforeProperty()
	{
		return "elisiontermsbefore";
	}
	
	protected int getDefaultElideThreshold()
	{
		return 1000;
	}
    
    public LayoutBox createLayout(LayoutFormatter f, Dag dag)
    {
        Dag term, scale;
        LayoutBox b;
        int length = dag.getLength();
        
        final String boxName = DagBuilder.ELEMENT_NAME[MapleNumbers.SUM_CASE];
        b = new SumDagFactory.SumLayoutBox(boxName, length + 1);
        
    	// A single-term sum takes the else branch below and is never elided.
    	if (length != 2) {    		
    		// Check if we want to use elision
    		boolean elide = false;
    		// Elision needs a threshold in [0, Integer.MAX_VALUE), more children than twice the
    		// threshold and twice both samples together, and both samples positive.
    		if ((elideThreshold >= 0) && (elideThreshold < Integer.MAX_VALUE)) {

    			elide = length > (2 * elideThreshold) && length > 2 * (leftSample + rightSample)
    					&& (2 * (leftSample + rightSample)) > 0 && (2 * leftSample) < Integer.MAX_VALUE
    					&& (2 * rightSample) < Integer.MAX_VALUE && (2 * rightSample) > 0 && (2 * leftSample) > 0;
    		}


    		for (int i = 0; i < length; i += 2) {
    			// Example: 1500 terms (3000 children) with both samples 5. At i = 10 the notation
    			// box and "[...1490 terms...]" are added. Then i jumps to 2990 and the same pass
    			// lays out that term, so the last 5 terms follow.
    			if (elide && (i == leftSample*2)) {
    				// Add the elision box
    				int termCount = (length / 2) - leftSample - rightSample;
    				String termText = termCount > 1 ? " terms...]" : " term...]";
    				LayoutBox elision = NotationLayoutBox.createCustomBox(f,
    						"[..." + termCount + termText);
    				
    				b.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_PLUS));
    				b.addChild(elision);

    				// Go to the right sample's first element
    				i = length - (rightSample*2);    	
    				
    				// Nothing is left when the right sample is empty
    				if (i == length) {
    					break;
    				}
    			}

    			term = dag.getChild(i);
    			scale = dag.getChild(i + 1);

    			// A type-2 scale joins the term with binary operator 1.
    			if (scale.getType() == MapleNumbers.INTPOS_CASE) {
    				BinaryOperationTemplate.apply(f, b, NotationLayoutBox.NB_PLUS,
    						term, getPrecedence(dag), BracketTemplate.GREATER_EQUAL);
    			}
    			else {
    				// Only a negative first term gets a unary prefix; later negative terms use
    				// binary operator 2. Token 111 is chosen for type-3 terms and quotients and 24
    				// for the rest, matching the single-term case below.
    				if (b.numChildren() == 0) {
    					int tokenId = NotationLayoutBox.NB_RATIO_UMINUS;
    					if (!(term.getType() == MapleNumbers.RATIONAL_CASE || ProdDagFactory.isQuotient(term))) {
    						tokenId = NotationLayoutBox.NB_UMINUS;
    					}
    					
    					b.addChild(
    							UnaryOperationTemplate.apply(f, tokenId, term,
    									getPrecedence(dag), 0));
    				} else {
    					BinaryOperationTemplate.apply(f, b, NotationLayoutBox.NB_MINUS,
    							term, getPrecedence(dag), BracketTemplate.GREATER_EQUAL);
    				}
    			}
    		}
    	}
    	else {
            term = dag.getChild(0);
            scale = dag.getChild(1);
            
            // Special case for 2 child sums. Print -term0 instead of {term0, -1}
            if (scale.getType() == MapleNumbers.INTNEG_CASE) 
            {
            	// Same token choice as the unary case in the loop. A type-2 scale adds no prefix.
            	LayoutBox prefix;
            	if (term.getType() == MapleNumbers.RATIONAL_CASE || ProdDagFactory.isQuotient(term)) 
            	{
            		prefix = NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_RATIO_UMINUS);
            	} 
            	else 
            	{
            		prefix = NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_UMINUS);
            	}    
            	
                b.addChild(prefix);
            }
            
            LayoutBox child = DagBuilder.createLayout(f, term);
            b.addChild(scale.getType() == MapleNumbers.INTNEG_CASE ? BracketTemplate.apply(f, child, term, getPrecedence(dag), BracketTemplate.GREATER_EQUAL) : child);
        }                
        SelectionData sd = new StandardSelectionData(SelectionData.SUBSELECTABLE);
        b.setSelectionData(sd);
        
        return b;
    }
    
    static class SumLayoutBox extends InlineLayoutBox
	{
        /**
         * One breaker, built once for the class, is shared by every sum box, and setLineBreaker
         * cannot replace it.
         */
        private static com.tallezo.client.prettyprinter.linebreaker.LineBreaker lb;
		static
		{
			lb = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_SUM);
		}
        
		public SumLayoutBox(String name, int size)
		{
			super(name, size);
		}
				
	public SumLayoutBox(){
	}
	
	/**
	 * The line breaker of a Sum is fixed; setting one has no effect
	 */	
        public void setLineBreaker(com.tallezo.client.prettyprinter.linebreaker.LineBreaker lineBreaker){
	}
	
	/**
	 * The Sum always returns the shared static line breaker
	 */	
        public com.tallezo.client.prettyprinter.linebreaker.LineBreaker getLineBreaker(){
	    return SumDagFactory.SumLayoutBox.lb;
	}
    }    
}
