package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;

public class DebugDagFactory extends AbstractKeyWordDagFactory {

	public int getType() {
		return MapleNumbers.DEBUG_CASE;
	}

	public String getKeyWord() {
		return "DEBUG";
	}

	public int getLength() {
		// DEBUG has its statement as its one child dag
		return 2;
	}
}
