/*
 * Runs each login path end to end against the vendor server's replacement: typed logins, the
 * free-use account, share login through a payment app, and the refusals. The helpers click on
 * Login, follow what it starts and answer the InitData request of a first login, so that Login
 * finishes and Screen.next can open Index. Server data lasts the whole run, so each test registers
 * its own mobile number.
 */
package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import host.Screen;
import host.Vendor;
import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.JsonParser;
import veltatia.salewell.mobile.libs.MD5;

/** The login jobs, from the Login screen through the vendor server's replacement to Index. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts with an empty SD card and no one logged in, while the server, started
		// once, keeps the accounts of earlier tests.
		Screen.newPhone();
		Vendor.up();
	}

	/** Types user and password and presses login; a first login runs InitData and hands its result back. */
	static Activity login(String user, String pass) {
		Activity login = Screen.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_pass)).setText(pass);
		return press(login, R.id.login_submit);
	}

	/** Presses a button of the Login screen and follows the login it starts, through InitData on a first login. */
	static Activity press(Activity login, int button) {
		if (login.isFinishing()) {
			return login; // someone is logged in already: Login went straight on to Index
		}
		// Empties the records of screens started before the click, so the peeks below see only
		// what this click starts.
		while (Screen.started(login) != null) {
		}
		ShadowToast.reset();
		login.findViewById(button).performClick();
		// Three outcomes end the wait: Login finishing, a new screen being started, or a refusal
		// tip.
		Screen.waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null || Screen.hasTip());
		IntentForResult init = shadowOf(login).peekNextStartedActivityForResult();
		// Request code 0 marks the InitData run of a first login; it is run to its end and its
		// result handed back, after which Login finishes.
		if (init != null && init.requestCode == 0) {
			Screen.answer(login, Screen.started(login));
			Screen.waitFor(login::isFinishing);
		}
		return login;
	}

	/**
	 * Reads the first column of the first row, so the query must return a row; the helper's
	 * database is closed after each call.
	 */
	static int count(String sql) {
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = dh.getDb().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		dh.getDb().close();
		dh.close();
		return n;
	}

	@Test
	public void firstLoginOnNewDeviceLoadsTheMerchantAndOpensIndexForTheUserWhoTyped() throws Exception {
		// The register reply's mesg begins with the merchant id before its first comma, and seq.u
		// holds the boss's user number, used to find the store the cashier joins.
		String merchant = JsonParser.parseHttpRes(Vendor.register("13911110001", "pass01", "一号小店")[1]).getString("mesg").split(",")[0];
		String boss = Vendor.get("seq.u");
		// a cashier whose permissions open sales only, as the boss's staff page sets them on the server
		for (String[] kv : new String[][] {{"merchant", merchant}, {"store", Vendor.get("u." + boss + ".store")},
				{"user", "13911110011"}, {"password", MD5.md5("cash11")}, {"contact", "收银员"}, {"mobile", "13911110011"},
				{"post", "收银"}, {"purview", "1"}, {"usertype", "0"}, {"addtime", "2026-01-01 00:00:00"}, {"valid", "1"}}) {
			Vendor.set("u.900." + kv[0], kv[1]);
		}
		Activity login = login("13911110011", "cash11");
		assertTrue(login.isFinishing());
		Activity index = Screen.next(login);
		assertEquals(Index.class, index.getClass());
		// The login belongs to the cashier who typed, not to the boss whose merchant was loaded.
		assertEquals("13911110011", UserAuth.getLoginInfo().getString("user"));
		assertEquals(1, count("select count(*) from DT_CompanyInfo where ci_mobile='13911110001'"));
		assertEquals(1, count("select count(*) from DT_MerchantStore"));
		assertEquals(2, count("select count(*) from DT_MerchantUser where mu_valid=1"));
		// With purview 1, only the sales entry on Index is clickable.
		assertTrue(index.findViewById(R.id.iv_sale).isClickable());
		assertFalse(index.findViewById(R.id.iv_pur).isClickable());
		assertFalse(index.findViewById(R.id.iv_report).isClickable());
	}

	@Test
	public void laterLoginChecksOnlineAndOpensIndex() throws Exception {
		Vendor.register("13911110002", "pass02", "二号小店");
		// The first login loads the merchant; after logout, the second login must go straight to
		// Index with no InitData request.
		Screen.next(login("13911110002", "pass02"));
		UserAuth.clearLogin();
		Activity login = login("13911110002", "pass02");
		Intent next = Screen.started(login).intent;
		assertEquals(Index.class.getName(), next.getComponent().getClassName());
		assertTrue(Vendor.get("key." + UserAuth.getLoginInfo().getInt("id")) != null);
	}

	@Test
	public void refusalsShowTheirOwnMessages() throws Exception {
		String merchant = JsonParser.parseHttpRes(Vendor.register("13911110003", "pass03", "三号小店")[1]).getString("mesg").split(",")[0];
		// Each refusal shows its own tip: a 7-digit user name, an empty password, an unregistered
		// number and a wrong password.
		login("1391111", "pass03");
		assertEquals("请输入正确的用户名！", Screen.lastTip());
		login("13911110003", "");
		assertEquals("请输入正确的密码！", Screen.lastTip());
		login("13911119999", "pass03");
		assertEquals("账号未注册！", Screen.lastTip());
		login("13911110003", "wrong");
		assertEquals("密码错误！", Screen.lastTip());
		// the server refuses a request whose sign does not match
		java.util.Map<String, Object> p = new java.util.HashMap<String, Object>();
		p.put("user", "13911110003");
		// The sign 0 does not match these parameters, so the server answers with state -2.
		String url = Function.getHttpGetUrl("login", Function.getP(p), "0");
		assertEquals("{\"state\":-2,\"mesg\":\"-2\"}", HttpConnect.httpClientGet(url)[1]);

		Screen.next(login("13911110003", "pass03"));
		UserAuth.clearLogin();
		// Once the merchant's data is on this phone, an unknown user gets the user-or-password tip
		// rather than the unregistered one.
		login("13911118888", "pass03");
		assertEquals("用户名或密码错误！", Screen.lastTip());

		// An expiry in the past makes the next login show the renewal tip, start a view intent and
		// leave Login open.
		Vendor.set("m." + merchant + ".expire", "2020-01-01");
		Activity expired = login("13911110003", "pass03");
		assertEquals("账户已过有效期，请续费！", Screen.lastTip());
		assertEquals(Intent.ACTION_VIEW, Screen.started(expired).intent.getAction());
		assertFalse(expired.isFinishing());
	}

	@Test
	public void freeUseLogsInWithTheSharedAccount() throws Exception {
		Vendor.register("13800000000", "000000", "体验店");
		// The free-use button needs no typing and logs in with the shared account, which is
		// registered first because the server starts with fresh data.
		Activity login = press(Screen.open(new Intent(RuntimeEnvironment.getApplication(), Login.class)), R.id.login_freeuse);
		assertEquals(Index.class, Screen.next(login).getClass());
		assertEquals("13800000000", UserAuth.getLoginInfo().getString("user"));
	}

	@Test
	public void registerAndForgetOpenTheirPagesAndGoBack() {
		Activity login = Screen.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		// Both buttons open a web page at an https address; its back button finishes the page, and
		// the same Login serves the next round.
		for (int button : new int[] {R.id.login_register, R.id.login_forgetPass}) {
			login.findViewById(button).performClick();
			Activity page = Screen.next(login);
			WebView web = page.findViewById(R.id.mwebview);
			Screen.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
			assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://"));
			page.findViewById(R.id.register_back_login).performClick();
			assertTrue(page.isFinishing());
		}
	}

	/** The payment app's signed reply to the share login call. */
	private static Intent payAppReply(String userName) {
		// TreeMap puts the fields in key order for both the extras and the signature, which the
		// app's own createInputParamSign makes, so the share screen takes the reply as the payment
		// app's.
		Map<String, String> sign = new TreeMap<String, String>();
		sign.put("call_for", "1");
		sign.put("user_name", userName);
		sign.put("token", "t" + userName);
		sign.put("error_code", "0");
		Intent reply = new Intent();
		for (Map.Entry<String, String> e : sign.entrySet()) {
			reply.putExtra(e.getKey(), e.getValue());
		}
		return reply.putExtra("openpos_sign", ShareLoginReturn.createInputParamSign(sign, "YOUR_OPENPOS_SIGN_KEY"));
	}

	/** Share login: Login -> ShareLoginReturn -> payment app; returns the share screen after the app's reply. */
	private static Activity shareLogin(Activity login, String userName) {
		// Login starts the share screen, which starts the payment app's activity; the test plays
		// the payment app by handing back RESULT_OK with the signed reply.
		login.findViewById(R.id.sharelogin).performClick();
		IntentForResult shareRequest = Screen.started(login);
		Activity share = Screen.open(shareRequest.intent);
		IntentForResult payApp = Screen.started(share);
		assertEquals("com.yeahka.mach.android.openpos.CallFromApp", payApp.intent.getComponent().getClassName());
		shadowOf(share).receiveResult(payApp.intent, Activity.RESULT_OK, payAppReply(userName));
		return share;
	}

	@Test
	public void shareLoginRegistersANewShopThenLogsAKnownOneIn() {
		PackageInfo payApp = new PackageInfo();
		payApp.packageName = "com.yeahka.mach.android.openpos";
		payApp.applicationInfo = new ApplicationInfo();
		payApp.applicationInfo.packageName = payApp.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(payApp);

		Activity login = Screen.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		Activity share = shareLogin(login, "ls10001");
		// An unknown user name brings up a form that asks for a phone number and a shop name
		// before the shop is made.
		Screen.waitFor(() -> share.findViewById(R.id.share_login_phone) != null);
		((EditText) share.findViewById(R.id.share_login_phone)).setText("13911110005");
		((EditText) share.findViewById(R.id.share_login_shopname)).setText("共享小店");
		share.findViewById(R.id.share_login_down).performClick();
		Screen.waitFor(share::isFinishing);
		// The share screen's result goes back to Login, which then starts InitData for the new
		// shop's first login.
		shadowOf(login).receiveResult(new Intent(login, ShareLoginReturn.class), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		Screen.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
		Screen.answer(login, Screen.started(login));
		Screen.waitFor(login::isFinishing);
		assertEquals(Index.class, Screen.next(login).getClass());
		assertEquals("13911110005", UserAuth.getLoginInfo().getString("user"));

		UserAuth.clearLogin();
		Activity again = Screen.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		// The same user name is now known, so the share screen finishes without a form and Login
		// goes on to Index with no InitData run.
		Activity known = shareLogin(again, "ls10001");
		Screen.waitFor(known::isFinishing);
		shadowOf(again).receiveResult(new Intent(again, ShareLoginReturn.class), shadowOf(known).getResultCode(), shadowOf(known).getResultIntent());
		Screen.waitFor(again::isFinishing);
		assertEquals(Index.class, Screen.next(again).getClass());
		assertEquals("13911110005", UserAuth.getLoginInfo().getString("user"));
	}
}
