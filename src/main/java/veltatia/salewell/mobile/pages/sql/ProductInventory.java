/*
 * Stores inventory-check records in the DT_ProductInventory SQLite table and reads them back as
 * ContentValues maps. getInsertColumn builds a row of defaults that a caller fills in and passes
 * to insert. The filtered queries and deleteByOrderid restrict rows to the merchant and store ids
 * of the current login from UserAuth. Each read passes its cursor to cursorToList, which converts
 * the rows through getContentValues, and then closes it. isTableExists lets callers check
 * sqlite_master before using the table.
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

public class ProductInventory {
    private static final String _TABLE = "DT_ProductInventory";

    /**
     * Progress codes written to pi_state; getInsertColumn starts every new record at
     * VALUE_STATE_INIT.
     */
    public static int VALUE_STATE_INIT = 0; // 单据开始
    public static int VALUE_STATE_ON = 5;  // 进行当中
    public static int VALUE_STATE_FINISH = 200; // 已完成

    public static String getTableName() {
        return _TABLE;
    }


    /**
     * 判断 DT_ProductInventory 表是否存在
     *
     * @param db
     */
    public static Boolean isTableExists(SQLiteDatabase db) {
        // The table name is inlined as a quoted literal because it is a fixed constant.
        // sqlite_master lists every schema object, and type='table' excludes indexes, views and
        // triggers with the same name.
        String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'";

        Cursor cursor = db.rawQuery(sql, null);

        // count(*) always yields one row; the counted value decides
        boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();

        return exists;
    }


    /**
     * 插入一条盘点进货
     *
     * @param db
     * @param values
     * @return boolean
     */
    public static Boolean insert(SQLiteDatabase db, ContentValues values) {
        // Unlike the queries, insert does not add merchant or store itself; the values map must
        // already carry them.
        if (!UserAuth.validLogin()) {
            return false;
        }

        // A null map and an empty map are both rejected before any database call.
        if (values == null || values.size() <= 0) {
            return false;
        }

        long rowid = db.insert(_TABLE, null, values);

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that value maps to
        // false here.
        return rowid != -1 ? true : false;
    }


    /**
     * 获取所有条盘点进货
     *
     * @param db
     * @return List<ContentValues>
     */
    public static List<ContentValues> queryAll(SQLiteDatabase db) {
        // Reads every row with no login check and no merchant or store filter, the same rows that
        // query(db) returns.
        Cursor c = db.query(_TABLE, null, null, null, null, null, null);
        List<ContentValues> result = cursorToList(c);
        c.close();

        return result;
    }

    /**
     * 获取所有条盘点进货
     *
     * @param db
     * @return List<ContentValues>
     */
    public static List<ContentValues> query(SQLiteDatabase db) {
        Cursor c = db.query(_TABLE, null, null, null, null, null, null);
        List<ContentValues> result = cursorToList(c);
        c.close();

        return result;
    }


    /**
     * 获取指定条盘点进货 经营订单Id
     *
     * @param db
     * @return List<ContentValues>
     */
    public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }

        Bundle eudata = UserAuth.getLoginInfo();

        String whereClause = "pi_merchantid = ? AND pi_storeid = ? AND pi_orderid = ?";
        // String concatenation turns a null orderid into the text "null", so a null argument looks
        // up that literal instead of failing.
        String[] whereArgs = new String[]{"" + eudata.getInt("merchantid"), "" + eudata.getInt("storeid"), "" + orderid};

        Cursor c = db.query(_TABLE, null, whereClause, whereArgs, null, null, null);
        List<ContentValues> result = cursorToList(c);
        c.close();

        return result;
    }

    /**
     * 获取指定条盘点进货 操作时间段
     *
     * @param db
     * @return List<ContentValues>
     */
    public static List<ContentValues> queryByTime(SQLiteDatabase db, String start, String end) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }

        Bundle eudata = UserAuth.getLoginInfo();

        // Both bounds are inclusive and use SQLite's ordering of the stored values, so start and
        // end must be in the same format as pi_addtime; a record stamped exactly at end is
        // included.
        String whereClause = "pi_merchantid = ? AND pi_storeid = ? AND pi_addtime >= ?  AND pi_addtime <= ?";
        String[] whereArgs = new String[]{"" + eudata.getInt("merchantid"), "" + eudata.getInt("storeid"),
                "" + start, "" + end};

        Cursor c = db.query(_TABLE, null, whereClause, whereArgs, null, null, null);
        List<ContentValues> result = cursorToList(c);
        c.close();

        return result;
    }


    /**
     * 获取指定条 盘点进货 操作人员
     *
     * @param db
     * @return List<ContentValues>
     */
    public static List<ContentValues> queryByOper(SQLiteDatabase db, String oper) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }

        Bundle eudata = UserAuth.getLoginInfo();

        String whereClause = "pi_merchantid = ? AND pi_storeid = ? AND pi_operuser = ?";
        // Matches the operator exactly; an empty string finds rows whose pi_operuser kept the
        // getInsertColumn default.
        String[] whereArgs = new String[]{"" + eudata.getInt("merchantid"), "" + eudata.getInt("storeid"), "" + oper};

        Cursor c = db.query(_TABLE, null, whereClause, whereArgs, null, null, null);

        List<ContentValues> result = cursorToList(c);
        c.close();

        return result;
    }


    /**
     * 清空整个表
     *
     * @param db
     * @return boolean
     */
    public static Boolean delete(SQLiteDatabase db) {
        if (!UserAuth.validLogin()) {
            return false;
        }

        // A null where clause removes every row regardless of merchant or store; false means
        // either the table was already empty or no one is logged in.
        int affect = db.delete(_TABLE, null, null);

        return affect > 0 ? true : false;
    }


    /**
     * 删除指定订单的盘点进货
     *
     * @param db
     * @return boolean
     */
    public static Boolean deleteByOrderid(SQLiteDatabase db, String orderid) {
        if (!UserAuth.validLogin()) {
            return false;
        }

        Bundle eudata = UserAuth.getLoginInfo();

        String whereClause = "pi_merchantid = ? AND pi_storeid = ? AND pi_orderid = ?";
        String[] whereArgs = new String[]{"" + eudata.getInt("merchantid"), "" + eudata.getInt("storeid"), "" + orderid};

        // Removes only this order's rows within the current merchant and store; false means
        // nothing matched or no one is logged in.
        int affect = db.delete(_TABLE, whereClause, whereArgs);

        return affect > 0 ? true : false;

    }


    /**
     * Supplies every insertable column with a default. Merchant and store default to 0, so unless
     * the caller overwrites them, the login-filtered queries find the row only for a login whose
     * ids are 0. pi_addtime is stamped when this method runs, not when insert runs.
     */
    public static ContentValues getInsertColumn() {
        ContentValues cv = new ContentValues();

        cv.put("pi_merchantid", 0);
        cv.put("pi_storeid", 0);
        cv.put("pi_operuser", "");
        cv.put("pi_orderid", "");

        cv.put("pi_state", VALUE_STATE_INIT);

        cv.put("pi_amounttype", 0);
        cv.put("pi_invamount", 0);
        cv.put("pi_floatamount", 0.00);

        cv.put("pi_starttime", "");
        cv.put("pi_endtime", "");

        cv.put("pi_addtime", Function.getDateTime(0, null));
        cv.put("pi_remark", "");

        return cv;
    }

    /**
     * Same conversion as ProductDetail.cursorToList: rows from the current position onward, an
     * empty list for a null cursor, and the caller closes the cursor.
     */
    public static List<ContentValues> cursorToList(Cursor pCursor) {
        List<ContentValues> data = new ArrayList<ContentValues>();
        if (pCursor == null) return data;

        while (pCursor.moveToNext()) {
            data.add(getContentValues(pCursor));
        }

        return data;
    }


    /**
     * 返回对象
     */
    public static ContentValues getContentValues(Cursor pCursor) {
        ContentValues cv = new ContentValues();
        // Columns missing from the cursor are skipped, so the map may hold fewer keys than the
        // table; pi_floatamount is the only column read as a double.
        if (pCursor.getColumnIndex("pi_id") != -1) {
            cv.put("pi_id", pCursor.getInt(pCursor.getColumnIndex("pi_id")));
        }

        if (pCursor.getColumnIndex("pi_merchantid") != -1) {
            cv.put("pi_merchantid", pCursor.getInt(pCursor.getColumnIndex("pi_merchantid")));
        }

        if (pCursor.getColumnIndex("pi_storeid") != -1) {
            cv.put("pi_storeid", pCursor.getInt(pCursor.getColumnIndex("pi_storeid")));
        }

        if (pCursor.getColumnIndex("pi_operuser") != -1) {
            cv.put("pi_operuser", pCursor.getString(pCursor.getColumnIndex("pi_operuser")));
        }

        if (pCursor.getColumnIndex("pi_orderid") != -1) {
            cv.put("pi_orderid", pCursor.getString(pCursor.getColumnIndex("pi_orderid")));
        }

        if (pCursor.getColumnIndex("pi_state") != -1) {
            cv.put("pi_state", pCursor.getInt(pCursor.getColumnIndex("pi_state")));
        }

        if (pCursor.getColumnIndex("pi_amounttype") != -1) {
            cv.put("pi_amounttype", pCursor.getInt(pCursor.getColumnIndex("pi_amounttype")));
        }

        if (pCursor.getColumnIndex("pi_invamount") != -1) {
            cv.put("pi_invamount", pCursor.getInt(pCursor.getColumnIndex("pi_invamount")));
        }

        if (pCursor.getColumnIndex("pi_floatamount") != -1) {
            cv.put("pi_floatamount", pCursor.getDouble(pCursor.getColumnIndex("pi_floatamount")));
        }

        if (pCursor.getColumnIndex("pi_starttime") != -1) {
            cv.put("pi_starttime", pCursor.getString(pCursor.getColumnIndex("pi_starttime")));
        }

        if (pCursor.getColumnIndex("pi_endtime") != -1) {
            cv.put("pi_endtime", pCursor.getString(pCursor.getColumnIndex("pi_endtime")));
        }

        if (pCursor.getColumnIndex("pi_addtime") != -1) {
            cv.put("pi_addtime", pCursor.getString(pCursor.getColumnIndex("pi_addtime")));
        }

        if (pCursor.getColumnIndex("pi_remark") != -1) {
            cv.put("pi_remark", pCursor.getString(pCursor.getColumnIndex("pi_remark")));
        }

        // The keys match the table's column names, so the map has the same shape that insert
        // expects.
        return cv;
    }
}
