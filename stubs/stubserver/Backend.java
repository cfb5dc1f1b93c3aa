/*
 * Part of the replacement server (stubs/): stands in for the app's own backend
 * (Loader.mStrDomain, https://apps.citizenapp.example/): contributions, topics, search, users'
 * points, activities, notifications, abuse reports, the comment page and the contribution upload.
 * It works on data it holds, loaded from seed.json (next to this file on the class path) and
 * changed by uploads and reports; it also holds the users and sign-in codes/tokens the sign-in
 * stand-in (Outside) uses. Formats: /work/shared/api-contract.md and the app's parsers.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.ReplacementServer.Reply;
import stubserver.ReplacementServer.Req;

class Backend {

	private static final String[] BULAN = {"Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des"};

	final String base;

	List<JSONObject> users;
	JSONObject topicCreator;
	List<JSONObject> topics;
	List<JSONObject> contributions;
	List<JSONObject> activities;
	List<JSONObject> notifications;
	List<JSONObject> reports;
	/** sign-in codes and access tokens -> user id */
	Map<String, String> codes;
	Map<String, String> tokens;
	Set<String> pushDevices;
	List<String> pushOpens;
	/** uploaded files by name, served under files/ */
	Map<String, byte[]> uploads;
	private int nextId;
	private int nextCode;

	Backend(String base) {
		this.base = base;
		reset();
	}

	/** Back to the seed: every change (uploads, reports, sign-ins, push registrations) is dropped. */
	void reset() {
		try {
			JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
			users = list(seed.getJSONArray("users"));
			topicCreator = seed.getJSONObject("topicCreator");
			topics = list(seed.getJSONArray("topics"));
			contributions = list(seed.getJSONArray("contributions"));
			activities = list(seed.getJSONArray("activities"));
			notifications = list(seed.getJSONArray("notifications"));
			reports = new ArrayList<>();
			codes = new HashMap<>();
			tokens = new HashMap<>();
			for (JSONObject u : users) {
				tokens.put(u.getString("accessToken"), u.getString("_id"));
			}
			pushDevices = new HashSet<>();
			pushOpens = new ArrayList<>();
			uploads = new HashMap<>();
			nextId = 0;
			for (JSONObject c : contributions) {
				nextId = Math.max(nextId, Integer.parseInt(c.getString("contributionId")));
			}
			nextId++;
		} catch (Exception e) {
			throw new RuntimeException("seed.json", e);
		}
	}

	static byte[] resource(String name) throws Exception {
		try (InputStream in = Backend.class.getResourceAsStream("/stubserver/" + name)) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	private static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	// ---- routes -------------------------------------------------------------------------------

	/** The backend's answer, or null when the path is not one of the backend's. */
	Reply api(Req req) throws Exception {
		String[] p = req.path.split("/");
		if (req.method.equals("POST")) {
			if (req.path.equals("contributions")) {
				return upload(req);
			}
			if (req.path.equals("reportAbuses")) {
				return report(req);
			}
			return null;
		}
		if (!req.method.equals("GET")) {
			return null;
		}
		if (p.length == 2 && p[0].equals("contributions")) {
			switch (p[1]) {
				case "latest":
					return contributionList(req, c -> published(c), newest());
				case "latestByType":
					return contributionList(req, c -> published(c) && c.optString("type").equals(req.q("type")), newest());
				case "latestByTopic":
					return contributionList(req, c -> published(c) && c.optString("topicId").equals(req.q("topicId")), newest());
				case "popular":
					return contributionList(req, c -> published(c),
							Comparator.<JSONObject>comparingLong(c -> -c.optLong("views")).thenComparing(newest()));
				case "getByDCId":
					return contributionList(req, c -> c.optString("owner").equals(req.q("dcId")) && hasStatus(c, req.q("status")), newest());
				default:
					JSONObject c = contribution(p[1]);
					if (c == null) {
						return Reply.json(404, new JSONObject().put("status", "error").put("message", "contribution not found"));
					}
					return Reply.json(contributionJson(c));
			}
		}
		if (p.length == 2 && p[0].equals("topics")) {
			switch (p[1]) {
				case "hot":
					return topicList(req, t -> true,
							Comparator.<JSONObject>comparingInt(t -> -contributionsTotal(t)).thenComparing(newest()));
				case "latest":
					return topicList(req, t -> true, newest());
				case "menu":
					return topicList(req, t -> !t.optString("label").isEmpty(), newest());
				default:
					JSONObject t = topic(p[1]);
					if (t == null) {
						return Reply.json(404, new JSONObject().put("status", "error").put("message", "topic not found"));
					}
					return Reply.json(topicJson(t));
			}
		}
		if (req.path.equals("search/contribution")) {
			String kw = req.q("q").toLowerCase();
			return contributionList(req, c -> published(c)
					&& (c.optString("title").toLowerCase().contains(kw) || c.optString("content").toLowerCase().contains(kw)), newest());
		}
		if (req.path.equals("search/topic")) {
			String kw = req.q("q").toLowerCase();
			return topicList(req, t -> t.optString("title").toLowerCase().contains(kw)
					|| t.optString("description").toLowerCase().contains(kw), newest());
		}
		if (req.path.equals("search/near")) {
			return near(req);
		}
		if (p.length == 2 && p[0].equals("users")) {
			return points(p[1]);
		}
		if (req.path.equals("activities/getByDCId")) {
			return activityList(req);
		}
		if (req.path.equals("notifications/getByDCId")) {
			return notificationList(req);
		}
		if (req.path.equals("comment")) {
			return commentPage(req);
		}
		return null;
	}

	/** An image or video: an upload, else one of the placeholder files next to seed.json. */
	Reply file(String name) throws Exception {
		byte[] data = uploads.get(name);
		if (data == null && name.matches("[a-z0-9-]+\\.(png|jpg|mp4)")) {
			data = resource(name);
		}
		if (data == null) {
			return null;
		}
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".mp4") ? "video/mp4"
				: name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
		return Reply.of(200, type, data);
	}

	// ---- contributions ------------------------------------------------------------------------

	static boolean published(JSONObject c) {
		String s = c.optString("status");
		return s.equals("200") || s.equals("201");
	}

	/** getByDCId's status filter: moderation = 100, 200 = published (200/201), detikcom = used by detikcom. */
	private static boolean hasStatus(JSONObject c, String status) {
		switch (status) {
			case "moderation":
				return c.optString("status").equals("100");
			case "200":
				return published(c);
			case "detikcom":
				return c.optBoolean("usedByDetikcom");
			case "":
				return true;
			default:
				return c.optString("status").equals(status);
		}
	}

	/** Newest first (publish seconds), then the higher id. */
	private static Comparator<JSONObject> newest() {
		return Comparator.<JSONObject>comparingLong(o -> -o.optLong("publish"))
				.thenComparing(o -> -o.optInt("contributionId", o.optInt("topicId")));
	}

	JSONObject contribution(String id) {
		for (JSONObject c : contributions) {
			if (c.optString("contributionId").equals(id)) {
				return c;
			}
		}
		return null;
	}

	private Reply contributionList(Req req, Predicate<JSONObject> filter, Comparator<JSONObject> order) throws Exception {
		return listReply(req, contributions, filter, order, this::contributionJson);
	}

	/** The contribution as the app reads it (KontribusiParser.parseItem). */
	JSONObject contributionJson(JSONObject c) throws Exception {
		String id = c.getString("contributionId");
		JSONObject o = new JSONObject();
		o.put("contributionId", id);
		o.put("url", base + "contribution/" + id);
		o.put("type", c.getString("type"));
		o.put("content", c.optString("content"));
		o.put("title", c.optString("title"));
		o.put("status", c.getString("status"));
		JSONObject owner = user(c.optString("owner"));
		if (owner != null) {
			o.put("user", new JSONObject().put("creator", new JSONObject()
					.put("id", owner.getString("_id"))
					.put("name", owner.getString("name"))
					.put("avatar", base + "files/" + owner.getString("avatar"))));
		}
		if (c.has("photo") || c.has("video")) {
			JSONObject files = new JSONObject();
			if (c.has("photo")) {
				files.put("photo", base + "files/" + c.getString("photo"));
				files.put("imagePreloader", preloader(c.getString("photo")));
			}
			if (c.has("video")) {
				files.put("videos", new JSONObject().put("videostreams", new JSONObject()
						.put("sd", new JSONObject().put("hls", base + "files/" + c.getString("video")))));
			}
			o.put("files", files);
		}
		long publish = c.getLong("publish");
		o.put("date", new JSONObject().put("publish", new JSONObject().put("sec", publish).put("pretty", pretty(publish))));
		JSONObject topic = topic(c.optString("topicId"));
		o.put("topic", new JSONObject().put("topicId", c.optString("topicId"))
				.put("title", topic == null ? "" : topic.getString("title")));
		o.put("stats", new JSONObject().put("comment", c.getJSONArray("comments").length()).put("view", c.optLong("views")));
		o.put("usedByDetikcom", c.optBoolean("usedByDetikcom"));
		JSONObject place = c.optJSONObject("place");
		if (place != null) {
			JSONObject loc = new JSONObject().put("name", place.optString("name"));
			if (place.has("latitude") && place.has("longitude")) {
				loc.put("geospatial", new JSONObject().put("latitude", place.getDouble("latitude"))
						.put("longitude", place.getDouble("longitude")));
			}
			o.put("location", loc);
		}
		o.put("chosen", c.optBoolean("chosen"));
		return o;
	}

	/** Base64 of a placeholder image; "" for an upload (no small preview of it). */
	private String preloader(String name) throws Exception {
		if (uploads.containsKey(name)) {
			return "";
		}
		byte[] data = resource(name);
		return data == null ? "" : Base64.getEncoder().encodeToString(data);
	}

	/** search/near: published, within maxDistance metres of lat/long, fromTime..toTime, optional topicId. */
	private Reply near(Req req) throws Exception {
		double lat = Double.parseDouble(req.q("lat"));
		double lon = Double.parseDouble(req.q("long"));
		double max = Double.parseDouble(req.q("maxDistance"));
		long from = req.query.containsKey("fromTime") ? Long.parseLong(req.q("fromTime")) : Long.MIN_VALUE;
		long to = req.query.containsKey("toTime") ? Long.parseLong(req.q("toTime")) : Long.MAX_VALUE;
		String topicId = req.q("topicId");
		return contributionList(req, c -> {
			JSONObject place = c.optJSONObject("place");
			if (!published(c) || place == null || !place.has("latitude")) {
				return false;
			}
			long t = c.optLong("publish");
			return t >= from && t <= to
					&& (topicId.isEmpty() || c.optString("topicId").equals(topicId))
					&& metres(lat, lon, place.optDouble("latitude"), place.optDouble("longitude")) <= max;
		}, newest());
	}

	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * POST contributions (multipart): file, type, title, content, topicId, dcId, accessToken and
	 * optionally location, latitude, longitude. The new contribution waits in moderation (100).
	 */
	private Reply upload(Req req) throws Exception {
		Map<String, Multipart.Part> parts = Multipart.parse(req.contentType, req.body);
		String title = text(parts, "title");
		String dcId = text(parts, "dcId");
		if (title.isEmpty()) {
			return Reply.json(new JSONObject().put("success", false).put("message", "title is required"));
		}
		if (dcId.isEmpty()) {
			return Reply.json(new JSONObject().put("success", false).put("message", "dcId is required"));
		}
		if (!tokens.containsKey(text(parts, "accessToken"))) {
			return Reply.json(new JSONObject().put("success", false).put("message", "not signed in"));
		}
		String id = String.valueOf(nextId++);
		String type = text(parts, "type");
		JSONObject c = new JSONObject();
		c.put("contributionId", id);
		c.put("type", type);
		c.put("title", title);
		c.put("content", text(parts, "content"));
		c.put("topicId", text(parts, "topicId"));
		c.put("owner", dcId);
		c.put("status", "100");
		c.put("publish", System.currentTimeMillis() / 1000);
		c.put("views", 0);
		c.put("chosen", false);
		c.put("usedByDetikcom", false);
		if (!text(parts, "location").isEmpty() || !text(parts, "latitude").isEmpty()) {
			JSONObject place = new JSONObject().put("name", text(parts, "location"));
			try {
				place.put("latitude", Double.parseDouble(text(parts, "latitude")));
				place.put("longitude", Double.parseDouble(text(parts, "longitude")));
			} catch (NumberFormatException e) {
				place.remove("latitude");
			}
			c.put("place", place);
		}
		Multipart.Part file = parts.get("file");
		if (file != null && file.data.length > 0) {
			String ext = type.equals("2") ? "mp4" : "jpg";
			if (file.filename != null && file.filename.lastIndexOf('.') > 0) {
				ext = file.filename.substring(file.filename.lastIndexOf('.') + 1).toLowerCase();
			}
			String name = "upload-" + id + "." + ext;
			uploads.put(name, file.data);
			if (type.equals("2")) {
				c.put("photo", "video-thumb.png");
				c.put("video", name);
			} else {
				c.put("photo", name);
			}
		}
		c.put("comments", new JSONArray());
		contributions.add(c);
		return Reply.json(new JSONObject().put("success", true).put("contributionId", id));
	}

	private static String text(Map<String, Multipart.Part> parts, String name) {
		Multipart.Part p = parts.get(name);
		return p == null ? "" : p.text().trim();
	}

	/** POST reportAbuses: contributionId, reporterId, reportType (form body). */
	private Reply report(Req req) throws Exception {
		Map<String, String> f = req.form();
		if (contribution(f.getOrDefault("contributionId", "")) == null) {
			return Reply.json(new JSONObject().put("success", false).put("message", "contribution not found"));
		}
		JSONObject r = new JSONObject();
		r.put("contributionId", f.get("contributionId"));
		r.put("reporterId", f.getOrDefault("reporterId", ""));
		r.put("reportType", f.getOrDefault("reportType", ""));
		r.put("sec", System.currentTimeMillis() / 1000);
		reports.add(r);
		return Reply.json(new JSONObject().put("success", true).put("message", "Laporan diterima"));
	}

	/** The comment page (a WebView): the contribution's comments. */
	private Reply commentPage(Req req) throws Exception {
		JSONObject c = contribution(req.q("contributionId"));
		if (c == null) {
			return Reply.html("Komentar", "<p>Kontribusi tidak ditemukan.</p>");
		}
		JSONArray comments = c.getJSONArray("comments");
		StringBuilder b = new StringBuilder("<h3>Komentar (" + comments.length() + ")</h3><ul>");
		for (int i = 0; i < comments.length(); i++) {
			JSONObject k = comments.getJSONObject(i);
			JSONObject u = user(k.optString("user"));
			b.append("<li><b>").append(ReplacementServer.esc(u == null ? "anonim" : u.getString("name"))).append("</b> ")
					.append(ReplacementServer.esc(k.optString("text"))).append(" <small>")
					.append(pretty(k.optLong("sec"))).append("</small></li>");
		}
		b.append("</ul>");
		JSONObject me = user(tokens.get(req.q("accessToken")));
		b.append(me == null ? "<p>Masuk untuk berkomentar.</p>"
				: "<p>Berkomentar sebagai " + ReplacementServer.esc(me.getString("name")) + ".</p>");
		return Reply.html("Komentar", b.toString());
	}

	// ---- topics -------------------------------------------------------------------------------

	JSONObject topic(String id) {
		for (JSONObject t : topics) {
			if (t.optString("topicId").equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** Published contributions in the topic. */
	private int contributionsTotal(JSONObject t) {
		int n = 0;
		for (JSONObject c : contributions) {
			if (published(c) && c.optString("topicId").equals(t.optString("topicId"))) {
				n++;
			}
		}
		return n;
	}

	private Reply topicList(Req req, Predicate<JSONObject> filter, Comparator<JSONObject> order) throws Exception {
		return listReply(req, topics, filter, order, this::topicJson);
	}

	JSONObject topicJson(JSONObject t) throws Exception {
		String id = t.getString("topicId");
		JSONObject o = new JSONObject();
		o.put("topicId", id);
		o.put("title", t.getString("title"));
		o.put("description", t.optString("description"));
		o.put("url", base + "topic/" + id);
		o.put("status", t.getString("status"));
		o.put("label", t.optString("label"));
		o.put("cover", base + "files/" + t.getString("cover"));
		o.put("files", new JSONObject().put("imagePreloader", preloader(t.getString("cover"))));
		o.put("user", new JSONObject().put("creator", new JSONObject()
				.put("name", topicCreator.getString("name"))
				.put("avatar", base + "files/" + topicCreator.getString("avatar"))));
		long publish = t.getLong("publish");
		o.put("date", new JSONObject().put("publish", new JSONObject().put("sec", publish).put("pretty", pretty(publish))));
		o.put("contributions", new JSONObject().put("total", contributionsTotal(t)));
		return o;
	}

	// ---- users, activities, notifications -----------------------------------------------------

	JSONObject user(String id) {
		for (JSONObject u : users) {
			if (u.optString("_id").equals(id)) {
				return u;
			}
		}
		return null;
	}

	JSONObject userByName(String username) {
		for (JSONObject u : users) {
			if (u.optString("username").equals(username)) {
				return u;
			}
		}
		return null;
	}

	/** 100 points per published contribution, 250 more when chosen, 500 more when used by detikcom. */
	int points(JSONObject u) {
		int points = 0;
		for (JSONObject c : contributions) {
			if (published(c) && c.optString("owner").equals(u.optString("_id"))) {
				points += 100 + (c.optBoolean("chosen") ? 250 : 0) + (c.optBoolean("usedByDetikcom") ? 500 : 0);
			}
		}
		return points;
	}

	private Reply points(String uid) throws Exception {
		JSONObject u = user(uid);
		if (u == null) {
			return Reply.json(404, new JSONObject().put("status", "error").put("message", "user not found"));
		}
		return Reply.json(new JSONObject().put("_id", uid).put("username", u.getString("username"))
				.put("points", new JSONObject().put("value", points(u))));
	}

	private Reply activityList(Req req) throws Exception {
		return listReply(req, activities, a -> a.optString("user").equals(req.q("dcId")),
				Comparator.comparingLong(a -> -a.optLong("sec")), a -> {
			JSONObject c = contribution(a.optString("contributionId"));
			String topicId = c == null ? "" : c.optString("topicId");
			JSONObject t = topic(topicId);
			return new JSONObject()
					.put("message", a.optString("message"))
					.put("info", new JSONObject()
							.put("topicId", topicId)
							.put("contributionId", a.optString("contributionId"))
							.put("topicTitle", t == null ? "" : t.optString("title"))
							.put("contributionTitle", c == null ? "" : c.optString("title")))
					.put("dateInsert", new JSONObject().put("sec", a.optLong("sec")));
		});
	}

	/** Newest first; with lower, only those after it. */
	private Reply notificationList(Req req) throws Exception {
		long lower = req.query.containsKey("lower") ? Long.parseLong(req.q("lower").trim()) : Long.MIN_VALUE;
		return listReply(req, notifications, n -> n.optString("user").equals(req.q("dcId")) && n.optLong("sec") > lower,
				Comparator.comparingLong(n -> -n.optLong("sec")), n -> new JSONObject().put("message", n.optString("message"))
						.put("dateInsert", new JSONObject().put("sec", n.optLong("sec"))));
	}

	/** How one stored record is answered. */
	private interface Json {
		JSONObject of(JSONObject record) throws Exception;
	}

	/** The records that pass filter, in order, the requested page of them in the list envelope. */
	private static Reply listReply(Req req, List<JSONObject> all, Predicate<JSONObject> filter, Comparator<JSONObject> order,
			Json json) throws Exception {
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject o : all) {
			if (filter.test(o)) {
				hits.add(o);
			}
		}
		hits.sort(order);
		JSONArray result = new JSONArray();
		for (JSONObject o : page(req, hits)) {
			result.put(json.of(o));
		}
		return Reply.json(envelope(req, hits.size(), result));
	}

	// ---- paging and dates ---------------------------------------------------------------------

	/** page is 1-based; limit 0 or absent = everything. */
	private static <T> List<T> page(Req req, List<T> all) {
		int limit = req.num("limit", 0);
		if (limit <= 0) {
			return all;
		}
		int from = (Math.max(1, req.num("page", 1)) - 1) * limit;
		if (from >= all.size()) {
			return new ArrayList<>();
		}
		return all.subList(from, Math.min(all.size(), from + limit));
	}

	private static JSONObject envelope(Req req, int allData, JSONArray result) throws Exception {
		int limit = req.num("limit", 0);
		int allPage = limit <= 0 ? (allData > 0 ? 1 : 0) : (allData + limit - 1) / limit;
		return new JSONObject().put("info", new JSONObject().put("allPage", allPage).put("allData", allData))
				.put("result", result);
	}

	/** "baru saja", "5 menit lalu", "3 jam lalu", "2 hari lalu", else "12 Jun 2024 09:30 WIB". */
	static String pretty(long sec) {
		long d = System.currentTimeMillis() / 1000 - sec;
		if (d < 60) {
			return "baru saja";
		}
		if (d < 3600) {
			return (d / 60) + " menit lalu";
		}
		if (d < 86400) {
			return (d / 3600) + " jam lalu";
		}
		if (d < 7 * 86400) {
			return (d / 86400) + " hari lalu";
		}
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"));
		cal.setTimeInMillis(sec * 1000);
		return String.format("%d %s %d %02d:%02d WIB", cal.get(Calendar.DAY_OF_MONTH), BULAN[cal.get(Calendar.MONTH)],
				cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}
}
