/*
 * Base class for keyword Dags. The .m length comes from getLength, and no length field is written.
 * Both printing and layout show the keyword, followed by the first child only when getLength
 * exceeds 1 and the Dag actually has a child.
 */
package com.tallezo.client.dag;

import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public abstract class AbstractKeyWordDagFactory extends AbstractDagFactory {

	abstract public int getType();

	abstract public String getKeyWord();

	abstract public int getLength();

	public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
		return readDotm(is, getType(), getLength());
	}

	public void writeDotm(StringBuffer sb, Dag theDag) {
		writeDotm(sb, theDag, getType(), false);
	}

	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {

		result.append(getKeyWord());

		// getLength counts the type slot, so 1 means a bare keyword and any larger value allows
		// one argument. Only the first child is ever shown.
		if (getLength() > 1 && dag.getLength() > 0) {
			result.append(" "); // put a space between keyword and argument
			DagBuilder.linePrint(result, dag.getChild(0), options);
		}

	}

	public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
		LayoutBox b = new InlineLayoutBox(1);
		String value = getKeyWord();
		b.addChild(NotationLayoutBox.createCustomBox(f, value,
				NotationLayoutBox.FONT_KEYWORD));
		if (getLength() > 1 && dag.getLength() > 0) {
			b.addChild(DagBuilder.createLayout(f, dag.getChild(0)));
		}
		return b;
	}
}
