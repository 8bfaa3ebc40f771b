/*
 * Drives a screen for pricing one product at a time: it loads a purchase-and-detail record, shows
 * its codes and prices in a form, and lets the user step to the previous or next record,
 * photograph the product, view its photos and save. Work that touches the database runs on an
 * AsyncTask, whose result key tells onPostExecute which branch ran. Edits made while stepping are
 * collected in mEditProduct by cacheOrUpdataCacheProduct before each move and on save.
 * updateProduct later writes all cached edits, warehouse changes and reserve-allocation rows in
 * one transaction. mProductid, mCurrentProduct and mPrevOrNextProduct are shared by the UI thread
 * and the background task, and each database call opens and closes its own helper.
 */
package veltatia.salewell.mobile.pages;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.ValidData;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.ListPicture;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.sql.ProductDetail;
import veltatia.salewell.mobile.pages.sql.ProductPurchase;
import veltatia.salewell.mobile.pages.sql.ProductPurchaseJoinProductDetail;
import veltatia.salewell.mobile.pages.sql.ReserveAllocation;
import veltatia.salewell.mobile.pages.sql.Warehouse;

public class ProductPricing extends FragmentActivity implements TitleBar.OnTitleBarItemClickListener{

	/**
	 * Request keys for the AsyncTask and for the camera result; the task's switch also receives
	 * generated R.id values, which are distinct from 1.
	 */
	private static final int ASYNCTASK_KEY_QUERYPRODUCT = 1;
	private static final int RESULT_PHOTO_GRAPH = 0;
	 
	/**
	 * Intent extra keys: the first two are read in onCreate, and LISTSTATE_KEY and ISEDIT are sent
	 * back to the caller by goOut.
	 */
	public final static String LISTSTATE_KEY = "veltatia.salewell.mobile.pages.ProductPricing.liststate_key";
	public final static String PRODUCTID_KEY = "veltatia.salewell.mobile.pages.ProductPricing.productid_key";
	public final static String ISEDIT = "veltatia.salewell.mobile.pages.ProductPricing.isedit";
	
	private LinearLayout lRoot = null;
	private RelativeLayout lProgressRoot = null;
	private LinearLayout lContent = null;
	private ScrollView lScroll = null;
	private EditText vProdcode = null;
	private EditText vProdname = null;
	private EditText vBuyprice = null;
	private EditText vSaleprice = null;
	private EditText vDiscount = null;
	private EditText vProdproperty = null;
	private Button vPhotograph = null;
	private Button vPhotoview = null;
	private ImageButton vPrev = null;
	private ImageButton vNext = null;
	private Button vSave = null;
	
	/**
	 * Raw list state from the caller; getFixpriceState turns it into the pricing filter passed to
	 * every product query.
	 */
	private int mCurrListState = -1;											//当前列表状态
	/**
	 * Id of the product on screen; it starts from the intent extra and changes only in
	 * onPostExecute after a successful step.
	 */
	private int mProductid = 0;													//当前商品编号
	/**
	 * Row on screen, built by getNewProduct; null or empty means nothing is loaded yet, which
	 * makes onResume query again.
	 */
	private ContentValues mCurrentProduct = null;								//当前商品
	/**
	 * Holds the neighbour row fetched by a step; non-empty after the task means a neighbour
	 * existed, and its image fields refresh a cached edit.
	 */
	private ContentValues mPrevOrNextProduct = null;							//上一笔或下一笔商品
	/**
	 * Edited rows waiting to be saved, at most one per pd_id; null until the first edit and reset
	 * to null after a successful save.
	 */
	private List<ContentValues> mEditProduct = null;							//编辑商品缓存
	/**
	 * Returned to the caller under ISEDIT; set only after a save succeeds.
	 */
	private Boolean mIsEdit = false;											//判断商品信息是否有修改
	private Loading mLoading = null;											//无限旋转条
	/**
	 * File name of the photo being taken; set by photoGraph and cleared in every path of
	 * onActivityResult that handles the camera request.
	 */
	private String mPicName = null;												//商品照片名称
	
	/**
	 * Reads the list state (default -1) and product id (default 0) from the intent, wires the
	 * views and title bar, then shows the spinner; the first query itself is started by onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_pricing);
		
		if( getIntent().hasExtra(ProductPricing.LISTSTATE_KEY) ){
			mCurrListState = getIntent().getIntExtra(ProductPricing.LISTSTATE_KEY, -1);
		}else{
			mCurrListState = -1;
		}
		
		if( getIntent().hasExtra(ProductPricing.PRODUCTID_KEY) ){
			mProductid = getIntent().getIntExtra(ProductPricing.PRODUCTID_KEY, 0);
		}
		Log.e( "mCurrListState", ""+mCurrListState );
		Log.e( "mProductid", ""+mProductid );
		initView();
		TitleBar titleBar = (TitleBar) getSupportFragmentManager().findFragmentById(R.id.productPricing_titlebar);
		titleBar.setTitleBarItemClickListener(this);
		
		// The form stays hidden until the query task's onPostExecute calls hideProgress.
		showProgress();
		resize();
	}
	
	/**
	 * Every button gets its own Clicks instance, and Clicks dispatches on the view id.
	 */
	private void initView(){
		lRoot = (LinearLayout)findViewById(R.id.productPricing_root);
		lProgressRoot = (RelativeLayout)findViewById(R.id.productPricing_progressRoot);
		lContent = (LinearLayout)findViewById(R.id.productPricing_content);
		lScroll = (ScrollView)findViewById(R.id.productPricing_scroll);
		vProdcode = (EditText)findViewById(R.id.productPricing_prodcode);
		vProdname = (EditText)findViewById(R.id.productPricing_prodname);
		vBuyprice = (EditText)findViewById(R.id.productPricing_buyprice);
		vSaleprice = (EditText)findViewById(R.id.productPricing_saleprice);
		vDiscount = (EditText)findViewById(R.id.productPricing_discount);
		vProdproperty = (EditText)findViewById(R.id.productPricing_prodproperty);
		vPhotograph = (Button)findViewById(R.id.productPricing_photograph);
		vPhotoview = (Button)findViewById(R.id.productPricing_photograph_view);
		vPrev = (ImageButton)findViewById(R.id.productPricing_prev);
		vNext = (ImageButton)findViewById(R.id.productPricing_next);
		vSave = (Button)findViewById(R.id.productPricing_save);
		
		vPhotograph.setOnClickListener( new Clicks() );
		vPhotoview.setOnClickListener( new Clicks() );
		vPrev.setOnClickListener( new Clicks() );
		vNext.setOnClickListener( new Clicks() );
		vSave.setOnClickListener( new Clicks() );
		
	}
	
