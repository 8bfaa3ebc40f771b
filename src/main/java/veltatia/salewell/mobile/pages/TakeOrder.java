/*
 * Lists the pending orders stored in the local database and lets the user resume one or delete it.
 * Each time the screen resumes without loaded orders, an AsyncTask reads the order list, the unit
 * names and the details of the first order in the background. Its onPostExecute then builds one
 * row view per order in lOrderlist and refreshes the ListView adapter over mDetail. The selected
 * order id lives in vUnlock's tag and the selected row index in lOrderlist's tag: tapping another
 * row reloads its details, Unlock hands the id back as the activity result, and Remove deletes the
 * order and reloads. The static isProcess flag is cleared in onPause, onStop and destory, so a
 * task started then skips its queries and its UI updates.
 */
package veltatia.salewell.mobile.pages;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.sql.CheapType;
import veltatia.salewell.mobile.pages.sql.ProductSellOrder;
import veltatia.salewell.mobile.pages.sql.ProductSellOrderDetail;

public class TakeOrder extends FragmentActivity implements TitleBar.OnTitleBarItemClickListener {

	//======================
	private LinearLayout	lContent;				// 外部内容主容器
	private LinearLayout	lOrderlist;				// 挂单列表
	private ListView		lDetaillist;			// 订单详情
	/**
	 * vUnlock's tag holds the id of the selected order; the click handlers, removePendingOrder and
	 * the detail query all read it from there.
	 */
	private Button			vUnlock, vRemove;		// 解锁、删除


	/**
	 * List Adapter
	 */
	public class ListAdapter extends BaseAdapter{

		/**
		 * Inflates one row per entry of the outer mDetail list; the adapter keeps no data of its
		 * own.
		 */
		private LayoutInflater mInflater;
		private Context mContext;

		/**
		 * View条目
		 */
		public final class ViewHolder {
			public LinearLayout lMain;
			public Drawable.ConstantState bgState;	// 原始背景
			public TextView vName;				// 商品名
			public TextView vCount;			// 购买数量
			public TextView vDiscprice;		// 折扣价格（实际出售总价）
			public TextView vSaleprice;		// 售卖总价
		}
		
		public ListAdapter(Context context) {
			mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.takeorder_detaillist_item, null);
				holder.lMain = (LinearLayout) convertView.findViewById(R.id.takeOrder_detaillist_main);
				// The original background is saved once per inflated view, so a recycled view that
				// was yellow on an odd row can get its first look back on an even row.
				holder.bgState = holder.lMain.getBackground() != null ? holder.lMain.getBackground().getConstantState() : null;
				holder.vName = (TextView) convertView.findViewById(R.id.takeOrder_prodname);
				holder.vCount = (TextView) convertView.findViewById(R.id.takeOrder_count);
				holder.vDiscprice = (TextView) convertView.findViewById(R.id.takeOrder_discprice);
				holder.vSaleprice = (TextView) convertView.findViewById(R.id.takeOrder_saleprice);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 单数行背景区别
			if (position % 2 != 0) {
				holder.lMain.setBackgroundColor(getResources().getColor(R.color.yellow_one));
			} else {
				holder.lMain.setBackgroundDrawable(holder.bgState != null ? holder.bgState.newDrawable() : null);
			}
			// A positive sd_unit no larger than the size of mUnit is looked up as a key in mUnit
			// and appended to the count, e.g. 3 with 5 units gives "2" plus the name for key 3; 0,
			// a negative value or a null mUnit gives the bare count.
			int unitIndex = mDetail.get(position).getAsInteger("sd_unit");
			String unit =  unitIndex > 0 && mUnit != null && mUnit.size() >= unitIndex ? "" + mUnit.get(unitIndex) : "";
			String prodname = "" + mDetail.get(position).getAsString("sd_prodname");
			// Names longer than 8 characters are cut, so "ABCDEFGHIJ" shows as "ABCDEFGH...".
			holder.vName.setText(prodname.length() > 8 ? prodname.substring(0, 8) + "..." : prodname);
			holder.vCount.setText(mDetail.get(position).getAsInteger("sd_sellamount") + unit);
			String sign = getResources().getString(R.string.tv_money_sign);
			holder.vDiscprice.setText(sign + " " + getDecimalFormat(mDetail.get(position).getAsDouble("sd_paidprice")));
			holder.vSaleprice.setText(sign + " " + getDecimalFormat(mDetail.get(position).getAsDouble("sd_sellprice")));
			
			return convertView;
		}

