/*
 * Reads and clears the store user accounts in DT_MerchantUser. queryByUser matches on the user
 * name alone. The two query overloads limit rows to the login's merchantid and storeid, sort them
 * by mu_id, and one of them also filters on mu_valid. Each query passes its cursor to
 * cursorToList, which builds one ContentValues per row through getContentValues, and then closes
 * the cursor itself. delete removes rows once validLogin succeeds.
 */
package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;

/**
 * Data access for DT_MerchantUser. queryByUser runs before login and has no login check; the other
 * queries only touch rows of the logged-in user's merchantid and storeid.
 */
public class MerchantUser {
	//DT_MerchantUser
	private static final String  _TABLE = "DT_MerchantUser";
	
	//mu_usertype 超级用户(商户主账号)
	public static final int VALUE_KEY_USERTYPE_SUPER = 1;
	
	/**
	 * Lets other code refer to this table without repeating its name.
	 */
	public static String getTableName(){
		return _TABLE;
	}
	
	/**
	 * 按用户名查询(登录前调用,不判断登录)
	 * @param db
	 * @param pUser
	 * @return
	 */
	public static List<ContentValues> queryByUser(SQLiteDatabase db,String pUser){
		// The exact user name is matched across every merchant and store. A name used under two
		// merchants yields two rows, and an unknown name yields an empty list.
		String where    = "mu_user = ?";
		String[] args   = {pUser};
		// A null column list brings back every mu_ column, including mu_password.
		Cursor cur = db.query(_TABLE,null,where,args,null,null,null);
		List<ContentValues> lst = cursorToList(cur);
		cur.close();
		return lst;
	}
	
	//查询门店下的用户
	public static List<ContentValues> query(SQLiteDatabase db){
		List<ContentValues> lst;
		
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		// Without a login an empty list is returned, not null, so callers can iterate without a
		// null check.
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mu_merchantid = ? and mu_storeid = ?";
		// Ids are bound as strings, e.g. merchantid 12 and storeid 3 give {"12","3"}. A missing
		// Bundle key reads as 0.
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid")};
		// Ascending mu_id keeps the user list in the same order between calls.
		Cursor cur = db.query(_TABLE,null,where,args,null,null,"mu_id asc");
		lst = cursorToList(cur);
		cur.close();
		return lst;
	}
	
