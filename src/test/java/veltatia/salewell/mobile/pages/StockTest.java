/*
 * Exercises the product list, the ProductPricing screen, the RestoreList stock screen and the
 * purchase history search. Products are bought through PurchaseTest's helpers, and each test
 * checks screens, toasts and DT_ tables read with query. The helpers go in order: buy fills one
 * batch from FRUIT, page or answer reaches the product list, pricing opens a product, back hands
 * its result to the list, and stock walks back through Index to the stock screen. Lists are read
 * with rows, or with count where the stock list's timer thread replaces rows. Each test starts
 * from a new phone and Vendor.up.
 */
package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.mobile.pages.PurchaseTest.TODAY;
import static veltatia.salewell.mobile.pages.PurchaseTest.answer;
import static host.Screen.click;
import static veltatia.salewell.mobile.pages.PurchaseTest.dialog;
import static veltatia.salewell.mobile.pages.PurchaseTest.done;
import static veltatia.salewell.mobile.pages.PurchaseTest.entry;
import static veltatia.salewell.mobile.pages.PurchaseTest.history;
import static veltatia.salewell.mobile.pages.PurchaseTest.query;
import static veltatia.salewell.mobile.pages.PurchaseTest.row;
import static veltatia.salewell.mobile.pages.PurchaseTest.rows;
import static veltatia.salewell.mobile.pages.PurchaseTest.settle;
import static veltatia.salewell.mobile.pages.PurchaseTest.tap;
import static host.Screen.text;
import static host.Screen.tip;
import static host.Screen.type;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import host.Screen;
import host.Vendor;

