package applets.clickableImage;

import static applets.AppletTestSupport.await;
import static applets.AppletTestSupport.closeWarning;
import static applets.AppletTestSupport.find;
import static applets.AppletTestSupport.imageFolder;
import static applets.AppletTestSupport.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import applethost.AppletHost;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Map;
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

	@BeforeEach
	void start() throws Exception {
		server = new TestingServer(0, imageFolder(folder));
		server.start();
		creator = new ClickableImageCreator();
		host = new AppletHost(creator, new String[] { "CODEBASE=http://localhost:" + server.getPort() + "/",
				"imageURL=picture.png", "clickable.image.response=q1", "WIDTH=200", "HEIGHT=140" });
		frame = host.show();
		await(() -> creator.gotImage);
		canvas = find(creator, CICImageCanvas.class);
	}

	@AfterEach
	void stop() {
		server.stop();
		frame.dispose();
	}

	private void click(int x, int y) {
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
	}

	private void key(char key) {
		creator.keyDown(null, key);
	}

	/** Runs the page's Done action; a refusal shows a modal warning, whose text is given back. */
	private String done() throws Exception {
		Thread t = new Thread(creator::doneButtonAction);
		t.start();
		t.join(500);
		String warning = t.isAlive() ? closeWarning() : null;
		t.join();
		return warning;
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
		assertEquals(null, done());

		assertEquals(1, server.getSavedImages().size());
		Map<String, String> saved = server.getSavedImages().get(0);
		assertEquals("2", saved.get("answer"));
		assertEquals("2", saved.get("numberOfRegions"));
		assertEquals("10,10,90,10,90,90,10,90,", saved.get("region.1"));
		assertEquals("110,10,190,10,150,90,", saved.get("region.2"));
		assertEquals("picture.png", saved.get("imageURL"));
		assertEquals("200", saved.get("width"));
		assertEquals("q1", saved.get("clickable.image.response"));
		assertTrue(host.getLastDocument().contains("2 regions"));
	}

	@Test
	void savingIsRefusedWithoutACorrectRegionOrTwoRegions() throws Exception {
		click(10, 10); click(90, 10); click(90, 90);
		assertEquals(message("ClickableImageCreator.Popup.MustDesignateCorrectRegion"), done());
		key('s');
		assertEquals(message("ClickableImageCreator.Popup.NeedAtLeastTwoRegions"), done());
		key('n');
		click(110, 10); click(190, 10);
		// a region of two corners is not written, so there is still only one
		assertEquals(message("ClickableImageCreator.Popup.NeedAtLeastTwoRegions"), done());
		click(150, 90);
		click(50, 30); // inside the first region: makes it active again
		key('d');
		assertEquals(message("ClickableImageCreator.Popup.MustDesignateCorrectRegion"), done());
		assertEquals(0, server.getSavedImages().size());
	}
}
