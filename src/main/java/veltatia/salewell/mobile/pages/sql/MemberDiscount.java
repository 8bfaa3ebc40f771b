package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import veltatia.salewell.mobile.inc.UserAuth;

/**
 * 会员折扣 DT_MemberDiscount. Rows are limited to the logged-in merchant and store, except
 * delete(db), which clears the whole table.
 */
public class MemberDiscount {
	private static final String _TABLE = "DT_MemberDiscount";
	
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * 查询当前门店的折扣记录
	 * @param db
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle user = UserAuth.getLoginInfo();
		String where = "md_merchantid = ? and md_storeid = ?";
		String[] args = {"" + user.getInt("merchantid"), "" + user.getInt("storeid")};
		Cursor c = db.query(_TABLE, null, where, args, null, null, "md_id asc");
		List<ContentValues> data = cursorToList(c);
		c.close();
		return data;
	}
	
	/**
	 * Runs the same query as query(db).
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return query(db);
	}
	
	/**
	 * 将 md_item（JSON 二维数组）解析为会员级别到 {级别, 折扣, 名称} 的映射
	 * @param db
	 * @return
	 */
	public static LinkedHashMap<Integer, String[]> getMemberDiscount(SQLiteDatabase db) {
		// Reads the first row query(db) returns, the one BaseInfo updates. For example
		// [["1","0.95","普通会员"],["2","0.9","白银会员"]] gives {1={"1","0.95","普通会员"}, 2=...}.
		LinkedHashMap<Integer, String[]> discount = new LinkedHashMap<Integer, String[]>();
		List<ContentValues> rows = query(db);
		String item = "";
		if (rows.size() > 0 && rows.get(0).containsKey("md_item")) {
			item = rows.get(0).getAsString("md_item");
		}
		// No row or an empty md_item gives an empty map, never null.
		if (item != null && item.length() > 0) {
			try {
				JSONArray items = new JSONArray(item);
				for (int i = 0; i < items.length(); i++) {
					JSONArray one = items.getJSONArray(i);
					discount.put(Integer.parseInt(one.get(0) + ""),
							new String[] { one.get(0) + "", one.get(1) + "", one.get(2) + "" });
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return discount;
	}
	
	/**
	 * Deletes all rows. Also returns false when the table was already empty.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		int count = db.delete(_TABLE, null, null);
		return count > 0;
	}
	
	/**
	 * cursor转换成ContentValues
	 * @param c
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor c) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (c != null) {
			while (c.moveToNext()) {
				data.add(getContentValues(c));
			}
		}
		return data;
	}
	
	/**
	 * cursor转换数据
	 * @param c
	 * @return
	 */
	public static ContentValues getContentValues(Cursor c) {
		ContentValues values = new ContentValues();
		if (c.getColumnIndex("md_id") != -1) {
			values.put("md_id", c.getInt(c.getColumnIndex("md_id")));
		}
		if (c.getColumnIndex("md_merchantid") != -1) {
			values.put("md_merchantid", c.getInt(c.getColumnIndex("md_merchantid")));
		}
		if (c.getColumnIndex("md_storeid") != -1) {
			values.put("md_storeid", c.getInt(c.getColumnIndex("md_storeid")));
		}
		if (c.getColumnIndex("md_type") != -1) {
			values.put("md_type", c.getInt(c.getColumnIndex("md_type")));
		}
		if (c.getColumnIndex("md_item") != -1) {
			values.put("md_item", c.getString(c.getColumnIndex("md_item")));
		}
		if (c.getColumnIndex("md_title") != -1) {
			values.put("md_title", c.getString(c.getColumnIndex("md_title")));
		}
		if (c.getColumnIndex("md_valid") != -1) {
			values.put("md_valid", c.getInt(c.getColumnIndex("md_valid")));
		}
		if (c.getColumnIndex("md_addtime") != -1) {
			values.put("md_addtime", c.getString(c.getColumnIndex("md_addtime")));
		}
		return values;
	}
}
