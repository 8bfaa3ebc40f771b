/*
 * Joins DT_ProductDetail with DT_Warehouse on product code for the logged-in user's merchant and
 * store, and returns each joined row as one ContentValues. query pairs product rows with the
 * warehouse rows of the same batch. queryUnfixProduct first builds a quoted list of codes from
 * ProductPurchase rows with getUnfixProductCodeStr, then sums warehouse quantities per product for
 * those codes. Both methods hand their cursor to cursorToList, which merges the ProductDetail and
 * Warehouse readers per row, and close it afterwards.
 */
package veltatia.salewell.mobile.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;

public class WarehouseJoinProductDetail {
    
    private static final String _TABLE1 = "DT_ProductDetail";
    private static final String _TABLE2 = "DT_Warehouse";
    
    /**
     * 查询全部
     * @param db
     * @return
     */
    public static List<ContentValues> query(SQLiteDatabase db, String pProdcode, String pProdname)
    {
        if (UserAuth.validLogin() == false){
            return new ArrayList<ContentValues>();
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        String table = _TABLE1 + " inner join " + _TABLE2;
        table += " on " + _TABLE1 + ".pd_prodcode = " + _TABLE2 + ".wh_prodcode";
        // Columns are qualified with their table so the reads are not ambiguous across the join.
        String[] columns = new String[]{
                _TABLE1 + ".pd_id",
                _TABLE1 + ".pd_prodname",
                _TABLE1 + ".pd_prodcode",
                _TABLE1 + ".pd_unit",
                _TABLE1 + ".pd_sellprice",
                _TABLE1 + ".pd_discount",
                _TABLE1 + ".pd_gift",
                _TABLE1 + ".pd_cheaptype",
                _TABLE2 + ".wh_id",
                _TABLE2 + ".wh_buyno",
                _TABLE2 + ".wh_buyprice",
                _TABLE2 + ".wh_reserve",
                _TABLE2 + ".wh_freserve",
                _TABLE2 + ".wh_rreserve"
        };
        // Merchant and store are filtered on the product table only.
        String selection = _TABLE1 + ".pd_merchantid = ? and " + _TABLE1 + ".pd_storeid = ?";
        // Besides the ON match on product code, batch numbers must be equal, so a product row
        // pairs only with warehouse rows of its own batch.
        selection += " and " + _TABLE1 + ".pd_buyno = " + _TABLE2 + ".wh_buyno";
        String[] selectionArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + ""};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        List<ContentValues> resultList = WarehouseJoinProductDetail.cursorToList(cursor);
        cursor.close();
        return resultList;
    }
    
    /**
     * 获取未锁价商品列表
     * @param db
     * @return
     */
    public static List<ContentValues> queryUnfixProduct(SQLiteDatabase db)
    {
        if (UserAuth.validLogin() == false){
            return new ArrayList<ContentValues>();
        }
        Bundle loginUser = UserAuth.getLoginInfo();
        // The codes go into the IN list as quoted literals rather than bound arguments.
        String prodcodeStr = getUnfixProductCodeStr(db);
        // The comma join acts as an inner join whose pairing is set by the pd_prodcode =
        // wh_prodcode condition.
        String table = _TABLE1 + "," + _TABLE2;
        // The sums are aliased back to the wh_ names so Warehouse.getContentValues reads them
        // under its usual keys. For example, two warehouse rows of one product holding 4 and 6
        // give wh_reserve 10.
        String[] columns = new String[]{
                _TABLE1 + ".pd_id",
                _TABLE1 + ".pd_prodname",
                _TABLE1 + ".pd_prodcode",
                _TABLE1 + ".pd_sellprice",
                _TABLE1 + ".pd_discount",
                _TABLE2 + ".wh_id",
                "SUM(" + _TABLE2 + ".wh_reserve) as wh_reserve",
                "SUM(" + _TABLE2 + ".wh_freserve) as wh_freserve",
                "SUM(" + _TABLE2 + ".wh_rreserve) as wh_rreserve"
        };
        String selection = _TABLE1 + ".pd_merchantid = ? and " + _TABLE1 + ".pd_storeid = ?";
        // When no code qualifies, the list is empty, which SQLite accepts and which matches
        // nothing, so the result is empty.
        selection += " and " + _TABLE1 + ".pd_prodcode in (" + prodcodeStr + ")";
        selection += " and " + _TABLE1 + ".pd_prodcode = " + _TABLE2 + ".wh_prodcode";
        
        String[] selectionArgs = new String[]{loginUser.getInt("merchantid") + "",loginUser.getInt("storeid") + ""};
        // Grouping gives one row per product code; wh_id is not aggregated, so its value comes
        // from one of the grouped rows.
        String groupBy = _TABLE1 + ".pd_prodcode";
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        List<ContentValues> resultList = WarehouseJoinProductDetail.cursorToList(cursor);
        cursor.close();
        return resultList;
    }
    
    public static List<ContentValues> cursorToList(Cursor cursor)
    {
        List<ContentValues> resultList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContentValues cv1 = ProductDetail.getContentValues(cursor);
                ContentValues cv2 = Warehouse.getContentValues(cursor);
                // A row is kept only when both readers found at least one known column. putAll
                // then copies the warehouse values into the product set, replacing any shared key.
                if(cv1.size() > 0 && cv2.size() > 0){
                    cv1.putAll(cv2);
                    resultList.add(cv1);
                }
            }
        }
        return resultList;
    }
    
    /**
     * 返回未锁价商品串
     * @param db
     * @return
     */
    private static String getUnfixProductCodeStr(SQLiteDatabase db)
    {
        String productStr = "";
        List<ContentValues> product = ProductPurchase.queryAllProductCode(db);
        Log.e("product", product + "");
        int prodLen = product.size();
        for(int i = 0; i < prodLen; i++){
            // Codes are trimmed, so codes that differ only by surrounding spaces count as the same
            // product.
            String code = product.get(i).getAsString("pp_prodcode").trim();
            int fixprice = product.get(i).getAsInteger("pp_fixprice");
            // SQL 字面量中的单引号需转义
            String quotedCode = "'" + code.replace("'", "''") + "'";
            // A code qualifies when one of its rows has pp_fixprice zero or less and no row in the
            // list has the same code with pp_fixprice exactly 1. The indexOf check skips codes
            // already added. For example, rows (A,0), (A,1), (B,0), (B,0) give 'B': A is dropped
            // because of its row with 1, and B appears once.
            if(fixprice <= 0 && productStr.indexOf(quotedCode + ",") < 0){
                Boolean isSingle = true;
                for(int j = 0; j < prodLen; j++){
                    String codeJ = product.get(j).getAsString("pp_prodcode").trim();
                    int fixpriceJ = product.get(j).getAsInteger("pp_fixprice");
                    if(code.equals(codeJ) && fixpriceJ == 1){
                        isSingle = false;
                        break;
                    }
                }
                if(isSingle){
                    productStr += quotedCode + ",";
                }
            }
        }
        // Drops the trailing comma; an empty result stays an empty string.
        if(productStr.length() > 0){
            productStr = productStr.substring(0, productStr.length() - 1);
        }
        return productStr;
    }
    
}
