/*
 * Shows the logged-in merchant's card and lets the user edit three member discount levels stored
 * in a local database. onActivityCreated binds the views, fills the card from UserAuth's login
 * bundle, loads the levels into mMemberType (adding defaults for any missing level 1 to 3) and
 * shows level 1. The prev, next and save buttons carry level numbers in their tags, and the click
 * handlers read them back. Saving validates the input, then an AsyncTask writes all three levels
 * as one array string into a single row and reloads the map. A layout listener on the root swaps
 * the card's layout params when the root's height changes.
 */
package veltatia.salewell.mobile.pages;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.IntentFunction;
import veltatia.salewell.mobile.libs.NetworkUtils;
import veltatia.salewell.mobile.libs.ValidData;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.lib.PageFunction;
import veltatia.salewell.mobile.pages.sql.MemberDiscount;

public class BaseInfo extends Fragment implements Main.OnSlideMenuChangeListener {

	/**
	 * Highest member level, so levels run from 1 to this value; setPrevAndNextTag and
	 * showNextMemverType compare against it, while updateMemberType checks the same range with a
	 * literal 3.
	 */
	public static final int MEMBER_TYPE_LENGTH = 3;

	/**
	 * Root layout whose height the listener in resize watches; destory empties it and drops the
	 * reference.
	 */
	private LinearLayout lRoot;
	/**
	 * Card area whose layout params initMainWeight and resetMainWeight swap as the root height
	 * changes.
	 */
	private ScrollView lCardView;

	private TextView vShopName;
	private TextView vBossName;
	private TextView vMobile;
	private TextView vEmail;
	private TextView vExpire;
	private TextView vFill;
	/** 当前会员类型 */
	private EditText vMemberType;
	/** 当前会员折扣 */
	private EditText vDiscount;
	/** 清除当前会员类型 */
	private Button vClear;
	/** 向前 */
	private ImageButton vPrev;
	/** 向后 */
	private ImageButton vNext;
	/** 保存会员类型 */
	private Button vSaveMemberType;

	/**
	 * Holds the saving dialog from saveMemberType until onPostExecute calls removeLoading; null
	 * while nothing is shown.
	 */
	private Loading mLoading = null;

