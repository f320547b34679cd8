/*
 * Base class for binary-operator Dag factories. Each subclass supplies the type, the operator
 * text, whether the arity is variable, the precedence and the notation box. Reading .m input takes
 * a short-integer length for variable-arity kinds or the fixed value 3 otherwise. Line printing
 * uses either the infix form, which brackets children that bind more loosely, or the prefix form
 * `op`(a, b), depending on the options. The layout runs each child through BinaryOperationTemplate
 * and attaches the binop line breaker.
 */
package com.tallezo.client.dag;

import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.template.BinaryOperationTemplate;
import com.tallezo.client.prettyprinter.template.BracketTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public abstract class AbstractBinopDagFactory extends AbstractElisionDagFactory {

	abstract public int getType();

	abstract public String getStringOperator(WmiLPrintOptions ops);

	public final String getStringOperator() {
		return getStringOperator(new WmiLPrintOptions());
	}

	abstract boolean isVariableLength();

	/**
	 * Supply the name of the Maple option that specifies the elision threshold
	 * of this kind of binary operator
	 */
	protected String getElisionThresholdProperty() {
		return "elisiontermsthreshold";
	}

	/**
	 * Supply the name of the Maple option that specifies the number of terms
	 * to display after elision
	 */
	protected String getElisionAfterProperty() {
		return "elisiontermsafter";
	}

	/**
	 * Supply the name of the Maple option that specifies the number of terms
	 * to display before elision
	 */
	protected String getElisionBeforeProperty() {
		return "elisiontermsbefore";
	}

	/**
	 * Supply the default elision threshold for this kind of binary operator
	 */
	protected int getDefaultElideThreshold() {
		// Subclasses may override this default of 1000 terms along with the three property names
		// above.
		return 1000;
	}

	public static Dag create(int type, Dag kid1, Dag kid2) {
		Dag[] kids = new Dag[2];
		kids[0] = kid1;
		kids[1] = kid2;
		return Dag.createDag(type, kids, null, true);
	}

	public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
		// The length counts the type slot. readDotm subtracts one from it, so the fixed value 3
		// reads exactly two operands.
		int length = isVariableLength() ? DagBuilder.parseShortInteger(is) : 3;
		return readDotm(is, getType(), length);
	}

	public void writeDotm(StringBuffer sb, Dag theDag) {
		writeDotm(sb, theDag, getType(), isVariableLength());
	}

	abstract NotationLayoutBox createNotationBox(LayoutFormatter f);

	protected void infixLinePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		int length = dag.getLength();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				Dag child = dag.getChild(i);
				if (addBrackets(child, options)) {
					result.append("(");
					DagBuilder.linePrint(result, child, options);
					result.append(")");
				} else {
					DagBuilder.linePrint(result, child, options);
				}
				// The operator goes only between children, so three children a, b, c print as "a
				// and b and c".
				if (i < length - 1) {
					result.append(getStringOperator(options));
				}

			}
		}		
	}

	protected void prefixLinePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		int length = dag.getLength();
		String opName = getStringOperator(options);
		// The operator text is trimmed before it is quoted, so " and " prints as `and`(x, y).
		if(opName!=null){
			opName = opName.trim();
		}		
		result.append("`"+opName+"`(");
		for (int i = 0; i < length; i++) {				
			if(i>0){
				result.append(", ");
			}			
			Dag child = dag.getChild(i);
				DagBuilder.linePrint(result, child, options);
		}
		result.append(")");
	}
	
	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		if(options.isInLineIfPossible()){
			infixLinePrint(result, dag, options);
		} else{
			prefixLinePrint(result, dag, options);
		}
	}

	/**
	 * A child is bracketed only when its precedence value is strictly greater than this
	 * operator's. A child with an equal value prints bare.
	 */
	public boolean addBrackets(Dag dag, WmiLPrintOptions options) {
		if (DagBuilder.getPrecedence(dag, options) > getPrecedence())
			return true;
		return false;
	}
	
	/**
	 * This overload always throws, so every caller has to pass print options.
	 */
	public final boolean addBrackets(Dag dag) {
		throw new Error("Go away");
	}

	public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
		return createLayout(f, dag, false);
	}

	public LayoutBox createLayout(LayoutFormatter f, Dag dag,
			boolean equalPrecedence) {
		// When equalPrecedence is set, the bracket rule passed to the template is GREATER_EQUAL
		// instead of GREATER.
		int precedenceRule = (equalPrecedence ? BracketTemplate.GREATER_EQUAL : BracketTemplate.GREATER);
		int length = dag.getLength();
		LayoutBox box = new InlineLayoutBox(2 * length);
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				// Each child gets a fresh operator notation box from createNotationBox.
				BinaryOperationTemplate.apply(f, box, createNotationBox(f), dag.getChild(i),
						getPrecedence(), precedenceRule);
			}
		}
		box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_BINOP));
		return box;
	}
}
