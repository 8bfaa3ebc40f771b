/*
 * Records and reads member points movements in DT_IntegralWater. A new entry starts from
 * getInsertContentValues, which fills in the login's merchant, store and operator plus the time.
 * The caller adds the order, card and points fields and then passes the values to insert. queryAll
 * returns the current store's entries through cursorToList and getContentValues, and delete
 * empties the table. insert, queryAll and delete return false or an empty list without a valid
 * login; getInsertContentValues makes no such check.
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
 * 会员积分流水 DT_IntegralWater. iw_watertype 1 is earned, 2 is redeemed.
 */
public class IntegralWater {
	private static final String _TABLE = "DT_IntegralWater";

	public static String getTableName() {
		return _TABLE;
	}

	//添加积分流水
	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		// SQLiteDatabase.insert returns -1 on failure, which becomes false.
		return cv != null && cv.size() > 0 ? db.insert(_TABLE, null, cv) != -1 : false;
	}

	/**
	 * Returns every row of the logged-in merchant and store, or an empty list when no one is
	 * logged in.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle user = UserAuth.getLoginInfo();
		String where = "iw_merchantid = ? and iw_storeid = ?";
		// The login ids are bound as strings, e.g. merchantid 5 becomes "5".
		String[] args = {"" + user.getInt("merchantid"), "" + user.getInt("storeid")};
		// No ordering is requested, so callers should not rely on the order of the entries.
		Cursor c = db.query(_TABLE, null, where, args, null, null, null);
		List<ContentValues> data = cursorToList(c);
		c.close();
		return data;
	}

	/**
	 * Deletes all rows. Also returns false when the table was already empty.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		// A null where clause clears the whole table, and true means at least one row went.
		int count = db.delete(_TABLE, null, null);
		return count > 0;
	}

	/**
	 * 生成新增流水时的默认值: merchant, store and user from the login, the current time.
	 * The caller adds iw_orderid, iw_cardno, iw_integral, iw_watertype and iw_accumulation.
	 */
	public static ContentValues getInsertContentValues() {
		ContentValues cv = new ContentValues();
		// No validLogin check is made here. Bundle.getInt gives 0 and getString gives null for a
		// missing key, so without a login the row would carry merchant and store 0.
		Bundle login = UserAuth.getLoginInfo();
		cv.put("iw_merchantid", login.getInt("merchantid"));
		cv.put("iw_storeid", login.getInt("storeid"));
		cv.put("iw_operuser", login.getString("user"));
		cv.put("iw_addtime", Function.getDateTime(0, null));
		return cv;
	}

	/**
	 * Each moveToNext visits one row. A null cursor yields an empty list, and closing is left to
	 * the caller.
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
	 * Columns are copied only when present. iw_integral, iw_watertype and iw_accumulation come
	 * back as Integer, while iw_orderid and iw_cardno come back as String.
	 */
	public static ContentValues getContentValues(Cursor c) {
		ContentValues cv = new ContentValues();
		if (c.getColumnIndex("iw_id") != -1)
			cv.put("iw_id", c.getInt(c.getColumnIndex("iw_id")));
		if (c.getColumnIndex("iw_merchantid") != -1)
			cv.put("iw_merchantid", c.getInt(c.getColumnIndex("iw_merchantid")));
		if (c.getColumnIndex("iw_storeid") != -1)
			cv.put("iw_storeid", c.getInt(c.getColumnIndex("iw_storeid")));
		if (c.getColumnIndex("iw_operuser") != -1)
			cv.put("iw_operuser", c.getString(c.getColumnIndex("iw_operuser")));
		if (c.getColumnIndex("iw_orderid") != -1)
			cv.put("iw_orderid", c.getString(c.getColumnIndex("iw_orderid")));
		if (c.getColumnIndex("iw_cardno") != -1)
			cv.put("iw_cardno", c.getString(c.getColumnIndex("iw_cardno")));
		if (c.getColumnIndex("iw_integral") != -1)
			cv.put("iw_integral", c.getInt(c.getColumnIndex("iw_integral")));
		if (c.getColumnIndex("iw_watertype") != -1)
			cv.put("iw_watertype", c.getInt(c.getColumnIndex("iw_watertype")));
		if (c.getColumnIndex("iw_accumulation") != -1)
			cv.put("iw_accumulation", c.getInt(c.getColumnIndex("iw_accumulation")));
		if (c.getColumnIndex("iw_addtime") != -1)
			cv.put("iw_addtime", c.getString(c.getColumnIndex("iw_addtime")));
		return cv;
	}
}
