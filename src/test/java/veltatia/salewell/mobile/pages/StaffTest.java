/*
 * Drives the staff page of the More module through Robolectric and checks each outcome both on
 * screen and in the stored records, read as SQL counts through LoginTest.count and as per-user
 * keys through Vendor.get. The helpers chain in order: module logs in and opens a module from
 * Index, staffPage waits for the staff form, fill and save work the form, and logout with done
 * returns to Login. Before the next login, logout clears the started-activity queues and toasts.
 * Each test begins from a new phone and Vendor.up, then registers a boss account before opening
 * the page.
 */
package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static host.Screen.text;
import static host.Screen.tip;
import static host.Screen.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.Screen;
import host.Vendor;
import veltatia.salewell.mobile.libs.MD5;

/** Staff (More, page 1): the list, adding and editing staff, search and the form's rules, as boss and as staff. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {

	/**
	 * Runs before every test, so each one starts from a new phone from Screen and a call to
	 * Vendor.up before any account is registered.
	 */
	@Before
	public void setUp() throws Exception {
		Screen.newPhone();
		Vendor.up();
	}

	/** Logs in and opens Index's module button (iv_more: More, iv_upload: settings). */
	static Activity module(String user, String pass, int button) {
		// Toasts are cleared before logging in, so toasts raised before this login are not
		// mistaken for later ones.
		ShadowToast.reset();
		// LoginTest.login gives back the Login screen, and Screen.next takes the activity it
		// started, which is Index.
		Activity index = Screen.next(LoginTest.login(user, pass));
		index.findViewById(button).performClick();
		// The module's screen is the activity that Index starts on the button's click.
		return Screen.next(index);
	}

	static Activity staffPage(String user, String pass) {
		Activity main = module(user, pass, R.id.iv_more);
		// Waits until the staff form itself is shown, not just the module's screen, so callers
		// read a filled form.
		Screen.waitFor(() -> main.findViewById(R.id.staffManagement_content).isShown());
		return main;
	}

	/**
	 * Opens side-menu entry i by clicking the first child of its item; logout uses entry 3 to
	 * reach About.
	 */
	static void page(Activity main, int i) {
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_slidemenu)).getChildAt(i)).getChildAt(0).performClick();
		Screen.waitFor(() -> true);
	}

	/** Clicks a view and returns the message of the dialog it brings. */
	static String dialog(Activity a, int id) {
		// The dialog showing before the click is kept, so the wait below ends only when a
		// different dialog appears and an old one is never returned.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(id).performClick();
		Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Logs out through About's button and its confirmation; Login is shown again. */
	static void logout(Activity main) {
		// About is entry 3 of the side menu, and its logout button asks for confirmation.
		page(main, 3);
		main.findViewById(R.id.abouts_logout).performClick();
		// Confirms the logout with the dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The module's screen must finish before its started activities are read, and Login must
		// be the next one.
		Screen.waitFor(main::isFinishing);
		assertEquals(Login.class, Screen.next(main).getClass());
		done(main);
	}

	/** The screens started so far are done with: the next login reads only its own. */
	static void done(Activity a) {
		// Each get call takes one started activity off the shadow's queue. The empty loop drains
		// both queues, the one for results first, until both return null.
		while (shadowOf(a).getNextStartedActivityForResult() != null || shadowOf(a).getNextStartedActivity() != null) {
		}
		ShadowToast.reset();
	}

	/** Fills the form shown; permissions: sales, purchase, stock, report, more (a new form has all ticked). */
	static void fill(Activity main, String mobile, String name, String pass, String post, boolean... purview) {
		type(main, R.id.staffManagement_mobile, mobile);
		type(main, R.id.staffManagement_contact, name);
		type(main, R.id.staffManagement_password, pass);
		type(main, R.id.staffManagement_post, post);
		// The order matches the purview arguments, from index 0 (sales) to 4 (more). Purview may
		// be shorter, and the boxes past its length are left as they are.
		int[] boxes = {R.id.staffManagement_sales, R.id.staffManagement_purchase, R.id.staffManagement_reserve, R.id.staffManagement_report, R.id.staffManagement_more};
		for (int i = 0; i < purview.length; i++) {
			// Clicks only where the box differs, since performClick toggles it; a box that already
			// matches stays untouched.
			if (((android.widget.CheckBox) main.findViewById(boxes[i])).isChecked() != purview[i]) {
				main.findViewById(boxes[i]).performClick();
			}
		}
	}

	static String save(Activity main) {
		// tip clicks Save and returns the message it raises, as the checks against success and
		// refusal texts below rely on.
		String tip = tip(main, R.id.staffManagement_save);
		// A save counts as finished once the form is back on member 1. Both successful saves and
		// the duplicate-account refusal in searchAndTheFormsRules are waited for this way.
		Screen.waitFor(() -> "1".equals(text(main, R.id.staffManagement_staff_no)));
		return tip;
	}

	/** The boss's staff page once 小陈 (password chen01) has been added through it. */
	static Activity staffPageWithChen(String boss, String pass, String mobile) throws Exception {
		// Registers the boss's account and shop before the staff page is opened with it.
		Vendor.register(boss, pass, "七号店");
		Activity main = staffPage(boss, pass);
		main.findViewById(R.id.staffManagement_new).performClick();
		// No purview arguments are passed, so every box stays ticked as on a new form, and the
		// post stays empty.
		fill(main, mobile, "小陈", "chen01", "");
		assertEquals("新增员工成功！", save(main));
		return main;
	}

	static String uid(String user) throws Exception {
		// Walks the Vendor keys u.1., u.2., and so on while a valid entry exists. It returns the
		// prefix of the first entry whose user matches, for example "u.2." for the second, and
		// null when none does.
		for (int i = 1; Vendor.get("u." + i + ".valid") != null; i++) {
			if (user.equals(Vendor.get("u." + i + ".user"))) {
				return "u." + i + ".";
			}
		}
		return null;
	}

	@Test
	public void bossAddsStaffWhoLogsInAndSeesOnlyTheModulesGiven() throws Exception {
		// The boss is member 1, with a mobile that can't be edited and own permissions that can't
		// be clicked.
		Vendor.register("13970000001", "boss01", "七号店");
		Activity main = staffPage("13970000001", "boss01");
		assertEquals("1", text(main, R.id.staffManagement_staff_no));
		assertEquals("13970000001", text(main, R.id.staffManagement_mobile));
		assertFalse("the boss's own permissions are locked", main.findViewById(R.id.staffManagement_more).isClickable());
		assertFalse(main.findViewById(R.id.staffManagement_mobile).isEnabled());

		main.findViewById(R.id.staffManagement_new).performClick();
		// New numbers the blank form after the boss, so the first staff member is 2.
		assertEquals("2", text(main, R.id.staffManagement_staff_no));
		// Ticks sales, stock and more, and leaves purchase and report unticked.
		fill(main, "13970000002", "小张", "zhang1", "收银", true, false, true, false, true);
		assertEquals("新增员工成功！", save(main));
		// One database row must match every field at once. The password is stored as MD5.md5 of
		// the plain text, and the permissions as 13, the same value the Vendor record holds.
		assertEquals(1, LoginTest.count("select count(*) from DT_MerchantUser where mu_user='13970000002' and mu_contact='小张'"
				+ " and mu_post='收银' and mu_purview=13 and mu_usertype=0 and mu_password='" + MD5.md5("zhang1") + "'"));
		String u = uid("13970000002");
		assertEquals("13", Vendor.get(u + "purview"));
		assertEquals(MD5.md5("zhang1"), Vendor.get(u + "password"));
		assertEquals("收银", Vendor.get(u + "post"));

		logout(main);
		Activity l = LoginTest.login("13970000002", "zhang1");
		Activity index = Screen.next(l);
		// On Index each module is clickable exactly as it was ticked: sales, stock and more are
		// on, purchase and report are off.
		assertTrue(index.findViewById(R.id.iv_sale).isClickable());
		assertFalse(index.findViewById(R.id.iv_pur).isClickable());
		assertTrue(index.findViewById(R.id.iv_reser).isClickable());
		assertFalse(index.findViewById(R.id.iv_report).isClickable());
		assertTrue(index.findViewById(R.id.iv_more).isClickable());

		// a staff member may not add staff
		index.findViewById(R.id.iv_more).performClick();
		// The staff member reaches the same staff page, but the save is refused with an empty
		// reason and Vendor holds no user for that mobile.
		Activity staff = Screen.next(index);
		Screen.waitFor(() -> staff.findViewById(R.id.staffManagement_content).isShown());
		staff.findViewById(R.id.staffManagement_new).performClick();
		fill(staff, "13970000003", "小李", "lili01", "");
		assertEquals("新增员工失败:", tip(staff, R.id.staffManagement_save));
		assertEquals(null, uid("13970000003"));
	}

	@Test
	public void bossEditsStaffWithAndWithoutANewPassword() throws Exception {
		Activity main = staffPageWithChen("13970000011", "boss11", "13970000012");
		// Next steps from the boss, member 1, to 小陈, whose saved mobile can't be edited either.
		main.findViewById(R.id.staffManagement_next).performClick();
		assertEquals("13970000012", text(main, R.id.staffManagement_mobile));
		assertFalse(main.findViewById(R.id.staffManagement_mobile).isEnabled());
		// Saving a member with no changes is refused with a tip and writes nothing.
		assertEquals("没有需要保存的修改！", tip(main, R.id.staffManagement_save));

		type(main, R.id.staffManagement_post, "店长");
		// Changing only the post keeps the stored hash of chen01, so a password field that isn't
		// typed in doesn't replace the password.
		assertEquals("员工信息保存成功！", save(main));
		String u = uid("13970000012");
		assertEquals("店长", Vendor.get(u + "post"));
		assertEquals(MD5.md5("chen01"), Vendor.get(u + "password"));
		assertEquals(1, LoginTest.count("select count(*) from DT_MerchantUser where mu_user='13970000012' and mu_post='店长' and mu_password='" + MD5.md5("chen01") + "'"));

		// The save returned the form to member 1, so Next is needed again to reach 小陈.
		main.findViewById(R.id.staffManagement_next).performClick();
		type(main, R.id.staffManagement_password, "chen02");
		assertEquals("员工信息保存成功！", save(main));
		assertEquals(MD5.md5("chen02"), Vendor.get(u + "password"));
		assertEquals(1, LoginTest.count("select count(*) from DT_MerchantUser where mu_user='13970000012' and mu_password='" + MD5.md5("chen02") + "'"));
		logout(main);
		// Logging in with the new password reaches Index.
		assertEquals(Index.class, Screen.next(LoginTest.login("13970000012", "chen02")).getClass());
	}

	@Test
	public void searchAndTheFormsRules() throws Exception {
		Vendor.register("13970000021", "boss21", "七号店");
		Vendor.register("13970000029", "other9", "别家店");
		Activity main = staffPage("13970000021", "boss21");
		main.findViewById(R.id.staffManagement_new).performClick();
		// Each step changes one field of an otherwise valid form, so each tip comes from one rule.
		// The steps try a 10-digit mobile, an empty name, a 4-character password, markup in the
		// password, then markup in the post.
		fill(main, "1397000002", "小周", "zhou01", "");
		assertEquals("请输入正确的手机号！", tip(main, R.id.staffManagement_save));
		fill(main, "13970000022", "", "zhou01", "");
		assertEquals("请输入正确的员工姓名！", tip(main, R.id.staffManagement_save));
		fill(main, "13970000022", "小周", "zhou", "");
		assertEquals("密码不能少于6位！", tip(main, R.id.staffManagement_save));
		fill(main, "13970000022", "小周", "<b>zhou01</b>", "");
		assertEquals("密码含有非法字符！", tip(main, R.id.staffManagement_save));
		fill(main, "13970000022", "小周", "zhou01", "<b>x</b>");
		assertEquals("职位含有非法字符！", tip(main, R.id.staffManagement_save));
		// 13970000029 was registered as another shop's boss, so adding it is refused with the name
		// and mobile in the reason, and no row for 小周 is written.
		fill(main, "13970000029", "小周", "zhou01", "");
		assertEquals("新增员工失败:小周(13970000029):该账号已存在", save(main));
		assertEquals(0, LoginTest.count("select count(*) from DT_MerchantUser where mu_contact='小周'"));

		// The refused save put the form back on member 1, so New is pressed again.
		main.findViewById(R.id.staffManagement_new).performClick();
		fill(main, "13970000022", "小周", "zhou01", "");
		assertEquals("新增员工成功！", save(main));
		type(main, R.id.staffManagement_search, "13970000022");
		main.findViewById(R.id.staffManagement_search_btn).performClick();
		// Searching by mobile moves the form to the match, member 2.
		Screen.waitFor(() -> "2".equals(text(main, R.id.staffManagement_staff_no)));
		assertEquals("小周", text(main, R.id.staffManagement_contact));
		// A search for 老板0021 lands back on member 1, the boss.
		type(main, R.id.staffManagement_search, "老板0021");
		main.findViewById(R.id.staffManagement_search_btn).performClick();
		Screen.waitFor(() -> "1".equals(text(main, R.id.staffManagement_staff_no)));
		type(main, R.id.staffManagement_search, "小吴");
		// A name with no match gives a tip when search is clicked.
		assertEquals("没有找到该员工！", tip(main, R.id.staffManagement_search_btn));
	}

	/** Two new staff kept unsaved while stepping back and forth; the first one's mobile changed before New. */
	@Test
	public void unsavedNewStaffAreAddedAsLastShown() throws Exception {
		Vendor.register("13970000031", "boss31", "七号店");
		Activity main = staffPage("13970000031", "boss31");
		// Two new members are filled without saving, as numbers 2 and 3.
		main.findViewById(R.id.staffManagement_new).performClick();
		fill(main, "13970000032", "小王", "wang01", "");
		main.findViewById(R.id.staffManagement_new).performClick();
		fill(main, "13970000033", "小李", "lili01", "");
		main.findViewById(R.id.staffManagement_prev).performClick();
		assertEquals("13970000032", text(main, R.id.staffManagement_mobile));
		// The first unsaved member's mobile is changed after stepping back to it. New then makes a
		// third blank form, number 4, so both unsaved members are still held.
		type(main, R.id.staffManagement_mobile, "13970000034");
		main.findViewById(R.id.staffManagement_new).performClick();
		assertEquals("4", text(main, R.id.staffManagement_staff_no));
		main.findViewById(R.id.staffManagement_prev).performClick();
		// One save adds the members as last shown: 小王 under 13970000034, nobody under the mobile
		// typed first, and 小李 under 13970000033. The row's mu_mobile follows the changed mobile as
		// well.
		assertEquals("新增员工成功！", save(main));
		assertEquals("小王", Vendor.get(uid("13970000034") + "contact"));
		assertEquals(null, uid("13970000032"));
		assertEquals(1, LoginTest.count("select count(*) from DT_MerchantUser where mu_user='13970000034' and mu_mobile='13970000034'"));
		assertEquals(1, LoginTest.count("select count(*) from DT_MerchantUser where mu_user='13970000033'"));
	}
	/** A saved member's new password and post, left unsaved while stepping away and while a new member is added. */
	@Test
	public void editsOfSavedStaffAreSavedAlongWithANewMember() throws Exception {
		Activity main = staffPageWithChen("13970000041", "boss41", "13970000042");
		// The new password is typed on 小陈, then Prev and Next step away and back before the post
		// is typed, so both edits must survive the stepping.
		main.findViewById(R.id.staffManagement_next).performClick();
		type(main, R.id.staffManagement_password, "chen02");
		main.findViewById(R.id.staffManagement_prev).performClick();
		main.findViewById(R.id.staffManagement_next).performClick();
		type(main, R.id.staffManagement_post, "店长");
		// A new member is added while 小陈's edits are still pending, and the one save below writes
		// 小李 along with both edits.
		main.findViewById(R.id.staffManagement_new).performClick();
		fill(main, "13970000043", "小李", "lili01", "");
		assertEquals("新增员工成功！", save(main));
		String u = uid("13970000042");
		assertEquals("店长", Vendor.get(u + "post"));
		assertEquals(MD5.md5("chen02"), Vendor.get(u + "password"));
		assertEquals("小李", Vendor.get(uid("13970000043") + "contact"));
	}
}
