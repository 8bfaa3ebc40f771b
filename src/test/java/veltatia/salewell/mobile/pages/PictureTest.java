/*
 * Drives the app's receipt and product photo flows under Robolectric, with the test itself
 * standing in for the phone's camera. Each test reaches a purchase or pricing screen through
 * purchase or pricedProduct, clicks a photo button, and then calls camera. camera reads the output
 * path from the capture intent, writes a one-colour bitmap there, takes the caller through the
 * lifecycle a real camera would cause, and delivers the result. Assertions then compare the file
 * names stored in DT_ProductPurchase or DT_ProductDetail, read through row. They also compare each
 * file's decoded top-left pixel with what the grids, gallery and pager display.
 */
package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import host.Screen;
import host.Vendor;
import veltatia.salewell.mobile.libs.DatabaseHelper;

/**
 * Receipt and product pictures from the app's start: the camera is the host's, so each test plays its part by
 * writing a small real picture where the app asked and handing back RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	@Before
	public void setUp() throws Exception {
		Screen.newPhone();
		Vendor.up();
		Purchase.picMap.clear(); // the app's process starts afresh
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as the phone's: no picture from a missing file
	}

	/**
	 * The camera: covers the app while it writes a real picture of one colour where the app asked, then hands
	 * back its result (the app's picture names run by the second).
	 */
	static File camera(Activity caller, int color, int result) throws Exception {
		// The assertion fails the test if the last activity started for a result was anything
		// other than the image-capture intent.
		IntentForResult request = Screen.started(caller);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// A plain Instrumentation drives the callbacks, so the caller is paused and stopped while
		// the camera covers it, as on a device.
		Instrumentation phone = new Instrumentation();
		phone.callActivityOnPause(caller);
		phone.callActivityOnStop(caller);
		// The path comes from the EXTRA_OUTPUT Uri the app put in the intent, so the app chooses
		// the name. The File is returned even when nothing was written to it.
		File file = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A cancelled capture writes nothing, so the returned file may not exist.
		if (result == Activity.RESULT_OK) {
			// A 400x300 image filled with one colour lets the pixel at (0, 0) identify the photo
			// later.
			Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(color);
			try (FileOutputStream out = new FileOutputStream(file)) {
				// The format follows the extension the app chose: ".png" gets PNG, and any other
				// name gets JPEG at quality 90.
				bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// The result is delivered after restart and start and before resume, which is where
		// Android calls onActivityResult.
		phone.callActivityOnRestart(caller);
		phone.callActivityOnStart(caller);
		shadowOf(caller).receiveResult(request.intent, result, null);
		phone.callActivityOnResume(caller);
		// Runs whatever main-looper work the result handling posted.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
		return file;
	}

	/** Waits as the phone does: time passes for the app's delayed messages too. */
	static void pass(BooleanSupplier condition) {
		// Each poll first moves the main looper's clock on by 50 ms, so messages the app posted
		// with a delay fall due and run. A bare Screen.waitFor check would leave them queued.
		Screen.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Decodes the file the way the app would, so a JPEG is compared by its decoded colour rather
	 * than the colour written. A missing or undecodable file makes decodeFile return null, and
	 * getPixel then throws, because setUp disallows invalid image data.
	 */
	static int pixel(File file) {
		return BitmapFactory.decodeFile(file.getPath()).getPixel(0, 0);
	}

	static int pixel(ImageView view) {
		// A view without a BitmapDrawable, such as a placeholder, gives 0. That never equals a
		// picture made with Color.rgb, whose alpha is 255.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) : 0;
	}

	/**
	 * Returns the first column of the first row as a string, or null when there are no rows. The
	 * helper and its database are closed on every call.
	 */
	static String row(String sql) {
		DatabaseHelper dh = new DatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication());
		android.database.Cursor c = dh.getDb().rawQuery(sql, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		dh.getDb().close();
		dh.close();
		return s;
	}

	/** A finger on the screen at (x, y). */
	static void touch(Activity screen, int action, float x, float y, long time) {
		// The down time and the event time are the same value and the meta state is 0. The event
		// goes through dispatchTouchEvent, so it reaches the activity's own touch handling.
		screen.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/** Login -> Index -> purchase, with one product typed in. */
	static Activity purchase(String mobile, String code) throws Exception {
		// The password and shop name use the mobile number from index 9 on. For example,
		// "13922220001" gives "pass01" and "图片小店01", so each test has its own shop.
		Vendor.register(mobile, "pass" + mobile.substring(9), "图片小店" + mobile.substring(9));
		Activity index = Screen.next(LoginTest.login(mobile, "pass" + mobile.substring(9)));
		index.findViewById(R.id.iv_pur).performClick();
		Activity main = Screen.next(index);
		// Enters one line: the given code, the name 茶杯 plus the code, quantity 5 and price 3.5.
		PurchaseTest.entry(main, code, "茶杯" + code, "5", "3.5");
		return main;
	}

	/** A product bought in (with more after it) and priced through the screens; returns its ProductPricing. */
	static Activity pricedProduct(String mobile, String... more) throws Exception {
		// The first product is always code 6902. Each extra code is typed after pu_recodenext
		// opens a new line.
		Activity main = purchase(mobile, "6902");
		for (String code : more) {
			Screen.click(main, R.id.pu_recodenext);
			PurchaseTest.entry(main, code, "茶杯" + code, "5", "3.5");
		}
		PurchaseTest.done(main);
		// The 商品定价 button of the dialog shown after saving leads to the product list, which is
		// looked up on main itself.
		PurchaseTest.answer("商品定价");
		ListView list = main.findViewById(R.id.productManager_list);
		Screen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Lays out the rows so that getChildAt(0) exists. Under Robolectric the ListView has no
		// children without this.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.productManager_list_main).performClick();
		Activity pricing = Screen.next(main);
		// Waits for the pricing content to become visible before a price is typed.
		Screen.waitFor(() -> pricing.findViewById(R.id.productPricing_content).getVisibility() == View.VISIBLE);
		((EditText) pricing.findViewById(R.id.productPricing_saleprice)).setText("20");
		pricing.findViewById(R.id.productPricing_save).performClick();
		// The save tip confirms the price was stored. The returned screen is then ready for the
		// photograph button.
		Screen.waitFor(Screen::hasTip);
		assertEquals("商品定价保存成功！", Screen.lastTip());
		return pricing;
	}

	@Test
	public void receiptPhotosAreKeptWithTheBatchUpToSix() throws Exception {
		Activity main = purchase("13922220001", "6901");
		// A cancelled capture comes first. The count of six asserted later shows it added nothing.
		main.findViewById(R.id.pu_tackpicture).performClick();
		camera(main, Color.GRAY, Activity.RESULT_CANCELED);
		File[] taken = new File[6];
		// The six photos use red levels 0, 40, …, 200, so each one decodes to a different pixel.
		for (int i = 0; i < 6; i++) {
			main.findViewById(R.id.pu_tackpicture).performClick();
			taken[i] = camera(main, Color.rgb(40 * i, 0, 0), Activity.RESULT_OK);
		}
		// Once six photos are taken, a further click only shows this tip and starts no camera,
		// which is why started returns null.
		main.findViewById(R.id.pu_tackpicture).performClick();
		assertEquals("照片已经超过4张", Screen.lastTip());
		assertNull(Screen.started(main));

		// After saving, the first two names go to pp_billimg and the other four go to pp_remark.
		// Each name is followed by a comma, as in "a.jpg,b.jpg,".
		PurchaseTest.done(main);
		assertEquals(taken[0].getName() + "," + taken[1].getName() + ",",
				row("select pp_billimg from DT_ProductPurchase where pp_prodcode='6901'"));
		assertEquals(taken[2].getName() + "," + taken[3].getName() + "," + taken[4].getName() + "," + taken[5].getName() + ",",
				row("select pp_remark from DT_ProductPurchase where pp_prodcode='6901'"));

		// the batch opened again from the history: its six kept photos count, and show
		Activity again = reopen(main);
		// Clears earlier toasts, so lastTip can only be the one this click raises.
		ShadowToast.reset();
		again.findViewById(R.id.pu_tackpicture).performClick();
		assertEquals("照片已经超过4张", Screen.lastTip());
		again.findViewById(R.id.pu_viewpic).performClick();
		GridView grid = Screen.next(again).findViewById(R.id.photo_wall);
		Screen.waitFor(() -> grid.getAdapter() != null);
		// The grid shows all six photos, taken from both columns together.
		assertEquals(6, grid.getCount());
	}

	/** After 完成: leaves its dialog and opens the newest batch again from the history, to add to it. */
	static Activity reopen(Activity main) {
		// Closes the dialog with 退出, then takes history row 0 and its add-to-batch button. The
		// popup text is thrown away.
		PurchaseTest.answer("退出");
		return PurchaseTest.addToBatch(PurchaseTest.history(main), 0, new String[1]);
	}

	@Test
	public void aPhotoTakenInAReopenedBatchIsSavedWithTheBatch() throws Exception {
		Activity main = purchase("13922220005", "6905");
		main.findViewById(R.id.pu_tackpicture).performClick();
		File first = camera(main, Color.RED, Activity.RESULT_OK);
		PurchaseTest.done(main);
		Activity again = reopen(main);
		again.findViewById(R.id.pu_tackpicture).performClick();
		File second = camera(again, Color.BLUE, Activity.RESULT_OK);
		// A second product line is added, so the reopened batch saves two rows.
		PurchaseTest.entry(again, "6906", "茶壶", "2", "9");
		PurchaseTest.done(again);
		Activity third = reopen(again);
		assertEquals("6905,6906", row("select group_concat(pp_prodcode) from DT_ProductPurchase"));
		// The names sit on the first row by pp_id only: the first photo and then the one taken
		// after reopening, in that order.
		assertEquals(first.getName() + "," + second.getName() + ",", row("select pp_billimg from DT_ProductPurchase order by pp_id"));
		third.findViewById(R.id.pu_viewpic).performClick();
		GridView grid = Screen.next(third).findViewById(R.id.photo_wall);
		Screen.waitFor(() -> grid.getAdapter() != null);
		assertEquals(2, grid.getCount());
	}

	@Test
	public void receiptPhotosShowAsAGridAndOneLarge() throws Exception {
		Activity main = purchase("13922220002", "6903");
		// Viewing before any photo exists shows 请先拍照 and opens no screen.
		main.findViewById(R.id.pu_viewpic).performClick();
		assertEquals("请先拍照", Screen.lastTip());
		assertNull(Screen.started(main));
		File[] taken = new File[2];
		for (int i = 0; i < 2; i++) {
			main.findViewById(R.id.pu_tackpicture).performClick();
			taken[i] = camera(main, i == 0 ? Color.RED : Color.BLUE, Activity.RESULT_OK);
		}

		main.findViewById(R.id.pu_viewpic).performClick();
		Activity view = Screen.next(main);
		GridView grid = view.findViewById(R.id.photo_wall);
		Screen.waitFor(() -> grid.getAdapter() != null);
		// Lays out the grid cells so they can be read by index, in the order the photos were
		// taken.
		shadowOf(grid).populateItems();
		assertEquals(2, grid.getChildCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(pixel(taken[i]), pixel((ImageView) grid.getChildAt(i)));
		}
		// Clicking cell 1 opens the gallery selected at position 1. Its child 0 is still the first
		// photo, so the gallery holds both photos.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity gallery = Screen.next(view);
		Gallery large = gallery.findViewById(R.id.gallery);
		assertEquals(pixel(taken[1]), pixel((ImageView) large.getSelectedView()));
		assertEquals(1, large.getSelectedItemPosition());
		assertEquals(pixel(taken[0]), pixel((ImageView) large.getChildAt(0)));

		// The grid screen is still under the gallery. A touch at y = 2, near its top, finishes it.
		touch(view, MotionEvent.ACTION_DOWN, 100, 2, SystemClock.uptimeMillis());
		assertTrue(view.isFinishing());
		main.findViewById(R.id.pu_viewpic).performClick();
		Activity again = Screen.next(main);
		Screen.waitFor(() -> ((GridView) again.findViewById(R.id.photo_wall)).getAdapter() != null);
		View bottom = again.findViewById(R.id.viewpic_bottom);
		// A touch 2 px above the bottom of viewpic_bottom also finishes the screen.
		touch(again, MotionEvent.ACTION_DOWN, 100, bottom.getBottom() - 2, SystemClock.uptimeMillis());
		assertTrue(again.isFinishing());
	}

	@Test
	public void productPhotosAreKeptSixAtMost() throws Exception {
		Activity pricing = pricedProduct("13922220003");
		File[] taken = new File[7];
		// Seven captures with blue levels 0, 30, …, 180, each reported as saved.
		for (int i = 0; i < 7; i++) {
			pricing.findViewById(R.id.productPricing_photograph).performClick();
			taken[i] = camera(pricing, Color.rgb(0, 0, 30 * i), Activity.RESULT_OK);
			assertEquals("图片保存成功！", Screen.lastTip());
		}
		String id = row("select pd_id from DT_ProductDetail where pd_prodcode='6902'");
		// "product_" is 8 characters, and the "_" after the id makes 9. For example, id 1 gives
		// the 10-character prefix "product_1_".
		assertEquals("product_" + id + "_", taken[0].getName().substring(0, 9 + id.length()));
		// pd_prodimg holds the first two names, joined by commas with no trailing comma.
		assertEquals(taken[0].getName() + "," + taken[1].getName(), row("select pd_prodimg from DT_ProductDetail"));
		// The seventh photo took the place of the sixth, whose file is removed, so six photos are
		// kept at most.
		assertEquals(taken[2].getName() + "," + taken[3].getName() + "," + taken[4].getName() + "," + taken[6].getName(),
				row("select pd_memo from DT_ProductDetail"));
		assertFalse(taken[5].exists());

		// a product no longer in the database (the screen still shows it): the photo is not kept, its file goes
		row("delete from DT_ProductDetail");
		pricing.findViewById(R.id.productPricing_photograph).performClick();
		// The screen still shows the product, but saving fails. The file written for it is
		// removed.
		File failed = camera(pricing, Color.WHITE, Activity.RESULT_OK);
		assertEquals("图片保存失败！", Screen.lastTip());
		assertFalse(failed.exists());
	}

	/** The photos of a product left with an unsaved price and shown again stay when the next one is taken. */
	@Test
	public void photosOfAProductShownAgainFromItsEditsAreKept() throws Exception {
		// A second product, 6903, gives next and prev somewhere to move.
		Activity pricing = pricedProduct("13922220007", "6903");
		pricing.findViewById(R.id.productPricing_photograph).performClick();
		File first = camera(pricing, Color.RED, Activity.RESULT_OK);
		((EditText) pricing.findViewById(R.id.productPricing_saleprice)).setText("30");
		Screen.click(pricing, R.id.productPricing_next);
		PurchaseTest.settle();
		Screen.click(pricing, R.id.productPricing_prev);
		PurchaseTest.settle();
		assertEquals("30.00", Screen.text(pricing, R.id.productPricing_saleprice));
		pricing.findViewById(R.id.productPricing_photograph).performClick();
		File second = camera(pricing, Color.BLUE, Activity.RESULT_OK);
		// Both names are on 6902's row. The first photo was kept when the second was added.
		assertEquals(first.getName() + "," + second.getName(), row("select pd_prodimg from DT_ProductDetail where pd_prodcode='6902'"));
	}

	@Test
	public void productPhotosListAndOpenLarge() throws Exception {
		Activity pricing = pricedProduct("13922220004");
		// With no photos yet, the view button only shows a tip and starts no screen.
		pricing.findViewById(R.id.productPricing_photograph_view).performClick();
		assertEquals("该商品还没有图片！", Screen.lastTip());
		assertNull(Screen.started(pricing));
		File[] taken = new File[4];
		for (int i = 0; i < 4; i++) {
			pricing.findViewById(R.id.productPricing_photograph).performClick();
			taken[i] = camera(pricing, Color.rgb(0, 60 * i, 0), Activity.RESULT_OK);
		}
		// The fourth file is deleted outside the app, so its cell falls back to the empty_photo
		// drawable.
		taken[3].delete();

		pricing.findViewById(R.id.productPricing_photograph_view).performClick();
		Activity list = Screen.next(pricing);
		GridView grid = list.findViewById(R.id.listPicture_list);
		// pass is used so that delayed main-looper messages can run while the grid loads.
		pass(() -> grid.getAdapter() != null);
		shadowOf(grid).populateItems();
		assertEquals(3, grid.getNumColumns());
		for (int i = 0; i < 4; i++) {
			ImageView cell = grid.getChildAt(i).findViewById(R.id.picture_item);
			Bitmap thumbnail = ((BitmapDrawable) cell.getDrawable()).getBitmap();
			// Cells are square, and thumbnails are sized to the cell width. Robolectric's bitmap
			// description contains the name of the file it was decoded from.
			assertEquals(cell.getWidth(), cell.getHeight());
			if (i < 3) {
				assertEquals(cell.getWidth(), thumbnail.getWidth());
				assertTrue(shadowOf(thumbnail).getDescription().contains(taken[i].getName()));
			} else {
				assertEquals(R.drawable.empty_photo, shadowOf(cell.getDrawable()).getCreatedFromResId());
			}
		}
		// Opening cell 1 puts page 1 in the pager. At this point no page child shows taken[2] yet.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity large = Screen.next(list);
		ViewGroup pager = large.findViewById(R.id.pictureView_pager);
		pass(() -> large.findViewById(R.id.PictureView_progressRoot).getVisibility() == View.GONE);
		assertEquals(1, ((ViewPager) pager).getCurrentItem());
		assertTrue(shows(pager, taken[1]));
		assertFalse(shows(pager, taken[2]));
		// A leftward drag from x = 280 to x = 40, in 40 px steps 10 ms apart, moves the pager to
		// item 2.
		long t = SystemClock.uptimeMillis();
		touch(large, MotionEvent.ACTION_DOWN, 280, 200, t);
		for (int x = 240; x >= 40; x -= 40) {
			touch(large, MotionEvent.ACTION_MOVE, x, 200, t += 10);
		}
		touch(large, MotionEvent.ACTION_UP, 40, 200, t += 10);
		pass(() -> large.findViewById(R.id.PictureView_progressRoot).getVisibility() == View.GONE);
		assertEquals(2, ((ViewPager) pager).getCurrentItem());
		assertTrue(shows(pager, taken[2]));
		// The taps start one second later than the current time.
		t = SystemClock.uptimeMillis() + 1000;
		// One tap does not finish the screen. A second down 150 ms after the first down, and 100
		// ms after its up, does.
		touch(large, MotionEvent.ACTION_DOWN, 150, 200, t);
		touch(large, MotionEvent.ACTION_UP, 150, 200, t + 50);
		assertFalse(large.isFinishing());
		touch(large, MotionEvent.ACTION_DOWN, 150, 200, t + 150);
		assertTrue(large.isFinishing());

		// A touch near the top of the list screen finishes it as well.
		touch(list, MotionEvent.ACTION_DOWN, 100, 2, SystemClock.uptimeMillis());
		assertTrue(list.isFinishing());
	}

	/** Whether one of the pager's pages shows the picture of the file. */
	static boolean shows(ViewGroup pager, File file) {
		// Checks each page child the pager currently holds, comparing picture_item's top-left
		// pixel with the file's decoded pixel.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pixel((ImageView) pager.getChildAt(i).findViewById(R.id.picture_item)) == pixel(file)) {
				return true;
			}
		}
		return false;
	}
}
