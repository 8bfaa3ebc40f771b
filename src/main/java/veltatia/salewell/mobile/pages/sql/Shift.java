/*
 * Persists shift records in the DT_Shift SQLite table as ContentValues keyed by sf_ column names.
 * getStartShiftContentValues builds a new row with sf_valid 0. getEndShiftContentValues builds the
 * update map for updateById that sets sf_valid to 1, zeroes the totals and stamps sf_shifttime.
 * shiftQuery finds the current user's row still at 0, while queryPrev and queryPrevById look for
 * rows at 1 anywhere in the store. Most methods check UserAuth.validLogin and scope their SQL by
 * the merchant, store and user taken from the login bundle.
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

public class Shift {

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Succeeds only when SQLiteDatabase.insert returns a row id other than -1. A null or empty map
	 * is refused first.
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
	 * Returns every row of the current merchant and store, whatever the operator or sf_valid,
	 * because the limit argument is null.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase pDB) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return new ArrayList<ContentValues>();
		}
		
		Bundle user = UserAuth.getLoginInfo();
		String where = "sf_merchantid = ? AND sf_storeid = ?";
		String args[] = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + ""
			};
		Cursor c = pDB.query(_TABLE, null, where, args, null, null, null, null);
		List<ContentValues> l = cursorToList(c);
		c.close();
		return l;
	}

	/**
	 * Runs the same query as queryAll, so both return the same rows.
	 */
	public static List<ContentValues> query(SQLiteDatabase pDB) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return new ArrayList<ContentValues>();
		}

		Bundle user = UserAuth.getLoginInfo();
		String where = "sf_merchantid = ? AND sf_storeid = ?";
		String args[] = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + ""
			};
		Cursor c = pDB.query(_TABLE, null, where, args, null, null, null, null);
		List<ContentValues> l = cursorToList(c);
		c.close();
		return l;
	}

	/**
	 * The limit "0,1" means offset 0 and count 1, so at most one row with sf_valid 0 for this
	 * operator comes back. There is no ORDER BY, so when several rows match, SQLite picks which
	 * one is returned.
	 */
	public static List<ContentValues> shiftQuery(SQLiteDatabase pDB) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return new ArrayList<ContentValues>();
		}

		Bundle user = UserAuth.getLoginInfo();
		String where = "sf_merchantid = ? AND sf_storeid = ? AND sf_operuser = ? AND sf_valid = ?";
		String args[] = new String[] {
			user.getInt("merchantid") + "",
			user.getInt("storeid") + "",
			user.getString("user"),
			"0"
		};
		Cursor c = pDB.query(_TABLE, null, where, args, null, null, null, "0,1");
		List<ContentValues> l = cursorToList(c);
		c.close();
		return l;

	}

	/**
	 * The match is restricted to the logged-in operator's rows, so an id belonging to another user
	 * gives an empty list.
	 */
	public static List<ContentValues> queryById(SQLiteDatabase pDB, Integer pId) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return new ArrayList<ContentValues>();
		}

		Bundle user = UserAuth.getLoginInfo();
		String where = "sf_merchantid = ? AND sf_storeid = ? AND sf_operuser = ? AND sf_id = ?";
		String args[] = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + "",
				user.getString("user"),
				pId + ""
			};
		Cursor c = pDB.query(_TABLE, null, where, args, null, null, null, "0,1");
		List<ContentValues> l = cursorToList(c);
		c.close();
		return l;
	}

	public static List<ContentValues> queryPrevById(SQLiteDatabase pDB, Integer pId) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return new ArrayList<ContentValues>();
		}

		Bundle user = UserAuth.getLoginInfo();
		// String.valueOf of a non-null Integer is never empty, so only null becomes 0, and sf_id <
		// 0 then matches only negative ids.
		int id = pId != null && String.valueOf(pId).length() > 0 ? pId : 0;
		String where = "sf_merchantid = ? AND sf_storeid = ? AND sf_valid = ? AND sf_id < ?";
		String args[] = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + "",
				"1",
				id + "",
			};
		// Sorting by sf_id DESC with limit 0,1 picks the nearest row below id with sf_valid 1,
		// from any operator. For example, with such rows at ids 3, 5 and 8 and pId 8, the row with
		// id 5 is returned.
		Cursor c = pDB.query(_TABLE, null, where, args, null, null, "sf_id DESC", "0,1");
		List<ContentValues> l = cursorToList(c);
		c.close();
		return l;
	}

	/**
	 * Returns the sf_valid 1 row with the highest sf_id in the store, or an empty list when there
	 * is none.
	 */
	public static List<ContentValues> queryPrev(SQLiteDatabase pDB) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return new ArrayList<ContentValues>();
		}

		Bundle user = UserAuth.getLoginInfo();
		String where = "sf_merchantid = ? AND sf_storeid = ? AND sf_valid = ?";
		String args[] = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + "",
				"1"
		};
		Cursor c = pDB.query(_TABLE, null, where, args, null, null, "sf_id DESC", "0,1");
		List<ContentValues> l = cursorToList(c);
		c.close();
		return l;
	}

	public static Boolean updateById(SQLiteDatabase pDB, ContentValues pValues, Integer pId) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return false;
		}

		Bundle user = UserAuth.getLoginInfo();
		String where = "sf_merchantid = ? AND sf_storeid = ? AND sf_operuser = ?";
		String[] args = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + "",
				user.getString("user")
		};

		if (pId != null) {
			where += " AND sf_id = ?";
			args = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + "",
				user.getString("user"),
				pId + ""
			};
		}
		else {
			// A null pId returns before any update, so the update only touches one id that belongs
			// to this operator.
			return false;
		}

		int affectedRows = pDB.update(_TABLE, pValues, where, args);

		return affectedRows > 0;
	}

	public static Boolean delete(SQLiteDatabase pDB) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return false;
		}

		// Deletes every row for all merchants and stores. It returns false when the table was
		// already empty.
		int affectedRows = pDB.delete(_TABLE, null, null);

		return affectedRows > 0;
	}

	public static Boolean delete(SQLiteDatabase pDB, Integer pId) {
		boolean loginState = UserAuth.validLogin();
		if (loginState == false) {
			return false;
		}

		Bundle user = UserAuth.getLoginInfo();
		String where = "sf_merchantid = ? AND sf_storeid = ? AND sf_operuser = ?";
		String args[] = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + "",
				user.getString("user")
		};

		if (pId != null) {
			where += " AND sf_id = ?";
			args = new String[] {
				user.getInt("merchantid") + "",
				user.getInt("storeid") + "",
				user.getString("user"),
				pId + ""
			};
		}

		// When pId is null, where keeps only the merchant, store and operator terms, so all of the
		// current user's rows in the store are removed.
		int affectedRows = pDB.delete(_TABLE, where, args);

		return affectedRows > 0;
	}

	/**
	 * Has no login check of its own and reads its ids and user from the login bundle. sf_machine
	 * receives the store id, and sf_curtime and sf_addtime both take Function.getDateTime(0,
	 * null).
	 */
	public static ContentValues getStartShiftContentValues() {
		ContentValues cv = new ContentValues();
		Bundle user = UserAuth.getLoginInfo();
		double initDouble = 0D;
		int initInt = 0;
		String initString = "";

		cv.put("sf_merchantid", user.getInt("merchantid"));
		cv.put("sf_storeid", user.getInt("storeid"));
		cv.put("sf_valid", 0);
		cv.put("sf_operuser", user.getString("user"));
		cv.put("sf_machine", user.getInt("storeid"));
		cv.put("sf_shiftno", Function.getShiftNo());
		cv.put("sf_invoice", initInt);
		cv.put("sf_giftamount", initDouble);
		cv.put("sf_bankamount", initDouble);
		cv.put("sf_cashamount", initDouble);
		cv.put("sf_disamount", initDouble);
		cv.put("sf_allamount", initDouble);
		cv.put("sf_currmount", initDouble);
		cv.put("sf_curtime", Function.getDateTime(0, null));
		cv.put("sf_shifttime", initString);
		cv.put("sf_memo", initString);
		cv.put("sf_remark", initString);
		cv.put("sf_addtime", Function.getDateTime(0, null));

		return cv;
	}

	/**
	 * Holds only the columns to change, so identity columns, sf_currmount and sf_curtime keep
	 * their stored values when this map is passed to updateById.
	 */
	public static ContentValues getEndShiftContentValues() {
		ContentValues cv = new ContentValues();
		double initDouble = 0D;
		int initInt = 0;

		cv.put("sf_valid", 1);
		cv.put("sf_invoice", initInt);
		cv.put("sf_giftamount", initDouble);
		cv.put("sf_bankamount", initDouble);
		cv.put("sf_cashamount", initDouble);
		cv.put("sf_disamount", initDouble);
		cv.put("sf_allamount", initDouble);
		cv.put("sf_shifttime", Function.getDateTime(0, null));

		return cv;
	}

	/**
	 * Has no login check, unlike the query methods. It reads rows from the cursor's current
	 * position and leaves the cursor open.
	 */
	public static List<ContentValues> cursorToList(Cursor c) {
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
	 * 从Cursor中获取列值并设置到ContentValues
	 */
	public static ContentValues getContentValues(Cursor c) {
		ContentValues cv = new ContentValues();

		if (c.getColumnIndex("sf_id") != -1) {
			cv.put("sf_id", c.getInt(c.getColumnIndex("sf_id")));
		}

		// sf_merchantid and sf_machine are read with getString, although
		// getStartShiftContentValues writes ints, so the returned maps hold them as String values.
		if (c.getColumnIndex("sf_merchantid") != -1) {
			cv.put("sf_merchantid", c.getString(c.getColumnIndex("sf_merchantid")));
		}

		if (c.getColumnIndex("sf_storeid") != -1) {
			cv.put("sf_storeid", c.getInt(c.getColumnIndex("sf_storeid")));
		}

		if (c.getColumnIndex("sf_valid") != -1) {
			cv.put("sf_valid", c.getInt(c.getColumnIndex("sf_valid")));
		}

		if (c.getColumnIndex("sf_operuser") != -1) {
			cv.put("sf_operuser", c.getString(c.getColumnIndex("sf_operuser")));
		}

		if (c.getColumnIndex("sf_machine") != -1) {
			cv.put("sf_machine", c.getString(c.getColumnIndex("sf_machine")));
		}

		if (c.getColumnIndex("sf_shiftno") != -1) {
			cv.put("sf_shiftno", c.getString(c.getColumnIndex("sf_shiftno")));
		}

		if (c.getColumnIndex("sf_invoice") != -1) {
			cv.put("sf_invoice", c.getInt(c.getColumnIndex("sf_invoice")));
		}

		if (c.getColumnIndex("sf_giftamount") != -1) {
			cv.put("sf_giftamount", c.getDouble(c.getColumnIndex("sf_giftamount")));
		}

		if (c.getColumnIndex("sf_bankamount") != -1) {
			cv.put("sf_bankamount", c.getDouble(c.getColumnIndex("sf_bankamount")));
		}

		if (c.getColumnIndex("sf_cashamount") != -1) {
			cv.put("sf_cashamount", c.getDouble(c.getColumnIndex("sf_cashamount")));
		}
		
		if (c.getColumnIndex("sf_disamount") != -1) {
			cv.put("sf_disamount", c.getDouble(c.getColumnIndex("sf_disamount")));
		}
		
		if (c.getColumnIndex("sf_allamount") != -1) {
			cv.put("sf_allamount", c.getDouble(c.getColumnIndex("sf_allamount")));
		}

		if (c.getColumnIndex("sf_currmount") != -1) {
			cv.put("sf_currmount", c.getDouble(c.getColumnIndex("sf_currmount")));
		}

		if (c.getColumnIndex("sf_curtime") != -1) {
			cv.put("sf_curtime", c.getString(c.getColumnIndex("sf_curtime")));
		}

		if (c.getColumnIndex("sf_shifttime") != -1) {
			cv.put("sf_shifttime", c.getString(c.getColumnIndex("sf_shifttime")));
		}

		if (c.getColumnIndex("sf_memo") != -1) {
			cv.put("sf_memo", c.getString(c.getColumnIndex("sf_memo")));
		}

		if (c.getColumnIndex("sf_remark") != -1) {
			cv.put("sf_remark", c.getString(c.getColumnIndex("sf_remark")));
		}

		if (c.getColumnIndex("sf_addtime") != -1) {
			cv.put("sf_addtime", c.getString(c.getColumnIndex("sf_addtime")));
		}

		return cv;
	}
	
	private static final String _TABLE = "DT_Shift";

}
