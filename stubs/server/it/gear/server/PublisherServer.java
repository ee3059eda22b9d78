// Stand-in for the publisher's servers: the content web services (catalogue, issues, covers, downloads,
// purchases, registration) and the One ID sign-in pages, at the addresses of res/values/ws_strings.xml.
// Every answer is computed from stubs/server/data (data.json, the issue PDFs and their covers); what
// changes (registrations, tokens, purchases) is kept in memory until stop().
package it.gear.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PublisherServer {

	/** the port of the addresses in ws_strings.xml */
	static final int PORT = Integer.getInteger("server.port", 8443);
	/** the app's deep link, which hands the One ID result to TokenController.onTokensReceived */
	static final String DEEP_LINK = "edicolapro://oneid?";

	private static HttpsServer server;
	private static ExecutorService executor;
	private static File dir;
	private static JSONObject data;
	private static final List<JSONObject> products = new ArrayList<>();
	/** users by name, per domain: "" is production, "test" the test domain */
	private static final Map<String, Map<String, JSONObject>> users = new HashMap<>();
	private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	/** anonymous purchasers: CDS id → token */
	private static final Map<Integer, String> cdsUsers = new ConcurrentHashMap<>();
	/** identity (user name or "cds:<id>") → product code or store sku → expiry in ms */
	private static final Map<String, Map<String, Long>> entitlements = new ConcurrentHashMap<>();
	/** identities whose entitlements changed since their last catalogue */
	private static final Set<String> changed = ConcurrentHashMap.newKeySet();
	/** the purchases received, by purchase token (identity, sku, prod_code, order_id, expires, cds pair) */
	public static final Map<String, JSONObject> purchases = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("publisher server on port " + PORT + ", data in " + dir.getAbsolutePath());
		Thread.currentThread().join();
	}

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		dir = new File(System.getProperty("server.data", "stubs/server/data"));
		load();
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/tls/server.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Bound to the loopback address only, so only clients on the same machine can connect,
		// unlike the publisher's servers on the public network.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", PublisherServer::handle);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	private static void load() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), UTF_8));
		products.clear();
		users.clear();
		refreshTokens.clear();
		cdsUsers.clear();
		entitlements.clear();
		changed.clear();
		purchases.clear();
		JSONArray ps = data.getJSONArray("products");
		for (int i = 0; i < ps.length(); i++) {
			JSONObject p = ps.getJSONObject(i);
			List<JSONObject> issues = new ArrayList<>();
			for (int k = 0; k < p.getJSONArray("issues").length(); k++) {
				JSONObject is = p.getJSONArray("issues").getJSONObject(k);
				// the hash names the cover in the app's cache and tells it an issue changed: take it from the content
				byte[] sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(dir, is.getString("id") + ".pdf").toPath()));
				StringBuilder hash = new StringBuilder();
				for (int b = 0; b < 8; b++)
					hash.append(String.format("%02x", sha[b]));
				is.put("hash", hash.toString());
				is.put("timestamp", LocalDate.parse(is.getString("date")).atStartOfDay(ZoneOffset.UTC).toEpochSecond());
				issues.add(is);
			}
			issues.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
			p.put("issues", new JSONArray(issues));
			products.add(p);
		}
		String[][] domains = {{"", "users"}, {"test", "test_users"}};
		for (String[] d : domains) {
			Map<String, JSONObject> map = new ConcurrentHashMap<>();
			JSONArray us = data.getJSONArray(d[1]);
			for (int i = 0; i < us.length(); i++) {
				JSONObject u = us.getJSONObject(i);
				map.put(u.getString("user"), u);
				for (int k = 0; k < u.getJSONArray("owns").length(); k++)
					grant(u.getString("user"), u.getJSONArray("owns").getString(k), Long.MAX_VALUE);
			}
			users.put(d[0], map);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			try {
				route(ex);
			} catch (SecurityException e) {
				json(ex, error(2, e.getMessage()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private static void route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getRawPath();
		String domain = "";
		if (path.startsWith("/test/")) {
			domain = "test";
			path = path.substring(5);
		}
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod()))
			q.putAll(query(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
		Map<String, JSONObject> known = users.get(domain);
		JSONObject user = known.get(q.getOrDefault("user", ""));
		switch (path) {
			case "/ws/verify_login":
				if (user == null || !user.getString("pwd").equals(q.get("pwd")))
					json(ex, error(1, "Wrong username or password"));
				else
					json(ex, ok().put("verified", user.getBoolean("verified")));
				return;
			case "/ws/subscriptions":
				json(ex, subscriptions(identity(domain, q), q));
				return;
			case "/ws/issues":
				json(ex, issues(identity(domain, q), q));
				return;
			case "/ws/item_info":
				Object[] found = find(q.getOrDefault("filename", ""));
				json(ex, found == null ? error(4, "Unknown file")
						: ok().put("issues", new JSONArray().put(issue((JSONObject) found[0], (int) found[1], false, ""))));
				return;
			case "/ws/refresh_entitlements":
				String who = identity(domain, q);
				json(ex, ok().put("entitlements_updated", who != null && changed.contains(who)));
				return;
			case "/ws/purchase":
				json(ex, purchase(domain, q));
				return;
			case "/ws/check_username":
				json(ex, ok().put("exists", user != null));
				return;
			case "/ws/register":
				json(ex, register(known, q));
				return;
			case "/ws/resend_credentials":
			case "/ws/resend_activation":
				JSONObject to = known.get(q.getOrDefault("email", q.getOrDefault("user", "")));
				if (to == null) {
					json(ex, error(9, "Unknown email address"));
				} else {
					// No mail is sent; this line on standard output is all that happens.
					System.out.println("[mail to " + to.getString("user") + "] " + (path.endsWith("credentials") ? "your credentials" : "activate your account"));
					json(ex, ok());
				}
				return;
			case "/ws/cover":
				for (JSONObject p : products)
					for (int i = 0; i < p.getJSONArray("issues").length(); i++)
						if (p.getJSONArray("issues").getJSONObject(i).getString("hash").equals(q.get("hash"))) {
							byte[] png = Files.readAllBytes(new File(dir, p.getJSONArray("issues").getJSONObject(i).getString("id") + ".png").toPath());
							send(ex, 200, "image/png", png);
							return;
						}
				send(ex, 404, "text/plain", "no such cover".getBytes(UTF_8));
				return;
			case "/ws/download":
				download(ex, domain, q);
				return;
			case "/oneid/login":
				if (!q.containsKey("user")) {
					send(ex, 200, "text/html", ("<html><body><h3>One ID</h3><form method=\"post\" action=\"/oneid/login\">"
							+ "<input name=\"user\" placeholder=\"Email\"><input name=\"pwd\" type=\"password\" placeholder=\"Password\">"
							+ "<button>Sign in</button></form></body></html>").getBytes(UTF_8));
					return;
				}
				JSONObject u = null;
				for (Map<String, JSONObject> m : users.values())
					u = u != null ? u : m.get(q.get("user"));
				ex.getResponseHeaders().set("Location", DEEP_LINK + (u != null && u.getString("pwd").equals(q.get("pwd"))
						? "access_token=" + jwt(u.getString("user")) + ",refresh_token=" + refreshToken(u.getString("user"))
						: "err_code=1,err_descr=Wrong%20username%20or%20password"));
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			case "/oneid/renew":
				String owner = refreshTokens.remove(q.getOrDefault("refresh_token", ""));
				json(ex, owner == null ? error(1, "Invalid refresh token")
						: new JSONObject().put("access-token", jwt(owner)).put("refresh-token", refreshToken(owner)));
				return;
			default:
				send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
		}
	}

	/** The catalogue: every product, active when this identity may read it, its newest issue, its store entries. */
	private static JSONObject subscriptions(String who, Map<String, String> q) throws Exception {
		if (who != null)
			changed.remove(who);
		JSONArray list = new JSONArray();
		for (JSONObject p : products) {
			JSONObject last = p.getJSONArray("issues").getJSONObject(0);
			String url = "/ws/issues?prod_code=" + p.getString("code") + cdsParams(q);
			JSONArray store = new JSONArray();
			for (int i = 0; i < p.getJSONArray("store_info").length(); i++) {
				JSONObject si = p.getJSONArray("store_info").getJSONObject(i);
				store.put(new JSONObject().put("store_prod_id", si.getString("sku")).put("subscription_days", si.getInt("days"))
						.put("store_price", si.getString("price")).put("status", until(who, si.getString("sku")) > System.currentTimeMillis() ? "active" : "inactive")
						.put("purchase_url", "/ws/purchase?app_ver=" + enc(q.get("app_ver")) + "&app_id=" + enc(q.get("app_id")) + "&user=&pwd=&cds_user_id="
								+ enc(q.getOrDefault("cds_user_id", "-1")) + "&cds_user_token=" + enc(q.get("cds_user_token")) + "&sku=" + si.getString("sku") + "&receipt="));
			}
			list.put(new JSONObject().put("prod_code", p.getString("code")).put("prod_title", p.getString("title")).put("type", p.getString("type"))
					.put("category", p.getString("category")).put("store_title", p.getString("title")).put("store_description", p.getString("description"))
					.put("status", entitled(who, p) ? "active" : "inactive").put("issues_url", url).put("last_issue_url", url)
					.put("last_issue_title", last.getString("title")).put("last_issue_date", last.getString("date"))
					.put("last_issue_number", last.getString("number")).put("last_issue_year", last.getString("date").substring(0, 4))
					.put("last_issue_timestamp", last.getLong("timestamp")).put("last_issue_hash", last.getString("hash"))
					.put("cover_url", "/ws/cover?hash=" + last.getString("hash")).put("store_info", store));
		}
		return ok().put("subscriptions", list);
	}

	/** The issues of one product, newest first; who may not read it gets only the preview of the newest. */
	private static JSONObject issues(String who, Map<String, String> q) throws Exception {
		JSONObject p = null;
		for (JSONObject x : products)
			p = x.getString("code").equals(q.get("prod_code")) ? x : p;
		if (p == null)
			return error(4, "Unknown product");
		boolean owned = entitled(who, p);
		JSONArray list = new JSONArray();
		for (int i = 0; owned && i < p.getJSONArray("issues").length(); i++)
			list.put(issue(p, i, false, cdsParams(q)));
		JSONObject last = issue(p, 0, !owned, cdsParams(q));
		if (!owned)
			last.put("sample_pages", p.getInt("sample_pages"));
		return ok().put("prod_code", p.getString("code")).put("prod_title", p.getString("title")).put("issues_count", list.length())
				.put("issues", list).put("last_issue", last);
	}

	private static JSONObject issue(JSONObject p, int i, boolean preview, String cds) throws Exception {
		JSONObject is = p.getJSONArray("issues").getJSONObject(i);
		String file = is.getString("id") + (preview ? "-preview" : "") + ".pdf";
		return new JSONObject().put("cover_url", "/ws/cover?hash=" + is.getString("hash")).put("issue_title", is.getString("title"))
				.put("download_filename", file).put("download_url", "/ws/download?file=" + file + cds)
				.put("download_size", (int) new File(dir, file).length()).put("order_indx", i).put("issue_number", is.getString("number"))
				.put("issue_year", is.getString("date").substring(0, 4)).put("issue_timestamp", is.getLong("timestamp"))
				.put("issue_hash", is.getString("hash")).put("double_page", is.optInt("double_page")).put("category", p.getString("category"))
				.put("prod_code", p.getString("code"));
	}

	/** {product, index, preview?} of an issue file name, or null */
	private static Object[] find(String file) throws Exception {
		for (JSONObject p : products)
			for (int i = 0; i < p.getJSONArray("issues").length(); i++) {
				String id = p.getJSONArray("issues").getJSONObject(i).getString("id");
				if (file.equals(id + ".pdf") || file.equals(id + "-preview.pdf"))
					return new Object[]{p, i, !file.equals(id + ".pdf")};
			}
		return null;
	}

	/** The file as the app stores it (*.dr): the PDF with the byte shifts that PDFController.decryptFile2array undoes. */
	private static void download(HttpExchange ex, String domain, Map<String, String> q) throws Exception {
		Object[] found = find(q.getOrDefault("file", ""));
		if (found == null) {
			json(ex, error(4, "Unknown file"));
		} else if (!(Boolean) found[2] && !entitled(identity(domain, q), (JSONObject) found[0])) {
			json(ex, error(3, "You have no subscription for this issue"));
		} else {
			byte[] b = Files.readAllBytes(new File(dir, q.get("file")).toPath());
			for (int idx = 20009, round = 0; idx < b.length; round++, idx += 667 + round)
				b[idx] += round * 2 + 33;
			send(ex, 200, "application/octet-stream", b);
		}
	}

	/** A store receipt (Base64 of the store's purchase JSON): grants its product until purchase time + the entry's days. */
	private static synchronized JSONObject purchase(String domain, Map<String, String> q) throws Exception {
		// the app sends the Base64 text unencoded, so its '+' arrives as a space
		String b64 = q.getOrDefault("receipt", "").trim().replace(' ', '+').replace('-', '+').replace('_', '/');
		JSONObject r = new JSONObject(new String(Base64.getDecoder().decode(b64), UTF_8));
		JSONObject known = purchases.get(r.getString("purchaseToken"));
		if (known != null)
			return ok().put("cds_user_id", known.getInt("cds_user_id")).put("cds_user_token", known.getString("cds_user_token")).put("transaction_updated", false);
		for (JSONObject p : products)
			for (int i = 0; i < p.getJSONArray("store_info").length(); i++) {
				JSONObject si = p.getJSONArray("store_info").getJSONObject(i);
				if (!si.getString("sku").equals(r.getString("productId")))
					continue;
				String who = identity(domain, q);
				int cdsId = who == null ? cdsUsers.size() + 1 : Integer.parseInt(q.getOrDefault("cds_user_id", "-1"));
				String cdsToken = who == null ? randomToken() : q.getOrDefault("cds_user_token", "");
				if (who == null) {
					cdsUsers.put(cdsId, cdsToken);
					who = "cds:" + cdsId;
				}
				long until = r.getLong("purchaseTime") + si.getInt("days") * 86400000L;
				grant(who, p.getString("code"), until);
				grant(who, si.getString("sku"), until);
				purchases.put(r.getString("purchaseToken"), new JSONObject().put("identity", who).put("sku", si.getString("sku"))
						.put("prod_code", p.getString("code")).put("order_id", r.optString("orderId")).put("expires", until)
						.put("cds_user_id", cdsId).put("cds_user_token", cdsToken));
				return ok().put("cds_user_id", cdsId).put("cds_user_token", cdsToken).put("transaction_updated", true);
			}
		return error(5, "Unknown product " + r.getString("productId"));
	}

	private static synchronized JSONObject register(Map<String, JSONObject> known, Map<String, String> q) throws Exception {
		String user = q.getOrDefault("user", ""), pwd = q.getOrDefault("pwd", "");
		if (user.isEmpty() || known.containsKey(user))
			return error(6, "This email address is already registered");
		if (!"1".equals(q.get("privacy1")))
			return error(7, "The privacy consent is required");
		if (!pwd.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(.{8,128})$"))
			return error(8, "The password is too weak");
		known.put(user, new JSONObject().put("user", user).put("pwd", pwd).put("verified", false).put("owns", new JSONArray())
				.put("privacy", q.get("privacy1") + q.get("privacy2") + q.get("privacy3") + q.get("privacy4") + q.get("privacy5")));
		// The activation mail is only printed to standard output, as for the resend services.
		System.out.println("[mail to " + user + "] activate your account");
		return ok();
	}

	/** Who asks: the access token's subject, else a user with its password, else a CDS pair; null when anonymous. */
	private static String identity(String domain, Map<String, String> q) throws Exception {
		String token = q.getOrDefault("access_token", "");
		if (!token.isEmpty()) {
			String sub = subject(token);
			if (sub == null)
				throw new SecurityException("Your session has expired, please sign in again");
			return sub;
		}
		JSONObject u = users.get(domain).get(q.getOrDefault("user", ""));
		if (u != null && u.getString("pwd").equals(q.get("pwd")))
			return u.getString("user");
		try {
			int id = Integer.parseInt(q.getOrDefault("cds_user_id", "-1"));
			return id >= 0 && cdsUsers.getOrDefault(id, "").equals(q.get("cds_user_token")) ? "cds:" + id : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The CDS pair of the request, handed on in the URLs this server gives out, since the app sends it only to the catalogue. */
	private static String cdsParams(Map<String, String> q) {
		String id = q.getOrDefault("cds_user_id", "-1");
		return id.isEmpty() || id.startsWith("-") ? "" : "&cds_user_id=" + enc(id) + "&cds_user_token=" + enc(q.get("cds_user_token"));
	}

	private static boolean entitled(String who, JSONObject p) throws Exception {
		return p.getString("type").equals("demo") || until(who, p.getString("code")) > System.currentTimeMillis();
	}

	private static long until(String who, String key) {
		return who == null ? 0 : entitlements.getOrDefault(who, new HashMap<>()).getOrDefault(key, 0L);
	}

	private static void grant(String who, String key, long until) {
		entitlements.computeIfAbsent(who, k -> new ConcurrentHashMap<>()).merge(key, until, Math::max);
		changed.add(who);
	}

	/** An access JWT (HS256 with the server's secret): sub, exp in seconds, iss. */
	private static String jwt(String sub) throws Exception {
		String head = b64url(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString().getBytes(UTF_8));
		String body = b64url(new JSONObject().put("sub", sub).put("exp", System.currentTimeMillis() / 1000 + 86400)
				.put("iss", data.getString("issuer")).toString().getBytes(UTF_8));
		return head + "." + body + "." + b64url(hmac(head + "." + body));
	}

	/** The subject of a JWT this server signed and that has not expired, else null. */
	private static String subject(String jwt) throws Exception {
		String[] s = jwt.split("\\.");
		if (s.length != 3 || !MessageDigest.isEqual(s[2].getBytes(UTF_8), b64url(hmac(s[0] + "." + s[1])).getBytes(UTF_8)))
			return null;
		JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(s[1]), UTF_8));
		return claims.getLong("exp") > System.currentTimeMillis() / 1000 ? claims.getString("sub") : null;
	}

	private static String refreshToken(String user) {
		String t = randomToken();
		refreshTokens.put(t, user);
		return t;
	}

	private static String randomToken() {
		byte[] b = new byte[24];
		new SecureRandom().nextBytes(b);
		return b64url(b);
	}

	private static byte[] hmac(String s) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(data.getString("secret").getBytes(UTF_8), "HmacSHA256"));
			return mac.doFinal(s.getBytes(UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String b64url(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// some values reach us unencoded; keep them as they came
			}
			q.put(k, v);
		}
		return q;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("err_code", 0);
	}

	private static JSONObject error(int code, String descr) throws Exception {
		return new JSONObject().put("err_code", code).put("err_descr", descr);
	}

	private static void json(HttpExchange ex, JSONObject o) throws Exception {
		send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
