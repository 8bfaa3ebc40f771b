/*
 * Shows a per-product sales report for one day or one month, read from the local SQLite database,
 * with stock, gross profit, each product's share of the period's takings and an estimate of how
 * many days the stock will last. The shown period is an offset `now` passed to StepsJuage.getDay
 * or getMonth, and the flag `day` picks the mode. The arrow buttons, the day and month buttons and
 * the date picker each change these fields, set the label, call Display and then attach or refresh
 * the single adapter. Display builds the query, captureDBFrom runs it and parseCursor turns each
 * row into a map, making further queries per product. Each query method takes a database helper
 * through getDHinstance and closes it again through closeDB.
 */
package veltatia.salewell.mobile.pages;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.StepsJuage;

@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class ReportSalesRange extends Fragment implements Main.OnSlideMenuChangeListener {

	// One map per product for the shown period. parseCursor replaces it with a new list, while
	// updateListView and captureDBFrom clear it in place. MyAdapter reads this field directly, so
	// a replaced list is seen on the next refresh.
	private List<Map<String, Object>> data = null;
	private Context ctx = null;
	private ListView lv = null;
	private MyAdapter myadapter = null;

	// Day prefix for the day query, taken from getDay(now) or from the picker's yyyy-MM-dd string.
	private String shownDay = null;

	// Month prefix for the month query, taken from getMonth(now).
	private String shownMonth = null;

	// Offset handed to StepsJuage.getDay and getMonth. The next button only raises it while it is
	// -1 or below, so its own steps stop at 0.
	private int now = 0;
	private ImageButton previous = null;
	private ImageButton next = null;
	private ImageButton bt_date = null;

	// True for day mode and false for month mode. Display, searchFirsttime, searchSaleNumber and
	// getRestoreByDay each branch on it.
	private boolean day = true;
	private TextView tv_time = null;
	private Button bt_day = null;
	private Button bt_month = null;
	// Date text from the intent extra "date" or from the picker. Ten characters are read as a day
	// and anything else as a month.
	private String handleDate = null;

	// One picker dialog, kept and shown again on each click of the calendar button.
	private DialogFragment newFragment = null;
	// Helper shared by the query methods. getDHinstance replaces it on every call and closeDB sets
	// it back to null.
	private DatabaseHelper dh = null;

	// Runs after the activity's views exist, so initView and initBtn can find the widgets by id.
	// It then opens the period named in the intent extra, or the default day view when there is
	// none.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initBtn();
		if (handleBundle()) {
			// 接受日历控件的事件
			if (handleDate.length() == 10) {
				tv_time.setText(handleDate);
				// handleCelender sets now from the gap to the picked day and runs the query
				// itself.
				handleCelender();
				shownDay = StepsJuage.getDay(now);

				Display();
				day = true;
				// The adapter is attached only when rows exist, so with no rows on first load the
				// list has no adapter.
				if (data != null && data.size() > 0) {
					lv.setAdapter(getInstance());
					myadapter.notifyDataSetChanged();
	
				} 

			} else {// 日历的月份查询的信息
				Log.e("AA", "按月查询");
				// Month gap from StepsJuage.getMonthSpace. A parse failure leaves it at 0, and 0
				// maps to offset -1 below.
				int xiangcha = 0;
				try {
					xiangcha = StepsJuage.getMonthSpace(StepsJuage.getMonth(-1),handleDate);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				// A gap of 0 gives offset -1 and any other gap gives gap minus one, so a gap of 3
				// gives now = 2.
				if (xiangcha == 0) {
					now = -1;
				} else {
					now = xiangcha - 1;
				}
				Log.e("now", StepsJuage.getMonth(now));
				day = false;
				shownMonth = StepsJuage.getMonth(now);
				tv_time.setText(shownMonth);
				Display();
				if (data != null && data.size() > 0) {
					lv.setAdapter(getInstance());
					myadapter.notifyDataSetChanged();

				}

			}
		} else {// 正常加载
			oncreate();
		}
	}

	/**
	 * 日历的数据处理
	 */
	private void handleCelender() {
		// Both dates start as the current time, so a parse failure still gives daysBetween two
		// dates to compare.
		Date earlydate = new Date();
		Date latedate = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			earlydate = df.parse(handleDate);
			latedate = df.parse(StepsJuage.getDay(-1));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		int days = StepsJuage.daysBetween(earlydate, latedate);
		// The gap is measured from the picked day to getDay(-1). A gap of 0 gives offset -1 and
		// any other gap gives -days - 1, so 3 days gives -4.
		if (days == 0) {
			now = -1;
		} else {
			now = -days - 1;
		}

		System.out.println(StepsJuage.getDay(now));
		Log.e("QQ", "按日查询");

		shownDay = StepsJuage.getDay(now);

		Display();
		day = true;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.re_salerange, container, false);
	}

	// closeDB always leaves dh null, so the null check always passes and every call builds a fresh
	// helper.
	private DatabaseHelper getDHinstance() {
		closeDB(dh);
		if (dh == null) {
			dh = new DatabaseHelper(ctx);
		}
		return dh;
	}

	/**
	 * 关闭数据库
	 * 
	 * @param helper
	 */
	private void closeDB(DatabaseHelper helper) {
		// The helper is closed only when its database is still open, but dh is set to null in both
		// cases, even when the helper passed in is not dh.
		if (helper != null) {
			if (helper.getDb().isOpen()) {
				helper.getDb().close();
				helper.close();
			}
			dh = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	/**
	 * 清空，防止出现数据重加
	 */
	private void updateListView() {
		// Empties the rows in place and refreshes, so the list shows nothing before the new query
		// fills it.
		if (data != null) {
			data.clear();
			if (myadapter != null) {
				myadapter.notifyDataSetChanged();
			}
		}

	}

	private boolean handleBundle() {
		boolean z = false;
		// Reads the hosting activity's intent. The result is true only when the extras exist and
		// hold "date"; otherwise handleDate stays null.
		Bundle bundle = getActivity().getIntent().getExtras();
		Log.e("qqqqqqqqq",
				"" + getActivity().getIntent().getStringExtra("date"));
		if (bundle != null) {
			handleDate = bundle.getString("date");
			if (handleDate != null) {
				z = true;
			}

		}
		return z;
	}

	// Default load in day mode, using whatever offset `now` holds (0 at first).
	private void oncreate() {
		Log.e("QQ", "----");

		shownDay = StepsJuage.getDay(now);
		tv_time.setText(shownDay);
		Display();
		if (data != null && data.size() > 0) {
			lv.setAdapter(getInstance());
			myadapter.notifyDataSetChanged();
		}
	}

	/***
	 * 获得组件实例
	 */
	private void initView() {

		ctx = getActivity();
		// The list is looked up on the activity because the layout inflated in onCreateView is
		// attached to it by this point.
		lv = (ListView) getActivity().findViewById(R.id.srl_list);

	}

	private void initBtn() {
		bt_day = (Button) getActivity().findViewById(R.id.salerange_search_day);
		bt_month = (Button) getActivity().findViewById(R.id.salerange_search_month);
		tv_time = (TextView) getActivity().findViewById(R.id.salerange_time);
		previous = (ImageButton) getActivity().findViewById(R.id.salerange_previous);
		next = (ImageButton) getActivity().findViewById(R.id.salerange_next);
		bt_date = (ImageButton) getActivity().findViewById(R.id.sr_celender);
		// A picker that is already showing is dismissed before the same instance is shown again.
		bt_date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (newFragment != null) {
					newFragment.dismiss();
				}
				if (newFragment == null) {
					newFragment = new DatePickerFragment();
				}
				newFragment.show(getActivity().getFragmentManager(),
						"StartPicker");
			}
		});
		previous.setClickable(true);
		next.setClickable(true);
		previous.setOnClickListener(new BTN_Listener());
		next.setOnClickListener(new BTN_Listener());
		bt_day.setOnClickListener(new BTN_Listener());
		bt_month.setOnClickListener(new BTN_Listener());
		previous.setImageResource(R.drawable.prev_valid);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	// The helper is taken out of dh before the row loop runs. As a result, the getDHinstance calls
	// inside parseCursor find nothing to close, and this helper and its cursor stay open until the
	// end of the method.
	private void captureDBFrom(String sql) {
		DatabaseHelper helper = getDHinstance();
		// The per-row lookups in parseCursor open and close their own helper.
		dh = null;
		Cursor cur = helper.Select(sql);
		// An empty result clears the old rows in place, so the adapter shows none. Any other
		// result replaces data with a new list.
		if (cur.getCount() > 0) {
			// 填充数据
			data = parseCursor(cur);
		} else {
			if (data != null) {
				data.clear();
			}
		}
		StepsJuage.closeCursor(cur);
		closeDB(helper);
	}

	// Starts data as a new list and adds one map per cursor row. Only columns present in the
	// cursor are read, and the derived figures are added only when their inputs are non-zero.
	private List<Map<String, Object>> parseCursor(Cursor cursor) {
		data = new ArrayList<Map<String, Object>>();
		// 商品利润率
		double profilePercent;
		// Each row starts from zero, so a missing column or a zero price skips the figures that
		// depend on it.
		while (cursor.moveToNext()) {
			// 成本价
			double cost = 0;
			// 零售价格
			double saleprice = 0;
			// 商品销售数量
			int salenumber = 0;
			// 商品毛利
			double profile = 0;
			// 总毛利
			double totalProfile = 0;
			// 总销售额
			double salefee = 0;
			Map<String, Object> mm = new HashMap<String, Object>();
			if (cursor.getColumnIndex("sd_prodname") != -1) {
				mm.put("prodname",
						cursor.getString(cursor.getColumnIndex("sd_prodname")));
				System.out.println("name-->"
						+ cursor.getString(cursor.getColumnIndex("sd_prodname")));
			}
			if (cursor.getColumnIndex("sd_prodcode") != -1) {
				String code = cursor.getString(cursor
						.getColumnIndex("sd_prodcode"));
				System.out.println("CODE" + code);
				mm.put("prodcode", code);
				// Current stock for this product in the logged-in store, found by a separate query
				// for each row.
				mm.put("leftNumber", searchLeftNumber(code));
				System.out.println(searchLeftNumber(code));
			}

			if (cursor.getColumnIndex("sd_costprice") != -1) {
				cost = cursor.getDouble(cursor.getColumnIndex("sd_costprice"));
				mm.put("costprice", StepsJuage.changeNumber(cost));
				System.out.println("costprice-->" + cost);
			}
			if (cursor.getColumnIndex("sd_sellprice") != -1) {
				saleprice = cursor.getDouble(cursor.getColumnIndex("sd_sellprice"));
				mm.put("sellprice", StepsJuage.changeNumber(saleprice));
				System.out.println("sellprice--->" + saleprice);
			}

			if (cursor.getColumnIndex("sd_paidprice") != -1) {
				mm.put("paidprice", StepsJuage.changeNumber(cursor.getDouble(cursor.getColumnIndex("sd_paidprice"))));
			}
			if (cursor.getColumnIndex("sd_sellamount") != -1) {
				salenumber = cursor.getInt(cursor
						.getColumnIndex("sd_sellamount"));
				mm.put("sellamount", salenumber);

				System.out.println("sellamount-->" + salenumber);
			}

			// Unit profit is sell price minus cost, so 10 and 6 give 4. With 3 units sold, the
			// total profit is 12. Both are skipped when either price is 0.
			if ((saleprice != 0) && (cost != 0)) {
				profile = saleprice - cost;
				mm.put("profile", StepsJuage.changeNumber(profile));
				System.out.println("profile-->" + profile);
				if (salenumber != 0) {
					totalProfile = salenumber * profile;
					mm.put("totalProfile", StepsJuage.changeNumber(totalProfile));
					System.out.println("总毛利-->" + totalProfile);
				}
			}
			// Sales total is units times sell price, so 3 units at 10 give 30.
			if ((salenumber != 0) && (saleprice != 0)) {
				salefee = salenumber * saleprice;
				mm.put("saleTotalfee", StepsJuage.changeNumber(salefee));
				System.out.println("总销售额--->" + salefee);
			}

			if ((cost != 0) && (saleprice != 0)) {
				// This is the margin over sell price, so 6 and 10 give 0.4.
				profilePercent = (saleprice - cost) / saleprice;
				mm.put("profilePercent", StepsJuage.changeNumber(profilePercent));
				System.out.println("利润率-->"
						+ StepsJuage.changeNumber(Double.valueOf(profilePercent)));
			}
			// Needs the prodcode, sellamount and leftNumber entries. The first two come from the
			// sd_prodcode and sd_sellamount columns, which both Display queries select.
			mm.put("saleday",searchFirsttime(mm.get("prodcode").toString(),Integer.valueOf(mm.get("sellamount").toString()),Integer.valueOf(mm.get("leftNumber").toString())));

			data.add(mm);

		}
		return data;
	}

	/**
	 * 按日或按月查询销售明细
	 */
	private void Display() {
		// The mode flag day and the matching shownDay or shownMonth must be set before calling
		// this.
		String sql;
		if (day) {
			// LIKE with a trailing % matches every sd_addtime that starts with the shown day. Rows
			// are grouped per day and product; sd_prodname, sd_addtime and sd_sellprice are not
			// aggregated, so each comes from one row of the group. The cost is the unit cost
			// weighted by the units of each row, and the paid sum is the product's takings.
			sql = "select   sum(dd.sd_costprice*dd.sd_sellamount)/sum(dd.sd_sellamount) as sd_costprice, "
					+ "sum(dd.sd_paidprice*dd.sd_sellamount) as sd_paidprice, dd.sd_prodname,"
					+ "sum(dd.sd_sellamount) as sd_sellamount,"
					+ "dd.sd_addtime,dd.sd_sellprice ,dd.sd_prodcode "
					+ "from   DT_ProductSellOrderDetail  dd  where dd.sd_state = 200  " +
					"and sd_addtime like '"
					+ escapeLiteral(shownDay)
					+ "%'     and  sd_merchantid = "
					+ StepsJuage.loginInfo().getInt("merchantid")
					+ " and  sd_storeid= "
					+ StepsJuage.loginInfo().getInt("storeid")
					+ "   group by strftime('%Y.%m.%d',dd.sd_addtime) ,dd.sd_prodcode";

		} else {
			// Same query as the day one, except that shownMonth is the prefix and rows are grouped
			// per month and product. The merchant and store ids from StepsJuage.loginInfo are
			// joined into the text as integers.
			sql = "select   sum(dd.sd_costprice*dd.sd_sellamount)/sum(dd.sd_sellamount) as sd_costprice, "
					+ "sum(dd.sd_paidprice*dd.sd_sellamount) as sd_paidprice, dd.sd_prodname,"
					+ "sum(dd.sd_sellamount) as sd_sellamount,"
					+ "dd.sd_addtime,dd.sd_sellprice,dd.sd_prodcode "
					+ "from   DT_ProductSellOrderDetail  dd  where dd.sd_state = 200  "
					+ "and sd_addtime like '"
					+ escapeLiteral(shownMonth)
					+ "%'    and  sd_merchantid = "
					+ StepsJuage.loginInfo().getInt("merchantid")
					+ " and  sd_storeid= "
					+ StepsJuage.loginInfo().getInt("storeid")
					+ "     group by strftime('%Y.%m',dd.sd_addtime) ,dd.sd_prodcode";

		}
		Log.e("sql", sql);
		captureDBFrom(sql);
	}

	// One adapter is reused for every query. Because it reads the data field, a notify after a new
	// query shows the new rows.
	private MyAdapter getInstance() {

		if (myadapter == null) {
			myadapter = new MyAdapter(ctx);

		}
		return myadapter;

	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// Reads data directly, so data must be non-null while the adapter is attached. The
			// callers attach it only after rows exist.
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Row views are recycled. A new row is inflated and its text views are stored in a
		 * ViewHolder tag, while a recycled row takes its holder back from the tag.
		 */
		@Override
		public View getView(int location, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.salerangelist, null);

				holder.tv_salenumber = (TextView) convertView
						.findViewById(R.id.srl_salenumber); // 销售数量
				holder.tv_saleprice = (TextView) convertView
						.findViewById(R.id.srl_saleprice); // 销售价格
				holder.tv_cost = (TextView) convertView
						.findViewById(R.id.srl_cost);
				holder.tv_profile =(TextView) convertView
						.findViewById(R.id.srl_perofile);
				holder.tv_profilePercent = (TextView) convertView
						.findViewById(R.id.srl_profilePercent);
				holder.tv_totalSale = (TextView) convertView
						.findViewById(R.id.srl_totalSale);
				holder.tv_totalProfile = (TextView) convertView
						.findViewById(R.id.srl_totalProfile);
				holder.tv_take = (TextView) convertView
						.findViewById(R.id.srl_take);
				holder.tv_leftnumber = (TextView) convertView
						.findViewById(R.id.srl_left);

				// 用作显示商品的热转天
				holder.tv_saleday = (TextView) convertView
						.findViewById(R.id.srl_saleday);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.srl_name);
				holder.tv_range = (TextView) convertView
						.findViewById(R.id.srl_number);
				Log.e("FF", "---");
				// 设置唯一标签
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (data != null && data.size() > 0) {
				holder.tv_range.setText("" + (location + 1));
				holder.tv_name.setText("" + data.get(location).get("prodname"));
				holder.tv_salenumber.setText(""
						+ data.get(location).get("sellamount"));
				holder.tv_saleprice
						.setText("" + data.get(location).get("sellprice"));
				holder.tv_cost.setText("" + data.get(location).get("costprice"));
				holder.tv_profile
						.setText("" + data.get(location).get("profile"));
				holder.tv_profilePercent.setText(""
						+ data.get(location).get("profilePercent"));
				holder.tv_totalSale.setText(""
						+ data.get(location).get("saleTotalfee"));
				holder.tv_totalProfile
						.setText(""
								+ data.get(location)
										.get("totalProfile"));
				// The share column is the product's paid sum divided by the period total from the
				// order table, cut to two decimals by sub2. A paid sum of 25 against a total of
				// 100 shows 0.25. The period total is queried again for every row drawn.
				double daytotal = searchDaySale();
				double fee = Double.valueOf(data.get(location).get("paidprice")
						.toString());
				holder.tv_take.setText("" + sub2(fee / daytotal));
				holder.tv_leftnumber.setText(""
						+ data.get(location).get("leftNumber"));
				holder.tv_saleday.setText(""
						+ data.get(location).get("saleday"));
			} else {
				if (myadapter != null) {
					myadapter.notifyDataSetChanged();
				}
			}

			return convertView;
		}
	}

	// Keeps a row's text views so that findViewById runs only when the row is first inflated.
	private class ViewHolder {
		private TextView tv_salenumber = null;
		private TextView tv_saleprice = null;
		private TextView tv_cost = null;
		private TextView tv_profile = null;
		private TextView tv_profilePercent = null;
		private TextView tv_totalSale = null;
		private TextView tv_totalProfile = null;
		private TextView tv_take;
		private TextView tv_leftnumber = null;
		private TextView tv_saleday = null;
		private TextView tv_name = null;
		private TextView tv_range = null;
	}

	// One listener class serves all four buttons and tells them apart by view id. Each path sets
	// the mode and offset, updates the label and arrows, runs Display, then attaches or refreshes
	// the adapter.
	private class BTN_Listener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 查询下一天（或下一月）的信息
			if (v.getId() == R.id.salerange_next) {
				// Moves forward only from -1 or below. Stepping from -1 to 0 then disables next,
				// so next never steps past 0.
				if (now <= -1) {
					previous.setImageResource(R.drawable.prev_valid);
					previous.setClickable(true);
					now += 1;
					if (day) {

						shownDay = StepsJuage.getDay(now);

						tv_time.setText(shownDay);
						Display();
						// With no rows, data has been cleared in place, so the refresh empties the
						// list the adapter already shows.
						if (data != null && data.size() > 0) {
							lv.setAdapter(getInstance());
							myadapter.notifyDataSetChanged();
						} else {
							if (myadapter != null) {
								myadapter.notifyDataSetChanged();
							}
						}

					} else {// 按月查询

						shownMonth = StepsJuage.getMonth(now);

						tv_time.setText(shownMonth);
						Display();
						if (data != null && data.size() > 0) {
							lv.setAdapter(getInstance());
							myadapter.notifyDataSetChanged();

						} else {
							if (myadapter != null) {
								myadapter.notifyDataSetChanged();
							}
						}
					}

					if (now == 0) {
						next.setClickable(false);
						next.setImageResource(R.drawable.next_invalid);
					}
				}
			} else if (v.getId() == R.id.salerange_previous) {

				// Previous steps back whenever the offset is 0 or less, and it re-enables next.
				if (now <= 0) {
					now -= 1;
					next.setImageResource(R.drawable.next_valid);
					next.setClickable(true);
					if (day) {
						shownDay = StepsJuage.getDay(now);

						tv_time.setText(shownDay);
						Display();
						if (data != null && data.size() > 0) {
							Log.e("Q2", "----");
							lv.setAdapter(getInstance());
							myadapter.notifyDataSetChanged();
						} else {
							if (myadapter != null) {
								Log.e("Q3", "----");
								myadapter.notifyDataSetChanged();

							}
						}
						Log.e("Q4", "----");

					} else {

						shownMonth = StepsJuage.getMonth(now);

						tv_time.setText(shownMonth);
						Display();
						if (data != null && data.size() > 0) {
							Log.e("Q", "----");
							lv.setAdapter(getInstance());
							myadapter.notifyDataSetChanged();
						} else {
							if (myadapter != null) {
								myadapter.notifyDataSetChanged();

							}
						}
					}
				}
			} else if (v.getId() == R.id.salerange_search_day) {
				// Day mode restarts at offset 0 with next disabled and the calendar button
				// enabled. The old rows are cleared before the new query.
				bt_date.setClickable(true);
				bt_day.setBackgroundResource(R.color.red_fee);
				bt_month.setBackgroundResource(R.color.gray_one);
				// 清空数据
				updateListView();
				now = 0;
				day = true;
				shownDay = StepsJuage.getDay(now);
				tv_time.setText(shownDay);
				next.setImageResource(R.drawable.next_invalid);
				next.setClickable(false);
				previous.setImageResource(R.drawable.prev_valid);
				previous.setClickable(true);
				Display();
				if (data != null && data.size() > 0) {
					lv.setAdapter(getInstance());
					myadapter.notifyDataSetChanged();
				} else {
					if (myadapter != null) {
						myadapter.notifyDataSetChanged();
					}
				}

			} else if (v.getId() == R.id.salerange_search_month) {

				// Month mode disables the calendar button, because the picker only yields a single
				// day. The offset is reset to 0 as well.
				bt_month.setBackgroundResource(R.color.red_fee);
				bt_day.setBackgroundResource(R.color.gray_one);
				bt_date.setClickable(false);
				updateListView();
				now = 0;
				day = false;
				shownMonth = StepsJuage.getMonth(now);
				tv_time.setText(shownMonth);
				next.setImageResource(R.drawable.next_invalid);
				next.setClickable(false);
				previous.setImageResource(R.drawable.prev_valid);
				previous.setClickable(true);
				Display();
				if (data != null && data.size() > 0) {
					lv.setAdapter(getInstance());
					myadapter.notifyDataSetChanged();
				} else {
					if (myadapter != null) {
						myadapter.notifyDataSetChanged();

					}
				}

			}
		}

	}

	/**
	 * 截取到小数点后两位
	 * 
	 * @param value
	 * @return
	 */
	private String sub2(double value) {

		// Truncates rather than rounds, so 0.12345 gives "0.12". Scientific notation is first
		// written out in full, so 1.0E-4 becomes "0.00010" and then "0.00".
		String s = String.valueOf(value);
		if (s.indexOf('E') != -1) {
			s = BigDecimal.valueOf(value).toPlainString();
		}
		// Short strings are padded so two decimals always exist: "0.5" becomes "0.50000" and then
		// "0.50", and "1.0" gives "1.00".
		if (s.length() <= 4) {
			s = s + "0000";
		}
		return s.substring(0, s.indexOf(".") + 3);
	}

	/**
	 * 查询总销售额
	 * 
	 * @return
	 */

	private double searchDaySale() {
		// The period filter uses the text in tv_time as a prefix, so the same query serves a day
		// or a month. Only the logged-in store's orders count.
		double total = 0;
		String sql = "select  sum(so_totalprice)  as daytotal from DT_ProductSellOrder "
				+ "where so_paytime like '"
				+ escapeLiteral(tv_time.getText().toString()) + "%'  and so_merchantid = ? and so_storeid = ? ";
		dh = getDHinstance();
		// The merchant and store ids are bound as query arguments. The period prefix is placed in
		// the text as an escaped literal.
		Cursor cursor = dh.getDb().rawQuery(sql, new String[] { "" + StepsJuage.loginInfo().getInt("merchantid"),
				"" + StepsJuage.loginInfo().getInt("storeid") });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getColumnIndex("daytotal") != -1) {
					total = cursor.getDouble(cursor
							.getColumnIndex("daytotal"));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB(dh);
		return total;
	}

	/**
	 * 根据商品首次销售的时间估算剩余库存可销售的天数
	 * 
	 * @param code
	 * @param sellamount
	 * @param leftNumber
	 * @return
	 */
	private int searchFirsttime(String code, int sellamount, int leftNumber) {
		int preday = 0;
		if (day) {
			// 通过商品码查询时间
			String sql = " select sd_prodcode,sd_prodname, sd_addtime from DT_ProductSellOrderDetail "
					+ "where sd_state=200   and sd_prodcode='"
					+ escapeLiteral(code)
					+ "'  order by sd_id asc  limit 1 ";
			// Earliest sale detail of this product by sd_id. It is not limited to the logged-in
			// store.
			String firsttime = searchTime(sql);

			String lasttime = tv_time.getText().toString();

			Log.e("LA", lasttime);
			Log.e("x", firsttime);
			if (firsttime != null) {
				System.out.println(firsttime.subSequence(0, 10));
				System.out.println(tv_time.getText().toString());
				// When the first sale falls on the shown day, the estimate is the stock divided by
				// that day's units, rounded up: 10 left and 3 sold give 3 with a remainder of 1,
				// so 4. The local day value here is only logged.
				if (firsttime.subSequence(0, 10).equals(
						tv_time.getText().toString())) {
					// The first eleven characters are taken, and convertToDate parses only the
					// leading yyyy-MM-dd part of them.
					String early = firsttime.substring(0, 11);
					String now = tv_time.getText().toString();

					int day = StepsJuage.daysBetween(
							convertToDate(early), convertToDate(now));

					Log.e("DAY", "---<" + day);

					// 销售数量
					int salenumber = sellamount;
					int leftnumber = leftNumber;
					Log.e("sellamount", salenumber + "--->");
					Log.e("leftNumber", leftnumber + "--->");
					preday = leftnumber / salenumber;
					int yu = leftnumber % salenumber;
					if (yu > 0) {
						preday += 1;
					}

				} else {
					Log.e("XDQ", "-->");
					String early = firsttime.substring(0, 11);
					String now = tv_time.getText().toString();

					// One is added so both end days count. If daysBetween gives 3 between the
					// first sale and the shown day, the span is 4 days.
					int day = StepsJuage.daysBetween(
							convertToDate(early), convertToDate(now)) + 1;
					System.out.println("<-------2次销售间隔的天数------>" + day);

					// 2个时间之间的销售数量
					int salenumber = searchSaleNumber(early, now, code);
					System.out.println("salenumber---->>2个时间段内销售的数量----->"
							+ salenumber);

					// 剩余的商品库存
					int left = getRestoreByDay(now, code);
					int daysale = left * day / salenumber;

					Log.e("DAYASALE", "--->" + daysale);

					System.out.println("剩余的库存---->>>>>>" + left);

					// The estimate is the stock over the average daily sale of the span, rounded
					// up. With 20 left, 5 sold and a 4-day span it is 20 * 4 / 5 = 16; with 22 left
					// it is 17.6, so 18.
					int yu = left * day % salenumber;
					if (yu > 0) {
						preday = daysale + 1;
					} else {
						preday = daysale;
					}
				}
			} else {
				Log.e("XAQ", "-->");
			}
		} else {
			// 通过商品码查询时间（按月）
			String sql = " select sd_prodcode ,sd_prodname, sd_addtime from DT_ProductSellOrderDetail "
					+ "where sd_state=200   and sd_prodcode='"
					+ escapeLiteral(code)
					+ "'  order by sd_id asc  limit 1 ";
			// The first sale time is cut to yyyy-MM so it can be compared with the month label.
			String firsttime = searchTime(sql);
			firsttime = firsttime.substring(0, 7);
			Log.e("qx月", firsttime + "");
			String nowMonth = tv_time.getText().toString();

			int month = 0;
			try {
				month = StepsJuage.getMonthSpace(firsttime, nowMonth);
				Log.e("相差月份", month + "----->");
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			int saleNumberMonth = searchSaleNumber(firsttime, nowMonth, code);
			Log.e("saleNumberMonth", saleNumberMonth + "-->");
			int leftNumberMonth = getRestoreByDay(nowMonth, code);
			Log.e("LEFT", leftNumberMonth + "-->");
			if ((leftNumberMonth != 0) && (saleNumberMonth != 0)
					&& (month != 0)) {

				// Stock over the average monthly sale, in days: with 4 left, 6 sold and a 1-month
				// gap, the estimate is 4 * 1 * 30 / 6 = 20. If any of the three values is 0, the
				// estimate stays 0.
				preday = leftNumberMonth * month * 30 / saleNumberMonth;

			}
		}
		return preday;
	}

	/**
	 * 两个时间段之间的销售量
	 * 
	 * @param early
	 * @param late
	 * @param code
	 * @return
	 */
	private int searchSaleNumber(String early, String late, String code) {
		int number = 0;
		String sql;
		if(day){
			 sql = " select  sum(sd_sellamount) as  totalamount "
					+ "from  DT_ProductSellOrderDetail where   " +
							"sd_addtime >=   ' "
					+ escapeLiteral(early) + " 00:00:00'  and  sd_addtime <= '"
					+ escapeLiteral(late)
					+ " 23:59:59 '  and sd_prodcode= '"
					+ escapeLiteral(code.trim())
					+ "' and sd_state=200   group by sd_prodcode ";
		}else{
			 sql = " select  sum(sd_sellamount) as  totalamount "
					+ "from  DT_ProductSellOrderDetail where   " +
							"substr(sd_addtime,1,7) between   '"
					+ escapeLiteral(early) 
					+ "' and '" + escapeLiteral(late) + "' and sd_prodcode= '"
					+ escapeLiteral(code.trim())
					+ "' and sd_state=200   group by sd_prodcode ";
		}
		Log.e("cc", sql);
		dh = getDHinstance();
		Cursor cursor = dh.Select(sql);
		// The query is filtered to one product code and grouped by it, so it returns at most one
		// row. With no row, the count stays 0.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getColumnIndex("totalamount") != -1) {
					number = cursor.getInt(cursor
							.getColumnIndex("totalamount"));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB(dh);
		return number;
	}

	/**
	 * 截至指定时间的库存
	 * 
	 * @param days
	 * @param code
	 * @return
	 */
	private int getRestoreByDay(String days, String code) {
		int number = 0;

		String sql;
		if(day){
			// Day mode adds up the three reserve columns of every warehouse row for the product up
			// to the end of the given day.
			sql = " select  sum(wh_reserve+wh_freserve+wh_rreserve) as total   "
					+ "from DT_Warehouse  where wh_addtime <= '"
					+ escapeLiteral(days)
					+ " 23:59:59'   and wh_prodcode=  '"
					+ escapeLiteral(code.trim()) + "'";
		}else{
			 // Month mode adds up rows whose first seven characters are at or before the given
			 // month, so the given month is included.
			 sql = " select sum(wh_reserve+wh_freserve+wh_rreserve) as total,  "
					+ " \twh_prodcode,wh_prodname,wh_addtime from DT_Warehouse where substr(wh_addtime,1,7) <=  '"
					+ escapeLiteral(days)
					+ "' and wh_prodcode=  '" + escapeLiteral(code.trim()) + "'   group by wh_prodcode order by wh_addtime asc";
		}
		dh = getDHinstance();
		Log.e("q", sql);
		Cursor cursor = dh.Select(sql);
		if (cursor != null) {
			// Only the last row's total is kept; both queries are for the one product.
			while (cursor.moveToNext()) {
				if (cursor.getColumnIndex("total") != -1) {
					number = cursor.getInt(cursor.getColumnIndex("total"));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB(dh);
		return number;
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeLiteral(String value) {
		// Doubling each single quote keeps the value inside its quoted SQL literal, so it's
		// becomes it''s. A null value stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 转化成yyyy-MM-dd的日期
	 * 
	 * @param time
	 * @return
	 */
	public static Date convertToDate(String time) {
		// Falls back to the current time when parsing fails. Parsing reads only the leading
		// yyyy-MM-dd, so any characters after it are ignored.
		Date date = new Date();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			date = sdf.parse(time);
		} catch (ParseException e) {
			System.out.println(e.getMessage());
		}
		return date;
	}

	/**
	 * 通过sql语句查询时间
	 * 
	 * @param sql
	 * @return
	 */
	private String searchTime(String sql) {
		// Returns the sd_addtime of the last row read, or null when the query returns no row or no
		// cursor. returnTime closes the cursor.
		String time = null;
		dh = getDHinstance();
		Cursor cursor = dh.Select(sql);
		if (cursor != null) {
			time = returnTime(cursor);
		}
		closeDB(dh);
		return time;
	}

	private String returnTime(Cursor cursor) {
		String time = null;
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("sd_addtime") != -1) {
				// 得到时间
				time = cursor
						.getString(cursor.getColumnIndex("sd_addtime"));
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return time;
	}

	/**
	 * 查询剩余库存的数量
	 * 
	 * @param code
	 * @return
	 */
	private int searchLeftNumber(String code) {
		int number = 0;
		// Stock for the product is the sum of its three reserve columns, limited to the logged-in
		// merchant and store. With no row, the count stays 0.
		String sql = "select sum(wh_reserve+wh_rreserve+wh_freserve) "
				+ "as leftnumber from DT_Warehouse where wh_merchantid = "
				+ StepsJuage.loginInfo().getInt("merchantid")
				+ " and wh_storeid=  "
				+ StepsJuage.loginInfo().getInt("storeid")
				+ "   and  wh_prodcode= '" + escapeLiteral(code)
				+ "' group by wh_prodcode";
		dh = getDHinstance();
		Cursor cursor = dh.Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("leftnumber") != -1) {
				number = cursor.getInt(cursor.getColumnIndex("leftnumber"));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB(dh);
		return number;
	}

	/***
	 * 显示日历
	 */
	@SuppressLint("ValidFragment")
	public class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		/**
		 * The picker opens on the current date from Calendar.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);

		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Do something with the date chosen by the user
			month = month + 1;

			// The month, already raised from the picker's 0-based value, and the day are padded to
			// two digits, so month 3 and day 7 give "03" and "07" in yyyy-MM-dd.
			if (tv_time != null) {
				String dd = new StringBuilder()
						.append(year)
						.append("-")
						.append((month < 10) ? "0" : "")
						.append(month)
						.append("-")
						.append((day < 10) ? "0" : "").append(day).toString();
				handleDate = dd;

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date;
				Date date2;
				try {
					date = new Date();
					date = (Date) sdf.parse(dd);
					date2 = new Date();
					date2 = (Date) sdf.parse(StepsJuage.getDay(0));
					// 选择了今天之后的日期则不处理
					if (!date.before(date2) && !date.equals(date2)) {
						return;
					}
					int dy = StepsJuage.daysBetween(
							(Date) sdf.parse(dd),
							(Date) sdf.parse(StepsJuage.getDay(0)));
					// The offset is the negated day gap. next is enabled only when the gap is not
					// 0.
					now = -dy;

					if (dy != 0) {
						next.setClickable(true);
						next.setImageResource(R.drawable.next_valid);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				tv_time.setText(dd);
				shownDay = dd;
				// Qualified with the outer class because the parameter named day hides the mode
				// field.
				ReportSalesRange.this.day = true;
				Display();
				if (data != null && data.size() > 0) {
					lv.setAdapter(getInstance());
					myadapter.notifyDataSetChanged();
				} else {
					if (myadapter != null) {
						myadapter.notifyDataSetChanged();
					}
				}
			}

		}

	}

	// Both slide-menu callbacks are empty. They exist to satisfy Main.OnSlideMenuChangeListener.
	@Override
	public void onSlideMenuSelected() {
		// 滑动的开始事件

	}

	@Override
	public void onSldeMenuUnSelected() {
		// 滑动的结束事件

	}
}
