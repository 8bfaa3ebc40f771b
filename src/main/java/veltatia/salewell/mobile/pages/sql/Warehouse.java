/*
 * Reads and writes DT_Warehouse rows for the logged-in user's merchant and store, through static
 * helpers over a SQLiteDatabase the caller supplies. Every method that touches the database first
 * checks UserAuth.validLogin(). All of them except delete(db) then take merchantid and storeid
 * from UserAuth.getLoginInfo() and add both to the filter, so rows of other stores are neither
 * read nor changed. Each query passes its cursor to cursorToList, which turns every row into a
 * ContentValues through getContentValues, and then closes the cursor. Without a login, queries
 * return an empty list and writes return false.
 */
package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;

public class Warehouse
{
    
    /**
     * The single table name used by every statement in this class; getTableName hands it to other
     * callers.
     */
    private static final String _TABLE = "DT_Warehouse";
    
    public static String getTableName()
    {
        return _TABLE;
    }
    
    /**
     * 查询全部
     * @param db
     * @return
     */
    public static List<ContentValues> queryAll(SQLiteDatabase db)
    {
        // Without a login there is no merchant or store to filter on, so an empty list is returned
        // before the database is touched.
        if (UserAuth.validLogin() == false){
            return new ArrayList<ContentValues>();
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        // A null projection selects every column, so getContentValues finds and copies each column
        // it knows.
        String[] columns = null;
        String selection = "wh_merchantid = ? and wh_storeid = ?";
        // selectionArgs is a String array, so the integer ids are turned into text with + ""
        // before binding.
        String[] selectionArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + ""};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        // The list is fully built before the cursor is closed, so the returned ContentValues stay
        // usable after close.
        Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
        List<ContentValues> resultList = Warehouse.cursorToList(cursor);
        cursor.close();
        return resultList;
    }
    
    /**
     * Runs the same filter as queryAll and returns every column of every row for the current
     * merchant and store.
     */
    public static List<ContentValues> query(SQLiteDatabase db)
    {
        if (UserAuth.validLogin() == false){
            return new ArrayList<ContentValues>();
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        String[] columns = null;
        String selection = "wh_merchantid = ? and wh_storeid = ?";
        String[] selectionArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + ""};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
        List<ContentValues> resultList = Warehouse.cursorToList(cursor);
        cursor.close();
        return resultList;
    }
    
    /**
     * 根据商品编号查询
     * @param db
     * @param pProdcode
     * @return
     */
    public static List<ContentValues> queryWareByProdcode(SQLiteDatabase db, String pProdcode)
    {
        if (UserAuth.validLogin() == false){
            return new ArrayList<ContentValues>();
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        if(pProdcode == null || pProdcode.trim().length() == 0){
            return new ArrayList<ContentValues>();
        }
        // Both sums sit in one select expression, and the aliases reserve and whreserve are the
        // keys getContentValues looks for. As an aggregate without GROUP BY, the query always
        // yields exactly one row, whose sums are NULL when no row matches.
        String[] columns = new String[]{"SUM(wh_freserve) as reserve,SUM(wh_reserve) as whreserve"};    //仅查询部分字段
        String selection = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode = ?";
        String[] selectionArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + "",pProdcode};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
        List<ContentValues> resultList = Warehouse.cursorToList(cursor);
        cursor.close();
        return resultList;
    }
    
    /**
     * 根据商品编号查询
     * @param db
     * @param pProdcode
     * @return
     */
    public static List<ContentValues> queryWareListByProdcode(SQLiteDatabase db, String pProdcode)
    {
        if (UserAuth.validLogin() == false){
            return new ArrayList<ContentValues>();
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        if(pProdcode == null || pProdcode.trim().length() == 0){
            return new ArrayList<ContentValues>();
        }
        String[] columns = new String[]{"wh_freserve","wh_buyno","wh_buyprice"};    //仅查询部分字段
        // Only rows with wh_freserve above zero are kept.
        String selection = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode = ? and wh_freserve > 0";
        String[] selectionArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + "",pProdcode};
        // Grouping on wh_buyno gives one result row per batch number.
        String groupBy = "wh_buyno";
        String having = null;
        // Batches come back with the highest wh_buyprice first; for example, batches priced 12.5
        // and 9.0 are returned in that order.
        String orderBy = "wh_buyprice desc";
        Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
        List<ContentValues> resultList = Warehouse.cursorToList(cursor);
        cursor.close();
        return resultList;
    }
    
