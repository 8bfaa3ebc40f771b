package host;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import server.VendorServer;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.MD5;

/**
 * The vendor server's replacement for the tests: started once per run on port 80 with fresh data, accounts made
 * as the vendor's registration makes them, and its data file read and changed as its operator would.
 */
public class Vendor {

	public static final File DATA = new File("target/vendor-server-test");
	private static VendorServer server;

	public static synchronized void up() throws IOException {
		if (server == null) {
			for (File f : DATA.listFiles() == null ? new File[0] : DATA.listFiles()) {
				f.delete();
			}
			server = VendorServer.start(80, DATA);
		}
	}

	/** Registers a merchant with its boss user; returns the server's answer {state, body}. */
	public static String[] register(String mobile, String password, String company) throws IOException {
		up();
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("mobile", mobile);
		map.put("user", "老板" + mobile.substring(7));
		map.put("password", MD5.md5(password));
		map.put("leshuaid", "");
		map.put("flag", 0);
		map.put("company", company);
		return HttpConnect.httpClientGet(Function.getHttpGetUrl("register", Function.getP(map), Function.getSign("register", map)));
	}

	public static String get(String key) throws IOException {
		return load().getProperty(key);
	}

	public static void set(String key, String value) throws IOException {
		Properties p = load();
		p.setProperty(key, value);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(DATA, "vendor-data.properties")), UTF_8)) {
			p.store(out, null);
		}
	}

	private static Properties load() throws IOException {
		Properties p = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(new File(DATA, "vendor-data.properties")), UTF_8)) {
			p.load(in);
		}
		return p;
	}
}
