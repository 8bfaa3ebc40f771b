/*
 * Keeps the authorization codes of each merchant and store in DT_AuthorizationCode. insert writes
 * a caller-filled ContentValues, which can start from the getInsertColumn template. query and
 * queryAll read the current store's rows, query also filtering on az_valid, and both pass the
 * cursor through cursorToList and getContentValues. One delete removes a single code of the
 * current store; the other removes every row. Each entry point returns false or an empty list when
 * validLogin fails.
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
 * 授权码 DT_AuthorizationCode. Queries and delete(db, code) are limited to the logged-in merchant
 * and store; delete(db) clears the whole table.
 */
public class AuthorizationCode {
	private static final String _TABLE = "DT_AuthorizationCode";

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Inserts one code. Opens no transaction, so it joins the caller's.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		// A null or empty cv returns false without touching the database. Otherwise db.insert
		// returns the new row id, or -1 on failure, and only -1 becomes false.
		return cv != null && cv.size() > 0 ? db.insert(_TABLE, null, cv) != -1 : false;
	}

	/**
	 * 查询当前门店指定状态的授权码
	 * @param db
	 * @param pValid az_valid
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db, int pValid) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle user = UserAuth.getLoginInfo();
		String where = "az_merchantid = ? and az_storeid = ? and az_valid = ?";
		// pValid is bound as text against az_valid, e.g. 1 becomes "1", together with the login's
		// merchant and store.
		String[] args = {"" + user.getInt("merchantid"), "" + user.getInt("storeid"), "" + pValid};
		// Rows come back in ascending az_id order. The cursor is closed after cursorToList has
		// read it.
		Cursor c = db.query(_TABLE, null, where, args, null, null, "az_id asc");
		List<ContentValues> data = cursorToList(c);
		c.close();
		return data;
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle user = UserAuth.getLoginInfo();
		String where = "az_merchantid = ? and az_storeid = ?";
		String[] args = {"" + user.getInt("merchantid"), "" + user.getInt("storeid")};
		// Same merchant and store filter as query, but with no az_valid condition and no ordering.
		Cursor c = db.query(_TABLE, null, where, args, null, null, null);
		List<ContentValues> data = cursorToList(c);
		c.close();
		return data;
	}

	/**
	 * 删除当前门店的指定授权码
	 */
	public static Boolean delete(SQLiteDatabase db, String pCode) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		Bundle user = UserAuth.getLoginInfo();
		String where = "az_merchantid = ? and az_storeid = ? and az_authorcode = ?";
		// pCode is a bound argument, so it is compared literally. A code that exists only under
		// another store removes nothing and returns false.
		String[] args = {"" + user.getInt("merchantid"), "" + user.getInt("storeid"), pCode};
		int count = db.delete(_TABLE, where, args);
		return count > 0;
	}

	/**
	 * Deletes all rows. Also returns false when the table was already empty.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		// Unlike delete(db, code), no merchant, store or code condition applies here.
		int count = db.delete(_TABLE, null, null);
		return count > 0;
	}

	/**
	 * Insert template: merchant and store start at 0 and az_valid at 0, so the caller sets them.
	 */
	public static ContentValues getInsertColumn() {
		ContentValues cv = new ContentValues();
		cv.put("az_merchantid", 0);
		cv.put("az_storeid", 0);
		// Empty strings rather than missing keys, so an insert without overrides still supplies
		// az_operuser and az_authorcode.
		cv.put("az_operuser", "");
		cv.put("az_authorcode", "");
		cv.put("az_valid", 0);
		return cv;
	}

	/**
	 * Visits each row once through moveToNext. A null cursor yields an empty list, and the cursor
	 * is not closed here.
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
	 * Only the six az_ columns are mapped. Any of them absent from the cursor is skipped rather
	 * than causing an error.
	 */
	public static ContentValues getContentValues(Cursor c) {
		ContentValues cv = new ContentValues();
		if (c.getColumnIndex("az_id") != -1)
			cv.put("az_id", c.getInt(c.getColumnIndex("az_id")));
		if (c.getColumnIndex("az_merchantid") != -1)
			cv.put("az_merchantid", c.getInt(c.getColumnIndex("az_merchantid")));
		if (c.getColumnIndex("az_storeid") != -1)
			cv.put("az_storeid", c.getInt(c.getColumnIndex("az_storeid")));
		if (c.getColumnIndex("az_operuser") != -1)
			cv.put("az_operuser", c.getString(c.getColumnIndex("az_operuser")));
		if (c.getColumnIndex("az_authorcode") != -1)
			cv.put("az_authorcode", c.getString(c.getColumnIndex("az_authorcode")));
		if (c.getColumnIndex("az_valid") != -1)
			cv.put("az_valid", c.getInt(c.getColumnIndex("az_valid")));
		return cv;
	}
}
