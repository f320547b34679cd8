/*
 * Base class for collection Dags drawn inside a pair of brackets. Line printing writes the left
 * bracket, then the children separated by the operator string, then the right bracket. The layout
 * builds an inline sequence with a comma before every child after the first, hides the middle of
 * very long collections, wraps the sequence in brackets and attaches selection data to it.
 * normalize removes the single expression-sequence wrapper that the .m form puts around the
 * elements.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.template.BracketTemplate;

public abstract class AbstractCollectionDagFactory extends ExpseqDagFactory {

	abstract public String getLeftBracket();

	abstract public String getRightBracket();

	abstract public int getLeftBracketID();

	abstract public int getRightBracketID();

	public static Dag create(int type, Dag[] args) {
		return Dag.createDag(type, args, null, true);
	}

	/**
	 * A collection with more than 1000 children shows only its first 10 and last 10. A single
	 * marker stands in for everything between them.
	 */
	private static final int ELIDETHRESHOLD = 1000;
	private static final int LEFTSAMPLE = 10;
	private static final int RIGHTSAMPLE = 10;

	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		result.append(getLeftBracket());
		int length = dag.getLength();
		for (int i = 0; i < length; i++) {
			DagBuilder.linePrint(result, dag.getChild(i), options);
			if (i < length - 1) {
				result.append(getStringOperator(options));
			}
		}
		result.append(getRightBracket());
	}

	public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
		LayoutBox b = new DefaultLayoutBox();
		int n = dag.getLength();
		LayoutBox sequence = new InlineLayoutBox(2 * n);
		if (n > 0) {
			LayoutBox firstChild = DagBuilder.createLayout(f, dag.getChild(0));
			sequence.addChild(firstChild);
			for (int i = 1; i < n; i++) {
				// Example with n = 1500: children 0 to 9 are laid out first. At i = 10 a comma and
				// "[...1480 terms...]" are added, and i jumps to 1490, so children 1490 to 1499
				// follow, each after a comma.
				if (n > ELIDETHRESHOLD && i == LEFTSAMPLE) { // Elided version
					LayoutBox elide = NotationLayoutBox.createCustomBox(f,
							"[..." + (n - LEFTSAMPLE - RIGHTSAMPLE)
									+ " terms...]");
					sequence.addChild(NotationLayoutBox.createNotationBox(f,
							NotationLayoutBox.NB_COMMA));
					sequence.addChild(elide);
					// The size of the tail comes from LEFTSAMPLE, while the count in the label
					// subtracts RIGHTSAMPLE. The label is accurate as long as both are 10.
					i = n - LEFTSAMPLE;
				}
				LayoutBox comma = NotationLayoutBox.createNotationBox(f,
						NotationLayoutBox.NB_COMMA);
				sequence.addChild(comma);
				LayoutBox child = DagBuilder.createLayout(f, dag.getChild(i));
				sequence.addChild(child);
			}
		}
		sequence.setDag(dag);
		sequence.setLineBreaker(LineBreakerFactory
				.newLineBreaker(LineBreakerFactory.LB_EXPSEQ));
		b = BracketTemplate.apply(f, sequence, getLeftBracketID(),
				getRightBracketID());
		// The selection data goes on the inner sequence rather than on the bracketed box that is
		// returned.
		SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);
		sd.setStandardEastWestArray(sequence);
		sd.setStandardNorthSouthArray();
		sequence.setSelectionData(sd);
		b.setLineBreaker(LineBreakerFactory
				.newLineBreaker(LineBreakerFactory.LB_BRACKET));
		return b;
	}

	/**
	 * Precedence here ignores both the Dag and the options.
	 */
	public int getPrecedence(Dag dag, WmiLPrintOptions options) {
		return getPrecedence();
	}

	/**
	 * The .m text holds the elements in one expression sequence; the normalized list or set holds
	 * them directly, as the templates and math builders walk it.
	 */
	public Dag normalize(Dag dag) {
		// Example: a set whose only child is EXPSEQ(a, b, c) becomes a set of a, b, c with the
		// same attributes, and is recorded as the original's normalized form. Any other shape is
		// passed on to the superclass.
		if (dag.getLength() == 1 && dag.getChild(0).getType() == MapleNumbers.EXPSEQ_CASE) {
			Dag flat = create(dag.getType(), dag.getChild(0).getChildrenAsArray());
			flat.setAttributes(dag.getAttributes());
			dag.setNormalized(flat);
			return flat;
		}
		return super.normalize(dag);
	}
}
