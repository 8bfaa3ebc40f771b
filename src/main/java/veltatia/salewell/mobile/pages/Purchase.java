/*
 * Drives a purchase-entry form in which the user enters product code, name, date, quantity and
 * price, keeps the entered lines in the static list mMemory, and commits them under a batch number
 * in one SQLite transaction. onActivityCreated binds the views, derives the next batch number and
 * starts an empty list, and onResume reloads entries handed over by PurDetails or by a history
 * intent. The field flag is a 1-based cursor into mMemory that the prev/next buttons move, and a
 * value past the end means a blank new entry. Background work (the barcode lookup and the save
 * delay) reports back through mHandler, and camera shots are collected in picMap and written onto
 * the batch's first purchase row.
 */
package veltatia.salewell.mobile.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.StaticArray;
import veltatia.salewell.mobile.libs.StepsJuage;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.zxing.CaptureActivity;

/**
 * HandlerLeak is suppressed because mHandler is an anonymous inner Handler that holds the
 * fragment; NewApi covers the framework DialogFragment and getFragmentManager used by the date
 * picker.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class Purchase extends Fragment implements Main.OnSlideMenuChangeListener {
	/**
	 * 上下文
	 */
	private static Context ctx = null;
	/**
	 * 好几张消费单图片 保存
	 */
	public static List<String> picMap = new ArrayList<String>();
	/**
	 * 生成进货批次号
	 */
	public static String new_buyno = null;
	/**
	 * Time 时间：自动获取当前时间
	 */
	private static String time = null;
	/**
	 * 内存保存
	 */
	public static List<Map<String, String>> mMemory = null;
	/**
	 * 创建数据库表对象
	 */
	public static DatabaseHelper dh = null;
	/**
	 * 判断当前商品是否已经定价
	 */
	private static boolean isDefinePric = true;

	private RelativeLayout ll_get_buytime = null;
	private RelativeLayout ll_get_buynumber = null;
	private RelativeLayout ll_get_buyprice = null;
	private RelativeLayout ll_getproductcode = null;
	private RelativeLayout ll_get_spname = null;

	private EditText et_code = null;
	private EditText et_name = null;
	private EditText et_buynumber = null;
	private EditText et_buyprice = null;

	private TextView tv_fee = null;
	private TextView tv_number = null;
	private TextView tv_pici = null;
	private TextView tv_flag = null;
	private TextView et_buytime = null;

	private Button bt_DONE = null;
	private Button bt_record_next = null;
	private Button bt_tackpic = null;
	private Button bt_viewPic = null;
	private Button bt_cleaner = null;

	private ImageButton bt_preview = null;
	private ImageButton bt_next = null;

	private ImageView iv_history = null;
	private ImageView iv_name_cn = null;
	private ImageView iv_buynumber_cn = null;
	private ImageView iv_buyprice_cn = null;
	private ImageView iv_scanner = null;

	// The map last built by captureETValue; saveData, insertProducts and forwardToDetails add this
	// same map to mMemory after checkValue has passed it.
	private Map<String, String> lp = null;
	private List<Map<String, String>> receive = null;
	// Result of the barcode lookup, written on the timer thread by searchByCode and read and
	// cleared by handData on the UI thread.
	private Map<String, Object> mm = null;
	// 1-based position of the entry shown in the fields; 0 after a commit, and mMemory.size() + 1
	// after saveData, meaning a new, not yet stored entry.
	private int flag = 0;
	// Running totals; countAndDisplayNumberandFee rebuilds them from scratch, while dataIsRepeate
	// and cleanEmpty subtract a single removed line from them.
	private int totalnumber = 0;
	private double fee = 0.0;

	private DialogFragment newFragment = null;
	// Short-lived helper created by getDHHinstance for one query and nulled again by closeDDHDB.
	private DatabaseHelper ddh = null;
	private Loading mLoading = null;
	// File name of the photo currently being taken; onActivityResult adds it to picMap only when
	// the camera reports RESULT_OK.
	private String picName = null;

	/**
	 * 是否点击了扫一扫
	 */
	private boolean isScanner = false;
	/**
	 * Dialog操作
	 */
	private CustomDialog.Builder builder = null;

	// The Handler is bound to the thread that creates the fragment, so messages posted from the
	// Timer thread and the save thread run on the UI thread. Code 1 means a lookup result is
	// waiting in mm, code 3 means the save delay has passed; any other code is ignored.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				handData();
			} else if (msg.what == 3) {
				if (mLoading != null)
					mLoading.dismiss();
				// isDefinePric was set by handleSave when it found a stored code without a fixed
				// price, so the pricing prompt appears only after such a save.
				if (!isDefinePric) {
					definePriceDialog();
				}
			}
		}


	};
	/**
	 * 定价CustomDialog
	 */
	private void definePriceDialog() {
		// Each call builds a fresh builder; the field is shared with the other dialogs in this
		// class.
		builder = null;
		builder = new CustomDialog.Builder(ctx);
		builder.setTitle("请选择接下来要进行的操作");
		builder.setNegativeButton("商品定价", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The host activity must be Main; choosing the pricing action switches its pager
				// and menu to page 1.
				if (((Main) getActivity()).mViewPager != null) {
					((Main) getActivity()).mViewPager.setCurrentItem(1);
					((Main) getActivity()).setMenuChange(1);
				}
			}
		});
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void handData() {
		// mm is non-empty only when the lookup row had a wh_prodname column; with several rows the
		// last one's name is shown.
		if (mm != null && mm.size() > 0) {
			et_name.setText(mm.get("name").toString().trim());
		}
		// Cleared so that a later code-1 message without a new lookup leaves the name field alone.
		mm = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.purchase, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// ctx is static and is used by getDHinstance, the helper factories and every tip, so it
		// must be set before anything else runs.
		ctx = getActivity();
		initView();
		// countPici sets new_buyno, which is why it runs before the batch label is filled.
		countPici();
		tv_pici.setText(new_buyno);
		// Starts with an empty list rather than null, so the first saveData can append without
		// checking.
		instanceArray();
	}

	// Lazily creates the shared static helper; closeDB is its counterpart and nulls it so the next
	// call builds a new one.
	public static DatabaseHelper getDHinstance() {
		if (dh == null) {
			dh = new DatabaseHelper(ctx);
		}
		return dh;

	}

	// Unlike getDHinstance this always builds a new helper and overwrites ddh, so each caller must
	// pair it with closeDDHDB.
	private DatabaseHelper getDHHinstance() {
		ddh = new DatabaseHelper(ctx);
		return ddh;

	}

	public static void closeDB() {
		if (dh != null) {
			// The helper is closed only while its database is still open, but the reference is
			// dropped in every case.
			if (dh.getDb().isOpen()) {
				dh.getDb().close();
				dh.close();
			}
			dh = null;
		}
	}

	private void closeDDHDB(DatabaseHelper helper) {
		if (helper != null) {
			if (helper.getDb().isOpen()) {
				helper.getDb().close();
				helper.close();
			}
			// Nulls the field ddh whatever helper was passed in, so the field never points at a
			// closed helper.
			ddh = null;
		}
	}

	/**
	 * 查看历史记录
	 */
	private void handleHistory() {
		// The "pici" extra names a stored batch to reopen; without it the form stays on the new
		// batch.
		final String pc = getActivity().getIntent().getStringExtra("pici");
		if (pc != null) {
			setDataToMemory(pc);

			// The cursor is at the first entry after setDataToMemory, so prev is disabled and next
			// is enabled only if there is a second entry.
			if (mMemory != null && mMemory.size() > 0) {
				countAndDisplayNumberandFee();
				int size = mMemory.size();
				prevInvalid();
				// Switches the current batch to the reopened one, so later saves and picture
				// lookups use that batch.
				new_buyno = pc;
				tv_pici.setText(new_buyno);
				if (size > 1)
					nextValid();
			}
		}
	}

	// Restores the list edited in PurDetails and shows the entry at the 0-based "location" extra.
	private void handlePuDetails() {
		Intent intent = getActivity().getIntent();
		if (intent != null && intent.hasExtra("location")) {
			int location = intent.getIntExtra("location", -1);
			instanceArray();
			tv_fee.setText("0.00");
			tv_number.setText("0");
			mMemory = PurDetails.receive;
			Log.e("QAZ", StaticArray.getData().toString());
			if (mMemory != null) {
				countAndDisplayNumberandFee();
				int size = mMemory.size();
				if (size > 0) {
					// The 0-based location becomes the 1-based cursor; for example three entries
					// with location 2 give flag 3, next disabled and prev enabled.
					flag = location + 1;
					returnValue(flag);
					tv_flag.setText("" + flag);
					if (size == 2) {
						if (location == 1) {
							nextInvalid();
							prevValid();
						} else {
							prevInvalid();
							nextValid();
						}
					} else if (size > 2) {
						if (location == 0) {
							nextValid();
							prevInvalid();
						} else {
							if (location == size - 1) {
								nextInvalid();
								prevValid();
							} else {
								nextValid();
								prevValid();
							}
						}
					} else if (size == 1) {
						nextInvalid();
						prevInvalid();
					}
				}
			}
		}

	}

	// Rebuilds mMemory from the stored rows of one batch for the logged-in merchant and store;
	// grouping by product code yields one entry per code.
	private void setDataToMemory(String buyno) {
		/**
		 * 查询单个
		 */
		String sql = " select  * from DT_ProductPurchase where pp_buyno =  " + DatabaseUtils.sqlEscapeString(String.valueOf(buyno)) + "    and  pp_merchantid  = "
				+ StepsJuage.loginInfo().getInt("merchantid") + " and pp_storeid= "
				+ StepsJuage.loginInfo().getInt("storeid") + "  group by pp_prodcode";
		ddh = getDHHinstance();
		Cursor cur = ddh.Select(sql);
		lp = null;
		receive = null;
		receive = new ArrayList<Map<String, String>>();
		while (cur.moveToNext()) {
			// This local map shadows the field lp, so the captured form map is not touched while
			// rows are read.
			Map<String, String> lp = new HashMap<String, String>();
			if (cur.getColumnIndex("pp_prodname") != -1) {
				lp.put("name", cur.getString(cur.getColumnIndex("pp_prodname")));
				System.out.println(cur.getString(cur.getColumnIndex("pp_prodname")));
			}
			if (cur.getColumnIndex("pp_buyprice") != -1) {
				// The stored price goes through StepsJuage.changeNumber so it shows in the same
				// form as totals computed elsewhere.
				lp.put("buyprice",
						StepsJuage.changeNumber(Double.valueOf(String.valueOf(cur.getDouble(cur.getColumnIndex("pp_buyprice"))))));
				System.out.println(String.valueOf(cur.getDouble(cur.getColumnIndex("pp_buyprice"))));
			}
			if (cur.getColumnIndex("pp_buyamount") != -1) {
				lp.put("buynumber", cur.getInt(cur.getColumnIndex("pp_buyamount")) + "");
				System.out.println(cur.getInt(cur.getColumnIndex("pp_buyamount")) + "");
			}
			if (cur.getColumnIndex("pp_buydate") != -1) {
				lp.put("buytime", cur.getString(cur.getColumnIndex("pp_buydate")));
				System.out.println(cur.getString(cur.getColumnIndex("pp_buydate")));
			}
			if (cur.getColumnIndex("pp_prodcode") != -1) {
				lp.put("code", cur.getString(cur.getColumnIndex("pp_prodcode")));
				System.out.println(cur.getString(cur.getColumnIndex("pp_prodcode")));
			}
			// Each entry carries its batch number under "buyno", the same key captureETValue
			// writes.
			lp.put("buyno", buyno.trim());
			receive.add(lp);
		}
		// The list is replaced only when rows were found; otherwise mMemory and flag keep their
		// previous values.
		if (receive != null && receive.size() > 0) {
			mMemory = new ArrayList<Map<String, String>>();
			mMemory = receive;
			flag = 1;
			showReceivedEntry(mMemory);
		}
		Log.e("历史", mMemory.toString());
		closeCursor(cur);
		closeDDHDB(ddh);
	}

	/**
	 * 设置值
	 */
	private void showReceivedEntry(List<Map<String, String>> lm) {
		// Shows the first loaded entry; it reads the field receive rather than the argument, which
		// setDataToMemory fills with the same list.
		et_code.setText(receive.get(0).get("code"));
		et_name.setText(receive.get(0).get("name"));
		et_buytime.setText(receive.get(0).get("buytime"));
		et_buynumber.setText(receive.get(0).get("buynumber"));
		et_buyprice.setText(receive.get(0).get("buyprice"));
	}

	private void onTimeSearch() {
		// Waits 2000 ms before the lookup; every qualifying text change schedules its own one-shot
		// timer, which cancels itself after running.
		if (et_code.getText().toString().trim().length() > 0) {
			final Timer t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					searchByCode();
					t.cancel();
				}
			}, 2000);
		}
	}

	/**
	 * 根据条码查找仓库中的信息
	 */
	private void searchByCode() {
		// Runs on the timer thread with its own helper, which it closes itself, and posts code 1
		// so the name is filled on the UI thread.
		DatabaseHelper helper = new DatabaseHelper(ctx);
		// Escaped code plus the merchant and store ids from the login info; grouping by code gives
		// at most one row per code.
		String sql = "  select  *  from DT_Warehouse where wh_prodcode = " + DatabaseUtils.sqlEscapeString(et_code.getText().toString())
				+ "    and  wh_merchantid = " + StepsJuage.loginInfo().getInt("merchantid") + " and wh_storeid= "
				+ StepsJuage.loginInfo().getInt("storeid") + "  group by wh_prodcode";
		Cursor su = helper.Select(sql);
		System.out.println(sql);
		if (su != null) {
			while (su.moveToNext()) {
				mm = new HashMap<String, Object>();
				if (su.getColumnIndex("wh_prodname") != -1) {
					mm.put("name", su.getString(su.getColumnIndex("wh_prodname")));
				}
				su.getColumnIndex("wh_reserve");
			}
			closeCursor(su);
			if (helper.getDb().isOpen()) {
				helper.getDb().close();
				helper.close();
			}
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	}

	private void listener4Edit() {
		et_code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Lookups are skipped once all four fields are filled, so a complete entry is not
				// overwritten by the lookup result.
				if (!editIsComplet()) {
					if (et_code.getText().toString().trim().length() > 0) {
						onTimeSearch();
					}
				}
			}
		});

		et_buynumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (et_buynumber.getText().toString().trim().length() > 0) {
					// Writes the new quantity straight into the stored entry with the same code,
					// so editing a displayed entry changes the list.
					checkChange();
					if (et_buynumber.isFocused())
						iv_buynumber_cn.setVisibility(View.VISIBLE);
					else
						iv_buynumber_cn.setVisibility(View.GONE);
				} else {
					iv_buynumber_cn.setVisibility(View.GONE);
				}
				// A quantity may not start with 0: "0" or "05" is wiped, and the setText calls
				// this watcher again with empty text, which hides the clear icon.
				if (et_buynumber.getText().toString().startsWith("0")) {
					et_buynumber.setText("");
				}
			}
		});
		et_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (et_name.getText().toString().trim().length() > 0) {
					// The clear icon is shown only for the focused field and only when it has
					// text.
					if (et_name.isFocused())
						iv_name_cn.setVisibility(View.VISIBLE);
					else
						iv_name_cn.setVisibility(View.GONE);
				} else {
					iv_name_cn.setVisibility(View.GONE);
				}
			}
		});
		et_buyprice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (et_buyprice.getText().toString().trim().length() > 0) {
					checkchangePrice();
					if (et_buyprice.isFocused())
						iv_buyprice_cn.setVisibility(View.VISIBLE);
					else
						iv_buyprice_cn.setVisibility(View.GONE);
				} else {
					iv_buyprice_cn.setVisibility(View.GONE);
				}
				// Prices starting with "." or "00" are wiped, while "0.5" stays; findFocus only
				// looks up the focused view and does not move focus.
				if (et_buyprice.getText().toString().startsWith(".") || et_buyprice.getText().toString().startsWith("00")) {
					et_buyprice.findFocus();
					et_buyprice.setText("");
				}
			}
		});
	}

	// Copies the quantity field into every stored entry whose code equals the code field; it
	// expects digits only, as Integer.valueOf would throw on other text.
	private void checkChange() {

		if (mMemory != null && mMemory.size() > 0) {
			String changeCode = et_code.getText().toString().trim();
			for (int i = 0; i < mMemory.size(); i++) {
				if (mMemory.get(i).get("code").toString().equals(changeCode) && et_buynumber.getText().toString().length() > 0) {
					if (Integer.valueOf(mMemory.get(i).get("buynumber").toString()) != Integer.valueOf(et_buynumber.getText().toString().trim())) {
						mMemory.get(i).put("buynumber", et_buynumber.getText().toString().trim());
					}
				}
			}
		}
	}

	// Same sync as checkChange for the price; the field text is stored as typed, so "3.50" stays
	// "3.50".
	private void checkchangePrice() {

		if (mMemory != null && mMemory.size() > 0) {
			String changeCode = et_code.getText().toString().trim();
			for (int i = 0; i < mMemory.size(); i++) {
				if (mMemory.get(i).get("code").toString().equals(changeCode) && et_buyprice.getText().toString().length() > 0) {
					if (Double.valueOf(mMemory.get(i).get("buyprice").toString()) != Double.valueOf(et_buyprice.getText().toString().trim())) {
						Log.e("价格",
								"价格价格价格价格价格价格价格价格价格价格价格价格价格价格价格价格");
						System.out.println();
						mMemory.get(i).put("buyprice", et_buyprice.getText().toString().trim());
					}
					Log.e("NOW", mMemory.toString());
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back from the scanner or camera only clears the flag, so the entered fields
		// survive the round trip.
		if (isScanner) {
			isScanner = false;
		} else {
			// Each ordinary resume resets the date field to the first ten characters of the
			// current date-time text and sets the position label to 1.
			time = Function.getDateTime(0, null);
			et_buytime.setText(time.substring(0, 10));
			tv_flag.setText("1");
			// Order matters: PurDetails entries first, then a fresh batch number, then the history
			// batch, which may override both the list and the batch number.
			handlePuDetails();
			countPici();
			tv_pici.setText(new_buyno);
			handleHistory();
		}
	}

	private void initView() {
		// initEditText attaches watchers that use the clear icons bound later in initImageView;
		// this works because watchers only fire on later text changes.
		initTextView();
		initEditText();
		initBtn();
		initImageView();
	}

	private void initImageView() {
		iv_name_cn = (ImageView) getActivity().findViewById(R.id.pu_name_cn);
		iv_buynumber_cn = (ImageView) getActivity().findViewById(R.id.pu_buynumber_cn);
		iv_buyprice_cn = (ImageView) getActivity().findViewById(R.id.pu_buyprice_cn);
		iv_scanner = (ImageView) getActivity().findViewById(R.id.pu_scanner);

		iv_name_cn.setClickable(true);
		iv_buynumber_cn.setClickable(true);
		iv_buyprice_cn.setClickable(true);
		iv_scanner.setClickable(true);

		iv_name_cn.setOnClickListener(new Btn_Listener());
		iv_buynumber_cn.setOnClickListener(new Btn_Listener());
		iv_buyprice_cn.setOnClickListener(new Btn_Listener());
		iv_scanner.setOnClickListener(new Btn_Listener());

		// The clear icons start hidden and are shown by the watchers and focus listeners.
		iv_buyprice_cn.setVisibility(View.GONE);
		iv_buynumber_cn.setVisibility(View.GONE);
		iv_name_cn.setVisibility(View.GONE);

		ll_get_buytime = (RelativeLayout) getActivity().findViewById(R.id.pu_ll_get_buytime);
		ll_get_buynumber = (RelativeLayout) getActivity().findViewById(R.id.pu_ll_get_buynumber);
		ll_get_buyprice = (RelativeLayout) getActivity().findViewById(R.id.pu_ll_get_buyprice);
		ll_getproductcode = (RelativeLayout) getActivity().findViewById(R.id.pu_ll_getproductcode);
		ll_get_spname = (RelativeLayout) getActivity().findViewById(R.id.pu_ll_get_spname);

	}

	private void initTextView() {

		tv_fee = (TextView) getActivity().findViewById(R.id.pur_tv_fee);
		tv_number = (TextView) getActivity().findViewById(R.id.pu_tv_number);
		tv_pici = (TextView) getActivity().findViewById(R.id.pu_pichihao);
		tv_flag = (TextView) getActivity().findViewById(R.id.pu_count);

		tv_fee.setText("0.00");
		tv_number.setText("0");

		// Tapping the batch label opens the entry list in PurDetails (see Btn_Listener).
		tv_pici.setClickable(true);

		tv_pici.setOnClickListener(new Btn_Listener());
	}

	private boolean isInput(String s) {
		// True for any non-empty string, including spaces; callers trim first.
		return s != null && s.length() > 0;
	}

	private void initEditText() {
		et_code = (EditText) getActivity().findViewById(R.id.pu_get_productcode);
		et_name = (EditText) getActivity().findViewById(R.id.pu_get_spname);
		et_buytime = (TextView) getActivity().findViewById(R.id.pu_get_buytime);
		et_buynumber = (EditText) getActivity().findViewById(R.id.pu_get_buynumber);
		et_buyprice = (EditText) getActivity().findViewById(R.id.pur_get_buyprice);

		et_code.setEnabled(true);
		// The date is a clickable TextView that opens the date picker instead of taking typed
		// text.
		et_buytime.setClickable(true);
		et_buytime.setOnClickListener(new Btn_Listener());

		listener4Edit();
		// Each focus listener gives its own row the focused background and resets the others, so
		// only one row looks active at a time.
		et_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ll_getproductcode.setBackgroundResource(R.drawable.input_bg_foc);
					ll_get_spname.setBackgroundResource(R.drawable.input_bg_def);
					ll_get_buytime.setBackgroundResource(R.drawable.input_bg_def);
					ll_get_buynumber.setBackgroundResource(R.drawable.input_bg_def);
					ll_get_buyprice.setBackgroundResource(R.drawable.input_bg_def);
				} else {
					ll_getproductcode.setBackgroundResource(R.drawable.input_bg_def);
				}
			}
		});

		et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ll_get_spname.setBackgroundResource(R.drawable.input_bg_foc);
					ll_get_buytime.setBackgroundResource(R.drawable.input_bg_def);
					ll_get_buynumber.setBackgroundResource(R.drawable.input_bg_def);
					ll_get_buyprice.setBackgroundResource(R.drawable.input_bg_def);
					ll_getproductcode.setBackgroundResource(R.drawable.input_bg_def);
					if (isInput(et_name.getText().toString().trim())) {
						iv_name_cn.setVisibility(View.VISIBLE);
					} else {
						iv_name_cn.setVisibility(View.GONE);
					}
				} else {
					iv_name_cn.setVisibility(View.GONE);
					ll_get_spname.setBackgroundResource(R.drawable.input_bg_def);
				}
			}
		});

		et_buynumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ll_get_buynumber.setBackgroundResource(R.drawable.input_bg_foc);
					ll_get_spname.setBackgroundResource(R.drawable.input_bg_def);
					ll_get_buytime.setBackgroundResource(R.drawable.input_bg_def);
					ll_get_buyprice.setBackgroundResource(R.drawable.input_bg_def);
					ll_getproductcode.setBackgroundResource(R.drawable.input_bg_def);

					if (isInput(et_buynumber.getText().toString().trim())) {
						iv_buynumber_cn.setVisibility(View.VISIBLE);
					} else {
						iv_buynumber_cn.setVisibility(View.GONE);
					}
				} else {
					ll_get_buynumber.setBackgroundResource(R.drawable.input_bg_def);
					iv_buynumber_cn.setVisibility(View.GONE);
				}
			}
		});
		et_buyprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ll_get_buyprice.setBackgroundResource(R.drawable.input_bg_foc);
					ll_get_buynumber.setBackgroundResource(R.drawable.input_bg_def);
					ll_get_buytime.setBackgroundResource(R.drawable.input_bg_def);
					ll_getproductcode.setBackgroundResource(R.drawable.input_bg_def);
					if (isInput(et_buyprice.getText().toString().trim())) {
						iv_buyprice_cn.setVisibility(View.VISIBLE);
					} else {
						iv_buyprice_cn.setVisibility(View.GONE);
					}
				} else {
					ll_get_buyprice.setBackgroundResource(R.drawable.input_bg_def);
					iv_buyprice_cn.setVisibility(View.GONE);
				}
			}
		});
		et_buytime.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ll_get_buytime.setBackgroundResource(R.drawable.input_bg_foc);
					ll_get_spname.setBackgroundResource(R.drawable.input_bg_def);
					ll_get_buynumber.setBackgroundResource(R.drawable.input_bg_def);
					ll_get_buyprice.setBackgroundResource(R.drawable.input_bg_def);
					ll_getproductcode.setBackgroundResource(R.drawable.input_bg_def);
				} else {
					ll_get_buytime.setBackgroundResource(R.drawable.input_bg_def);
				}
			}
		});
		// Called for its side effect of setting lp; the returned map is discarded here.
		captureETValue();
	}

	/**
	 * 捕获编辑框中的值
	 * 
	 * @return
	 */
	private Map<String, String> captureETValue() {
		// Builds a new map on every call instead of reusing the old one, so maps already added to
		// mMemory are not altered by later captures.
		if (lp != null) {
			lp = null;
		}
		String code = et_code.getText().toString().trim();
		String name = et_name.getText().toString().trim();
		String buytime = et_buytime.getText().toString().trim();
		String buynumber = et_buynumber.getText().toString().trim();
		String buyprice = et_buyprice.getText().toString().trim();

		lp = new HashMap<String, String>();
		lp.put("name", name);
		lp.put("code", code);
		lp.put("buytime", buytime);
		lp.put("buynumber", buynumber);
		lp.put("buyprice", buyprice);
		// The entry is tagged with the current batch number at capture time.
		lp.put("buyno", new_buyno);
		return lp;
	}

	/**
	 * 验证输入值是否有误
	 * 
	 * @param lp
	 *            Map 集合
	 * @return boolean
	 */

	private boolean checkValue(Map<String, String> lp) {
		// Checks name, code, date, quantity and price in that order; the first failure shows a tip
		// (none for the price) and empties the map, and only a full pass returns true.
		boolean z = false;
		if (lp != null && lp.size() > 0) {
			if (lp.get("name") != null && lp.get("name").toString().length() != 0) {
				if (lp.get("code") != null && lp.get("code").toString().length() != 0) {
					if (lp.get("buytime") != null && lp.get("buytime").toString().length() != 0) {
						// Quantity must be digits only: "12" passes, "1.5" or "-2" fails; a null
						// value skips the check.
						if (lp.get("buynumber") != null && !lp.get("buynumber").toString().matches("^\\d+$")) {
							StepsJuage.showTips("数量输入有误！", ctx);
							lp.clear();
						} else {
							// Price is 0 or up to nine digits without a leading zero, with at most
							// two decimals: "0.5" and "12.34" pass, "012" and "1.234" fail.
							if (lp.get("buyprice") != null && !lp.get("buyprice").toString().matches("^(0|([1-9]{1}\\d{0,8}))(\\.\\d{1,2}){0,1}$")) {
								lp.clear();
							} else {
								z = true;
							}
						}
					} else {
						StepsJuage.showTips("时间输入有误！", ctx);
						lp.clear();
					}
				} else {
					StepsJuage.showTips("编码输入有误！", ctx);
					lp.clear();
				}
			} else {
				StepsJuage.showTips("商品输入有误！", ctx);
				lp.clear();
			}
			return z;
		}
		return z;
	}

	private void initBtn() {
		bt_DONE = (Button) getActivity().findViewById(R.id.pu_done);
		bt_preview = (ImageButton) getActivity().findViewById(R.id.pu_view_pre);
		bt_next = (ImageButton) getActivity().findViewById(R.id.pu_view_next);
		iv_history = (ImageView) getActivity().findViewById(R.id.pu_hisotry);
		bt_record_next = (Button) getActivity().findViewById(R.id.pu_recodenext);
		bt_tackpic = (Button) getActivity().findViewById(R.id.pu_tackpicture);
		bt_viewPic = (Button) getActivity().findViewById(R.id.pu_viewpic);
		bt_cleaner = (Button) getActivity().findViewById(R.id.pu_clean);

		bt_preview.setClickable(true);
		// Next starts disabled because there is no stored entry to move to yet.
		bt_next.setClickable(false);
		iv_history.setClickable(true);

		bt_DONE.setOnClickListener(new Btn_Listener());
		bt_preview.setOnClickListener(new Btn_Listener());
		bt_next.setOnClickListener(new Btn_Listener());
		iv_history.setOnClickListener(new Btn_Listener());
		bt_record_next.setOnClickListener(new Btn_Listener());
		bt_viewPic.setOnClickListener(new Btn_Listener());
		bt_tackpic.setOnClickListener(new Btn_Listener());
		bt_cleaner.setOnClickListener(new Btn_Listener());
	}

	/**
	 * 查询图片
	 * 
	 * @param pici
	 *            批次号
	 */
	private String[] checkPicture(String pici) {
		// Reads the picture names from the batch's first row (lowest pp_id), where
		// saveToProductPurchase writes them.
		String pic = "";
		String sql = " select pp_billimg,pp_remark from DT_ProductPurchase where pp_buyno = " + DatabaseUtils.sqlEscapeString(String.valueOf(pici)) + " and pp_merchantid = "
				+ StepsJuage.loginInfo().getInt("merchantid") + "  and pp_storeid= " + StepsJuage.loginInfo().getInt("storeid")
				+ "    order by pp_id limit 1";
		Log.e("sql", sql);
		ddh = getDHHinstance();
		Cursor cursor = ddh.Select(sql);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getColumnIndex("pp_billimg") != -1) {
					pic = cursor.getString(cursor.getColumnIndex("pp_billimg"));
				}
				if (cursor.getColumnIndex("pp_remark") != -1) {
					// pp_billimg and pp_remark are both comma-terminated lists, so joining them
					// gives one list, e.g. "a.png,b.png," + "c.png," split on commas gives three
					// names.
					pic += cursor.getString(cursor.getColumnIndex("pp_remark"));
					Log.e("pic", pic);
				}
			}
			if (cursor != null)
				cursor.close();
		}
		closeDDHDB(ddh);
		String[] picName = null;
		Log.e("图片", "pppppppppppppppppppppppppppppp");
		// A NULL column appended to a String becomes the text "null", which this test catches;
		// both that case and an empty result return null.
		if (!pic.contains("null") && !pic.equals("")) {
			picName = pic.split(",");
			for (int i = 0; i < picName.length; i++) {
				Log.e("FUCKS", picName[i]);
			}
		}
		return picName;

	}

	/**
	 * 查看历史数据
	 */
	private void viewHistory() {
		// With no stored entries, a complete form asks to save first, otherwise the app moves to
		// history and closes this activity; with entries it always asks.
		if ((mMemory != null && mMemory.size() == 0) || mMemory == null) {
			if (editIsComplet()) {
				historyDialog();
			} else {
				forwardToHistory();
				if (builder != null) {
					builder.create().dismiss();
				}
				getActivity().finish();
			}

		} else {
			historyDialog();
		}
	}

	private void insertProducts() {
		// With stored entries: replace any stored entry that has the form's code, append the form
		// entry if it passes, then commit.
		if (mMemory != null && mMemory.size() > 0) {
			dataIsRepeate();
			if (haveValue() && checkValue(captureETValue()))
				mMemory.add(lp);
			try {
				handleSave();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			tv_fee.setText("0.00");
			tv_number.setText("0");
			// The totals are reset and the next batch number is shown after the commit.
			countPici();
			tv_pici.setText(new_buyno);
		} else {
			// With no stored entries the form itself must hold a valid entry, otherwise nothing is
			// saved.
			instanceArray();
			if (haveValue()) {
				if (checkValue(captureETValue())) {
					mMemory.add(lp);
					try {
						handleSave();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					tv_fee.setText("0.00");
					tv_number.setText("0");
					countPici();
					tv_pici.setText(new_buyno);
				}
			} else {
				StepsJuage.showTips("您还没有进货！", ctx);
			}
		}
	}

	private void tackPicture() {
		// The name is reset and then set again in dispatchTakePictureIntent.
		picName = null;
		dispatchTakePictureIntent(2);
	}

	private void dispatchTakePictureIntent(int actionCode) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to a "picture" folder under DatabaseHelper._DB_PATH2, created here
		// when external storage is mounted.
		createDirSDCard();
		// The name is built from the current time at one-second resolution with a 12-hour hour
		// field, so two shots in the same second share a file name.
		picName = DateFormat.format("yyyy-MM-dd-hh-mm-ss", new Date()) + ".png";
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(DatabaseHelper._DB_PATH2 + "picture", picName)));
		// Request code 2 is what onActivityResult matches to record picName in picMap.
		startActivityForResult(takePictureIntent, actionCode);
		if (mLoading != null) {
			mLoading.updateText("保存图片中...");
			mLoading.dismiss();
			Log.e("已经保存了 多少张图片", "----" + picMap.size());
		}

	}

	private void createDirSDCard() {

		// Without mounted external storage the folder is not created and the camera is still
		// launched.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 如果sdcard存在
			File picDir = new File(DatabaseHelper._DB_PATH2 + "picture");

			if (!picDir.exists()) {
				picDir.mkdirs();
			}
		}
	}

	private boolean haveValue() {
		// True if any of the four typed fields has text; the date is not checked because it is
		// always filled.
		return (et_buynumber.getText().toString().trim().length() > 0 || et_buyprice.getText().toString().trim().length() > 0 || et_name.getText()
				.toString().trim().length() > 0 || et_code.getText().toString().trim().length() > 0);
	}

	private void forwardToDetails() {
		// Shows a tip only when the list exists but is empty and the form holds no valid entry; a
		// null list falls through and is created below.
		if (mMemory != null && mMemory.size() == 0 && (!editIsComplet() || !checkValue(captureETValue()))) {
			StepsJuage.showTips("您还没有进货!", ctx);
		} else {
			// A valid form entry replaces any stored entry with the same code before the list is
			// handed over through StaticArray.save.
			dataIsRepeate();
			if (editIsComplet() && checkValue(captureETValue())) {
				if (mMemory != null) {
					mMemory.add(lp);
				} else {
					instanceArray();
					mMemory.add(lp);
				}
			}
			StaticArray.save(mMemory);
			Intent mIntent = new Intent();
			mIntent.setClass(getActivity(), PurDetails.class);
			mIntent.putExtra("veltatia.salewell.mobile.pages.Main.class_key", "PurDetails");
			startActivity(mIntent);
		}
	}

	/**
	 * 计算总的进货数量与进货钱数
	 */
	private void countAndDisplayNumberandFee() {
		// Rebuilds both totals from the list, e.g. 3 × 2.50 and 2 × 1.25 give quantity 5 and fee
		// 7.5 + 2.5 = 10.0; each line is rounded via changeNumber before being added.
		fee = 0.0;
		totalnumber = 0;
		if (mMemory != null && mMemory.size() > 0) {
			int size = mMemory.size();
			for (int i = 0; i < size; i++) {
				System.out.println(i + "");
				totalnumber = totalnumber + Integer.valueOf(mMemory.get(i).get("buynumber"));
				fee += Double.valueOf(StepsJuage.changeNumber(Double.valueOf(Integer.valueOf(mMemory.get(i).get("buynumber"))
						* Double.valueOf(mMemory.get(i).get("buyprice")))));
			}
			// The labels change only when the list has entries; an empty list leaves the old text.
			tv_number.setText("" + totalnumber);
			tv_fee.setText("" + StepsJuage.changeNumber(Double.valueOf(fee)));
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode 1 is the scanner's answer, carrying the code under "value"; setting it fires
		// the code watcher and so the name lookup. It is tested before the request code, so any
		// request returning 1 lands here.
		if (resultCode == 1) {
			et_code.setText(data.getStringExtra("value"));
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				picMap.add(picName);
				Log.e("xxxxxxxxxxxxx", "保存图片中，，，，，，，，");
				System.out.println("图片数量---" + picMap.size());

			}
			Log.e("FUCKPICI", "----cc--xxx--");

		}

	}

	// Encodes a bitmap as PNG bytes and then as Base64 text; Base64.DEFAULT wraps the output with
	// line breaks.
	public String bitmaptoString(Bitmap bitmap) {

		// 将Bitmap转换成字符串
		String string = null;
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
		byte[] bytes = bStream.toByteArray();
		string = Base64.encodeToString(bytes, Base64.DEFAULT);
		return string;
	}

	/**
	 * 将指定条目的数据显示到编辑框
	 * 
	 */
	private void returnValue(int flag) {

		// Takes the 1-based position; the parameter shadows the field, so turning it into a list
		// index here leaves the field flag unchanged, and position 0 shows nothing.
		if (mMemory.size() > 0) {
			System.out.println("rrrrrrr" + flag);
			flag = flag - 1;
			if (flag >= 0) {
				Map<String, String> now = mMemory.get(flag);
				if (now != null && now.size() > 0) {
					// Fields are cleared first so that no value from the previous entry remains.
					CleanET();
					et_code.setText(now.get("code").toString());
					et_name.setText(now.get("name").toString());
					et_buytime.setText(now.get("buytime").toString());
					et_buynumber.setText(now.get("buynumber").toString());
					et_buyprice.setText(now.get("buyprice").toString());
				}
			}
		}

	}

	/**
	 * 上一条
	 */
	private void viewPrev() {
		// An incomplete form while the cursor is on a stored entry is treated as a wish to delete
		// it, so the user is asked instead of moving.
		if (!editIsComplet()) {
			if (flag <= mMemory.size()) {
				builder = null;
				// custom dialog
				builder = new CustomDialog.Builder(ctx);
				builder.setTitle("您要删除当前进货商品？");
				builder.setNegativeButton("是", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cleanEmpty();
					}
				});
				builder.setPositiveButton("否", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				return;
			}
		}
		// Moves one step back, e.g. with three entries flag 3 becomes 2 and both buttons are
		// enabled; flag 2 becomes 1 and prev is disabled because 1 - 1 > 0 fails.
		if (mMemory.size() > 0 && flag >= 1) {
			flag = flag - 1;
			// 指针相减一次
			returnValue(flag);
			tv_flag.setText(flag + "");
			if (((flag + 1) <= mMemory.size()) && mMemory.size() > 1) {
				nextValid();
			} else {
				nextInvalid();
			}
			if (flag - 1 > 0 && mMemory.size() > 1) {
				prevValid();
			} else {
				prevInvalid();

			}
		}
	}

	/**
	 * 下一条
	 */
	private void ViewNext() {

		// Same delete prompt as viewPrev when the form is incomplete on a stored position.
		if (!editIsComplet()) {
			if (flag <= mMemory.size()) {
				builder = null;
				// custom dialog
				builder = new CustomDialog.Builder(ctx);
				builder.setTitle("您要删除当前进货商品？");
				builder.setNegativeButton("是", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cleanEmpty();
					}
				});
				builder.setPositiveButton("否", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				return;
			}
		}
		System.out.println("N---" + flag);
		// At or past the last entry with a complete form, the only effect is disabling next.
		if (mMemory != null && flag >= mMemory.size() && editIsComplet()) {
			System.out.println("--d--" + flag);
			nextInvalid();
		} else {
			// Moves one step forward, e.g. with three entries flag 2 becomes 3, shows the third
			// entry and disables next.
			flag = flag + 1;
			System.out.println("加一操作");
			tv_flag.setText(flag + "");
			returnValue(flag);
			if (flag >= mMemory.size()) {
				nextInvalid();
			}
			prevValid();

		}
	}

	/**
	 * 保存进货信息
	 */
	private void saveData() {
		// Used by the record-next button: replaces a stored entry with the same code, appends the
		// form entry if it is valid, and moves the cursor to a blank new position.
		bt_preview.setClickable(true);
		dataIsRepeate();
		if (checkValue(captureETValue())) {
			if (mMemory == null) {
				mMemory = new ArrayList<Map<String, String>>();
			}
			mMemory.add(lp);
			if (!(mMemory.isEmpty() || (mMemory != null && mMemory.size() == 0))) {
				if (mMemory.size() > 1) {
					prevValid();
				}

			}
			// The cursor goes one past the list, e.g. two stored entries give position 3, which
			// the done button accepts as a new entry.
			int f = mMemory.size() + 1;
			tv_flag.setText("" + f);
			flag = f;
			updatePrevNextButtons();
		}
		Log.e("SAVE", mMemory.size() + "---" + mMemory.toString());
		// Totals are recomputed from the list even when validation failed, which undoes the
		// subtraction made by dataIsRepeate.
		countAndDisplayNumberandFee();
	}

	/**
	 * 商品去重，保存最新数据
	 */
	private void dataIsRepeate() {
		// Removes the first stored entry whose code equals the form's code and subtracts its line
		// from the running totals, so saving the same code again keeps only the newest values.
		captureETValue();
		boolean code = true;
		if (mMemory != null && mMemory.size() > 0) {
			if (lp != null && lp.size() > 0) {
				for (int i = 0; i < mMemory.size(); i++) {
					// Once a match is found the entry is removed and the method returns, so at
					// most one entry is removed per call.
					if (mMemory.get(i).get("code").toString().equals(lp.get("code"))) {
						code = false;
					}
					if (!code) {
						fee -= Double.valueOf(StepsJuage.changeNumber(Double.valueOf(Integer.parseInt(mMemory.get(i).get("buynumber"))
								* Double.parseDouble((mMemory.get(i).get("buyprice"))))));
						totalnumber -= Integer.parseInt(mMemory.get(i).get("buynumber"));
						mMemory.remove(i);
						return;
					}
				}
			}
		}
	}

	private void updatePrevNextButtons() {
		// Prev is enabled only when a stored entry lies before the cursor; next is always disabled
		// because the cursor sits at the end.
		if (flag > 1) {
			prevValid();
		}
		nextInvalid();
	}

	// 删除编辑框中当前的商品
	private void cleanEmpty() {
		// Deletes the stored entry whose code is in the code field, updates the totals and shows a
		// neighbouring entry.
		String code = null;
		if (mMemory != null) {
			if (mMemory.size() != 0) {
				code = et_code.getText().toString().trim();
				int size = mMemory.size();
				for (int i = 0; i < size; i++) {
					// After remove(i) the index i points at the entry that followed the removed
					// one.
					if (mMemory.get(i).get("code").equals(code)) {
						Log.e("Number", mMemory.get(i).get("buynumber"));
						Log.e("Price", mMemory.get(i).get("buyprice"));
						totalnumber = totalnumber - Integer.parseInt(mMemory.get(i).get("buynumber"));
						fee -= Double.valueOf(StepsJuage.changeNumber(Double.valueOf(Integer.parseInt(mMemory.get(i).get("buynumber"))
								* Double.parseDouble((mMemory.get(i).get("buyprice"))))));
						tv_number.setText("" + totalnumber);
						tv_fee.setText("" + StepsJuage.changeNumber(Double.valueOf(fee)));
						mMemory.remove(i);
						if (mMemory.size() > 0) {
							CleanET();
							Map<String, String> now = new HashMap<String, String>();
							// Examples with three entries: removing index 1 leaves i as the new
							// last index, so the former third is shown and next is disabled;
							// removing index 0 shows the new first.
							if (i == (mMemory.size() - 1)) {
								Log.e("aa", "倒数第二条");
								now = mMemory.get(i);
								nextInvalid();
							} else if (i == 0) {
								Log.e("x", "删除的是第一条");
								now = mMemory.get(0);
							} else {
								// Removing the last entry makes i equal to the new size, so the
								// method returns with the fields cleared and no success tip.
								if (i == mMemory.size()) {
									Log.e("qq", ">>>>>>最后一条");
									return;
								} else {
									Log.e("hundan", "---");
									now = mMemory.get(i);
								}
							}
							et_code.setText(now.get("code").toString());
							et_name.setText(now.get("name").toString());
							et_buytime.setText(now.get("buytime").toString());
							et_buynumber.setText(now.get("buynumber").toString());
							et_buyprice.setText(now.get("buyprice").toString());
						} else {
							Log.e("xx", "没有数据了！");
							CleanET();
							nextInvalid();
							prevInvalid();
						}
						StepsJuage.showTips("删除成功！", ctx);
						// With one entry left, the cursor is reset to 1 and both buttons are
						// disabled.
						if (mMemory.size() == 1) {

							nextInvalid();
							prevInvalid();
							tv_flag.setText("1");
							flag = 1;

						}
						break;
					}
				}
			} else {
				StepsJuage.showTips("无可删除的商品!", ctx);
				CleanET();
			}
		}
	}

	private void handleSave() throws InterruptedException {
		// The loading overlay is dismissed by the code-3 message that the thread below posts after
		// a fixed 3 s delay, independent of how long the save takes.
		mLoading = new Loading(getActivity(), et_name);
		mLoading.show();
		mLoading.updateText("保存中...");
		// 消失遮罩层
		new Thread() {

			@Override
			public void run() {

				super.run();
				try {
					Thread.sleep(3000);
					Message msg = new Message();
					msg.what = 3;
					mHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
		// The static helper is replaced with a new one for this transaction and closed in the
		// finally block.
		dh = null;
		dh = new DatabaseHelper(getActivity());
		boolean saved = false;
		try {
			// Purchase rows, product details and warehouse rows are written in one transaction; if
			// any step throws, setTransactionSuccessful is skipped and endTransaction rolls all
			// three back.
			dh.getDb().beginTransaction();
			saveToProductPurchase(mMemory, ctx, dh, tv_pici.getText().toString());
			saveToProductDetail(mMemory, ctx, dh);
			saveToWarehouseValues(mMemory, ctx, dh, tv_pici.getText().toString());
			dh.getDb().setTransactionSuccessful();
			saved = true;

		} catch (Exception e) {
			e.printStackTrace();
			StepsJuage.showTips("保存失败！", ctx);
		} finally {
			dh.getDb().endTransaction();
			// Sets the static isDefinePric to false as soon as one saved code has no fixed price;
			// the code-3 message reads it to decide on the pricing prompt.
			for (int i = 0; i < mMemory.size(); i++) {
				System.out.println("i----->" + i + "---->" + mMemory.get(i).get("code").toString());
				isDefinePric = isDefinePrice(mMemory.get(i).get("code"), dh);
				if (!isDefinePric) {
					break;
				}
			}
			dh.getDb().close();
			dh.close();
		}
		System.out.println("xxx+" + mMemory.toString());
		// On failure the list and fields are kept so the user can retry.
		if (!saved) {
			return;
		}
		flag = 0;
		tv_flag.setText("1");
		// The batch just saved is now the stored maximum, so countPici advances to the next
		// number.
		countPici();
		tv_pici.setText(new_buyno);
		StepsJuage.destroyDh();
		// Clears the list object itself before replacing it, which also empties any other
		// reference to the same list.
		mMemory.clear();
		instanceArray();
		bt_preview.setImageResource(R.drawable.prev_invalid);
		bt_preview.setClickable(false);
		bt_next.setImageResource(R.drawable.next_invalid);
		bt_next.setClickable(false);
		CleanET();
	}

	// Writes one DT_ProductPurchase row per entry, unless a row with the same code and batch
	// already exists for this merchant and store. DT_ProductPurchaseValues overwrites pp_buyno
	// with the static new_buyno, so the entry's own "buyno" never reaches the table. pp_buydate
	// is the entry's date field.
	private static void saveToProductPurchase(List<Map<String, String>> mMemory, Context ctx, DatabaseHelper dh, String pici) {
		for (int i = 0; i < mMemory.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("pp_prodcode", mMemory.get(i).get("code").trim());
			values.put("pp_buyprice", String.valueOf(mMemory.get(i).get("buyprice")));
			values.put("pp_buyamount", String.valueOf(mMemory.get(i).get("buynumber")));
			values.put("pp_supplier", "null");
			values.put("pp_prodname", mMemory.get(i).get("name"));
			values.put("pp_buydate", mMemory.get(i).get("buytime"));
			values.put("pp_buyno", mMemory.get(i).get("buyno").toString().trim());
			String picimg = "";
			String picmark = "";
			// The first two picture names go to pp_billimg and the rest to pp_remark, each
			// followed by a comma; e.g. four names a, b, c, d give "a,b," and "c,d,".
			if (picMap != null && picMap.size() > 0) {
				for (int x = 0; x < picMap.size(); x++) {
					if (x < 2) {
						picimg += picMap.get(x) + ",";
					} else {
						picmark += picMap.get(x) + ",";
					}
				}
			}
			values.put("pp_billimg", picimg);
			values.put("pp_remark", picmark);

			boolean b = false;
			// The duplicate check counts rows for this code in the batch shown in the label, for
			// the logged-in merchant and store.
			String sql = "select count(*)  as ct from DT_ProductPurchase where  pp_prodcode=" + DatabaseUtils.sqlEscapeString(String.valueOf(mMemory.get(i).get("code")))
					+ "   and  pp_buyno =  " + DatabaseUtils.sqlEscapeString(String.valueOf(pici)) + " and pp_merchantid= " + StepsJuage.loginInfo().getInt("merchantid")
					+ "  and pp_storeid = " + StepsJuage.loginInfo().getInt("storeid") + "  ";
			Cursor cursor2 = dh.Select(sql);
			Log.e("是否重复", sql);
			int count = 0;
			while (cursor2.moveToNext()) {
				if (cursor2.getColumnIndex("ct") != -1) {
					count = cursor2.getInt(cursor2.getColumnIndex("ct"));
				}
			}
			if (cursor2 != null) {
				cursor2.close();
			}
			// A code already stored in this batch is not inserted again, so committing the same
			// batch twice adds no duplicate rows.
			if (count == 0) {
				b = dh.insert("DT_ProductPurchase", DT_ProductPurchaseValues(values));
				System.out.println(b + "product");
			}

			// Writes the picture names onto the batch's first row, where checkPicture reads them; rows
			// of other batches are not touched.
			Cursor cursor = dh.getDb().rawQuery(" select pp_id from DT_ProductPurchase where pp_buyno = ? and pp_merchantid = ? and pp_storeid = ? order by pp_id limit 1 ",
					new String[] { new_buyno, "" + StepsJuage.loginInfo().getInt("merchantid"), "" + StepsJuage.loginInfo().getInt("storeid") });
			int id = -1;
			while (cursor.moveToNext()) {
				if (cursor.getColumnIndex("pp_id") != -1) {
					id = cursor.getInt(cursor.getColumnIndex("pp_id"));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			ContentValues cv = new ContentValues();
			cv.put("pp_billimg", picimg);
			cv.put("pp_remark", picmark);
			// The update runs only when there are picture names; id stays -1 if the batch has no
			// row yet.
			if (picimg.length() > 0)
				dh.update("DT_ProductPurchase", cv, "pp_id=" + id, null);
			// picMap is cleared inside the loop, so only the first entry sees the names; later
			// entries build empty strings and skip the update.
			picMap.clear();
		}
	}

	/**
	 * 判断是否存在此商品编码
	 */
	public static boolean isExists(String code, DatabaseHelper hh) {
		// Passes a select by code, merchant and store to DatabaseHelper.query and returns its
		// boolean as the existence answer.
		return hh.query("Select * from DT_ProductDetail where pd_prodcode = " + DatabaseUtils.sqlEscapeString(String.valueOf(code)) + "  and  pd_merchantid = " + StepsJuage.loginInfo().getInt("merchantid")
				+ " and pd_storeid= " + StepsJuage.loginInfo().getInt("storeid"));
	}

	// Adds a product detail row, with defaults from DT_ProductDetailValues, for each code not yet
	// known for this merchant and store; known codes are left unchanged.
	public static void saveToProductDetail(List<Map<String, String>> mMemory, Context ctx, DatabaseHelper dh) {
		for (int q = 0; q < mMemory.size(); q++) {
			ContentValues values = new ContentValues();
			values.put("pd_prodcode", String.valueOf(mMemory.get(q).get("code")).trim());
			if (!isExists(mMemory.get(q).get("code"), dh)) {
				values.put("pd_prodname", String.valueOf(mMemory.get(q).get("name")).trim());
				boolean b = dh.insert("DT_ProductDetail", DT_ProductDetailValues(values));
				System.out.println(b + "details");
			}
		}
	}

	// Fills the fixed columns of a new product detail row: sell price 0, discount 1, type, gift
	// and cheap type 0, and the current time; it changes and returns the same ContentValues.
	public static ContentValues DT_ProductDetailValues(ContentValues values) {

		values.put("pd_merchantid", StepsJuage.loginInfo().getInt("merchantid"));
		values.put("pd_storeid", StepsJuage.loginInfo().getInt("storeid"));
		values.put("pd_prodtype", 0);
		values.put("pd_unit", "");
		values.put("pd_sellprice", 0);
		values.put("pd_discount", 1);
		values.put("pd_gift", 0);
		values.put("pd_cheaptype", 0);
		values.put("pd_addtime", Function.getDateTime(0, null));
		return values;
	}

	// Ties the warehouse row to the merchant, store, user and the static batch number; its
	// wh_addtime replaces the one the caller put.
	public static ContentValues DT_WarehouseValues(ContentValues values) {
		values.put("wh_merchantid", StepsJuage.loginInfo().getInt("merchantid"));
		values.put("wh_storeid", StepsJuage.loginInfo().getInt("storeid"));
		values.put("wh_operuser", StepsJuage.loginInfo().getString("user").toString());
		values.put("wh_buyno", new_buyno);
		values.put("wh_addtime", Function.getDateTime(0, null));
		values.put("wh_unit", "");
		return values;
	}

	// pp_fixprice 0 marks the new purchase row as not yet priced; isDefinePrice only counts rows
	// holding 1.
	public static ContentValues DT_ProductPurchaseValues(ContentValues values) {

		values.put("pp_merchantid", StepsJuage.loginInfo().getInt("merchantid"));
		values.put("pp_storeid", StepsJuage.loginInfo().getInt("storeid"));
		values.put("pp_operuser", StepsJuage.loginInfo().getString("user").toString());
		values.put("pp_unit", "");
		values.put("pp_fixuser", "");
		values.put("pp_fixprice", 0);
		values.put("pp_buyno", new_buyno);
		values.put("pp_addtime", Function.getDateTime(0, null));
		return values;
	}

	// Adds one warehouse row per entry that is not already in this batch; the quantity goes to
	// wh_reserve for an unpriced code or to wh_freserve for a priced one.
	public static void saveToWarehouseValues(List<Map<String, String>> mMemory, Context ctx, DatabaseHelper dh, String pici) {
		for (int j = 0; j < mMemory.size(); j++) {
			ContentValues values = new ContentValues();
			values.put("wh_prodname", mMemory.get(j).get("name"));
			values.put("wh_buyprice", String.valueOf(mMemory.get(j).get("buyprice")));
			values.put("wh_prodcode", mMemory.get(j).get("code"));
			values.put("wh_addtime", Function.getDateTime(0, null));
			// Runs inside the save transaction after the purchase rows were inserted with
			// pp_fixprice 0, so only earlier rows of the code that hold 1 make it priced.
			if (!isDefinePrice(mMemory.get(j).get("code").toString(), dh)) {
				// 未定价的
				values.put("wh_reserve", String.valueOf(mMemory.get(j).get("buynumber")));
				values.put("wh_freserve", 0);
			}
			System.out.println(isDefinePrice(mMemory.get(j).get("code").toString(), dh));
			if (isDefinePrice(mMemory.get(j).get("code").toString(), dh)) {
				// 已定过价的
				values.put("wh_reserve", 0);
				values.put("wh_freserve", String.valueOf(mMemory.get(j).get("buynumber")));

			}
			values.put("wh_rreserve", 0);
			boolean b = false;
			String sql = "select count(*)  as ct from DT_Warehouse where  wh_prodcode=" + DatabaseUtils.sqlEscapeString(String.valueOf(mMemory.get(j).get("code")))
					+ "   and  wh_buyno =  " + DatabaseUtils.sqlEscapeString(String.valueOf(pici)) + " and wh_merchantid= " + StepsJuage.loginInfo().getInt("merchantid")
					+ "  and wh_storeid = " + StepsJuage.loginInfo().getInt("storeid") + "  ";
			Cursor cursor = dh.Select(sql);
			Log.e("是否重复", sql);
			int count = 0;
			while (cursor.moveToNext()) {
				if (cursor.getColumnIndex("ct") != -1) {
					count = cursor.getInt(cursor.getColumnIndex("ct"));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			if (count == 0) {
				b = dh.insert("DT_Warehouse", DT_WarehouseValues(values));
				System.out.println("ware" + b);
			}
		}
	}

	/**
	 * 统计进货批次号
	 */
	private void countPici() {
		// Batch numbers are an 8-character day prefix followed by a two-digit counter; the stored
		// maximum for this merchant and store decides the next one.
		String sql = " select max(pp_buyno) as pp_buyno  from DT_ProductPurchase     where  pp_merchantid = "
				+ StepsJuage.loginInfo().getInt("merchantid") + " and pp_storeid= " + StepsJuage.loginInfo().getInt("storeid") + "    ";
		Cursor cc = null;
		String previewbuyno = null;
		try {
			ddh = getDHHinstance();
			cc = ddh.Select(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Log.e("QQQQ", cc.getCount() + "---->");
		String last = null;
		if (cc != null) {
			while (cc.moveToNext()) {
				Log.e("pici", "---");
				if (cc.getColumnIndex("pp_buyno") != -1) {
					previewbuyno = cc.getString(cc.getColumnIndex("pp_buyno"));
					System.out.println(previewbuyno + "");
				}
			}
			closeCursor(cc);
			closeDDHDB(ddh);
			if (previewbuyno != null)
				last = previewbuyno.trim();
			int batchDay;
			// A missing or short maximum falls to the else branch and starts today's batch at
			// "01".
			if (previewbuyno != null && previewbuyno.length() > 8) {
				previewbuyno = (String) last.subSequence(0, 8);
				batchDay = Integer.valueOf(previewbuyno.trim());
				int now = Integer.valueOf(Function.getDateTime(2, null));
				// A stored day before today restarts the counter: the result is today's prefix
				// plus "01".
				if (now - batchDay > 0) {
					batchDay = Integer.valueOf(Function.getDateTime(2, null));
					new_buyno = batchDay + "01".trim();
					new_buyno = new_buyno.trim();
					return;
				}
				// Same day increments the counter: suffix "07" gives "08" and "09" gives "10" via
				// the leading-zero branch, while "12" gives "13" via the second branch.
				if (now == batchDay) {
					Integer.valueOf(last.substring(8, 10)).intValue();
					String end = last.substring(8, 10);
					System.out.println("end-->" + end);
					// The second check below sees the old suffix, so a suffix with a leading zero
					// is never incremented twice.
					if (end.substring(0, 1).equals("0")) {
						System.out.println("A   pici -- >" + "    0");
						int e = Integer.valueOf(end.substring(1, 2)).intValue();
						if ((e + 1) >= 10)
							new_buyno = previewbuyno + (e + 1);
						else if ((e + 1) < 10) {
							new_buyno = previewbuyno + "0" + (e + 1);
						}
						new_buyno = new_buyno.trim();
						tv_pici.setText(new_buyno);
					}
					// A stored day later than today matches neither case and leaves new_buyno
					// unchanged.
					if (Integer.valueOf(end).intValue() >= 10) {
						new_buyno = previewbuyno + String.valueOf(Integer.valueOf(end).intValue() + 1);
						new_buyno = new_buyno.trim();
						tv_pici.setText(new_buyno);
						return;
					}

				}
			} else {
				batchDay = Integer.valueOf(Function.getDateTime(2, null));
				new_buyno = batchDay + "01";
				new_buyno = new_buyno.trim();
			}

		}
	}

	private void closeCursor(Cursor cur) {
		if (cur != null) {
			cur.close();
		}
	}

	private void CleanET() {
		// The date field is kept so that consecutive entries share the chosen date.
		et_code.setText("");
		et_name.setText("");
		et_buynumber.setText("");
		et_buyprice.setText("");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Static state outlives the fragment, so it is reset here to give the next instance a
		// fresh start.
		time = null;
		StepsJuage.destroyDh();
		CleanET();
		closeDB();
		closeDDHDB(ddh);
		clearData();
		mMemory = null;
		System.gc();
	}

	@Override
	public void onSlideMenuSelected() {
	}

	@Override
	public void onSldeMenuUnSelected() {

	}

	private void instanceArray() {
		// Replaces rather than clears the list, so lists handed out earlier keep their contents.
		mMemory = null;
		mMemory = new ArrayList<Map<String, String>>();
	}

	private void nextInvalid() {
		// Image and clickability are always changed together, so the icon shows whether a tap will
		// do anything.
		bt_next.setImageResource(R.drawable.next_invalid);
		bt_next.setClickable(false);
	}

	private void nextValid() {
		bt_next.setImageResource(R.drawable.next_valid);
		bt_next.setClickable(true);
	}

	private void prevInvalid() {
		bt_preview.setImageResource(R.drawable.prev_invalid);
		bt_preview.setClickable(false);
	}

	private void prevValid() {
		bt_preview.setImageResource(R.drawable.prev_valid);
		bt_preview.setClickable(true);
	}

	// Offers to commit the pending entries before moving to the history page.
	private void historyDialog() {
		builder = null;
		// custom dialog
		builder = new CustomDialog.Builder(ctx);
		builder.setTitle("您还未保存进货单，请点击");
		builder.setNegativeButton("保存", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Order: saveData appends the form entry, handleSave commits the list, and only
				// then does forwardToHistory drop the in-memory data.
				saveData();
				dialog.dismiss();
				try {
					handleSave();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				forwardToHistory();
			}
		});
		builder.setPositiveButton("退出", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 转发到history页面
	 */
	private void forwardToHistory() {
		// Drops the list and clears the form before leaving, so the next page starts clean.
		clearData();
		Bundle b = new Bundle();
		b.putString("veltatia.salewell.mobile.pages.Main.class_key", "HistoryRecord");
		StepsJuage.forward(HistoryRecord.class, ctx, b);
	}

	/**
	 * 清空
	 */
	private void clearData() {
		mMemory = null;
		tv_fee.setText("0.00");
		tv_number.setText("0");
		tv_flag.setText("1");
		CleanET();
	}

	/**
	 * 判空编辑框
	 * 
	 * @return
	 */
	private boolean editIsComplet() {
		// True only when code, name, quantity and price all hold non-blank text; the date is not
		// checked and the values are not validated here.
		boolean code = false;
		boolean name = false;
		boolean buynumber = false;
		boolean buyprice = false;
		if (et_code.getText().toString().trim().length() > 0) {
			code = true;
		}
		if (et_name.getText().toString().trim().length() > 0) {
			name = true;
		}
		if (et_buynumber.getText().toString().trim().length() > 0) {
			buynumber = true;
		}
		if (et_buyprice.getText().toString().trim().length() > 0) {
			buyprice = true;
		}
		if (code && name && buynumber && buyprice) {
			return true;
		}
		return false;
	}

	/**
	 * 判断当前商品是否已经定价
	 * 
	 * @param code
	 *            product code
	 * @param helper
	 *            create database helper
	 * @return
	 */
	private static boolean isDefinePrice(String code, DatabaseHelper helper) {
		// True as soon as any purchase row of this code for the merchant and store has pp_fixprice
		// 1; no rows means not priced.
		boolean z = false;
		String sql = "select pp_fixprice from DT_ProductPurchase where pp_prodcode =" + DatabaseUtils.sqlEscapeString(String.valueOf(code)) + "  and   pp_merchantid = "
				+ StepsJuage.loginInfo().getInt("merchantid") + " and pp_storeid= " + StepsJuage.loginInfo().getInt("storeid");
		Cursor cursor = helper.Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("pp_fixprice") != -1) {
				if (cursor.getInt(cursor.getColumnIndex("pp_fixprice")) == 1) {
					z = true;
					break;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return z;

	}

	/**
	 * 按钮监听事件
	 */
	private class Btn_Listener implements View.OnClickListener {
		/**
		 * Single listener for all tappable views, dispatched by view id.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.pu_pichihao:
					// Open helpers are closed before the details page is opened.
					if (ddh != null) {
						closeDDHDB(ddh);
					}
					if (dh != null) {
						dh.getDb().close();
						dh.close();
					}
					forwardToDetails();
					break;
				case R.id.pu_tackpicture:
					// Stored names for the batch are merged into picMap without duplicates, so the
					// limit below counts both saved and new shots.
					String[] pic = checkPicture(new_buyno);
					if (pic != null && pic.length > 0) {
						for (int k = 0; k < pic.length; k++) {
							if (!picMap.contains(pic[k])) {
								picMap.add(pic[k]);
							}
						}
					}
					// The camera is allowed while fewer than 6 names are known for the batch.
					if (picMap != null && picMap.size() < 6) {
						isScanner = true;
						tackPicture();
						Log.e(" ppppppppppppppp", picMap.size() + "------>");
					} else {
						StepsJuage.showTips("照片已经超过4张", ctx);
					}
					break;
				case R.id.pu_viewpic:
					String[] batchPictures = checkPicture(new_buyno);
					// Same merge as for taking pictures, so the viewer is reached when either
					// saved or new shots exist.
					if (batchPictures != null && batchPictures.length > 0) {
						for (int k = 0; k < batchPictures.length; k++) {
							if (!picMap.contains(batchPictures[k])) {
								picMap.add(batchPictures[k]);
							}
						}
					}
					{
						for (int i = 0; i < picMap.size(); i++) {
							Log.e("ppppqqq", picMap.size() + "---------" + picMap.get(i));
						}
					}
					if (picMap != null && picMap.size() != 0) {
						if (picMap != null && picMap.size() > 0) {
							Bundle b = new Bundle();
							b.putString("pici", tv_pici.getText().toString().trim());
							// ViewPicture receives the batch number from the label under "pici".
							StepsJuage.forward(ViewPicture.class, ctx, b);
						}

					} else {
						StepsJuage.showTips("请先拍照", ctx);
					}
					break;
				case R.id.pu_get_buytime:
					// The single picker fragment is dismissed and shown again rather than rebuilt.
					if (newFragment != null) {
						newFragment.dismiss();
					}
					if (newFragment == null) {
						newFragment = new DatePickerFragment();
					}
					newFragment.show(getActivity().getFragmentManager(), "StartPicker");
					break;
				case R.id.pu_clean:
					cleanEmpty();
					break;
				case R.id.pu_recodenext:
					// Stores the entry and clears the fields only when all four fields are filled;
					// otherwise nothing happens.
					if (editIsComplet()) {
						saveData();
						CleanET();
					}
					break;
				case R.id.pu_view_pre:
					viewPrev();
					break;
				case R.id.pu_view_next:
					ViewNext();
					break;

				case R.id.pu_done:
					// Commit is allowed with a complete form, or when the cursor is past the list
					// (the blank position after record-next), where the stored entries are
					// committed.
					if (editIsComplet() || flag > mMemory.size()) {

						insertProducts();
					} else {
						StepsJuage.showTips("数据不完整！", ctx);
					}

					break;
				case R.id.pu_hisotry:
					viewHistory();
					break;
				case R.id.pu_scanner:
					// Set so the return from the scanner does not reset the form in onResume; the
					// scanner's answer arrives with resultCode 1.
					isScanner = true;
					Intent intent = new Intent();
					intent.setClass(getActivity(), CaptureActivity.class);
					startActivityForResult(intent, 0);
					break;
				case R.id.pu_name_cn:
					et_name.setText("");
					break;
				case R.id.pu_buynumber_cn:
					et_buynumber.setText("");
					// Clearing the quantity also blanks the total-quantity label until the next
					// recount.
					tv_number.setText("");
					break;
				case R.id.pu_buyprice_cn:
					et_buyprice.setText("");
					break;
				default:
					break;
			}
		}
	}


	/**
	 * 日期选择控件
	 */
	@SuppressLint("ValidFragment")
	public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * The picker always opens at today, not at the date currently in the field.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * The picker's month is 0-based. Month and day are zero-padded, so month index 2 and day 5
		 * give "-03-05". The entry saved from the fields keeps this date as pp_buydate.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			month = month + 1;
			if (et_buytime != null) {
				et_buytime.setText(year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day);
			}
		}

	}

}
