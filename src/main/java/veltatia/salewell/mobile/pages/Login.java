/*
 * Login screen activity that checks the entered user and password, hashes the password with MD5
 * and sends a signed GET request from an AsyncTask. On success it opens an update activity, opens
 * a data-initialization activity when the device has no company row, or builds a session from the
 * local company, store and user rows and opens Index. A share-login path gets a mobile number and
 * id back from ShareLoginReturn in onActivityResult and feeds them into the same HttpLogin task.
 * The m-prefixed fields are shared state: initValue resets them before each attempt, onPostExecute
 * fills them from the comma-separated server reply, and setLogin copies them into UserAuth.
 */
package veltatia.salewell.mobile.pages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.FileUtils;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.IntentFunction;
import veltatia.salewell.mobile.libs.JsonParser;
import veltatia.salewell.mobile.libs.MD5;
import veltatia.salewell.mobile.libs.NetworkUtils;
import veltatia.salewell.mobile.libs.SharedPreferenceUtil;
import veltatia.salewell.mobile.libs.ValidData;
import veltatia.salewell.mobile.pages.lib.InitData;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.lib.UpdateApp;
import veltatia.salewell.mobile.pages.sql.ClearTableData;
import veltatia.salewell.mobile.pages.sql.CompanyInfo;
import veltatia.salewell.mobile.pages.sql.MerchantStore;
import veltatia.salewell.mobile.pages.sql.MerchantUser;
import veltatia.salewell.mobile.pages.sql.ProductPurchase;

/**
 * 登录界面
 */
public class Login extends FragmentActivity {
	/**
	 * Set from the first local company row in doInBackground, from reply field 1 only while still
	 * zero or less, or from the share-login result; it is also the suffix of every
	 * SharedPreferences key used below.
	 */
	private int mMerchantid = 0;/** 商户ID **/
	/**
	 * MD5 of the trimmed password or of the share id. It is sent as the password parameter and
	 * later handed to UserAuth.setUnClockPass.
	 */
	private String mOldPass = "";/** 旧密码 **/
	/**
	 * Reply field 3, stored in the session bundle as serverip.
	 */
	private String mServerIp = "";/** 服务器IP **/
	/**
	 * Reply field 4 when it is all digits, passed to both UserAuth expire setters; initValue puts
	 * back 10000.
	 */
	private int mExpire = 10000;/** 服务到期 **/
	/**
	 * Reply field 0. It is stored as loginkey and also forms the first part of the purchase MD5.
	 */
	private String mLoginKey = ""; /** 登录key **/
	/**
	 * Reply field 5; setVersion records it only when it is greater than the installed version
	 * code.
	 */
	private int mVersion = 0; /** 有效版本 **/
	/**
	 * Reply fields 7 to 10 fill this and the next three fields, each only when the text is all
	 * digits, and they are copied into the session unchanged.
	 */
	private int mStoreValid = 0; /** 店铺状态 **/
	private int mParentId = 0; /** 父账号 **/
	private int mFreeUseTips = 0; /** 免费到期提示 **/
	private int mServiceUseTips = 0; /** 收费到期提示 **/
	
	private final static int SHARE_STATE_FAIL = 0;
	/**
	 * Compared with loginType in the share result; only this type with a non-empty id goes on to
	 * submit.
	 */
	private final static int LOGIN_TYPE_SHARE = 1;/** 乐刷分享登录 **/
	
	private final static int ACTION_CLEARDB = 1;
	/**
	 * Request code for ShareLoginReturn; onActivityResult tells it apart from request code 0,
	 * which InitData uses.
	 */
	private final static int ACTION_SHARE_LOGIN = 2;
	
	/** 加载组件 **/
	private Loading mLoading = null;
	
	private EditText vUser; /** 用户名 **/
	/**
	 * Paired with the ImageView login_user_clear_icon; the show and hide helpers always toggle
	 * both together.
	 */
	private TextView vUserClear;
	private EditText vPass; /** 密码 **/
	private TextView vPassClear;
	private Button vSubmit; /** 提交 **/
	private Button vRegister; /** 注册**/
	private TextView vForgetPass; /** 忘记密码**/
	private TextView vFreeUse; /** 免费使用**/
	private ImageView vShareLogin;	/** 乐刷分享登录快捷按钮 **/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		// A session that is already valid skips the form: Index opens and the return stops the
		// views from being wired.
		if(UserAuth.validLogin()){
			_closeWindow();
			return;
		}
		initView();
		initValue();
		
