/*
 * Manages the app's SQLite database file. Building the helper from a context alone copies a
 * bundled raw-resource database into a directory chosen by whether external storage is mounted.
 * getDb then opens one cached SQLiteDatabase, and the insert, select, update and delete wrappers
 * all run through it. Schema changes run in onUpgrade, which works on the file at the same chosen
 * path. Its version steps add up, and the static table and column checks let each step skip work
 * already done.
 */
package veltatia.salewell.mobile.libs;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.mobile.pages.R;
import veltatia.salewell.mobile.pages.sql.UpdateDbFile;

@SuppressLint("UseSparseArrays")
public class DatabaseHelper extends SQLiteOpenHelper {
	
	public static final String _DB_NAME = "veltatia_mobile.s3db";//数据库名字	
	public static final String _DB_NAME_CACHE = "veltatia_mobile.s3db-journal";//数据库日志文件名字
	private static final int _VERSION = 5;
	private static final String _PACKAGE_NAME = "com.veltatia";
	/**
	 * Environment.getDataDirectory() is normally "/data", which gives
	 * "/data/data/com.veltatia/databases/"; used only when external storage is not mounted.
	 */
	private static final String _DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath()+ "/"+_PACKAGE_NAME+"/databases/";
	/**
	 * Used instead of the internal path whenever external storage reports MEDIA_MOUNTED.
	 */
	public static final String _DB_PATH2 = Environment.getExternalStorageDirectory() + "/"+_PACKAGE_NAME +"/";	
	private static final int _DB_RAW_PATH = R.raw.veltatia_mobile;
	
    /**
     * copyDataBase sets this to null right after opening the resource, and onUpgrade passes it on
     * as it stands.
     */
    private Context mContext = null;
	
