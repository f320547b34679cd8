package applets.clickableImage;

import static applets.AppletTestSupport.await;
import static applets.AppletTestSupport.closeWarning;
import static applets.AppletTestSupport.find;
import static applets.AppletTestSupport.imageFolder;
import static applets.AppletTestSupport.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import applethost.AppletHost;
import applets.util.WarningDialog;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Map;
import javax.swing.JButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testingserver.TestingServer;

class ClickableImageCreatorTest {
	@TempDir
	File folder;
	TestingServer server;
	Frame frame;
	ClickableImageCreator creator;
	AppletHost host;
	CICImageCanvas canvas;
	Robot robot;

	@BeforeEach
	void start() throws Exception {
		server = new TestingServer(0, imageFolder(folder));
		server.start();
		open();
	}

	/** Shows a creator, with the parameters of a reopened question if given. */
	private void open(String... saved) throws Exception {
		creator = new ClickableImageCreator();
		host = new AppletHost(creator, java.util.stream.Stream.concat(java.util.stream.Stream.of("CODEBASE=http://localhost:" + server.getPort() + "/",
				"imageURL=picture.png", "clickable.image.response=q1", "WIDTH=360", "HEIGHT=180"), java.util.stream.Stream.of(saved)).toArray(String[]::new));
		frame = host.show();
		await(() -> creator.gotImage);
		canvas = find(creator, CICImageCanvas.class);
		robot = new Robot();
	}

	@AfterEach
	void stop() {
		server.stop();
		frame.dispose();
	}

	/** A real click on the canvas (the first one gives it the focus), as the author makes it. */
	private void click(int x, int y) {
		click(canvas, x, y);
	}

	/** A real click on a component at x, y. */
	private void click(Component c, int x, int y) {
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + x, p.y + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/** A key press posted through the event queue, which hands it to the canvas that has the focus. */
	private void key(char key) throws Exception {
		await(canvas::isFocusOwner);
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		int code = KeyEvent.getExtendedKeyCodeForChar(key);
		queue.postEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, key));
		queue.postEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, key));
		EventQueue.invokeAndWait(() -> { });
	}

	/** Runs the page's Done action; a refusal shows a warning, whose text is given back. */
	private String done() throws Exception {
		EventQueue.invokeAndWait(creator::doneButtonAction);
		for (Window w : Window.getWindows())
			if (w instanceof WarningDialog && w.isVisible())
				return closeWarning();
		return null;
	}

	@Test
	void regionsDrawnAndMarkedAreSavedToTheServer() throws Exception {
		click(10, 10); click(90, 10); click(90, 90); click(10, 90);
		key('n');
		click(110, 10); click(190, 10); click(150, 90);
		key('s');
		key('n');
		click(20, 100); click(60, 100); click(40, 120);
		key('d');
		// a click on a button leaves the keys to the canvas: N starts a new region
		JButton setCorrect = (JButton) find(creator, JButton.class).getParent().getComponent(1);
		assertEquals(message("ClickableImageCreator.Button.SetCorrect.Label"), setCorrect.getText());
		click(setCorrect, setCorrect.getWidth() / 2, setCorrect.getHeight() / 2);
		key('n');
		click(120, 100); click(180, 100); click(150, 130);
		assertEquals(null, done());

		assertEquals(1, server.getSavedImages().size());
		Map<String, String> saved = server.getSavedImages().get(0);
		assertEquals("2", saved.get("answer"));
		assertEquals("3", saved.get("numberOfRegions"));
		assertEquals("10,10,90,10,90,90,10,90,", saved.get("region.1"));
		assertEquals("110,10,190,10,150,90,", saved.get("region.2"));
		assertEquals("120,100,180,100,150,130,", saved.get("region.3"));
		assertEquals("picture.png", saved.get("imageURL"));
		assertEquals("200", saved.get("width"));
		assertEquals("q1", saved.get("clickable.image.response"));
		assertTrue(host.getLastDocument().contains("3 regions"));
	}

	@Test
	void theAnswerCountsOnlyTheSavedRegions() throws Exception {
		click(100, 170); // the click that gives the canvas the focus
		key('n');
		click(10, 10); click(90, 10); click(90, 90);
		key('n');
		click(110, 10); click(190, 10); click(150, 90);
		key('s');
		assertEquals(null, done());
		assertEquals("2", server.getSavedImages().get(0).get("answer"));
		assertEquals("2", server.getSavedImages().get(0).get("numberOfRegions"));
		key('n');
		key('s'); // a region without corners is not marked: the mark stays on the second
		assertEquals(null, done());
		assertEquals("2", server.getSavedImages().get(1).get("answer"));
	}

	@Test
	void aReopenedQuestionKeepsItsRegionsAsSaved() throws Exception {
		frame.dispose();
		open("region.1=10,10,90,10,90,90,10,90,", "region.2=110,10,190,10,150,90,", "answer=2");
		click(100, 130); // the click that gives the canvas the focus, beside the regions
		key('n');
		click(120, 100); click(180, 100); click(150, 130);
		assertEquals(null, done());
		Map<String, String> saved = server.getSavedImages().get(0);
		assertEquals("110,10,190,10,150,90,", saved.get("region.2"));
		assertEquals("120,100,180,100,150,130,", saved.get("region.3"));
		assertEquals("2", saved.get("answer"));
	}

	@Test
	void aSavedRegionOfTwoCornersBeforeTheCorrectOneIsLeftOutOfTheAnswer() throws Exception {
		frame.dispose();
		open("region.1=10,100,60,100,", "region.2=10,10,90,10,90,90,10,90,", "region.3=110,10,190,10,150,90,", "answer=3");
		assertEquals(null, done());
		Map<String, String> saved = server.getSavedImages().get(0);
		assertEquals("110,10,190,10,150,90,", saved.get("region.2"));
		assertEquals("2", saved.get("answer"));
	}

	@Test
	void savingIsRefusedWithoutACorrectRegionOrTwoRegions() throws Exception {
		click(10, 10); click(90, 10); click(90, 90);
		assertEquals(message("ClickableImageCreator.Popup.MustDesignateCorrectRegion"), done());
		// Done is the page's: the author clicks on the image again before typing
		click(10, 90);
		key('s');
		key('n');
		click(110, 10); click(190, 10);
		// a region of two corners is not written, so there is only one
		assertEquals(message("ClickableImageCreator.Popup.NeedAtLeastTwoRegions"), done());
		click(150, 90);
		click(50, 50); // inside the first region: makes it active again
		key('d'); // deletes the correct region
		assertEquals(message("ClickableImageCreator.Popup.MustDesignateCorrectRegion"), done());
		assertEquals(0, server.getSavedImages().size());
	}
}