		@Override
		public int getCount() {
			// Stays 0 until applyQueriedDetail first assigns mDetail.
			return mDetail != null ? mDetail.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// getView reads mDetail directly, so item and id lookups are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
	/*===================
	   private var
	 ====================*/
	// 挂单列表
	private List<ContentValues> mOrder = null;
	// 挂单商品详情
	private List<ContentValues> mDetail = null;
	// 后台查询到的商品详情，在UI线程交给mDetail
	private List<ContentValues> mQueriedDetail = null;
	/**
	 * Maps a unit key to its display name; it is set by queryUnit only when the query returns at
	 * least one unit.
	 */
	private LinkedHashMap<Integer, String> mUnit;
	private ListAdapter mAdater;

	/*===================
	 * Loading
	 ====================*/
	 private RelativeLayout lProgressRoot;	// Loading根容器
	 private Loading mLoading = null;

	 /**
	  * Request codes passed to asyncTask; the delete request uses the resource id
	  * R.id.takeOrder_remove as its code, so it must not equal 0 or 1.
	  */
	 private static final int ASYNCTASK_KEY_QUERYORDER = 0;
	 private static final int ASYNCTASK_KEY_QUERYDETAIL = 1;

	/**
	 * Static, so one value is shared by every instance of this activity and by their background
	 * tasks.
	 */
	private static Boolean isProcess = true;

	/* =============================
	   public
	 ==============================*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_order);
		Log.e("TakeOrder", "onCreate");

		// Only the loading panel is shown here; the first data load starts in onResume.
		isProcess = true;

		// 初始化视图
		initView();
		// 显示处理Loading
		showProgress();

		// 设置适配器
		setListAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("TakeOrder", "onResume");

		// 是否继续线程
		isProcess = true;

		// Orders already loaded means the screen is coming back from a pause: a detail result that
		// arrived while paused is applied, rows are rebuilt only if they are gone, and the content
		// is shown without a new query.
		if (mOrder != null && mOrder.size() > 0) {
			// Results dropped while paused are applied here.
			applyQueriedDetail();
			if (lOrderlist.getChildCount() == 0)
				listPendingOrder();
			mAdater.notifyDataSetChanged();
			hideProgress();

		} else {
			// 获取挂单列表
			new asyncTask().execute(ASYNCTASK_KEY_QUERYORDER);
		}
	}

	/**
	 * A back click from the title bar does nothing on this screen.
	 */
	@Override
	public void onBackClick() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		isProcess = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isProcess = false;
	}

	@Override
	protected void onDestroy() {
		// destory runs before the superclass teardown, while the view references are still set.
		destory();
		super.onDestroy();
	}