    /**
     * 根据商品编号查询，查询库存大于零的未锁价库存列表
     * @param db
     * @param pProdcode
     * @return
     */
    public static List<ContentValues> queryUnfixWareByProdcode(SQLiteDatabase db, String pProdcode)
    {
        if (UserAuth.validLogin() == false){
            return new ArrayList<ContentValues>();
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        if(pProdcode == null || pProdcode.trim().length() == 0){
            return new ArrayList<ContentValues>();
        }
        String[] columns = new String[]{"wh_id","wh_buyno","wh_buyprice","wh_reserve","wh_freserve"};
        // A row qualifies only with wh_reserve above zero and wh_freserve exactly zero. For
        // example, wh_reserve 5 with wh_freserve 0 matches, but wh_freserve 2 does not. Nothing is
        // grouped, so each matching row comes back with its own wh_id.
        String selection = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode = ? and wh_reserve > 0 and wh_freserve = 0";
        String[] selectionArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + "",pProdcode};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
        List<ContentValues> resultList = Warehouse.cursorToList(cursor);
        cursor.close();
        return resultList;
    }
    
    /**
     * 根据商品编号和批次号查询
     * @param db
     * @param pProdcode
     * @return
     */
    public static List<ContentValues> queryWareListByProdcodeAndBuyno(SQLiteDatabase db, String pProdcode, int pBuyno)
    {
        if (UserAuth.validLogin() == false){
            return new ArrayList<ContentValues>();
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        if(pProdcode == null || pProdcode.trim().length() == 0){
            return new ArrayList<ContentValues>();
        }
        String[] columns = new String[]{"wh_id","wh_freserve","wh_reserve","wh_rreserve"};
        String selection = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode = ? and wh_buyno = ?";
        // pBuyno is bound as text like the other arguments; for batch 3 the arguments are
        // merchantid, storeid, the code and "3".
        String[] selectionArgs = new String[]{
                loginUser.getInt("merchantid") + "",
                loginUser.getInt("storeid") + "",
                pProdcode,
                pBuyno + ""
        };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
        List<ContentValues> resultList = Warehouse.cursorToList(cursor);
        cursor.close();
        return resultList;
    }
    
    /**
     * 更新
     * @param db
     * @param values
     * @param pId
     * @return
     */
    public static Boolean update(SQLiteDatabase db, ContentValues values, Integer pId, String pProdcode, Integer pBuyno)
    {
        if (UserAuth.validLogin() == false){
            return false;
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        String whereClause = "wh_merchantid = ? and wh_storeid = ?";
        String[] whereArgs;
        // pId takes precedence, and when it is set pProdcode and pBuyno are ignored. Otherwise
        // both pProdcode and pBuyno must be non-null; with neither choice available, false is
        // returned and nothing is updated.
        if(pId != null){
            whereClause += " and wh_id = ?";
            whereArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + "",pId + ""};
        } else if(pProdcode != null && pBuyno != null){
            whereClause += " and wh_prodcode = ?";
            whereClause += " and wh_buyno = ?";
            whereArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + "",pProdcode,pBuyno + ""};
        } else {
            return false;
        }
        // db.update returns the count of changed rows, so true means at least one row matched; a
        // pId outside the current store gives false.
        int state = db.update(_TABLE, values, whereClause, whereArgs);
        return state > 0;
    }
    
