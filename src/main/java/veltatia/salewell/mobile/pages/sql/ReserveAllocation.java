/*
 * Reads and writes rows of the DT_ReserveAllocation SQLite table as ContentValues maps keyed by
 * ra_ column names. insert, both queries, both deletes and cursorToList first check
 * UserAuth.validLogin and return false or an empty list when it fails. Reads and the filtered
 * delete take merchantid and storeid from the login bundle, so they only reach the current store's
 * rows. Each query hands its cursor to cursorToList, which builds one map per row through
 * getContentValues, and closes the cursor only after the rows are copied.
 */
package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;

public class ReserveAllocation {

	public static final int VALUES_TYPE_INIT = 0;// 期初
	public static final int VALUES_TYPE_ALLOCATION = 1;// 配货
	public static final int VALUES_TYPE_ADJUST = 2;// 调整盘点
	public static final int VALUES_TYPE_RETURN = 3;// 销售退货
	public static final int VALUES_TYPE_CHANGE = 4;// 调换货

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Returns true only when SQLiteDatabase.insert gives a row id other than its error value -1; a
	 * null or empty map is refused before the database is touched, and the merchant and store
	 * columns are written as pValues holds them, not taken from the login.
	 */
	public static Boolean insert(SQLiteDatabase pDB, ContentValues pValues) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return false;
		}

		if (pValues == null || pValues.size() <= 0) {
			return false;
		}

		return pDB.insert(_TABLE, null, pValues) != -1;
	}

	/**
	 * Selection arguments are strings, so the int ids from the login bundle are turned into text
	 * with + "" before binding.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase pDB) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return new ArrayList<ContentValues>();
		}

		Bundle user = UserAuth.getLoginInfo();
		String where = "ra_merchantid = ? and ra_storeid = ?";
		String args[] = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + ""
			};
		Cursor c = pDB.query(_TABLE, null, where, args, null, null, null);
		List<ContentValues> l = cursorToList(c);
		c.close();
		return l;
	}

	/**
	 * Runs the same store-scoped query as queryAll with no extra filter, so both return the same
	 * rows.
	 */
	public static List<ContentValues> query(SQLiteDatabase pDB) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return new ArrayList<ContentValues>();
		}

		Bundle user = UserAuth.getLoginInfo();
		String where = "ra_merchantid = ? and ra_storeid = ?";
		String args[] = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + ""
			};
		Cursor c = pDB.query(_TABLE, null, where, args, null, null, null);
		List<ContentValues> l = cursorToList(c);
		c.close();
		return l;
	}

	/**
	 * pId takes precedence over pProdcode; pBuyno narrows the match only when pProdcode is also
	 * given. For example, pId null, pProdcode "A1" and pBuyno 3 give where "... and ra_prodcode =
	 * ? and ra_buyno = ?" with args [merchant, store, "A1", "3"].
	 */
	public static Boolean delete(SQLiteDatabase pDB, Integer pId, String pProdcode, Integer pBuyno) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return false;
		}

		Bundle user = UserAuth.getLoginInfo();
		String where = "ra_merchantid = ? and ra_storeid = ?";
		String args[] = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + ""
		};

		// Each branch rebuilds args so that its length stays in step with the ? placeholders added
		// to where.
		if (pId != null) {
			where += " and ra_id = ?";
			args = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + "",
				pId + ""
				};
		}
		else if (pProdcode != null) {
			where += " and ra_prodcode = ?";

			if (pBuyno != null) {
				where += " and ra_buyno = ?";
				args = new String[] {
					user.getInt("merchantid") + "",
					user.getInt("storeid") + "",
					pProdcode,
					pBuyno + "",
				};
			}
			else {
				args = new String[] {
						user.getInt("merchantid") + "",
						user.getInt("storeid") + "",
						pProdcode,
					};
			}
		}

		// When pId and pProdcode are both null, where keeps only the merchant and store terms, so
		// every row of the current store is deleted.
		int affectedRows = pDB.delete(_TABLE, where, args);

		return affectedRows > 0;
	}

	/**
	 * Deletes every row in the table for all merchants and stores. It returns false when the table
	 * was already empty, because zero rows were affected.
	 */
	public static Boolean delete(SQLiteDatabase pDB) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return false;
		}

		int affectedRows = pDB.delete(_TABLE, null, null);

		return affectedRows > 0;
	}

	/**
	 * A fresh cursor sits before its first row, so moveToNext visits every row. The cursor is left
	 * past the end and is not closed here.
	 */
	public static List<ContentValues> cursorToList(Cursor c) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return new ArrayList<ContentValues>();
		}

		List<ContentValues> data = new ArrayList<ContentValues>();

		if (c == null) {
			return data;
		}

		while (c.moveToNext()) {
			data.add(getContentValues(c));
		}

		return data;
	}

	/**
	 * Builds a template holding a default for every column except ra_id: numbers are 0 or 0.0,
	 * text is empty and ra_type is VALUES_TYPE_INIT, for callers to overwrite before insert.
	 */
	public static ContentValues getInsertColumn() {
		ContentValues cv = new ContentValues();

		cv.put("ra_merchantid", 0);
		cv.put("ra_storeid", 0);
		cv.put("ra_orderid", "");
		cv.put("ra_fromid", "");
		cv.put("ra_type", VALUES_TYPE_INIT);
		cv.put("ra_operuser", "");
		cv.put("ra_prodname", "");
		cv.put("ra_prodcode", "");
		cv.put("ra_buyno", 0);
		cv.put("ra_unit", 0);
		cv.put("ra_buyprice", 0D);
		cv.put("ra_reserve", 0);
		cv.put("ra_inreserve", 0);
		cv.put("ra_amounttype", 0);
		cv.put("ra_amount", 0);
		cv.put("ra_floatamount", 0D);
		cv.put("ra_remark", "");
		cv.put("ra_allocationtime", "");
		cv.put("ra_addtime", "");

		return cv;
	}

	/**
	 * 从Cursor中获取列值并设置到ContentValues
	 */
	public static ContentValues getContentValues(Cursor c) {
		ContentValues cv = new ContentValues();

		// A column is copied only when the cursor's projection contains it, since getColumnIndex
		// returns -1 otherwise, so cursors from partial queries still work.
		if (c.getColumnIndex("ra_id") != -1) {
			cv.put("ra_id", c.getInt(c.getColumnIndex("ra_id")));
		}

		if (c.getColumnIndex("ra_merchantid") != -1) {
			cv.put("ra_merchantid", c.getInt(c.getColumnIndex("ra_merchantid")));
		}

		if (c.getColumnIndex("ra_storeid") != -1) {
			cv.put("ra_storeid", c.getInt(c.getColumnIndex("ra_storeid")));
		}

		if (c.getColumnIndex("ra_orderid") != -1) {
			cv.put("ra_orderid", c.getString(c.getColumnIndex("ra_orderid")));
		}

		if (c.getColumnIndex("ra_fromid") != -1) {
			cv.put("ra_fromid", c.getString(c.getColumnIndex("ra_fromid")));
		}

		if (c.getColumnIndex("ra_type") != -1) {
			cv.put("ra_type", c.getInt(c.getColumnIndex("ra_type")));
		}

		if (c.getColumnIndex("ra_operuser") != -1) {
			cv.put("ra_operuser", c.getString(c.getColumnIndex("ra_operuser")));
		}

		if (c.getColumnIndex("ra_prodname") != -1) {
			cv.put("ra_prodname", c.getString(c.getColumnIndex("ra_prodname")));
		}

		if (c.getColumnIndex("ra_prodcode") != -1) {
			cv.put("ra_prodcode", c.getString(c.getColumnIndex("ra_prodcode")));
		}

		if (c.getColumnIndex("ra_buyno") != -1) {
			cv.put("ra_buyno", c.getInt(c.getColumnIndex("ra_buyno")));
		}

		if (c.getColumnIndex("ra_unit") != -1) {
			cv.put("ra_unit", c.getInt(c.getColumnIndex("ra_unit")));
		}

		if (c.getColumnIndex("ra_buyprice") != -1) {
			cv.put("ra_buyprice", c.getDouble(c.getColumnIndex("ra_buyprice")));
		}

		if (c.getColumnIndex("ra_reserve") != -1) {
			cv.put("ra_reserve", c.getInt(c.getColumnIndex("ra_reserve")));
		}

		if (c.getColumnIndex("ra_inreserve") != -1) {
			cv.put("ra_inreserve", c.getInt(c.getColumnIndex("ra_inreserve")));
		}

		if (c.getColumnIndex("ra_amounttype") != -1) {
			cv.put("ra_amounttype", c.getInt(c.getColumnIndex("ra_amounttype")));
		}

		if (c.getColumnIndex("ra_amount") != -1) {
			cv.put("ra_amount", c.getInt(c.getColumnIndex("ra_amount")));
		}

		if (c.getColumnIndex("ra_floatamount") != -1) {
			cv.put("ra_floatamount", c.getDouble(c.getColumnIndex("ra_floatamount")));
		}

		if (c.getColumnIndex("ra_remark") != -1) {
			cv.put("ra_remark", c.getString(c.getColumnIndex("ra_remark")));
		}

		if (c.getColumnIndex("ra_allocationtime") != -1) {
			cv.put("ra_allocationtime", c.getString(c.getColumnIndex("ra_allocationtime")));
		}
		
		if (c.getColumnIndex("ra_addtime") != -1) {
			cv.put("ra_addtime", c.getString(c.getColumnIndex("ra_addtime")));
		}

		return cv;
	}

	private static final String _TABLE = "DT_ReserveAllocation";

}