	/*===================
	 * 点击
	 ====================*/
	private class Clicks implements View.OnClickListener {
		public void onClick(View v) {

			// Every click first checks the login; without one the user is sent to log in and this
			// screen closes.
			closeSoftInput();

			// 是否已经登入
			if (!UserAuth.validLogin()) {
				UserAuth.validToLogin(v.getContext());
				finish();

			} else {

				switch (v.getId()) {
				case R.id.takeOrder_unlock:
					// 解锁
					if(vUnlock.getTag() != null && ((String)vUnlock.getTag()).length() > 0) {
						Intent intent = new Intent();
						intent.putExtra("orderid", (String)vUnlock.getTag());
						setResult(RESULT_OK, intent);
						finish();
					}
					break;

				case R.id.takeOrder_remove:
					// Deletion needs at least one order row and a non-blank selected id; the
					// dialog cannot be cancelled by tapping outside, and on confirm a Loading
					// dialog stays open until the task's onPostExecute removes it.
					if(lOrderlist.getChildCount() > 0 && vUnlock.getTag() != null && vUnlock.getTag().toString().trim().length() > 0) {
						new AlertDialog.Builder(v.getContext()).setCancelable(false)
						.setMessage(getResources().getString(R.string.takeOrder_isremove))
						.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								mLoading = new Loading(TakeOrder.this, vUnlock);
								mLoading.setText("正在删除挂单");
								mLoading.show();

								new asyncTask().execute(R.id.takeOrder_remove);
							}
						}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
					}
					break;
				}
			}
		}
	}

	/*===================
	 * Init
	 ====================*/
	private void initView() {
		// Loading控件
		lProgressRoot = (RelativeLayout) findViewById(R.id.takeOrder_progressRoot);
		lContent = (LinearLayout) findViewById(R.id.takeOrder_content);
		lOrderlist = (LinearLayout) findViewById(R.id.takeOrder_orderlist);
		lDetaillist = (ListView) findViewById(R.id.takeOrder_detaillist);
		vUnlock = (Button) findViewById(R.id.takeOrder_unlock);
		vRemove = (Button) findViewById(R.id.takeOrder_remove);

		// Rows in the detail list are separated by a 1 pixel divider.
		lDetaillist.setDivider(getResources().getDrawable(R.color.linespaccing));
		lDetaillist.setDividerHeight(1);

		// 点击监听
		vUnlock.setOnClickListener(new Clicks());
		vRemove.setOnClickListener(new Clicks());
	}

	/*===================
	 * Progress
	 ====================*/
	private void showProgress() {
		// 显示Loading
		lProgressRoot.setVisibility(View.VISIBLE);
		// Content and loading panel are toggled together, so only one of them is visible.
		lContent.setVisibility(View.GONE);
	}

	private void hideProgress() {
		// 显示内部内容
		lContent.setVisibility(View.VISIBLE);
		lProgressRoot.setVisibility(View.GONE);
	}

	/*===================
	  方法
	 ====================*/
	// 保留2位小数
	private String getDecimalFormat(double pDouble) {
		// Always two decimals, e.g. 12.5 gives "12.50" and 7 gives "7.00".
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(pDouble);
	}

	// Toast提示
	private void showTips(String mesg) {
		Log.e("mesg", "" + mesg);
		new LSToast(this, mesg, 0);
	}

	// 获取数据连接
	private DatabaseHelper getDh() {
		// Opens a new helper per call; the caller must close it through dbDestory.
		return new DatabaseHelper(getApplicationContext());
	}

	// 关闭数据连接
	private void dbDestory(DatabaseHelper dh) {
		// Closes the database first, then the helper.
		dh.getDb().close();
		dh.close();
	}

	// 移除Loading
	private void removeLoading() {
		// 关闭dialog
		if(mLoading instanceof Loading)
		{
			// Reached only when mLoading is non-null, because instanceof is false for null, so
			// calling this with no dialog open does nothing.
			mLoading.dismiss();
			mLoading = null;
		}
	}

	// 在UI线程应用后台查询到的详情
	private void applyQueriedDetail() {
		// Must run on the UI thread because the adapter reads mDetail; a second call finds
		// mQueriedDetail null and changes nothing.
		if (mQueriedDetail != null) {
			if (mDetail != null)
				mDetail.clear();
			mDetail = mQueriedDetail;
			mQueriedDetail = null;
		}
	}

	// 设置适配器
	private void setListAdapter() {
		// The adapter is created once; later calls only keep the existing one.
		if(mAdater == null) {
			mAdater = new ListAdapter(getApplicationContext());
			lDetaillist.setAdapter(mAdater);
		}
	}

	// 挂单列表
	private void listPendingOrder() {
		// Rebuilds every order row, tags each with its order id and ends with the first row
		// selected; any of the three caught exceptions is only printed, which can leave the list
		// part built.
		if(mOrder != null && mOrder.size() > 0) {

			try {
				lOrderlist.removeAllViews();

				for(int i=0; i < mOrder.size(); i++) {

					// 创建一个LayoutInflater
					LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// 通过LayoutInflater将XML里的布局读进来
					LinearLayout layout = (LinearLayout)inflator.inflate(R.layout.takeorder_orderlist_item, null);

					ContentValues cv = mOrder.get(i);
					String soOrderid = cv.getAsString("so_orderid");
					layout.setTag(soOrderid);
					// 挂单时间
					((TextView)layout.findViewById(R.id.takeOrder_pendingtime)).setText(cv.getAsString("so_addtime"));
					// 商品件数
					((TextView)layout.findViewById(R.id.takeOrder_prodcount)).setText(""+cv.getAsInteger("so_sellamount"));
					// 实际支付费用
					String sign = getResources().getString(R.string.tv_money_sign);
					((TextView)layout.findViewById(R.id.takeOrder_payfee)).setText(sign+" "+getDecimalFormat(cv.getAsDouble("so_totalprice")));
					// 操作员
					((TextView)layout.findViewById(R.id.takeOrder_oper)).setText(cv.getAsString("so_operuser"));

					// The row position is captured so its click listener can compare it with the
					// stored selection.
					final int index = i;

					// 增加touch事件
					layout.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v){

							// 当前选中项订单id
							String orderid = v.getTag() != null ? (String)v.getTag() : "";
							// 上一次选中
							int mIndex = lOrderlist.getTag() != null ? (Integer)lOrderlist.getTag() : -1;

							// The highlight moves only from a different, existing selection:
							// previous 0 and a tap on row 2 turn row 0 to text_theme_light, row 2
							// to yellow, and the tag to 2.
							if(mIndex >= 0 && mIndex != index) {
								// 取出选中列表项
								LinearLayout mIndexLayout = (LinearLayout) lOrderlist.getChildAt(mIndex);

								mIndexLayout.setBackgroundColor(getResources().getColor(R.color.text_theme_light));
								v.setBackgroundColor(getResources().getColor(R.color.yellow_one));

								lOrderlist.setTag(index);
							}

							// 选中订单不等
							if(vUnlock.getTag() != null && !orderid.equals((String)vUnlock.getTag())){
								vUnlock.setTag(orderid);
								// 重新load数据
								orderLineOnTouch();
							}
						}
					});

					// Layout params exist only after addView, so the 1 pixel bottom margin that
					// separates the rows is set afterwards.
					lOrderlist.addView(layout);
					ViewGroup.LayoutParams lps = layout.getLayoutParams();
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lps);
					lp.setMargins(0,0,0,1);
					layout.setLayoutParams(lp);
				}

				// The first row becomes the selection: index 0, its id in vUnlock's tag, and the
				// highlight.
				if (lOrderlist.getChildCount() > 0) {
					lOrderlist.setTag(0);
					vUnlock.setTag(lOrderlist.getChildAt(0).getTag());
					// 选中选项
					lOrderlist.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.yellow_one));
				}
			} catch (NullPointerException e) {
				System.out.println("listPendingOrder->NullPointerException");
			} catch (ClassCastException e) {
				System.out.println("listPendingOrder->ClassCastException");
			} catch (IllegalStateException e) {
				System.out.println("listPendingOrder->IllegalStateException");
			}
		}
	}

	// 查找订单
	private Boolean queryPendingOrderList() {
		// 获取连接
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		// 获取挂单列表
		List<ContentValues> orders = ProductSellOrder.queryPendingOrderByIdDesc(dh.getDb());
		Log.e("queryPendingOrderList", ""+ orders);
		// 关闭连接
		dbDestory(dh);

		// An empty result keeps the previous mOrder and returns false; callers use that to skip
		// the detail query.
		if (orders != null && orders.size() > 0) {
			// 释放空间
			if(mOrder != null)
				mOrder.clear();
			 mOrder = orders;
			 return true;
		}
		return false;
	}

	// 查找详情
	private Boolean queryPendingOrderDetial(String orderid) {
		Log.e("queryPendingOrderDetial id", " "+ orderid);
		// 获得连接
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		// 商品详情
		List<ContentValues> details = ProductSellOrderDetail.queryByOrderid(dh.getDb(), orderid);
		Log.e("queryPendingOrderDetial", "" + mDetail);
		// 关闭连接
		dbDestory(dh);
		// mQueriedDetail is never left null after this call. It becomes an empty list when the order has
		// no details, and is handed to mDetail on the UI thread.
		if (details != null && details.size() > 0) {
			mQueriedDetail = details;
			return true;
		}
		else {
			mQueriedDetail = new ArrayList<ContentValues>();
			return false;
		}
	}

	// 删除挂单
	private Boolean removePendingOrder() {
		// 订单id
		String orderid = ((String)vUnlock.getTag()).trim();
		DatabaseHelper dh = getDh();

		// A blank id skips both deletes, and detail rows are deleted only after the order row
		// delete returns true; the connection is closed on both paths.
		if (orderid.length() > 0 &&
			ProductSellOrder.deleteByOrderid(dh.getDb(), orderid) &&
			ProductSellOrderDetail.deleteByOrderid(dh.getDb(), orderid)) {
			dbDestory(dh);
			return true;
		}
		dbDestory(dh);
		return false;
	}

	private void queryUnit() {
		DatabaseHelper dh = getDh();
		LinkedHashMap<Integer, String> unit = CheapType.queryUnit(dh.getDb());
		dbDestory(dh);

		// An empty unit table keeps the earlier map, or null.
		if(unit.size() > 0) {
			mUnit = unit;
		}
	}

	// 触碰到
	private void orderLineOnTouch() {
		// 获取此订单详情
		// 是否已经登入
		if (!UserAuth.validLogin()) {
			UserAuth.validToLogin(getApplicationContext());
			finish();

		} else {
			// Same login check as the buttons; the details of the order in vUnlock's tag are then
			// loaded behind a Loading dialog.
			mLoading = new Loading(TakeOrder.this, vUnlock);
			mLoading.setText("正在获取详情");
			mLoading.show();

			new asyncTask().execute(ASYNCTASK_KEY_QUERYDETAIL);
		}
	}

	// 关闭输入法
	private void closeSoftInput() {
		// Only hides the keyboard when a focused view has a window token.
		if (TakeOrder.this.getCurrentFocus() != null && TakeOrder.this.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}
	}

	// 析构
	private void destory() {
		// Clearing the flag makes a running task's onPostExecute skip all UI work on the views
		// released below.
		isProcess = false;
		// 清空
		lProgressRoot.removeAllViews();
		lProgressRoot = null;

		lContent.removeAllViews();
		lContent = null;
	}

	/* =============================
	   Async
	 ==============================*/
	 private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		 @Override
		 protected Bundle doInBackground(Integer... params) {
			 // The result starts as true and "what" is set only when work runs, so a task started
			 // while paused matches no case in onPostExecute.
			 Bundle bundle = new Bundle();
			 bundle.putBoolean("result", true);

			 if (isProcess) {
				 try {
					 // Waits half a second before any database work.
					 Thread.sleep(500);
				 } catch (InterruptedException e) {
					 e.printStackTrace();
				 }

				 switch(params[0])
				 {
				 	 // On success it also loads the units and the details of the first order, the
				 	 // row that listPendingOrder will select.
				 	 case ASYNCTASK_KEY_QUERYORDER:
				 		 bundle.putInt("what", ASYNCTASK_KEY_QUERYORDER);
				 		 if(!queryPendingOrderList()) {
				 			 bundle.putBoolean("result", false);
				 			 break;
				 		 }
				 		 queryUnit();
				 		 // 查询此订单商品
				 		 queryPendingOrderDetial(mOrder.get(0).getAsString("so_orderid"));

				 		 break;

				 	 case ASYNCTASK_KEY_QUERYDETAIL:
				 		 bundle.putInt("what", ASYNCTASK_KEY_QUERYDETAIL);
				 		 // 查询此订单商品
				 		 queryPendingOrderDetial(vUnlock.getTag().toString());
				 		 break;

				 	 case R.id.takeOrder_remove:
				 		 bundle.putInt("what", R.id.takeOrder_remove);
				 		 if(!removePendingOrder()) {
				 			 bundle.putBoolean("result", false);
				 			 break;
				 		 }
				 		 // 删除成功，查询挂单列表
				 		 if(mOrder != null)
				 			 mOrder.clear();
				 		 // The detail list is set to empty so it clears if no orders remain; if
				 		 // some remain, the first order's details replace it.
				 		 mQueriedDetail = new ArrayList<ContentValues>();
				 		// 查找挂单列表
						 if(queryPendingOrderList()) {
							// 查询此订单商品
					 		 queryPendingOrderDetial(mOrder.get(0).getAsString("so_orderid"));
						 }
				 		 break;
				 }
			 }

		 return bundle;
		 }

		 @Override
		 protected void onProgressUpdate(Integer... progress) {
		 }

		 @Override
		 protected void onPostExecute(Bundle res) {
			 // The dialog is removed even when the screen is paused.
			 removeLoading();
			 if (isProcess) {
				 // New details are swapped in before the switch so each adapter refresh below
				 // shows them.
				 applyQueriedDetail();

				 int what = -1;
				 if (res.containsKey("what")) {
					 what = res.getInt("what");
				 }

				 Boolean result = false;
				 if (res.containsKey("result")) {
					 result = res.getBoolean("result");
				 }

				 switch(what)
				 {
				 	 case ASYNCTASK_KEY_QUERYORDER:
				 		 // With no orders the content is still shown, with empty lists.
				 		 if(result) {
				 			// 挂单列表
				 			 listPendingOrder();
				 			 // 设置适配器
				 			 setListAdapter();
				 			// 刷新
				 			 mAdater.notifyDataSetChanged();
				 		 }
				 		 // 显示界面
				 		 hideProgress();
				 		 break;

				 	 case ASYNCTASK_KEY_QUERYDETAIL:
				 		 // 设置适配器
			 			 setListAdapter();
			 			// 刷新
			 			 mAdater.notifyDataSetChanged();
				 		 break;

				 	 case R.id.takeOrder_remove:
				 		 // 成功
				 		 if(result) {
				 			 // Rows and selection are reset before the rebuild; listPendingOrder
				 			 // selects the first remaining order, and with none left vUnlock's tag
				 			 // stays "" so Unlock and Remove do nothing.
				 			 lOrderlist.removeAllViews();
				 			 vUnlock.setTag("");
				 			 lOrderlist.setTag(-1);

				 			// 挂单列表
				 			 listPendingOrder();
				 			 // 设置适配器
				 			 setListAdapter();
				 			// 刷新
				 			 mAdater.notifyDataSetChanged();
				 			showTips(getResources().getString(R.string.takeOrder_remove_suc));
				 		 }
				 		 else
				 			showTips(getResources().getString(R.string.takeOrder_remove_fail));
				 		 break;
				 }
			 }
		 }
	 }
}
