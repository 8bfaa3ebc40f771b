/*
 * Keeps purchase records in the DT_ProductPurchase SQLite table for the logged-in merchant and
 * store. Apart from delete(db), every query and write adds pp_merchantid and pp_storeid conditions
 * built from UserAuth.getLoginInfo(). Without a valid login, the database methods return an empty
 * list or false. Reads pass their cursor through cursorToList and getContentValues, then close it.
 * Writes report true only when at least one row changed. A pp_fixprice of 0 marks a record as not
 * yet priced, and fixprice sets the flag to 1 and records the user and the time.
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

public class ProductPurchase {

	private static final String _TABLE = "DT_ProductPurchase";

	public static String getTableName(){
		return _TABLE;
	}
	
	/**
	 * Returns every record of the current store in table order, using the same filter as query.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String where = "pp_merchantid = ? and pp_storeid = ?";
		String[] args = {""+loginInfo.getInt("merchantid"),""+loginInfo.getInt("storeid")};
		Cursor cursor = db.query(ProductPurchase.getTableName(),null,where,args,null,null,null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		
		return data;
	}
	
	
	/***
	 * 获取所有进货记录
	 * @param db
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String where = "pp_merchantid = ? and pp_storeid = ?";
		String[] args = {""+loginInfo.getInt("merchantid"),""+loginInfo.getInt("storeid")};
		Cursor cursor = db.query(ProductPurchase.getTableName(),null,where,args,null,null,null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	
	
	
	/**
	 * 获取所有进货数据唯一productCode
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryAllProductCode(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		// Grouping on the two projected columns gives one row per distinct pair. For example, rows
		// (A,0), (A,0), (A,1) and (B,0) give (A,0), (A,1) and (B,0), so a code can appear twice.
		// Each map holds only these two keys.
		String[] columns ={"pp_prodcode","pp_fixprice"};
		String selection = "pp_merchantid = ? and pp_storeid = ?";
		String[] args = {""+loginInfo.getInt("merchantid"),""+loginInfo.getInt("storeid")};
		Cursor cursor = db.query(ProductPurchase.getTableName(),columns,selection,args,"pp_prodcode,pp_fixprice",null,null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 获取最后一条
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryLast(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String selection = "pp_merchantid = ? and pp_storeid = ?";
		String[] args = {""+loginInfo.getInt("merchantid"),""+loginInfo.getInt("storeid")};
		
		// Sorting by pp_id descending with the limit "0,1" (offset 0, count 1) returns at most one
		// row, the one with the largest pp_id. It returns an empty list when the store has no
		// records.
		Cursor cursor = db.query(ProductPurchase.getTableName(),null,selection,args,null,null,"pp_id DESC","0,1");
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	
	
	
	
	/**
	 * 根据商品码获取所有未定价的数据
	 * @param db
	 * @param prodCode
	 * @return
	 */
	public static List<ContentValues> queryUnFixpriceByProductCode(SQLiteDatabase db,String prodCode){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String selection = "pp_merchantid = ? AND pp_storeid = ? AND pp_fixprice = ? AND pp_prodcode = ?";
		// The flag is matched against the text "0" because selection arguments are strings.
		// Records come back in ascending pp_buyno order.
		String[] args = {""+loginInfo.getInt("merchantid"),""+loginInfo.getInt("storeid"),"0",prodCode};
		
		Cursor cursor = db.query(ProductPurchase.getTableName(),null,selection,args,null,null,"pp_buyno ASC");
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	
	
	/**
	 * 获取所有未定价的数据
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryUnFixprice(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String selection = "pp_merchantid = ? AND pp_storeid = ? AND pp_fixprice = ?";
		String[] args = {""+loginInfo.getInt("merchantid"),""+loginInfo.getInt("storeid"),"0"};
		
		// Grouping by pp_prodcode yields one row per unpriced product code. The other columns come
		// from whichever row of the group SQLite picks, so this is not a list of single records.
		Cursor cursor = db.query(ProductPurchase.getTableName(),null,selection,args,"pp_prodcode",null,null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 获取未定价数量
	 * @param db
	 * @return
	 */
	public static int queryUnFixpriceNum(SQLiteDatabase db){
		// Counts distinct unpriced product codes, not records. For example, three unpriced rows
		// for code A and one for B give 2.
		return queryUnFixprice(db).size();
	}
	
	
	
	/**
	 * 获取进货数量
	 * @param db
	 * @return
	 */
	public static int queryNum(SQLiteDatabase db){
		// Counts this store's records by loading all of them through query.
		return query(db).size();
	}
	
	
	/**
	 * 定价
	 * @param db
	 * @param pId
	 * @return
	 */
	public static Boolean fixprice(SQLiteDatabase db,int pId){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		ContentValues cv = new ContentValues();
		cv.put("pp_fixprice", 1);
		// The "user" value is concatenated, so a missing entry is stored as the text "null".
		cv.put("pp_fixuser", ""+loginInfo.get("user"));
		cv.put("pp_fixtime",Function.getDateTime(0, null));
		String where = "pp_merchantid = ? and pp_storeid = ? and pp_id = ?";
		// The store filter stays in the condition, so a pId that belongs to another store updates
		// nothing and the method returns false.
		String[] args = {""+loginInfo.getInt("merchantid"),""+loginInfo.getInt("storeid"),""+pId};
		return db.update(ProductPurchase.getTableName(),cv,where,args)<=0?false:true;
	}
	
	/**
	 * 修改进货记录
	 * @param db
	 * @param cv
	 * @param pId
	 * @param pProdcode
	 * @param pBuyno
	 * @return
	 */
	public static Boolean update(SQLiteDatabase db,ContentValues cv,Integer pId,String pProdcode,Integer pBuyno){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String where = "pp_merchantid = ? and pp_storeid = ?";
		String[] args= null;
		// pId takes priority. pProdcode is used only when pId is null, and pBuyno only narrows a
		// product-code match. For example, pId null, pProdcode "A" and pBuyno 3 give the condition
		// "... and pp_prodcode = ? and pp_buyno = ?" with the arguments merchant, store, "A", "3".
		if(pId!=null){
			where = where + " and pp_id = ?";
		    args = new String[]{""+loginInfo.getInt("merchantid"),
					""+loginInfo.getInt("storeid"),""+pId};
			
		}else if(pProdcode!=null){
			where = where + " and pp_prodcode = ?";
			if(pBuyno!=null){
				where = where + " and pp_buyno = ?";
				args = new String[]{""+loginInfo.getInt("merchantid"),
						""+loginInfo.getInt("storeid"),pProdcode,pBuyno+""};
			}else{
				args = new String[]{""+loginInfo.getInt("merchantid"),
						""+loginInfo.getInt("storeid"),pProdcode};
			}
		}else{
			// With neither pId nor pProdcode, the method returns false and does not update
			// anything, so one call can never rewrite all of the store's records.
			return false;
		}
		return db.update(ProductPurchase.getTableName(),cv,where,args)<=0?false:true;
		
	}
	
	
	
	
	/**
	 * 删除指定条件的数据
	 * @param db
	 * @param pId
	 * @param pProdcode
	 * @param pBuyno
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db,Integer pId,String pProdcode,Integer pBuyno){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String where = "pp_merchantid = ? and pp_storeid = ?";
		// These default arguments cover the case where pId and pProdcode are both null. That case
		// deletes every record of the current store, unlike update, which refuses it.
		String[] args= {""+loginInfo.getInt("merchantid"),
				""+loginInfo.getInt("storeid")};
		if(pId!=null){
			where = where + " and pp_id = ?";
		    args = new String[]{""+loginInfo.getInt("merchantid"),
					""+loginInfo.getInt("storeid"),""+pId};
			
		}else if(pProdcode!=null){
			where = where + " and pp_prodcode = ?";
			if(pBuyno!=null){
				where = where + " and pp_buyno = ?";
				args = new String[]{""+loginInfo.getInt("merchantid"),
						""+loginInfo.getInt("storeid"),pProdcode,pBuyno+""};
			}else{
				args = new String[]{""+loginInfo.getInt("merchantid"),
						""+loginInfo.getInt("storeid"),pProdcode};
			}
		}
		return db.delete(ProductPurchase.getTableName(),where,args)<=0?false:true;
	}
	
	
	/**
	 * 删除数据
	 * @param db
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return false;
		}
		// Removes the records of every merchant and store, not only the logged-in one. It returns
		// false when the table was already empty.
		return db.delete(ProductPurchase.getTableName(), null, null)<=0?false:true;
	}
	
	
	public static List<ContentValues> cursorToList(Cursor cursor){
		List<ContentValues> cursorList = new ArrayList<ContentValues>();
		// When the login check fails, the method returns an empty list without reading the cursor.
		// Closing the cursor is always left to the caller.
		if(!UserAuth.validLogin()){
			return cursorList;
		}
		cursorList = new ArrayList<ContentValues>();
		if(cursor!=null){
			while (cursor.moveToNext()) {
				cursorList.add(getContentValues(cursor));
			}
		}
		return cursorList;
	}
	
	
	public static ContentValues getContentValues(Cursor cursor){
		
		 ContentValues cv = new ContentValues();
		 // Only the columns the cursor contains are copied, so the grouped projection of
		 // queryAllProductCode produces maps with just pp_prodcode and pp_fixprice.
		 if(cursor.getColumnIndex("pp_id")!=-1)
			 cv.put("pp_id", cursor.getInt(cursor.getColumnIndex("pp_id")));
			
		 if(cursor.getColumnIndex("pp_merchantid")!=-1)
		       cv.put("pp_merchantid",cursor.getInt(cursor.getColumnIndex("pp_merchantid")));
		 
		 if(cursor.getColumnIndex("pp_storeid")!=-1)
		       cv.put("pp_storeid",cursor.getInt(cursor.getColumnIndex("pp_storeid")));
		 
		 if(cursor.getColumnIndex("pp_operuser")!=-1)
		       cv.put("pp_operuser",cursor.getString(cursor.getColumnIndex("pp_operuser")));
		 
		 if(cursor.getColumnIndex("pp_prodname")!=-1)
		       cv.put("pp_prodname",cursor.getString(cursor.getColumnIndex("pp_prodname")));
		 
		 if(cursor.getColumnIndex("pp_prodcode")!=-1)
		       cv.put("pp_prodcode",cursor.getString(cursor.getColumnIndex("pp_prodcode")));
		 
		 if(cursor.getColumnIndex("pp_buyno")!=-1)
		       cv.put("pp_buyno",cursor.getInt(cursor.getColumnIndex("pp_buyno")));
		 
		 if(cursor.getColumnIndex("pp_unit")!=-1)
		       cv.put("pp_unit",cursor.getInt(cursor.getColumnIndex("pp_unit")));
		 
		 // pp_buyprice and pp_floatamount are read as doubles. The other numeric columns,
		 // pp_buyamount included, are read as ints.
		 if(cursor.getColumnIndex("pp_buyprice")!=-1)
		       cv.put("pp_buyprice",cursor.getDouble(cursor.getColumnIndex("pp_buyprice")));
		 
		 if(cursor.getColumnIndex("pp_amounttype")!=-1)
		       cv.put("pp_amounttype",cursor.getInt(cursor.getColumnIndex("pp_amounttype")));
		 
		 if(cursor.getColumnIndex("pp_buyamount")!=-1)
		       cv.put("pp_buyamount",cursor.getInt(cursor.getColumnIndex("pp_buyamount")));
		 
		 if(cursor.getColumnIndex("pp_floatamount")!=-1)
		       cv.put("pp_floatamount",cursor.getDouble(cursor.getColumnIndex("pp_floatamount")));
		 
		 if(cursor.getColumnIndex("pp_fixprice")!=-1)
		       cv.put("pp_fixprice",cursor.getInt(cursor.getColumnIndex("pp_fixprice")));
		 
		 if(cursor.getColumnIndex("pp_fixuser")!=-1)
		       cv.put("pp_fixuser",cursor.getString(cursor.getColumnIndex("pp_fixuser")));
		 
		 if(cursor.getColumnIndex("pp_fixtime")!=-1)
		       cv.put("pp_fixtime",cursor.getString(cursor.getColumnIndex("pp_fixtime")));
		 
		 if(cursor.getColumnIndex("pp_buydate")!=-1)
		       cv.put("pp_buydate",cursor.getString(cursor.getColumnIndex("pp_buydate")));
		 
		 if(cursor.getColumnIndex("pp_supplier")!=-1)
		       cv.put("pp_supplier",cursor.getString(cursor.getColumnIndex("pp_supplier")));
		 
		 if(cursor.getColumnIndex("pp_billimg")!=-1)
		       cv.put("pp_billimg",cursor.getString(cursor.getColumnIndex("pp_billimg")));
		 
		 if(cursor.getColumnIndex("pp_remark")!=-1)
		       cv.put("pp_remark",cursor.getString(cursor.getColumnIndex("pp_remark")));
		 
		 if(cursor.getColumnIndex("pp_addtime")!=-1)
		       cv.put("pp_addtime",cursor.getString(cursor.getColumnIndex("pp_addtime")));
		 return cv;
	}
}
