/*
 * Wraps the SQLite table DT_ReserveAjust, which holds per-product reservation and adjustment
 * records, in static insert, query and delete helpers. The helpers follow one pattern: check
 * UserAuth.validLogin(), read the merchant and store ids from the login Bundle, and bind them as
 * the first two arguments, so every query and the filtered delete stay within the current store.
 * Results pass through cursorToList and getContentValues, which turn each row into a ContentValues
 * keyed by column name. getInsertColumn supplies default values for building new rows. Several
 * query overloads filter on the ra_reserve flag, while ra_issale takes the VALUES_ISSALE
 * constants.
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
 * 预留调节
 * 在该表中，有一部分的字段没有用中文注释
 */
public class ReserveAdjust {
	/**
	 * Table name used by every statement in the class; getTableName returns it unchanged.
	 */
	private static final String _TABLE	= "DT_ReserveAjust";
	/**
	 * VALUES_ISSALE_NO is the default that getInsertColumn writes into ra_issale.
	 */
	public static final int VALUES_ISSALE_NO = 0;	//ra_issale 是否已经销售 0-否(默认)
	public static final int VALUES_ISSALE_YES = 1;	//ra_issale 是否已经销售 1-是
	
	/**
	 * 获取表名称
	 */
	public static String getTableName(){
		return _TABLE;
	}
	
	/**
	 * 插入一条新数据
	 * @return	true|false
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values){
		// Login is checked before the values, so a logged-out call returns false even for a valid
		// map.
		if(!UserAuth.validLogin())
			return false;
		if (values == null || values.size() <= 0)
			return false;
		
		// SQLiteDatabase.insert signals failure with -1; any other value is the new row id, which
		// is mapped to true.
		if(db.insert(_TABLE, null, values) != -1)
			return true;
		return false;
	}

	/**
	 * 以下部分为重载部分，写入自己需要的方法，完成数据的读取
	 */
	
	//返回所有数据
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			// When nobody is logged in the method returns an empty list, never null, so callers
			// can loop without a null check.
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//指定要查询的字段
		String[] columns	= null;
		//指定查询条件
		String	selection	= "ra_merchantid = ? and ra_storeid = ?";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid")
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		// Returns every record of the current merchant and store, in the order SQLite yields,
		// because no ORDER BY is given.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}
	
