/*
 * Shows the app's version name, checks for an app update on a background thread, and logs the user
 * out after a confirmation dialog. The update path runs from the update button's click handler to
 * getVersion, whose worker thread sends the HTTP result to mHandler. The handler removes the
 * loading indicator and passes a good reply to getVersionResponse, which may open UpdateApp. The
 * isDestroy flag is shared by all these steps, so work that finishes after the view is destroyed
 * is dropped.
 */
package veltatia.salewell.mobile.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.JsonParser;
import veltatia.salewell.mobile.libs.NetworkUtils;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.lib.UpdateApp;

public class Abouts extends Fragment implements Main.OnSlideMenuChangeListener {

	private TextView vVersionName;
	private Button vUpdate;
	private Button vLogout;
	private Loading mLoading = null;
	/**
	 * Set false when the activity is created and true in onDestroyView, so late clicks and network
	 * replies are ignored.
	 */
	private Boolean isDestroy = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.abouts, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here because the same fragment instance can build a new view after onDestroyView
		// set the flag.
		isDestroy = false;
		initView();
		setVersionName();
	}
	
	@Override
	public void onSlideMenuSelected() {
		
	}

	@Override
	public void onSldeMenuUnSelected() {
		
	}
	
	private void initView() {
		// Views are looked up through the activity, so this only finds them once the layout is
		// attached, which is why it runs from onActivityCreated.
		vVersionName = (TextView)getActivity().findViewById(R.id.abouts_versionName);
		vUpdate = (Button)getActivity().findViewById(R.id.abouts_update);
		vLogout = (Button)getActivity().findViewById(R.id.abouts_logout);
		//监听版本更新
		vUpdate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(isDestroy)
					return;
				// Without a valid login, send the user to log in and close this screen instead of
				// checking.
				if(!UserAuth.validLogin()){
					UserAuth.validToLogin(getActivity());
					getActivity().finish();
				}else{
					// Any earlier indicator is dismissed first so repeated taps don't stack them.
					removeLoading();
					mLoading = new Loading(getActivity(), vUpdate);
					mLoading.setText(getResources().getString(R.string.abouts_checkversion));
					mLoading.show();
					getVersion();
				}
			}
		});
		//注销登录
		vLogout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String sure = getResources().getString(R.string.sales_cancel_sure);
				String no = getResources().getString(R.string.sales_cancel_no);
				new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setMessage(getResources().getString(R.string.abouts_logout_confirm))
					.setPositiveButton(sure, new DialogInterface.OnClickListener(){	
						public void onClick(DialogInterface dialog, int which){
							UserAuth.loginOut(getActivity());
							getActivity().finish();
						}
					})
					.setNegativeButton(no, null)
					.show();
			}
		});
	}
	
	private void setVersionName(){
		// A version name of 1.2 is shown as V1.2.
		vVersionName.setText("V"+Function.getVersionName(getActivity()));
	}
	
	private void showTips(String mesg){
		new LSToast(getActivity(), mesg, 0);
	}
	
	private void removeLoading(){
		// instanceof is false for null, so a second call does nothing.
		if(mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	private Boolean checkNetWork(){
		if(!NetworkUtils.isConnectInternet(getActivity())){
			showTips(getResources().getString(R.string.login_network_error));
			return false;
		}
		return true;
	}
	
	private void getVersionResponse(String mesg){
		//读取返信
		Bundle http   = JsonParser.parseHttpRes(mesg);
		int state	  = http.getInt("state");
		String version = http.getString("mesg");
		// Any server state other than 1 only shows the abouts_newversion message and opens
		// nothing.
		if(state != 1){
			showTips(getResources().getString(R.string.abouts_newversion));
		}else{
			// The text before the first underscore is the level, so 3_abc gives 3; text without an
			// underscore leaves the level at 0.
			String[] arrVersion = version.split("\\_");
			int levelVersion = 0;
			if(arrVersion.length>1)
				levelVersion = Integer.valueOf(arrVersion[0]);
			//更新版本信息
			updateApp(UserAuth.getLoginInfo().getInt("merchantid"), levelVersion);
		}
	}
	
	/**
	 * Runs the UI side of the version check; the loading indicator is removed whatever the
	 * outcome.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			if(!isDestroy){
				Bundle data = msg.getData();
				//状态码
				int state = data.getInt("state");
				String mesg = "";
				if(data.containsKey("mesg"))
					mesg = data.getString("mesg");
				//关闭loading
				removeLoading();
				// This state is the request status from the worker thread; only 1 passes the body
				// on, where a second state from the server is read.
				if(state != 1){
					showTips(getResources().getString(R.string.network_error));
				}else{
					//返回内容
					getVersionResponse(mesg);
				}
			}
		}
	};
	
	private void getVersion(){
		if(isDestroy || !checkNetWork())
			return;
		//登录用户信息
		final Bundle loginInfo = UserAuth.getLoginInfo();
		new Thread(new Runnable(){
			public void run(){
				String act		= "getVersion";
				int version		= Function.getVersionCode(getActivity());
				int merchantid	= loginInfo.getInt("merchantid");
				int level = 0;
				//get请求
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("merchantid", merchantid);
				map.put("version", version);
				map.put("level", level);
				map.put("platform", "Mobile");
				// The signature is built from the same action and map that fill the query
				// parameters.
				String url = Function.getHttpGetUrl(act, Function.getP(map), Function.getSign(act, map));
				//请求服务器
				String[] result = HttpConnect.httpClientGet(url);
				//返回状态
				Bundle bundle = new Bundle();
				// result[0] must be numeric status text and result[1] the response body.
				bundle.putInt("state", Integer.valueOf(result[0]));
				bundle.putString("mesg", result[1]);
				bundle.putInt("merchantid", merchantid);
				//返回Handler
				Message message = new Message();
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
		}).start();
	}
	
	private void updateApp(int merchantid, int version){
		Intent intent = new Intent(getActivity(), UpdateApp.class);
		intent.putExtra("merchantid", merchantid);
		intent.putExtra("version", version);
		// Only merchant id and level carry data; bug is 0 and both credentials are empty.
		intent.putExtra("bug", 0);
		intent.putExtra("user", "");
		intent.putExtra("password", "");
		startActivity(intent);
		intent.getExtras().clear();
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// The flag is set before the indicator is removed, so any reply still queued is ignored.
		isDestroy = true;
		removeLoading();
	}
}
