/*
 * Builds and runs SQLite schema statements: adding or dropping columns, creating tables and
 * indexes, and running a numbered batch of statements. Each SQL text is formed by joining the
 * given names and definitions as strings. The add-column path runs inside one transaction and
 * passes each ALTER to exeSQL, which prints and swallows SQLException.
 */
package veltatia.salewell.mobile.libs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class UpdateDB {
	// 更新表
	public static void updateTableAddColumn(String table,
			SQLiteDatabase dh, Context ctx, Map<Integer, String> update) {

		// The keys of update must run from 0 to size-1, because the loop looks entries up by
		// index; a null or empty map does nothing.
		if (update != null && update.size() != 0) {

			dh.beginTransaction();

			// 向数据库中添加字段
			for (int i = 0; i < update.size(); i++) {
				String sql = "alter  table  '" + table + "' add "
						+ update.get(i).toString();

				exeSQL(dh, ctx, sql);
			}

			// Because exeSQL catches each failure, the transaction is still marked successful and
			// the ALTERs that did work are committed.
			dh.setTransactionSuccessful();
			dh.endTransaction();
		}
	}

	// 更新表
	public static void updateTableDeleteColumn(
			SQLiteDatabase dh, Context ctx, Map<String, String> delete) {

		// 删除数据库中的字段
			String sql = "  alter  table '" + delete.get("_table")
					+ "'  drop  column  " + delete.get("_column");

			// The map must hold the table name under _table and the column name under _column.
			exeSQL(dh, ctx, sql);

	}

	// 添加新表
	public static void addTable(SQLiteDatabase db, Context ctx, String _table,
			String[] columns) {

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < columns.length; i++) {
			// Every column gets a trailing comma, which the fixed final signed column closes; e.g.
			// {"name TEXT"} gives ( name TEXT,   signed INTEGER ROWID ).
			sb.append(columns[i] + ",");
		}

		String sql = " create table      '" + _table + "' (  " + sb.toString()
				+ "   signed INTEGER ROWID   )";

		Log.e("SQL创建新表", sql);

		System.out.println(db.isOpen()); // 检测数据库是否打开

		db.execSQL(sql);
	}

	/**
	 * 创建数据表
	 * **/
	public static void createTable(SQLiteDatabase db,String tableName,String[] columns){
		 StringBuffer sb  = new StringBuffer();
		 int columnsLen   = columns.length;
		 for(int i=0;i<columnsLen;i++){
			 // Commas go only between columns, so {"a","b"} gives CREATE TABLE t (a,b).
			 sb.append(columns[i]+(i<(columnsLen-1)?",":"") );
		 }
		 
		 String sql = "CREATE TABLE "+tableName+" ";
		 sql += "("+sb.toString()+")";
		 Log.e("createTable", sql);
		 db.execSQL(sql);
	}
	


	/**
	 * 创建索引
	 * **/
    public static void createIndex(SQLiteDatabase db ,String indexName,
    		String tableName,String field,String orderBy){
    	 // A null orderBy defaults to DESC; e.g. index i on table t, field f gives CREATE INDEX i
    	 // ON t(f   DESC).
    	 String s = (orderBy == null?"DESC":orderBy);
    	 String sql = "CREATE INDEX "+indexName+" ON "+tableName;
    	 sql  += "("+field+"   "+s+")";
    	 Log.e("createIndex", sql);
    	 db.execSQL(sql);
    }
	


	// 加入数据库
	private static void exeSQL(SQLiteDatabase dh, Context ctx, String sql) {
		try {
			dh.execSQL(sql);
		}

		catch (SQLException e) {
			e.printStackTrace();
		}

	}

	// 执行SQL语句的方法
	@SuppressWarnings({ "unused", "rawtypes" })
	private static void exesql(SQLiteDatabase db, Context ctx,
			Map<Integer, String> mm) {
		try {
			db.beginTransaction();

			Map add = new HashMap();

			add = mm;

			if (add.size() > 0) {

				for (int i = 0; i < add.size(); i++) {

					db.execSQL((String) add.get(i));

				}
			}

			// This line is reached only if every statement ran, so any SQLException leaves the
			// batch unmarked and endTransaction in finally rolls all of it back.
			db.setTransactionSuccessful();

			Toast.makeText(ctx, "更新数据库成功！", Toast.LENGTH_SHORT).show();
		}

		catch (SQLException e) {

			e.printStackTrace();

			Toast.makeText(ctx, "更新数据库失败！", Toast.LENGTH_SHORT).show();
		}

		finally {

			db.endTransaction();
		}

	}

}