	/**
	 * 查询门店下指定状态的用户
	 * @param db
	 * @param pValid mu_valid
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db,int pValid){
		List<ContentValues> lst;
		
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mu_merchantid = ? and mu_storeid = ? and mu_valid = ?";
		// pValid is bound as text against mu_valid, e.g. 0 becomes "0", so only users with that
		// exact state are returned.
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid"),"" + pValid};
		Cursor cur = db.query(_TABLE,null,where,args,null,null,"mu_id asc");
		lst = cursorToList(cur);
		cur.close();
		return lst;
	}
	
	public static Boolean delete(SQLiteDatabase db){
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			return false;
		}
		// No merchant or store filter: every row in the table is removed.
		int count = db.delete(_TABLE, null, null);
		// True only when at least one row was removed, so an already empty table also gives false.
		return count > 0;
	}
	
	/**
	 * 数据集转成列表
	 * @param cursor
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		List<ContentValues> data = new ArrayList<ContentValues>();
		// The cursor is not closed here; callers close it after the list is built.
		if (cursor != null) {
			// The cursor starts before the first row, so the first moveToNext lands on row one and
			// the loop stops after the last row.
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
		// Copies only columns present in the cursor.
		ContentValues cv = new ContentValues();
		
		if (cursor.getColumnIndex("mu_id") != -1)
			cv.put("mu_id", cursor.getInt(cursor.getColumnIndex("mu_id")));
		
		if (cursor.getColumnIndex("mu_merchantid") != -1)
			cv.put("mu_merchantid", cursor.getInt(cursor.getColumnIndex("mu_merchantid")));
		
		if (cursor.getColumnIndex("mu_storeid") != -1)
			cv.put("mu_storeid", cursor.getInt(cursor.getColumnIndex("mu_storeid")));
		
		if (cursor.getColumnIndex("mu_user") != -1)
			cv.put("mu_user", cursor.getString(cursor.getColumnIndex("mu_user")));
		
		// mu_usertype is read as int, so it can be compared directly with
		// VALUE_KEY_USERTYPE_SUPER, which is 1.
		if (cursor.getColumnIndex("mu_usertype") != -1)
			cv.put("mu_usertype", cursor.getInt(cursor.getColumnIndex("mu_usertype")));
		
		// The stored password string is copied unchanged into the result, like every other present
		// column.
		if (cursor.getColumnIndex("mu_password") != -1)
			cv.put("mu_password", cursor.getString(cursor.getColumnIndex("mu_password")));
		
		if (cursor.getColumnIndex("mu_purview") != -1)
			cv.put("mu_purview", cursor.getString(cursor.getColumnIndex("mu_purview")));
		
		if (cursor.getColumnIndex("mu_contact") != -1)
			cv.put("mu_contact", cursor.getString(cursor.getColumnIndex("mu_contact")));
		
		// mu_sex, mu_idtype, mu_isoffice and mu_valid are read as int; the remaining fields are
		// strings.
		if (cursor.getColumnIndex("mu_sex") != -1)
			cv.put("mu_sex", cursor.getInt(cursor.getColumnIndex("mu_sex")));
		
		if (cursor.getColumnIndex("mu_post") != -1)
			cv.put("mu_post", cursor.getString(cursor.getColumnIndex("mu_post")));
		
		if (cursor.getColumnIndex("mu_mobile") != -1)
			cv.put("mu_mobile", cursor.getString(cursor.getColumnIndex("mu_mobile")));
		
		if (cursor.getColumnIndex("mu_phone") != -1)
			cv.put("mu_phone", cursor.getString(cursor.getColumnIndex("mu_phone")));
		
		if (cursor.getColumnIndex("mu_email") != -1)
			cv.put("mu_email", cursor.getString(cursor.getColumnIndex("mu_email")));
		
		if (cursor.getColumnIndex("mu_qqmsn") != -1)
			cv.put("mu_qqmsn", cursor.getString(cursor.getColumnIndex("mu_qqmsn")));
		
		if (cursor.getColumnIndex("mu_zipcode") != -1)
			cv.put("mu_zipcode", cursor.getString(cursor.getColumnIndex("mu_zipcode")));
		
		if (cursor.getColumnIndex("mu_address") != -1)
			cv.put("mu_address", cursor.getString(cursor.getColumnIndex("mu_address")));
		
		if (cursor.getColumnIndex("mu_idtype") != -1)
			cv.put("mu_idtype", cursor.getInt(cursor.getColumnIndex("mu_idtype")));
		
		if (cursor.getColumnIndex("mu_idno") != -1)
			cv.put("mu_idno", cursor.getString(cursor.getColumnIndex("mu_idno")));
		
		// mu_officedate, mu_goofdate, mu_addtime and mu_lastlogin stay as unparsed strings.
		if (cursor.getColumnIndex("mu_officedate") != -1)
			cv.put("mu_officedate", cursor.getString(cursor.getColumnIndex("mu_officedate")));
		
		if (cursor.getColumnIndex("mu_goofdate") != -1)
			cv.put("mu_goofdate", cursor.getString(cursor.getColumnIndex("mu_goofdate")));
		
		if (cursor.getColumnIndex("mu_isoffice") != -1)
			cv.put("mu_isoffice", cursor.getInt(cursor.getColumnIndex("mu_isoffice")));
		
		if (cursor.getColumnIndex("mu_valid") != -1)
			cv.put("mu_valid", cursor.getInt(cursor.getColumnIndex("mu_valid")));
		
		if (cursor.getColumnIndex("mu_addtime") != -1)
			cv.put("mu_addtime", cursor.getString(cursor.getColumnIndex("mu_addtime")));
		
		if (cursor.getColumnIndex("mu_addip") != -1)
			cv.put("mu_addip", cursor.getString(cursor.getColumnIndex("mu_addip")));
		
		if (cursor.getColumnIndex("mu_validkey") != -1)
			cv.put("mu_validkey", cursor.getString(cursor.getColumnIndex("mu_validkey")));
		
		if (cursor.getColumnIndex("mu_lastlogin") != -1)
			cv.put("mu_lastlogin", cursor.getString(cursor.getColumnIndex("mu_lastlogin")));
		
		if (cursor.getColumnIndex("mu_leshuaid") != -1)
			cv.put("mu_leshuaid", cursor.getString(cursor.getColumnIndex("mu_leshuaid")));
		
		// The result holds only the columns the cursor actually contained.
		return cv;
	}
}
