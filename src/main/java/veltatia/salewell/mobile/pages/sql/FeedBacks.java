/*
 * Reads and clears the feedback rows in DT_FeedBacks. queryAll selects the rows of the logged-in
 * merchant and store, and cursorToList turns them into a list by calling getContentValues once per
 * row. delete removes every row. Both return early when validLogin fails.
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
 * 意见反馈 DT_FeedBacks. Only backed up (CreateSqlFile) and emptied (ClearTableData) on this device.
 */
public class FeedBacks {
	private static final String _TABLE = "DT_FeedBacks";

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
		String where = "fb_merchantid = ? and fb_storeid = ?";
		// Ids are bound as strings, e.g. merchantid 7 and storeid 2 become {"7","2"}.
		String[] args = {"" + user.getInt("merchantid"), "" + user.getInt("storeid")};
		Cursor c = db.query(_TABLE, null, where, args, null, null, null);
		List<ContentValues> data = cursorToList(c);
		// The cursor is closed only after cursorToList has consumed every row.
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
		// With no where clause this empties the table for all merchants and stores.
		int count = db.delete(_TABLE, null, null);
		return count > 0;
	}

	/**
	 * A null cursor gives an empty list, never null.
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
	 * Columns missing from the cursor are skipped. fb_content and fb_addtime are kept as raw
	 * strings.
	 */
	public static ContentValues getContentValues(Cursor c) {
		ContentValues cv = new ContentValues();
		if (c.getColumnIndex("fb_id") != -1)
			cv.put("fb_id", c.getInt(c.getColumnIndex("fb_id")));
		if (c.getColumnIndex("fb_merchantid") != -1)
			cv.put("fb_merchantid", c.getInt(c.getColumnIndex("fb_merchantid")));
		if (c.getColumnIndex("fb_storeid") != -1)
			cv.put("fb_storeid", c.getInt(c.getColumnIndex("fb_storeid")));
		if (c.getColumnIndex("fb_operuser") != -1)
			cv.put("fb_operuser", c.getString(c.getColumnIndex("fb_operuser")));
		if (c.getColumnIndex("fb_content") != -1)
			cv.put("fb_content", c.getString(c.getColumnIndex("fb_content")));
		if (c.getColumnIndex("fb_addtime") != -1)
			cv.put("fb_addtime", c.getString(c.getColumnIndex("fb_addtime")));
		return cv;
	}
}
