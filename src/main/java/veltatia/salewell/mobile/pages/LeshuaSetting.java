/*
 * Collects payment-account settings (merchant id, user, password) and stores them in the local
 * merchant-store table once a verification code has been fetched. After the view exists, a delayed
 * handler message binds the widgets, registers a local broadcast receiver and loads the saved id
 * and user on a worker thread. Pressing send checks the app password with the server off the UI
 * thread, then starts an intent service; the code arrives by broadcast into mCode. Pressing save,
 * allowed only for the super user type, validates every field against mCode and writes the row.
 * isDestroy stops late callbacks.
 */
package veltatia.salewell.mobile.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.JsonParser;
import veltatia.salewell.mobile.libs.MD5;
import veltatia.salewell.mobile.libs.ValidData;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.VeltatiaIntentService;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.sql.MerchantStore;
import veltatia.salewell.mobile.pages.sql.MerchantUser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LeshuaSetting extends Fragment implements Main.OnSlideMenuChangeListener {

	/**
	 * The same action string names the intent sent to VeltatiaIntentService and the local
	 * broadcast the receiver filters on; the receiver reads a status extra, where 1 means success,
	 * and the code under CODE_VALUE.
	 */
	public static final String GET_VALID_CODE_ACTION	= "veltatia.salewell.mobile.pages.LeshuaSetting.GET_CODE_ACTION";
	public static final String GET_VALID_CODE_STATUS	= "veltatia.salewell.mobile.pages.LeshuaSetting.GET_CODE_STATUS";
	public static final String CODE_VALUE 				= "veltatia.salewell.mobile.pages.LeshuaSetting.CODE_VALUE";

	private static final int DELAYRUN_WHAT_INITPAGE 		= 0;

	private static final int DELAYRUN_TIME_DEFAULT 			= 500;

	/**
	 * Static, so the page index and tag are shared by all instances and keep their last values
	 * until arguments overwrite them; onResume compares the two.
	 */
	private static int mPage;
	private static int mTag = 0;
	/**
	 * Static dialog shared across instances; removeLoading dismisses and clears it before each new
	 * one is shown, so only one is held here at a time.
	 */
	private static Loading mLoading = null;
	private ContentValues mStore;
	private GetValidCodeReceiver mGetValidCodeReceiver = null;
	/**
	 * Set true in destory; the handler, worker threads and the receiver check it before touching
	 * views.
	 */
	private Boolean isDestroy = false;
	/**
	 * Code delivered by the broadcast; null or empty means none has been fetched, and clearValue
	 * resets it to empty after a successful save.
	 */
	private String mCode;
	private LSToast mToast;


	private EditText vMerchantid;
	private EditText vUser;
	private EditText vPass;
	private EditText vAuthCode;
	private EditText vVeltatiaPass;
	private Button vSend;
	private Button vSave;

	/**
	 * Runs page setup DELAYRUN_TIME_DEFAULT (500) ms after onActivityCreated and does nothing if
	 * the view was destroyed in that window. Widgets are bound before the saved values are loaded
	 * because initValue writes into them.
	 */
	Handler mDelay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isDestroy) {
				switch (msg.what) {
				case DELAYRUN_WHAT_INITPAGE:
					initView();

					IntentFilter getCodeIntent = new IntentFilter(GET_VALID_CODE_ACTION);
					getCodeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					mGetValidCodeReceiver = new GetValidCodeReceiver();
					LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGetValidCodeReceiver, getCodeIntent);
					initValue(getActivity());
					break;
				}
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.leshua_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getArguments() must be non-null here; a missing key leaves the previous static value in
		// place.
		if (getArguments().containsKey("veltatia.salewell.mobile.pages.Main.page_key")) {
			mPage = getArguments().getInt("veltatia.salewell.mobile.pages.Main.page_key");
		}
		if (getArguments().containsKey("tag")) {
			mTag = getArguments().getInt("tag");
		}
		isDestroy = false;
		mDelay.sendEmptyMessageDelayed(DELAYRUN_WHAT_INITPAGE, DELAYRUN_TIME_DEFAULT);
	}

	private void initView() {
		vMerchantid = (EditText) getActivity().findViewById(R.id.leshuaSetting_merchantid);
		vUser = (EditText) getActivity().findViewById(R.id.leshuaSetting_user);
		vPass = (EditText) getActivity().findViewById(R.id.leshuaSetting_pass);
		vAuthCode = (EditText) getActivity().findViewById(R.id.leshuaSetting_authcode);
		vVeltatiaPass = (EditText) getActivity().findViewById(R.id.leshuaSetting_leshuo_pass);
		vSend = (Button) getActivity().findViewById(R.id.leshuaSetting_send_authcode);
		vSave = (Button) getActivity().findViewById(R.id.leshuaSetting_save);
		ScrollView vScrollView = (ScrollView) getActivity().findViewById(R.id.leshuaSetting_body);

		vSend.setOnClickListener(new Clicks());
		vSave.setOnClickListener(new Clicks());
		// Touches on the scroll body hide the soft keyboard.
		vScrollView.setOnTouchListener(new bankTouch());

		// With a shared login the app password is not asked for; validVeltatiaPass and
		// validIdentify then succeed without it.
		if (UserAuth.getShareLoginState()) {
			vVeltatiaPass.setVisibility(View.GONE);
			((TextView) getActivity().findViewById(R.id.leshuaSetting_leshuo_pass_label)).setVisibility(View.GONE);
		}

		return;
	}

	private DatabaseHelper getDh() {
		return new DatabaseHelper(getActivity());
	}

	/**
	 * Closes the database and then the helper; each getDh() caller pairs with this.
	 */
	private void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
		return;
	}

	private void removeLoading() {
		// instanceof doubles as a null check, so calling this with no dialog shown is harmless.
		if (mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
		return;
	}

	private void showTips(String mesg) {
		// Empty messages produce no toast; the latest toast is kept in mToast so destory can
		// cancel it.
		if (mesg.length() > 0) {
			mToast = new LSToast(getActivity(), mesg, 0);
		}
		return;
	}

	@Override
	public void onSlideMenuSelected() {

	}

	@Override
	public void onSldeMenuUnSelected() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the fragment whose stored page index equals its tag treats resume as being
		// selected.
		if (mPage == mTag) {
			onSlideMenuSelected();
		}
	}

	private void getLeshuaInfo() {
		DatabaseHelper dh = getDh();
		// Only the first store row is used. A null result leaves mStore as it was; an empty list
		// gives an empty ContentValues, which initValue treats as nothing to show.
		List<ContentValues> store = MerchantStore.query(dh.getDb());
		dbDestory(dh);

		if (store != null) {
			if (store.size() > 0) {
				mStore = store.get(0);
			}else {
				mStore = new ContentValues();
			}
		}
		return;
	}

	private void initValue(final Activity activity) {
		// The database read runs on a worker thread and the widget update is posted back to the UI
		// thread, with isDestroy checked on both sides because the fragment may be gone by then.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isDestroy) return;
				getLeshuaInfo();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy || mStore == null || mStore.size() <= 0) return;
						vMerchantid.setText(mStore.getAsString("ms_paymeshid"));
						vUser.setText(mStore.getAsString("ms_payuser"));
					}
				});
			}
		}).start();
		return;
	}

	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A click while the login is not valid sends the user to login and finishes the host
			// activity instead of acting.
			if (!UserAuth.validLogin()) {
				UserAuth.validToLogin(getActivity());
				getActivity().finish();
			} else {
				switch (v.getId()) {
					case R.id.leshuaSetting_send_authcode:
						removeLoading();
						// The local password check runs first, so an empty or invalid entry never
						// reaches the server.
						if (!validVeltatiaPass().booleanValue()) {
							showTips(getResources().getString(R.string.leshuaSetting_error_lsalepass));
							break;
						}
						mLoading = new Loading(v.getContext(), vSend);
						mLoading.setText(getResources().getString(R.string.leshuaSetting_codeSending));
						mLoading.show();
						final Activity activity = getActivity();
						// validIdentify does network I/O, so it runs off the UI thread; on success
						// the loading dialog stays up until the receiver gets the code broadcast
						// and removes it.
						new Thread() {
							public void run() {
								final int index = validIdentify();
								if (index == 1) {
									getValidCode();
								} else {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (isDestroy) return;
											removeLoading();
											new AlertDialog.Builder(vSend.getContext())
											.setCancelable(false)
											.setMessage(getErrorTips(index))
											.setNegativeButton(getResources().getString(R.string.cancel), null)
											.show();
										}
									});
								}
							};
						}.start();

						break;
					case R.id.leshuaSetting_save:
						Bundle loginInfo = UserAuth.getLoginInfo();
						// Only the super user type may save; any other or missing usertype gets a
						// permission dialog.
						if (loginInfo.containsKey("usertype") && loginInfo.getInt("usertype") == MerchantUser.VALUE_KEY_USERTYPE_SUPER) {
							save();
						}else {
							new AlertDialog.Builder(vSend.getContext())
							.setCancelable(false)
							.setMessage(getResources().getString(R.string.leshuaSetting_no_permition))
							.setNegativeButton(getResources().getString(R.string.cancel), null)
							.show();
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private String getLeshuaid() {
		return vMerchantid.getText().toString().trim();
	}

	private String getLeshuaUser() {
		return vUser.getText().toString().trim();
	}

	private String getLeshuaPass() {
		return vPass.getText().toString().trim();
	}

	private String getLeshuaCode() {
		return vAuthCode.getText().toString().trim();
	}

	private String getVeltatiaPass() {
		return vVeltatiaPass.getText().toString().trim();
	}

	/**
	 * Empty input fails before the digit check; the user and password checks below follow the same
	 * pattern.
	 */
	private Boolean validLeshuaid() {
		if (getLeshuaid().length() <= 0) return false;
		return ValidData.validDigits(getLeshuaid());
	}

	private Boolean validLeshuaUser() {
		if (getLeshuaUser().length() <= 0) return false;
		return ValidData.validIndectChar(getLeshuaUser());
	}

	private Boolean validLeshuaPass() {
		if (getLeshuaPass().length() <= 0) return false;
		return ValidData.validIndectChar(getLeshuaPass());
	}

	private Boolean isGetLeshuaCode() {
		// Null and the empty string both count as no code.
		if (mCode != null && !mCode.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the trimmed field with the delivered code exactly, so typing "1234 " still matches
	 * a code of "1234".
	 */
	private Boolean validLeshuaCode() {
		if (isGetLeshuaCode() && mCode.equals(getLeshuaCode()))
			return true;
		return false;
	}

	private Boolean validVeltatiaPass() {
		if (UserAuth.getShareLoginState()) return true;
		if (getVeltatiaPass().length() <= 0) return false;
		return ValidData.validIndectChar(getVeltatiaPass());
	}
	/**
	 * 向服务器验证乐售登录密码
	 * @return int 1 表示正确，0表示连接失败，其余为服务器返回的错误码
	 */
	private int validIdentify() {
		// Returns 1 without a request when the login is shared. Otherwise the typed app password
		// is MD5-hashed and sent with the login's merchant, store, user and server IP, plus a
		// signature.
		if (UserAuth.getShareLoginState()) return 1;
		int merchantid = 0;
		int storeid = 0;
		String user = "";
		String pass = "";
		String loginKey = "";
		String serverip = "";

		Bundle loginInfo = UserAuth.getLoginInfo();
		merchantid = loginInfo.getInt("merchantid");
		storeid = loginInfo.getInt("storeid");
		user = user + loginInfo.getString("user");
		pass = MD5.md5(getVeltatiaPass());
		loginKey = loginInfo.getString("loginkey");
		serverip = loginInfo.getString("serverip");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("MERCHANTID", "" + merchantid));
		params.add(new BasicNameValuePair("STOREID", "" + storeid));
		params.add(new BasicNameValuePair("USER", user));
		params.add(new BasicNameValuePair("PASSWORD", pass));
		params.add(new BasicNameValuePair("SERVERIP", serverip));

		// Fields go in this fixed order plus the login key and the whole string is MD5-hashed;
		// user a, merchant 12, store 3, hash h and key k give
		// "USER=a&MERCHANTID=12&STOREID=3&PASSWORD=h&KEY=k".
		String signStr = "USER=" + user + "&MERCHANTID=" + merchantid + "&STOREID=" + storeid + "&PASSWORD=" + pass + "&KEY=" + loginKey;
		params.add(new BasicNameValuePair("SIGN", MD5.md5(signStr)));


		String[] response = HttpConnect.httpClientPost("http://www.shop-server.example/pages/interface/authno/?act=chkpwd", params);
		Log.e("getSalewellPrinterIs", "" + Arrays.toString(response));

		// response[0] of "1" marks a completed request and response[1] holds the JSON body;
		// anything else, including a shorter array, yields 0, which getErrorTips reports as a
		// connection timeout. Any state other than 1, such as -5, is returned as is.
		if (response.length >= 2 && response[0].equals("1")) {
			Bundle http = JsonParser.parseHttpRes(response[1]);
			Log.e("getSalewellPrinterIs", "" + http);
			if (http.getInt("state") == 1) {
				return 1;
			}
			return http.getInt("state");
		}

		return 0;
	}

	/**
	 * Maps 0 and codes -1 to -7 from validIdentify to fixed text after a common prefix; any other
	 * code leaves only the prefix.
	 */
	private String getErrorTips(int index) {
		String tips = "";
		switch(index) {
		case 0:
			tips = "网络连接超时";
			break;
		case -1:
			tips = "数据库连接异常 (系统错误)";
			break;
		case -2:
			tips = "参数错误";
			break;
		case -3:
			tips = "过有效期";
			break;
		case -4:
			tips = "账号未注册";
			break;
		case -5:
			tips = "密码错误";
			break;
		case -6:
			tips = "账户失效";
			break;
		case -7:
			tips = "签名验证错误";
			break;
		}
		return "乐售密码验证失败："+tips;
	}

	/**
	 * This runs on a worker thread, so the service is not started if the fragment has already
	 * detached.
	 */
	private void getValidCode() {
		Activity activity = getActivity();
		if (activity == null) return;
		Intent mServiceIntent = new Intent(activity, VeltatiaIntentService.class);
		mServiceIntent.setAction(GET_VALID_CODE_ACTION);
		activity.startService(mServiceIntent);
		return;
	}

	private class GetValidCodeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isDestroy) return;
			removeLoading();
			// A missing status reads as 0 and goes to the error branch. Status 1 with a non-empty
			// code shows success; with an empty code it falls through to the error message.
			switch (intent.getIntExtra(GET_VALID_CODE_STATUS, 0)) {
			case 1:
				mCode = intent.getStringExtra(CODE_VALUE);
				if (isGetLeshuaCode().booleanValue()) {
					showTips(getResources().getString(R.string.leshuaSetting_sendCodeSuccess));
					break;
				}
			default:
				showTips(getResources().getString(R.string.leshuaSetting_sendCodeError));
				break;
			}
		}
	}

	/**
	 * 保存前进行验证
	 * @throws Exception
	 */
	private void validInput() throws Exception {
		// Checks run in this order and the first failure's message is thrown, so without a fetched
		// code the user sees that error before any field errors.
		if (!isGetLeshuaCode().booleanValue())
			throw new Exception(getResources().getString(R.string.leshuaSetting_getCodeError));
		if (!validLeshuaid().booleanValue())
			throw new Exception(getResources().getString(R.string.leshuaSetting_idError));
		if (!validLeshuaUser())
			throw new Exception(getResources().getString(R.string.leshuaSetting_userError));
		if (!validLeshuaPass())
			throw new Exception(getResources().getString(R.string.leshuaSetting_passError));
		if (!validVeltatiaPass())
			throw new Exception(getResources().getString(R.string.leshuaSetting_error_lsalepass));
		if (!validLeshuaCode().booleanValue())
			throw new Exception(getResources().getString(R.string.leshuaSetting_codeError));

		return;
	}

	/**
	 * 保存到本地数据库，结果提示以异常抛出
	 * @throws Exception
	 */
	private void saveInfo() throws Exception {
		// Success and failure alike end in a thrown exception whose message save() shows as a
		// toast, so this never returns normally. Only the account password is hashed before
		// storage.
		removeLoading();
		mLoading = new Loading(getActivity(), vSend);
		mLoading.setText(getResources().getString(R.string.leshuaSetting_saveDoing));
		mLoading.show();

		ContentValues cv = new ContentValues();
		cv.put("ms_paymeshid", getLeshuaid());
		cv.put("ms_paykey", "YOUR_PAY_KEY");
		cv.put("ms_payuser", getLeshuaUser());
		cv.put("ms_paypass", MD5.md5(getLeshuaPass()));

		DatabaseHelper dh = getDh();
		String tips = "";
		// On success the code is cleared, so another save needs a freshly fetched code.
		if (MerchantStore.update(dh.getDb(), cv)) {
			clearValue();
			tips = getResources().getString(R.string.leshuaSetting_saveSucess);
		} else {
			tips = getResources().getString(R.string.leshuaSetting_saveError);
		}
		dbDestory(dh);
		removeLoading();
		throw new Exception(tips);
	}

	/**
	 * 保存信息
	 */
	private void save() {
		// Both validInput and saveInfo report through exceptions; whichever throws first supplies
		// the toast text.
		if (isDestroy) return;
		try {
			validInput();
			saveInfo();
		} catch (Exception e) {
			showTips(e.getMessage());
		}
		return;
	}

	private void clearValue() {
		mCode = "";
		// Also clears the payment info held by UserAuth.
		UserAuth.cleanLeShuaInfo();
		return;
	}

	private void closeSoftInput() {
		// Hides the keyboard only when a focused view with a window token exists.
		if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return;
	}

	private class bankTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			closeSoftInput();
			// Returning false lets the scroll view still handle the touch.
			return false;
		}
	}

	/**
	 * Unregisters the receiver, cancels the toast and dismisses the dialog before setting
	 * isDestroy, so callbacks that arrive later return early.
	 */
	private void destory() {
		if (mGetValidCodeReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGetValidCodeReceiver);
			mGetValidCodeReceiver = null;
		}
		if (mToast != null) {
			mToast.cancel();
		}
		removeLoading();
		isDestroy = true;
		return;
	}

	@Override
	public void onDestroyView() {
		destory();
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
	}
}
