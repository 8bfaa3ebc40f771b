/*
 * Runs a point-of-sale screen: the cashier builds a cart from typed or scanned product codes and
 * an optional member number, then settles, holds, reloads or cancels the sale. Product and member
 * lookups are debounced through mDelay, run on background runnables and come back through
 * mHandler. Each cart row keeps its product and member data in the tag of its code TextView, and
 * resetAcount, isNewProduct and addSellOrder all read the cart from those tags. Settling runs
 * addSellOrder, which writes an unpaid order and its detail rows to the local database, caches the
 * totals as a Bundle on the pay button's tag and opens a full-screen pay popup. Submitting the
 * popup checks the amounts for the chosen pay type, then either commits at once through
 * paySucToUpdateDB or launches an external payment app and commits only after onActivityResult
 * verifies its signed reply.
 */
package veltatia.salewell.mobile.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.mobile.inc.Config;
import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.DoubleMethod;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.ScreenSize;
import veltatia.salewell.mobile.libs.ValidData;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.lib.MemberSearchRunnable;
import veltatia.salewell.mobile.pages.lib.PageFunction;
import veltatia.salewell.mobile.pages.lib.ProductSearchRunnable;
import veltatia.salewell.mobile.pages.sql.IntegralWater;
import veltatia.salewell.mobile.pages.sql.MerchantMember;
import veltatia.salewell.mobile.pages.sql.MerchantStore;
import veltatia.salewell.mobile.pages.sql.ProductSellOrder;
import veltatia.salewell.mobile.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.mobile.pages.sql.Warehouse;
import veltatia.salewell.mobile.zxing.CaptureActivity;

/**
 * Sales
 * 销售
 */
public class Sales extends Fragment implements Main.OnSlideMenuChangeListener
{
	/**
	 * Shared delay in milliseconds, used for three things: the debounce for both searches, the
	 * pause before background work, and the wait before the pay popup is filled in.
	 */
	private static final int DELAYRUN_TIME_DEFAULT = 500;
	private static final int DELAYRUN_TIME_QUERYPRODUCT = DELAYRUN_TIME_DEFAULT;
	private static final int DELAYRUN_TIME_QUERYMEMBER = DELAYRUN_TIME_DEFAULT;
	/**
	 * mHandler dispatches on values 1 and 2 as the message codes for product and member results.
	 * Value 3 is passed to asyncTask in place of a view id, to load the payment credentials.
	 */
	private static final int ASYNCTASK_KEY_QUERYPRODUCT = 1;
	private static final int ASYNCTASK_KEY_QUERYMEMBER = 2;
	private static final int ASYNCTASK_KEY_QUERYLESHUA = 3;
	/**
	 * One inflated row that is not yet attached. showNewProduct fills and attaches it, then sets
	 * this to null, so initProductItem inflates a fresh row for the next product. It is static, so
	 * every instance of the fragment shares it.
	 */
	private static View mProductItem = null;
	/**
	 * Message codes for mDelay; code 2 has its own case there, written as a bare literal.
	 */
	private static final int DELAYRUN_WHAT_QUERYPRODUCT = 0;
	private static final int DELAYRUN_WHAT_QUERYMEMBER = 1;
	private static final int DELAYRUN_WHAT_INITACCOUNTWINDOW = 3;
	/**
	 * MemberWatcher only searches for all-digit input of exactly 11 or 14 characters. Take-order
	 * checks the same rule before it keeps its loading overlay up.
	 */
	private static final int LENGTH_MOBILE = 11;
	private static final int LENGTH_CARDNO = 14;
	
	/**
	 * Modes of addSellOrder. PAUSE stores a held order with one detail row per product and no
	 * cost. SELL splits each product across stock batches, with their cost prices.
	 */
	private static final int ADDORDER_PAUSE = 1;
	private static final int ADDORDER_SELL = 2;

	/**
	 * Request codes for startActivityForResult; onActivityResult acts on _YEAHKA_PAY, _GET_ORDER
	 * and _SCANNING_PRODCODE.
	 */
	public static final int _GET_ORDER = 0;
	public static final int _NO_UPLOAD = 1;
	public static final int _YEAHKA_PAY = 2;
	public static final int _SET_PRINTER = 3;
	public static final int _PROD_EDIT = 4;
	public static final int _SET_LESHUA = 5;
	public static final int _SCANNING_PRODCODE = 6;
	
	/**
	 * Which arrow of the pay-type selector was tapped; resetPayType reads the pay type to switch
	 * to from that arrow's tag.
	 */
	private static final int PAYTYPE_LEFT = 1;
	private static final int PAYTYPE_RIGHT = 2;

	/**
	 * Static gate for asynchronous results: onPostExecute and onActivityResult do nothing while it
	 * is false. destory clears it; onActivityCreated and onResume set it again.
	 */
	private static Boolean isProcess = true;

	private LinearLayout lContent = null;
	private LinearLayout lProductList = null;
	private RelativeLayout lProgressRoot = null;

	private EditText vSearchProduct = null;
	private EditText vSearchMember = null;
	private ImageView vScanning = null;
	private TextView vTotalAmount = null;
	private TextView vTotalCount = null;
	private TextView vPayfee = null;
	private Button vPayacount = null;
	private Button vPending = null;
	private Button vTakeorder = null;
	private Button vCannel = null;

	/**
	 * Only destory sets this. Background threads and the popup helpers check it before they touch
	 * views.
	 */
	private Boolean isDestroy = false;
	private LSToast mToast = null;
	/**
	 * Id of the order being paid. It is set after a settle succeeds, or from the cache Bundle when
	 * paying. It is matched against client_order_id in the payment reply and against payOrderid
	 * before a payment launch.
	 */
	private String mOrderid = "";
	/**
	 * Member card number of the sale being paid. When it is empty, paySucToUpdateDB skips the
	 * member and points updates.
	 */
	private String mCardno = "";
	/**
	 * Pending changes for the paid order, built by onClickGoPayment or saveOrder and applied by
	 * paySucToUpdateDB. In order: values for all detail rows, the detail rows read back (they
	 * drive the stock decrement), values for the order row, new member score totals, and the
	 * points ledger rows for earning and redeeming. resetPayInit empties them all.
	 */
	private ContentValues mUpdateChild = new ContentValues();
	private List<ContentValues> mChild = new ArrayList<ContentValues>();
	private ContentValues mUpdateOrder = new ContentValues();
	private List<ContentValues> mOrder = new ArrayList<ContentValues>();
	private ContentValues mUpdateMember = new ContentValues();
	private ContentValues mAddIntegral = new ContentValues();
	private ContentValues mDelIntegral = new ContentValues();
	/**
	 * Id of the held order loaded through take-order. paySucToUpdateDB deletes it after the new
	 * sale is committed, and a new hold of the same list replaces it.
	 */
	private String mPauseOrder = "";
	/**
	 * Set to mOrderid once a payment reply passes the checks in onActivityResult, and cleared
	 * after setSellSuc commits. While it matches mOrderid, a new submit commits directly instead
	 * of opening the payment app again.
	 */
	String payOrderid = "";

	/**
	 * The current pay popup. Its content view's tag holds the ViewHolder. Null means there is no
	 * popup, and every background path checks for that.
	 */
	private PopupWindow mAccountWindow = null;
	/**
	 * Loading overlay shared by all flows; removeLoading dismisses whichever one is current.
	 */
	private Loading mLoading = null;
	
