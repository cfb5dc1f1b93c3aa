/*
 * Part of the replacement server (stubs/): plain stand-ins (not rebuilt services) for the outside
 * hosts the app talks to besides its own backend:
 *  - the sign-in service (pasangmata.connect, https://connect.portal.example/): oauth/authorize,
 *    oauth/login (the login page's target), signinSuccess.html, oauth/accessToken, rest/user,
 *    {username}/about, accounts/register;
 *  - the push server (pasangmata.push, http://push.citizenapp.example/): push/register,
 *    push/unregister, push/app_open;
 *  - the ads server (pasangmata.ads, http://android.newsportal.example/): the home topbanner and
 *    midheadline ads XML.
 * Users, codes and tokens live in Backend.
 */
package stubserver;

import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import stubserver.ReplacementServer.Reply;
import stubserver.ReplacementServer.Req;

import static stubserver.ReplacementServer.esc;

class Outside {

	private static final String ADS = "ads/apimobileapps/pasangmata/android/home/";

	static Reply signIn(Backend b, Req req) throws Exception {
		if (!req.method.equals("GET")) {
			return null;
		}
		String[] p = req.path.split("/");
		if (req.path.equals("oauth/authorize")) {
			return loginPage(b, req.q("redirectUrl"), "");
		}
		if (req.path.equals("oauth/login")) {
			// the login page's target: a known username gets a new code, sent on to redirectUrl
			JSONObject u = b.userByName(req.q("username").trim());
			if (u == null) {
				return loginPage(b, req.q("redirectUrl"), "Nama pengguna tidak dikenal.");
			}
			String code = "code-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			b.codes.put(code, u.getString("_id"));
			String target = redirectUrl(b, req.q("redirectUrl"));
			return Reply.redirect(target + (target.contains("?") ? "&" : "?") + "code=" + code);
		}
		if (req.path.equals("signinSuccess.html")) {
			return Reply.html("Berhasil", "<p>Berhasil masuk. Mohon tunggu...</p>");
		}
		if (req.path.equals("oauth/accessToken")) {
			String uid = b.codes.remove(req.q("code"));
			if (uid == null) {
				return Reply.json(new JSONObject().put("status", "error").put("message", "invalid code"));
			}
			String token = "tok-" + UUID.randomUUID().toString().replace("-", "");
			b.tokens.put(token, uid);
			return Reply.json(new JSONObject().put("accessToken", token)
					.put("expired", System.currentTimeMillis() / 1000 + 30L * 86400));
		}
		if (req.path.equals("rest/user")) {
			JSONObject u = b.user(b.tokens.get(req.q("accessToken")));
			if (u == null) {
				return Reply.json(new JSONObject().put("status", "error").put("message", "invalid access token"));
			}
			return Reply.json(new JSONObject()
					.put("_id", u.getString("_id"))
					.put("name", u.getString("name"))
					.put("username", u.getString("username"))
					.put("mobilePhone", u.getString("mobilePhone"))
					.put("profilePicture", b.base + "files/" + u.getString("avatar"))
					.put("email", u.getString("email")));
		}
		if (req.path.equals("accounts/register")) {
			return Reply.html("Daftar", "<h3>Daftar akun</h3><p>Pendaftaran akun baru dilakukan di layanan masuk.</p>");
		}
		if (p.length == 2 && p[1].equals("about")) {
			JSONObject u = b.userByName(p[0]);
			if (u == null) {
				return Reply.html("Profil", "<p>Pengguna tidak ditemukan.</p>");
			}
			return Reply.html("Profil", "<h3>" + esc(u.getString("name")) + "</h3><p>@" + esc(u.getString("username"))
					+ "</p><p>" + b.points(u) + " poin</p>");
		}
		return null;
	}

	private static String redirectUrl(Backend b, String given) {
		return given.isEmpty() ? b.base + "signinSuccess.html" : given;
	}

	/** The login page: a username form and one plain link per user (WebView JS may not run). */
	private static Reply loginPage(Backend b, String redirectUrl, String error) throws Exception {
		String target = redirectUrl(b, redirectUrl);
		StringBuilder s = new StringBuilder("<h3>Masuk</h3>");
		if (!error.isEmpty()) {
			s.append("<p>").append(esc(error)).append("</p>");
		}
		s.append("<form method=\"get\" action=\"").append(b.base).append("oauth/login\">")
				.append("<input type=\"hidden\" name=\"redirectUrl\" value=\"").append(esc(target)).append("\">")
				.append("<input type=\"text\" name=\"username\" placeholder=\"Nama pengguna\">")
				.append("<input type=\"submit\" value=\"Masuk\"></form><ul>");
		for (JSONObject u : b.users) {
			String href = b.base + "oauth/login?username=" + u.getString("username") + "&redirectUrl=" + URLEncoder.encode(target, "UTF-8");
			s.append("<li><a href=\"").append(esc(href)).append("\">Masuk sebagai ")
					.append(esc(u.getString("name"))).append("</a></li>");
		}
		s.append("</ul>");
		return Reply.html("Masuk", s.toString());
	}

	static Reply push(Backend b, Req req) throws Exception {
		if (!req.method.equals("POST") || !req.path.startsWith("push/")) {
			return null;
		}
		Map<String, String> f = req.form();
		switch (req.path) {
			case "push/register":
				b.pushDevices.add(f.getOrDefault("device_id", ""));
				break;
			case "push/unregister":
				b.pushDevices.remove(f.getOrDefault("device_id", ""));
				break;
			case "push/app_open":
				b.pushOpens.add(f.getOrDefault("id", ""));
				break;
			default:
				return null;
		}
		return Reply.json(new JSONObject().put("success", true));
	}

	/** One ad per zone; elements without whitespace inside, as AdsHandler concatenates them. */
	static Reply ads(Backend b, Req req) {
		if (!req.method.equals("GET") || !req.path.startsWith(ADS)) {
			return null;
		}
		String zone = req.path.substring(ADS.length());
		String image;
		if (zone.equals("topbanner")) {
			image = "banner-top.png";
		} else if (zone.equals("midheadline")) {
			image = "banner-mid.png";
		} else {
			return null;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ads>"
				+ "<item><image>" + b.base + "files/" + image + "</image></item>"
				+ "<item><text>Promo PasangMata</text></item>"
				+ "<item><url>" + b.base + "promo/" + zone + "</url></item>"
				+ "<item><email/></item><item><urlfile/></item><item><msisdn/></item></ads>";
		return Reply.of(200, "application/xml; charset=utf-8", xml);
	}
}
