package applets.util;

import java.nio.charset.StandardCharsets;

/**
 * Makes a whole URL, or the tail of one, safe to hand to java.net.URL: characters that may not
 * stand in a URL (spaces, quotes, non-ASCII letters...) are written as %XX escapes of their
 * UTF-8 bytes, while the characters that give a URL its structure (: / ? & = # and the rest)
 * and escapes already written stay as they are.
 */
public class URLEncoder {
	private static final String KEPT = "-_.~!*'();:@&=+$,/?#[]%";

	public static String encode(String url) {
		StringBuilder encoded = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c < 0x80 && (Character.isLetterOrDigit(c) || KEPT.indexOf(c) >= 0))
				encoded.append((char) c);
			else
				encoded.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
		}
		return encoded.toString();
	}
}
