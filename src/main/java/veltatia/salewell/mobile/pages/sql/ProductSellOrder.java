/*
 * Wraps the local SQLite table of sell orders in static helpers that map rows to and from
 * ContentValues keyed by the so_ column names. All reads are scoped to the merchant and store ids
 * in the current login Bundle, and so are updates and deletes by order id. Every data-access
 * method first checks UserAuth.validLogin and returns false or an empty list when that fails.
 * Query methods pass their Cursor to cursorToList, which builds one ContentValues per row through
 * getContentValues, and then close the cursor themselves. getInsertContentValues prepares a
 * complete default row stamped with the same login scope, so a new row matches later queries.
 */
package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.Function;

public class ProductSellOrder {

	/**
	 * Table name used by every statement here; getTableName exposes it so other code can refer to
	 * the same table.
	 */
	private static final String _TABLE = "DT_ProductSellOrder";

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Returns true only when the user is logged in, data holds at least one value and
	 * SQLiteDatabase.insert does not report -1; a null or empty data returns false without
	 * touching the database.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues data) {
		if (!UserAuth.validLogin())
			return false;

		return data != null && data.size() > 0 ? db.insert(_TABLE, null, data) != -1 : false;
	}

	/**
	 * Returns every row of the current merchant and store with all columns; the ids are read from
	 * the login Bundle with getInt and bound as strings, e.g. merchant 12 and store 3 bind "12"
	 * and "3".
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();

		List<ContentValues> result;
		Bundle login = UserAuth.getLoginInfo();
		String selection = "so_merchantid = ? and so_storeid = ?";
		String[] selectionArgs = new String[] { String.valueOf(login.getInt("merchantid")), String.valueOf(login.getInt("storeid")) };
		Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		result = ProductSellOrder.cursorToList(cursor);
		cursor.close();
		return result;
	}

	/**
	 * Uses the same selection and columns as queryAll, so both return the same rows.
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();

		List<ContentValues> result;
		Bundle login = UserAuth.getLoginInfo();
		String selection = "so_merchantid = ? and so_storeid = ?";
		String[] selectionArgs = new String[] { String.valueOf(login.getInt("merchantid")), String.valueOf(login.getInt("storeid")) };
		Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		result = ProductSellOrder.cursorToList(cursor);
		cursor.close();
		return result;
	}
	
	/**
	 * Lists state 1 rows of the current merchant and store, highest so_id first, reading only the
	 * eight columns from getPendingOrderColumns; getContentValues then fills only those keys
	 * because the absent columns give index -1.
	 */
	public static List<ContentValues> queryPendingOrderByIdDesc(SQLiteDatabase db) {
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();

		List<ContentValues> result;
		Bundle login = UserAuth.getLoginInfo();
		// The state is fixed at 1 in the SQL here, unlike queryByState, which binds it.
		String selection = "so_merchantid = ? and so_storeid = ? and so_state = 1";
		String[] selectionArgs = new String[] { String.valueOf(login.getInt("merchantid")), String.valueOf(login.getInt("storeid")) };
		Cursor cursor = db.query(_TABLE, ProductSellOrder.getPendingOrderColumns(), selection, selectionArgs, null, null, "so_id DESC");

		result = ProductSellOrder.cursorToList(cursor);
		cursor.close();
		return result;
	}

	/**
	 * Like queryAll but also binds the given state, e.g. state 2 adds the argument "2" for the
	 * third placeholder.
	 */
	public static List<ContentValues> queryByState(SQLiteDatabase db, int state) {
		List<ContentValues> result;
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();

		Bundle login = UserAuth.getLoginInfo();
		String selection = "so_merchantid = ? AND so_storeid = ? AND so_state = ?";
		String[] selectionArgs = new String[] { String.valueOf(login.getInt("merchantid")), String.valueOf(login.getInt("storeid")),
				String.valueOf(state) };
		Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		result = ProductSellOrder.cursorToList(cursor);
		cursor.close();
		return result;
	}

	/**
	 * Rows whose so_orderid equals the given string within the current merchant and store; an
	 * unknown id gives an empty list.
	 */
	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String pOrderid) {
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();

		List<ContentValues> result;
		Bundle login = UserAuth.getLoginInfo();
		String selection = "so_merchantid = ? and so_storeid = ? and so_orderid = ?";
		String[] selectionArgs = new String[] { String.valueOf(login.getInt("merchantid")), String.valueOf(login.getInt("storeid")), pOrderid };
		Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		result = ProductSellOrder.cursorToList(cursor);
		cursor.close();
		return result;
	}

	/**
	 * Writes the given columns onto rows that match the order id within the current merchant and
	 * store; returns true only if at least one row changed.
	 */
	public static Boolean updateByOrderid(SQLiteDatabase db, ContentValues data, String pOrderid) {
		if (!UserAuth.validLogin())
			return false;

		Bundle login = UserAuth.getLoginInfo();
		// Needs a non-null id; an empty one returns false, so no update runs with a blank key.
		if (pOrderid.length() <= 0) // 判断订单号
			return false;

		String whereClause = "so_merchantid = ? and so_storeid = ? AND so_orderid = ?";
		String[] whereArgs = new String[] { String.valueOf(login.getInt("merchantid")), String.valueOf(login.getInt("storeid")), pOrderid };
		return db.update(_TABLE, data, whereClause, whereArgs) > 0;
	}

	/**
	 * Clears the whole table with no where clause, so rows of every merchant and store are
	 * removed; returns true only if at least one row was deleted, and false for an already empty
	 * table.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin())
			return false;

		return db.delete(_TABLE, null, null) > 0 ? true : false;
	}

	/**
	 * Same scoping and empty-id rule as updateByOrderid, but deletes the matching rows; returns
	 * true when one or more were removed.
	 */
	public static Boolean deleteByOrderid(SQLiteDatabase db, String pOrderid) {
		if (!UserAuth.validLogin())
			return false;

		Bundle login = UserAuth.getLoginInfo();
		if (pOrderid.length() <= 0) // 判断订单号
			return false;

		String whereClause = "so_merchantid = ? AND so_storeid = ? AND so_orderid = ?";
		String[] whereArgs = new String[] { String.valueOf(login.getInt("merchantid")), String.valueOf(login.getInt("storeid")), pOrderid };
		return db.delete(_TABLE, whereClause, whereArgs) > 0;
	}

	/**
	 * 生成新增订单时各字段的默认值
	 */
	public static ContentValues getInsertContentValues() {
		// Shared defaults: strings empty, amounts 0.0, counts and pay type 0, and state 0, so a
		// fresh row is not returned by queryPendingOrderByIdDesc, which asks for state 1.
		String _default_str = "";
		double _default_double = 0.0;
		int _default_state = 0;
		int _default_int = 0;
		ContentValues output = new ContentValues();

		// Merchant and store come from the login Bundle so the inserted row passes the scope
		// filter of every query here; the logged-in user fills both so_operuser and
		// so_salesperson.
		Bundle login = UserAuth.getLoginInfo();
		output.put("so_merchantid", login.getInt("merchantid"));
		output.put("so_storeid", login.getInt("storeid"));
		output.put("so_operuser", login.getString("user"));
		output.put("so_salesperson", login.getString("user"));
		output.put("so_orderid", _default_str);
		// Uses the retail order type and sale transaction type constants declared at the end of
		// the class, both 0.
		output.put("so_ordertype", ProductSellOrder.VALUE_ORDERTYPE_DEFAULT);
		output.put("so_amounttype", ProductSellOrder.VALUE_AMOUNTTYPE_DEFAULT);
		output.put("so_title", _default_str);
		output.put("so_state", _default_state);
		output.put("so_costprice", _default_double);
		output.put("so_paidprice", _default_double);
		output.put("so_totalprice", _default_double);
		output.put("so_fraction", _default_double);
		output.put("so_cashprice", _default_double);
		output.put("so_sellprice", _default_double);
		output.put("so_floatamount", _default_double);
		output.put("so_sellamount", _default_int);
		output.put("so_paytype", _default_int);
		output.put("so_addtime", Function.getDateTime(0, null));
		output.put("so_paytime", _default_str);
		output.put("so_suctime", _default_str);
		output.put("so_authcode", _default_str);
		// The discount defaults to 1.00 rather than the 0.0 used for the other doubles.
		output.put("so_authdiscount", 1.00);
		output.put("so_member", _default_str);
		output.put("so_memo", _default_str);
		output.put("so_remark", _default_str);
		return output;
	}
	
	/**
	 * Column subset for the pending list; a new array is built on each call, so a caller may
	 * change it without affecting others.
	 */
	public static String[] getPendingOrderColumns(){
		return new String[]{
				"so_id",
				"so_operuser",
				"so_salesperson",
				"so_orderid",
				"so_state",
				"so_totalprice",
				"so_sellamount",
				"so_addtime"
		};
	}

	/**
	 * Walks the cursor from its current position with moveToNext and adds one ContentValues per
	 * row; a null cursor gives an empty list. It does not close the cursor, which remains the
	 * caller's job.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		List<ContentValues> result = new ArrayList<ContentValues>();
		if (cursor != null) {
			while (cursor.moveToNext()) 
				result.add(ProductSellOrder.getContentValues(cursor));
		}
		return result;
	}

	/**
	 * Copies each known so_ column present in the cursor's current row into a ContentValues under
	 * the same key, read as int, double or string by column; columns missing from the projection
	 * are skipped, so the result holds only the queried keys.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues result = new ContentValues();
		// 订单ID
		if (cursor.getColumnIndex("so_id") != -1)
			result.put("so_id", cursor.getInt(cursor.getColumnIndex("so_id")));
		// 所属企业
		if (cursor.getColumnIndex("so_merchantid") != -1)
			result.put("so_merchantid", cursor.getInt(cursor.getColumnIndex("so_merchantid")));
		// 所属门店
		if (cursor.getColumnIndex("so_storeid") != -1)
			result.put("so_storeid", cursor.getInt(cursor.getColumnIndex("so_storeid")));
		// 操作用户
		if (cursor.getColumnIndex("so_operuser") != -1)
			result.put("so_operuser", cursor.getString(cursor.getColumnIndex("so_operuser")));
		// 归属营业员
		if (cursor.getColumnIndex("so_salesperson") != -1)
			result.put("so_salesperson", cursor.getString(cursor.getColumnIndex("so_salesperson")));
		// 订单号
		if (cursor.getColumnIndex("so_orderid") != -1)
			result.put("so_orderid", cursor.getString(cursor.getColumnIndex("so_orderid")));
		// 订单类型
		if (cursor.getColumnIndex("so_ordertype") != -1)
			result.put("so_ordertype", cursor.getInt(cursor.getColumnIndex("so_ordertype")));
		// 交易类型
		if (cursor.getColumnIndex("so_amounttype") != -1)
			result.put("so_amounttype", cursor.getInt(cursor.getColumnIndex("so_amounttype")));
		// 订单标题
		if (cursor.getColumnIndex("so_title") != -1)
			result.put("so_title", cursor.getString(cursor.getColumnIndex("so_title")));
		// 订单状态
		if (cursor.getColumnIndex("so_state") != -1)
			result.put("so_state", cursor.getInt(cursor.getColumnIndex("so_state")));
		// 成本金额
		if (cursor.getColumnIndex("so_costprice") != -1)
			result.put("so_costprice", cursor.getDouble(cursor.getColumnIndex("so_costprice")));
		// 已付金额
		if (cursor.getColumnIndex("so_paidprice") != -1)
			result.put("so_paidprice", cursor.getDouble(cursor.getColumnIndex("so_paidprice")));
		// 应付金额
		if (cursor.getColumnIndex("so_totalprice") != -1)
			result.put("so_totalprice", cursor.getDouble(cursor.getColumnIndex("so_totalprice")));
		// 零头金额
		if (cursor.getColumnIndex("so_fraction") != -1)
			result.put("so_fraction", cursor.getDouble(cursor.getColumnIndex("so_fraction")));
		// 抹零金额
		if (cursor.getColumnIndex("so_cashprice") != -1)
			result.put("so_cashprice", cursor.getDouble(cursor.getColumnIndex("so_cashprice")));
		// 实付金额
		if (cursor.getColumnIndex("so_sellprice") != -1)
			result.put("so_sellprice", cursor.getDouble(cursor.getColumnIndex("so_sellprice")));
		// 浮动金额
		if (cursor.getColumnIndex("so_floatamount") != -1)
			result.put("so_floatamount", cursor.getDouble(cursor.getColumnIndex("so_floatamount")));
		// 订单总数
		if (cursor.getColumnIndex("so_sellamount") != -1)
			result.put("so_sellamount", cursor.getInt(cursor.getColumnIndex("so_sellamount")));
		// 支付方式
		if (cursor.getColumnIndex("so_paytype") != -1)
			result.put("so_paytype", cursor.getInt(cursor.getColumnIndex("so_paytype")));
		// 添加时间
		if (cursor.getColumnIndex("so_addtime") != -1)
			result.put("so_addtime", cursor.getString(cursor.getColumnIndex("so_addtime")));
		// 付款时间
		if (cursor.getColumnIndex("so_paytime") != -1)
			result.put("so_paytime", cursor.getString(cursor.getColumnIndex("so_paytime")));
		// 完成时间
		if (cursor.getColumnIndex("so_suctime") != -1)
			result.put("so_suctime", cursor.getString(cursor.getColumnIndex("so_suctime")));
		// 授权码
		if (cursor.getColumnIndex("so_authcode") != -1)
			result.put("so_authcode", cursor.getString(cursor.getColumnIndex("so_authcode")));
		// 授权折扣
		if (cursor.getColumnIndex("so_authdiscount") != -1)
			result.put("so_authdiscount", cursor.getDouble(cursor.getColumnIndex("so_authdiscount")));
		// 会员卡号
		if (cursor.getColumnIndex("so_member") != -1)
			result.put("so_member", cursor.getString(cursor.getColumnIndex("so_member")));
		// 订单备注
		if (cursor.getColumnIndex("so_memo") != -1)
			result.put("so_memo", cursor.getString(cursor.getColumnIndex("so_memo")));
		// 后台备注
		if (cursor.getColumnIndex("so_remark") != -1)
			result.put("so_remark", cursor.getString(cursor.getColumnIndex("so_remark")));
		return result;
	}

	// 订单类型
	public static int VALUE_ORDERTYPE_DEFAULT = 0; // 零售订单
	/**
	 * Order type values stored in so_ordertype; 0 is the default that getInsertContentValues puts
	 * on new rows.
	 */
	public static int VALUE_ORDERTYPE_WHOLE = 1; // 批发订单

	// 交易类型
	public static int VALUE_AMOUNTTYPE_DEFAULT = 0; // 销售商品
	/**
	 * Transaction type values stored in so_amounttype; these fields are not final, so an
	 * assignment elsewhere would change the default new rows receive.
	 */
	public static int VALUE_AMOUNTTYPE_DOUBLE = 1; // 错货退货
}
