/*
 * Replacement server (stubs/): one plain-HTTP server on a loopback port that stands in for the four
 * outside hosts the app names - the app's backend (pasangmata.api, Backend), the sign-in service
 * (pasangmata.connect), the push server (pasangmata.push) and the ads server (pasangmata.ads)
 * (Outside) - plus the images and video they link to and any other page (small HTML).
 * start() points the four system properties at it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ReplacementServer {

	private static HttpServer server;
	private static Backend backend;

	/**
	 * The first call binds the port, loads the seed data and sets the system properties
	 * pasangmata.api, .push, .connect and .ads to "http://127.0.0.1:<port>/"; later calls reset
	 * the data to the seed (and set the properties again).
	 */
	public static synchronized void start() {
		if (server != null) {
			synchronized (backend) {
				backend.reset();
			}
			// again, as another classloader (another Robolectric sandbox) may have started its own
			setProperties(backend.base);
			return;
		}
		try {
			InetAddress loopback = InetAddress.getLoopbackAddress();
			HttpServer s = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
			String base = "http://" + loopback.getHostAddress() + ":" + s.getAddress().getPort() + "/";
			backend = new Backend(base);
			s.createContext("/", ReplacementServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "replacement-server");
				t.setDaemon(true);
				return t;
			}));
			// started from a daemon thread, so its dispatcher thread is a daemon too and does not
			// keep the JVM alive
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
			setProperties(base);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void setProperties(String base) {
		System.setProperty("pasangmata.api", base);
		System.setProperty("pasangmata.push", base);
		System.setProperty("pasangmata.connect", base);
		System.setProperty("pasangmata.ads", base);
	}

	public static synchronized int port() {
		return server.getAddress().getPort();
	}

	/** One request: method, path without the leading "/", query (decoded) and body. */
	static class Req {
		String method;
		String path;
		Map<String, String> query;
		String contentType;
		byte[] body;

		String q(String key) {
			String v = query.get(key);
			return v == null ? "" : v;
		}

		int num(String key, int dflt) {
			try {
				return Integer.parseInt(q(key).trim());
			} catch (NumberFormatException e) {
				return dflt;
			}
		}

		/** Fields of an application/x-www-form-urlencoded body. */
		Map<String, String> form() {
			return parseQuery(new String(body, StandardCharsets.UTF_8));
		}
	}

	static class Reply {
		int code = 200;
		String type;
		byte[] body;
		String location;

		static Reply of(int code, String type, String text) {
			return of(code, type, text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply of(int code, String type, byte[] body) {
			Reply r = new Reply();
			r.code = code;
			r.type = type;
			r.body = body;
			return r;
		}

		static Reply json(Object json) {
			return of(200, "application/json; charset=utf-8", json.toString());
		}

		static Reply json(int code, Object json) {
			return of(code, "application/json; charset=utf-8", json.toString());
		}

		static Reply html(String title, String bodyHtml) {
			return of(200, "text/html; charset=utf-8", page(title, bodyHtml));
		}

		static Reply redirect(String location) {
			Reply r = of(302, "text/html; charset=utf-8", page("Redirect", "<a href=\"" + esc(location) + "\">lanjut</a>"));
			r.location = location;
			return r;
		}
	}

	static String page(String title, String bodyHtml) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body>" + bodyHtml + "</body></html>";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) {
			return m;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// not percent-encoded (the app joins some values unencoded): keep as sent
			}
			m.put(k, v);
		}
		return m;
	}

	private static void handle(HttpExchange ex) {
		Reply reply;
		try {
			Req req = new Req();
			req.method = ex.getRequestMethod();
			req.path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
			req.query = parseQuery(ex.getRequestURI().getRawQuery());
			req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			try (InputStream in = ex.getRequestBody()) {
				req.body = in.readAllBytes();
			}
			synchronized (backend) {
				reply = route(req);
			}
		} catch (Exception e) {
			reply = Reply.of(500, "application/json; charset=utf-8",
					"{\"success\":false,\"message\":\"server error: " + String.valueOf(e).replace("\"", "'") + "\"}");
		}
		try {
			if (reply.type != null) {
				ex.getResponseHeaders().set("Content-Type", reply.type);
			}
			if (reply.location != null) {
				ex.getResponseHeaders().set("Location", reply.location);
			}
			ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		} catch (Exception e) {
			// client went away
		} finally {
			ex.close();
		}
	}

	private static Reply route(Req req) throws Exception {
		if (req.method.equals("GET") && req.path.startsWith("files/")) {
			Reply r = backend.file(req.path.substring(6));
			if (r != null) {
				return r;
			}
		}
		Reply r = backend.api(req);
		if (r == null) {
			r = Outside.signIn(backend, req);
		}
		if (r == null) {
			r = Outside.push(backend, req);
		}
		if (r == null) {
			r = Outside.ads(backend, req);
		}
		if (r != null) {
			return r;
		}
		if (req.method.equals("GET")) {
			return Reply.html("PasangMata", "<h3>PasangMata</h3><p>Halaman /" + esc(req.path) + "</p>");
		}
		return Reply.json(404, "{\"success\":false,\"message\":\"not found\"}");
	}
}
