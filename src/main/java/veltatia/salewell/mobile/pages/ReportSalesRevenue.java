/*
 * Fills a sales report screen from the local database. It shows all-time totals of income, cost,
 * profit and units, figures for one chosen day or month, the best-selling product, the top staff
 * member and an estimate of how many days the best seller's stock will last. The arrow buttons,
 * the date picker and the day/month buttons change the shared fields now, day, shownDay,
 * shownMonth and timeflag, set the date label, then call handleData, which reruns every query on
 * the calling thread. Each query gets a fresh DatabaseHelper from getDHinstance and is parsed into
 * the shared data list, which the matching count method reads before the next query replaces it.
 * DisplayHotProduct must run before DisplaySaleDayAvialable and saleDay, which read the product
 * code and label it sets.
 */
package veltatia.salewell.mobile.pages;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up through the activity in onActivityCreated, not in onCreateView, so no view
 * field is usable before onActivityCreated has run.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi", "HandlerLeak" })
public class ReportSalesRevenue extends Fragment implements Main.OnSlideMenuChangeListener
{
	private TextView sr_saletotalcoming = null;	 //销售总收入
	// All-time cost of state-200 orders, written by countTotalCost.
	private TextView sr_cost = null;
	private TextView sr_salecoming = null;	 //销售利润
	private TextView salenumber = null;	//销售量
	private TextView sr_daysale_total =  null;	//今日销售额
	private TextView sr_cash = null;	//现金
	private TextView sr_card = null;	//刷卡
	private TextView sr_day_cost = null;	//日成本
	private TextView sr_day_salecoming = null;	//日利润
	private TextView sr_saleprefot =  null; //日利润比率
	private TextView sr_daysalenumber = null; //日销售量
	private TextView sr_hotpro = null;	//热销产品
	private TextView sr_hotsale = null;	//热销产品数
	private TextView sr_stars = null;	//明星店员
	private TextView bt_view =  null;	//查看
	private TextView sr_date =  null;	//日期
	private TextView sr_saledayavilable = null;	//日销售预估
	
	private ImageButton iv_previous =  null;	//前一天
	private ImageButton iv_next = null;		//后一天
	private ImageButton bt_rili = null;	//日历
	
	private Button byday = null;//按天查询
	private Button bymonth = null;//按月查询
	
	private Context ctx = null;
	// Rows of the most recent query. Every parse method drops the old list and builds a new one,
	// so each count method must read it straight after its own query and before the next one runs.
	private List<Map<String,Object>> data =  null;
	
	
	// Day shown in day mode, as a 10-character yyyy-MM-dd string; day-mode queries bound
	// so_paytime or sd_addtime to this day.
	private String shownDay =null;
	// Month string from StepsJuage.getMonth; month-mode queries match it with LIKE '%...%' against
	// so_paytime or sd_addtime.
	private String shownMonth = null;
	// Offset passed to StepsJuage.getDay or getMonth. The arrow handlers and onDateSet keep it at
	// 0 or below, so the next arrow can never step past the current period.
	private int now = 0;	//为0时是今天
	private boolean day = true; //true 按天查询  ，false按月查询
	
	private String timeflag = null;	//这里主要就是说查看按钮点击时，传到货品流水时那个日期属性。
	
	// Helper of the query in progress. getDHinstance replaces it and closeDB sets it back to null,
	// so it is non-null only between those two calls.
	private DatabaseHelper dh = null;
	
	
	// Product code from the latest DisplayHotProduct row; read by DisplaySaleDayAvialable and by
	// the view click handler.
	private String hotProductCode = null;
	// Created on the first calendar click and reused on later clicks.
	private DialogFragment newFragment = null;
	
