/*
 * Reads and writes product rows in the DT_ProductDetail SQLite table, scoped to the merchant and
 * store ids of the current login. Most methods first check UserAuth.validLogin(): with no login,
 * queries return an empty list and writes return false. The checked methods then build a
 * parameterized where clause from UserAuth.getLoginInfo(). Query methods pass their cursor to
 * cursorToList, which turns each row into a ContentValues through getContentValues, and then close
 * the cursor. The class keeps no state between calls; every method is static and takes the
 * database from the caller.
 */
package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;

public class ProductDetail {
    private static final String _TABLE = "DT_ProductDetail";

    public static final int VALUES_SALES = 1; // 商品是否上架 (0否 1是)
    public static final int VALUES_UNSALES = 0; // 商品是否上架 (0否 1是)

    public static final int VALUES_WHOLE_YES = 1; // 商品是否批发
    public static final int VALUES_WHOLE_NO = 0; // 商品是否批发

    public static String getTableName() {
        return _TABLE;
    }


    /**
     * Returns every product of the logged-in merchant and store, the same rows that query(db)
     * returns.
     */
    public static List<ContentValues> queryAll(SQLiteDatabase db) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }

        // Bundle.getInt yields 0 for a missing key, so a login bundle without these keys filters
        // on merchant 0 and store 0 rather than failing.
        Bundle udata = UserAuth.getLoginInfo();

        String whereClause = "pd_merchantid = ? and pd_storeid = ?";
        // The ids are turned into strings because selection arguments are bound as text; SQLite's
        // column affinity still lets them match integer columns.
        String[] whereArgs = new String[]{"" + udata.getInt("merchantid"), "" + udata.getInt("storeid")};

        Cursor c = db.query(_TABLE, null, whereClause, whereArgs, null, null, null);
        List<ContentValues> result = cursorToList(c);
        // The cursor can be closed here because cursorToList has already copied every row into
        // ContentValues, so the returned list stays usable.
        c.close();

        return result;
    }


    /**
     * 获取所有商品 根据商户id
     *
     * @param db
     * @return List<ContentValues>
     */
    public static List<ContentValues> query(SQLiteDatabase db) {
        // With no login this returns an empty list, not null, so callers can iterate or call
        // size() without a check; queryNum relies on this to return 0.
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }

        Bundle udata = UserAuth.getLoginInfo();

        String whereClause = "pd_merchantid = ? and pd_storeid = ?";
        String[] whereArgs = new String[]{"" + udata.getInt("merchantid"), "" + udata.getInt("storeid")};

        Cursor c = db.query(_TABLE, null, whereClause, whereArgs, null, null, null);
        List<ContentValues> result = cursorToList(c);
        c.close();

        return result;
    }


    /**
     * 获取指定条商品 根据商户id 和 商品编码
     *
     * @param db
     * @param pProdcode
     * @return List<ContentValues>
     */
    public static List<ContentValues> query(SQLiteDatabase db, String pProdcode) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }

        Bundle udata = UserAuth.getLoginInfo();

        String whereClause = "pd_merchantid = ? and pd_storeid = ? and pd_prodcode = ?";
        // Matches pd_prodcode exactly; the result is a list because nothing here limits how many
        // rows share a code.
        String[] whereArgs = new String[]{"" + udata.getInt("merchantid"), "" + udata.getInt("storeid"), pProdcode};

        Cursor c = db.query(_TABLE, null, whereClause, whereArgs, null, null, null);
        List<ContentValues> result = cursorToList(c);
        c.close();

        return result;
    }


    /**
     * 获取指定条商品 根据pd id
     *
     * @param db
     * @param id
     * @return List<ContentValues>
     */
    public static List<ContentValues> queryById(SQLiteDatabase db, int id) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }

        Bundle udata = UserAuth.getLoginInfo();

        String whereClause = "pd_merchantid = ? and pd_storeid = ? and pd_id = ?";
        // Even a lookup by row id stays inside the login's merchant and store, so an id that
        // belongs to another store gives an empty list.
        String[] whereArgs = new String[]{"" + udata.getInt("merchantid"), "" + udata.getInt("storeid"), "" + id};

        Cursor c = db.query(_TABLE, null, whereClause, whereArgs, null, null, null);
        List<ContentValues> result = cursorToList(c);
        c.close();

        return result;
    }


    /**
     * 获取指定条商品 根据商品产品名称
     *
     * @param db
     * @param pProdname
     * @return List<ContentValues>
     */
    public static List<ContentValues> queryByProdname(SQLiteDatabase db, String pProdname) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }

        Bundle udata = UserAuth.getLoginInfo();

        String whereClause = "pd_merchantid = ? and pd_storeid = ? and pd_prodname = ?";
        // Exact match on pd_prodname; partial names go through likeQuery instead.
        String[] whereArgs = new String[]{"" + udata.getInt("merchantid"), "" + udata.getInt("storeid"), pProdname};

        Cursor c = db.query(_TABLE, null, whereClause, whereArgs, null, null, null);
        List<ContentValues> result = cursorToList(c);
        c.close();

        return result;
    }


    /**
     * 模糊查询指定条件
     *
     * @param db
     * @param pProduct
     * @return List<ContentValues>
     */
    public static List<ContentValues> likeQuery(SQLiteDatabase db, String pProduct) {
        if (!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }

        Bundle udata = UserAuth.getLoginInfo();

        // Matches rows whose code or name contains the text anywhere. The parentheses keep the OR
        // inside the merchant and store filter, so a hit in another store is never returned.
        String whereClause = "pd_merchantid = ? AND pd_storeid = ? AND (pd_prodcode LIKE ? OR pd_prodname LIKE ?)";
        // Each wrapped copy fills one LIKE placeholder: for pProduct "ab" both become "%ab%". A %
        // or _ in the input also acts as a wildcard, and an empty string matches every row of the
        // store.
        String[] whereArgs = new String[]{"" + udata.getInt("merchantid"), "" + udata.getInt("storeid"),
                "%" + pProduct + "%", "%" + pProduct + "%"};

        Cursor c = db.query(_TABLE, null, whereClause, whereArgs, null, null, null);
        List<ContentValues> result = cursorToList(c);
        c.close();

        return result;
    }


    /**
     * 查询商品数量
     *
     * @param db
     * @return int 所有商品数量
     */
    public static int queryNum(SQLiteDatabase db) {
        // Counts by loading every matching row and taking the list size, so it reads all of the
        // store's products; with no login it returns 0.
        return query(db).size(); // 返回查询结果总数
    }


    /**
     * 更新商品
     *
     * @param db
     * @param values
     * @return boolean
     */
    public static Boolean update(SQLiteDatabase db, ContentValues values, Integer pId, String pProdcode) {
        //更新条件
        if (!UserAuth.validLogin()) {
            return false;
        }

        Bundle udata = UserAuth.getLoginInfo();

        String whereClause = "pd_merchantid = ? and pd_storeid = ?";
        // The third element starts as a placeholder so the array already has room for the id or
        // code condition; it is overwritten below before use.
        String[] whereArgs = new String[]{"" + udata.getInt("merchantid"), "" + udata.getInt("storeid"), ""};

        // pId takes priority: when both keys are given, only the id is matched and pProdcode is
        // ignored.
        if (pId != null) {
            whereClause += " and pd_id = ?";
            whereArgs[whereArgs.length - 1] = "" + pId;

        } else if (pProdcode != null) {
            whereClause += " and pd_prodcode = ?";
            whereArgs[whereArgs.length - 1] = pProdcode;

        } else {
            // With neither key the method returns false without touching the table, whereas delete
            // then falls back to the merchant and store filter alone.
            return false;
        }

        int affect = db.update(_TABLE, values, whereClause, whereArgs);

        // True only when at least one row matched; an unknown id or code gives false.
        return affect > 0 ? true : false;
    }


    /**
     * 删除商品
     *
     * @param db
     * @param pId
     * @param pProdcode
     * @return boolean
     */
    public static Boolean delete(SQLiteDatabase db, Integer pId, String pProdcode) {
        // 删除条件
        if (!UserAuth.validLogin()) {
            return false;
        }

        Bundle udata = UserAuth.getLoginInfo();

        String whereClause = "pd_merchantid = ? and pd_storeid = ?";
        // This two-argument form is kept when neither pId nor pProdcode is given, so the delete
        // then removes every product of the current merchant and store.
        String[] whereArgs = new String[]{"" + udata.getInt("merchantid"), "" + udata.getInt("storeid")};

        // As in update, pId wins over pProdcode when both are set; each branch rebuilds the array
        // so its length matches the three placeholders.
        if (pId != null) {
            whereClause += " and pd_id = ?";
            whereArgs = new String[]{"" + udata.getInt("merchantid"), "" + udata.getInt("storeid"), "" + pId};

        } else if (pProdcode != null) {
            whereClause += " and pd_prodcode = ?";
            whereArgs = new String[]{"" + udata.getInt("merchantid"), "" + udata.getInt("storeid"), "" + pProdcode};
        }

        int affect = db.delete(_TABLE, whereClause, whereArgs);

        return affect > 0 ? true : false;
    }


    /**
     * 删除商品
     *
     * @param db
     * @return boolean
     */
    public static Boolean delete(SQLiteDatabase db) {
        // 删除条件
        if (!UserAuth.validLogin()) {
            return false;
        }

        // A null where clause removes every row in the table, across all merchants and stores; the
        // login check is the only condition.
        int affect = db.delete(_TABLE, null, null);

        return affect > 0 ? true : false;
    }


    /**
     * Copies rows from the cursor's current position onward; a freshly queried cursor sits before
     * the first row, so every row is read. A null cursor yields an empty list, and the caller
     * still closes the cursor.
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
        // Each column is copied only when the cursor has it, since getColumnIndex returns -1 for
        // unknown names; a query that selects fewer columns still works, and the missing keys are
        // simply absent from the map.
        if (pCursor.getColumnIndex("pd_id") != -1) {
            cv.put("pd_id", pCursor.getInt(pCursor.getColumnIndex("pd_id")));
        }

        if (pCursor.getColumnIndex("pd_merchantid") != -1) {
            cv.put("pd_merchantid", pCursor.getInt(pCursor.getColumnIndex("pd_merchantid")));
        }

        if (pCursor.getColumnIndex("pd_storeid") != -1) {
            cv.put("pd_storeid", pCursor.getInt(pCursor.getColumnIndex("pd_storeid")));
        }

        if (pCursor.getColumnIndex("pd_prodtype") != -1) {
            cv.put("pd_prodtype", pCursor.getInt(pCursor.getColumnIndex("pd_prodtype")));
        }

        if (pCursor.getColumnIndex("pd_sales") != -1) {
            cv.put("pd_sales", pCursor.getInt(pCursor.getColumnIndex("pd_sales")));
        }

        if (pCursor.getColumnIndex("pd_prodname") != -1) {
            cv.put("pd_prodname", pCursor.getString(pCursor.getColumnIndex("pd_prodname")));
        }

        if (pCursor.getColumnIndex("pd_prodcode") != -1) {
            cv.put("pd_prodcode", pCursor.getString(pCursor.getColumnIndex("pd_prodcode")));
        }

        if (pCursor.getColumnIndex("pd_unit") != -1) {
            cv.put("pd_unit", pCursor.getInt(pCursor.getColumnIndex("pd_unit")));
        }

        // pd_sellprice, pd_discount, pd_wholeprice and pd_floatwhole are read as doubles; every
        // other numeric column here, pd_fixprice included, is read as an int.
        if (pCursor.getColumnIndex("pd_fixprice") != -1) {
            cv.put("pd_fixprice", pCursor.getInt(pCursor.getColumnIndex("pd_fixprice")));
        }

        if (pCursor.getColumnIndex("pd_fixuser") != -1) {
            cv.put("pd_fixuser", pCursor.getString(pCursor.getColumnIndex("pd_fixuser")));
        }

        if (pCursor.getColumnIndex("pd_sellprice") != -1) {
            cv.put("pd_sellprice", pCursor.getDouble(pCursor.getColumnIndex("pd_sellprice")));
        }

        if (pCursor.getColumnIndex("pd_discount") != -1) {
            cv.put("pd_discount", pCursor.getDouble(pCursor.getColumnIndex("pd_discount")));
        }

        if (pCursor.getColumnIndex("pd_amounttype") != -1) {
            cv.put("pd_amounttype", pCursor.getInt(pCursor.getColumnIndex("pd_amounttype")));
        }

        if (pCursor.getColumnIndex("pd_gift") != -1) {
            cv.put("pd_gift", pCursor.getInt(pCursor.getColumnIndex("pd_gift")));
        }

        if (pCursor.getColumnIndex("pd_cheaptype") != -1) {
            cv.put("pd_cheaptype", pCursor.getInt(pCursor.getColumnIndex("pd_cheaptype")));
        }

        if (pCursor.getColumnIndex("pd_attribute") != -1) {
            cv.put("pd_attribute", pCursor.getString(pCursor.getColumnIndex("pd_attribute")));
        }

        if (pCursor.getColumnIndex("pd_describe") != -1) {
            cv.put("pd_describe", pCursor.getString(pCursor.getColumnIndex("pd_describe")));
        }

        if (pCursor.getColumnIndex("pd_prodimg") != -1) {
            cv.put("pd_prodimg", pCursor.getString(pCursor.getColumnIndex("pd_prodimg")));
        }

        if (pCursor.getColumnIndex("pd_memo") != -1) {
            cv.put("pd_memo", pCursor.getString(pCursor.getColumnIndex("pd_memo")));
        }

        if (pCursor.getColumnIndex("pd_addtime") != -1) {
            cv.put("pd_addtime", pCursor.getString(pCursor.getColumnIndex("pd_addtime")));
        }

        if (pCursor.getColumnIndex("pd_whole") != -1) {
            cv.put("pd_whole", pCursor.getInt(pCursor.getColumnIndex("pd_whole")));
        }

        if (pCursor.getColumnIndex("pd_wholeprice") != -1) {
            cv.put("pd_wholeprice", pCursor.getDouble(pCursor.getColumnIndex("pd_wholeprice")));
        }

        if (pCursor.getColumnIndex("pd_wholeamount") != -1) {
            cv.put("pd_wholeamount", pCursor.getInt(pCursor.getColumnIndex("pd_wholeamount")));
        }

        if (pCursor.getColumnIndex("pd_floatwhole") != -1) {
            cv.put("pd_floatwhole", pCursor.getDouble(pCursor.getColumnIndex("pd_floatwhole")));
        }

        if (pCursor.getColumnIndex("pd_color") != -1) {
            cv.put("pd_color", pCursor.getString(pCursor.getColumnIndex("pd_color")));
        }

        if (pCursor.getColumnIndex("pd_size") != -1) {
            cv.put("pd_size", pCursor.getString(pCursor.getColumnIndex("pd_size")));
        }

        if (pCursor.getColumnIndex("pd_style") != -1) {
            cv.put("pd_style", pCursor.getString(pCursor.getColumnIndex("pd_style")));
        }

        // The keys are the table's own column names, so the map can be passed back to update
        // without renaming.
        return cv;
    }
}