	private void showProgress(){
		lProgressRoot.setVisibility(View.VISIBLE);
		lContent.setVisibility(View.GONE);
	}
	
	private void hideProgress(){
		lContent.setVisibility(View.VISIBLE);
		lProgressRoot.setVisibility(View.GONE);
	}
	
	/**
	 * Runs after onCreate and after returning from the camera or photo list: only when no product
	 * is loaded does it start the query task, otherwise it just reveals the form.
	 */
	public void onResume(){
		super.onResume();
		
		Log.e( "ProductPricing", "onResume" );
		if( ( mCurrentProduct == null || mCurrentProduct.size() == 0 ) ){
			new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
		}else{
			hideProgress();
			removeLoading();
		}
		
	}
	
	/**
	 * 清空商品数据
	 */
	private void clearCurrentProductList(){
		// Empties the map in place; setCurrentProduct calls this before replacing the reference,
		// so the old map must not be shared elsewhere.
		if( mCurrentProduct != null && mCurrentProduct.size() > 0 ){
			mCurrentProduct.clear();
		}
	}
	
	/**
	 * 清空获取的上一笔或下一笔商品数据
	 */
	private void clearPrevOrNextProductList(){
		if( mPrevOrNextProduct != null && mPrevOrNextProduct.size() > 0 ){
			mPrevOrNextProduct.clear();
		}
	}
	
	/**
	 * 销毁编辑商品缓存
	 */
	private void clearEditProductList(){
		// Clears the entries and drops the list, so the next addEditProductCache allocates a fresh
		// one.
		if( getEditProductCount() > 0 ){
			mEditProduct.clear();
		}
		mEditProduct = null;
	}
	
	/**
	 * 获取商品定价处理
	 * @return 返回商品定价处理条件
	 */
	private int getFixpriceState(){
		// States 2 and above all collapse to -1, while lower values pass through unchanged: state
		// 3 gives -1, state 1 gives 1, and the default -1 stays -1.
		return (mCurrListState >= 2)? -1 : mCurrListState;
	}
	
	/**
	 * 从数据库查询符合条件的商品信息
	 * @param mPprodid 商品编号
	 */
	private void getProduct(int mPprodid){
		// Runs on the background thread, both on first load and after a save; when the query
		// returns no rows, mCurrentProduct is left as it was.
		DatabaseHelper dh = getDh();
		List<ContentValues> list = ProductPurchaseJoinProductDetail.queryProductByPDID( dh.getDb(), mPprodid, getFixpriceState() );//查找出对应商品
		if( list.size() > 0 ){
			setCurrentProduct( getNewProduct( list.get(0) ) );
			// getNewProduct turns a null description into the text "null", so it is reset to an
			// empty string before it reaches the form.
			if( mCurrentProduct.getAsString("pd_describe").toString().trim().equals("null") ){
				mCurrentProduct.put("pd_describe", "");
			}
			list.clear();
		}
		Log.e( "getProduct", "" + mCurrentProduct);
		dbDestory(dh);
	}
	
	/**
	 * 设置当前商品id
	 */
	private void setCurrentProductId(){
		// Called only after a successful step, so later caching and photo naming use the product
		// now on screen.
		if( mCurrentProduct != null && mCurrentProduct.size() > 0 ){
			mProductid = mCurrentProduct.getAsInteger("pd_id");
		}
	}
	
	/**
	 * 从数据库查询符合条件的上一笔商品信息
	 * 并且判断上一笔商品是否存在于缓存列表中，若存在则取出缓存数据，否则使用查询结果
	 * @param pdId 商品编号
	 */
	private void getPrevProduct(int pdId){
		
		// Caches the form's edits for the product being left; this must happen before
		// mCurrentProduct is replaced below.
		cacheOrUpdataCacheProduct();
										
		DatabaseHelper dh = getDh();
		List<ContentValues> list = ProductPurchaseJoinProductDetail.queryPrevProductByPDID( dh.getDb(), pdId, getFixpriceState() );
		// Reset first, so an empty query result leaves it null and onPostExecute reports that
		// there is no previous product.
		setPrevOrNextProduct( null );
		if( list.size() > 0 ){																					//存在上一笔数据
			setPrevOrNextProduct( getNewProduct( list.get(0) ) );
			// If the neighbour was edited earlier, its cached values are shown in place of the
			// stored ones, so unsaved edits survive stepping away and back.
			int prevProductIndex = isProductAddEditCache( list.get(0).getAsInteger("pd_id") );
			if( prevProductIndex >= 0 ){
				setCurrentProduct( getNewProduct( getEditProduct(prevProductIndex) ) );
				if( mCurrentProduct.size() <= 0 ){
					setCurrentProduct( getNewProduct( list.get(0) ) );
				}
				// Cached edits carry no image fields, and getNewProduct turns their absence into
				// empty strings, so the images are taken from the fresh query row.
				mCurrentProduct.put("pd_prodimg", mPrevOrNextProduct.getAsString("pd_prodimg"));
				mCurrentProduct.put("pd_memo", mPrevOrNextProduct.getAsString("pd_memo"));
			}else{
				setCurrentProduct( getNewProduct(list.get(0)) );
			}
			if( mCurrentProduct.getAsString("pd_describe").toString().trim().equals("null") ){
				mCurrentProduct.put("pd_describe", "");
			}
			list.clear();
		}
		Log.e( "getPrevProduct", "" + mCurrentProduct);
		dbDestory(dh);
	}
	
	/**
	 * 获取新的商品信息
	 * @param cv 旧的商品信息
	 * @return 新的商品信息
	 */
	private ContentValues getNewProduct(ContentValues cv){
		// Copies a fixed set of fields into a new map; string fields are built with "" + value, so
		// a null becomes the text "null". A null input is returned as null.
		if( cv != null ){
			ContentValues _cv = new ContentValues();
			_cv.put("pp_id", cv.getAsInteger("pp_id"));
			_cv.put("pp_buyno", cv.getAsInteger("pp_buyno"));
			_cv.put("pp_buyprice", cv.getAsDouble("pp_buyprice"));
			_cv.put("pp_buyamount", cv.getAsInteger("pp_buyamount"));
			_cv.put("pp_fixprice", cv.getAsInteger("pp_fixprice"));
			_cv.put("pp_fixtime", ""+cv.getAsString("pp_fixtime"));
			_cv.put("pp_buydate", ""+cv.getAsString("pp_buydate"));
			_cv.put("pd_id", cv.getAsInteger("pd_id"));
			_cv.put("pd_prodname", ""+cv.getAsString("pd_prodname"));
			_cv.put("pd_prodcode", ""+cv.getAsString("pd_prodcode"));
			_cv.put("pd_unit", cv.getAsInteger("pd_unit"));
			_cv.put("pd_sellprice", cv.getAsDouble("pd_sellprice"));
			_cv.put("pd_discount", cv.getAsDouble("pd_discount"));
			_cv.put("pd_describe", ""+cv.getAsString("pd_describe") );
			// Image and memo lists have every "null" substring removed, so a missing value ends up
			// as an empty string rather than "null".
			_cv.put("pd_prodimg", (""+cv.getAsString("pd_prodimg")).replace("null", "").trim() );
			_cv.put("pd_memo", (""+cv.getAsString("pd_memo")).replace("null", "").trim() );
			
			cv = _cv;
		}
		return cv;
	}
	
