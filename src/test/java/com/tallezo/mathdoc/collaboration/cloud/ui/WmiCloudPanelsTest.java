package com.tallezo.mathdoc.collaboration.cloud.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudstub.CloudPanelsExample;
import cloudstub.CloudServer;

import com.tallezo.mathdoc.collaboration.cloud.api.Cloud;
import com.tallezo.mathdoc.collaboration.cloud.api.Message;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * As the host runs it: the panel on the cloud stand-in lists, uploads and searches, driven
 * by mouse and key events (needs a display: xvfb-run).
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

	/** Posts an event through the system event queue and waits until it has been dispatched. */
	private static void post(AWTEvent e) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** A left click at the component's centre; a text field is then awaited as the focus owner. */
	private static void click(Component c) throws Exception {
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
			post(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
					c.getWidth() / 2, c.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
		if (!(c instanceof AbstractButton))
			await(() -> c.isFocusOwner());
	}

	private static void key(Component c, int code, char ch, int modifiers) throws Exception {
		post(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, ch));
		post(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), modifiers, KeyEvent.VK_UNDEFINED, ch));
		post(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, code, ch));
	}

	/** Clicks the field, selects its text with Ctrl+A and types over it. */
	private static void type(Component field, String text) throws Exception {
		click(field);
		key(field, KeyEvent.VK_A, '\u0001', InputEvent.CTRL_DOWN_MASK);
		for (char ch : text.toCharArray())
			key(field, KeyEvent.getExtendedKeyCodeForChar(ch), ch, 0);
	}

	private static <T> T window(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		await(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isVisible())
					found.set(type.cast(w));
			return found.get() != null;
		});
		return found.get();
	}

	/** The button with this text or tip. */
	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton
					&& (text.equals(((AbstractButton) child).getText()) || text.equals(((AbstractButton) child).getToolTipText())))
				return (AbstractButton) child;
			if (child instanceof Container && button((Container) child, text) != null)
				return button((Container) child, text);
		}
		return null;
	}

	/** Types the text into the search field and presses Enter; waits until the table is reloaded. */
	private static void search(WmiMessagePanel p, String text) throws Exception {
		Component field = p.searchPanel.getSearchField();
		await(() -> field.isEnabled());
		TableModel before = onEDT(() -> p.table.getModel());
		type(field, text);
		key(field, KeyEvent.VK_ENTER, '\n', 0);
		await(() -> p.table.getModel() != before && field.isEnabled());
	}

	/** The keywords that the cloud stand-in keeps with its newest message. */
	private String keywordsAtServer() throws Exception {
		Field entries = CloudServer.class.getDeclaredField("entries");
		entries.setAccessible(true);
		synchronized (server) {
			Object newest = ((List<?>) entries.get(server)).get(0);
			Field keywords = newest.getClass().getDeclaredField("keywords");
			keywords.setAccessible(true);
			return (String) keywords.get(newest);
		}
	}

	/** Eleven notes found, a word that finds nothing typed without Enter, then Next: its empty result is shown from page 1. */
	@Test
	void nextAfterTheSearchWordChangedShowsTheNewSearch() throws Exception {
		server = CloudPanelsExample.startServerIfNeeded();
		File doc = File.createTempFile("doc", ".txt");
		doc.deleteOnExit();
		Cloud cloud = new Cloud(System.getProperty("cloud.host"));
		cloud.login("demo", "demo", null);
		for (int i = 1; i <= 11; i++)
			cloud.submit(new Message("public", "note " + i, ""), doc);
		WmiMessagePanel p = onEDT(() -> CloudPanelsExample.show(doc, CloudPanelsExample.readDocument(doc)));
		await(() -> p.searchPanel.getFilterCombo().getItemCount() == 1);
		click(p.table); // the focus is elsewhere first, so the click into the search field gains it
		search(p, "note");
		type(p.searchPanel.getSearchField(), "determinant");
		click(button(p, WmiCloudResources.NEXT_BUTTON_TIP_VALUE));
		await(() -> "    No Results".equals(cell(p, 4)));
		onEDT(() -> {
			SwingUtilities.getWindowAncestor(p).dispose();
			p.disconnect();
			return null;
		});
	}

	@Test
	void uploadedDocumentIsListedAndFoundBySearch() throws Exception {
		server = CloudPanelsExample.startServerIfNeeded();
		File doc = File.createTempFile("doc", ".txt");
		doc.deleteOnExit();
		Files.write(doc.toPath(), "Eigenvalues of the rotation matrix, see below.".getBytes(StandardCharsets.UTF_8));
		// as CloudPanelsExample.main shows it
		WmiMessagePanel p = onEDT(() -> CloudPanelsExample.show(doc, CloudPanelsExample.readDocument(doc)));
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(p);

		// an empty cloud: groups load for a guest ("private" is dropped) and the table says so
		await(() -> p.searchPanel.getFilterCombo().getItemCount() == 1);
		await(() -> "    No Results".equals(cell(p, 4)));

		// the upload button opens the upload dialog; its Upload button asks a guest to log in
		click(button(p, WmiCloudResources.UPLOADBUTTON_TIP_VALUE));
		WmiUploadDialog upload = window(WmiUploadDialog.class);
		await(() -> upload.groupCombo.getItemCount() == 1);
		type(upload.messageField, "  rotation example ");
		click(button(upload, WmiCloudResources.getString("Upload_Button")));
		WmiUploadDialog.PromptForLogin login = window(WmiUploadDialog.PromptForLogin.class);
		type(upload.loginPanel.userField, "demo");
		type(upload.loginPanel.passwordField, "demo");
		click(button(login, WmiCollaborationLogin.LOGIN_LABEL_VALUE));
		await(() -> cell(p, 0) instanceof Message);
		Message m = (Message) cell(p, 0);
		assertEquals("rotation example", m.getComment());
		assertEquals("demo", m.getAuthor());
		assertEquals(46, m.getDocSize());
		// the keywords sent are the version keyword and the document's words (of and see are common)
		assertEquals(new HashSet<String>(Arrays.asList(WmiKeywordExtractor.MAPLE_VERSION_KEYWORD, "Eigenvalues", "rotation", "matrix", "below")),
				new HashSet<String>(Arrays.asList(keywordsAtServer().split(" "))));

		// search over the keywords taken from the document, then over a word it lacks
		search(p, "eigenvalues");
		assertTrue(cell(p, 0) instanceof Message);
		search(p, "determinant");
		assertEquals("    No Results", cell(p, 4));
		// an empty field is no search: the group is listed again
		search(p, "   ");
		assertTrue(cell(p, 0) instanceof Message);

		// twelve notes uploaded (logged in: no prompt) and searched: page 2 holds note 2 and note 1
		for (int i = 1; i <= 12; i++) {
			click(button(p, WmiCloudResources.UPLOADBUTTON_TIP_VALUE));
			WmiUploadDialog next = window(WmiUploadDialog.class);
			await(() -> next.groupCombo.getItemCount() == 2);
			type(next.messageField, "note " + i);
			click(button(next, WmiCloudResources.getString("Upload_Button")));
			String comment = "note " + i;
			await(() -> cell(p, 0) instanceof Message && comment.equals(((Message) cell(p, 0)).getComment()));
		}
		search(p, "note");
		click(button(p, WmiCloudResources.NEXT_BUTTON_TIP_VALUE));
		await(() -> "note 2".equals(((Message) cell(p, 0)).getComment()));
		// note 2 deleted from its row's menu: page 2 is shown again, now holding note 1
		Rectangle row = p.table.getCellRect(0, 0, true);
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			post(new MouseEvent(p.table, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON3_DOWN_MASK,
					row.x + 10, row.y + 10, 1, true, MouseEvent.BUTTON3));
		await(() -> p.deleteMenuItem.isShowing());
		click(p.deleteMenuItem);
		await(() -> !((Message) cell(p, 0)).getComment().equals("note 2"));
		assertEquals("note 1", ((Message) cell(p, 0)).getComment());
		// a word that finds nothing typed without Enter, then note 1 deleted: the reload shows page 1
		type(p.searchPanel.getSearchField(), "determinant");
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			post(new MouseEvent(p.table, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON3_DOWN_MASK,
					row.x + 10, row.y + 10, 1, true, MouseEvent.BUTTON3));
		await(() -> p.deleteMenuItem.isShowing());
		click(p.deleteMenuItem);
		await(() -> "    No Results".equals(cell(p, 4)) && p.searchPanel.getSearchField().isEnabled());
		assertTrue(!button(p, WmiCloudResources.PREVIOUS_BUTTON_TIP_VALUE).isEnabled());
		// eleven found by author (note 12 .. note 3, rotation example), Next, its one row deleted: the ten left show from page 1
		search(p, "demo");
		click(button(p, WmiCloudResources.NEXT_BUTTON_TIP_VALUE));
		await(() -> "rotation example".equals(((Message) cell(p, 0)).getComment()));
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			post(new MouseEvent(p.table, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON3_DOWN_MASK,
					row.x + 10, row.y + 10, 1, true, MouseEvent.BUTTON3));
		await(() -> p.deleteMenuItem.isShowing());
		click(p.deleteMenuItem);
		await(() -> !"demo: rotation example".equals(String.valueOf(cell(p, 0))) && p.searchPanel.getSearchField().isEnabled());
		assertEquals("demo: note 12 | false", cell(p, 0) + " | " + button(p, WmiCloudResources.PREVIOUS_BUTTON_TIP_VALUE).isEnabled());
		onEDT(() -> {
			frame.dispose();
			p.disconnect();
			return null;
		});
	}
}
