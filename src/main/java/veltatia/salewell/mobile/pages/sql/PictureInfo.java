/*
 * Reads and clears the picture records in DT_PictureInfo. queryAll selects the rows of the
 * logged-in merchant and store, and cursorToList converts them by calling getContentValues once
 * per row. delete removes every row in the table. Both return early when validLogin fails.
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
 * 图片信息 DT_PictureInfo. Only backed up (CreateSqlFile) and emptied (ClearTableData) on this device.
 */
public class PictureInfo {
	private static final String _TABLE = "DT_PictureInfo";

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
		String where = "pi_merchantid = ? and pi_storeid = ?";
		// The login ids are bound as strings, e.g. storeid 4 becomes "4". Bundle.getInt returns 0
		// for a missing key.
		String[] args = {"" + user.getInt("merchantid"), "" + user.getInt("storeid")};
		// All columns are selected and no order is requested.
		Cursor c = db.query(_TABLE, null, where, args, null, null, null);
		List<ContentValues> data = cursorToList(c);
		// The cursor is closed here because cursorToList leaves it open.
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
		// There is no merchant or store filter, so rows of every store are removed.
		int count = db.delete(_TABLE, null, null);
		return count > 0;
	}

	/**
	 * A null cursor yields an empty list; otherwise each row is visited once.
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
	 * Columns absent from the cursor are skipped.
	 */
	public static ContentValues getContentValues(Cursor c) {
		ContentValues cv = new ContentValues();
		if (c.getColumnIndex("pi_id") != -1)
			cv.put("pi_id", c.getInt(c.getColumnIndex("pi_id")));
		if (c.getColumnIndex("pi_merchantid") != -1)
			cv.put("pi_merchantid", c.getInt(c.getColumnIndex("pi_merchantid")));
		if (c.getColumnIndex("pi_storeid") != -1)
			cv.put("pi_storeid", c.getInt(c.getColumnIndex("pi_storeid")));
		if (c.getColumnIndex("pi_operuser") != -1)
			cv.put("pi_operuser", c.getString(c.getColumnIndex("pi_operuser")));
		// pi_picfrom, pi_fromid, pi_default, pi_pictype and pi_synchronous are read as int.
		// pi_picname, pi_picsrc and pi_picdesc are read as strings.
		if (c.getColumnIndex("pi_picfrom") != -1)
			cv.put("pi_picfrom", c.getInt(c.getColumnIndex("pi_picfrom")));
		if (c.getColumnIndex("pi_fromid") != -1)
			cv.put("pi_fromid", c.getInt(c.getColumnIndex("pi_fromid")));
		if (c.getColumnIndex("pi_default") != -1)
			cv.put("pi_default", c.getInt(c.getColumnIndex("pi_default")));
		if (c.getColumnIndex("pi_picname") != -1)
			cv.put("pi_picname", c.getString(c.getColumnIndex("pi_picname")));
		if (c.getColumnIndex("pi_picsrc") != -1)
			cv.put("pi_picsrc", c.getString(c.getColumnIndex("pi_picsrc")));
		if (c.getColumnIndex("pi_pictype") != -1)
			cv.put("pi_pictype", c.getInt(c.getColumnIndex("pi_pictype")));
		if (c.getColumnIndex("pi_synchronous") != -1)
			cv.put("pi_synchronous", c.getInt(c.getColumnIndex("pi_synchronous")));
		if (c.getColumnIndex("pi_addtime") != -1)
			cv.put("pi_addtime", c.getString(c.getColumnIndex("pi_addtime")));
		if (c.getColumnIndex("pi_picdesc") != -1)
			cv.put("pi_picdesc", c.getString(c.getColumnIndex("pi_picdesc")));
		return cv;
	}
}
