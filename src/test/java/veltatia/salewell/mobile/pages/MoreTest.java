/*
 * Checks three pages reached from More after a boss login: shop info with its member levels saved
 * to DT_MemberDiscount, the hardware pictures, and the about page's update check, download and
 * install handoff, ending in logout. Each test registers its own shop because the server's data
 * lasts the whole run.
 */
package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.mobile.pages.StaffTest.page;
import static host.Screen.text;
import static host.Screen.tip;
import static host.Screen.type;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Screen;
import host.SdCard;
import host.Vendor;
import veltatia.salewell.mobile.libs.DatabaseHelper;

/** More's other pages: shop info with the member levels, hardware, about with the update and logout. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@Before
	public void setUp() throws Exception {
		Screen.newPhone();
		Vendor.up();
	}

	/**
	 * Returns the stored member levels as a JSON array of [level, discount factor, name] rows, or
	 * null when the table has no row.
	 */
	static String item() {
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = dh.getDb().rawQuery("select md_item from DT_MemberDiscount", null);
		String item = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		dh.getDb().close();
		dh.close();
		return item;
	}

	@Test
	public void shopInfoShowsTheShopAndSavesTheMemberLevels() throws Exception {
		Vendor.register("13970000041", "boss41", "四十一号店");
		Activity main = StaffTest.staffPage("13970000041", "boss41");
		page(main, 1);
		assertEquals("四十一号店", text(main, R.id.baseInfo_shopName));
		// The boss's name is the registration prefix plus mobile.substring(7), here 0041.
		assertEquals("老板0041", text(main, R.id.baseInfo_boss));
		assertEquals("13970000041", text(main, R.id.baseInfo_mobile));
		assertEquals("", text(main, R.id.baseInfo_email));
		// A fresh registration shows an expiry 29 days after today.
		assertEquals(LocalDate.now().plusDays(29).toString(), text(main, R.id.baseInfo_expiredate));
		assertEquals("普通会员", text(main, R.id.baseInfo_memberType));
		// The discount shows as a percentage, so a stored factor of 1.00 appears as 100.
		assertEquals("100", text(main, R.id.baseInfo_discount));

		type(main, R.id.baseInfo_memberType, "铜卡会员");
		type(main, R.id.baseInfo_discount, "95");
		assertEquals("会员类型保存成功！", tip(main, R.id.baseInfo_saveMemberType));
		// Saving 95 on level 1 stores the factor 0.95 and leaves levels 2 and 3 at 1.00.
		assertEquals("[[\"1\",\"0.95\",\"铜卡会员\"],[\"2\",\"1.00\",\"白银会员\"],[\"3\",\"1.00\",\"黄金会员\"]]", item());
		main.findViewById(R.id.baseInfo_next).performClick();
		// Two steps forward reach level 3.
		main.findViewById(R.id.baseInfo_next).performClick();
		assertEquals("黄金会员", text(main, R.id.baseInfo_memberType));
		type(main, R.id.baseInfo_discount, "80");
		assertEquals("会员类型保存成功！", tip(main, R.id.baseInfo_saveMemberType));
		// Pressing next on the last level stays on level 3 rather than wrapping.
		main.findViewById(R.id.baseInfo_next).performClick();
		assertEquals("黄金会员", text(main, R.id.baseInfo_memberType));
		main.findViewById(R.id.baseInfo_prev).performClick();
		main.findViewById(R.id.baseInfo_prev).performClick();
		assertEquals("铜卡会员", text(main, R.id.baseInfo_memberType));
		assertEquals("95", text(main, R.id.baseInfo_discount));
		// Both saves are kept: level 1 at 0.95 and level 3 at 0.80.
		assertEquals("[[\"1\",\"0.95\",\"铜卡会员\"],[\"2\",\"1.00\",\"白银会员\"],[\"3\",\"0.80\",\"黄金会员\"]]", item());

		main.findViewById(R.id.baseInfo_clear).performClick();
		assertEquals("请输入会员类型名称！", tip(main, R.id.baseInfo_saveMemberType));
		type(main, R.id.baseInfo_memberType, "<b>金</b>");
		assertEquals("会员类型名称含有非法字符！", tip(main, R.id.baseInfo_saveMemberType));
		type(main, R.id.baseInfo_memberType, "金卡");
		// Only whole numbers from 1 to 100 pass; empty, 0, 101 and 9.5 each give the range tip.
		for (String d : new String[] {"", "0", "101", "9.5"}) {
			type(main, R.id.baseInfo_discount, d);
			assertEquals(d, "请输入正确的折扣（1-100）！", tip(main, R.id.baseInfo_saveMemberType));
		}
		// Refused saves leave the stored levels as they were.
		assertTrue(item().contains("铜卡会员"));
	}

	@Test
	public void hardwarePageShowsItsFourPictures() throws Exception {
		Vendor.register("13970000051", "boss51", "五十一号店");
		Activity main = StaffTest.staffPage("13970000051", "boss51");
		page(main, 2);
		// Advances the main thread's clock by 500 ms so the page's posted work runs before the
		// views are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int[] views = {R.id.hardwarePlan_one, R.id.hardwarePlan_two, R.id.hardwarePlan_three, R.id.hardwarePlan_four};
		int[] pictures = {R.drawable.hardware_one, R.drawable.hardware_two, R.drawable.hardware_three, R.drawable.hardware_four};
		for (int i = 0; i < 4; i++) {
			View v = main.findViewById(views[i]);
			assertTrue(v.isShown());
			// Each view's background must be created from its matching drawable.
			assertEquals(pictures[i], shadowOf(v.getBackground()).getCreatedFromResId());
		}
		assertFalse(main.findViewById(R.id.hardwarePlan_progressRoot).isShown());
	}

	@Test
	public void aboutShowsTheVersionUpdatesAndLogsOut() throws Exception {
		Vendor.register("13970000061", "boss61", "六十一号店");
		Activity main = StaffTest.staffPage("13970000061", "boss61");
		page(main, 3);
		assertEquals("V1.0", text(main, R.id.abouts_versionName));
		// With the server's version code at 1, the check finds no newer version.
		assertEquals("当前已是最新版本", tip(main, R.id.abouts_update));

		byte[] apk = "PK-new-apk".getBytes("UTF-8");
		// The server serves this file as the new app, and version code 2 makes the check offer an
		// update.
		Files.write(new File(Vendor.DATA, "Veltatia_Mobile.apk").toPath(), apk);
		Vendor.set("app.versioncode", "2");
		Vendor.set("app.versionname", "1.1");
		Vendor.set("app.notes", "修复备份问题");
		try {
			main.findViewById(R.id.abouts_update).performClick();
			Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && shadowOf(main).peekNextStartedActivity().getComponent().getClassName().endsWith("UpdateApp"));
			Activity update = Screen.next(main);
			Screen.waitFor(() -> text(update, R.id.UpdateApp_version_new).length() > 0);
			assertEquals("1.1", text(update, R.id.UpdateApp_version_new));
			assertEquals("发现新版本 1.1", text(update, R.id.UpdateApp_version_update));
			assertEquals("修复备份问题", text(update, R.id.UpdateApp_content));
			update.findViewById(R.id.UpdateApp_sure).performClick();
			Screen.waitFor(update::isFinishing);
			// The download lands under com.veltatia on the SD card with the server's bytes
			// unchanged.
			File saved = new File(SdCard.ROOT, "com.veltatia/Veltatia_Mobile.apk");
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			Intent installer = shadowOf(update).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals("application/vnd.android.package-archive", installer.getType());
			// The installer gets a file uri to the saved apk, so its path equals the file's
			// absolute path.
			assertEquals(saved.getAbsolutePath(), installer.getData().getPath());
		} finally {
			// Resets the server's version so later tests in the run find no update.
			Vendor.set("app.versioncode", "1");
			Vendor.set("app.versionname", "1.0");
		}
		StaffTest.logout(main);
	}
}
