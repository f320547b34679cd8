/*
 * Tests the clickable image applet against a local testing server that serves a 200 by 100 image.
 * Each test shows the applet in a frame with two regions, a square and a triangle, and clicks it
 * with a real mouse. It then checks the responses the server received, the host's status text and
 * the applet's active region. The server is started before each test and stopped after it, with
 * the frame disposed.
 */
package applets.clickableImage;

import static applets.AppletTestSupport.await;
import static applets.AppletTestSupport.imageFolder;
import static applets.AppletTestSupport.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import applethost.AppletHost;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testingserver.TestingServer;

class ClickableImageAppletTest {
	@TempDir
	File folder;
	TestingServer server;
	Frame frame;
	ClickableImageApplet applet;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 takes a free port, which getPort gives back for the URLs.
		server = new TestingServer(0, imageFolder(folder));
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop();
		if (frame != null)
			frame.dispose();
	}

	private String here() {
		return "http://localhost:" + server.getPort() + "/";
	}

	/**
	 * The shared parameters come first and a test's own after them. Region 1 lists its corners as
	 * space-separated pairs and region 2 as one comma list, so both forms are used.
	 */
	private AppletHost show(ClickableImageApplet applet, String imageURL, String baseURL, String... more) throws Exception {
		AppletHost host = new AppletHost(applet, java.util.stream.Stream.concat(java.util.stream.Stream.of("imageURL=" + imageURL,
				"baseURL=" + baseURL, "region.1=10,10 90,10 90,90 10,90",
				"region.2=110,10,190,10,190,90", "mode=select", "id=7", "clickable.image.response=q1",
				"WIDTH=200", "HEIGHT=100"), java.util.stream.Stream.of(more)).toArray(String[]::new));
		frame = host.show();
		// Clicks are made only after the applet has flagged its image as loaded.
		await(() -> applet.gotImage);
		this.applet = applet;
		return host;
	}

	/** A real click on the shown applet; the pointer comes from beside the point, so it moves even when it was there. */
	private void click(int x, int y) throws Exception {
		Robot robot = new Robot();
		// The screen location makes x and y relative to the applet's own top-left corner.
		Point p = applet.getLocationOnScreen();
		robot.mouseMove(p.x + x - 1, p.y + y);
		robot.mouseMove(p.x + x, p.y + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	@Test
	void aClickInARegionIsPostedToTheServer() throws Exception {
		ClickableImageApplet applet = new ClickableImageApplet();
		AppletHost host = show(applet, "picture.png", here());
		// the status follows the image's flag on the loading thread
		await(() -> message("ClickableImageApplet.LoadingStatus.MakeSelection").equals(host.getStatus()));

		// (150, 30) lies inside the triangle 110,10 190,10 190,90, since it is above the edge y =
		// x - 100 (50 at x = 150), and outside the square. So region index 1 is selected, and the
		// point is posted as 150,30.
		click(150, 30);

		assertSame(applet.regions.elementAt(1), applet.activeRegion);
		assertEquals(1, server.getResponses().size());
		assertEquals("150,30", server.getResponses().get(0).get("response"));
		assertEquals("7", server.getResponses().get(0).get("id"));
		assertEquals("q1", server.getResponses().get(0).get("clickable.image.response"));
		assertEquals(message("ClickableImageApplet.LoadingStatus.SelectionRecorded"), host.getStatus());

		// outside every region: nothing is sent and the selection stays
		click(195, 95);
		assertEquals(1, server.getResponses().size());
		assertSame(applet.regions.elementAt(1), applet.activeRegion);
	}

	@Test
	void aClickWhereRegionsOverlapSelectsTheRegionItsPointIsReadBackAs() throws Exception {
		ClickableImageApplet applet = new ClickableImageApplet();
		show(applet, "picture.png", here(), "region.3=100,50 190,50 190,90 100,90");
		click(105, 80); // in the third region only
		click(185, 60); // also in the triangle, which comes first
		// The second click is the second response, and the active region must be whatever
		// findRegion gives for that point, so selection and lookup agree.
		assertEquals("185,60", server.getResponses().get(1).get("response"));
		assertSame(applet.findRegion(185, 60), applet.activeRegion);
	}

	@Test
	void aRegionBeyondTheImageIsClearedWhenAnotherIsSelected() throws Exception {
		ClickableImageApplet applet = new ClickableImageApplet();
		show(applet, "picture.png", here(), "region.3=210,10 250,10 250,90 210,90", "WIDTH=260");
		click(230, 50); // in the third region, right of the 200-wide image
		click(50, 50);
		Point p = applet.getLocationOnScreen();
		// The screen pixel inside the region drawn beyond the image must be back to the white
		// background once another region is selected.
		assertEquals(Color.white, new Robot().getPixelColor(p.x + 230, p.y + 50));
	}

	@Test
	void findRegionGivesTheFirstRegionHoldingThePoint() throws Exception {
		ClickableImageApplet applet = new ClickableImageApplet();
		show(applet, "picture.png", here());
		assertSame(applet.regions.elementAt(0), applet.findRegion(50, 50));
		// (185, 20) is inside the triangle: 20 is above the edge's 85 at x = 185.
		assertSame(applet.regions.elementAt(1), applet.findRegion(185, 20));
		assertNull(applet.findRegion(120, 80)); // below the triangle's slope
	}

	@Test
	void aSelectionTheServerDidNotTakeIsCleared() throws Exception {
		int closedPort;
		// Opening and then closing a server socket gives a port that is very likely no longer
		// listening, so posting the selection there fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		ClickableImageApplet applet = new ClickableImageApplet();
		// The image comes from the running server by full URL, while the base URL the selection is
		// posted to uses the closed port.
		AppletHost host = show(applet, here() + "picture.png", "http://localhost:" + closedPort + "/");
		click(50, 50);
		assertEquals(message("ClickableImageApplet.LoadingStatus.SelectionNotRecorded"), host.getStatus());
		// The failed post leaves no region selected.
		assertNull(applet.activeRegion);
	}

	@Test
	void anAnswerOtherThanOKIsReported() throws Exception {
		// The base URL points at other/, whose modules/util.PersistResponse file holds SAVED; that
		// text, not OK, comes back for the post.
		File modules = new File(folder, "other/modules");
		modules.mkdirs();
		Files.writeString(new File(modules, "util.PersistResponse").toPath(), "SAVED\n");
		ClickableImageApplet applet = new ClickableImageApplet();
		AppletHost host = show(applet, here() + "picture.png", here() + "other/");
		click(50, 50);
		assertEquals(message("ClickableImageApplet.LoadingStatus.UnexpectedServerResponse"), host.getStatus());
	}
}
