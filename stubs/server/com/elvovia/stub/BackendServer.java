/*
 * Stand-in for the shop's backend and its sign-in service, which can't be had here: an HTTP server
 * on this machine. It serves the files of a folder (with Range requests), records what devices
 * post to /api/status and /api/push/register, answers a "channel" registration with a token whose
 * connection at /channel streams the messages sent to it, one a line (a newer connection of the
 * token ends the older one), and plays the App Engine
 * sign-in: /_ah/login turns a known auth token into a SACSID cookie and /api/v2/login turns that
 * cookie into a session.
 */
package com.elvovia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class BackendServer {

	private static final String CLOSE = new String("close");

	private final HttpServer server;
	private final File root;
	/** What was posted, by path. */
	public final Map<String, List<Map<String, String>>> posted = new ConcurrentHashMap<String, List<Map<String, String>>>();
	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private final Map<String, String> cookies = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> tokens = new ConcurrentHashMap<String, Integer>();
	private final Map<String, BlockingQueue<String>> channels = new ConcurrentHashMap<String, BlockingQueue<String>>();

	public BackendServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public void stop() {
		for (BlockingQueue<String> queue : channels.values()) {
			queue.add(CLOSE);
		}
		server.stop(0);
	}

	/** An account of the sign-in service, known by the auth token that its device hands in. */
	public void account(String authToken, String email) {
		accounts.put(authToken, email);
	}

	/** Sends a message to the open connection of a channel token. */
	public void send(String token, String message) {
		channels.get(token).add(message);
	}

	/** Ends the open connection of a channel token. */
	public void close(String token) {
		channels.get(token).add(CLOSE);
	}

	public boolean connected(String token) {
		return channels.containsKey(token);
	}

	/** How many connections the token has opened. */
	public int connections(String token) {
		return tokens.get(token);
	}

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			posted.computeIfAbsent(path, k -> new CopyOnWriteArrayList<Map<String, String>>()).add(params);
		}
		if (path.equals("/api/status")) {
			json(ex, 200, "{\"status\":\"1\"}");
		} else if (path.equals("/api/push/register")) {
			if ("channel".equals(params.get("method"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, 0);
				json(ex, 200, "{\"status\":\"1\",\"token\":\"" + token + "\"}");
			} else {
				json(ex, 200, "{\"status\":\"1\"}");
			}
		} else if (path.equals("/channel")) {
			channel(ex, params.get("token"));
		} else if (path.equals("/_ah/login")) {
			String email = accounts.get(String.valueOf(params.get("auth")));
			if (email == null) {
				json(ex, 401, "{}");
			} else {
				String cookie = UUID.randomUUID().toString();
				cookies.put(cookie, email);
				ex.getResponseHeaders().add("Set-Cookie", "SACSID=" + cookie + "; Path=/");
				json(ex, 200, "{}");
			}
		} else if (path.equals("/api/v2/login")) {
			String email = null;
			String header = ex.getRequestHeaders().getFirst("Cookie");
			for (String c : header == null ? new String[0] : header.split(";\\s*")) {
				if (c.startsWith("SACSID=")) {
					email = cookies.get(c.substring(7));
				}
			}
			if (email == null) {
				json(ex, 401, "{}");
			} else {
				json(ex, 200, "{\"sessionId\":\"" + UUID.randomUUID() + "\",\"memberId\":" + (Math.abs(email.hashCode()) + 1) + ",\"admin\":" + email.startsWith("admin") + "}");
			}
		} else {
			file(ex, new File(root, path));
		}
	}

	private void channel(HttpExchange ex, String token) throws Exception {
		if (token == null || !tokens.containsKey(token)) {
			json(ex, 403, "{}");
			return;
		}
		BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		BlockingQueue<String> older = channels.put(token, queue);
		if (older != null) {
			older.add(CLOSE);
		}
		tokens.put(token, tokens.get(token) + 1);
		ex.sendResponseHeaders(200, 0);
		OutputStream os = ex.getResponseBody();
		os.flush();
		try {
			for (String message = queue.take(); message != CLOSE; message = queue.take()) {
				os.write((message + "\n").getBytes(StandardCharsets.UTF_8));
				os.flush();
			}
		} finally {
			channels.remove(token, queue);
		}
	}

	private void file(HttpExchange ex, File file) throws IOException {
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			json(ex, 404, "{}");
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		int code = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] parts = range.substring(6).split("-", -1);
			start = Long.parseLong(parts[0]);
			if (!parts[1].isEmpty()) {
				end = Math.min(end, Long.parseLong(parts[1]));
			}
			if (start > end) {
				ex.getResponseHeaders().add("Content-Range", "bytes */" + length);
				json(ex, 416, "{}");
				return;
			}
			code = 206;
			ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		byte[] data = new byte[(int) (end - start + 1)];
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		raf.seek(start);
		raf.readFully(data);
		raf.close();
		ex.getResponseHeaders().add("Accept-Ranges", "bytes");
		ex.getResponseHeaders().add("Content-Type", file.getName().endsWith(".json") ? "application/json" : file.getName().endsWith(".png") ? "image/png" : "application/octet-stream");
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
	}

	private static void json(HttpExchange ex, int code, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
