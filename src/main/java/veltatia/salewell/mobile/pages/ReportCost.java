/*
 * Shows a store's warehouse cost report for one day or one month, read from a local database
 * through DatabaseHelper. The date label tv_date drives every query: the arrows, the day/month
 * toggle and the date picker change the offset now and the label, then captureFromDB rebuilds data
 * from DT_Warehouse and the list adapter is attached or refreshed. Binding each row in MyAdapter
 * runs two further queries for that product's sales and purchases. The header totals come from one
 * aggregate over DT_ProductPurchase, run once at start. Queries open a fresh helper through
 * getDHinstance and close it afterwards, sharing the dh field.
 */
package veltatia.salewell.mobile.pages;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.StepsJuage;

@SuppressLint({ "SimpleDateFormat", "NewApi", "HandlerLeak" })
public class ReportCost extends Fragment implements
		Main.OnSlideMenuChangeListener {
	private TextView tv_TotalFee = null;
	private TextView tv_TotalNumber = null;
	private TextView tv_date = null;
	private Button bt_day = null;
	private Button bt_month = null;
	// Rows for the list, rebuilt by parseCursor and cleared in place when a query finds nothing;
	// MyAdapter reads this field directly, so replacing the list is enough for the adapter to see
	// new rows.
	private List<Map<String, Object>> data = null;
	// Rows of the header totals query, filled by parseTotals.
	private List<Map<String, Object>> title = null;
	private MyAdapter myAdapter = null;
	private Context ctx = null;
	private ImageButton bt_previous = null;
	private ImageButton vt_next = null;
	private ImageButton tv_rili = null;

	// Offset from the current period in days or months, depending on day; 0 is the current period
	// and the arrows keep it at or below zero.
	private int now = 0;
	// Label for day mode, also used as the prefix that filters every query.
	private String yestoday = null;
	private String lastMonth = null;
	// Chooses the query in captureFromDB and whether the arrows call getDay or getMonth.
	private boolean day = true;
	private ListView lv = null;
	private DialogFragment newFragment = null;
	// Shared helper handle; getDHinstance sets it and closeDB resets it to null.
	private DatabaseHelper dh = null;
	private RelativeLayout progress = null;
	private RelativeLayout container = null;
	// Receives the one message the startup timer sends and swaps the progress view for the report;
	// it runs on the thread that built the fragment, so the view changes happen there and not on
	// the timer thread.
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {

				progress.setVisibility(View.GONE);
				container.setVisibility(View.VISIBLE);
			}
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view itself.
		View v = inflater.inflate(R.layout.re_costreport, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// get context
		ctx = getActivity();
		// initView looks views up through the activity, so it must run here, after the fragment's
		// layout is attached.
		initView();
		// the default is current Date
		yestoday = StepsJuage.getDay(now);
		tv_date.setText(yestoday);
		captureFromDB();
		// The adapter is attached only when rows exist; if the first load is empty, the list stays
		// without an adapter until a later navigation returns rows.
		if (data != null && data.size() > 0) {
			lv.setAdapter(getInstance());
			myAdapter.notifyDataSetChanged();
		}
		title();

		// The timer fires once after 1000 ms, posts message 1 and cancels itself, so the progress
		// view shows for about a second regardless of how long the queries took.
		final Timer ti = new Timer();
		ti.schedule(new TimerTask() {

			@Override
			public void run() {

				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
				ti.cancel();
			}
		}, 1000);

	}

	// initialize database
	private DatabaseHelper getDHinstance() {
		// Closing the previous helper first means only one helper is held in dh at a time.
		closeDB(dh);
		dh = new DatabaseHelper(ctx);
		return dh;
	}

	// close database
	private void closeDB(DatabaseHelper helper) {
		// The database and helper are closed only while the database is open, but dh is cleared
		// whenever a helper is passed.
		if (helper != null) {
			if (helper.getDb().isOpen()) {
				helper.getDb().close();
				helper.close();
			}
			dh = null;
		}
	}

	// Starts with the progress view shown and the report hidden until the timer message arrives.
	private void initView() {
		progress = (RelativeLayout) getActivity().findViewById(
				R.id.reportcost_progressRoot);
		container = (RelativeLayout) getActivity().findViewById(
				R.id.reportcost_container);
		progress.setVisibility(View.VISIBLE);
		container.setVisibility(View.GONE);

		lv = (ListView) getActivity().findViewById(R.id.cr_listview);

		tv_TotalFee = (TextView) getActivity().findViewById(R.id.cr_daypurfee);
		tv_TotalNumber = (TextView) getActivity().findViewById(
				R.id.cr_daytotalprice);
		tv_date = (TextView) getActivity().findViewById(R.id.cr_date);
		bt_previous = (ImageButton) getActivity().findViewById(
				R.id.cr_previous);
		bt_previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Steps one period back; for example now 0 becomes -1, the next arrow turns active
				// and the label becomes getDay(-1) or getMonth(-1).
				if (now <= 0) {
					now--;
					vt_next.setImageResource(R.drawable.next_valid);
					vt_next.setClickable(true);
					if (day) {
						yestoday = StepsJuage.getDay(now);
						tv_date.setText(yestoday);
						captureFromDB();
						if (data != null && data.size() > 0) {
							lv.setAdapter(getInstance());
							myAdapter.notifyDataSetChanged();
						} else {
							if (myAdapter != null) {
								myAdapter.notifyDataSetChanged();
							}
						}
					} else {
						lastMonth = StepsJuage.getMonth(now);
						tv_date.setText(lastMonth);
						captureFromDB();
						if (data != null && data.size() > 0) {
							lv.setAdapter(getInstance());
							myAdapter.notifyDataSetChanged();
						} else {
							if (myAdapter != null) {
								myAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}

		});
		vt_next = (ImageButton) getActivity().findViewById(R.id.cr_next);
		vt_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Acts only after at least one step back; for example now -1 becomes 0, which
				// disables the next arrow again because the current period is the newest allowed.
				if (now <= -1) {
					bt_previous.setImageResource(R.drawable.prev_valid);
					bt_previous.setClickable(true);
					now++;
					if (now == 0) {
						vt_next.setClickable(false);
						vt_next.setImageResource(R.drawable.next_invalid);
					} 
					if (day) {
						yestoday = StepsJuage.getDay(now);
						tv_date.setText(yestoday);
						captureFromDB();
						if (data != null && data.size() > 0) {
							lv.setAdapter(getInstance());
							myAdapter.notifyDataSetChanged();
						} else {
							if (myAdapter != null) {
								myAdapter.notifyDataSetChanged();
							}
						}
					} else {
						lastMonth = StepsJuage.getMonth(now);
						tv_date.setText(lastMonth);
						captureFromDB();
						if (data != null && data.size() > 0) {
							lv.setAdapter(getInstance());
							myAdapter.notifyDataSetChanged();
						} else {
							if (myAdapter != null) {
								myAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}

		});
		bt_day = (Button) getActivity().findViewById(R.id.cr_search_day);
		bt_month = (Button) getActivity().findViewById(R.id.cr_search_month);
		bt_day.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching to day mode resets to the current day, enables the calendar and puts
				// the arrows back to their start states.
				tv_rili.setClickable(true);
				bt_day.setBackgroundResource(R.color.red_fee);
				bt_month.setBackgroundResource(R.color.gray_one);
				// The old rows are cleared before the mode changes so the list does not show rows
				// from the other mode while querying.
				updateListView();
				now = 0;
				day = true;
				yestoday = StepsJuage.getDay(now);
				tv_date.setText(yestoday);
				vt_next.setImageResource(R.drawable.next_invalid);
				vt_next.setClickable(false);
				bt_previous.setImageResource(R.drawable.prev_valid);
				bt_previous.setClickable(true);
				captureFromDB();
				if (data != null && data.size() > 0) {
					lv.setAdapter(getInstance());
					myAdapter.notifyDataSetChanged();
				} else {
					if (myAdapter != null) {
						myAdapter.notifyDataSetChanged();
					}
				}
			}

		});
		bt_month.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The calendar is disabled in month mode because the picker writes a full date
				// into the label.
				tv_rili.setClickable(false);
				bt_day.setBackgroundResource(R.color.gray_one);
				bt_month.setBackgroundResource(R.color.red_fee);
				updateListView();
				now = 0;
				day = false;
				lastMonth = StepsJuage.getMonth(now);
				tv_date.setText(lastMonth);
				vt_next.setImageResource(R.drawable.next_invalid);
				vt_next.setClickable(false);
				bt_previous.setImageResource(R.drawable.prev_valid);
				bt_previous.setClickable(true);
				captureFromDB();
				if (data != null && data.size() > 0) {
					lv.setAdapter(getInstance());
					myAdapter.notifyDataSetChanged();
				} else {
					if (myAdapter != null) {
						myAdapter.notifyDataSetChanged();
					}
				}
			}

		});
		tv_rili = (ImageButton) getActivity().findViewById(R.id.pu_costcelender);
		tv_rili.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same dialog fragment is reused; any shown copy is dismissed before it is
				// shown again.
				if (newFragment != null) {
					newFragment.dismiss();
				}
				if (newFragment == null) {
					newFragment = new DatePickerFragment();
				}
				newFragment.show(getActivity().getFragmentManager(), "StartPicker");
			}
		});
	};

	// update the data of listview
	private void updateListView() {
		// Clears in place rather than replacing the list, so an attached adapter sees the change.
		if (data != null) {
			data.clear();
			if (myAdapter != null) {
				myAdapter.notifyDataSetChanged();
			}
		}
	}

	// get data from table of warehouse
	private void captureFromDB() {
		// Groups DT_Warehouse by product code, summing the three reserve columns as leftamount and
		// that sum times buyprice as fee, limited to the logged-in merchant and store. The day
		// query matches wh_addtime values starting with the label followed by a space; the month
		// query matches any value starting with the label.
		String sql = "";
		if (day) {
			sql = " select   dd.wh_prodcode,dd.wh_buyprice,  dd.wh_prodname,sum(dd.wh_reserve+dd.wh_freserve+dd.wh_rreserve) as leftamount   , sum((dd.wh_reserve+dd.wh_freserve+dd.wh_rreserve)*dd.wh_buyprice) as fee  from DT_Warehouse  dd  where    dd.wh_addtime like   '"
					+ tv_date.getText().toString().trim()
					+ " %'   and  wh_merchantid = "
					+ StepsJuage.loginInfo().getInt("merchantid")
					+ " and wh_storeid= "
					+ StepsJuage.loginInfo().getInt("storeid")
					+ "      group by  dd.wh_prodcode ";

		} else {
			sql = " select   dd.wh_prodcode,dd.wh_buyprice,  dd.wh_prodname,sum(dd.wh_reserve+dd.wh_freserve+dd.wh_rreserve) as leftamount     , sum((dd.wh_reserve+dd.wh_freserve+dd.wh_rreserve)*dd.wh_buyprice) as fee from  DT_Warehouse  dd  where    dd.wh_addtime like   '"
					+ tv_date.getText().toString().trim()
					+ "%'      and  wh_merchantid = "
					+ StepsJuage.loginInfo().getInt("merchantid")
					+ " and wh_storeid= "
					+ StepsJuage.loginInfo().getInt("storeid")
					+ "    group by dd.wh_prodcode  ";

		}
		Log.e("qq", sql);

		dh = getDHinstance();
		Cursor cur = dh.Select(sql);
		// Rows replace data with a new list; no rows clear the current list so the adapter shows
		// nothing.
		if (cur.getCount() > 0) {
			parseCursor(cur);
		} else {
			if (data != null) {
				data.clear();
				;
			}

		}
		// The cursor is closed before the helper that produced it.
		StepsJuage.closeCursor(cur);
		closeDB(dh);
	};

	// get instance of adapter
	private MyAdapter getInstance() {
		// Creates the adapter once; later calls return the same instance, which is reset on the
		// list each time rows arrive.
		if (myAdapter == null) {
			myAdapter = new MyAdapter(ctx);
		}
		return myAdapter;
	};

	// parse data
	private List<Map<String, Object>> parseCursor(Cursor cursor) {
		// Each row becomes a map with keys totalprice, buyprice, buyamount, prodname and prodcode,
		// which getView reads; for example reserves summing to 3 at buyprice 2.5 give fee 7.5
		// under totalprice.
		data = new ArrayList<Map<String, Object>>();
		while (cursor.moveToNext()) {
			Map<String, Object> mm = new HashMap<String, Object>();
			if (cursor.getColumnIndex("fee") != -1) {
				mm.put("totalprice",
						cursor.getDouble(cursor.getColumnIndex("fee")));
				System.out.println(cursor.getDouble(cursor
						.getColumnIndex("fee")) + "");
			}
			if (cursor.getColumnIndex("wh_buyprice") != -1) {
				mm.put("buyprice",
						cursor.getDouble(cursor.getColumnIndex("wh_buyprice")));
				System.out.println(cursor.getDouble(cursor
						.getColumnIndex("wh_buyprice"))
						+ "");
			}
			if (cursor.getColumnIndex("leftamount") != -1) {
				mm.put("buyamount",
						cursor.getInt(cursor.getColumnIndex("leftamount")));
				System.out.println(cursor.getInt(cursor
						.getColumnIndex("leftamount"))
						+ "");
			}
			if (cursor.getColumnIndex("wh_prodname") != -1) {
				mm.put("prodname",
						cursor.getString(cursor.getColumnIndex("wh_prodname")));
				System.out.println(cursor.getString(cursor
						.getColumnIndex("wh_prodname"))
						+ "");
			}
			if (cursor.getColumnIndex("wh_prodcode") != -1) {

				mm.put("prodcode",
						cursor.getString(cursor.getColumnIndex("wh_prodcode")));
				System.out.println(cursor.getString(cursor
						.getColumnIndex("wh_prodcode"))
						+ "");
			}

			data.add(mm);
		}
		Log.e("DATA", data.toString());
		return data;
	}

	// Sums pp_buyamount for one product code whose pp_addtime starts with the label, for the
	// logged-in merchant and store; returns 0 when no row matches.
	private int searchDayPurchase(String code) {
		int number = 0;

		String sql = "select  sum(pp_buyamount) as purnumber from DT_ProductPurchase where "
				+ "pp_prodcode = '"
				+ code
				+ "' "
				+ "and pp_addtime like '"
				+ tv_date.getText().toString().trim()
				+ "%' "
				+ "and pp_merchantid = '"
				+ StepsJuage.loginInfo().getInt("merchantid")
				+ "' "
				+ "and pp_storeid = '"
				+ StepsJuage.loginInfo().getInt("storeid")
				+ "' group by pp_prodcode  ";
		Log.e("qq cost", sql);
		dh = getDHinstance();
		Cursor cursor = dh.Select(sql);
		// Grouping by the one code gives at most one row, so the loop keeps that row's sum.
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("purnumber") != -1) {
				number = cursor
						.getInt(cursor.getColumnIndex("purnumber"));
			}
		}
		cursor.close();
		closeDB(dh);
		return number;

	}

	// search day sale
	private int SearchSaleDay(String code) {
		int number = 0;
		String sql = " select  sum(sd_sellamount) as amount from DT_ProductSellOrderDetail  "
				+ " where sd_state = 200  "
				+ "  and  sd_prodcode  =   '"
				+ code
				+ "' "
				+ "  and sd_merchantid = "
				+ StepsJuage.loginInfo().getInt("merchantid")
				+ "  and sd_storeid="
				+ StepsJuage.loginInfo().getInt("storeid")
				+ "  and sd_addtime like ?  group by sd_prodcode     ";
		dh = getDHinstance();
		Cursor cursor = dh.getDb().rawQuery(sql, new String[] { tv_date.getText().toString().trim() + "%" });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getColumnIndex("amount") != -1) {
					number = cursor.getInt(cursor
							.getColumnIndex("amount"));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		closeDB(dh);

		return number;

	}

	// Caches the row's text views in the row's tag so recycled rows skip findViewById.
	class ViewHolder {
		private TextView tv_name = null;
		private TextView tv_number = null;
		private TextView tv_price = null;
		private TextView tv_totalfee = null;
		private TextView tv_left = null;
		private TextView tv_salenumber = null;
		private TextView tv_order = null;

	}

	// getCount reads data without a null check; the adapter is only created after data holds rows,
	// and data is only cleared, not set to null, afterwards.
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return 	data.size();
		}

		@Override
		public Object getItem(int arg0) {

			// No item objects or ids are exposed; rows are read from data by position.
			return null;
		}

		@Override
		public long getItemId(int arg0) {

			return 0;
		}

		@Override
		public View getView(int location, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.costreportlistview,
						null);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.cr_spname);
				holder.tv_number = (TextView) convertView
						.findViewById(R.id.cr_purnumber);
				holder.tv_price = (TextView) convertView
						.findViewById(R.id.cr_purprice);
				holder.tv_salenumber = (TextView) convertView
						.findViewById(R.id.cr_salenumber);
				holder.tv_totalfee = (TextView) convertView
						.findViewById(R.id.cr_purTotalPrice);
				holder.tv_left = (TextView) convertView
						.findViewById(R.id.cr_left);
				holder.tv_order = (TextView) convertView
						.findViewById(R.id.cr_order);
				// A new row shows 0 sales until the bind below fills the real count.
				holder.tv_salenumber.setText("" + 0);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (data != null && data.size() > 0) {
				

				holder.tv_name.setText("" + data.get(location).get("prodname"));
				holder.tv_price.setText(""
						+ data.get(location).get("buyprice"));
				holder.tv_totalfee.setText(""
						+ data.get(location).get("totalprice"));
				// The displayed order number is 1-based, so position 0 shows 1.
				holder.tv_order.setText(""+(location+1));
				holder.tv_left.setText(""
						+ data.get(location).get("buyamount"));
				// Each bound row runs two more queries, each opening and closing its own helper.
				// Sales and purchases are counted for the shown day or month.
				holder.tv_salenumber.setText(""
						+ SearchSaleDay(data.get(location).get("prodcode")
								.toString()));
				holder.tv_number.setText(""
						+ searchDayPurchase(data.get(location).get("prodcode")
								.toString()));

			}
			return convertView;
		}

	}
	// capture title
	private void captureDBTitle() {
		String sql = "select sum(pp_buyamount) as  totalnumber ,sum(pp_buyprice*pp_buyamount) as totalfee from DT_ProductPurchase   "
				+
				" where  pp_merchantid = "
				+ StepsJuage.loginInfo().getInt("merchantid")
				+ " and pp_storeid= "
				+ StepsJuage.loginInfo().getInt("storeid");
		// getDHinstance stores the helper in dh, which is why closeDB(dh) below closes it.
		Cursor cur = getDHinstance().Select(sql);
		if (cur.getCount() > 0) {
			parseTotals(cur);
		} else {
			if (title != null) {
				title.clear();
			}
		}
		StepsJuage.closeCursor(cur);
		closeDB(dh);
	}

	private List<Map<String, Object>> parseTotals(Cursor cursor) {
		title = new ArrayList<Map<String, Object>>();
		while (cursor.moveToNext()) {
			Map<String, Object> mm = new HashMap<String, Object>();
			if (cursor.getColumnIndex("totalnumber") != -1) {
				mm.put("totalnumber",
						cursor.getInt(cursor.getColumnIndex("totalnumber")));
			}
			if (cursor.getColumnIndex("totalfee") != -1) {
				mm.put("totalfee",
						cursor.getDouble(cursor.getColumnIndex("totalfee")));
			}
		
	
		title.add(mm);
	}
	return title;
	}
	// Writes each totals row into the header, so with several rows the last one is what stays
	// shown.
	private void title() {
		captureDBTitle();
		if (title != null && title.size() > 0) {
			for (int i = 0; i < title.size(); i++) {

				tv_TotalFee.setText("" + title.get(i).get("totalfee"));
				tv_TotalNumber.setText("" + title.get(i).get("totalnumber"));

			}
		}
	}
	// Being an inner class, the dialog reaches the fragment's now, label, list and arrows
	// directly. It opens at the current date.
	@SuppressLint("ValidFragment")
	public class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months are zero-based; month index 2 and day 5 give the label part
			// -03-05, with single digits padded to two.
			month = month + 1;
			String tt = null;
			if (tv_date != null) {
				tt  = (year + "-"
						+ (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0"
								+ day : day));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date d = new Date();
					Date dm = sdf.parse(tt);

					d = new Date();
					Date d2 = sdf.parse(StepsJuage.getDay(0));
					// A date up to today sets now to minus the days between it and today; the next
					// arrow turns active only when that count is not zero.
					if (dm.before(d2) || dm.equals(d2)) {
						int dy = StepsJuage.daysBetween(sdf.parse(tt),
								sdf.parse(StepsJuage.getDay(0)));
						now = -dy;

						if (dy != 0) {
							vt_next.setClickable(true);
							vt_next.setImageResource(R.drawable.next_valid);
						} 
					} else {
						// dates after today are ignored
						return;
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The label and now change and the list is fetched again for the picked day. On a
				// ParseException the label is still set.
				tv_date.setText(tt);
				captureFromDB();
				if (data != null && data.size() > 0) {
					lv.setAdapter(getInstance());
					myAdapter.notifyDataSetChanged();
				} else {
					if (myAdapter != null) {
						myAdapter.notifyDataSetChanged();
					}
				}

			}

		}
	}

	@Override
	public void onSlideMenuSelected() {
	}

	@Override
	public void onSldeMenuUnSelected() {

	}
	// Closes any helper still held when the fragment is destroyed.
	@Override
	public void onDestroy() {
		super.onDestroy();
		closeDB(dh);

	}
}
