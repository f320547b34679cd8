package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.template.BracketTemplate;
import com.tallezo.client.prettyprinter.template.DivideTemplate;
import com.tallezo.client.prettyprinter.template.PowerTemplate;
import com.tallezo.client.prettyprinter.template.RootTemplate;

/**
 * <p>
 * Factory for power DAGs, such as a^b.
 * </p>
 */
public class PowerDagFactory extends AbstractBinopDagFactory {

	public static Dag create(Dag base, Dag exponent) {
		Dag[] dags = new Dag[2];
		dags[0] = base;
		dags[1] = exponent;
		// Child 0 is the base and child 1 the exponent. The layout and exponent code rely on this
		// order.
		return Dag.createDag(MapleNumbers.POWER_CASE, dags, null, false);
	}

	public int getType() {
		return MapleNumbers.POWER_CASE;
	}

	public String getStringOperator(WmiLPrintOptions options) {
		return "^";
	}

	public boolean isVariableLength() {
		return false;
	}

	public int getPrecedence() {
		return MapleNumbers.POWER_PRECEDENCE;
	}

	public NotationLayoutBox createNotationBox(LayoutFormatter formatter) {
		return NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_EXPON);
	}

	public boolean addBrackets(Dag dag, WmiLPrintOptions options) {
		// Right associative operator, as in a^(b^c)
		if (DagBuilder.getPrecedence(dag, options) >= getPrecedence()) {
			return true;
		} else {
			return false;
		}
	}

	public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
		final int type = getType();
		LayoutBox b = new DefaultLayoutBox(DagBuilder.ELEMENT_NAME[type], 2);
		final int length = dag.getLength();
		// Any length other than 2 returns the empty default box.
		if (length == 2) {
			Dag baseDag = dag.getChild(0);
			Dag powerDag = dag.getChild(1);

			// The root symbol is used only for an exponent of 1/2, when the formatter allows it
			// and the layout is outside a proc.
			if (DagUtil.isOneHalf(powerDag) && f.useRootSymbol() && !f.isInProc()) {
				b = RootTemplate.apply(b, f, dag);
			} else {
				// No sqrt symbol

				LayoutBox base = DagBuilder.createLayout(f, baseDag);
				// The superscript count is raised only while the exponent is built, so the base
				// keeps normal size. Every increment is matched by the decrement below.
				boolean smallExponent = !f.isInProc();
				if (smallExponent) {
					f.incSuperscriptCount();
				}

				LayoutBox power = createExponent(f, dag, powerDag, smallExponent);
				if (smallExponent) {
					f.decSuperscriptCount();
				}

				b = PowerTemplate.apply(f, base, power);
				// The layout must be applied before the width check, because the width depends on
				// it.
				b.applyLayout();

				if (b.getWidth() < f.getSafeBreakWidth()) {
					// Did not wrap, return as normal
					b.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK));
				} else {
					// Wrap using inline base ^ inline power
					LayoutBox inlineBox = new InlineLayoutBox("inline-power");

					LayoutBox inlineBase = base;
					inlineBase = BracketTemplate.apply(f, inlineBase, baseDag, MapleNumbers.POWER_PRECEDENCE, BracketTemplate.GREATER_EQUAL);
					inlineBox.addChild(inlineBase);

					inlineBox.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_EXPL_EXPON));

					// is2D is true here, so a short rational still stacks as a fraction. The
					// bracket is added afterwards for the inline form.
					LayoutBox inlinePower = createExponent(f, dag, powerDag, true);
					inlinePower = BracketTemplate.apply(f, inlinePower, powerDag, MapleNumbers.POWER_PRECEDENCE, BracketTemplate.GREATER_EQUAL);
					inlineBox.addChild(inlinePower);
					inlineBox.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_POWER));
					b = inlineBox;
				}
			}
		}

		return b;
	}

	/**
	 * A special formatting routine for the exponent. If we detect a rational power whose operands have at most two
	 * characters, we can optionally display this in 2d rather than 1d inline. If the layout uses 2d, the dag for the
	 * exponent is set on the box (not the numerator or denominator of the rational)
     *
	 * @param formatter the layout formatter
	 * @param root the root element, which represents a power dag
	 * @param is2D true will display the exponent in 2D, false in 1D
	 * @param exponent the exponent dag to format
     * @return a layout box for the exponent
	 */
	protected LayoutBox createExponent(LayoutFormatter formatter, Dag root, Dag exponent, boolean is2D) {

		boolean rationalPower = false;
		LayoutBox power = null;

		if (is2D && exponent.getType() == MapleNumbers.RATIONAL_CASE) {
			// Check length
			Dag numerator = exponent.getChild(0);
			Dag denominator = exponent.getChild(1);

			// Each operand's text may be at most two characters. 3/10 is stacked, but 1/100 is
			// not, because "100" has length 3.
			if (numerator.getData().length() <= 2 && denominator.getData().length() <= 2) {
				rationalPower = true;

				LayoutBox numeratorBox = DagBuilder.createLayout(formatter, numerator);
				numeratorBox.setDag(numerator);

				LayoutBox denominatorBox = DagBuilder.createLayout(formatter, denominator);
				denominatorBox.setDag(denominator);

				power = DivideTemplate.apply(formatter, numeratorBox, denominatorBox, 9);
				// The rational itself is set on the divide box, so selecting the box selects the
				// whole exponent.
				power.setDag(exponent);
			}
		}

		if (rationalPower == false) {
			// 1D layout

			power = DagBuilder.createLayout(formatter, exponent);

			if (is2D == false) {
				// An inline exponent is bracketed, unlike a stacked one.
				power = BracketTemplate.apply(formatter, power, exponent, MapleNumbers.POWER_PRECEDENCE, BracketTemplate.GREATER_EQUAL);
			}
		}

		return power;
	}

}