	/**
	 * <p>
	 * encription:(存储会员类型)
	 * </p>
	 * 
	 * 
	 */
	LinkedHashMap<Integer, String[]> mMemberType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("BaseInfo", "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("BaseInfo", "onCreateView");
		return inflater.inflate(R.layout.base_info, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e("BaseInfo", "onActivityCreated");
		// getMemberType calls clear on this map, so it must be created before initMermverType
		// runs.
		mMemberType = new LinkedHashMap<Integer, String[]>();
		initView();
		setShopCard();
		initMermverType();
		// resize runs last because its listener reads lRoot, which initView has just bound.
		resize();
	}

	/**
	 * <p>
	 * encription:(初始化不同的视图view)
	 * </p>
	 * 
	 * 
	 */
	private void initView() {

		// Views are looked up through the activity's view hierarchy rather than the fragment's own
		// view; this runs from onActivityCreated, after onCreateView has inflated the layout.
		lRoot = (LinearLayout) getActivity().findViewById(R.id.baseInfo_root);
		lCardView = (ScrollView) getActivity().findViewById(R.id.baseInfo_card);

		vShopName = (TextView) getActivity().findViewById(R.id.baseInfo_shopName);
		vBossName = (TextView) getActivity().findViewById(R.id.baseInfo_boss);
		vMobile = (TextView) getActivity().findViewById(R.id.baseInfo_mobile);
		vEmail = (TextView) getActivity().findViewById(R.id.baseInfo_email);
		vExpire = (TextView) getActivity().findViewById(R.id.baseInfo_expiredate);
		vFill = (TextView) getActivity().findViewById(R.id.baseInfo_recharge);

		vMemberType = (EditText) getActivity().findViewById(R.id.baseInfo_memberType);
		vDiscount = (EditText) getActivity().findViewById(R.id.baseInfo_discount);

		vClear = (Button) getActivity().findViewById(R.id.baseInfo_clear);

		vPrev = (ImageButton) getActivity().findViewById(R.id.baseInfo_prev);

		vNext = (ImageButton) getActivity().findViewById(R.id.baseInfo_next);

		vSaveMemberType = (Button) getActivity().findViewById(R.id.baseInfo_saveMemberType);

		// 绑定事件
		vFill.setOnClickListener(new Clicks());
		// Each button gets its own Clicks instance, but the handler routes by view id, so one
		// class serves all five views.
		vClear.setOnClickListener(new Clicks());
		vPrev.setOnClickListener(new Clicks());
		vNext.setOnClickListener(new Clicks());
		vSaveMemberType.setOnClickListener(new Clicks());
	}

	/**
	 * <p>
	 * encription:(设置商家卡片基本信息)
	 * </p>
	 * 
	 * 
	 */
	private void setShopCard() {
		// Each card field falls back to an empty string when the login bundle lacks its key, so a
		// partial bundle still fills the card.
		Bundle loginInfo = UserAuth.getLoginInfo();
		vShopName.setText((loginInfo.containsKey("storename") ? loginInfo
				.getString("storename") : ""));
		vBossName.setText((loginInfo.containsKey("companyContact") ? loginInfo
				.getString("companyContact") : ""));
		vMobile.setText((loginInfo.containsKey("companyMobile") ? loginInfo.getString("companyMobile")
				: ""));
		vEmail.setText((loginInfo.containsKey("companyEmail") ? loginInfo.getString("companyEmail")
				: ""));

		int days = 0;

		// Without a merchantid the remaining days stay 0 and the expiry line shows today's date.
		if (loginInfo.containsKey("merchantid")) {
			days = PageFunction.getValidExpireDays(getActivity(),
					loginInfo.getInt("merchantid"));
		}

		// A positive day count is reduced by one before it is added to today, so 30 remaining days
		// shows the date 29 days ahead; 0 or a negative count is used unchanged.
		vExpire.setText(getDate(days > 0 ? --days : days));
	}

	/**
	 * 获取当前日期+偏移量的日期
	 * 
	 * @param nums
	 * @return
	 */
	private String getDate(int nums) {
		Calendar mCalendar = Calendar.getInstance();

		// Calendar rolls over month and year ends when the offset crosses them, and a negative
		// offset moves backwards.
		mCalendar.add(Calendar.DATE, nums);
		int mYear = mCalendar.get(Calendar.YEAR);
		// Calendar months are zero-based, so the month is shifted up by one when it is appended
		// below.
		int mMonth = mCalendar.get(Calendar.MONTH);
		int mDate = mCalendar.get(Calendar.DATE);

		// Produces year-month-day with a two-digit month and day, e.g. month index 2 is written as
		// 03.
		return new StringBuilder().append(mYear).append("-")
				.append(getDateText(mMonth + 1)).append("-")
				.append(getDateText(mDate)).toString();
	}

	/**
	 * 为月份和日期每位数前面补零
	 * 
	 * @param date
	 * @return
	 */
	private String getDateText(int date) {
		// Prefixes a zero only for values below 10: 7 gives 07, while 12 stays 12.
		return new StringBuilder().append(date < 10 ? "0" : "").append(date)
				.toString();
	}

	/**
	 * <p>
	 * encription:(主区分权重)
	 * </p>
	 * 
	 * 
	 */
	private void initMainWeight() {
		// Restores the card to the height of its content; used when the root grows back.
		lCardView
				.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * <p>
	 * encription:(重置主区分权重)
	 * </p>
	 * 
	 * 
	 */
	private void resetMainWeight() {
		// Height 0 with weight 1 makes the card take only the space left in the root LinearLayout,
		// so it shrinks when the root gets shorter.
		lCardView
				.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1f));
	}

	/** 获取DatabaseHelper对象 */
	private DatabaseHelper getDh() {
		// Each call opens a new helper, so every caller must pass it to dbDestory on every return
		// path.
		return new DatabaseHelper(getActivity());
	}

	/** 销毁dh */
	private void dbDestory(DatabaseHelper dh) {
		// Closes the database handle from getDb before closing the helper itself.
		dh.getDb().close();
		dh.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("BaseInfo", "onResume");
	}

