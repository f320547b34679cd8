/*
 * Stand-in for the web testing system that hosts the clickable-image applets: a small HTTP server
 * on localhost. It serves the files of one folder (the image named by the applets' imageURL),
 * answers ClickableImageApplet's modules/util.PersistResponse request with "OK" and records the
 * response it was sent, and answers ClickableImageCreator's dbEdit.AddClickableImage request with
 * a page saying what it saved, recording the regions and the correct answer.
 *
 * usage: java testingserver.TestingServer [port [folder]]   (default 8765 and the current folder)
 */
package testingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestingServer {
	private final HttpServer server;
	private final File folder;
	/** The query parameters of each PersistResponse and AddClickableImage request, in order. */
	private final List<Map<String, String>> responses = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> savedImages = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public TestingServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/modules/util.PersistResponse", e -> {
			responses.add(query(e));
			answer(e, 200, "text/plain", "OK\n".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/dbEdit.AddClickableImage", e -> {
			Map<String, String> q = query(e);
			savedImages.add(q);
			String page = "<html><body>Saved clickable image " + q.get("imageURL") + " with "
					+ q.get("numberOfRegions") + " regions; correct region " + q.get("answer") + ".</body></html>\n";
			answer(e, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/", e -> {
			File file = new File(folder, e.getRequestURI().getPath().substring(1));
			if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath()))
				answer(e, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
			else
				answer(e, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<Map<String, String>> getResponses() {
		return responses;
	}

	public List<Map<String, String>> getSavedImages() {
		return savedImages;
	}

	private static Map<String, String> query(HttpExchange e) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		String raw = e.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		System.out.println(e.getRequestURI().getPath() + " " + q);
		return q;
	}

	private static void answer(HttpExchange e, int status, String type, byte[] body) throws IOException {
		if (type != null)
			e.getResponseHeaders().set("Content-Type", type);
		e.sendResponseHeaders(status, body.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File folder = new File(args.length > 1 ? args[1] : ".").getAbsoluteFile();
		TestingServer s = new TestingServer(port, folder);
		s.start();
		System.out.println("testing server on http://localhost:" + s.getPort() + "/ serving " + folder);
	}
}
