/*
 * Shows a list of products read from the local database, with two tappable counts (all products
 * and products without a fixed price), a search box and a slide-out filter pane holding three
 * lists. Taps, lifecycle callbacks and pane moves start an asyncTask with an integer key. Its
 * doInBackground runs the matching query into the shared field mProductList or mFilterProduct, and
 * onPostExecute redraws the views and records the new mCurrListState. Tapping a row opens
 * ProductPricing for a result, and onActivityResult reloads the list when that screen reports an
 * edit. Picking a row in the filter pane stores its product code as the tag of the title-bar
 * filter button, and screenMoveRight turns that tag into a search.
 */
package veltatia.salewell.mobile.pages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.ScreenSize;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.lib.MovePager;
import veltatia.salewell.mobile.pages.sql.ProductDetail;
import veltatia.salewell.mobile.pages.sql.ProductPurchase;
import veltatia.salewell.mobile.pages.sql.ProductPurchaseJoinProductDetail;
import veltatia.salewell.mobile.pages.sql.WarehouseJoinProductDetail;
import veltatia.salewell.mobile.pages.sql.WarehouseJoinProductPurchase;

/**
 * Implements Main.OnSlideMenuChangeListener so the host can report when this page is shown or
 * hidden, and MovePager.ScreenMoveListener so the filter pane can report when it slides either
 * way.
 */
