/*
 * Helpers that poll for states the applets reach on other threads, find components in a window
 * tree, read a warning window's text through reflection, and write an image for a test server to
 * serve. closeWarning builds on await: it polls for a visible warning window before reading and
 * closing it.
 */
package applets;

import applets.util.MultiLineLabel;
import applets.util.WarningDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Waiting for what the applets do on their own threads, and reading their warning windows. */
public class AppletTestSupport {
	public static String message(String key) {
		return MessageUtilities.getMessage(Locale.US, key);
	}

	/**
	 * Polls every 50 ms for at most 200 tries, about ten seconds, then checks once more, so a
	 * condition met after the last sleep still passes.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** Waits for a warning window, closes it and gives its text. */
	public static String closeWarning() throws Exception {
		// A one-slot array, because the lambda can only write through an effectively final
		// reference; if several warnings are open, the last one listed is kept.
		WarningDialog[] found = new WarningDialog[1];
		await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof WarningDialog && w.isVisible())
					found[0] = (WarningDialog) w;
			return found[0] != null;
		});
		String text = String.join("\n", lines(find(found[0], MultiLineLabel.class)));
		found[0].dispose();
		return text;
	}

	@SuppressWarnings("unchecked")
	private static List<String> lines(MultiLineLabel label) throws Exception {
		// The label's lines field is private, so it is read by reflection; closeWarning joins its
		// entries with newlines.
		Field f = MultiLineLabel.class.getDeclaredField("lines");
		f.setAccessible(true);
		return (List<String>) f.get(label);
	}

	/**
	 * Depth-first in component order: a container's children are searched before its later
	 * siblings, and null means no match anywhere.
	 */
	public static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	public static File imageFolder(File folder) throws Exception {
		// A 200 by 100 image named picture.png, which the applet tests load by that name.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "picture.png"));
		return folder;
	}
}
