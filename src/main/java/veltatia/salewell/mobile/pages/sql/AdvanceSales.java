/*
 * Reads and clears the presale shipment lines in DT_AdvanceSales. queryAll takes the merchant and
 * store from the login Bundle and queries with them. It passes the cursor to cursorToList, which
 * calls getContentValues once per row to copy each present column into a ContentValues keyed by
 * column name. delete removes rows with no filter at all. Both entry points return early, with an
 * empty list or false, when validLogin reports no login.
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
 * 预售出货单 DT_AdvanceSales. Only backed up (CreateSqlFile) and emptied (ClearTableData) on this device.
 */
public class AdvanceSales {
	/**
	 * Single table name used by every query and delete here, and handed out through getTableName.
	 */
	private static final String _TABLE = "DT_AdvanceSales";

	public static String getTableName() {
		return _TABLE;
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
		String where = "as_merchantid = ? and as_storeid = ?";
		// The login ids become string selection arguments, e.g. merchantid 12 and storeid 3 give
		// {"12","3"}. Bundle.getInt yields 0 for a missing key, which would then match rows stored
		// with id 0.
		String[] args = {"" + user.getInt("merchantid"), "" + user.getInt("storeid")};
		// A null column list selects every column, so getContentValues finds all the as_ fields.
		// There is no order clause, so rows come back in whatever order SQLite returns them.
		Cursor c = db.query(_TABLE, null, where, args, null, null, null);
		List<ContentValues> data = cursorToList(c);
		// cursorToList leaves the cursor open, so it is closed here once the list has been fully
		// built.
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
		// A null where clause removes every row regardless of merchant or store, and count is the
		// number of rows removed.
		int count = db.delete(_TABLE, null, null);
		return count > 0;
	}

	/**
	 * moveToNext starts before the first row, so each row is visited exactly once. A null cursor
	 * yields an empty list, and the cursor is left open for the caller.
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
	 * A column is copied only when getColumnIndex finds it (not -1), so a cursor with fewer
	 * columns gives a smaller ContentValues instead of an error. Ids, counts, types and state are
	 * read as int; the prices, discount, floatwhole and floatamount as double; everything else as
	 * string.
	 */
	public static ContentValues getContentValues(Cursor c) {
		ContentValues cv = new ContentValues();
		if (c.getColumnIndex("as_id") != -1)
			cv.put("as_id", c.getInt(c.getColumnIndex("as_id")));
		if (c.getColumnIndex("as_merchantid") != -1)
			cv.put("as_merchantid", c.getInt(c.getColumnIndex("as_merchantid")));
		if (c.getColumnIndex("as_storeid") != -1)
			cv.put("as_storeid", c.getInt(c.getColumnIndex("as_storeid")));
		if (c.getColumnIndex("as_operuser") != -1)
			cv.put("as_operuser", c.getString(c.getColumnIndex("as_operuser")));
		if (c.getColumnIndex("as_orderid") != -1)
			cv.put("as_orderid", c.getString(c.getColumnIndex("as_orderid")));
		if (c.getColumnIndex("as_ordertype") != -1)
			cv.put("as_ordertype", c.getInt(c.getColumnIndex("as_ordertype")));
		if (c.getColumnIndex("as_prodname") != -1)
			cv.put("as_prodname", c.getString(c.getColumnIndex("as_prodname")));
		if (c.getColumnIndex("as_prodcode") != -1)
			cv.put("as_prodcode", c.getString(c.getColumnIndex("as_prodcode")));
		if (c.getColumnIndex("as_likecode") != -1)
			cv.put("as_likecode", c.getString(c.getColumnIndex("as_likecode")));
		if (c.getColumnIndex("as_buyno") != -1)
			cv.put("as_buyno", c.getInt(c.getColumnIndex("as_buyno")));
		if (c.getColumnIndex("as_unit") != -1)
			cv.put("as_unit", c.getInt(c.getColumnIndex("as_unit")));
		if (c.getColumnIndex("as_supplier") != -1)
			cv.put("as_supplier", c.getInt(c.getColumnIndex("as_supplier")));
		// Money fields use getDouble so fractions survive, e.g. a stored 12.5 comes back as 12.5;
		// getInt would return 12.
		if (c.getColumnIndex("as_sellprice") != -1)
			cv.put("as_sellprice", c.getDouble(c.getColumnIndex("as_sellprice")));
		if (c.getColumnIndex("as_discount") != -1)
			cv.put("as_discount", c.getDouble(c.getColumnIndex("as_discount")));
		if (c.getColumnIndex("as_paidprice") != -1)
			cv.put("as_paidprice", c.getDouble(c.getColumnIndex("as_paidprice")));
		if (c.getColumnIndex("as_wholeprice") != -1)
			cv.put("as_wholeprice", c.getDouble(c.getColumnIndex("as_wholeprice")));
		if (c.getColumnIndex("as_wholeamount") != -1)
			cv.put("as_wholeamount", c.getInt(c.getColumnIndex("as_wholeamount")));
		if (c.getColumnIndex("as_floatwhole") != -1)
			cv.put("as_floatwhole", c.getDouble(c.getColumnIndex("as_floatwhole")));
		if (c.getColumnIndex("as_amounttype") != -1)
			cv.put("as_amounttype", c.getInt(c.getColumnIndex("as_amounttype")));
		if (c.getColumnIndex("as_sellamount") != -1)
			cv.put("as_sellamount", c.getInt(c.getColumnIndex("as_sellamount")));
		if (c.getColumnIndex("as_floatamount") != -1)
			cv.put("as_floatamount", c.getDouble(c.getColumnIndex("as_floatamount")));
		if (c.getColumnIndex("as_state") != -1)
			cv.put("as_state", c.getInt(c.getColumnIndex("as_state")));
		if (c.getColumnIndex("as_addtime") != -1)
			cv.put("as_addtime", c.getString(c.getColumnIndex("as_addtime")));
		if (c.getColumnIndex("as_remark") != -1)
			cv.put("as_remark", c.getString(c.getColumnIndex("as_remark")));
		return cv;
	}
}