public class ProductManager extends Fragment implements Main.OnSlideMenuChangeListener,MovePager.ScreenMoveListener
{
	/**
	 * Which data the main list holds. It is set in onPostExecute or taken back from
	 * ProductPricing's result and sent to ProductPricing with each row. A tap on a count is
	 * skipped when that count's list is already shown.
	 */
	public static final int LISTSTATE_UNFIX = 0;
	public static final int LISTSTATE_FIX = 1;
	public static final int LISTSTATE_SEARCH = 2;
	public static final int LISTSTATE_ALL = -1;
	/**
	 * Task keys for asyncTask. The task also takes the resource ids R.id.productManager_search_btn
	 * and R.id.productManager_productount_unfix as keys, so those ids must differ from 1 to 4 for
	 * the switch in doInBackground to pick the right branch.
	 */
	private static final int ASYNCTASK_KEY_QUERYPRODUCT_LIST = 1;
	private static final int ASYNCTASK_KEY_QUERYFILTER_ALL = 2;
	private static final int ASYNCTASK_KEY_QUERYFILTER_UNFIX = 3;
	private static final int ASYNCTASK_KEY_QUERYFILTER_FIX = 4;
	/**
	 * Request code passed to startActivityForResult for ProductPricing and checked again in
	 * onActivityResult.
	 */
	private static final int RESULT_REQUEST_EDIT = 0;
	/**
	 * Which of the three filter sections is active. Filter buttons skip reloading when tapped for
	 * the active section, and FilterAdapter reads the checked row from the list this value names.
	 */
	private int mCurrFilterState = ASYNCTASK_KEY_QUERYFILTER_ALL;
	/**
	 * Static, so shared by every instance: mPage is this page's index from the arguments and mTag
	 * the requested index, and onResume only loads data when they match.
	 */
	private static int mPage;
	private static int mTag;
	private RelativeLayout lProgressRoot;
	private RelativeLayout lContent;
	private TextView vTotalProd;
	private TextView vUnfixProd;
	private EditText vSearch;
	private Button vSearchBtn;
	private ListView vList;
	private ListAdapter mAdater;
	private FilterAdapter mFilterAdater;
	private ImageButton vFilterButton;
	/**
	 * Static as well; the pane lives in the activity layout, and initView registers this fragment
	 * as its move listener.
	 */
	private static MovePager vFilterLayout;
	private Button vFilterAll;
	private Button vFilterUnfix;
	private Button vFilterFix;
	private ProgressBar vFilterLoadingAll;
	private ProgressBar vFilterLoadingUnfix;
	private ProgressBar vFilterLoadingFix;
	private ListView vFilterListAll;
	private ListView vFilterListUnfix;
	private ListView vFilterListFix;
	/**
	 * Rows behind the main list and the filter lists. Both adapters read these fields on every
	 * call, so once a query replaces a list, notifyDataSetChanged is all an adapter needs.
	 */
	private List<ContentValues> mProductList;
	private List<ContentValues> mFilterProduct;
	/**
	 * Read by asyncTask both on its worker thread and in onPostExecute; destory sets it so that
	 * late tasks leave the released views alone.
	 */
	private Boolean mDestroy=false;
	private Loading mLoading=null;
	private int mProductTotalCount = 0;
	private int mProductUnfixCount = 0;
	/**
	 * True once a full or unfixed-price query has returned at least one row. The search box
	 * watcher only restores the list after a cleared search when this is set.
	 */
	private Boolean isResetList=false;
	private int mCurrListState = LISTSTATE_ALL;
	/**
	 * True from onCreate until the first onResume, so onResume starts the initial load once per
	 * creation and not on every return to the page.
	 */
	private Boolean mLifeStateCreate=false;
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("ProductManager", "onCreate");
		mLifeStateCreate = true;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
	{
		Log.e("ProductManager", "onCreateView");
		View v= inflater.inflate(R.layout.product_manager, container,false);
		return v;
	}
	
	
	/**
	 * Resets the per-view state, because the fragment can get a new view after onDestroyView has
	 * run destory. getArguments() must be non-null here. The progress view shown below stays up
	 * until a full-list task finishes, since only that branch of onPostExecute calls hideProgress.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
		Log.e("ProductManager", "onActivityCreated");
        mDestroy=false;
        isResetList=false;
        mCurrListState = LISTSTATE_ALL;
        mProductTotalCount = 0;
    	mProductUnfixCount = 0;
    	
    	//获取Fragment页的标识
    	if(getArguments().containsKey("veltatia.salewell.mobile.pages.Main.page_key")){
    		mPage=getArguments().getInt("veltatia.salewell.mobile.pages.Main.page_key");
    	}
    	//标识调用值
    	if(getArguments().containsKey("tag")){
    		mTag=getArguments().getInt("tag");
    	}
    	
        initView();
        showProgress();
        setListAdapter();
    }

	
	/**
	 * Finds every view through the activity rather than the fragment's own view, because the
	 * title-bar filter button and the filter pane sit in the activity layout. Each clickable view
	 * gets its own Clicks instance, which acts on the view id.
	 */
	private void initView()
	{
		lProgressRoot=(RelativeLayout)getActivity().findViewById(R.id.productManager_progressRoot);
		lContent=(RelativeLayout)getActivity().findViewById(R.id.productManager_content);
		vTotalProd=(TextView)getActivity().findViewById(R.id.productManager_productount_total);
		vUnfixProd=(TextView)getActivity().findViewById(R.id.productManager_productount_unfix);
		vSearch=(EditText)getActivity().findViewById(R.id.productManager_search);
		vSearchBtn=(Button)getActivity().findViewById(R.id.productManager_search_btn);
		vList=(ListView)getActivity().findViewById(R.id.productManager_list);
		vFilterButton=(ImageButton)getActivity().findViewById(R.id.titlebar_filter);
		vFilterLayout=(MovePager)getActivity().findViewById(R.id.main_filter);
		vFilterAll=(Button)getActivity().findViewById(R.id.productManager_filter_all);
		vFilterUnfix=(Button)getActivity().findViewById(R.id.productManager_filter_unfix);
		vFilterFix=(Button)getActivity().findViewById(R.id.productManager_filter_fix);
		vFilterLoadingAll=(ProgressBar)getActivity().findViewById(R.id.productManager_filter_loading_all);
		vFilterLoadingUnfix=(ProgressBar)getActivity().findViewById(R.id.productManager_filter_loading_unfix);
		vFilterLoadingFix=(ProgressBar)getActivity().findViewById(R.id.productManager_filter_loading_fix);
		vFilterListAll=(ListView)getActivity().findViewById(R.id.productManager_filter_list_all);
		vFilterListUnfix=(ListView)getActivity().findViewById(R.id.productManager_filter_list_unfix);
		vFilterListFix=(ListView)getActivity().findViewById(R.id.productManager_filter_list_fix);
		
		vTotalProd.setOnClickListener(new Clicks());
		vUnfixProd.setOnClickListener(new Clicks());
		vSearchBtn.setOnClickListener(new Clicks());
		vFilterAll.setOnClickListener(new Clicks());
		vFilterUnfix.setOnClickListener(new Clicks());
		vFilterFix.setOnClickListener(new Clicks());
		serchTextClearWatch();
		
		// All three filter lists use single choice, so the ListView itself remembers the tapped
		// row, and FilterAdapter reads it back with getCheckedItemPosition.
		vFilterListAll.setItemsCanFocus(true);
		vFilterListAll.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		vFilterListUnfix.setItemsCanFocus(false);
		vFilterListUnfix.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		vFilterListFix.setItemsCanFocus(false);
		vFilterListFix.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		vFilterLayout.setmScreenMoveListener(this);
		vFilterButton.setOnClickListener(new View.OnClickListener() { //筛选按钮事件
			@Override
			public void onClick(View v) {
				vFilterLayout.snapToScreen(1, false);
			}
		});
		
		vFilterListAll.setOnItemClickListener(new ItemClicks());
		vFilterListUnfix.setOnItemClickListener(new ItemClicks());
		vFilterListFix.setOnItemClickListener(new ItemClicks());
	}
	
	
	private void clearSearchText()
	{
		vSearch.setText("");
	}
	
	
	/**
	 * Restores the full list when the search box is emptied after a search. Example: a search sets
	 * mCurrListState to LISTSTATE_SEARCH. Deleting the text then clears mProductList and calls
	 * onSlideMenuSelected, which sees the empty list and starts a full-list task. clearSearchText
	 * in onPostExecute does not loop back here, because that branch sets mCurrListState to
	 * LISTSTATE_ALL or LISTSTATE_UNFIX first.
	 */
	private void serchTextClearWatch()
	{
		vSearch.addTextChangedListener(new TextWatcher()
		{
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            
            @Override
            public void afterTextChanged(Editable s){
            	// Only a box that is empty after trimming counts; typing new text never starts a
            	// query by itself.
            	String search = ""+String.valueOf(s).trim();
            	if(search.length() <= 0 && isResetList && mCurrListState == LISTSTATE_SEARCH){
            		removeLoading();
            		mLoading = new Loading(getActivity(),vSearchBtn);
					mLoading.setText("正在恢复列表");
					mLoading.show();
            		clearProductList();
            		onSlideMenuSelected();
            	}
            }
        });
	}
	

