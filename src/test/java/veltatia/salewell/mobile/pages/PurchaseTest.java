/*
 * Drives the purchase screen (Main opened from Index) under Robolectric and checks what it saves.
 * The tests cover entering lines, paging between them, deleting, saving a batch, batch details,
 * history and reopening a batch. Each test checks the rows written to DT_ProductPurchase,
 * DT_Warehouse and DT_ProductDetail. Static helpers are shared with PictureTest: entry fills the
 * four fields, done clicks 完成 and waits out the mask, and answer presses a dialog button by its
 * text. next and tap find a started activity by class and open it. query and stored read and write
 * the app's database directly, so assertions check saved data rather than screen text.
 */
package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static host.Screen.click;
import static host.Screen.text;
import static host.Screen.tip;
import static host.Screen.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import host.Screen;
import host.Vendor;
import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.zxing.CaptureActivity;

/** The purchase jobs of module 0, each from Login through Index, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * The prefix of every batch number here. A batch number is this prefix plus a two-digit
	 * sequence.
	 */
	static final String TODAY = Function.getDateTime(2, null);

	@Before
	public void setUp() throws Exception {
		Screen.newPhone();
		Vendor.up();
	}

	/** Registers a shop, logs its boss in (all modules open) and returns Index. */
	static Activity index(String mobile) throws Exception {
		// Every shop gets the password pass44 and the same name; only the mobile number differs.
		Vendor.register(mobile, "pass44", "四号店");
		return Screen.next(LoginTest.login(mobile, "pass44"));
	}

	static Activity purchase(String mobile) throws Exception {
		return tap(index(mobile), R.id.iv_pur, Main.class);
	}

	/** Clicks the view and opens the screen of that class it started. */
	static Activity tap(Activity a, int id, Class<?> screen) {
		a.findViewById(id).performClick();
		return next(a, screen);
	}

	/**
	 * Drains the started-activity queue of from and opens the first intent whose class matches.
	 * Intents for other classes are consumed along the way, so later calls will not see them.
	 * Throws AssertionError if none match.
	 */
	static Activity next(Activity from, Class<?> screen) {
		Screen.waitFor(() -> true);
		Intent i;
		while ((i = shadowOf(from).getNextStartedActivity()) != null) {
			if (i.getComponent().getClassName().equals(screen.getName())) {
				Activity a = Screen.open(i);
				Screen.waitFor(() -> true);
				return a;
			}
		}
		throw new AssertionError(screen.getSimpleName() + " was not opened");
	}

	static void entry(Activity m, String code, String name, String number, String price) {
		type(m, R.id.pu_get_productcode, code);
		type(m, R.id.pu_get_spname, name);
		type(m, R.id.pu_get_buynumber, number);
		type(m, R.id.pur_get_buyprice, price);
	}

	/** Purchase page: code|name|quantity|price|entry number|total quantity|total fee. */
	static String form(Activity m) {
		// For example, the blank form after three lines reads "||||4|20|44.50".
		return text(m, R.id.pu_get_productcode) + "|" + text(m, R.id.pu_get_spname) + "|" + text(m, R.id.pu_get_buynumber) + "|"
				+ text(m, R.id.pur_get_buyprice) + "|" + text(m, R.id.pu_count) + "|" + text(m, R.id.pu_tv_number) + "|"
				+ text(m, R.id.pur_tv_fee);
	}

	/** "完成", then the save mask is waited out. */
	static void done(Activity m) {
		click(m, R.id.pu_done);
		settle();
	}

	/** Waits until the busy mask on top is gone. */
	static void settle() {
		// The latest dialog is taken once, before waiting. If there is none, the wait ends at
		// once.
		Dialog mask = ShadowDialog.getLatestDialog();
		Screen.waitFor(() -> mask == null || !mask.isShowing());
	}

	/** The texts the dialog on top shows. */
	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns "" when no dialog exists or the latest one is no longer showing.
		return d != null && d.isShowing() ? shown(d.getWindow().getDecorView()) : "";
	}

	static void answer(String button) {
		// Fails with a NullPointerException if no dialog has been shown. If no button text
		// matches, nothing is pressed.
		press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
		Screen.waitFor(() -> true);
	}

	/**
	 * Depth-first search that stops at the first Button whose text equals button exactly. It
	 * returns that button's performClick result, so later matches are left alone.
	 */
	private static boolean press(View v, String button) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(button)) {
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (press(((ViewGroup) v).getChildAt(i), button)) {
				return true;
			}
		}
		return false;
	}

	/** The visible texts under the view, joined by "|". */
	static String shown(View v) {
		// A view that is hidden or gone adds nothing, and neither does anything under it.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Non-empty text from any TextView (Buttons and EditTexts included) is followed by "|".
		// For example, a row with 苹果 and 3 gives "苹果|3|".
		String s = v instanceof TextView && ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += shown(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	/** The list's rows as the user scrolls through them (headers and footers left out). */
	static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		// Adapter positions from the header count up to count minus the footer count, so only data
		// rows are read.
		for (int k = lv.getHeaderViewsCount(); a != null && k < a.getCount() - lv.getFooterViewsCount(); k++) {
			// A null convertView makes the adapter build a new row each time, so rows off screen
			// are read too.
			rows.add(shown(a.getView(k, null, lv)));
		}
		return rows;
	}

	static View row(ListView lv, int k) {
		// k counts data rows and is shifted by the header count to get the adapter position.
		return lv.getAdapter().getView(k + lv.getHeaderViewsCount(), null, lv);
	}

	/** The rows of a query, columns joined by ",", rows by ";". */
	static String query(String sql) {
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = dh.getDb().rawQuery(sql, null);
		String s = "";
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Two rows of two columns give "a,b;c,d;", and no rows give "". A NULL column is
				// concatenated as "null".
				s += c.getString(i) + (i < c.getColumnCount() - 1 ? "," : ";");
			}
		}
		c.close();
		dh.getDb().close();
		dh.close();
		return s;
	}

	/** A purchase row the phone already holds for the logged-in shop: code, batch, amount, price, bill image. */
	static void stored(String code, String name, String buyno, int amount, double price, String billimg) {
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = dh.getDb();
		// Needs a logged-in user, whose merchant and store ids tie the rows to that shop.
		Object[] shop = { UserAuth.getLoginInfo().getInt("merchantid"), UserAuth.getLoginInfo().getInt("storeid") };
		// pp_buydate comes from the first eight digits of the batch number. For example,
		// 2024032001 gives 2024-03-20.
		db.execSQL("insert into DT_ProductPurchase (pp_merchantid,pp_storeid,pp_prodcode,pp_prodname,pp_buyno,pp_buyamount,pp_buyprice,"
				+ "pp_buydate,pp_billimg) values (?,?,?,?,?,?,?,?,?)", new Object[] { shop[0], shop[1], code, name, buyno, amount, price,
						buyno.substring(0, 4) + "-" + buyno.substring(4, 6) + "-" + buyno.substring(6, 8), billimg });
		db.execSQL("insert into DT_Warehouse (wh_merchantid,wh_storeid,wh_prodcode,wh_prodname,wh_buyno,wh_reserve,wh_buyprice) values (?,?,?,?,?,?,?)",
				new Object[] { shop[0], shop[1], code, name, buyno, amount, price });
		db.execSQL("insert into DT_ProductDetail (pd_merchantid,pd_storeid,pd_prodcode,pd_prodname) values (?,?,?,?)",
				new Object[] { shop[0], shop[1], code, name });
		db.close();
		dh.close();
	}

	/** Purchase -> history icon: HistoryRecord with its batch list loaded. */
	static Activity history(Activity m) {
		Activity h = tap(m, R.id.pu_hisotry, HistoryRecord.class);
		Screen.waitFor(() -> h.findViewById(R.id.historyrecord_content).getVisibility() == View.VISIBLE);
		return h;
	}

	/** The product popup of a history row, and the purchase page its "add to this batch" opens. */
	static Activity addToBatch(Activity h, int k, String[] popup) {
		// The details button of data row k opens a popup in the window manager. The popup is taken
		// as the last view registered there.
		row(h.findViewById(R.id.his_listview), k).findViewById(R.id.pu_his_details).performClick();
		Screen.waitFor(() -> true);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(h.getWindowManager())).getViews();
		View pop = views.get(views.size() - 1);
		// The popup's text goes out through the one-element array, because the method returns the
		// Main page.
		popup[0] = shown(pop);
		pop.findViewById(R.id.his_btn_zuijia).performClick();
		return next(h, Main.class);
	}

	@Test
	public void buyStockInSavesOneBatchOfUnpricedProducts() throws Exception {
		Activity m = purchase("13944440101");
		// The first batch of the day is 01.
		assertEquals(TODAY + "01", text(m, R.id.pu_pichihao));
		entry(m, "6901", "可乐", "10", "2.5");
		click(m, R.id.pu_recodenext);
		entry(m, "6902", "雪碧", "4", "3");
		click(m, R.id.pu_recodenext);
		click(m, R.id.pu_get_buytime);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in updateDate, so 2 is March and the field reads 2024-03-05.
		picker.updateDate(2024, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> !picker.isShowing());
		assertEquals("2024-03-05", text(m, R.id.pu_get_buytime));
		entry(m, "6903", "芬达", "6", "1.25");
		click(m, R.id.pu_recodenext);
		// The blank fourth line shows entry 4, total quantity 10+4+6 = 20, and fee 25+12+7.5 =
		// 44.50.
		assertEquals("||||4|20|44.50", form(m));
		click(m, R.id.pu_view_pre);
		assertEquals("6903|芬达|6|1.25|3|20|44.50", form(m));
		click(m, R.id.pu_view_pre);
		click(m, R.id.pu_view_pre);
		assertEquals("6901|可乐|10|2.5|1|20|44.50", form(m));
		// On the first line, the previous button is no longer clickable.
		assertFalse(m.findViewById(R.id.pu_view_pre).isClickable());
		click(m, R.id.pu_view_next);
		assertEquals("6902|雪碧|4|3|2|20|44.50", form(m));
		assertEquals("删除成功！", tip(m, R.id.pu_clean));
		assertEquals("6903|芬达|6|1.25|2|16|32.50", form(m));

		done(m);
		assertEquals("请选择接下来要进行的操作|商品定价|退出|", dialog());
		// After saving, the page moves on to the next batch number.
		assertEquals(TODAY + "02", text(m, R.id.pu_pichihao));
		String day = Function.getDateTime(1, null);
		assertEquals(TODAY + "01,6901,可乐,10,2.5," + day + ",0;" + TODAY + "01,6903,芬达,6,1.25,2024-03-05,0;", query(
				"select pp_buyno,pp_prodcode,pp_prodname,pp_buyamount,pp_buyprice,pp_buydate,pp_fixprice from DT_ProductPurchase order by pp_id"));
		assertEquals("6901,可乐,0;6903,芬达,0;", query("select pd_prodcode,pd_prodname,pd_sellprice from DT_ProductDetail order by pd_id"));
		assertEquals(TODAY + "01,6901,10,0;" + TODAY + "01,6903,6,0;",
				query("select wh_buyno,wh_prodcode,wh_reserve,wh_freserve from DT_Warehouse order by wh_id"));
	}

	@Test
	public void scannerPutsItsCodeIntoTheCodeField() throws Exception {
		Activity m = purchase("13944440102");
		// Saving 6955 first makes the code known to the stock.
		entry(m, "6955", "可乐", "2", "2.5");
		done(m);
		answer("退出");
		// The name is cleared so the test can see the app fill it from the scanned code.
		type(m, R.id.pu_get_spname, "");
		m.findViewById(R.id.pu_scanner).performClick();
		IntentForResult scan = shadowOf(m).getNextStartedActivityForResult();
		Activity scanner = Screen.open(scan.intent);
		assertEquals(CaptureActivity.class, scanner.getClass());
		// The test types the code into the scanner's first child and clicks its second.
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("6955");
		form.getChildAt(1).performClick();
		// The scanner's result code and intent are handed back to Main by hand.
		shadowOf(m).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("6955", text(m, R.id.pu_get_productcode));
		// a code the stock knows brings its name
		Screen.waitFor(() -> text(m, R.id.pu_get_spname).equals("可乐"));
	}

	@Test
	public void batchDetailsShowTheLinesEditOneAndSaveTheBatch() throws Exception {
		Activity m = purchase("13944440103");
		entry(m, "A1", "苹果", "3", "2");
		click(m, R.id.pu_recodenext);
		entry(m, "B2", "香蕉", "5", "1");
		click(m, R.id.pu_recodenext);
		Activity det = tap(m, R.id.pu_pichihao, PurDetails.class);
		// The details show current batch 01, next batch 02, 2 lines, and a fee of 3×2+5×1 = 11.00.
		assertEquals(TODAY + "01|" + TODAY + "02|2|11.00|", shown(det.findViewById(R.id.pu_det_pici)) + shown(det.findViewById(R.id.pu_det_newpici))
				+ shown(det.findViewById(R.id.pu_det_number)) + shown(det.findViewById(R.id.pu_det_fee)));
		ListView lines = det.findViewById(R.id.pu_det_listview);
		assertEquals("[1|苹果|3|2|6.0|修改|, 2|香蕉|5|1|5.0|修改|]", rows(lines).toString());
		row(lines, 1).findViewById(R.id.pu_det_lv_edit).performClick();
		assertTrue(det.isFinishing());
		Activity m2 = next(det, Main.class);
		assertEquals("B2|香蕉|5|1|2|8|11.00", form(m2));
		// Quantity 6 makes the fee 3×2+6×1 = 12.00.
		type(m2, R.id.pu_get_buynumber, "6");
		det = tap(m2, R.id.pu_pichihao, PurDetails.class);
		assertEquals("12.00", text(det, R.id.pu_det_fee));
		// Saving from the details screen before the batch is saved asks first. 保存 saves and opens
		// a new Main.
		click(det, R.id.pu_det_save);
		assertEquals("您还未保存进货单，请点击|保存|退出|", dialog());
		answer("保存");
		Activity m3 = next(det, Main.class);
		assertEquals(TODAY + "01,A1,3,2;" + TODAY + "01,B2,6,1;",
				query("select pp_buyno,pp_prodcode,pp_buyamount,pp_buyprice from DT_ProductPurchase order by pp_id"));
		assertEquals("A1,3,0;B2,6,0;", query("select wh_prodcode,wh_reserve,wh_freserve from DT_Warehouse order by wh_id"));
		assertEquals(TODAY + "02", text(m3, R.id.pu_pichihao));
	}

	@Test
	public void historyCountsSearchesShowsAndReopensABatch() throws Exception {
		Activity m = purchase("13944440104");
		entry(m, "A1", "苹果", "3", "2");
		click(m, R.id.pu_recodenext);
		entry(m, "B2", "香蕉", "5", "1");
		// Batch 01 gets A1 and B2 (quantity 8, fee 11), and batch 02 gets C3 (quantity 7, fee 21).
		done(m);
		answer("退出");
		entry(m, "C3", "橙子", "7", "3");
		done(m);
		answer("退出");
		Activity h = history(m);
		// Opening history finishes Main.
		assertTrue(m.isFinishing());
		// Shows 2 batches, a total of 11+21 = 32.00, and 03 as the next batch.
		assertEquals("2|32.00|新增进货单批次" + TODAY + "03", text(h, R.id.his_count) + "|" + text(h, R.id.his_total_fee) + "|" + text(h, R.id.his_add_new));
		List<String> batches = rows(h.findViewById(R.id.his_listview));
		assertEquals(2, batches.size());
		// The newest batch is listed first.
		assertTrue(batches.get(0), batches.get(0).startsWith(TODAY + "02|") && batches.get(0).endsWith("|7|￥21.00|查看明细|"));
		assertTrue(batches.get(1), batches.get(1).startsWith(TODAY + "01|") && batches.get(1).endsWith("|8|￥11.00|查看明细|"));
		type(h, R.id.his_pici_et, TODAY + "01");
		click(h, R.id.his_search);
		batches = rows(h.findViewById(R.id.his_listview));
		assertEquals(1, batches.size());
		assertTrue(batches.get(0).startsWith(TODAY + "01|"));

		// a receipt picture on the other batch's row (photos are PictureTest's job) stays where it is
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// C3 is in batch 02, so this name must survive the change to batch 01.
		dh.getDb().execSQL("update DT_ProductPurchase set pp_billimg=? where pp_prodcode=?", new Object[] { "c3.png,", "C3" });
		dh.getDb().close();
		dh.close();
		String[] popup = new String[1];
		// After the search, row 0 is batch 01.
		Activity m2 = addToBatch(h, 0, popup);
		assertEquals("1|苹果|3|2.00|6.00|2|香蕉|5|1.00|5.00|在此批次上追加进货|", popup[0]);
		assertEquals(TODAY + "01", text(m2, R.id.pu_pichihao));
		assertEquals("A1|苹果|3|2.00|1|8|11.00", form(m2));
		entry(m2, "D4", "葡萄", "2", "4");
		click(m2, R.id.pu_recodenext);
		done(m2);
		// D4 joins batch 01 with an empty pp_billimg, and C3 keeps c3.png.
		assertEquals(TODAY + "01,A1,;" + TODAY + "01,B2,;" + TODAY + "02,C3,c3.png,;" + TODAY + "01,D4,;",
				query("select pp_buyno,pp_prodcode,pp_billimg from DT_ProductPurchase order by pp_id"));
		assertEquals(TODAY + "01,D4,2;", query("select wh_buyno,wh_prodcode,wh_reserve from DT_Warehouse where wh_prodcode='D4'"));
	}

	@Test
	public void indexOpensSalesAndStockStepsOnlyAfterAPurchase() throws Exception {
		Activity index = index("13944440108");
		// Before any purchase, the sale and stock steps are not clickable, and clicking them
		// starts nothing.
		assertFalse(index.findViewById(R.id.step_sale).isClickable());
		assertFalse(index.findViewById(R.id.step_reser).isClickable());
		while (shadowOf(index).getNextStartedActivity() != null) {
			// the screens the login opened
		}
		index.findViewById(R.id.step_sale).performClick();
		index.findViewById(R.id.step_reser).performClick();
		assertNull(shadowOf(index).peekNextStartedActivity());
		Activity m = tap(index, R.id.step_pur, Main.class);
		assertEquals(Main.MODULE_PURCHASE, m.getIntent().getIntExtra(Main.MODULE_KEY, -1));
		entry(m, "A1", "苹果", "3", "2");
		done(m);
		answer("退出");
		// The back button of the title bar opens Index again, this time with both steps enabled.
		Activity index2 = tap(m, R.id.titlebar_back_button, Index.class);
		assertTrue(index2.findViewById(R.id.step_sale).isClickable());
		assertTrue(index2.findViewById(R.id.step_reser).isClickable());
		index2.findViewById(R.id.step_sale).performClick();
		Intent sales = shadowOf(index2).getNextStartedActivity();
		assertEquals(Main.class.getName(), sales.getComponent().getClassName());
		assertEquals(Main.MODULE_SALES, sales.getIntExtra(Main.MODULE_KEY, -1));
		assertEquals(RestoreList.class, tap(index2, R.id.step_reser, RestoreList.class).getClass());
	}

	@Test
	public void badInputShowsTheMessagesOfTheCode() throws Exception {
		Activity m = purchase("13944440105");
		type(m, R.id.pu_get_productcode, "A1");
		// With only a code typed, saving is refused.
		assertEquals("数据不完整！", tip(m, R.id.pu_done));
		entry(m, "A1", "苹果", "2.5", "2");
		// A fractional quantity is refused, and nothing is stored.
		assertEquals("数量输入有误！", tip(m, R.id.pu_done));
		assertEquals("", query("select * from DT_ProductPurchase"));
		// A quantity with a leading zero is cleared from the field.
		type(m, R.id.pu_get_buynumber, "05");
		assertEquals("", text(m, R.id.pu_get_buynumber));
		entry(m, "A1", "苹果", "3", "2");
		click(m, R.id.pu_recodenext);
		type(m, R.id.pu_get_spname, "梨");
		assertEquals("编码输入有误！", tip(m, R.id.pu_done));
		// the list is saved without the bad entry
		Screen.waitFor(() -> dialog().startsWith("请选择"));
		answer("退出");
		entry(m, "B2", "香蕉", "5", "1");
		click(m, R.id.pu_recodenext);
		type(m, R.id.pu_get_productcode, "C3");
		// A code without a name is reported in the same way.
		assertEquals("商品输入有误！", tip(m, R.id.pu_done));
		Screen.waitFor(() -> dialog().startsWith("请选择"));
		// Each save got its own batch, and the bad lines were left out.
		assertEquals(TODAY + "01,A1;" + TODAY + "02,B2;", query("select pp_buyno,pp_prodcode from DT_ProductPurchase order by pp_id"));
	}

	@Test
	public void deleteAskedOnPreviousOrNextDeletesTheEntryItAskedAbout() throws Exception {
		Activity m = purchase("13944440106");
		entry(m, "A1", "苹果", "3", "2");
		click(m, R.id.pu_recodenext);
		entry(m, "B2", "香蕉", "5", "1");
		click(m, R.id.pu_recodenext);
		entry(m, "C3", "橙子", "7", "3");
		click(m, R.id.pu_recodenext);
		click(m, R.id.pu_view_pre);
		click(m, R.id.pu_view_pre);
		type(m, R.id.pu_get_spname, "");
		click(m, R.id.pu_view_next);
		assertEquals("您要删除当前进货商品？|是|否|", dialog());
		answer("否");
		// 否 keeps the line with an empty name. The totals stay at 3+5+7 = 15 and 6+5+21 = 32.00.
		assertEquals("B2||5|1|2|15|32.00", form(m));
		click(m, R.id.pu_view_pre);
		assertEquals("您要删除当前进货商品？|是|否|", dialog());
		// 是 removes B2, leaving totals of 10 and 27.00, and C3 becomes entry 2.
		answer("是");
		assertEquals("C3|橙子|7|3|2|10|27.00", form(m));
		click(m, R.id.pu_view_pre);
		assertEquals("A1|苹果|3|2|1|10|27.00", form(m));
	}

	@Test
	public void batchNumbersAreTheDayAndATwoDigitSequence() throws Exception {
		Activity index = index("13944440107");
		// A batch from an earlier day does not count towards today's sequence.
		stored("OLD1", "旧货", "2024032001", 4, 1.5, "");
		assertEquals(TODAY + "01", text(tap(index, R.id.iv_pur, Main.class), R.id.pu_pichihao));
		// With TODAY plus 09 already stored, the next number is 10.
		stored("T9", "九号", TODAY + "09", 1, 1, "");
		Activity m = tap(index, R.id.iv_pur, Main.class);
		assertEquals(TODAY + "10", text(m, R.id.pu_pichihao));
		entry(m, "T10", "十号", "1", "1");
		done(m);
		answer("退出");
		// Saving batch 10 moves the page on to 11.
		assertEquals(TODAY + "11", text(m, R.id.pu_pichihao));
		Activity h = history(m);
		assertEquals("新增进货单批次" + TODAY + "11", text(h, R.id.his_add_new));
		// the details of a reopened batch of an earlier day name the batch after it
		Activity m2 = addToBatch(h, 2, new String[1]);
		assertEquals("2024032001", text(m2, R.id.pu_pichihao));
		Activity det = tap(m2, R.id.pu_pichihao, PurDetails.class);
		// For an earlier day's batch, the details name that day's next number: 2024032001 is
		// followed by 2024032002.
		assertEquals("2024032001|2024032002", text(det, R.id.pu_det_pici) + "|" + text(det, R.id.pu_det_newpici));
	}
}
