package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;

/**
 * Foreign data lives outside the kernel, so its dag carries nothing: in dotm only its type code
 * is written. Unlike garbage it is counted for back references.
 */
public class ForeignDagFactory extends AbstractKeyWordDagFactory {

	public int getType() {
		return MapleNumbers.FOREIGN_CASE;
	}

	public String getKeyWord() {
		return "foreign";
	}

	public int getLength() {
		// the header only: no children
		return 1;
	}
}