/** The product list, pricing and stock jobs, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StockTest {

	/**
	 * buy takes the first n names, so n can be at most 7.
	 */
	static final String[] FRUIT = { "苹果", "香蕉", "橙子", "葡萄", "西瓜", "桃子", "梨子" };

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from a new phone and a call to Vendor.up.
		Screen.newPhone();
		Vendor.up();
	}

	/** Buys the first n fruits as products P0.. (quantity k+1 at price k+2) in one batch. */
	static void buy(Activity m, int n) {
		// For k = 2 the product is P2, 橙子, with quantity 3 at price 4 for a cost of 12. All seven
		// fruits cost 2+6+12+20+30+42+56 = 168, the total the stock test reads.
		for (int k = 0; k < n; k++) {
			entry(m, "P" + k, FRUIT[k], "" + (k + 1), "" + (k + 2));
			// Moves on to the next entry line of the same batch.
			click(m, R.id.pu_recodenext);
		}
		// Completes the batch once all n lines are entered.
		done(m);
	}

	/** Taps the module's side menu item: 0 purchase, 1 product list. */
	static void page(Activity m, int k) {
		((ViewGroup) ((ViewGroup) m.findViewById(R.id.main_slidemenu)).getChildAt(k)).getChildAt(0).performClick();
		// The product list (k = 1) is ready once its content is visible; for the purchase page the
		// condition holds at once.
		Screen.waitFor(() -> k == 0 || m.findViewById(R.id.productManager_content).getVisibility() == View.VISIBLE);
	}

	/** The rows a list holds; read without building them, as the stock list's loads replace its rows from a timer thread. */
	static int count(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static ListView list(Activity a, int id) {
		return a.findViewById(id);
	}

	/** Types into the search box of the product list and searches. */
	static void search(Activity m, String s) {
		type(m, R.id.productManager_search, s);
		ShadowToast.reset();
		click(m, R.id.productManager_search_btn);
		settle();
	}

	/** Tapping a product's row opens ProductPricing; returns it once the product is shown. */
	static Activity pricing(Activity m, int k, IntentForResult[] edit) {
		// Clicks the row's main part rather than the row itself. The intent started for a result
		// is kept in edit[0] so that back can hand the result to the list later.
		row(list(m, R.id.productManager_list), k).findViewById(R.id.productManager_list_main).performClick();
		edit[0] = shadowOf(m).getNextStartedActivityForResult();
		// Screen.open starts the pricing screen from that same intent.
		Activity pp = Screen.open(edit[0].intent);
		Screen.waitFor(() -> pp.findViewById(R.id.productPricing_content).getVisibility() == View.VISIBLE);
		return pp;
	}

	/** The title bar's back on ProductPricing hands its result to the list. */
	static void back(Activity m, Activity pp, IntentForResult edit) {
		// Robolectric doesn't deliver a finished activity's result by itself, so the code and
		// intent ProductPricing set are passed to the list with receiveResult.
		pp.findViewById(R.id.titlebar_back_button).performClick();
		shadowOf(m).receiveResult(edit.intent, shadowOf(pp).getResultCode(), shadowOf(pp).getResultIntent());
		settle();
	}

	static String form(Activity pp) {
		// Joins code, name, buy price, sale price, discount and property with "|", for example
		// 6901|可乐|2.50|0.00|1.00| for a product not yet priced.
		return text(pp, R.id.productPricing_prodcode) + "|" + text(pp, R.id.productPricing_prodname) + "|" + text(pp, R.id.productPricing_buyprice)
				+ "|" + text(pp, R.id.productPricing_saleprice) + "|" + text(pp, R.id.productPricing_discount) + "|"
				+ text(pp, R.id.productPricing_prodproperty);
	}

	/** Index -> stock: RestoreList once its list is loaded. */
	static Activity stock(Activity m) {
		// The purchase module's back returns to Index, and iv_reser there opens the stock screen.
		Activity rl = tap(tap(m, R.id.titlebar_back_button, Index.class), R.id.iv_reser, RestoreList.class);
		Screen.waitFor(() -> rl.findViewById(R.id.resotrelist_content).getVisibility() == View.VISIBLE);
		return rl;
	}

	@Test
	public void productListCountsSearchesAndFilters() throws Exception {
		// Gives the purchase screen for a new account, which is where buy enters its batch.
		Activity m = PurchaseTest.purchase("13944440201");
		buy(m, 3);
		// Answers the dialog shown after the batch with 退出, staying in the module.
		answer("退出");
		page(m, 1);
		// Three products were bought and none of them is priced.
		assertEquals("共有3件商品|其中3件未定价", text(m, R.id.productManager_productount_total) + "|" + text(m, R.id.productManager_productount_unfix));
		// Each row reads number|name|label|sale price|code|.
		assertEquals("[1|苹果|售  价  |0.00|P0|, 2|香蕉|售  价  |0.00|P1|, 3|橙子|售  价  |0.00|P2|]", rows(list(m, R.id.productManager_list)).toString());
		search(m, "香蕉");
		assertEquals("[1|香蕉|售  价  |0.00|P1|]", rows(list(m, R.id.productManager_list)).toString());
		search(m, "P2");
		assertEquals("[1|橙子|售  价  |0.00|P2|]", rows(list(m, R.id.productManager_list)).toString());
		// Emptying the box without pressing search brings back all three rows.
		type(m, R.id.productManager_search, "");
		settle();
		assertEquals(3, rows(list(m, R.id.productManager_list)).size());

		// the filter panel slides in with the lists of all, unpriced and priced products
		click(m, R.id.titlebar_filter);
		Screen.waitFor(() -> list(m, R.id.productManager_filter_list_all).getVisibility() == View.VISIBLE);
		assertEquals("[苹果|, 香蕉|, 橙子|]", rows(list(m, R.id.productManager_filter_list_all)).toString());
		click(m, R.id.productManager_filter_fix);
		Screen.waitFor(() -> list(m, R.id.productManager_filter_list_fix).getVisibility() == View.VISIBLE);
		assertEquals("[]", rows(list(m, R.id.productManager_filter_list_fix)).toString());
		click(m, R.id.productManager_filter_unfix);
		ListView unfix = list(m, R.id.productManager_filter_list_unfix);
		// Waits for all three unpriced rows before clicking item 1, 香蕉.
		Screen.waitFor(() -> unfix.getVisibility() == View.VISIBLE && unfix.getChildCount() == 3);
		unfix.performItemClick(unfix.getChildAt(1), 1, 0);
		Screen.waitFor(() -> true);
		// a swipe to the right slides it out and lists the product picked
		View pager = m.findViewById(R.id.main_filter);
		// Builds a drag from x 50 to 260 at y 200, with events 40 ms apart from one down time,
		// sent straight to the pager.
		long t = android.os.SystemClock.uptimeMillis();
		float[] xs = { 50, 150, 250, 260 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, actions[i], xs[i], 200, 0));
		}
		settle();
		// The pick fills the search box with the product's code and filters the list to it.
		assertEquals("P1", text(m, R.id.productManager_search));
		assertEquals("[1|香蕉|售  价  |0.00|P1|]", rows(list(m, R.id.productManager_list)).toString());
	}

	@Test
	public void pricingAProductMarksItPricedAndMovesItsStock() throws Exception {
		Activity m = PurchaseTest.purchase("13944440202");
		// Buys 可乐 (10 at 2.5) and 芬达 (6 at 1.25) in one batch.
		entry(m, "6901", "可乐", "10", "2.5");
		click(m, R.id.pu_recodenext);
		entry(m, "6903", "芬达", "6", "1.25");
		done(m);
		// Answering 商品定价 opens the product list instead of leaving.
		answer("商品定价");
		Screen.waitFor(() -> m.findViewById(R.id.productManager_content).getVisibility() == View.VISIBLE);
		IntentForResult[] edit = new IntentForResult[1];
		Activity pp = pricing(m, 0, edit);
		// A product not yet priced shows its buy price, a sale price of 0.00, a discount of 1.00
		// and an empty property.
		assertEquals("6901|可乐|2.50|0.00|1.00|", form(pp));
		// Each rule is tried on its own: an empty sale price, a discount of 1.5, then markup in
		// the property.
		type(pp, R.id.productPricing_saleprice, "");
		assertEquals("请输入正确的售价！", tip(pp, R.id.productPricing_save));
		type(pp, R.id.productPricing_saleprice, "4.5");
		type(pp, R.id.productPricing_discount, "1.5");
		assertEquals("请输入正确的折扣！", tip(pp, R.id.productPricing_save));
		type(pp, R.id.productPricing_discount, "0.9");
		type(pp, R.id.productPricing_prodproperty, "<b>冰</b>");
		assertEquals("商品属性含有非法字符！", tip(pp, R.id.productPricing_save));
		type(pp, R.id.productPricing_prodproperty, "330ml");
		assertEquals("商品定价保存成功！", tip(pp, R.id.productPricing_save));
		// saved again with nothing changed
		assertEquals("商品定价保存成功！", tip(pp, R.id.productPricing_save));
		// Only 6901 is marked priced. Its 10 units moved from wh_reserve to wh_freserve in one
		// pair of allocation rows, -10 and +10, and the second save added none.
		assertEquals("6901,1;6903,0;", query("select pp_prodcode,pp_fixprice from DT_ProductPurchase order by pp_id"));
		assertEquals("6901,4.5,0.9,330ml;6903,0,1,;", query("select pd_prodcode,pd_sellprice,pd_discount,pd_describe from DT_ProductDetail order by pd_id"));
		assertEquals("6901,0,10;6903,6,0;", query("select wh_prodcode,wh_reserve,wh_freserve from DT_Warehouse order by wh_id"));
		assertEquals(TODAY + "01,6901,可乐,2.5,1,-10;" + TODAY + "01,6901,可乐,2.5,2,10;",
				query("select ra_buyno,ra_prodcode,ra_prodname,ra_buyprice,ra_reserve,ra_amount from DT_ReserveAllocation order by ra_id"));

		// Next steps to 芬达; at the last product, Next gives a tip, and Prev returns to 可乐 with its
		// saved values.
		click(pp, R.id.productPricing_next);
		settle();
		assertEquals("6903|芬达|1.25|0.00|1.00|", form(pp));
		ShadowToast.reset();
		click(pp, R.id.productPricing_next);
		settle();
		assertEquals("已经是最后一个商品了！", host.Screen.lastTip());
		click(pp, R.id.productPricing_prev);
		settle();
		assertEquals("6901|可乐|2.50|4.50|0.90|330ml", form(pp));
		back(m, pp, edit[0]);
		// Back on the list, one product is left unpriced and 可乐 shows 4.50.
		assertEquals("其中1件未定价", text(m, R.id.productManager_productount_unfix));
		assertEquals("[1|可乐|售  价  |4.50|6901|, 2|芬达|售  价  |0.00|6903|]", rows(list(m, R.id.productManager_list)).toString());
	}

	@Test
	public void stockListShowsTotalsRowsMoreRowsAndSearches() throws Exception {
		Activity m = PurchaseTest.purchase("13944440203");
		buy(m, 7);
		answer("退出");
		Activity rl = stock(m);
		// total stock counts priced stock (wh_freserve), none of it priced yet; cost counts all
		assertEquals("0|168.00", text(rl, R.id.rl_allrestore) + "|" + text(rl, R.id.rl_allfee));
		ListView lv = list(rl, R.id.rl_listview);
		// The first load holds five rows, each ending in its cost, for example 西瓜 at 5 × 6 = 30.
		assertEquals("[苹果|P0|1|1|2|, 香蕉|P1|2|2|6|, 橙子|P2|3|3|12|, 葡萄|P3|4|4|20|, 西瓜|P4|5|5|30|]", rows(lv).toString());
		// The last adapter item is the 查看更多 row, and its first child takes the click.
		View more = ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
		assertEquals("查看更多|", PurchaseTest.shown(more));
		more.performClick();
		// Idling the main looper one second lets the remaining rows load, after which all seven
		// are shown, with 梨子 last at 7 × 8 = 56.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(7, rows(lv).size());
		assertEquals("梨子|P6|7|7|56|", rows(lv).get(6));

		type(rl, R.id.rl_input, "P3");
		click(rl, R.id.rl_search);
		Screen.waitFor(() -> count(lv) == 1);
		assertEquals("[葡萄|P3|4|4|20|]", rows(lv).toString());
		type(rl, R.id.rl_input, "");
		// the list comes back 2 s after the box is emptied
		PictureTest.pass(() -> count(lv) == 5);
		type(rl, R.id.rl_input, "子");
		click(rl, R.id.rl_search);
		// 子 matches three names, so this search takes part of a name, unlike the product list's.
		Screen.waitFor(() -> count(lv) == 3);
		assertEquals("[橙子|P2|3|3|12|, 桃子|P5|6|6|42|, 梨子|P6|7|7|56|]", rows(lv).toString());
		// searched again right after the box is emptied, before the list has come back
		type(rl, R.id.rl_input, "");
		type(rl, R.id.rl_input, "西瓜");
		click(rl, R.id.rl_search);
		// Once the search lands, only 西瓜's row is shown.
		Screen.waitFor(() -> count(lv) == 1);
		assertEquals("[西瓜|P4|5|5|30|]", rows(lv).toString());
	}

	@Test
	public void aSearchTypedOverAFoundOneSearchesTheStockAgain() throws Exception {
		Activity m = PurchaseTest.purchase("13944440206");
		buy(m, 3);
		answer("退出");
		Activity rl = stock(m);
		ListView lv = list(rl, R.id.rl_listview);
		type(rl, R.id.rl_input, "P1");
		click(rl, R.id.rl_search);
		Screen.waitFor(() -> count(lv) == 1);
		type(rl, R.id.rl_input, "橙子");
		click(rl, R.id.rl_search);
		// The count was already 1 from the first search, so the wait also checks that the row is
		// now 橙子.
		Screen.waitFor(() -> count(lv) == 1 && rows(lv).get(0).startsWith("橙子"));
		assertEquals("[橙子|P2|3|3|12|]", rows(lv).toString());
	}

	@Test
	public void pricingMovesEveryUnpricedBatchToFreserveAndLaterBuysGoThere() throws Exception {
		Activity m = PurchaseTest.purchase("13944440204");
		// Buys X1 twice in separate batches: 5 at 2, then 3 at 2.2.
		entry(m, "X1", "梨", "5", "2");
		done(m);
		answer("退出");
		entry(m, "X1", "梨", "3", "2.2");
		done(m);
		answer("商品定价");
		Screen.waitFor(() -> m.findViewById(R.id.productManager_content).getVisibility() == View.VISIBLE);
		// Both batches share one code, so the list shows a single product.
		assertEquals(1, rows(list(m, R.id.productManager_list)).size());
		IntentForResult[] edit = new IntentForResult[1];
		Activity pp = pricing(m, 0, edit);
		type(pp, R.id.productPricing_saleprice, "6");
		assertEquals("商品定价保存成功！", tip(pp, R.id.productPricing_save));
		// Pricing moved both batches, 01 and 02, wholly to wh_freserve, with one pair of
		// allocation rows per batch.
		assertEquals(TODAY + "01,0,5;" + TODAY + "02,0,3;", query("select wh_buyno,wh_reserve,wh_freserve from DT_Warehouse order by wh_id"));
		assertEquals(TODAY + "01,1,-5;" + TODAY + "01,2,5;" + TODAY + "02,1,-3;" + TODAY + "02,2,3;",
				query("select ra_buyno,ra_reserve,ra_amount from DT_ReserveAllocation order by ra_id"));
		back(m, pp, edit[0]);
		// Back on the purchase page, a third batch of 2 at 2 is bought after pricing.
		page(m, 0);
		entry(m, "X1", "梨", "2", "2");
		done(m);
		assertEquals("", dialog());
		// The batch bought after pricing goes straight to wh_freserve.
		assertEquals(TODAY + "03,0,2;", query("select wh_buyno,wh_reserve,wh_freserve from DT_Warehouse where wh_id=3"));
		Activity rl = stock(m);
		// 10 = 5 + 3 + 2 units, all of them priced now, and 20.60 = 5×2 + 3×2.2 + 2×2.
		assertEquals("10|20.60", text(rl, R.id.rl_allrestore) + "|" + text(rl, R.id.rl_allfee));
	}

	@Test
	public void searchesRefuseWhatTheyCannotFind() throws Exception {
		Activity m = PurchaseTest.purchase("13944440205");
		entry(m, "A1", "苹果", "3", "2");
		done(m);
		answer("商品定价");
		Screen.waitFor(() -> m.findViewById(R.id.productManager_content).getVisibility() == View.VISIBLE);
		// the product list finds exact names and codes only
		for (String s : Arrays.asList("苹", "A9")) {
			search(m, s);
			assertEquals(s, "没有找到商品！", Screen.lastTip());
			assertEquals(0, rows(list(m, R.id.productManager_list)).size());
		}
		// An empty search shows no tip.
		search(m, "");
		assertFalse(Screen.hasTip());
		// history takes only a 10-character batch number
		page(m, 0);
		Activity h = history(m);
		// An empty box, TODAY cut to 7 characters, and TODAY with one digit added are each
		// refused.
		for (String s : Arrays.asList("", TODAY.substring(0, 7), TODAY + "0")) {
			type(h, R.id.his_pici_et, s);
			assertEquals(s, "请输入正确的批次号", tip(h, R.id.his_search));
		}
		// A well-formed number for a batch never bought passes the check but finds no data.
		type(h, R.id.his_pici_et, TODAY + "09");
		assertEquals("未查询到数据!", tip(h, R.id.his_search));
		assertEquals(0, rows(list(h, R.id.his_listview)).size());
	}
}
