/*
 * Checks that the message table reports the same fixed page of rows whatever it holds. Eleven
 * messages are cut to that page, three fill its first rows with the rest null, and null data shows
 * only a "No Results" text in row 4.
 */
package com.tallezo.mathdoc.collaboration.cloud.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallezo.mathdoc.collaboration.cloud.api.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WmiMessageTableTest {

	/**
	 * Only the text differs between messages, so assertSame on a row shows which list element
	 * landed there.
	 */
	private static List<Message> messages(int n) {
		List<Message> list = new ArrayList<Message>();
		for (int i = 0; i < n; i++)
			list.add(new Message("public", "comment " + i, ""));
		return list;
	}

	@Test
	void tableAlwaysHoldsOnePageAndSaysNoResultsOnlyWhenEmpty() {
		List<Message> eleven = messages(11);
		WmiMessageTable table = new WmiMessageTable(eleven.iterator());
		assertEquals(WmiMessageTable.MESSAGES_IN_TABLE, table.getRowCount());
		assertSame(eleven.get(9), table.getValueAt(9, 0));

		List<Message> three = messages(3);
		table.setData(three.iterator());
		assertEquals(WmiMessageTable.MESSAGES_IN_TABLE, table.getRowCount());
		assertSame(three.get(2), table.getValueAt(2, 0));
		// Row 4 is past the three messages, so it holds nothing.
		assertNull(table.getValueAt(4, 0));

		table.setData(null);
		assertEquals(WmiMessageTable.MESSAGES_IN_TABLE, table.getRowCount());
		assertEquals("    No Results", table.getValueAt(4, 0));
		assertNull(table.getValueAt(3, 0));
	}
}
