/*
 * Dumps the local database to a text file on external storage as a run of INSERT statements,
 * framed by a hash marker. execute writes the file only when it is missing or fails isOk, and
 * deletes and recreates it in the second case. write calls getDBData, which opens a
 * DatabaseHelper, queries each table in a fixed order, turns the rows into INSERT text through
 * getSqlStr and then closes the database. The text is hashed with MD5 after a fixed suffix is
 * added, and the hash is written before and after the body, joined by Ini._SQL_MD5_DEP. isOk reads
 * the file back and checks that the first and last pieces after splitting are equal.
 */
package veltatia.salewell.mobile.libs;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;

import veltatia.salewell.mobile.inc.Ini;
import veltatia.salewell.mobile.pages.sql.AdvanceSales;
import veltatia.salewell.mobile.pages.sql.AuthorizationCode;
import veltatia.salewell.mobile.pages.sql.BarcodeRule;
import veltatia.salewell.mobile.pages.sql.BarcodeSetting;
import veltatia.salewell.mobile.pages.sql.Barcodes;
import veltatia.salewell.mobile.pages.sql.CheapType;
import veltatia.salewell.mobile.pages.sql.CompanyInfo;
import veltatia.salewell.mobile.pages.sql.FeedBacks;
import veltatia.salewell.mobile.pages.sql.IntegralWater;
import veltatia.salewell.mobile.pages.sql.MemberDiscount;
import veltatia.salewell.mobile.pages.sql.MerchantMember;
import veltatia.salewell.mobile.pages.sql.MerchantStore;
import veltatia.salewell.mobile.pages.sql.MerchantUser;
import veltatia.salewell.mobile.pages.sql.PictureInfo;
import veltatia.salewell.mobile.pages.sql.ProductDetail;
import veltatia.salewell.mobile.pages.sql.ProductInventory;
import veltatia.salewell.mobile.pages.sql.ProductInventoryDetail;
import veltatia.salewell.mobile.pages.sql.ProductPurchase;
import veltatia.salewell.mobile.pages.sql.ProductSellOrder;
import veltatia.salewell.mobile.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.mobile.pages.sql.ProductType;
import veltatia.salewell.mobile.pages.sql.ReserveAdjust;
import veltatia.salewell.mobile.pages.sql.ReserveAllocation;
import veltatia.salewell.mobile.pages.sql.Shift;
import veltatia.salewell.mobile.pages.sql.SupplierDetail;
import veltatia.salewell.mobile.pages.sql.Warehouse;

public class CreateSqlFile {

 private String mPath = "com.veltatia/";
 private String mFilename;
 private String mSdpath;
 private Context mContext;
 /**
  * Created anew by each getDBData call and closed in its finally block.
  */
 private DatabaseHelper dh;
 
 public CreateSqlFile( Context context,String filename )
 {
	 this.mFilename = filename;
	 this.mContext = context;
	 
	 this.mSdpath = Environment.getExternalStorageDirectory() + "/";
 }
 
 /**
  * A file that exists and passes isOk is kept as it is, so a new dump is written only when the
  * file is missing or its two hash copies disagree.
  */
 public Boolean execute()
 {
	 //文件是否存在
	 if (!isFileExist()) {
		 createFile();
		 if (isFileExist()) {
			 write();
		 } else {
			 return false;
		 }
	 } else {
		 //文件是否完好
		 if (!isOk()) {
			 delete();
			 createFile();
			 if (isFileExist()) {
				 write();
			 } else {
				 return false;
			 }
		 } 
	 }
	 
	 if (!isFileExist()) 
	 {
		 return false;
	 }
	 
	 return true;
 }

 
 private boolean isFileExist()
 {
	File file = new File(this.mSdpath + this.mPath + this.mFilename);  
    return file.exists();
 }
 
