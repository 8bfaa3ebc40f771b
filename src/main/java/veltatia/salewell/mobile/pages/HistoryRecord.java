/*
 * Lists purchase batches for the logged-in merchant and store, read from local SQLite tables
 * through DatabaseHelper. The user can search one batch, open its product lines in a popup, reuse
 * a batch for a new order, or go back to the purchase page. onCreate binds the views and shows the
 * progress panel. onResume computes the next batch number, the batch count and the total fee, then
 * loads all batches on a timer thread and posts message 2 or 3 to mHandler, which swaps the
 * progress panel for the list on the main thread. mMemory holds the batch rows behind MyAdapter
 * and mDetailsContainer holds the product rows behind the popup adapter.
 */
package veltatia.salewell.mobile.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.StepsJuage;
import veltatia.salewell.mobile.pages.lib.AppManager;

/**
 * 
 * @description 进货历史记录
 *
 */
@SuppressLint("HandlerLeak")
public class HistoryRecord extends FragmentActivity implements Main.OnSlideMenuChangeListener {

	/**
	 * Shown in place of the progress panel once data is ready; showProgress and hideProgress
	 * switch the two.
	 */
	private LinearLayout historyContent = null;
	private RelativeLayout historyProgress = null;
	
	private EditText et_pici = null ;
	private Button bt_search = null ;
	private Button bt_addnew = null ;
	private TextView tv_fee = null ;
	private TextView tv_total = null ;
	
	private Context ctx = null ;
	
	/**
	 * Next batch number, computed by countPici and shown on the add button by setPiCi, so onResume
	 * must call countPici before setPiCi.
	 */
	private String new_buyno = null ;
	
	private ListView mLV = null;
	private MyAdapter myAdapter = null ;
	
	/**
	 * Product rows of the batch shown in the popup, rebuilt by parseDataFrom on every popWindow
	 * call.
	 */
	private List<Map<String, Object>> mDetailsContainer = null;
	/**
	 * Static, so it outlives one activity instance and is shared across instances; holds one map
	 * per batch with keys pici, name, time, amount and fee.
	 */
	private static List<Map<String, Object>> mMemory = null;
	
	private DatabaseHelper dh = null ;
	
	private PopupWindow pWindow = null ;
	
	private AppManager appManager ;
	
	/**
	 * Handler
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (myAdapter != null) {
					myAdapter.notifyDataSetChanged();
				}
			} else if (msg.what == 2) {
				hideProgress();
				// getAdapterInstance creates the adapter only once, so later message 2s reuse it
				// and the notify below redraws it from the current mMemory.
				mLV.setAdapter(getAdapterInstance());	//适配Listview
				myAdapter.notifyDataSetChanged();
			} else if (msg.what == 3) {
				hideProgress();
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historyrecord);
		ctx = this.getApplicationContext();
		initView();
		// The progress panel stays visible until onResume's timer posts message 2 or 3.
		showProgress();
		appManager = AppManager.getAppManager();	//初始化栈
		appManager.addActivity(this);				//添加至栈
	}
	
	private void showProgress() {
		historyProgress.setVisibility(View.VISIBLE);
		historyContent.setVisibility(View.GONE);
	}
	
	private void hideProgress() {
		historyProgress.setVisibility(View.GONE);
		historyContent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Drops any previous reference and always builds a new helper, storing it in dh so closeDB can
	 * clear the same field afterwards.
	 */
	private DatabaseHelper getDHinstance() {
		if (dh != null) {
			dh = null ;
		}
		dh = new DatabaseHelper(ctx) ;
		return dh ;
	}
	
	/**
	 * Closes the database and helper only while the database is open, then clears the field dh
	 * whichever helper was passed in.
	 */
	private void closeDB(DatabaseHelper dh) {
		if (dh != null) {
			if (dh.getDb().isOpen()) {
				dh.getDb().close();
				dh.close();
			}
			this.dh = null ;
		}
	}
	
