/*
 * Drives the sales page under Robolectric as a logged-in boss. openSales registers and logs in;
 * each test then seeds stock, members or pay settings straight into the database and works the
 * cart, the account popup, held orders or the members page by typing and clicking. The page
 * searches, loads and pays on the main looper with delays and in background work, so every wait
 * goes through run, which advances the looper until a condition holds. Results are checked three
 * ways: the cart and popup texts, the tips and dialogs, and database rows read by rows. A card
 * payment's request is caught as a started activity and answered by reply, signed or not.
 */
package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import host.Screen;
import host.Vendor;
import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.MD5;
import veltatia.salewell.mobile.pages.sql.MemberDiscount;
import veltatia.salewell.mobile.pages.sql.MerchantMember;
import veltatia.salewell.mobile.pages.sql.MerchantStore;

/**
 * Sales, payment, held orders and members from Index's sales module (module 1; members on its page 2), as a boss
 * logged in through Login. Priced stock, member levels and the store's pay settings are what the purchase, pricing,
 * base-info and pay-settings screens leave; the payment app and the scanner are outside programs whose answers the
 * tests hand back.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {

	/**
	 * payApp saves this as the store's pay key, and reply signs with it; a reply signed with any
	 * other key has to be refused.
	 */
	private static final String PAY_KEY = "YOUR_PAY_KEY";
	/**
	 * openSales sets both fields; the last test replaces main when it reopens the sales module.
	 */
	private Activity index, main;

	@Before
	public void setUp() throws Exception {
		Screen.newPhone();
		Vendor.up();
	}

	// ---- the way there, and reading the screen ----

	private void openSales(String mobile) throws Exception {
		Vendor.register(mobile, "pass05", "五号小店");
		index = Screen.next(LoginTest.login(mobile, "pass05"));
		assertTrue(index.findViewById(R.id.iv_sale).isClickable());
		index.findViewById(R.id.iv_sale).performClick();
		main = Screen.next(index);
		// Drains the screens started on the way in, so later getNextStartedActivityForResult calls
		// see only the scanner, payment app or take-order requests.
		while (shadowOf(main).getNextStartedActivityForResult() != null) {
			// screens opened on the way here
		}
		run(() -> main.findViewById(R.id.sales_content).getVisibility() == View.VISIBLE);
	}

	/** Runs the main thread with its clock going (the screens wait before searching and paying) until the condition holds. */
	private static void run(BooleanSupplier condition) {
		// Stops after 20 s of wall-clock time. Each pass advances the phone's clock by 100 ms and
		// sleeps 10 ms so background threads can post their results.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main thread as run does for the given time, while background tasks finish. */
	private static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// run checks its condition before each idle, so this keeps the looper moving until the
		// wall clock passes the end.
		run(() -> System.currentTimeMillis() > end);
	}

	private View view(int id) {
		View account = account();
		// The account popup lives in its own window outside main's view tree, so an id is looked
		// up there first and in main otherwise.
		return account != null && account.findViewById(id) != null ? account.findViewById(id) : main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Typing is a setText; the page reacts to the change, which is how search and member lookups
	 * start.
	 */
	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** Clicks a view and returns the tip it brings up. */
	private String tip(int id) {
		// Clearing toasts first lets hasTip see only the tip this click brings.
		ShadowToast.reset();
		view(id).performClick();
		run(Screen::hasTip);
		return Screen.lastTip();
	}

	/**
	 * A code or a name typed into the search field adds the product and tips, for example 商品已添加;
	 * an unpriced or out-of-stock product tips instead.
	 */
	private String search(String text) {
		ShadowToast.reset();
		type(R.id.sales_search_product, text);
		run(Screen::hasTip);
		return Screen.lastTip();
	}

	/** The cart as shown: name price x count per row, then count, total and to pay. */
	private String cart() {
		// One 可乐 at 3.15 reads 可乐 3.15x1; 1 3.50 3.15, where 3.50 is the list total and 3.15 is
		// what is due.
		ViewGroup list = (ViewGroup) main.findViewById(R.id.sales_product_list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			sb.append(((TextView) row.findViewById(R.id.sales_productlist_prodname)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.sales_productlist_discountprice)).getText()).append('x')
					.append(((TextView) row.findViewById(R.id.sales_productlist_prodnum)).getText()).append("; ");
		}
		return sb + text(R.id.sales_count_total) + " " + text(R.id.sales_amount_total) + " " + text(R.id.sales_payfee);
	}

	/** The account window, a popup over the sales page. */
	private View account() {
		// Scans the shadow window manager's views for the one holding the submit button; returns
		// null once the popup is closed.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (v.findViewById(R.id.sales_account_submit) != null) {
				return v;
			}
		}
		return null;
	}

	/** The account window's due, received and change. */
	private String amounts() {
		return text(R.id.sales_account_payprice) + " " + text(R.id.sales_account_getprice) + " " + text(R.id.sales_account_returnprice);
	}

	private void settle() {
		main.findViewById(R.id.sales_payacout).performClick();
		// The popup fills its due after it opens, so this waits for that text.
		run(() -> account() != null && text(R.id.sales_account_payprice).length() > 0);
	}

	private void payType(int arrow) {
		view(arrow).performClick();
		run(() -> true);
	}

	private String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Submits in the account window and returns the dialog it ends with. */
	private String submit() {
		// Resetting first makes the wait see only the dialog this submit opens.
		ShadowAlertDialog.reset();
		view(R.id.sales_account_submit).performClick();
		run(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return dialog();
	}

	/** Submits a card payment and returns the request it starts the payment app with. */
	private IntentForResult payRequest() {
		ShadowAlertDialog.reset();
		view(R.id.sales_account_submit).performClick();
		// Waits for either the payment app's start or a refusing dialog; in the second case the
		// returned request is null.
		run(() -> shadowOf(main).peekNextStartedActivityForResult() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** The payment app's reply (result OK): the name, value pairs, signed with the key unless it is null. */
	private String reply(IntentForResult request, String key, String... fields) {
		// Extras and the signed map are filled in the same order. With no fields the result
		// carries no Intent at all, so reply(request, null) answers with null data.
		Intent data = new Intent();
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			data.putExtra(fields[i], fields[i + 1]);
			map.put(fields[i], fields[i + 1]);
		}
		if (key != null) {
			data.putExtra("openpos_sign", Function.getPayAppResSign(map, key));
		}
		ShadowAlertDialog.reset();
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, fields.length == 0 ? null : data);
		run(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return dialog();
	}

	/** Opens TakeOrder with the take-order button and waits for its list. */
	private Activity takeOrder(IntentForResult[] request) {
		// request is an out slot, because the caller needs the start request to hand TakeOrder's
		// result back to main.
		main.findViewById(R.id.sales_takeorder).performClick();
		request[0] = shadowOf(main).getNextStartedActivityForResult();
		Activity take = Screen.open(request[0].intent);
		run(() -> take.findViewById(R.id.takeOrder_content).getVisibility() == View.VISIBLE);
		return take;
	}

	// ---- the data the other screens leave ----

	private static SQLiteDatabase db(DatabaseHelper[] dh) {
		// dh is an out slot so that close can shut both the database and its helper.
		dh[0] = new DatabaseHelper(RuntimeEnvironment.getApplication());
		return dh[0].getDb();
	}

	private static void close(DatabaseHelper[] dh) {
		dh[0].getDb().close();
		dh[0].close();
	}

	/** The rows the query gives, columns joined by ',' and rows by '|'. */
	private static String rows(String sql) {
		// Two rows of three columns read 1,2,40.6|1,1,3, each value as getString gives it.
		DatabaseHelper[] dh = new DatabaseHelper[1];
		Cursor c = db(dh).rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				sb.append(i == 0 ? (sb.length() > 0 ? "|" : "") : ",").append(c.getString(i));
			}
		}
		c.close();
		close(dh);
		return sb.toString();
	}

	/**
	 * Stock as purchase and pricing leave it: the product, and per batch {buyno, amount, buyprice} a purchase
	 * (pp_fixprice 1 once priced) and a warehouse row (the amount in wh_freserve once priced, else in wh_reserve).
	 */
	private static void stock(String code, String name, double price, double discount, double[]... batches) {
		// A price of 0 leaves the product unpriced: pp_fixprice 0, with the amount in wh_reserve
		// instead of wh_freserve, so a search for 6902 tips 该商品尚未定价.
		Bundle login = UserAuth.getLoginInfo();
		DatabaseHelper[] dh = new DatabaseHelper[1];
		SQLiteDatabase db = db(dh);
		ContentValues pd = new ContentValues();
		pd.put("pd_merchantid", login.getInt("merchantid"));
		pd.put("pd_storeid", login.getInt("storeid"));
		pd.put("pd_prodname", name);
		pd.put("pd_prodcode", code);
		pd.put("pd_unit", "");
		pd.put("pd_sellprice", price);
		pd.put("pd_discount", discount);
		db.insert("DT_ProductDetail", null, pd);
		for (double[] b : batches) {
			for (String t : new String[] {"pp", "wh"}) {
				ContentValues cv = new ContentValues();
				cv.put(t + "_merchantid", login.getInt("merchantid"));
				cv.put(t + "_storeid", login.getInt("storeid"));
				cv.put(t + "_operuser", login.getString("user"));
				cv.put(t + "_prodname", name);
				cv.put(t + "_prodcode", code);
				cv.put(t + "_buyno", (int) b[0]);
				cv.put(t + "_unit", "");
				cv.put(t + "_buyprice", b[2]);
				if (t.equals("pp")) {
					cv.put("pp_buyamount", (int) b[1]);
					cv.put("pp_fixprice", price > 0 ? 1 : 0);
				} else {
					cv.put("wh_reserve", price > 0 ? 0 : (int) b[1]);
					cv.put("wh_freserve", price > 0 ? (int) b[1] : 0);
				}
				db.insert(t.equals("pp") ? "DT_ProductPurchase" : "DT_Warehouse", null, cv);
			}
		}
		close(dh);
	}

	/** Member levels as BaseInfo saves them (1: 1.00, 2: 0.9, 3: 0.85), and a member as the members page saves it. */
	private static void member(String mobile, String cardno, int level, int score) {
		Bundle login = UserAuth.getLoginInfo();
		DatabaseHelper[] dh = new DatabaseHelper[1];
		SQLiteDatabase db = db(dh);
		// The level table is written only for the first member.
		if (MemberDiscount.getMemberDiscount(db).isEmpty()) {
			ContentValues md = new ContentValues();
			md.put("md_merchantid", login.getInt("merchantid"));
			md.put("md_storeid", login.getInt("storeid"));
			md.put("md_item", "[[\"1\",\"1.00\",\"普通会员\"],[\"2\",\"0.9\",\"白银会员\"],[\"3\",\"0.85\",\"黄金会员\"]]");
			db.insert(MemberDiscount.getTableName(), null, md);
		}
		ContentValues mm = new ContentValues();
		mm.put("mm_merchantid", login.getInt("merchantid"));
		mm.put("mm_storeid", login.getInt("storeid"));
		// The name is 会员 plus the mobile from its eighth digit on, so 13800000002 gives 会员0002.
		mm.put("mm_member", "会员" + mobile.substring(7));
		mm.put("mm_mobile", mobile);
		mm.put("mm_cardno", cardno);
		mm.put("mm_level", level);
		mm.put("mm_totalscore", score);
		mm.put("mm_validscore", score);
		MerchantMember.insert(db, mm);
		close(dh);
	}

	/** The store's pay settings as LeshuaSetting saves them, and the payment app installed on the phone. */
	private static void payApp() {
		// Saves the merchant id, key, user and the MD5 of the password through MerchantStore, then
		// registers a package under the payment app's name so the page finds the app installed.
		DatabaseHelper[] dh = new DatabaseHelper[1];
		ContentValues cv = new ContentValues();
		cv.put("ms_paymeshid", "800001");
		cv.put("ms_paykey", PAY_KEY);
		cv.put("ms_payuser", "leshua01");
		cv.put("ms_paypass", MD5.md5("lspass"));
		MerchantStore.update(db(dh), cv);
		close(dh);
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.yeahka.mach.android.openpos";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	// ---- the jobs ----

	@Test
	public void cartByCodeNameAndScanner() throws Exception {
		openSales("13955550001");
		// One priced product at 3.50 less 10%, one unpriced product, and one with an empty batch.
		stock("6901", "可乐", 3.5, 0.9, new double[] {100001, 5, 2});
		stock("6902", "雪碧", 0, 1, new double[] {100001, 5, 2});
		stock("6903", "芬达", 4, 1, new double[] {100001, 0, 2});
		assertEquals("商品已添加", search("6901"));
		// 3.50 × 0.9 = 3.15 a piece.
		assertEquals("可乐 3.15x1; 1 3.50 3.15", cart());
		search("可乐");
		assertEquals("可乐 3.15x2; 2 7.00 6.30", cart());
		main.findViewById(R.id.sales_scanning).performClick();
		IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		// The scanner opens as its own activity: its first child takes the code, the second
		// confirms, and its result goes back to main as the scanner set it.
		Activity scanner = Screen.open(scan.intent);
		ViewGroup scanView = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) scanView.getChildAt(0)).setText("6901");
		scanView.getChildAt(1).performClick();
		ShadowToast.reset();
		shadowOf(main).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		run(Screen::hasTip);
		assertEquals("可乐 3.15x3; 3 10.50 9.45", cart());
		assertEquals("该商品尚未定价！", search("6902"));
		assertEquals("库存不足！", search("6903"));
		assertEquals("可乐 3.15x3; 3 10.50 9.45", cart());
		// Cancel on a row takes one unit off; on the last unit it removes the row.
		assertEquals("商品数量已减一", tip(R.id.sales_productlist_cancel));
		assertEquals("可乐 3.15x2; 2 7.00 6.30", cart());
		tip(R.id.sales_productlist_cancel);
		assertEquals("商品已移除", tip(R.id.sales_productlist_cancel));
		assertEquals("0 0.00 0.00", cart());
	}

	@Test
	public void memberByMobileOrCardGetsTheLevelDiscount() throws Exception {
		openSales("13955550002");
		member("13800000002", "20240101000002", 2, 0);
		stock("6901", "薯片", 9.99, 0.85, new double[] {100001, 5, 5});
		search("6901");
		search("6901");
		search("6901");
		assertEquals("薯片 8.49x3; 3 29.97 25.47", cart());
		// The lookup by mobile and the lookup by card number both find the level-2 member at 0.9.
		type(R.id.sales_search_member, "13800000002");
		run(() -> text(R.id.sales_search_member).contains("会员"));
		assertEquals("会员0002 0.9（会员折扣）", text(R.id.sales_search_member));
		// 9.99 x 0.85 = 8.49 a piece; x 3 = 25.47; x 0.9 = 22.92 (a piece 7.64, shown discount 0.85 x 0.9 = 0.77)
		assertEquals("薯片 7.64x3; 3 29.97 22.92", cart());
		assertEquals("0.77", ((TextView) main.findViewById(R.id.sales_productlist_discount)).getText().toString());
		// Clearing the member field drops back to the product's own discount.
		type(R.id.sales_search_member, "");
		assertEquals("薯片 8.49x3; 3 29.97 25.47", cart());
		type(R.id.sales_search_member, "20240101000002");
		run(() -> text(R.id.sales_search_member).contains("会员"));
		assertEquals("薯片 7.64x3; 3 29.97 22.92", cart());
		type(R.id.sales_search_member, "");
		ShadowToast.reset();
		type(R.id.sales_search_member, "13800000009");
		run(Screen::hasTip);
		assertEquals("没有找到该会员！", Screen.lastTip());
	}

	@Test
	public void cashPaymentSavesTheOrderTakesStockPerBatchAndAddsPoints() throws Exception {
		openSales("13955550003");
		member("13800000003", "20240101000003", 1, 5);
		// the batch bought dearer is sold first
		stock("6901", "可乐", 20.3, 1, new double[] {100001, 2, 9}, new double[] {100002, 1, 10});
		search("6901");
		search("6901");
		type(R.id.sales_search_member, "13800000003");
		run(() -> text(R.id.sales_search_member).contains("会员"));
		settle();
		// Due is 2 × 20.30 = 40.60; received defaults to the due, so change is 0.
		assertEquals("￥ 40.60 40.60 ￥ 0.00", amounts());
		assertEquals("13955550003", text(R.id.sales_account_salespersion));
		// back closes the window and leaves the cart; settling again starts from the full due
		view(R.id.windowTop_back).performClick();
		run(() -> true);
		assertNull(account());
		assertEquals("可乐 20.30x2; 2 40.60 40.60", cart());
		settle();
		assertEquals("￥ 40.60 40.60 ￥ 0.00", amounts());
		// wiping zero in combined payment leaves received and change as they were: they no longer add up
		payType(R.id.sales_account_paytype_onleft);
		view(R.id.sales_account_wipingzero).performClick();
		run(() -> text(R.id.sales_account_payprice).equals("￥ 40.00"));
		payType(R.id.sales_account_paytype_onright);
		assertEquals("￥ 40.00 40.60 ￥ 0.00", amounts());
		assertEquals("交易失败：实收金额有误！", submit());
		// Wiping zero again sets received to 40.00; 50 received then gives 10.00 change.
		view(R.id.sales_account_wipingzero).performClick();
		run(() -> text(R.id.sales_account_getprice).equals("40.00"));
		type(R.id.sales_account_getprice, "50");
		assertEquals("￥ 40.00 50 10.00", amounts());
		type(R.id.sales_account_salespersion, "");
		// A blank salesperson stops the sale with a tip and no dialog.
		assertEquals("请选择销售人员！", tip(R.id.sales_account_submit));
		type(R.id.sales_account_salespersion, "小王");
		assertEquals("交易成功！", submit());
		assertNull(account());
		assertEquals("0 0.00 0.00", cart());
		assertEquals("", text(R.id.sales_search_member));
		// 40 is paid after the wipe, so_fraction keeps the wiped 0.60, and the member's card
		// number is stored.
		assertEquals("200,0,小王,40,40,0.6,20240101000003", rows("select so_state,so_paytype,so_salesperson,so_totalprice,"
				+ "so_paidprice,round(so_fraction,2),so_member from DT_ProductSellOrder where so_state<>0"));
		// Batch 100002, bought at 10, gives its one unit first; the next unit comes from 100001 at
		// 9.
		assertEquals("200,100002,1,10|200,100001,1,9", rows("select sd_state,sd_buyno,sd_sellamount,sd_costprice from"
				+ " DT_ProductSellOrderDetail d join DT_ProductSellOrder o on o.so_orderid=d.sd_orderid where so_state=200 order by sd_id"));
		assertEquals("100001,1|100002,0", rows("select wh_buyno,wh_freserve from DT_Warehouse order by wh_buyno"));
		// 5 points before plus 40 for the 40 paid.
		assertEquals("45,45", rows("select mm_totalscore,mm_validscore from DT_MerchantMember"));
		assertEquals("20240101000003,40,1,45", rows("select iw_cardno,iw_integral,iw_watertype,iw_accumulation from DT_IntegralWater"));
	}

	@Test
	public void cashShortOfTheDueIsRefusedAndChangeIsCountedToTheCent() throws Exception {
		openSales("13955550009");
		stock("6901", "可乐", 10.1, 1, new double[] {100001, 5, 9});
		search("6901");
		settle();
		type(R.id.sales_account_getprice, "10");
		assertEquals("￥ 10.10 10 -0.10", amounts());
		assertEquals("交易失败：实收金额有误！", submit());
		assertEquals("0", rows("select so_state from DT_ProductSellOrder"));
		assertEquals("5", rows("select wh_freserve from DT_Warehouse"));
		type(R.id.sales_account_getprice, "10.30");
		assertEquals("交易成功！", submit());
		assertEquals("200,10.1", rows("select so_state,so_paidprice from DT_ProductSellOrder"));
	}

	@Test
	public void theRevenueReportCountsWhatASaleWasDueNotTheCashHandedOver() throws Exception {
		openSales("13955550010");
		stock("6901", "可乐", 25.02, 1, new double[] {100001, 5, 20});
		search("6901");
		settle();
		type(R.id.sales_account_getprice, "30");
		assertEquals("交易成功！", submit());
		// Opens the reports from the same Index; texts 3 to 12 are the all-time figures and
		// today's figures.
		Activity report = ReportsTest.revenue(index);
		// income 25.02, cost 20.00, profit 5.02, 1 sold; today the same, all in cash; profit / takings 20.06%
		assertEquals("25.02 | 20.00 | 5.02 | 1 | 25.02 | 25.02 | 0.00 | 20.00 | 5.02 | 20.06%",
				ReportsTest.line(report.findViewById(R.id.reportsalerevenue_container), 3, 13));
	}

	@Test
	public void settlingMoreThanTheStockOpensNoWindowAndSaysWhy() throws Exception {
		openSales("13955550011");
		// Two in the cart against one in stock: settling tips with the product's name and opens no
		// popup.
		stock("6901", "可乐", 3, 1, new double[] {100001, 1, 2});
		search("6901");
		search("6901");
		assertEquals("可乐 3.00x2; 2 6.00 6.00", cart());
		assertEquals("可乐库存不足！", tip(R.id.sales_payacout));
		assertNull(account());
	}

	@Test
	public void cardPaymentIsPaidOnlyBySignedReplyOfThePaymentApp() throws Exception {
		openSales("13955550004");
		payApp();
		stock("6901", "可乐", 20.3, 1, new double[] {100001, 5, 9});
		search("6901");
		settle();
		payType(R.id.sales_account_paytype_onright);
		run(UserAuth::validLeShuaInfo);
		IntentForResult request = payRequest();
		Intent pay = request.intent;
		assertEquals("com.yeahka.mach.android.openpos.CallFromApp", pay.getComponent().getClassName());
		String id = pay.getStringExtra("client_order_id");
		Map<String, String> sent = new LinkedHashMap<String, String>();
		for (String k : new String[] {"client_content", "client_order_id", "match_id", "pay_amount", "screen_show_type", "user_name", "user_pwd"}) {
			sent.put(k, pay.getStringExtra(k));
		}
		assertEquals("{client_content=乐售支付, client_order_id=" + id + ", match_id=800001, pay_amount=2030, screen_show_type=1, "
				+ "user_name=leshua01, user_pwd=" + MD5.md5("lspass") + "}", sent.toString());
		assertEquals(Function.getPayAppSign(sent, PAY_KEY), pay.getStringExtra("openpos_sign"));
		// the payment app's default: it is left without paying; the sale waits
		shadowOf(main).receiveResult(pay, Activity.RESULT_CANCELED, null);
		assertEquals("0", rows("select so_state from DT_ProductSellOrder where so_orderid='" + id + "'"));
		// Replies refused in turn: no data, unsigned, signed with another key, and error_code 1.
		assertEquals("交易失败", reply(request, null));
		assertEquals("交易失败", reply(payRequest(), null, "error_code", "0", "client_order_id", id));
		assertEquals("交易失败", reply(payRequest(), "OTHER_KEY", "error_code", "0", "client_order_id", id));
		assertEquals("交易失败", reply(payRequest(), PAY_KEY, "error_code", "1", "client_order_id", id));
		assertEquals("0", rows("select so_state from DT_ProductSellOrder where so_orderid='" + id + "'"));
		assertEquals("交易成功！", reply(payRequest(), PAY_KEY, "error_code", "0", "client_order_id", id, "pay_amount", "2030"));
		// Paid by card: pay type 3, with the whole 20.3 as bankfee.
		assertEquals("200,3,20.3,\"bankfee\":\"20.3\"", rows("select so_state,so_paytype,so_paidprice,so_memo from DT_ProductSellOrder"));
		// 5 - 1 = 4 left.
		assertEquals("4", rows("select wh_freserve from DT_Warehouse"));
	}

	@Test
	public void combinedPaymentOfCashCardAndPoints() throws Exception {
		openSales("13955550005");
		payApp();
		member("13800000005", "20240101000005", 1, 100);
		stock("6901", "可乐", 20.3, 1, new double[] {100001, 5, 9});
		search("6901");
		type(R.id.sales_search_member, "13800000005");
		run(() -> text(R.id.sales_search_member).contains("会员"));
		settle();
		payType(R.id.sales_account_paytype_onleft);
		run(UserAuth::validLeShuaInfo);
		type(R.id.sales_account_cash, "10");
		type(R.id.sales_account_bank, "10");
		// 10 + 10 = 20.00 against 20.30, so the sale is refused.
		assertEquals("交易失败：各项支付金额之和与应付金额不符！", submit());
		type(R.id.sales_account_cash, "10.10");
		type(R.id.sales_account_bank, "10.20");
		IntentForResult request = payRequest();
		// 10.10 + 10.20 = 20.30, and the card part 10.20 goes out as 1020.
		assertEquals("1020", request.intent.getStringExtra("pay_amount"));
		String id = request.intent.getStringExtra("client_order_id");
		assertEquals("交易失败", reply(request, PAY_KEY, "error_code", "1", "client_order_id", id));
		type(R.id.sales_account_member_score, "101");
		type(R.id.sales_account_member_yuan, "1.01");
		type(R.id.sales_account_bank, "9.19");
		// 101 points (1.01) exceed the 100 the member holds.
		assertEquals("交易失败：积分不足(100可用)", submit());
		type(R.id.sales_account_member_score, "100");
		type(R.id.sales_account_member_yuan, "1.00");
		type(R.id.sales_account_bank, "9.20");
		request = payRequest();
		// 10.10 + 9.20 + 1.00 = 20.30, so the card part is 920; the later reply reuses the first
		// request's order id.
		assertEquals("920", request.intent.getStringExtra("pay_amount"));
		assertEquals("交易成功！", reply(request, PAY_KEY, "error_code", "0", "client_order_id", id, "pay_amount", "920"));
		assertEquals("200,4,10.1,\"memDisc\":\"1.0\",\"memLevel\":\"1\",\"bankfee\":\"9.2\",\"scorefee\":\"1.0\",\"score\":\"100\"",
				rows("select so_state,so_paytype,so_cashprice,so_memo from DT_ProductSellOrder"));
		// Score journal: 20 earned (type 1), bringing the total to 120, then 100 spent (type 2),
		// leaving 20.
		assertEquals("20,1,120|100,2,20", rows("select iw_integral,iw_watertype,iw_accumulation from DT_IntegralWater order by iw_id"));
		assertEquals("120,20", rows("select mm_totalscore,mm_validscore from DT_MerchantMember"));
	}

	@Test
	public void heldOrdersAreListedTakenBackAndPaidOrRemoved() throws Exception {
		openSales("13955550006");
		stock("6901", "可乐", 20.3, 1, new double[] {100001, 5, 9});
		stock("6902", "雪碧", 3, 1, new double[] {100001, 5, 2});
		search("6901");
		search("6901");
		assertEquals("挂单成功！", tip(R.id.sales_pending));
		assertEquals("0 0.00 0.00", cart());
		search("6902");
		tip(R.id.sales_pending);
		assertEquals("1,2,40.6|1,1,3", rows("select so_state,so_sellamount,so_totalprice from DT_ProductSellOrder order by so_id"));
		assertEquals("1,,2|1,,1", rows("select sd_state,sd_buyno,sd_sellamount from DT_ProductSellOrderDetail order by sd_id"));
		IntentForResult[] request = new IntentForResult[1];
		Activity take = takeOrder(request);
		String list = Screen.texts(take);
		// The order held last, at 3.00, is listed before the one at 40.60.
		assertTrue(list, list.contains("1\n￥ 3.00\n13955550006") && list.indexOf("￥ 3.00") < list.indexOf("￥ 40.60"));
		take.findViewById(R.id.takeOrder_remove).performClick();
		assertEquals("确定要删除该挂单吗？", dialog());
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(Screen::hasTip);
		assertEquals("挂单已删除！", Screen.lastTip());
		// Only the 40.6 order remains held.
		assertEquals("40.6", rows("select so_totalprice from DT_ProductSellOrder"));
		take.findViewById(R.id.takeOrder_unlock).performClick();
		shadowOf(main).receiveResult(request[0].intent, shadowOf(take).getResultCode(), shadowOf(take).getResultIntent());
		run(() -> cart().startsWith("可乐"));
		assertEquals("可乐 20.30x2; 2 40.60 40.60", cart());
		settle();
		assertEquals("交易成功！", submit());
		// The taken-back order became paid in place (one row, state 200), and its detail now names
		// batch 100001.
		assertEquals("200,2,40.6", rows("select so_state,so_sellamount,so_totalprice from DT_ProductSellOrder"));
		assertEquals("200,100001,0,2", rows("select sd_state,sd_buyno,sd_unit,sd_sellamount from DT_ProductSellOrderDetail"));
		// 可乐 has 5 - 2 = 3 left; 雪碧 is untouched at 5.
		assertEquals("3|5", rows("select wh_freserve from DT_Warehouse order by wh_prodcode"));
	}

	@Test
	public void cancelEmptiesTheCartAndKeepsATakenBackOrderHeld() throws Exception {
		// Cancelling empties the cart but leaves the taken-back order held (state 1, 20.3); the
		// next sale is saved as a new order.
		colaHeldAndTakenBack("13955550007");
		main.findViewById(R.id.sales_cancel).performClick();
		assertEquals("确定要取消本次销售吗？", dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(() -> cart().equals("0 0.00 0.00"));
		search("6902");
		settle();
		assertEquals("交易成功！", submit());
		assertEquals("1,20.3|200,3", rows("select so_state,so_totalprice from DT_ProductSellOrder order by so_id"));
	}

	@Test
	public void aTakenBackOrderHeldAgainIsHeldOnce() throws Exception {
		// Holding the taken-back cola again with a 雪碧 added updates the one held order to 20.3 + 3
		// = 23.3 and adds no second row.
		colaHeldAndTakenBack("13955550012");
		search("6902");
		assertEquals("挂单成功！", tip(R.id.sales_pending));
		assertEquals("1,23.3", rows("select so_state,so_totalprice from DT_ProductSellOrder"));
	}

	/** A shop with 可乐 and 雪碧 in stock, one 可乐 held and taken back into the cart. */
	private void colaHeldAndTakenBack(String mobile) throws Exception {
		openSales(mobile);
		stock("6901", "可乐", 20.3, 1, new double[] {100001, 5, 9});
		stock("6902", "雪碧", 3, 1, new double[] {100001, 5, 2});
		search("6901");
		tip(R.id.sales_pending);
		takeBack();
	}

	/** Takes the first held order back into the cart. */
	private void takeBack() {
		IntentForResult[] request = new IntentForResult[1];
		Activity take = takeOrder(request);
		take.findViewById(R.id.takeOrder_unlock).performClick();
		shadowOf(main).receiveResult(request[0].intent, shadowOf(take).getResultCode(), shadowOf(take).getResultIntent());
		run(() -> cart().startsWith("可乐"));
	}

	// ---- members (page 2) ----

	/** Clicks a members-page button and waits for its work (a tip, or the loading dialog gone). */
	private String press(int id) {
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		view(id).performClick();
		run(() -> true);
		// Done when a tip shows or no loading dialog is showing; returns an empty string when the
		// work ends without a tip.
		run(() -> Screen.hasTip() || org.robolectric.shadows.ShadowDialog.getLatestDialog() == null
				|| !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		return Screen.hasTip() ? Screen.lastTip() : "";
	}

	/** Opens the members page from the sales page's menu. */
	private void membersPage() {
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.main_slidemenu);
		// Entry 1's first child is the members tab; its label is checked before the click.
		TextView page2 = (TextView) ((ViewGroup) menu.getChildAt(1)).getChildAt(0);
		assertEquals("会员管理", page2.getText().toString());
		page2.performClick();
	}

	/** The member form: position, card, level, name, birthday, mobile. */
	private String form() {
		// The seeded member with no birthday reads 1,20240101000001,黄金会员,会员0001,,13800000001.
		return text(R.id.member_member_no) + "," + text(R.id.member_cardno) + "," + ((Spinner) view(R.id.member_type)).getSelectedItem()
				+ "," + text(R.id.member_name) + "," + text(R.id.member_birthday) + "," + text(R.id.member_mobile);
	}

	@Test
	public void membersAreAddedRefusedFoundSteppedAndEdited() throws Exception {
		openSales("13955550008");
		member("13800000001", "20240101000001", 3, 0);
		membersPage();
		run(() -> main.findViewById(R.id.member_content).getVisibility() == View.VISIBLE);
		assertEquals("1,20240101000001,黄金会员,会员0001,,13800000001", form());
		press(R.id.member_new);
		run(() -> form().startsWith("2,"));
		type(R.id.member_mobile, "1380000");
		// A new form has no card yet, so the card check fails first.
		assertEquals("请输入正确的会员卡号！", press(R.id.member_save));
		press(R.id.member_getcardno);
		String card = text(R.id.member_cardno);
		assertTrue(card, card.matches("\\d{14}"));
		assertEquals("请输入正确的会员姓名！", press(R.id.member_save));
		type(R.id.member_name, "张三");
		assertEquals("请输入正确的手机号！", press(R.id.member_save));
		((Spinner) view(R.id.member_type)).setSelection(1);
		view(R.id.member_birthday).performClick();
		run(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months start at 0, so month 4 is saved as 05.
		picker.updateDate(1990, 4, 6);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(R.id.member_mobile, "13800000001");
		assertEquals("新增会员失败！\n\n张三(13800000001)手机号已经存在。", press(R.id.member_save));
		type(R.id.member_mobile, "13800000002");
		type(R.id.member_cardno, "20240101000001");
		assertEquals("新增会员失败！\n\n张三(13800000002)卡号已经存在。", press(R.id.member_save));
		type(R.id.member_cardno, card);
		assertEquals("新增会员成功！", press(R.id.member_save));
		assertEquals("张三,13800000002," + card + ",1990-05-06,2", rows("select mm_member,mm_mobile,mm_cardno,mm_birthday,mm_level"
				+ " from DT_MerchantMember where mm_cardno='" + card + "'"));
		type(R.id.member_search, "13800000002");
		press(R.id.member_search_btn);
		assertEquals("2," + card + ",白银会员,张三,1990-05-06,13800000002", form());
		press(R.id.member_prev);
		assertEquals("1,20240101000001,黄金会员,会员0001,,13800000001", form());
		type(R.id.member_search, "20240101000001");
		press(R.id.member_search_btn);
		assertEquals("1,20240101000001,黄金会员,会员0001,,13800000001", form());
		press(R.id.member_next);
		assertEquals("2," + card + ",白银会员,张三,1990-05-06,13800000002", form());
		type(R.id.member_name, "张三丰");
		assertEquals("会员信息保存成功！", press(R.id.member_save));
		assertEquals("张三丰", rows("select mm_member from DT_MerchantMember where mm_cardno='" + card + "'"));
		type(R.id.member_search, "13899999999");
		assertEquals("没有找到该会员！", press(R.id.member_search_btn));
	}

	@Test
	public void editsOfAStoredMemberAreSavedWithANewOneAndAnEmptiedFormStaysPut() throws Exception {
		openSales("13955550009");
		member("13800000011", "20240101000011", 1, 0);
		member("13800000012", "20240101000012", 1, 0);
		membersPage();
		// the page loads when sales opens and again when it is selected
		runFor(1500);
		type(R.id.member_cardno, "");
		type(R.id.member_name, "");
		type(R.id.member_mobile, "");
		// With every field blank, next is refused on the card and the form stays at position 1
		// with the default level.
		assertEquals("请输入正确的会员卡号！", press(R.id.member_next));
		assertEquals("1,,普通会员,,,", form());

		type(R.id.member_cardno, "20240101000011");
		type(R.id.member_name, "会员甲");
		type(R.id.member_mobile, "13800000011");
		press(R.id.member_new);
		run(() -> form().startsWith("3,"));
		press(R.id.member_getcardno);
		type(R.id.member_name, "李四");
		type(R.id.member_mobile, "13800000013");
		assertEquals("新增会员成功！", press(R.id.member_save));
		// Member 1 took the name typed before new was pressed; member 2 kept its seeded name.
		assertEquals("会员甲|会员0012|李四", rows("select mm_member from DT_MerchantMember order by mm_id"));

		// leaving the sales module while the members page loads, on any thread
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler sees exceptions thrown on any thread, so a load that fails after the
		// activity is destroyed ends up in crash; the device's handler is put back before the
		// assertion.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		index.findViewById(R.id.iv_sale).performClick();
		// Built through a controller so the test can pause, stop and destroy it while the members
		// page is still loading.
		ActivityController<Main> again = Robolectric.buildActivity(Main.class, Screen.started(index).intent).setup();
		main = again.get();
		membersPage();
		again.pause().stop().destroy();
		runFor(2000);
		Thread.setDefaultUncaughtExceptionHandler(device);
		assertNull(crash[0]);
	}
}