 private void createFile()
 {
	 File sdDir = new File(this.mSdpath + this.mPath);
	 if (!sdDir.exists()) 
	 {
		 try {
			 sdDir.mkdirs();
		 }
		 catch(Exception e){}
	 }
	 
	 File file = new File(this.mSdpath + this.mPath + this.mFilename);
	 if (!file.exists()) 
	 {
		 try{
			 file.createNewFile();
		 }
		 catch(Exception e){}
	 }
 }
 
 /**
  * The file is laid out as hash, separator, statements, separator, hash and a newline. Only
  * IOException is caught here, and in that case the partial file is deleted; an exception thrown
  * from getDBData leaves this method.
  */
 public void write()
 {
	 FileWriter fw = null;
	 BufferedWriter bw = null;
	 try
	 {
		 fw = new FileWriter(this.mSdpath + this.mPath + this.mFilename,true);
		 bw = new BufferedWriter(fw);
		 
		 StringBuffer buffer = null;
		 
		 buffer = getDBData();
		 
		 String bufferStr = buffer.toString();
		 // The hash covers the statement text plus a fixed suffix, so the same dump always
		 // produces the same marker.
		 String md5 = MD5.md5(bufferStr+"YOUR_SIGN_KEY");
		 
		 
		 bw.write(md5+Ini._SQL_MD5_DEP);
		 bw.write(bufferStr);
		 bw.write(Ini._SQL_MD5_DEP + md5);
		 bw.newLine();
		 
		 bw.flush();
		 bw.close();
		 fw.close();
	 }
	 catch(IOException e)
	 {
		 e.printStackTrace();
		 try
		 {
			 if(bw!=null)
				 bw.close();
			 if(fw!=null)
				 fw.close();
		 }
		 catch(IOException e1){}
		 if (isFileExist()) 
		 {
			 delete(); 
		 }
	 }
	 
 }
 
 /**
  * Builds one INSERT per ContentValues row, with columns in the key set's iteration order and each
  * statement followed by the {_LESHOUSQL_} separator; an empty list gives an empty buffer. For
  * example, if a row's keys iterate as id=3, name="O'Neil" and the table is T, the output is
  * INSERT INTO T (id,name) VALUES (3,'O''Neil'){_LESHOUSQL_}.
  */
 private StringBuffer getSqlStr(List<ContentValues> list , String table)
 {
	 StringBuffer sqlBuf = new StringBuffer();
	 
	 for (ContentValues val : list) 
	 {
		Set<String> key = val.keySet();
		String keySql = "";
		String valueSql = "";
		for (String k : key) 
		{
		keySql += (keySql.length()<=0 ? "":",") + k;
		// The comma is added before the value is chosen, so each branch below only has to append
		// the value itself.
		valueSql += (valueSql.length()<=0 ? "":",");
		
		 // payment credentials of the store are not exported
		 if (table.equals("DT_MerchantStore") && "ms_paymeshid,ms_paykey,ms_payuser,ms_paypass,".indexOf(k + ",") >= 0) 
		 {
			 valueSql += "''";
		 }
		 else 
		 {
			// Integer, Long, Double, Float and Short values are written unquoted; everything else,
			// Boolean included, becomes a quoted string via getAsString.
			if (val.get(k) instanceof Integer) 
			{
				valueSql += val.getAsString(k);
			}
			else if (val.get(k) instanceof Long) 
			{
				valueSql += val.getAsLong(k);
			}
			else if (val.get(k) instanceof Double) 
			{
				valueSql += val.getAsDouble(k);
			}
			else if (val.get(k) instanceof Float) 
			{
				valueSql += val.getAsFloat(k);
			}
			else if (val.get(k) instanceof Short) 
			{
				valueSql += val.getAsShort(k);
			}
			else 
			{
				String str = val.getAsString(k);
				// A null value becomes the SQL keyword NULL, and single quotes are doubled, e.g.
				// O'Neil becomes 'O''Neil'.
				valueSql += (str == null ? "NULL" : "'" + str.replace("'", "''") + "'");
			} 
		} 
	 }
		String sql = "INSERT INTO "+ table +" (" + keySql + ") VALUES (" + valueSql + ")" + "{_LESHOUSQL_}";
		sqlBuf.append(sql);
	}
	 
	 return sqlBuf;
 }
 
