/*
 * Hosts one section of the app chosen by the MODULE_KEY intent extra and shows its pages in a
 * ViewPager, with a row of slide-menu tabs above them. getPagesLists and getPagesTitles return
 * parallel arrays for the module, where index i is both the pager position and the tab index.
 * AppSectionsPagerAdapter builds each page's fragment from its name and records it in
 * mFragmentListener under its position. A tab tap or a swipe ends in onPageSelected, which
 * highlights the tab, notifies the registered fragments and hides the keyboard. mModule, mPage,
 * mPagesList and mPagesTitles are static, so their values carry over into the next Main instance.
 */
package veltatia.salewell.mobile.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.pages.sql.MerchantUser;

/**
 * 页面容器--主框架
 * 按所在栏目动态组合显示界面
 */
public class Main extends FragmentActivity {

	/**
	 * Key used both for the incoming intent extra and for the arguments given to each fragment;
	 * the MODULE_* values 0 to 5 are the keys of the lookup tables below.
	 */
	public static final String MODULE_KEY	= "veltatia.salewell.mobile.pages.Main.module_key";
	public static final int MODULE_PURCHASE	= 0;										//进货
	public static final int MODULE_SALES	= 1;										//销售
	public static final int MODULE_RESERVE	= 2;										//预定
	public static final int MODULE_REPORT	= 3;										//统计
	public static final int MODULE_MORE		= 4;										//更多
	public static final int MODULE_SETTING	= 5;										//设置
	public static final String PAGE_KEY = "veltatia.salewell.mobile.pages.Main.page_key";
	public static final String CLASS_KEY = "veltatia.salewell.mobile.pages.Main.class_key";
	/**
	 * -1 matches no table entry, so if no intent ever supplied a module, the page list is empty
	 * and the pager shows nothing.
	 */
	public static int mModule				= -1;										//所在栏目
	/**
	 * The order of names fixes both the pager position and the tab index, and mPagesTitles must
	 * list its titles in the same order.
	 */
	public static String mPagesList[]		= null;										//该栏目页列表
	public static int mPagesTitles[]		= null;
	public static int mPage					= 0;										//所在页
	private LinearLayout lSlideMenuLayout;												//侧边栏容器
	/**
	 * Records the array this instance installed, so releaseResources clears the shared static
	 * lists only while they still belong to this instance.
	 */
	private String mOwnPagesList[]		= null;
	/**
	 * Keyed by pager position; getItem replaces the entry whenever it creates that position's
	 * fragment again.
	 */
	private SparseArray<OnSlideMenuChangeListener> mFragmentListener = new SparseArray<OnSlideMenuChangeListener>();//分页面侧边栏点击或侧滑时事件监听
	private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	public ViewPager mViewPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// When the extra is absent, the static value left by an earlier instance stays in use.
		if (getIntent().hasExtra(MODULE_KEY))				//判断是否有模块缓存数据
			mModule = getIntent().getIntExtra(MODULE_KEY, mModule);
		//进货模块使用 main_filter 布局
		if (mModule == MODULE_PURCHASE) 	setContentView(R.layout.main_filter);
		else 							 setContentView(R.layout.main);
		UserAuth.validToLogin(this);			//检查是否登录
		lSlideMenuLayout = (LinearLayout)findViewById(R.id.main_slidemenu);
		if (getIntent().hasExtra(PAGE_KEY)) 	//判断是否携带所在页数据
			mPage = getIntent().getIntExtra(PAGE_KEY, mPage);
		// The lists must be set before the adapter is attached, because getCount and getItem read
		// mPagesList.
		mPagesList = getPagesLists(mModule);
		mOwnPagesList = mPagesList;
		mPagesTitles = getPagesTitles(mModule);
		
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
		
		mViewPager = (ViewPager)findViewById(R.id.main_pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		
		mViewPager.setOnPageChangeListener(
				new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {					
						Log.e("position",""+position);
			            mPage = position;	
		                setMenuChange(position);
		                setSlideMenuChange(position);
		                closeSoftInput();
					}								
				});
			
