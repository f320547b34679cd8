package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.BranchDag;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.PowerDagFactory;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/** The <CODE>SeriesTemplate</CODE> class formats a series followed by its order term.
  */
public class SeriesTemplate implements SpecialFunctionTemplate {

    /**
     * One instance is shared by every order box, so changing it affects every series shown.
     */
    private static final SelectionData orderSD = new StandardSelectionData(SelectionData.SELECTABLE);

    static {
        orderSD.setContextHelpAvailable(false);
    }

    /**
     * Applies this formatter to a <CODE>Dag</CODE> of type
     * <CODE>DagHelper.FUNCTION</CODE> to create a <CODE>LayoutBox</CODE>.
     *
     * @param formatter a copy of the top <CODE>LayoutFormatter</CODE> at
     * the time the instance on which this method is called was registered.
     * @param functionDag the Dag of type <CODE>DagHelper.FUNCTION</CODE>
     * to format.
     *
     * @param argumentArray an array holding the <CODE>Dag</CODE>s representing
     * the arguments to the <CODE>functionDag</CODE>. Note, the array is
     * <CODE>null</CODE> if the <CODE>functionDag</CODE> contains no
     * arguments.
     *
     * @return the <CODE>LayoutBox</CODE> which is built by formatting
     *  <CODE>functionDag</CODE>.
     */
	@Override
	public LayoutBox apply(LayoutFormatter formatter, Dag functionDag, Dag[] argumentArray) {
		LayoutBox box = null;
		if (null != argumentArray) {
			// Exactly three arguments, the sum, the argument and the power, are needed; any other
			// count returns null.
			if (3 == argumentArray.length) {
				Dag sumDag = argumentArray[0];
				Dag power = argumentArray[2];

				Dag argument = argumentArray[1];
	            // The power's data must parse as an integer or NumberFormatException is thrown. A
	            // power of 3 on x shows O(x^3), while a power of 1 shows the argument alone.
	            if (new Integer(argumentArray[2].getData()).intValue() != 1) {
	            	argument = PowerDagFactory.create(argument, power);
				}
				LayoutBox argumentBox = DagBuilder.createLayout(formatter, argument);
				argumentBox = BracketTemplate.apply(formatter, argumentBox, argument, BracketTemplate.ALWAYS_BRACKET_PRECEDENCE);
				LayoutBox orderBox = new SeriesOrderLayoutBox(NotationLayoutBox.createCustomBox(formatter, "O"), argumentBox);
				orderBox.setSelectionData(orderSD);
				// Only a branch sum with at least one child gets notation box 1 between the sum
				// and the order term.
				if (sumDag instanceof BranchDag && ((BranchDag)sumDag).getLength() > 0) {
					box = new SeriesLayoutBox(DagBuilder.createLayout(formatter, sumDag), NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_PLUS), orderBox);
				} else {
					box = new SeriesLayoutBox(DagBuilder.createLayout(formatter, sumDag), orderBox);
				}
				box.setSelectionData(new StandardSelectionData(SelectionData.SELECTABLE));
			}
		}
		return box;
	}


	/**
	 * Children are in the order series, optional notation, order.
	 */
	static class SeriesLayoutBox extends InlineLayoutBox {

		SeriesLayoutBox(LayoutBox series, LayoutBox notation, LayoutBox order) {
			super(3);
			this.addChild(series);
			this.addChild(notation);
			this.addChild(order);
		}

		SeriesLayoutBox(LayoutBox series, LayoutBox order) {
			super(2);
			this.addChild(series);
			this.addChild(order);
		}

		SeriesLayoutBox() {
			super();
		}
	}
	static class SeriesOrderLayoutBox extends InlineLayoutBox {
		SeriesOrderLayoutBox(LayoutBox notation, LayoutBox term) {
			super(2);
			this.addChild(notation);
			this.addChild(term);
			setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK));
		}

		SeriesOrderLayoutBox() {
			super();
		}
	}
}
