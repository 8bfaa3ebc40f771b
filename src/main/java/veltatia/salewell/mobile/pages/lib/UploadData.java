/*
 * Builds a data file for the logged-in merchant, zips it and uploads it, then tells the caller
 * whether it worked. onCreate dims the window and calls upload(), which stops at once with a toast
 * if there is no network. Otherwise a worker thread checks the upload interval stored in
 * SharedPreferences, writes and compresses the file, and posts the outcome to loadHandler. The
 * handler picks the message, records upload dates on success, deletes both local files and shows a
 * dialog that returns "state" to the calling activity.
 */
package veltatia.salewell.mobile.pages.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.mobile.inc.Ini;
import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.CreateSqlFile;
import veltatia.salewell.mobile.libs.FileUtils;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.JsonParser;
import veltatia.salewell.mobile.libs.NetworkUtils;
import veltatia.salewell.mobile.libs.SharedPreferenceUtil;
import veltatia.salewell.mobile.libs.UploadFile;
import veltatia.salewell.mobile.libs.ZipUtils;
import veltatia.salewell.mobile.pages.R;

/** 数据上传 **/
public class UploadData extends Activity {
	
	Context mContext = null;
	SharedPreferenceUtil sp = null;
	
	
	/**
	 * mDate and merchantid are set on the worker thread and read later in loadHandler, which
	 * relies on the message being sent after both are assigned.
	 */
	private String mDate = null;
	private int merchantid = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_data);
		
		mContext = this;
		
		initView();
		upload();
	}
	
	/** load **/
	Handler loadHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			String resStr = getResources().getString(R.string.UploadData_success);			
			
			String date = msg.getData().getString("date");
			// getBoolean gives false for a missing key, so an absent flag counts as failure.
			Boolean state = msg.getData().getBoolean("state");
			String mesg = msg.getData().getString("mesg");
			Boolean state2 = msg.getData().getBoolean("state2"); // 限制时间内多次上传判断
			
			// The rate-limit case wins over the others; the "30" matches the limit on day[2] in
			// isCanUpload.
			if(state2) {
				resStr = getResources().getString(R.string.UploadData_frequently).replace("{$minute}", "30");
			}
			else if(!state) {
				resStr = getResources().getString(R.string.UploadData_fail);
			}
			else {
				Bundle http = JsonParser.parseHttpRes(mesg);
				
				// A reply only counts as a success if its JSON state is 1; otherwise state is set
				// to false so the caller sees a failure.
				if(http.getInt("state") == 1) {
					setUploadDateShare("");
					// Compares the date captured when the thread started with the current
					// date-time: if it changed, the newer value is stored, otherwise the "today"
					// key is written.
					if(!mDate.equals(Function.getDateTime(1, null))) {
						setUploadDateShare(Function.getDateTime(1, null));
					}
					else {
						setIsUploadDateShare(Function.getDateTime(1, null));
					}
				}
				else {
					state = false;
					resStr = getResources().getString(R.string.UploadData_fail);
				}
			}
			
			// 删除SQL文件
			String fileName = getPath() + "veltatia_sql_";
			// Rebuilds the same name as the worker: "veltatia_sql_" + date without dashes + "_" +
			// merchantid + ".txt".
			fileName = fileName + ("" + date).replace("-", "") + "_";
			fileName = fileName + merchantid + getFileType();
			
			FileUtils fileUtils = new FileUtils();
			fileUtils.delete(fileName);
			fileUtils.delete(getZipFile(fileName)); // 删除压缩文件
			
			// A final copy is needed because the anonymous listener captures it.
			final Boolean st = state;
			new AlertDialog.Builder(mContext).setMessage(resStr).setCancelable(false).setPositiveButton(
					getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							Intent intent = new Intent();
							intent.putExtra("state", st);
							setResult(RESULT_OK, intent);
							
							dialog.dismiss();
							finish();
						}
					}
			).show();
		}
	};
	
	/** 初始化数据 **/
	private void initView() {
				
		// 透明度
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.alpha = 1.f;  
		// dimAmount 0.4 darkens whatever is behind this dialog-style activity.
		p.dimAmount = 0.4f; // 黑暗度
		getWindow().setAttributes(p);
	}
	
	/** 上传 **/
	private void upload() {
		// 网络连接异常
		if(!NetworkUtils.isConnectInternet(mContext)) {
			String mesg = getResources().getString(R.string.login_network_error);
			Toast toast = Toast.makeText(mContext, mesg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
			return;
		}
		
		Thread t = new Thread(
			new Runnable() {
				
				@Override
				public void run() {
					String act = "uploadFile";
					
					Bundle loginInfo = UserAuth.getLoginInfo();
					// merchantid must be set before isCanUpload, whose preference key includes it.
					merchantid = loginInfo.getInt("merchantid", 0);
					mDate = Function.getDateTime(1, null);
					
					Boolean state = false;
					String mesg = null;
					Boolean state2 = false; // 上传家判断
					
					if(isCanUpload()) {
						
						// 参数
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("merchantid", merchantid);
						map.put("userid", loginInfo.getInt("id"));
						map.put("date", mDate);
						map.put("flag", 1);
											
						String urlStr = "http://www.app-server.example/pages/interface/";
						String p = Function.getP(map);
						String sign = Function.getSign(act, map);
						// Math.random adds a value that differs on each request to the query
						// string.
						String params = "act=" + act + "&p=" + p + "&sign=" + sign + "&r=" + Math.random();
						
						// 生成txt文件
						String fileName = "veltatia_sql_";
						fileName = fileName + ("" + mDate).replace("-", "") + "_";
						fileName = fileName + merchantid + getFileType();
						// The text file is created, then zipped under the same name with ".zip".
						CreateSqlFile sqlFile = new CreateSqlFile(mContext, fileName);
						sqlFile.execute();
					
						// 压缩
						zipFile(fileName);
							
						// 上传文件
						UploadFile uploadFile = new UploadFile(getPath()+getZipFile(fileName));
						// The upload is skipped, with state left false, if the merchant is not
						// positive, the date is empty, or the zip file is missing.
						if((merchantid > 0 && mDate != null && mDate.length() > 0) && uploadFile.isFileExist(getPath()+getZipFile(fileName))) {
							mesg = uploadFile.uploadFile2(urlStr + "?" + params);
							// Any non-empty reply counts as sent; the server's own state is
							// checked later in the handler.
							if(mesg.length() > 0) 
								state = true;
						}
					}
					else {
						state2 = true;
					}
					
										
					Bundle bundle = new Bundle();
					bundle.putInt("merchantid", merchantid);
					bundle.putString("date", mDate);
					bundle.putBoolean("state", state);
					bundle.putString("mesg", mesg);
					bundle.putBoolean("state2", state2); // 限制时间内多次上传判断
					
					Message message = new Message();
					message.setData(bundle);
					loadHandler.sendMessage(message);
				}
			}
		);
		t.start();
	}
	
	
	/** sdcard地址 **/
	private String getSdPath() {
		return Environment.getExternalStorageDirectory() + "/";
	}
	
	/* 操作下相对地址 */
	private String getPath() {
		return "com.veltatia/";
	}
	
	/* 文件格式 */
	private String getFileType() {
		return ".txt";
	}
	
	/** zip **/
	private String getZipFile(String file) {
		// Swaps the extension: "veltatia_sql_X_12.txt" becomes "veltatia_sql_X_12.zip".
		return file.replace(getFileType(), ".zip");
	}
	
	/** zip文件 **/
	private void zipFile(String file) {
		try {
			// A zip failure is only printed; the existence check before the upload decides what
			// happens next.
			ZipUtils.ZipFolder(getSdPath()+getPath()+file, getSdPath()+getPath()+getZipFile(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 记录上传时间点 至SharedPreference **/
	private Boolean setUploadDateShare(String str) {
		// The preference helper is created lazily, and each of the three methods that use it does
		// this check.
		if(sp == null) {
			sp = new SharedPreferenceUtil(mContext);
		}
		
		// The old value is removed before the new one is inserted under the per-merchant key.
		sp.remove("_SHARED_PP_KEY_" + merchantid);
		sp.insert("_SHARED_PP_KEY_" + merchantid, str);
		
		return true;
	}
	
	/** 记录当日上传时间 至SharedPreference **/
	private Boolean setIsUploadDateShare(String str) {
		if(sp == null) {
			sp = new SharedPreferenceUtil(mContext);
		}
		
		sp.remove("_SHARED_PP_KEY_TODAY_" + merchantid);
		sp.insert("_SHARED_PP_KEY_TODAY_" + merchantid, str);
		
		return true;
	}
	
	/** 当前是否 能上传 **/
	private Boolean isCanUpload() {
		if(sp == null) {
			sp = new SharedPreferenceUtil(mContext);
		}
		
		String lastUploadDay = sp.read(Ini._LATELY_UPLOAD_DATE + merchantid, null);
		
		Boolean b = true;
		
		// A missing value, or one shorter than 10 characters, always allows an upload.
		if(lastUploadDay == null || lastUploadDay.isEmpty() || lastUploadDay.length() < 10)
			b = true;
		else {
			int[] day = Function.getTimeBetween(lastUploadDay, Function.getDateTime(0, null));
			// All of day[0], day[1] and day[2] must be within the limit to block, e.g. {0, 0, 12}
			// blocks while {0, 1, 5} allows.
			if(day[0] <= 0 && day[1] <= 0 && day[2] <= 30)
				b = false;
			else 
				b = true;
		}

		return b;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			// Back is consumed so the user cannot leave while the upload is running.
			case KeyEvent.KEYCODE_BACK:
				return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
}
