package com.tallezo.mathdoc.collaboration.cloud.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudstub.CloudPanelsExample;
import cloudstub.CloudServer;

import com.tallezo.mathdoc.collaboration.cloud.api.Message;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job 23 as the host runs it: the panel on the cloud stand-in lists, uploads and searches.
 */
class WmiCloudPanelsTest {

	private CloudServer server;

	@AfterEach
	void stop() {
		server.stop();
		System.clearProperty("cloud.host");
	}

	private static <T> T onEDT(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return r.get();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !onEDT(condition); i++)
			Thread.sleep(50);
		assertTrue(onEDT(condition), "timed out");
	}

	private static Object cell(WmiMessagePanel p, int row) {
		return p.table.getModel().getValueAt(row, 0);
	}

	private static void search(WmiMessagePanel p, String text) throws Exception {
		onEDT(() -> {
			p.table.setData(null);
			p.searchPanel.getSearchField().setForeground(Color.black);
			p.searchPanel.getSearchField().setText(text);
			p.searchPanel.getSearchField().postActionEvent();
			return null;
		});
	}

	@Test
	void uploadedDocumentIsListedAndFoundBySearch() throws Exception {
		server = CloudPanelsExample.startServerIfNeeded();
		File doc = File.createTempFile("doc", ".txt");
		doc.deleteOnExit();
		Files.write(doc.toPath(), "Eigenvalues of the rotation matrix, see below.".getBytes(StandardCharsets.UTF_8));
		JFrame frame = onEDT(() -> new JFrame());
		WmiMessagePanel p = onEDT(() -> new CloudPanelsExample.HostPanel(frame, doc, CloudPanelsExample.readDocument(doc)));

		// an empty cloud: groups load for a guest ("private" is dropped) and the table says so
		await(() -> p.searchPanel.getFilterCombo().getItemCount() == 1);
		await(() -> "    No Results".equals(cell(p, 4)));

		assertTrue(p.login("demo", "demo", null));
		CloudPanelsExample.HostUploadDialog upload = onEDT(() -> new CloudPanelsExample.HostUploadDialog(p, frame));
		await(() -> upload.groupCombo.getItemCount() == 2);
		onEDT(() -> {
			upload.messageField.setText("  rotation example ");
			upload.okAction();
			return null;
		});
		await(() -> cell(p, 0) instanceof Message);
		Message m = (Message) cell(p, 0);
		assertEquals("rotation example", m.getComment());
		assertEquals("demo", m.getAuthor());
		assertEquals(46, m.getDocSize());

		// search over the keywords taken from the document, then over a word it lacks
		search(p, "eigenvalues");
		await(() -> cell(p, 0) instanceof Message);
		await(() -> p.searchPanel.getSearchField().isEnabled());
		search(p, "determinant");
		await(() -> "    No Results".equals(cell(p, 4)));
		await(() -> p.searchPanel.getSearchField().isEnabled());
		// an empty field is no search: the group is listed again
		search(p, "   ");
		await(() -> cell(p, 0) instanceof Message);
		onEDT(() -> {
			frame.dispose();
			p.disconnect();
			return null;
		});
	}
}
