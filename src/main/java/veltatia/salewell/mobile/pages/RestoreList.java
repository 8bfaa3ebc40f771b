/*
 * Shows the logged-in store's warehouse stock as a paged list, with a total-stock count, a total
 * purchase-cost figure and a keyword search. onCreate first fills the two totals with queries run
 * directly on the main thread. One second later a Timer thread loads one grouped row per product
 * code into the static mMemory list through parseCorsor and posts message 1 to mHandler. On the
 * main thread, insertDatas then copies rows from mMemory into mSearchData, which is what MyAdapter
 * displays, five at a time; the field start remembers how far the copy has reached, and onLoadMore
 * copies the next batch. Searches run on Timer threads, either filter mMemory or query the
 * database again, replace mMemory with the result, and post message 2, which resets start and
 * redraws the list.
 */
package veltatia.salewell.mobile.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.StepsJuage;
import veltatia.salewell.mobile.pages.lib.AppManager;
import veltatia.salewell.mobile.pages.lib.XListView;

/**
 * <p>
 * Description:库存列表界面
 * </p>
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class RestoreList extends FragmentActivity implements XListView.IXListViewListener {
	private LinearLayout retorelist_Content = null;// 显示主要内容的父容器
	private RelativeLayout progressBar = null;// 菊花所在的rootview
	private TextView tv_allrestore = null;// 总库存
	private TextView tv_allfee = null; // 总占用货款
	private Button bt_search = null; // 搜索按钮
	private EditText et_input = null; // 输入框
	// List the adapter actually displays; rows are appended to it in batches from mMemory, or from
	// mSecondData in detail mode.
	private List<Map<String, String>> mSearchData = null;// 用于存放搜索出的条目
	// Keyword matches built by captureDataFromMemmory; insertDatas reads it only while
	// detailsSearch is true.
	private List<Map<String, String>> mSecondData = null;// 用于存放搜索出的条目
	// Static, so it outlives a single instance and is exposed through static accessors;
	// parseCorsor and captureFromMemory replace it with a new list rather than filling it in
	// place.
	private static List<Map<String, String>> mMemory = null;// 存放从数据库中读出的数据
	private Context ctx = null; // 通过这个玩意儿来打开数据库
	private MyAdapter myAdapter = null;// lisdtview的adapter
	private LinearLayout ll_bg = null;// 输入框的背景
	// Index in mMemory of the next row insertDatas will copy; messages 2 and 4 reset it to 0.
	private int start = 0; // 每次刷新时,起始的所在的位置
	// Chooses which source insertDatas pages from; the only assignment in this class sets it to
	// false.
	private boolean detailsSearch = false;// 用于标记是否搜索开启
	// Helper from the latest getDHinstance call, kept here so closeDB can release it before the
	// next query.
	private DatabaseHelper dh = null; // 打开数据库钥匙
	private AppManager appManager = null;
	private XListView mListView = null;// 设定监听的listveiw

	/**
	 * <p>
	 * Description:handle the msg for the activity.
	 * <p>
	 */
	private Handler mHandler = new Handler() {
		// Runs on the main thread, so these view updates are legal even when a Timer thread posted
		// the message. Message 1 means the background load finished; message 2 means a search
		// replaced mMemory; message 4 switches to detail search.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {// 数据库数据读取完成
				hideProgress();// 隐藏progressbar
				handlerDateDisplay();
				StepsJuage.destroyDh();
			} else if (msg.what == 2) {// 2为搜索出来的消息
				start = 0;// 初始开始为可能要搜索出来的
				handlerDateDisplay();

			} else if (msg.what == 4) {// 切换到详细搜索
				handDestailSearch();
				mListView.setPullLoadEnable(false);
			}

			// Runs for every message, including unknown codes, and relies on myAdapter already
			// existing, which displayLV creates on the first message 1 or 2.
			myAdapter.notifyDataSetChanged();// 在出现任何消息之后做刷新adapter
		};
	};

	/**
	 * <p>
	 * Description:处理详细查询界面特殊状况(将每一条数据封装到list中的要求)
	 * <p>
	 */
	private void handDestailSearch() {
		// The matches land in mSecondData. mSearchData then becomes a new empty list and start
		// goes back to 0, so the next insertDatas starts paging from the first match.
		captureDataFromMemmory();
		mSearchData = null;
		mSearchData = new ArrayList<Map<String, String>>();
		mSearchData.clear();
		try {
			Log.e("AFUC", mSearchData.toString());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		start = 0;

		try {
			Log.e("UC", mSearchData.toString().toString());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Log.e("dada", mSearchData.size() + "-->" + mSearchData.toString());
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * <p>
	 * Description:用于处理从数据库中读出后的数据
	 * <p>
	 */
	private void handlerDateDisplay() {
		// With rows, the next batch is appended before the adapter is attached. With an empty but
		// non-null list, the adapter is still attached so the list shows as empty. With a null
		// list nothing happens.
		if (null != mMemory && mMemory.size() > 0) {// 用于在内存顶上更新mSearchdata中的数据
			insertDatas();
			displayLV();
		} else if (null != mMemory) {
			mMemory.clear();
			displayLV();
		}

	};

	/**
	 * <p>
	 * Description:创建activity时候的一系列方法
	 * <p>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restorelist);
		ctx = this.getApplicationContext();
		mListView = (XListView) this.findViewById(R.id.rl_listview);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
		// initView must come before showProgress and the two count methods, because they write
		// into the views it looks up.
		initView();
		showProgress();
		countTOTAL();
		countTOTALFee();
		backSearchData();
	}

	/**
	 * <p>
	 * Description:每次调用时关闭旧的数据库连接并新建一个DatabaseHelper
	 * <p>
	 */
	private DatabaseHelper getDHinstance() {
		// Closes and clears any previous helper first, so dh never holds more than one helper at a
		// time.
		closeDB();
		dh = new DatabaseHelper(ctx);
		return dh;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * <p>
	 * Description:用于在规定时间之后在后台实现大量数据提取
	 * <p>
	 */
	private void backSearchData() {
		// The load runs on a new Timer thread after 1000 ms. Both lists are replaced before the
		// query, so rows shown earlier are dropped.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				Looper.prepare();
				mMemory = new ArrayList<Map<String, String>>();
				mSearchData = new ArrayList<Map<String, String>>();
				// Groups by product code. Example: two rows for one code at price 2 with reserves
				// (1,3,0) and (2,0,1) give wh_reserve 3, left 4+3=7 and costfee 8+6=14.
				String sql = "  SELECT wh_buyprice,sum(wh_reserve) as wh_reserve,sum(wh_freserve+wh_reserve+wh_rreserve) as left,wh_prodcode,wh_prodname,sum((wh_reserve+wh_freserve+wh_rreserve)*wh_buyprice) as costfee FROM DT_Warehouse "
						+ "  where  wh_merchantid = "
						+ StepsJuage.loginInfo().getInt("merchantid")
						+ " and  wh_storeid= "
						+ StepsJuage.loginInfo().getInt("storeid")
						+ "  group  by wh_prodcode";
				Cursor cursor = null;
				try {
					cursor = getDHinstance().Select(sql);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (null != cursor && !cursor.isClosed()) {
					parseCorsor(cursor);
				}
				if (cursor != null)
					cursor.close();
				closeDB();
				// Message 1 is sent even when the query threw or returned nothing, so the progress
				// view is hidden in every case. The cancel then ends the timer's thread after this
				// single run.
				sendMessage(1);
				t.cancel();
			}
		}, 1000);

	}

	/**
	 * <p>
	 * Description:初始时显示progress
	 * <p>
	 */
	private void showProgress() {
		retorelist_Content.setVisibility(View.GONE);// 隐藏主要内容
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * <p>
	 * Description:隐藏progressbar
	 * <p>
	 */
	private void hideProgress() {
		retorelist_Content.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * <p>
	 * Description:初始化所有控件
	 * <p>
	 */
	private void initView() {
		retorelist_Content = (LinearLayout) findViewById(R.id.resotrelist_content);
		progressBar = (RelativeLayout) findViewById(R.id.restorelist_progressRoot);
		ll_bg = (LinearLayout) findViewById(R.id.restore_edit_bg);
		tv_allrestore = (TextView) findViewById(R.id.rl_allrestore);
		tv_allfee = (TextView) findViewById(R.id.rl_allfee);
		bt_search = (Button) findViewById(R.id.rl_search);
		et_input = (EditText) findViewById(R.id.rl_input);
		// Placeholders shown until countTOTAL and countTOTALFee overwrite them.
		tv_allrestore.setText("0");
		tv_allfee.setText("0.00");
		handleBTN();
		et_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Acts only when the field becomes blank. mMemory is emptied at once; two seconds
				// later, on the main thread, the shown list is emptied, a fresh background load is
				// started if mMemory is still empty, and message 2 redraws. That load later posts
				// its own message 1.
				if (et_input.getText().toString().trim().length() <= 0) {
					if (null != mMemory) {
						mMemory.clear();
					}
					if (null != myAdapter) {
						myAdapter.notifyDataSetChanged();
					}
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							detailsSearch = false;
							if (null != mSearchData && mSearchData.size() > 0) {
								mSearchData.clear();
							}

							if (null != mMemory) {
								Log.e("qszffs", mMemory.toString());
								System.out.println(mMemory.size());
							}
							if (null != mMemory && mMemory.size() == 0) {
								backSearchData();
							}
							sendMessage(2);
						}
					}, 2000);
				}
			}
		});
		et_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					// Swaps the input background drawable to match the focus state.
					ll_bg.setBackgroundResource(R.drawable.input_bg_foc);
				} else {
					ll_bg.setBackgroundResource(R.drawable.input_bg_def);
				}
			}
		});
	}

	/**
	 * <p>
	 * Description:从存储数据中取出搜索到的数据
	 * <p>
	 */
	private List<Map<String, String>> captureDataFromMemmory() {
		// Matching here is a case-sensitive substring test on code or name; an empty keyword
		// matches every row. mMemory must not be null, because its size is read straight away.
		String keyWord = et_input.getText().toString().trim();
		int size = getmMemory().size();// 从寄存器中获取上次的记录
		if (null != mSearchData) {//这里每次清空搜索队列中的数据
			mSearchData = null;
			// The posted message 1 is handled only after the current handler call returns, and by
			// then handDestailSearch has already installed a new mSearchData.
			sendMessage(1);
		}
		mSecondData = new ArrayList<Map<String, String>>();
		for (int i = 0; i < size; i++) {
			if (mMemory.get(i).get("code").toString().contains(keyWord)
					|| mMemory.get(i).get("name").toString().contains(keyWord)) {
				mSecondData.add(mMemory.get(i));
			}
		}
		return mSecondData;
	}

	/**
	 * <p>
	 * Description:处理搜索按钮点击方法
	 * <p>
	 */
	private void handleBTN() {
		// A blank field is ignored. The shown list is cleared at once on the main thread. searchDB
		// then runs on a new Timer thread after 1 ms, so the query stays off the main thread, and
		// its results come back through message 2.
		bt_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_input.getText().toString().trim().length() != 0) {
					Log.e("SSSSSSSSSSSSSEEEEEEEEEEEEEEEE", "------------------");
					if (null != mSearchData) {
						mSearchData.clear();
						myAdapter.notifyDataSetChanged();
					}
					final Timer t = new Timer();
					t.schedule(new TimerTask() {

						@Override
						public void run() {
							searchDB(et_input.getText().toString().trim());
							t.cancel();
						}
					}, 1);

				}
			}
		});
	}

	/**
	 * <p>
	 * Description:listView显示方法
	 * <p>
	 */
	private void displayLV() {
		// The adapter is attached again on every call; getAdapterInstance creates one adapter
		// lazily and then reuses it.
		mListView.setAdapter(getAdapterInstance());
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * <p>
	 * Description:初始化adapter
	 * <p>
	 */
	private MyAdapter getAdapterInstance() {
		if (null == this.myAdapter) {
			myAdapter = new MyAdapter(ctx);
		}
		return this.myAdapter;
	}

	/**
	 * <p>
	 * Description:检索数据库之前的处理的方法,如果从内存数据中能得到数据则判定为是要检索出内存顶上的数据,如果不行
	 * 就默认要查询数据库中的数据进行添加
	 * <p>
	 */
	private void searchDB(String keyWord) {
		Log.e("KKKK", "----");
		// Searches narrow step by step: captureFromMemory replaces mMemory with its matches, so
		// the next search only looks within them, and it falls back to the database when nothing
		// matches.
		if (null != mMemory && mMemory.size() > 0) {
			captureFromMemory(keyWord);
		} else {
			searchbyone(keyWord);
		}
	}

	/**
	 * <p>
	 * Description:查询数据库中的数据并封装到列表中
	 * <p>
	 */
	private void searchbyone(String keyWord) {
		// 转义单引号,避免关键字破坏SQL语句
		String safeKeyWord = keyWord.replace("'", "''");
		// Matches the keyword anywhere in either the name or the code, limited to the logged-in
		// merchant and store. It uses the same grouping and sums as the initial load; parseCorsor
		// ignores the extra wh_freserve column.
		String sql = " SELECT wh_buyprice,sum(wh_reserve) as wh_reserve,wh_freserve,sum(wh_freserve+wh_reserve+wh_rreserve) as left,wh_prodcode,wh_prodname,sum((wh_reserve+wh_freserve+wh_rreserve)*wh_buyprice) as costfee FROM DT_Warehouse"
				+ " where (wh_prodname LIKE '%"
				+ safeKeyWord
				+ "%' OR wh_prodcode  LIKE '%"
				+ safeKeyWord
				+ "%')   and  wh_merchantid = "
				+ StepsJuage.loginInfo().getInt("merchantid")
				+ " and wh_storeid= "
				+ StepsJuage.loginInfo().getInt("storeid")
				+ "     group  by wh_prodcode  ";
		Cursor cur = null;
		try {
			cur = getDHinstance().Select(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Message 2 is posted only when rows were found; with no rows, the list stays as the
		// search button left it, cleared.
		if (cur != null && cur.getCount() > 0) {
			parseCorsor(cur);
			sendMessage(2);
			Log.e("qq", mMemory.toString());
		}
		if (cur != null)
			cur.close();
		// Only the underlying database is closed and dh stays set; closeDB later sees it closed
		// and just drops it.
		if (dh != null)
			dh.getDb().close();
	}

	/**
	 * <p>
	 * Description:从内存中进行数据检索
	 * <p>
	 */
	private void captureFromMemory(String keyWord) {
		// Both sides are upper-cased, so the test ignores case; for example, keyword "ab" matches
		// code "XAB1".
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (int i = 0; i < mMemory.size(); i++) {
			System.out.println();
			if (mMemory.get(i).get("code").toString().toUpperCase()
					.contains(keyWord.toUpperCase())
					|| mMemory.get(i).get("name").toString().toUpperCase()
							.contains(keyWord.toUpperCase())) {
				data.add(mMemory.get(i));
				Log.e("FUCK", data.toString());
			}
		}
		// On any match, mMemory becomes the list of matches; otherwise the keyword is run against
		// the database. data is never null here.
		if (data != null && data.size() > 0) {
			mMemory.clear();
			mMemory = data;
			sendMessage(2);
		} else {
			searchbyone(keyWord);
		}
	}

	/**
	 * @param cursor
	 * @return 查询数据库中的数据并封装到列表中 <p>
	 * Description: To parse  the Select command 
	 */
	private List<Map<String, String>> parseCorsor(Cursor cursor) {
		// Always starts a fresh mMemory. Each row map gets the keys code, name, purchase, money
		// and left only for columns the query returned. Values are read with getString, so the
		// summed numbers are stored as text. The adapter never reads "purchase".
		mMemory = new ArrayList<Map<String, String>>();
		while (cursor.moveToNext()) {
			Map<String, String> mm = new HashMap<String, String>();
			if (cursor.getColumnIndex("wh_prodcode") != -1) {
				mm.put("code",
						cursor.getString(cursor.getColumnIndex("wh_prodcode")));
			}
			if (cursor.getColumnIndex("wh_prodname") != -1) {
				mm.put("name",
						cursor.getString(cursor.getColumnIndex("wh_prodname")));
			}
			if (cursor.getColumnIndex("wh_reserve") != -1) {
				mm.put("purchase",
						cursor.getString(cursor.getColumnIndex("wh_reserve")));
			}

			if (cursor.getColumnIndex("costfee") != -1) {
				mm.put("money",
						cursor.getString(cursor.getColumnIndex("costfee")));
			}
			if (cursor.getColumnIndex("left") != -1) {
				mm.put("left",
						cursor.getString(cursor.getColumnIndex("left")));
			}
			mMemory.add(mm);
		}
		Log.e("AAALL", mMemory.toString());
		System.out.println(mMemory.size() + "---->");
		return mMemory;
	}

	/**
	 * <p>
	 * Description:关闭游标
	 * <p>
	 */
	private void closeCursor(Cursor cur) {
		if (cur != null)
			cur.close();
	}

	/**
	 * <p>
	 * Description:查询商品的购买总量
	 * <p>
	 */
	private int searchPuchaseNumber(String code) {
		// Opens its own helper, separate from dh. It is called from getView for each row being
		// bound, so every visible row runs this query on the main thread. The SQL is not grouped,
		// so it returns a single aggregate row.
		int number = 0;
		String sql = "select  sum(pp_buyamount)  as amount,pp_prodname,pp_prodcode from DT_ProductPurchase where pp_prodcode='"
				+ code + "'";
		DatabaseHelper helper = new DatabaseHelper(ctx);
		Cursor cursor = helper.Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("amount") != -1) {
				number = cursor.getInt(cursor.getColumnIndex("amount"));
			}
		}
		cursor.close();
		helper.getDb().close();
		helper.close();
		return number;
	}

	/**
	 * <p>
	 * Description:计算总库存
	 * <p>
	 */
	private void countTOTAL() {
		// Sums only wh_freserve across the store's rows. This differs from the per-product "left"
		// sum, which also adds wh_reserve and wh_rreserve.
		int TOATAL = 0;
		String sql = "Select sum(wh_freserve) as counts from DT_Warehouse "
				+ " where  wh_merchantid = "
				+ StepsJuage.loginInfo().getInt("merchantid")
				+ " and wh_storeid= "
				+ StepsJuage.loginInfo().getInt("storeid") + " ";
		Cursor cur = getDHinstance().Select(sql);
		if (cur != null) {
			while (cur.moveToNext()) {
				if (cur.getColumnIndex("counts") != -1) {
					TOATAL = cur.getInt(cur.getColumnIndex("counts"));
				}
			}
		}
		closeCursor(cur);
		closeDB();
		tv_allrestore.setText(String.valueOf(TOATAL));
	}

	/**
	 * <p>
	 * Description:关闭db
	 * <p>
	 */
	private void closeDB() {
		// The helper is closed only if its database is still open, but dh is cleared either way. A
		// database already closed elsewhere, as in searchbyone, is just dropped.
		if (null != dh) {
			if (dh.getDb().isOpen()) {
				dh.getDb().close();
				dh.close();
			}
			dh = null;
		}
	}

	/**
	 * <p>
	 * Description:用来统计总的货款
	 * <p>
	 */
	private void countTOTALFee() {
		// Uses the same cost formula as costfee, but over all products. Example: rows (price 2,
		// reserves 1,3,0) and (price 5, reserves 0,0,2) give 8+10=18 before
		// StepsJuage.changeNumber formats it. dh stays open until the next getDHinstance or
		// closeDB call.
		String sql = " select sum(wh_buyprice*(wh_reserve+wh_freserve+wh_rreserve)) as count from DT_Warehouse"
				+ "   where  wh_merchantid = "
				+ StepsJuage.loginInfo().getInt("merchantid")
				+ " and wh_storeid= " + StepsJuage.loginInfo().getInt("storeid");
		Cursor cursor = getDHinstance().Select(sql);
		Log.e("计算占用货款", sql);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				if (cursor.getColumnIndex("count") != -1) {
					tv_allfee.setText(""
							+ StepsJuage.changeNumber(Double.valueOf(cursor.getDouble(cursor
									.getColumnIndex("count")))));
				}
			}
		}
		closeCursor(cursor);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static mMemory means a later instance does not start with these cached
		// rows.
		mListView = null;
		myAdapter = null;
		mMemory = null;
		closeDB();
		appManager.finishActivity(this);
	}

	/**
	 * <p>
	 * Description:发消息给主线程
	 * <p>
	 */
	private void sendMessage(int msg) {
		// Callable from the Timer threads, because the handler delivers the message on the main
		// looper.
		Message msgs = new Message();
		msgs.what = msg;
		mHandler.sendMessage(msgs);
	}

	public List<Map<String, String>> getmSearchData() {
		return mSearchData;
	}

	// The list created here is overwritten at once, so the field ends up holding the given
	// argument, null included.
	public void setmSearchData(List<Map<String, String>> mSearchData) {
		if (null == this.mSearchData) {
			this.mSearchData = new ArrayList<Map<String, String>>();
		}
		this.mSearchData = mSearchData;
	}

	public static List<Map<String, String>> getmMemory() {
		return mMemory;
	}

	// Same pattern as setmSearchData: the static field ends up holding whatever list was passed
	// in.
	public static void setmMemory(List<Map<String, String>> mMemory) {
		if (null == RestoreList.mMemory) {
			RestoreList.mMemory = new ArrayList<Map<String, String>>();
		}
		RestoreList.mMemory = mMemory;
	}

	/**
	 * <p>
	 * Description:适配器
	 * <p>
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public MyAdapter(Context context) {
			// Inflates with the application context held in ctx.
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads mSearchData directly, so that list must not be null whenever the list view
			// asks for the count.
			return mSearchData.size();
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
		public View getView(int location, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.restorelistview, null);
				holder.lv_left_num = (TextView) convertView
						.findViewById(R.id.rl_lv_left_number);
				holder.lv_pur_num = (TextView) convertView
						.findViewById(R.id.rl_lv_pur_number);
				holder.lv_fee = (TextView) convertView
						.findViewById(R.id.rl_lv_left_fee);
				holder.lv_name = (TextView) convertView
						.findViewById(R.id.rl_lv_name);
				holder.lv_code = (TextView) convertView
						.findViewById(R.id.rl_lv_code);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Fields are set only for an index inside mSearchData; otherwise a recycled row keeps
			// its old texts. The purchase column is queried from DT_ProductPurchase rather than
			// read from the row map.
			if (null != mSearchData && mSearchData.size() > 0
					&& location < mSearchData.size()) {
				holder.lv_left_num.setText(mSearchData.get(location)
						.get("left").toString());
				holder.lv_pur_num.setText(searchPuchaseNumber(
						mSearchData.get(location).get("code").toString())
						+ "");
				holder.lv_fee.setText(mSearchData.get(location).get("money")
						.toString());
				holder.lv_name.setText(mSearchData.get(location).get("name")
						.toString());
				holder.lv_code.setText(mSearchData.get(location).get("code")
						.toString());
			}
			return convertView;
		}

	}

	// Kept in the row view's tag so that recycled rows skip the findViewById calls.
	private class ViewHolder {
		private TextView lv_left_num = null;
		private TextView lv_pur_num = null;
		private TextView lv_fee = null;
		private TextView lv_name = null;
		private TextView lv_code = null;
	}

	// Stops the list's refresh and load-more indicators once a batch has been appended.
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	// Left empty because pull-to-refresh is switched off in onCreate.
	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Waits one second, then, on the main thread, appends the next batch and ends the loading
		// indicator.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				insertDatas();
				myAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 1000);
	}

	protected void insertDatas() {
		// In normal mode, a list of at most five rows is copied whole and load-more is switched
		// off. Example with 12 rows: the first call copies rows 0-4 (start becomes 5) and the
		// second copies 5-9. On the third, 12-10=2 is less than 5, so j=12%5=2 copies rows 10 and
		// 11 and load-more is switched off.
		if (null != mMemory && mMemory.size() > 0) {
			if (null == mListView) {
				mListView = (XListView) findViewById(R.id.rl_listview);
			}
			mListView.setPullLoadEnable(true);
			int length = mMemory.size();
			if (!detailsSearch) {
				Log.e("QQQ", "-----------------------------------");
				if (length <= 5) {
					for (int p = 0; p < length; p++) {
						if (start < length) {
							mSearchData.add(mMemory.get(start));
							if (start == length - 1) {
								mListView.setPullLoadEnable(false);
							}
							start++;
						}
					}
					mListView.setPullLoadEnable(false);
				} else if (length > 5) {
					Log.e("F", "start-->" + start);
					mListView.setPullLoadEnable(true);
					if (length - start < 5) {
						int j = length % 5;
						for (int q = 0; q < j; q++) {
							if (start < mMemory.size()) {
								mSearchData.add(mMemory.get(start));
								System.out.println("~saddxxxsaasdad" + start);
								start++;
							}
						}
						mListView.setPullLoadEnable(false);
					} else {
						int temp = 5;
						for (int p = 0; p != temp; p++) {
							if (start < length) {
								mSearchData.add(mMemory.get(start));
								if (start == length - 1) {
									mListView.setPullLoadEnable(false);
								}
								start++;
							}
						}
					}
				}
			} else {
				// Detail mode pages from mSecondData instead, with load-more switched off. When
				// there are fewer than five matches, the shown list is replaced outright and the
				// method returns early.
				Log.e("详情查询", "--");
				mListView.setPullLoadEnable(false);
				if (null != mSecondData && mSecondData.size() > 0) {
					int length2 = mSecondData.size();
					if (start + 5 < length2) {
						Log.e("Q", "fuck---");
						int l = 5;
						for (int i = 0; i != l; i++) {
							start++;
							mSearchData.add(mSecondData.get(start));
						}
					} else {
						if (length2 < 5) {
							System.out.println("-length->" + length);
							mSearchData.clear();
							for (int p = 0; p < length2; p++) {
								System.out.println(start + "-->");
								System.out.println(mSecondData.get(start));
								mSearchData.add(mSecondData.get(start));
								if (start == length2 - 1) {
									break;
								}
								start++;
							}
							return;
						}
						Log.e("Q", "fuck--xxx-");
						int j = length2 % 5;
						for (int q = 0; q < j; q++) {
							start++;
							mSearchData.add(mSecondData.get(start));
						}
					}
					if (length2 - 1 == start) {
						mListView.setPullLoadEnable(false);
					}
				}
			}
		} else {
			// With no rows in memory there is nothing left to load, so load-more is switched off.
			mListView.setPullLoadEnable(false);
		}
	};

}
