/*
 * Builds the local database for a merchant at first setup. A worker thread downloads an init file
 * named after the merchantid from the intent extras and posts the result to loadHandler on the
 * main thread. If the file's signature checks out, the handler deletes the old database files and
 * runs the file's statements in a transaction. Any failure deletes the database files. The
 * activity then finishes with RESULT_OK and a Bundle of state, merchantid and password.
 */
package veltatia.salewell.mobile.pages.lib;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.FileUtils;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpDownLoader;
import veltatia.salewell.mobile.libs.MD5;
import veltatia.salewell.mobile.libs.SharedPreferenceUtil;
import veltatia.salewell.mobile.pages.R;
import veltatia.salewell.mobile.pages.sql.ClearTableData;

public class InitData extends Activity {
	SharedPreferenceUtil sp=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.init_data);

		this.initView();

		this.downFile();
	}

	private void initView(){
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.alpha = 1f;
		p.dimAmount = 0.4f;
		getWindow().setAttributes(p);
	}

	private void downFile(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpDownLoader downloader=new HttpDownLoader();
				String act="initApp";
				int merchantid=0;
				// Missing extras fall back to merchantid 0 and an empty password.
				if(getIntent().hasExtra("merchantid")){
					merchantid=getIntent().getIntExtra("merchantid", 0);
				}

				String password="";
				if(getIntent().hasExtra("password")){
					password=getIntent().getStringExtra("password");
				}

				Map<String, Object> map=new HashMap<String, Object>();
				map.put("merchantid", merchantid);
				String url=Function.getHttpGetUrl(act, Function.getP(map), Function.getSign(act, map));
				map.clear();

				// The handler rebuilds this exact path from merchantid, so both names must change
				// together.
				String finalName="veltatia_init_"+merchantid+".txt";
				int result=downloader.downFile(url, "com.veltatia/",finalName);

				Boolean state=false;
				if(result==0 || result==1){
					state=true;
				}

				Bundle bundle=new Bundle();
				bundle.putBoolean("state", state);
				bundle.putInt("merchantid", merchantid);

				// The password is passed through untouched so the caller gets it back in the
				// result bundle.
				bundle.putString("password", password);

				// obtainMessage takes a pooled Message already aimed at loadHandler.
				Message message=loadHandler.obtainMessage();
				message.setData(bundle);

				InitData.this.loadHandler.sendMessage(message);
			}
		}).start();
	}


	Handler loadHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b=msg.getData();
			boolean state=b.getBoolean("state");
			int merchantid=b.getInt("merchantid");

			if(state==true){
				String fileName= "com.veltatia/veltatia_init_"+merchantid+".txt";
				FileUtils fileUtils=new FileUtils();
				String sqlStr=fileUtils.readFile(fileName);

				if(isOk(sqlStr)){
					String sqlArr[]=sqlStr.split("\\#\\@\\|\\^\\*\\^\\|\\@\\#");
					sqlStr=sqlArr[1];
					String sqlArr1[]=sqlStr.split("\\{\\_LESHOUSQL\\_\\}");
					// The old main and cache database files are removed before the helper opens
					// the database.
					InitData.this.deleteDbFile();

					DatabaseHelper dh=new DatabaseHelper(getApplicationContext());
					SQLiteDatabase db=dh.getDb();
					// Here the clear runs before beginTransaction, so a rollback does not restore
					// the cleared rows.
					ClearTableData.clear(db);
					db.beginTransaction();

					for(String sql: sqlArr1){
						// Failed statements are logged and mark state false, so
						// setTransactionSuccessful is skipped and all statements roll back.
						try{
							db.execSQL(sql);
						}catch(SQLException e){
							e.printStackTrace();
							b.putBoolean("state", false);
						}
					}

					if(b.getBoolean("state")){
						db.setTransactionSuccessful();
					}

					db.endTransaction();
					db.close();
					dh.close();
				}else{
					b.putBoolean("state", false);
				}

				// The init file is removed whether or not it was applied.
				fileUtils.delete(fileName);
			}

			// After any failure (download, signature or statement), the database files are deleted
			// again so no partial database remains.
			if(!b.containsKey("state")||!b.getBoolean("state")){
				InitData.this.deleteDbFile();
			}

			Intent intent=new Intent();
			intent.putExtra("bundle", b);
			InitData.this.setResult(RESULT_OK, intent);
			InitData.this.finish();
		}
	};

	/**
	 * Same check as in DownloadData: at least three parts, with equal first and last parts that
	 * match the MD5 of the body plus a fixed suffix.
	 */
	private Boolean isOk(String sqlStr){
		final int mustLen=3;
		String[] sqlArr= sqlStr.split("\\#\\@\\|\\^\\*\\^\\|\\@\\#");
		int len=sqlArr.length;
		Boolean b;

		if(len < mustLen){
			b=false;
		}else{
			String first=sqlArr[0];
			String last=sqlArr[len - 1];
			String sign=MD5.md5(sqlArr[1] + "SIGN_KEY_PLACEHOLDER");
			if(first.equals(last) && sign.equals(first)){
				b=true;
			}else{
				b=false;
			}
		}
		return b;
	}

	/**
	 * Paths are built by plain concatenation, so getDbPath must end with a separator; delete
	 * results are ignored and true is always returned.
	 */
	private Boolean deleteDbFile(){
		String dbPath=DatabaseHelper.getDbPath();
		String dbName=DatabaseHelper.getDbName();
		String cacheDbName=DatabaseHelper.getCacheDbName();
		File file=new File(dbPath + dbName);
		if(file.exists()){
			file.delete();
		}

		file=new File(dbPath + cacheDbName);
		if(file.exists()){
			file.delete();
		}

		return true;
	}

	/**
	 * Back is blocked until initialization finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
}
