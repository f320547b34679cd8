/*
 * Root of the Dag factories. A factory reads and writes one kind's .m encoding, reports its
 * precedence, line-prints it and lays it out. Every precedence overload ends up at the no-argument
 * getPrecedence, so overriding that one method changes all of them. The shared readDotm reads
 * length-1 children through DagBuilder and keeps DagBuilder's count and depth in step; garbage and
 * backref kinds are left out of that bookkeeping. The shared writeDotm writes a back-reference for
 * a Dag that was already written, or else a type character, an optional length and the children.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public abstract class AbstractDagFactory {

	protected AbstractDagFactory() {
	}

	abstract public Dag readDotm(WmiByteArrayInputStream is) throws IOException;

	abstract public void writeDotm(StringBuffer sb, Dag dag);

	public Dag readDotm(WmiByteArrayInputStream is, int length) throws IOException {
		return null;
	}

	public int getPrecedence() {
		return MapleNumbers.DEFAULT_PRECEDENCE;
	} // default precedence

	public int getPrecedence(Dag dag) {
		return getPrecedence();
	}

	public int getPrecedence(WmiLPrintOptions options) {
		return getPrecedence();
	}

	public int getPrecedence(Dag dag, WmiLPrintOptions options) {
		return getPrecedence(dag);
	}

	public int getPrecedence(Dag dag, LayoutFormatter f) {
		return getPrecedence(dag);
	}

	public DagConstructor getConstructor() {
		return null;
	}

	public void updateContext(DagRenderContext context) {
	} // no work

	protected Dag readDotm(WmiByteArrayInputStream bs, int type, int length)
			throws IOException {
		int cnt = 0;
		// Garbage and backref nodes are never counted or registered, so they take no position that
		// a back-reference could point to.
		if (!(type == MapleNumbers.GARBAGE_CASE || type == MapleNumbers.BACKREF_CASE)) {
			cnt = DagBuilder.dagCountPlus();
			DagBuilder.depthPlus();
		}

		// The length includes the type slot, so a length of 3 reads two children.
		length--;
		Dag[] myDag = new Dag[length];
		try {
			for (int i = 0; i < length; i++) {
				myDag[i] = DagBuilder.create(bs);
			}
		} catch (IOException e) {
			// Depth is restored before rethrowing, so a failed read does not leave DagBuilder's
			// depth raised.
			if (!(type == MapleNumbers.GARBAGE_CASE || type == MapleNumbers.BACKREF_CASE)) {
				DagBuilder.depthMinus();
			}
			throw e;
		}
		Dag dag = Dag.createDag(type, myDag, null, true);
		if (!(type == MapleNumbers.GARBAGE_CASE || type == MapleNumbers.BACKREF_CASE)) {
			// The Dag is registered under the count claimed before its children were read, so a
			// parent holds an earlier position than its children.
			DagBuilder.putDag(dag, cnt);
			DagBuilder.depthMinus();
		}
		return dag;
	}

	protected void writeDotm(StringBuffer sb, Dag dag, int type, boolean writeLength) {
		int backrefPosition = isABackref(dag, type);
		// A positive position means an equal Dag was already written. Only a back-reference to it
		// is emitted, and the children are skipped.
		if (backrefPosition > 0) {
			writeBackref(sb, backrefPosition);
			return;

		}
        // The table code is shifted so that code 1 becomes '!' and code 2 becomes '"'.
        char ch = (char) (MapleNumbers.dotMOutputTable[type] + '!' - 1);
		sb.append(ch);

		int length = dag.getLength();
		if (length > 0) {
			if (writeLength) {
				// The written length counts the type slot, matching readDotm. Two children write
				// 3, and an empty node writes 1.
				DagBuilder.writeShortInteger(sb, length + 1);
			}
			for (int i = 0; i < length; i++) {
				DagBuilder.writeDotm(sb, dag.getChild(i));
			}
		} else {
			if (writeLength) {
				DagBuilder.writeShortInteger(sb, 1);
			}
		}
	}

	/**
	 * Returns the position of an earlier written copy. If there is none, it returns 0 and records
	 * the Dag so that later equal Dags become back-references. It also returns 0 when
	 * back-referencing is off, when no builder exists, or for garbage and backref types.
	 */
	public static int isABackref(Dag dag, int type) {
		int result = 0;
		if (DagBuilder.getBackRefFlag() && !(type == MapleNumbers.GARBAGE_CASE || type == MapleNumbers.BACKREF_CASE)) {
			BackrefBuilder builder = DagBuilder.getBackrefs();
			if (builder != null) {
				result = builder.get(dag);
				if (result == 0) {
					builder.put(dag);
				}
			}
		}
		return result;
	}

	public void writeBackref(StringBuffer sb, int pos) {
        char ch = (char) (MapleNumbers.dotMOutputTable[MapleNumbers.BACKREF_CASE] + '!' - 1);
		sb.append(ch);
		DagBuilder.writeShortInteger(sb, pos);

	}

	/**
	 * This two-argument form does nothing and cannot be overridden; output comes only from the
	 * options overload.
	 */
	final public void linePrint(StringBuffer result, Dag dag) {
	}

	/**
	 * Factories that do not override this emit placeholder text naming the Dag's class.
	 */
	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		result.append("In linePrint: not ready for ");
		result.append(DagBuilder.CLASS_NAMES[dag.getType()]);
	}

	public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
		int type = dag.getType();
		LayoutBox b = null;
		int length = dag.getLength();
		// A node with children becomes an inline box of their layouts. A leaf is drawn as a custom
		// box of its data string.
		if ((length != 0)) {
			b = new InlineLayoutBox(DagBuilder.ELEMENT_NAME[type], length);
			for (int i = 0; i < length; i++) {
				b.addChild(DagBuilder.createLayout(f, dag.getChild(i)));
			}
			return b;
		} else { // length is 0 as this is terminal node
			String value = dag.getData();
			b = NotationLayoutBox.createCustomBox(f, value);
		}
		return b;
	}

	public LayoutBox createLayout(LayoutFormatter f, int type, String value) {
		return NotationLayoutBox.createCustomBox(f, value);
	}

	public StringBuffer toMathML(Dag dag){
		return new StringBuffer();
	}
	
	/**
	 * By default a Dag is recorded as its own normalized form.
	 */
	public Dag normalize(Dag dag) {
		dag.setNormalized(dag);
		return dag;
	}

	
}
