/*
 * Reads and writes rows of the member table in the local SQLite database through static helpers,
 * each query bound to the merchant and store of the logged-in user. Every data method first calls
 * UserAuth.validLogin(); without a login it returns an empty list, false, -1 or 0 and never
 * touches the database. Otherwise it reads merchantid and storeid from UserAuth.getLoginInfo() and
 * binds them as the first two positional arguments of the WHERE clause. Each query hands its
 * cursor to cursorToList, which builds one ContentValues per row through getContentValues, then
 * closes the cursor. Count queries alias count(*) as total so that the same row converter can pick
 * the number up.
 */
package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;

public class MerchantMember {
	//DT_MerchantMember
	private static final String  _TABLE = "DT_MerchantMember";
	
	public static String getTableName(){
		return _TABLE;
	}
	
	//添加会员信息
	public static Boolean insert(SQLiteDatabase db , ContentValues cv ){
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			return false;
		}
		// True only when cv holds at least one value and SQLiteDatabase.insert does not return -1,
		// its error result; a null or empty cv returns false with no database call.
		return cv != null && cv.size() > 0 ? db.insert(_TABLE,null,cv) != -1 : false ;
	}
	
	//查询门店下的会员信息
	public static List<ContentValues> query(SQLiteDatabase db){
		List<ContentValues> lst;
		
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ?";
		// The ids are ints in the login Bundle and are turned into strings because selection
		// arguments must be strings; Bundle.getInt yields 0 for a missing key.
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid")};
		// A null column list returns every table column, so these rows can carry keys such as
		// mm_merchantid and mm_addtime that the getColumns() projection used elsewhere leaves out.
		Cursor cur = db.query(_TABLE,null,where,args,null,null,null);
		lst = cursorToList(cur);
		// The list already holds values copied out of the cursor, so closing it here does not
		// affect the result.
		cur.close();		
		return lst;
	}
	
	/**
	 * 查询当前会员
	 * @param db
	 * @param pMobile
	 * @return
	 */
	public static List<ContentValues> queryByMobile(SQLiteDatabase db,String pMobile){
		List<ContentValues> lst;
		
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ? and mm_mobile = ?";
		// pMobile is bound as the third argument and matched by exact equality.
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid"),pMobile};
		Cursor cur = db.query(_TABLE,getColumns(),where,args,null,null,null);
		lst = cursorToList(cur);
		cur.close();		
		return lst;
	}
	
	/**
	 * 查询当前会员
	 * @param db
	 * @param pMobile
	 * @return
	 */
	public static List<ContentValues> queryByMobileOrCardno(SQLiteDatabase db,String pMobile){
		List<ContentValues> lst;
		
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ? and (mm_mobile = ? or mm_cardno = ?)";
		// The same input is bound twice so that one search string matches either the mobile number
		// or the card number; a row matching both is still returned once.
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid"),pMobile,pMobile};
		Cursor cur = db.query(_TABLE,getColumns(),where,args,null,null,null);
		lst = cursorToList(cur);
		cur.close();		
		return lst;
	}
	
	/**
	 * Counts this store's members with an id below mm_id, which is the zero-based position of that
	 * id in ascending order: with ids 3, 7 and 9, mm_id 9 gives 2. Returns -1 without a login or
	 * when no total comes back.
	 */
	public static int querySmallLengthByID(SQLiteDatabase db,int mm_id){
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			return -1;
		}
		int smallLegth = -1;
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ? and mm_id < ?";
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid"),"" + mm_id};
		// Projecting "count(*) as total" yields a single row with a column named total, which
		// getContentValues copies under that key.
		Cursor cur = db.query(_TABLE,new String[]{"count(*) as total"},where,args,null,null,null);
		List<ContentValues> lst = cursorToList(cur);
		cur.close();
		if(lst.size() > 0 && lst.get(0).containsKey("total")){
			smallLegth = lst.get(0).getAsInteger("total");
		}
		return smallLegth;
	}
	
	
	
	
	
	public static List<ContentValues> queryById(SQLiteDatabase db,int pId){
		List<ContentValues> lst;
		
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ? and mm_id = ?";
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid"),"" + pId};
		Cursor cur = db.query(_TABLE,getColumns(),where,args,null,null,null);
		lst = cursorToList(cur);
		cur.close();		
		return lst;
	}
	
	public static List<ContentValues> queryMinMember(SQLiteDatabase db){
		List<ContentValues> lst;
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ?";
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid")};
		// The LIMIT is carried inside the orderBy string, so the SQL ends in ORDER BY mm_id ASC
		// LIMIT 0,1 and at most the lowest-id member comes back; an empty store gives an empty
		// list.
		Cursor cur = db.query(_TABLE,getColumns(),where,args,null,null,"mm_id ASC LIMIT 0,1");
		lst = cursorToList(cur);
		cur.close();		
		return lst;
	}
	
	public static List<ContentValues> queryMaxMember(SQLiteDatabase db){
		List<ContentValues> lst;
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ?";
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid")};
		// Same as queryMinMember but descending, so the single row is the member with the highest
		// id.
		Cursor cur = db.query(_TABLE,getColumns(),where,args,null,null,"mm_id DESC LIMIT 0,1");
		lst = cursorToList(cur);
		cur.close();		
		return lst;
	}
	/**
	 * Returns 0 both without a login and when the store has no members, so callers cannot tell the
	 * two apart.
	 */
	public static int queryMemberCount(SQLiteDatabase db){
		int totalCount = 0;
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			return totalCount;
		}
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ?";
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid")};
		Cursor  cur = db.query(_TABLE, new String[]{"count(*) as total"}, where, args, null, null, null);
		List<ContentValues> lst = cursorToList(cur);
		cur.close();
		if(lst.size() > 0 && lst.get(0).containsKey("total")){
			totalCount = lst.get(0).getAsInteger("total");
		}
		return totalCount;
	}
	
	/**
	 * Returns every member with a smaller id, nearest first, so element 0 is the previous member:
	 * with ids 3, 7 and 9, pId 9 gives [7, 3].
	 */
	public static List<ContentValues> queryPrevMemberById(SQLiteDatabase db,int pId){
		List<ContentValues> lst;
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ? and mm_id < ?";
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid"),"" + pId};
		Cursor cur = db.query(_TABLE,getColumns(),where,args,null,null,"mm_id desc");
		lst = cursorToList(cur);
		cur.close();		
		return lst;
	}
	
	
	/**
	 * Returns every member with a larger id in ascending order, so element 0 is the next member:
	 * with ids 3, 7 and 9, pId 3 gives [7, 9].
	 */
	public static List<ContentValues> queryNextMemberById(SQLiteDatabase db,int pId){
		List<ContentValues> lst;
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ? and mm_id > ?";
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid"),"" + pId};
		Cursor cur = db.query(_TABLE,getColumns(),where,args,null,null,"mm_id asc");
		lst = cursorToList(cur);
		cur.close();		
		return lst;
	}
	
	
	//更新会员信息
	public static Boolean updateByCarno(SQLiteDatabase db , ContentValues cv,String pCarno ){		
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			return false;
		}
		Bundle user = UserAuth.getLoginInfo();
		//判断表单是否规范
		if(pCarno.length() <= 0){
			return false;
		}
		String sql  = "mm_merchantid = ? AND mm_storeid = ? AND mm_cardno = ?";
		String[] val = {
				"" + user.getInt("merchantid"),
				"" + user.getInt("storeid"),
				pCarno
				};
		// db.update returns the number of changed rows; every column in cv is overwritten on each
		// matching row.
		int count = db.update(_TABLE, cv, sql, val);
		return count > 0;		
	}
	
	public static Boolean updateById(SQLiteDatabase db , ContentValues cv,int id){		
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			return false;
		}
		Bundle user = UserAuth.getLoginInfo();
		//判断表单是否规范
		if(id <= 0){
			return false;
		}
		
		String sql  = "mm_merchantid = ? AND mm_storeid = ? AND mm_id = ?";
		String[] val = {
				"" + user.getInt("merchantid"),
				"" + user.getInt("storeid"),
				"" + id
				};
		int count = db.update(_TABLE, cv, sql, val);
		
		return count > 0;
		
	}
	
	/**
	 * 删除当前门店下的指定的会员信息
	 * @param db
	 * @param pId
	 * @param pCardno
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db , Integer pId,String pCardno){
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			return false;
		}
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ?";
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid")};
		
		// pId takes precedence: when it is set, pCardno is ignored. When both are null the clause
		// keeps only merchant and store, so every member of the current store is deleted.
		if(pId != null){
			where += " and mm_id = ?";
			// The argument array is rebuilt so that its length matches the three placeholders in
			// the extended clause.
			args   = new String[]{"" + user.getInt("merchantid"),"" + user.getInt("storeid"),"" + pId};
		}else if(pCardno != null){
			where += " and mm_cardno = ?";
			args   = new String[]{"" + user.getInt("merchantid"),"" + user.getInt("storeid"),pCardno};
		}
		int count = db.delete(_TABLE, where, args);		
		return count > 0;
	}
	
	//通过卡号查询当前会员信息
	public static List<ContentValues> queryByCardno(SQLiteDatabase db,String pCardno){
		List<ContentValues> lst;
		
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			lst = new ArrayList<ContentValues>();
			return lst;
		}
		
		Bundle user = UserAuth.getLoginInfo();
		String where    = "mm_merchantid = ? and mm_storeid = ? and mm_cardno = ?";
		String[] args   = {"" + user.getInt("merchantid"),"" + user.getInt("storeid"),pCardno};
		Cursor cur = db.query(_TABLE,getColumns(),where,args,null,null,null);
		lst = cursorToList(cur);
		cur.close();		
		return lst;
	}
	
	/**
	 * 获取实体列表
	 * @return
	 */
	public static String[] getColumns(){
		// A fresh array on each call; the projection leaves out the merchant, store,
		// contact-detail and remark columns, so rows read with it lack those keys.
		return new String[]{
				"mm_id",			
				"mm_member",		
				"mm_contact",		
				"mm_sex",			
				"mm_mobile",
				"mm_cardno",		
				"mm_birthday",		
				"mm_level",			
				"mm_totalscore",	
				"mm_validscore",	
				"mm_valid",	
				"mm_effective",		
				"mm_expiration",		
		};
		
	}
	
	
	public static Boolean delete(SQLiteDatabase db){
		//判断是否登录
		Boolean login = UserAuth.validLogin();
		if(!login){
			return false;
		}
		// A null where clause deletes every row of the table, whatever its merchant or store; an
		// already empty table gives false because no row was removed.
		int count = db.delete(_TABLE, null, null);		
		return count > 0;
	}
	
	/**
	 * 数据集转成列表
	 * @param cursor
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		// A null cursor gives an empty list; moveToNext starts before the first row and walks
		// every row once. The caller still owns the cursor and closes it.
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
		// getColumnIndex returns -1 for a column absent from the cursor, so only the selected
		// columns are copied; this lets one converter serve full-row, projected and count queries.
		ContentValues cv = new ContentValues();
		
		if(cursor.getColumnIndex("mm_id") != -1)
			cv.put("mm_id", cursor.getInt(cursor.getColumnIndex("mm_id")));
		
		// mm_merchantid is stored as a String while mm_storeid is stored as an Integer, so readers
		// must use getAsString or getAsInteger to match.
		if (cursor.getColumnIndex("mm_merchantid") != -1)
			cv.put("mm_merchantid", cursor.getString(cursor.getColumnIndex("mm_merchantid")));
		
		if (cursor.getColumnIndex("mm_storeid") != -1)
			cv.put("mm_storeid", cursor.getInt(cursor.getColumnIndex("mm_storeid")));
		
		if (cursor.getColumnIndex("mm_operuser") != -1)
			cv.put("mm_operuser", cursor.getString(cursor.getColumnIndex("mm_operuser")));
			
		if (cursor.getColumnIndex("mm_member") != -1)
			cv.put("mm_member", cursor.getString(cursor.getColumnIndex("mm_member")));
		
		if (cursor.getColumnIndex("mm_contact") != -1)
			cv.put("mm_contact", cursor.getString(cursor.getColumnIndex("mm_contact")));
		
		if (cursor.getColumnIndex("mm_sex") != -1)
			cv.put("mm_sex", cursor.getInt(cursor.getColumnIndex("mm_sex")));
		
		if (cursor.getColumnIndex("mm_mobile") != -1)
			cv.put("mm_mobile", cursor.getString(cursor.getColumnIndex("mm_mobile")));
		
		if (cursor.getColumnIndex("mm_cardno") != -1)
			cv.put("mm_cardno", cursor.getString(cursor.getColumnIndex("mm_cardno")));
		
		if (cursor.getColumnIndex("mm_phone") != -1)
			cv.put("mm_phone", cursor.getString(cursor.getColumnIndex("mm_phone")));
		
		
		if (cursor.getColumnIndex("mm_email") != -1)
			cv.put("mm_email", cursor.getString(cursor.getColumnIndex("mm_email")));
		
		if (cursor.getColumnIndex("mm_zipcode") != -1)
			cv.put("mm_zipcode", cursor.getString(cursor.getColumnIndex("mm_zipcode")));
		
		if (cursor.getColumnIndex("mm_address") != -1)
			cv.put("mm_address", cursor.getString(cursor.getColumnIndex("mm_address")));
		
		if (cursor.getColumnIndex("mm_idtype") != -1)
			cv.put("mm_idtype", cursor.getInt(cursor.getColumnIndex("mm_idtype")));
		
		if (cursor.getColumnIndex("mm_idno") != -1)
			cv.put("mm_idno", cursor.getString(cursor.getColumnIndex("mm_idno")));
		
		if (cursor.getColumnIndex("mm_birthday") != -1)
			cv.put("mm_birthday", cursor.getString(cursor.getColumnIndex("mm_birthday")));
		
		if (cursor.getColumnIndex("mm_level") != -1)
			cv.put("mm_level", cursor.getInt(cursor.getColumnIndex("mm_level")));
		
		if (cursor.getColumnIndex("mm_totalscore") != -1)
			cv.put("mm_totalscore", cursor.getInt(cursor.getColumnIndex("mm_totalscore")));
		
		if (cursor.getColumnIndex("mm_validscore") != -1)
			cv.put("mm_validscore", cursor.getInt(cursor.getColumnIndex("mm_validscore")));
		
		if (cursor.getColumnIndex("mm_valid") != -1)
			cv.put("mm_valid", cursor.getInt(cursor.getColumnIndex("mm_valid")));
		
		if (cursor.getColumnIndex("mm_effective") != -1)
			cv.put("mm_effective", cursor.getString(cursor.getColumnIndex("mm_effective")));
		
		if (cursor.getColumnIndex("mm_expiration") != -1)
			cv.put("mm_expiration", cursor.getString(cursor.getColumnIndex("mm_expiration")));
		
		if (cursor.getColumnIndex("mm_addtime") != -1)
			cv.put("mm_addtime", cursor.getString(cursor.getColumnIndex("mm_addtime")));
		
		
		if (cursor.getColumnIndex("mm_remark") != -1)
			cv.put("mm_remark", cursor.getString(cursor.getColumnIndex("mm_remark")));
		
		// Present only in the count(*) as total queries, which read it back with getAsInteger.
		if(cursor.getColumnIndex("total") != -1){
			cv.put("total", cursor.getInt(cursor.getColumnIndex("total")));
		}
		
		return cv;
	}
}
