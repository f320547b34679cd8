/*
 * Stand-in for the web browser that hosts the applets: this JDK has no applet viewer.
 * It does the browser's part and no more: the applet class and its NAME=VALUE parameters come from
 * the command line, the applet gets an AppletStub and AppletContext, it is put in a frame at
 * its size, and init() and start() are called.
 *
 * usage: java applethost.AppletHost <applet class> [NAME=VALUE ...]
 * WIDTH and HEIGHT size the frame (default 400 by 300); DOCUMENTBASE and CODEBASE are URLs
 * (default: the current folder).
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletHost implements AppletStub, AppletContext {
	private final Applet applet;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final URL documentBase;
	private final URL codeBase;
	private String status = "";

	public AppletHost(Applet applet, String[] nameValues) throws MalformedURLException {
		this.applet = applet;
		for (String nameValue : nameValues) {
			int eq = nameValue.indexOf('=');
			if (eq < 0) throw new IllegalArgumentException("not NAME=VALUE: " + nameValue);
			// Browsers match applet parameter names without regard to case.
			parameters.put(nameValue.substring(0, eq).toUpperCase(), nameValue.substring(eq + 1));
		}
		URL here = new File(".").getAbsoluteFile().toURI().toURL();
		documentBase = parameters.containsKey("DOCUMENTBASE") ? new URL(here, parameters.get("DOCUMENTBASE")) : here;
		codeBase = parameters.containsKey("CODEBASE") ? new URL(here, parameters.get("CODEBASE")) : documentBase;
		applet.setStub(this);
	}

	/** Puts the applet in a frame at its size, as a page does, then calls init() and start(). */
	public Frame show() {
		Frame frame = new Frame(applet.getClass().getName());
		frame.setLayout(new BorderLayout());
		frame.add(applet, BorderLayout.CENTER);
		applet.setSize(size("WIDTH", 400), size("HEIGHT", 300));
		frame.setSize(size("WIDTH", 400), size("HEIGHT", 300) + 30);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				e.getWindow().dispose();
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
		return frame;
	}

	private int size(String name, int otherwise) {
		try {
			return Integer.parseInt(parameters.get(name).trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	public String getStatus() { return status; }

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return parameters.get(name.toUpperCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { applet.setSize(width, height); }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
	public Applet getApplet(String name) { return name.equals(getParameter("NAME")) ? applet : null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	/** Goes to the document as a browser would: loads it and prints what it says. */
	public void showDocument(URL url, String target) {
		try (InputStream in = url.openStream()) {
			lastDocument = new String(in.readAllBytes(), "UTF-8");
			System.out.println("document " + url + " (" + target + "):\n" + lastDocument);
		} catch (IOException e) {
			lastDocument = null;
			System.out.println("could not load " + url + ": " + e);
		}
	}

	/** What the last showDocument loaded, null if it failed. */
	public String getLastDocument() { return lastDocument; }
	private String lastDocument;
	public void showStatus(String status) {
		this.status = status;
		System.out.println("status: " + status);
	}
	public void setStream(String key, InputStream stream) { streams.put(key, stream); }
	public InputStream getStream(String key) { return streams.get(key); }
	public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java applethost.AppletHost <applet class> [NAME=VALUE ...]");
			System.exit(2);
		}
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		String[] nameValues = new String[args.length - 1];
		System.arraycopy(args, 1, nameValues, 0, nameValues.length);
		new AppletHost(applet, nameValues).show();
	}
}