	/**
	 * <p>
	 * encription:(获取会员类型)
	 * </p>
	 * 
	 * 
	 */
	private void getMemberType() {

		// The map is cleared and then replaced by the query result, so earlier entries do not
		// survive; any level the query lacks is refilled with a default below.
		mMemberType.clear();

		DatabaseHelper dh = getDh();

		mMemberType = MemberDiscount.getMemberDiscount(dh.getDb());

		dbDestory(dh);
		// Entries are read by position: index 1 holds the discount fraction and index 2 the level
		// name. Defaults use 1.00, which is shown as 100, and put 1 at index 0.
		String zhekou = "1.00";
		if (!mMemberType.containsKey(1)) {
			mMemberType.put(1, new String[] { "1", zhekou, "普通会员" });
		}

		if (!mMemberType.containsKey(2)) {
			mMemberType.put(2, new String[] { "1", zhekou, "白银会员" });
		}

		if (!mMemberType.containsKey(3)) {
			mMemberType.put(3, new String[] { "1", zhekou, "黄金会员" });
		}

	}

	/**
	 * <p>
	 * encription:(设置向前按钮有效背景图)
	 * </p>
	 * 
	 * 
	 */
	private void setPrevValidBg() {
		vPrev.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.prev_valid));
	}

	/**
	 * <p>
	 * encription:(设置向前按钮无效背景图)
	 * </p>
	 * 
	 * 
	 */
	private void setPrevInvalidBg() {
		vPrev.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.prev_invalid));
	}

	/**
	 * <p>
	 * encription:(设置向后按钮有效背景图)
	 * </p>
	 * 
	 * 
	 */
	private void setNextValidBg() {
		vNext.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.next_valid));
	}

	/**
	 * <p>
	 * encription:(设置向后按钮无效背景图)
	 * </p>
	 * 
	 * 
	 */
	private void setNextInvalidBg() {
		vNext.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.next_invalid));
	}

	/**
	 * <p>
	 * encription:(显示当前会员类型)
	 * </p>
	 * 
	 * @param disc
	 * 
	 */
	private void showCurrentMemverType(String[] disc) {
		// Index 2 fills the name field and index 1 fills the discount field.
		vMemberType.setText(disc[2]);
		// A discount that passes validDiscount is shown as a whole percent, e.g. 0.85 as 85.
		// Anything else, such as the empty strings from clearCurrentMemberType, is shown as it is.
		vDiscount.setText("" + (ValidData.validDiscount(disc[1]) ? DiscountToPercent(disc[1]) : disc[1]));
	}

	/**
	 * <p>
	 * encription:(为向前向后按钮设置tag)
	 * </p>
	 * 
	 * @param level
	 * 
	 */
	private void setPrevAndNextTag(int level) {
		// The prev and next tags hold the neighbouring levels and the save tag holds the shown
		// level. At level 1 prev holds 0, and at level 3 next holds 4; the show methods ignore
		// both values.
		vPrev.setTag(level - 1);
		vNext.setTag(level + 1);
		vSaveMemberType.setTag(level);

		// The arrow images show whether the neighbouring level lies within 1 to
		// MEMBER_TYPE_LENGTH.
		if (level - 1 >= 1) {
			setPrevValidBg();
		} else {
			setPrevInvalidBg();
		}

		if ((level + 1) <= MEMBER_TYPE_LENGTH) {
			setNextValidBg();
		} else {
			setNextInvalidBg();
		}
	}

	/**
	 * <p>
	 * encription:(初始化会员类型)
	 * </p>
	 * 
	 * 
	 */
	private void initMermverType() {

		String[] disc;
		int level;

		// The database is read here only while the map is still empty, as on first creation.
		if (mMemberType == null || mMemberType.size() <= 0) {
			this.getMemberType();
		}

		// Display always starts at level 1, which getMemberType guarantees is present.
		level = 1;
		disc = mMemberType.get(level);
		showCurrentMemverType(disc);
		// 将当前会员级别放入向前向后按钮上
		setPrevAndNextTag(level);
		setPrevInvalidBg();
		setNextValidBg();
	}

	/**
	 * <p>
	 * encription:(清除当前视图上的会员类型)
	 * </p>
	 * 
	 * 
	 */
	private void clearCurrentMemberType() {
		// Only the two input fields are blanked. The map and the button tags are left unchanged,
		// so prev or next brings the saved values back.
		String[] disc = new String[] { "", "", "" };
		showCurrentMemverType(disc);
	}

	/**
	 * <p>
	 * encription:(显示上一个会员类型)
	 * </p>
	 * 
	 * 
	 */
	private void showPrevMemverType() {
		int level;
		String[] disc;

		// The tag holds the level before the shown one. Only 1 and 2 pass this check, so tag 0 at
		// level 1 does nothing.
		if (vPrev.getTag() != null) {
			level = Integer.valueOf(vPrev.getTag().toString()).intValue();
			if (level >= 1 && level < MEMBER_TYPE_LENGTH) {
				disc = mMemberType.get(level);
				showCurrentMemverType(disc);
				setPrevAndNextTag(level);
			}
		}
	}

	/**
	 * <p>
	 * encription:(显示下一个会员类型)
	 * </p>
	 * 
	 * 
	 */
	private void showNextMemverType() {
		int level;
		String[] disc;

		// The tag holds the level after the shown one. Only 2 and 3 pass this check, so tag 4 at
		// level 3 does nothing.
		if (vNext.getTag() != null) {
			level = Integer.valueOf(vNext.getTag().toString()).intValue();
			if (level <= MEMBER_TYPE_LENGTH && level > 1) {
				disc = mMemberType.get(level);
				showCurrentMemverType(disc);
				setPrevAndNextTag(level);
			}
		}
	}

	/**
	 * <p>
	 * encription:(获取输入的会员的类型名称)
	 * </p>
	 * 
	 * @return
	 * 
	 */
	private String getInputMemberTypeName() {
		return vMemberType.getText().toString().trim();
	}

	/**
	 * <p>
	 * encription:(获取输入的折扣信息)
	 * </p>
	 * 
	 * @return
	 * 
	 */
	private String getInputDiscount() {
		return vDiscount.getText().toString().trim();
	}

	/**
	 * <p>
	 * encription:(显示提示信息)
	 * </p>
	 * 
	 * @param mesg
	 * 
	 */
	private void showTips(String mesg) {
		Log.e("mesg", "" + mesg);
		new LSToast(getActivity(), mesg, 0);
	}

	/**
	 * <p>
	 * encription:(验证用户输入信息)
	 * </p>
	 * 
	 * 
	 */
	private Boolean validInput() {
		// Each failed check throws with a localized message, so the catch shows one tip, for the
		// first failing check, and returns false.
		try {
			// The checks run in this order: empty name, name content through validIllegalChar,
			// then the discount text through validPercent.
			if (getInputMemberTypeName().length() <= 0) {
				throw new Exception(getResources().getString(R.string.baseInfo_memberType_empty));
			}

			if (!ValidData.validIllegalChar(getInputMemberTypeName())) {
				throw new Exception(getResources().getString(R.string.baseInfo_memberType_error));
			}

			if (!ValidData.validPercent(getInputDiscount())) {
				throw new Exception(getResources().getString(R.string.baseInfo_discount_error));
			}
		} catch (Exception e) {
			showTips(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * <p>
	 * encription:(获取ContentValue)
	 * </p>
	 * 
	 * @return
	 * 
	 */
	private ContentValues getContentValue() {
		// Builds a full row for insertion. md_item starts empty and updateMemberType overwrites it
		// with the serialized levels.
		Bundle loginInfo = UserAuth.getLoginInfo();
		ContentValues values = new ContentValues();
		values.put("md_merchantid", loginInfo.getInt("merchantid"));
		values.put("md_storeid", loginInfo.getInt("storeid"));
		values.put("md_type", 1);
		values.put("md_item", "");
		values.put("md_title", "折扣优惠");
		values.put("md_valid", 1);
		values.put("md_addtime", Function.getDateTime(0, null));

		return values;

	}
	
	/**
	 * <p>
	 * encription:(将折扣信息转化为百分比)
	 * </p>
	 * @param discount
	 * @return
	 * 
	 */
	private String DiscountToPercent(String discount) {
		// Formats with no decimals, so 0.85 becomes 85 and 1.00 becomes 100.
		DecimalFormat df = new DecimalFormat("0");
		return df.format(Float.valueOf(discount) * 100);
	}
	
	/**
	 * <p>
	 * encription:(将百分比转化为折扣)
	 * </p>
	 * @param precent
	 * @return
	 * 
	 */
	private String percentToDiscount(String precent) {
		// Divides by 100 and keeps two decimals, so 85 becomes 0.85 and 100 becomes 1.00.
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(Float.valueOf(precent) / 100);
	}

	/**
	 * <p>
	 * encription:(更新会员类型信息)
	 * </p>
	 * 
	 * @return
	 * 
	 */
	private boolean updateMemberType() {
		DatabaseHelper dh = getDh();

		String disc;
		String name;
		String item;

		String[] arrComm;
		String[] arrSilver;
		String[] arrGold;

		// Existing rows are read first; whether any exist decides below between update and insert.
		List<ContentValues> mType = MemberDiscount.query(dh.getDb());

		// The save button's tag holds the level currently shown, as set by setPrevAndNextTag.
		int level = Integer.valueOf(vSaveMemberType.getTag().toString()).intValue();

		if (level >= 1 && level <= 3) {

			arrComm = mMemberType.get(1);
			arrSilver = mMemberType.get(2);
			arrGold = mMemberType.get(3);

			Log.e("getInputDiscount()", "" + getInputDiscount());
			
			// The typed percent is converted back to the stored fraction, e.g. 85 to 0.85.
			disc = "" + percentToDiscount(getInputDiscount());
			name = getInputMemberTypeName();

			Log.e("disc", "" + disc);

			// 优惠类型 [’优惠类型‘,’优惠数值‘,’优惠名称‘]
			String comm;
			String silver;
			String gold;

			// Only the shown level takes the typed discount and name. The other two levels are
			// copied from mMemberType, so one save rewrites all three. Each entry is a quoted
			// triple of level number, discount and name; for example, level 2 with 85 and name N
			// gives ["2","0.85","N"].
			if (level == 1) {
				comm = new StringBuilder().append("[\"1\",\"").append(disc)
						.append("\",\"").append(name).append("\"]").toString();
				silver = "[\"2\",\"" + arrSilver[1] + "\",\"" + arrSilver[2]
						+ "\"]";
				gold = "[\"3\",\"" + arrGold[1] + "\",\"" + arrGold[2] + "\"]";
			} else if (level == 2) {
				comm = "[\"1\",\"" + arrComm[1] + "\",\"" + arrComm[2] + "\"]";
				silver = new StringBuilder().append("[\"2\",\"").append(disc)
						.append("\",\"").append(name).append("\"]").toString();
				gold = "[\"3\",\"" + arrGold[1] + "\",\"" + arrGold[2] + "\"]";
			} else if (level == 3) {
				comm = "[\"1\",\"" + arrComm[1] + "\",\"" + arrComm[2] + "\"]";
				silver = "[\"2\",\"" + arrSilver[1] + "\",\"" + arrSilver[2]
						+ "\"]";
				gold = new StringBuilder().append("[\"3\",\"").append(disc)
						.append("\",\"").append(name).append("\"]").toString();
			} else {
				dbDestory(dh);
				return false;
			}

			arrComm = arrSilver = arrGold = null;

			// The three entries are joined into one outer array, which is stored in md_item.
			item = new StringBuilder().append("[").append(comm).append(",")
					.append(silver).append(",").append(gold).append("]")
					.toString();

			ContentValues cv = new ContentValues();
			cv = getContentValue();
			cv.put("md_item", item);

			Boolean res = false;

			// When rows exist, only md_item is written to the first row, matched by its md_id, and
			// the other columns are kept. Otherwise the full row from getContentValue is inserted.
			if (mType != null && !mType.isEmpty() && mType.size() > 0) {
				cv.remove("md_merchantid");
				cv.remove("md_storeid");
				cv.remove("md_type");
				cv.remove("md_title");
				cv.remove("md_valid");
				cv.remove("md_addtime");
				res = dh
						.update(MemberDiscount.getTableName(), cv, "md_id=?",
								new String[] { mType.get(0)
										.getAsInteger("md_id") + "" });
			} else {
				res = dh.insert(MemberDiscount.getTableName(), cv);
			}

			// The helper is closed on every exit from this method, including the failure branches.
			dbDestory(dh);

			return res;
		}

		dbDestory(dh);
		return false;
	}

	/**
	 * <p>
	 * encription:(保存会员类型信息)
	 * </p>
	 * 
	 * 
	 */
	private void saveMemberType() {
		// Saving needs a network connection and valid input before the loading dialog and the
		// background task start.
		if (!NetworkUtils.isConnectInternet(getActivity())) {
			showTips(getResources().getString(R.string.login_network_error));
			return;
		}
		if (!validInput()) {
			return;
		}
		// The dialog is anchored to the save button and stays until onPostExecute removes it.
		mLoading = new Loading(getActivity(), vSaveMemberType);
		mLoading.setText("正在保存");
		mLoading.show();
		new UpdateMemberType().execute("");
	}

	/**
	 * 保存会员类型线程
	 * 
	 * 
	 */
	private class UpdateMemberType extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Runs updateMemberType off the main thread. On success getMemberType reloads the map,
			// so prev and next show the saved values.
			Boolean res = false;
			res = updateMemberType();
			if (res) {
				getMemberType();
			}
			return res;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Boolean res) {
			// Runs on the main thread: it dismisses the dialog, then shows a success or failure
			// message from resources.
			removeLoading();
			if (res) {
				showTips(getResources().getString(R.string.baseInfo_saveMemberType_suc));
			} else {
				showTips(getResources().getString(R.string.baseInfo_saveMemberType_fail));
			}

		}
	}

	/**
	 * 销毁提示组件
	 */
	private void removeLoading() {
		// instanceof is false for null, so this also covers the case where no dialog is shown.
		if (mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}

	/**
	 * 添加监听键盘起落焦点
	 */
	private void resize() {

		if (lRoot != null) {
			lRoot.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						// Remembers the root height from the previous layout pass; 0 means no
						// height has been recorded yet.
						private int preHeight = 0;

						@Override
						public void onGlobalLayout() {
							if (lRoot != null) {
								int heightDiff = lRoot.getHeight();
								// Unchanged heights are ignored, and the first layout only records
								// the baseline.
								if (preHeight == heightDiff) {
									return;
								}
								if (preHeight == 0) {
									preHeight = heightDiff;
									return;
								}
								// A smaller height than before switches the card to weighted
								// layout, and a larger one restores wrap content. For example, a
								// root going from 1200 to 700 pixels triggers resetMainWeight, and
								// going back to 1200 triggers initMainWeight.
								if (preHeight > heightDiff) {
									// 软件盘弹出，需要改变主区域的高度
									resetMainWeight();
								} else {
									// 软件盘被关闭，需要还原主区域高度
									initMainWeight();
								}
								preHeight = heightDiff;
							}
						}
					});
		}
	}

	@Override
	public void onSlideMenuSelected() {

	}

	@Override
	public void onSldeMenuUnSelected() {
	}

	/**
	 * <p>
	 * encription:(绑定事件)
	 * </p>
	 * 
	 * 
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.baseInfo_recharge:
				String url = "https://www.retail.example/?to=server";
				// The recharge text opens a fixed address through IntentFunction.webView.
				startActivity(IntentFunction.webView(url));
				break;
			case R.id.baseInfo_clear:
				clearCurrentMemberType();
				break;
			case R.id.baseInfo_prev:
				showPrevMemverType();
				break;
			case R.id.baseInfo_next:
				showNextMemverType();
				break;
			case R.id.baseInfo_saveMemberType:
				saveMemberType();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * <p>
	 * encription:(销毁资源)
	 * </p>
	 * 
	 * 
	 */
	private void destory() {

		// Clears the map, drops every view reference and empties the card and root layouts.
		// onDestroyView calls this before its superclass method.
		mMemberType.clear();
		mMemberType = null;

		vShopName = null;
		vBossName = null;
		vMobile = null;
		vEmail = null;
		vExpire = null;
		vFill = null;

		vMemberType = null;
		vDiscount = null;
		vClear = null;
		vPrev = null;
		vNext = null;
		vSaveMemberType = null;

		lCardView.removeAllViews();
		lCardView = null;
		lRoot.removeAllViews();
		lRoot = null;
	}

	@Override
	public void onDestroyView() {
		Log.e("BaseInfo", "onDestroyView");
		destory();
		super.onDestroyView();
	}

	public void onDestory() {
		Log.e("BaseInfo", "onDestory");
		super.onDestroy();
	}
}