	private RelativeLayout progress = null;
	private RelativeLayout container = null;
	
	
	// Bound to the looper of the thread that builds the fragment. The timer in handleData sends
	// what == 1 here, so the report replaces the progress view on that thread and not on the timer
	// thread.
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(msg.what == 1)
			{
				container.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
		}
	};

	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the child views are found later through getActivity() in
        // initView.
        return inflater.inflate(R.layout.re_salerevenue, container,false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Stored for the database helpers and tips, which are created after this point.
		ctx = getActivity();
		
		initView();
		
	}
	private void initView()
	{
		// The report stays hidden behind the progress view until the first timer message from
		// handleData arrives.
		progress = (RelativeLayout) getActivity().findViewById(R.id.reportsalesrevenue_progressRoot);
		container = (RelativeLayout) getActivity().findViewById(R.id.reportsalerevenue_container);
		container.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		
		sr_saletotalcoming = (TextView) getActivity().findViewById(R.id.sr_saletotalcoming);
		sr_cost = (TextView) getActivity().findViewById(R.id.sr_cost);
		sr_salecoming = (TextView) getActivity().findViewById(R.id.sr_salecoming);
		salenumber = (TextView) getActivity().findViewById(R.id.salenumber);
		sr_daysale_total = (TextView) getActivity().findViewById(R.id.sr_daysale_total);
		sr_cash = (TextView) getActivity().findViewById(R.id.sr_cash);
		sr_card = (TextView) getActivity().findViewById(R.id.sr_card);
		sr_day_cost = (TextView) getActivity().findViewById(R.id.sr_day_cost);
		sr_day_salecoming = (TextView) getActivity().findViewById(R.id.sr_day_salecoming);
		sr_saleprefot = (TextView) getActivity().findViewById(R.id.sr_saleprefot);
		sr_daysalenumber = (TextView) getActivity().findViewById(R.id.sr_daysalenumber);
		sr_hotpro = (TextView) getActivity().findViewById(R.id.sr_hotpro);
		sr_hotsale = (TextView) getActivity().findViewById(R.id.sr_hotsale);
		sr_stars = (TextView) getActivity().findViewById(R.id.sr_stars);
		bt_view = (TextView) getActivity().findViewById(R.id.sr_view);
		sr_date = (TextView) getActivity().findViewById(R.id.sr_date);
		sr_saledayavilable = (TextView) getActivity().findViewById(R.id.sr_saledayavilable);
		
		
		bt_view.setClickable(true);
		bt_view.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * 启动Main中的销售流水页面，并传递所选日期
			 */
			@Override
			public void onClick(View v) 
			{
				// Opens Main on module 3, page 2, with timeflag as the "date" extra.
				// hotProductCode is null when the shown period had no sales.
				if(hotProductCode!=null)
				{
					Log.e("QQQQ", data.toString());
					Bundle b = new Bundle();
					b.putString("date", timeflag);
					Intent intent = new Intent();
					intent.putExtra("veltatia.salewell.mobile.pages.Main.module_key", 3);
					intent.putExtra("veltatia.salewell.mobile.pages.Main.page_key", 2);
					intent.putExtra("date", timeflag);
					intent.setClass(getActivity(), Main.class);
					startActivity(intent);
				}else
				{
					StepsJuage.showTips("没有当日的销售记录！", ctx);
				}
				
			}
		});
		// initIV must run before handleData so the arrows are set up. getPreviews sets shownDay to
		// today, and the label and timeflag copy it.
		initIV();
		getPreviews();
		// DisplaySaleDayAvialable reads the query date from this label, so the label must be set
		// before handleData runs.
		sr_date.setText(shownDay);
		timeflag = shownDay;
		
		
		handleData();//查询数据并赋值。
		
		initbtn();
		
		// shownMonth stays null until here. handleData above runs in day mode and reads only
		// shownDay.
		shownMonth = StepsJuage.getMonth(0);
		
	}
	
	private void initbtn()
	{
		byday = (Button) getActivity().findViewById(R.id.rl_search_day);
		bymonth = (Button) getActivity().findViewById(R.id.rl_search_month);
		
		bt_rili = (ImageButton) getActivity().findViewById(R.id.sr_cenler);
		bt_rili.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any earlier showing of the single picker instance is dismissed before it is
				// shown again.
				if(newFragment!=null)
				{
					newFragment.dismiss();
				}
				if(newFragment == null){
					newFragment = new DatePickerFragment();
				}
					newFragment.show(getActivity().getFragmentManager(),"StartPicker");
				
			}
		});
		
		byday.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				byday.setBackgroundResource(R.color.red_fee);
				bymonth.setBackgroundResource(R.color.gray_one);
				
				// The picker only picks days, so it is clickable in day mode and not clickable in
				// month mode.
				bt_rili.setClickable(true);
				if(data!=null)
				{
					data.clear();
				}
				// Switching modes always restarts at offset 0, the current day.
				now =0;
				day = true;
				
				shownDay =  StepsJuage.getDay(now);
				
				sr_date.setText(shownDay);
				timeflag = shownDay;
				handleData();
				
			}
		});
		
		bymonth.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//查询每月销售额
				bymonth.setBackgroundResource(R.color.red_fee);
				byday.setBackgroundResource(R.color.gray_one);
				
				// Month mode disables the calendar; only the arrows move between months.
				bt_rili.setClickable(false);
				if(data!=null)
				{
					data.clear();
				}
				now = 0;
				day = false;
				// now was just set to 0, so this is the current month.
				shownMonth = StepsJuage.getMonth(now);
				sr_date.setText(shownMonth);
				timeflag = shownMonth;
				//开始查询
				handleData();
				
				
			}
		});
	}
	private DatabaseHelper getDHinstance()
	{
		// closeDB clears dh whether or not it was set, so the null check always passes and every
		// call returns a new DatabaseHelper.
		closeDB(dh);
		if(dh==null)
		{
			dh = new DatabaseHelper(ctx);
		}
		return dh;
	}
	private void closeDB(DatabaseHelper helper)
	{
		if(helper!=null)
		{
			// The database and the helper are closed only while the database is still open; the
			// field is cleared whatever that state is.
			if(helper.getDb().isOpen())
			{
				helper.getDb().close();
				helper.close();
			}
			dh = null;
		}
	}
	private void initIV()
	{
		iv_previous = (ImageButton) getActivity().findViewById(R.id.sr_previous);
		iv_next = (ImageButton) getActivity().findViewById(R.id.sr_next);
		
		// The screen starts at the current period, so previous is enabled and next is disabled.
		iv_previous.setClickable(true);
		iv_previous.setImageResource(R.drawable.prev_valid);
		
		iv_next.setClickable(false);
		iv_next.setImageResource(R.drawable.next_invalid);
		

		iv_previous.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(v.getId() == R.id.sr_previous)
				{
					// now stays at 0 or below, so one step back is always allowed; it moves a day
					// or a month depending on the day flag.
					if(now<=0)
					{
						now = now -1;
						if(day==true)
						{
							System.out.println(now+"------------------njkdxksf-=-----------");
							shownDay =  StepsJuage.getDay(now);
							sr_date.setText(shownDay);
							timeflag = shownDay;
						}else
						{
							shownMonth = StepsJuage.getMonth(now);
							sr_date.setText(shownMonth);
							timeflag  = shownMonth;
						}
						handleData();
						// After a step back there is a later period to return to, so next is
						// enabled.
						iv_next.setClickable(true);
						iv_next.setImageResource(R.drawable.next_valid);
						
					}
				}
				
			}
		});
		
		
		iv_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				if(arg0.getId() == R.id.sr_next)
				{
					
						// Forward is allowed only while now is at least one step in the past; at 0
						// next stays disabled.
						if(now<=-1)
						{
							now = now + 1;
							if(day==true)
							{
								shownDay =  StepsJuage.getDay(now);
								sr_date.setText(shownDay);
								timeflag = shownDay;
							}else
							{
								shownMonth = StepsJuage.getMonth(now);
								sr_date.setText(shownMonth);
								timeflag  =shownMonth;
							}
							handleData();
							iv_previous.setClickable(true);
							iv_previous.setImageResource(R.drawable.prev_valid);
							
							//	如果现在是今天      下一天不可用
							if(now == 0)
							{
								System.out.println("1");
								iv_next.setImageResource(R.drawable.next_invalid);
								iv_next.setClickable(false);
								
							}
						}else
						{
							// Reached when now is already 0; next is disabled again.
							iv_next.setClickable(false);
							iv_next.setImageResource(R.drawable.next_invalid);
						}	
				}
			}
		});
		
		
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	/**
	 * 相关的数据处理
	 */
	private void handleData()
	{
		// The one-shot timer posts message 1 to mHandler after 1000 ms and then cancels itself.
		// The queries below run at once on this thread, so on the first call the report is shown
		// about a second after they finish.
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
		//累计下来的数据忽略 daytime字段
		DisplayTotalInComing();		//累计销售收入
		DisplayTotalCost();	//累计成本
		DisplayPurMoney();	//销售利润
		DisplaySaleNumber();
		DisplayDaySale();
		DisplayDayCost();
		DisplayPurMonery();
		DisplayDayPurMoneryPercent();
		DisplayDaySaleNumber();
		// Must run before DisplaySaleDayAvialable and saleDay, because it sets hotProductCode and
		// the sr_hotpro label that both of them read.
		DisplayHotProduct();

		DisplayStars();
		// Cleared so that a period without sales does not keep the last estimate.
		sr_saledayavilable.setText("");
		// Both estimates write the same label. saleDay runs last, so whenever it sets the text,
		// its result replaces this one.
		DisplaySaleDayAvialable(hotProductCode);
		saleDay();
	}
	
	
	private void DisplaySaleDayAvialable(String code)
	{
		String sql =null;
		int daySale = 0;
		// Without a best-seller code the method writes nothing, and the label keeps the empty text
		// handleData gave it.
		if(code!=null)
		{
			// Both branches build the same query: units of this product in state-200 detail rows
			// whose sd_addtime starts with the label text. That text is a day in day mode and a
			// month in month mode.
			if(day)
			{
				sql = " select sum(sd_sellamount) as salenumber from DT_ProductSellOrderDetail "
						+ "where sd_prodcode = '"+code+"'  and sd_addtime like  '"+sr_date.getText().toString() 
						+ "%'  and sd_state=200 group by sd_prodcode  ";
			}
			else
			{
				sql = "select   sum(sd_sellamount) as salenumber from DT_ProductSellOrderDetail "
						+ " where sd_prodcode = '"
						+ code.toString() + "' and sd_addtime like '" + sr_date.getText().toString() 
						+ "%' and sd_state=200 group by sd_prodcode ";
			
			}
			System.out.println(sql);
			dh = getDHinstance();
			Cursor cursor  = dh.Select(sql);
			if(cursor!=null)
			{
				// The query groups by product code, so at most one row returns; with none, daySale
				// stays 0.
				while(cursor.moveToNext())
				{
					if(cursor.getColumnIndex("salenumber") != -1)
					{
						daySale = cursor.getInt(cursor.getColumnIndex("salenumber"));
						
					}
				}
				if(cursor!=null)
				{
					cursor.close();
				}
				closeDB(dh);
			}
		
			//开始计算
			if(day)
			{
				int leftProduct = getLeftProduct(code);
				Log.e("leftProduct", "--"+leftProduct);
				String early = getFirstSaleTime(code);
				Log.e("early", early);
				System.out.println(daySale+"---");
				// Days from the product's first sale to the shown day; the estimate is skipped
				// when they fall on the same day.
				int days = StepsJuage.daysBetween(ReportSalesRange.convertToDate(early), ReportSalesRange.convertToDate(sr_date.getText().toString()));
				if(leftProduct!=0)
				{
					if(days!=0)
					{
						// Integer division, so the stock must be at least twice the period's sale:
						// 50 left and 10 sold over 4 days gives 50/10 = 5, then 5*4 = 20, while 15
						// left gives 1 and writes nothing.
						if(leftProduct/daySale >1)
						{
							int result = leftProduct/daySale*days;
							sr_saledayavilable.setText(""+result);
						}
					}
				}
			}
		}
		
	}
	// Called only from the day branch of DisplaySaleDayAvialable. Sums the three reserve columns
	// of the code's stock rows whose wh_addtime starts with the label date; returns 0 when no row
	// matches.
	private int getLeftProduct(String code)
	{
		String sql = null;
		int leftNumber = 0;
		if(day)
		{
			sql = "  Select sum(wh_reserve+wh_freserve+wh_rreserve) as leftamount from DT_Warehouse "
					+ " where wh_prodcode = '"+code+"'     and wh_addtime  like  '"+sr_date.getText().toString()
					+"%' group by wh_prodcode ";
		}else
		{
			sql = " Select sum(wh_reserve+wh_freserve+wh_rreserve) as leftamount "
					+ "from DT_Warehouse   where  wh_prodcode =  '"+sr_date.getText().toString()+"%'  group by wh_prodcode  ";
			
		}
		dh = getDHinstance();
		Cursor cursor = dh.Select(sql);
		if(cursor!=null)
		{
			while(cursor.moveToNext())
			{
				if(cursor.getColumnIndex("leftamount")!=-1)
				{
					leftNumber = cursor.getInt(cursor.getColumnIndex("leftamount"));
				}
			}
			cursor.close();
			closeDB(dh);
			
		}
		return leftNumber;
	}
	private String getFirstSaleTime(String code)
	{
		
		String time = null;
		// Ascending order with limit 1 yields the earliest state-200 sale time of the code, or
		// null when it has none.
		String sql = " sELECT sd_addtime from DT_ProductSellOrderDetail where   sd_prodcode = '"+code+
				"'   and sd_state= 200  order by sd_addtime asc  limit 1  ";
		
		dh = getDHinstance();
		Cursor cursor = dh.Select(sql);
		if(cursor!=null)
		{
			while(cursor.moveToNext())
			{
				if(cursor.getColumnIndex("sd_addtime")!=-1)
				{
					time = cursor.getString(cursor.getColumnIndex("sd_addtime"));
				}
			}
			cursor.close();
			closeDB(dh);
		}
		return time;
	}
	private void DisplayStars()
	{
		// Returns one row per user, the highest takings last. parseStarStaff keeps the user from the
		// last row returned.
		String sql = "select  max(sf_allamount),sf_operuser from DT_Shift  where  sf_curtime like '"+sr_date.getText().toString()
				+"%' group by sf_operuser order by max(sf_allamount) ";
		Log.e("明星店员", sql);
		 dh = getDHinstance();
		 Cursor cursor = dh.Select(sql);
		 if(cursor!=null)
		 {
			sr_stars.setText(parseStarStaff(cursor));
		 }
		 if(cursor!=null)
		 {
			cursor.close();
		 }
		 closeDB(dh);
	}
	// Also closes the cursor; DisplayStars closes it a second time afterwards.
	private String parseStarStaff(Cursor cursor)
	{
		String user = null;
		
		while(cursor.moveToNext())
		{
			if(cursor.getColumnIndex("sf_operuser")!=-1)
			{
				user = cursor.getString(cursor.getColumnIndex("sf_operuser"));
			}
		}
		if(cursor!=null)
		{
			cursor.close();
		}
		return user;
	}
	private void DisplayTotalInComing()
	{
		// The one cumulative query filtered by the logged-in merchant and store; the cost, profit
		// and count totals sum every state-200 order.
		String sql = "select  sum(so_paidprice) as so_paidprice from DT_ProductSellOrder "
				+ " where so_state = 200 "
				+ "and   so_merchantid = "+ StepsJuage.loginInfo().getInt("merchantid")
				+ " and so_storeid= "+StepsJuage.loginInfo().getInt("storeid");
		captureFromDB(sql);
		// parseCursor stores the so_paidprice column under the key paidprice, which is the key
		// countTotalIncoming reads.
		countTotalIncoming(data);
	}
	// Runs one query on a new helper, turns its rows into data through parseCursor, then closes
	// the cursor and the database.
	private void captureFromDB(String sql)
	{
		Cursor cur =null;
		dh = getDHinstance();
		cur = dh.Select(sql);
			if(cur!=null)
			{
				parseCursor(cur);
			}
		StepsJuage.closeCursor(cur);
		closeDB(dh);
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes any helper still held in dh when the fragment goes away.
		closeDB(dh);
	}
	private void captureFromDBShift(String sql)
	{
		Cursor cur =null;
		try
		{
			// Like captureFromDB but parses with parseShiftCursor and closes in finally. An
			// SQLException is only logged and leaves data as the previous query left it.
			dh = getDHinstance();
			cur = dh.Select(sql);
				if(cur!=null)
				{
					parseShiftCursor(cur);
				}
		}catch(SQLException e)
		{
			e.printStackTrace();
		}finally
		{
			StepsJuage.closeCursor(cur);
			closeDB(dh);
		}
	}


	private void captureFromDBDetials(String sql)
	{
		dh = getDHinstance();
		Cursor cur = dh.Select(sql);
		if(cur!=null)
		{
			// Replaces data with one map per row, holding the keys amount and product.
			parseDataFromSellOrder(cur);
		}
		StepsJuage.closeCursor(cur);
		closeDB(dh);
		
	}
	private  void parseDataFromSellOrder(Cursor cursor)
	{
		if(data!=null)
		{
			data.clear();
			data = null;
		}
		data =  new ArrayList<Map<String,Object>>();
		while(cursor.moveToNext())
		{
			Map<String,Object> mm = new HashMap<String,Object>();
			if(cursor.getColumnIndex("sellamount") !=-1)
			{
				mm.put("amount", cursor.getInt(cursor.getColumnIndex("sellamount")));
			}
			
			if(cursor.getColumnIndex("sd_prodname")!=-1)
			{
					mm.put("product", cursor.getString(cursor.getColumnIndex("sd_prodname")));
			}
			if(cursor.getColumnIndex("sd_prodcode")!=-1)
			{
				// Each row overwrites the field, so the last row's code is kept;
				// DisplayHotProduct's query returns a single row.
				hotProductCode  = cursor.getString(cursor.getColumnIndex("sd_prodcode"));
			}
			data.add(mm);
		}
	}
	
	
	
	
	/**
	 * 计算总收入
	 * @param data
	 */
	private void countTotalIncoming(List<Map<String, Object>> data)	//销售总收入
	{
		int size = 0;
		// Only the first row is used, since the aggregate query returns one row. On an empty list
		// the label keeps its earlier text.
		if(data!=null && data.size()>0)
		{
			size = data.size();
			for(int i=0;i<size;i++)
			{
				Object b = data.get(i).get("paidprice");
				// The cast relies on parseCursor storing the value from getDouble.
				String b1 = StepsJuage.changeNumber((Double)b);
				sr_saletotalcoming.setText(b1 == null ? "0.00" : ""+b1);
				break;
			}
		}
		
	}
	/**
	 * 计算总成本
	 * @param data
	 */
	private void countTotalCost(List<Map<String, Object>> data)
	{
		// Reset first so that an empty result shows zero.
		sr_cost.setText("0.00");
		int size = 0;
		if(data!=null && data.size()>0)
		{
			size = data.size();
			for(int i=0;i<size;i++)
			{
				sr_cost.setText(data.get(i).get("costprice") == null ? "0.00" : ""
							+ StepsJuage.changeNumber(Double
									.valueOf(data.get(i).get("costprice").toString())));
				break;
			}
		}
	}
	/**
	 * 计算 总成本
	 */
	private void DisplayTotalCost()
	{
		String sql = "select  sum(so_costprice) as so_costprice from DT_ProductSellOrder  where so_state = 200";
		captureFromDB(sql);
		countTotalCost(data);
		
	}
	/**
	 * 计算销售利润
	 * @param data
	 */
	private void countPurmoney(List<Map<String, Object>> data)
	{
		// Reads the key pur, which parseCursor fills from the alias of the same name.
		int size = 0;
		if(data!=null && data.size()>0)
		{
			size = data.size();
			for(int i=0;i<size;i++)
			{
				Object b = data.get(i).get("pur");
				String b1 = StepsJuage.changeNumber((Double)b);
				sr_salecoming.setText(b1 == null ? "0.00" : ""+b1);
				break;
			}
		}else
		{
			sr_salecoming.setText("0.00");
		}
	}
	/**
	 * 计算销售利润
	 */
	private void DisplayPurMoney()
	{
		// Profit as total paid minus total cost over all state-200 orders.
		String sql = "select  sum(so_paidprice)-sum(so_costprice) as  pur from DT_ProductSellOrder  where so_state = 200";
		captureFromDB(sql);
		countPurmoney(data);
	}
	/**
	 * 计算销售量
	 */
	private void DisplaySaleNumber()
	{
		String sql = "select  sum(so_sellamount) as number from DT_ProductSellOrder  where so_state = 200";
		captureFromDB(sql);
		countSaleNumber(data);
	}
	private void countSaleNumber(List<Map<String, Object>> data)
	{
		int size = 0;
		if(data!=null && data.size()>0)
		{
			size = data.size();
			for(int i=0;i<size;i++)
			{
				// First row only; the key number comes from the alias in DisplaySaleNumber.
				salenumber.setText(data.get(i).get("number") == null ? "0" : ""+data.get(i).get("number"));
				break;
			}
		}
	}
	// Folds all order rows into one map and adds it to data. Pay type 0 adds its fee to the cash
	// total; types 3 and 4 add the bankfee from so_memo to the card total and so_cashprice (the
	// cash part of a combined payment) to the cash total. allamount is cash plus card. With no
	// rows the map holds zeros.
	private List<Map<String, Object>> parseShiftCursor(Cursor cursor)
	{
	
		Map<String, Object> mm = null;
		if(data!=null)
		{
			data.clear();
			data = null;
		}
		Double bankFee = 0.0,cashFee = 0.0,fee= 0.0;
		int payType = -1;
		data = new ArrayList<Map<String, Object>>();
		while (cursor.moveToNext())
		{
			// A new map is made for each row, but only the last one survives and receives the
			// totals below; the earlier maps are dropped.
			mm = new HashMap<String, Object>();
			
			if(cursor.getColumnIndex("so_paytype")!=-1)
			{
				payType = cursor.getInt(cursor.getColumnIndex("so_paytype"));
				if(payType==0)//现金
				{
					if(cursor.getColumnIndex("fee")!=-1)
					{
						fee+=cursor.getDouble(cursor.getColumnIndex("fee"));
					}
					System.out.println("a");
				}
				else if(payType==3 || payType ==4)//刷卡
				{
					System.out.println("b");
					if(cursor.getColumnIndex("so_memo")!=-1)
					{
						String json =cursor.getString(cursor.getColumnIndex("so_memo")) ;
						try
						{
							json = toUtf8(json);
							// The memo is stored without outer braces, so they are added here; a
							// leading U+FEFF is removed so it does not sit inside the braces ahead
							// of the first key.
							String str = "{"+removeBOM(json)+"}";
							JSONObject person = new JSONObject(str);
							// get throws JSONException when a key is absent. A memo lacking
							// bankfee therefore adds no bank fee for that row.
							Object bankfeeStr = person.get("bankfee");
							
						 	// The value may come back as a number or a string; going through
						 	// toString covers both.
						 	double f = Double.valueOf(bankfeeStr.toString());//需要转型
							
							Log.e("ZZ", f+"ccc");
							
							bankFee+=f;
							
							Log.e("BBBBBBBBBBBBBBBBBAAAAAAAAAAA", ""+bankFee);
						}catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
					if(cursor.getColumnIndex("so_cashprice")!=-1)
					{
						cashFee += cursor.getDouble(cursor.getColumnIndex("so_cashprice"));
					}
				}
			}
		}
		// mm is still null only when the cursor had no rows; all totals are then 0.0.
		if(mm == null)
		{
			mm = new HashMap<String,Object>();
		}
		mm.put("allamount", fee+cashFee+bankFee);
		mm.put("cash", fee+cashFee);
		mm.put("bank", bankFee);
		
		data.add(mm);
		Log.e("xx", data.toString());
		return data;
	}
	
	public String toUtf8(String str) {
	    // Encodes to UTF-8 and decodes it back. On UnsupportedEncodingException the error is only
	    // printed and the input is returned.
	    try {
			  str = new String(str.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
	private String removeBOM(String data)
	  {
	    // TextUtils.isEmpty also accepts null, so null and "" are returned unchanged.
	    if (TextUtils.isEmpty(data))
	    {
	      return data;
	    }
	    if (data.startsWith("\ufeff"))
	    {
	      return data.substring(1);
	    }
	    else
	    {
	      return data;
	    }
	  }
	// Maps each known column alias to the key the count methods read: so_costprice to costprice,
	// so_paidprice to paidprice, so_totalprice to totalprice. pur, number, daycost and
	// daypurmonery keep their names. Columns a query does not select are left out of the map.
	private List<Map<String, Object>> parseCursor(Cursor cursor)
	{
		if(data!=null)
		{
			data.clear();
			data  = null;
		}
		data = new ArrayList<Map<String, Object>>();
		while (cursor.moveToNext())
		{
			Map<String, Object> mm = new HashMap<String, Object>();
			
			if(cursor.getColumnIndex("so_costprice") !=-1)
			{
				mm.put("costprice", cursor.getDouble(cursor.getColumnIndex("so_costprice")));
				System.out.println(cursor.getDouble(cursor.getColumnIndex("so_costprice")));
			}
			if(cursor.getColumnIndex("so_paidprice")!=-1)
			{
				mm.put("paidprice", cursor.getDouble(cursor.getColumnIndex("so_paidprice")));
				System.out.println(cursor.getDouble(cursor.getColumnIndex("so_paidprice")));
			}
			if(cursor.getColumnIndex("so_totalprice") != -1)
			{
				mm.put("totalprice",cursor.getDouble(cursor.getColumnIndex("so_totalprice")));
				System.out.println(cursor.getDouble(cursor.getColumnIndex("so_totalprice")));
			}
			if(cursor.getColumnIndex("pur") != -1)
			{
				mm.put("pur", cursor.getDouble(cursor.getColumnIndex("pur")));
				System.out.println(cursor.getDouble(cursor.getColumnIndex("pur")));
			}
			if(cursor.getColumnIndex("number") != -1)
			{
				mm.put("number",cursor.getInt(cursor.getColumnIndex("number")));
				System.out.println(cursor.getInt(cursor.getColumnIndex("number")));
			}
			if(cursor.getColumnIndex("daycost") != -1)
			{
				mm.put("daycost", cursor.getDouble(cursor.getColumnIndex("daycost")));
				System.out.println(cursor.getDouble(cursor.getColumnIndex("daycost")));
			}
			if(cursor.getColumnIndex("daypurmonery")	!=-1)
			{
				mm.put("daypurmonery", cursor.getDouble(cursor.getColumnIndex("daypurmonery")));
				System.out.println(cursor.getDouble(cursor.getColumnIndex("daypurmonery")));
			}
			data.add(mm);
		}
		return data;
	}
	private String getPreviews()
	{
		Calendar c = Calendar.getInstance();
		// Adding 0 days leaves the current date; the 10-character substring is the whole
		// yyyy-MM-dd string.
		c.add(Calendar.DATE, 0);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		shownDay = formatter.format(c.getTime()).substring(0, 10);
		
		return shownDay;
	}
	private void countDaySale(List<Map<String,Object>> data)
	{
		// The card label is not reset here. parseShiftCursor always puts a bank value, so it is
		// written on every call.
		sr_cash.setText("0.00");
		sr_daysale_total.setText("0.00");
		
		int size = 0;
		if(data!=null && data.size()>0)
		{
			 size = data.size();
			 Object b = null ;
			for(int i=0;i<size;i++)
			{
				b= data.get(i).get("allamount");
				// Every row is written; parseShiftCursor returns one row, so that row's totals are
				// shown.
				sr_daysale_total.setText(b == null ? "0.00" : ""+StepsJuage.changeNumber((Double)b));
				
				if(data.get(i).get("cash") != null)
				{
					sr_cash.setText(""+StepsJuage.changeNumber((Double)data.get(i).get("cash")));
				}
				if(data.get(i).get("bank") != null)
				{
					sr_card.setText(""+StepsJuage.changeNumber((Double)data.get(i).get("bank")));
				}
			}
		}
	}
	private void DisplayDaySale()
	{
		String sql  = null;
		if(day==true)
		{
			// The bounds are compared as text, so they only hold if so_paytime uses the same
			// yyyy-MM-dd HH:mm:ss form. Grouping by order gives one row per order with its own pay
			// type and memo.
			sql = " select sum(so_totalprice)  as  fee ,so_paytype,sum(so_cashprice) as so_cashprice ,so_memo  from DT_ProductSellOrder  where so_paytime <= '"+shownDay+" 23:59:59' "
					+ "and so_paytime >= '"+shownDay+" 00:00:00'  "
					+ "and so_state = 200  group by so_orderid ";
		}else
		{
			// Month mode matches the month string anywhere in so_paytime.
			sql = "select sum(so_totalprice)  as  fee ,so_paytype,sum(so_cashprice) as  so_cashprice,so_memo   "
					+ " from DT_ProductSellOrder  where so_paytime like '%"+shownMonth+"%'  and  so_state = 200  group by so_orderid ";
		}
		Log.e("b", sql);
		captureFromDBShift(sql);
		countDaySale(data);
		
	}
	// First row only; the key daycost comes from the alias in DisplayDayCost.
	private void countDayCost(List<Map<String, Object>> data)
	{
		int size  = 0;
		if(data!=null && data.size()>0 )
		{
			size = data.size();
			for(int i=0;i<size;i++)
			{
				Object b = data.get(i).get("daycost");
				if(b.equals(0))
				{
					sr_day_cost.setText("0.00");
				}else
				{
					sr_day_cost.setText(b == null ? "0.00" :  ""+StepsJuage.changeNumber((Double)b));
				}
				break;
			}
		}
	}
	// Cost of state-200 orders paid within the shown day or month.
	private void DisplayDayCost()
	{
		String sql = null;
		
		if(day)
		{
			sql= " select   sum(so_costprice) as daycost from DT_ProductSellOrder   "
					+ "where so_paytime <= '"+shownDay+" 23:59:59' and so_paytime >= '"+shownDay+" 00:00:00' "
					+ "  and  so_state = 200 " ;
		}else
		{
			sql= " select   sum(so_costprice) as daycost from DT_ProductSellOrder   "
					+ "where so_paytime like '%"+shownMonth+"%'  and  so_state = 200 " ;
		}
		
		captureFromDB(sql);
		countDayCost(data);
	}
	private void countPurMonery(List<Map<String, Object>> data)
	{
		int size = 0;
		if(data!=null && data.size()>0 )
		{
			size = data.size();
			for(int i=0;i<size;i++)
			{
				Object b = data.get(i).get("daypurmonery");
				if(b.equals(0))
				{
					sr_day_salecoming.setText("0.00");
				}else
				{
					sr_day_salecoming.setText(b == null ? "0.00" :  ""+StepsJuage.changeNumber((Double)b));
					
				}
				break;
			}
		}
	}
	private void DisplayPurMonery()
	{
		String sql = null;
		if(day)
		{
			// Profit for the period as total paid minus total cost, read by countPurMonery under
			// daypurmonery.
			sql ="select   sum(so_paidprice) -sum(so_costprice)  as daypurmonery from DT_ProductSellOrder   "
					+ "where so_paytime <= '"+shownDay+" 23:59:59' and so_paytime >= '"+shownDay+" 00:00:00' "
							+ "  and  so_state = 200" ;
		}else
		{
			sql ="select   sum(so_paidprice) -sum(so_costprice)  as daypurmonery from DT_ProductSellOrder   "
					+ "where so_paytime like '%"+shownMonth+"%'   and  so_state = 200" ;
			Log.e("b", ""+sql);
		}
		captureFromDB(sql);
		countPurMonery(data);
	}
	// Walks the rows and stops at the first one with a non-zero paid total; a row missing either
	// value or with paid 0.0 shows 0.00%.
	private void countDayPurMoneryPercent(List<Map<String, Object>> data)
	{
		int size = 0;
		if(data!=null && data.size()>0 )
		{
			size = data.size();
			for(int i=0;i<size;i++)
			{
				Object b = data.get(i).get("paidprice");
				Object b2 = data.get(i).get("costprice");
				
				System.out.println(b+"1");
				System.out.println(b2+"2");
				if(b != null && b2 != null && !b.equals(0.0))
				{
					double cost = Double.valueOf(""+b2);
					double paid = Double.valueOf(""+b);
					// The ratio of profit to paid in percent: cost 30 and paid 120 give 75.00%.
					// A zero paid shows 0.00%.
					double now = (paid-cost)/paid*100;
					sr_saleprefot.setText(StepsJuage.changeNumber(now)+"%");
					return;
				}else
				{
					sr_saleprefot.setText("0.00%");
				}
			}
		}
	}
	private void DisplayDayPurMoneryPercent()
	{
		
		String sql = null;
		if(day)
		{
			sql = "select sum(so_paidprice) as so_paidprice,"
					+ "sum(so_costprice) as so_costprice from DT_ProductSellOrder where "
					+ "so_paytime <= '"+shownDay+" 23:59:59' and so_paytime >= '"+shownDay+" 00:00:00'"
							+ "   and  so_state = 200" ;
		}else
		{
			sql = "select sum(so_paidprice) as so_paidprice,"
					+ "sum(so_costprice) as so_costprice from DT_ProductSellOrder where "
					+ "so_paytime like '%"+shownMonth+"%'   and  so_state = 200" ;
			Log.e("b", ""+sql);
		}
		captureFromDB(sql);
		countDayPurMoneryPercent(data);
	}
	// No break, so the last row's number is shown; the aggregate query returns one row.
	private void countDaySaleNumber(List<Map<String, Object>> data)
	{
		int size = 0;
		if(data!=null && data.size()>0 )
		{
			size = data.size();
			for(int i=0;i<size;i++)
			{
				Object b = data.get(i).get("number");
				sr_daysalenumber.setText(b == null ? " 0" : ""+b);
			}
		}
	}
	private void DisplayDaySaleNumber()
	{
		String sql = null;
		if(day)
		{
			// Units of state-200 orders paid within the shown day or month.
			sql = "select  sum(so_sellamount) as number from DT_ProductSellOrder  "
					+ "where so_paytime <= '"+shownDay+" 23:59:59' and so_paytime >= '"+shownDay+" 00:00:00'   and  so_state = 200" ;
		}else
		{
			sql = "select  sum(so_sellamount) as number from DT_ProductSellOrder  "
					+ "where so_paytime like '%"+shownMonth+"%'   and  so_state = 200" ;
			Log.e("b", ""+sql);
		}
		captureFromDB(sql);
		countDaySaleNumber(data);
	}
	// Every row is written in turn, so the last row's product and amount remain on screen.
	private void countHotProduct(List<Map<String, Object>> data)
	{
		
		
		Log.e("QAZ", data.toString());
		//sr_hotpro = null;	//热销产品
		//sr_hotsale = null;	//热销产品数
		int size = 0;
		if(data!=null && data.size()>0 )
		{
			size = data.size();
			for(int i=0;i<size;i++)
			{
				Log.e("Q", "=--");
				Object b = data.get(i).get("amount");
				Object b2 = data.get(i).get("product");
				// A null product name shows the placeholder 无 in place of a name.
				sr_hotpro.setText(b2 == null ? "无" :""+b2);
				sr_hotsale.setText(b == null ? "0" : ""+b);
			}
		}else
		{
			sr_hotpro.setText("无");
			sr_hotsale.setText("0");
		}
	}
	private void DisplayHotProduct()
	{
		String sql = null;
		
		if(day)
		{
			// The inner query sums units per product code. The outer max() lets SQLite fill the
			// bare columns from the row holding the maximum, so the result is the best seller's
			// name, code and unit count.
			sql = " select max(sellamount),sd_prodname,sd_prodcode, sellamount from ( "
					+ "select  sum(sd_sellamount) as sellamount,sd_prodname,sd_prodcode "
					+ " from DT_ProductSellOrderDetail   where sd_addtime <='"+shownDay+" 23:59:59' "
							+ "and sd_addtime >='"+shownDay+" 00:00:00'   and  sd_state = 200  group by sd_prodcode)" ;
		}else
		{
			sql = " select max(sellamount),sd_prodname,sd_prodcode , sellamount from ( "
					+ "select  sum(sd_sellamount) as sellamount,sd_prodname,sd_prodcode"
					+ " from DT_ProductSellOrderDetail   where sd_addtime like '%"+shownMonth+"%'   and  sd_state = 200   group by sd_prodcode)" ;
		}
		Log.e("dQ", sql);
		
		captureFromDBDetials(sql);
		countHotProduct(data);
	}

	@Override
	public void onSlideMenuSelected() {
	}

	@Override
	public void onSldeMenuUnSelected() {
	}
	// An inner, non-static class, so it writes the outer fragment's fields and views directly.
	@SuppressLint("ValidFragment")
	public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        // This local day shadows the outer mode flag only inside this method.
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }

	    /**
	     * DatePickerDialog months are 0-based, so 1 is added, and month and day get a leading
	     * zero: picker month 2, day 7 becomes "-03-07". Dates after today are ignored. The label,
	     * the offset now, the date "view" sends and the figures follow the pick.
	     */
	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	        // Do something with the date chosen by the user
	    	month = month+1;
	    	if(sr_date!=null)
	    	{
	    		
	    		String tt = year+"-"+(month<10?"0":"")+month+"-"+(day<10?"0":"")+day;
	    		
	    		try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					 
					   
					   Date dt1=new Date();
					   Date dt2=new Date();
					   
					   dt1 = sdf.parse(tt);
					   dt2 = sdf.parse(StepsJuage.getDay(0));
					   // Dates after today are ignored; today itself is accepted.
					   if(dt1.before(dt2) || dt1.equals(dt2)) 
					   {
					    	// The day gap between the picked date and today becomes the negative
					    	// offset, so the arrows then step from the picked day.
					    	int dy  =StepsJuage.daysBetween(sdf.parse(tt), sdf.parse(StepsJuage.getDay(0)));
					    	now = -dy;
					    	if(dy!=0)
					    	{
					    		iv_next.setClickable(true);
					    		iv_next.setImageResource(R.drawable.next_valid);
					    	}
					    	sr_date.setText(tt);
					    	shownDay = tt;
					    	timeflag = tt;
					    	handleData();
					   }
				} catch (ParseException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}
	
	/**
	 * 日销售预估
	 */
	private int saleDay()	//销售预估
	{
		// The result is written to sr_saledayavilable; the method returns 0 whatever it computes.
		int result  =0;
		int timedifference = 0;
		String hotProduct = sr_hotpro.getText().toString();
		if(hotProduct!=null && hotProduct.length()>0)
		{
			// 单引号转义，避免产品名破坏查询语句
			String hotProductSql = hotProduct.replace("'", "''");
			// The best seller is taken from the label text, so it depends on countHotProduct
			// having run first.
			String sql = "  select * from DT_ProductSellOrderDetail where   sd_prodname='"+hotProductSql
					+ "' and   sd_state=200  and sd_merchantid = "+StepsJuage.loginInfo().getInt("merchantid")
					+ "  and sd_storeid =  "+StepsJuage.loginInfo().getInt("storeid")+
					" order by sd_id asc limit 1  ";
			//将此时间--sd_addtime  得到第一次发生销售的时间
			String timeEarly = getTime(sql);
			
			sql = " select  * from DT_ProductSellOrderDetail where     sd_prodname='"+hotProductSql
					+ "'  and  sd_state=200  and sd_merchantid = "+StepsJuage.loginInfo().getInt("merchantid")
					+ "  and sd_storeid =  "+StepsJuage.loginInfo().getInt("storeid")
					+ " order by sd_id desc limit  1 ";
			//此时间充当获取结束时间
			String timeLater  = getTime(sql);

			// Both ends exist only if the product has at least one state-200 sale for this
			// merchant and store.
			if(timeEarly!=null && timeLater!=null)
			{
				int left = getLeft(hotProduct);	//得到现在的库存量
				int sale = saleNumberBefore(hotProduct);	//得到至今的销售数量
				
				
				timeEarly = timeEarly.substring(0, 10);
				timeLater = timeLater.substring(0, 10);
				// First and last sale on the same day: stock over units sold, rounded up. For
				// example, 25 left and 11 sold give 25/11 = 2 with remainder 3, so 3.
				if(timeLater.equals(timeEarly))
				{
					if(left!=0 && sale!=0)
					{
						if(left%sale!=0)
						{
							result = left / sale +1;
						}else
						{
							result  = left / sale;
						}
						sr_saledayavilable.setText(""+result);
					}
				}else
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
					try {
						Date dt1 = new Date();
						Date dt2 = new Date();
						dt1 = sdf.parse(timeEarly);
						dt2  =sdf.parse(timeLater);
						// Runs only when the first sale's day is not after the last sale's day;
						// the span itself runs from the first sale to today.
						if (dt1.before(dt2) || dt1.equals(dt2))
						{
					    	System.out.println("早的时间-----------"+dt1);
					    	// Both end days count, as in the sales ranking.
					    	timedifference =  StepsJuage.daysBetween(sdf.parse(timeEarly), sdf.parse(StepsJuage.getDay(0))) + 1;
					    	System.out.println("时间差-----"+timedifference);
					    	// With sale at 0 the modulo throws ArithmeticException. The catch
					    	// below absorbs it and the label keeps its previous text.
					    	// Stock over the average daily sale, rounded up: 25 left and 11 sold
					    	// over 37 days give 25*37/11 = 84.09, so 85.
					    	if(left*timedifference %sale!=0)
					    	{
					    		result = left*timedifference/sale  +1;
					    	}else
					    	{
					    		result = left*timedifference/sale;
					    	}
					    	System.out.println("left----"+left);
					    	System.out.println("sale-----"+sale);
					    	System.out.println(result);
					    	sr_saledayavilable.setText(result+"");
					    }
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					
			    	
				}
				
			}
			
		}
		return 0;
	}
	private int getLeft(String hotProduct)
	{
		int left = 0;
		String sql = " select sum(wh_reserve+wh_rreserve+wh_freserve) as leftamount  from DT_Warehouse  where  wh_prodname= '"+hotProduct.replace("'", "''")
				+"' and  wh_merchantid ="+StepsJuage.loginInfo().getInt("merchantid")+"   and wh_storeid =  "+StepsJuage.loginInfo().getInt("storeid");
		// Clearing dh first makes getDHinstance skip its close step and build a new helper.
		dh = null;
		dh = getDHinstance();
		Cursor cu = dh.Select(sql);
		// Sums the three reserve columns for the product name within the logged-in merchant and
		// store; 0 when no row matches.
		while(cu.moveToNext())
		{
			if(cu.getColumnIndex("leftamount")!=-1)
			{
				left =cu.getInt(cu.getColumnIndex("leftamount"));
				System.out.println(left+"--------left sql ");
			}
		}
		if(cu!=null)
		{
			cu.close();
		}
		closeDB(dh);
		return left;
	}
	private int saleNumberBefore(String hotProduct)
	{
		int sellAmount = 0;
		// The units sold of the product to date, which saleDay spreads over the days since its
		// first sale.
		String sql = "select  sum(sd_sellamount) as  sellamount  from DT_ProductSellOrderDetail where   sd_prodname = '"
				+ hotProduct.replace("'", "''") + "'   and sd_merchantid=  " + StepsJuage.loginInfo().getInt("merchantid")
				+ "  and sd_storeid = " + StepsJuage.loginInfo().getInt("storeid") + "  and sd_state=200  group by sd_prodcode  ";
		dh = getDHinstance();
		Cursor cursor = dh.Select(sql);
		while(cursor.moveToNext())
		{
			if(cursor.getColumnIndex("sellamount")!=-1)
			{
				sellAmount = cursor.getInt(cursor.getColumnIndex("sellamount"));
			}
		}
		if(cursor!=null)
		{
			cursor.close();
		}
		closeDB(dh);
		return sellAmount;
	}
	
	/**
	 * 按查询语句取得销售时间 sd_addtime
	 * @param sql
	 * @return
	 */
	private String getTime(String sql)
	{
		// Returns sd_addtime from the last row of the given query, or null when it returns none;
		// the callers' queries use limit 1.
		String time = null;
		dh = null;
		dh = getDHinstance();
		Cursor cursor = dh.Select(sql);
		while(cursor.moveToNext())
		{
			if(cursor.getColumnIndex("sd_addtime")!=-1)
			{
				time = cursor.getString(cursor.getColumnIndex("sd_addtime"));
			}
		}
		if(cursor!=null)
		{
			cursor.close();
		}
		closeDB(dh);
		return time;
	}
	
	
}
