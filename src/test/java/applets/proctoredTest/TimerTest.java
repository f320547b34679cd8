/*
 * Tests the proctored test's countdown timer applet, shown in an AppletHost frame with
 * remainingTime in seconds. The first label in its content pane holds the caption, and the second
 * holds the time as hh:mm:ss after a space. Each timer is destroyed and its frame disposed in
 * finally, even when an assertion fails.
 */
package applets.proctoredTest;

import static applets.AppletTestSupport.await;
import static applets.AppletTestSupport.closeWarning;
import static applets.AppletTestSupport.message;
import static org.junit.jupiter.api.Assertions.assertEquals;

import applethost.AppletHost;
import java.awt.Color;
import java.awt.Frame;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;

class TimerTest {
	private static JLabel[] labels(Timer timer) {
		return new JLabel[] { (JLabel) timer.getContentPane().getComponent(0), (JLabel) timer.getContentPane().getComponent(1) };
	}

	@Test
	void countsDownAndWarnsWhenTheTimeExpires() throws Exception {
		Timer timer = new Timer();
		Frame frame = new AppletHost(timer, new String[] { "remainingTime=2" }).show();
		try {
			assertEquals(message("Common.RemainingTime.Label"), labels(timer)[0].getText());
			// With 2 seconds given, the label reaches 00:00:01 first, and closeWarning then waits
			// for the expiry warning.
			await(() -> " 00:00:01".equals(labels(timer)[1].getText()));
			assertEquals(message("Timer.ExpiredMessage"), closeWarning());
			assertEquals(" 00:00:00", labels(timer)[1].getText());
		} finally {
			timer.destroy();
			frame.dispose();
		}
	}

	@Test
	void warnsAtFiveMinutesAndTurnsRed() throws Exception {
		Timer timer = new Timer();
		// 3725 seconds is 1 h 2 min 5 s, so 01:02:05 is the first value shown.
		Frame frame = new AppletHost(timer, new String[] { "remainingTime=3725" }).show();
		try {
			await(() -> " 01:02:05".equals(labels(timer)[1].getText()));
			// This timer is destroyed before the second starts, and the outer finally disposes its
			// frame.
			timer.destroy();
			Timer late = new Timer();
			Frame lateFrame = new AppletHost(late, new String[] { "remainingTime=300", "mtalocale=en" }).show();
			try {
				// the count goes on while the warning is open
				await(() -> " 00:04:59".equals(labels(late)[1].getText()));
				assertEquals(message("Timer.FiveMinutesMessage"), closeWarning());
				// The last five minutes are shown in a dark red foreground.
				assertEquals(new Color(0x77, 0, 0), labels(late)[1].getForeground());
			} finally {
				late.destroy();
				lateFrame.dispose();
			}
		} finally {
			frame.dispose();
		}
	}
}
