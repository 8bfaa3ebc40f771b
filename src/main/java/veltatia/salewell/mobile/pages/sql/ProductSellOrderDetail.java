/*
 * Static data-access helpers for the sale-order detail SQLite table. Every read, update and delete
 * is scoped to the merchant id and store id from UserAuth.getLoginInfo(). Each query and write
 * method first checks UserAuth.validLogin(); when that fails, queries return an empty list and
 * writes return false. Result rows pass through cursorToList, which calls getContentValues once
 * per row and copies only the columns the cursor actually has, so one mapper serves both plain
 * selects and the joined shift-settlement aggregate. getInsertContentValues builds a default row
 * that callers fill in before handing it to insert.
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

public class ProductSellOrderDetail {

	/**
	 * Table name used by every query here; the shift-settlement join also uses it as its left
	 * side.
	 */
	private final static String _TABLE = "DT_ProductSellOrderDetail";
	
	public static String getTableName(){
		return ProductSellOrderDetail._TABLE;
	}
	
	// 插入销售单
	public static Boolean insert(SQLiteDatabase db,ContentValues cv){
		
		// The login check runs before the input check, so a caller who is not logged in gets false
		// even with a valid row.
		if(!UserAuth.validLogin()){
			return false;
		}		
		
		// An empty row is rejected here, because insert passes no nullColumnHack.
		if(cv==null||cv.size()<=0){
			return false;
		}
		// SQLiteDatabase.insert returns -1 on failure and the new row id otherwise; the id is
		// dropped and only success is reported.
		long result = db.insert(ProductSellOrderDetail._TABLE, null, cv);
		if(result==-1){
			return false;
		}
		return true;
	}
	
	// 获取销售单列表
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		// When not logged in, the result is an empty list rather than null, so callers can iterate
		// it without a check.
		List<ContentValues> list = null;
		if(!UserAuth.validLogin()){
			list = new ArrayList<ContentValues>();
		}else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			String selection = "sd_merchantid = ?" + " and " + "sd_storeid = ?";
			// Selection arguments must be strings, so the integer ids are turned into decimal text
			// before binding.
			String[] selectionArgs = new String[]{loginInfo.getInt("merchantid") + "", loginInfo.getInt("storeid") + ""};
			Cursor cursor = db.query(ProductSellOrderDetail._TABLE, null, selection, selectionArgs, null, null, null);
			list = cursorToList(cursor);
			cursor.close();
		}
		return list;
	}

    // 获取销售单列表
    public static List<ContentValues> query(SQLiteDatabase db){
        List<ContentValues> list = null;
        if(!UserAuth.validLogin()){
            list = new ArrayList<ContentValues>();
        }else{
            Bundle loginInfo = UserAuth.getLoginInfo();
            String selection = "sd_merchantid = ?" + " and " + "sd_storeid = ?";
            String[] selectionArgs = new String[]{loginInfo.getInt("merchantid") + "", loginInfo.getInt("storeid") + ""};
            Cursor cursor = db.query(ProductSellOrderDetail._TABLE, null, selection, selectionArgs, null, null, null);
            list = cursorToList(cursor);
            cursor.close();
        }
        return list;
    }

	// 获取销售单列表
		public static List<ContentValues> queryByState(SQLiteDatabase db, int state){
			List<ContentValues> list = null;
			if(!UserAuth.validLogin()){
				list = new ArrayList<ContentValues>();
			}else{
				Bundle loginInfo = UserAuth.getLoginInfo();
				String selection = "sd_merchantid = ?" + " and " + "sd_storeid = ?" + " AND " + "sd_state = ?";
				// The state is bound as decimal text, e.g. state 200 becomes "200".
				String[] selectionArgs = new String[]{loginInfo.getInt("merchantid") + "", loginInfo.getInt("storeid") + "", state+""};
				Cursor cursor = db.query(ProductSellOrderDetail._TABLE, null, selection, selectionArgs, null, null, null);
				list = cursorToList(cursor);
				cursor.close();
			}
			return list;
		}
	
    // 指定销售订单号，获取销售单信息
	public static List<ContentValues> queryByOrderid(SQLiteDatabase db,String pOrderid){
		List<ContentValues> list = null;
		if(!UserAuth.validLogin()){
			list = new ArrayList<ContentValues>();
		}else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			String selection = "sd_merchantid = ?" + " and " + "sd_storeid = ?" + " and " + "sd_orderid = ?";
			// The order id is bound as given; together with the merchant/store filter it can match
			// several detail lines, one per row.
			String[] selectionArgs = new String[]{loginInfo.getInt("merchantid") + "", loginInfo.getInt("storeid") + "", pOrderid};
			Cursor cursor = db.query(ProductSellOrderDetail._TABLE, null, selection, selectionArgs, null, null, null);
			list = cursorToList(cursor);
			cursor.close();
		}
		return list;
	}

	//获取 交班结算
	public static List<ContentValues> shiftAaccountQuery(SQLiteDatabase db, String startTime, String endTime){
		List<ContentValues> list = null;
		if(!UserAuth.validLogin()){
			list = new ArrayList<ContentValues>();
		}else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			String tableLeft = ProductSellOrderDetail._TABLE;
			String tableRight = "DT_ProductSellOrder";
			// The inner join drops detail lines whose order id has no row in DT_ProductSellOrder.
			String table = tableLeft + " inner join " + tableRight;
			table += " on " + tableLeft + ".sd_orderid = " + tableRight + ".so_orderid";	//table联接

			// The price sums are line totals, not unit prices: lines (cost 5, qty 2) and (cost 3,
			// qty 1) give sd_costprice 5*2+3*1 = 13 and sd_sellamount 3. sd_id and sd_discount are
			// not aggregated, so each comes from one line of the group. The order-side fields are
			// renamed to sd_* keys, which getContentValues reads.
			String[] columns = new String[]{
					tableLeft + ".sd_id",
					tableLeft + ".sd_orderid",
					"SUM(("+tableLeft+".sd_costprice) * ("+tableLeft+".sd_sellamount)) AS sd_costprice",
					"SUM(("+tableLeft+".sd_sellprice) * ("+tableLeft+".sd_sellamount)) AS sd_sellprice",
					"SUM(("+tableLeft+".sd_paidprice) * ("+tableLeft+".sd_sellamount)) AS sd_paidprice",
					tableLeft + ".sd_discount",
					"SUM("+tableLeft+".sd_sellamount) AS sd_sellamount",
					tableRight + ".so_id",
					tableRight + ".so_totalprice",
					tableRight + ".so_paidprice",
					tableRight + ".so_operuser as sd_operuser",
					tableRight + ".so_paytype as sd_paytype",
					tableRight + ".so_member as sd_member",
					tableRight + ".so_memo as sd_memo"
			};
			String selection = tableLeft + ".sd_merchantid = ?";
			selection += " AND " + tableLeft + ".sd_storeid = ?";
			selection += " AND " + tableLeft + ".sd_state = ?";
			// Restricts to orders whose so_operuser equals the logged-in "user" string, so each
			// operator sees only their own sales.
			selection += " AND " + tableRight + ".so_operuser = ? ";
			// sd_addtime is compared as text, inclusive at both ends, so startTime and endTime
			// must use the same format as the stored sd_addtime values.
			selection += " AND " + tableLeft + ".sd_addtime >= ?";
			selection += " AND " + tableLeft + ".sd_addtime <= ?";
			String[] selectionArgs = new String[]{
					loginInfo.getInt("merchantid") + "",
					loginInfo.getInt("storeid") + "",
					"200",
					loginInfo.getString("user"),
					startTime,
					endTime
			};
			// Grouping by order id makes each SUM cover only the lines of one order.
			String groupBy = tableRight+".so_orderid"; //按订单号分组
			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, null);
			list = cursorToList(cursor);
			cursor.close();
		}
		return list;
	}
	
	// 指定销售订单号，更新销售单信息
	public static Boolean updateByOrderid(SQLiteDatabase db,ContentValues cv,String pOrderid){
		
		if(!UserAuth.validLogin()){
			return false;
		}		
		// pOrderid must not be null, since length() is called on it; an empty id is rejected so
		// the update cannot hit rows whose order id is blank.
		if(pOrderid.length()<=0){
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_orderid = ?";
		String[] whereArgs = {loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"",pOrderid};
		// update returns the number of matching rows, so no match gives false.
		int result = db.update(ProductSellOrderDetail._TABLE, cv, where, whereArgs);
		if(result<=0){
			return false;
		}
		return true;
	}
	
	// 清空所有销售单
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();

		String where = "sd_merchantid = ? AND sd_storeid = ?";
		String[] whereArgs = new String[]{loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+""};
		int result = db.delete(ProductSellOrderDetail._TABLE, where, whereArgs);
		// Also returns false when the delete ran but there was nothing to remove.
		if(result<=0){
			return false;
		}
		return true;
	}
	
	// 根据销售订单号删除
	public static Boolean deleteByOrderid(SQLiteDatabase db,String orderid){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		// As in updateByOrderid, a null orderid throws and an empty one is refused, so the blank
		// order id left by getInsertContentValues is never matched here.
		if(orderid.length()<=0){
			return false;
		}
		
		String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_orderid = ?";
		String[] whereArgs = new String[]{loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"",orderid};
		int result = db.delete(ProductSellOrderDetail._TABLE, where, whereArgs);

		if(result<=0){
			return false;
		}
		return true;
	}
	
	// 获取构造的ContentValues
	public static ContentValues getInsertContentValues() {

		ContentValues cv = new ContentValues();
		Bundle loginInfo = UserAuth.getLoginInfo();

		// Defaults: numeric fields start at 0 and text fields at "". The two discount fields start
		// at 1.00 instead.
		double d0 = 0.00;
		int i0 = 0;
		String s0 = "";

		cv.put("sd_merchantid", loginInfo.getInt("merchantid"));
		cv.put("sd_storeid", loginInfo.getInt("storeid"));
		// The order id starts blank; the caller must set it, otherwise the *ByOrderid methods
		// cannot find the row.
		cv.put("sd_orderid", s0);
		cv.put("sd_state", 0);
		cv.put("sd_prodtype", 0);
		cv.put("sd_amounttype", 0);

		cv.put("sd_prodname", s0);
		cv.put("sd_prodcode", s0);
		cv.put("sd_buyno", s0);
		cv.put("sd_unit", i0);

		cv.put("sd_costprice", d0);
		cv.put("sd_sellprice", d0);
		cv.put("sd_wholeprice", d0);
		cv.put("sd_wholeamount", i0);

		cv.put("sd_paidprice", d0);
		cv.put("sd_discount", 1.00);
		cv.put("sd_sellamount", i0);
		cv.put("sd_floatamount", d0);

		cv.put("sd_isauthor", i0);
		cv.put("sd_attribute", s0);
		cv.put("sd_authcode", s0);
		cv.put("sd_authdiscount", 1.00);

		// The add time is taken when this row is built, not when it is inserted; the shift query
		// later filters on this value.
		cv.put("sd_addtime", Function.getDateTime(0, null));
		cv.put("sd_memo", s0);          //备注

		return cv;
	}

	// 将Cursor转成List数组
	public static List<ContentValues> cursorToList(Cursor pCursor){

		List<ContentValues> list = new ArrayList<ContentValues>();

		// A null cursor gives an empty list rather than null.
		if(pCursor==null)

			return list;

		else {

			// A fresh cursor sits before its first row, so moveToNext visits every row once; the
			// caller closes the cursor afterwards.
			while (pCursor.moveToNext()) {

				ContentValues cv = ProductSellOrderDetail.getContentValues(pCursor);

				list.add(cv);

			}

		}

		return list;

	}
	
	// 获取ContentValues
	public static ContentValues getContentValues(Cursor cursor){
		
		// Each key is copied only when the cursor has that column (getColumnIndex is -1
		// otherwise), so narrow projections or joined rows map without error and absent keys stay
		// out of the result.
		ContentValues cv = new ContentValues();
		
		if(cursor.getColumnIndex("sd_id")!=-1) cv.put("sd_id",cursor.getInt(cursor.getColumnIndex("sd_id")));

		if(cursor.getColumnIndex("sd_merchantid")!=-1) cv.put("sd_merchantid",cursor.getInt(cursor.getColumnIndex("sd_merchantid")));

		if(cursor.getColumnIndex("sd_storeid")!=-1) cv.put("sd_storeid",cursor.getInt(cursor.getColumnIndex("sd_storeid")));


		if(cursor.getColumnIndex("sd_orderid")!=-1) cv.put("sd_orderid",cursor.getString(cursor.getColumnIndex("sd_orderid")));

		// In this file's queries, sd_operuser exists only in the shift-settlement result, where it
		// is the renamed so_operuser.
		if(cursor.getColumnIndex("sd_operuser")!=-1) cv.put("sd_operuser",cursor.getString(cursor.getColumnIndex("sd_operuser")));

		if(cursor.getColumnIndex("sd_state")!=-1) cv.put("sd_state",cursor.getInt(cursor.getColumnIndex("sd_state")));

		if(cursor.getColumnIndex("sd_prodtype")!=-1) cv.put("sd_prodtype",cursor.getInt(cursor.getColumnIndex("sd_prodtype")));

		if(cursor.getColumnIndex("sd_amounttype")!=-1) cv.put("sd_amounttype",cursor.getInt(cursor.getColumnIndex("sd_amounttype")));


		if(cursor.getColumnIndex("sd_prodname")!=-1) cv.put("sd_prodname",cursor.getString(cursor.getColumnIndex("sd_prodname")));

		if(cursor.getColumnIndex("sd_prodcode")!=-1) cv.put("sd_prodcode",cursor.getString(cursor.getColumnIndex("sd_prodcode")));

		if(cursor.getColumnIndex("sd_buyno")!=-1) cv.put("sd_buyno",cursor.getInt(cursor.getColumnIndex("sd_buyno")));
		if(cursor.getColumnIndex("sd_unit")!=-1) cv.put("sd_unit",cursor.getInt(cursor.getColumnIndex("sd_unit")));


		// For rows from shiftAaccountQuery, these prices hold the per-order sums of price times
		// quantity, not unit prices.
		if(cursor.getColumnIndex("sd_costprice")!=-1) cv.put("sd_costprice",cursor.getDouble(cursor.getColumnIndex("sd_costprice")));
		if(cursor.getColumnIndex("sd_sellprice")!=-1) cv.put("sd_sellprice",cursor.getDouble(cursor.getColumnIndex("sd_sellprice")));
		if(cursor.getColumnIndex("sd_wholeprice")!=-1) cv.put("sd_wholeprice",cursor.getDouble(cursor.getColumnIndex("sd_wholeprice")));
		if(cursor.getColumnIndex("sd_wholeamount")!=-1) cv.put("sd_wholeamount",cursor.getInt(cursor.getColumnIndex("sd_wholeamount")));


		if(cursor.getColumnIndex("sd_paidprice")!=-1) cv.put("sd_paidprice",cursor.getDouble(cursor.getColumnIndex("sd_paidprice")));

		if(cursor.getColumnIndex("sd_discount")!=-1) cv.put("sd_discount",cursor.getDouble(cursor.getColumnIndex("sd_discount")));

		if(cursor.getColumnIndex("sd_sellamount")!=-1) cv.put("sd_sellamount",cursor.getInt(cursor.getColumnIndex("sd_sellamount")));

		if(cursor.getColumnIndex("sd_floatamount")!=-1) cv.put("sd_floatamount",cursor.getDouble(cursor.getColumnIndex("sd_floatamount")));


		if(cursor.getColumnIndex("sd_isauthor")!=-1) cv.put("sd_isauthor",cursor.getInt(cursor.getColumnIndex("sd_isauthor")));

		if(cursor.getColumnIndex("sd_attribute")!=-1) cv.put("sd_attribute",cursor.getString(cursor.getColumnIndex("sd_attribute")));

		if(cursor.getColumnIndex("sd_authcode")!=-1) cv.put("sd_authcode",cursor.getString(cursor.getColumnIndex("sd_authcode")));

		if(cursor.getColumnIndex("sd_authdiscount")!=-1) cv.put("sd_authdiscount",cursor.getDouble(cursor.getColumnIndex("sd_authdiscount")));


		if(cursor.getColumnIndex("sd_addtime")!=-1) cv.put("sd_addtime",cursor.getString(cursor.getColumnIndex("sd_addtime")));

		if(cursor.getColumnIndex("sd_memo")!=-1) cv.put("sd_memo",cursor.getString(cursor.getColumnIndex("sd_memo")));
		// sd_paytype and sd_member appear only under the renamed columns of the shift join.
		if(cursor.getColumnIndex("sd_paytype")!=-1) cv.put("sd_paytype",cursor.getString(cursor.getColumnIndex("sd_paytype")));
		if(cursor.getColumnIndex("sd_member")!=-1) cv.put("sd_member",cursor.getString(cursor.getColumnIndex("sd_member")));
		// The shift query renames so_paytype and so_member, so these raw keys are filled only when
		// some other projection selects them directly.
		if(cursor.getColumnIndex("so_paytype")!=-1) cv.put("so_paytype",cursor.getInt(cursor.getColumnIndex("so_paytype")));
		if(cursor.getColumnIndex("so_member")!=-1) cv.put("so_member",cursor.getString(cursor.getColumnIndex("so_member")));

		// Order-level fields from the join; so_totalprice and so_paidprice are the order's own
		// values and are not summed.
		if(cursor.getColumnIndex("so_id")!=-1) cv.put("so_id",cursor.getInt(cursor.getColumnIndex("so_id")));
		if(cursor.getColumnIndex("so_paidprice")!=-1) cv.put("so_paidprice",cursor.getDouble(cursor.getColumnIndex("so_paidprice")));
		if(cursor.getColumnIndex("so_totalprice")!=-1) cv.put("so_totalprice",cursor.getDouble(cursor.getColumnIndex("so_totalprice")));

		
		return cv;
	}

}
