/*
 * Reads and maintains rows of the store table in the local SQLite database. query lists stores
 * whose ms_valid is 1 without checking for a login, while update and delete return false unless
 * UserAuth.validLogin() succeeds. update changes only the row whose merchant id and ms_id equal
 * the logged-in user's merchantid and storeid. Query results go through cursorToList and
 * getContentValues, which copy only the columns the cursor actually contains.
 */
package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;

public class MerchantStore {
	//DT_MerchantStore
	private static final String  _TABLE = "DT_MerchantStore";
	
	public static String getTableName(){
		return _TABLE;
	}
	
	
	//查询有效的门店信息
	public static List<ContentValues> query(SQLiteDatabase db){
		List<ContentValues> lst;
		
		// No login is needed here, and the filter does not include the merchant, so valid stores
		// of every merchant in the table are returned with all their columns.
		String where    = "ms_valid = ?";
		String[] args   = {"1"};
		Cursor cur = db.query(_TABLE,null,where,args,null,null,null);
		lst = cursorToList(cur);
		cur.close();		
		return lst;
	}
	
	
	//更新当前门店信息
	public static Boolean update(SQLiteDatabase db , ContentValues cv){		
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			return false;
		}
		Bundle user = UserAuth.getLoginInfo();
		// ms_id is compared with the login's storeid, so only the current store's own row can
		// change.
		String sql  = "ms_merchantid = ? and ms_id = ?";
		String[] val = {
				"" + user.getInt("merchantid"),
				"" + user.getInt("storeid")
				};
		// True when at least one row was changed; a false result covers both a missing row and an
		// empty cv.
		int count = db.update(_TABLE, cv, sql, val);
		return count > 0;
	}
	
	
	public static Boolean delete(SQLiteDatabase db){
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			return false;
		}
		// Clears the whole table; an already empty table yields false because no row was removed.
		int count = db.delete(_TABLE, null, null);		
		return count > 0;
	}
	
	/**
	 * 数据集转成列表
	 * @param cursor
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		// A null cursor gives an empty list; the caller keeps ownership and closes the cursor
		// afterwards.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
		}
		return data;
	}
	
	/**
	 * 将数据集合转成ContentValues对象
	 * @param cursor
	 * @return
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		// Only columns present in the cursor are copied, each skipped when getColumnIndex returns
		// -1; ids, type, sex and valid flag become Integers and all other fields Strings.
		ContentValues cv = new ContentValues();
		
		if(cursor.getColumnIndex("ms_id") != -1)
			cv.put("ms_id", cursor.getInt(cursor.getColumnIndex("ms_id")));
		
		if (cursor.getColumnIndex("ms_merchantid") != -1)
			cv.put("ms_merchantid", cursor.getInt(cursor.getColumnIndex("ms_merchantid")));
		
		if (cursor.getColumnIndex("ms_storetype") != -1)
			cv.put("ms_storetype", cursor.getInt(cursor.getColumnIndex("ms_storetype")));
	
		if (cursor.getColumnIndex("ms_storename") != -1)
			cv.put("ms_storename", cursor.getString(cursor.getColumnIndex("ms_storename")));
		
		if (cursor.getColumnIndex("ms_contact") != -1)
			cv.put("ms_contact", cursor.getString(cursor.getColumnIndex("ms_contact")));
		
		if (cursor.getColumnIndex("ms_sex") != -1)
			cv.put("ms_sex", cursor.getInt(cursor.getColumnIndex("ms_sex")));
		
		if (cursor.getColumnIndex("ms_mobile") != -1)
			cv.put("ms_mobile", cursor.getString(cursor.getColumnIndex("ms_mobile")));
		
		
		if (cursor.getColumnIndex("ms_phone") != -1)
			cv.put("ms_phone", cursor.getString(cursor.getColumnIndex("ms_phone")));
		
		
		if (cursor.getColumnIndex("ms_fax") != -1)
			cv.put("ms_fax", cursor.getString(cursor.getColumnIndex("ms_fax")));
		
		if (cursor.getColumnIndex("ms_email") != -1)
			cv.put("ms_email", cursor.getString(cursor.getColumnIndex("ms_email")));
		
		if (cursor.getColumnIndex("ms_qqmsn") != -1)
			cv.put("ms_qqmsn", cursor.getString(cursor.getColumnIndex("ms_qqmsn")));
		
		if (cursor.getColumnIndex("ms_zipcode") != -1)
			cv.put("ms_zipcode", cursor.getString(cursor.getColumnIndex("ms_zipcode")));
		
		if (cursor.getColumnIndex("ms_opentime") != -1)
			cv.put("ms_opentime", cursor.getString(cursor.getColumnIndex("ms_opentime")));
		
		if (cursor.getColumnIndex("ms_address") != -1)
			cv.put("ms_address", cursor.getString(cursor.getColumnIndex("ms_address")));
		
		if (cursor.getColumnIndex("ms_valid") != -1)
			cv.put("ms_valid", cursor.getInt(cursor.getColumnIndex("ms_valid")));
		
		if (cursor.getColumnIndex("ms_operatetime") != -1)
			cv.put("ms_operatetime", cursor.getString(cursor.getColumnIndex("ms_operatetime")));
		
		if (cursor.getColumnIndex("ms_validdate") != -1)
			cv.put("ms_validdate", cursor.getString(cursor.getColumnIndex("ms_validdate")));
		
		if (cursor.getColumnIndex("ms_addtime") != -1)
			cv.put("ms_addtime", cursor.getString(cursor.getColumnIndex("ms_addtime")));
		
		if (cursor.getColumnIndex("ms_describe") != -1)
			cv.put("ms_describe", cursor.getString(cursor.getColumnIndex("ms_describe")));
		
		if (cursor.getColumnIndex("ms_relus") != -1)
			cv.put("ms_relus", cursor.getString(cursor.getColumnIndex("ms_relus")));
		
		if (cursor.getColumnIndex("ms_paymeshid") != -1)
			cv.put("ms_paymeshid", cursor.getString(cursor.getColumnIndex("ms_paymeshid")));
		
		if (cursor.getColumnIndex("ms_paykey") != -1)
			cv.put("ms_paykey", cursor.getString(cursor.getColumnIndex("ms_paykey")));
		
		if (cursor.getColumnIndex("ms_payuser") != -1)
			cv.put("ms_payuser", cursor.getString(cursor.getColumnIndex("ms_payuser")));
		
		if (cursor.getColumnIndex("ms_paypass") != -1)
			cv.put("ms_paypass", cursor.getString(cursor.getColumnIndex("ms_paypass")));
		
		return cv;
	}
}
