package applets;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The applets' messages, looked up by key in the applets.resources.Messages bundle for the
 * locale that the applet's mtalocale parameter chose.
 */
public class MessageUtilities {
	private static final String BUNDLE = "applets.resources.Messages";

	public static String getMessage(Locale locale, String key) {
		return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
	}
}
