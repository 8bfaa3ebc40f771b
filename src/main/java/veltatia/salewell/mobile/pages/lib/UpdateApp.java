/*
 * Shows an update dialog that fetches the latest version's details from a server, then downloads
 * and opens the new APK if the user agrees. onCreate builds the views and calls confirm(), which
 * shows the dialog with disabled buttons and starts a background request. The reply goes through
 * handler, which fills in the version text and enables the buttons. The update button switches to
 * the loading block and starts a second background download, whose result comes back through the
 * same handler to start the installer and close the activity. The intent extras merchantid,
 * version and bug are read lazily into cached fields.
 */
package veltatia.salewell.mobile.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.FileUtils;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.HttpDownLoader;
import veltatia.salewell.mobile.libs.JsonParser;
import veltatia.salewell.mobile.pages.R;

public class UpdateApp extends Activity {
	private Context mContext;
	
	private LinearLayout lVersionLoading;
	private LinearLayout lVersionInfo;
	
	private TextView vVersion;
	private TextView vVersionContent;
	private TextView vVersionUpdate;
	private ProgressBar vLoadingNew;
	private ProgressBar vLoadingUpdate;
	private ScrollView vVersionContentView;
	private Button vCancel;
	private Button vUpdate;
	
	/**
	 * Cached intent extras; a value of zero or less means the extra has not been read yet, so the
	 * getters retry the intent.
	 */
	private Integer mMerchantid = 0;
	private Integer mVersion = 0;
	/**
	 * Starts at -1 so the first getBug() call reads the intent; a value of 1 makes cancel log the
	 * user out instead of just closing.
	 */
	private Integer mBug = -1;
	
	private final int _VERSION_INFO = 1; // 版本信息
	private final int _DOWN_APK = 2;     // 下载apk
	
	
	
	/** 消息 代理 **/
	Handler handler = new Handler() {
		
		// Created on the thread that builds the activity, so both worker threads' results are
		// handled on the UI thread, where views may be touched.
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			// Only the download message puts "state" in the bundle; the version reply carries its
			// state inside the JSON text in "mesg".
			int state = msg.getData().getInt("state");
			String mesg = msg.getData().getString("mesg");
			
			// The activity closes after a download whether or not it succeeded; the installer only
			// opens on state 1.
			if(msg.what == _DOWN_APK) {
				if(state == 1) {
					hideLoadingBlock();
					stallApk();
				}
				
				finish();
			}
			else if(msg.what == _VERSION_INFO) {
				Bundle http = JsonParser.parseHttpRes(mesg);
				
				// On a failed reply the buttons stay disabled, but binding the cancel listener
				// makes that button clickable again, so the user can still leave.
				if(http.getInt("state") == 1) {
					String verInfo = http.getString("mesg");
					
					validConfirm();
					setConfirmVersonInfo(verInfo);
				}
				else 
					cancelClick();
			}
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.update_app);
		
		mContext = this;
		