 /**
  * The order of the calls below is the order in which the statements appear in the file.
  */
 private StringBuffer getDBData()
 {
	 StringBuffer tmp = new StringBuffer();
	 
	 dh = new DatabaseHelper(this.mContext);
	 try {
	 
	 //公司信息
	 List<ContentValues> company = CompanyInfo.query(dh.getDb());
	 // Company, store, user and member rows come from query, while the other tables use queryAll.
	 tmp.append(getSqlStr(company, CompanyInfo.getTableName()));
	 
	 //门店
	 List<ContentValues> store = MerchantStore.query(dh.getDb());
	 tmp.append(getSqlStr(store, MerchantStore.getTableName()));
	 
	 //用户信息
	 List<ContentValues> user = MerchantUser.query(dh.getDb());
	 tmp.append(getSqlStr(user, MerchantUser.getTableName()));

	 List<ContentValues> cheapType = CheapType.queryAll(dh.getDb());
	 tmp.append(getSqlStr(cheapType, CheapType.getTableName()));
	 
	 //供应商
	 List<ContentValues> supplier = SupplierDetail.queryAll(dh.getDb());
	 tmp.append(getSqlStr(supplier, SupplierDetail.getTableName()));
	 
	 //分类
	 List<ContentValues> productType = ProductType.queryAll(dh.getDb());
	 tmp.append(getSqlStr(productType, ProductType.getTableName()));
	 
	 //进货
	 List<ContentValues> purchase = ProductPurchase.queryAll(dh.getDb());
	 tmp.append(getSqlStr(purchase, ProductPurchase.getTableName()));
	 
	 //商品
	 List<ContentValues> product = ProductDetail.queryAll(dh.getDb());
	 tmp.append(getSqlStr(product, ProductDetail.getTableName()));
	 
	 //仓库
	 List<ContentValues> house = Warehouse.queryAll(dh.getDb());
	 tmp.append(getSqlStr(house, Warehouse.getTableName()));
	 
	 //仓库调拨单
	 List<ContentValues> reserve = ReserveAllocation.queryAll(dh.getDb());
	 tmp.append(getSqlStr(reserve, ReserveAllocation.getTableName()));
	 
	 //库存调整单
	 List<ContentValues> reserveAjust = ReserveAdjust.queryAll(dh.getDb());
	 tmp.append(getSqlStr(reserveAjust, ReserveAdjust.getTableName()));
	 
	 //销售单
	 List<ContentValues> order = ProductSellOrder.queryAll(dh.getDb());
	 tmp.append(getSqlStr(order, ProductSellOrder.getTableName()));
	 
	 //销售单明细
	 List<ContentValues> orderDetail = ProductSellOrderDetail.queryAll(dh.getDb());
	 tmp.append(getSqlStr(orderDetail, ProductSellOrderDetail.getTableName()));
	 
	 //预售单
	 List<ContentValues> advanceSales = AdvanceSales.queryAll(dh.getDb());
	 tmp.append(getSqlStr(advanceSales, AdvanceSales.getTableName()));
	 
	 //排班
	 List<ContentValues> shift = Shift.queryAll(dh.getDb());
	 tmp.append(getSqlStr(shift, Shift.getTableName()));
	 
	 //会员
	 List<ContentValues> member = MerchantMember.query(dh.getDb());
	 tmp.append(getSqlStr(member, MerchantMember.getTableName()));
	 
	 //会员积分流水
	 List<ContentValues> integral = IntegralWater.queryAll(dh.getDb());
	 tmp.append(getSqlStr(integral, IntegralWater.getTableName()));
	 
	 //会员折扣
	 List<ContentValues> discount = MemberDiscount.queryAll(dh.getDb());
	 tmp.append(getSqlStr(discount, MemberDiscount.getTableName()));
	 
	 //盘点
	 List<ContentValues> productInventory = ProductInventory.queryAll(dh.getDb());
	 tmp.append(getSqlStr(productInventory, ProductInventory.getTableName()));
	 
	 //盘点商品 明细
	 List<ContentValues> productInventoryDetail = ProductInventoryDetail.queryAll(dh.getDb());
	 tmp.append(getSqlStr(productInventoryDetail, ProductInventoryDetail.getTableName()));
	 
	 //授权码
	 List<ContentValues> authorizationCode = AuthorizationCode.queryAll(dh.getDb());
	 tmp.append(getSqlStr(authorizationCode, AuthorizationCode.getTableName()));
	 
	 //反馈
	 List<ContentValues> feedback = FeedBacks.queryAll(dh.getDb());
	 tmp.append(getSqlStr(feedback, FeedBacks.getTableName()));
	 
	 //图片 
	 List<ContentValues> pictureInfo = PictureInfo.queryAll(dh.getDb());
	 tmp.append(getSqlStr(pictureInfo, PictureInfo.getTableName()));
	 
	 //Barcode 
	 List<ContentValues> barcodeRule = BarcodeRule.queryAll(dh.getDb());
	 tmp.append(getSqlStr(barcodeRule, BarcodeRule.getTableName()));
	 
	 List<ContentValues> barcodeSetting = BarcodeSetting.queryAll(dh.getDb());
	 tmp.append(getSqlStr(barcodeSetting, BarcodeSetting.getTableName()));
	 
	 List<ContentValues> barcodes = Barcodes.queryAll(dh.getDb());
	 tmp.append(getSqlStr(barcodes, Barcodes.getTableName()));
	 
	 } finally {
	 // Runs even if a query throws, so the database and helper are closed before the exception
	 // leaves for write.
	 dh.getDb().close();
	 dh.close();
	 }
	 
	 String content = tmp.toString();
	 
	 // strip the trailing statement separator
	 if (content.length() >= "{_LESHOUSQL_}".length()) {
		 content = content.substring(0,content.length() - "{_LESHOUSQL_}".length());
	 }
	 
	 tmp = new StringBuffer();
	 tmp.append(content);	
	 
	 return tmp;
 }
 
