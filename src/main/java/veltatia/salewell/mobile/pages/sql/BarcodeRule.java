/*
 * Stores and reads barcode rule rows in the SQLite table DT_BarcodeRule, each row tagged with a
 * merchant id, a store id, a numeric key and a checked flag. Every read runs a query, turns the
 * cursor into a List of ContentValues through cursorToList and getContentValues, and then closes
 * the cursor. insert, updateByKey, delete and the filtered reads first require
 * UserAuth.validLogin(). The filtered reads and the update also limit rows to the merchantid and
 * storeid taken from the UserAuth.getLoginInfo() Bundle. isUseTemplate builds on query(db, check)
 * to decide whether the rules with keys 1, 2 and 3 are all switched on.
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
 * Every member is static and works only on the SQLiteDatabase passed in, so the class holds no
 * state of its own and callers handle opening, closing and any transaction around these calls.
 */
public class BarcodeRule {

    /** 定义数据带对表名 */
    private static final String _TABLE = "DT_BarcodeRule";

    /** 数据条码 关键字值 */
    public static int VALUE_KEY_STYLE      = 1;                // 款号
    public static int VALUE_KEY_COLOR      = 2;                // 颜色
    public static int VALUE_KEY_SIZE       = 3;                // 尺码
    public static int VALUE_KEY_CUSTOM_ONE = 4;         // 自定义 1
    public static int VALUE_KEY_CUSTOM_TWO = 5;         // 自定义 2
    public static int VALUE_KEY_CUSTOM_THREE = 6;       // 自定义 3


    /** 是否选中 1=是 0=否 */
    public static int VALUE_CHECK_NO = 0;
    public static int VALUE_CHECK_YES = 1;

    /**
     * 获取数据表名称
     *
     * @return String
     */
    public static String getTableName() {
        return BarcodeRule._TABLE;
    }

