/*
 * Reads and writes inventory-count detail rows in the DT_ProductInventoryDetail SQLite table, on a
 * database the caller opens. Writes and the order or product lookups first check
 * UserAuth.validLogin(). The lookups also limit rows to the merchant and store ids from
 * UserAuth.getLoginInfo(). Each row query turns its cursor into a list of ContentValues through
 * cursorToList and getContentValues, then closes the cursor. getInsertColumn supplies a default
 * row that callers fill in and hand to insert.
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

public class ProductInventoryDetail {
	public static String getTableName(){
		return _TABLE;
	}
	private static final String _TABLE = "DT_ProductInventoryDetail";
	
	//库存
	public static int VALUE_INVENTORY_NO = 0;				//未盘库
	/**
	 * These are the values of id_inventory. New rows built by getInsertColumn start at
	 * VALUE_INVENTORY_NO.
	 */
	public static int VALUE_INVENTORY_YES = 1;				//已盘库
	
	
	/**
	 * Asks sqlite_master rather than the table itself, so a table that has not been created gives
	 * false instead of a query error.
	 */
	public static Boolean isTableExists(SQLiteDatabase db){

	        String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + ProductInventoryDetail.getTableName() + "'";
	        Cursor cur = db.rawQuery(sql, null);
	        // count(*) always yields one row, so the counted value decides
	        boolean exists = cur.moveToFirst() && cur.getInt(0) > 0;
	        cur.close();
			if(exists){
				return true;
			}else{
				return false;
			}
	}
	
	
	/***
	 * 添加
	 * @param db
	 * @param cv
	 */
	public static Boolean insert(SQLiteDatabase db,ContentValues cv){
		// Returns false without touching the database when no user is logged in or cv is null or
		// empty. Otherwise it returns true unless SQLiteDatabase.insert reports -1 for a failed
		// insert.
		if(!UserAuth.validLogin()){
			return false;
		}
		if(cv==null || cv.size()<=0){
			return false;
		}
		return db.insert(ProductInventoryDetail.getTableName(), null, cv)==-1?false:true;
	}
	
	
	/**
	 * 查询所有记录
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		// Neither this method nor query checks the login or filters by merchant and store, so both
		// return every row in the table.
		Cursor cursor = db.query(ProductInventoryDetail.getTableName(), null, null, null, null, null, null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	
	/***
	 * 查询记录
	 * @param db
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db){
		
			Cursor cursor = db.query(ProductInventoryDetail.getTableName(), null, null, null, null, null, null);
			List<ContentValues> data = cursorToList(cursor);	
			
			cursor.close();
			return data;
	}
	
	
	/**
	 * 根据订单号查询记录
	 * @param db
	 * @param orderid
	 * @return
	 */
	public static List<ContentValues> queryByOrderid(SQLiteDatabase db,String orderid){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		// Selection arguments are strings, so the login ints are concatenated into text. A null
		// orderid becomes the text "null" and simply matches no normal order.
		String where = "id_merchantid = ? AND id_storeid = ? AND id_orderid = ?";
		String[] args = {""+loginInfo.getInt("merchantid"),""+loginInfo.getInt("storeid"),""+orderid};
		Cursor cursor = db.query(ProductInventoryDetail.getTableName(), null, where, args, null, null, null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
		
	}
	
	
	/**
	 * 根据商品码获取记录（按盘点时间倒序）
	 * @param db
	 * @param prodcode
	 * @return
	 */
	public static List<ContentValues> queryLastRecordByProdcode(SQLiteDatabase db,String prodcode){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String where = "id_merchantid = ? AND id_storeid = ? AND id_prodcode = ?";
		String[] args = {""+loginInfo.getInt("merchantid"),""+loginInfo.getInt("storeid"),""+prodcode};
		// Returns all matching rows sorted by id_invtime descending, so the latest count is the
		// first element. An empty list means the product has no record for this store.
		Cursor cursor = db.query(ProductInventoryDetail.getTableName(), null, where, args, null, null, "id_invtime DESC");
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 删除所有记录
	 */
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return false;
		}
		// Clears the table for every merchant and store. It returns false both when no user is
		// logged in and when the table was already empty.
		return db.delete(ProductInventoryDetail.getTableName(), null, null)<=0?false:true;
	}
	
	/**
	 * 根据订单号删除列表
	 * @param db
	 * @return
	 */
	public static Boolean deleteByOrderid(SQLiteDatabase db,String orderid){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String sql = "id_merchantid = ? AND id_storeid = ? AND id_orderid = ?";
		String[] arg = {""+loginInfo.getInt("merchantid"),""+loginInfo.getInt("storeid"),""+orderid};
		return db.delete(ProductInventoryDetail.getTableName(), sql, arg)<=0?false:true;
	}
	
	/**
	 * 获取insert字段
	 * @return
	 */
	public static ContentValues getInsertColumn(){
		// Template holding every written column except id_id. Numbers start at 0, text at empty
		// and id_inventory at not counted. id_addtime is stamped when the template is built, not
		// when the row is inserted.
		ContentValues cv = new ContentValues();
		cv.put("id_operuser", "");
		cv.put("id_merchantid", 0);
		cv.put("id_storeid", 0);
		cv.put("id_orderid", "");
		cv.put("id_prodname", "");
		cv.put("id_prodcode", "");
		cv.put("id_amounttype", 0);
		cv.put("id_reserve", 0);
		cv.put("id_realnum", 0);
		cv.put("id_freserve", 0);
		cv.put("id_frealnum", 0);
		cv.put("id_rreserve", 0);
		cv.put("id_rrealnum", 0);
		cv.put("id_inventory", VALUE_INVENTORY_NO);
		cv.put("id_invtime", "");
		cv.put("id_addtime", Function.getDateTime(0, null));
		cv.put("id_remark", "");
		return cv;
	}
	
	/**
	 * Reads forward from the cursor's current position, so a fresh cursor yields every row. The
	 * cursor stays open for the caller to close, and a null cursor gives an empty list.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(cursor!=null){
			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
		}
		return data;
	}
	
	
	public static ContentValues getContentValues(Cursor cursor){
		 ContentValues cv = new ContentValues();
		 // Copies only the columns the cursor contains, so a narrower projection yields maps
		 // without those keys instead of failing on index -1.
		 if(cursor.getColumnIndex("id_id")!=-1){
			 cv.put("id_id", cursor.getInt(cursor.getColumnIndex("id_id")));
		 }
		 if(cursor.getColumnIndex("id_operuser")!=-1){
			 cv.put("id_operuser", cursor.getString(cursor.getColumnIndex("id_operuser")));
		 }
		 if(cursor.getColumnIndex("id_merchantid")!=-1){
			 cv.put("id_merchantid", cursor.getInt(cursor.getColumnIndex("id_merchantid")));
		 }
		 if(cursor.getColumnIndex("id_storeid")!=-1){
			 cv.put("id_storeid", cursor.getInt(cursor.getColumnIndex("id_storeid")));
		 }
		 if(cursor.getColumnIndex("id_orderid")!=-1){
			 cv.put("id_orderid", cursor.getString(cursor.getColumnIndex("id_orderid")));
		 }
		 if(cursor.getColumnIndex("id_prodname")!=-1){
			 cv.put("id_prodname", cursor.getString(cursor.getColumnIndex("id_prodname")));
		 }
		 if(cursor.getColumnIndex("id_prodcode")!=-1){
			 cv.put("id_prodcode", cursor.getString(cursor.getColumnIndex("id_prodcode")));
		 }
		 if(cursor.getColumnIndex("id_amounttype")!=-1){
			 cv.put("id_amounttype", cursor.getInt(cursor.getColumnIndex("id_amounttype")));
		 }
		 if(cursor.getColumnIndex("id_reserve")!=-1){
			 cv.put("id_reserve", cursor.getInt(cursor.getColumnIndex("id_reserve")));
		 }
		 if(cursor.getColumnIndex("id_realnum")!=-1){
			 cv.put("id_realnum", cursor.getInt(cursor.getColumnIndex("id_realnum")));
		 }
		 if(cursor.getColumnIndex("id_freserve")!=-1){
			 cv.put("id_freserve", cursor.getInt(cursor.getColumnIndex("id_freserve")));
		 }
		 if(cursor.getColumnIndex("id_frealnum")!=-1){
			 cv.put("id_frealnum", cursor.getInt(cursor.getColumnIndex("id_frealnum")));
		 }
		 if(cursor.getColumnIndex("id_rreserve")!=-1){
			 cv.put("id_rreserve", cursor.getInt(cursor.getColumnIndex("id_rreserve")));
		 }
		 if(cursor.getColumnIndex("id_rrealnum")!=-1){
			 cv.put("id_rrealnum", cursor.getInt(cursor.getColumnIndex("id_rrealnum")));
		 }
		 if(cursor.getColumnIndex("id_inventory")!=-1){
			 cv.put("id_inventory", cursor.getInt(cursor.getColumnIndex("id_inventory")));
		 }
		 if(cursor.getColumnIndex("id_invtime")!=-1){
			 cv.put("id_invtime", cursor.getString(cursor.getColumnIndex("id_invtime")));
		 }
		 if(cursor.getColumnIndex("id_addtime")!=-1){
			 cv.put("id_addtime", cursor.getString(cursor.getColumnIndex("id_addtime")));
		 }
		 if(cursor.getColumnIndex("id_remark")!=-1){
			 cv.put("id_remark", cursor.getString(cursor.getColumnIndex("id_remark")));
		 }
		 return cv;
	}
}
