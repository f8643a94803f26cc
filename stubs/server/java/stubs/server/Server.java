// Stand-in for the app's back end: a test/run replacement written from the app's own requests, not the real server.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A tiny HTTP/1.1 server (one request per connection) on a plain ServerSocket, so that the
 * response headers go out exactly as "Set-Cookie" and "API" (com.sun.net.httpserver would send
 * "Set-cookie" and "Api", which the app's case-sensitive header look-up on the JVM misses).
 * POST bodies are form-urlencoded "ac=<action>[&json=<JSON>]", answered with {"status","reason","obj"};
 * GET serves the stored files.
 */
public final class Server {
	static final String SESSION = "catn";
	static final long SESSION_AGE = 30L * 24 * 3600;
	private static final String DROP_SESSION = SESSION + "=deleted; Max-Age=0; Path=/";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final ServerSocket socket;
	private final Data data;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "server-stand-in");
		t.setDaemon(true);
		return t;
	});

	private Server(ServerSocket socket, Data data) {
		this.socket = socket;
		this.data = data;
		Thread accept = new Thread(this::acceptLoop, "server-stand-in-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port) with the state read from the seed file. */
	public static Server start(int port, Path seed) {
		try {
			Data data = new Data(seed);
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
			return new Server(socket, data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() { return socket.getLocalPort(); }

	public String url() { return "http://127.0.0.1:" + port() + "/"; }

	public void stop() {
		try { socket.close(); } catch (IOException ignored) { }
		pool.shutdownNow();
	}

	/** A copy of the current data (the seed as changed by uploads, plus the stored push tokens and file names). */
	public JsonObject state() { return data.state(); }

	/** Ends every session, as after a server restart: the app's next request gets the expired-session answer. */
	public void dropSessions() { data.dropSessions(); }

	// ---- HTTP ----------------------------------------------------------------------------------

	private record Reply(int code, String type, byte[] body, String cookie) { }

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				pool.execute(() -> serve(client));
			} catch (Exception e) {
				if (socket.isClosed()) return;
			}
		}
	}

	private void serve(Socket client) {
		try (client) {
			client.setSoTimeout(60_000);
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = new BufferedOutputStream(client.getOutputStream());
			String request = readLine(in);
			if (request == null || request.isEmpty()) return;
			Map<String, String> headers = new HashMap<>();
			for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
				int colon = line.indexOf(':');
				if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			String[] parts = request.split(" ");
			String length = headers.get("content-length");
			byte[] body = length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
			Reply reply = dispatch(parts[0], parts.length > 1 ? parts[1] : "/", headers.getOrDefault("cookie", ""), body);
			String head = "HTTP/1.1 " + reply.code() + (reply.code() == HttpURLConnection.HTTP_OK ? " OK" : reply.code() == HttpURLConnection.HTTP_NOT_FOUND ? " Not Found" : " Bad Request") + "\r\n"
				+ "Content-Type: " + reply.type() + "\r\n"
				+ "Content-Length: " + reply.body().length + "\r\n"
				+ "API: 2\r\n"
				+ (reply.cookie() != null ? "Set-Cookie: " + reply.cookie() + "\r\n" : "")
				+ "Connection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply.body());
			out.flush();
		} catch (IOException ignored) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			if (b != '\r') line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	// ---- dispatch ------------------------------------------------------------------------------

	private Reply dispatch(String method, String target, String cookies, byte[] body) {
		String path = URLDecoder.decode(target.split("\\?")[0], StandardCharsets.UTF_8).replaceFirst("^/+", "");
		if (method.equals("GET")) {
			byte[] file = data.file(path);
			if (file == null) return new Reply(HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
			return new Reply(HttpURLConnection.HTTP_OK, path.endsWith(".png") ? "image/png" : "image/jpeg", file, null);
		}
		if (!method.equals("POST")) return new Reply(HttpURLConnection.HTTP_BAD_REQUEST, "text/plain", new byte[0], null);

		// The body is form-urlencoded, read as a form parser reads it: "ac=<action>[&json=<JSON>]",
		// split at each "&" and "=", every name and value percent-decoded ("+" is a space).
		Map<String, String> form = new HashMap<>();
		try {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		} catch (IllegalArgumentException e) {
			return new Reply(HttpURLConnection.HTTP_BAD_REQUEST, "text/plain", "malformed form body".getBytes(StandardCharsets.UTF_8), null);
		}
		String action = form.getOrDefault("ac", "").trim();
		JsonElement json = form.containsKey("json") ? JsonParser.parseString(form.get("json")) : null;
		String route = (path.endsWith("/") ? path : path + "/") + "?" + action;
		String session = cookie(cookies, SESSION);
		try {
			switch (route) {
				case "exec/login/?a": {
					JsonObject user = data.login(json);
					if (user == null) return envelope("1", "Wrong email or password", null, null);
					String token = data.openSession(user.get("id").getAsInt());
					return envelope("0", "", user, SESSION + "=" + token + "; Max-Age=" + SESSION_AGE + "; Path=/");
				}
				case "exec/login/?b":
					// The app wipes its cookies itself, possibly before this request is sent: no session needed.
					data.logout(session, json);
					return envelope("0", "", new JsonObject(), null);
				default: {
					Integer user = data.sessionUser(session);
					if (user == null) return envelope("1", "Session expired, please log in again", null, DROP_SESSION);
					return envelope("0", "", data.call(route, json, user), null);
				}
			}
		} catch (RuntimeException e) {
			return envelope("1", e instanceof Data.Fail ? e.getMessage() : "Bad request: " + e, null, null);
		}
	}

	private static Reply envelope(String status, String reason, JsonElement obj, String cookie) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		answer.addProperty("reason", reason);
		if (obj != null) answer.add("obj", obj);
		return new Reply(HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8), cookie);
	}

	private static String cookie(String header, String name) {
		for (String part : header.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
		}
		return null;
	}
}
