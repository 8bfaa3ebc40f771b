/*
 * Static helpers for the ST_CheapType table, whose rows carry ct_type, ct_name and ct_value.
 * queryAll converts all rows through cursorToList and getContentValues. query hands back a raw
 * cursor, and queryUnit parses the JSON in the ct_value of the first row whose ct_type is 1 into
 * an ordered id-to-name map. delete clears the table after a login check.
 */
package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 字典表
 */
public class CheapType {

	private static final String _TABLE = "ST_CheapType";

	public static String getTableName() {
		return _TABLE;
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		Cursor c = db.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues> data = cursorToList(c);
		c.close();
		return data;
	}

	public static Cursor query(SQLiteDatabase db, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		// The cursor is returned open and unread; the caller must close it.
		Cursor c = db.query(_TABLE, columns, selection, selectionArgs, groupBy,
				having, orderBy);
		return c;
	}

	/**
	 * 将 ct_type 为 1 的记录中 ct_value（JSON 二维数组）解析为编号到名称的映射
	 * 
	 * @param db
	 * @return
	 */
	public static LinkedHashMap<Integer, String> queryUnit(SQLiteDatabase db) {
		String where = "ct_type = ?";
		String[] whereArgs = new String[] { "1" };
		Cursor c = db.query(_TABLE, null, where, whereArgs, null, null, null);
		String valuestr = "";
		// Only the first row with ct_type 1 is used; any further matching rows are ignored.
		if (c.moveToFirst()) {
			if (c.getColumnIndex("ct_value") != -1) {
				valuestr = c.getString(c.getColumnIndex("ct_value"));
			}
		}
		c.close();
		LinkedHashMap<Integer, String> unitlis = new LinkedHashMap<Integer, String>();
		// A missing row, a missing column or a null or empty value all skip parsing and return an
		// empty map.
		if (valuestr != null && !valuestr.isEmpty() && valuestr.length() > 0) {
			JSONArray cheapArray;
			try {
				cheapArray = new JSONArray(valuestr);
				// Each element must itself be an array of [id, name]: [[1,"box"],[2,"kg"]] gives
				// {1="box", 2="kg"}, kept in array order by the LinkedHashMap.
				for (int i = 0; i < cheapArray.length(); i++) {
					JSONArray str = cheapArray.getJSONArray(i);
					// The id is parsed from its string form, so it must be a whole number. A
					// repeated id replaces the earlier name but keeps its first position.
					unitlis.put(Integer.parseInt(str.get(0) + ""), str.get(1)
							+ "");
				}
			} catch (JSONException e) {
				// Malformed JSON ends parsing, and entries read before the error stay in the
				// returned map.
				e.printStackTrace();
			}
		}
		return unitlis;
	}

	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		int count = db.delete(_TABLE, null, null);
		return count > 0 ? true : false;
	}

	/**
	 * cursor转换成ContentValues
	 * 
	 * @param c
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor c) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (c != null) {
			while (c.moveToNext()) {
				data.add(getContentValues(c));
			}
			return data;
		} else {
			return data;
		}
	}

	/**
	 * cursor转换数据封装类
	 * 
	 * @param c
	 * @return
	 */

	public static ContentValues getContentValues(Cursor c) {
		ContentValues values = new ContentValues();
		if (c.getColumnIndex("ct_type") != -1) {
			values.put("ct_type", c.getInt(c.getColumnIndex("ct_type")));
		}
		if (c.getColumnIndex("ct_name") != -1) {
			values.put("ct_name", c.getString(c.getColumnIndex("ct_name")));
		}
		if (c.getColumnIndex("ct_value") != -1) {
			values.put("ct_value", c.getString(c.getColumnIndex("ct_value")));
		}

		return values;
	}

}