	/**
	 * 设置商品信息
	 * @param cv 数据
	 */
	private void setCurrentProduct(ContentValues cv){
		// Clears the old map before taking the new reference; passing the current map itself would
		// empty it.
		clearCurrentProductList();
		mCurrentProduct = cv;
	}
	
	/**
	 * 设置上一笔或下一笔商品信息
	 * @param cv 数据
	 */
	private void setPrevOrNextProduct(ContentValues cv){
		clearPrevOrNextProductList();
		mPrevOrNextProduct = cv;
	}
	
	/**
	 * 从数据库查询符合条件的下一笔商品信息，并且判断是否以存在于缓存列表中
	 * 若存在则取出缓存数据，否则使用查询结果
	 * @param pdId 商品编号
	 */
	private void getNextProduct(int pdId){
		
		// Mirrors getPrevProduct with the next-record query; the same caching, cache lookup and
		// image refresh apply.
		cacheOrUpdataCacheProduct();
								
		DatabaseHelper dh = getDh();
		List<ContentValues> list = ProductPurchaseJoinProductDetail.queryNextProductByPDID( dh.getDb(), pdId, getFixpriceState() );
		setPrevOrNextProduct( null );
		if( list.size() > 0 ){																		//存在下一笔数据
			setPrevOrNextProduct( getNewProduct( list.get(0)) );
			int nextProductIndex = isProductAddEditCache( list.get(0).getAsInteger("pd_id") );
			if( nextProductIndex >= 0 ){
				setCurrentProduct( getNewProduct( getEditProduct(nextProductIndex) ) );
				if( mCurrentProduct.size() <= 0 ){
					setCurrentProduct( getNewProduct( list.get(0) ) );
				}
				mCurrentProduct.put("pd_prodimg", mPrevOrNextProduct.getAsString("pd_prodimg"));
				mCurrentProduct.put("pd_memo", mPrevOrNextProduct.getAsString("pd_memo"));
				
			}else{
				setCurrentProduct( getNewProduct(list.get(0)) );
			}
			if( mCurrentProduct.getAsString("pd_describe").toString().trim().equals("null") ){
				mCurrentProduct.put("pd_describe", "");
			}
			list.clear();
		}
		Log.e( "getNextProduct", "" + mCurrentProduct);
		dbDestory(dh);
	}
	
	/**
	 * 显示商品信息至指定的视图容器上
	 */
	private void showProductInfo(){
		// Does nothing when no product is loaded, so the form keeps its previous text.
		if( mCurrentProduct != null && mCurrentProduct.size() > 0 ){
			vProdcode.setText( "" + mCurrentProduct.getAsString("pd_prodcode") );
			vProdname.setText( "" + mCurrentProduct.getAsString("pd_prodname") );
			// Prices are shown with two decimals, for example 12.5 becomes "12.50"; a null price
			// here would make getAsDouble return null and the format call fail.
			vBuyprice.setText( "" + new DecimalFormat("0.00").format(mCurrentProduct.getAsDouble("pp_buyprice")) );//格式化商品信息
			vSaleprice.setText( "" + new DecimalFormat("0.00").format(mCurrentProduct.getAsDouble("pd_sellprice")) );
			vDiscount.setText( "" + new DecimalFormat("0.00").format(mCurrentProduct.getAsDouble("pd_discount")) );
			vProdproperty.setText( "" + mCurrentProduct.getAsString("pd_describe") );
		}
	}
	
	/**
	 * 获取售价
	 * @return 售价
	 */
	private String getSaleprice(){
		return vSaleprice.getText().toString().trim();
	}
	
	/**
	 * 获取折扣
	 * @return 折扣
	 */
	private String getDiscount(){
		return vDiscount.getText().toString().trim();
	}
	
	/**
	 * 获取商品属性
	 * @return 商品属性
	 */
	private String getProdproperty(){
		return vProdproperty.getText().toString().trim();
	}
	
