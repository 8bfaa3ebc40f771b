/*
 * Wraps the SQLite table DT_ProductType, which holds product categories, in static insert, query
 * and delete helpers. Every cursor is handed to cursorToList, which turns each row into a
 * ContentValues through getContentValues. Both writers and most readers first check
 * UserAuth.validLogin(). The filtered readers then limit rows to the logged-in merchant and store,
 * read from the Bundle that UserAuth.getLoginInfo() returns. Categories form a tree through
 * pt_parentid and pt_level, where 0 marks the top level. Callers own the SQLiteDatabase, and each
 * query method closes the cursor it opens before returning.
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

/**
 * 商品分类类别(DT_ProductType)
 * 商品分类存储再该表中。在该表中，有一部分的字段没有用中文注释
 * 。系统默认规定：
 * 最顶级的商品分类为0；
 *
 */
public class ProductType {
	/**
	 * Table name used by every statement below; getTableName exposes it so other code can refer to
	 * the same table.
	 */
	private static final String _TABLE	= "DT_ProductType";
	
	/**
	 * 获取表名称
	 */
	public static String getTableName(){
		return _TABLE;
	}
	/**
	 * 判断表是否存在
	 */
	public static Boolean isTableExists(SQLiteDatabase db){
		// Looks the name up in sqlite_master, the SQLite catalog, so the check never touches the
		// table itself and works before it is created.
		String	sql	=	"SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'";
		Cursor	rs	=	db.rawQuery(sql, null);
		// count(*) 总是返回一行，需读取计数值
		boolean exists = rs.moveToFirst() && rs.getInt(0) > 0;
		rs.close();
		return	exists;
	}

	/**
	 * 插入一条新数据
	 * @return	true|false
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values){
		// The false result covers both a missing login and a failed insert.
		if(!UserAuth.validLogin())
			return false;
		// The map is rejected before reaching the database, so only a non-empty map is ever
		// inserted.
		if (values == null || values.size() <= 0)
			return false;
		
		// SQLiteDatabase.insert returns -1 on error; any other value is the new row id, which is
		// mapped to true.
		if(db.insert(_TABLE, null, values) != -1)
			return true;
		return false;
	}
	/**
	 * 读取全部数据
	 * @return	list
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		// Reads every row with all columns, with no login check and no merchant or store filter,
		// so rows of every store kept in this table are returned.
		Cursor	cursor	= db.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}
	
	/**
	 * 以下部分为重载部分，写入自己需要的方法，完成数据的读取
	 */
	
	//返回全部数据
	public static List<ContentValues> query(SQLiteDatabase db){
		// Runs the same full-table read as queryAll, so the two return identical lists.
		Cursor	cursor	= db.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}