    /**
     * 是否存表
     *
     * @param db
     * @return
     */
    public static Boolean isTableExists(SQLiteDatabase db) {
        // sqlite_master lists this database's schema objects, so the result is true only when a
        // table with exactly this name has been created, and a missing table gives a count of 0
        // rather than an error.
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
        // Without a login nothing is written and false is returned, the same value as a failed
        // insert, so callers cannot tell the two cases apart.
        if (!UserAuth.validLogin()) {
            return false;
        } else {

            // A null or empty ContentValues is rejected before reaching SQLiteDatabase.insert,
            // which itself returns -1 on failure, mapped to false below.
            if (mValues != null && mValues.size() > 0) {
                // br_merchantid and br_storeid are stored exactly as the caller set them and are
                // not copied from the login, so a row left at the getInsertColumn default of 0 is
                // not matched by the store-scoped queries unless the login also reports 0.
                return db.insert(BarcodeRule.getTableName(), null, mValues) != -1 ? true : false;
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
        // Unlike the filtered overloads there is no login check and no merchant or store filter,
        // so rows of every store in the table come back, in whatever order SQLite yields them.
        Cursor cursor = db.query(BarcodeRule.getTableName(), null, null, null, null, null, null);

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
        // Gives the same result as queryAll: all columns of all rows, unfiltered and unordered.
        Cursor cursor = db.query(BarcodeRule.getTableName(), null, null, null, null, null, null);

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
        // orderBy is passed straight into the ORDER BY clause, for example "br_key ASC"; null
        // leaves the order to SQLite.
        Cursor cursor = db.query(BarcodeRule.getTableName(), null, null, null, null, null, orderBy);

        List<ContentValues> rs = cursorToList(cursor);

        cursor.close();

        return rs;

    }

    /**
     * 返回指定选择状态的规则
     *
     * @param db
     * @param check
     * @return 　List<ContentValues>
     */
    public static List<ContentValues> query(SQLiteDatabase db, int check) {
        // Without a login an empty list is returned rather than null, so callers can iterate the
        // result without a null check.
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        } else {

            Bundle userInfo = UserAuth.getLoginInfo();

            String whereClause = "br_merchantid = ? AND br_storeid = ? AND br_check = ?";

            // Values are bound as strings through the ? placeholders: with merchantid 12, storeid
            // 3 and check 1 the arguments are "12", "3" and "1". Bundle.getInt yields 0 for a
            // missing key, which would then match rows stored with 0.
            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"), "" + check};

            Cursor cursor = db.query(BarcodeRule.getTableName(), null, whereClause, whereArgs, null, null, null);

            List<ContentValues> rs = cursorToList(cursor);

            cursor.close();

            return rs;
        }
    }

    /**
     * 返回指定选择状态的规则 - 排序
     *
     * @param db
     * @param check
     * @param orderBy
     * @return List<ContentValues>
     */
    public static List<ContentValues> query(SQLiteDatabase db, int check, String orderBy) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        } else {

            Bundle userInfo = UserAuth.getLoginInfo();

            String whereClause = "br_merchantid = ? AND br_storeid = ? AND br_check = ?";

            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"), "" + check};

            // Uses the same store and check filter as query(db, check); only the added ORDER BY
            // differs.
            Cursor cursor = db.query(BarcodeRule.getTableName(), null, whereClause, whereArgs, null, null, orderBy);

            List<ContentValues> rs = cursorToList(cursor);

            cursor.close();

            return rs;
        }
    }

    /**
     * 查询指定Key 的条形码
     *
     * @param db
     * @param key
     *            条形码对应Key 的值
     * @return 　List<ContentValues>
     */
    public static List<ContentValues> queryByKey(SQLiteDatabase db, int key) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        } else {

            Bundle userInfo = UserAuth.getLoginInfo();

            // Filters on br_key instead of br_check, so both checked and unchecked rules with that
            // key come back for the current store.
            String whereClause = "br_merchantid = ? AND br_storeid = ? AND br_key = ?";

            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"), "" + key};

            Cursor cursor = db.query(BarcodeRule.getTableName(), null, whereClause, whereArgs, null, null, null);

            List<ContentValues> rs = cursorToList(cursor);

            cursor.close();

            return rs;
        }
    }


    /**
     *
     * 检查条码模板是否可用
     *
     * @param db
     * @return True 可用 False 不可用
     */
    public static Boolean isUseTemplate(SQLiteDatabase db) {
        // Only checked rules of the logged-in store are counted; without a login the list is
        // empty, count stays 0 and the result is false.
        List<ContentValues> rules = BarcodeRule.query(db, BarcodeRule.VALUE_CHECK_YES);

        int count = 0;
        if(rules != null && rules.size() > 0) {
            for (int ii = 0; ii < rules.size(); ii++) {
                // 检查模板是否存在
                if(rules.get(ii).getAsInteger("br_key") == BarcodeRule.VALUE_KEY_STYLE) {
                    ++count;
                } else if(rules.get(ii).getAsInteger("br_key") == BarcodeRule.VALUE_KEY_COLOR) {
                    ++count;
                } else if(rules.get(ii).getAsInteger("br_key") == BarcodeRule.VALUE_KEY_SIZE) {
                    ++count;
                }
            }
        }

        if(rules != null && rules.size() > 0) {
            rules.clear();
        }

        // Exactly three matches are required. Checked keys 1, 2, 3 and 4 give a count of 3 and
        // return true, because keys 4 to 6 are not counted. Keys 1 and 2 alone give 2 and return
        // false. Two rows with key 1 plus keys 2 and 3 give 4 and also return false.
        if(count == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新指定Key 对应的条码规则
     *
     * @param db
     * @param mValues
     * @param key
     * @return　Boolen
     */
    public static Boolean updateByKey(SQLiteDatabase db, ContentValues mValues, int key) {
        if (!UserAuth.validLogin()) {
            return false;
        } else {

            Bundle userInfo = UserAuth.getLoginInfo();

            String whereClause = "br_merchantid = ? AND br_storeid = ? AND br_key = ?";

            String[] whereArgs = {"" + userInfo.getInt("merchantid"), "" + userInfo.getInt("storeid"), "" + key};

            // Only the columns present in mValues are changed, on every row of the current store
            // with that key. The result is true when at least one row changed, and false when none
            // matched, including when no row with that key exists yet.
            int count = db.update(BarcodeRule.getTableName(), mValues, whereClause, whereArgs);

            if (count > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 删除全部条码规则
     *
     * @param db
     * @return Boolen
     */
    public static Boolean delete(SQLiteDatabase db) {
        if (!UserAuth.validLogin()) {
            return false;
        } else {
            // A null where clause removes every row regardless of merchant or store. The result is
            // false when the table was already empty, even though nothing failed.
            int status = db.delete(BarcodeRule.getTableName(), null, null);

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
        // Builds a fresh template with a default for every insertable column, for callers to
        // overwrite and pass to insert. br_id is absent, so its value on insert is left to the
        // table definition.
        ContentValues mValues = new ContentValues();

        mValues.put("br_merchantid", 0);             // 商户 ID
        mValues.put("br_storeid", 0);                // 门店 ID
        mValues.put("br_operuser", "");              // 操作人
        mValues.put("br_key", 0);                    // 条码规则的标示序号
        mValues.put("br_name", "");                  // 条码规则名称
        // New rules start unchecked, so query(db, VALUE_CHECK_YES) and isUseTemplate ignore them
        // until br_check is set to 1.
        mValues.put("br_check", BarcodeRule.VALUE_CHECK_NO);       // 是否启用
        mValues.put("br_length", 0);                 // 长度
        mValues.put("br_addtime", Function.getDateTime(0, null));   // 添加时间
        mValues.put("br_remark", "");                // 备注信息

        return mValues;
    }

    /**
     * 转换游标 为List<ContentValues>
     *
     * @param cursor
     * @return List<ContentValues>
     */
    public static List<ContentValues> cursorToList(Cursor cursor) {
        // Reads forward from the cursor's current position with moveToNext, so a fresh cursor
        // yields every row. The cursor is not closed here; each caller closes it after this
        // returns.
        List<ContentValues> data = new ArrayList<ContentValues>();

        ContentValues item = null;

        // A null cursor yields an empty list, never null.
        if (cursor != null) {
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
        // A column is copied only when the cursor has it, so a cursor built with a narrower
        // projection produces ContentValues holding just those keys. Numeric columns are read with
        // getInt and text columns with getString.
        ContentValues mValue = new ContentValues();

        if (mCur.getColumnIndex("br_id") != -1) {
            mValue.put("br_id", mCur.getInt(mCur.getColumnIndex("br_id")));
        }
        if (mCur.getColumnIndex("br_merchantid") != -1) {
            mValue.put("br_merchantid", mCur.getInt(mCur.getColumnIndex("br_merchantid")));
        }
        if (mCur.getColumnIndex("br_storeid") != -1) {
            mValue.put("br_storeid", mCur.getInt(mCur.getColumnIndex("br_storeid")));
        }
        if (mCur.getColumnIndex("br_operuser") != -1) {
            mValue.put("br_operuser", mCur.getString(mCur.getColumnIndex("br_operuser")));
        }
        if (mCur.getColumnIndex("br_key") != -1) {
            mValue.put("br_key", mCur.getInt(mCur.getColumnIndex("br_key")));
        }
        if (mCur.getColumnIndex("br_name") != -1) {
            mValue.put("br_name", mCur.getString(mCur.getColumnIndex("br_name")));
        }
        if (mCur.getColumnIndex("br_check") != -1) {
            mValue.put("br_check", mCur.getInt(mCur.getColumnIndex("br_check")));
        }
        if (mCur.getColumnIndex("br_length") != -1) {
            mValue.put("br_length", mCur.getInt(mCur.getColumnIndex("br_length")));
        }
        if (mCur.getColumnIndex("br_addtime") != -1) {
            mValue.put("br_addtime", mCur.getString(mCur.getColumnIndex("br_addtime")));
        }
        if (mCur.getColumnIndex("br_remark") != -1) {
            mValue.put("br_remark", mCur.getString(mCur.getColumnIndex("br_remark")));
        }

        return mValue;
    }
}
