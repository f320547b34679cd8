package com.tallezo.client.dag;

public class NextDagFactory extends AbstractKeyWordDagFactory {

	public int getType() {
		return 52;
	}

	public String getKeyWord() {
		return "next";
	}

	public int getLength() {
		// NEXT has no argument.
		return 1;
	}
}