	private void showProgress()
	{
		lProgressRoot.setVisibility(View.VISIBLE);
		lContent.setVisibility(View.GONE);
	}
	
	
	private void hideProgress()
	{
		lContent.setVisibility(View.VISIBLE);
		lProgressRoot.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.e("ProductManager", "onResume");
		// Reset here as well, so a view rebuilt after destory does not stay blocked from running
		// tasks.
		mDestroy=false;
		if(mLifeStateCreate && mPage == mTag){
			onSlideMenuSelected();
		}
		mLifeStateCreate = false;
	}
	
	
	private void showTips(String mesg)
	{
		Log.e("mesg", ""+mesg);
		new LSToast(getActivity(),mesg,0);
	}
	
	
	/**
	 * Each call opens a new helper; the query methods release it with dbDestory once their queries
	 * are done.
	 */
	private DatabaseHelper getDh(){
		return new DatabaseHelper(getActivity());
	}
	
	
	/**
	 * Closes the database handle first and then the helper that opened it.
	 */
	private void dbDestory(DatabaseHelper dh){
		dh.getDb().close();
		dh.close();
	}
	
	
	private void removeLoading()
	{
		// The instanceof test also covers null, so calling this with no dialog showing does
		// nothing.
		if(mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading=null;
		}
	}
	
	
	/**
	 * Opens its own helper only when given null, and closes the helper only when isClose is true.
	 * The list queries pass their open helper with false and close it after the list query.
	 */
	private void getTotalProductCount(DatabaseHelper dh,Boolean isClose)
	{
		if(dh == null){
			dh = getDh();
		}
		mProductTotalCount = ProductDetail.queryNum(dh.getDb());
		if(isClose){
			dbDestory(dh);
		}
		Log.e("getTotalProductCount", ""+mProductTotalCount);
	}
	
	
	/**
	 * The resource string holds a '*' where the count goes. start is the index of '*', and end
	 * adds the number of digits in the count. For example, a '*' at index 3 and 125 products give
	 * the styled range 3 to 6 in the replaced text.
	 */
	private void setTotalProductCount(Boolean underline)
	{
		String desc = getResources().getString(R.string.productManager_productount_total);
		int start = desc.indexOf("*");
		int end = start + (""+mProductTotalCount).length();
		vTotalProd.setText(
				getLightStyle(desc.replace("*", ""+mProductTotalCount), start, end, underline)
		);
	}
	
	
	private void getUnfixProductCount(DatabaseHelper dh,Boolean isClose)
	{
		if(dh == null){
			dh = getDh();
		}
		mProductUnfixCount = ProductPurchase.queryUnFixpriceNum(dh.getDb());
		if(isClose){
			dbDestory(dh);
		}
		Log.e("getUnfixProductCount", ""+mProductUnfixCount);
	}
	
	
	/**
	 * Works like setTotalProductCount, but leaves the text unchanged when the string has no '*'.
	 */
	private void setUnfixProductCount(Boolean underline)
	{
		String desc = getResources().getString(R.string.productManager_productount_unfix);
		int start = desc.indexOf("*");
		int end = start + (""+mProductUnfixCount).length();
		if(start != -1){
			vUnfixProd.setText(
					getLightStyle(desc.replace("*", ""+mProductUnfixCount), start, end, underline)
			);
		}
	}
	
