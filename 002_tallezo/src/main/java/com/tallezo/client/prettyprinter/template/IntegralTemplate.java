package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.LayoutVector;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ResizableNotationBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * Defines the appearance of integral.
 */
public class IntegralTemplate implements SpecialFunctionTemplate {

	private static final float INTEGRAND_BASELINE_ADJUST_FACTOR = 0.8F;
	private static final SelectionData integralSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);
	static {
		// The "d" and the integral sign share this selection data, with context help turned off.
		integralSD.setContextHelpAvailable(false);
	}

	/**
	 * Location of the integral symbol in an AncestorArrayLayoutBox selected as
	 * an integral.
	 */
	public static final int LOCATION_OF_INTEGRAL_IN_ANCESTOR = 0;
	
	/**
	 * Location of the function in an AncestorArrayLayoutBox selected as the
	 * function of an integral.
	 */
	public static final int LOCATION_OF_FUNCTION_IN_INTEGRAL = 2;

	/**
	 * Anchor that places the lower bound of integration in a definite
	 * integral.
	 */
	private static final LayoutAnchor INTEGRAL_FROM_ANCHOR;

	/**
	 * Anchor that places the upper bound of integration in a definite
	 * integral.
	 */
	private static final LayoutAnchor INTEGRAL_TO_ANCHOR;

	static {
		INTEGRAL_FROM_ANCHOR = new LayoutAnchor(
				0,
				new LayoutVector(
						0.5,
						0.9),
				1, new LayoutVector(0.0, 0.0),
				LayoutAnchor.ADJUSTED_ORIGIN);

		INTEGRAL_TO_ANCHOR = new LayoutAnchor(
				0,
				new LayoutVector(
						1.1,
						0.2),
				2, new LayoutVector(0.0, 1.0),
				LayoutAnchor.ADJUSTED_ORIGIN);
	}

	public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
		LayoutBox box = null;

		// Only handled outside proc, and only with at least an integrand and a variable; otherwise
		// null is returned.
		if ((args != null) && (args.length >= 2) && !formatter.isInProc()) {
			// The case of '##IDENT((expr), var)', '##IDENT((expr), var = from..to)', 
			// and '##IDENT((expr), var = from..to, #..., #...)
			Dag eval = args[1];
			Dag var = null;
			Dag from = null;
			Dag to = null;
			boolean fail = false;

			int vpath[] = {1, 1};
			// A type 20 second argument splits into a variable and a range. A range that is not
			// type 35 makes the whole layout fail, giving null.
			if (eval.getType() == MapleNumbers.EQUATION_CASE) {
				var = eval.getChild(0); // variable is the first operand
				Dag range = eval.getChild(1);
				if (range.getType() != MapleNumbers.RANGE_CASE) {
					fail = true;
				} else {
					from = range.getChild(0);
					to = range.getChild(1);
					int[] varPathArray = new int[3];
					varPathArray[0] = 1;
					varPathArray[1] = 1;
					int[] evalPath = varPathArray;
					vpath = evalPath;
				}
			} else {
				var = eval; // this is indefinite case ##IDENT((expr), var)
				int[] evalPath = {1, 1};
				vpath = evalPath;
			}

			LayoutBox[] nameArgs = null;
			// Trailing arguments (from args[2]) are shown after the variable. Any trailing
			// argument that is not type 8 fails the layout.
			if (args.length > 2) { // have name arguments to display 
				nameArgs = new LayoutBox[args.length - 2];
				for (int i = 2; i < args.length; i++) {
					if (args[i].getType() != MapleNumbers.NAME_CASE) {
						fail = true;
						break;
					} else {
						nameArgs[i - 2] = DagBuilder.createLayout(formatter, args[i]); 
					}
				}
			}

			if (!fail) {
				LayoutBox functionBox = DagBuilder.createLayout(formatter, args[0]);
				functionBox.applyLayout();
				int [] fpathArray = new int[2];
				 fpathArray[0] = 1;
				int [] fpath = fpathArray;
				functionBox = AncestorArrayLayoutBox.wrapWithAncestorData(functionBox, function, fpath);


				LayoutBox varBox = new InlineLayoutBox();
				SelectionData varBoxSD = new StandardSelectionData(SelectionData.SUBSELECTABLE);
				varBox.setSelectionData(varBoxSD);
				LayoutBox dBox = NotationLayoutBox.createCustomBox(formatter, "d");
				dBox.setSelectionData(integralSD);
				varBox.addChild(dBox);
				LayoutBox ivarBox = DagBuilder.createLayout(formatter, var);
				ivarBox = AncestorArrayLayoutBox.wrapWithAncestorData(ivarBox, function, vpath);
				varBox.addChild(ivarBox);
				// varBox takes the dag of the variable
				varBox.setDag(varBox.getChild(1).getDag());

				// if the function is an integral, use the double integral constraint
				int integralConstraint = isFunctionBoxAnIntegral(functionBox) ? ResizableNotationBox.NESTED_INTEGRAL_CONSTRAINT : ResizableNotationBox.HEIGHT_CONSTRAINT;
				ResizableNotationBox integralSign = new ResizableNotationBox(formatter, NotationLayoutBox.NB_VINTEGRAL, integralConstraint, functionBox) {
					public double getBaseline() {
						double bl = super.getBaseline();
						return bl;
					}
				};
				integralSign.setBaselineAdjustment(true);
				integralSign.setSelectionData(integralSD);
				adjustForImageGlyphs(formatter, integralSign);

				LayoutBox integralBox = null;
				if (from != null && to != null) {
					// definite integral case
					integralBox = new DefaultLayoutBox(3);
					integralBox.addChild(integralSign);
					// Both bounds must be built while the superscript count is raised, and the
					// count must be restored before anything else is laid out.
					formatter.incSuperscriptCount();
					LayoutBox fromBox = DagBuilder.createLayout(formatter, from);
					int [] frPathArray = new int[4];
					frPathArray[0] = 1;
					frPathArray[1] = 1;
					frPathArray[2] = 1;
					int [] frpath = frPathArray ;
					fromBox = AncestorArrayLayoutBox.wrapWithAncestorData(fromBox, function, frpath);
					LayoutBox toBox = DagBuilder.createLayout(formatter, to);
					int [] topath = {1, 1, 1, 1};
					toBox = AncestorArrayLayoutBox.wrapWithAncestorData(toBox, function, topath);
					integralBox.addChild(fromBox);
					integralBox.addChild(toBox);
					formatter.decSuperscriptCount();
					integralBox.addLayoutAnchor(INTEGRAL_FROM_ANCHOR);
					integralBox.addLayoutAnchor(INTEGRAL_TO_ANCHOR);
					final int[] NStraversal = {-10,
											   0, -10,
											   2, 1, -10};
					SelectionData integralBoxSD = new SelectionData(SelectionData.SUBSELECTABLE);
					integralBoxSD.setStandardEastWestArray(integralBox);
					integralBoxSD.setTraversalNorthSouth(NStraversal);
					integralBox.setSelectionData(integralBoxSD);
					adjustForImageGlyphs(formatter, integralSign);
				} else {
					integralBox = new InlineLayoutBox(1);
					integralBox.addChild(integralSign);
				}
				
				// The child order is fixed: sign, notation, integrand, notation, variable.
				// LOCATION_OF_FUNCTION_IN_INTEGRAL (2) and findLastConsecutiveIntegralBox rely on
				// this order.
				box = new IntegralLayoutBox(integralBox,
					NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_IMPL_MULT),
					functionBox,
					NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_IMPL_MULT),
					varBox);
				if (nameArgs != null) {
					for (int i = 0; i < nameArgs.length; i++) {
						// Each trailing name argument follows the variable, preceded by a notation
						// 14 box, so the box grows past its initial five children.
						box.addChild(NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_COMMA));
						box.addChild(nameArgs[i]);
					}
				}
			}
		}
		return box;
	}

	/**
	 * Returns the last IntegralLayoutBox if a consecutive series integrals is
	 * encountered.
	 */
	public static LayoutBox findLastConsecutiveIntegralBox(LayoutBox layoutBox) {
		LayoutBox box = null;

		// This returns null unless the box wraps an IntegralLayoutBox. It recurses while the
		// integrand at child 2 wraps another one, so the innermost integral of a chain is
		// returned.
		if (isFunctionBoxAnIntegral(layoutBox)) {
			box = layoutBox;
			LayoutBox functionBox = box.getChild(0);
			if (isFunctionBoxAnIntegral(functionBox.getChild(LOCATION_OF_FUNCTION_IN_INTEGRAL))) {
				LayoutBox actualFunctionBox = functionBox.getChild(LOCATION_OF_FUNCTION_IN_INTEGRAL);
				box = findLastConsecutiveIntegralBox(actualFunctionBox);
			}
		}

		return box;
	}

	/**
	 * Returns true if the first child of the layoutBox argument is an
	 * IntegralLayoutBox.
	 */
	public static boolean isFunctionBoxAnIntegral(LayoutBox layoutBox) {
		boolean result = false;

		if (layoutBox != null) {
			// Only child 0 is checked, because wrapped boxes hold the integral there.
			if (layoutBox.numChildren() > 0) {
				LayoutBox functionBoxShell = layoutBox.getChild(0);
				result = functionBoxShell instanceof IntegralLayoutBox;
			}
		}

		return result;

	}

	/**
	 * Hook for adjusting the integral sign; currently makes no adjustment.
	 *
	 * @param formatter The formatter being used
	 * @param integralSign The integral sign layout
	 */
	private void adjustForImageGlyphs(LayoutFormatter formatter, LayoutBox integralSign)
	{
	}

	static class IntegralLayoutBox extends InlineLayoutBox {

		/**
		 * A single line breaker is shared by every integral. setLineBreaker ignores all calls, so
		 * it cannot be replaced.
		 */
		private static LineBreaker lineBreaker = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_CENTRAL_GLYPH);

		IntegralLayoutBox(LayoutBox integral, LayoutBox notation, LayoutBox func, LayoutBox notationTwo, LayoutBox variable) {
			super(5);
			
			this.addChild(integral);
			this.addChild(notation);
			this.addChild(func);
			this.addChild(notationTwo);
			this.addChild(variable);
		}

		IntegralLayoutBox() {

		}

		/*
		 * The line breaker of an Integral cannot be changed
		 */
		public void setLineBreaker(LineBreaker lineBreakerArg) {
			// Do nothing
		}

		/*
		 * Line breaks in an Integral are always special functions.
		 */
		public LineBreaker getLineBreaker() {
			return IntegralLayoutBox.lineBreaker;
		}
	}
}