	private void initView() {
		initBtn();
		initTV() ;
		et_pici = (EditText) findViewById(R.id.his_pici_et);
		et_pici.clearFocus();
		mLV = (ListView) findViewById(R.id.his_listview);							//listview
		
		/**
		 * @description 删除搜索框内容后自动恢复之前内容
		 */
		et_pici.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			// Waits three seconds after the field becomes blank and rechecks, so the restore runs
			// only if the field is still blank when the timer fires.
			@Override
			public void afterTextChanged(Editable s) {
				if (et_pici.getText().toString().trim().length() == 0) {
					final Timer t = new Timer();
					t.schedule(new TimerTask() {
						
						@Override
						public void run() {
							// One-shot timer: cancelling it inside the task ends its thread once
							// this run finishes.
							t.cancel();
							if (et_pici.getText().toString().trim().length() == 0) {

								// Existing rows are rebound as they are; only an empty or null
								// mMemory triggers a full reload from the database before binding,
								// and this runs on the timer thread, hence the message to
								// mHandler.
								if (mMemory != null && mMemory.size() > 0) {
									Log.e("da", "sada");
									sendMessage(2);
								} else {
									Log.e("XXX", "xxx");
									searchAllPurchase() ;
									sendMessage(2);
								}
								
							}
							
						}
					}, 3000);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		countPici() ;
		setPiCi() ;
		// Count of distinct batch numbers in DT_ProductPurchase for this merchant and store.
		tv_total.setText(""+countPurNumber());
		tv_fee.setTextColor(getResources().getColor(R.color.red_fee));
		// countFee returns null when the sum has nothing to add, which shows as 0.00; the query
		// runs a second time for the non-null branch.
		if (countFee() != null) {
			tv_fee.setText(""+StepsJuage.changeNumber(Double.valueOf(Double.parseDouble(countFee()))));
		} else {
			tv_fee.setText("0.00");
		}
		
		// Loads the batch list off the main thread after 1.2 seconds; message 2 shows it, message
		// 3 only hides the progress panel when nothing was found.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				t.cancel();
				searchAllPurchase() ;
				if (mMemory != null && mMemory.size() > 0) {
					sendMessage(2);
				} else {
					sendMessage(3);
				}
				
			}
		}, 1200);
	}
	
	/**
	 * Handler的msg
	 * @param what
	 */
	private void sendMessage(int what) {
		// Builds a new Message per call; mHandler reads only its what code.
		Message msg = new Message();
		msg.what = what ;
		mHandler.sendMessage(msg);
	}
	
	private void setPiCi() {
		bt_addnew.setText("新增进货单批次"+new_buyno);
	}
	private void initTV() {
		tv_fee = (TextView) findViewById(R.id.his_total_fee);
		tv_total = (TextView) findViewById(R.id.his_count);
	}
	
	private void initBtn() {
		historyContent = (LinearLayout) findViewById(R.id.historyrecord_content);
		historyProgress = (RelativeLayout)findViewById(R.id.historyrecord_progressRoot);
		bt_search = (Button) findViewById(R.id.his_search);
		bt_addnew = (Button) findViewById(R.id.his_add_new);
		bt_search.clearFocus();
		bt_addnew.clearFocus();
		bt_addnew.setOnClickListener(new BTN_Listener());
		bt_search.setOnClickListener(new BTN_Listener());
	}
	
	/**
	 * 搜索
	 */
	private void search() {
		// Runs on the main thread from the search button, which calls it only for a 10-character
		// entry.
		String pici = et_pici.getText().toString().trim();
		// One row per batch: buyamount sums the three reserve columns and fee sums buy price times
		// that sum, filtered to the batch and to the merchant and store from loginInfo; single
		// quotes in the entry are doubled so the SQL string literal stays closed.
		String sql ="\tselect  distinct wh_buyno,"+ 
				"sum(wh_reserve+wh_freserve+wh_rreserve)"+
				" as buyamount,"+
				"* ,"+
				"sum(wh_buyprice*"  +
				"(wh_reserve+wh_freserve+wh_rreserve))" + 
				"  as fee "+
				"from DT_Warehouse "+ 
				" where wh_buyno= '" + pici.replace("'", "''") +"'" +
				"      and  wh_merchantid = "+ StepsJuage.loginInfo().getInt("merchantid") +
				" and wh_storeid= " + StepsJuage.loginInfo().getInt("storeid") + 
				"     group  by wh_buyno";
		
		dh = getDHinstance() ;
		Cursor cursor = dh.Select(sql);
		// parseCursror assigns a new list anyway when rows come back; with no rows the list stays
		// empty and the tip below is shown.
		if (mMemory != null && mMemory.size() > 0) {
			mMemory.clear();
		} else {
			mMemory = new ArrayList<Map<String, Object>>();
		}
		if (cursor != null && cursor.getCount() > 0) {
			parseCursror(cursor);
		}
		// Only the adapter is refreshed here; the progress panel is not touched.
		if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}
		if (mMemory != null && mMemory.size() == 0) {
			StepsJuage.showTips("未查询到数据!", ctx);
		}
		closeDB(dh);
	}
	
	private void countPici() {
		// Takes the most recent pp_buyno, by highest pp_id, for this merchant and store.
		String sql = " select" +
					" pp_buyno from DT_ProductPurchase "+
					" where  "+ 
					" pp_merchantid = " +StepsJuage.loginInfo().getInt("merchantid") +
					" and pp_storeid =" +StepsJuage.loginInfo().getInt("storeid") +
					" order by pp_id desc  limit 1" ;
		
		String previewbuyno = null;
		dh = getDHinstance() ;
		Cursor cc = dh.Select(sql);
		int codexxx ;
		String last = null ;
		if (cc.getCount() >0) {
			while (cc.moveToNext()) {
				Log.e("pici", "---");
				previewbuyno=cc.getString(cc.getColumnIndex("pp_buyno"));
				last=previewbuyno;
				
			}
			closeCursor(cc);
			// A batch number longer than 8 characters is split into an 8-digit prefix, compared
			// with Function.getDateTime(2, null) parsed as an integer, and a two-digit sequence at
			// positions 8 to 10.
			if (previewbuyno != null && previewbuyno.length()>8) {
				System.out.println("--"+last);
				previewbuyno=(String) last.subSequence(0, 8);
				codexxx = Integer.valueOf(previewbuyno.trim());
				int now = Integer.valueOf(Function.getDateTime(2, null));
				System.out.println(""+now);
				System.out.println(""+codexxx);
				// A current value past the stored prefix starts a new sequence at 01.
				if (now-codexxx>0) {
					codexxx = Integer.valueOf(Function.getDateTime(2, null));
					new_buyno=" "+codexxx+"01";
					Log.e("dd", "---");
				} else if (now == codexxx) {
					Log.e("k", "---");
					int ke = Integer.valueOf(last.substring(8, 10));
					String e = last.substring(8, 10);
					String f = e.substring(0, 1);
					System.out.println("f-->" + f);
					String ff = e.substring(1, 2);
					System.out.println("ff-->" + ff);
					if (f.equals("0")) {
						int e1 = Integer.valueOf(e.substring(1, 2)) + 1;
						Log.e("|e", "" + e1);
						if (e1 >= 10) {
							new_buyno = previewbuyno+""+e1;
							System.out.println(new_buyno);
						} else if (e1 < 10) {
							new_buyno=previewbuyno+"0"+e1;
							System.out.println(new_buyno);
						}
					}
					// Sequences of 10 and above skip the padding branch and are incremented as
					// numbers, e.g. 1234567810 gives 1234567811.
					if(Integer.valueOf(e)>=10)
				    {
						new_buyno= previewbuyno +""+ (Integer.valueOf(e)+1);		
					}
				}
			} else {
				// No usable earlier batch number, so the sequence starts at 01 after the current
				// getDateTime value.
				codexxx = Integer.valueOf(Function.getDateTime(2, null));
				new_buyno = codexxx +"01" ;
			}
		} else {
			// Same start when the store has no purchase rows yet.
			codexxx = Integer.valueOf(Function.getDateTime(2, null));
			new_buyno = codexxx +"01" ;
		}
		closeDB(dh);
	}
	
	private void closeCursor(Cursor cur) {
		if (cur != null) {
			cur.close();
		}
	}
	
	/**
	 * @return 查询进货商品
	 */
	private int countPurNumber() {
		// Stays 0 when the query returns no row or no count column.
		int total = 0 ;
		String sql = " select " +
				 " count(distinct pp_buyno) as count " +
				 " from DT_ProductPurchase "+ 
				 " where " +   
				 "    pp_merchantid = "+ 
				 StepsJuage.loginInfo().getInt("merchantid")+
				 " and pp_storeid= " +
				 StepsJuage.loginInfo().getInt("storeid");
		
		// getDHinstance also stores the helper in dh, which is why closeDB(dh) below closes this
		// query's helper.
		Cursor cc = getDHinstance().Select(sql);
		while (cc.moveToNext()) {
			if (cc.getColumnIndex("count") != -1) {
				total = cc.getInt(cc.getColumnIndex("count"));
			}
		}
		closeCursor(cc);
		closeDB(dh);
		return total;
	}
	
	/**
	 * @return 查询商品的总额
	 */
	private String countFee() {
		// SQL sum over no rows yields NULL, so this may return null, and onResume shows 0.00 for
		// it.
		String total = null ;
		String sql = "select "+
	 "sum(wh_buyprice*(wh_reserve+wh_freserve+wh_rreserve)) "+
	 "as count "+
	 "from DT_Warehouse " + 
	 " where " +  
	 "    wh_merchantid = "+ 
	 StepsJuage.loginInfo().getInt("merchantid")+
	 " and wh_storeid= " +
	 StepsJuage.loginInfo().getInt("storeid");
		
		dh = getDHinstance() ;
		Cursor cc = dh.Select(sql);
		while (cc.moveToNext()) {
			if (cc.getColumnIndex("count") != -1) {
				total = cc.getString(cc.getColumnIndex("count"));
			}
		}
		closeCursor(cc);
		closeDB(dh);
		return total;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears view and context references and closes any helper still held, then removes this
		// activity from the AppManager stack.
		ctx = null ;
		et_pici = null;
		bt_search = null;
		bt_addnew = null ;
		tv_fee = null ;
		tv_total = null ;
		ctx = null ;
		new_buyno = null ;
		mLV  = null ;
		closeDB(dh);
		appManager.finishActivity(this);			//Activity栈中移除该Activity
		
	}
	
	private class BTN_Listener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.his_search: {		//查询
				// Batch numbers are 10 characters, as countPici builds them, so other lengths are
				// rejected before any query runs.
				if (et_pici.getText().toString().trim().length() != 10) {
					StepsJuage.showTips("请输入正确的批次号", ctx);
				} else {
					search() ;
				}
			}
				break;
			case R.id.his_add_new: {	//新增进货单
				// Closes this screen without passing new_buyno on.
				finish();
			}
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * No action on either slide menu event.
	 */
	@Override
	public void onSlideMenuSelected() {
		
	}

	@Override
	public void onSldeMenuUnSelected() {
		
	}

	/**
	 * @description 查询进货表所有记录
	 */
	private void searchAllPurchase() {
		// Same per-batch grouping as search, over every batch of this merchant and store, with the
		// highest batch number first.
		String sql = " select  distinct wh_buyno,"+ 
				"sum(wh_reserve+wh_freserve+wh_rreserve) as buyamount,"+
				"* ,sum(wh_buyprice*(wh_reserve+wh_freserve+wh_rreserve)) as fee "+
				"from DT_Warehouse"+ 
				" where   wh_merchantid = " +   
				StepsJuage.loginInfo().getInt("merchantid")+ 
				" and wh_storeid= " +
				StepsJuage.loginInfo().getInt("storeid")+
				"   group"+ 
				"  by wh_buyno"+ 
				"   order by wh_buyno  desc   ";
		
		// Runs on a timer thread from onResume and the text watcher; callers post to mHandler to
		// show the result.
		dh = getDHinstance() ;
		if (dh != null) {
			Cursor cursor = dh.Select(sql);
			if (cursor != null) {
				parseCursror(cursor);
			}
			closeDB(dh);
		}
	}
	
	/**
	 * @param cursor
	 * @description 查询所有进货单信息
	 */
	
	private void parseCursror(Cursor cursor) {
		// Always replaces mMemory with a new list, so an existing adapter shows the new rows after
		// notify; the cursor is closed here rather than by the caller.
		mMemory  = new ArrayList<Map<String, Object>>();
		while (cursor.moveToNext()) {
			Map<String, Object> mm = new HashMap<String, Object>(); 
			// Each key is set only if the query returned that column; the aggregate values are
			// read as strings.
			if (cursor.getColumnIndex("wh_buyno") != -1) {
				mm.put("pici", cursor.getString(cursor.getColumnIndex("wh_buyno")));
			}
			if (cursor.getColumnIndex("wh_prodname") != -1) {
				mm.put("name", cursor.getString(cursor.getColumnIndex("wh_prodname")));
			}
			if (cursor.getColumnIndex("wh_addtime") != -1) {
				mm.put("time", cursor.getString(cursor.getColumnIndex("wh_addtime")));
			}
			if (cursor.getColumnIndex("buyamount") != -1) {
				mm.put("amount", cursor.getString(cursor.getColumnIndex("buyamount")));
			}
			if (cursor.getColumnIndex("fee") != -1) {
				mm.put("fee", cursor.getString(cursor.getColumnIndex("fee")));
			}

			mMemory.add(mm);
		}
		Log.e("qq", mMemory.toString());
		cursor.close();
	}
	
	/**
	 * Created lazily on the first message 2, so later binds keep one adapter.
	 */
	private MyAdapter getAdapterInstance() {
		if (myAdapter == null) {
			myAdapter = new MyAdapter(ctx);
		}
		return myAdapter;
	}
	
 	 /**
 	  * @param 查询某批次订单
 	  */
	private void searchByPici(String pici) {
		
		// One row per product code in the batch, with wh_buyamounts summing the three reserve
		// columns; quotes are doubled as in search.
		String sql = " select" +
				" distinct wh_prodcode,"+
				"*,"+
				"sum(wh_reserve+wh_freserve+wh_rreserve)"+
				"as wh_buyamounts  "+
				"from DT_Warehouse  " +
				" where wh_buyno= " +"'" + pici.replace("'", "''") + "'" +
				" group by wh_prodcode  " ; 
			
			dh = getDHinstance() ;
			Cursor cursor = dh.Select(sql);
			if (cursor != null) {
				parseDataFrom(cursor);
			}
			closeDB(dh);
	}
	
	/**
	 *  
	 * @param cursor
	 * @description 解析某批次商品信息
	 */
	private void parseDataFrom(Cursor cursor) {
		// Replaced on each call, so the popup shows only the batch just queried.
		mDetailsContainer = new ArrayList<Map<String, Object>>(); 
		while (cursor.moveToNext()) {		
			Map<String, Object> mm = new HashMap<String, Object>();
			if (cursor.getColumnIndex("wh_prodname") != -1) {
				mm.put("name", cursor.getString(cursor.getColumnIndex("wh_prodname")));
			}
			// -1 marks a column that was not returned; fee is computed only when both values were
			// read, e.g. price 2.5 and amount 4 give changeNumber(10.0).
			double price = -1 ;
			int amount = -1 ;
			if (cursor.getColumnIndex("wh_buyprice") != -1) {
				price = cursor.getFloat(cursor.getColumnIndex("wh_buyprice"));
				mm.put("price", StepsJuage.changeNumber(Double.valueOf(String.valueOf(price))));
			}
			if (cursor.getColumnIndex("wh_buyamounts") != -1) {
				amount = cursor.getInt(cursor.getColumnIndex("wh_buyamounts"));
				mm.put("amount", amount);
			}
			if (cursor.getColumnIndex("wh_addtime") != -1) {
				mm.put("time", cursor.getString(cursor.getColumnIndex("wh_addtime")));
			}
			if (cursor.getColumnIndex("wh_prodcode") != -1) {
				mm.put("pici", cursor.getString(cursor.getColumnIndex("wh_prodcode")));
			}
			if (price != -1 && amount != -1) {
				mm.put("fee", StepsJuage.changeNumber(amount * price));	//该商品总金额
			}

			// 1-based row number shown in the popup's order column.
			mm.put("order", mDetailsContainer.size()+1);
			mDetailsContainer.add(mm);
		}
	}
	
	/**
	 * @param pParent popwindow的父类View
	 */
	private void popWindow(View pParent,final String pici) {
		// Queries on the main thread before deciding to show anything; a batch with no product
		// rows shows no popup.
		searchByPici(pici);
		final String picihao = pici ;
		if (mDetailsContainer.size() != 0) {
			if (pWindow != null) {
				pWindow = null ;
			}
			if (pWindow == null) {
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = mLayoutInflater.inflate(R.layout.his_popupwindow, null);
				ListView lv = (ListView) v.findViewById(R.id.his_popup_listview);
				LinearLayout ll = (LinearLayout) v.findViewById(R.id.history_addold);	//总体布局
				TextView tv = (TextView) v.findViewById(R.id.his_btn_zuijia);			//按钮
				popup p = new popup(ctx);
				lv.setAdapter(p);
				
				// Both the whole layout and the button reuse this batch for a new order.
				ll.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addOldPurchase(picihao) ; 
					}
				});
				
				tv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addOldPurchase(picihao) ;
					}
				});
				
				// Focusable with a background drawable so back and outside touches can dismiss it;
				// a tap on the content view also dismisses it and clears the field.
				pWindow = new PopupWindow(v, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				pWindow.setTouchable(true);
				pWindow.setFocusable(true);
				pWindow.setBackgroundDrawable(new ColorDrawable(R.color.transparent));
				pWindow.setOutsideTouchable(true);
				pWindow.getContentView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
							if (pWindow != null && pWindow.isShowing()) {
								pWindow.dismiss();
								pWindow = null;
							}
						}
				});
				pWindow.showAtLocation(pParent, Gravity.CENTER, 0, 0);
			}
		}
	}
	
	/**
	 * @description 重新变成新增订单的时候使用旧单数据
	 * @param picihao
	 */
	private void addOldPurchase(String picihao) {
		// Main receives module and page key 0 with the batch number in pici, and this screen then
		// finishes.
		if (pWindow != null) {
			pWindow.dismiss();
		}
		Intent mIntent = new Intent();
		mIntent.putExtra("veltatia.salewell.mobile.pages.Main.module_key", 0);
		mIntent.putExtra("veltatia.salewell.mobile.pages.Main.page_key", 0);
		mIntent.putExtra("pici", picihao);
		Log.e("ASD", "--->"+picihao);
		mIntent.setClass(getApplicationContext(), Main.class);
		startActivity(mIntent);
		finish();
	}
	
	private class popup extends BaseAdapter {

		private LayoutInflater mInflater = null ;
		
		public popup(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Reads the field at each call, so it follows the list rebuilt by the latest
			// searchByPici.
			return mDetailsContainer.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call instead of reusing convertView.
			HolderWindowPopup hp = new HolderWindowPopup();
			View view = mInflater.inflate(R.layout.his_popup_listview, null);
			hp.pp_name = (TextView) view.findViewById(R.id.his_lv_name);
			hp.pp_amount = (TextView) view.findViewById(R.id.his_lv_number);
			hp.pp_order = (TextView) view.findViewById(R.id.his_lv_order);
			hp.pp_price = (TextView) view.findViewById(R.id.his_lv_price);
			hp.pp_fee = (TextView) view.findViewById(R.id.his_lv_fee);
			hp.his_pp_bg = (LinearLayout) view.findViewById(R.id.his_pp_bg);	//背景颜色
			view.setTag(hp);
			
			if (mDetailsContainer != null && mDetailsContainer.size() > 0) {
				hp.pp_name.setText(mDetailsContainer.get(position).get("name").toString());
				hp.pp_amount.setText(mDetailsContainer.get(position).get("amount").toString());
				hp.pp_order.setText(mDetailsContainer.get(position).get("order").toString());
				hp.pp_price.setText(mDetailsContainer.get(position).get("price").toString());
				hp.pp_fee.setText(mDetailsContainer.get(position).get("fee").toString());
				// Alternating shading: position 0 uses background_body, position 1 uses
				// his_jiange, and so on.
				if ((position+1)%2 == 0) {
					hp.his_pp_bg.setBackgroundColor(getResources().getColor(R.color.his_jiange));
				} else {
					hp.his_pp_bg.setBackgroundColor(getResources().getColor(R.color.background_body));
				}
				Log.e("POSITION", position+"---------------------->");
			}
			
			return view;
		}
		
	}
	
	/**
	 * @description 总的订单的ListView的Adapter
	 *
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null ;
		
 		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
 		
		@Override
		public int getCount() {
			// Reads the static list at each call, so a list replaced by parseCursror appears after
			// the next notify.
			return mMemory.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int location, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			// Rows are recycled through ViewHolder, so views are looked up only when a new row is
			// inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.his_listview, null);
				holder.his_time = (TextView) convertView.findViewById(R.id.pu_his_buytime);
				holder.his_number = (TextView) convertView.findViewById(R.id.pu_his_buynumber);
				holder.his_fee = (TextView) convertView.findViewById(R.id.pu_his_totalfee);
				holder.his_pici = (TextView) convertView.findViewById(R.id.his_his_pici);
				holder.his_details = (TextView) convertView.findViewById(R.id.pu_his_details);
				holder.his_bg = (LinearLayout) convertView.findViewById(R.id.his_listviewbg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Guards against a list that has shrunk since the ListView asked for this position.
			if (mMemory != null && mMemory.size() > 0 && location < mMemory.size()) {
				holder.his_time.setText(""+mMemory.get(location).get("time"));
				holder.his_number.setText(""+mMemory.get(location).get("amount"));
				// fee arrives as a string from the cursor and is parsed to a double before
				// changeNumber.
				holder.his_fee.setText("￥"+StepsJuage.changeNumber(Double.valueOf(String.valueOf(mMemory.get(location).get("fee")))));
				holder.his_pici.setText(""+mMemory.get(location).get("pici"));
			}
			if ((location+1)%2 == 0) {
				holder.his_bg.setBackgroundColor(getResources().getColor(R.color.his_jiange));
			} else {
				holder.his_bg.setBackgroundColor(getResources().getColor(R.color.background_body));
			}
			Log.e("POSITION", location+"---------------------->");	
			
			// The listener is rebound on every call, so a recycled row opens the batch at its
			// current position, read from mMemory when tapped.
			holder.his_details.setClickable(true);
			holder.his_details.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Log.e("QAZ", location+"-->"+mMemory.get(location).get("pici").toString());
					popWindow(bt_search, mMemory.get(location).get("pici").toString());
				}
			});
			return convertView;
		}
	}
 	 private class ViewHolder {
 		 private TextView his_time ;
 		 private TextView his_number ;
 		 private TextView his_fee ;
 		 private TextView his_pici ;
 		 private TextView his_details ;
 		 private LinearLayout his_bg = null ;		//背景颜色
 	 }
 	 
 	private class HolderWindowPopup {
 			private TextView pp_name ;
 			private TextView pp_amount ;
 			private TextView pp_order ;
 			private TextView pp_price ;
 			private TextView pp_fee ;
 			private LinearLayout his_pp_bg ;		//背景颜色
 	 }
 	 
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		boolean flag = false;
 		// Back always goes to Main with class key Purchase and finishes this screen, without
 		// calling super and returning false; other keys get the default handling.
 		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent mIntent = new Intent();
			mIntent.putExtra("veltatia.salewell.mobile.pages.Main.module_key", 0);
			mIntent.putExtra("veltatia.salewell.mobile.pages.Main.page_key", 0);
			mIntent.putExtra("veltatia.salewell.mobile.pages.Main.class_key", "Purchase");
			mIntent.setClass(getApplicationContext(), Main.class);
			startActivity(mIntent);
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
 		return flag;
 	}
}