	//读取最上级的数据
	public static List<ContentValues> querySuperLevel(SQLiteDatabase db){
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			// When nobody is logged in the method returns an empty list, never null, so callers
			// can iterate without a null check.
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//指定要查询的字段
		String[] columns	= null;
		//指定查询条件
		String	selection	= "pt_merchantid = ? AND pt_storeid = ? AND pt_parentid = 0 AND pt_level = 0";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid") 	
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		// The cursor holds top-level categories only, meaning rows where both pt_parentid and
		// pt_level are 0, within the logged-in merchant and store; Bundle.getInt yields 0 for a
		// missing key.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}
	
	//根据父级ID读取数据
	public static List<ContentValues> queryLevelByParentId(SQLiteDatabase db, int parentid){
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//指定要查询的字段
		String[] columns	= null;
		//指定查询条件
		String	selection	= "pt_merchantid = ? AND pt_storeid = ? AND pt_parentid = ?";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid"),
			"" + parentid
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		// Returns the direct children of parentid in the current store; passing 0 also returns
		// every row with parent 0, whatever its pt_level.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}
	
	//根据名称读取内容
	public static List<ContentValues> queryByName(SQLiteDatabase db, String name){
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//指定要查询的字段
		String[] columns	= null;
		//指定查询条件
		String	selection	= "pt_merchantid = ? AND pt_storeid = ? AND pt_name = ?";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid"),
			"" + name
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		// The name is matched by exact equality, so same-named categories under different parents
		// all come back; the three-argument overload narrows the match to one parent.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}
	
	/**
	 * Adds pt_parentid to the name filter; for example, a name with parentid 0 finds only
	 * categories of that name whose parent is 0.
	 */
	public static List<ContentValues> queryByName(SQLiteDatabase db, String name, int parentid){
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//指定要查询的字段
		String[] columns	= null;
		//指定查询条件
		String	selection	= "pt_merchantid = ? AND pt_storeid = ? AND pt_name = ? AND pt_parentid = ?";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid"),
			"" + name,
			"" + parentid
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}
	
	//根据产品分类ID读取产品分类信息
	public static List<ContentValues> queryById(SQLiteDatabase db, int id){
		// 判断是否已经登录
		if(!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		
		//获取登录用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//组装需要读取的字段内容
		String[]	columns	= new String[]{
			"pt_id",
			"pt_parentid",
			"pt_level",
			"pt_name"
		};
		//指定查询条件
		String	selection	= "pt_merchantid = ? AND pt_storeid = ? AND pt_id = ?";
		//指定查询条件中的占位符替换符
		String[]	selectArgs	= new String[]{
			"" + loginInfo.getInt("merchantid"),
			"" + loginInfo.getInt("storeid"),
			"" + id
		};
		//返回数据
		Cursor	cursor	= db.query(_TABLE, columns, selection, selectArgs, null, null, null);
		// Only pt_id, pt_parentid, pt_level and pt_name are projected, so getContentValues skips
		// the other columns and each map holds just those four keys; an unknown id gives an empty
		// list.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();//关闭Cursor
		return list;
	}
	
	/**
	 * 删除所有记录
	 * @return	false|true
	 */
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin())
			return false;
		// A null where clause deletes every row of the table across all merchants and stores;
		// since the result depends on the deleted-row count, an already empty table returns false.
		int affected = db.delete(_TABLE, null, null);
		return affected > 0;
	}
	
// 以下部分为数据操作或处理部分   ================================================================================================== //
	// 获取安全插入字段
		public static ContentValues getInsertColumn(){
		// Builds a template holding every column an insert needs, with neutral defaults; callers
		// overwrite the fields they know and pass the map to insert.
		ContentValues	cv	= new ContentValues();
		cv.put("pt_merchantid", 	0); 		//商户ID
		cv.put("pt_storeid",		0);			//门店ID
		cv.put("pt_operuser",	"");			//操作用户
		cv.put("pt_parentid",	0);				//所属分类ID
    	cv.put("pt_level",		0);				//添加等级
    	cv.put("pt_name",		"");			//名称
		// The timestamp is taken from Function.getDateTime when the template is built, not when
		// the row is inserted.
		cv.put("pt_addtime",	Function.getDateTime(0,null));//添加时间
		return cv;
	}
	/*
	 * * 游标转成Bean
	 * @param	Cursor cursor 游标
	 * @return	List 商品信息
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		// Always returns a list, which is empty for a null cursor or a cursor with no rows;
		// moveToNext from the starting position visits each row once.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(cursor != null){
			while(cursor.moveToNext()) {
				ContentValues cv = getContentValues(cursor);
				data.add(cv);
			}
			return data;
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
		// getColumnIndex returns -1 for a column the cursor lacks, so each field is copied only
		// when the query selected it, and a partial projection gives a partial map instead of an
		// exception.
		if(cursor.getColumnIndex("pt_id") != -1)
			cv.put("pt_id", 		cursor.getInt(cursor.getColumnIndex("pt_id")));
		if(cursor.getColumnIndex("pt_merchantid") != -1)
			cv.put("pt_merchantid", cursor.getInt(cursor.getColumnIndex("pt_merchantid")));
		if(cursor.getColumnIndex("pt_storeid") != -1)
			cv.put("pt_storeid", 	cursor.getInt(cursor.getColumnIndex("pt_storeid")));
		if(cursor.getColumnIndex("pt_operuser") != -1)
			cv.put("pt_operuser",	cursor.getString(cursor.getColumnIndex("pt_operuser")));
		if(cursor.getColumnIndex("pt_parentid") != -1)
			cv.put("pt_parentid",	cursor.getInt(cursor.getColumnIndex("pt_parentid")));
		if(cursor.getColumnIndex("pt_level") != -1)
			cv.put("pt_level",		cursor.getInt(cursor.getColumnIndex("pt_level")));
		if(cursor.getColumnIndex("pt_name") != -1)
			cv.put("pt_name", 		cursor.getString(cursor.getColumnIndex("pt_name")));
		if(cursor.getColumnIndex("pt_addtime") != -1)
   			cv.put("pt_addtime",	cursor.getString(cursor.getColumnIndex("pt_addtime")));
		return cv;
	}
}
