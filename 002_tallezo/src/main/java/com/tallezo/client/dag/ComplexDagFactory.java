/*
 * Factory for complex-number dags, which hold either one child (the imaginary coefficient) or two
 * (real, then imaginary). It reads and writes them under COMPLEX_CASE and prints them as text
 * using the option's imaginary unit. It also rewrites them into sum and product dags built on a
 * shared pure-imaginary constant, and lays them out as boxes using the complexUnit name.
 * updateContext replaces that static name, so it affects every layout made afterwards.
 */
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
import com.tallezo.client.prettyprinter.template.UnaryOperationTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public class ComplexDagFactory extends AbstractDagFactory {
	/**
	 * Shared complex dag with the single child ONE, marked as its own normalized form.
	 * doNormalization uses it as the i factor in every term it builds.
	 */
	static Dag pureImaginary = null;
	static {
		Dag[] pureParts = new Dag[1];
		pureParts[0] = DagConstants.ONE;
		pureImaginary = Dag.createDag(
			MapleNumbers.COMPLEX_CASE, pureParts, null, false);
		pureImaginary.setNormalized(pureImaginary);
	}

	/**
	 * Static, so a name set by updateContext is used by every instance's layouts.
	 */
	static Dag complexUnit = null;
	static Dag unity = null;
	static {
		complexUnit = Dag.createDag(
			MapleNumbers.NAME_CASE, null, "I", false);
		unity = Dag.createDag(
			MapleNumbers.INTPOS_CASE, null, "1", false);
	}

	public ComplexDagFactory() {
    }

	/**
	 * Only a non-null imaginaryunit property replaces the name; otherwise the previous name,
	 * initially I, stays.
	 */
	public void updateContext(DagRenderContext context) {
		Object value = context.getInterfaceProperty("imaginaryunit");
		if (value != null) {
			complexUnit = Dag.createDag(
				MapleNumbers.NAME_CASE, null, 
				value.toString(), false);
		}			
    }

	/**
	 * @see AbstractDagFactory#getPrecedence(Dag)
	 */
	public int getPrecedence(Dag dag) {
		// Precedence is 6 for two children or for a negative lone coefficient, 1 when the lone
		// coefficient is one, and 4 otherwise; e.g. a lone 3 gives 4.
		int precedence = 6;
		int length = dag.getLength();
		if(length == 1){
			Dag child = dag.getChild(0); /*-For this dag we need to check if the child is a 
			 					 * negative as we need to handle the negative case specially
			 					 * in the linePrinter.*/
			precedence = (DagUtil.isNegative(child)) ? precedence : 
				(DagUtil.isOne(child) ? 1 : 4);
		}
		return precedence;
	}

    /**
     * Reads the content of a complex object and creates a DAG object from that data.
     * @param is the stream to read from.
     * @return the newly created dag object.
     * @throws IOException
     */
	public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
		// The child count is read from the stream as a short integer and passed to the shared
		// reader.
		return readDotm(is, MapleNumbers.COMPLEX_CASE, DagBuilder.parseShortInteger(is));
	}

    /**
     * Reads in a dag object and encodes it to a stream of bytes.
     * @param sb The stream of bytes to write to.
     * @param dag the Dag to encode.
     */
	public void writeDotm(StringBuffer sb, Dag dag) {
		 writeDotm(sb, dag, MapleNumbers.COMPLEX_CASE, true);
	}
	
    /**
     * Builds a string representation of the dag object.
	 * 
     * @param result The buffer the string representation is appended to.
     * @param dag This is the Dag object to building the string
	 * representation of.
     * @param options the line print options.
     */
	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		// With one child the output is "-" plus the unit for -1, the bare unit for 1, and
		// otherwise the child, "*" and the unit.
		Dag imag = null;
		Dag real = null;
		int length = dag.getLength();
		if (length == 1) {
			imag = dag.getChild(0);
			if(DagUtil.isMinusOne(imag)){
				result.append("-");
			} else if (!DagUtil.isOne(imag)) {
				DagBuilder.linePrint(result,imag, options);
				result.append("*");
			}
			result.append(options.getImaginaryUnit());
		} else {
			real = dag.getChild(0);
			imag = dag.getChild(1);

			DagBuilder.linePrint(result,real, options);

			// A negative imaginary part supplies its own minus sign, so "+" is written only
			// otherwise; e.g. real 2 with imaginary 1 gives "2+I", and with -1 gives "2-I". An
			// imaginary part whose precedence exceeds 4 is bracketed before "*".
			if (DagUtil.isMinusOne(imag)) {
				result.append("-");
			} else {
				if(!DagUtil.isNegative(imag)) {
					result.append("+");
				}
				if (!DagUtil.isOne(imag)) {
					boolean addBrackets = DagBuilder.getPrecedence(imag, options) > 4;
					if(addBrackets){
						result.append("(");
					}
					DagBuilder.linePrint(result,imag, options);
					if(addBrackets){
						result.append(")");
					}
					result.append("*");
				}
			}
			result.append(options.getImaginaryUnit());
		}
	}

	/**
	 * Returns null for anything that is not a complex dag; a dag already marked normalized is
	 * returned as it is.
	 */
	public Dag normalize(Dag dag) {
		Dag normalized = null;
		if ((dag != null) && (dag.getType() == MapleNumbers.COMPLEX_CASE)) {
			normalized = (dag.isNormalized() ? dag : doNormalization(dag));
		}
		
		return normalized;
	}
	
	public Dag doNormalization(Dag dag) {
		Dag normalized = null;
		int length = dag.getLength();
		// A lone coefficient s becomes s times the pure-imaginary dag. A negative s becomes a sum
		// whose term and coefficient are |s|*i and -1, e.g. -1 gives (i, -1).
		if (length == 1) {
			Dag scale = dag.getChild(0);
			if(DagUtil.isNegative(scale)) {
				Dag term = null;
				if (DagUtil.isMinusOne(scale)) {
					term = pureImaginary;
				} else {
					term = ProdDagFactory.create(
						DagUtil.negate(scale), 1, 
						pureImaginary, 1);
				}
				Dag sumKids[] = new Dag[2];
				sumKids[0] = term;
				sumKids[1] = DagConstants.MINUS_ONE;
				normalized = Dag.createDag(MapleNumbers.SUM_CASE, sumKids, null, false);
			} else if (DagUtil.isOne(scale))  {
				normalized = pureImaginary;				
			} else {
				normalized = ProdDagFactory.create(
					scale, 1, 
					pureImaginary, 1);
			}
		} else {
			// Two children give four sum entries, a term followed by its coefficient for each
			// part, with signs moved into the coefficients; e.g. real -2 and imaginary 3 give 2
			// with -1, then 3*i with 1.
			Dag sumKids[] = new Dag[4];
			Dag scale = dag.getChild(0);
			if(DagUtil.isNegative(scale)) {
				sumKids[0] = DagUtil.negate(scale);
				sumKids[1] = DagConstants.MINUS_ONE;
			} else {
				sumKids[0] = scale;
				sumKids[1] = DagConstants.ONE;
			}
			scale = dag.getChild(1);
			if (DagUtil.isNegative(scale)) {
				scale = DagUtil.negate(scale);
				sumKids[3] = DagConstants.MINUS_ONE;
			} else {
				sumKids[3] = DagConstants.ONE;
			}
			if (DagUtil.isOne(scale)) {
				sumKids[2] = pureImaginary;
			} else {
				sumKids[2] = ProdDagFactory.create(
					scale, 1, 
					pureImaginary, 1);
			}
			normalized = Dag.createDag(MapleNumbers.SUM_CASE, sumKids, null, false);
		}
		
		// The result is recorded on the input dag so normalize can return it later without
		// recomputing.
		dag.setNormalized(normalized);
		
		return normalized;
	}
	
	public LayoutBox createLayout(LayoutFormatter f, Dag dag){
		String boxName = DagBuilder.ELEMENT_NAME[MapleNumbers.COMPLEX_CASE];
		int length = dag.getLength();
		// The box is sized for the child count plus two. One child takes the pure-imaginary path;
		// any other count takes the real-and-imaginary path.
		LayoutBox box = new ComplexLayoutBox(boxName, length + 2);
		if(length == 1){
			createLayoutForPureImaginary(f, dag, box);
		} else {
			createLayoutForRealAndImaginary(f, dag, box);
		}
		box.setSelectionData(new StandardSelectionData(SelectionData.SELECTABLE));
		return box;
	}	
	
	public void createLayoutForRealAndImaginary(LayoutFormatter f, Dag dag, 
												LayoutBox box) {
		
		Dag d = null;
		int notationSign = NotationLayoutBox.NB_PLUS;
		
		Dag real = dag.getChild(0);
		Dag imag = dag.getChild(1);
		
		// A negative real part is laid out as a sum of its negation with coefficient -1, not as
		// the raw negative number.
		if (DagUtil.isNegative(real)) {
			Dag[] dd = new Dag[2];
			dd[0] = DagUtil.negate(real);
			dd[1] = DagUtil.createIntDag(-1);
			d = SumDagFactory.create(dd);
		} else {
			d = real;
		}
		BinaryOperationTemplate.apply(f, box, notationSign, d, 
									  getPrecedence(dag));

		// The sign goes into the notation: NB_PLUS for a non-negative imaginary part, NB_MINUS
		// with its magnitude otherwise. Both 1 and -1 therefore show the bare unit.
		if (!DagUtil.isNegative(imag)) {
			if (DagUtil.isOne(imag)) {
				d = complexUnit;
			} else {
				d = ProdDagFactory.create(imag, complexUnit);
			}
		} else {
			notationSign = NotationLayoutBox.NB_MINUS;
			if (DagUtil.isMinusOne(imag)) {
				d = complexUnit;
			} 
			else if (DagUtil.isNegative(imag)) {
				d = ProdDagFactory.create(DagUtil.negate(imag), complexUnit);
			}
			else {
				d = ProdDagFactory.create(imag, complexUnit);
			}
		}
		BinaryOperationTemplate.apply(f, box, notationSign, d, 
									  getPrecedence(dag));

	}
	
	public void createLayoutForPureImaginary(LayoutFormatter f, Dag dag, 
											 LayoutBox box) {
		Dag d = null;
		Dag child = dag.getChild(0);
		// Positive coefficients use the binary template with NB_PLUS. The others get a unary
		// minus, in the ratio form when the coefficient is a rational or a quotient.
		if (DagUtil.isPositive(child)) {
			if (DagUtil.isOne(child)) {
				d = complexUnit;
			} else {
				d = ProdDagFactory.create(child, complexUnit);
			}
			BinaryOperationTemplate.apply(f, box, NotationLayoutBox.NB_PLUS, d, 
										  getPrecedence(dag));
		} else {
			int notation = NotationLayoutBox.NB_UMINUS;
			if ((child.getType() == MapleNumbers.RATIONAL_CASE) 
				|| ProdDagFactory.isQuotient(child))
			{
				notation = NotationLayoutBox.NB_RATIO_UMINUS;
			}
			if (DagUtil.isMinusOne(child)) {
				d = complexUnit;
				box.addChild(UnaryOperationTemplate.apply(f, 
	 				 notation, d, getPrecedence(dag)));
			} else if (DagUtil.isNegative(child)) {
				d = ProdDagFactory.create(DagUtil.negate(child), 
					complexUnit);
				box.addChild(UnaryOperationTemplate.apply(f, 
						notation, d, getPrecedence(dag)));
			}
			else {
				// 0 is the only other feasible value.
				d = ProdDagFactory.create(child, complexUnit);
				box.addChild(DagBuilder.createLayout(f,d));
			}
		}
	}				
			
    // Inline layout box that always uses the same line breaker
    static class ComplexLayoutBox extends InlineLayoutBox {
        /**
         * One product line breaker is shared by every instance; setLineBreaker ignores its
         * argument, so it is never replaced.
         */
        private static LineBreaker lb = null;
        static {
            lb = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_PRODUCT);
        }

        ComplexLayoutBox(String name, int size) {
            super(name, size);
        }

        ComplexLayoutBox() {}

        public void setLineBreaker(LineBreaker lineBreaker) {
            // Set line breaker is a no op.
        }
        
        public LineBreaker getLineBreaker() {
            return lb;
        }
    }
}
