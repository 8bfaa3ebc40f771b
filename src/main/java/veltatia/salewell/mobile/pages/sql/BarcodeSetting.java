/*
 * Stores and reads barcode setting rows in DT_BarcodeSetting, each tying a barcode string and a
 * name value to a rule key and a valid flag for one merchant and store. Every read passes a cursor
 * through cursorToList and getContentValues into a List of ContentValues and closes the cursor
 * afterwards. insert, both updates, both deletes and the filtered reads first require
 * UserAuth.validLogin(). The filtered reads, both updates and delete(db, id) also restrict rows to
 * the merchantid and storeid from UserAuth.getLoginInfo(). Lookups group rows by bs_rulekey,
 * optionally narrowed by barcode or validity.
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
 * All members are static; the class works only on the SQLiteDatabase argument and holds no state
 * of its own.
 */
public class BarcodeSetting {

    /** 定义数据带对表名 */
    private static final String _TABLE = "DT_BarcodeSetting";

    /** 定义是否有效 */
    public static int VALUE_VALID_NO = 0;
    /**
     * queryByRuleKey writes the value 1 into its SQL while queryByRulekey binds VALUE_VALID_YES,
     * so the two select the same rows only while this field stays 1.
     */
    public static int VALUE_VALID_YES = 1;

    /**
     * 获取数据表名称
     *
     * @return String
     */
    public static String getTableName() {
        return BarcodeSetting._TABLE;
    }

