/*
 * Static helpers for the DT_CompanyInfo table. query returns all rows whose ci_valid is 1 and
 * needs no login. queryById returns the row whose ci_id equals the logged-in merchant id. delete
 * removes every row after a login check. Both reads turn their cursor into a list of ContentValues
 * through cursorToList and getContentValues, then close the cursor themselves.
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
 * 公司信息表
 */
public class CompanyInfo {
	private static final String _TABLE = "DT_CompanyInfo";
	
	public static String getTableName() {
		return _TABLE;
	}
	
	public static List<ContentValues> query(SQLiteDatabase db) {
		// 有效 1
		String where = "ci_valid = ?";
		// The flag is bound as the string "1", so only rows with ci_valid equal to 1 are returned,
		// and rows of every merchant are included.
		String[] whereArgs = {"1"};
		Cursor c = db.query(_TABLE, null, where, whereArgs, null, null, null);
		List<ContentValues > data = cursorToList(c);
		c.close();
		return data;
	}
	
	/**
	 * 按当前登录商户编号查询记录
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryById(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<>();
		}
		Bundle info = UserAuth.getLoginInfo();
		// ci_id, not ci_merchantid, is compared with the login's merchantid, so merchantid 12
		// binds as "12" and returns the company row whose id is 12.
		String where = "ci_id = ?";
		String[] whereArgs = {
			info.getInt("merchantid") + ""
		};
		Cursor c = db.query(_TABLE, null, where, whereArgs, null, null, null);
		List<ContentValues > data = cursorToList(c);
		c.close();
		return data;
	}
	
	/**
	 * 删除所有记录
	 * @param db
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		// Removes all company rows regardless of merchant; false also results when the table was
		// already empty.
		int count = db.delete(_TABLE, null, null);
		return count > 0 ? true : false;
	}
	
	/**
	 * cursor转换成ContentValues
	 * @param c
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor c) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		// A null cursor gives an empty list. Rows are read with moveToNext from the cursor's
		// current position, and closing the cursor is left to the caller.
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
	 * cursor转换数据
	 * @param c
	 * @return
	 */
	public static ContentValues getContentValues(Cursor c) {
		ContentValues values = new ContentValues();
		// Columns are copied only when present in the cursor. ci_id, ci_sex, ci_valid,
		// ci_merchantid and ci_software are read as int, ci_signamount as double, and the rest as
		// strings.
		if (c.getColumnIndex("ci_id") != -1) {
			values.put("ci_id", c.getInt(c.getColumnIndex("ci_id")));
		}
		if (c.getColumnIndex("ci_company") != -1) {
			values.put("ci_company", c.getString(c.getColumnIndex("ci_company")));
		}
		if (c.getColumnIndex("ci_companytype") != -1) {
			values.put("ci_companytype", c.getString(c.getColumnIndex("ci_companytype")));
		}
		if (c.getColumnIndex("ci_signcode") != -1) {
			values.put("ci_signcode", c.getString(c.getColumnIndex("ci_signcode")));
		}
		if (c.getColumnIndex("ci_signamount") != -1) {
			values.put("ci_signamount", c.getDouble(c.getColumnIndex("ci_signamount")));
		}
		if (c.getColumnIndex("ci_signdate") != -1) {
			values.put("ci_signdate", c.getString(c.getColumnIndex("ci_signdate")));
		}
		if (c.getColumnIndex("ci_contact") != -1) {
			values.put("ci_contact", c.getString(c.getColumnIndex("ci_contact")));
		}
		if (c.getColumnIndex("ci_sex") != -1) {
			values.put("ci_sex", c.getInt(c.getColumnIndex("ci_sex")));
		}
		if (c.getColumnIndex("ci_mobile") != -1) {
			values.put("ci_mobile", c.getString(c.getColumnIndex("ci_mobile")));
		}
		if (c.getColumnIndex("ci_phone") != -1) {
			values.put("ci_phone", c.getString(c.getColumnIndex("ci_phone")));
		}
		if (c.getColumnIndex("ci_fax") != -1) {
			values.put("ci_fax", c.getString(c.getColumnIndex("ci_fax")));
		}
		if (c.getColumnIndex("ci_email") != -1) {
			values.put("ci_email", c.getString(c.getColumnIndex("ci_email")));
		}
		if (c.getColumnIndex("ci_address") != -1) {
			values.put("ci_address", c.getString(c.getColumnIndex("ci_address")));
		}
		if (c.getColumnIndex("ci_valid") != -1) {
			values.put("ci_valid", c.getInt(c.getColumnIndex("ci_valid")));
		}
		if (c.getColumnIndex("ci_merchantid") != -1) {
			values.put("ci_merchantid", c.getInt(c.getColumnIndex("ci_merchantid")));
		}
		if (c.getColumnIndex("ci_serverip") != -1) {
			values.put("ci_serverip", c.getString(c.getColumnIndex("ci_serverip")));
		}
		if (c.getColumnIndex("ci_contractimg") != -1) {
			values.put("ci_contractimg", c.getString(c.getColumnIndex("ci_contractimg")));
		}
		if (c.getColumnIndex("ci_software") != -1) {
			values.put("ci_software", c.getInt(c.getColumnIndex("ci_software")));
		}
		if (c.getColumnIndex("ci_effective") != -1) {
			values.put("ci_effective", c.getString(c.getColumnIndex("ci_effective")));
		}
		if (c.getColumnIndex("ci_expiration") != -1) {
			values.put("ci_expiration", c.getString(c.getColumnIndex("ci_expiration")));
		}
		if (c.getColumnIndex("ci_addtime") != -1) {
			values.put("ci_addtime", c.getString(c.getColumnIndex("ci_addtime")));
		}
		if (c.getColumnIndex("ci_relus") != -1) {
			values.put("ci_relus", c.getString(c.getColumnIndex("ci_relus")));
		}
		if (c.getColumnIndex("ci_describe") != -1) {
			values.put("ci_describe", c.getString(c.getColumnIndex("ci_describe")));
		}
		return values;
	}
}