    /**
     * 减冻结库存
     * @param db
     * @param num
     * @param pProdcode
     * @param pBuyno
     * @return
     */
    public static Boolean updateFreserve(SQLiteDatabase db, int num, String pProdcode, Integer pBuyno)
    {
        if (UserAuth.validLogin() == false){
            return false;
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        // pProdcode and pBuyno must be non-null, because length() and unboxing pBuyno would throw
        // NullPointerException. An empty code or a negative batch number returns false with no
        // change.
        if(pProdcode.length() <= 0 || pBuyno < 0){
            return false;
        }
        // Merchant, store and batch number are integers written straight into the SQL text; only
        // the product code is passed as a bound argument.
        String whereClause = " WHERE wh_merchantid = " + loginUser.getInt("merchantid");
        whereClause += " AND wh_storeid = " + loginUser.getInt("storeid");
        whereClause += " AND wh_buyno = " + pBuyno;
        whereClause += " AND wh_prodcode = ?";
        // The subtraction runs inside SQLite, so the result depends on the stored value. With
        // wh_freserve 10 and num 3, each matching row becomes 7, and a negative num raises the
        // value.
        String sqlstr = "UPDATE " + _TABLE + " SET wh_freserve=wh_freserve - " + num + whereClause;
        db.execSQL(sqlstr, new Object[]{pProdcode});
        // execSQL reports no row count, so true is returned even when no row matched.
        return true;
    }
    
    /**
     * 删除
     * @param db
     * @param pId
     * @param pProdcode
     * @param pBuyno
     * @return
     */
    public static Boolean delete(SQLiteDatabase db, Integer pId, String pProdcode, Integer pBuyno)
    {
        if (UserAuth.validLogin() == false){
            return false;
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        // With neither pId nor pProdcode, the clause keeps only the merchant and store filters, so
        // every row of the current store is deleted.
        String whereClause = "wh_merchantid = ? and wh_storeid = ?";
        String[] whereArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + ""};
        // pId wins over the other arguments. With only pProdcode, every batch of that product is
        // removed, and a non-null pBuyno narrows the delete to one batch.
        if(pId != null){
            whereClause += " and wh_id = ?";
            whereArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + "",pId + ""};
        } else if(pProdcode != null){
            whereClause += " and wh_prodcode = ?";
            if(pBuyno != null){
                whereClause += " and wh_buyno = ?";
                whereArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + "",pProdcode,pBuyno + ""};
            } else {
                whereArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + "",pProdcode};
            }
        }
        // True only when at least one row was removed.
        int state = db.delete(_TABLE, whereClause, whereArgs);
        return state > 0;
    }

    /**
     * 删除全部
     * @param db
     * @return
     */
    public static Boolean delete(SQLiteDatabase db)
    {
        if (UserAuth.validLogin() == false){
            return false;
        }
        // A null where clause with no merchant or store filter removes every row of the table,
        // whatever store it belongs to. The result is false when the table was already empty.
        int state = db.delete(_TABLE, null, null);
        return state > 0;
    }
    
    /**
     * 把游标内容格式化为对象列表
     * @param cursor
     * @return
     */
    public static List<ContentValues> cursorToList(Cursor cursor)
    {
        List<ContentValues> resultList = new ArrayList<ContentValues>();
        // A fresh query cursor sits before its first row, so moveToNext visits each row once, and
        // an empty cursor gives an empty list. Closing stays with the caller.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                resultList.add(Warehouse.getContentValues(cursor));
            }
        }
        return resultList;
    }
    
    /**
     * 检查游标字段是否存在，并返回内容值
     * @param cursor
     * @return
     */
    public static ContentValues getContentValues(Cursor cursor)
    {
        // Copies only the columns the cursor actually has, so one reader serves full rows,
        // projections, aliased sums and joined results. A column missing from the result is absent
        // from the ContentValues rather than stored as null. Each key is read with a fixed Java
        // type (int, double or String), whatever type the value was stored with.
        ContentValues cv = new ContentValues();
        if(cursor.getColumnIndex("wh_id") != -1){
            cv.put("wh_id", cursor.getInt(cursor.getColumnIndex("wh_id")));
        }
        if(cursor.getColumnIndex("wh_merchantid") != -1){
            cv.put("wh_merchantid", cursor.getInt(cursor.getColumnIndex("wh_merchantid")));
        }
        if(cursor.getColumnIndex("wh_storeid") != -1){
            cv.put("wh_storeid", cursor.getInt(cursor.getColumnIndex("wh_storeid")));
        }
        if(cursor.getColumnIndex("wh_operuser") != -1){
            cv.put("wh_operuser", cursor.getString(cursor.getColumnIndex("wh_operuser")));
        }
        if(cursor.getColumnIndex("wh_prodname") != -1){
            cv.put("wh_prodname", cursor.getString(cursor.getColumnIndex("wh_prodname")));
        }
        if(cursor.getColumnIndex("wh_prodcode") != -1){
            cv.put("wh_prodcode", cursor.getString(cursor.getColumnIndex("wh_prodcode")));
        }
        if(cursor.getColumnIndex("wh_buyno") != -1){
            cv.put("wh_buyno", cursor.getInt(cursor.getColumnIndex("wh_buyno")));
        }
        if(cursor.getColumnIndex("wh_unit") != -1){
            cv.put("wh_unit", cursor.getInt(cursor.getColumnIndex("wh_unit")));
        }
        if(cursor.getColumnIndex("wh_buyprice") != -1){
            cv.put("wh_buyprice", cursor.getDouble(cursor.getColumnIndex("wh_buyprice")));
        }
        if(cursor.getColumnIndex("wh_amounttype") != -1){
            cv.put("wh_amounttype", cursor.getInt(cursor.getColumnIndex("wh_amounttype")));
        }
        if(cursor.getColumnIndex("wh_floatreserve") != -1){
            cv.put("wh_floatreserve", cursor.getDouble(cursor.getColumnIndex("wh_floatreserve")));
        }
        if(cursor.getColumnIndex("wh_floatfreserve") != -1){
            cv.put("wh_floatfreserve", cursor.getDouble(cursor.getColumnIndex("wh_floatfreserve")));
        }
        if(cursor.getColumnIndex("wh_floatrreserve") != -1){
            cv.put("wh_floatrreserve", cursor.getDouble(cursor.getColumnIndex("wh_floatrreserve")));
        }
        if(cursor.getColumnIndex("wh_reserve") != -1){
            cv.put("wh_reserve", cursor.getInt(cursor.getColumnIndex("wh_reserve")));
        }
        // reserve and whreserve are the aliases produced by queryWareByProdcode; rreserve is read
        // the same way whenever a query yields a column by that name.
        if(cursor.getColumnIndex("reserve") != -1){
            cv.put("reserve", cursor.getInt(cursor.getColumnIndex("reserve")));
        }
        if(cursor.getColumnIndex("wh_freserve") != -1){
            cv.put("wh_freserve", cursor.getInt(cursor.getColumnIndex("wh_freserve")));
        }
        if(cursor.getColumnIndex("whreserve") != -1){
            cv.put("whreserve", cursor.getInt(cursor.getColumnIndex("whreserve")));
        }
        if(cursor.getColumnIndex("rreserve") != -1){
            cv.put("rreserve", cursor.getInt(cursor.getColumnIndex("rreserve")));
        }
        if(cursor.getColumnIndex("wh_rreserve") != -1){
            cv.put("wh_rreserve", cursor.getInt(cursor.getColumnIndex("wh_rreserve")));
        }
        if(cursor.getColumnIndex("wh_memo") != -1){
            cv.put("wh_memo", cursor.getString(cursor.getColumnIndex("wh_memo")));
        }
        if(cursor.getColumnIndex("wh_addtime") != -1){
            cv.put("wh_addtime", cursor.getString(cursor.getColumnIndex("wh_addtime")));
        }
        return cv;
    }
}