	/**
	 * Receives search results on the main thread, with the result list in msg.obj. The runnable
	 * singleton is destroyed afterwards, so the next search starts from a new instance.
	 */
	public Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg)
		{
			Log.e("handleMessage", "" + msg.obj);
			switch (msg.what) {
				case ASYNCTASK_KEY_QUERYPRODUCT:
					onNewProduct((List<ContentValues>) msg.obj);
					// 查询结束,销毁实例
					ProductSearchRunnable.destoryInstance();
					break;
				case ASYNCTASK_KEY_QUERYMEMBER:
					onUseMember((List<ContentValues>) msg.obj);
					// 查询结束,销毁实例
					MemberSearchRunnable.destoryInstance();
					break;
			}
		}
	};

	/**
	 * Debounce handler. Each message first dismisses any loading overlay, then starts the delayed
	 * work for its code.
	 */
	Handler mDelay = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			// Because of this, the overlay shown while a held order loads stays up until the
			// member search it triggers actually starts.
			removeLoading();
			switch (msg.what) {
				case DELAYRUN_WHAT_QUERYPRODUCT:
					// 搜索商品请求,发送查询线程
					new Thread(ProductSearchRunnable.getInstance(getActivity(), mHandler)).start();
					break;
				case DELAYRUN_WHAT_QUERYMEMBER:
					// 搜索用户请求,发送查询线程
					new Thread(MemberSearchRunnable.getInstance(getActivity(), mHandler)).start();
					break;
				case 2:
					// 清除同类延时消息
					removeDelayMessage(2);
					break;
				case DELAYRUN_WHAT_INITACCOUNTWINDOW:
					// 结算信息窗口初始化
					if (!isDestroy && mAccountWindow != null) initAccountWindow();
					break;
				default:
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.sales, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Both flags are reset here, because an earlier view of the same fragment may have cleared
		// them in destory.
		isProcess = true;
		isDestroy = false;
		initView();
		// The content stays hidden behind the progress view until onResume calls hideProgress.
		showProgress();
	}

	private void initView()
	{
		// Views are found through the activity, so these layout ids must be unique within the host
		// activity.
		lProgressRoot = (RelativeLayout) getActivity().findViewById(R.id.sales_progressRoot);
		lContent = (LinearLayout) getActivity().findViewById(R.id.sales_content);
		lProductList = (LinearLayout) getActivity().findViewById(R.id.sales_product_list);
		vSearchProduct = (EditText) getActivity().findViewById(R.id.sales_search_product);
		vSearchMember = (EditText) getActivity().findViewById(R.id.sales_search_member);
		vScanning = (ImageView) getActivity().findViewById(R.id.sales_scanning);
		vTotalAmount = (TextView) getActivity().findViewById(R.id.sales_amount_total);
		vTotalCount = (TextView) getActivity().findViewById(R.id.sales_count_total);
		vPayfee = (TextView) getActivity().findViewById(R.id.sales_payfee);
		vPayacount = (Button) getActivity().findViewById(R.id.sales_payacout);
		vPending = (Button) getActivity().findViewById(R.id.sales_pending);
		vTakeorder = (Button) getActivity().findViewById(R.id.sales_takeorder);
		vCannel = (Button) getActivity().findViewById(R.id.sales_cancel);

		vScanning.setOnClickListener(new Clicks());
		vPayacount.setOnClickListener(new Clicks());
		vPending.setOnClickListener(new Clicks());
		vTakeorder.setOnClickListener(new Clicks());
		vCannel.setOnClickListener(new Clicks());
		vSearchProduct.addTextChangedListener(new ProductWatcher());
		vSearchMember.addTextChangedListener(new MemberWatcher());
	}

	private class Clicks implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// The soft keyboard is hidden before any button action.
			closeSoftInput();
			// 检测是否登录?
			if (!UserAuth.validLogin()) {
				UserAuth.validToLogin(getActivity());
				getActivity().finish();
				return;
			}
			switch (v.getId()) {
				case R.id.sales_scanning:
					// 扫描
					Intent intent1 = new Intent();
					intent1.setClass(getActivity(), CaptureActivity.class);
					startActivityForResult(intent1, _SCANNING_PRODCODE);
					break;
				case R.id.sales_payacout:
					// 结算
					if (lProductList.getChildCount() > 0) {
						new asyncTask().execute(R.id.sales_payacout);
					}
					break;
				case R.id.sales_pending:
					// 挂单
					if (lProductList.getChildCount() > 0) {
						mLoading = new Loading(v.getContext(), vPayacount);
						mLoading.setText("正在保存订单");
						mLoading.show();
						new asyncTask().execute(R.id.sales_pending);
					}
					break;
				case R.id.sales_takeorder:
					// 取单
					onClickTakeOrder();
					break;
				case R.id.sales_cancel:
					// 取消交易
					onClickCancelSell();
					break;
				case R.id.windowTop_back:
					// 返回关闭
					closeAccountWindow();
				case R.id.sales_account_wipingzero:
					// 抹零
					if (mAccountWindow != null) closeShoftInputModeFocus(mAccountWindow.getContentView());
					wipingZero();
					break;
				case R.id.sales_account_paytype_onleft:
					// 支付方式切换
					if (mAccountWindow != null) closeShoftInputModeFocus(mAccountWindow.getContentView());
					resetPayType(PAYTYPE_LEFT);
					break;
				case R.id.sales_account_paytype_onright:
					// 支付方式切换
					if (mAccountWindow != null) closeShoftInputModeFocus(mAccountWindow.getContentView());
					resetPayType(PAYTYPE_RIGHT);
					break;
				case R.id.sales_account_submit:
					if (mAccountWindow != null) closeShoftInputModeFocus(mAccountWindow.getContentView());
					// 销售人员验证
					LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
					ViewHolder holder = (ViewHolder) lAccount.getTag();
					// A name that is blank after trimming shows a tip and leaves the popup open.
					if (holder.vSalespersion.getText().toString().trim().length() <= 0) {
						showTips(getResources().getString(R.string.sale_no_saleperson));
						return;
					}
					// 提交
					mLoading = new Loading(getActivity(), vPayacount);
					mLoading.setText(getResources().getString(R.string.sales_paying));
					mLoading.show();
					new Thread() {

						@Override
						public void run()
						{
							sleeps(DELAYRUN_TIME_DEFAULT);
							onClickGoPayment();
						}
					}.start();
					break;
				default:
			}
		}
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

	/**
	 * Removes messages of this code only if one is queued; otherwise the queue is left alone.
	 */
	private void removeDelayMessage(int what)
	{
		if (mDelay.hasMessages(what)) mDelay.removeMessages(what);
	}
	
	private void removeSearchProductDelayMessage()
	{
		removeDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT);
	}
	
	private void removeSearchMemberDelayMessage()
	{
		removeDelayMessage(DELAYRUN_WHAT_QUERYMEMBER);
	}
	
	/**
	 * Re-arming first drops the pending message, so steady typing keeps pushing the work back. For
	 * example, changes at 0, 200 and 400 ms run the search once, at 900 ms.
	 */
	private void setDelayMessage(int what, int time)
	{
		removeDelayMessage(what);
		mDelay.sendEmptyMessageDelayed(what, time);
	}
	
	private void setSearchProductDelayMessage()
	{
		setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT, DELAYRUN_TIME_QUERYPRODUCT);
	}
	
	private void setSearchMemberDelayMessage()
	{
		setDelayMessage(DELAYRUN_WHAT_QUERYMEMBER, DELAYRUN_TIME_QUERYMEMBER);
	}
	
	private void setInitAccountWindowDelayMessage()
	{
		setDelayMessage(DELAYRUN_WHAT_INITACCOUNTWINDOW, DELAYRUN_TIME_DEFAULT);
	}
	
	/**
	 * Rounds to two decimal places through DoubleMethod.round.
	 */
	private double doubleRound(double doubleVal)
	{
		return DoubleMethod.round(doubleVal, 2);
	}
	
	/**
	 * Rounds first, then formats with exactly two decimals, so 7.5 becomes "7.50". If formatting
	 * throws IllegalArgumentException, "0.00" is returned.
	 */
	private String formatDouble(double doubleVal)
	{
		double doubleRound = 0;
		String format = "0.00";
		try {
			doubleRound = doubleRound(doubleVal);
			DecimalFormat df = new DecimalFormat("0.00");
			format = df.format(doubleRound);
		} catch (IllegalArgumentException e) {
			System.out.println("formatDouble->IllegalArgumentException " + e.getMessage());
		}
		return format;
	}

	/**
	 * Slide menu callbacks; both do nothing here.
	 */
	@Override
	public void onSlideMenuSelected()
	{

	}

	@Override
	public void onSldeMenuUnSelected()
	{

	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.e("Sales", "onResume");
		// Turns result handling back on and reveals the content hidden by showProgress.
		isProcess = true;

		hideProgress();
	}

	/**
	 * Returns "" instead of throwing when the fragment has no activity (NullPointerException) or
	 * is detached (IllegalStateException), so background threads can call it late. showTips then
	 * skips the empty text.
	 */
	private String getResourcesString(int resId)
	{
		String resStr = "";
		try {
			resStr = getActivity().getResources().getString(resId);
		} catch (IllegalStateException e) {
			System.out.println("getResourcesString->IllegalStateException");
		} catch (NullPointerException e) {
			System.out.println("getResourcesString->NullPointerException");
		}
		return "" + resStr;
	}

	/**
	 * Inflates a row only when none is waiting, and caches its ViewHolderItem in the row's tag. No
	 * parent is passed, so the row has no layout params until it is added.
	 */
	private void initProductItem()
	{
		if (mProductItem == null) {
			mProductItem = LayoutInflater.from(getActivity()).inflate(R.layout.sales_productlist_item, null);

			// 初始化视图
			ViewHolderItem holder;
			holder = new ViewHolderItem();
			holder.vCode = (TextView) mProductItem.findViewById(R.id.sales_productlist_prodcode);
			holder.vName = (TextView) mProductItem.findViewById(R.id.sales_productlist_prodname);
			holder.vSaleprice = (TextView) mProductItem.findViewById(R.id.sales_productlist_saleprice);
			holder.vDiscount = (TextView) mProductItem.findViewById(R.id.sales_productlist_discount);
			holder.vDiscPrice = (TextView) mProductItem.findViewById(R.id.sales_productlist_discountprice);
			holder.vSalenum = (TextView) mProductItem.findViewById(R.id.sales_productlist_prodnum);
			holder.vCancel = (Button) mProductItem.findViewById(R.id.sales_productlist_cancel);

			mProductItem.setTag(holder);
		}
	}

	/**
	 * Formats with two decimals and no rounding beforehand, using DecimalFormat's default
	 * half-even mode, so 0.125 gives "0.12". addSellOrder parses its output back with
	 * Double.valueOf.
	 */
	private String getDecimalFormat(double pDouble)
	{
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(pDouble);
	}

	private void clearSearchProductText()
	{
		vSearchProduct.setText("");
	}

	/**
	 * Fills the waiting row from product, attaches it at the top of the list and stores product in
	 * the row. A member chosen earlier is kept in the member field's tag and copied into product
	 * first, so rows added after the member still get the member discount.
	 */
	private void showNewProduct(ContentValues product)
	{
		// 创建一个新条目
		initProductItem();
		try {
			ViewHolderItem holder = (ViewHolderItem) mProductItem.getTag();
			String name = product.getAsString("pd_prodname");
			double saleprice = product.getAsDouble("pd_sellprice");
			double discount = product.getAsDouble("pd_discount");
			ContentValues cv;
			if (vSearchMember.getTag() != null && vSearchMember.getTag() instanceof ContentValues) {
				// 初始会员信息
				cv = (ContentValues) vSearchMember.getTag();
				product.put("mm_member", "" + cv.getAsString("mm_member"));
				product.put("mm_cardno", "" + cv.getAsString("mm_cardno"));
				product.put("mm_validscore", cv.getAsInteger("mm_validscore"));
				product.put("mm_totalscore", cv.getAsInteger("mm_totalscore"));
				product.put("mm_level", cv.getAsInteger("mm_level"));
				product.put("memberName", "" + cv.getAsString("memberName"));
				product.put("memberDiscount", cv.getAsDouble("memberDiscount"));
				product.put("useMember", cv.getAsBoolean("useMember"));
			}
			// 计算优惠价格
			double memberDiscount = 1;
			// Unless useMember is set to true, the member discount stays 1 and the price is
			// unchanged.
			if (product.containsKey("useMember") && product.getAsBoolean("useMember") == true) {
				memberDiscount = product.getAsDouble("memberDiscount");
			}
			// A missing count, or one below 1, becomes 1. A held order reloaded by
			// onActivityResult passes its stored count through.
			if (!product.containsKey("count") || product.getAsInteger("count") < 1) product.put("count", 1);
			// The shown discount is the product discount times the member discount; for example,
			// 0.8 and 0.9 show as 0.72.
			double setDiscount = DoubleMethod.round(DoubleMethod.mul(discount, memberDiscount), 2);

			holder.vCode.setText(product.getAsString("pd_prodcode"));
			holder.vName.setText(name);
			holder.vSaleprice.setText(getDecimalFormat(saleprice));
			holder.vDiscount.setText(getDecimalFormat(setDiscount));

			// The unit price is rounded at each step: sale price 20 with discount 0.8 gives 16.00,
			// then member discount 0.9 gives 14.40.
			double singleProductFee = DoubleMethod.round(DoubleMethod.mul(saleprice, discount), 2);
			double singleProductMemberFee = DoubleMethod.round(DoubleMethod.mul(singleProductFee, memberDiscount), 2);
			holder.vDiscPrice.setText(getDecimalFormat(singleProductMemberFee));
			holder.vSalenum.setText("" + product.getAsInteger("count"));
			// The row's cancel button removes one unit, or the whole row when the count is 1. It
			// finds the product through the code TextView of the button's parent RelativeLayout,
			// so the button must sit directly in that layout. Totals are recomputed afterwards.
			holder.vCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					RelativeLayout layout = (RelativeLayout) v.getParent();
					TextView vCode = (TextView) layout.findViewById(R.id.sales_productlist_prodcode);
					ContentValues cv = (ContentValues) vCode.getTag();
					if (cv.getAsInteger("count") <= 1) {
						lProductList.removeView((RelativeLayout) v.getParent());
						showTips(getResourcesString(R.string.sales_remove_product_suc));
					} else {
						int count = cv.getAsInteger("count") - 1;
						cv.put("count", count);
						TextView vSalenum = (TextView) layout.findViewById(R.id.sales_productlist_prodnum);
						vSalenum.setText("" + count);
						showTips(getResourcesString(R.string.sales_sub_product_suc));
					}
					resetAcount();
				}
			});
			// This tag is the row's only record of its product, count and member. The totals, the
			// duplicate check and the order writer all read it.
			holder.vCode.setTag(product);
			// Index 0 puts the newest row at the top.
			lProductList.addView(mProductItem, 0);
			// Layout params exist only after addView, so the 5 px top margin is set afterwards.
			ViewGroup.LayoutParams lps = mProductItem.getLayoutParams();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lps);
			lp.setMargins(0, 5, 0, 0);
			mProductItem.setLayoutParams(lp);
			// Cleared so that the next product inflates its own row instead of adding this one
			// again.
			mProductItem = null;
		} catch (NullPointerException e) {
			System.out.println("showNewProduct->NullPointerException");
		} catch (ClassCastException e) {
			System.out.println("showNewProduct->ClassCastException");
		} catch (IllegalStateException e) {
			System.out.println("showNewProduct->IllegalStateException");
		}
	}

	/**
	 * Recomputes the three totals from every row's tag and writes them to the summary TextViews.
	 * The total amount is list price times count. Take two rows with member discount 0.9: one at
	 * 20, discount 0.8, count 3 gives 16.00, then 48.00, then 43.20; one at 5, discount 1, count 2
	 * gives 9.00. That yields amount 70.00, count 5 and payable 52.20.
	 */
	private void resetAcount()
	{
		try {
			int childLen = lProductList.getChildCount();
			double totalAcount = 0;
			int totalCount = 0;
			double payAcount = 0;
			TextView vCode;
			for (int i = 0; i < childLen; i++) {
				vCode = (TextView) lProductList.getChildAt(i).findViewById(R.id.sales_productlist_prodcode);
				ContentValues cv = (ContentValues) vCode.getTag();
				double salePrice = cv.getAsDouble("pd_sellprice");
				double discount = cv.getAsDouble("pd_discount");
				// 计算优惠价格
				double memberDiscount = 1;
				if (cv.containsKey("useMember") && cv.getAsBoolean("useMember") == true) {
					memberDiscount = cv.getAsDouble("memberDiscount");
				}

				int count = 1;
				if (cv.containsKey("count")) count = cv.getAsInteger("count");

				// 总金额
				totalAcount = DoubleMethod.add(totalAcount, DoubleMethod.mul(salePrice, count));
				// 总数量
				totalCount += count;

				double singleProductFee = DoubleMethod.round(DoubleMethod.mul(salePrice, discount), 2);
				// The rounded unit price is multiplied by the count and rounded again only after
				// the member discount. addSellOrder repeats these exact steps, because it compares
				// its sum with the text set here.
				double singleProductTotalFee = DoubleMethod.mul(singleProductFee, count);
				double singleProductMemberFee = DoubleMethod.round(DoubleMethod.mul(singleProductTotalFee,
						memberDiscount), 2);
				payAcount = DoubleMethod.add(payAcount, singleProductMemberFee);
			}
			// addSellOrder parses these texts back as a check, so they must stay plain numbers
			// with two decimals.
			vTotalAmount.setText(getDecimalFormat(totalAcount));
			vTotalCount.setText(totalCount + "");
			vPayfee.setText(getDecimalFormat(payAcount));
		} catch (NullPointerException e) {
			System.out.println("resetAcount->NullPointerException");
		} catch (ClassCastException e) {
			System.out.println("resetAcount->ClassCastException");
		} catch (IllegalStateException e) {
			System.out.println("resetAcount->IllegalStateException");
		}
	}

	/**
	 * Returns the index of the first row with the same pd_prodcode, or -1 when there is none; a
	 * caught exception also leaves -1.
	 */
	private int isNewProduct(ContentValues product)
	{
		int pos = -1;
		try {
			int childLen = lProductList.getChildCount();
			TextView vCode;
			for (int i = 0; i < childLen; i++) {
				vCode = (TextView) lProductList.getChildAt(i).findViewById(R.id.sales_productlist_prodcode);
				ContentValues cv = (ContentValues) vCode.getTag();
				String prodcode = cv.getAsString("pd_prodcode");
				if (product.getAsString("pd_prodcode").equals(prodcode)) {
					pos = i;
					break;
				}
			}
		} catch (NullPointerException e) {
			System.out.println("isNewProduct->NullPointerException");
		} catch (ClassCastException e) {
			System.out.println("isNewProduct->ClassCastException");
		} catch (IllegalStateException e) {
			System.out.println("isNewProduct->IllegalStateException");
		}
		return pos;
	}

	/**
	 * Adds one unit to the row at index, in both its tag and its count TextView, and shows a tip.
	 * The caller recomputes the totals.
	 */
	private void updateProductCount(int index, int num)
	{
		try {
			TextView vCode = (TextView) lProductList.getChildAt(index).findViewById(R.id.sales_productlist_prodcode);
			ContentValues cv = (ContentValues) vCode.getTag();
			int count = cv.getAsInteger("count") + 1;
			cv.put("count", count);
			TextView vSalenum = (TextView) lProductList.getChildAt(index).findViewById(R.id.sales_productlist_prodnum);
			vSalenum.setText("" + count);
			showTips(getResourcesString(R.string.sales_add_product_suc));
		} catch (NullPointerException e) {
			System.out.println("isNewProduct->NullPointerException");
		} catch (ClassCastException e) {
			System.out.println("isNewProduct->ClassCastException");
		} catch (IllegalStateException e) {
			System.out.println("isNewProduct->IllegalStateException");
		}
	}

	/**
	 * Only the first search result is used, and only when its wh_freserve is above 0. With
	 * wh_freserve 0 and wh_reserve 0 the first tip is shown; with wh_freserve 0 and wh_reserve 5
	 * the second. In both cases the cart stays unchanged. addSellOrder checks stock against the
	 * cart count later.
	 */
	private void onNewProduct(List<ContentValues> product)
	{
		if (product == null || product.size() <= 0) return;

		ContentValues cv = product.get(0);
		if (cv.getAsInteger("wh_freserve") <= 0 && cv.getAsInteger("wh_reserve") <= 0) {
			showTips(getResourcesString(R.string.sales_noreserve));
			return;
		}
		if (cv.getAsInteger("wh_freserve") <= 0 && cv.getAsInteger("wh_reserve") > 0) {
			showTips(getResourcesString(R.string.sales_unfixprice));
			return;
		}

		// A product already in the cart gets one more unit instead of a second row.
		int index = isNewProduct(cv);
		if (index < 0) {
			showNewProduct(cv);
		} else {
			updateProductCount(index, 1);
		}
		resetAcount();
		showTips(getResourcesString(R.string.sales_search_product_suc));
	}

	/**
	 * The member field's tag holds the chosen member's ContentValues, or null when there is none;
	 * showNewProduct reads it for new rows.
	 */
	private void setNullMemberTag(Object tag)
	{
		vSearchMember.setTag(tag);
	}

	private void clearSearchMemberText()
	{
		// Setting empty text also runs MemberWatcher, which removes the member discount from the
		// rows if the field was not empty before.
		vSearchMember.setText("");
		setNullMemberTag(null);
	}

	/**
	 * Shows the member and discount in the search field and keeps the member in the field's tag.
	 * Setting this text runs MemberWatcher again.
	 */
	private void showUseMember(ContentValues member)
	{
		try {
			String zhe = getResourcesString(R.string.sales_discount_unit);
			vSearchMember.setText(member.getAsString("mm_member") + " " + member.getAsDouble("memberDiscount") + zhe);
			// 设置会员tag
			setNullMemberTag(member);
		} catch (NullPointerException e) {
			System.out.println("showUseMember->NullPointerException");
		}
	}

	/**
	 * Copies the member fields into every row and redraws each row's discount and unit price.
	 * Counts and totals are not touched, so callers run resetAcount next. The member discount is
	 * used as stored, without the useMember check, which is why removeUseMember passes 1.
	 */
	private void updateProductList(ContentValues member)
	{
		try {
			int childLen = lProductList.getChildCount();
			TextView vCode, vDiscount, vDiscPrice;
			for (int i = 0; i < childLen; i++) {
				vCode = (TextView) lProductList.getChildAt(i).findViewById(R.id.sales_productlist_prodcode);
				vDiscount = (TextView) lProductList.getChildAt(i).findViewById(R.id.sales_productlist_discount);
				vDiscPrice = (TextView) lProductList.getChildAt(i).findViewById(R.id.sales_productlist_discountprice);
				ContentValues cv = (ContentValues) vCode.getTag();
				cv.put("mm_member", "" + member.getAsString("mm_member"));
				cv.put("mm_cardno", "" + member.getAsString("mm_cardno"));
				cv.put("mm_validscore", member.getAsInteger("mm_validscore"));
				cv.put("mm_totalscore", member.getAsInteger("mm_totalscore"));
				cv.put("mm_level", member.getAsInteger("mm_level"));
				cv.put("memberName", "" + member.getAsString("memberName"));
				cv.put("memberDiscount", member.getAsDouble("memberDiscount"));
				cv.put("useMember", member.getAsBoolean("useMember"));
				// 更新显示
				double saleprice = cv.getAsDouble("pd_sellprice");
				double discount = cv.getAsDouble("pd_discount");
				double memberDiscount = cv.getAsDouble("memberDiscount");
				double setDiscount = DoubleMethod.round(DoubleMethod.mul(discount, memberDiscount), 2);
				vDiscount.setText(getDecimalFormat(setDiscount));
				double singleProductFee = DoubleMethod.round(DoubleMethod.mul(saleprice, discount), 2);
				double singleProductMemberFee = DoubleMethod.round(DoubleMethod.mul(singleProductFee, memberDiscount), 2);
				vDiscPrice.setText(getDecimalFormat(singleProductMemberFee));
				vCode.setTag(cv);
			}
		} catch (NullPointerException e) {
			System.out.println("updateProductList->NullPointerException");
		} catch (ClassCastException e) {
			System.out.println("updateProductList->ClassCastException");
		} catch (IllegalStateException e) {
			System.out.println("updateProductList->IllegalStateException");
		}
	}

	/**
	 * A result is applied only when its first entry has useMember set to true. Otherwise, or when
	 * there is no result, a tip is shown and the cart is unchanged.
	 */
	private void onUseMember(List<ContentValues> member)
	{
		if (member != null && member.size() > 0) {
			if (member.get(0).containsKey("useMember") && member.get(0).getAsBoolean("useMember") == true) {
				showUseMember(member.get(0));
				updateProductList(member.get(0));
				resetAcount();
			} else {
				showTips(getResourcesString(R.string.sales_unset_member_discount));
			}
		} else {
			showTips(getResourcesString(R.string.sales_search_member_fail));
		}
	}

	/**
	 * Applies a neutral member (discount 1, useMember false) to all rows, which returns them to
	 * the product's own discount, and clears the member tag.
	 */
	private void removeUseMember()
	{
		ContentValues member = new ContentValues();
		member.put("mm_member", "");
		member.put("mm_cardno", "");
		member.put("mm_validscore", 0);
		member.put("mm_totalscore", 0);
		member.put("mm_level", 0);
		member.put("memberName", "");
		member.put("memberDiscount", 1d);
		member.put("useMember", false);
		setNullMemberTag(null);
		updateProductList(member);
		resetAcount();
	}

	/**
	 * Empty messages, for example from getResourcesString after detach, are only logged. The toast
	 * is kept so that destory can cancel it.
	 */
	private void showTips(String mesg)
	{
		Log.e("mesg", "" + mesg);
		if (mesg.length() > 0) {
			mToast = new LSToast(getActivity(), mesg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Opens a new helper on each call; each caller closes it with dbDestory.
	 */
	private DatabaseHelper getDh()
	{
		return new DatabaseHelper(getActivity());
	}

	/**
	 * Closes the database first, then the helper.
	 */
	private void dbDestory(DatabaseHelper dh)
	{
		dh.getDb().close();
		dh.close();
	}

	private void removeLoading()
	{
		// The instanceof test is also false for null, so a second call does nothing.
		if (mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}

	/**
	 * Runs settling, holding and the credential lookup off the main thread after a 500 ms pause.
	 * The result stays true unless settling or a hold fails.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>
	{

		@Override
		protected Bundle doInBackground(Integer... params)
		{
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (isProcess == false) return bundle;

			sleeps(DELAYRUN_TIME_DEFAULT);
			switch (params[0]) {
				case R.id.sales_payacout:
					// 结算
					bundle.putInt("what", R.id.sales_payacout);
					String orderid = addSellOrder(ADDORDER_SELL);
					Log.e("saveOrder orderid", "" + orderid);
					// mOrderid is kept only when the result is an order id; otherwise the message goes
					// with the failed result.
					if (ValidData.validDigits(orderid)) mOrderid = orderid;
					else {
						bundle.putBoolean("result", false);
						bundle.putString("mesg", orderid);
					}
					break;
				case R.id.sales_pending:
					// 挂单
					bundle.putInt("what", R.id.sales_pending);
					Boolean pending = onPendingOrder();
					// The earlier held order is deleted only when the new hold was written.
					if (pending == false) bundle.putBoolean("result", false);
					else if (mPauseOrder.length() > 0) deletePauseOrder();
					break;
				// The same parameter carries either a button id or this key, so 3 must not equal
				// those view ids.
				case ASYNCTASK_KEY_QUERYLESHUA:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYLESHUA);
					getPayInfo();
					break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{

		}

		@Override
		protected void onPostExecute(Bundle res)
		{
			// A result that arrives after destory is dropped.
			if (isProcess == false) return;
			removeLoading();
			int what = -1;
			Boolean result = false;
			if (res.containsKey("what")) what = res.getInt("what");
			if (res.containsKey("result")) result = res.getBoolean("result");
			switch (what) {
				case R.id.sales_payacout:
					// 结算
					if (!result) {
						// An empty message, which comes from a caught runtime exception in
						// addSellOrder, falls back to the generic save error.
						String mesg = res.getString("mesg", "");
						showTips(mesg.length() > 0 ? mesg : getResourcesString(R.string.sales_error_saveorder));
						return;
					}
					// The popup opens only after the order rows and the cache Bundle exist,
					// because initAccountWindow reads that Bundle.
					openAccountWindow();
					break;
				case R.id.sales_pending:
					// 挂单
					if (result) {
						// A saved hold clears the cart, the member and mPauseOrder.
						cancelSell();
						showTips(getResourcesString(R.string.sales_pending_suc));
					} else {
						showTips(getResourcesString(R.string.sales_pending_fail));
					}
					break;
				case ASYNCTASK_KEY_QUERYLESHUA:
					removeLoading();
					break;
			}
		}
	}

	/**
	 * On interruption, the stack trace is printed and the sleep ends early.
	 */
	private void sleeps(int time)
	{
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the order and its detail rows from the cart, checks them against stock and the shown
	 * totals, and writes them in one transaction. The result is either the new order id or an
	 * error text. A thrown Exception's message is returned as is, while SQLException,
	 * NullPointerException, ClassCastException and IllegalStateException return "". On success,
	 * the totals and member data are cached as a Bundle on the pay button's tag.
	 */
	private String addSellOrder(int act)
	{
		List<ContentValues> orderChild = null;
		ContentValues order = null;
		// 提示语跟订单号共用返回值
		String errMessage = getResourcesString(R.string.sales_system_error);
		String operError = getResourcesString(R.string.sales_oper_error);
		String operdbError = getResourcesString(R.string.sales_operdb_error);
		int prodAmount = lProductList.getChildCount();
		double product_fee = 0;
		int product_num = 0;
		double totalSellFee = 0;
		double totalCostFee = 0;
		Bundle cacheBundle = new Bundle();
		DatabaseHelper dh;
		// Title limit: a name with its leading "+" is appended only if the title stays under 150 −
		// 3 = 147 characters. Each product that does not fit adds "..." instead.
		int odTitleLen = 150;
		String odTitleMore = "...";

		dh = getDh();
		Boolean isOperDb = false;
		String insertStr = "", orderid = "";
		try {
			order = ProductSellOrder.getInsertContentValues();
			// The order number is built by Function.getOrderNo from the merchant and store ids of
			// the new order row.
			orderid = Function.getOrderNo(order.getAsString("so_merchantid"), order.getAsInteger("so_storeid"));
			order.put("so_orderid", orderid);
			if (act == ADDORDER_PAUSE) order.put("so_state", Config._ORDER_STATE_PAUSE);
			orderChild = new ArrayList<ContentValues>();
			TextView vCode;
			for (int i = 0; i < prodAmount; i++) {
				vCode = (TextView) lProductList.getChildAt(i).findViewById(R.id.sales_productlist_prodcode);
				ContentValues product = (ContentValues) vCode.getTag();
				Log.e("product", product + "");
				// 订单标题
				if ((order.getAsString("so_title").length() + ("+" + product.getAsString("pd_prodname")).length() < (odTitleLen - odTitleMore
						.length()))) {
					order.put("so_title", order.getAsString("so_title") + "+" + product.getAsString("pd_prodname"));
				} else {
					order.put("so_title", order.getAsString("so_title") + odTitleMore);
				}
				String prodcode = product.getAsString("pd_prodcode");
				String prodname = product.getAsString("pd_prodname");
				int amount = product.getAsInteger("count");
				double costPrice = 0d;
				double price = product.getAsDouble("pd_sellprice");
				double discount = product.getAsDouble("pd_discount");
				// 会员
				double memDisc = 1d;
				// For a member sale, the order records the card number and a memo fragment such as
				// "memDisc":"0.9","memLevel":"2". The cache Bundle keeps only the first member
				// row's data.
				if (product.containsKey("useMember") && product.getAsBoolean("useMember") == true) {
					memDisc = product.getAsDouble("memberDiscount");
					order.put("so_member", product.getAsString("mm_cardno"));
					order.put("so_memo", "\"memDisc\":\"" + memDisc + "\",\"memLevel\":\""
							+ product.getAsInteger("mm_level") + "\"");
					if (!cacheBundle.containsKey("useMember")) {
						cacheBundle.putBoolean("useMember", product.getAsBoolean("useMember"));
						cacheBundle.putString("member", product.getAsString("mm_member"));
						cacheBundle.putString("memberCardno", product.getAsString("mm_cardno"));
						cacheBundle.putInt("memberValidscore", product.getAsInteger("mm_validscore"));
						cacheBundle.putInt("memberTotalScore", product.getAsInteger("mm_totalscore"));
						cacheBundle.putInt("memberLevel", product.getAsInteger("mm_level"));
						cacheBundle.putString("memberName", product.getAsString("memberName"));
						cacheBundle.putBoolean("memberDiscount", product.getAsBoolean("memberDiscount"));
					}
				}

				ContentValues child;
				List<ContentValues> wares = new ArrayList<ContentValues>();
				// The stock row's reserve must cover the row's count; otherwise the message is the
				// product name followed by the no-stock text. If there is no stock row at all, the
				// message is the system error.
				List<ContentValues> ware = Warehouse.queryWareByProdcode(dh.getDb(), prodcode);
				// 异常
				if (ware.size() <= 0) {
					throw new Exception(errMessage);
				}
				if (ware.get(0).getAsInteger("reserve") < amount) {
					throw new Exception(prodname + getResourcesString(R.string.sales_noreserve));
				}
				if (act == ADDORDER_SELL) {
					wares = Warehouse.queryWareListByProdcode(dh.getDb(), prodcode);
					if (wares.size() <= 0) throw new Exception(errMessage);
				}
				// 需要扣减的库存批次数
				int num = 0;
				if (act == ADDORDER_SELL) {
					int addnum = 0;
					while (addnum < amount) {
						addnum += wares.get(num).getAsInteger("wh_freserve");
						num++;
					}
				} else {
					// A held order gets a single detail row for the whole count.
					num++;
				}
				// Uses the same rounding steps as resetAcount, so the sum can be compared with the
				// shown payable below.
				double singleProductFee = DoubleMethod.round(DoubleMethod.mul(price, discount), 2);
				double singleProductTotalFee = DoubleMethod.mul(singleProductFee, amount);
				double singleProductMemberFee = DoubleMethod.round(DoubleMethod.mul(singleProductTotalFee, memDisc), 2);
				product_fee = DoubleMethod.add(product_fee, singleProductMemberFee);

				product_num += amount;

				// List price times count, unrounded, summed for the shown total amount.
				double singleProductSellFee = DoubleMethod.mul(price, amount);
				totalSellFee = DoubleMethod.add(totalSellFee, singleProductSellFee);

				int tAmount = 0;
				int sellNum;
				// One detail row per batch. In the example above, the first row sells all 5 of
				// batch one and the last row sells 7 − 5 = 2 of batch two. The cost total is 5 ×
				// the first buy price plus 2 × the second.
				for (int x = 0; x < num; x++) {
					child = ProductSellOrderDetail.getInsertContentValues();
					child.put("sd_orderid", orderid);
					// Detail state is 0 for a sale and 1 for a hold.
					child.put("sd_state", act == ADDORDER_SELL ? 0 : 1);
					child.put("sd_prodname", prodname);
					child.put("sd_prodcode", prodcode);
					child.put("sd_buyno", act == ADDORDER_SELL ? wares.get(x).getAsInteger("wh_buyno") + "" : "");
					child.put("sd_unit", product.getAsInteger("pd_unit").intValue());
					if (act == ADDORDER_SELL) {
						if (x == num - 1) {
							sellNum = amount - tAmount;
						} else {
							sellNum = wares.get(x).getAsInteger("wh_freserve");
						}
						// 累计所有可能销毁的库存成本价
						double singleCost = DoubleMethod.mul(wares.get(x).getAsDouble("wh_buyprice"), sellNum);
						totalCostFee = DoubleMethod.add(totalCostFee, singleCost);
						// 累积数量
						tAmount += wares.get(x).getAsInteger("wh_freserve");
						child.put("sd_costprice", Double.valueOf(getDecimalFormat(wares.get(x).getAsDouble("wh_buyprice"))));
						child.put("sd_sellamount", sellNum);
					} else {
						// 累积数量
						tAmount += ware.get(x).getAsInteger("reserve");
						child.put("sd_costprice", costPrice);
						child.put("sd_sellamount", amount);
					}
					child.put("sd_sellprice", price);
					// Paid unit price: the rounded discounted price times the member discount,
					// rounded again.
					child.put("sd_paidprice", DoubleMethod.round(DoubleMethod.mul(singleProductFee, memDisc), 2));
					child.put("sd_discount", getDecimalFormat(discount));
					orderChild.add(child);
				}
				ware.clear();
				wares.clear();
			}
			// 防止计算总额异常
			product_fee = Double.valueOf(getDecimalFormat(product_fee));
			totalSellFee = Double.valueOf(getDecimalFormat(totalSellFee));
			double totalCheap = DoubleMethod.sub(totalSellFee, product_fee);
			totalCheap = Double.valueOf(getDecimalFormat(totalCheap));

			// 订单标题去除'+'开头
			order.put("so_title", order.getAsString("so_title").substring(1));
			// The rebuilt totals must exactly equal the shown payable, count and amount, or the
			// sale stops with check code 100, 101 or 102. A cart changed without a call to
			// resetAcount fails here.
			if (product_fee != Double.valueOf((String) vPayfee.getText())) {
				throw new Exception(operError + "[100]");
			}
			if (product_num != Integer.valueOf((String) vTotalCount.getText())) {
				throw new Exception(operError + "[101]");
			}
			if (totalSellFee != Double.valueOf((String) vTotalAmount.getText())) {
				throw new Exception(operError + "[102]");
			}
			// 总金额
			order.put("so_costprice", totalCostFee);
			order.put("so_totalprice", product_fee);
			order.put("so_sellprice", totalSellFee);
			order.put("so_sellamount", product_num);

			// 提交
			if (order.size() <= 0 || orderChild.size() <= 0) {
				throw new Exception(operError + " no product");
			}

			// Detail rows are inserted first, then the order row. The first failed insert stops
			// the rest, and its table name becomes the thrown message.
			dh.getDb().beginTransaction();
			isOperDb = true;

			for (int i = 0; i < orderChild.size(); i++) {
				if (!ProductSellOrderDetail.insert(dh.getDb(), orderChild.get(i))) {
					insertStr = operdbError + "ProductSellOrderDetail";
					break;
				}
			}
			orderChild.clear();
			if (insertStr == "" && !ProductSellOrder.insert(dh.getDb(), order)) {
				insertStr = operdbError + "ProductSellOrder";
			}
			order.clear();

			if (insertStr.length() > 0) {
				throw new Exception(insertStr);
			}
			// 缓存信息
			cacheBundle.putDouble("totalFee", product_fee);
			cacheBundle.putInt("totalAmount", product_num);
			cacheBundle.putDouble("totalSellFee", totalSellFee);
			cacheBundle.putDouble("totalCheap", totalCheap);
			cacheBundle.putDouble("totalCostFee", totalCostFee);
			cacheBundle.putString("orderid", orderid);
			vPayacount.setTag(cacheBundle);
		} catch (SQLException e) {
			orderid = "";
			System.out.println("saveOrder->SQLException");
		} catch (NullPointerException e) {
			orderid = "";
			System.out.println("addSellOrder->NullPointerException");
		} catch (ClassCastException e) {
			orderid = "";
			System.out.println("addSellOrder->ClassCastException");
		} catch (IllegalStateException e) {
			orderid = "";
			System.out.println("addSellOrder->IllegalStateException");
		} catch (Exception e) {
			orderid = e.getMessage();
		}
		// The transaction commits only when every insert worked. Any exception after
		// beginTransaction ends it without a commit, so the inserts are rolled back.
		if (isOperDb) {
			if (insertStr.length() <= 0) dh.getDb().setTransactionSuccessful();
			dh.getDb().endTransaction();
		}
		dbDestory(dh);
		return orderid;
	}

	/**
	 * Opens the pay popup over the whole screen, replacing any open one. The view holder is built
	 * on a new thread, and 500 ms later mDelay has initAccountWindow fill the fields on the main
	 * thread.
	 */
	private void openAccountWindow()
	{
		closeAccountWindow();
		LinearLayout lAccount = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.sales_account, null);
		mAccountWindow = new PopupWindow(lAccount, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		mAccountWindow.setAnimationStyle(R.style.PopupAnimation);
		// The background is black with alpha 0xaa.
		mAccountWindow.setBackgroundDrawable(new ColorDrawable(0xaa000000));
		mAccountWindow.setOutsideTouchable(true);
		mAccountWindow.setClippingEnabled(true);
		mAccountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		mAccountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Touching the popup background hides the keyboard; returning false lets the touch
		// continue to the views.
		lAccount.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				if (!isDestroy) {
					// 强制隐藏软键盘
					closeShoftInputModeFocus(v);
				}
				return false;
			}
		});
		mAccountWindow.showAtLocation(vPayacount, Gravity.LEFT | Gravity.TOP, 0, 0);

		new Thread() {

			@Override
			public void run()
			{
				// 设置View返回集合
				setViewHolder();
				// The delayed message runs initAccountWindow on the main thread once the holder
				// tag has been set.
				setInitAccountWindowDelayMessage();
			}
		}.start();
	}

	/**
	 * Dismisses the popup if it is showing and clears the field, which background threads and
	 * delayed messages check.
	 */
	private void closeAccountWindow()
	{
		if (mAccountWindow != null && mAccountWindow instanceof PopupWindow) {
			if (mAccountWindow.isShowing()) {
				mAccountWindow.dismiss();
			}
			mAccountWindow = null;
		}
	}

	/**
	 * Looks up the popup's views once and keeps them as a ViewHolder in the content view's tag.
	 * Every later popup method depends on that tag.
	 */
	private void setViewHolder()
	{
		if (isDestroy || mAccountWindow == null) return;
		LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();

		ViewHolder holder = new ViewHolder();
		// 初始化信息
		holder.vPayprice = (EditText) lAccount.findViewById(R.id.sales_account_payprice);
		holder.vGetprice = (EditText) lAccount.findViewById(R.id.sales_account_getprice);
		holder.vReturnprice = (EditText) lAccount.findViewById(R.id.sales_account_returnprice);
		holder.vBankprice = (EditText) lAccount.findViewById(R.id.sales_account_bank);
		holder.vCashprice = (EditText) lAccount.findViewById(R.id.sales_account_cash);
		holder.vScore = (EditText) lAccount.findViewById(R.id.sales_account_member_score);
		holder.vYuan = (EditText) lAccount.findViewById(R.id.sales_account_member_yuan);
		holder.vWipinyzero = (Button) lAccount.findViewById(R.id.sales_account_wipingzero);
		holder.vSalespersion = (EditText) lAccount.findViewById(R.id.sales_account_salespersion);
		holder.vPaytype = (TextView) lAccount.findViewById(R.id.sales_account_paytype);
		holder.vOnleft = (Button) lAccount.findViewById(R.id.sales_account_paytype_onleft);
		holder.vOnright = (Button) lAccount.findViewById(R.id.sales_account_paytype_onright);
		holder.vGoleft = (TextView) lAccount.findViewById(R.id.sales_account_paytype_goleft);
		holder.vGoright = (TextView) lAccount.findViewById(R.id.sales_account_paytype_goright);
		holder.vCash = (TextView) lAccount.findViewById(R.id.sales_account_paytype_cash);
		holder.vBankcard = (TextView) lAccount.findViewById(R.id.sales_account_paytype_bankcard);
		holder.vMore = (TextView) lAccount.findViewById(R.id.sales_account_paytype_more);
		holder.vBack = (Button) lAccount.findViewById(R.id.windowTop_back);
		holder.vSubmit = (Button) lAccount.findViewById(R.id.sales_account_submit);

		lAccount.setTag(holder);
	}

	/** 初始结算信息 */
	private void initAccountWindow()
	{
		// Without the cache Bundle it returns early, so the popup fields stay empty.
		if (isDestroy || vPayacount.getTag() == null || mAccountWindow == null) return;
		final LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
		// 设置抬头标题
		TextView vCenter = (TextView) lAccount.findViewById(R.id.windowTop_center);
		vCenter.setText(getResources().getString(R.string.sales_account_payaccount));
		vCenter.setVisibility(View.VISIBLE);
		// 初始化信息
		ViewHolder holder = (ViewHolder) lAccount.getTag();
		// The due amount comes from the cached totalFee. Its number lives in the payable field's
		// tag, and the text is for display only. The received amount starts equal to the due
		// amount; change and the wiped amount start at 0.
		Bundle bundle = (Bundle) vPayacount.getTag();
		String momeySign = getResources().getString(R.string.tv_money_sign);
		holder.vPayprice.setText(momeySign + " " + formatDouble(bundle.getDouble("totalFee")));
		holder.vPayprice.setTag(bundle.getDouble("totalFee"));
		holder.vGetprice.setText(formatDouble(bundle.getDouble("totalFee")));
		holder.vReturnprice.setText(momeySign + " " + "0.00");
		holder.vReturnprice.setTag(0d);
		holder.vWipinyzero.setTag(0d);
		// The pay type starts at 0, cash. Each arrow's tag holds the code it switches to, 4 for
		// the left and 3 for the right; these are the same literal codes the set*PayType methods
		// store.
		holder.vPaytype.setTag(0);
		holder.vOnleft.setTag(4);
		holder.vOnright.setTag(3);

		// 初始销售人员
		Bundle loginInfo = UserAuth.getLoginInfo();
		String userName = "";
		// The salesperson defaults to the logged-in user's name, or "" when there is none.
		if (loginInfo.containsKey("user")) userName = loginInfo.getString("user");
		holder.vSalespersion.setText("" + userName);
		// 显示设置
		holder.vBack.setVisibility(View.VISIBLE);
		// 点击时全选输入框内容
		final ViewHolder vh = holder;
		holder.vGetprice.setSelectAllOnFocus(true);
		holder.vSalespersion.setSelectAllOnFocus(true);
		holder.vGetprice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// A tap re-sets the text and selects all of it, so typing replaces the value even
				// when the field already has focus.
				vh.vGetprice.setText(vh.vGetprice.getText());
				Selection.selectAll(vh.vGetprice.getText());
			}
		});
		holder.vSalespersion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				vh.vSalespersion.setText(vh.vSalespersion.getText());
				Selection.selectAll(vh.vSalespersion.getText());
			}
		});
		holder.vBack.setOnClickListener(new Clicks());
		holder.vWipinyzero.setOnClickListener(new Clicks());
		holder.vOnleft.setOnClickListener(new Clicks());
		holder.vOnright.setOnClickListener(new Clicks());
		holder.vSubmit.setOnClickListener(new Clicks());
		// 实收价格变化时自动计算找零
		holder.vGetprice.addTextChangedListener(new getPriceWatcher());
	}

	/**
	 * Floors the cached total to whole units on a new thread. The fraction goes into the wipe
	 * button's tag and the new due amount into the payable field's tag. For example, 123.45
	 * becomes 123, and about 0.45 is kept as a plain double difference. Because it always starts
	 * from totalFee, tapping again gives the same result.
	 */
	private void wipingZero()
	{
		new Thread() {

			@Override
			public void run()
			{
				if (isDestroy || vPayacount.getTag() == null || mAccountWindow == null) return;
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
				double payprice = ((Bundle) vPayacount.getTag()).getDouble("totalFee");
				double wpzero = Math.floor(payprice);
				if (lAccount.getTag() != null) {
					final ViewHolder holder = (ViewHolder) lAccount.getTag();
					final String momeySign = getResources().getString(R.string.tv_money_sign);
					final int paytype = (Integer) holder.vPaytype.getTag();
					holder.vWipinyzero.setTag(payprice - wpzero);
					holder.vPayprice.setTag(wpzero);
					final double pzero = wpzero;
					// Text changes go through the UI thread. The received amount is reset only for
					// cash and card, and that change fires getPriceWatcher, which recomputes the
					// change against the new due tag.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							holder.vPayprice.setText(momeySign + " " + formatDouble(pzero));
							if (paytype == Config._ORDER_PAY_CASH || paytype == Config._ORDER_PAY_BANKCARD) {
								holder.vGetprice.setText(formatDouble(pzero));
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Change = received − due, for cash (0) and card (3) only. Example: due 123.00 and received
	 * 150 → 27.00. A short payment gives a negative value, which payment then rejects.
	 */
	private void returnPriceAutoPrice(double getPrice)
	{
		// 自动设置找零
		if (isDestroy || mAccountWindow == null) return;
		LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
		if (lAccount.getTag() == null) return;
		ViewHolder holder = (ViewHolder) lAccount.getTag();
		// The due amount here is the tag, which wipingZero may have lowered.
		double payprice = (Double) holder.vPayprice.getTag();
		int paytype = (Integer) holder.vPaytype.getTag();
		// For combined payment the change field is left as it is.
		if (paytype == Config._ORDER_PAY_CASH || paytype == Config._ORDER_PAY_BANKCARD) {
			double returnPrice = DoubleMethod.sub(getPrice, payprice);
			holder.vReturnprice.setText(formatDouble(returnPrice));
			holder.vReturnprice.setTag(returnPrice);
		}
	}

	// 现金支付内容切换
	private void displayCashPay(LinearLayout vAccount)
	{
		if (isDestroy || vAccount == null) return;
		// Cash shows the cash panel only.
		RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
		RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
		vMore.setVisibility(View.GONE);
		vCash.setVisibility(View.VISIBLE);
	}

	// 组合支付内容切换
	private void displayMorePay(LinearLayout vAccount)
	{
		if (isDestroy || vAccount == null) return;
		// Combined payment shows only the split panel.
		RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
		RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
		vCash.setVisibility(View.GONE);
		vMore.setVisibility(View.VISIBLE);
	}

	// 银行卡支付内容切换
	private void displayBankCardPay(LinearLayout vAccount)
	{
		if (isDestroy || vAccount == null) return;
		// Card payment hides both panels.
		RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
		RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
		vCash.setVisibility(View.GONE);
		vMore.setVisibility(View.GONE);
	}

	// 组合支付切换
	private void setMorePayType(Button vOnleft, Button vOnright, TextView vGoleft, TextView vGoright,
			TextView vPaytype, TextView vCash, TextView vBankcard, TextView vMore, int density)
	{
		// Puts "combined" large in the center and the other two small at the sides, and sets the
		// arrow tags to its neighbours: right goes to 0, left to 3. Across the three methods the
		// tags form a ring; the right arrow goes from cash to card and from card to combined. Side
		// margins convert 5 dp to pixels by integer division: 320 × 5 / 160 = 10 at density 320.
		int margin = 5;
		// 设置当前值
		vPaytype.setTag(4);
		// 设置组合支付居中大字体
		ViewGroup.LayoutParams lps = vMore.getLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lps);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_TOP, vPaytype.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, vPaytype.getId());
		vMore.setLayoutParams(lp);
		vMore.setGravity(Gravity.CENTER_VERTICAL);
		vMore.setTextColor(getResources().getColor(R.color.text_theme));
		vMore.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_large));
		// 设置现金支付靠右小字体
		lps = vCash.getLayoutParams();
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(lps);
		lp1.addRule(RelativeLayout.LEFT_OF, vGoright.getId());
		lp1.addRule(RelativeLayout.ALIGN_TOP, vPaytype.getId());
		lp1.addRule(RelativeLayout.ALIGN_BOTTOM, vPaytype.getId());
		lp1.setMargins(0, 0, density * margin / 160, 0);
		vCash.setLayoutParams(lp1);
		vCash.setGravity(Gravity.CENTER_VERTICAL);
		vCash.setTextColor(getResources().getColor(R.color.text_theme_gray));
		vCash.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_medium));
		// 设置现金支付按钮
		vOnright.setTag(0);
		// 设置银行卡支付靠左小字体
		lps = vBankcard.getLayoutParams();
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(lps);
		lp2.addRule(RelativeLayout.RIGHT_OF, vGoleft.getId());
		lp2.addRule(RelativeLayout.ALIGN_TOP, vPaytype.getId());
		lp2.addRule(RelativeLayout.ALIGN_BOTTOM, vPaytype.getId());
		lp2.setMargins(density * margin / 160, 0, 0, 0);
		vBankcard.setLayoutParams(lp2);
		vBankcard.setGravity(Gravity.CENTER_VERTICAL);
		vBankcard.setTextColor(getResources().getColor(R.color.text_theme_gray));
		vBankcard.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_medium));
		vOnleft.setTag(3);
	}

	// 银行卡支付切换
	private void setBankCardPayType(Button vOnleft, Button vOnright, TextView vGoleft, TextView vGoright,
			TextView vPaytype, TextView vCash, TextView vBankcard, TextView vMore, int density)
	{
		// Card goes in the center; the right arrow now goes to 4 and the left to 0.
		int margin = 5;
		// 设置当前值
		vPaytype.setTag(3);
		// 设置银行卡支付居中大字体
		ViewGroup.LayoutParams lps = vBankcard.getLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lps);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_TOP, vPaytype.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, vPaytype.getId());
		vBankcard.setLayoutParams(lp);
		vBankcard.setGravity(Gravity.CENTER_VERTICAL);
		vBankcard.setTextColor(getResources().getColor(R.color.text_theme));
		vBankcard.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_large));
		// 设置组合支付靠右小字体
		lps = vMore.getLayoutParams();
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(lps);
		lp1.addRule(RelativeLayout.LEFT_OF, vGoright.getId());
		lp1.addRule(RelativeLayout.ALIGN_TOP, vPaytype.getId());
		lp1.addRule(RelativeLayout.ALIGN_BOTTOM, vPaytype.getId());
		lp1.setMargins(0, 0, density * margin / 160, 0);
		vMore.setLayoutParams(lp1);
		vMore.setGravity(Gravity.CENTER_VERTICAL);
		vMore.setTextColor(getResources().getColor(R.color.text_theme_gray));
		vMore.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_medium));
		vOnright.setTag(4);
		// 设置现金支付靠左小字体
		lps = vCash.getLayoutParams();
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(lps);
		lp2.addRule(RelativeLayout.RIGHT_OF, vGoleft.getId());
		lp2.addRule(RelativeLayout.ALIGN_TOP, vPaytype.getId());
		lp2.addRule(RelativeLayout.ALIGN_BOTTOM, vPaytype.getId());
		lp2.setMargins(density * margin / 160, 0, 0, 0);
		vCash.setLayoutParams(lp2);
		vCash.setGravity(Gravity.CENTER_VERTICAL);
		vCash.setTextColor(getResources().getColor(R.color.text_theme_gray));
		vCash.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_medium));
		vOnleft.setTag(0);
	}

	// 现金支付切换
	private void setCashPayType(Button vOnleft, Button vOnright, TextView vGoleft, TextView vGoright,
			TextView vPaytype, TextView vCash, TextView vBankcard, TextView vMore, int density)
	{
		// Cash goes in the center; the right arrow goes to 3 and the left to 4, the same as when
		// initAccountWindow starts.
		int margin = 5;
		// 设置当前值
		vPaytype.setTag(0);
		// 设置现金支付居中大字体
		ViewGroup.LayoutParams lps = vCash.getLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lps);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_TOP, vPaytype.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, vPaytype.getId());
		vCash.setLayoutParams(lp);
		vCash.setGravity(Gravity.CENTER_VERTICAL);
		vCash.setTextColor(getResources().getColor(R.color.text_theme));
		vCash.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_large));
		// 设置银行卡支付靠右小字体
		lps = vBankcard.getLayoutParams();
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(lps);
		lp1.addRule(RelativeLayout.LEFT_OF, vGoright.getId());
		lp1.addRule(RelativeLayout.ALIGN_TOP, vPaytype.getId());
		lp1.addRule(RelativeLayout.ALIGN_BOTTOM, vPaytype.getId());
		lp1.setMargins(0, 0, density * margin / 160, 0);
		vBankcard.setLayoutParams(lp1);
		vBankcard.setGravity(Gravity.CENTER_VERTICAL);
		vBankcard.setTextColor(getResources().getColor(R.color.text_theme_gray));
		vBankcard.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_medium));
		vOnright.setTag(3);
		// 设置组合支付靠左小字体
		lps = vMore.getLayoutParams();
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(lps);
		lp2.addRule(RelativeLayout.RIGHT_OF, vGoleft.getId());
		lp2.addRule(RelativeLayout.ALIGN_TOP, vPaytype.getId());
		lp2.addRule(RelativeLayout.ALIGN_BOTTOM, vPaytype.getId());
		lp2.setMargins(density * margin / 160, 0, 0, 0);
		vMore.setLayoutParams(lp2);
		vMore.setGravity(Gravity.CENTER_VERTICAL);
		vMore.setTextColor(getResources().getColor(R.color.text_theme_gray));
		vMore.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_medium));
		vOnleft.setTag(4);
	}

	// 重新设置支付方式
	private void resetPayType(int onAction)
	{
		// Reads the target code from the tapped arrow's tag and applies the matching layout and
		// panel; an unknown code changes nothing. When the result is card or combined and no
		// payment credentials are stored, they are loaded in the background.
		if (isDestroy || mAccountWindow == null) return;
		LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
		if (lAccount.getTag() == null) return;
		ViewHolder holder = (ViewHolder) lAccount.getTag();
		Button vOnleft = holder.vOnleft;
		Button vOnright = holder.vOnright;
		TextView vGoleft = holder.vGoleft;
		TextView vGoright = holder.vGoright;
		TextView vPaytype = holder.vPaytype;
		TextView vCash = holder.vCash;
		TextView vBankcard = holder.vBankcard;
		TextView vMore = holder.vMore;
		int density = ScreenSize.getIntDensity(getActivity());
		int paytype = -1;
		if (onAction == PAYTYPE_LEFT) {
			paytype = (Integer) vOnleft.getTag();
		} else if (onAction == PAYTYPE_RIGHT) {
			paytype = (Integer) vOnright.getTag();
		}
		if (paytype == Config._ORDER_PAY_MANY) {
			// 组合支付
			setMorePayType(vOnleft, vOnright, vGoleft, vGoright, vPaytype, vCash, vBankcard, vMore, density);
			displayMorePay(lAccount);
		} else if (paytype == Config._ORDER_PAY_BANKCARD) {
			// 银行卡支付
			setBankCardPayType(vOnleft, vOnright, vGoleft, vGoright, vPaytype, vCash, vBankcard, vMore, density);
			displayBankCardPay(lAccount);
		} else if (paytype == Config._ORDER_PAY_CASH) {
			// 现金支付
			setCashPayType(vOnleft, vOnright, vGoleft, vGoright, vPaytype, vCash, vBankcard, vMore, density);
			displayCashPay(lAccount);
		}
		// 查询支付信息
		if ((((Integer) vPaytype.getTag() == 4) || ((Integer) vPaytype.getTag() == 3))
				&& !UserAuth.validLeShuaInfo()) {
			new asyncTask().execute(ASYNCTASK_KEY_QUERYLESHUA);
		}
	}

	/** 重置支付初始化信息 */
	private void resetPayInit()
	{
		// Clears and replaces every pending update and empties mOrderid and mCardno. mPauseOrder
		// and payOrderid are kept.
		mOrderid = "";
		mCardno = "";
		if (mUpdateChild != null) mUpdateChild.clear();
		mUpdateChild = new ContentValues();
		if (mChild != null) mChild.clear();
		mChild = new ArrayList<ContentValues>();
		if (mUpdateOrder != null) mUpdateOrder.clear();
		mUpdateOrder = new ContentValues();
		if (mOrder != null) mOrder.clear();
		mOrder = new ArrayList<ContentValues>();
		if (mUpdateMember != null) mUpdateMember.clear();
		mUpdateMember = new ContentValues();
		if (mAddIntegral != null) mAddIntegral.clear();
		mAddIntegral = new ContentValues();
		if (mDelIntegral != null) mDelIntegral.clear();
		mDelIntegral = new ContentValues();
	}

	/** 支付成功更新数据库信息 */
	private void paySucToUpdateDB(DatabaseHelper dh) throws Exception
	{
		// Applies the pending updates in one transaction: the detail rows, one stock decrement per
		// detail row (by its count, product code and batch), the order row, then the member and
		// points rows. The first failure stops the later steps, rolls everything back, closes dh
		// and throws a message ending in a step tag such as "[mUpdateWarehouse]". After a commit
		// it deletes the held order the cart came from and closes dh, so the caller must not reuse
		// dh.
		String updateStr = "";
		dh.getDb().beginTransaction();
		String operError = getResourcesString(R.string.sales_oper_error);
		if (!ProductSellOrderDetail.updateByOrderid(dh.getDb(), mUpdateChild, mOrderid)) {
			updateStr = operError + "[mUpdateChild]";
		}
		if (updateStr.length() <= 0) {
			// 更新库存
			for (ContentValues c : mChild) {
				if (updateStr.length() > 0) break;
				if (!Warehouse.updateFreserve(dh.getDb(), c.getAsInteger("sd_sellamount"), c
						.getAsString("sd_prodcode"), c.getAsInteger("sd_buyno"))) {
					updateStr = operError + "[mUpdateWarehouse]";
				}
			}
		}
		// 主订单
		Log.e("mUpdateOrder", mUpdateOrder + "");
		if (updateStr == "" && !ProductSellOrder.updateByOrderid(dh.getDb(), mUpdateOrder, mOrderid)) {
			updateStr = operError + "[mProductSellOrder]";
		}
		// 会员
		if (updateStr == "" && !(mCardno.isEmpty()) && mUpdateMember.size() > 0) {
			Log.e("mUpdateMember", mUpdateMember + "");
			if (!MerchantMember.updateByCarno(dh.getDb(), mUpdateMember, mCardno)) {
				updateStr = operError + "[mUpdateMember]";
			}
			Log.e("mAddIntegral", mAddIntegral + "");
			if (updateStr == "" && mAddIntegral.size() > 0) {
				if (!IntegralWater.insert(dh.getDb(), mAddIntegral)) {
					updateStr = operError + "[mAddIntegral]";
				}
				Log.e("mDelIntegral", mDelIntegral + "");
				if (updateStr == "" && mDelIntegral.size() > 0) {
					if (!IntegralWater.insert(dh.getDb(), mDelIntegral)) {
						updateStr = operError + "[mDelIntegral]";
					}
				}
			}
		}
		if (updateStr.length() <= 0) {
			dh.getDb().setTransactionSuccessful();
		}
		dh.getDb().endTransaction();
		if (updateStr.length() > 0) {
			if (dh != null) dbDestory(dh);
			throw new Exception(updateStr);
		}
		Log.e("mOrder", ProductSellOrder.queryByOrderid(dh.getDb(), mOrderid) + "");
		Log.e("mDetail", ProductSellOrderDetail.queryByOrderid(dh.getDb(), mOrderid) + "");

		// The held order is deleted outside the transaction, after the sale is committed.
		if (mPauseOrder.length() > 0) {
			ProductSellOrder.deleteByOrderid(dh.getDb(), mPauseOrder);
			ProductSellOrderDetail.deleteByOrderid(dh.getDb(), mPauseOrder);
		}
		if (dh != null) dbDestory(dh);
	}

	private void showSalesResult(final String mesg)
	{
		// Posts a modal alert to the UI thread, so background threads can call it.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				new AlertDialog.Builder(vPayacount.getContext())
						.setCancelable(false)
						.setMessage(mesg)
						.setNegativeButton(getResources().getString(R.string.confirm),
								null).show();
			}
		});
	}

	/** 点击立即支付 */
	private void onClickGoPayment()
	{
		// Runs on the submit thread. It checks the popup for the pay type, reads the stored order
		// back and checks its total, builds the pending updates, then either commits at once or
		// launches the payment app. Any exception removes the overlay and shows the failure with
		// its message.
		Boolean showError = true;
		DatabaseHelper dh = getDh();
		try {
			if (isDestroy || mAccountWindow == null) {
				throw new Exception(getResources().getString(R.string.sales_system_error));
			}
			LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
			if (lAccount.getTag() == null) {
				throw new Exception(getResources().getString(R.string.sales_system_error));
			}
			ViewHolder holder = (ViewHolder) lAccount.getTag();
			Log.e("onClickGoPayment holder", holder + "");

			// 初始化重置
			resetPayInit();
			if (vPayacount.getTag() == null || !(vPayacount.getTag() instanceof Bundle)) {
				throw new Exception(getResourcesString(R.string.sales_sell_fail));
			}
			Bundle cacheBundle = (Bundle) vPayacount.getTag();
			Log.e("onClickGoPayment cacheBundle", cacheBundle + "");
			mOrderid = cacheBundle.getString("orderid");
			mCardno = "";
			int score = 0, allScore = 0;
			// The member card and points come from the cache Bundle written by addSellOrder, not
			// from the member field.
			if (cacheBundle.containsKey("useMember") && cacheBundle.getBoolean("useMember") == true) {
				mCardno = cacheBundle.getString("memberCardno");
				score = cacheBundle.getInt("memberValidscore");
				allScore = cacheBundle.getInt("memberTotalScore");
			}
			// 销售员
			String salespersion = holder.vSalespersion.getText().toString().trim();
			Log.e("onClickGoPayment salespersion", salespersion + "");

			// 验证应付价格
			double payprice = holder.vPayprice.getTag() != null ? (Double) holder.vPayprice.getTag() : 0;
			Log.e("onClickGoPayment payprice", payprice + "");
			// A missing or non-positive due amount stops the payment.
			if (!ValidData.validPrice(payprice + "") || payprice <= 0) {
				throw new Exception(getResources().getString(R.string.sales_payprice_error));
			}
			// 抹零
			double fraction = holder.vWipinyzero.getTag() != null ? (Double) holder.vWipinyzero.getTag() : 0;
			// 实际实收为double型
			String getPriceStr = holder.vGetprice.getText().toString().trim();
			double getprice = 0;
			// Invalid received text counts as 0.
			if (ValidData.validPrice(getPriceStr)) getprice = Double.valueOf(getPriceStr);
			// 找零金额
			double fracPrice = holder.vReturnprice.getTag() != null ? (Double) holder.vReturnprice.getTag() : 0;
			double xjPrice = 0d, yhkPrice = 0d, dhPrice = 0d;
			int dhScore = 0;
			int payType = (Integer) holder.vPaytype.getTag();
			Log.e("onClickGoPayment payType", payType + " + " + 0);
			// For cash, the change can't be negative and the received amount must equal the amount
			// due plus the change.
			if (payType == Config._ORDER_PAY_CASH) {
				// 现金支付
				if (fracPrice < 0 || getprice != DoubleMethod.add(payprice, fracPrice)) {
					throw new Exception(getResources().getString(R.string.sales_returnprice_error));
				}
				Log.e("onClickGoPayment getprice", getprice + " + " + (payprice + fracPrice));
			} else if (payType == Config._ORDER_PAY_BANKCARD) {
				// 银行卡支付
				if (fracPrice < 0 || getprice != (payprice + fracPrice)) {
					throw new Exception(getResources().getString(R.string.sales_returnprice_error));
				}
				yhkPrice = getprice;
			} else if (payType == Config._ORDER_PAY_MANY) {
				// 组合支付
				// 兑换积分
				String dhScoreStr = holder.vScore.getText().toString().trim();
				if (ValidData.validInt(dhScoreStr))
					dhScore = Integer.valueOf(dhScoreStr);
				// 积分抵扣(元)
				String dhPriceStr = holder.vYuan.getText().toString().trim();
				if (ValidData.validPrice(dhPriceStr)) dhPrice = Double.valueOf(dhPriceStr);
				// Points money needs a positive points count, and a positive points count needs
				// points money.
				if ((!dhScoreStr.equals("") && !ValidData.validInt(dhScoreStr))
						|| (dhPrice > 0 && dhScore <= 0)) {
					throw new Exception(getResources().getString(R.string.sales_scoreinput_error));
				}
				if (dhScore > 0 && dhPrice <= 0) {
					throw new Exception(getResources().getString(R.string.sales_scorefee_error));
				}
				// 现金支付
				String xjPriceStr = holder.vCashprice.getText().toString().trim();
				if (ValidData.validPrice(xjPriceStr)) xjPrice = Double.valueOf(xjPriceStr);
				// 银行卡支付
				String yhkPriceStr = holder.vBankprice.getText().toString().trim();
				if (ValidData.validPrice(yhkPriceStr)) yhkPrice = Double.valueOf(yhkPriceStr);
				// The points to redeem may not exceed the member's valid points. Cash, card and
				// points money must add up exactly to the due amount; due 100 with cash 50, card
				// 30 and points money 20 passes.
				if (dhScore > score) {
					throw new Exception(getResources().getString(R.string.sales_validscore_error)
							+ "(" + score + "可用)");
				}
				if (payprice != DoubleMethod.add(DoubleMethod.add(xjPrice, yhkPrice), dhPrice)) {
					throw new Exception(getResources().getString(R.string.sales_morepaytype_fee_error));
				}
			}
			// 查询订单、订单详情
			mOrder = ProductSellOrder.queryByOrderid(dh.getDb(), mOrderid);
			// The order and detail rows are read back from the database; mChild later drives the
			// stock decrement.
			mChild = ProductSellOrderDetail.queryByOrderid(dh.getDb(), mOrderid);
			if (mOrder == null || mOrder.size() <= 0 || mChild == null || mChild.size() <= 0) {
				throw new Exception(getResources().getString(R.string.sales_system_error) + "[order]");
			}
			// The stored total must equal the due amount plus the wiped fraction, e.g. 123 + 0.45
			// for an order of 123.45. Without wiping, the fraction is 0.
			if (mOrder.get(0).getAsDouble("so_totalprice") != (payprice + fraction)) {
				throw new Exception(getResources().getString(R.string.sales_oper_error) + "[totalprice]");
			}
			String soMemo = mOrder.get(0).getAsString("so_memo") + "";
			soMemo = soMemo.trim();
			// A missing memo reads as the text "null" and becomes empty, so the fragments below
			// don't follow it.
			if (soMemo.equals("null")) {
				soMemo = soMemo.replace("null", "");
			}
			// Only an order in state 0 is paid; any other state throws.
			if (mOrder.get(0).getAsInteger("so_state") == 0) {
				// 设置子订单
				mUpdateChild.put("sd_state", Config._ORDER_STATE_SUCCESS);
				// 设置订单信息
				mUpdateOrder.put("so_state", Config._ORDER_STATE_SUCCESS);
				mUpdateOrder.put("so_salesperson", salespersion);
				mUpdateOrder.put("so_paytype", payType);
				// 保留两位小数
				mUpdateOrder.put("so_totalprice", payprice);
				mUpdateOrder.put("so_fraction", fraction);
				mUpdateOrder
						.put("so_paidprice", DoubleMethod.round(payprice, 2));
				// The memo gains the card part. For combined payment it also gains the points
				// money and, for a member, the points count.
				if (payType == Config._ORDER_PAY_BANKCARD) {
					soMemo += (soMemo.length() > 0) ? "," : "";
					soMemo += "\"bankfee\":\"" + yhkPrice + "\"";
					mUpdateOrder.put("so_memo", soMemo);
				} else if (payType == Config._ORDER_PAY_MANY) {
					mUpdateOrder.put("so_cashprice", xjPrice);
					soMemo += (soMemo.length() > 0) ? "," : "";
					soMemo += "\"bankfee\":\"" + yhkPrice + "\",\"scorefee\":\"" + dhPrice + "\"";
					if (!mCardno.isEmpty()) soMemo += ",\"score\":\"" + dhScore + "\"";
					mUpdateOrder.put("so_memo", soMemo);
				}
				// Pay time and success time get the same value.
				String time = Function.getDateTime(0, null);
				mUpdateOrder.put("so_paytime", time);
				mUpdateOrder.put("so_suctime", time);
				// 设置会员
				if (!mCardno.isEmpty()) {
					// Points earned are the due amount cut to a whole number: due 123.99 earns
					// 123, so valid points become 123 + the old valid points − the redeemed
					// points.
					mUpdateMember.put("mm_totalscore", (int) payprice + allScore);
					mUpdateMember.put("mm_validscore", (int) payprice + score - dhScore);
					// 增加会员积分
					mAddIntegral = IntegralWater.getInsertContentValues();
					mAddIntegral.put("iw_orderid", mOrderid);
					mAddIntegral.put("iw_cardno", mCardno);
					mAddIntegral.put("iw_integral", (int) payprice);
					mAddIntegral.put("iw_watertype", 1);
					mAddIntegral.put("iw_accumulation", (int) payprice + score);
					if (dhScore > 0) {
						// 兑换减少积分
						mDelIntegral = IntegralWater.getInsertContentValues();
						mDelIntegral.put("iw_orderid", mOrderid);
						mDelIntegral.put("iw_cardno", mCardno);
						mDelIntegral.put("iw_integral", dhScore);
						mDelIntegral.put("iw_watertype", 2);
						mDelIntegral.put("iw_accumulation", (int) payprice + score - dhScore);
					}
				}
				// Cash, or combined payment without a card part, commits here. Card, or combined
				// payment with a card part, goes to the payment app.
				if ((payType != Config._ORDER_PAY_BANKCARD)
						&& !(yhkPrice > 0 && payType == Config._ORDER_PAY_MANY)) {
					paySucToUpdateDB(dh);
					Log.e("onClickGoPayment mOrderid", mOrderid + "");

					resetPayInit();
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							removeLoading();
							closeAccountWindow();
							cancelSell();
						}
					});
					showSalesResult(getResources().getString(R.string.sales_sell_success));
				} else {
					// The database is closed before the handoff; setSellSuc opens its own helper
					// later.
					dbDestory(dh);
					Map<String, String> map = new HashMap<String, String>();
					// 以分为单位
					String onlinePay = (double) Math.round(100 * yhkPrice) + "";
					map.put("client_content", "乐售支付");
					map.put("client_order_id", mOrderid);
					map.put("match_id", "");
					map.put("pay_amount", onlinePay.substring(0, onlinePay.indexOf(".")));
					map.put("screen_show_type", "1");
					map.put("user_name", "");
					map.put("user_pwd", "");
					// 验证乐刷支付信息
					if (!UserAuth.validLeShuaInfo()) {
						Log.e("_ORDER_PAY_BANKCARD", getResources().getString(R.string.FrontSales_isset_payinfo));
						throw new Exception(getActivity().getResources().getString(
								R.string.FrontSales_isset_payinfo));
					}
					Bundle leshuaInfo = UserAuth.getLeshuaInfo();
					map.put("match_id", leshuaInfo.getString("paymeshid"));
					map.put("user_name", leshuaInfo.getString("payuser"));
					map.put("user_pwd", leshuaInfo.getString("paypass"));

					String payKey = leshuaInfo.getString("paykey");
					// The payment app must be installed. The request is signed with
					// Function.getPayAppSign over the request map and the stored key, and sent to
					// that app's component by explicit name.
					if (!PageFunction.leposAppIsInstall(getActivity())) throw new Exception(
							getResources().getString(R.string.sales_no_leshua));
					Log.e("map", map.keySet() + "");
					final Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.yeahka.mach.android.openpos",
							"com.yeahka.mach.android.openpos.CallFromApp"));
					intent.putExtra("user_name", map.get("user_name"));
					intent.putExtra("user_pwd", map.get("user_pwd"));
					intent.putExtra("match_id", map.get("match_id"));
					intent.putExtra("pay_amount", map.get("pay_amount"));
					intent.putExtra("client_order_id", map.get("client_order_id"));
					intent.putExtra("client_content", map.get("client_content"));
					intent.putExtra("screen_show_type", map.get("screen_show_type"));
					intent.putExtra("openpos_sign", Function.getPayAppSign(map, payKey));

					Log.e("intent", intent + "");
					Log.e("openpos_sign", intent.getStringExtra("openpos_sign") + "");
					map.clear();
					final Intent payIntent = intent;
					// 跳转支付
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							// When payOrderid already equals this order, the payment was verified
							// earlier and only the commit is left, so setSellSuc runs without
							// opening the app again.
							if (!payOrderid.equals(mOrderid)) {
								removeLoading();
								payIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivityForResult(payIntent, _YEAHKA_PAY);
							} else {
								setSellSuc("", "");
							}
						}
					});
				}
			} else {
				throw new Exception(getResources().getString(R.string.sales_orderstate_fail));
			}
		} catch (Exception e) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					removeLoading();
				}
			});
			if (showError)
				showSalesResult(getResources().getString(R.string.sales_sell_fail) + "：" + e.getMessage());
		}
		dbDestory(dh);
	}

	/**
	 * 销售单成功
	 * 
	 * @param leposMerchantid leposMerchantid
	 * @param leposOrderid leposOrderid
	 */
	private void setSellSuc(final String leposMerchantid, final String leposOrderid)
	{
		// Commits the paid order through paySucToUpdateDB on a new thread. On success it clears
		// the pending updates and payOrderid and empties the cart. On failure payOrderid stays
		// set, so the next submit of the same order retries the commit rather than taking payment
		// again.
		new Thread() {

			public void run()
			{
				DatabaseHelper dh = getDh();
				try {
					paySucToUpdateDB(dh);
					resetPayInit();
					payOrderid = "";
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							removeLoading();
							closeAccountWindow();
							cancelSell();
						}
					});
					showSalesResult(getResources().getString(R.string.sales_sell_success));
				} catch (Exception e) {
					e.printStackTrace();
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							removeLoading();
						}
					});
					showSalesResult(getResources().getString(R.string.sales_sell_fail) + "："
							+ e.getMessage());
				}
				dbDestory(dh);
			}
		}.start();
	}

	/** 保存订单 */
	private Bundle saveOrder()
	{
		// Settles and completes a sale in one call, with pay type 0 and the full total, without
		// the popup. The result has state 1 on success, or state 0 with mesg holding the reason.
		Bundle result = new Bundle();
		result.putInt("state", 0);
		result.putString("mesg", "");

		String orderid = addSellOrder(ADDORDER_SELL);
		Log.e("saveOrder orderid", orderid + "");
		// 订单号只可能是纯数字
		if (!ValidData.validDigits(orderid)) {
			// 返回异常消息
			result.putString("mesg", orderid);
		} else {
			// 设置订单号
			mOrderid = orderid;
			if (vPayacount.getTag() == null || !(vPayacount.getTag() instanceof Bundle)) {
				result.putString("mesg", getResourcesString(R.string.sales_sell_fail));
			} else {
				Bundle cacheBundle = (Bundle) vPayacount.getTag();
				// The order id must match the one addSellOrder cached in the pay button's Bundle.
				if (!orderid.equals(cacheBundle.getString("orderid"))) {
					result.putString("mesg", getResourcesString(R.string.sales_orderid_error));
				} else {
					int payType = 0;
					double orderPrice = cacheBundle.getDouble("totalFee");
					// 在线支付款额为全额
					double payPrice = orderPrice;
					// The card part is total minus total, so it is 0.
					double yhkPrice = DoubleMethod.sub(payPrice, orderPrice), dhPrice = 0d, xjPrice = 0d;
					int dhScore = 0;
					Boolean useMember = false;
					mCardno = "";
					int score = 0, allScore = 0;
					if (cacheBundle.containsKey("useMember") && cacheBundle.getBoolean("useMember") == true) {
						useMember = cacheBundle.getBoolean("useMember");
						mCardno = cacheBundle.getString("memberCardno");
						score = cacheBundle.getInt("memberValidscore");
						allScore = cacheBundle.getInt("memberTotalScore");
					}
					DatabaseHelper dh = getDh();
					try {
						String paidPrice;
						// 查询订单、订单详情
						mOrder = ProductSellOrder.queryByOrderid(dh.getDb(), mOrderid);
						mChild = ProductSellOrderDetail.queryByOrderid(dh.getDb(), mOrderid);
						// If the order list is empty, get(0) throws, and the last catch turns that
						// into the order-state message.
						if (mOrder.get(0).getAsInteger("so_state") == 0) {
							// 设置子订单
							mUpdateChild.put("sd_state", Config._ORDER_STATE_SUCCESS);
							// 设置订单信息
							mUpdateOrder.put("so_state", Config._ORDER_STATE_SUCCESS);
							mUpdateOrder.put("so_paytype", payType);
							// 保留两位小数
							paidPrice = getDecimalFormat(payPrice);
							mUpdateOrder.put("so_paidprice", Double.valueOf(paidPrice));
							if (payType == Config._ORDER_PAY_BANKCARD) {
								String memo = mOrder.get(0).getAsString("so_memo");
								memo += (memo.length() > 0) ? "," : "";
								memo += "\"bankfee\":\"" + yhkPrice + "\"";
								mUpdateOrder.put("so_memo", memo);
							} else if (payType == Config._ORDER_PAY_MANY) {
								mUpdateOrder.put("so_cashprice", xjPrice);
								String memo = mOrder.get(0).getAsString("so_memo");
								memo += (memo.length() > 0) ? "," : "";
								memo += "\"bankfee\":\"" + yhkPrice + "\",\"scorefee\":\"" + dhPrice + "\"";
								if (!mCardno.isEmpty()) memo += ",\"score\":\"" + dhScore + "\"";
								mUpdateOrder.put("so_memo", memo);
							}
							String time = Function.getDateTime(0, null);

							mUpdateOrder.put("so_paytime", time);
							mUpdateOrder.put("so_suctime", time);
							// 设置会员
							if (useMember) {
								mUpdateMember.put("mm_totalscore", (int) orderPrice + allScore);
								mUpdateMember.put("mm_validscore", (int) orderPrice + score - dhScore);
								// 增加会员积分
								mAddIntegral = IntegralWater.getInsertContentValues();
								mAddIntegral.put("iw_orderid", mOrderid);
								mAddIntegral.put("iw_cardno", mCardno);
								mAddIntegral.put("iw_integral", (int) orderPrice);
								mAddIntegral.put("iw_watertype", 1);
								mAddIntegral.put("iw_accumulation", (int) orderPrice + score);
								if (dhScore > 0) {
									// 兑换减少积分
									mDelIntegral = IntegralWater.getInsertContentValues();
									mDelIntegral.put("iw_orderid", mOrderid);
									mDelIntegral.put("iw_cardno", mCardno);
									mDelIntegral.put("iw_integral", dhScore);
									mDelIntegral.put("iw_watertype", 2);
									mDelIntegral.put("iw_accumulation", (int) orderPrice + score - dhScore);
								}
							}
							if ((payType != Config._ORDER_PAY_BANKCARD)
									&& !(yhkPrice > 0 && payType == Config._ORDER_PAY_MANY)) {
								Log.e("saveOrder mOrder", mOrder + "");
								Log.e("saveOrder mChild", mChild + "");
								Log.e("saveOrder mUpdateOrder", mUpdateOrder + "");
								Log.e("saveOrder mUpdateChild", mUpdateChild + "");
								Log.e("saveOrder mUpdateMember", mUpdateMember + "");
								Log.e("saveOrder mAddIntegral", mAddIntegral + "");
								Log.e("saveOrder mDelIntegral", mDelIntegral + "");
								paySucToUpdateDB(dh);
							} else {
								return result;
							}
						} else if (mOrder.get(0).getAsInteger("so_state") == 1) {
							// 挂单状态不处理
						} else {
							throw new Exception(getResourcesString(R.string.sales_orderstate_fail));
						}
						if (dh != null) dbDestory(dh);
						result.putInt("state", 1);
					} catch (SQLException e) {
						System.out.println("saveOrder->SQLException");
						result.putString("mesg", getResourcesString(R.string.sales_system_error));
					} catch (NullPointerException e) {
						System.out.println("saveOrder->NullPointerException");
						result.putString("mesg", getResourcesString(R.string.sales_system_error));
					} catch (ClassCastException e) {
						System.out.println("saveOrder->ClassCastException");
						result.putString("mesg", getResourcesString(R.string.sales_system_error));
					} catch (IllegalStateException e) {
						System.out.println("saveOrder->IllegalStateException");
						result.putString("mesg", getResourcesString(R.string.sales_system_error));
					} catch (Exception e) {
						System.out.println("saveOrder->Exception " + e.getMessage());
						if (dh != null) dbDestory(dh);
						Log.e("Exception", getResourcesString(R.string.sales_orderstate_fail));
						result.putString("mesg", getResourcesString(R.string.sales_orderstate_fail));
					}
				}
			}
		}
		return result;
	}
	
	/** 挂单 */
	private Boolean onPendingOrder()
	{
		// True only when addSellOrder returned an all-digit order id.
		String orderid = addSellOrder(ADDORDER_PAUSE);
		return ValidData.validDigits(orderid) ? true : false;
	}
	
	private void deletePauseOrder()
	{
		// Deletes the loaded held order and its detail rows; errors are only printed.
		DatabaseHelper dh = getDh();
		try {
			ProductSellOrder.deleteByOrderid(dh.getDb(), mPauseOrder);
			ProductSellOrderDetail.deleteByOrderid(dh.getDb(), mPauseOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbDestory(dh);
	}
	
	/** 取消交易 清空购物清单 */
	private void cancelSell()
	{
		// Empties the cart before resetAcount, so the totals show 0.00 and 0. Clearing the member
		// field runs MemberWatcher on the now-empty list. Clearing mPauseOrder stops a later hold
		// or payment from deleting the held order that was loaded.
		lProductList.removeAllViews();
		clearSearchProductText();
		resetAcount();
		resetPayInit();
		clearSearchMemberText();
		mPauseOrder = "";
	}
	
	/** 点击取消交易 */
	private void onClickCancelSell()
	{
		// Asks for confirmation only when the cart has rows; an empty cart does nothing.
		int saleLen = lProductList.getChildCount();
		if (saleLen <= 0) return;
		String confirm = getResourcesString(R.string.sales_cancel_confirm);
		String sure = getResourcesString(R.string.sales_cancel_sure);
		String no = getResourcesString(R.string.sales_cancel_no);
		new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setMessage(confirm)
				.setPositiveButton(sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						cancelSell();
					}
				})
				.setNegativeButton(no, null)
				.show();
	}

	/** 点击取单 */
	private void onClickTakeOrder()
	{
		// A non-empty cart has to be discarded first; on confirm it is cleared before the order
		// list opens.
		int saleLen = lProductList.getChildCount();
		if (saleLen > 0) {
			new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setMessage(getResourcesString(R.string.sales_takeorder_nosale))
					.setPositiveButton(getResourcesString(R.string.sure), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							cancelSell();
							Intent intent = new Intent(getActivity(), TakeOrder.class);
							intent.putExtra("veltatia.salewell.mobile.pages.Main.class_key", "TakeOrder");
							startActivityForResult(intent, _GET_ORDER);
						}
					})
					.setNegativeButton(getResourcesString(R.string.cancel), null)
					.show();
		} else {
			Intent intent = new Intent(getActivity(), TakeOrder.class);
			intent.putExtra("veltatia.salewell.mobile.pages.Main.class_key", "TakeOrder");
			startActivityForResult(intent, _GET_ORDER);
		}
	}

	private class ProductWatcher implements TextWatcher
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			Log.e("ProductWatcher", "onTextChanged " + s);
			// Each change cancels the pending search. Non-empty trimmed text is passed to the
			// search runnable and the 500 ms search is armed again; empty text only cancels.
			removeSearchProductDelayMessage();
			String product = ("" + s).trim();
			if (product.length() > 0) {
				ProductSearchRunnable.getInstance(getActivity(), mHandler, product);
				setSearchProductDelayMessage();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void afterTextChanged(Editable arg0)
		{

		}
	}

	private class MemberWatcher implements TextWatcher
	{

		private String beforeMember = "";

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			Log.e("MemberWatcher", "onTextChanged " + s);
			// Searches only for digit-only text of 11 or 14 characters; anything else just cancels
			// the pending search.
			removeSearchMemberDelayMessage();
			String member = ("" + s).trim();
			if (!ValidData.validDigits(member)) return;
			if (member.length() != LENGTH_MOBILE && member.length() != LENGTH_CARDNO) return;
			MemberSearchRunnable.getInstance(getActivity(), mHandler, member);
			setSearchMemberDelayMessage();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			beforeMember = ("" + s).trim();
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			String member = ("" + s).trim();
			// When the text goes from non-empty to empty, the member discount is removed from all
			// rows.
			if (member.length() == 0 && !beforeMember.equals(member)) removeUseMember();
		}
	}

	private void closeSoftInput()
	{
		if (getActivity().getCurrentFocus() != null
				&& getActivity().getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					2);
		}
	}

	private void closeShoftInputModeFocus(final View v)
	{
		// Posts to the UI thread, then hides the keyboard of v's window with flag 0.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}

	// 处理支付、取单、扫描的返回结果
	@Override
	public void onActivityResult(final int reqCode, final int resCode, Intent data)
	{

		// A cancelled activity, or a result that arrives after destory, is ignored.
		if (resCode == Activity.RESULT_CANCELED || isProcess == false) return;
		String orderid = "";
		String member = "";
		switch (reqCode) {
			case _YEAHKA_PAY:
				// A reply without extras is checked as one with no fields, and so fails.
				if (data == null || data.getExtras() == null) data = new Intent().putExtras(new Bundle());
				Bundle bundle = data.getExtras();
				
				// 返回CallbackValues to CallFromApp
				String user_name = data.hasExtra("user_name") ? data.getStringExtra("user_name") : "";
				String match_id = data.hasExtra("match_id") ? data.getStringExtra("match_id") : "";
				String match_name = data.hasExtra("match_name") ? data.getStringExtra("match_name") : "";
				String match_order_id = data.hasExtra("match_order_id") ? data.getStringExtra("match_order_id") : "";
				String batch_id = data.hasExtra("batch_id") ? data.getStringExtra("batch_id") : "";
				String transaction_time = data.hasExtra("transaction_time") ? data.getStringExtra("transaction_time") : "";
				String reference_id = data.hasExtra("reference_id") ? data.getStringExtra("reference_id") : "";
				String bank_name = data.hasExtra("bank_name") ? data.getStringExtra("bank_name") : "";
				String terminal_id = data.hasExtra("terminal_id") ? data.getStringExtra("terminal_id") : "";
				String bank_no = data.hasExtra("bank_no") ? data.getStringExtra("bank_no") : "";
				String pay_amount = data.hasExtra("pay_amount") ? data.getStringExtra("pay_amount") : "";
				String screen_show_type = data.hasExtra("screen_show_type") ? data.getStringExtra("screen_show_type") : "";
				String client_order_id = data.hasExtra("client_order_id") ? data.getStringExtra("client_order_id") : "";
				String client_content = data.hasExtra("client_content") ? data.getStringExtra("client_content") : "";
				String openpos_sign = data.hasExtra("openpos_sign") ? data.getStringExtra("openpos_sign") : "";
				String error_code = data.hasExtra("error_code") ? data.getStringExtra("error_code") : "";
				Map<String, String> map = new HashMap<String, String>();
				// Only fields present in the reply go into the map, and the signature is computed
				// over that map. The reply's own openpos_sign is left out.
				if (bundle.containsKey("user_name")) map.put("user_name", user_name);
				if (bundle.containsKey("match_id")) map.put("match_id", match_id);
				if (bundle.containsKey("match_name")) map.put("match_name", match_name);
				if (bundle.containsKey("match_order_id")) map.put("match_order_id", match_order_id);
				if (bundle.containsKey("batch_id")) map.put("batch_id", batch_id);
				if (bundle.containsKey("transaction_time")) map.put("transaction_time", transaction_time);
				if (bundle.containsKey("reference_id")) map.put("reference_id", reference_id);
				if (bundle.containsKey("terminal_id")) map.put("terminal_id", terminal_id);
				if (bundle.containsKey("bank_name")) map.put("bank_name", bank_name);
				if (bundle.containsKey("bank_no")) map.put("bank_no", bank_no);
				if (bundle.containsKey("pay_amount")) map.put("pay_amount", pay_amount);
				if (bundle.containsKey("screen_show_type")) map.put("screen_show_type", screen_show_type);
				if (bundle.containsKey("client_order_id")) map.put("client_order_id", client_order_id);
				if (bundle.containsKey("client_content")) map.put("client_content", client_content);
				if (bundle.containsKey("error_code")) map.put("error_code", error_code);
				Log.e("bundle", bundle + "");
				
				// 判断订单是否完成
				String payKey = "YOUR_PAY_KEY";
				// The stored key replaces the default only when payment credentials are stored.
				if (UserAuth.validLeShuaInfo()) {
					Bundle leshuaInfo = UserAuth.getLeshuaInfo();
					payKey = leshuaInfo.getString("paykey");
				}
				String sign = Function.getPayAppResSign(map, payKey).toUpperCase();
				
				Log.e("error_code", error_code + "");
				Log.e("sign", openpos_sign + " + " + sign + "");
				Log.e("orderid", mOrderid + " + " + client_order_id);
				// Success needs error code "0", the reply's order id equal to mOrderid, and the
				// two signatures equal ignoring case. payOrderid is set first, so a failed commit
				// can be retried from the popup without paying again.
				if (error_code.equals("0") && mOrderid.equals(client_order_id)
						&& openpos_sign.toUpperCase().equals(sign)) {
					payOrderid = mOrderid;
					setSellSuc(match_id, match_order_id);
				} else {
					new AlertDialog.Builder(vPayacount.getContext()).setCancelable(false)
							.setMessage(getResources().getString(R.string.sales_sell_fail))
							.setNegativeButton(getResources().getString(R.string.confirm), null).show();
				}
				break;
			case _GET_ORDER:
				// Reloads a held order: its detail rows become cart rows with their stored counts,
				// and its member card number goes into the member field. Each row is added at the
				// top, so the rows appear in reverse order of the stored detail rows.
				if (data.hasExtra("orderid")) orderid = data.getStringExtra("orderid");
				if (orderid.length() > 0) {
					mLoading = new Loading(getActivity(), vPayacount);
					mLoading.setText("正在加载订单");
					mLoading.show();
					try {
						// This 300 ms sleep runs on the main thread.
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					DatabaseHelper dh = getDh();
					List<ContentValues> Order = ProductSellOrder.queryByOrderid(dh.getDb(), orderid);
					List<ContentValues> orderChild = ProductSellOrderDetail.queryByOrderid(dh.getDb(), orderid);
					dbDestory(dh);
					
					// With no order or no detail rows, nothing is loaded and the overlay is
					// removed.
					if (Order.size() <= 0 || orderChild.size() <= 0) {
						Order.clear();
						orderChild.clear();
						removeLoading();
						return;
					}
					
					ContentValues cv, newCv;
					for (int i = 0; i < orderChild.size(); i++) {
						cv = orderChild.get(i);
						newCv = new ContentValues();
						newCv.put("pd_prodname", cv.getAsString("sd_prodname"));
						newCv.put("pd_prodcode", cv.getAsString("sd_prodcode"));
						newCv.put("pd_sellprice", cv.getAsDouble("sd_sellprice"));
						newCv.put("pd_discount", cv.getAsDouble("sd_discount"));
						newCv.put("pd_unit", cv.getAsInteger("sd_unit"));
						newCv.put("count", cv.getAsInteger("sd_sellamount"));
						showNewProduct(newCv);
					}
					orderChild.clear();
					if (Order.get(0).containsKey("so_member")) {
						member = Order.get(0).getAsString("so_member");
					}
					Order.clear();
					// Setting the member text starts a member search when the text is 11 or 14
					// digits, and mDelay removes the overlay when that search starts. Otherwise
					// the overlay is removed here.
					if (member.length() > 0) {
						vSearchMember.setText(member);
						String m = member.trim();
						if (!ValidData.validDigits(m) || (m.length() != LENGTH_MOBILE && m.length() != LENGTH_CARDNO)) {
							removeLoading();
						}
					} else {
						removeLoading();
					}
					resetAcount();
					// Remembered so that the held order is deleted once the new sale is paid or
					// held again.
					mPauseOrder = orderid;
				}
				break;
			case _SCANNING_PRODCODE:
				String s = "";
				// A scanned value goes into the product field, which starts a product search
				// through ProductWatcher.
				if (data.hasExtra("value")) s = data.getStringExtra("value").toString().trim();
				if (s.length() > 0) {
					vSearchProduct.setText(s + "");
				}
				break;
		}
	}

	class getPriceWatcher implements TextWatcher
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Recomputes the change on every edit of the received amount. Invalid text counts as
			// 0, which gives a negative change.
			double d = ValidData.validPrice(s + "") ? Double.parseDouble(String.valueOf(s)) : 0;
			returnPriceAutoPrice(d);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{

		}
	}

	private void getPayInfo()
	{
		String paymeshid = "";
		String payuser = "";
		String paypass = "";
		String paykey = "";
		// 获取商户信息
		DatabaseHelper dh = getDh();
		// Reads the first store row on the asyncTask thread. Its four payment values are saved to
		// UserAuth only when all four are non-empty after trimming; otherwise nothing is saved and
		// the next switch to card or combined asks again.
		List<ContentValues> store = MerchantStore.query(dh.getDb());
		dbDestory(dh);

		if (store.size() > 0) {
			paymeshid = store.get(0).getAsString("ms_paymeshid").trim();
			payuser = store.get(0).getAsString("ms_payuser").trim();
			paypass = store.get(0).getAsString("ms_paypass").trim();
			paykey = store.get(0).getAsString("ms_paykey").trim();
		}
		if (paymeshid.length() > 0 && payuser.length() > 0 && paypass.length() > 0 && paykey.length() > 0) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("status", true);
			bundle.putString("paymeshid", paymeshid);
			bundle.putString("payuser", payuser);
			bundle.putString("paypass", paypass);
			bundle.putString("paykey", paykey);
			UserAuth.setLeshuaInfo(bundle);
		}
		Log.e("getPayInfo", store.size() + "\\n" + UserAuth.validLeShuaInfo());
	}
	
	private void destory()
	{
		// Clears the flags first, so pending threads and callbacks give up. Then it closes the
		// popup, drops queued messages, cancels the toast, clears the pending updates, and empties
		// and releases the layouts.
		isProcess = false;
		isDestroy = true;
		closeAccountWindow();
		mDelay.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		if (mToast != null) mToast.cancel();
		resetPayInit();
		lProductList.removeAllViews();
		lProductList = null;
		lProgressRoot.removeAllViews();
		lProgressRoot = null;
		lContent.removeAllViews();
		lContent = null;
	}

	@Override
	public void onDestroyView()
	{
		Log.e("Sales", "onDestroyView");
		destory();
		super.onDestroyView();
	}

	/**
	 * Popup views, some of whose tags carry state: the payable field's tag is the due amount, the
	 * change field's tag the change, the wipe button's tag the wiped fraction, the pay-type
	 * label's tag the current code, and each arrow's tag the code it switches to.
	 */
	public final class ViewHolder
	{
		public EditText vPayprice = null;
		public EditText vGetprice = null;
		public EditText vReturnprice = null;
		public EditText vBankprice = null;
		public EditText vCashprice = null;
		public EditText vScore = null;
		public EditText vYuan = null;
		public EditText vSalespersion = null;
		public Button vWipinyzero = null;
		public Button vSubmit = null;
		public TextView vPaytype = null;
		public Button vOnleft = null;
		public TextView vGoleft = null;
		public Button vOnright = null;
		public TextView vGoright = null;
		public TextView vCash = null;
		public TextView vBankcard = null;
		public TextView vMore = null;
		public Button vBack = null;

	}

	/**
	 * Views of one cart row; vCode's tag holds the row's product ContentValues.
	 */
	public final class ViewHolderItem
	{
		public TextView vCode = null;
		public TextView vName = null;
		public TextView vSaleprice = null;
		public TextView vDiscount = null;
		public TextView vDiscPrice = null;
		public TextView vSalenum = null;
		public Button vCancel = null;
	}
}
