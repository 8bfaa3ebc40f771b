/*
 * Migrates the local SQLite schema in one pass: version5 adds columns to existing tables and
 * creates tables that are missing. Each block first builds its column definitions, then asks
 * DatabaseHelper whether the change is already there, and calls UpdateDB only if it is not, so a
 * rerun on a migrated database skips every step. One HashMap is reused across the add-column
 * blocks and cleared before each refill, while each new table gets its own String array. Indexes
 * are created only in the branch that creates their table.
 */
package veltatia.salewell.mobile.pages.sql;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.UpdateDB;

/**
 * Silences the Android lint hint to use SparseArray for the HashMap<Integer, String> passed to
 * UpdateDB.updateTableAddColumn.
 */
@SuppressLint("UseSparseArrays")
public class UpdateDbFile
{
    // 修改商品信息\预售开单\预约调拨\库存盘点等表，并新建缺少的表
    public static void version5(Context context, SQLiteDatabase _db)
    {
        // 修改 商品信息表
        Map<Integer, String> _addColun = new HashMap<Integer, String>();
        // Keys run from 0 upward in the order the definitions are written. Each value is a whole
        // column definition: name, type, default and, where given, NOT NULL.
        _addColun.put(0, "pd_fixprice tinyint(1)  DEFAULT 0 NOT NULL");
        _addColun.put(1, "pd_fixuser  varchar(50) DEFAULT ('')");
        _addColun.put(2, "pd_amounttype  tinyint(2)  DEFAULT 0 NOT NULL");
        _addColun.put(3, "pd_whole  tinyint(1)  DEFAULT 0 NOT NULL");
        _addColun.put(4, "pd_wholeprice  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(5, "pd_wholeamount  INTEGER(11)  DEFAULT 0 NOT NULL");
        _addColun.put(6, "pd_floatwhole  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(7, "pd_color  varchar(32) DEFAULT ('')");
        _addColun.put(8, "pd_size  varchar(32) DEFAULT ('')");
        _addColun.put(9, "pd_style  varchar(32) DEFAULT ('')");
        // Only the first column of the group is checked. If pd_fixprice exists, none of the ten
        // columns is added even if some are missing. If it is absent, all ten go to one call.
        if (!DatabaseHelper.checkColumnExists2(_db, "DT_ProductDetail","pd_fixprice"))
        {
            UpdateDB.updateTableAddColumn("DT_ProductDetail", _db, context, _addColun);
        }


        // The map is reused, so it must be cleared. Without this, key 9 (pd_style) from the
        // product block would still sit beside DT_AdvanceSales's keys 0 to 8 and be sent with
        // them, because put only overwrites keys 0 to 8.
        _addColun.clear();
        // 预售出货单
        _addColun.put(0, "as_ordertype  INTEGER(2)  DEFAULT 0 NOT NULL");
        _addColun.put(1, "as_wholeprice  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(2, "as_wholeamount  INTEGER(8)  DEFAULT 0 NOT NULL");
        _addColun.put(3, "as_floatwhole  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(4, "as_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL");
        _addColun.put(5, "as_sellamount  INTEGER(8)  DEFAULT 0 NOT NULL");
        _addColun.put(6, "as_floatamount  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(7, "as_supplier  INTEGER(11)  DEFAULT 0 NOT NULL");
        _addColun.put(8, "as_likecode  varchar(30) DEFAULT ('')");
        // Marker is as_ordertype, key 0 of this group. Every add-column block below also uses its
        // key-0 column as the marker.
        if (!DatabaseHelper.checkColumnExists2(_db, "DT_AdvanceSales", "as_ordertype"))
        {
            // 更新数据库
            UpdateDB.updateTableAddColumn("DT_AdvanceSales", _db, context, _addColun);
        }

        _addColun.clear();
        //销售出货单
        _addColun.put(0, "so_ordertype  INTEGER(2)  DEFAULT 0 NOT NULL");
        _addColun.put(1, "so_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL");
        _addColun.put(2, "so_sellprice  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(3, "so_floatamount decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(4, "so_authcode  CHAR(10) DEFAULT ('')");
        _addColun.put(5, "so_authdiscount decimal(11,2)  DEFAULT 1.00 NOT NULL");
        if (!DatabaseHelper.checkColumnExists2(_db, "DT_ProductSellOrder", "so_ordertype"))
        {
            // 更新数据库
            UpdateDB.updateTableAddColumn("DT_ProductSellOrder", _db, context, _addColun);
        }
        //销售出货明细单
        _addColun.clear();
        // Detail-row columns get the same sd_ prefix as DT_SupplierDetail, but they belong to
        // DT_ProductSellOrderDetail.
        _addColun.put(0, "sd_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL");
        _addColun.put(1, "sd_wholeprice  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(2, "sd_wholeamount  INTEGER(8)  DEFAULT 0 NOT NULL");
        _addColun.put(3, "sd_floatamount  decimal(11,2)  DEFAULT 0.00 NOT NULL");

        _addColun.put(4, "sd_authcode  CHAR(10) DEFAULT ('')");
        _addColun.put(5, "sd_authdiscount decimal(11,2)  DEFAULT 1.00 NOT NULL");
        if (!DatabaseHelper.checkColumnExists2(_db, "DT_ProductSellOrderDetail", "sd_amounttype"))
        {
            // 更新数据库
            UpdateDB.updateTableAddColumn("DT_ProductSellOrderDetail", _db, context, _addColun);
        }
        //进货单 采购单
        _addColun.clear();
        _addColun.put(0, "pp_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL");
        _addColun.put(1, "pp_floatamount  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        if (!DatabaseHelper.checkColumnExists2(_db, "DT_ProductPurchase", "pp_amounttype"))
        {
            // 更新数据库
            UpdateDB.updateTableAddColumn("DT_ProductPurchase", _db, context, _addColun);
        }
        //商品库存 DT_Warehouse
        _addColun.clear();
        _addColun.put(0, "wh_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL");
        _addColun.put(1, "wh_floatreserve  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(2, "wh_floatfreserve  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(3, "wh_floatrreserve  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        if (!DatabaseHelper.checkColumnExists2(_db, "DT_Warehouse", "wh_amounttype"))
        {
            // 更新数据库
            UpdateDB.updateTableAddColumn("DT_Warehouse", _db, context, _addColun);
        }
        //预约金额调拨单 DT_ReserveAllocation
        _addColun.clear();
        _addColun.put(0, "ra_orderid  varchar(32) DEFAULT ('')");
        _addColun.put(1, "ra_fromid  varchar(32) DEFAULT ('')");
        _addColun.put(2, "ra_type  INTEGER(2)  DEFAULT 0 NOT NULL");
        _addColun.put(3, "ra_inreserve UNSIGNED INTEGER(1)  DEFAULT 0 NOT NULL");
        _addColun.put(4, "ra_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL");
        _addColun.put(5, "ra_floatamount  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(6, "ra_allocationtime  DATETIME DEFAULT ('0000-00-00 00:00:00')");
        if (!DatabaseHelper.checkColumnExists2(_db, "DT_ReserveAllocation", "ra_orderid"))
        {
            // 更新数据库
            UpdateDB.updateTableAddColumn("DT_ReserveAllocation", _db, context, _addColun);
        }

        //预约金矫正单  DT_ReserveAjust
        String[] _columns2 = new String[21];
        // Square brackets quote identifiers in SQLite. INTEGER PRIMARY KEY AUTOINCREMENT makes
        // ra_id the rowid alias, with ids never reused. Slots 0 to 20 are all filled, matching the
        // array length of 21.
        _columns2[0] = "[ra_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
        _columns2[1] = "[ra_merchantid] INTEGER(8) NOT NULL";
        _columns2[2] = "[ra_storeid] INTEGER(8) NOT NULL";
        _columns2[3] = "[ra_orderid] VARCHAR(32) NOT NULL";
        _columns2[4] = "[ra_operuser] VARCHAR(50) NOT NULL";
        _columns2[5] = "[ra_prodname] VARCHAR(128) NOT NULL";
        _columns2[6] = "[ra_prodcode] VARCHAR(30) NOT NULL";
        _columns2[7] = "[ra_buyno] VARCHAR(30) DEFAULT ('')";
        _columns2[8] = "[ra_unit] INTEGER(2) NOT NULL DEFAULT 0";
        _columns2[9] = "[ra_inventoryno] VARCHAR(32) DEFAULT ('')";
        _columns2[10] = "[ra_reserve] INTEGER(1) NOT NULL DEFAULT 0";
        _columns2[11] = "[ra_issale] INTEGER(1) NOT NULL DEFAULT 0";
        _columns2[12] = "[ra_amounttype] INTEGER(2) NOT NULL DEFAULT 0";
        _columns2[13] = "[ra_adjustaccount] INTEGER(8) NOT NULL DEFAULT 0";
        _columns2[14] = "[ra_reserveamount] INTEGER(8) NOT NULL DEFAULT 0";
        _columns2[15] = "[ra_floatamount] DECIMAL(11, 2) NOT NULL DEFAULT (0.00)";
        _columns2[16] = "[ra_realamount] INTEGER(8) NOT NULL DEFAULT 0";
        _columns2[17] = "[ra_floatreal] DECIMAL(11, 2) NOT NULL DEFAULT (0.00)";
        _columns2[18] = "[ra_remark] VARCHAR(255) DEFAULT ('')";
        _columns2[19] = "[ra_adjustime] DATETIME DEFAULT ('0000-00-00 00:00:00')";
        _columns2[20] = "[ra_addtime] DATETIME NOT NULL";
        // The guard tests only whether the table exists, so an existing DT_ReserveAjust keeps its
        // present columns whatever they are.
        if(!DatabaseHelper.isTableExists(_db, "DT_ReserveAjust"))
        {
            UpdateDB.createTable(_db, "[DT_ReserveAjust]", _columns2);
        }
        //库存盘点单 DT_ProductInventory
        _addColun.clear();
        _addColun.put(0, "pi_state  INTEGER(3)  DEFAULT 0 NOT NULL");
        _addColun.put(1, "pi_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL");
        _addColun.put(2, "pi_floatamount  decimal(11,2)  DEFAULT 0.00 NOT NULL");
        _addColun.put(3, "pi_addtime  DATETIME NOT NULL DEFAULT ('0000-00-00 00:00:00')");
        if (!DatabaseHelper.checkColumnExists2(_db, "DT_ProductInventory", "pi_state"))
        {
            // 更新数据库
            UpdateDB.updateTableAddColumn("DT_ProductInventory", _db, context, _addColun);
        }
        //库存盘点单明细 DT_ProductInventoryDetail
        _addColun.clear();
        _addColun.put(0, "id_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL");
        if (!DatabaseHelper.checkColumnExists2(_db, "DT_ProductInventoryDetail", "id_amounttype"))
        {
            // 更新数据库
            UpdateDB.updateTableAddColumn("DT_ProductInventoryDetail", _db, context, _addColun);
        }
        // 供应商联系人信息
        _addColun.clear();
        // SupplierDetail.getInsertColumn puts these four keys into its insert template.
        // getContentValues reads them only when the cursor has them.
        _addColun.put(0, "sd_bank varchar(50) DEFAULT ('')");
        _addColun.put(1, "sd_bankown varchar(30) DEFAULT ('')");
        _addColun.put(2, "sd_bankno varchar(50) DEFAULT ('')");
        _addColun.put(3, "sd_remark varchar(255) DEFAULT ('')");
        if (!DatabaseHelper.checkColumnExists2(_db, "DT_SupplierDetail", "sd_bank"))
        {
            UpdateDB.updateTableAddColumn("DT_SupplierDetail", _db, context, _addColun);
        }
        //商品条码补码规则 DT_BarcodeRule
        String[] _columns3 = new String[10];
        _columns3[0] = "[br_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
        _columns3[1] = "[br_merchantid] INTEGER(8) NOT NULL";
        _columns3[2] = "[br_storeid] INTEGER(8) NOT NULL";
        _columns3[3] = "[br_operuser] VARCHAR(50) NOT NULL";
        _columns3[4] = "[br_key] INTEGER(5) NOT NULL";
        _columns3[5] = "[br_name] VARCHAR(32) DEFAULT ('')";
        _columns3[6] = "[br_check] INTEGER(1) NOT NULL DEFAULT 0";
        _columns3[7] = "[br_length] INTEGER(2) NOT NULL DEFAULT 0";
        _columns3[8] = "[br_addtime] DATETIME NOT NULL";
        _columns3[9] = "[br_remark] VARCHAR(255) DEFAULT ('')";

        if(!DatabaseHelper.isTableExists(_db, "DT_BarcodeRule"))
        {
            UpdateDB.createTable(_db, "[DT_BarcodeRule]", _columns3);
        }
        //商品条码规则设置 DT_BarcodeSetting
        String[] _columns4 = new String[10];
        _columns4[0] = "[bs_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
        _columns4[1] = "[bs_merchantid] INTEGER(8) NOT NULL";
        _columns4[2] = "[bs_storeid] INTEGER(8) NOT NULL";
        _columns4[3] = "[bs_operuser] VARCHAR(50) NOT NULL";
        _columns4[4] = "[bs_rulekey] INTEGER(5) NOT NULL";
        _columns4[5] = "[bs_barcode] CHAR(15) NOT NULL";
        _columns4[6] = "[bs_name] VARCHAR(32) NOT NULL";
        _columns4[7] = "[bs_valid] INTEGER(1) NOT NULL DEFAULT 1";
        _columns4[8] = "[bs_addtime] DATETIME NOT NULL";
        _columns4[9] = "[bs_remark] VARCHAR(255) DEFAULT ('')";
        if(!DatabaseHelper.isTableExists(_db, "DT_BarcodeSetting"))
        {
            UpdateDB.createTable(_db, "[DT_BarcodeSetting]", _columns4);
            // The index call sits inside the creation branch, so an existing DT_BarcodeSetting
            // without this index does not get it here.
            UpdateDB.createIndex(_db, "[IDX_DT_BARCODESETTING_BS_RULEKEY]", "[DT_BarcodeSetting]", "[bs_rulekey]", null);
        }
        //设置商品条码 DT_Barcodes
        String[] _columns5 = new String[22];
        _columns5[0] = "[bc_merchantid] INTEGER(8) NOT NULL";
        _columns5[1] = "[bc_storeid] INTEGER(8) NOT NULL";
        _columns5[2] = "[bc_from] INTEGER(2) NOT NULL DEFAULT 0";
        _columns5[3] = "[bc_operuser] VARCHAR(50) NOT NULL";
        _columns5[4] = "[bc_prodcode] VARCHAR(32) NOT NULL";
        _columns5[5] = "[bc_prodname] VARCHAR(128) DEFAULT ('')";
        _columns5[6] = "[bc_barcodestyle] VARCHAR(15) DEFAULT ('')";
        _columns5[7] = "[bc_barcodecolor] VARCHAR(15) DEFAULT ('')";
        _columns5[8] = "[bc_barcodesize] VARCHAR(15) DEFAULT ('')";
        _columns5[9] = "[bc_barcodeone] VARCHAR(15) DEFAULT ('')";
        _columns5[10] = "[bc_barcodetwo] VARCHAR(15) DEFAULT ('')";
        _columns5[11] = "[bc_barcodethree] VARCHAR(15) DEFAULT ('')";
        _columns5[12] = "[bc_namestyle] VARCHAR(32) DEFAULT ('')";
        _columns5[13] = "[bc_namecolor] VARCHAR(32) DEFAULT ('')";
        _columns5[14] = "[bc_namesize] VARCHAR(32) DEFAULT ('')";
        _columns5[15] = "[bc_nameone] VARCHAR(32) DEFAULT ('')";
        _columns5[16] = "[bc_nametwo] VARCHAR(32) DEFAULT ('')";
        _columns5[17] = "[bc_namethree] VARCHAR(32) DEFAULT ('')";
        _columns5[18] = "[bc_valid] INTEGER(1) NOT NULL DEFAULT 0";
        _columns5[19] = "[bc_addtime] DATETIME NOT NULL";
        _columns5[20] = "[bc_remark] VARCHAR(255) DEFAULT ('')";
        // The table-level constraint makes bc_prodcode the primary key, so each product code has
        // at most one row. Unlike the other new tables, DT_Barcodes has no integer id column.
        _columns5[21] = "CONSTRAINT [sqlite_autoindex_DT_Barcodes_1] PRIMARY KEY ([bc_prodcode])";
        if(!DatabaseHelper.isTableExists(_db, "DT_Barcodes"))
        {
            UpdateDB.createTable(_db, "[DT_Barcodes]", _columns5);
            // Both index calls run only when the table was created in this same pass.
            UpdateDB.createIndex(_db, "[IDX_DT_BARCODES_BC_PRODCODE]", "[DT_Barcodes]", "[bc_prodcode]", null);
            UpdateDB.createIndex(_db, "[IDX_DT_BARCODES_BC_FROM]", "[DT_Barcodes]", "[bc_from]", null);
        }
        //安装的外设 DT_ExtDevice
        String[] _columns6 = new String[6];
        _columns6[0] = "[ed_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
        _columns6[1] = "[ed_name] VARCHAR(50) DEFAULT ('')";
        _columns6[2] = "[ed_vendorid] VARCHAR(50) DEFAULT ('')";
        _columns6[3] = "[ed_productid] VARCHAR(30) DEFAULT ('')";
        _columns6[4] = "[ed_valid] INTEGER(1) NOT NULL DEFAULT 1";
        _columns6[5] = "[ed_addtime] DATETIME NOT NULL";
        // Unlike the other new tables, DT_ExtDevice has no merchant or store columns. Its rows are
        // keyed only by the autoincrement ed_id.
        if(!DatabaseHelper.isTableExists(_db, "DT_ExtDevice"))
        {
            UpdateDB.createTable(_db, "[DT_ExtDevice]", _columns6);
        }
    }
}
