/*
 * Stand-in for the host program of the cloud panels: the worksheet window that holds a
 * WmiMessagePanel, points it at a cloud server and supplies the document that the upload dialog
 * uploads. The document is a text file, read into a document model (a paragraph of text a line)
 * so that WmiKeywordExtractor takes its keywords from it. Without -Dcloud.host it starts the
 * CloudServer stand-in on a free local port with the account demo/demo.
 *
 * usage: java cloudstub.CloudPanelsExample document.txt   [-Dcloud.host=http://127.0.0.1:8766]
 */
package cloudstub;

import com.tallezo.mathdoc.collaboration.cloud.api.Message;
import com.tallezo.mathdoc.collaboration.cloud.ui.WmiMessagePanel;
import com.tallezo.mathdoc.collaboration.cloud.ui.WmiUploadDialog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class CloudPanelsExample {

	/** The host's panel: its cloud is the one named by the cloud.host setting. */
	public static class HostPanel extends WmiMessagePanel {
		private static final long serialVersionUID = 1L;
		File document;
		WmiMathDocumentModel model;

		public HostPanel(JFrame frame, File document, WmiMathDocumentModel model) {
			super(frame, null);
			this.document = document;
			this.model = model;
		}

		protected String getHost() {
			return System.getProperty("cloud.host", "http://127.0.0.1:8766");
		}

		protected void displayUploadDialog() {
			new HostUploadDialog(this, frame).setVisible(true);
		}
	}

	/** Uploads the host's document with the message and the document's keywords. */
	public static class HostUploadDialog extends WmiUploadDialog {
		private static final long serialVersionUID = 1L;

		public HostUploadDialog(WmiMessagePanel panel, JFrame frame) {
			super(panel, frame, true);
		}

		protected void upload(String message, String group, boolean uploadSelection) {
			HostPanel host = (HostPanel) messagePanel;
			String keywords = "";
			if (WmiModelLock.readLock(host.model, true)) {
				try {
					keywords = getKeywordExtractor().getKeywords(host.model);
				} catch (WmiNoReadAccessException e) {
					// uploaded without keywords
				} finally {
					WmiModelLock.readUnlock(host.model);
				}
			}
			host.submit(new Message(group, message, keywords), host.document.getPath());
			dispose();
		}
	}

	/** A document model holding one paragraph of text for each line of the file. */
	public static WmiMathDocumentModel readDocument(File file) throws Exception {
		WmiMathDocumentModel doc = new WmiMathDocumentModel();
		WmiModelLock.writeLock(doc, true);
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				WmiParagraphModel paragraph = new WmiParagraphModel(doc);
				paragraph.appendChild(new WmiTextModel(doc, line));
				doc.appendChild(paragraph);
			}
			doc.update(null);
		} finally {
			WmiModelLock.writeUnlock(doc);
		}
		return doc;
	}

	/** Starts the cloud stand-in with the demo account unless cloud.host names a server. */
	public static CloudServer startServerIfNeeded() throws IOException {
		CloudServer server = null;
		if (System.getProperty("cloud.host") == null) {
			server = new CloudServer(0);
			server.addAccount("demo", "demo");
			server.start();
			System.setProperty("cloud.host", server.getHost());
		}
		return server;
	}

	/** The host's frame with the message panel on the document, shown; called on the event thread. */
	public static HostPanel show(File document, WmiMathDocumentModel model) {
		JFrame frame = new JFrame("Cloud");
		HostPanel panel = new HostPanel(frame, document, model);
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setSize(300, frame.getHeight());
		frame.validate();
		panel.layoutTable(panel.getWidth());
		frame.setVisible(true);
		return panel;
	}

	public static void main(String[] args) throws Exception {
		final File document = new File(args[0]);
		final WmiMathDocumentModel model = readDocument(document);
		startServerIfNeeded();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((JFrame) SwingUtilities.getWindowAncestor(show(document, model))).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			}
		});
	}
}
