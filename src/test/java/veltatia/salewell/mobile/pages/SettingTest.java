/*
 * Robolectric tests that drive the settings module opened from Index: backing data up to the
 * vendor, restoring the latest backup, and saving the payment account. settings() logs in and
 * builds the page, keeping its controller in the shared field, which confirmAndRun then pauses and
 * resumes around the screen the page starts for a result; settings() must therefore run before
 * confirmAndRun or backup. Checks read the vendor's stored backup files through serverBackup and
 * parts. sql writes the app database directly to set up or alter rows between steps.
 */
package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Screen.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.Screen;
import host.SdCard;
import host.Vendor;
import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.MD5;
import veltatia.salewell.mobile.pages.lib.VeltatiaIntentService;

/** Settings (Index's upload button): backup and restore, and the payment account. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * Separates the sign from the statements in a stored backup; parts quotes it because it holds
	 * regex metacharacters such as | ^ and *.
	 */
	private static final String SEP = "#@|^*^|@#";
	/**
	 * Controller of the most recent page built by settings(); confirmAndRun and the tests pause,
	 * resume and stop it through this field.
	 */
	private ActivityController<Main> settings;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from a new phone and a started vendor.
		Screen.newPhone();
		Vendor.up();
	}

	/** Logs in and opens the settings module from Index, kept as a controller so it can pause while a screen is over it. */
	Main settings(String user, String pass) {
		// Clears recorded toasts, so a tip checked later comes from this page and not from the
		// login.
		ShadowToast.reset();
		Activity index = Screen.next(LoginTest.login(user, pass));
		index.findViewById(R.id.iv_upload).performClick();
		// The upload button starts the settings activity; its intent is replayed into a controller
		// that runs the full create-to-resume setup.
		settings = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup();
		Main main = settings.get();
		// The content is waited for, so callers can find its buttons.
		Screen.waitFor(() -> main.findViewById(R.id.systemsSetting_content).isShown());
		return main;
	}

	/** Confirms a button's dialog and runs the screen it starts for a result over the paused page; returns that screen. */
	Activity confirmAndRun(Main main, int button) {
		ShadowToast.reset();
		main.findViewById(button).performClick();
		// The click opens a confirm dialog; its positive button does the work that starts the
		// result screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The started screen may appear only after asynchronous work, so this polls until one is
		// recorded.
		Screen.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Pausing mirrors Android while another screen covers the page; the page is resumed only
		// after it has the result.
		settings.pause();
		Activity screen = Screen.open(started.intent);
		// The upload screen shows its own dialog that must be confirmed before it finishes; the
		// restore screen finishes without one.
		if (screen.getClass().getSimpleName().equals("UploadData")) {
			Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		Screen.waitFor(screen::isFinishing);
		// Hands the finished screen's code and data back to the page as onActivityResult would.
		shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settings.resume();
		return screen;
	}

	String backup(Main main) {
		Activity upload = confirmAndRun(main, R.id.systemsSetting_upload);
		// The upload's outcome is the last alert dialog shown, so its message is the value the
		// tests compare.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The merchant id keys both the preferences and the backup paths below.
	 */
	static int mid() {
		return UserAuth.getLoginInfo().getInt("merchantid");
	}

	static String now(long offsetMinutes) {
		// The offset is in minutes at 60000 ms each, so now(-31) is a timestamp 31 minutes in the
		// past.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMinutes * 60000));
	}

	static File serverBackup(String day) {
		// Only the first ten characters (yyyy-MM-dd) are used, with the dashes dropped; for
		// merchant 7 this gives backups/7/veltatia_sql_yyyyMMdd_7.txt.
		return new File(Vendor.DATA, "backups/" + mid() + "/veltatia_sql_" + day.substring(0, 10).replace("-", "") + "_" + mid() + ".txt");
	}

	/** A stored backup's parts: sign, statements, sign. */
	static String[] parts(File backup) throws Exception {
		// Trimmed before the split, so trailing whitespace does not end up in the last sign.
		return new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).trim().split(Pattern.quote(SEP));
	}

	static void sql(String sql) {
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Both the database and the helper are closed after the statement, so the test leaves no
		// connection open alongside the app's.
		dh.getDb().execSQL(sql);
		dh.getDb().close();
		dh.close();
	}

	/**
	 * Checks the stored file's layout, that no local copy is left behind, and that the backup
	 * limit is measured from the stored last-upload time.
	 */
	@Test
	public void backupUploadsTheSignedTablesOnceIn30Minutes() throws Exception {
		Vendor.register("13970000071", "boss71", "七十一号店");
		Main main = settings("13970000071", "boss71");
		assertEquals("数据备份成功！", backup(main));
		assertTrue(text(main, R.id.systemsSetting_zjsc_time).startsWith(now(0).substring(0, 10)));
		String[] part = parts(serverBackup(now(0)));
		assertEquals(3, part.length);
		// The file is sign, statements, sign, with both signs equal to the MD5 of the statements
		// plus the key.
		assertEquals(part[0], part[2]);
		assertEquals(MD5.md5(part[1] + "YOUR_SIGN_KEY"), part[0]);
		assertTrue(part[1].startsWith("INSERT INTO DT_CompanyInfo ("));
		// Statements are joined by {_LESHOUSQL_}, begin with company info and have no trailing
		// separator.
		assertTrue(part[1].contains("{_LESHOUSQL_}INSERT INTO DT_MerchantUser ("));
		assertTrue(part[1].contains("'13970000071'"));
		assertFalse(part[1].endsWith("{_LESHOUSQL_}"));
		// No veltatia_sql_ file may remain in the sd card folder after the upload.
		assertEquals(0, new File(SdCard.ROOT, "com.veltatia").list((d, n) -> n.startsWith("veltatia_sql_")).length);

		assertEquals("备份过于频繁，请30分钟后再试！", backup(main));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		String firstLogin = prefs.getString("_SHARED_FIRST_LOGIN_DAY_" + mid(), null);
		// Rewriting the stored time moves the limit: 30 minutes ago is still refused, 31 minutes
		// ago succeeds.
		prefs.edit().putString("veltatia.salewell.mobile.lately_upload_date_" + mid(), now(-30)).commit();
		assertEquals("备份过于频繁，请30分钟后再试！", backup(main));
		prefs.edit().putString("veltatia.salewell.mobile.lately_upload_date_" + mid(), now(-31)).commit();
		assertEquals("数据备份成功！", backup(main));
		// A backup must not change the first-login day.
		assertEquals(firstLogin, prefs.getString("_SHARED_FIRST_LOGIN_DAY_" + mid(), null));
	}

	/**
	 * Moves a backup to yesterday, restarts the app, then restores and checks that a failing
	 * backup changes nothing.
	 */
	@Test
	public void restoreBringsBackTheLatestBackup() throws Exception {
		Vendor.register("13970000081", "boss81", "八十一号店");
		// The latest-backup URL and time are static, so they are cleared here to make the page
		// load them anew.
		SystemsSetting.LASTDATA_URL = SystemsSetting.LASTDATA_TIME = null;
		Main main = settings("13970000081", "boss81");
		sql("insert into DT_MemberDiscount (md_merchantid, md_storeid, md_type, md_item, md_title, md_valid) values (" + mid() + ", "
				+ UserAuth.getLoginInfo().getInt("storeid") + ", 1, 'A', '折扣优惠', 1)");
		assertEquals("数据备份成功！", backup(main));
		Screen.waitFor(() -> SystemsSetting.LASTDATA_URL != null);
		// that backup was yesterday's; the app is started anew today
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
		// Today's file is renamed to yesterday's name and its date, the upload time and the
		// statics are set back, so the restarted app sees yesterday's backup as the latest.
		File old = serverBackup(yesterday);
		assertTrue(serverBackup(now(0)).renameTo(old));
		old.setLastModified(System.currentTimeMillis() - 86400000L);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("veltatia.salewell.mobile.lately_upload_date_" + mid(), now(-1440)).commit();
		// The page is stopped and the login cleared before it is opened again as a fresh start.
		settings.pause().stop();
		StaffTest.done(main);
		UserAuth.clearLogin();
		SystemsSetting.LASTDATA_URL = SystemsSetting.LASTDATA_TIME = null;

		main = settings("13970000081", "boss81");
		sql("update DT_MemberDiscount set md_item='B'");
		Main today = main;
		// After the restart the page shows yesterday as the latest backup; a new backup must
		// change it to today.
		assertTrue(text(main, R.id.systemsSetting_ydzxsj_time).startsWith(yesterday));
		assertEquals("数据备份成功！", backup(main));
		Screen.waitFor(() -> text(today, R.id.systemsSetting_ydzxsj_time).startsWith(now(0).substring(0, 10)));
		sql("update DT_MemberDiscount set md_item='C'");
		// The rows are changed and deleted after the backup, so the restore must bring back
		// md_item B and the user row.
		sql("delete from DT_MerchantUser");
		confirmAndRun(main, R.id.systemsSetting_download);
		assertEquals("数据恢复成功！", Screen.lastTip());
		assertEquals(1, LoginTest.count("select count(*) from DT_MemberDiscount where md_item='B'"));
		assertEquals(1, LoginTest.count("select count(*) from DT_MerchantUser where mu_user='13970000081'"));
		assertTrue(text(main, R.id.systemsSetting_ydzxsj_time).startsWith(now(0).substring(0, 10)));

		// a backup with a statement that fails leaves the data as it was
		File latest = serverBackup(now(0));
		String[] part = parts(latest);
		// The old sign is kept while a statement on a table that does not exist is appended.
		Files.write(latest.toPath(), (part[0] + SEP + part[1] + "{_LESHOUSQL_}INSERT INTO DT_NoSuchTable VALUES (1)" + SEP + part[0])
				.getBytes(StandardCharsets.UTF_8));
		sql("update DT_MemberDiscount set md_item='D'");
		confirmAndRun(main, R.id.systemsSetting_download);
		assertEquals("数据恢复失败！", Screen.lastTip());
		// After the failed restore, D and the user row remain, so no partial restore took effect.
		assertEquals(1, LoginTest.count("select count(*) from DT_MemberDiscount where md_item='D'"));
		assertEquals(1, LoginTest.count("select count(*) from DT_MerchantUser where mu_user='13970000081'"));
	}

	/**
	 * Clicks a button and returns the first toast it shows.
	 */
	String payTip(Main main, int button) {
		ShadowToast.reset();
		main.findViewById(button).performClick();
		Screen.waitFor(Screen::hasTip);
		return Screen.lastTip();
	}

	/**
	 * Covers the staff refusal, the password and code steps, field checks, and reloading the saved
	 * account.
	 */
	@Test
	public void paymentAccountIsSavedByTheBossWithTheTextedCode() throws Exception {
		Vendor.register("13970000091", "boss91", "九十一号店");
		Activity staffPage = StaffTest.staffPage("13970000091", "boss91");
		staffPage.findViewById(R.id.staffManagement_new).performClick();
		StaffTest.fill(staffPage, "13970000092", "小马", "ma0001", "");
		assertEquals("新增员工成功！", StaffTest.save(staffPage));
		StaffTest.logout(staffPage);
		Main main = settings("13970000092", "ma0001");
		// Page 1 is the payment settings; idling the looper 500 ms lets it load before buttons are
		// used.
		StaffTest.page(main, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// A staff login is refused at save time.
		assertEquals("只有店主才能修改刷卡设置！", StaffTest.dialog(main, R.id.leshuaSetting_save));
		settings.pause().stop();
		StaffTest.done(main);
		UserAuth.clearLogin();

		main = settings("13970000091", "boss91");
		StaffTest.page(main, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("请输入正确的登录密码！", payTip(main, R.id.leshuaSetting_send_authcode));
		Screen.type(main, R.id.leshuaSetting_leshuo_pass, "boss99");
		assertEquals("乐售密码验证失败：密码错误", StaffTest.dialog(main, R.id.leshuaSetting_send_authcode));
		assertEquals("请先获取验证码！", payTip(main, R.id.leshuaSetting_save));

		Screen.type(main, R.id.leshuaSetting_leshuo_pass, "boss91");
		ShadowToast.reset();
		main.findViewById(R.id.leshuaSetting_send_authcode).performClick();
		Application app = RuntimeEnvironment.getApplication();
		Screen.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent service = shadowOf(app).getNextStartedService();
		// Robolectric only records a started service, so the test builds and runs it by hand to
		// send the code.
		Robolectric.buildIntentService(VeltatiaIntentService.class, service).create().handleIntent();
		Screen.waitFor(Screen::hasTip);
		assertEquals("验证码已发送，请注意查收！", Screen.lastTip());
		// The code the vendor texted is read back from it, keyed by merchant id.
		String code = Vendor.get("paycode." + mid());

		Screen.type(main, R.id.leshuaSetting_merchantid, "88a");
		Screen.type(main, R.id.leshuaSetting_user, "shop91");
		Screen.type(main, R.id.leshuaSetting_pass, "pay091");
		Screen.type(main, R.id.leshuaSetting_authcode, code);
		// 88a is refused while 889101 is accepted; a wrong code is rejected next.
		assertEquals("请输入正确的商户号！", payTip(main, R.id.leshuaSetting_save));
		Screen.type(main, R.id.leshuaSetting_merchantid, "889101");
		Screen.type(main, R.id.leshuaSetting_authcode, code + "1");
		assertEquals("验证码错误！", payTip(main, R.id.leshuaSetting_save));
		Screen.type(main, R.id.leshuaSetting_authcode, code);
		assertEquals("刷卡信息保存成功！", payTip(main, R.id.leshuaSetting_save));
		// The payment password is stored as its MD5, together with the pay key.
		assertEquals(1, LoginTest.count("select count(*) from DT_MerchantStore where ms_paymeshid='889101' and ms_payuser='shop91'"
				+ " and ms_paypass='" + MD5.md5("pay091") + "' and ms_paykey='YOUR_PAY_KEY'"));

		// the page made anew shows the saved account
		settings.pause().stop();
		StaffTest.done(main);
		Main again = settings("13970000091", "boss91");
		StaffTest.page(again, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// A newly built page must load the saved merchant number and user.
		Screen.waitFor(() -> text(again, R.id.leshuaSetting_merchantid).equals("889101"));
		assertEquals("shop91", text(again, R.id.leshuaSetting_user));
	}
}
