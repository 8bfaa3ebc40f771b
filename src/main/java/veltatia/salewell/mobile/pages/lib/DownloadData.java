/*
 * Downloads a named SQL update file for the logged-in merchant on a background thread, then on the
 * main thread verifies its signature and replays its statements into the local database inside one
 * transaction. onCreate checks the login and starts downFile. The worker posts a Bundle holding
 * state, merchantid and fileName to loadHandler. The handler applies and deletes the file, then
 * finishes with RESULT_OK and that Bundle under the "bundle" extra.
 */
package veltatia.salewell.mobile.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.FileUtils;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpDownLoader;
import veltatia.salewell.mobile.libs.MD5;
import veltatia.salewell.mobile.libs.NetworkUtils;
import veltatia.salewell.mobile.pages.R;
import veltatia.salewell.mobile.pages.sql.ClearTableData;

public class DownloadData extends Activity {
	Context mContext=null;

	/**
	 * Intent extra key for the file to fetch; only the part from the last "veltatia_sql_" onward
	 * becomes the local file name.
	 */
	public final static String FILE_NAME="veltatia.salewell.mobile.pages.lib.DownloadData.file_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_data);

		mContext=this;

		this.initView();

		UserAuth.validToLogin(mContext);
		this.downFile();
	}

	/**
	 * Keeps this window fully opaque and sets the dim level for what lies behind it to 0.4.
	 */
	private void initView(){
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.alpha = 1f;
		p.dimAmount = 0.4f;
		getWindow().setAttributes(p);
	}

	private void downFile(){
		// With no network the activity finishes without calling setResult, so the caller receives
		// the default RESULT_CANCELED.
		if(!NetworkUtils.isConnectInternet(mContext)){//没联网
			Toast toast =Toast.makeText(mContext,getResources().getString(R.string.login_network_error), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
			finish();
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpDownLoader downloader=new HttpDownLoader();
				String act="downLoad";
				// A missing merchantid reads as 0, which skips the request below and leaves state
				// false.
				int merchantid=UserAuth.getLoginInfo().getInt("merchantid", 0);
				String s="";
				if(getIntent().hasExtra(FILE_NAME)){
					s+=getIntent().getStringExtra(FILE_NAME).trim();
				}
				// Example: "/a/veltatia_sql_12.txt" gives nameIndex 3 and noPath
				// "veltatia_sql_12.txt"; without the marker, noPath is "" and nothing is
				// downloaded.
				int nameIndex=s.lastIndexOf("veltatia_sql_");
				String noPath=nameIndex>=0 ? s.substring(nameIndex) : "";
				Boolean state=false;

				if(!s.isEmpty() && nameIndex>=0 && merchantid>0){
					Map<String, Object> map=new HashMap<String, Object>();
					map.put("merchantid", merchantid);
					// The server receives the full trimmed string, while only noPath names the
					// local copy.
					map.put("filename", s);
					String url=Function.getHttpGetUrl(act, Function.getP(map), Function.getSign(act, map));

					int result=downloader.downFile(url, "com.veltatia/",noPath);
					// Downloader results 0 and 1 both count as success; any other value leaves
					// state false.
					if(result==0 || result==1){//下载成功
						state=true;
					}
				}

				Bundle bundle=new Bundle();
				bundle.putBoolean("state", state);
				bundle.putInt("merchantid", merchantid);
				bundle.putString("fileName", noPath);

				Message message=new Message();
				message.setData(bundle);

				// loadHandler was built on the main thread during activity construction, so
				// handleMessage runs there, not on this worker.
				DownloadData.this.loadHandler.sendMessage(message);
			}
		}).start();
	}


	/**
	 * Reuses the received Bundle as the result, switching "state" to false when verification or
	 * any statement fails.
	 */
	Handler loadHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b=msg.getData();
			boolean state=b.getBoolean("state");
			String fileName=b.getString("fileName");

			if(state==true){//下载更新文件成功
				// Same directory prefix that was passed to downloader.downFile.
				fileName="com.veltatia/" + fileName;

				FileUtils fileUtils=new FileUtils();
				String sqlStr=fileUtils.readFile(fileName);
				if(isOk(sqlStr)){
					// The file is signature, delimiter, body, delimiter, signature; index 1 is the
					// body, which the second delimiter splits into statements.
					String[] sqlArr=sqlStr.split("\\#\\@\\|\\^\\*\\^\\|\\@\\#");
					sqlStr=sqlArr[1];
					String[] sqlArr1=sqlStr.split("\\{\\_LESHOUSQL\\_\\}");

					DatabaseHelper dh=new DatabaseHelper(mContext);
					SQLiteDatabase db=dh.getDb();
					// Clearing tables inside the transaction means a rollback also undoes the
					// clear.
					db.beginTransaction();
					ClearTableData.clear(db);

					for(String sql: sqlArr1){
						// A failing statement is caught so the loop continues, but it sets state
						// to false, so the transaction is never marked successful and
						// endTransaction rolls back every change.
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

				// The downloaded file is deleted whether or not it was applied.
				fileUtils.delete(fileName);
			}

			// RESULT_OK is returned in every case, so callers must read "state" from the "bundle"
			// extra.
			Intent intent=new Intent();
			intent.putExtra("bundle", b);
			DownloadData.this.setResult(RESULT_OK, intent);
			DownloadData.this.finish();
		}
	};

	/**
	 * Needs at least three delimited parts; the first and last must match each other and the MD5
	 * of the body plus a fixed suffix. Example: "S", body, "S" with S equal to md5(body + suffix)
	 * returns true; "S", body, "T" returns false.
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
	 * Back is swallowed so the user cannot leave while the download or import runs.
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