		// initView must run first because confirm() and everything after it uses the view fields
		// it sets.
		initView();
		initValue();
		confirm();
	}
	
	/** 初始化 显示参数 **/
	private void initView() {
		lVersionLoading = (LinearLayout) findViewById(R.id.UpdateApp_version_loading);
		lVersionInfo = (LinearLayout) findViewById(R.id.UpdateApp_version_info);
		
		vVersion = (TextView) findViewById(R.id.UpdateApp_version_new);
		vVersionUpdate = (TextView) findViewById(R.id.UpdateApp_version_update);
		vLoadingNew = (ProgressBar) findViewById(R.id.UpdateApp_loading_new);
		vLoadingUpdate = (ProgressBar) findViewById(R.id.UpdateApp_loading_update);
		vVersionContent = (TextView) findViewById(R.id.UpdateApp_content);
		vVersionContentView = (ScrollView) findViewById(R.id.UpdateApp_content_view);
		vCancel = (Button) findViewById(R.id.UpdateApp_cancel);
		vUpdate = (Button) findViewById(R.id.UpdateApp_sure);
	}
	
	private void initValue() {
		mMerchantid = 0;
		mVersion = 0;
		mBug = -1;
	}
	
	private void setVersion(String version) {
		vVersion.setText(version);
	}
	
	private void setContentTitle(String title) {
		vVersionUpdate.setText(title);
	}
	
	private void setContent(String content) {
		vVersionContent.setText(content);
	}
	
	private void setButtonText() {
		String cannel = getResources().getString(R.string.UpdateApp_logout);
		// Cancel reads as "logout" only when bug is exactly 1; any other value, including the
		// default -1, gives the "update later" label.
		if(getBug() != 1) {
			cannel = getResources().getString(R.string.UpdateApp_update_soon);
		}
		
		vCancel.setText(cannel);
		vUpdate.setText(getResources().getString(R.string.UpdateApp_update_sure));
	}
	
	
	private void hideLoadingBlock() {
		// INVISIBLE hides the loading block but keeps its space, unlike hideLoading, which uses
		// GONE.
		lVersionLoading.setVisibility(LinearLayout.INVISIBLE);
	}
	
	/** 参数 **/
	private int getMerchantid() {
		// A zero or missing extra leaves the cache at 0, so the intent is checked again on every
		// call.
		if(!(mMerchantid instanceof Integer) || mMerchantid <= 0) {
			if(getIntent().hasExtra("merchantid")) {
				mMerchantid = getIntent().getIntExtra("merchantid", 0);
			}
		}
		return mMerchantid;
	}
	
	private int getVersion() {
		if(!(mVersion instanceof Integer) || mVersion <= 0) {
			if(getIntent().hasExtra("version")) {
				mVersion = getIntent().getIntExtra("version", 0);
			}
		}
		return mVersion;
	}
	
	private int getVersionLevel() {
		// The level sent to the server is always 0.
		return 0;
	}
	
	private int getBug() {
		// If the intent has no "bug" extra, the value stays -1.
		if(!(mBug instanceof Integer) || mBug <= 0) {
			if(getIntent().hasExtra("bug")) {
				mBug = getIntent().getIntExtra("bug", 0);
			}
		}
		return mBug;
	}
	
	/** 文件路径 **/
	private String getDownLoadApkUrl() {
		// Same signed parameters as the versionInfo request; only the action name differs.
		String act = "downloadApk";
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("merchantid", getMerchantid());
		map.put("version", getVersion());
		map.put("level", getVersionLevel());
		map.put("platform", "Mobile");
		
		return Function.getHttpGetUrl(act, Function.getP(map), Function.getSign(act, map));
	}
	
	private String getApkName() {
		return "Veltatia_Mobile.apk";
	}
	
	private String getApkPath() {
		return "com.veltatia/";
	}
	
	/**
	 * Removes any earlier copy at the relative path before a new download writes the same name.
	 */
	private void deleteApk() {
		FileUtils fileUtils = new FileUtils();
		if(fileUtils.isFileExist(getApkPath()+getApkName()))
			fileUtils.delete(getApkPath()+getApkName());
	}
	
	/** 是否显示 **/
	private void showLoading() {
		lVersionLoading.setVisibility(LinearLayout.VISIBLE);
	}
	
	private void hideLoading() {
		lVersionLoading.setVisibility(LinearLayout.GONE);
	}
	
	private void showConfirm() {
		lVersionInfo.setVisibility(LinearLayout.VISIBLE);
	}
	
	private void hideConfirm() {
		lVersionInfo.setVisibility(LinearLayout.GONE);
	}
	
	private void showContent() {
		vVersionContentView.setVisibility(LinearLayout.VISIBLE);
	}
	
	private void hideContent() {
		vVersionContentView.setVisibility(LinearLayout.GONE);
	}
	
	private void showConfirmLoading() {
		vLoadingUpdate.setVisibility(ProgressBar.VISIBLE);
	}
	
	private void hideConfirmLoading() {
		vLoadingUpdate.setVisibility(ProgressBar.GONE);
	}
	
	private void showVersionLoading() {
		vLoadingNew.setVisibility(ProgressBar.VISIBLE);
	}
	
	private void hideVersionLoading() {
		vLoadingNew.setVisibility(ProgressBar.GONE);
	}
	
	/** 取消事件 **/
	private void cancelClick() {
		// Android's setOnClickListener also marks the view clickable, which undoes
		// setCancelInvalid.
		vCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getBug() == 1)
					UserAuth.loginOut(mContext);
				else 
					finish();
			}
		});
	}
	
	/** 更新事件 **/
	private void updateClick() {
		vUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Swaps the dialog for the loading block before the download thread starts.
				loading();
				downLoadApk();
			}
		});
	}
	
	private void setConfirmText() {
		setVersion("");
		setContentTitle(getResources().getString(R.string.UpdateApp_version_update));
		setContent("");
		setButtonText();
	}
	
	/** 初始 确认框 **/
	private void initConfirm() {
		// 初始化
		hideContent();
		// Buttons start disabled so nothing can be pressed before the version reply arrives.
		setButtonInvalid();
		setConfirmText(); // 初始化文字信息
		showVersionLoading();
		showConfirmLoading();
	}
	
	/** 有效确认框 **/
	private void validConfirm() {
		hideVersionLoading();
		hideConfirmLoading();
		showContent();
		setButtonValid();
		// Listeners are attached only here and in the failure branch, so a button pressed before
		// the reply does nothing.
		cancelClick();
		updateClick();
	}
	
	/** 确认框操作 **/
	private void confirm() {
		hideLoading();
		initConfirm(); // 确认框，初始化 去除事件
		showConfirm();
		getVersionInfo();
	}
	
	/** 加载框操作 **/
	private void loading() {
		hideConfirm();
		showLoading(); 
	}
	
	/** 取消 按钮操作 **/
	private void setCancelValid() {
		vCancel.setClickable(true);
	}
		
	private void setCancelInvalid() {
		vCancel.setClickable(false);
	}
		
	/** 更新 按钮操作 **/
	private void setUpdateValid() {
		vUpdate.setClickable(true);
	}
		
	private void setUpdateInvalid() {
		vUpdate.setClickable(false);
	}
	
	/** 有效按钮 **/
	private void setButtonValid() {
		setCancelValid();
		setUpdateValid();
	}
	
	/** 无效按钮 **/
	private void setButtonInvalid() {
		setCancelInvalid();
		setUpdateInvalid();
	}

	
	/** 设置显示版本信息 **/
	private void setConfirmVersonInfo(String msg) {
		// The server text is "version|notes": "2.1|Bug fixes" shows "2.1", puts "2.1" in place of
		// "--" in the title, and sets the notes to "Bug fixes". Text without "|" sets only the
		// version.
		String[] arrMsg = msg.split("\\|");
		
		if(arrMsg.length >= 1) {
			setVersion(arrMsg[0]);
			String update = getResources().getString(R.string.UpdateApp_version_update);
			setContentTitle(update.replace("--", arrMsg[0]));
		}
		if(arrMsg.length >= 2) 
			setContent(arrMsg[1]);
	}
	
	/** 获取版本信息(接口) **/
	private void getVersionInfo() {
		// The HTTP call runs off the UI thread; the result is passed back as a message because
		// views cannot be changed here.
		Thread t = new Thread(
				new Runnable() {
					
					@Override
					public void run() {
						
						String act = "versionInfo";
														
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("merchantid", getMerchantid());
						map.put("version", getVersion());
						map.put("level", getVersionLevel());
						map.put("platform", "Mobile");
						
						String sign = Function.getSign(act, map);
						String urlStr = Function.getHttpGetUrl(act, Function.getP(map), sign);
						
						String[] result = HttpConnect.httpClientGet(urlStr);
						
						Bundle bundle = new Bundle();
						// Only element 1 of the result array is forwarded; element 0 is ignored.
						bundle.putString("mesg", result[1]);
						
						Message message = handler.obtainMessage(); 
						message.setData(bundle);
						message.what = _VERSION_INFO;
						handler.sendMessage(message);
						
					}
				}
		);
		
		t.start();
	}
	
	/** 下载文件 **/
	private void downLoadApk() {
		deleteApk();
		Thread t = new Thread(
			new Runnable(){
				public void run() {
					HttpDownLoader downloader = new HttpDownLoader();
					int result = downloader.downFile(getDownLoadApkUrl(), getApkPath(), getApkName());
					
					int state = 0;
					// Download result codes 0 and 1 both count as success; any other value gives
					// state 0.
					if(result == 0 || result == 1)
						state = 1;
					
					Bundle bundle = new Bundle();
					bundle.putInt("state", state);
					
					Message message = handler.obtainMessage(); 
					message.setData(bundle);
					message.what = _DOWN_APK;
					handler.sendMessage(message);
					
				}
			}
		);
		t.start();
	}
	
	/**  安装 **/
	private void stallApk() {
		FileUtils fileUtils = new FileUtils();
		// Existence is checked with the relative path through FileUtils, but the installer gets
		// the full path under external storage.
		if(fileUtils.isFileExist(getApkPath()+getApkName())) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + getApkPath() + getApkName())), "application/vnd.android.package-archive");
			// FLAG_ACTIVITY_NEW_TASK lets the installer open in its own task while this activity
			// finishes.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/** 重写 返回键 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the dialog can only be left through its buttons or after a
		// download.
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
}