		// Extras are present only when another app or screen launched this one; validReferer
		// decides whether they start a share login.
		if(getIntent().getExtras() != null){
			validReferer(getIntent().getExtras());
		}
	}
	
	/**
	 * 视图初始化
	 */
	private void initView(){
		vUser = (EditText)findViewById(R.id.login_user);
		vUserClear = (TextView)findViewById(R.id.login_user_clear);
		vPass = (EditText)findViewById(R.id.login_pass);
		vPassClear = (TextView)findViewById(R.id.login_pass_clear);
		vSubmit = (Button)findViewById(R.id.login_submit);
		vRegister = (Button)findViewById(R.id.login_register);
		vForgetPass = (TextView)findViewById(R.id.login_forgetPass);
		vFreeUse = (TextView)findViewById(R.id.login_freeuse);
		vShareLogin = (ImageView)findViewById(R.id.sharelogin);
		
		/** 注册事件 **/
		vSubmit.setOnClickListener(new Clicks());
		// Each view gets its own Clicks instance, but they all dispatch on the view id, so one
		// switch handles every button.
		vRegister.setOnClickListener(new Clicks());
		vForgetPass.setOnClickListener(new Clicks());
		vFreeUse.setOnClickListener(new Clicks());
		vUserClear.setOnClickListener(new Clicks());
		vPassClear.setOnClickListener(new Clicks());
		vShareLogin.setOnClickListener(new Clicks());

		/** 监听输入 **/
		vUser.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Unlike the password watcher, this value is not trimmed, so a field holding only
				// spaces still shows the clear icon.
				String value = s.toString();
				if(value.length() > 0 && vUserClear.getVisibility() != View.VISIBLE){
					showUserClearIcn();
				}else if(value.length() <= 0 && vUserClear.getVisibility() == View.VISIBLE){
					hideUserClearIcn();
				}
			}
		});
		/** 密码输入监听 **/
		vPass.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so a password field holding only spaces hides its clear icon, which
				// matches getPass trimming before validation.
				String value = s.toString().trim();
				if(value.length() > 0 && vPassClear.getVisibility() != View.VISIBLE){
					showPassClearIcn();
				}else if(value.length() <= 0 && vPassClear.getVisibility() == View.VISIBLE){
					hidePassClearIcn();
				}
			}
		});
	}
	
	/** 按事件初始化值 **/
	
	private void initValue(){
		// Clears every value from a previous reply so a failed or different login cannot reuse a
		// stale merchant id, key or expiry; this runs before every submit and on each share
		// result.
		mOldPass = "";
		mServerIp = "";
		mExpire = 10000;
		mMerchantid = 0;
		mLoginKey = "";
		mVersion = 0;
		mStoreValid = 0;
		mParentId = 0;
		mFreeUseTips = 0;
		mServiceUseTips = 0;
		// The share flag is set again only by shareLoginSubmit, so a normal login always starts
		// with it false.
		UserAuth.setShareLoginState(false);
	}
	
	/**
	 * 首次进入判断referer参数，以进行自动登录
	 * @param extras
	 */
	private void validReferer(final Bundle extras){
		// Runs on a background thread that waits 100 ms, then posts shareLogin back to the UI
		// thread, because startActivityForResult has to be called there.
		new Thread(new Runnable(){
			@Override
			public void run() {
				String referer = "";
				if (extras.containsKey("referer")) {
					referer = extras.getString("referer").trim();
				}
				// Any other referer value, or none, leaves the login form as it is.
				if (referer.equals("yeahka")) { // 乐刷登录
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							shareLogin(extras);	
						}
					});
					
				}
			}
		}).start();
	}
	
	@Override 
	protected void onResume(){
		super.onResume();
	}
	
	/**
	 * 清除用户名输入框
	 */
	private void clearUser(){
		vUser.setText("");
	}
	
	/**
	 * 清除密码输入框
	 */
	private void clearPass(){
		vPass.setText("");
	}
	
	/**
	 * 隐藏清除用户名的按钮
	 */
	private void hideUserClearIcn(){
		// INVISIBLE keeps the icon's layout space, so the input field does not shift when the icon
		// toggles.
		vUserClear.setVisibility(View.INVISIBLE);
		((ImageView)findViewById(R.id.login_user_clear_icon)).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 显示清除用户名的按钮
	 */
	private void showUserClearIcn(){
		vUserClear.setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.login_user_clear_icon)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏清除密码的按钮
	 */
	private void hidePassClearIcn(){
		vPassClear.setVisibility(View.INVISIBLE);
		((ImageView)findViewById(R.id.login_pass_clear_icon)).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 显示清除密码的按钮
	 */
	private void showPassClearIcn(){
		vPassClear.setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.login_pass_clear_icon)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * 取得用户名
	 ***/
	private String getInputUser(){
		return vUser.getText().toString().trim();
	}
	
	/**
	 * 获取用户密码
	 ***/
	private String getPass(){
		return vPass.getText().toString().trim();
	}
	
	/**
	 * 检查用户输入
	 ***/
	private void validUser() throws Exception {
		if(!ValidData.validUser(getInputUser())){
			// The localized message travels inside the exception so validInput can show it as a
			// toast.
			throw new Exception(getResources().getString(R.string.login_user_error));
		}
	}
	
	/**
	 * 效验用户密码
	 ***/		
	private void validPass() throws Exception {
		if(!ValidData.validPass(getPass())){
			throw new Exception(getResources().getString(R.string.login_pass_error));
		}
	}
	
	/**
	 * 显示提示信息
	 * @param mesg
	 */
	private void showTips(String mesg){
		// Every message goes out through LSToast with a short duration.
		new LSToast(getApplicationContext(),mesg,Toast.LENGTH_SHORT);
	}
	
	/**
	 * 有效性监测
	 * @return true/false
	 */
	private Boolean validInput(){
		// The user is checked first, so when both are bad only the user error is shown.
		try {
			validUser();
			validPass();
		} catch (Exception e) {
			showTips(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 登录提交-乐刷分享登录提交
	 * @param userName
	 */
	private void shareLoginSubmit(String userName) {
		// Skips validInput, because the user and hashed id come from the share result, not from
		// typing; mOldPass must already be set by the caller.
		if(!NetworkUtils.isConnectInternet(getApplicationContext())){
			showTips(getResources().getString(R.string.login_network_error));
			return;
		}
		// Any earlier dialog is dismissed first, so only one Loading is ever attached to the
		// submit button.
		removeLoading();
		mLoading = new Loading(this,vSubmit);
		mLoading.setText("正在进入");
		mLoading.show();
		UserAuth.setShareLoginState(true);
		new HttpLogin().execute(userName,mOldPass);
	}
	
	/**
	 * 登录提交
	 */
	private void loginSubmit(){
		if(!NetworkUtils.isConnectInternet(getApplicationContext())){
			showTips(getResources().getString(R.string.login_network_error));
			return ;
		}
		if(!validInput()){
			return ;
		}
				
		// The hash stays in mOldPass after the request, because setLogin later stores it as the
		// unlock password.
		mOldPass = MD5.md5(getPass());
		
		removeLoading();
		mLoading = new Loading(this,vSubmit);
		mLoading.setText("正在登录");
		mLoading.show();
		UserAuth.setShareLoginState(false);
		new HttpLogin().execute(getInputUser(),mOldPass);
	}
	
	/**
	 * 异步HTTP登录
	 *
	 */
	private class HttpLogin extends AsyncTask<String, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(String... params) {
			// No company row locally means a first login on this device, and `one` stays true;
			// otherwise the merchant id comes from that row, or 0 if it has no ci_id.
			DatabaseHelper dh = getDh();
			List<ContentValues> Company = CompanyInfo.query(dh.getDb());
			Boolean one = true;
			if(Company.size() > 0){
				mMerchantid = Company.get(0).containsKey("ci_id")?Company.get(0).getAsInteger("ci_id"):0;
				one = false;
			}
			List<ContentValues> User = MerchantUser.queryByUser(dh.getDb(), params[0]);
			// The database is closed before the network call, so no handle stays open during the
			// request.
			dbDestory(dh);
			Bundle bundle = new Bundle();
			bundle.putBoolean("one", one);
			bundle.putInt("merchantid", mMerchantid);
			bundle.putString("user", params[0]);
			// The server is contacted only when the user exists locally or the device has no
			// company yet; any other case goes to the last branch.
			if((User != null && User.size() > 0) || one){
				String act = "login";
 				Map<String, Object> map = new HashMap<String, Object>();
 				map.put("user", params[0]);
				map.put("password", params[1]);
				// On a first login the user name itself is sent as merchantid with flag 1;
				// otherwise the stored merchant id is sent with flag 0.
				map.put("merchantid", (one?params[0]:mMerchantid));
				map.put("flag", (one?1:0));
				map.put("versioncode", Function.getVersionCode(getApplicationContext()));
				map.put("platform", "Mobile");
				map.put("serverip", "");
				// The signature and the query string are both built from the same map, so it must
				// be complete before this line and cleared only afterwards.
				String sign = Function.getSign(act, map);
				String _p = Function.getP(map);
				String urlStr =	Function.getHttpGetUrl(act, _p, sign);
				map.clear();
				
				String[] result = HttpConnect.httpClientGet(urlStr);
				// result[0] becomes the transport state and result[1] the raw response body that
				// onPostExecute parses.
				bundle.putInt("state", Integer.valueOf(result[0]));
				bundle.putString("mesg",result[1]);
			}else if((User != null && User.size() > 0) || one){
				bundle.putInt("state", 0);
				bundle.putString("mesg",getResources().getString(R.string.Login_fail_nouser));
			}else{
				// Reached when the user is unknown locally and a company exists. Credentials equal
				// to the Function virtual values delete the database and journal files and clear
				// the tables; anything else reports that the user does not exist.
				String superMobile = "" + Function.getVirtualMobile();
				String superPass = "" + Function.getVirtualPassword();
				if(params[0].equals(superMobile) && params[1].equals(MD5.md5(superPass)) ){
					File file= new File(DatabaseHelper._DB_PATH2, "veltatia_mobile.s3db");
					File file2 = new File(DatabaseHelper._DB_PATH2, "veltatia_mobile.s3db-journal");
					// The check short-circuits: if the main file exists and cannot be deleted, the
					// journal is not tried and FAIL_1 is reported.
					if ((file.exists() && !file.delete()) || (file2.exists() && !file2.delete())){
						// State 1 with the SUC_1 or FAIL_1 marker makes onPostExecute show a
						// clear-database toast instead of parsing JSON.
						bundle.putInt("state",1);
						bundle.putString("mesg","FAIL_1");
					}else{
						DatabaseHelper gdh = getDh();
						ClearTableData.clear(gdh.getDb());
						dbDestory(gdh);
						bundle.putInt("state", 1);
						bundle.putString("mesg","SUC_1");
					}
					
				}else{
					bundle.putInt("state", 0);
					bundle.putString("mesg",getResources().getString(R.string.Login_fail_nouser));
				}
			}
			return bundle;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
		@Override
		protected void onPostExecute(Bundle bundle) {
			removeLoading();
			int state = bundle.getInt("state");
			String mesg = bundle.getString("mesg");
			String user = bundle.getString("user");
			int httpState = 0;
			String pass = "";
			String tips = "";
			int versionflag = 0;
			// These markers are checked before any JSON parsing, so the clear-database results
			// never reach the login logic below.
			if(state==1 && mesg.equals("SUC_1")){
				showTips(""+getResources().getString(R.string.Login_suc_cleardb));
			}else if(state==1 && mesg.equals("FAIL_1")){
				showTips(""+getResources().getString(R.string.Login_fail_cleardb));
			}else{	
				if(state == 1 && mesg.length() > 0){
					Bundle http = JsonParser.parseHttpRes(mesg);
					httpState = http.getInt("state");
					String mesStr = http.getString("mesg");
					// Besides opening the web validation page, code -3 also gets its tip from
					// getLoginFailTips a few lines down.
					if(httpState != 1 && "-3".equals(new StringBuilder().append(mesStr).toString())){
						goActivityLsale();
					}
					
					// Only negative integer codes are mapped to tips; any other failure text
					// leaves tips empty, and the generic failure message is used later.
					if(httpState != 1 && ValidData.validInt(new StringBuilder().append(mesStr).toString()) && Integer.valueOf(new StringBuilder().append(mesStr).toString())<0){
						tips = getLoginFailTips(Integer.valueOf(new StringBuilder().append(mesStr).toString()));
					}
					
					// A successful body is a comma list: key, merchant id, init password, server
					// ip, expiry, version, update flag, store state, parent id, and the two tip
					// flags. For "k,12,p,ip,30", the key is k, the merchant is 12 unless already
					// set, and the expiry is 30; later fields keep their initValue defaults.
					String[] mes = mesStr.split(",");
					if(mes.length>=1){
						mLoginKey = ""+mes[0];
					}
					// A merchant id already read from the local company row wins over the reply.
					if(mMerchantid <= 0 && mes.length>=2 && ValidData.validDigits(mes[1])){
						mMerchantid =  Integer.valueOf(mes[1]);
					}
					if(mes.length>=3){
						pass = mes[2];
					}
					if(mes.length>=4){ 
						mServerIp = mes[3];
					}
					if(mes.length >= 5 && ((""+mes[4]).length()>0) && ValidData.validDigits(""+mes[4])){
						mExpire = Integer.valueOf(""+mes[4]);
					}
					if(mes.length >= 6 && ((""+mes[5]).length()>0)){
						mVersion = Integer.valueOf(""+mes[5]);
					}
					if(mes.length >= 7 && ((""+mes[6]).length()>0) && ValidData.validDigits(""+mes[6])){
						versionflag = Integer.valueOf(mes[6]);
					}
					if(mes.length>=8 && ((""+mes[7]).length()>0) && ValidData.validDigits(""+mes[7])){
						mStoreValid = Integer.valueOf(mes[7]);
					}
					if(mes.length >= 9 && ((""+mes[8]).length()>0) && ValidData.validDigits(""+mes[8])){
						mParentId = Integer.valueOf(mes[8]);
					}
					if(mes.length >= 10 && ((""+mes[9]).length()>0) && ValidData.validDigits(""+mes[9])){
						mFreeUseTips = Integer.valueOf(mes[9]);
					}
					if(mes.length >= 11 && ((""+mes[10]).length()>0) && ValidData.validDigits(""+mes[10])){
						mServiceUseTips = Integer.valueOf(mes[10]);
					}
					
				}
				
				// Success needs both the transport state and the JSON state to be 1.
				if(state == 1 && httpState == 1){ 
					ContentValues val = new ContentValues();
					Boolean one = bundle.getBoolean("one");
					
					// The update flag takes priority. A first login then goes to InitData with the
					// password from reply field 2, and only a known device builds the session
					// here.
					if(versionflag == 1){
						updateApp(mMerchantid,mVersion,user,mOldPass);
					}else if(one){
						iniData(mMerchantid,pass);
					}else{
						DatabaseHelper dh = getDh();
						List<ContentValues> Company = CompanyInfo.query(dh.getDb());
						List<ContentValues> Store = MerchantStore.query(dh.getDb());
						List<ContentValues> User = MerchantUser.queryByUser(dh.getDb(), user);
						// All three tables need at least one row; otherwise val stays empty and
						// the size check below reports failure.
						if(Company.size() > 0 && Store.size() > 0 && User.size() > 0 ){
							// The user row is extended with company contact, mobile, email and
							// store name, which setLogin reads as ci_* and ms_storename.
							val = User.get(0);
							String ciContact = "";
							if(Company.get(0).containsKey("ci_contact")){
								ciContact = Company.get(0).getAsString("ci_contact");
							}
							String ciMobile = "";
							if(Company.get(0).containsKey("ci_mobile")){
								ciMobile = Company.get(0).getAsString("ci_mobile");
							}
							String ciEmail = "";
							if(Company.get(0).containsKey("ci_email")){
								ciEmail = Company.get(0).getAsString("ci_email");
							}
							String s = "";
							if(Store.get(0).containsKey("ms_storename")){
								s = Store.get(0).getAsString("ms_storename");
							}
							val.put("ci_contact", ciContact);
							val.put("ci_mobile", ciMobile);
							val.put("ci_email", ciEmail);
							val.put("ms_storename", s);
							Company.clear();
							Store.clear();
						}
						dbDestory(dh);
						if((val.size() <= 0) || !(setLogin(val))){
							showTips(getResources().getString(R.string.login_submit_fail));
						}else{
							_closeWindow();
						}
					}
				}else{
					// The local "no user" message from doInBackground is shown as is; otherwise a
					// mapped code tip, or the generic failure if none was mapped.
					if(mesg != null && mesg.equals(getResources().getString(R.string.Login_fail_nouser))){
						tips = mesg;
					}else if(tips.length() <= 0){
						tips = getResources().getString(R.string.login_submit_fail);
					}
					showTips(tips);
				}
			}
		}
	}
	
	/**
	 * 取得数据库实例
	 */
	private DatabaseHelper getDh(){
		// A new helper is made on each call, and every caller closes it with dbDestory when done.
		return new DatabaseHelper(getApplicationContext());
	}
	
	/**
	 * 销毁数据库实例
	 * @param dh
	 */
	private void dbDestory(DatabaseHelper dh){
		// The database is closed before the helper that opened it.
		dh.getDb().close();
		dh.close();
	}
	
	/**
	 * 免费用户登录
	 */
	private void freeUserAutoLogin(){
		// Fixed credentials are filled in (which also shows both clear icons), then the login goes
		// through the normal path, including validation.
		vUser.setText("13800000000");
		vPass.setText("000000");

		initValue();
		loginSubmit();
	}
	
	/**
	 * 分享登录
	 * @param data
	 */
	private void shareLogin(Bundle data){
		// Started from the referer path, the launching extras are passed on; from the button, data
		// is null and nothing is added.
		Intent shareIntent = new Intent(this, ShareLoginReturn.class);
		if(data != null){
			shareIntent.putExtras(data);
		}
		startActivityForResult(shareIntent, ACTION_SHARE_LOGIN);
	}
	
	/**
	 * 初始化数据
	 * @param merchantid
	 * @param pass
	 */
	private void iniData(int merchantid,String pass){
		Intent intent = new Intent(this,InitData.class);
		intent.putExtra("merchantid", merchantid);
		intent.putExtra("password", pass);
		// Request code 0 routes the result to the first branch of onActivityResult.
		startActivityForResult(intent, 0);
		intent.getExtras().clear();
	}
	
	/**
	 * 更新版本
	 * @param merchantid
	 * @param versioncode
	 * @param user
	 * @param pass
	 */
	private void updateApp(int merchantid,int versioncode,String user,String pass){
		// Started without a result, so login does not continue from here and this activity is not
		// finished.
		Intent intent = new Intent(this,UpdateApp.class);
		intent.putExtra("merchantid", merchantid);
		intent.putExtra("version", versioncode);
		intent.putExtra("bug",1);
		intent.putExtra("user", user);
		intent.putExtra("password", pass);
		startActivity(intent);
		intent.getExtras().clear();
	}
	
	/**
	 * 注册
	 */
	private void register(){
		Intent it = new Intent();
		it.setClass(getApplicationContext(), Register.class);
		startActivity(it);
	}
	
	/**
	 * 忘记密码
	 */
	private void forget(){
		Intent it = new Intent();
		it.setClass(getApplicationContext(), Forget.class);
		startActivity(it);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Cancelled results from either child activity are ignored, and the form stays as it is.
		if(resCode != RESULT_CANCELED){
			if(reqCode == 0){
				// InitData must return a Bundle extra "bundle" whose boolean "state" is true
				// before the freshly loaded rows are read.
				if(!data.hasExtra("bundle")){
					showTips(getResources().getString(R.string.login_submit_fail));
				}else{
					Bundle bundle = data.getBundleExtra("bundle");
					if(bundle.containsKey("state") && bundle.getBoolean("state")){
						DatabaseHelper dh = getDh();
						// Unlike HttpLogin, these queries filter by the current merchant id and
						// the typed user name, because InitData has just loaded that merchant's
						// data.
						Cursor c = dh.getDb().query("DT_CompanyInfo", null, "ci_id=?", new String[]{mMerchantid+""}, null, null, null);
						List<ContentValues> company = CompanyInfo.cursorToList(c);
						c = dh.getDb().query("DT_MerchantStore", null, "ms_merchantid=?", new String[]{mMerchantid+""}, null, null, null);
						List<ContentValues> store = MerchantStore.cursorToList(c);
						c = dh.getDb().query("DT_MerchantUser", null, "mu_merchantid=? and mu_user=?", new String[]{mMerchantid+"", getInputUser()}, null, null, null);
						List<ContentValues> user = MerchantUser.cursorToList(c);
						c.close();
						dbDestory(dh);
						
						if(company.size() > 0 && store.size() > 0 && user.size() > 0 ){
							ContentValues val = user.get(0);
							String ciContact = "";
							if(company.get(0).containsKey("ci_contact")){
								ciContact = company.get(0).getAsString("ci_contact");
							}
							String ciMobile = "";
							if(company.get(0).containsKey("ci_mobile")){
								ciMobile = company.get(0).getAsString("ci_mobile");
							}
							String ciEmail = "";
							if(company.get(0).containsKey("ci_email")){
								ciEmail = company.get(0).getAsString("ci_email");
							}
							String s = "";
							if(store.get(0).containsKey("ms_storename")){
								s = store.get(0).getAsString("ms_storename");
							}
							val.put("ci_contact", ciContact);
							val.put("ci_mobile", ciMobile);
							val.put("ci_email", ciEmail);
							val.put("ms_storename", s);
							company.clear();
							store.clear();
							if(!(setLogin(val))){
								showTips(getResources().getString(R.string.login_submit_fail));
							}else{
								// The first-login day is recorded only on this init path, after
								// the session is set.
								setFirstLoginTimeShare();
								_closeWindow();
							}
						}else{
							showTips(getResources().getString(R.string.login_submit_fail));
						}
					}else{
						showTips(getResources().getString(R.string.login_submit_fail));
					}
				}
			}else if(reqCode == ACTION_SHARE_LOGIN){
				// Values left from the earlier attempt are cleared, then merchantid from the share
				// result sets the merchant id.
				initValue();
				/**
				 * bundle
				 * loginType
				 * mobile
				 * leshuaid
				 * state
				 */
				if(data.hasExtra("bundle")){
					Bundle bundle = data.getBundleExtra("bundle");
					String user = bundle.containsKey("mobile")?bundle.getString("mobile").toString().trim():"";
					String leshuaid = bundle.containsKey("leshuaid")?bundle.getString("leshuaid").toString().trim():"";
					int loginType = bundle.containsKey("loginType")?bundle.getInt("loginType"):0;
					mMerchantid = bundle.containsKey("merchantid")?bundle.getInt("merchantid"):0;
					int state = bundle.containsKey("state")?bundle.getInt("state"):0;
					// Other login types, or an empty id, are ignored without a message; the right
					// type with state 0 or less shows the share failure tip.
					if(LOGIN_TYPE_SHARE == loginType && leshuaid.length() > 0){
						if(state > 0){
							vUser.setText(""+user);
							// The id acts as the password: it fills the field, and its MD5 becomes
							// mOldPass for the request and the unlock password.
							vPass.setText(""+leshuaid);
							mOldPass = MD5.md5(leshuaid);
							shareLoginSubmit(user);
						}else{
							showTips(getResources().getString(R.string.Login_fail_share));
						}
					}
				}
			}
		}
	}

	/**
	 * 认证登录用户信息
	 * @param c
	 * @return boolean true|false
	 */
	private Boolean setLogin(ContentValues c){
		Boolean valid = true;
		int mu_valid = 1;
		// Each of these five checks only clears the flag, so every field is tested and a single
		// failure returns false without changing UserAuth.
		if(!c.containsKey("mu_id") || !ValidData.validPositiveInt(""+c.getAsInteger("mu_id"))){
			valid = false;
		}
		if(!c.containsKey("mu_user") || !ValidData.validUser(c.getAsString("mu_user"))){
			valid = false;
		}
		if(!c.containsKey("mu_merchantid") || !ValidData.validMerchantid(c.getAsString("mu_merchantid"))){
			valid = false;
		}
		if(!c.containsKey("mu_storeid") || !ValidData.validPositiveInt(""+c.getAsInteger("mu_storeid"))){
			valid = false;
		}
		if(!c.containsKey("mu_valid") || c.getAsInteger("mu_valid") != mu_valid){
			valid = false;
		}
		if(valid){
			Bundle val = new Bundle();
			
			val.putInt("id", c.getAsInteger("mu_id"));
			val.putString("user", c.getAsString("mu_user"));
			val.putInt("usertype", c.getAsInteger("mu_usertype"));
			// When the user row has no contact, the user name is stored as the contact.
			val.putString("contact", c.containsKey("mu_contact") ? c.getAsString("mu_contact") : c.getAsString("mu_user") );
			val.putInt("merchantid", c.getAsInteger("mu_merchantid"));
			val.putInt("storeid", c.getAsInteger("mu_storeid"));
			val.putString("storename", c.getAsString("ms_storename"));
			val.putString("companyContact", c.getAsString("ci_contact"));
			val.putString("companyMobile", c.getAsString("ci_mobile"));
			val.putString("companyEmail", c.getAsString("ci_email"));
			val.putInt("valid", c.getAsInteger("mu_valid"));
			val.putString("serverip", mServerIp);
			val.putString("purview", c.getAsString("mu_purview"));
			val.putString("loginkey", mLoginKey);
			val.putInt("storevalid", mStoreValid);
			val.putInt("parentid", mParentId);
			val.putInt("freeusetips", mFreeUseTips);
			val.putInt("serviceusetips",mServiceUseTips);
			
			// Everything after this runs only when UserAuth accepts the bundle; a refusal makes
			// the method return false.
			if(UserAuth.setLogin(val)){
				UserAuth.setUnClockPass(mOldPass);//解锁以及重新登录密码
				/** 删除初始化文件 **/
				String fileName = "com.veltatia/veltatia_init_";
				// The file name ends with the merchant id, so merchant 12 removes the init file
				// ending in "_init_12.txt".
				fileName = fileName+c.getAsInteger("mu_merchantid")+".txt"; 
				FileUtils fileUtils = new FileUtils();
				fileUtils.delete(fileName);
				insertExpireDate();
				setVersion(getApplicationContext());
				DatabaseHelper dh = getDh();
				// The stored hash is MD5 of the login key followed by what
				// ProductPurchase.queryNum returns; for key "k" and 5 it is md5("k5").
				UserAuth.setPurchaseMd5(MD5.md5(mLoginKey+ProductPurchase.queryNum(dh.getDb())));
				dbDestory(dh);
				
				// The upload date is seeded with today's date only when the today key does not
				// match today and no date has been stored for this merchant.
				if(!getUploadDateShareToday()){
					String date = getUploadDateShare();
					if(date == null || date.length() <= 0){
						setUploadDateShare(Function.getDateTime(1, null));
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 进入主界面
	 */
	private void _closeWindow(){
		Intent mIntent = new Intent(); 
		mIntent.setClass(getApplicationContext(), Index.class);
		mIntent.putExtra("veltatia.salewell.mobile.pages.Main.class_key", "Index");
		// finish removes the login screen from the back stack, so back from Index does not return
		// here.
		startActivity(mIntent);
		finish();
	}	
	
	/**
	 * 按钮单击事件
	 *
	 */
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			// Any open loading dialog is dismissed before each action, including the clear
			// buttons.
			removeLoading();
			switch(view.getId()){
				case R.id.login_user_clear:
					clearUser();
				break;
				case R.id.login_pass_clear:
					clearPass();
				break;
				case R.id.login_submit:
					initValue();
					loginSubmit();
				break;
				case R.id.login_register:
					register();
				break;
				case R.id.login_forgetPass:
					forget();
				break;
				case R.id.login_freeuse:
					freeUserAutoLogin();
				break;
				case R.id.sharelogin:
					// Share login needs that package installed; otherwise only a toast is shown.
					if(Function.checkApkExist(getApplicationContext(),"com.yeahka.mach.android.openpos")){
						shareLogin(null);
					}else{
						showTips("请先安装乐刷商务版!");
					}
					
				break;
			}
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
        	// Key code 4 is the platform back key; returning true consumes it, so back does
        	// nothing on this screen.
        	case 4:
        		ret = true;
        		break;
        	default:
        		ret = super.onKeyDown(keyCode, event); 
        		break;
        }
        return ret;
    }
		
	/**
	 * 移除加载
	 */
	private void removeLoading(){
		// instanceof is false for null, so this is also the null check, and clearing the field
		// prevents a second dismiss.
		if(mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	/**
	 * 记录第一次登录
	 * @return true|false
	 */
	private Boolean setFirstLoginTimeShare(){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getApplicationContext());
		// The key is per merchant, so each merchant keeps its own first-login date, stored with
		// date format 0.
		String key = "_SHARED_FIRST_LOGIN_DAY_"+mMerchantid;
		sp.remove(key);
		return sp.insert(key,Function.getDateTime(0, null));
	}	
	
	/**
	 * 记录最后一次同步信息
	 * @param value
	 */
	private Boolean setUploadDateShare(String value){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getApplicationContext());
		String key = "_SHARED_PP_KEY_TODAY_"+mMerchantid;
		sp.remove(key);
		// Clears the today marker, then stores the date under the main per-merchant key; only that
		// second write decides the return value.
		sp.insert(key,"");
		String keyday = "_SHARED_PP_KEY_"+mMerchantid;
		return sp.insert(keyday,value);
	}	
	
	/**
	 * 验证最后一次上传时间是否在当天
	 * @return true|false
	 */
	private Boolean getUploadDateShareToday(){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getApplicationContext());
		String key = "_SHARED_PP_KEY_TODAY_"+mMerchantid;
		// Concatenating with "" turns a missing value into the text "null", so data is never null
		// and a missing key simply fails the date comparison.
		String data = ""+sp.read(key,null);
		if(data != null && data.equals(""+Function.getDateTime(1,null))){
			return true;
		}
		return false;
	}
	

	/**
	 * 获取最后一次上传时间
	 * @return 上传时间
	 */
	private String getUploadDateShare(){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getApplicationContext());
		String key = "_SHARED_PP_KEY_"+mMerchantid;
		// Returns null when nothing is stored, which setLogin treats like an empty date.
		return sp.read(key,null);
	}	
	
	/**
	 * 打开网站验证页面
	 */
	private void goActivityLsale(){
		String _url = "http://www.portal.example/?to=valid";
		// Opened only for the -3 failure code in onPostExecute.
		startActivity(IntentFunction.webView(_url));
	}	
	
	/**
	 * 到期时间初始化
	 */
	private void insertExpireDate(){
		// The same reply value goes to both the expire days and the validated expire days.
		UserAuth.setExpireDays(mExpire);
		/**已用[已经验证过使用天数是否有效]天**/
		UserAuth.setValidExpireDays(mExpire);
	}
	
	/**
	 * 设置版本号
	 * @param context
	 */
	private void setVersion(Context context){
		// Zero means the reply carried no version; a version that is not newer than the installed
		// code is also ignored.
		if(mVersion > 0){
			if(mVersion > Function.getVersionCode(context)){
				UserAuth.setVersion(mVersion);
				UserAuth.setVersionState(1);
			}
		}
	}

	/**
	 * 登录错误提示信息
	 * @param id
	 * @return String tips
	 */
	private String getLoginFailTips(int id) {
		// Codes outside -1 to -6 return an empty string, and the caller then uses the generic
		// failure message.
		String tips = "";
		switch (id) {
		case -1:
			tips = getResources().getString(R.string.Login_fail_connect);
			break;
		case -2:
			tips = getResources().getString(R.string.Login_fail_paramter);
			break;
		case -3:
			tips = getResources().getString(R.string.Login_fail_expire);
			break;
		case -4:
			tips = getResources().getString(R.string.Login_fail_unregister);
			break;
		case -5:
			tips = getResources().getString(R.string.Login_fail_pass);
			break;
		case -6:
			tips = getResources().getString(R.string.Login_fail_valid);
			break;
		}
		return tips;
	}
	
	/**
	 * 清理视图
	 */
	private void clearViews(){
		// The loading dialog is dismissed first, so it is not left showing over a destroyed
		// activity.
		removeLoading();
		vUser = null;
		vPass = null;
		vSubmit = null;
		vRegister = null;
		vForgetPass = null;
		vFreeUse = null;
	}
	
	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		clearViews();
		super.onDestroy();
	}
	
	/**
	 * 按到空白位置时软键盘收缩
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity gets only touches that no child view consumed, so tapping empty space hides
		// the soft keyboard of whichever view has focus.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
}
