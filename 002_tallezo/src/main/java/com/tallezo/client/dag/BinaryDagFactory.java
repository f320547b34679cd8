package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.encoder.KernelEncoder;

/**
 * A binary object holds raw data, not dags. In dotm the type code is followed by the length of
 * the data and its characters, written as a name's text is, with no attributes.
 */
public class BinaryDagFactory extends TextDagFactory {

	public BinaryDagFactory() {
		super(MapleNumbers.BINARY_CASE);
	}

	public void writeDotm(StringBuffer sb, Dag dag) {
		int backrefPosition = isABackref(dag, type);
		if (backrefPosition > 0) {
			writeBackref(sb, backrefPosition);
			return;
		}
		sb.append((char) (MapleNumbers.dotMOutputTable[type] + 33 - 1));

		// encoded as TextDagFactory.readDotm decodes it, so the length counts the encoded text
		String data = dag.getDataOnly();
		KernelEncoder encoder = RuntimeLocale.getKernelEncoder();
		if (encoder != null) {
			data = encoder.fromUnicode(data, false);
		}
		DagBuilder.writeShortInteger(sb, data.length());
		DagBuilder.writeNameAsDotm(sb, data);
	}
}