	//根据条件返回数据
	public static List<ContentValues> query(SQLiteDatabase db){
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//指定要查询的字段
		String[] columns	= null;
		//指定查询条件
		String	selection	= "ra_merchantid = ? and ra_storeid = ?";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid")
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		// Uses the same filter as queryAll, so the two return the same rows.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}
	
	//根据预留状态读取数据
	public static List<ContentValues> query(SQLiteDatabase db, int reserve){
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//指定要查询的字段
		String[] columns	= null;
		//指定查询条件
		String	selection	= "ra_merchantid = ? AND ra_storeid = ? AND ra_reserve = ?";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid"),
			"" + reserve
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		// Adds ra_reserve equality to the store filter, so passing 0 or 1 splits the store's
		// records by that flag.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}
	
	//根据商品码查找出预留相关信息 reserve=[0 | 1]
	public static List<ContentValues> query(SQLiteDatabase db, String prodcode, int reserve) {
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//指定要查询的字段
		String[] columns	= null;
		//指定查询条件
		String	selection	= "ra_merchantid = ? AND ra_storeid = ? AND ra_prodcode = ? AND ra_reserve = ?";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid"),
			prodcode, "" + reserve
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		// prodcode is bound without conversion and must be non-null, because SQLiteDatabase
		// rejects null bind arguments; for example, ("A100", 0) matches this store's rows for
		// product A100 whose ra_reserve is 0.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}

	//根据出库编号、商品码查找出预留相关信息 reserve=[0 | 1]
	public static List<ContentValues> query(SQLiteDatabase db, String inventoryno, String prodcode, int reserve) {
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//指定要查询的字段
		String[] columns	= null;
		//指定查询条件
		String	selection	= "ra_merchantid = ? AND ra_storeid = ? AND ra_inventoryno = ? AND ra_prodcode = ? AND ra_reserve = ?";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid"),
			inventoryno, prodcode, "" + reserve
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		// Narrows the previous overload by outbound number; placeholders and arguments follow the
		// same order: merchant, store, inventoryno, prodcode, reserve.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}
	
	//根据预留ID查找预留商品
	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid) {
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//指定要查询的字段
		String[] columns	= null;
		//指定查询条件
		String	selection	= "ra_merchantid = ? AND ra_storeid = ? AND ra_orderid = ?";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid"),
			"" + orderid
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		// Matches ra_orderid within the current store; several rows can share one orderid, so the
		// method returns a list.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}

	/**
	 * 根据更新ID、商品码或预留的唯一ID删除预留商品；均为空时删除当前门店的全部记录
	 * @return	true|false
	 */
	public static Boolean delete(SQLiteDatabase db, Integer pId, String pProdcode, Integer pBuyno) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		//获取登录用户信息
		Bundle LoginInfo = UserAuth.getLoginInfo();
		// Receives the deleted-row count from db.delete once the where clause is complete.
		int status;
		// Base filter for the current store. The branches below append one or two conditions and
		// rebuild whereArgs as a longer array, because the argument count must equal the number of
		// ? placeholders.
		String	whereClause	= "ra_merchantid = ? and ra_storeid = ?";
		String[] whereArgs = new String[]{
				""+ LoginInfo.getInt("merchantid") ,
				""+ LoginInfo.getInt("storeid")
		};
		// pId takes priority: when it is given, pProdcode and pBuyno are ignored, so (7, "A100",
		// 3) deletes only row 7 of this store.
		if (pId != null) {
			whereClause += " and ra_id = ?";
			whereArgs = new String[]{
					""+ LoginInfo.getInt("merchantid") ,
					""+ LoginInfo.getInt("storeid"),
					""+ pId
			};
		} else if (pProdcode != null) {
			// Without an id, the product code selects the rows; pBuyno counts only alongside a
			// product code, so (null, null, 3) adds no condition.
			whereClause += " and ra_prodcode = ?";
			if (pBuyno != null) {
				// ra_buyno is compared with pBuyno as text; for example, (null, "A100", 3) binds
				// merchant, store, "A100" and "3".
				whereClause += " and ra_buyno = ?";
				whereArgs = new String[]{
						""+ LoginInfo.getInt("merchantid") ,
						""+ LoginInfo.getInt("storeid"),
						pProdcode,
						""+ pBuyno
				};
			} else {
				// A product code alone removes every record of that product in this store,
				// whatever its buyno.
				whereArgs = new String[]{
						""+ LoginInfo.getInt("merchantid") ,
						""+ LoginInfo.getInt("storeid"),
						pProdcode
				};
			}
		}
		
		// When all three parameters are null the where clause is just the store filter, so all of
		// this store's records are deleted.
		status = db.delete(_TABLE, whereClause, whereArgs);
		// db.delete returns the number of rows removed, so false here means nothing matched.
		if (status <= 0)
			return false;
		return true;
	}
	
	/**
	 * 删除所有记录
	 * @return	false|true
	 */
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin())
			return false;
		// A null where clause removes the rows of every merchant and store, unlike the
		// three-parameter delete with null arguments, which stays within the current store; an
		// empty table gives false.
		int affected = db.delete(_TABLE, null, null);
		return affected > 0;
	}
	
	// 以下部分为数据操作或处理部分   ================================================================================================== //
	// 获取安全插入字段
	public static ContentValues getInsertColumn(){
		// Holds a default for every column except ra_id. Callers fill in the fields they know and
		// pass the map to insert, so unset numeric fields are stored as 0 and unset text fields,
		// including both time fields, as empty strings.
		ContentValues	cv	= new ContentValues();
		cv.put("ra_merchantid",		0); 	//商户ID;
		cv.put("ra_storeid",		0); 	//门店ID;
		cv.put("ra_orderid",		""); 	//预留ID(优先使用)
		cv.put("ra_operuser",		""); 	//操作用户;
		cv.put("ra_prodname",		""); 	//商品名称
		cv.put("ra_prodcode",		""); 	//商品码
		cv.put("ra_buyno",			""); 	//入库单号
		cv.put("ra_unit",			0); 	//单位
		cv.put("ra_inventoryno",	""); 	//出库编号
		cv.put("ra_reserve",		0); 	//是否已在预留库存中->1:不在;0:在
		cv.put("ra_issale",			VALUES_ISSALE_NO); 	//是否否被销售->0:否，1:是
		cv.put("ra_amounttype",		0); 	//数量类别
		cv.put("ra_adjustaccount",	0); 	//可调整数量
		cv.put("ra_reserveamount",	0); 	//预留数量
		cv.put("ra_floatamount",	0.0); 	//可调整金额
		cv.put("ra_realamount",		0); 	//可清账数量
		cv.put("ra_floatreal",		0.0); 	//可清账金额
		cv.put("ra_remark",			""); 	//备注信息
		cv.put("ra_adjustime",		""); 	//预留或取消更新时间
		cv.put("ra_addtime",		""); 	//添加时间
		return cv;
	}
	/**
	 * 游标转成Bean
	 * @param	Cursor cursor 游标
	 * @return	List 预留信息
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		// Repeats the login check, so a logged-out call returns an empty list even for a non-empty
		// cursor; the cursor is neither read nor closed here, and the caller closes it.
		if(!UserAuth.validLogin())
			return new ArrayList<ContentValues>();

		List<ContentValues> data = new ArrayList<ContentValues>();		
		if(cursor != null){
			// moveToNext from the starting position reads each row once and stops after the last
			// row.
			while(cursor.moveToNext()) {
				ContentValues cv = getContentValues(cursor);
				data.add(cv);
			}
		}
		return data;
	}
	/*
	 * * 获取游标数据  Cursor To ContentValues
	 * @program	Cursor cursor
	 * @return	ContentValues
	 */
	public static ContentValues getContentValues(Cursor cursor){
		ContentValues cv = new ContentValues();
		// A column the cursor lacks gives index -1 and is skipped, so each map holds only the
		// queried columns; every query in this class selects all columns, so the maps carry all
		// that exist in the table.
		if(cursor.getColumnIndex("ra_id") != -1)
			cv.put("ra_id", 			cursor.getInt(cursor.getColumnIndex("ra_id")));
		if(cursor.getColumnIndex("ra_merchantid") != -1)
			cv.put("ra_merchantid", 	cursor.getInt(cursor.getColumnIndex("ra_merchantid")));
		if(cursor.getColumnIndex("ra_storeid") != -1)
			cv.put("ra_storeid", 		cursor.getInt(cursor.getColumnIndex("ra_storeid")));
		if(cursor.getColumnIndex("ra_orderid") != -1)
			cv.put("ra_orderid", 		cursor.getString(cursor.getColumnIndex("ra_orderid")));
		if(cursor.getColumnIndex("ra_operuser") != -1)
			cv.put("ra_operuser",		cursor.getString(cursor.getColumnIndex("ra_operuser")));
		if(cursor.getColumnIndex("ra_prodname") != -1)
			cv.put("ra_prodname", 		cursor.getString(cursor.getColumnIndex("ra_prodname")));
		if(cursor.getColumnIndex("ra_prodcode") != -1)
			cv.put("ra_prodcode", 		cursor.getString(cursor.getColumnIndex("ra_prodcode")));
		if(cursor.getColumnIndex("ra_buyno") != -1)
			cv.put("ra_buyno",			cursor.getString(cursor.getColumnIndex("ra_buyno")));
		if(cursor.getColumnIndex("ra_unit") != -1)
			cv.put("ra_unit",			cursor.getInt(cursor.getColumnIndex("ra_unit")));
		if(cursor.getColumnIndex("ra_inventoryno") != -1)
			cv.put("ra_inventoryno",	cursor.getString(cursor.getColumnIndex("ra_inventoryno")));
		if(cursor.getColumnIndex("ra_reserve") != -1)
			cv.put("ra_reserve", 		cursor.getInt(cursor.getColumnIndex("ra_reserve")));
		if(cursor.getColumnIndex("ra_issale") != -1)
			cv.put("ra_issale", 		cursor.getInt(cursor.getColumnIndex("ra_issale")));
		if(cursor.getColumnIndex("ra_amounttype") != -1)
			cv.put("ra_amounttype", 	cursor.getInt(cursor.getColumnIndex("ra_amounttype")));
		if(cursor.getColumnIndex("ra_adjustaccount") != -1)
			cv.put("ra_adjustaccount", 	cursor.getInt(cursor.getColumnIndex("ra_adjustaccount")));
		if(cursor.getColumnIndex("ra_reserveamount") != -1)
			cv.put("ra_reserveamount", 	cursor.getInt(cursor.getColumnIndex("ra_reserveamount")));
		if(cursor.getColumnIndex("ra_floatamount") != -1)
			cv.put("ra_floatamount", 	cursor.getDouble(cursor.getColumnIndex("ra_floatamount")));
		if(cursor.getColumnIndex("ra_realamount") != -1)
			cv.put("ra_realamount", 	cursor.getInt(cursor.getColumnIndex("ra_realamount")));
		if(cursor.getColumnIndex("ra_floatreal") != -1)
			cv.put("ra_floatreal", 		cursor.getDouble(cursor.getColumnIndex("ra_floatreal")));
		if(cursor.getColumnIndex("ra_remark") != -1)
   			cv.put("ra_remark", 		cursor.getString(cursor.getColumnIndex("ra_remark")));
		if(cursor.getColumnIndex("ra_adjustime") != -1)
   			cv.put("ra_adjustime", 		cursor.getString(cursor.getColumnIndex("ra_adjustime")));
		if(cursor.getColumnIndex("ra_addtime") != -1)
   			cv.put("ra_addtime", 		cursor.getString(cursor.getColumnIndex("ra_addtime")));
		return cv;
	}
}