    /**
     * 是否存表
     *
     * @param db
     * @return
     */
    public static Boolean isTableExists(SQLiteDatabase db) {
        // sqlite_master lists this database's schema, so a missing table gives a count of 0 and
        // false rather than an error from querying the table itself.
        String mSql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'";

        Cursor cursor = db.rawQuery(mSql, null);

        // count(*) 总是返回一行, 需读取计数值
        boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;

        cursor.close();

        if (exists) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 插入记录
     *
     * @param db
     * @param mValues
     * @return Boolen
     */
    public static Boolean insert(SQLiteDatabase db, ContentValues mValues) {
        // The result is false for no login, for null or empty values, and when db.insert reports
        // failure with -1.
        if (!UserAuth.validLogin()) {
            return false;
        } else {

            if (mValues != null && mValues.size() > 0) {
                // bs_merchantid and bs_storeid are written as the caller set them and are not
                // taken from the login, so the store-scoped queries find the row only if they
                // match the current login.
                return db.insert(BarcodeSetting.getTableName(), null, mValues) != -1 ? true : false;
            } else {
                return false;
            }
        }
    }

    /**
     * 返回全部规则内容区
     *
     * @param db
     * @return 　List<ContentValues>
     */
    public static List<ContentValues> queryAll(SQLiteDatabase db) {
        // There is no login check and no merchant or store filter: all rows of all stores come
        // back, unordered.
        Cursor cursor = db.query(BarcodeSetting.getTableName(), null, null, null, null, null, null);

        List<ContentValues> rs = cursorToList(cursor);

        cursor.close();

        return rs;

    }

    /**
     * 返回全部规则内容区
     *
     * @param db
     * @return 　List<ContentValues>
     */
    public static List<ContentValues> query(SQLiteDatabase db) {
        // Gives the same result as queryAll, with no filter and no ordering.
        Cursor cursor = db.query(BarcodeSetting.getTableName(), null, null, null, null, null, null);

        List<ContentValues> rs = cursorToList(cursor);

        cursor.close();

        return rs;

    }

    /**
     * 返回全部规则内容区
     *
     * @param db
     * @param orderBy
     * @return 　List<ContentValues>
     */
    public static List<ContentValues> query(SQLiteDatabase db, String orderBy) {
        // orderBy goes into ORDER BY unchanged, for example "bs_addtime DESC"; null keeps SQLite's
        // order.
        Cursor cursor = db.query(BarcodeSetting.getTableName(), null, null, null, null, null, orderBy);

        List<ContentValues> rs = cursorToList(cursor);

        cursor.close();

        return rs;

    }

    /**
     * 返回指定有效状态的记录
     *
     * @param db
     * @param valid
     *            有效状态的值, 参考 BarcodeSetting.VALUE_VALID_YES BarcodeSetting.VALUE_VALID_NO
     * @return 　List<ContentValues>
     */
    public static List<ContentValues> query(SQLiteDatabase db, int valid) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        } else {

            Bundle userInfo = UserAuth.getLoginInfo();

            String whereClause = "bs_merchantid = ? AND bs_storeid = ? AND bs_valid = ?";

            // valid is bound as text, so VALUE_VALID_YES becomes "1". A merchantid or storeid
            // missing from the login Bundle reads as 0.
            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"), "" + valid};

            Cursor cursor = db.query(BarcodeSetting.getTableName(), null, whereClause, whereArgs, null, null, null);

            List<ContentValues> rs = cursorToList(cursor);

            cursor.close();

            return rs;
        }
    }

    /**
     * 查询对应 bs_rulekey 的条形码
     *
     * 仅查询有效记录, 按添加时间升序
     *
     * @param db
     * @param key
     *            条形码对应Key 的值
     * @return 　List<ContentValues>
     */
    public static List<ContentValues> queryByRuleKey(SQLiteDatabase db, int key) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        } else {

            Bundle userInfo = UserAuth.getLoginInfo();

            // Validity is fixed to 1 in the SQL text rather than bound, and rows come back in
            // ascending order of the stored bs_addtime values, as SQLite compares them.
            String whereClause = "bs_merchantid = ? AND bs_storeid = ? AND bs_valid = 1 AND bs_rulekey = ?";

            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"), "" + key};

            String orderBy = "bs_addtime ASC";

            Cursor cursor = db.query(BarcodeSetting.getTableName(), null, whereClause, whereArgs, null, null, orderBy);

            List<ContentValues> rs = cursorToList(cursor);

            cursor.close();

            return rs;
        }
    }

    /**
     * 查询指定Rulekey 的条形码
     *
     * @param db
     * @param rulekey
     *            条形码对应Key 的值
     * @return 　List<ContentValues>
     */
    public static List<ContentValues> queryByRulekey(SQLiteDatabase db, int rulekey) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        } else {

            Bundle userInfo = UserAuth.getLoginInfo();

            // Returns the same rows as queryByRuleKey while VALUE_VALID_YES is 1, but has no ORDER
            // BY, so their order is not defined.
            String whereClause = "bs_merchantid = ? AND bs_storeid = ? AND bs_rulekey = ? AND bs_valid = ?";

            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"),
                    "" + rulekey, "" + BarcodeSetting.VALUE_VALID_YES};

            Cursor cursor = db.query(BarcodeSetting.getTableName(), null, whereClause, whereArgs, null, null, null);

            List<ContentValues> rs = cursorToList(cursor);

            cursor.close();

            return rs;
        }
    }

    /**
     * 查询是否存在注册的条形码
     *
     * @param db
     * @param rulekey
     *            条形码对应Key 的值
     * @param barcode
     * @return 　List<ContentValues>
     */
    public static List<ContentValues> queryByBarcodeAndRulekey(SQLiteDatabase db, int rulekey, String barcode) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        } else {

            Bundle userInfo = UserAuth.getLoginInfo();

            // There is no bs_valid filter, so a non-empty list means the barcode already exists
            // for that rule key in this store, whether or not the row is currently valid.
            String whereClause = "bs_merchantid = ? AND bs_storeid = ? AND bs_rulekey = ? AND bs_barcode = ?";

            // String concatenation turns a null barcode into the text "null", which then only
            // matches rows storing that literal text.
            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"),
                    "" + rulekey, "" + barcode};

            Cursor cursor = db.query(BarcodeSetting.getTableName(), null, whereClause, whereArgs, null, null, null);

            List<ContentValues> rs = cursorToList(cursor);

            cursor.close();

            return rs;
        }
    }


    /**
     * 更新指定条码对应的条码设置
     *
     * @param db
     * @param mValues
     * @param barcode
     *            指定条码
     * @return　Boolen
     */
    public static Boolean updateByBarcode(SQLiteDatabase db, ContentValues mValues, String barcode) {
        if (!UserAuth.validLogin()) {
            return false;
        } else {

            Bundle userInfo = UserAuth.getLoginInfo();

            // Matches on the barcode alone, so every row of the current store with that barcode is
            // changed, across all rule keys. The result is true when at least one row changed.
            String whereClause = "bs_merchantid = ? AND bs_storeid = ? AND bs_barcode = ?";

            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"), "" + barcode};

            int count = db.update(BarcodeSetting.getTableName(), mValues, whereClause, whereArgs);

            if (count > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 更新指定ID 对应的条码设置
     * @param db
     * @param mValues
     * @param id
     * @return
     */
    public static Boolean updateById(SQLiteDatabase db, ContentValues mValues, int id) {
        if (!UserAuth.validLogin()) {
            return false;
        } else {
            Bundle userInfo = UserAuth.getLoginInfo();

            // bs_id is combined with the store filter, so an id that belongs to another merchant
            // or store updates nothing and returns false.
            String whereClause = "bs_merchantid = ? AND bs_storeid = ? AND bs_id = ?";

            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"),
                    "" + id};

            int count = db.update(BarcodeSetting.getTableName(), mValues, whereClause, whereArgs);

            if (count > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 删除全部条码设置
     *
     * @param db
     * @return Boolen
     */
    public static Boolean delete(SQLiteDatabase db) {
        if (!UserAuth.validLogin()) {
            return false;
        } else {
            // Removes every row of every merchant and store. The result is false when the table
            // was already empty.
            int status = db.delete(BarcodeSetting.getTableName(), null, null);

            if (status > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 删除指定ID 条码设置
     *
     * @param db
     * @param id 条码设置ID
     * @return Boolen
     */
    public static Boolean delete(SQLiteDatabase db, int id) {
        if (!UserAuth.validLogin()) {
            return false;
        } else {

            Bundle userInfo = UserAuth.getLoginInfo();

            String whereClause = "bs_merchantid = ? AND bs_storeid = ? AND bs_id = ?";

            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"),
                    "" + id};

            // Scoped like updateById, so the result is false both when the id does not exist and
            // when it belongs to another store.
            int status = db.delete(getTableName(), whereClause, whereArgs);

            if (status > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 获取插入的数据表单
     *
     * @return ContentValues
     */
    public static ContentValues getInsertColumn() {
        // Builds a template with defaults for every column except bs_id, for callers to overwrite
        // before calling insert.
        ContentValues mValues = new ContentValues();

        mValues.put("bs_merchantid", 0);             // 商户 ID
        mValues.put("bs_storeid", 0);                // 门店 ID
        mValues.put("bs_operuser", "");              // 操作人
        mValues.put("bs_rulekey", 0);                // 条形码对应规则序号
        mValues.put("bs_barcode", "");               // 条码
        mValues.put("bs_name", "");                  // 值
        // New settings start invalid, so queryByRuleKey, queryByRulekey and query(db,
        // VALUE_VALID_YES) skip them until bs_valid is set to 1. queryByBarcodeAndRulekey still
        // finds them.
        mValues.put("bs_valid", VALUE_VALID_NO);     // 是否有效
        mValues.put("bs_addtime", Function.getDateTime(0, null));   // 添加时间
        mValues.put("bs_remark", "");                // 备注信息

        return mValues;
    }

    /**
     * 转换游标 为List<ContentValues>
     *
     * @param cursor
     * @return List<ContentValues>
     */
    public static List<ContentValues> cursorToList(Cursor cursor) {
        List<ContentValues> data = new ArrayList<ContentValues>();

        ContentValues item = null;

        // A null cursor yields an empty list, never null.
        if (cursor != null) {
            // Advances from the current position with moveToNext and leaves the cursor open; the
            // calling query method closes it.
            while (cursor.moveToNext()) {
                item = getContentValues(cursor);
                data.add(item);
            }
            return data;

        } else {
            return data;
        }
    }

    /**
     * 获取游标中的内容区
     *
     * @param mCur
     *            游标对象
     * @return ContentValues
     */
    public static ContentValues getContentValues(Cursor mCur) {
        // A column is copied only when the cursor has it. bs_barcode, bs_name, bs_operuser,
        // bs_addtime and bs_remark are read as strings; the ids, the rule key and the valid flag
        // are read as ints.
        ContentValues mValue = new ContentValues();

        if (mCur.getColumnIndex("bs_id") != -1) {
            mValue.put("bs_id", mCur.getInt(mCur.getColumnIndex("bs_id")));
        }
        if (mCur.getColumnIndex("bs_merchantid") != -1) {
            mValue.put("bs_merchantid", mCur.getInt(mCur.getColumnIndex("bs_merchantid")));
        }
        if (mCur.getColumnIndex("bs_storeid") != -1) {
            mValue.put("bs_storeid", mCur.getInt(mCur.getColumnIndex("bs_storeid")));
        }
        if (mCur.getColumnIndex("bs_operuser") != -1) {
            mValue.put("bs_operuser", mCur.getString(mCur.getColumnIndex("bs_operuser")));
        }
        if (mCur.getColumnIndex("bs_rulekey") != -1) {
            mValue.put("bs_rulekey", mCur.getInt(mCur.getColumnIndex("bs_rulekey")));
        }
        if (mCur.getColumnIndex("bs_barcode") != -1) {
            mValue.put("bs_barcode", mCur.getString(mCur.getColumnIndex("bs_barcode")));
        }
        if (mCur.getColumnIndex("bs_name") != -1) {
            mValue.put("bs_name", mCur.getString(mCur.getColumnIndex("bs_name")));
        }
        if (mCur.getColumnIndex("bs_valid") != -1) {
            mValue.put("bs_valid", mCur.getInt(mCur.getColumnIndex("bs_valid")));
        }
        if (mCur.getColumnIndex("bs_addtime") != -1) {
            mValue.put("bs_addtime", mCur.getString(mCur.getColumnIndex("bs_addtime")));
        }
        if (mCur.getColumnIndex("bs_remark") != -1) {
            mValue.put("bs_remark", mCur.getString(mCur.getColumnIndex("bs_remark")));
        }

        return mValue;
    }
}
