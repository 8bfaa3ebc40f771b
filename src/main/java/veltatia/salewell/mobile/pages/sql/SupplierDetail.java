/*
 * Reads and writes rows of the DT_SupplierDetail SQLite table as ContentValues maps keyed by sd_
 * column names. insert, queryById and delete first check UserAuth.validLogin(). When it returns
 * false they give back false or an empty list. isTableExists, queryAll and query skip that check.
 * Every read passes its Cursor to cursorToList, which calls getContentValues once per row, and the
 * calling method closes the cursor afterwards.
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

public class SupplierDetail
{
    private static final String _TABLE = "DT_SupplierDetail";
    public static String getTableName()
    {
        return _TABLE;
    }
    //判断数据表是否存在
    public static Boolean isTableExists(SQLiteDatabase db)
    {
        // 查询同名表的数量
        String sql="SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"+getTableName()+"'";
        Cursor cur =db.rawQuery(sql,null);
        //判断表是否存在
        boolean exists = cur.moveToFirst() && cur.getInt(0) > 0;
        cur.close();
        return exists;
    }
    //插入数据
    public static Boolean insert(SQLiteDatabase db, ContentValues cv)
    {
        if(!UserAuth.validLogin())
            return false;
        // Short-circuit order matters: a null or empty map returns false without calling
        // db.insert. SQLiteDatabase.insert returns -1 on failure, so true means a row id was
        // produced.
        return (cv != null && cv.size() > 0 && db.insert(getTableName(), null, cv) != -1);
    }
    //查询所有
    public static List<ContentValues> queryAll(SQLiteDatabase db)
    {
        //查询获得游标
        Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
        //判断游标是否为空
        List<ContentValues> result = cursorToList(cursor);
        // cursorToList never closes the cursor, so every caller closes it after the rows are
        // copied.
        cursor.close();
        return result;
    }
    //查询
    public static List<ContentValues> query(SQLiteDatabase db)
    {
        //查询获得游标
        Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
        //判断游标是否为空
        List<ContentValues> result = cursorToList(cursor);
        // Same full-table read as queryAll: no selection and no login check, so it returns all
        // rows whatever their sd_merchantid or sd_storeid.
        cursor.close();
        return result;
    }
    // 按Id查询
    public static List<ContentValues> queryById(SQLiteDatabase db, int id)
    {
        List<ContentValues> result;
        if(!UserAuth.validLogin())
        {
            // When the login check fails, the result is an empty list rather than null, so callers
            // can iterate without a null check.
            result = new ArrayList<ContentValues>();
        }
        else
        {
            //获取登录用户信息
            Bundle localbundle = UserAuth.getLoginInfo();
            //查询获得游标
            String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_id = ?";
            // Selection arguments must be strings, so each int is joined to "". For example,
            // merchantid 12, storeid 3 and id 45 become {"12", "3", "45"}. A key missing from the
            // bundle reads as 0.
            String[] whereargs = new String[]{"" + localbundle.getInt("merchantid"), ""+ localbundle.getInt("storeid"), "" + id};
            Cursor cursor = db.query(getTableName(), null, where, whereargs, null, null, null);
            //判断游标是否为空
            result = cursorToList(cursor);
            cursor.close();
        }
        return result;
    }
    //删除
    public static Boolean delete(SQLiteDatabase db)
    {
        Boolean result;
        if(!UserAuth.validLogin())
        {
            result = false;
        }
        else
        {
            // A null where clause deletes every row. The result is true only when delete reports
            // at least one removed row, so an empty table gives false.
            result = db.delete(getTableName(), null, null) > 0;
        }
        return result;
    }
    public static ContentValues getInsertColumn()
    {
        // Insert template: every column except sd_id starts as 0 or "", and sd_addtime takes
        // Function.getDateTime(0, null). Callers overwrite fields before passing the map to
        // insert.
        ContentValues cv=new ContentValues();
        cv.put("sd_merchantid", 0);
        cv.put("sd_storeid", 0);
        cv.put("sd_supplier", "");
        cv.put("sd_contact", "");
        cv.put("sd_sex", 0);
        cv.put("sd_mobile", "");
        cv.put("sd_phone", "");
        cv.put("sd_fax", "");
        cv.put("sd_qqmsn", "");
        cv.put("sd_zipcode", "");
        cv.put("sd_address", "");
        cv.put("sd_buscard", "");
        cv.put("sd_icon", "");
        cv.put("sd_bank", "");
        cv.put("sd_bankown", "");
        cv.put("sd_bankno", "");
        cv.put("sd_addtime", Function.getDateTime(0, null));
        cv.put("sd_remark", "");
        return cv;
    }
    public static List<ContentValues> cursorToList(Cursor cursor)
    {
        List<ContentValues> data = new ArrayList<ContentValues>();
        if (cursor != null)
        {
            //循环取值
            while (cursor.moveToNext())
            {
                data.add(SupplierDetail.getContentValues(cursor));
            }
            return data;
        } else
        {
            return data;
        }
    }
    public static ContentValues getContentValues(Cursor cursor)
    {
        ContentValues cv = new ContentValues();
        // A column is copied only when getColumnIndex finds it (-1 means absent), so partial
        // projections still map. Id, merchant, store and sex are read with getInt, and all other
        // fields, including sd_addtime, are read as strings.
        if (cursor.getColumnIndex("sd_id") != -1)
            cv.put("sd_id", cursor.getInt(cursor.getColumnIndex("sd_id")));
        if (cursor.getColumnIndex("sd_merchantid") != -1)
            cv.put("sd_merchantid", cursor.getInt(cursor.getColumnIndex("sd_merchantid")));
        if (cursor.getColumnIndex("sd_storeid") != -1)
            cv.put("sd_storeid", cursor.getInt(cursor.getColumnIndex("sd_storeid")));
        if (cursor.getColumnIndex("sd_supplier") != -1)
            cv.put("sd_supplier", cursor.getString(cursor.getColumnIndex("sd_supplier")));
        if (cursor.getColumnIndex("sd_contact") != -1)
            cv.put("sd_contact", cursor.getString(cursor.getColumnIndex("sd_contact")));
        if (cursor.getColumnIndex("sd_sex") != -1)
            cv.put("sd_sex", cursor.getInt(cursor.getColumnIndex("sd_sex")));
        if (cursor.getColumnIndex("sd_mobile") != -1)
            cv.put("sd_mobile", cursor.getString(cursor.getColumnIndex("sd_mobile")));
        if (cursor.getColumnIndex("sd_phone") != -1)
            cv.put("sd_phone", cursor.getString(cursor.getColumnIndex("sd_phone")));
        if (cursor.getColumnIndex("sd_fax") != -1)
            cv.put("sd_fax", cursor.getString(cursor.getColumnIndex("sd_fax")));
        if (cursor.getColumnIndex("sd_qqmsn") != -1)
            cv.put("sd_qqmsn", cursor.getString(cursor.getColumnIndex("sd_qqmsn")));
        if (cursor.getColumnIndex("sd_zipcode") != -1)
            cv.put("sd_zipcode", cursor.getString(cursor.getColumnIndex("sd_zipcode")));
        if (cursor.getColumnIndex("sd_address") != -1)
            cv.put("sd_address", cursor.getString(cursor.getColumnIndex("sd_address")));
        if (cursor.getColumnIndex("sd_buscard") != -1)
            cv.put("sd_buscard", cursor.getString(cursor.getColumnIndex("sd_buscard")));
        if (cursor.getColumnIndex("sd_icon") != -1)
            cv.put("sd_icon", cursor.getString(cursor.getColumnIndex("sd_icon")));
        if (cursor.getColumnIndex("sd_bank") != -1)
            cv.put("sd_bank", cursor.getString(cursor.getColumnIndex("sd_bank")));
        if (cursor.getColumnIndex("sd_bankown") != -1)
            cv.put("sd_bankown", cursor.getString(cursor.getColumnIndex("sd_bankown")));
        if (cursor.getColumnIndex("sd_bankno") != -1)
            cv.put("sd_bankno", cursor.getString(cursor.getColumnIndex("sd_bankno")));
        if (cursor.getColumnIndex("sd_remark") != -1)
            cv.put("sd_remark", cursor.getString(cursor.getColumnIndex("sd_remark")));
        if (cursor.getColumnIndex("sd_addtime") != -1)
            cv.put("sd_addtime", cursor.getString(cursor.getColumnIndex("sd_addtime")));
        return cv;
    }
}
