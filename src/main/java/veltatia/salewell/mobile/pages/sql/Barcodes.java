/*
 * Static data-access helpers for the DT_Barcodes SQLite table: each method takes an already open
 * SQLiteDatabase, runs one query, insert, update or delete on it, and returns either a list of
 * rows or a success flag. Every read goes through cursorToList, which walks the cursor and turns
 * each row into a ContentValues via getContentValues; the calling method then closes the cursor.
 * The filtered reads, the update and the keyed delete check UserAuth.validLogin() first and limit
 * rows to the merchant and store taken from UserAuth.getLoginInfo(). The unfiltered reads skip the
 * login check. getInsertColumn supplies a default row for callers to fill in before passing it to
 * insert.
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

public class Barcodes {
	private static final String _TABLE = "DT_Barcodes";
	
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * 检查表是否存在
	 * @param db
	 * @return
	 */
	public static Boolean isTableExists(SQLiteDatabase db) {
		// sqlite_master holds one row per schema object, so the count is nonzero only when a table
		// with this name has been created.
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'";
		Cursor c =  db.rawQuery(sql, null);
		// count(*) 总是返回一行，需读取计数值
		boolean exists = c.moveToFirst() && c.getInt(0) > 0;
		// The cursor is closed before returning, because callers only receive the boolean and have
		// no way to close it.
		c.close();
		return exists;
	}
	/**
	 * 插入一条记录
	 * @param db
	 * @return
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values) {
		// Insert is refused when no user is logged in, but the row is not scoped here: the caller
		// must set bc_merchantid and bc_storeid in values itself.
		if (!UserAuth.validLogin()) {
			return false;
		}
		// An empty or null map is rejected up front, so an insert with no columns is never
		// attempted.
		if (values == null || values.size() <= 0) {
			return false;
		}
		// SQLiteDatabase.insert returns the new row id, or -1 on error, so true means the row was
		// written.
		return db.insert(_TABLE, null, values) != -1;
	}
	/**
	 * 获取所有记录
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		// Reads every row with no login check and no merchant or store filter, so rows of all
		// stores in the local table come back.
		Cursor c = db.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues > data = cursorToList(c);
		c.close();
		return data;
	}
	/**
	 * 获取所有记录
	 * @param db
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		// Runs the same unfiltered, unordered query as queryAll.
		Cursor c = db.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues > data = cursorToList(c);
		c.close();
		return data;
	}
    /**
     * 按排序获取所有记录
     * @param db
     * @return
     */
    public static List<ContentValues> query(SQLiteDatabase db, String orderBy) {
        // orderBy is passed straight through as the ORDER BY clause; null leaves the row order to
        // SQLite.
        Cursor c = db.query(_TABLE, null, null, null, null, null, orderBy);
        List<ContentValues > data = cursorToList(c);
        c.close();
        return data;
    }
	/**
	 * 按有效状态获取记录
	 * @param db
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db, int valid) {
		if (!UserAuth.validLogin()) {
			// An empty list, not null, is returned without a login, so callers can iterate the
			// result without a null check.
			return new ArrayList<>();
		}
		Bundle info = UserAuth.getLoginInfo();
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_valid = ?";
		// Binding arguments are strings, so the ints are joined with "": merchant 12, store 3 and
		// valid 1 bind as {"12", "3", "1"}.
		String[] whereArgs = {
				info.getInt("merchantid") + "",
				info.getInt("storeid") + "",
				valid + "",
		};
		Cursor c = db.query(_TABLE, null, where, whereArgs, null, null, null);
		List<ContentValues > data = cursorToList(c);
		c.close();
		return data;
	}
    /**
     * 按有效状态获取记录
     * @param db
     * @return
     */
    public static List<ContentValues> query(SQLiteDatabase db, int valid, String orderBy) {
        if (!UserAuth.validLogin()) {
            // Same login gate and merchant, store and bc_valid filter as query(db, valid), but the
            // rows are sorted by orderBy.
            return new ArrayList<>();
        }
        Bundle info = UserAuth.getLoginInfo();
        String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_valid = ?";
        String[] whereArgs = {
                info.getInt("merchantid") + "",
                info.getInt("storeid") + "",
                valid + "",
        };
        Cursor c = db.query(_TABLE, null, where, whereArgs, null, null, orderBy);
        List<ContentValues > data = cursorToList(c);
        c.close();
        return data;
    }
	/**
	 * 根据商品编号获取记录
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryByProdcode(SQLiteDatabase db, String prodcode) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<>();
		}
		Bundle info = UserAuth.getLoginInfo();
		// Exact match on bc_prodcode inside the current merchant and store; several rows can share
		// one prodcode, so the result is a list.
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_prodcode = ?";
		String[] whereArgs = {
				info.getInt("merchantid") + "",
				info.getInt("storeid") + "",
				prodcode + "",
		};
		Cursor c = db.query(_TABLE, null, where, whereArgs, null, null, null);
		List<ContentValues > data = cursorToList(c);
		c.close();
		return data;
	}
	/**
	 * 根据商品编号前缀获取记录
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryLikeProdcode(SQLiteDatabase db, String prodcode) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<>();
		}
		Bundle info = UserAuth.getLoginInfo();
		// LIKE with a trailing % gives a prefix match: "A10" finds "A10" and "A105" but not
		// "XA10". Any % or _ inside prodcode also acts as a wildcard.
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_prodcode LIKE ?";
		String[] whereArgs = {
				info.getInt("merchantid") + "",
				info.getInt("storeid") + "",
				prodcode + "%",
		};
		Cursor c = db.query(_TABLE, null, where, whereArgs, null, null, null);
		List<ContentValues > data = cursorToList(c);
		c.close();
		return data;
	}
	/**
	 * 根据商品编号修改记录
	 * @param db
	 * @return
	 */
	public static Boolean updateByProdcode(SQLiteDatabase db, ContentValues values, String prodcode) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		Bundle info = UserAuth.getLoginInfo();
		// Only the columns present in values are changed, and only in rows of the current merchant
		// and store with this prodcode.
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_prodcode = ?";
		String[] whereArgs = {
				info.getInt("merchantid") + "",
				info.getInt("storeid") + "",
				prodcode + "",
		};
		int count = db.update(_TABLE, values, where, whereArgs);
		// update returns the number of rows changed, so false covers both a missing login and no
		// matching row.
		return count > 0 ? true : false;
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
		// Removes every row of every merchant and store; false is also returned when the table was
		// already empty.
		int count = db.delete(_TABLE, null, null);
		return count > 0 ? true : false;
	}
	/**
	 * 按商品编号删除
	 * @param db
	 * @return
	 */
	public static Boolean deleteByBarcode(SQLiteDatabase db, String prodcode) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		Bundle info = UserAuth.getLoginInfo();
		// Rows are matched on bc_prodcode within the current merchant and store, the same filter
		// as updateByProdcode.
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_prodcode = ?";
		String[] whereArgs = {
				info.getInt("merchantid") + "",
				info.getInt("storeid") + "",
				prodcode + "",
		};
		int count = db.delete(_TABLE, where, whereArgs);
		return count > 0 ? true : false;
	}
    /**
     * 来源:初始化
     */
    public static int VALUE_FROM_INIT = 0;
    /**
     * 来源:采购
     */
    public static int VALUE_FROM_PURCHASE = 1;
    /**
     * 来源:自定义
     */
    public static int VALUE_FROM_DEFINED = 2;
	/**
	 * 获取插入记录时各字段的默认值
	 * @return
	 */
	public static ContentValues getInsertColumn() {
		// A new map is built on each call, so callers can change it freely. Merchant and store
		// default to 0 and must be overwritten before insert, or query(db, valid) and the prodcode
		// methods will not find the row.
		ContentValues initialValues = new ContentValues();
		initialValues.put("bc_merchantid", 0);
		initialValues.put("bc_storeid", 0);
		initialValues.put("bc_from", VALUE_FROM_INIT);
		initialValues.put("bc_operuser", "");
		initialValues.put("bc_prodcode", "");
		initialValues.put("bc_prodname", "");
		initialValues.put("bc_barcodestyle", "");
		initialValues.put("bc_barcodecolor", "");
		initialValues.put("bc_barcodesize", "");
		initialValues.put("bc_barcodeone", "");
		initialValues.put("bc_barcodetwo", "");
		initialValues.put("bc_barcodethree", "");
		initialValues.put("bc_namestyle", "");
		initialValues.put("bc_namecolor", "");
		initialValues.put("bc_namesize", "");
		initialValues.put("bc_nameone", "");
		initialValues.put("bc_nametwo", "");
		initialValues.put("bc_namethree", "");
		// New rows start with VALUE_VALID_NO, so query(db, VALUE_VALID_YES) skips them until
		// bc_valid is updated.
		initialValues.put("bc_valid", VALUE_VALID_NO);
		// bc_addtime is computed when this map is built, not when it is inserted.
		initialValues.put("bc_addtime", Function.getDateTime(0, null));
		initialValues.put("bc_remark", "");
		return initialValues;
	}

    /**
     * 记录有效:无效
     */
    public static int VALUE_VALID_NO = 0;
    /**
     * 记录有效:有效
     */
    public static int VALUE_VALID_YES = 1;

	/**
	 * cursor转换成ContentValues
	 * @param c
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor c) {
		// A null cursor yields an empty list. The loop starts from the cursor's current position
		// and does not close the cursor, which stays the caller's job.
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
	 * @param c
	 * @return
	 */
	public static ContentValues getContentValues(Cursor c) {
		ContentValues values = new ContentValues();
		// Each column is copied only if the cursor's projection includes it, so a query over a
		// subset of columns gives partial maps. Integer columns are read with getInt and text
		// columns with getString.
		if (c.getColumnIndex("bc_id") != -1) {
			values.put("bc_id", c.getInt(c.getColumnIndex("bc_id")));
		}
		if (c.getColumnIndex("bc_merchantid") != -1) {
			values.put("bc_merchantid", c.getInt(c.getColumnIndex("bc_merchantid")));
		}
		if (c.getColumnIndex("bc_storeid") != -1) {
			values.put("bc_storeid", c.getInt(c.getColumnIndex("bc_storeid")));
		}
		if (c.getColumnIndex("bc_from") != -1) {
			values.put("bc_from", c.getInt(c.getColumnIndex("bc_from")));
		}
		if (c.getColumnIndex("bc_operuser") != -1) {
			values.put("bc_operuser", c.getString(c.getColumnIndex("bc_operuser")));
		}
		if (c.getColumnIndex("bc_prodcode") != -1) {
			values.put("bc_prodcode", c.getString(c.getColumnIndex("bc_prodcode")));
		}
		if (c.getColumnIndex("bc_prodname") != -1) {
			values.put("bc_prodname", c.getString(c.getColumnIndex("bc_prodname")));
		}
		if (c.getColumnIndex("bc_barcodestyle") != -1) {
			values.put("bc_barcodestyle", c.getString(c.getColumnIndex("bc_barcodestyle")));
		}
		if (c.getColumnIndex("bc_barcodecolor") != -1) {
			values.put("bc_barcodecolor", c.getString(c.getColumnIndex("bc_barcodecolor")));
		}
		if (c.getColumnIndex("bc_barcodesize") != -1) {
			values.put("bc_barcodesize", c.getString(c.getColumnIndex("bc_barcodesize")));
		}
		if (c.getColumnIndex("bc_barcodeone") != -1) {
			values.put("bc_barcodeone", c.getString(c.getColumnIndex("bc_barcodeone")));
		}
		if (c.getColumnIndex("bc_barcodetwo") != -1) {
			values.put("bc_barcodetwo", c.getString(c.getColumnIndex("bc_barcodetwo")));
		}
		if (c.getColumnIndex("bc_barcodethree") != -1) {
			values.put("bc_barcodethree", c.getString(c.getColumnIndex("bc_barcodethree")));
		}
		if (c.getColumnIndex("bc_namestyle") != -1) {
			values.put("bc_namestyle", c.getString(c.getColumnIndex("bc_namestyle")));
		}
		if (c.getColumnIndex("bc_namecolor") != -1) {
			values.put("bc_namecolor", c.getString(c.getColumnIndex("bc_namecolor")));
		}
		if (c.getColumnIndex("bc_namesize") != -1) {
			values.put("bc_namesize", c.getString(c.getColumnIndex("bc_namesize")));
		}
		if (c.getColumnIndex("bc_nameone") != -1) {
			values.put("bc_nameone", c.getString(c.getColumnIndex("bc_nameone")));
		}
		if (c.getColumnIndex("bc_nametwo") != -1) {
			values.put("bc_nametwo", c.getString(c.getColumnIndex("bc_nametwo")));
		}
		if (c.getColumnIndex("bc_namethree") != -1) {
			values.put("bc_namethree", c.getString(c.getColumnIndex("bc_namethree")));
		}
		if (c.getColumnIndex("bc_valid") != -1) {
			values.put("bc_valid", c.getInt(c.getColumnIndex("bc_valid")));
		}
		if (c.getColumnIndex("bc_addtime") != -1) {
			values.put("bc_addtime", c.getString(c.getColumnIndex("bc_addtime")));
		}
		if (c.getColumnIndex("bc_remark") != -1) {
			values.put("bc_remark", c.getString(c.getColumnIndex("bc_remark")));
		}
		return values;
	}

}
