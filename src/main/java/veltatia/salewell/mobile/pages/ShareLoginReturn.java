/*
 * A screen that finishes a shared login handed over by another app. The other app's result arrives
 * either in the launching intent or, after callShareLogin starts that app, in onActivityResult. In
 * both cases a signature is rebuilt with createInputParamSign and compared with openpos_sign. On a
 * match, isExists asks the server on a worker thread whether the user already has a merchant
 * account. If one exists, the caller gets it back through returnFailure; if not, message 1 shows a
 * form, and submitting it runs resi, whose reply (message 2) is turned into the caller's result by
 * handlReturnData.
 */
package veltatia.salewell.mobile.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.JsonParser;
import veltatia.salewell.mobile.libs.ValidData;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.Loading;

@SuppressLint("HandlerLeak")
public class ShareLoginReturn extends Activity {
	private EditText et_phone;
	private Button down;
	private EditText et_shopName;
	private ImageView iv_phone_clear;
	private ImageView iv_name_clear;
	private ImageView iv_close;
	/**
	 * Written by the worker thread in resi and read by mHandler on message 2: index 0 is parsed as
	 * an integer status, where 0 counts as a connection failure, and index 1 is the body handed to
	 * JsonParser.
	 */
	private String[] result;
	private Loading loading = null;
	/**
	 * Set true by the isExists worker thread only when the server returns a positive merchant id
	 * together with a non-empty phone; every other outcome sets it false.
	 */
	private boolean isExists = false;

	/**
	 * Static, so it is shared by every instance of this screen; set from the incoming login
	 * extras, sent as both user and leshuaid, and cleared in onDestroy.
	 */
	private static String user_name = null;
	private String token = null;
	private String expire_time = null;
	private String timestamp = null;

	/**
	 * Filled from the comma-separated mesg of the lookup reply (merchant id, then phone) and sent
	 * back by returnFailure.
	 */
	private String merchantid = null;
	private String existPhone = null;
	/**
	 * The trimmed phone captured when the submit button is pressed; it is returned as mobile after
	 * registration.
	 */
	private String inputPhone = null;

	private void showTips(String mesg) {
		new LSToast(getApplicationContext(), mesg, 0);
	}

	/**
	 * Used when the lookup finds an existing account: returns state 2 and loginType 1, with
	 * merchantid parsed to an int, so mesg "87,13912345678" yields merchantid 87 and mobile
	 * 13912345678. A non-numeric id throws NumberFormatException.
	 */
	private void returnFailure() {
		Bundle b = new Bundle();
		b.putString("mobile", existPhone);
		b.putInt("loginType", 1);
		b.putInt("state", 2);
		b.putInt("merchantid", Integer.valueOf(merchantid));
		b.putString("leshuaid", user_name);
		Intent mIntent = new Intent();
		mIntent.putExtra("bundle", b);
		setResult(RESULT_OK, mIntent);
		finish();

	}

	/**
	 * Builds the register parameters: mobile and company come from the form, user and leshuaid are
	 * both user_name, password is empty and flag is 1. addip is added only when the local IP
	 * lookup does not throw. The request runs on its own thread because network I/O is not allowed
	 * on the main thread.
	 */
	private void resi() {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("mobile", et_phone.getText().toString().trim());
		map.put("user", user_name);
		map.put("password", "");
		map.put("leshuaid", user_name);
		map.put("flag", 1);
		map.put("company", et_shopName.getText().toString().trim());

		try {
			map.put("addip", Function.getLocalIPAddress());
		} catch (SocketException e) {
			e.printStackTrace();
		}
		loading = new Loading(this, down);
		loading.show();
		loading.setFix("正在处理数据...");

		new Thread() {
			@Override
			public void run() {
				super.run();
				Looper.prepare();

				// The signature is computed from the same action name and map as the query string,
				// so both must change together.
				result = HttpConnect.httpClientGet(Function.getHttpGetUrl(
						"register", Function.getP(map), Function.getSign(
								"register", map)));
				System.out.println(Function.getHttpGetUrl("register",
						Function.getP(map), Function.getSign("register", map)));
				// Message 2 hands result back to mHandler so that the dialog and the activity are
				// touched on the main thread.
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created as a field initializer while the activity is built on the main thread, so the
	 * no-argument Handler uses the main looper. Message 2 carries the register reply; message 1
	 * means the lookup found no registration and the form must be shown.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 2) {
				if (loading != null) {
					loading.dismiss();
				}
				// A null result and a status of 0 both end with a toast and finish, without
				// calling setResult.
				if (result == null) {
					showTips("连接服务器失败！");
					finish();
					return;
				}
				if (Integer.valueOf(result[0]) == 0) {
					showTips("连接服务器失败！");
					finish();
					return;
				}

				handlReturnData(JsonParser.parseHttpRes(result[1]));
			} else if (msg.what == 1) {
				setContentView(R.layout.sharelogin);
				initView();
			}
		}
	};

