package com.tallezo.client.dag;

public class DebugDagFactory extends AbstractKeyWordDagFactory {

	public int getType() {
		return 60;
	}

	public String getKeyWord() {
		return "DEBUG";
	}

	public int getLength() {
		// DEBUG has its statement as its one child dag
		return 2;
	}
}