	/**
	 * 验证商品定价数据
	 * @return 验证数据
	 */
	private Boolean validProductInput(){
		// Each failed check throws its message so that one catch block removes the spinner and
		// shows the toast, returning false.
		try {
			if( !ValidData.validPrice(getSaleprice()) || getSaleprice().length() <= 0 ){//验证售价
				throw new Exception( getResources().getString(R.string.productPricing_saleprice_error) );
			}
			if( !ValidData.validDiscount(getDiscount()) || getDiscount().length() <= 0 ){//验证折扣
				throw new Exception( getResources().getString(R.string.productPricing_discount_error) );
			}
			// The description is optional; only a non-empty value is checked for illegal
			// characters.
			if( !( getProdproperty().length() <= 0 ) ){																//验证商品属性
				if( !ValidData.validIllegalChar(getProdproperty()) ){
					throw new Exception( getResources().getString(R.string.productPricing_prodproperty_error) );
				}
			}
		} catch (Exception e) {
			removeLoading();
			showTips(e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * 显示提示信息
	 * @param mesg 提示信息
	 */
	private void showTips( String mesg ){
		Log.e( "mesg", ""+mesg );
		new LSToast(getApplicationContext(), mesg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * 获取数据库连接对象
	 * @return 数据库连接
	 */
	private DatabaseHelper getDh(){
		// A new helper each call; callers pair it with dbDestory when they finish.
		return new DatabaseHelper( getApplicationContext() );//初始化数据库
	}
	
	/**
	 * 销毁数据库连接
	 * @param dh 数据库连接
	 */
	private void dbDestory( DatabaseHelper dh ){
		// Closes the database handle and then the helper.
		dh.getDb().close();
		dh.close();
	}
	
	/**
	 * 销毁无限旋转条
	 */
	private void removeLoading(){
		// Also a null check, since instanceof is false for null.
		if( mLoading instanceof Loading ){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	/**
	 * 获取当前商品图片
	 * @return 商品图片
	 */
	private String[] getCurrentPic(){
		// Returns the photo names as one list: the pd_prodimg names first, then pd_memo; memo
		// names are added only when pd_prodimg is non-empty.
		if( mCurrentProduct != null && mCurrentProduct.size() > 0 ){
			try {
				String pic = mCurrentProduct.getAsString("pd_prodimg").trim();
				if( pic.length() > 0 ){
					String memo = mCurrentProduct.getAsString("pd_memo").trim();
					if( memo.length() > 0 ){
						pic += "," + memo;
					}
				}
				if( pic.length() > 0 ){
					// For example "a.jpg,b.jpg" with memo "c.jpg" gives {"a.jpg","b.jpg","c.jpg"};
					// an empty result falls through to an empty array.
					return pic.split("\\,");
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}
		}
		return (new String[]{});
	}

	/**
	 * 产生上传图片目录
	 */
	private Boolean createDirSDCard(){
		Boolean has = false;
		// Returns true only when external storage is mounted; the picture folder under
		// DatabaseHelper._DB_PATH2 is created if absent.
		if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ){//判断SDcard是否存在
			File temp = new File( DatabaseHelper._DB_PATH2+"picture" );
			if(!temp.exists()){
				temp.mkdirs();
			}
			has = true;
		}
		return has;
	}
	
	/**
	 * 产生上传图片
	 */
	private void photoGraph(){
		/* 产生商品图片名字 */
		if( createDirSDCard() ){
			// Builds a name such as product_<id>_<time>.jpg and remembers it, because the camera
			// result carries no name back.
			String time = Function.getDateTime(3, null);
			String name = "product_" + mProductid + "_" + time + ".jpg";
			mPicName = name;
			// EXTRA_OUTPUT makes the camera write the full image to that file; the result arrives
			// in onActivityResult under RESULT_PHOTO_GRAPH.
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(DatabaseHelper._DB_PATH2 + "picture", name)));//保存上传图片在SDCard
			startActivityForResult(intent, RESULT_PHOTO_GRAPH);
		}
	}
	
	/**
	 * 浏览图片
	 */
	private void photoView(){
		// The photo list receives only the product id under its own extra key.
		Intent mIntent = new Intent();
		mIntent.setClass( this, ListPicture.class );
		mIntent.putExtra("veltatia.salewell.mobile.pages.lib.ListPicture.productid_key", mProductid);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity( mIntent );
	}
	
	/**
	 * 上一笔按钮设置成可点击背景
	 */
	private void setPrevValidBg(){
		vPrev.setBackgroundDrawable( getResources().getDrawable(R.drawable.prev_valid) );
		vPrev.setEnabled( true );
	}
	
	/**
	 * 上一笔按钮设置成无法点击背景
	 */
	private void setPrevInvalidBg(){
		vPrev.setBackgroundDrawable( getResources().getDrawable(R.drawable.prev_invalid) );
		vPrev.setEnabled( false );
	}
	
	/**
	 * 下一笔按钮设置成可点击背景
	 */
	private void setNextValidBg(){
		vNext.setBackgroundDrawable( getResources().getDrawable(R.drawable.next_valid) );
		vNext.setEnabled( true );
	}
	
	/**
	 * 下一笔按钮设置成无法点击背景
	 */
	private void setNextInvalidBg(){
		vNext.setBackgroundDrawable( getResources().getDrawable(R.drawable.next_invalid) );
		vNext.setEnabled( false );
	}
	
	/**
	 * 获取编辑商品缓存数量
	 * @return 返回缓存数量
	 */
	private int getEditProductCount(){
		// Treats a null cache as empty, so callers need not check for null.
		return ( mEditProduct != null )? mEditProduct.size() : 0;
	}
	
	/**
	 * 从商品编辑面板获取保存信息并存放到缓存列表中
	 */
	private void addEditProductCache(){
		// Snapshots the current row's identity fields plus the form's price, discount and
		// description, tagged with the logged-in user; image fields are not copied.
		ContentValues cv = new ContentValues();
		Bundle bd = UserAuth.getLoginInfo();
		cv.put( "pp_id", mCurrentProduct.getAsInteger("pp_id") );
		cv.put( "pp_operuser", bd.getString("user") );
		cv.put( "pp_buyno", mCurrentProduct.getAsInteger("pp_buyno") );
		cv.put( "pp_buyprice", mCurrentProduct.getAsDouble("pp_buyprice") );
		cv.put( "pp_buyamount", mCurrentProduct.getAsInteger("pp_buyamount") );
		cv.put( "pp_fixprice", mCurrentProduct.getAsInteger("pp_fixprice") );
		cv.put( "pp_fixtime", mCurrentProduct.getAsString("pp_fixtime") );
		cv.put( "pp_buydate", mCurrentProduct.getAsString("pp_buydate") );
		cv.put( "pd_id", mCurrentProduct.getAsInteger("pd_id") );
		cv.put( "pd_prodname", mCurrentProduct.getAsString("pd_prodname") );
		cv.put( "pd_prodcode", mCurrentProduct.getAsString("pd_prodcode") );
		cv.put( "pd_unit", mCurrentProduct.getAsInteger("pd_unit") );
		// Double.valueOf throws on non-numeric text, so callers must run validProductInput first.
		cv.put( "pd_sellprice", Double.valueOf(getSaleprice()) );
		cv.put( "pd_discount", Double.valueOf(getDiscount()) );
		cv.put( "pd_describe", getProdproperty() );
		
		// The list is created lazily here and set back to null by clearEditProductList.
		if( mEditProduct == null ){
			mEditProduct = new ArrayList<ContentValues>();
		}
		mEditProduct.add(cv);
	}
	
	/**
	 * 更新编辑商品缓存
	 * @param index 编辑商品缓存索引
	 * @return 更新成功返回真实状态，否则为虚假状态
	 */
	private Boolean updateEditCacheProduct(int index){
		// Overwrites only the three editable fields; an index at or past the cache size returns
		// false and changes nothing.
		if( getEditProductCount() > index ){
			mEditProduct.get(index).put( "pd_sellprice", Double.valueOf(getSaleprice()) );
			mEditProduct.get(index).put( "pd_discount", Double.valueOf(getDiscount()) );
			mEditProduct.get(index).put( "pd_describe", getProdproperty() );
			
			return true;
		}
		return false;
	}
	
	/**
	 * 判断编辑商品缓存中是否存在指定编号的商品信息
	 * @param pd_id 商品信息编号
	 * @return 若存在则返回缓存索引，否则为-1
	 */
	private int isProductAddEditCache(int pd_id){
		// Linear scan that returns the first match, which is also the only one because rows are
		// added only when no match exists.
		if( getEditProductCount() > 0 ){
			for( int i=0; i < mEditProduct.size(); i++ ){
				if( mEditProduct.get(i).getAsInteger("pd_id") == pd_id ){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * 判断商品信息中原商品定价信息是否改变
	 * @return 无改变返回虚假状态，否则为真实状态
	 */
	private Boolean isEditProduct(){
		
		// Compares the form with the row as loaded from the database; price and discount are
		// compared as numbers, so "10" and "10.00" count as equal.
		if( mCurrentProduct != null && mCurrentProduct.size() > 0 ){
			if( !(mCurrentProduct.getAsDouble("pd_sellprice").doubleValue() == Double.valueOf(getSaleprice()).doubleValue()) ){
				
				Log.e( "isEditProduct price", mCurrentProduct.getAsDouble("pd_sellprice") + "!=" + Double.valueOf(getSaleprice()) );
				
				return true;
			}
			if( !(mCurrentProduct.getAsDouble("pd_discount").doubleValue() == Double.valueOf(getDiscount()).doubleValue()) ){
				
				Log.e( "isEditProduct discount", mCurrentProduct.getAsDouble("pd_discount") + "!=" + Double.valueOf(getDiscount()) );
				
				return true;
			}

			// The description is compared as exact text after trimming the form value.
			if( !mCurrentProduct.getAsString("pd_describe").equals(getProdproperty()) ){
				
				Log.e( "isEditProduct describe", mCurrentProduct.getAsString("pd_describe") + "!=" + getProdproperty() );
				
				return true;
			}
		}
		
		return false;
	}
	 
	/**
	 * 获取编辑商品缓存中指定的商品信息
	 * @param index 编辑缓存信息
	 * @return 编辑缓存信息，若不存在则为空
	 */
	private ContentValues getEditProduct(int index){
		// Returns a copy, so changing the result does not touch the cache; an out-of-range index
		// yields an empty map, which callers check with size().
		ContentValues cv = null;
		if( getEditProductCount() > index ){
			cv = new ContentValues();
			cv.put("pp_id", mEditProduct.get(index).getAsInteger("pp_id"));
			cv.put("pp_operuser", mEditProduct.get(index).getAsString("pp_operuser"));
			cv.put("pp_buyno", mEditProduct.get(index).getAsInteger("pp_buyno"));
			cv.put("pp_buyprice", mEditProduct.get(index).getAsDouble("pp_buyprice"));
			cv.put("pp_buyamount", mEditProduct.get(index).getAsInteger("pp_buyamount"));
			cv.put("pp_fixprice", mEditProduct.get(index).getAsInteger("pp_fixprice"));
			cv.put("pp_fixtime", mEditProduct.get(index).getAsString("pp_fixtime"));
			cv.put("pp_buydate", mEditProduct.get(index).getAsString("pp_buydate"));
			cv.put("pd_id", mEditProduct.get(index).getAsInteger("pd_id"));
			cv.put("pd_prodname", mEditProduct.get(index).getAsString("pd_prodname"));
			cv.put("pd_prodcode", mEditProduct.get(index).getAsString("pd_prodcode"));
			cv.put("pd_unit", mEditProduct.get(index).getAsInteger("pd_unit"));
			cv.put("pd_sellprice", mEditProduct.get(index).getAsDouble("pd_sellprice"));
			cv.put("pd_discount", mEditProduct.get(index).getAsDouble("pd_discount"));
			cv.put("pd_describe", mEditProduct.get(index).getAsString("pd_describe"));
		}else{
			cv = new ContentValues();
		}
		return cv;
	}
	
	/**
	 * 判断编辑商品缓存是否改变
	 * @param index 编辑缓存索引
	 * @return 有改变返回真实状态，否则为虚假状态
	 */
	private Boolean isReEditProduct(int index){
		// Returns true as soon as one of the three comparisons against the form fields is
		// satisfied; an index past the cache size returns false.
		if( getEditProductCount() > index ){
			if( mEditProduct.get(index).getAsDouble("pd_sellprice") != Double.valueOf(getSaleprice()) ){
				return true;
			}
			if( mEditProduct.get(index).getAsDouble("pd_discount") != Double.valueOf(getDiscount()) ){
				return true;
			}
			if( !mEditProduct.get(index).getAsString("pd_describe").equals(getProdproperty()) ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断商品策略，是添加缓存还是更新缓存
	 */
	private void cacheOrUpdataCacheProduct(){
		// The current product is found by mProductid: a cached row is updated, otherwise a new row
		// is added only when the form differs from the loaded values.
		int index = isProductAddEditCache( mProductid );
		if( index >= 0 ){
			if( isReEditProduct(index) ){
				updateEditCacheProduct(index);
			}
		}else{
			if( isEditProduct() ){
				addEditProductCache();
			}
		}
		Log.e("mEditProduct", ""+mEditProduct);
	}
	
	/**
	 * 获取上一笔商品处理策略
	 */
	private void showPrevProduct(){
		// Ids of 1 or less are treated as having no previous record, so the button is disabled
		// without a query; for example id 1 stops here.
		if( mProductid > 1 ){
			if( validProductInput() ){
				new asyncTask().execute( R.id.productPricing_prev );
			}
		}else{
			removeLoading();
			setPrevInvalidBg();
			showTips( getResources().getString(R.string.productPricing_prevproduct_error) );
		}
	}
	
	/**
	 * 获取下一笔商品处理策略
	 */
	private void showNextProduct(){
		// Any id from 0 upward starts a query; validation failure stops the step and leaves the
		// current product on screen.
		if( mProductid >= 0 ){
			if( validProductInput() ){
				new asyncTask().execute( R.id.productPricing_next );
			}
		}else{
			removeLoading();
			setPrevInvalidBg();
			setNextInvalidBg();
			showTips( getResources().getString(R.string.productPricing_nextproduct_error) );
		}
	}
	
	/**
	 * 定价单确认保存处理
	 */
	private void editProductSave(){
		// Runs the save on the background task; the caller has already validated the form.
		new asyncTask().execute( R.id.productPricing_save );
	}
	
	/**
	 * Builds a reserve-allocation row from the ra_ fields of c plus merchant, store and user from
	 * the login info; a fresh map is returned, so later changes to c do not affect it.
	 */
	private ContentValues getReserveAllocation( ContentValues c ){
		ContentValues cv = new ContentValues();
		Bundle bd = UserAuth.getLoginInfo();
		cv.put( "ra_merchantid", bd.getInt("merchantid") );
		cv.put( "ra_storeid", bd.getInt("storeid") );
		cv.put( "ra_operuser", bd.getString("user") );
		cv.put( "ra_prodname", c.getAsString("ra_prodname") );
		cv.put( "ra_prodcode", c.getAsString("ra_prodcode") );
		cv.put( "ra_buyno", c.getAsInteger("ra_buyno") );
		cv.put( "ra_unit", c.getAsInteger("ra_unit") );
		cv.put( "ra_buyprice", c.getAsDouble("ra_buyprice") );
		cv.put( "ra_reserve", c.getAsInteger("ra_reserve") );
		cv.put( "ra_amount", c.getAsInteger("ra_amount") );
		cv.put( "ra_remark", "" );
		cv.put( "ra_addtime", Function.getDateTime(0, null) );
		
		return cv;
	}
	
	/**
	 * 更新商品处理
	 */
	private Boolean updateProduct(){
		
		// Caches the current form first, so a save with no earlier stepping still writes the
		// product on screen.
		cacheOrUpdataCacheProduct();
		
		Log.e("updateProduct", ""+mEditProduct);
		DatabaseHelper dh = getDh();
		int hasFixPrice = 1;
		String msg = "";
		Boolean flag = true;
		// All cached products are written in one transaction; it is marked successful only when no
		// step failed.
		dh.getDb().beginTransaction();
		try {
			for( int i=0; i<getEditProductCount(); i++ ){
				String pd_prodcode = mEditProduct.get(i).getAsString("pd_prodcode");
				String pd_prodname = mEditProduct.get(i).getAsString("pd_prodname");
				int pd_id = mEditProduct.get(i).getAsInteger("pd_id");
				int pd_unit = mEditProduct.get(i).getAsInteger("pd_unit"); 
				ContentValues ppValue = new ContentValues();
				
				Bundle b = UserAuth.getLoginInfo();
				// Each cached product is marked priced (1), with the fixing user and time.
				ppValue.put("pp_fixprice", hasFixPrice);
				ppValue.put("pp_fixuser", b.getString("user") );
				ppValue.put("pp_fixtime", Function.getDateTime(0, null) );
				
				ContentValues pdValue = new ContentValues();
				pdValue.put( "pd_sellprice", mEditProduct.get(i).getAsDouble("pd_sellprice") );
				pdValue.put( "pd_discount", mEditProduct.get(i).getAsDouble("pd_discount") );
				pdValue.put( "pd_describe", mEditProduct.get(i).getAsString("pd_describe") );
				
				ContentValues raValue1 = new ContentValues();
				ContentValues raValue2 = new ContentValues();
				
				ContentValues whValue = new ContentValues();
				// Fetched before any update, so the loop below moves the reserve amounts the rows
				// held at that moment.
				List<ContentValues> unfixWare = Warehouse.queryUnfixWareByProdcode(dh.getDb(), pd_prodcode);
				Log.e("unfixWare", ""+unfixWare);
				
				if( ppValue.size() > 0 ){
					// The purchase update receives only the product code among its keys, while the
					// detail update below is keyed by pd_id.
					Boolean exec = ProductPurchase.update(dh.getDb(), ppValue, null, pd_prodcode, null );
					if( !exec ){
						msg = "数据库操作出错[更新定价]";
					}
				}
				// Once msg holds an error, the later steps for this product and the remaining
				// inserts are skipped.
				if( msg == "" && pdValue.size() > 0 ){
					Boolean exec = ProductDetail.update(dh.getDb(), pdValue, pd_id, null);
					if( !exec ){
						msg = "数据库操作出错[更新商品]";
					}
				}
				if( msg == "" ){
					
					int len = unfixWare.size();
					for( int j = 0; j < len; j++ ){
						ContentValues whVal = new ContentValues();
						int id = unfixWare.get(j).getAsInteger("wh_id");
						// The row's reserve moves to wh_freserve and its reserve becomes 0, for
						// example reserve 5 gives freserve 5 and reserve 0.
						whVal.put( "wh_freserve", unfixWare.get(j).getAsInteger("wh_reserve") );
						whVal.put( "wh_reserve", 0 );
						Boolean exec = Warehouse.update(dh.getDb(), whVal, id, null, null);
						if( !exec ){
							msg = "数据库操作出错[更新库存]";
						}
						
						// One map describes the move and is reused for both allocation rows;
						// getReserveAllocation copies it each time.
						ContentValues c = new ContentValues();
						c.put( "ra_prodname", pd_prodname );
						c.put( "ra_prodcode", pd_prodcode );
						c.put( "ra_buyno", unfixWare.get(j).getAsInteger("wh_buyno") );
						c.put( "ra_unit", pd_unit );
						c.put( "ra_buyprice", unfixWare.get(j).getAsDouble("wh_buyprice").doubleValue() );
						c.put( "ra_reserve", 1 );
						// The outgoing row (ra_reserve 1) carries the negated amount, for example
						// -5 for a reserve of 5.
						c.put( "ra_amount", -unfixWare.get(j).getAsInteger("wh_reserve") );
						raValue1 = getReserveAllocation(c);
						
						// The incoming row (ra_reserve 2) carries the positive amount, so the pair
						// sums to zero.
						c.put( "ra_reserve", 2 );
						c.put( "ra_amount", unfixWare.get(j).getAsInteger("wh_reserve") );
						raValue2 = getReserveAllocation(c);
						
						if( msg == "" && raValue1.size() > 0 ) {
							exec = ReserveAllocation.insert(dh.getDb(), raValue1);
							if( !exec ) {
								msg = "数据库操作出错[调拨出舱]";
							}
						}
						
						if( msg == "" && raValue2.size() > 0 ){
							exec = ReserveAllocation.insert( dh.getDb(), raValue2 );
							if( !exec ) {
								msg = "数据库操作出错[调拨入舱]";
							}
						}

					}
				}
				
				/* 清空商品定价数据 */
				ppValue.clear();
				pdValue.clear();
				if(whValue.size() > 0) whValue.clear();
				if(raValue1.size() > 0) raValue1.clear();
				if(raValue2.size() > 0) raValue2.clear();
			}
			// Any recorded error is rethrown so the catch blocks set flag to false.
			if( msg.length() > 0 ){
				throw new Exception(msg);
			}
		} catch (SQLException e) {
			System.out.println( "updateProduct->SQLException" );
			flag = false;
		} catch (NullPointerException e) {
			System.out.println( "updateProduct->NullPointerException" );
			flag = false;
		} catch (IndexOutOfBoundsException e) {
			System.out.println( "updateProduct->IndexOutOfBoundsException" );
			flag = false;
		} catch(Exception e){
			System.out.println(""+e.getMessage());
			flag = false;
		}
		
		// Without setTransactionSuccessful, endTransaction rolls back every write made in this
		// call.
		if( flag && msg.length() <= 0 ){
			dh.getDb().setTransactionSuccessful();
		}
		
		// Always ends the transaction before closing, on both success and failure.
		dh.getDb().endTransaction();
		dbDestory(dh);
		return flag;
	}
	
	/**
	 * 回退处理
	 */
	private void goOut(){
		// Returns the list state and whether any save succeeded, so the calling screen can decide
		// whether to refresh.
		Intent intent = new Intent();
		intent.putExtra(LISTSTATE_KEY, mCurrListState);
		intent.putExtra( ISEDIT, mIsEdit );
		//返回成功
		this.setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Lets the scroll view size to its content.
	 */
	private void initScrollWeight(){
		android.widget.LinearLayout.LayoutParams params = 
			new android.widget.LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT
			);
		lScroll.setLayoutParams(params);
	}
	
	/**
	 * Height 0 with weight 1 makes the scroll view take only the space left in the root, so it
	 * scrolls when the root shrinks.
	 */
	private void resetScrollWeight(){
		LinearLayout.LayoutParams params = 
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				0, 
				1.0f
			);
		lScroll.setLayoutParams( params );
	}
	
	private void resize(){
		// Watches the root's height on every layout pass and switches the scroll view's layout
		// only when that height changes.
		lRoot.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			private int preHeight = 0;
			public void onGlobalLayout() {
				
				int current = lRoot.getHeight();
				if( preHeight != current ){
					// The first measured height is stored as the baseline without changing the
					// layout.
					if( preHeight == 0 ){
						preHeight = current;
					}else{
						// A shrink, such as 1200 to 700 px, switches to the weighted layout;
						// growing back restores wrap content.
						if( preHeight > current ){
							resetScrollWeight();
						}else{
							initScrollWeight();
						}
						preHeight = current;
					}	
				}
			}
		});
	}
	
	/**
	 * Joins arr[offset] through arr[stepsnum-1] with glue: ({"a","b","c"}, ",", 0, 3) gives
	 * "a,b,c", and offset equal to stepsnum gives "".
	 */
	private String implod( String[] arr, String glue, int offset, int stepsnum ){
		StringBuffer strBuf = new StringBuffer();
		for( int i = offset; i < stepsnum; i++ ){
			strBuf.append( (i == offset ? "" : glue) + arr[i] );
		}
		return strBuf.toString();
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ){
		// Handles only the camera request; a cancelled result skips everything, including clearing
		// mPicName.
		if( resultCode != RESULT_CANCELED && requestCode == RESULT_PHOTO_GRAPH ){
			
			if( resultCode == RESULT_OK && mCurrentProduct != null && mCurrentProduct.size() > 0
				&& mProductid > 0 && mPicName != null ){
				
				String prodimg = "";
				String memo = "";
							
				// The first two photo names belong in pd_prodimg and the rest in pd_memo.
				String[] arr = getCurrentPic();
				// Unreadable image fields discard the new photo file and stop without updating the
				// record.
				if( arr == null ){
					File delpic = new File( DatabaseHelper._DB_PATH2 + "picture", mPicName );
					if( delpic.exists() ){
						delpic.delete();
					}
					mPicName = null;
					return;
				}
				
				// With six or more names, the first five are kept, the new photo takes the sixth
				// slot and any names after the sixth are dropped.
				if( arr.length >= 6 ){
					for( int i = 0; i < 6; i++ ){
						if( i > 2 ){
							memo += ",";
						}else if( i > 0 && i < 2 ){
							prodimg += ",";
						}
						
						// Trace for {a,b,c,d,e,f}: prodimg becomes "a,b", memo becomes
						// "c,d,e,<new>", and file f is deleted.
						if( i + 1 < 6 ){
							if( i < 2 )
								prodimg += arr[i];
							else
								memo += arr[i]; 
						}else{
							memo += mPicName;
							
							//已有六张或以上时，以新照片替换第六张并删除其文件
							File delpic = new File( DatabaseHelper._DB_PATH2 + "picture", arr[i] );
							if( delpic.exists() ){
								delpic.delete();
							}
						}
					}
				}else{
					// Fewer than two names: the new photo joins pd_prodimg, for example {a} gives
					// "a,<new>" and an empty list gives "<new>".
					if( arr.length < 2 ){
						prodimg = implod(arr, ",", 0, arr.length) + ( arr.length > 0 ? "," : "" ) + mPicName;
					}else{
						// Two to five names: pd_memo is rebuilt from the third name on, for
						// example {a,b,c} gives memo "c,<new>" and {a,b} gives "<new>".
						memo = implod(arr, ",", 2, arr.length) + ( arr.length > 2 ? "," : "" ) + mPicName;
					}
				}
				
				ContentValues values = new ContentValues();
				if( prodimg.length() > 0 ){
					values.put( "pd_prodimg", prodimg );
				}
				if( memo.length() > 0 ){
					values.put( "pd_memo", memo );
				}
				
				// Only non-empty lists are written, so an unchanged column keeps its stored value.
				if( values.size() > 0 ){
					DatabaseHelper dh = getDh();
					Boolean b = ProductDetail.update(dh.getDb(), values, mProductid, null);
					dh.getDb().close();
					dh.close();
					values.clear();
					
					// On success the in-memory row is updated too, so getCurrentPic and the photo
					// list see the new name without a reload.
					if( b ){
						if( mCurrentProduct != null && mCurrentProduct.size() > 0 ){
							if( prodimg.length() > 0 ){
								mCurrentProduct.put( "pd_prodimg", prodimg );
							}
							if( memo.length() > 0 ){
								mCurrentProduct.put( "pd_memo", memo );
							}
						}
						showTips( getResources().getString(R.string.productPricing_photo_save) );
						mPicName = null;
						return;
					}
				}
				
				// Reached when nothing was written or the update failed; the new photo file is
				// removed so it does not remain unrecorded.
				showTips( getResources().getString(R.string.productPricing_photo_nosave) );
				File delpic = new File( DatabaseHelper._DB_PATH2 + "picture", mPicName );
				if( delpic.exists() ){
					delpic.delete();
				}
			}
			mPicName = null;
		}
		
		return;
	}
	
	/**
	 * Clears the product maps and edit cache, resets the ids and flags, and empties and drops the
	 * layouts.
	 */
	private void destory(){
		clearCurrentProductList();
		clearEditProductList();
		clearPrevOrNextProductList();
		
		vProdcode = null;
		vProdname = null;
		vSaleprice = null;
		vDiscount = null;
		vProdproperty = null;
		vPhotograph = null;
		vPhotoview = null;
		vPrev = null;
		vNext = null;
		vSave = null;
		mCurrListState = -1;
		mProductid = 0;
		mIsEdit = false;
		
		lScroll.removeAllViews();
		lScroll = null;
		lProgressRoot.removeAllViews();
		lProgressRoot = null;
		lContent.removeAllViews();
		lContent = null;
		lRoot.removeAllViews();
		lRoot = null;
		
		mLoading = null;
	}
	
	/**
	 * Releases this screen's state before calling the superclass's onDestroy.
	 */
	public void onDestory(){
		destory();
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * 隐藏屏幕上方的输入法键盘面板
	 */
	private void closeSoftInput(){
		// Hides the keyboard only when a focused view has a window token to hide it from.
		if( getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null ){
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity itself, outside the fields, dismisses the keyboard.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			closeSoftInput();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onBackClick() {
		goOut();
	}
	
	/**
	 * Shared click handler for the five buttons; every click first hides the keyboard and checks
	 * the login.
	 */
	private class Clicks implements View.OnClickListener{
		
		public void onClick(View v){
			
			closeSoftInput();
			
			// An expired login sends the user to the login screen and closes this one without
			// acting on the click.
			if( !UserAuth.validLogin() ){
				UserAuth.validToLogin( getApplicationContext() );
				ProductPricing.this.finish();
			}else{
				
				switch (v.getId()) {
				
				case R.id.productPricing_photograph:
					/* 产生上传图片按钮 */
					removeLoading();
					// Any earlier pending name is dropped; photoGraph sets a new one only when
					// storage is available.
					mPicName = null;
					if( mCurrentProduct != null && mCurrentProduct.size() > 0 && mProductid > 0 )
						photoGraph();
					break;
				case R.id.productPricing_photograph_view:
					/* 查看图片 */
					if( getCurrentPic().length <= 0 ){
						showTips( getResources().getString(R.string.productPricing_photo_no) );
						break;
					}
					if( mCurrentProduct != null && mCurrentProduct.size() > 0 && mProductid > 0 )
						photoView();
					break;
					
				case R.id.productPricing_save:
					/* 定价单确认保存处理 */
					if( validProductInput() ){
						// The spinner is anchored to the save button and removed in onPostExecute
						// or by validProductInput on failure.
						mLoading = new Loading( v.getContext(), vSave );
						mLoading.setText( "正在保存" );
						mLoading.show();
						editProductSave();
					}
					break;
					
				case R.id.productPricing_next:
					// The spinner is shown before validation, so showNextProduct and
					// showPrevProduct must remove it on each path that starts no task.
					mLoading = new Loading( v.getContext(), vSave );
					mLoading.setText( "正在提取商品" );
					mLoading.show();
					showNextProduct();
					break;
					
				case R.id.productPricing_prev:
					mLoading = new Loading( v.getContext(), vSave );
					mLoading.setText( "正在提取商品" );
					mLoading.show();
					showPrevProduct();
					break;
				}
			}
		}
	}
	
	/**
	 * Background task keyed by one integer: the query key, a button id or the save id. The result
	 * Bundle carries "what" for dispatch and "result" for the save outcome.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			bd.putBoolean("result", true);
			try {
				// Every operation waits one second before starting.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// The branch methods set mCurrentProduct and mPrevOrNextProduct here, and
			// onPostExecute reads them on the UI thread.
			switch (params[0]) {
				case ASYNCTASK_KEY_QUERYPRODUCT:						//进入商品定价管理页面
					bd.putInt( "what", ASYNCTASK_KEY_QUERYPRODUCT );
					getProduct( mProductid );
					break;
				case R.id.productPricing_photograph_view:
					bd.putInt( "what", R.id.productPricing_photograph_view );
					break;
				case R.id.productPricing_next:							//提取下一笔商品处理结果
					bd.putInt( "what", R.id.productPricing_next );
					getNextProduct( mProductid );
					break;
				case R.id.productPricing_prev:							//提取上一笔商品处理结果
					bd.putInt( "what", R.id.productPricing_prev );
					getPrevProduct( mProductid );
					break;
				case R.id.productPricing_save:							//商品定价保存处理结果
					bd.putInt( "what", R.id.productPricing_save );
					if( !updateProduct() ){
						bd.putBoolean("result", false);
					}else{
						// After a successful save the row is reloaded, so later edit checks
						// compare against the saved values.
						getProduct( mProductid );
					}
					break;
			}
			return bd;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		/**
		 * The spinner is removed first on every path; "what" is -1 when missing and then matches
		 * no case.
		 */
		protected void onPostExecute(Bundle res){
			removeLoading();
			
			int what = ( res.containsKey("what") )? res.getInt("what") : -1;
			switch( what ){
				case ASYNCTASK_KEY_QUERYPRODUCT:
					// When no product was found, goOut finishes the screen and the remaining calls
					// act on the closing activity.
					if( mCurrentProduct == null || mCurrentProduct.size() <= 0 ){
						goOut();
					}
					showProductInfo();
					setNextValidBg();
					// The previous button is enabled only for ids above 1, matching the rule in
					// showPrevProduct.
					if( mProductid <= 1 ){
						setPrevInvalidBg();
					}else{
						setPrevValidBg();
					}
					hideProgress();
					break;
				case R.id.productPricing_next:
					// mPrevOrNextProduct decides the outcome: only a non-empty neighbour updates
					// the form and mProductid and enables both buttons.
					if( mPrevOrNextProduct != null && mPrevOrNextProduct.size() > 0 ){
						showProductInfo();
						setCurrentProductId();
						setNextValidBg();
						setPrevValidBg();
					}else{
						showTips( getResources().getString(R.string.productPricing_nextproduct_error) );
						setNextInvalidBg();
					}
					break;
				case R.id.productPricing_prev:
					if( mPrevOrNextProduct != null && mPrevOrNextProduct.size() > 0 ){
						showProductInfo();
						setCurrentProductId();
						setPrevValidBg();
						setNextValidBg();
					}else{
						setPrevInvalidBg();
						showTips( getResources().getString(R.string.productPricing_prevproduct_error) );
					}
					break;
				case R.id.productPricing_save:
					//保存商品价格处理结果
					Boolean flag = ( res.containsKey("result") )? res.getBoolean("result") : false;
					int index = R.string.productPricing_save_fail;
					if( !flag ){
						index = R.string.productPricing_save_fail;
					}else{
						mIsEdit = true;
						index = R.string.productPricing_save_suc;
						clearEditProductList();
					}
					showTips( getResources().getString(index) );
					break;
			}
		}
	}
}