	/**
	 * State 1 counts as success: merchantid is the first comma field of mesg, so "456" or "456,x"
	 * gives 456. Any other state returns state 0 with merchantid 0. mesg is split before the state
	 * check, so it must be present in either case. Both paths return inputPhone with RESULT_OK.
	 */
	private void handlReturnData(Bundle b) {
		Bundle b2 = new Bundle();
		b2.putInt("loginType", 1);
		Intent mIntent = new Intent();
		b2.putString("leshuaid", user_name);
		String pass[] = b.getString("mesg").split(",");

		if (b.getInt("state") == 1) {
			showTips("注册成功!");
			for (int i = 0; i < pass.length; i++) {

			}
			b2.putInt("state", 1);
			b2.putInt("merchantid", Integer.valueOf(pass[0]));
		} else {
			showTips("此号码已经注册!");
			b2.putInt("state", 0);
			b2.putInt("merchantid", 0);
		}

		b2.putString("mobile", inputPhone);
		mIntent.putExtra("bundle", b2);
		setResult(RESULT_OK, mIntent);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mIntent = new Intent();
		mIntent = this.getIntent();
		if (mIntent.getExtras() != null
				&& mIntent.getExtras().containsKey("referer")
				&& mIntent.getExtras().getString("referer").equals("yeahka")) {
			user_name = mIntent.getStringExtra("user_name");
			handleFromYeahka(mIntent);
		} else {
			callShareLogin();
			setContentView(R.layout.sharelogin);
			initView();
		}

	}

