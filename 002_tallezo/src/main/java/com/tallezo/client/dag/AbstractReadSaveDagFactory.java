/*
 * Base class for read and save statements. The .m length is fixed at 2, which means one child and
 * no length field. Line printing gives the word, a space and the first child. The layout adds the
 * keyword box, a space box and then every child.
 */
package com.tallezo.client.dag;

import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public abstract class AbstractReadSaveDagFactory extends AbstractDagFactory {

	abstract public int getType();

	abstract public String getReadOrSaveWord();

	public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
		return readDotm(is, getType(), 2);
	}

	public void writeDotm(StringBuffer sb, Dag theDag) {
		writeDotm(sb, theDag, getType(), false);
	}

	abstract public NotationLayoutBox getKeywordBox(LayoutFormatter f);

	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {

		result.append(getReadOrSaveWord());
		// The space is written even when the Dag has no child, leaving a trailing space.
		result.append(" "); // put a space between keyword and argument
		if (dag.getLength() > 0) {
			DagBuilder.linePrint(result, dag.getChild(0), options);
		}

	}

	public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
		LayoutBox box = new InlineLayoutBox(getReadOrSaveWord(), 1);
		box.addChild(getKeywordBox(f));
		box.addChild(NotationLayoutBox.createCustomBox(f, " ")); // with space
		int length = dag.getLength();
		for (int i = 0; i < length; i++) {
			box.addChild(DagBuilder.createLayout(f, dag.getChild(i)));
		}
		return box;
	}
}