    /**
     * Filled on the first getDb call and reused after that.
     */
    public SQLiteDatabase db = null;
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
		this.setContext(context);
	}

	public DatabaseHelper(Context context, String name,int version) {
		this(context, name, null,version);
		this.setContext(context);
	}
	
	public DatabaseHelper(Context context, String name) {
		this(context, name, getVersion());
		this.setContext(context);
	}
	
	/**
	 * Only this constructor calls CreateDB, so the bundled file is copied only when the helper is
	 * built from a context alone.
	 */
	public DatabaseHelper(Context context) {
		this(context, getDbName(), getVersion());
		this.setContext(context);
		this.CreateDB();
	}
	
	/**
	 * @param mContext the mContext to set
	 */
	private void setContext(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * @return the mContext
	 */
	private Context getContext() {
		return mContext;
	}
	
	/**
	 * @return Database
	 */
	public SQLiteDatabase getDb(){
		if(db==null){
    		// Runs even when the result is discarded, so the framework's create or upgrade step,
    		// and with it onUpgrade, runs before the path-based file is opened.
    		SQLiteDatabase dbs = this.getWritableDatabase();
    		if(!existSDCard()){
        		db = dbs;
        	}else{
        		// Opens a separate handle on the file at getPathDb, which with storage mounted
        		// lies under _DB_PATH2.
        		db = SQLiteDatabase.openOrCreateDatabase(getPathDb(), null);
        	}
    	}
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are nested so that each one covers every older version. From version 1, both
		// tables are created, both columns are added and version5 runs. From version 3, only
		// pd_sales and version5 run. From version 4, only version5 runs.
		if(newVersion>oldVersion){
			// Changes go to the file at getPathDb rather than to the db argument; this handle is
			// closed at the end of the method.
			SQLiteDatabase db2 = SQLiteDatabase.openOrCreateDatabase(getPathDb(), null);
			//更新数据库
			if(oldVersion<4){
				if(oldVersion<3){
					if(oldVersion<2){
						final String[] DT_PictureInfo = {
								"[pi_id] INTEGER PRIMARY KEY AUTOINCREMENT",
								"[pi_merchantid] INTEGER(8) NOT NULL",
								"[pi_storeid] INTEGER(8) NOT NULL",
								"[pi_operuser] varchar(50) NOT NULL",
								"[pi_picfrom] INTEGER(5) NOT NULL",
								"[pi_fromid] INTEGER(11) NOT NULL",
								"[pi_default] tinyint(1) NOT NULL",
								"[pi_picname] varchar(50) DEFAULT ('')",
								"[pi_picsrc] varchar(100) NOT NULL",
								"[pi_pictype] tinyint(1) NOT NULL DEFAULT 0",
								"[pi_synchronous] tinyint(1) NOT NULL DEFAULT 0",
								"[pi_addtime] datetime NOT NULL",
								"[pi_picdesc] varchar(255) DEFAULT ('')",
								"[signed] INTEGER ROWID"
						};
						// The existence check lets this step run again without failing on a table
						// that is already there.
						if(!isTableExists(db2,"DT_PictureInfo")){
							UpdateDB.createTable(db2, "[DT_PictureInfo]", DT_PictureInfo);
						}
						
						final String[] DT_ProductType = {
								"[pt_id] INTEGER PRIMARY KEY AUTOINCREMENT",
								"[pt_merchantid] INTEGER(8) NOT NULL",
								"[pt_storeid] UNSIGNED INTEGER(8) NOT NULL",
								"[pt_operuser] VARCHAR(50) NOT NULL",
								"[pt_parentid] UNSIGNED INTEGER(5) NOT NULL DEFAULT 0",
								"[pt_level] tinyint(2) NOT NULL DEFAULT 0",
								"[pt_name] varchar(30) NOT NULL",
								"[pt_addtime] datetime NOT NULL"
						};
						if(!isTableExists(db2,"DT_ProductType")){
							UpdateDB.createTable(db2, "[DT_ProductType]", DT_ProductType);
						}
					}
					// Key 0 maps to the full column definition that UpdateDB.updateTableAddColumn
					// receives.
					final Map<Integer,String> addColun = new HashMap<Integer,String>();
					addColun.put(0, "mu_leshuaid VARCHAR(32) DEFAULT ('')");
					if(!checkColumnExists2(db2, "DT_MerchantUser", "mu_leshuaid"))UpdateDB.updateTableAddColumn("DT_MerchantUser", db2, mContext, addColun);
					
				}
				final Map<Integer,String> addColun4 = new HashMap<Integer,String>();
	    		addColun4.put(0, "pd_sales  tinyint(1)  DEFAULT 1 NOT NULL ");
				if(!checkColumnExists2(db2, "DT_ProductDetail", "pd_sales"))UpdateDB.updateTableAddColumn("DT_ProductDetail", db2, mContext, addColun4);
			}
			
			if(oldVersion<5){
				UpdateDbFile.version5(mContext, db2);
				Log.e("newVersion > oldVersion", newVersion+">"+oldVersion);
			}
			
			if(db2.isOpen())db2.close();
		}
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db,int oldVersion, int newVersion) {//降级才会调用
	}
	
	private static int getVersion(){
		return _VERSION;
	}
	
	/* ----------------------------------------------------
	 * 以下函数为基本的数据库操作函数
	 * --------------------------------------------------
	 */
	public static String getDbName(){
		return _DB_NAME;
	}
	
	public static String getCacheDbName(){
		return _DB_NAME_CACHE;
	}
	
	public static String getDbPath(){
		// Decided again on each call, so the path follows the current storage state.
		return existSDCard()?_DB_PATH2:_DB_PATH;
	}
	
	private static String getPathDb(){
		return getDbPath() + getDbName();
	}
		
	/**
	 * Returns true only if the file exists at the current path; any exception gives false.
	 */
	public static boolean checkDataBase(){
        boolean checkDB = false; 
 
        try {
            File dbfile = new File(getPathDb());
            if (dbfile.exists())checkDB=true;       
        } catch (Exception e) {
            
        }
        return checkDB;
    }
	
	/**
	 * Creates the target directory, then copies the bundled database only when no file is there
	 * yet. An IOException is printed and swallowed.
	 */
	public void CreateDB() {
    	if(!checkDataBase()){
    		File path_db = new File(getDbPath());
    		if(!path_db.exists())path_db.mkdirs();
    		File dbf = new File(getPathDb());
	    	try {
				if(!dbf.exists()){
					this.copyDataBase();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
	
	/**
	 * Returns true exactly when the file at getPathDb exists, since both checks look at the same
	 * path.
	 */
	public static Boolean dbExists() {
    	Boolean isDbExists;
    	if(!checkDataBase()){
    		isDbExists = false;
    	}else{
    		File dbf = new File(getPathDb());       
	    	if(!dbf.exists()){  
	    		isDbExists = false;
	    	}else{
	    		isDbExists=true;  
	    	}
    	}
    	return isDbExists;
    }
	
	/**
	 * @return 资源文件中数据库的id
	 */
	private int getDbRawPath(){
		return _DB_RAW_PATH;
	}
	
	/**
	 * Streams the raw resource into getPathDb in 1024-byte chunks, overwriting any file already at
	 * that path.
	 */
	public void copyDataBase() throws IOException {  
	      
        //获得要导入的数据库  
        InputStream myInput = getContext().getResources().openRawResource(
        		getDbRawPath());  
        // From here on getContext returns null, so a second call on the same instance cannot open
        // the resource again.
        this.setContext(null);
        //修改后数据库路径和名称
        FileOutputStream myOutput = null;
        try {
        myOutput = new FileOutputStream(getPathDb());
         
        byte[] buffer = new byte[1024];  
        int length;  
              
        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer))>0){  
            myOutput.write(buffer, 0, length);  
        }  
         
        myOutput.flush();
        } finally {
            // The nested finally closes the output stream even if closing the input throws.
            try {
                myInput.close();
            } finally {
                if (myOutput != null) myOutput.close();
            }
        }
    } 

	private static boolean existSDCard() {
		// A read-only mount gives a state other than MEDIA_MOUNTED, so it counts as no card.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}
	
	/**
	 * Inserts a fixed row into ST_CheapType; testdelete removes rows whose ct_type is 12.
	 */
	public  void testinsert(){
		String sql = " insert into ST_CheapType (ct_type,ct_name,ct_value) values (12,12,12) ";
		try {
			this.getDb().execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void insert(String sql) {
		try {
			// SQL errors are printed and swallowed, so callers cannot tell if the statement
			// failed.
			this.getDb().execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public boolean insert(String table, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, so this gives false then; a row id of 0
		// also gives false.
		return (this.getDb().insert(table, null,values)>0L);
	} 
	
	public Cursor select(String tablename) {
		// Returns every column of every row; the caller must close the cursor.
		return this.getDb().query(tablename, null, null, null, null,null, null); 
	}
	
	public Cursor Select(String sql) {
		return this.getDb().rawQuery(sql, null);
	}
	
	/**
	 * Returns true if the query yields at least one row; the cursor is always closed here.
	 */
	public boolean query(String sql) {
		Cursor cursor = this.getDb().rawQuery(sql, null);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}
	
	public int delete(String table, int id, String where) {
		// The where clause must hold exactly one "?", which is bound to id.
		String[] whereValue = { Integer.toString(id) };
		return this.getDb().delete(table, where, whereValue);
	}
	
	public int delete(String table, String where, String[] va) {
		return this.getDb().delete(table, where, va);
	}
	
	public void delete(String sql) {
		// Unlike insert(String), SQLException propagates to the caller here.
		this.getDb().execSQL(sql);
	}
	
	/**
	 * orginal is the where clause and newValue holds its arguments; returns true only if at least
	 * one row changed.
	 */
	public boolean update(String table, ContentValues values, String orginal, String[] newValue) {
		boolean update = false;
		try {
			update =(this.getDb().update(table, values, orginal, newValue) > 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return update;
	}
	
	public void testdelete(){
		String sql = "delete from ST_CheapType where ct_type = 12";
		try {
			this.getDb().execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	


	/**
	 * 检查表(tableName)是否存在字段(columnName)----方法1
	 * @param db
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public static boolean checkColumnExist1(SQLiteDatabase db, String tableName, String columnName) {
	    boolean result = false ;
	    Cursor cursor = null ;
	    try{
	        //只取列信息，不取数据
	        cursor = db.rawQuery( "SELECT * FROM " 
	                + tableName + " LIMIT 0", null );
	        result = cursor != null && cursor.getColumnIndex(columnName) != -1 ;
	    }catch (Exception e) {
	    	
	    }finally{
	        if(null != cursor && !cursor.isClosed()){
	            cursor.close() ;
	        }
	    }
	    
	    return result ;
	}
	
	/**
	 * 检查表(tableName)是否存在字段(columnName)----方法2
	 * @param db
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public static boolean checkColumnExists2(SQLiteDatabase db, String tableName, String columnName) {
	    boolean result = false ;
	    Cursor cursor = null ;
	    try{
	        //在建表语句中查找字段名
	        cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?"
	                , new String[]{tableName , "%" + columnName + "%"});
	        result = null != cursor && cursor.moveToFirst() ;
	    }catch (Exception e) {

	    } finally{
	        if(null != cursor && !cursor.isClosed()){
	            cursor.close() ;
	        }
	    }
	         
	    return result ;
	}
	
	/**
	 * 判断某张表是否存在
	 * @param db
	 * @param tableName
	 * @return
	 */
    public static boolean isTableExists(SQLiteDatabase db,String tableName){
    	// tbl_name also matches indexes and triggers on that table. A query error is thrown to the
    	// caller, unlike in the column checks.
    	Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master" +
    			" where tbl_name = ?", new String[]{tableName}); 
        if(c != null){
            if(c.getCount() > 0){
            	c.close();
                return true;
            }
            c.close();
        }
        return false;
    }
	
	

}
