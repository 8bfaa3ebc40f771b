/*
 * Looks up one product by code in the local database on whatever thread runs it and posts the rows
 * to a Handler. A single static instance is shared: getInstance creates it with the first context
 * and handler, and the three-argument form then only updates the product code. run queries the
 * product, adds stock figures to the first match, closes the database and sends a message with
 * what set to ASYNCTASK_CODE and the list as obj.
 */
package veltatia.salewell.mobile.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.pages.sql.ProductPurchaseJoinProductDetail;
import veltatia.salewell.mobile.pages.sql.Warehouse;

/**
 * 用于查询商品的线程实现类
 * 执行独立线程中查询本地数据库，并返回给相关接口
 * 使用方法：ProductSearchRunnable.getInstance(Context, Handle,String)
 * 实现Runnable接口的方法
 */
public class ProductSearchRunnable implements Runnable {
	public static ProductSearchRunnable	mInstance;
	public final static int				ASYNCTASK_CODE	= 0x00000001;
	private Handler						mHandler;
	private Context						mContext;
	private String						mProdcode;

	public ProductSearchRunnable(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	public void setProductCode(String prodcode) {
		this.mProdcode = prodcode;
	}

	public static ProductSearchRunnable getInstance(Context context,
			Handler handler) {
		// An existing instance keeps the context and handler it was built with, so the arguments
		// are then ignored.
		if (mInstance == null) {
			mInstance = new ProductSearchRunnable(context, handler);
		}
		return mInstance;
	}

	public static ProductSearchRunnable getInstance(Context context,
			Handler handler, String prodcode) {
		if (mInstance == null) {
			mInstance = new ProductSearchRunnable(context, handler);
		}
		mInstance.setProductCode(prodcode);
		return mInstance;
	}

	/**
	 * After this call, the next getInstance builds a fresh instance with the context and handler
	 * it is given.
	 */
	public static void destoryInstance() {
		if (mInstance != null) {
			mInstance.mContext = null;
			mInstance = null;
			System.gc();
		}
	}

	@Override
	public void run() {
		Log.e("ProductSearchRunnable", "run " + mProdcode);
		List<ContentValues> result = new ArrayList<ContentValues>();
		DatabaseHelper dh = new DatabaseHelper(mContext);
		result = ProductPurchaseJoinProductDetail.queryProduct(dh.getDb(),
				mProdcode);
		Log.e("ProductSearchRunnable", "run " + result);
		// Stock is looked up using the pd_prodcode of the first matching row only.
		if (result != null && result.size() > 0) {// 存在该商品就执行库存查询
			List<ContentValues> wh_rs = Warehouse.queryWareByProdcode(
					dh.getDb(), result.get(0).getAsString("pd_prodcode"));
			// Both figures default to 0 when the warehouse query returns no rows; otherwise they
			// come from the first row's reserve and whreserve columns.
			int wh_freserve = 0, wh_reserve = 0;
			if (wh_rs.size() > 0) {
				wh_freserve = wh_rs.get(0).getAsInteger("reserve");
			}
			if (wh_rs.size() > 0) {
				wh_reserve = wh_rs.get(0).getAsInteger("whreserve");
			}
			wh_rs.clear();
			result.get(0).put("wh_freserve", wh_freserve);
			result.get(0).put("wh_reserve", wh_reserve);
		}
		dh.getDb().close();
		dh.close();
		// The list is sent as it is, so the receiver may get an empty list, or null if the query
		// returned null.
		Message message = mHandler.obtainMessage(ASYNCTASK_CODE, result);
		mHandler.sendMessage(message);
	}
}
