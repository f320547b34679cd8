/*
 * Stand-in for the collaboration (cloud) server that com.tallezo.mathdoc.collaboration.cloud.api.Cloud
 * talks to: a small HTTP server on this machine (localhost) that keeps, in memory, the messages and
 * the documents uploaded with them, lists a group's messages newest first and answers searches
 * over them (every word of the query must occur in a message's comment, keywords, author or
 * document text). Sign-in checks the accounts it was started with and grants a plain user no more
 * than the panels need: reading "public" and the user's own "private" group, uploading to them,
 * deleting the user's own messages and flagging others'. It verifies nothing, translates nothing
 * (501) and keeps no group membership requests.
 *
 * usage: java cloudstub.CloudServer [port [user:password ...]]   (default 8766, no accounts)
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves every request through one handler: the path names the command, the query parameters carry
 * its arguments and the request body is the uploaded document. The shared maps and the message
 * list are only used under the lock on this server, sessions map the random token issued at login
 * to the user name, and submit puts each new message at the front of the list, so listing is
 * newest first. Replies are text, each message a line of URL-encoded fields joined by tabs, except
 * retrieve, which sends the stored document bytes; a RuntimeException while handling is answered
 * with status 500.
 */
public class CloudServer {

	private static final String PUBLIC = "public";
	private static final String PRIVATE = "private";

	/** One stored message and its document. */
	private static class Entry {
		String id, group, author, authorId, comment, keywords, lang, flagReason = "";
		long timestamp;
		boolean inappropriate;
		byte[] document;
	}

	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> userIds = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final List<Entry> entries = new ArrayList<Entry>();
	private long userPoll = 60 * 1000L;
	private long guestPoll = 5 * 60 * 1000L;
	private int nextId = 1;

	public CloudServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				answer(exchange, 500, e.toString());
			}
		});
	}

	public void addAccount(String user, String password) {
		synchronized (this) {
			passwords.put(user, password);
			userIds.put(user, String.valueOf(1000 + userIds.size() + 1));
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The address to give the client, e.g. http://127.0.0.1:8766 */
	public String getHost() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String command = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String user;
		synchronized (this) {
			user = p.containsKey("session") ? sessions.get(p.get("session")) : null;
		}
		StringBuilder out = new StringBuilder();
		int status = 200;
		synchronized (this) {
			switch (command) {
			case "login": {
				String name = p.get("user");
				String password = passwords.get(name);
				if (password != null && password.equals(p.get("password"))) {
					String session = UUID.randomUUID().toString();
					sessions.put(session, name);
					out.append(userIds.get(name)).append('\n').append(session).append('\n');
				} else {
					status = 403;
					out.append("login refused");
				}
				break;
			}
			case "logout":
				sessions.remove(p.get("session"));
				break;
			case "poll":
				out.append(userPoll).append('\n').append(guestPoll).append('\n');
				break;
			case "groups":
				out.append(PUBLIC).append('\n');
				if (user != null) {
					out.append(PRIVATE).append('\n');
				}
				break;
			case "pending":
				break;
			case "list": {
				String group = p.get("group");
				if (!mayRead(user, group)) {
					status = 403;
					out.append("no access to ").append(group);
					break;
				}
				List<Entry> list = visible(user, group);
				int start = Integer.parseInt(p.getOrDefault("start", "0"));
				int count = Integer.parseInt(p.getOrDefault("count", "10"));
				for (int i = start; i < list.size() && i < start + count; i++) {
					line(out, list.get(i));
				}
				break;
			}
			case "search": {
				String group = p.get("group");
				if (!mayRead(user, group)) {
					status = 403;
					out.append("no access to ").append(group);
					break;
				}
				String[] words = p.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
				for (Entry e : visible(user, group)) {
					String text = (e.comment + " " + e.keywords + " " + e.author + " "
							+ new String(e.document, StandardCharsets.UTF_8)).toLowerCase(Locale.ROOT);
					boolean all = true;
					for (String w : words) {
						all &= text.contains(w);
					}
					if (all) {
						line(out, e);
					}
				}
				break;
			}
			case "submit": {
				String group = p.get("group");
				if (user == null || !(PUBLIC.equals(group) || PRIVATE.equals(group))) {
					status = 403;
					out.append("no upload to ").append(group);
					break;
				}
				Entry e = new Entry();
				e.id = String.valueOf(nextId++);
				e.group = group;
				e.author = user;
				e.authorId = userIds.get(user);
				e.comment = p.getOrDefault("comment", "");
				e.keywords = p.getOrDefault("keywords", "");
				e.lang = p.getOrDefault("lang", "");
				e.timestamp = System.currentTimeMillis();
				e.document = body;
				entries.add(0, e);
				out.append(e.id).append('\n');
				break;
			}
			case "retrieve":
			case "delete":
			case "flag": {
				Entry e = find(p.get("id"));
				if (e == null || !mayRead(user, e.group) || (PRIVATE.equals(e.group) && !e.author.equals(user))) {
					status = 404;
					out.append("no message ").append(p.get("id"));
				} else if (command.equals("retrieve")) {
					answer(exchange, 200, e.document);
					return;
				} else if (command.equals("delete") && e.author.equals(user)) {
					entries.remove(e);
				} else if (command.equals("flag") && user != null && !e.author.equals(user)) {
					e.inappropriate = true;
					e.flagReason = p.getOrDefault("reason", "");
				} else {
					status = 403;
					out.append(command).append(" not allowed");
				}
				break;
			}
			case "verify":
				status = 403;
				out.append("verify not allowed");
				break;
			case "translate":
				status = 501;
				out.append("no translation service");
				break;
			default:
				status = 404;
				out.append("unknown command ").append(command);
			}
		}
		answer(exchange, status, out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private boolean mayRead(String user, String group) {
		return PUBLIC.equals(group) || (PRIVATE.equals(group) && user != null);
	}

	/** The group's messages the user may see, newest first. */
	private List<Entry> visible(String user, String group) {
		List<Entry> list = new ArrayList<Entry>();
		for (Entry e : entries) {
			if (e.group.equals(group) && (!PRIVATE.equals(group) || e.author.equals(user))) {
				list.add(e);
			}
		}
		return list;
	}

	private Entry find(String id) {
		for (Entry e : entries) {
			if (e.id.equals(id)) {
				return e;
			}
		}
		return null;
	}

	private static void line(StringBuilder out, Entry e) throws UnsupportedEncodingException {
		Object[] fields = { e.id, e.group, e.author, e.authorId, e.timestamp, e.comment, e.document.length,
				e.lang, e.inappropriate, false, e.flagReason };
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				out.append('\t');
			}
			out.append(URLEncoder.encode(String.valueOf(fields[i]), "UTF-8"));
		}
		out.append('\n');
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		answer(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, byte[] data) throws IOException {
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
		for (int i = 1; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			server.addAccount(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		server.start();
		System.out.println("cloud stand-in at " + server.getHost());
	}
}
