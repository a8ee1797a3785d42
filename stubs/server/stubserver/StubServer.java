/*
 * Stand-in for the app's PHP server (http://<host>/androidAPI.php?action=...): a replacement, for the tests and the
 * start, written from the app's own calls. Plain JDK code (com.sun.net.httpserver) on port 80 of the address
 * stubs/hosts names, to which every host the code names is mapped. It keeps an in-memory store loaded from
 * stubs/server/data.json (paths relative to the project root) and computes every reply from that store and the
 * request. Parameters are read from the query string whatever the method; User_Login's form body adds
 * INSTALLED_SOFTLIST. It also serves what the replies point to: /article.html?id=<n> (articles from the store),
 * <anything>/<name>.apk from target/apks/ (APKs the build makes with aapt from stubs/apk/) and any other
 * <anything>/<name> from stubs/files/ (placeholder images).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
	static final String DATA = "stubs/server/data.json";
	static final String WWW = "www.appsite.example/";
	static final String FILES = "http://" + WWW + "files/";
	static final String DETAIL = "http://api.taskapp.example/androidAPI.php?action=Main_task_GetSoftwareinfo&id=";
	// The live server is kept in the system properties: each Robolectric sandbox loads this class anew, and a
	// later one takes port 80 over from the earlier one.
	static final String KEY = "stubserver.http";
	private static HttpServer server;
	private static JSONObject store;

	public static synchronized void start() {
		if (server != null && System.getProperties().get(KEY) == server) {
			return;
		}
		try {
			store = load();
			Object old = System.getProperties().get(KEY);
			if (old instanceof HttpServer) {
				((HttpServer) old).stop(0);
			}
			// bound where stubs/hosts points the app's hosts
			String host = new String(Files.readAllBytes(Paths.get("stubs/hosts")), "UTF-8").trim().split("\\s+")[0];
			server = HttpServer.create(new InetSocketAddress(host, 80), 50);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					serve(ex);
				}
			});
			server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				}
			}));
			server.start();
			System.getProperties().put(KEY, server);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Stops serving, so that the app finds the server unreachable until start() again. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			System.getProperties().remove(KEY);
			server = null;
		}
	}

	public static synchronized void reset() {
		try {
			store = load();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized JSONObject store() {
		if (store == null) {
			reset();
		}
		return store;
	}

	static JSONObject load() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8));
	}

	static void serve(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> p = params(ex);
			if (path.endsWith("/androidAPI.php")) {
				synchronized (StubServer.class) {
					body = api(store(), p).toString().getBytes(StandardCharsets.UTF_8);
				}
			} else if (path.endsWith("/article.html")) {
				type = "text/html; charset=utf-8";
				synchronized (StubServer.class) {
					body = article(store(), get(p, "id")).getBytes(StandardCharsets.UTF_8);
				}
			} else {
				String name = path.substring(path.lastIndexOf('/') + 1);
				File f = new File(name.endsWith(".apk") ? "target/apks" : "stubs/files", name);
				if (name.isEmpty() || !f.isFile()) {
					code = 404;
					body = new byte[0];
				} else {
					type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png";
					body = Files.readAllBytes(f.toPath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	// PHP-like: the query string whatever the method, the last value of a repeated name wins; a form body only
	// adds names the query lacks.
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			parse(q, p);
		}
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		parse(new String(buf.toByteArray(), StandardCharsets.UTF_8), form);
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (!p.containsKey(e.getKey())) {
				p.put(e.getKey(), e.getValue());
			}
		}
		return p;
	}

	static void parse(String q, Map<String, String> p) {
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static Object api(JSONObject st, Map<String, String> p) throws Exception {
		String a = get(p, "action");
		JSONObject u = find(st, "users", "username", get(p, "username"));
		switch (a) {
		case "User_Login":
			return login(u, p);
		case "ApkUpdate":
			return update(st.getJSONObject("version"), get(p, "version"));
		case "Main_home_bannerad":
			return banners(st);
		case "Main_task_GetSoftwarelist":
			return softwareList(st, u, get(p, "type"), num(get(p, "num")));
		case "Main_task_GetSoftwareinfo":
			return softwareInfo(u, find(st, "apps", "id", get(p, "id")));
		case "Main_home_Tasknum":
			return taskNum(st, u);
		case "First_recommendtip":
			return recommendTip(st, u, find(st, "apps", "id", get(p, "add")));
		case "first_AddToSoftList":
			return submit(u != null && add(arr(u, "installed"), get(p, "newsoft")));
		case "Main_task_sendtoInstallNote":
			return installNote(u, find(st, "apps", "soft", get(p, "softid")));
		case "main_task_access_writeprocess":
			return writeProcess(u, find(st, "apps", "id", get(p, "taskid")));
		case "Main_task_sdkDeleteTask":
			return submit(u != null && find(st, "walls", "taskid", get(p, "taskid")) != null
					&& add(arr(u, "walldel"), get(p, "taskid")));
		case "Main_home_myTaskNote":
			return myTaskNote(st, u, get(p, "type"));
		case "Main_myself_ALLtasknote":
			return allTaskNote(u, get(p, "type"), num(get(p, "page")));
		case "AddCoin":
			return submit(u != null && addCoin(st, u, p));
		case "Main_home_qiandao_getdata":
			return signData(st, u);
		case "main_home_qiandao_getcoin":
			return signIn(st, u);
		case "First_shareData":
			return shareData(st.getJSONObject("shares"), get(p, "type"));
		case "questionData":
			return questions(st, u, get(p, "qid"));
		case "Main_home_articalshare":
			return articles(st, get(p, "cate"), num(get(p, "page")));
		case "main_home_GJreward":
			return scratch(st, u, p.containsKey("item"));
		case "exchange_success":
			return exchangeSuccess(st, num(get(p, "page")));
		case "main_exchange":
			return exchange(st, u, p);
		case "Main_myself_PersonInfo":
			return personInfo(st, u);
		case "Main_myself_exchangenote":
			return exchangeNote(st, u, num(get(p, "page")));
		case "Main_myself_InviteNote":
			return inviteNote(st, u, num(get(p, "page")));
		case "main_more_ranking":
			return ranking(st, get(p, "type"));
		case "main_more_edit":
			return edit(st, u, p);
		case "main_more_announcement":
			return st.getJSONArray("announcements");
		case "Main_LockScreen":
			return lockScreen(st, num(get(p, "id")), num(get(p, "downum")));
		default:
			return submit(false);
		}
	}

	// ---- login, update, home ----

	static JSONObject login(JSONObject u, Map<String, String> p) throws Exception {
		boolean ok = u != null && u.getString("password").equals(get(p, "password"));
		if (ok && p.containsKey("INSTALLED_SOFTLIST")) {
			for (String pkg : get(p, "INSTALLED_SOFTLIST").split(",")) {
				add(arr(u, "installed"), pkg);
			}
		}
		JSONObject r = new JSONObject();
		r.put("submit", ok ? "true" : "false");
		r.put("coins", ok ? u.getLong("coins") : 0);
		r.put("tglink", ok ? u.getString("tglink") : "");
		r.put("dllink", ok ? u.getString("dllink") : "");
		r.put("pnglink", ok ? u.getString("pnglink") : "");
		r.put("accesstask", ok ? u.getString("accesstask") : "0");
		return r;
	}

	static JSONObject update(JSONObject v, String client) throws Exception {
		boolean newer = compareVersions(v.getString("name"), client) > 0;
		JSONObject r = new JSONObject();
		r.put("force", newer && v.getString("force").equals("1") ? "1" : "0");
		r.put("updatecheck", newer ? "1" : "0");
		r.put("URL", newer ? v.getString("url") : "");
		r.put("tips", newer ? v.getString("tips") : "0");
		return r;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = num(i < x.length ? x[i] : "0") - num(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	static JSONArray banners(JSONObject st) throws Exception {
		JSONArray r = new JSONArray();
		JSONArray bs = st.getJSONArray("banners");
		for (int i = 0; i < bs.length(); i++) {
			JSONObject b = bs.getJSONObject(i);
			JSONObject app = find(st, "apps", "id", b.optString("app"));
			JSONObject o = new JSONObject();
			o.put("activity", b.getString("activity"));
			o.put("name", app == null ? "" : app.getString("name"));
			o.put("size", app == null ? "" : app.getString("size"));
			o.put("icon", app == null ? "" : FILES + "icon.png");
			o.put("detail", app == null ? "" : DETAIL + app.getInt("id"));
			o.put("img", FILES + b.getString("img"));
			r.put(o);
		}
		return r;
	}

	// ---- tasks ----

	static JSONArray softwareList(JSONObject st, JSONObject u, String type, int page) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject app : each(st.getJSONArray("apps"))) {
			JSONObject t = u == null ? null : task(u, app, false);
			if (app.getString("type").equals(type) && (t == null || t.getInt("done") < steps(app).length())) {
				list.add(app);
			}
		}
		JSONArray r = new JSONArray();
		for (JSONObject app : page(list, page, 15)) {
			JSONObject o = new JSONObject();
			o.put("task_tuijian_icon", FILES + "icon.png");
			o.put("task_tuijian_name", app.getString("name"));
			o.put("task_tuijian_size", app.getString("size"));
			o.put("task_tuijian_gold", "" + totalCoins(app));
			o.put("task_tuijian_intro", app.getString("intro"));
			o.put("task_tuijian_json", DETAIL + app.getInt("id"));
			o.put("is_visited", u != null && has(arr(u, "visited"), app.getString("id")) ? "1" : "0");
			r.put(o);
		}
		return r;
	}

	static JSONArray softwareInfo(JSONObject u, JSONObject app) throws Exception {
		JSONArray r = new JSONArray();
		if (app == null) {
			return r;
		}
		if (u != null) {
			add(arr(u, "visited"), app.getString("id"));
		}
		JSONArray steps = steps(app);
		int next = (u == null ? 0 : done(u, app)) + 1;
		JSONArray detail = new JSONArray();
		for (JSONObject s : each(steps)) {
			JSONObject one = new JSONObject();
			one.put("intro", s.getString("intro"));
			one.put("coin", s.getString("coin"));
			detail.put(new JSONObject().put("task", new JSONArray().put(one)));
		}
		JSONObject pics = new JSONObject();
		for (int i = 1; i <= 5; i++) {
			pics.put("pic" + i, WWW + "files/shot.png");
		}
		JSONObject nextStep = next <= steps.length() ? steps.getJSONObject(next - 1) : null;
		JSONObject o = new JSONObject();
		o.put("task_app_detail", detail);
		o.put("task_app_install_paths", app.has("paths") ? app.get("paths") : "");
		o.put("task_app_install_paths_note", app.optString("pathsNote"));
		o.put("task_app_infor", app.getString("intro"));
		o.put("task_app_picture", pics);
		o.put("task_app_download", WWW + "apk/" + app.getString("pkg") + ".apk");
		o.put("task_app_packagename", app.getString("pkg"));
		o.put("task_app_activity", app.getString("activity"));
		o.put("task_app_Ytips", "");
		o.put("task_app_Ntips", "");
		o.put("task_app_nextstep", next);
		o.put("task_app_acttime", nextStep == null ? 0 : nextStep.getInt("time"));
		o.put("task_app_actcoin", nextStep == null ? "0" : nextStep.getString("coin"));
		o.put("task_id", app.getInt("id"));
		o.put("soft_id", app.getInt("soft"));
		return r.put(o);
	}

	static JSONObject taskNum(JSONObject st, JSONObject u) throws Exception {
		int mine = 0, fresh = 0;
		for (JSONObject app : each(st.getJSONArray("apps"))) {
			JSONObject t = u == null ? null : task(u, app, false);
			if (t == null) {
				fresh++;
			} else if (t.getInt("done") < steps(app).length()) {
				mine++;
			}
		}
		return new JSONObject().put("mytask", mine).put("tjtask", fresh);
	}

	// Apps the user has neither installed nor started; "add" notes the task's app as installed.
	static JSONArray recommendTip(JSONObject st, JSONObject u, JSONObject added) throws Exception {
		JSONArray r = new JSONArray();
		if (u == null) {
			return r;
		}
		if (added != null) {
			add(arr(u, "installed"), added.getString("pkg"));
		}
		for (JSONObject app : each(st.getJSONArray("apps"))) {
			if (r.length() < 5 && !has(arr(u, "installed"), app.getString("pkg")) && task(u, app, false) == null) {
				JSONObject o = new JSONObject();
				o.put("tuijian_name", app.getString("name"));
				o.put("tuijian_coin", totalCoins(app));
				o.put("tuijian_downloadurl", "http://" + WWW + "apk/" + app.getString("pkg") + ".apk");
				o.put("tuijian_icon", FILES + "icon.png");
				o.put("tuijian_id", app.getString("id"));
				o.put("software_id", app.getString("soft"));
				o.put("tuijian_intro", app.getString("intro"));
				r.put(o);
			}
		}
		return r;
	}

	static JSONObject installNote(JSONObject u, JSONObject app) throws Exception {
		if (u == null || app == null) {
			return submit(false);
		}
		task(u, app, true).put("installed", now());
		add(arr(u, "installed"), app.getString("pkg"));
		return submit(true);
	}

	static JSONObject writeProcess(JSONObject u, JSONObject app) throws Exception {
		if (u == null || app == null) {
			return submit(false);
		}
		task(u, app, true).put("downloaded", now());
		return submit(true);
	}

	static JSONArray myTaskNote(JSONObject st, JSONObject u, String type) throws Exception {
		JSONArray r = new JSONArray();
		if (u == null) {
			return r;
		}
		if (type.equals("finished")) {
			JSONArray log = arr(u, "log");
			for (JSONObject app : each(st.getJSONArray("apps"))) {
				JSONObject t = task(u, app, false);
				if (t != null && t.getInt("done") >= steps(app).length()) {
					long gain = 0;
					for (JSONObject g : each(log)) {
						if (g.getString("kind").equals("task") && g.getString("app").equals(app.getString("id"))) {
							gain += g.getLong("coin");
						}
					}
					r.put(new JSONObject().put("name", app.getString("name")).put("finishtime", t.getString("finished"))
							.put("gain", gain));
				}
			}
			return r;
		}
		for (JSONObject app : each(st.getJSONArray("apps"))) {
			JSONObject t = task(u, app, false);
			JSONArray steps = steps(app);
			if (t == null || t.getInt("done") >= steps.length()) {
				continue;
			}
			JSONObject o = new JSONObject();
			o.put("name", app.getString("name"));
			o.put("icon", FILES + "icon.png");
			o.put("size", app.getString("size"));
			o.put("detail", DETAIL + app.getInt("id"));
			if (type.equals("notfinish")) {
				o.put("finished", "" + t.getInt("done"));
				o.put("steps", "" + steps.length());
			} else {
				o.put("steps", "第" + (t.getInt("done") + 1) + "步：" + steps.getJSONObject(t.getInt("done")).getString("intro"));
				o.put("tab", "");
				o.put("taskid", app.getString("id"));
				o.put("softid", app.getString("soft"));
			}
			r.put(o);
		}
		if (type.equals("recommend")) {
			for (JSONObject w : each(st.getJSONArray("walls"))) {
				if (!has(arr(u, "walldel"), w.getString("taskid"))) {
					r.put(new JSONObject().put("name", w.getString("name")).put("steps", w.getString("steps")).put("icon", "")
							.put("size", "").put("detail", "").put("tab", w.getString("tab"))
							.put("taskid", w.getString("taskid")).put("softid", w.getString("softid")));
				}
			}
		}
		return r;
	}

	static Object allTaskNote(JSONObject u, String type, int page) throws Exception {
		List<JSONObject> log = u == null ? new ArrayList<JSONObject>() : each(arr(u, "log"));
		if (type.equals("todaygain")) {
			long gain = 0;
			int steps = 0;
			for (JSONObject g : log) {
				if (g.getString("time").startsWith(today())) {
					gain += g.getLong("coin");
					steps += g.getString("kind").equals("task") ? 1 : 0;
				}
			}
			return new JSONObject().put("todayGain", "" + gain).put("stepsnum", "" + steps);
		}
		Collections.reverse(log);
		JSONArray r = new JSONArray();
		for (JSONObject g : page(log, page, 20)) {
			r.put(new JSONObject().put("name", g.getString("name")).put("content", g.getString("content"))
					.put("time", g.getString("time")).put("coin", g.getLong("coin")));
		}
		return r;
	}

	// ---- coins ----

	static boolean addCoin(JSONObject st, JSONObject u, Map<String, String> p) throws Exception {
		String type = get(p, "type");
		if (type.equals("task")) {
			JSONObject app = find(st, "apps", "id", get(p, "taskid"));
			if (app == null) {
				return false;
			}
			int done = done(u, app);
			JSONArray steps = steps(app);
			if (num(get(p, "nextstep")) != done + 1 || done >= steps.length()) {
				return false;
			}
			JSONObject s = steps.getJSONObject(done);
			credit(u, s.getLong("coin"), app.getString("name"), s.getString("intro"), "task").put("app", app.getString("id"));
			task(u, app, true).put("done", done + 1).put("finished", done + 1 == steps.length() ? now() : "");
			u.put("accesstask", "1");
			return true;
		} else if (type.equals("sdk")) {
			// coin is the wall's running total: credit what it grew by since the last report.
			String name = get(p, "sdkname");
			long total = num(get(p, "coin"));
			long last = obj(u, "sdk").optLong(name);
			if (name.isEmpty() || total <= last) {
				return false;
			}
			obj(u, "sdk").put(name, total);
			credit(u, total - last, name, "积分墙奖励", "sdk");
			return true;
		} else if (type.equals("qiandao")) {
			int level = num(get(p, "level"));
			JSONArray coins = st.getJSONObject("sign").getJSONArray("levelCoins");
			if (level < 1 || level > signLevel(st, u) || has(arr(u, "levelGained"), "" + level)) {
				return false;
			}
			arr(u, "levelGained").put(level);
			credit(u, coins.getLong(level - 1), "签到等级奖励", "lv" + level, "qiandao");
			return true;
		} else if (type.equals("question")) {
			JSONObject q = find(st, "questions", "id", get(p, "qid"));
			if (q == null || !add(arr(u, "answered"), q.getString("id"))) {
				return false;
			}
			if (num(get(p, "answer")) != q.getInt("answer")) {
				return false;
			}
			credit(u, q.getLong("coin"), "问答抢钱", q.getString("title"), "question");
			return true;
		} else if (type.equals("youxi")) {
			JSONObject art = find(st, "articles", "id", get(p, "detailid"));
			if (art == null || u.getString("accesstask").equals("0") || !add(arr(u, "shared"), art.getString("id"))) {
				return false;
			}
			credit(u, st.getLong("shareCoin"), "文章分享", art.getString("title"), "youxi");
			return true;
		} else if (type.equals("lock")) {
			// the lock screen's reward: once a day
			if (!add(arr(u, "lockDays"), today())) {
				return false;
			}
			credit(u, st.getLong("lockCoin"), "锁屏奖励", "每日解锁奖励", "lock");
			return true;
		}
		return false;
	}

	static JSONObject credit(JSONObject u, long coin, String name, String content, String kind) throws Exception {
		u.put("coins", u.getLong("coins") + coin);
		JSONObject g = new JSONObject().put("name", name).put("content", content).put("time", now()).put("coin", coin)
				.put("kind", kind);
		arr(u, "log").put(g);
		return g;
	}

	// ---- sign-in ----

	static int signLevel(JSONObject st, JSONObject u) throws Exception {
		JSONArray days = st.getJSONObject("sign").getJSONArray("levelDays");
		int level = 0;
		while (level < days.length() && u.getInt("signDays") >= days.getInt(level)) {
			level++;
		}
		return level;
	}

	static JSONObject signData(JSONObject st, JSONObject u) throws Exception {
		JSONObject r = new JSONObject();
		if (u == null) {
			return r.put("days", "").put("level", "").put("nogain", "").put("state", 0);
		}
		JSONArray nogain = new JSONArray();
		for (int level = 1; level <= signLevel(st, u); level++) {
			if (!has(arr(u, "levelGained"), "" + level)) {
				nogain.put(new JSONObject().put("level", level));
			}
		}
		r.put("days", "" + u.getInt("signDays"));
		r.put("level", "" + signLevel(st, u));
		r.put("nogain", nogain.length() == 0 ? "" : nogain);
		r.put("state", u.getString("signLast").equals(today()) ? 1 : 0);
		return r;
	}

	static JSONObject signIn(JSONObject st, JSONObject u) throws Exception {
		JSONObject r = new JSONObject();
		if (u == null || u.getString("signLast").equals(today())) {
			return r.put("result", "false").put("tips", u == null ? "" : "今天已经签到过了");
		}
		JSONObject sign = st.getJSONObject("sign");
		u.put("signDays", u.getInt("signDays") + 1);
		u.put("signLast", today());
		u.put("jifen", u.getLong("jifen") + sign.getLong("jifen"));
		credit(u, sign.getLong("coin"), "每日签到", "第" + u.getInt("signDays") + "天", "sign");
		return r.put("result", "true").put("tips",
				"签到成功，获得" + sign.getLong("coin") + "金币！\n累计签到" + u.getInt("signDays") + "天，等级lv" + signLevel(st, u));
	}

	static JSONObject shareData(JSONObject shares, String type) throws Exception {
		if (!shares.has(type)) {
			return submit(false);
		}
		shares.put(type, shares.getInt(type) + 1);
		return submit(true);
	}

	// ---- quiz, articles, scratch card ----

	static Object questions(JSONObject st, JSONObject u, String qid) throws Exception {
		if (!qid.isEmpty()) {
			return submit(u != null && find(st, "questions", "id", qid) != null && add(arr(u, "read"), qid));
		}
		JSONArray r = new JSONArray();
		if (u == null) {
			return r;
		}
		for (JSONObject q : each(st.getJSONArray("questions"))) {
			String id = q.getString("id");
			if (has(arr(u, "read"), id) || has(arr(u, "answered"), id)) {
				continue;
			}
			JSONObject app = find(st, "apps", "id", q.getString("app"));
			JSONObject o = new JSONObject().put("id", id).put("title", q.getString("title"));
			for (int i = 0; i < 5; i++) {
				o.put("choice" + (i + 1), q.getJSONArray("choices").getString(i));
			}
			o.put("name", app.getString("name")).put("icon", FILES + "icon.png").put("size", app.getString("size"))
					.put("detail", DETAIL + app.getInt("id"));
			r.put(o);
		}
		return r;
	}

	static JSONArray articles(JSONObject st, String cate, int page) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : each(st.getJSONArray("articles"))) {
			if (a.getString("cate").equals(cate)) {
				list.add(a);
			}
		}
		JSONArray r = new JSONArray();
		for (JSONObject a : page(list, page, 20)) {
			r.put(new JSONObject().put("id", a.getString("id")).put("title", a.getString("title"))
					.put("shareTitle", a.getString("title")).put("content", a.getString("content"))
					.put("icon", FILES + "article.png").put("link", "http://" + WWW + "article.html?id=" + a.getInt("id")));
		}
		return r;
	}

	static String article(JSONObject st, String id) throws Exception {
		JSONObject a = find(st, "articles", "id", id);
		String title = a == null ? "文章不存在" : a.getString("title").replace("&", "&amp;").replace("<", "&lt;");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + (a == null ? "" : a.getString("content").replace("&", "&amp;").replace("<", "&lt;")) + "</p></body></html>";
	}

	// Today's prize is drawn once per user and day; a claim (the request carries "item") credits the drawn prize
	// once, whatever coin the client echoes.
	static JSONObject scratch(JSONObject st, JSONObject u, boolean claim) throws Exception {
		if (u == null) {
			return claim ? new JSONObject().put("submit", "false").put("note", "")
					: new JSONObject().put("item", "").put("coins", "0").put("state", 1);
		}
		JSONObject gj = obj(u, "scratch");
		if (!gj.optString("date").equals(today())) {
			JSONArray prizes = st.getJSONArray("prizes");
			JSONObject prize = prizes.getJSONObject(Math.floorMod((u.getString("username") + today()).hashCode(), prizes.length()));
			gj.put("date", today()).put("item", prize.getString("item")).put("coins", prize.getLong("coins")).put("claimed", false);
		}
		if (!claim) {
			return new JSONObject().put("item", gj.getString("item")).put("coins", "" + gj.getLong("coins"))
					.put("state", gj.getBoolean("claimed") ? 1 : 0);
		}
		if (gj.getBoolean("claimed")) {
			return new JSONObject().put("submit", "false").put("note", "");
		}
		gj.put("claimed", true);
		credit(u, gj.getLong("coins"), "刮刮乐", gj.getString("item"), "scratch");
		return new JSONObject().put("submit", "true").put("note", "恭喜您刮中" + gj.getString("item") + "，获得" + gj.getLong("coins") + "金币！");
	}

	// ---- exchange ----

	static JSONArray exchangeSuccess(JSONObject st, int page) throws Exception {
		List<JSONObject> list = each(st.getJSONArray("exchanges"));
		Collections.reverse(list);
		JSONArray r = new JSONArray();
		for (JSONObject e : page(list, page - 1, 20)) {
			r.put(new JSONObject().put("username", e.getString("username")).put("type", e.getString("type"))
					.put("amount", e.getString("money")).put("time", e.getString("time")));
		}
		return r;
	}

	static JSONObject exchange(JSONObject st, JSONObject u, Map<String, String> p) throws Exception {
		JSONObject items = st.getJSONObject("exchangeItems");
		long price = -1;
		for (int i = 0; has(items.getJSONArray("types"), get(p, "type")) && i < items.getJSONArray("prices").length(); i++) {
			JSONArray pr = items.getJSONArray("prices").getJSONArray(i);
			if (pr.getString(0).equals(get(p, "money"))) {
				price = pr.getLong(1);
			}
		}
		if (u == null || price < 0 || get(p, "account").isEmpty() || u.getLong("coins") < price) {
			return submit(false);
		}
		JSONArray all = st.getJSONArray("exchanges");
		String processnum = "EX" + (1001 + all.length());
		u.put("coins", u.getLong("coins") - price);
		all.put(new JSONObject().put("username", u.getString("username")).put("type", get(p, "type"))
				.put("money", num(get(p, "money"))).put("coin", price).put("account", get(p, "account")).put("time", now())
				.put("status", "处理中"));
		return new JSONObject().put("submit", processnum);
	}

	// ---- myself ----

	static List<JSONObject> exchangesOf(JSONObject st, JSONObject u) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject e : each(st.getJSONArray("exchanges"))) {
			if (e.getString("username").equals(u.getString("username"))) {
				r.add(e);
			}
		}
		return r;
	}

	static List<JSONObject> invitees(JSONObject st, List<JSONObject> parents) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject x : each(st.getJSONArray("users"))) {
			for (JSONObject parent : parents) {
				if (x.getString("parent").equals(parent.getString("username"))) {
					r.add(x);
				}
			}
		}
		return r;
	}

	static long spent(JSONObject st, JSONObject u) throws Exception {
		long n = 0;
		for (JSONObject e : exchangesOf(st, u)) {
			n += e.getLong("coin");
		}
		return n;
	}

	// The commission an inviter has from one invitee: inviteRate of all the invitee has earned.
	static long commission(JSONObject st, JSONObject invitee) throws Exception {
		return (long) ((invitee.getLong("coins") + spent(st, invitee)) * st.getDouble("inviteRate"));
	}

	static JSONArray personInfo(JSONObject st, JSONObject u) throws Exception {
		JSONArray r = new JSONArray();
		if (u == null) {
			return r;
		}
		long yidui = spent(st, u), gain = 0;
		int steps = 0, tasks = 0;
		List<JSONObject> direct = invitees(st, Collections.singletonList(u));
		for (JSONObject x : direct) {
			gain += commission(st, x);
		}
		for (JSONObject app : each(st.getJSONArray("apps"))) {
			JSONObject t = task(u, app, false);
			steps += t == null ? 0 : t.getInt("done");
			tasks += t != null && t.getInt("done") >= steps(app).length() ? 1 : 0;
		}
		JSONObject o = new JSONObject();
		o.put("level", "" + signLevel(st, u)).put("days", "" + u.getInt("signDays"));
		o.put("allcoins", u.getLong("coins") + yidui).put("yidui", yidui).put("kedui", u.getLong("coins")).put("gain", gain);
		o.put("userimg", u.getString("userimg"));
		o.put("tasknote", "" + steps).put("processnum", "" + tasks).put("exchangenote", "" + exchangesOf(st, u).size())
				.put("invitenote", "" + direct.size()).put("jifen", "" + u.getLong("jifen"));
		o.put("QQ", u.getString("QQ")).put("phone", u.getString("phone")).put("email", u.getString("email"));
		return r.put(o);
	}

	static JSONArray exchangeNote(JSONObject st, JSONObject u, int page) throws Exception {
		JSONArray r = new JSONArray();
		if (u == null) {
			return r;
		}
		List<JSONObject> list = exchangesOf(st, u);
		Collections.reverse(list);
		for (JSONObject e : page(list, page, 20)) {
			r.put(new JSONObject().put("name", e.getString("type")).put("amount", e.getString("money") + "元")
					.put("finishtime", e.getString("time")).put("status", e.getString("status")));
		}
		return r;
	}

	static JSONObject inviteNote(JSONObject st, JSONObject u, int page) throws Exception {
		if (u == null) {
			return new JSONObject().put("invite", "").put("detail", "");
		}
		List<JSONObject> one = invitees(st, Collections.singletonList(u)), two = invitees(st, one), three = invitees(st, two);
		JSONArray detail = new JSONArray();
		for (JSONObject x : page(one, page, 20)) {
			detail.put(new JSONObject().put("ID", x.getString("username")).put("time", x.getString("regtime"))
					.put("gain", commission(st, x)));
		}
		JSONObject invite = new JSONObject().put("invite1", "" + one.size()).put("invite2", "" + two.size())
				.put("invite3", "" + three.size());
		return new JSONObject().put("invite", invite).put("detail", detail);
	}

	// ---- more ----

	// RW: all coins earned; TG: invitees; DZ: coins earned in the last 7 days; JF: points.
	static JSONArray ranking(final JSONObject st, final String type) throws Exception {
		JSONArray r = new JSONArray();
		if (!Arrays.asList("RW", "TG", "DZ", "JF").contains(type)) {
			return r;
		}
		final Map<JSONObject, Long> score = new HashMap<JSONObject, Long>();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -6);
		String weekAgo = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		List<JSONObject> users = each(st.getJSONArray("users"));
		for (JSONObject u : users) {
			long s = 0;
			if (type.equals("RW")) {
				s = u.getLong("coins") + spent(st, u);
			} else if (type.equals("TG")) {
				s = invitees(st, Collections.singletonList(u)).size();
			} else if (type.equals("JF")) {
				s = u.getLong("jifen");
			} else {
				for (JSONObject g : each(arr(u, "log"))) {
					s += g.getString("time").compareTo(weekAgo) >= 0 ? g.getLong("coin") : 0;
				}
			}
			score.put(u, s);
		}
		Collections.sort(users, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(score.get(b), score.get(a));
			}
		});
		for (int i = 0; i < users.size() && i < 50; i++) {
			long s = score.get(users.get(i));
			r.put(new JSONObject().put("rank", "" + (i + 1)).put("username", users.get(i).getString("username"))
					.put("gain", type.equals("RW") || type.equals("DZ") ? (Object) s : "" + s));
		}
		return r;
	}

	static Object edit(JSONObject st, JSONObject u, Map<String, String> p) throws Exception {
		String type = get(p, "type");
		if (type.equals("0")) {
			JSONObject other = find(st, "users", "nickname", get(p, "nickname"));
			if (u == null || (other != null && other != u)) {
				return submit("usernamefalse");
			}
			for (String k : new String[] { "nickname", "phone", "QQ", "email" }) {
				u.put(k, get(p, k));
			}
			return submit("usernametrue");
		} else if (type.equals("1")) {
			if (u == null || get(p, "newpassword").isEmpty()) {
				return submit("changefalse");
			}
			if (!u.getString("password").equals(get(p, "password"))) {
				return submit("passwordfalse");
			}
			u.put("password", get(p, "newpassword"));
			return submit("passwordtrue");
		} else if (type.equals("2")) {// ChangeUserFlag: a new account name and password, unless the name is taken
			String name = get(p, "newusername");
			JSONObject other = find(st, "users", "username", name);
			if (u == null || name.isEmpty() || get(p, "newpassword").isEmpty() || (other != null && other != u)) {
				return submit("usernamefalse");
			}
			for (JSONObject o : each(st.getJSONArray("exchanges"))) {
				if (o.getString("username").equals(u.getString("username"))) {
					o.put("username", name);
				}
			}
			for (JSONObject o : each(st.getJSONArray("users"))) {
				if (o.getString("parent").equals(u.getString("username"))) {
					o.put("parent", name);
				}
			}
			u.put("username", name);
			u.put("password", get(p, "newpassword"));
			return submit("usernametrue");
		}
		JSONArray r = new JSONArray();
		if (u != null) {
			r.put(new JSONObject().put("userID", u.getString("id")).put("nickname", u.getString("nickname"))
					.put("phone", u.getString("phone")).put("QQ", u.getString("QQ")).put("email", u.getString("email")));
		}
		return r;
	}

	// Up to downum wallpapers from Id "id" on; the client skips the ones it already has.
	static JSONArray lockScreen(JSONObject st, int id, int downum) throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject w : each(st.getJSONArray("wallpapers"))) {
			if (w.getInt("Id") < id || r.length() >= downum) {
				continue;
			}
			JSONObject app = find(st, "apps", "id", w.optString("app"));
			r.put(new JSONObject().put("Id", w.getString("Id")).put("path", FILES + w.getString("img"))
					.put("coin", w.getString("coin"))
					.put("activity", app == null ? "" : "com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info")
					.put("taskid", app == null ? "" : app.getString("id")).put("name", app == null ? "" : app.getString("name"))
					.put("size", app == null ? "" : app.getString("size")).put("icon", app == null ? "" : FILES + "icon.png")
					.put("detail", app == null ? "" : DETAIL + app.getInt("id")));
		}
		return r;
	}

	// ---- helpers ----

	static String get(Map<String, String> p, String k) {
		return p.containsKey(k) ? p.get(k) : "";
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static JSONObject submit(boolean ok) throws Exception {
		return submit(ok ? "true" : "false");
	}

	static JSONObject submit(String s) throws Exception {
		return new JSONObject().put("submit", s);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String today() {
		return now().substring(0, 10);
	}

	static JSONObject find(JSONObject st, String list, String field, String value) throws Exception {
		for (JSONObject o : each(st.getJSONArray(list))) {
			if (!value.isEmpty() && o.optString(field).equals(value)) {
				return o;
			}
		}
		return null;
	}

	static List<JSONObject> each(JSONArray a) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			r.add(a.getJSONObject(i));
		}
		return r;
	}

	static List<JSONObject> page(List<JSONObject> list, int page, int size) {
		int from = Math.max(0, page) * size;
		return from >= list.size() ? new ArrayList<JSONObject>() : list.subList(from, Math.min(list.size(), from + size));
	}

	static JSONArray arr(JSONObject o, String k) throws Exception {
		if (!o.has(k)) {
			o.put(k, new JSONArray());
		}
		return o.getJSONArray(k);
	}

	static JSONObject obj(JSONObject o, String k) throws Exception {
		if (!o.has(k)) {
			o.put(k, new JSONObject());
		}
		return o.getJSONObject(k);
	}

	static boolean has(JSONArray a, String v) {
		for (int i = 0; i < a.length(); i++) {
			if (a.optString(i).equals(v)) {
				return true;
			}
		}
		return false;
	}

	// Adds v unless it is empty or already there; true if it was added.
	static boolean add(JSONArray a, String v) {
		if (v.isEmpty() || has(a, v)) {
			return false;
		}
		a.put(v);
		return true;
	}

	static JSONArray steps(JSONObject app) throws Exception {
		return app.getJSONArray("steps");
	}

	static long totalCoins(JSONObject app) throws Exception {
		long n = 0;
		for (JSONObject s : each(steps(app))) {
			n += s.getLong("coin");
		}
		return n;
	}

	// The user's progress on a task app (steps done, download/install/finish times), made on first use if asked.
	static JSONObject task(JSONObject u, JSONObject app, boolean make) throws Exception {
		JSONObject tasks = obj(u, "tasks");
		String id = app.getString("id");
		if (!tasks.has(id) && make) {
			tasks.put(id, new JSONObject().put("done", 0));
		}
		return tasks.optJSONObject(id);
	}

	static int done(JSONObject u, JSONObject app) throws Exception {
		JSONObject t = task(u, app, false);
		return t == null ? 0 : t.getInt("done");
	}
}
