-- Prebuilt database of the app, schema version 5 (DatabaseHelper._VERSION).
-- DatabaseHelper copies res/raw/veltatia_mobile to the SD card and opens it directly, so on a fresh
-- install onUpgrade never runs: this file holds the base tables plus every column and table that
-- DatabaseHelper.onUpgrade and UpdateDbFile.version5 add (their definitions are copied as written).
-- Columns that the app's inserts leave out carry defaults.
-- Rebuild (from the project root): mkdir -p src/main/res/raw && rm -f src/main/res/raw/veltatia_mobile && sqlite3 src/main/res/raw/veltatia_mobile < src/main/sql/veltatia_mobile.sql

PRAGMA user_version = 5;

-- 字典表 (ct_type 1: units)
CREATE TABLE [ST_CheapType] (
	[ct_type] INTEGER(3) NOT NULL DEFAULT 0,
	[ct_name] VARCHAR(50) DEFAULT (''),
	[ct_value] TEXT DEFAULT ('')
);

-- 公司信息
CREATE TABLE [DT_CompanyInfo] (
	[ci_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[ci_merchantid] INTEGER(8) NOT NULL DEFAULT 0,
	[ci_company] VARCHAR(128) DEFAULT (''),
	[ci_companytype] VARCHAR(32) DEFAULT (''),
	[ci_signcode] VARCHAR(32) DEFAULT (''),
	[ci_signamount] DECIMAL(11,2) DEFAULT 0.00,
	[ci_signdate] DATETIME DEFAULT (''),
	[ci_contact] VARCHAR(50) DEFAULT (''),
	[ci_sex] TINYINT(1) DEFAULT 0,
	[ci_mobile] VARCHAR(20) DEFAULT (''),
	[ci_phone] VARCHAR(30) DEFAULT (''),
	[ci_fax] VARCHAR(30) DEFAULT (''),
	[ci_email] VARCHAR(100) DEFAULT (''),
	[ci_address] VARCHAR(255) DEFAULT (''),
	[ci_valid] TINYINT(1) DEFAULT 1,
	[ci_serverip] VARCHAR(50) DEFAULT (''),
	[ci_contractimg] VARCHAR(100) DEFAULT (''),
	[ci_software] INTEGER(2) DEFAULT 0,
	[ci_effective] DATETIME DEFAULT (''),
	[ci_expiration] DATETIME DEFAULT (''),
	[ci_addtime] DATETIME DEFAULT (''),
	[ci_relus] VARCHAR(255) DEFAULT (''),
	[ci_describe] VARCHAR(255) DEFAULT ('')
);

-- 门店
CREATE TABLE [DT_MerchantStore] (
	[ms_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[ms_merchantid] INTEGER(8) NOT NULL,
	[ms_storetype] INTEGER(2) DEFAULT 0,
	[ms_storename] VARCHAR(128) DEFAULT (''),
	[ms_contact] VARCHAR(50) DEFAULT (''),
	[ms_sex] TINYINT(1) DEFAULT 0,
	[ms_mobile] VARCHAR(20) DEFAULT (''),
	[ms_phone] VARCHAR(30) DEFAULT (''),
	[ms_fax] VARCHAR(30) DEFAULT (''),
	[ms_email] VARCHAR(100) DEFAULT (''),
	[ms_qqmsn] VARCHAR(50) DEFAULT (''),
	[ms_zipcode] VARCHAR(10) DEFAULT (''),
	[ms_opentime] VARCHAR(50) DEFAULT (''),
	[ms_address] VARCHAR(255) DEFAULT (''),
	[ms_valid] TINYINT(1) DEFAULT 1,
	[ms_operatetime] VARCHAR(50) DEFAULT (''),
	[ms_validdate] DATETIME DEFAULT (''),
	[ms_addtime] DATETIME DEFAULT (''),
	[ms_describe] VARCHAR(255) DEFAULT (''),
	[ms_relus] VARCHAR(255) DEFAULT (''),
	[ms_paymeshid] VARCHAR(50) DEFAULT (''),
	[ms_paykey] VARCHAR(64) DEFAULT (''),
	[ms_payuser] VARCHAR(50) DEFAULT (''),
	[ms_paypass] VARCHAR(64) DEFAULT ('')
);

-- 用户 (mu_usertype 1: the merchant's super user); mu_leshuaid from onUpgrade (version 3)
CREATE TABLE [DT_MerchantUser] (
	[mu_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[mu_merchantid] INTEGER(8) NOT NULL,
	[mu_storeid] INTEGER(8) NOT NULL,
	[mu_user] VARCHAR(50) NOT NULL,
	[mu_usertype] TINYINT(1) DEFAULT 0,
	[mu_password] VARCHAR(64) DEFAULT (''),
	[mu_purview] VARCHAR(255) DEFAULT (''),
	[mu_contact] VARCHAR(50) DEFAULT (''),
	[mu_sex] TINYINT(1) DEFAULT 0,
	[mu_post] VARCHAR(50) DEFAULT (''),
	[mu_mobile] VARCHAR(20) DEFAULT (''),
	[mu_phone] VARCHAR(30) DEFAULT (''),
	[mu_email] VARCHAR(100) DEFAULT (''),
	[mu_qqmsn] VARCHAR(50) DEFAULT (''),
	[mu_zipcode] VARCHAR(10) DEFAULT (''),
	[mu_address] VARCHAR(255) DEFAULT (''),
	[mu_idtype] TINYINT(2) DEFAULT 0,
	[mu_idno] VARCHAR(30) DEFAULT (''),
	[mu_officedate] VARCHAR(20) DEFAULT (''),
	[mu_goofdate] VARCHAR(20) DEFAULT (''),
	[mu_isoffice] TINYINT(1) DEFAULT 1,
	[mu_valid] TINYINT(1) DEFAULT 1,
	[mu_addtime] DATETIME DEFAULT (''),
	[mu_addip] VARCHAR(50) DEFAULT (''),
	[mu_validkey] VARCHAR(64) DEFAULT (''),
	[mu_lastlogin] DATETIME DEFAULT (''),
	mu_leshuaid VARCHAR(32) DEFAULT ('')
);

-- 供应商; sd_bank.. sd_remark from version5
CREATE TABLE [DT_SupplierDetail] (
	[sd_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[sd_merchantid] INTEGER(8) NOT NULL,
	[sd_storeid] INTEGER(8) NOT NULL,
	[sd_supplier] VARCHAR(128) DEFAULT (''),
	[sd_contact] VARCHAR(50) DEFAULT (''),
	[sd_sex] TINYINT(1) DEFAULT 0,
	[sd_mobile] VARCHAR(20) DEFAULT (''),
	[sd_phone] VARCHAR(30) DEFAULT (''),
	[sd_fax] VARCHAR(30) DEFAULT (''),
	[sd_qqmsn] VARCHAR(50) DEFAULT (''),
	[sd_zipcode] VARCHAR(10) DEFAULT (''),
	[sd_address] VARCHAR(255) DEFAULT (''),
	[sd_buscard] VARCHAR(100) DEFAULT (''),
	[sd_icon] VARCHAR(100) DEFAULT (''),
	[sd_addtime] DATETIME DEFAULT (''),
	sd_bank varchar(50) DEFAULT (''),
	sd_bankown varchar(30) DEFAULT (''),
	sd_bankno varchar(50) DEFAULT (''),
	sd_remark varchar(255) DEFAULT ('')
);

-- 商品分类 (onUpgrade, version 2)
CREATE TABLE [DT_ProductType] (
	[pt_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[pt_merchantid] INTEGER(8) NOT NULL,
	[pt_storeid] UNSIGNED INTEGER(8) NOT NULL,
	[pt_operuser] VARCHAR(50) NOT NULL,
	[pt_parentid] UNSIGNED INTEGER(5) NOT NULL DEFAULT 0,
	[pt_level] tinyint(2) NOT NULL DEFAULT 0,
	[pt_name] varchar(30) NOT NULL,
	[pt_addtime] datetime NOT NULL
);

-- 图片 (onUpgrade, version 2)
CREATE TABLE [DT_PictureInfo] (
	[pi_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[pi_merchantid] INTEGER(8) NOT NULL,
	[pi_storeid] INTEGER(8) NOT NULL,
	[pi_operuser] varchar(50) NOT NULL,
	[pi_picfrom] INTEGER(5) NOT NULL,
	[pi_fromid] INTEGER(11) NOT NULL,
	[pi_default] tinyint(1) NOT NULL,
	[pi_picname] varchar(50) DEFAULT (''),
	[pi_picsrc] varchar(100) NOT NULL,
	[pi_pictype] tinyint(1) NOT NULL DEFAULT 0,
	[pi_synchronous] tinyint(1) NOT NULL DEFAULT 0,
	[pi_addtime] datetime NOT NULL,
	[pi_picdesc] varchar(255) DEFAULT (''),
	[signed] INTEGER ROWID
);

-- 进货单; pp_amounttype, pp_floatamount from version5
CREATE TABLE [DT_ProductPurchase] (
	[pp_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[pp_merchantid] INTEGER(8) NOT NULL,
	[pp_storeid] INTEGER(8) NOT NULL,
	[pp_operuser] VARCHAR(50) DEFAULT (''),
	[pp_prodname] VARCHAR(128) DEFAULT (''),
	[pp_prodcode] VARCHAR(30) DEFAULT (''),
	[pp_buyno] INTEGER(11) DEFAULT 0,
	[pp_unit] INTEGER(2) DEFAULT 0,
	[pp_buyprice] DECIMAL(11,2) DEFAULT 0.00,
	[pp_buyamount] INTEGER(8) DEFAULT 0,
	[pp_fixprice] TINYINT(1) DEFAULT 0,
	[pp_fixuser] VARCHAR(50) DEFAULT (''),
	[pp_fixtime] DATETIME DEFAULT (''),
	[pp_buydate] DATETIME DEFAULT (''),
	[pp_supplier] VARCHAR(128) DEFAULT (''),
	[pp_billimg] VARCHAR(255) DEFAULT (''),
	[pp_remark] VARCHAR(255) DEFAULT (''),
	[pp_addtime] DATETIME DEFAULT (''),
	pp_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL,
	pp_floatamount  decimal(11,2)  DEFAULT 0.00 NOT NULL
);

-- 商品; pd_sales from onUpgrade (version 4), pd_fixprice.. pd_style from version5
CREATE TABLE [DT_ProductDetail] (
	[pd_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[pd_merchantid] INTEGER(8) NOT NULL,
	[pd_storeid] INTEGER(8) NOT NULL,
	[pd_prodtype] INTEGER(5) DEFAULT 0,
	[pd_prodname] VARCHAR(128) DEFAULT (''),
	[pd_prodcode] VARCHAR(30) DEFAULT (''),
	[pd_buyno] INTEGER(11) DEFAULT 0,
	[pd_unit] INTEGER(2) DEFAULT 0,
	[pd_sellprice] DECIMAL(11,2) DEFAULT 0.00,
	[pd_discount] DECIMAL(5,2) DEFAULT 1.00,
	[pd_gift] TINYINT(1) DEFAULT 0,
	[pd_cheaptype] INTEGER(2) DEFAULT 0,
	[pd_attribute] VARCHAR(255) DEFAULT (''),
	[pd_describe] VARCHAR(255) DEFAULT (''),
	[pd_prodimg] VARCHAR(255) DEFAULT (''),
	[pd_memo] VARCHAR(255) DEFAULT (''),
	[pd_addtime] DATETIME DEFAULT (''),
	pd_sales  tinyint(1)  DEFAULT 1 NOT NULL ,
	pd_fixprice tinyint(1)  DEFAULT 0 NOT NULL,
	pd_fixuser  varchar(50) DEFAULT (''),
	pd_amounttype  tinyint(2)  DEFAULT 0 NOT NULL,
	pd_whole  tinyint(1)  DEFAULT 0 NOT NULL,
	pd_wholeprice  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	pd_wholeamount  INTEGER(11)  DEFAULT 0 NOT NULL,
	pd_floatwhole  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	pd_color  varchar(32) DEFAULT (''),
	pd_size  varchar(32) DEFAULT (''),
	pd_style  varchar(32) DEFAULT ('')
);

-- 库存; wh_amounttype.. wh_floatrreserve from version5
CREATE TABLE [DT_Warehouse] (
	[wh_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[wh_merchantid] INTEGER(8) NOT NULL,
	[wh_storeid] INTEGER(8) NOT NULL,
	[wh_operuser] VARCHAR(50) DEFAULT (''),
	[wh_prodname] VARCHAR(128) DEFAULT (''),
	[wh_prodcode] VARCHAR(30) DEFAULT (''),
	[wh_buyno] INTEGER(11) DEFAULT 0,
	[wh_unit] INTEGER(2) DEFAULT 0,
	[wh_buyprice] DECIMAL(11,2) DEFAULT 0.00,
	[wh_reserve] INTEGER(8) DEFAULT 0,
	[wh_freserve] INTEGER(8) DEFAULT 0,
	[wh_rreserve] INTEGER(8) DEFAULT 0,
	[wh_memo] VARCHAR(255) DEFAULT (''),
	[wh_addtime] DATETIME DEFAULT (''),
	wh_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL,
	wh_floatreserve  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	wh_floatfreserve  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	wh_floatrreserve  decimal(11,2)  DEFAULT 0.00 NOT NULL
);

-- 库存调拨单; ra_orderid.. ra_allocationtime from version5
CREATE TABLE [DT_ReserveAllocation] (
	[ra_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[ra_merchantid] INTEGER(8) NOT NULL,
	[ra_storeid] INTEGER(8) NOT NULL,
	[ra_operuser] VARCHAR(50) DEFAULT (''),
	[ra_prodname] VARCHAR(128) DEFAULT (''),
	[ra_prodcode] VARCHAR(30) DEFAULT (''),
	[ra_buyno] INTEGER(11) DEFAULT 0,
	[ra_unit] INTEGER(2) DEFAULT 0,
	[ra_buyprice] DECIMAL(11,2) DEFAULT 0.00,
	[ra_reserve] INTEGER(2) DEFAULT 0,
	[ra_amount] INTEGER(8) DEFAULT 0,
	[ra_remark] VARCHAR(255) DEFAULT (''),
	[ra_addtime] DATETIME DEFAULT (''),
	ra_orderid  varchar(32) DEFAULT (''),
	ra_fromid  varchar(32) DEFAULT (''),
	ra_type  INTEGER(2)  DEFAULT 0 NOT NULL,
	ra_inreserve UNSIGNED INTEGER(1)  DEFAULT 0 NOT NULL,
	ra_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL,
	ra_floatamount  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	ra_allocationtime  DATETIME DEFAULT ('0000-00-00 00:00:00')
);

-- 预约金矫正单 (version5; the table name is spelled so)
CREATE TABLE [DT_ReserveAjust] (
	[ra_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
	[ra_merchantid] INTEGER(8) NOT NULL,
	[ra_storeid] INTEGER(8) NOT NULL,
	[ra_orderid] VARCHAR(32) NOT NULL,
	[ra_operuser] VARCHAR(50) NOT NULL,
	[ra_prodname] VARCHAR(128) NOT NULL,
	[ra_prodcode] VARCHAR(30) NOT NULL,
	[ra_buyno] VARCHAR(30) DEFAULT (''),
	[ra_unit] INTEGER(2) NOT NULL DEFAULT 0,
	[ra_inventoryno] VARCHAR(32) DEFAULT (''),
	[ra_reserve] INTEGER(1) NOT NULL DEFAULT 0,
	[ra_issale] INTEGER(1) NOT NULL DEFAULT 0,
	[ra_amounttype] INTEGER(2) NOT NULL DEFAULT 0,
	[ra_adjustaccount] INTEGER(8) NOT NULL DEFAULT 0,
	[ra_reserveamount] INTEGER(8) NOT NULL DEFAULT 0,
	[ra_floatamount] DECIMAL(11, 2) NOT NULL DEFAULT (0.00),
	[ra_realamount] INTEGER(8) NOT NULL DEFAULT 0,
	[ra_floatreal] DECIMAL(11, 2) NOT NULL DEFAULT (0.00),
	[ra_remark] VARCHAR(255) DEFAULT (''),
	[ra_adjustime] DATETIME DEFAULT ('0000-00-00 00:00:00'),
	[ra_addtime] DATETIME NOT NULL
);

-- 销售单; so_ordertype.. so_authdiscount from version5
CREATE TABLE [DT_ProductSellOrder] (
	[so_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[so_merchantid] INTEGER(8) NOT NULL,
	[so_storeid] INTEGER(8) NOT NULL,
	[so_operuser] VARCHAR(50) DEFAULT (''),
	[so_salesperson] VARCHAR(50) DEFAULT (''),
	[so_orderid] VARCHAR(32) DEFAULT (''),
	[so_title] VARCHAR(255) DEFAULT (''),
	[so_state] INTEGER(3) DEFAULT 0,
	[so_costprice] DECIMAL(11,2) DEFAULT 0.00,
	[so_paidprice] DECIMAL(11,2) DEFAULT 0.00,
	[so_totalprice] DECIMAL(11,2) DEFAULT 0.00,
	[so_fraction] DECIMAL(11,2) DEFAULT 0.00,
	[so_cashprice] DECIMAL(11,2) DEFAULT 0.00,
	[so_sellamount] INTEGER(8) DEFAULT 0,
	[so_paytype] INTEGER(2) DEFAULT 0,
	[so_member] VARCHAR(32) DEFAULT (''),
	[so_memo] VARCHAR(255) DEFAULT (''),
	[so_remark] VARCHAR(255) DEFAULT (''),
	[so_addtime] DATETIME DEFAULT (''),
	[so_paytime] DATETIME DEFAULT (''),
	[so_suctime] DATETIME DEFAULT (''),
	so_ordertype  INTEGER(2)  DEFAULT 0 NOT NULL,
	so_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL,
	so_sellprice  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	so_floatamount decimal(11,2)  DEFAULT 0.00 NOT NULL,
	so_authcode  CHAR(10) DEFAULT (''),
	so_authdiscount decimal(11,2)  DEFAULT 1.00 NOT NULL
);

-- 销售单明细; sd_amounttype.. sd_authdiscount from version5
CREATE TABLE [DT_ProductSellOrderDetail] (
	[sd_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[sd_merchantid] INTEGER(8) NOT NULL,
	[sd_storeid] INTEGER(8) NOT NULL,
	[sd_orderid] VARCHAR(32) DEFAULT (''),
	[sd_operuser] VARCHAR(50) DEFAULT (''),
	[sd_state] INTEGER(3) DEFAULT 0,
	[sd_prodtype] INTEGER(5) DEFAULT 0,
	[sd_prodname] VARCHAR(128) DEFAULT (''),
	[sd_prodcode] VARCHAR(30) DEFAULT (''),
	[sd_buyno] INTEGER(11) DEFAULT 0,
	[sd_unit] INTEGER(2) DEFAULT 0,
	[sd_costprice] DECIMAL(11,2) DEFAULT 0.00,
	[sd_sellprice] DECIMAL(11,2) DEFAULT 0.00,
	[sd_paidprice] DECIMAL(11,2) DEFAULT 0.00,
	[sd_discount] DECIMAL(5,2) DEFAULT 1.00,
	[sd_sellamount] INTEGER(8) DEFAULT 0,
	[sd_isauthor] TINYINT(1) DEFAULT 0,
	[sd_attribute] VARCHAR(255) DEFAULT (''),
	[sd_memo] VARCHAR(255) DEFAULT (''),
	[sd_addtime] DATETIME DEFAULT (''),
	sd_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL,
	sd_wholeprice  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	sd_wholeamount  INTEGER(8)  DEFAULT 0 NOT NULL,
	sd_floatamount  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	sd_authcode  CHAR(10) DEFAULT (''),
	sd_authdiscount decimal(11,2)  DEFAULT 1.00 NOT NULL
);

-- 预售出货单; as_ordertype.. as_likecode from version5
CREATE TABLE [DT_AdvanceSales] (
	[as_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[as_merchantid] INTEGER(8) NOT NULL,
	[as_storeid] INTEGER(8) NOT NULL,
	[as_operuser] VARCHAR(50) DEFAULT (''),
	[as_orderid] VARCHAR(32) DEFAULT (''),
	[as_prodname] VARCHAR(128) DEFAULT (''),
	[as_prodcode] VARCHAR(30) DEFAULT (''),
	[as_buyno] INTEGER(11) DEFAULT 0,
	[as_unit] INTEGER(2) DEFAULT 0,
	[as_sellprice] DECIMAL(11,2) DEFAULT 0.00,
	[as_discount] DECIMAL(5,2) DEFAULT 1.00,
	[as_paidprice] DECIMAL(11,2) DEFAULT 0.00,
	[as_state] INTEGER(3) DEFAULT 0,
	[as_addtime] DATETIME DEFAULT (''),
	[as_remark] VARCHAR(255) DEFAULT (''),
	as_ordertype  INTEGER(2)  DEFAULT 0 NOT NULL,
	as_wholeprice  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	as_wholeamount  INTEGER(8)  DEFAULT 0 NOT NULL,
	as_floatwhole  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	as_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL,
	as_sellamount  INTEGER(8)  DEFAULT 0 NOT NULL,
	as_floatamount  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	as_supplier  INTEGER(11)  DEFAULT 0 NOT NULL,
	as_likecode  varchar(30) DEFAULT ('')
);

-- 交班
CREATE TABLE [DT_Shift] (
	[sf_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[sf_merchantid] INTEGER(8) NOT NULL,
	[sf_storeid] INTEGER(8) NOT NULL,
	[sf_operuser] VARCHAR(50) DEFAULT (''),
	[sf_machine] VARCHAR(50) DEFAULT (''),
	[sf_shiftno] VARCHAR(32) DEFAULT (''),
	[sf_valid] TINYINT(1) DEFAULT 0,
	[sf_invoice] INTEGER(8) DEFAULT 0,
	[sf_giftamount] DECIMAL(11,2) DEFAULT 0.00,
	[sf_bankamount] DECIMAL(11,2) DEFAULT 0.00,
	[sf_cashamount] DECIMAL(11,2) DEFAULT 0.00,
	[sf_disamount] DECIMAL(11,2) DEFAULT 0.00,
	[sf_allamount] DECIMAL(11,2) DEFAULT 0.00,
	[sf_currmount] DECIMAL(11,2) DEFAULT 0.00,
	[sf_curtime] DATETIME DEFAULT (''),
	[sf_shifttime] DATETIME DEFAULT (''),
	[sf_memo] VARCHAR(255) DEFAULT (''),
	[sf_remark] VARCHAR(255) DEFAULT (''),
	[sf_addtime] DATETIME DEFAULT ('')
);

-- 会员
CREATE TABLE [DT_MerchantMember] (
	[mm_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[mm_merchantid] INTEGER(8) NOT NULL,
	[mm_storeid] INTEGER(8) NOT NULL,
	[mm_operuser] VARCHAR(50) DEFAULT (''),
	[mm_member] VARCHAR(50) DEFAULT (''),
	[mm_contact] VARCHAR(50) DEFAULT (''),
	[mm_sex] TINYINT(1) DEFAULT 0,
	[mm_mobile] VARCHAR(20) DEFAULT (''),
	[mm_cardno] VARCHAR(32) DEFAULT (''),
	[mm_phone] VARCHAR(30) DEFAULT (''),
	[mm_email] VARCHAR(100) DEFAULT (''),
	[mm_zipcode] VARCHAR(10) DEFAULT (''),
	[mm_address] VARCHAR(255) DEFAULT (''),
	[mm_idtype] TINYINT(2) DEFAULT 0,
	[mm_idno] VARCHAR(30) DEFAULT (''),
	[mm_birthday] VARCHAR(20) DEFAULT (''),
	[mm_level] INTEGER(2) DEFAULT 1,
	[mm_totalscore] INTEGER(11) DEFAULT 0,
	[mm_validscore] INTEGER(11) DEFAULT 0,
	[mm_valid] TINYINT(1) DEFAULT 1,
	[mm_effective] DATETIME DEFAULT (''),
	[mm_expiration] DATETIME DEFAULT (''),
	[mm_addtime] DATETIME DEFAULT (''),
	[mm_remark] VARCHAR(255) DEFAULT ('')
);

-- 会员积分流水 (iw_watertype 1: earned, 2: redeemed)
CREATE TABLE [DT_IntegralWater] (
	[iw_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[iw_merchantid] INTEGER(8) NOT NULL,
	[iw_storeid] INTEGER(8) NOT NULL,
	[iw_operuser] VARCHAR(50) DEFAULT (''),
	[iw_orderid] VARCHAR(32) DEFAULT (''),
	[iw_cardno] VARCHAR(32) DEFAULT (''),
	[iw_integral] INTEGER(11) DEFAULT 0,
	[iw_watertype] TINYINT(1) DEFAULT 1,
	[iw_accumulation] INTEGER(11) DEFAULT 0,
	[iw_addtime] DATETIME DEFAULT ('')
);

-- 会员折扣 (md_item: [["level","discount","name"],...])
CREATE TABLE [DT_MemberDiscount] (
	[md_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[md_merchantid] INTEGER(8) NOT NULL,
	[md_storeid] INTEGER(8) NOT NULL,
	[md_type] INTEGER(2) DEFAULT 1,
	[md_item] TEXT DEFAULT (''),
	[md_title] VARCHAR(50) DEFAULT (''),
	[md_valid] TINYINT(1) DEFAULT 1,
	[md_addtime] DATETIME DEFAULT ('')
);

-- 库存盘点单; pi_state.. pi_addtime from version5
CREATE TABLE [DT_ProductInventory] (
	[pi_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[pi_merchantid] INTEGER(8) NOT NULL,
	[pi_storeid] INTEGER(8) NOT NULL,
	[pi_operuser] VARCHAR(50) DEFAULT (''),
	[pi_orderid] VARCHAR(32) DEFAULT (''),
	[pi_invamount] INTEGER(8) DEFAULT 0,
	[pi_starttime] DATETIME DEFAULT (''),
	[pi_endtime] DATETIME DEFAULT (''),
	[pi_remark] VARCHAR(255) DEFAULT (''),
	pi_state  INTEGER(3)  DEFAULT 0 NOT NULL,
	pi_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL,
	pi_floatamount  decimal(11,2)  DEFAULT 0.00 NOT NULL,
	pi_addtime  DATETIME NOT NULL DEFAULT ('0000-00-00 00:00:00')
);

-- 库存盘点单明细; id_amounttype from version5
CREATE TABLE [DT_ProductInventoryDetail] (
	[id_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[id_merchantid] INTEGER(8) NOT NULL,
	[id_storeid] INTEGER(8) NOT NULL,
	[id_operuser] VARCHAR(50) DEFAULT (''),
	[id_orderid] VARCHAR(32) DEFAULT (''),
	[id_prodname] VARCHAR(128) DEFAULT (''),
	[id_prodcode] VARCHAR(30) DEFAULT (''),
	[id_reserve] INTEGER(8) DEFAULT 0,
	[id_realnum] INTEGER(8) DEFAULT 0,
	[id_freserve] INTEGER(8) DEFAULT 0,
	[id_frealnum] INTEGER(8) DEFAULT 0,
	[id_rreserve] INTEGER(8) DEFAULT 0,
	[id_rrealnum] INTEGER(8) DEFAULT 0,
	[id_inventory] TINYINT(1) DEFAULT 0,
	[id_invtime] DATETIME DEFAULT (''),
	[id_addtime] DATETIME DEFAULT (''),
	[id_remark] VARCHAR(255) DEFAULT (''),
	id_amounttype  INTEGER(2)  DEFAULT 0 NOT NULL
);

-- 授权码
CREATE TABLE [DT_AuthorizationCode] (
	[az_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[az_merchantid] INTEGER(8) NOT NULL,
	[az_storeid] INTEGER(8) NOT NULL,
	[az_operuser] VARCHAR(50) DEFAULT (''),
	[az_authorcode] VARCHAR(10) NOT NULL,
	[az_valid] TINYINT(1) DEFAULT 1
);

-- 意见反馈
CREATE TABLE [DT_FeedBacks] (
	[fb_id] INTEGER PRIMARY KEY AUTOINCREMENT,
	[fb_merchantid] INTEGER(8) NOT NULL,
	[fb_storeid] INTEGER(8) NOT NULL,
	[fb_operuser] VARCHAR(50) DEFAULT (''),
	[fb_content] VARCHAR(255) DEFAULT (''),
	[fb_addtime] DATETIME DEFAULT ('')
);

-- 商品条码补码规则 (version5)
CREATE TABLE [DT_BarcodeRule] (
	[br_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
	[br_merchantid] INTEGER(8) NOT NULL,
	[br_storeid] INTEGER(8) NOT NULL,
	[br_operuser] VARCHAR(50) NOT NULL,
	[br_key] INTEGER(5) NOT NULL,
	[br_name] VARCHAR(32) DEFAULT (''),
	[br_check] INTEGER(1) NOT NULL DEFAULT 0,
	[br_length] INTEGER(2) NOT NULL DEFAULT 0,
	[br_addtime] DATETIME NOT NULL,
	[br_remark] VARCHAR(255) DEFAULT ('')
);

-- 商品条码规则设置 (version5)
CREATE TABLE [DT_BarcodeSetting] (
	[bs_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
	[bs_merchantid] INTEGER(8) NOT NULL,
	[bs_storeid] INTEGER(8) NOT NULL,
	[bs_operuser] VARCHAR(50) NOT NULL,
	[bs_rulekey] INTEGER(5) NOT NULL,
	[bs_barcode] CHAR(15) NOT NULL,
	[bs_name] VARCHAR(32) NOT NULL,
	[bs_valid] INTEGER(1) NOT NULL DEFAULT 1,
	[bs_addtime] DATETIME NOT NULL,
	[bs_remark] VARCHAR(255) DEFAULT ('')
);
CREATE INDEX [IDX_DT_BARCODESETTING_BS_RULEKEY] ON [DT_BarcodeSetting]([bs_rulekey]   DESC);

-- 设置商品条码 (version5)
CREATE TABLE [DT_Barcodes] (
	[bc_merchantid] INTEGER(8) NOT NULL,
	[bc_storeid] INTEGER(8) NOT NULL,
	[bc_from] INTEGER(2) NOT NULL DEFAULT 0,
	[bc_operuser] VARCHAR(50) NOT NULL,
	[bc_prodcode] VARCHAR(32) NOT NULL,
	[bc_prodname] VARCHAR(128) DEFAULT (''),
	[bc_barcodestyle] VARCHAR(15) DEFAULT (''),
	[bc_barcodecolor] VARCHAR(15) DEFAULT (''),
	[bc_barcodesize] VARCHAR(15) DEFAULT (''),
	[bc_barcodeone] VARCHAR(15) DEFAULT (''),
	[bc_barcodetwo] VARCHAR(15) DEFAULT (''),
	[bc_barcodethree] VARCHAR(15) DEFAULT (''),
	[bc_namestyle] VARCHAR(32) DEFAULT (''),
	[bc_namecolor] VARCHAR(32) DEFAULT (''),
	[bc_namesize] VARCHAR(32) DEFAULT (''),
	[bc_nameone] VARCHAR(32) DEFAULT (''),
	[bc_nametwo] VARCHAR(32) DEFAULT (''),
	[bc_namethree] VARCHAR(32) DEFAULT (''),
	[bc_valid] INTEGER(1) NOT NULL DEFAULT 0,
	[bc_addtime] DATETIME NOT NULL,
	[bc_remark] VARCHAR(255) DEFAULT (''),
	CONSTRAINT [sqlite_autoindex_DT_Barcodes_1] PRIMARY KEY ([bc_prodcode])
);
CREATE INDEX [IDX_DT_BARCODES_BC_PRODCODE] ON [DT_Barcodes]([bc_prodcode]   DESC);
CREATE INDEX [IDX_DT_BARCODES_BC_FROM] ON [DT_Barcodes]([bc_from]   DESC);

-- 安装的外设 (version5)
CREATE TABLE [DT_ExtDevice] (
	[ed_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
	[ed_name] VARCHAR(50) DEFAULT (''),
	[ed_vendorid] VARCHAR(50) DEFAULT (''),
	[ed_productid] VARCHAR(30) DEFAULT (''),
	[ed_valid] INTEGER(1) NOT NULL DEFAULT 1,
	[ed_addtime] DATETIME NOT NULL
);
