package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;

/**
 * Product list for product management: DT_ProductDetail joined with its DT_Warehouse stock and
 * DT_ProductPurchase rows on product code, one row per product code of the logged-in merchant and
 * store.
 */
public class WarehouseJoinProductPurchase {
	
	private static final String _TABLE1 = "DT_ProductDetail";
	private static final String _TABLE2 = "DT_Warehouse";
	private static final String _TABLE3 = "DT_ProductPurchase";
	
	/**
	 * 查询全部商品
	 * @param db
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db){
		return query(db, null);
	}
	
	/**
	 * 查询已定价商品(pp_fixprice = 1)
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryFixPurchase(SQLiteDatabase db){
		return query(db, 1);
	}
	
	/**
	 * A null fixprice leaves the purchases' fix-price flag unfiltered.
	 */
	private static List<ContentValues> query(SQLiteDatabase db, Integer fixprice){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) return data;
		
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1 + " inner join " + _TABLE2;
		
		table += " on " + _TABLE1 + ".pd_prodcode = " + _TABLE2 + ".wh_prodcode";
		
		table += " inner join " + _TABLE3;
		
		table += " on " + _TABLE1 + ".pd_prodcode = " + _TABLE3 + ".pp_prodcode";
		
		String[] columns = new String[]{
				_TABLE1 + ".pd_id",
				_TABLE1 + ".pd_prodname",
				_TABLE1 + ".pd_prodcode",
				_TABLE1 + ".pd_unit",
				_TABLE1 + ".pd_sellprice",
				_TABLE1 + ".pd_discount",
				_TABLE2 + ".wh_id",
				_TABLE3 + ".pp_id",
		};
		
		String selection = _TABLE1 + ".pd_merchantid = ? and " + _TABLE1 + ".pd_storeid = ?";
		
		selection += " and " + _TABLE3 + ".pp_merchantid = ? and " + _TABLE3 + ".pp_storeid = ?";
		
		selection += " and " + _TABLE2 + ".wh_merchantid = ? and " + _TABLE2 + ".wh_storeid = ?";
		
		String[] selectionArgs = new String[]{
				"" + user.getInt("merchantid"), "" + user.getInt("storeid"),
				"" + user.getInt("merchantid"), "" + user.getInt("storeid"),
				"" + user.getInt("merchantid"), "" + user.getInt("storeid")
		};
		
		if (fixprice != null) {
			selection += " and " + _TABLE3 + ".pp_fixprice = ?";
			selectionArgs = new String[]{
					"" + user.getInt("merchantid"), "" + user.getInt("storeid"),
					"" + user.getInt("merchantid"), "" + user.getInt("storeid"),
					"" + user.getInt("merchantid"), "" + user.getInt("storeid"),
					"" + fixprice
			};
		}
		
		// One row per product code; wh_id and pp_id name one stock and one purchase row of it.
		String groupBy = _TABLE1 + ".pd_prodcode";
		
		String having = null;
		
		String orderBy = null;
		
		Cursor c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		
		data = cursorToList(c);
		
		c.close();
		
		return data;
	}
	
	public static List<ContentValues> cursorToList(Cursor cursor){
		
		List<ContentValues> data = new ArrayList<ContentValues>();
		
		if (cursor != null) {
			
			while (cursor.moveToNext()) {
				
				ContentValues cv1 = ProductDetail.getContentValues(cursor);//获取商品信息
				
				ContentValues cv2 = Warehouse.getContentValues(cursor);//获取库存信息
				
				ContentValues cv3 = ProductPurchase.getContentValues(cursor);//获取商品进货信息
				
				// A row is kept only when all three mappers find fields.
				if (cv1.size() > 0 && cv2.size() > 0 && cv3.size() > 0) {
					
					cv1.putAll(cv2);
					
					cv1.putAll(cv3);
					
					data.add(cv1);
				}
			}
		}
		return data;
	}
}