 /**
  * Line breaks are dropped while joining, so the newline written after the closing hash does not
  * reach isOk.
  */
 public String readFile()
 {
	 if (isFileExist()) 
	 {
		
		 File f = new File(this.mSdpath + this.mPath + this.mFilename);
		 try {
			InputStream in = new BufferedInputStream(new FileInputStream(f));
			BufferedReader br1;
			try {
				br1 = new BufferedReader(new InputStreamReader(in,"utf-8"));
				String line;
				StringBuffer tmp = new StringBuffer();
		
				try {
					while ((line = br1.readLine()) != null) {  
						tmp.append(line);
					}
					br1.close();
					in.close();
					
					return tmp.toString();
					
				} catch (IOException e) {
					e.printStackTrace();
					try {
						br1.close();
					} catch (IOException e1) {}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	 }
		return null;


 }
 
 /**
  * Needs at least three pieces after the split, with the first equal to the last, e.g. h, body, h
  * passes. The two stored hash copies are compared with each other, and the hash is not recomputed
  * from the statements.
  */
 private Boolean isOk()
 {
	 String text = this.readFile();
	 if (text == null) 
	 {
		 return false;
	 }
	 String[] content = text.split(Ini._SQL_MD5_DEP_);
	 
	 if (content.length < 3) 
	 {
		 return false;
	 } else if (!content[0].equals(content[content.length - 1])) {
		return false;
	}
	 
	 return true;

 }
 
 private void delete()
 {
	 File file = new File(this.mSdpath + this.mPath + this.mFilename);  
	 file.delete(); 
 }
 
}
