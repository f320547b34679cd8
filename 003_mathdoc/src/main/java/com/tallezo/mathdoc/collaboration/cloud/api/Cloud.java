package com.tallezo.mathdoc.collaboration.cloud.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the collaboration server. Every call is one HTTP request to the host given to the
 * constructor: the parameters go in the query string (URL-encoded), a document goes in the request
 * body, and the answer is plain UTF-8 text, one item a line. A message is listed as one line of
 * URL-encoded fields separated by tabs, in the order id, group, author, author id, timestamp,
 * comment, document size, language, inappropriate, verified, flag reason.
 * Calls block, so they must not be made on the event dispatch thread.
 */
public class Cloud {

	private static final String ENCODING = "UTF-8";

	private static final int MESSAGE_FIELDS = 11;

	protected String host;
	protected String clientId = "";
	protected volatile String session = null;
	protected volatile String userId = null;

	public Cloud(String host) {
		this.host = host;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Signs in. Returns true when the server accepted the name with the password or the token.
	 */
	public boolean login(String user, String password, String token) throws IOException {
		List<String> lines = call("login", null, "user", user, "password", password, "token", token);
		boolean success = lines.size() >= 2;
		if (success) {
			userId = lines.get(0);
			session = lines.get(1);
		}
		return success;
	}

	public String getUserId() {
		return userId;
	}

	public void logout() {
		String s = session;
		session = null;
		userId = null;
		if (s != null) {
			try {
				call("logout", null, "session", s);
			} catch (IOException e) {
				// the session is dropped locally either way
			}
		}
	}

	/**
	 * Returns the poll interval for users (element 0) and for guests (element 1), in milliseconds.
	 */
	public long[] getPollIntervals() throws IOException {
		List<String> lines = call("poll", null);
		if (lines.size() < 2) {
			throw new IOException("bad poll answer");
		}
		try {
			return new long[] { Long.parseLong(lines.get(0)), Long.parseLong(lines.get(1)) };
		} catch (NumberFormatException e) {
			throw new IOException("bad poll answer");
		}
	}

	public List<String> getGroups() throws IOException {
		return call("groups", null);
	}

	public List<String> getMyGroupPending() throws IOException {
		return call("pending", null);
	}

	public List<Message> getList(String group, int count, int start) throws IOException {
		return toMessages(call("list", null, "group", group, "count", String.valueOf(count),
				"start", String.valueOf(start)));
	}

	public List<Message> search(String query, String group) throws IOException {
		return toMessages(call("search", null, "q", query, "group", group));
	}

	/**
	 * Uploads the document file with the message's comment and keywords to the message's group.
	 */
	public void submit(Message m, File document) throws IOException {
		byte[] data = readFile(document);
		List<String> lines = call("submit", data, "group", m.getGroup(), "comment", m.getComment(),
				"keywords", m.getKeywords(), "lang", m.getLang(), "name", document.getName());
		if (!lines.isEmpty()) {
			m.id = lines.get(0);
		}
	}

	/**
	 * Downloads the message's document into the given file.
	 */
	public void retrieve(Message m, File destination) throws IOException {
		byte[] data = request("retrieve", null, "id", m.getId());
		OutputStream out = new FileOutputStream(destination);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public void delete(Message m) throws IOException {
		call("delete", null, "id", m.getId());
	}

	public void verify(Message m) throws IOException {
		call("verify", null, "id", m.getId());
	}

	public void flag(Message m, String reason) throws IOException {
		call("flag", null, "id", m.getId(), "reason", reason);
	}

	/**
	 * Returns the text translated from one language to another.
	 */
	public String translate(String text, String from, String to) throws IOException {
		List<String> lines = call("translate", null, "text", text, "from", from, "to", to);
		return lines.isEmpty() ? text : lines.get(0);
	}

	protected List<Message> toMessages(List<String> lines) throws IOException {
		List<Message> messages = new ArrayList<Message>();
		for (String line : lines) {
			String[] f = line.split("\t", -1);
			if (f.length < MESSAGE_FIELDS) {
				throw new IOException("bad message line: " + line);
			}
			for (int i = 0; i < f.length; i++) {
				f[i] = URLDecoder.decode(f[i], ENCODING);
			}
			try {
				messages.add(new Message(f[0], f[1], f[2], f[3], Long.parseLong(f[4]), f[5],
						Long.parseLong(f[6]), f[7], Boolean.parseBoolean(f[8]), Boolean.parseBoolean(f[9]),
						f[10].length() > 0 ? f[10] : null));
			} catch (NumberFormatException e) {
				throw new IOException("bad message line: " + line);
			}
		}
		return messages;
	}

	protected List<String> call(String command, byte[] body, String... params) throws IOException {
		String text = new String(request(command, body, params), ENCODING);
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\n")) {
			if (line.length() > 0) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Sends one request, with the session and client id, and returns the answer's bytes. An
	 * answer other than 200 gives an IOException with the server's text.
	 */
	protected byte[] request(String command, byte[] body, String... params) throws IOException {
		StringBuilder url = new StringBuilder(host);
		url.append('/').append(command).append("?client=").append(encode(clientId));
		String s = session;
		if (s != null) {
			url.append("&session=").append(encode(s));
		}
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				InputStream err = connection.getErrorStream();
				String reason = err != null ? new String(readAll(err), ENCODING) : "";
				throw new IOException(command + ": " + status + " " + reason.trim());
			}
			return readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, ENCODING);
	}

	private static byte[] readFile(File f) throws IOException {
		return readAll(new FileInputStream(f));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