		// Runs after the adapter is attached, because initMenu calls setCurrentItem on the pager.
		initMenu();
		
		
	}
	
	/**
	 * A super user gets a fourth AuthCode page; getModuleReportTitles must test the same condition
	 * so the names and titles stay the same length.
	 */
	private static String[] getModuleReportPages(){
		String moduleReportPager[] = {"SalesRevenue","CostReport","SaleRange"};
		if (UserAuth.validLogin()) {
			int usertype = UserAuth.getLoginInfo().getInt("usertype");
			if (usertype==MerchantUser.VALUE_KEY_USERTYPE_SUPER) {
				String moduleReportPagerTemp[]={"SalesRevenue","CostReport","SaleRange","AuthCode"};
				moduleReportPager =moduleReportPagerTemp;
			}
		}
		return moduleReportPager;
	}
	
	/**
	 * The table is rebuilt on each call, so report pages follow the current login; an unknown
	 * module such as -1 yields an empty array rather than null.
	 */
	public static String[] getPagesLists(int module){
		SparseArray<String[]> pages = new SparseArray<String[]>();
		pages.put(MODULE_PURCHASE,new String[]{"Purchase","ProductManager"});
		pages.put(MODULE_SALES,new String[]{"Sales","Member"});
		pages.put(MODULE_RESERVE,new String[]{"PagesOne","PagesTwo"});
		pages.put(MODULE_REPORT,getModuleReportPages());
		pages.put(MODULE_MORE,new String[]{"StaffManagement","BaseInfo","HardwarePlan","Abouts"});
        pages.put(MODULE_SETTING, new String[]{"SystemsSetting","LeshuaSetting"
        });
		return pages.get(module,new String[]{});
	}
	
	public static int[] getModuleReportTitles(){
		int moduleReportTitle[] = {R.string.saletitle_revenue,R.string.saletitle_cost,R.string.saletitle_range};
		if (UserAuth.validLogin()) {
			if (UserAuth.getLoginInfo().getInt("usertype")==MerchantUser.VALUE_KEY_USERTYPE_SUPER) {
				int moduleReportTitleTemp[] = {R.string.saletitle_revenue,R.string.saletitle_cost,R.string.saletitle_range,R.string.title_activity_auth_code};
				moduleReportTitle = moduleReportTitleTemp;
			}
		}
		return moduleReportTitle;
	}
	
	/**
	 * Runs in parallel with getPagesLists, one string resource per page; the reserve module
	 * repeats its module title for both pages.
	 */
	public static int[] getPagesTitles(int module){
		SparseArray<int []> titles = new SparseArray<int []>();
		titles.put(MODULE_PURCHASE,new int []{R.string.title_activity_purchase,R.string.title_activity_product_manager});
		titles.put(MODULE_SALES,new int []{R.string.title_activity_sales,R.string.title_activity_member});
		titles.put(MODULE_RESERVE,new int []{R.string.module_reserve_title,R.string.module_reserve_title});
		titles.put(MODULE_REPORT,getModuleReportTitles());
		titles.put(MODULE_MORE, new int []{
				R.string.title_activity_staff_management,
				R.string.title_activity_base_info,
				R.string.title_activity_hardwarePlan,
				R.string.title_activity_abouts
		});
		titles.put(MODULE_SETTING, new int []{
				R.string.systemsSetting_title,
				R.string.leshuaSetting_title
		});
		return titles.get(module,new int []{});
	}
	
	/**
	 * Returns -1 for a module outside 0 to 5.
	 */
	public static int getModuleTitles(int module){
		SparseIntArray titles = new SparseIntArray();
		titles.put(MODULE_PURCHASE, R.string.module_purchase_title);
		titles.put(MODULE_SALES, R.string.module_sales_title);
		titles.put(MODULE_RESERVE, R.string.module_reserve_title);
		titles.put(MODULE_REPORT, R.string.module_report_title);
		titles.put(MODULE_MORE, R.string.module_more_title);
		titles.put(MODULE_SETTING, R.string.module_setting_title);
		return titles.get(module,-1);
	}
	
	/**
	 * Adds one tab per page, each with weight 1 so all tabs share the width equally; the index
	 * stored as the tag is what the click handler reads.
	 */
	private void initMenu(){
		LinearLayout menuLinerLayout=null;
		for(int i=0;i<mPagesList.length;i++){
			menuLinerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.slidemenu_item, null);
			TextView tv = (TextView) menuLinerLayout.getChildAt(0);
			tv.setTag(i);
			tv.setText(mPagesTitles[i]);
			lSlideMenuLayout.addView(menuLinerLayout);
			menuLinerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			tv.setOnClickListener(SlideMenuOnClickListener);	//单击
		}
		Log.e("mPage",""+mPage);
		mViewPager.setCurrentItem(mPage);
		//当前页为0时setCurrentItem不会触发onPageSelected，因此手动设置菜单状态
		if(mPage==0)
			setMenuChange(mPage);
		
	}
	
	/**
	 * A tap on the tab that is already current does nothing; any other tap moves the pager and
	 * sets the highlight at once, without waiting for onPageSelected.
	 */
	View.OnClickListener SlideMenuOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tag = (Integer)v.getTag();
			if(v.isClickable()&&tag!=Main.mPage){
				mViewPager.setCurrentItem(tag);
				setMenuChange(tag);
			}
		}
	};

	/**
	 * The parameter hides the static mPage. With three pages and an argument of 1, tab 1 gets the
	 * selected background and tabs 0 and 2 are cleared.
	 */
	public void setMenuChange(int mPage){
		if(mPagesList!=null){
			for(int i=0;i<mPagesList.length;i++)
				if(mPage == i)
					setMenuBackground(i,R.drawable.slidemenu_bg_on);
				else
					setMenuBackground(i,0);
		}			
	}
	
	/**
	 * Calls onSlideMenuSelected on the fragment whose key equals the new position and
	 * onSldeMenuUnSelected on every other registered fragment.
	 */
	private void setSlideMenuChange(int mPage){
		if(mFragmentListener!=null){
			for(int i=0;i<mFragmentListener.size();i++)
				if(mFragmentListener.valueAt(i)!=null){
					if(mPage == mFragmentListener.keyAt(i))
						mFragmentListener.valueAt(i).onSlideMenuSelected();
					else
						mFragmentListener.valueAt(i).onSldeMenuUnSelected();
				}
		}
	}
	
	/**
	 * A drawable of 0 removes the background; index must be below the number of tabs added by
	 * initMenu.
	 */
	private void setMenuBackground(int index, int drawable){
		TextView tv = (TextView) ((LinearLayout)lSlideMenuLayout.getChildAt(index)).getChildAt(0);
		if (drawable == 0) 
			tv.setBackgroundDrawable(null);
		else 
			tv.setBackgroundDrawable(getResources().getDrawable(drawable));
	}
	
	//-----------------释放资源-------
	private void releaseResources(){
		mFragmentListener.clear();
		mFragmentListener	= null;
		// This is an identity check; if a newer Main has already replaced the static lists, they
		// are left untouched.
		if (mPagesList == mOwnPagesList) {
			mPagesList			= null;
			mPagesTitles		= null;
		}
		mOwnPagesList		= null;
		mAppSectionsPagerAdapter	= null;
		mViewPager.removeAllViews();
		mViewPager			= null;
		lSlideMenuLayout.removeAllViews();
		lSlideMenuLayout	= null;
	}
	
	@Override
	protected void onDestroy() {
		releaseResources();
		System.gc();
		super.onDestroy();
	}
		
	/**
	 * 关闭系统键盘
	 */
	private void closeSoftInput(){
		InputMethodManager inputMethodManager;
		// Does nothing when no view has focus or the focused view has no window token.
		if(getCurrentFocus()!=null&&getCurrentFocus().getWindowToken()!=null){
			inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 点击空白区域自动隐藏软键盘
		if (event.getAction() == MotionEvent.ACTION_DOWN) {// MotionEvent.ACTION_DOWN 手指接触屏幕的瞬间
			closeSoftInput();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean flag = false;		 
         // Every first press of Back is consumed by returning true. Only on the first page of the
         // purchase module does it open Index and finish; on other pages it does nothing. Repeated
         // presses from a held key go to the default handling.
         if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
             if (mModule == Main.MODULE_PURCHASE && mPage == 0){
            	System.out.println("我相死!");
         		Intent mIntent = new Intent();
         		mIntent.setClass(getApplicationContext(), Index.class);	
     			startActivity(mIntent);
     			finish();
     			
             }
             flag = true;
         } else {
             flag = super.onKeyDown(keyCode, event);
         }		 	 
		return flag;
	}
	
	public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			String page = mPagesList[i];
			Log.e("getItem",""+i);
			switch(mModule){
			case MODULE_PURCHASE:					//进货
				if (page.equals("Purchase")) {
					mFragmentListener.put(i, new Purchase());
				}else if (page.equals("ProductManager")) {
					mFragmentListener.put(i, new ProductManager());
				}				
				break;
			case MODULE_SALES:						//销售
				if (page.equals("Sales")) {
					mFragmentListener.put(i, new Sales());
				}else if (page.equals("Member")) {
					mFragmentListener.put(i, new Member());
				}
				break;
			case MODULE_RESERVE:					//预定
				break;
			case MODULE_REPORT:						//报表
				if (page.equals("SalesRevenue")) {
					mFragmentListener.put(i, new ReportSalesRevenue());
				}else if (page.equals("SaleRange")) {
					mFragmentListener.put(i, new ReportSalesRange());
				}else if (page.equals("CostReport")) {
					mFragmentListener.put(i, new ReportCost());
				}else if (page.equals("AuthCode")) {
					mFragmentListener.put(i, new AuthCode());
				}
				break;
				
			case MODULE_MORE:						//更多
				if (page.equals("StaffManagement")) {
					mFragmentListener.put(i, new StaffManagement());
				}else if (page.equals("BaseInfo")) {
					mFragmentListener.put(i, new BaseInfo());
				}else if (page.equals("HardwarePlan")) {
					mFragmentListener.put(i, new HardwarePlan());
				}else if (page.equals("Abouts")) {
					mFragmentListener.put(i, new Abouts());
				}				
				break;
			case MODULE_SETTING:					//设置
				if (page.equals("SystemsSetting")) {
					mFragmentListener.put(i, new SystemsSetting());
				}else if (page.equals("LeshuaSetting")) {
					mFragmentListener.put(i, new LeshuaSetting());
				}
				break;								        
			}
			Log.e("mFragmentListener.size()",""+mFragmentListener.size());
			if(mFragmentListener.get(i,null)!=null){
				Bundle args = new Bundle();
				args.putInt(MODULE_KEY, mModule);
				// Carries the current page at the time of creation, which can differ from the
				// fragment's own position; the fragment's position is passed separately as "tag".
				args.putInt(PAGE_KEY, mPage);
				args.putInt("tag", i);
				fragment = (Fragment) mFragmentListener.get(i);
				fragment.setArguments(args);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// This is 0 after releaseResources has cleared the list.
			return mPagesList==null	?	0
			:	mPagesList.length;
		}
	}
	//侧边栏点击和滑动事件的监听器
	public interface  OnSlideMenuChangeListener{
		/**
		 * Called from setSlideMenuChange when this fragment's position becomes the current page.
		 */
		public void onSlideMenuSelected();//侧边栏获取焦点时
		/**
		 * Called from setSlideMenuChange for every registered fragment whose position is not the
		 * current page.
		 */
		public void onSldeMenuUnSelected();//侧边栏失去焦点时
	}
}