	/**
	 * Only keys present in the extras go into the signed set, and openpos_sign itself is left out.
	 * A missing or different signature ends the screen with a toast and no result; a match starts
	 * the account lookup.
	 */
	private void handleFromYeahka(Intent data) {
		Bundle Loginbundle = data.getExtras();
		if (Loginbundle != null) {
			user_name = Loginbundle.getString("user_name");
			token = data.getStringExtra("token");
			expire_time = data.getStringExtra("expire_time");
			timestamp = data.getStringExtra("timestamp");
			String error_code = data.getStringExtra("error_code");
			String openpos_signs = data.getStringExtra("openpos_sign");

			// The TreeMap sorts the keys alphabetically (error_code, expire_time, timestamp,
			// token, user_name), which gives createInputParamSign the same order the sender used.
			Map<String, String> mapParam = new TreeMap<String, String>();

			if (Loginbundle.containsKey("user_name")) {
				mapParam.put("user_name", user_name);
			}
			if (Loginbundle.containsKey("token")) {
				mapParam.put("token", token);
			}
			if (Loginbundle.containsKey("expire_time")) {
				mapParam.put("expire_time", expire_time);
			}

			if (Loginbundle.containsKey("timestamp")) {
				mapParam.put("timestamp", timestamp);
			}
			if (Loginbundle.containsKey("error_code")) {
				mapParam.put("error_code", error_code);
			}

			String backgroundSignKey = "YOUR_OPENPOS_SIGN_KEY";

			String newgenerateString = createInputParamSign(mapParam,
					backgroundSignKey);
			System.out.println("伊卡" + openpos_signs);
			Log.e("newsign", newgenerateString);
			// The comparison is case-sensitive against the uppercase hex produced by bytesToBCD.
			if (openpos_signs == null || !openpos_signs.equals(newgenerateString)) {
				showTips("共享登录失败！");
				System.out.println("共享登录失败！");
				finish();
			} else {
				if (user_name == null) {
					showTips("乐刷数据异常!");
				}
				// Returns at once; the outcome is acted on later from the lookup thread.
				isExists(user_name);
				if (isExists) {
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && et_phone != null) {
			imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Must run after setContentView(R.layout.sharelogin). A single _clicks class serves all four
	 * clickable views by switching on the view id.
	 */
	private void initView() {
		down = (Button) findViewById(R.id.share_login_down);
		et_phone = (EditText) findViewById(R.id.share_login_phone);
		et_shopName = (EditText) findViewById(R.id.share_login_shopname);

		iv_phone_clear = (ImageView) findViewById(R.id.login_phone_clear_icon);
		iv_name_clear = (ImageView) findViewById(R.id.login_name_clear_icon);
		iv_name_clear.setClickable(true);
		iv_phone_clear.setClickable(true);
		iv_name_clear.setOnClickListener(new _clicks());
		iv_phone_clear.setOnClickListener(new _clicks());

		down.setOnClickListener(new _clicks());

		iv_close = (ImageView) findViewById(R.id.shareloginclose);
		iv_close.setOnClickListener(new _clicks());

		et_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the field has non-blank text and focus;
				// INVISIBLE keeps the icon's layout space.
				if (et_phone.getText().toString().trim().length() > 0
						&& et_phone.isFocused()) {
					iv_phone_clear.setVisibility(View.VISIBLE);
				} else {
					iv_phone_clear.setVisibility(View.INVISIBLE);
				}

			}
		});

		et_shopName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (et_shopName.getText().toString().trim().length() > 0
						&& et_shopName.isFocused()) {
					iv_name_clear.setVisibility(View.VISIBLE);
				} else {
					iv_name_clear.setVisibility(View.INVISIBLE);
				}
			}

		});

	}

	private boolean validData(String phone) {
		// The et_shopName test only checks that the view exists; the shop-name text is checked by
		// the caller.
		return (phone != null && ValidData.validMobile(phone) && et_shopName != null);
	}

	private class _clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shareloginclose:
				finish();
				break;
			case R.id.login_phone_clear_icon:
				et_phone.setText("");
				break;
			case R.id.login_name_clear_icon:
				et_shopName.setText("");
				break;
			case R.id.share_login_down:
				inputPhone = et_phone.getText().toString().trim();
				String shopName = et_shopName.getText().toString().trim();
				// Requires a non-empty shop name that passes validIndectChar and a non-empty phone
				// that passes validData; any failure shows a single combined toast.
				if (inputPhone != null && shopName.length() > 0
						&& ValidData.validIndectChar(shopName)
						&& inputPhone.length() > 0 && validData(inputPhone)) {
					registation(et_phone.getText().toString().trim());
				} else {
					showTips("手机号或店铺名输入有误!");
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Goes on to resi only when one of the login routes has set user_name.
	 */
	private void registation(String phone) {
		if (user_name == null) {
			showTips("乐刷数据异常!");
		} else {
			resi();
		}
	}

	private void toLogin() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null)
			toLogin();
		else {
			Log.e("数据结果返回", "x--" + data.getExtras().getString("user_name"));

			if (!data.getExtras().containsKey("error_code")) {
				toLogin(); // 返回缺少字段
			} else if (data.getExtras().getString("user_name") == null) {
				toLogin(); // 为空
			} else if (data.getExtras().getString("referer") != null
					&& data.getExtras().getString("referer").equals("yeahka")) {
				// 是伊卡的跳转
			} else if (data.getExtras().getString("error_code").equals("0")) {
				Bundle Loginbundle = data.getExtras();
				if (Loginbundle == null)
					;
				else {
					String call_for = Loginbundle.getString("call_for");
					if (call_for == null || !call_for.equals("1"))
						;
					else {

						user_name = Loginbundle.getString("user_name");
						token = data.getStringExtra("token");
						expire_time = data.getStringExtra("expire_time");
						timestamp = data.getStringExtra("timestamp");
						String error_code = data.getStringExtra("error_code");
						String screen_show_type = data
								.getStringExtra("screen_show_type");
						String openpos_signs = data
								.getStringExtra("openpos_sign");

						// Unlike handleFromYeahka, this set also includes call_for and
						// screen_show_type, so it has to match the keys the other app signed on
						// this route.
						Map<String, String> mapParam = new TreeMap<String, String>();
						if (Loginbundle.containsKey("call_for")) {
							mapParam.put("call_for", call_for);
						}
						if (Loginbundle.containsKey("user_name")) {
							mapParam.put("user_name", user_name);
						}
						if (Loginbundle.containsKey("token")) {
							mapParam.put("token", token);
						}
						if (Loginbundle.containsKey("expire_time")) {
							mapParam.put("expire_time", expire_time);
						}

						if (Loginbundle.containsKey("timestamp")) {
							mapParam.put("timestamp", timestamp);
						}
						if (Loginbundle.containsKey("error_code")) {
							mapParam.put("error_code", error_code);
						}
						if (Loginbundle.containsKey("screen_show_type")) {
							mapParam.put("screen_show_type", screen_show_type);
						}

						// 后台签名Key
						String backgroundSignKey = "YOUR_OPENPOS_SIGN_KEY";

						String newgenerateString = createInputParamSign(
								mapParam, backgroundSignKey);
						Log.e("openpos_sign", openpos_signs);
						Log.e("newsign", newgenerateString);
						if (openpos_signs.equals(newgenerateString)) {
							if (user_name == null) {
								showTips("乐刷数据异常!");
							}
							isExists(user_name);
							if (isExists) {
							}

						} else {
							showTips("共享登录失败！");
							finish();
						}
					}
				}

			}
		}

	}

	/**
	 * Queries leshuaLogin with leshuaid, flag 2, the app version and platform "Pad". A null reply
	 * or a state other than 1 finishes the screen. State 1 with mesg "87,13912345678" (id above 0
	 * and a phone) returns the account. State 1 with an id of 0 and a phone posts message 1 to
	 * show the form.
	 */
	private void isExists(final String user) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("leshuaid", user);
		map.put("flag", 2);
		map.put("versioncode", UserAuth.getVersion());
		map.put("platform", "Pad");

		new Thread() {
			@Override
			public void run() {
				super.run();
				Looper.prepare();

				System.out.println(Function.getHttpGetUrl("leshuaLogin",
						Function.getP(map), Function
								.getSign("leshuaLogin", map)));

				// This local result hides the field, so the lookup never overwrites the register
				// reply.
				String[] result = HttpConnect.httpClientGet(Function
						.getHttpGetUrl("leshuaLogin", Function.getP(map),
								Function.getSign("leshuaLogin", map)));
				if (result == null) {
					isExists = false;
					finish();
				} else {
					Log.e("state",
							JsonParser.parseHttpRes(result[1]).getInt("state")
									+ "");
					if (JsonParser.parseHttpRes(result[1]).getInt("state") == 1) {
						Bundle bb = JsonParser.parseHttpRes(result[1]);
						// mesg 为 商户号,手机号
						result = bb.getString("mesg").split(",");
						Log.e("ff", bb.toString());
						Log.e("xx", Arrays.toString(result) + "");

						String id = result[0];
						merchantid = id;
						final String phone = result[1];
						existPhone = phone;
						System.out.println(id);

						System.out.println(phone);
						if (Integer.valueOf(id) > 0 && phone != null
								&& phone.length() > 0) {
							isExists = true;
							System.out.println("已经注册!");
							returnFailure();
						} else {

							System.out.println("还没有注册!");
							isExists = false;
							Message msg = new Message();
							msg.what = 1;
							mHandler.sendMessage(msg);
						}
					} else {
						System.out.println("false");
						isExists = false;
						Looper.myLooper();
						finish();
					}
				}

			}
		}.start();
	}

	/**
	 * Joins the entries in map order as key=value&, appends key=strParamKey, then MD5-hashes the
	 * result and hex-encodes it. For example, {a=1, b=2} with key K hashes "a=1&b=2&key=K".
	 * getBytes uses the platform default charset, and a null value is appended as the text "null".
	 */
	public static String createInputParamSign(Map<String, String> mapParam,
			String strParamKey) {

		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : mapParam.entrySet()) {
			String strKey = entry.getKey();
			String strValue = entry.getValue();
			builder.append(strKey).append("=").append(strValue).append("&");
		}
		builder.append("key=").append(strParamKey);

		String strHasSigned = "";
		try {
			MessageDigest md = MessageDigest.getInstance("Md5");
			md.update(builder.toString().getBytes());
			byte[] digest = md.digest();
			strHasSigned = bytesToBCD(digest);
		} catch (NoSuchAlgorithmException e) {

		}

		return strHasSigned;
	}

	/**
	 * Each byte becomes two uppercase hex characters, high nibble first. Masking before the shift
	 * avoids sign extension, so (byte)0xF1 gives "F1" rather than a negative nibble. A 16-byte MD5
	 * digest gives 32 characters.
	 */
	public static String bytesToBCD(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; ++i) {
			byte b = (byte) ((bytes[i] & 0xf0) >> 4);
			if (b >= 10) {
				builder.append((char) (b - 10 + 'A'));
			} else {
				builder.append((char) (b + '0'));
			}

			b = (byte) (bytes[i] & 0x0f);
			if (b >= 10) {
				builder.append((char) (b - 10 + 'A'));
			} else {
				builder.append((char) (b + '0'));
			}
		}
		return builder.toString();
	}

	/**
	 * Starts an explicit component in another installed app with partner_id, call_for "1" and
	 * screen_show_type "1", signed over those three keys in sorted order. If that component is not
	 * installed, startActivityForResult throws ActivityNotFoundException. The reply comes back to
	 * onActivityResult with request code 0.
	 */
	private void callShareLogin() {
		Log.e(" 登录共享", "xxxx");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.yeahka.mach.android.openpos",
				"com.yeahka.mach.android.openpos.CallFromApp"));// 这2个参数前面不变
		intent.putExtra("partner_id", "YOUR_PARTNER_ID");
		intent.putExtra("call_for", "1");
		intent.putExtra("screen_show_type", "1");

		Map<String, String> mapParam = new TreeMap<String, String>();
		mapParam.put("partner_id", "YOUR_PARTNER_ID");
		mapParam.put("call_for", "1");
		mapParam.put("screen_show_type", "1");
		String backgroundSignKey = "YOUR_OPENPOS_SIGN_KEY";

		String openpos_sign = createInputParamSign(mapParam, backgroundSignKey);
		intent.putExtra("openpos_sign", openpos_sign);

		startActivityForResult(intent, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		user_name = null;
		token = null;
		expire_time = null;
		timestamp = null;
		merchantid = null;
		existPhone = null;
	}
}
