/*
 * Drives the reports screen end to end under Robolectric. Each test registers a boss through
 * Vendor, logs in with LoginTest.login, seeds the local database the way the selling screens would
 * leave it, then opens the reports from Index and reads what they show. The seeding helpers shop,
 * buy, sell and shift tag every row with the logged-in merchant and store, so they must run after
 * login. sell draws stock batch by batch from what buy left, so each purchase must come before the
 * sales it feeds. Screen contents are flattened by line, row and text into " | "-joined strings
 * that the assertions compare whole.
 */
package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static host.Screen.click;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import host.Screen;
import host.Vendor;
import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.DoubleMethod;
import veltatia.salewell.mobile.libs.StepsJuage;
import veltatia.salewell.mobile.pages.sql.Shift;

/**
 * The reports and authorization codes of module 3, from Login and Index, on purchases and sales written as Purchase,
 * ProductPricing and Sales write them, on days of this month and the last.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * A and B are the product codes that shop buys and sells; BOSS is the revenue test's boss, and
	 * its mobile shows in that page's shift column.
	 */
	static final String A = "6901000000011", B = "6901000000028", BOSS = "13911116001";
	/**
	 * Dates come from the app's own StepsJuage, so they match the shown texts; DAY1, the 10th of
	 * last month, holds the first purchase and the first sale.
	 */
	static final String DAY0 = StepsJuage.getDay(0), MONTH0 = StepsJuage.getMonth(0), MONTH1 = StepsJuage.getMonth(-1),
			DAY1 = MONTH1 + "-10";
	/** Days from the first sale (DAY1) to today, both counted. */
	static final long SPAN = ChronoUnit.DAYS.between(LocalDate.parse(DAY1), LocalDate.parse(DAY0)) + 1;

	/**
	 * Starts each test from a fresh phone and a fresh vendor back end.
	 */
	@Before
	public void setUp() throws Exception {
		Screen.newPhone();
		Vendor.up();
	}

	/**
	 * Walks the revenue page by day and by month, backward and forward and through the calendar,
	 * checking each period's takings, cash, card, cost, profit and margin against the rows that
	 * shop wrote.
	 */
	@Test
	public void revenueReportShowsTakingsCostAndProfitPerDayAndMonth() throws Exception {
		Activity main = reports(BOSS, true);
		View page = main.findViewById(R.id.reportsalerevenue_container);
		// all time: 32 + 8.50 + 12 + 22.95 + 6 = 81.45 paid, 16 + 5 + 6 + 15 + 3 = 45 cost, 17 units; today: cash 12 + 2,
		// card 22.95 + 4, cost 24, 16.95 / 40.95 = 41.39%; A sold 6; 25 of A left, 11 sold over SPAN days
		String all = "81.45 | 45.00 | 36.45 | 17 | ";
		// Today's line from the third shown text onward: the all-time totals, today's figures, the
		// top seller, the shift user and the days of stock left. That last value is up(25 * SPAN,
		// 11), since 25 of A are left and 11 were sold since DAY1; for example, SPAN 26 gives
		// ceil(650 / 11) = 60.
		assertEquals(DAY0 + " | " + all + "40.95 | 14.00 | 26.95 | 24.00 | 16.95 | 41.39% | 9 | 矿泉水 | 6 | " + BOSS + " | "
				+ up(25 * SPAN, 11) + " | 查看销售流水", line(page, 2));
		click(main, R.id.rl_search_month);
		// Only texts 2 to 15 are compared in month mode; this month holds only today's sales, so
		// its figures equal today's.
		assertEquals(MONTH0 + " | " + all + "40.95 | 14.00 | 26.95 | 24.00 | 16.95 | 41.39% | 9 | 矿泉水 | 6", line(page, 2, 16));
		click(main, R.id.sr_previous);
		// Last month: 32.00 in cash on DAY1 (5 of A at 3.00, 2 of B at 8.50) plus 8.50 by card on
		// the 20th. Cost is 6 + 10 + 5 = 21, and 19.50 / 40.50 = 48.15%.
		assertEquals(MONTH1 + " | " + all + "40.50 | 32.00 | 8.50 | 21.00 | 19.50 | 48.15% | 8 | 矿泉水 | 5", line(page, 2, 16));
		click(main, R.id.sr_view);
		// The view link opens the sales list for the period shown, here last month.
		assertEquals(MONTH1, text(Screen.next(main), R.id.salerange_time));
		click(main, R.id.rl_search_day);
		click(main, R.id.sr_previous);
		// Yesterday had no sales: every figure is zero and the top seller is 无, while the all-time
		// totals stay the same.
		assertEquals(StepsJuage.getDay(-1) + " | " + all + "0.00 | 0.00 | 0.00 | 0.00 | 0.00 | 0.00% | 0 | 无 | 0 | 查看销售流水",
				line(page, 2));
		click(main, R.id.sr_view);
		// Viewing an empty day only tips and starts no screen.
		assertEquals("没有当日的销售记录！", Screen.lastTip());
		assertNull(shadowOf(main).getNextStartedActivity());
		click(main, R.id.sr_next);
		assertTrue(line(page, 2).startsWith(DAY0 + " | " + all + "40.95"));
		click(main, R.id.sr_cenler);
		// The calendar jumps straight to DAY1: 32.00 all in cash, cost 5 × 1.20 + 2 × 5.00 =
		// 16.00, margin 50%.
		pick(DAY1);
		assertEquals(DAY1 + " | " + all + "32.00 | 32.00 | 0.00 | 16.00 | 16.00 | 50.00% | 7 | 矿泉水 | 5", line(page, 2, 16));
		click(main, R.id.sr_view);
		Activity range = Screen.next(main);
		// The sales list fills in the background; the two rows expected are A and B.
		Screen.waitFor(() -> ((ListView) range.findViewById(R.id.srl_list)).getChildCount() == 2);
		assertEquals(DAY1, text(range, R.id.salerange_time));
		assertEquals("1 | 矿泉水 | 5 | 3.00 | 1.20 | 1.80 | 0.60 | 15.00 | 9.00 | 0.46 | 25 | 5", row(range, R.id.srl_list, 0));
	}

	/**
	 * Cost page (tab 1): each purchase batch with what was sold from it and what is left, by day
	 * and by month.
	 */
	@Test
	public void costReportListsStockPurchasesAndSalesPerProduct() throws Exception {
		Activity main = reports("13911116002", true);
		tab(main, 1);
		// The header sums every purchase: 24 + 10 + 12 = 46 units, worth 28.80 + 50.00 + 18.00 =
		// 96.8.
		assertEquals("46 | 96.8", line(main.findViewById(R.id.cr_daytotalprice).getParent(), 0));
		// Today's batch 2 of A: 12 bought at 1.50, 6 sold today (4 + 2), and 6 left worth 9.0.
		String today = "1 | 矿泉水 | 12 | 1.5 | 6 | 9.0 | 6";
		assertEquals(today, row(main, R.id.cr_listview, 0));
		click(main, R.id.cr_previous);
		// Yesterday's list is empty.
		assertEquals(0, ((ListView) main.findViewById(R.id.cr_listview)).getChildCount());
		click(main, R.id.cr_next);
		assertEquals(today, row(main, R.id.cr_listview, 0));
		click(main, R.id.pu_costcelender);
		pick(DAY1);
		assertEquals(DAY1, text(main, R.id.cr_date));
		// batch 1: 24 of A at 1.20, 5 sold that day, 19 left worth 22.80; 10 of B at 5.00, 2 sold, 4 left
		assertEquals("1 | 矿泉水 | 24 | 1.2 | 5 | 22.8 | 19", row(main, R.id.cr_listview, 0));
		assertEquals("2 | 面包 | 10 | 5.0 | 2 | 20.0 | 4", row(main, R.id.cr_listview, 1));
		click(main, R.id.cr_search_month);
		assertEquals(today, row(main, R.id.cr_listview, 0));
		click(main, R.id.cr_previous);
		assertEquals(MONTH1, text(main, R.id.cr_date));
		// Month mode counts B's sales over the whole month: 2 on DAY1 plus 1 on the 20th gives 3.
		assertEquals("2 | 面包 | 10 | 5.0 | 3 | 20.0 | 4", row(main, R.id.cr_listview, 1));
	}

	/**
	 * Ranking page (tab 2): per product, the count sold, prices, profit, share of the period's
	 * takings, stock, and the days that stock lasts at the period's pace.
	 */
	@Test
	public void salesRankingShowsEachProductsSalesProfitShareAndDaysLeft() throws Exception {
		Activity main = reports("13911116003", true);
		// an order of another shop on the same day takes no share
		SettingTest.sql("insert into DT_ProductSellOrder (so_merchantid, so_storeid, so_state, so_totalprice, so_paytime)"
				+ " values (9999, 9999, 200, 100, '" + DAY0 + " 10:00:00')");
		tab(main, 2);
		// A today: 4 + 2 at cost 1.50, 18 of 40.95 taken; B: 3 at 5.00, 22.95 (member price 7.65) of 40.95
		String a = "1 | 矿泉水 | 6 | 3.00 | 1.50 | 1.50 | 0.50 | 18.00 | 9.00 | 0.43 | 25 | ";
		String b = "2 | 面包 | 3 | 8.50 | 5.00 | 3.50 | 0.41 | 25.50 | 10.50 | 0.56 | 4 | ";
		// Days left for today is stock × SPAN over units sold since DAY1, rounded up; for B that
		// is 4 left against 6 sold (2 + 1 + 3).
		assertEquals(a + up(25 * SPAN, 11), row(main, R.id.srl_list, 0));
		assertEquals(b + up(4 * SPAN, 6), row(main, R.id.srl_list, 1));
		click(main, R.id.salerange_previous);
		// Yesterday lists no products.
		assertEquals(0, ((ListView) main.findViewById(R.id.srl_list)).getChildCount());
		click(main, R.id.salerange_next);
		assertEquals(a + up(25 * SPAN, 11), row(main, R.id.srl_list, 0));
		// months: sales since last month over a one-month gap, stock of batches to the month's end, 30 days a month
		click(main, R.id.salerange_search_month);
		// Integer division: 25 × 30 / 11 = 750 / 11 = 68 for A, and 4 × 30 / 6 = 20 for B.
		assertEquals(a + 25 * 30 / 11, row(main, R.id.srl_list, 0));
		assertEquals(b + 4 * 30 / 6, row(main, R.id.srl_list, 1));
		click(main, R.id.salerange_previous);
		assertEquals(MONTH1, text(main, R.id.salerange_time));
		// Last month's rows end in 0 days left.
		assertEquals("1 | 矿泉水 | 5 | 3.00 | 1.20 | 1.80 | 0.60 | 15.00 | 9.00 | 0.37 | 25 | 0", row(main, R.id.srl_list, 0));
		assertEquals("2 | 面包 | 3 | 8.50 | 5.00 | 3.50 | 0.41 | 25.50 | 10.50 | 0.62 | 4 | 0", row(main, R.id.srl_list, 1));
		click(main, R.id.salerange_search_day);
		click(main, R.id.sr_celender);
		pick(DAY1);
		// first sales of both on that day: stock over that day's sale, rounded up
		assertEquals("2 | 面包 | 2 | 8.50 | 5.00 | 3.50 | 0.41 | 17.00 | 7.00 | 0.53 | 4 | 2", row(main, R.id.srl_list, 1));
	}

	/**
	 * A date picker left open across a rotation still sets the date on the recreated activity,
	 * first on the revenue page and then on the ranking page.
	 */
	@Test
	public void datePickersOpenWhenTheScreenTurnsStillPick() throws Exception {
		Vendor.register("13911116005", "pass06", "六号小店");
		Activity index = Screen.next(LoginTest.login("13911116005", "pass06"));
		index.findViewById(R.id.iv_report).performClick();
		// The activity is built through a controller from Index's started intent so that
		// configurationChange can recreate it; reports.get() is then the new instance.
		ActivityController<Main> reports = Robolectric.buildActivity(Main.class, Screen.started(index).intent).setup();
		Main main = reports.get();
		Screen.waitFor(() -> main.findViewById(R.id.reportsalerevenue_container).getVisibility() == View.VISIBLE);
		Configuration turned = new Configuration(main.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		click(main, R.id.sr_cenler);
		reports.configurationChange(turned);
		pick(DAY1);
		assertEquals(DAY1, text(reports.get(), R.id.sr_date));
		tab(reports.get(), 2);
		click(reports.get(), R.id.sr_celender);
		turned.orientation = Configuration.ORIENTATION_PORTRAIT;
		reports.configurationChange(turned);
		pick(DAY1);
		assertEquals(DAY1, text(reports.get(), R.id.salerange_time));
	}

	/**
	 * The boss makes 30 codes, picks a staff member as recipient and texts one code. A send that
	 * the radio reports as failed keeps the code; a successful send removes it from the list and
	 * the database.
	 */
	@Test
	public void bossMakesCodesAndTextsOneToAStaffMember() throws Exception {
		// Registers the fake SMS service before the page can reach the SMS path.
		smsService();
		Activity main = reports("13911116004", false);
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// a staff member as StaffManagement adds one: the mobile is the user name
		dh.getDb().insert("DT_MerchantUser", null, values("mu_user", "13922226004", "mu_mobile", "13922226004", "mu_usertype", 0,
				"mu_contact", "小王", "mu_purview", "1", "mu_isoffice", 1, "mu_valid", 1));
		dh.getDb().close();
		tab(main, 3);
		// later lets the code page's delayed loading run.
		later();
		Screen.waitFor(() -> main.findViewById(R.id.authCode_progress).getVisibility() == View.GONE);
		// With no codes stored yet, the page tips 暂无记录.
		assertEquals("暂无记录", Screen.lastTip());
		main.findViewById(R.id.authCode_new).performClick();
		Screen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> "生成授权码成功".equals(Screen.lastTip()));
		ListView list = main.findViewById(R.id.authCode_list);
		Screen.waitFor(() -> list.getChildCount() > 0);
		// 30 codes are listed, and all of them are stored as valid.
		assertEquals(30, list.getAdapter().getCount());
		assertEquals(30, LoginTest.count("select count(*) from DT_AuthorizationCode where az_valid=1"));
		String code = text(list.getChildAt(0), R.id.authCode_item_code);
		Bundle login = UserAuth.getLoginInfo();
		// The vendor back end keeps each code under code.<merchantid>.<storeid>.<code>, mapped to
		// the boss who made it.
		assertEquals("13911116004", Vendor.get("code." + login.getInt("merchantid") + "." + login.getInt("storeid") + "." + code));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		list.getChildAt(0).findViewById(R.id.authCode_item_send).performClick();
		// Sending with no recipient chosen only tips.
		assertEquals("授权码未发送", Screen.lastTip());
		// Tapping the recipient field lists the staff: the boss first with 选择, then the staff
		// member added above.
		list.getChildAt(0).findViewById(R.id.authCode_item_input).performClick();
		later();
		ListView staff = main.findViewById(R.id.authCode_staff_list);
		Screen.waitFor(() -> staff.getChildCount() == 2);
		assertEquals("13911116004 | 选择", row(main, R.id.authCode_staff_list, 0));
		staff.getChildAt(1).findViewById(R.id.staffList_item_click).performClick();
		later();
		Screen.waitFor(() -> text(list.getChildAt(0), R.id.authCode_item_input).equals("13922226004"));
		TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM the send is refused by a tip before any SMS leaves.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		list.getChildAt(0).findViewById(R.id.authCode_item_send).performClick();
		assertEquals("请确认sim卡是否插入或者sim卡是否可用！", Screen.lastTip());
		assertNull(sms.getLastSentTextMessageParams());
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		// the radio reports each text's outcome through its sent intent: a failed one keeps the code
		list.getChildAt(0).findViewById(R.id.authCode_item_send).performClick();
		Screen.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		sms.getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
		Screen.waitFor(() -> "授权码未发送".equals(Screen.lastTip()));
		// The failed send left the code stored.
		assertEquals(1, LoginTest.count("select count(*) from DT_AuthorizationCode where az_authorcode='" + code + "'"));
		sms.clearLastSentTextMessageParams();
		list.getChildAt(0).findViewById(R.id.authCode_item_send).performClick();
		Screen.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		Screen.waitFor(() -> "已发送授权码".equals(Screen.lastTip()));
		assertEquals("13922226004", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(code, sms.getLastSentTextMessageParams().getText());
		// After a delivered send, the list drops from 30 to 29 and a different code is now at the
		// top.
		Screen.waitFor(() -> list.getAdapter().getCount() == 29);
		assertFalse(code.equals(text(list.getChildAt(0), R.id.authCode_item_code)));
		assertEquals(0, LoginTest.count("select count(*) from DT_AuthorizationCode where az_authorcode='" + code + "'"));
	}

	/**
	 * Each sale's amount is a distinct power of two, so a period's count shows exactly which sales
	 * it took in. Yesterday counts 2 + 4 = 6 (18.00 at 3.00 each) and leaves out the 1 sold a
	 * second before it began; two months back counts 32 + 64 = 96; three months back counts only
	 * the 16 sold at its last second.
	 */
	@Test
	public void daysAndMonthsRunFromTheirFirstToTheirLastSecond() throws Exception {
		Activity main = reports("13911116005", false);
		String y = StepsJuage.getDay(-1), m2 = StepsJuage.getMonth(-2), m3 = StepsJuage.getMonth(-3);
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = dh.getDb();
		// One batch of 300 covers all 1 + 2 + … + 128 = 255 units sold.
		buy(db, m3 + "-01 08:00:00", 1, A, "矿泉水", 3.0, 1.2, 300);
		sell(db, StepsJuage.getDay(-2) + " 23:59:59", 0, 1, 0, A, 1);
		sell(db, y + " 00:00:00", 0, 1, 0, A, 2);
		sell(db, y + " 23:59:59", 0, 1, 0, A, 4);
		sell(db, DAY0 + " 00:00:00", 0, 1, 0, A, 8);
		sell(db, YearMonth.parse(m3).atEndOfMonth() + " 23:59:59", 0, 1, 0, A, 16);
		sell(db, m2 + "-01 00:00:00", 0, 1, 0, A, 32);
		sell(db, YearMonth.parse(m2).atEndOfMonth() + " 23:59:59", 0, 1, 0, A, 64);
		sell(db, MONTH1 + "-01 00:00:00", 0, 1, 0, A, 128);
		db.close();
		click(main, R.id.rl_search_day);
		assertEquals(DAY0 + " 8", text(main, R.id.sr_date) + " " + text(main, R.id.sr_daysalenumber));
		click(main, R.id.sr_previous);
		assertEquals(y + " 6 18.00", text(main, R.id.sr_date) + " " + text(main, R.id.sr_daysalenumber) + " " + text(main, R.id.sr_daysale_total));
		click(main, R.id.sr_next);
		assertEquals(DAY0 + " 8", text(main, R.id.sr_date) + " " + text(main, R.id.sr_daysalenumber));
		click(main, R.id.rl_search_month);
		click(main, R.id.sr_previous);
		click(main, R.id.sr_previous);
		assertEquals(m2 + " 96", text(main, R.id.sr_date) + " " + text(main, R.id.sr_daysalenumber));
		click(main, R.id.sr_previous);
		assertEquals(m3 + " 16", text(main, R.id.sr_date) + " " + text(main, R.id.sr_daysalenumber));
		click(main, R.id.sr_next);
		click(main, R.id.sr_next);
		click(main, R.id.sr_next);
		// Three steps forward from three months back return to this month.
		assertEquals(MONTH0, text(main, R.id.sr_date));
	}

	/** Logs in as a new boss (Login, Index), shops if asked, and opens the reports from Index: the revenue page. */
	static Activity reports(String boss, boolean shop) throws Exception {
		Vendor.register(boss, "pass06", "六号小店");
		Activity index = Screen.next(LoginTest.login(boss, "pass06"));
		// Shop data is written after login because values tags every row with the logged-in
		// merchant and store.
		if (shop) {
			shop(boss);
		}
		return revenue(index);
	}

	/** Index -> reports: the revenue page once shown. */
	static Activity revenue(Activity index) {
		index.findViewById(R.id.iv_report).performClick();
		Activity main = Screen.next(index);
		Screen.waitFor(() -> main.findViewById(R.id.reportsalerevenue_container).getVisibility() == View.VISIBLE);
		// Drains the screens that Login and Index started earlier, so that later
		// getNextStartedActivity checks see only what the reports page starts.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// screens opened before this one (InitData at the first login)
		}
		return main;
	}

	/**
	 * The host's SMS: ShadowSmsManager sends, and this stands in for the phone's SMS service, which
	 * SmsManager.divideMessage asks (subscription 0, no IMS).
	 */
	static void smsService() {
		Binder binder = new Binder();
		// The proxy answers every ISms call by its return type: 0 for int, false for boolean, the
		// one Binder for IBinder, and null otherwise.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 0
						: method.getReturnType() == boolean.class ? false : method.getReturnType() == IBinder.class ? binder : null));
	}

	/**
	 * Integer division rounded up for positive numbers; for example, up(25, 11) = (25 + 10) / 11 =
	 * 3.
	 */
	static int up(long a, int b) {
		return (int) ((a + b - 1) / b);
	}

	/** Lets a second of the phone's time pass, for the screens' delayed messages. */
	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Looks the id up under an Activity or under a View, whichever from is.
	 */
	static String text(Object from, int id) {
		View v = from instanceof Activity ? ((Activity) from).findViewById(id) : ((View) from).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The texts a view shows, joined by " | ", from the first-th to before the last-th. */
	static String line(Object view, int first, int... last) {
		List<String> texts = new ArrayList<String>();
		collect((View) view, texts);
		// Takes texts from first up to last[0], or to the end when last is left out; for example,
		// line(page, 2, 16) keeps the 3rd to the 16th. An index past the end throws.
		return String.join(" | ", texts.subList(first, last.length > 0 ? last[0] : texts.size()));
	}

	/**
	 * Waits until the list has drawn row i, then flattens all of that row's texts.
	 */
	static String row(Activity main, int list, int i) {
		ListView lv = main.findViewById(list);
		Screen.waitFor(() -> lv.getChildCount() > i);
		return line(lv.getChildAt(i), 0);
	}

	/**
	 * Walks the tree depth-first over visible views only. A TextView adds its trimmed text unless
	 * it is blank, and a ViewGroup recurses into its children in order, so a hidden group hides
	 * its whole subtree.
	 */
	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			texts.add(((TextView) v).getText().toString().trim());
		}
		if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Clicks the first child of the page-th slide-menu entry; the tests use 1 for cost, 2 for
	 * ranking and 3 for authorization codes.
	 */
	static void tab(Activity main, int page) {
		((LinearLayout) ((LinearLayout) main.findViewById(R.id.main_slidemenu)).getChildAt(page)).getChildAt(0).performClick();
		Screen.waitFor(() -> true);
	}

	/** Picks a date in the date picker the screen opened and confirms it. */
	static void pick(String date) {
		Screen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Dates are yyyy-MM-dd: the year comes from characters 0 to 3, the month from 5 to 6 less
		// one (DatePickerDialog months start at 0, so 03 goes in as 2), and the day from 8 on.
		d.updateDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8)));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> true);
	}

	/** Two purchases and five paid sales: on two days of last month and today; shifts of the boss and a staff member today. */
	static void shop(String boss) {
		// Order matters: each buy comes before the sells that draw on it. Today's sales of A find
		// batch 2 at 1.50 before batch 1 at 1.20, because sell takes the dearest batch first.
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = dh.getDb();
		buy(db, DAY1 + " 09:00:00", 1, A, "矿泉水", 3.0, 1.2, 24, B, "面包", 8.5, 5.0, 10);
		sell(db, DAY1 + " 10:30:00", 0, 1, 0, A, 5, B, 2);
		sell(db, MONTH1 + "-20 15:00:00", 3, 1, 0, B, 1);
		buy(db, DAY0 + " 08:00:00", 2, A, "矿泉水", 3.0, 1.5, 12);
		sell(db, DAY0 + " 09:00:00", 0, 1, 0, A, 4);
		sell(db, DAY0 + " 11:00:00", 3, 0.9, 0, B, 3);
		sell(db, DAY0 + " 12:00:00", 4, 1, 2.0, A, 2);
		shift(db, DAY0, boss, 40.95);
		shift(db, DAY0, "13922226002", 10.0);
		db.close();
		dh.close();
	}

	/**
	 * Keys and values alternate. An Integer or Double keeps its type, and anything else is cast to
	 * String. The first key's three-character prefix names the merchant and store columns, so
	 * mu_user gives mu_merchantid and mu_storeid, both filled from the login.
	 */
	static ContentValues values(Object... kv) {
		ContentValues cv = new ContentValues();
		Bundle login = UserAuth.getLoginInfo();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof Integer) cv.put(k, (Integer) v);
			else if (v instanceof Double) cv.put(k, (Double) v);
			else cv.put(k, (String) v);
		}
		String p = ((String) kv[0]).substring(0, 3);
		cv.put(p + "merchantid", login.getInt("merchantid"));
		cv.put(p + "storeid", login.getInt("storeid"));
		return cv;
	}

	/** As Purchase writes a batch and ProductPricing then prices it: lines of code, name, sell price, buy price, amount. */
	static void buy(SQLiteDatabase db, String time, int buyno, Object... l) {
		// Each product line is five values. The product row is added only when its code is not yet
		// in DT_ProductDetail, so a later batch of A keeps A's first sell price. Purchases are
		// written already priced (pp_fixprice 1), with the whole amount as free stock in
		// wh_freserve.
		String user = UserAuth.getLoginInfo().getString("user");
		for (int i = 0; i < l.length; i += 5) {
			Cursor c = db.rawQuery("select pd_id from DT_ProductDetail where pd_prodcode=?", new String[] { (String) l[i] });
			if (!c.moveToFirst()) {
				db.insert("DT_ProductDetail", null, values("pd_prodcode", l[i], "pd_prodname", l[i + 1], "pd_prodtype", 0, "pd_unit", "",
						"pd_sellprice", l[i + 2], "pd_discount", 1.0, "pd_gift", 0, "pd_cheaptype", 0, "pd_addtime", time));
			}
			c.close();
			db.insert("DT_ProductPurchase", null, values("pp_prodcode", l[i], "pp_prodname", l[i + 1], "pp_buyprice", l[i + 3],
					"pp_buyamount", l[i + 4], "pp_buyno", buyno, "pp_supplier", "null", "pp_operuser", user, "pp_unit", "",
					"pp_fixprice", 1, "pp_fixuser", "", "pp_buydate", time, "pp_addtime", time, "pp_billimg", "", "pp_remark", ""));
			db.insert("DT_Warehouse", null, values("wh_prodcode", l[i], "wh_prodname", l[i + 1], "wh_buyprice", l[i + 3],
					"wh_reserve", 0, "wh_freserve", l[i + 4], "wh_rreserve", 0, "wh_buyno", buyno, "wh_operuser", user, "wh_unit", "",
					"wh_addtime", time));
		}
	}

	/**
	 * As Sales.addSellOrder and the payment write a paid order: detail rows per stock batch (dearest first), the order
	 * with whole-order totals, paid exactly; pay type 0 cash, 3 card, 4 cash part plus card; memDisc below 1 is a member's.
	 */
	static void sell(SQLiteDatabase db, String time, int paytype, double memDisc, double cash, Object... l) {
		// The order id is the time's digits followed by 01; a time ending 10:30:00 gives an id
		// ending 10300001.
		String user = UserAuth.getLoginInfo().getString("user"), orderid = time.replaceAll("\\D", "") + "01";
		double fee = 0, cost = 0, sellFee = 0;
		int num = 0;
		String title = "";
		for (int i = 0; i < l.length; i += 2) {
			String code = (String) l[i];
			int amount = (Integer) l[i + 1];
			Cursor p = db.rawQuery("select pd_prodname,pd_sellprice,pd_discount from DT_ProductDetail where pd_prodcode=?", new String[] { code });
			p.moveToFirst();
			String name = p.getString(0);
			// one is the unit price after the product discount, to the cent. fee adds one × amount
			// × memDisc, rounded per line: 8.50 × 3 × 0.9 = 22.95. sellFee adds the list price ×
			// amount.
			double price = p.getDouble(1), one = DoubleMethod.round(DoubleMethod.mul(price, p.getDouble(2)), 2);
			p.close();
			title += "+" + name;
			fee = DoubleMethod.add(fee, DoubleMethod.round(DoubleMethod.mul(DoubleMethod.mul(one, amount), memDisc), 2));
			sellFee = DoubleMethod.add(sellFee, DoubleMethod.mul(price, amount));
			num += amount;
			// Reads batches with free stock, dearest first. Each batch taken from gets its own
			// detail row and loses n from wh_freserve; today's 4 of A all come from batch 2 at
			// 1.50, a cost of 6. The loop stops when the amount is met or the batches run out.
			Cursor w = db.rawQuery("select wh_freserve,wh_buyno,wh_buyprice from DT_Warehouse where wh_prodcode=? and wh_freserve>0"
					+ " group by wh_buyno order by wh_buyprice desc", new String[] { code });
			for (int left = amount; left > 0 && w.moveToNext();) {
				int n = Math.min(left, w.getInt(0));
				left -= n;
				cost = DoubleMethod.add(cost, DoubleMethod.mul(w.getDouble(2), n));
				db.insert("DT_ProductSellOrderDetail", null, values("sd_orderid", orderid, "sd_state", 200, "sd_prodtype", 0,
						"sd_amounttype", 0, "sd_prodname", name, "sd_prodcode", code, "sd_buyno", "" + w.getInt(1), "sd_unit", 0,
						"sd_costprice", w.getDouble(2), "sd_sellprice", price, "sd_paidprice", DoubleMethod.round(DoubleMethod.mul(one, memDisc), 2),
						"sd_discount", "1.00", "sd_sellamount", n, "sd_addtime", time));
				db.execSQL("update DT_Warehouse set wh_freserve=wh_freserve-? where wh_prodcode=? and wh_buyno=?", new Object[] { n, code, w.getInt(1) });
			}
			w.close();
		}
		// memo is a JSON body without braces: memDisc and level 2 for a member, then bankfee. For
		// card, bankfee is all of fee; for combined it is fee less cash, for example 6.0 - 2.0 =
		// 4.0.
		String memo = memDisc < 1 ? "\"memDisc\":\"" + memDisc + "\",\"memLevel\":\"2\"" : "";
		if (paytype == 3) {
			memo += (memo.length() > 0 ? "," : "") + "\"bankfee\":\"" + fee + "\"";
		} else if (paytype == 4) {
			memo += (memo.length() > 0 ? "," : "") + "\"bankfee\":\"" + DoubleMethod.sub(fee, cash) + "\",\"scorefee\":\"0.0\"";
		}
		db.insert("DT_ProductSellOrder", null, values("so_operuser", user, "so_salesperson", user, "so_orderid", orderid,
				"so_title", title.substring(1), "so_state", 200, "so_costprice", cost, "so_paidprice", fee, "so_totalprice", fee,
				"so_fraction", 0.0, "so_cashprice", cash, "so_sellamount", num, "so_paytype", paytype, "so_member", memDisc < 1 ? "M0001" : "",
				"so_memo", memo, "so_remark", "", "so_sellprice", sellFee, "so_addtime", time, "so_paytime", time, "so_suctime", time));
	}

	/** A shift row as Shift.getStartShiftContentValues makes it, for a user, a day and a takings. */
	static void shift(SQLiteDatabase db, String day, String user, double amount) {
		// Starts from the app's own start-shift values, then sets the user, the takings and an
		// 08:00 start on the given day.
		ContentValues cv = Shift.getStartShiftContentValues();
		cv.put("sf_operuser", user);
		cv.put("sf_allamount", amount);
		cv.put("sf_curtime", day + " 08:00:00");
		Shift.insert(db, cv);
	}
}
