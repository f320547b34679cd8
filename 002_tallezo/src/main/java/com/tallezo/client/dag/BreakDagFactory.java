package com.tallezo.client.dag;

public class BreakDagFactory extends AbstractKeyWordDagFactory {

	public int getType() {
		return 51;
	}

	public String getKeyWord() {
		return "break";
	}

	public int getLength() {
		// BREAK has no argument.
		return 1;
	}
}