	/**
	 * Makes [start, end) larger, red and bold, and underlines it when asked; the rest of str keeps
	 * the TextView's own style.
	 */
	private SpannableStringBuilder getLightStyle(String str,int start,int end,Boolean underline)
	{
		SpannableStringBuilder style = new SpannableStringBuilder(str);
		AbsoluteSizeSpan size = new AbsoluteSizeSpan((int)getResources().getDimension(R.dimen.text_size_large));
		style.setSpan(size,start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_fee)),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),start,end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		if(underline){
			style.setSpan(new UnderlineSpan(),start,end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);//下划线
		}
		return style;
	}
	
	
	/**
	 * Both counts are read through the one helper dh; the callers pass false and close dh after
	 * their list query.
	 */
	private void getProductCount(DatabaseHelper dh,Boolean isClose)
	{
		getTotalProductCount(dh,isClose);
		getUnfixProductCount(dh,isClose);
	}
	
	
	/**
	 * The flags choose which count is underlined. After a full-list load only the unfixed count is
	 * underlined, and after an unfixed load only the total is. The underline therefore marks the
	 * count whose tap would switch lists, because Clicks ignores a tap on the count for the list
	 * already shown.
	 */
	private void setProductCount(Boolean total,Boolean unfix)
	{
		setTotalProductCount(total);
		setUnfixProductCount(unfix);
	}
    
	
	/**
	 * Creates and attaches the main adapter once; later calls keep it, and callers follow with
	 * notifyDataSetChanged to show the new rows.
	 */
	private void setListAdapter()
	{
		if(mAdater == null){
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}
	}
	
	
	/**
	 * All three filter setters create the same single FilterAdapter, which onPostExecute then
	 * attaches to whichever filter list has just loaded.
	 */
	private void setAllFilterListAdapter()
	{
		if(mFilterAdater == null){
			mFilterAdater = new FilterAdapter(getActivity());
		}
	}
	
	
	private void setUnfixFilterListAdapter()
	{
		if(mFilterAdater == null){
			mFilterAdater = new FilterAdapter(getActivity());
		}
	}
	
	
	private void setFixFilterListAdapter()
	{
		if(mFilterAdater == null){
			mFilterAdater = new FilterAdapter(getActivity());
		}
	}
	
	
	/**
	 * Clears in place rather than dropping the reference, so an attached adapter sees zero rows
	 * until it is told about the replacement.
	 */
	private void clearProductList()
	{
		if(mProductList != null){
			mProductList.clear();
		}
	}
	
	
	private void clearFilterProductList()
	{
		if(mFilterProduct != null){
			mFilterProduct.clear();
		}
	}
	
	
	/**
	 * Runs on the asyncTask worker thread. Refreshes both counts and the full list through one
	 * helper; the counts are only shown later, by onPostExecute.
	 */
	private void queryProductList()
	{
		DatabaseHelper dh = getDh();
		getProductCount(dh,false);
		clearProductList();
		mProductList = WarehouseJoinProductPurchase.query(dh.getDb());
		if(mProductList != null && mProductList.size() > 0){
			isResetList = true;
		}
		dbDestory(dh);
		Log.e("mProductList", ""+mProductList);
	}
	
	
	/**
	 * Same flow as queryProductList, but fills the list with the products that have no fixed
	 * price.
	 */
	private void queryUnfixProductList()
	{
		DatabaseHelper dh = getDh();
		getProductCount(dh,false);
		clearProductList();
		mProductList = WarehouseJoinProductDetail.queryUnfixProduct(dh.getDb());
		if(mProductList != null && mProductList.size() > 0){
			isResetList = true;
		}
		dbDestory(dh);
		Log.e("mProductList", ""+mProductList);
	}
	
	
	private String getSearchText()
	{
		return vSearch.getText().toString().trim();
	}
	
	
	/**
	 * Looks products up by the trimmed search text; it neither refreshes the counts nor sets
	 * isResetList.
	 */
	private void searchProductList()
	{
		DatabaseHelper dh = getDh();
		clearProductList();
		mProductList = ProductPurchaseJoinProductDetail.queryProduct(dh.getDb(),getSearchText());
		dbDestory(dh);
	}
	
	
	/**
	 * Each of the three filter queries fills mFilterProduct. The 'all' query is the same one the
	 * full main list uses, and the unfixed one matches the unfixed main list.
	 */
	private void queryAllProductFilter()
	{
		DatabaseHelper dh = getDh();
		clearFilterProductList();
		mFilterProduct = WarehouseJoinProductPurchase.query(dh.getDb());
		dbDestory(dh);
		Log.e("mFilterProduct", ""+mFilterProduct);
	}
	
	
	private void queryUnfixProductFilter()
	{
		DatabaseHelper dh = getDh();
		clearFilterProductList();
		mFilterProduct = WarehouseJoinProductDetail.queryUnfixProduct(dh.getDb());
		dbDestory(dh);
		Log.e("mFilterProduct", ""+mFilterProduct);
	}
	
	
	private void queryFixProductFilter()
	{
		DatabaseHelper dh = getDh();
		clearFilterProductList();
		mFilterProduct = WarehouseJoinProductPurchase.queryFixPurchase(dh.getDb());
		dbDestory(dh);
		Log.e("mFilterProduct", ""+mFilterProduct);
	}
	
	
	/**
	 * mDestroy is set first so that tasks still running skip their work. The three removeOn calls
	 * touch the filter views, so they must run before those fields are set to null.
	 */
	private void destory()
	{
		mDestroy=true;
		isResetList=false;
		
		clearProductList();
    	mProductList=null;
    	clearFilterProductList();
    	removeOnAllFilter();
		removeOnFixFilter();
		removeOnUnfixFilter();
		
		mProductTotalCount = 0;
    	mProductUnfixCount = 0;
    	
    	lProgressRoot.removeAllViews();
    	lProgressRoot=null;
		lContent.removeAllViews();
		lContent=null;
		vTotalProd=null;
		vUnfixProd=null;
		vSearch=null;
		vSearchBtn=null;
		vList=null;
		vFilterButton=null;
		vFilterLayout=null;
		vFilterAll=null;
		vFilterUnfix=null;
		vFilterFix=null;
		vFilterLoadingAll=null;
		vFilterLoadingUnfix=null;
		vFilterLoadingFix=null;
		vFilterListAll=null;
		vFilterListUnfix=null;
		vFilterListFix=null;
    	
		mLoading=null;
		mAdater=null;
		mFilterAdater=null;
	}
	
	
	@Override
	public void onDestroyView()
	{
		Log.e("ProductManager", "onDestroyView");
		destory();
		super.onDestroyView();
		System.gc();
	}
	
	
	public void onDestory()
	{
		destory();
		super.onDestroy();
	}
	
	
	/**
	 * The filter button belongs to the activity's title bar, so it is shown only while this page
	 * is selected and is hidden again in onSldeMenuUnSelected.
	 */
	private void showFilterButton()
	{
		getActivity().findViewById(R.id.titlebar_filter).setVisibility(View.VISIBLE);
	}
	
	
	private void hideFilterButton()
	{
		getActivity().findViewById(R.id.titlebar_filter).setVisibility(View.GONE);
	}
	
	
	/**
	 * With no rows loaded it starts a full-list task, whose onPostExecute sets the counts and
	 * hides the progress view. With rows present it only redraws, and the filter state picks the
	 * underlining: ASYNCTASK_KEY_QUERYFILTER_UNFIX underlines only the total, while the all and
	 * fix states underline both counts.
	 */
	@Override
	public void onSlideMenuSelected()
	{
	   Log.e("onSlideMenuSelected mProductList", ""+mProductList);
		if(mProductList == null || mProductList.isEmpty() || mProductList.size() <= 0){
			new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT_LIST);
		}
		else if(mCurrFilterState == ASYNCTASK_KEY_QUERYFILTER_UNFIX){
			setProductCount(true,false);
			setListAdapter();
			hideProgress();
		}
		else if(mCurrFilterState == 1){
			setProductCount(false,true);
			setListAdapter();
			hideProgress();
		}
		else{
			setProductCount(true,true);
			setListAdapter();
			hideProgress();
		}
		showFilterButton();
	}
	
	
	@Override
	public void onSldeMenuUnSelected()
	{
		hideFilterButton();
	}
	
	
	/**
	 * Handles the return from ProductPricing. The list state comes back in the result, and the
	 * list is reloaded only when the result reports an edit. LISTSTATE_UNFIX reloads the unfixed
	 * list; any other state, including a search or the fixed state, reloads the full list.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		if (resCode != getActivity().RESULT_CANCELED && reqCode == RESULT_REQUEST_EDIT)
		{
			Bundle bundle = data.getExtras();
			Boolean isEdit = bundle.containsKey("veltatia.salewell.mobile.pages.ProductPricing.isedit") ? bundle.getBoolean("veltatia.salewell.mobile.pages.ProductPricing.isedit"):false;
			mCurrListState = bundle.containsKey("veltatia.salewell.mobile.pages.ProductPricing.liststate_key") ? 
					bundle.getInt("veltatia.salewell.mobile.pages.ProductPricing.liststate_key"):LISTSTATE_ALL;
			if(isEdit){
				removeLoading();
				mLoading = new Loading(getActivity(),vSearchBtn);
				mLoading.setText("正在刷新数据");
				mLoading.show();
				if(mCurrListState == LISTSTATE_UNFIX){ //根据不同的列表状态返回不同的数据
					new asyncTask().execute(R.id.productManager_productount_unfix);
				}
				else{
					new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT_LIST);
				}
			}
		}
	}
	

	
	/**
	 * Every tap first dismisses any loading dialog and checks the login. Without a valid login it
	 * starts the login flow and finishes the activity instead of acting.
	 */
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v){
			removeLoading();
			if(!UserAuth.validLogin()){
				UserAuth.validToLogin(getActivity());
				getActivity().finish();
			}
			else{
				switch (v.getId()) {
					// Each count only reloads when its list is not already shown; the unfixed
					// count uses its own view id as the task key.
					case R.id.productManager_productount_total:
						if(mCurrListState != LISTSTATE_ALL){
							mLoading = new Loading(getActivity(),vSearchBtn);
							mLoading.setText("正在查询");
							mLoading.show();
							new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT_LIST);
						}
						break;
					case R.id.productManager_productount_unfix:
						if(mCurrListState != LISTSTATE_UNFIX){
							mLoading = new Loading(getActivity(),vSearchBtn);
							mLoading.setText("正在查询");
							mLoading.show();
							new asyncTask().execute(R.id.productManager_productount_unfix);
						}
						break;
					// Empty or blank text does nothing. The old rows are cleared and the list
					// redrawn before the task starts, so they are not shown while the search runs.
					case R.id.productManager_search_btn:
						if(getSearchText().length() > 0){
							mLoading = new Loading(getActivity(),vSearchBtn);
							mLoading.setText("正在搜索");
							mLoading.show();
							clearProductList();
							setListAdapter();
							mAdater.notifyDataSetChanged();
							new asyncTask().execute(R.id.productManager_search_btn);
						}
						break;
					// Filter buttons switch the pane's highlighted section, record the new state
					// before the task starts, and load that section; tapping the active one again
					// does nothing.
					case R.id.productManager_filter_all:
						if(mCurrFilterState!=ASYNCTASK_KEY_QUERYFILTER_ALL){
							initFilterAll();
							mCurrFilterState=ASYNCTASK_KEY_QUERYFILTER_ALL;
							new asyncTask().execute(ASYNCTASK_KEY_QUERYFILTER_ALL);
						}
						break;
					case R.id.productManager_filter_unfix:
						if(mCurrFilterState!=ASYNCTASK_KEY_QUERYFILTER_UNFIX){
							initFilterUnfix();
							mCurrFilterState=ASYNCTASK_KEY_QUERYFILTER_UNFIX;
							new asyncTask().execute(ASYNCTASK_KEY_QUERYFILTER_UNFIX);
						}
						break;
					case R.id.productManager_filter_fix:
						if(mCurrFilterState!=ASYNCTASK_KEY_QUERYFILTER_FIX){
							initFilterFix();
							mCurrFilterState=ASYNCTASK_KEY_QUERYFILTER_FIX;
							new asyncTask().execute(ASYNCTASK_KEY_QUERYFILTER_FIX);
						}
					default:
						break;
				}
			}
		}
	}
	
	
	/**
	 * Reads mProductList directly. getItem returns null and getItemId returns 0; taps go through a
	 * listener set on each row in getView rather than through the ListView.
	 */
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		@SuppressWarnings("unused")
		private Context mContext;
		private Paint mPaint;
		/**
		 * The width, as measured by mPaint, that a product name may reach before it is cut; 180 is
		 * kept when the screen width is not positive.
		 */
		private int mMaxLen=180;
		
		public ListAdapter(Context context){
			mContext=context;
			mInflater=LayoutInflater.from(mContext);
			mPaint = new Paint();
			final int maxLen=ScreenSize.getWidth(context);
			final int density=ScreenSize.getIntDensity(context);
			if(maxLen>0){
				// For example, a width of 720 and a density of 320 give 720*160/320 - 120 = 240.
				mMaxLen=((maxLen*160)/density)-120;
			}
		}
		
		@Override
		public int getCount(){
			return mProductList != null ? mProductList.size() : 0;
		}
		
		@Override
		public Object getItem(int position){
			return null;
		}
		@Override
		public long getItemId(int position){
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if(convertView == null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.product_manager_item,null);
				holder.lMain=(RelativeLayout)convertView.findViewById(R.id.productManager_list_main);
				holder.vNo=(TextView)convertView.findViewById(R.id.productManager_list_no);
				holder.vTitle=(TextView)convertView.findViewById(R.id.productManager_list_title);
				holder.vPrice=(TextView)convertView.findViewById(R.id.productManager_list_saleprice);
				holder.vCode=(TextView)convertView.findViewById(R.id.productManager_list_productcode);
				//设置售价排版
				String priceLabel = getResources().getString(R.string.productManager_saleprice);
				// Spreads the label by putting two spaces after its first and second characters,
				// so 'ABC' becomes 'A  B  C'; the label needs at least two characters.
				priceLabel = priceLabel.substring(0,1)+"  "+priceLabel.substring(1,2)+"  "+priceLabel.substring(2);
				TextView pricelabel=(TextView)convertView.findViewById(R.id.productManager_list_saleprice_label);
				pricelabel.setText(priceLabel);
				holder.vGoin=(ImageButton)convertView.findViewById(R.id.productManager_list_goin);
				convertView.setTag(holder);
			}
			else{
				holder=(ViewHolder)convertView.getTag();
			}
			
			// Alternates the row backgrounds; rows are recycled, so both branches must set a
			// colour.
			if(position%2 == 0){
				holder.lMain.setBackgroundColor(getResources().getColor(R.color.background_body));
			}
			else{
				holder.lMain.setBackgroundColor(getResources().getColor(R.color.gray_three));
			}
			
			//格式化产品名
			String prodname=(""+mProductList.get(position).getAsString("pd_prodname")).trim();
			// The width is measured with a fresh Paint at its default text size, not with the row
			// TextView's paint. The loop adds one character at a time until the prefix reaches
			// mMaxLen and then appends '...'. The full name already measures more than mMaxLen, so
			// the loop stops before it runs past the end of the name.
			if(mPaint.measureText(prodname) > mMaxLen){ //当产品名长度超出屏幕宽度时，截取指定长度字符串，并加上省略号
				int addCount=0;
				String newProdname="";
				while(mPaint.measureText(newProdname) < mMaxLen){
					newProdname+=prodname.substring(addCount,addCount+1);
					addCount++;
				}
				prodname=newProdname+"...";
			}
			
			final double prodprice=mProductList.get(position).getAsDouble("pd_sellprice");
			
			//赋值
			holder.vNo.setText(""+(position+1));
			holder.vNo.setTag(position);
			holder.vTitle.setText(prodname);
			// Always shows two decimals, so 12.5 prints as 12.50.
			holder.vPrice.setText(""+new DecimalFormat("0.00").format(prodprice));
			holder.vCode.setText(""+mProductList.get(position).getAsString("pd_prodcode"));
			// position is captured at each bind, so a recycled row opens the product it currently
			// shows; the list state goes along and comes back in onActivityResult.
			holder.lMain.setOnClickListener(new View.OnClickListener() { //点击进入定价页面
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getActivity(),ProductPricing.class);
					intent.putExtra("veltatia.salewell.mobile.pages.ProductPricing.liststate_key", mCurrListState);
					intent.putExtra("veltatia.salewell.mobile.pages.ProductPricing.productid_key",mProductList.get(position).getAsInteger("pd_id"));
					intent.putExtra("veltatia.salewell.mobile.pages.Main.class_key","ProductPricing");
					startActivityForResult(intent,RESULT_REQUEST_EDIT);
				}
			});
			return convertView;
		}
		
		public final class ViewHolder{
			public RelativeLayout lMain;
			public TextView vNo;
			public TextView vTitle;
			public TextView vPrice;
			public TextView vCode;
			public ImageButton vGoin;
		}
	};
	
	/**
	 * Marks the 'all' section as loading. It clears the remembered product code, shows the spinner
	 * and hides the list until onPostExecute swaps them.
	 */
	private void setOnAllFilter()
	{
		vFilterButton.setTag("");
		vFilterLoadingAll.setVisibility(View.VISIBLE);
		vFilterAll.setBackgroundResource(R.drawable.productpricing_filter_selected_top);
		// setBackgroundResource can replace the padding with the drawable's own, so the left
		// padding is set again after it.
		vFilterAll.setPadding(10,0,0,0);
		vFilterListAll.setVisibility(View.GONE);
	}
	
	
	/**
	 * Unselects the section and detaches its adapter, so the shared FilterAdapter stays attached
	 * to one list at a time.
	 */
	private void removeOnAllFilter()
	{
		vFilterLoadingAll.setVisibility(View.GONE);
		vFilterAll.setBackgroundResource(R.drawable.productpricing_filter_unselected_top);
		vFilterAll.setPadding(10,0,0,0);
		vFilterListAll.setAdapter(null);
		vFilterListAll.setVisibility(View.GONE);
	}
	
	
	private void setOnUnfixFilter()
	{
		vFilterButton.setTag("");
		vFilterLoadingUnfix.setVisibility(View.VISIBLE);
		vFilterUnfix.setBackgroundResource(R.drawable.productpricing_filter_selected_middle);
		vFilterUnfix.setPadding(10,0,0,0);
		vFilterListUnfix.setVisibility(View.GONE);
	}
	
	
	private void removeOnUnfixFilter()
	{
		vFilterLoadingUnfix.setVisibility(View.GONE);
		vFilterUnfix.setBackgroundResource(R.drawable.productpricing_filter_unselected_middle);
		vFilterUnfix.setPadding(10,0,0,0);
		vFilterListUnfix.setAdapter(null);
		vFilterListUnfix.setVisibility(View.GONE);
	}
	
	
	private void setOnFixFilter()
	{
		vFilterButton.setTag("");
		vFilterLoadingFix.setVisibility(View.VISIBLE);
		vFilterFix.setBackgroundResource(R.drawable.productpricing_filter_selected_bottom);
		vFilterFix.setPadding(10,0,0,0);
		vFilterListFix.setVisibility(View.GONE);
	}
	
	
	private void removeOnFixFilter()
	{
		vFilterLoadingFix.setVisibility(View.GONE);
		vFilterFix.setBackgroundResource(R.drawable.productpricing_filter_unselected_bottom);
		vFilterFix.setPadding(10,0,0,0);
		vFilterListFix.setAdapter(null);
		vFilterListFix.setVisibility(View.GONE);
	}
	
	
	/**
	 * Turns one section on and resets the other two, whichever was active before.
	 */
	private void initFilterAll()
	{
		setOnAllFilter();
		removeOnUnfixFilter();
		removeOnFixFilter();
	}
	
	
	private void initFilterUnfix()
	{
		removeOnAllFilter();
		setOnUnfixFilter();
		removeOnFixFilter();
	}
	
	
	private void initFilterFix()
	{
		removeOnAllFilter();
		removeOnUnfixFilter();
		setOnFixFilter();
	}
	
	
	/**
	 * Empties the filter data, forgets any picked code and reloads the filter section that matches
	 * the main list. LISTSTATE_UNFIX loads the unfixed section, LISTSTATE_FIX the fixed one, and
	 * every other state, including a search, loads 'all'.
	 */
	@Override
	public void screenMoveLeft(){
		Log.e("ProductManager", "screenMoveLeft");
		if(mFilterProduct!=null){
			mFilterProduct.clear();
		}
		if(mFilterAdater!=null){
			mFilterAdater.notifyDataSetChanged();
		}
		vFilterButton.setTag("");
		switch(mCurrListState){
			case LISTSTATE_UNFIX:
				initFilterUnfix();
				mCurrFilterState=ASYNCTASK_KEY_QUERYFILTER_UNFIX;
				new asyncTask().execute(ASYNCTASK_KEY_QUERYFILTER_UNFIX);
				break;
			case LISTSTATE_FIX:
				initFilterFix();
				mCurrFilterState=ASYNCTASK_KEY_QUERYFILTER_FIX;
				new asyncTask().execute(ASYNCTASK_KEY_QUERYFILTER_FIX);
				break;
			default:
				initFilterAll();
				mCurrFilterState=ASYNCTASK_KEY_QUERYFILTER_ALL;
				new asyncTask().execute(ASYNCTASK_KEY_QUERYFILTER_ALL);
				break;
		}
	}
	
	
	/**
	 * If a filter row was picked, its product code becomes the search text and a search runs, the
	 * same as with the search button. That text is non-empty, so the search box watcher takes no
	 * action.
	 */
	@Override
	public void screenMoveRight(){
		Log.e("ProductManager", "screenMoveRight");
		if(mFilterProduct!=null){
			mFilterProduct.clear();
			mFilterAdater.notifyDataSetChanged();
		}
		
		if(vFilterButton.getTag()!=null && vFilterButton.getTag().toString().trim().length() > 0){
			vSearch.setText(""+vFilterButton.getTag().toString().trim());
			removeLoading();
			mLoading = new Loading(getActivity(),vSearchBtn);
			mLoading.setText("正在加载商品");
			mLoading.show();
			clearProductList();
			setListAdapter();
			mAdater.notifyDataSetChanged();
			new asyncTask().execute(R.id.productManager_search_btn);
		}
	}
	
	
	/**
	 * One instance serves all three filter lists; it reads mFilterProduct and asks the list named
	 * by mCurrFilterState which row is checked.
	 */
	private class FilterAdapter extends BaseAdapter
	{
		private LayoutInflater inflater=null;
		public FilterAdapter(Context context){
			inflater=LayoutInflater.from(context);
		}
		public int getCount(){
			return mFilterProduct != null ? mFilterProduct.size() : 0;
		}
		
		public Object getItem(int position)
		{
			return mFilterProduct.get(position);
		}
		public long getItemId(int position)
		{
			return 0;
		}
		public View getView(final int position, View convertView, ViewGroup parent){
			FilterHolder holder;
			if(null == null){
				holder = new FilterHolder();
				if(convertView==null){
					convertView = inflater.inflate(R.layout.product_manager_filter_item,null);
				}
				
				holder.tv=(TextView)convertView.findViewById(R.id.item_tv);
				holder.cb=(ImageView)convertView.findViewById(R.id.item_cb);
				convertView.setTag(holder);
			}
			else{
				holder=(FilterHolder)convertView.getTag(); 
			}
			
			// The checked row is drawn highlighted with its check icon, and its product code is
			// saved as the filter button's tag, which screenMoveRight later turns into a search. A
			// value of -1 means no row is checked and matches no position.
			int checkedIndex=-1;
			if(mCurrFilterState==ASYNCTASK_KEY_QUERYFILTER_ALL){
				checkedIndex=vFilterListAll.getCheckedItemPosition();
			}
			else if(mCurrFilterState==ASYNCTASK_KEY_QUERYFILTER_UNFIX){
				checkedIndex=vFilterListUnfix.getCheckedItemPosition();
			}
			else if(mCurrFilterState==ASYNCTASK_KEY_QUERYFILTER_FIX){
				checkedIndex=vFilterListFix.getCheckedItemPosition();
			}
			if(checkedIndex == position){ //被选中
			 holder.tv.setTextColor(getResources().getColor(R.color.brown_one));
			 holder.cb.setVisibility(View.VISIBLE);
			 vFilterButton.setTag(mFilterProduct.get(position).getAsString("pd_prodcode").toString().trim());
			}
			else{ //未被选中
				holder.tv.setTextColor(getResources().getColor(R.color.text_theme));
				holder.cb.setVisibility(View.GONE);
			}
			
			String name = mFilterProduct.get(position).getAsString("pd_prodname").toString().trim(); 
			// Names longer than six characters are cut to six plus '...', so 'ABCDEFGH' shows as
			// 'ABCDEF...'.
			holder.tv.setText(name.length() > 6 ? name.substring(0, 6)+"...":name);
			return convertView;
		}
		
		
	};
	
	private class FilterHolder{
		public TextView tv = null;
		public ImageView cb = null;
	}
	
	/**
	 * The ListView has already recorded the tap as its checked row, and redrawing moves the
	 * highlight and stores the new code. A tap on the row that already shows its check icon does
	 * nothing.
	 */
	private class ItemClicks implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			switch(parent.getId()){
				case R.id.productManager_filter_list_all:
					if(!(view.findViewById(R.id.item_cb).getVisibility()==View.VISIBLE)){
						mFilterAdater.notifyDataSetChanged();
					}
					break;
				case R.id.productManager_filter_list_unfix:
					if(!(view.findViewById(R.id.item_cb).getVisibility()==View.VISIBLE)){
						mFilterAdater.notifyDataSetChanged();
					}
					break;
				case R.id.productManager_filter_list_fix:
					if(!(view.findViewById(R.id.item_cb).getVisibility()==View.VISIBLE)){
						mFilterAdater.notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Runs one query, chosen by its first argument, on a worker thread and redraws in
	 * onPostExecute; the 'what' entry tells onPostExecute which work ran.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{
		
		@Override
        protected Bundle doInBackground(Integer... args){
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			Log.e("doInBackground mDestroy", ""+String.valueOf(mDestroy));
			// Skipped once the view is gone. The bundle then has no 'what', so onPostExecute gets
			// -1 and matches no case.
			if(!mDestroy){
				try{
					Thread.sleep(300);
				}catch(InterruptedException e1){
					e1.printStackTrace();
				}
	        	switch(args[0]){
	        		case ASYNCTASK_KEY_QUERYPRODUCT_LIST:
	        			bundle.putInt("what", ASYNCTASK_KEY_QUERYPRODUCT_LIST);
	        			queryProductList();
	        			break;
	        		case R.id.productManager_search_btn:
	        			bundle.putInt("what", R.id.productManager_search_btn);
	        			searchProductList();
	        			break;
	        		case R.id.productManager_productount_unfix:
	        			bundle.putInt("what", R.id.productManager_productount_unfix);
	        			queryUnfixProductList();
	        			break;
	        		case ASYNCTASK_KEY_QUERYFILTER_ALL:
	        			bundle.putInt("what", ASYNCTASK_KEY_QUERYFILTER_ALL);
	        			queryAllProductFilter();
	        			break;
	        		case ASYNCTASK_KEY_QUERYFILTER_UNFIX:
	        			bundle.putInt("what", ASYNCTASK_KEY_QUERYFILTER_UNFIX);
	        			queryUnfixProductFilter();
	        			break;
	        		case ASYNCTASK_KEY_QUERYFILTER_FIX:
	        			bundle.putInt("what", ASYNCTASK_KEY_QUERYFILTER_FIX);
	        			queryFixProductFilter();
	        			break;
	        	}
	        }	
			return bundle;
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress)
		{
        }
        @Override
        protected void onPostExecute(Bundle res)
        {
        	// Nothing is touched after destory, because the view fields are null by then.
        	if(!mDestroy){
        		removeLoading();
	        	int what=res.containsKey("what")?res.getInt("what"):-1;
	        	switch(what){
	        	// Each filter case swaps its section's spinner for the list and attaches the
	        	// shared adapter when the query returned a list.
	        	case ASYNCTASK_KEY_QUERYFILTER_ALL:
	        		vFilterLoadingAll.setVisibility(View.GONE);
	        		vFilterListAll.setVisibility(View.VISIBLE);
	        		if(mFilterProduct != null){
	        			setAllFilterListAdapter();
	        			vFilterListAll.setAdapter(mFilterAdater);
					}
	        		break;
	        	case ASYNCTASK_KEY_QUERYFILTER_UNFIX:
	        		vFilterLoadingUnfix.setVisibility(View.GONE);
	        		vFilterListUnfix.setVisibility(View.VISIBLE);
	        		if(mFilterProduct != null){
	        			setUnfixFilterListAdapter();
	        			vFilterListUnfix.setAdapter(mFilterAdater);
					}
	        		break;
	        	case ASYNCTASK_KEY_QUERYFILTER_FIX:
	        		vFilterLoadingFix.setVisibility(View.GONE);
	        		vFilterListFix.setVisibility(View.VISIBLE);
	        		if(mFilterProduct != null){
	        			setFixFilterListAdapter();
	        			vFilterListFix.setAdapter(mFilterAdater);
					}
	        		break;
	        	// A search sets LISTSTATE_SEARCH, which arms the search box watcher, and shows a
	        	// tip when nothing matched.
	        	case R.id.productManager_search_btn:
	        		mCurrListState = LISTSTATE_SEARCH;
	        		setListAdapter();
	        		mAdater.notifyDataSetChanged();
	        		if(mProductList == null || mProductList.size() <= 0){
	        			showTips(getResources().getString(R.string.productManager_noproduct));
	        		}
	        		break;
	        	// Falls through into the full-list case, which does the redraw both loads share.
	        	case R.id.productManager_productount_unfix:
	        		mCurrListState = LISTSTATE_UNFIX;
	    		case ASYNCTASK_KEY_QUERYPRODUCT_LIST:
	        		if(what==ASYNCTASK_KEY_QUERYPRODUCT_LIST){
	        			mCurrListState = LISTSTATE_ALL;
	        		}
	        		// Underlines the total after an unfixed load and the unfixed count after a
	        		// full load. mCurrListState is already set when clearSearchText runs, so the
	        		// watcher does not restore the list. Only the full-list load hides the
	        		// progress view, since that is the task onSlideMenuSelected starts for the
	        		// first load.
	        		setProductCount(what==R.id.productManager_productount_unfix,what==ASYNCTASK_KEY_QUERYPRODUCT_LIST);
	 				setListAdapter();
					mAdater.notifyDataSetChanged();
					clearSearchText();
	        		if(what==ASYNCTASK_KEY_QUERYPRODUCT_LIST){
	        			hideProgress();
					}
	        		break;
	        	}
        	}
        }
    }
	
}
