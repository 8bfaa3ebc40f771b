/*
 * Stand-in for the vendor's HTTP server, which can't be had. It answers the calls the app makes to
 * www.shop.example, www.app-server.example, www.shop-server.example and www.vendor.example (stubs/hosts
 * points them here). Its data (app version, merchants, stores, users with md5 passwords, the login keys
 * it issued, authorization and pay codes) is one properties file, vendor-data.properties, in the data
 * directory: loaded at start, saved on every change. Uploaded backups are kept beside it in
 * backups/<merchantid>/.
 *
 * Start: java -cp <classes> server.VendorServer [port=80] [dataDir=vendor-data]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class VendorServer implements HttpHandler {
	private static final String SEP = "#@|^*^|@#";
	private static final int DAYS_FREE_USER = 30;	// Config._DAYS_FREE_USER
	private static final String MD5_RE = "[0-9a-f]{32}";
	private static final Pattern P_ITEM = Pattern.compile("\"([^\"]*)\":(?:\"(.*?)\"|(-?[0-9.]+))(?=,\"|}$)");

	private final HttpServer mServer;
	private final File mDir;
	private final File mDataFile;
	private final Properties mData = new Properties();
	private final SecureRandom mRandom = new SecureRandom();
	private long mStamp;

	public static VendorServer start(int port, File dataDir) throws IOException {
		return new VendorServer(port, dataDir);
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80, new File(args.length > 1 ? args[1] : "vendor-data"));
	}

	private VendorServer(int port, File dataDir) throws IOException {
		mDir = dataDir;
		mDir.mkdirs();
		mDataFile = new File(mDir, "vendor-data.properties");
		if (mDataFile.exists()) {
			load();
		} else {
			seed();
		}
		mServer = HttpServer.create(new InetSocketAddress(port), 0);
		mServer.createContext("/pages/interface/", this);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Reads the data file (also when it was changed from outside since it was last read or written). */
	private void load() throws IOException {
		mData.clear();
		try (Reader r = new InputStreamReader(new FileInputStream(mDataFile), UTF_8)) {
			mData.load(r);
		}
		mStamp = mDataFile.lastModified();
	}

	/** First start: the app version on offer; accounts come only through register. */
	private void seed() throws IOException {
		put("app", "versioncode", "1", "versionname", "1.0", "notes", "", "minversion", "0", "apk", "Veltatia_Mobile.apk");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			if (mDataFile.exists() && mDataFile.lastModified() != mStamp) {
				load();
			}
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String act = v(q, "act");
			if ("POST".equals(ex.getRequestMethod()) && (act.equals("authno") || act.equals("chkpwd"))) {
				Map<String, String> f = params(new String(ex.getRequestBody().readAllBytes(), UTF_8));
				send(ex, 200, act.equals("authno") ? authno(f) : chkpwd(f));
				return;
			}
			String p = v(q, "p");
			boolean file = act.equals("initApp") || act.equals("downLoad") || act.equals("downloadApk");
			if (!md5("act=" + act + "&p=" + p + "&key=YOUR_SIGN_KEY").equals(q.get("sign"))) {
				send(ex, file ? 403 : 200, fail(-2));
				return;
			}
			Map<String, String> m = new HashMap<String, String>();
			for (Matcher x = P_ITEM.matcher(p); x.find(); ) {
				m.put(x.group(1), x.group(2) != null ? x.group(2) : x.group(3));
			}
			String body = null;
			switch (act) {
				case "login": body = login(m); break;
				case "register": body = register(m, ex); break;
				case "leshuaLogin": body = leshuaLogin(m); break;
				case "addUser": body = addUser(m); break;
				case "editUser": body = editUser(m); break;
				case "getVersion": body = getVersion(m); break;
				case "versionInfo": body = json(apk().isFile() ? 1 : 0, get("app.versionname") + "|" + get("app.notes")); break;
				case "uploadFile": body = uploadFile(m, ex); break;
				case "resume": body = resume(m); break;
				case "sendPayValidCode": body = sendPayValidCode(m); break;
				case "initApp": sendFile(ex, initApp(m), "text/plain; charset=UTF-8"); return;
				case "downLoad": sendFile(ex, downLoad(m), "text/plain; charset=UTF-8"); return;
				case "downloadApk": sendFile(ex, apk().isFile() ? Files.readAllBytes(apk().toPath()) : null, "application/vnd.android.package-archive"); return;
			}
			send(ex, body == null ? 404 : 200, body == null ? fail(-2) : body);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, fail(-1));
		} finally {
			ex.close();
		}
	}

	// ---- acts ----

	private String login(Map<String, String> p) {
		String user = v(p, "user"), pass = v(p, "password");
		if (user.isEmpty() || pass.isEmpty()) {
			return fail(-2);
		}
		// flag 1: the device has no company yet and sends the typed user as merchantid
		String uid = find("u", "user", user, "1".equals(v(p, "flag")) ? null : v(p, "merchantid"));
		if (uid == null) {
			return fail(-4);
		}
		String mid = get("u." + uid + ".merchant"), sid = get("u." + uid + ".store");
		if (!pass.equals(get("u." + uid + ".password"))) {
			return fail(-5);
		}
		if (!valid("u", uid) || !valid("m", mid)) {
			return fail(-6);
		}
		int days = daysLeft(mid);
		if (days <= 0) {
			return fail(-3);
		}
		String key = md5(uid + ":" + System.nanoTime() + ":" + mRandom.nextLong());
		mData.setProperty("key." + uid, key);
		if (!save()) {
			return fail(-1);
		}
		boolean paid = "1".equals(get("m." + mid + ".paid"));
		int forced = num("app.minversion") > toInt(v(p, "versioncode")) ? 1 : 0;
		return json(1, key + "," + mid + "," + pass + "," + get("m." + mid + ".serverip") + "," + days + ","
				+ num("app.versioncode") + "," + forced + "," + num("s." + sid + ".valid") + "," + num("m." + mid + ".parentid")
				+ "," + (!paid && days <= 7 ? 1 : 0) + "," + (paid && days <= 7 ? 1 : 0));
	}

	/** register: flag 1 comes from the share login (password is md5(leshuaid)), otherwise password is the md5. */
	private String register(Map<String, String> p, HttpExchange ex) {
		String mobile = v(p, "mobile"), leshua = v(p, "leshuaid");
		boolean share = "1".equals(v(p, "flag"));
		String pass = share ? md5(leshua) : v(p, "password");
		if (!mobile.matches("\\d{11}") || !pass.matches(MD5_RE) || (share && leshua.isEmpty())) {
			return fail(-2);
		}
		if (find("u", "user", mobile, null) != null || (!leshua.isEmpty() && find("m", "leshuaid", leshua, null) != null)) {
			return json(0, "exists");
		}
		String contact = v(p, "user").isEmpty() ? mobile : v(p, "user");
		String mid = newMerchant(mobile, contact, pass, leshua, v(p, "company"), v(ex.getRequestHeaders(), "Host").replaceAll(":.*", ""));
		return mid == null ? fail(-1) : json(1, mid + "," + mobile);
	}

	/** mesg: merchantid,mobile of the merchant registered with that leshuaid; 0,0 when there is none. */
	private String leshuaLogin(Map<String, String> p) {
		String mid = v(p, "leshuaid").isEmpty() ? null : find("m", "leshuaid", v(p, "leshuaid"), null);
		return mid == null ? json(1, "0,0") : json(1, mid + "," + get("m." + mid + ".mobile"));
	}

	private String addUser(Map<String, String> p) {
		String mid = v(p, "merchantid"), sid = v(p, "storeid"), user = v(p, "user"), pass = v(p, "password");
		if (!known("m", mid) || !mid.equals(get("s." + sid + ".merchant")) || !user.matches("\\d{11}") || !pass.matches(MD5_RE)) {
			return fail(-2);
		}
		if (find("u", "user", user, null) != null) {
			return json(0, "user exists");
		}
		String uid = newUser(mid, sid, user, pass, v(p, "contact"), v(p, "mobile"), v(p, "post"), v(p, "purview"), "0");
		return save() ? json(1, uid + "," + pass) : fail(-1);
	}

	private String editUser(Map<String, String> p) {
		String uid = v(p, "id"), user = v(p, "user"), pass = v(p, "password"), other = find("u", "user", user, null);
		if (!known("u", uid) || !v(p, "merchantid").equals(get("u." + uid + ".merchant")) || !v(p, "storeid").equals(get("u." + uid + ".store"))
				|| !user.matches("\\d{11}") || !(pass.isEmpty() || pass.matches(MD5_RE))) {
			return fail(-2);
		}
		if (other != null && !other.equals(uid)) {
			return json(0, "user exists");
		}
		put("u." + uid, "user", user, "contact", v(p, "contact"), "mobile", v(p, "mobile"), "post", v(p, "post"), "purview", v(p, "purview"));
		if (!pass.isEmpty()) {
			put("u." + uid, "password", pass);
		}
		return save() ? json(1, uid + "," + pass) : fail(-1);
	}

	/** state 1 and versioncode_versionname when the offered version is newer than the caller's. */
	private String getVersion(Map<String, String> p) {
		int version = num("app.versioncode");
		return json(version > toInt(v(p, "version")) ? 1 : 0, version + "_" + get("app.versionname"));
	}

	/** Body: the zip written by UploadData (multipart/form-data or raw), holding CreateSqlFile's signed backup. */
	private String uploadFile(Map<String, String> p, HttpExchange ex) throws IOException {
		String mid = v(p, "merchantid"), date = v(p, "date");
		if (!known("m", mid) || !mid.equals(get("u." + v(p, "userid") + ".merchant")) || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
			return fail(-2);
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = v(ex.getRequestHeaders(), "Content-Type"), s = new String(body, ISO_8859_1);
		int b = type.indexOf("boundary="), start = s.indexOf("\r\n\r\n", s.indexOf("filename="));
		if (b >= 0 && start >= 0) {
			int end = s.indexOf("\r\n--" + type.substring(b + 9).replace("\"", ""), start + 4);
			body = s.substring(start + 4, end < 0 ? s.length() : end).getBytes(ISO_8859_1);
		}
		String text = null;
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(body))) {
			for (ZipEntry e; text == null && (e = z.getNextEntry()) != null; ) {
				text = e.isDirectory() ? null : new String(z.readAllBytes(), UTF_8);
			}
		}
		String[] part = text == null ? new String[0] : text.trim().split(Pattern.quote(SEP));
		if (part.length != 3 || !part[0].equals(part[2]) || !part[0].equals(md5(part[1] + "YOUR_SIGN_KEY"))) {
			return fail(-7);
		}
		File f = new File(mDir, "backups/" + mid + "/veltatia_sql_" + date.replace("-", "") + "_" + mid + ".txt");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(UTF_8));
		return json(1, f.getName());
	}

	/** mesg: time|name of the merchant's stored backups, newest first. */
	private String resume(Map<String, String> p) {
		String mid = v(p, "merchantid");
		File[] files = known("m", mid) ? new File(mDir, "backups/" + mid).listFiles() : null;
		if (files == null || files.length == 0) {
			return json(0, "");
		}
		Arrays.sort(files, (a, c) -> Long.compare(c.lastModified(), a.lastModified()));
		StringBuilder sb = new StringBuilder();
		for (File f : files) {
			sb.append(sb.length() > 0 ? "," : "").append(time(f.lastModified())).append("|").append(f.getName());
		}
		return json(1, sb.toString());
	}

	/** A new code for the store's pay settings; the real server texts it to the company mobile, here mesg carries it. */
	private String sendPayValidCode(Map<String, String> p) {
		String mid = v(p, "merchantid");
		if (!known("m", mid) || !mid.equals(get("s." + v(p, "storeid") + ".merchant")) || !v(p, "mobile").equals(get("m." + mid + ".mobile"))) {
			return fail(-2);
		}
		String code = String.format("%06d", mRandom.nextInt(1000000));
		put("paycode", mid, code);
		return save() ? json(1, code) : fail(-1);
	}

	/** Stores the authorization codes AuthCode made for a store. */
	private String authno(Map<String, String> f) {
		String mid = v(f, "MERCHANTID"), sid = v(f, "STOREID"), user = v(f, "MOBILE"), codes = v(f, "AUTHNO");
		if (!mid.equals(get("s." + sid + ".merchant")) || find("u", "user", user, mid) == null || !codes.matches("\\d+(,\\d+)*")) {
			return fail(-2);
		}
		for (String c : codes.split(",")) {
			put("code." + mid + "." + sid, c, user);
		}
		return save() ? json(1, "" + codes.split(",").length) : fail(-1);
	}

	/** Checks a user's password; SIGN is md5 of the fields with the login key this server issued. */
	private String chkpwd(Map<String, String> f) {
		String mid = v(f, "MERCHANTID"), sid = v(f, "STOREID"), user = v(f, "USER"), pass = v(f, "PASSWORD");
		if (mid.isEmpty() || sid.isEmpty() || user.isEmpty() || pass.isEmpty()) {
			return fail(-2);
		}
		String uid = find("u", "user", user, mid);
		if (uid == null) {
			return fail(-4);
		}
		String key = get("key." + uid);
		if (key.isEmpty() || !md5("USER=" + user + "&MERCHANTID=" + mid + "&STOREID=" + sid + "&PASSWORD=" + pass + "&KEY=" + key).equals(v(f, "SIGN"))) {
			return fail(-7);
		}
		if (!sid.equals(get("u." + uid + ".store"))) {
			return fail(-2);
		}
		if (!pass.equals(get("u." + uid + ".password"))) {
			return fail(-5);
		}
		if (!valid("u", uid) || !valid("m", mid)) {
			return fail(-6);
		}
		return daysLeft(mid) <= 0 ? fail(-3) : json(1, "1");
	}

	/** The merchant's company, stores and users as SQL for InitData. */
	private byte[] initApp(Map<String, String> p) {
		String mid = v(p, "merchantid"), m = "m." + mid + ".";
		if (!known("m", mid)) {
			return null;
		}
		List<String> sql = new ArrayList<String>();
		sql.add(insert("DT_CompanyInfo", "ci_id", mid, "ci_merchantid", mid, "ci_company", get(m + "company"), "ci_contact", get(m + "contact"),
				"ci_mobile", get(m + "mobile"), "ci_email", get(m + "email"), "ci_serverip", get(m + "serverip"), "ci_effective", get(m + "addtime").replaceAll(" .*", ""),
				"ci_expiration", get(m + "expire"), "ci_addtime", get(m + "addtime"), "ci_valid", get(m + "valid")));
		for (String sid : ids("s", mid)) {
			String s = "s." + sid + ".";
			sql.add(insert("DT_MerchantStore", "ms_id", sid, "ms_merchantid", mid, "ms_storename", get(s + "name"), "ms_contact", get(m + "contact"),
					"ms_mobile", get(m + "mobile"), "ms_validdate", get(m + "expire"), "ms_addtime", get(s + "addtime"), "ms_valid", get(s + "valid")));
		}
		for (String uid : ids("u", mid)) {
			String u = "u." + uid + ".";
			sql.add(insert("DT_MerchantUser", "mu_id", uid, "mu_user", get(u + "user"), "mu_password", get(u + "password"), "mu_usertype", get(u + "usertype"),
					"mu_merchantid", mid, "mu_storeid", get(u + "store"), "mu_purview", get(u + "purview"), "mu_contact", get(u + "contact"),
					"mu_mobile", get(u + "mobile"), "mu_post", get(u + "post"), "mu_addtime", get(u + "addtime"), "mu_valid", get(u + "valid")));
		}
		return signed(String.join("{_LESHOUSQL_}", sql));
	}

	/** A stored backup, re-signed for DownloadData (which reads it with the line breaks dropped). */
	private byte[] downLoad(Map<String, String> p) throws IOException {
		String mid = v(p, "merchantid"), name = v(p, "filename").replaceAll(".*/", "");
		File f = new File(mDir, "backups/" + mid + "/" + name);
		if (!known("m", mid) || !name.matches("veltatia_sql_\\d{8}_" + mid + "\\.txt") || !f.isFile()) {
			return null;
		}
		String[] part = new String(Files.readAllBytes(f.toPath()), UTF_8).trim().split(Pattern.quote(SEP));
		return signed(part[1].replaceAll("[\r\n]", ""));
	}

	// ---- data ----

	private String newMerchant(String mobile, String contact, String pass, String leshua, String company, String serverip) {
		String mid = next("m"), sid = next("s"), now = time(System.currentTimeMillis());
		String name = company.isEmpty() ? mobile : company;
		put("m." + mid, "company", name, "contact", contact, "mobile", mobile, "email", "", "leshuaid", leshua, "serverip", serverip,
				"addtime", now, "expire", LocalDate.now().plusDays(DAYS_FREE_USER).toString(), "paid", "0", "parentid", "0", "valid", "1");
		put("s." + sid, "merchant", mid, "name", name, "addtime", now, "valid", "1");
		newUser(mid, sid, mobile, pass, contact, mobile, "", "31", "1");
		return save() ? mid : null;
	}

	private String newUser(String mid, String sid, String user, String pass, String contact, String mobile, String post, String purview, String type) {
		String uid = next("u");
		put("u." + uid, "merchant", mid, "store", sid, "user", user, "password", pass, "contact", contact, "mobile", mobile, "post", post,
				"purview", purview, "usertype", type, "addtime", time(System.currentTimeMillis()), "valid", "1");
		return uid;
	}

	private String next(String kind) {
		String id = "" + (num("seq." + kind) + 1);
		mData.setProperty("seq." + kind, id);
		return id;
	}

	private void put(String prefix, String... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			mData.setProperty(prefix + "." + kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
	}

	private String get(String key) {
		return mData.getProperty(key, "");
	}

	private int num(String key) {
		return toInt(get(key));
	}

	private boolean known(String kind, String id) {
		return id.matches("\\d+") && !get(kind + "." + id + ".valid").isEmpty();
	}

	private boolean valid(String kind, String id) {
		return "1".equals(get(kind + "." + id + ".valid"));
	}

	/** Ids of one kind (of one merchant when mid is given), in ascending order. */
	private List<String> ids(String kind, String mid) {
		List<Integer> ids = new ArrayList<Integer>();
		for (String k : mData.stringPropertyNames()) {
			if (k.matches(kind + "\\.\\d+\\.valid") && (mid == null || mid.equals(get(k.replace(".valid", ".merchant"))))) {
				ids.add(Integer.valueOf(k.split("\\.")[1]));
			}
		}
		ids.sort(null);
		List<String> out = new ArrayList<String>();
		for (Integer i : ids) {
			out.add("" + i);
		}
		return out;
	}

	private String find(String kind, String field, String value, String mid) {
		for (String id : ids(kind, mid)) {
			if (get(kind + "." + id + "." + field).equals(value)) {
				return id;
			}
		}
		return null;
	}

	private int daysLeft(String mid) {
		return (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(get("m." + mid + ".expire")));
	}

	private File apk() {
		File f = new File(get("app.apk"));
		return f.isAbsolute() ? f : new File(mDir, get("app.apk"));
	}

	/** Writes the data file, sorted, in the properties format it is loaded with. */
	private boolean save() {
		StringBuilder sb = new StringBuilder("# stand-in for the vendor's server: its data\n");
		for (String k : new TreeSet<String>(mData.stringPropertyNames())) {
			sb.append(k).append('=').append(get(k).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replaceAll("^\\s", "\\\\$0")).append('\n');
		}
		try {
			Files.write(mDataFile.toPath(), sb.toString().getBytes(UTF_8));
			mStamp = mDataFile.lastModified();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// ---- helpers ----

	private static String insert(String table, String... kv) {
		StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			cols.append(i > 0 ? "," : "").append(kv[i]);
			vals.append(i > 0 ? "," : "").append("'").append(kv[i + 1].replaceAll("[\r\n]", "").replace("'", "''")).append("'");
		}
		return "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ")";
	}

	private static byte[] signed(String sql) {
		String md5 = md5(sql + "SIGN_KEY_PLACEHOLDER");
		return (md5 + SEP + sql + SEP + md5).getBytes(UTF_8);
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
		return m;
	}

	private static String v(Map<String, ?> m, String key) {
		Object o = m.get(key);
		return o == null ? "" : o instanceof List ? "" + ((List<?>) o).get(0) : "" + o;
	}

	private static int toInt(String s) {
		return s.matches("-?\\d{1,9}") ? Integer.parseInt(s) : 0;
	}

	private static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	private static String json(int state, String mesg) {
		return "{\"state\":" + state + ",\"mesg\":\"" + mesg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\"}";
	}

	private static String fail(int code) {
		return json(code, "" + code);
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] b = json.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}

	private static void sendFile(HttpExchange ex, byte[] body, String type) throws IOException {
		if (body == null) {
			send(ex, 404, fail(-4));
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}
}
