/*
 * A fragment page to browse, search, add and edit merchant members one record at a time, kept in a
 * local database reached through DatabaseHelper and MerchantMember. Positions 0 to mTotalMember-1
 * are stored members, and positions mTotalMember to mAllMemberIndex are unsaved new entries in
 * mNewMember. Edits to stored members collect in mEditMember, and nothing is written until Save
 * runs addNewMember or updateMember inside one transaction. Each click is checked on the UI thread
 * and then handed to asyncTask. Its doInBackground queries and updates the caches, and its
 * onPostExecute moves mMemberIndex and mAllMemberIndex and redraws the form.
 */
package veltatia.salewell.mobile.pages;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.ValidData;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.sql.MemberDiscount;
import veltatia.salewell.mobile.pages.sql.MerchantMember;

/**
 * Also receives slide-menu selection from Main, so data loads the first time the page is shown
 * either by onResume or by the menu.
 */
public class Member extends Fragment implements Main.OnSlideMenuChangeListener{
	
	/**
	 * The last birthday picker shown, kept so a second tap dismisses it before a new one opens.
	 */
	private DialogFragment newFragment = null;
	/**
	 * Count of stored members, set only by getMemberCount; it divides the index space between
	 * stored members and cached new entries.
	 */
	private int mTotalMember = 0;
	
	/**
	 * Member level mapped to {level, discount, name}, read by index 0, 1 and 2 in initProdFilter.
	 */
	private LinkedHashMap<Integer, String[]> mMemberType = new LinkedHashMap<Integer, String[]>();
	/**
	 * mIndex, mName and mLevel are parallel by spinner position: position p shows mName[p] and
	 * tags the spinner with level mLevel[p].
	 */
	private int[] mIndex = {0, 1, 2};
	private String[] mName = {"", "", ""};
	private int[] mLevel = {1, 2, 3};
	
	/**
	 * Task key for the initial load; the other task keys are the clicked view ids.
	 */
	private static final int ASYNCTASK_KEY_QUERYMEMBER = 1;
	/**
	 * Stored in the task result so onPostExecute picks the insert or the update messages.
	 */
	private static final int SAVEACTION_NEW = 1;
	private static final int SAVEACTION_EDIT = 2;
	
	// 显示、提交加载进度控件
	private Loading mLoading = null;
	
	// 初始时指向第一个会员，显示搜索之后的会员或者已添加的会员时指向当前记录索引位置，保存时使用
	private static int mMemberIndex = 0;
	
	// 新添会员缓存
	private List<ContentValues> mNewMember;
	
	// 初始时指向最后一个会员，添加之后则指向新添记录总数，保存时使用
	// 如果是新添修改则其值比mTotalMember大
	private static int mAllMemberIndex = -1;
	
	// 当前显示的会员
	private ContentValues mCurrentMember;
	
	// 已有会员修改缓存
	private List<ContentValues> mEditMember;
	
	// 会员生日，修改或者切换会员弹出提示窗口回填动作
	private static String mBirthday = "";
	
	private RelativeLayout lProgressRoot;
	private LinearLayout lContent;
	private EditText vSearch;
	private Button vSearchBtn, vGetCardno, vClear, vNew, vSave;
	private ImageButton vPrev, vNext;
	private TextView vMemberNo;
	private EditText vCardno;
	private Spinner vType;
	private EditText vName, vMobile;	
	/**
	 * Static, as is mBirthday, because the static DatePickerFragment has no reference to the
	 * fragment instance and writes the chosen date through them.
	 */
	private static EditText vBirthday;
	
	public Member(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member, container, false);
	}
	
	/**
	 * initView must run first, because showProgress uses the layouts it looks up.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
      	initView();
      	showProgress();
    }
	
	private void initView(){
		lProgressRoot = (RelativeLayout)getActivity().findViewById(R.id.member_progressRoot);
		lContent = (LinearLayout)getActivity().findViewById(R.id.member_content);
		
		vSearch = (EditText)getActivity().findViewById(R.id.member_search);
		vSearchBtn = (Button)getActivity().findViewById(R.id.member_search_btn);
		
		vGetCardno = (Button)getActivity().findViewById(R.id.member_getcardno);
		vMemberNo = (TextView)getActivity().findViewById(R.id.member_member_no);
		vCardno = (EditText)getActivity().findViewById(R.id.member_cardno);
		vType = (Spinner)getActivity().findViewById(R.id.member_type);
		vName = (EditText)getActivity().findViewById(R.id.member_name);
		vBirthday = (EditText)getActivity().findViewById(R.id.member_birthday);
		vMobile = (EditText)getActivity().findViewById(R.id.member_mobile);

		vClear = (Button)getActivity().findViewById(R.id.member_clear);
		vNew = (Button)getActivity().findViewById(R.id.member_new);
		vPrev = (ImageButton)getActivity().findViewById(R.id.member_prev);
		vNext = (ImageButton)getActivity().findViewById(R.id.member_next);
		vSave = (Button)getActivity().findViewById(R.id.member_save);
		
		// Not focusable, so a tap never opens the keyboard and only reaches Clicks, which opens
		// the date picker.
		vBirthday.setFocusable(false);
		
		vSearchBtn.setOnClickListener(new Clicks());
		vGetCardno.setOnClickListener(new Clicks());
		vBirthday.setOnClickListener(new Clicks());
		vClear.setOnClickListener(new Clicks());
		vNew.setOnClickListener(new Clicks());
		vPrev.setOnClickListener(new Clicks());
		vNext.setOnClickListener(new Clicks());
		vSave.setOnClickListener(new Clicks());
	}
	
	/**
	 * Shows only the progress area; hideProgress swaps back once the initial load has drawn a
	 * member.
	 */
	private void showProgress(){
		lProgressRoot.setVisibility(View.VISIBLE);
		lContent.setVisibility(View.GONE);
	}
	
	private void hideProgress(){
		lContent.setVisibility(View.VISIBLE);
		lProgressRoot.setVisibility(View.GONE);
	}
	
	/**
	 * Each call opens a new helper, so every caller ends with dbDestory on the same helper.
	 */
	private DatabaseHelper getDh() {
		return new DatabaseHelper(getActivity());
	}
	
	private void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
	}
	
	/**
	 * Replaces mMemberType with the stored discount levels, then adds levels 1 to 3 when they are
	 * missing, with discount "1.00", so initProdFilter always finds all three keys.
	 */
	private void getMemberType() {
		String zhekou = "1.00";
		mMemberType.clear();
		DatabaseHelper dh = getDh();
		
		mMemberType = MemberDiscount.getMemberDiscount(dh
				.getDb());
		Log.e("getMemberType", "" + mMemberType);
		dbDestory(dh);
		
		// 缺少的会员等级使用默认折扣
		if (!mMemberType.containsKey(1)) {
			mMemberType.put(1, new String[] {"1", zhekou, "普通会员"});
		}
		
		if (!mMemberType.containsKey(2)) {
			mMemberType.put(2, new String[] {"2", zhekou, "白银会员"});
		}
		
		if (!mMemberType.containsKey(3)) {
			mMemberType.put(3, new String[] {"3", zhekou, "黄金会员"});
		}
	}

	/**
	 * Loads only when no member is shown yet; coming back to a page that already has a member just
	 * reveals it and drops any leftover loading dialog.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e("Member", "onResume");
		if (mCurrentMember == null || mCurrentMember.size() == 0) {
			new asyncTask().execute(ASYNCTASK_KEY_QUERYMEMBER);
		}
		
		else {
			
			hideProgress();
			
			removeLoading();
		}
	};
	
	/**
	 * Turns a spinner position into a member level, stored as the spinner tag that getType reads.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			TextView tv = (TextView)view;

			// Recolors the selected label with the theme color.
			if (tv instanceof TextView) {
				tv.setTextColor(tv.getContext().getResources().getColor(R.color.text_theme));
			}
			
			// For example, position 1 tags level mLevel[1], which is 2 with the defaults or with
			// the stored levels.
			vType.setTag(mLevel[position]);
			vType.setSelection(mIndex[position]);
			Log.e("onItemSelected", "" + position + " arg2 " + mLevel[position] + " vType " + vType.getTag());
			
			// Shows a tip when no discount level is loaded.
			if (mMemberType.size() <= 0) {
				showTips(tv.getContext().getResources().getString(R.string.member_set_discount));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}
	
	/**
	 * Fills the spinner from mMemberType. When levels 1, 2 and 3 are all present, the names and
	 * levels come from their rows; otherwise the preset arrays stay, with empty names.
	 */
	private void initProdFilter(){
		int index = 0;
		try {
			// A stored row shorter than three entries throws ArrayIndexOutOfBoundsException, which
			// is logged; the arrays then keep whatever was filled before it.
			if (mMemberType.containsKey(1) && mMemberType.containsKey(2) && mMemberType.containsKey(3)) {
				String[] type = mMemberType.get(1);
				mName[0] = type[2];
				mLevel[0] = Integer.valueOf("" + type[0]);
				mIndex[0] = 0;
				Log.e("initProdFilter", "" + type[2] + " mName " + type[0] + " mLevel " + "");
				
				type = mMemberType.get(2);
				mName[1] = type[2];
				mLevel[1] = Integer.valueOf("" + type[0]);
				mIndex[1] = 1;
				Log.e("initProdFilter", "" + type[2] + " mName " + type[0] + " mLevel " + "");
				
				type = mMemberType.get(3);
				mName[2] = type[2];
				mLevel[2] = Integer.valueOf("" + type[0]);
				mIndex[2] = 2;
				Log.e("initProdFilter", "" + type[2] + " mName " + type[0] + " mLevel " + "");
				
				index = mIndex[0];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e("Member", "initProdFilter->ArrayIndexOutOfBoundsException");
		}
		
		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mName);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vType.setAdapter(adapter);
		vType.setOnItemSelectedListener(new SpinnerSelectedListener());
		vType.setVisibility(View.VISIBLE);
		// The tag is set after setSelection so level mLevel[0] is there even before a selection
		// callback arrives.
		vType.setSelection(index);
		vType.setTag(mLevel[0]);
	}
	
	private void clearCurrentMemberList() {
		if (mCurrentMember != null && mCurrentMember.size() > 0) {
			mCurrentMember.clear();
		}
	}
	
	private int getNewMemberCount() {
		return mNewMember != null ? mNewMember.size() : 0;
	}
	
	/**
	 * Dropping the reference makes getNewMemberCount return 0 until addNewMemberCache builds a new
	 * list.
	 */
	private void clearNewMemberList() {
		if (getEditMemberCount() > 0) {
			mNewMember.clear();
		}
		
		mNewMember = null;
	}
	
	private int getEditMemberCount() {
		return mEditMember != null ? mEditMember.size() : 0;
	}
	
	private void clearEditMemberList() {
		if (getEditMemberCount() > 0) {
			mEditMember.clear();
		}
		
		mEditMember = null;
	}
	
	/**
	 * Shows the first row that queryMinMember returns, copied through getNewMember. An empty or
	 * null list leaves mCurrentMember unchanged.
	 */
	private void getMinMember() {
		
		DatabaseHelper dh = getDh();
		
		List<ContentValues> list = MerchantMember.queryMinMember(dh.getDb());
		
		try {
			if (list.size() > 0) {
				setCurrentMember(getNewMember(list.get(0)));
				list.clear();
			}
		} catch (NullPointerException e) {
			System.out.println("getMinMember->NullPointerException");
		}
		Log.e("getMinMember", "" + mCurrentMember);
		
		dbDestory(dh);
	}
	
	/**
	 * Like getMinMember but with queryMaxMember, and reports whether a row was found, so callers
	 * can step back from the first new entry to the last stored member.
	 */
	private Boolean getMaxMember() {
		Boolean res = false;
		
		DatabaseHelper dh = getDh();
		
		List<ContentValues> list = MerchantMember.queryMaxMember(dh.getDb());
		
		try {
			if (list.size() > 0) {
				setCurrentMember(getNewMember(list.get(0)));
				list.clear();
				res = true;
			}
		} catch (NullPointerException e) {
			System.out.println("getMaxMember->NullPointerException");
		}
		Log.e("getMaxMember", "" + mCurrentMember);
		
		dbDestory(dh);
		
		return res;
	}
	
	/**
	 * mAllMemberIndex is the highest navigable position: stored members plus cached new entries,
	 * minus one.
	 */
	private void setLastMemberIndex(int index) {
		mAllMemberIndex = index;
	}
	
	private void setMemberIndex(int index) {
		mMemberIndex = index;
	}
	
	/**
	 * Asks the database for the position of member mm_id and stores it in mMemberIndex. A negative
	 * result means it was not found, and the index stays unchanged.
	 */
	private Boolean getSearchMemberIndex(int mm_id) {
		Boolean res = false;
		
		DatabaseHelper dh = getDh();
		
		int total = MerchantMember.querySmallLengthByID(dh.getDb(), mm_id);
		
		// Zero counts as found: it is the first position.
		if (total >= 0) {
			setMemberIndex(total);
			res = true;
		}
		Log.e("getSearchMemberIndex", "" + mMemberIndex);
		
		dbDestory(dh);
		
		return res;
	}
	
	/**
	 * Looks up the digits typed in the search box as a mobile number or card number. Only the
	 * first match is used, and only when its position is found, so mMemberIndex and mCurrentMember
	 * change together.
	 */
	private Boolean searchMember() {
		Boolean res = false;
		
		DatabaseHelper dh = getDh();
		
		List <ContentValues> list = MerchantMember.queryByMobileOrCardno(dh.getDb(), getSearchInput());
		
		try {
			if (list.size() > 0) {
				// The position is set before the record, so a failed position lookup leaves the
				// current member untouched.
				if (getSearchMemberIndex(list.get(0).getAsInteger("mm_id"))) {
					setCurrentMember(getNewMember(list.get(0)));
					res = true;
				}
				list.clear();
			}
		} catch (NullPointerException e) {
			System.out.println("searchMember->NullPointerException");
			res = false;
		}
		Log.e("searchMember", "" + mCurrentMember);
		
		dbDestory(dh);
		
		return res;
	}
	
	/**
	 * Removes the cached new entry at offset index, where offset = mMemberIndex - mTotalMember,
	 * and returns true only when the list actually shrank. An offset past the end returns false.
	 */
	private Boolean deleteNewMember(int index) {
		try {
			int newCount = getNewMemberCount();
			if (index <= newCount - 1) {
				mNewMember.remove(index);
			}
			// The count is compared before and after rather than trusting remove, so the result is
			// false when mNewMember is null and the NullPointerException is caught.
			if (getNewMemberCount() < newCount) {
				return true;
			}
		} catch (NullPointerException e) {
			System.out.println("deleteNewMember->NullPointerException");
		}
		return false;
	}
	
	/**
	 * Prepares for a blank new entry by first keeping what is on screen: edits of a stored member,
	 * an updated or removed cached entry, or the not-yet-cached entry added to mNewMember.
	 * onPostExecute then moves to mAllMemberIndex + 1.
	 */
	private Boolean newMember() {
		try {
			// On a stored member, its edits are cached through cacheOrUpdataCacheMember.
			if (mMemberIndex <= mTotalMember - 1) {
				
				int memberid = mCurrentMember.getAsInteger("mm_id");
				
				cacheOrUpdataCacheMember(memberid);
				
				return true;
			}
			
			// On a cached new entry: if every field is blank it is removed, otherwise changed
			// fields are written back. For example, with mTotalMember 5, index 6 is offset 1.
			if (mMemberIndex <= mAllMemberIndex) {
				if (!validNewMemberInput()) {
					// If the blank entry cannot be removed, the task reports failure and the page
					// stays where it is.
					if (!deleteNewMember(mMemberIndex - mTotalMember)) {
						return false;
					}
				}
				
				else {
					if (isEditNewMember(mMemberIndex - mTotalMember)) {
						updateNewMember(mMemberIndex - mTotalMember);
					}
				}
			}
			
			else {
				// Past mAllMemberIndex the entry is not cached yet, so it is added; the click
				// handler only gets here when some field has input.
				addNewMemberCache();
			}
			
			return true;
		} catch (NullPointerException e) {
			System.out.println("newMember->NullPointerException");
		} catch (ClassCastException e){
			System.out.println("newMember->ClassCastException");
		} catch (IllegalStateException e){
			System.out.println("newMember->IllegalStateException");
		}
		return false;
	}
	
	/**
	 * Refreshes mTotalMember as a side effect; callers use the return value to decide whether
	 * there is a member to load.
	 */
	private int getMemberCount() {
		
		DatabaseHelper dh = getDh();
		
		mTotalMember = MerchantMember.queryMemberCount(dh.getDb());
		Log.e("getMemberCount", "" + mTotalMember);
		
		dbDestory(dh);
		
		return mTotalMember;
	}
	
	/**
	 * Caches an edited stored member. The form supplies name, contact, mobile, birthday and level,
	 * and every other column comes from mCurrentMember.
	 */
	private void addEditMemberCache() {
		
		ContentValues cv = new ContentValues();
		
		cv.put("mm_id", mCurrentMember.getAsInteger("mm_id"));
		cv.put("mm_member", getName());
		cv.put("mm_contact", getName());
		cv.put("mm_sex", mCurrentMember.getAsInteger("mm_sex"));
		cv.put("mm_mobile", getMobile());
		// The card number always comes from the stored record, so the card number of a stored
		// member is never changed by saving.
		cv.put("mm_cardno", mCurrentMember.getAsString("mm_cardno"));
		cv.put("mm_birthday", getBirthday());
		cv.put("mm_level", getType());
		cv.put("mm_totalscore", mCurrentMember.getAsInteger("mm_totalscore"));
		cv.put("mm_validscore", mCurrentMember.getAsInteger("mm_validscore"));
		cv.put("mm_valid", mCurrentMember.getAsInteger("mm_valid"));
		cv.put("mm_effective", mCurrentMember.getAsString("mm_effective"));
		cv.put("mm_expiration", mCurrentMember.getAsString("mm_expiration"));
		
		if (mEditMember == null) {
			mEditMember = new ArrayList<ContentValues>();
		}
				
		mEditMember.add(cv);
		
	}
	
	/**
	 * Caches a new entry with only the six form fields; the merchant, store and default columns
	 * are added in addNewMember at save time.
	 */
	private void addNewMemberCache() {
		
		ContentValues cv = new ContentValues();
		
		cv.put("mm_member", getName());
		cv.put("mm_contact", getName());
		cv.put("mm_mobile", getMobile());
		cv.put("mm_cardno", getCardno());
		cv.put("mm_birthday", getBirthday());
		cv.put("mm_level", getType());
		
		if (mNewMember == null) {
			mNewMember = new ArrayList<ContentValues>();
		}
				
		mNewMember.add(cv);

		Log.e("addNewMemberCache", mNewMember + "");
	}
	
	/**
	 * True when name, level, birthday or mobile on screen differ from mCurrentMember. The card
	 * number is not compared, since edits never change it.
	 */
	private Boolean isEditMember() {
		if (mCurrentMember != null && mCurrentMember.size() > 0) {
			Log.e("isEditMember", "" + mCurrentMember.getAsInteger("mm_level") + " mm_level " + getType());
			if (!mCurrentMember.getAsString("mm_member").equals(getName())) {
				Log.e("isEditMember", "mm_member");
				return true;
			}
			
			if (mCurrentMember.getAsInteger("mm_level") != Integer.valueOf(getType())) {
				Log.e("isEditMember", "mm_level " + getType());
				return true;
			}
			
			if (!mCurrentMember.getAsString("mm_birthday").equals(getBirthday())) {
				Log.e("isEditMember", "mm_birthday");
				return true;
			}
			
			if (!mCurrentMember.getAsString("mm_mobile").equals(getMobile())) {
				Log.e("isEditMember", "mm_mobile");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same comparison as isEditMember, but against cached edit index, so an already cached edit is
	 * rewritten only when the form differs from it.
	 */
	private Boolean isReEditMember(int index) {
		if (getEditMemberCount() > index) {
			if (!mEditMember.get(index).getAsString("mm_member").equals(getName())) {
				Log.e("isReEditMember", "mm_member");
				return true;
			}
			
			if (mEditMember.get(index).getAsInteger("mm_level") != Integer.valueOf(getType())) {
				Log.e("isReEditMember", "mm_level");
				return true;
			}
			
			if (!mEditMember.get(index).getAsString("mm_birthday").equals(getBirthday())) {
				Log.e("isReEditMember", "mm_birthday");
				return true;
			}
			
			if (!mEditMember.get(index).getAsString("mm_mobile").equals(getMobile())) {
				Log.e("isReEditMember", "mm_mobile");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Overwrites the five editable fields of cached edit index; false when the index is past the
	 * list.
	 */
	private Boolean updateEditCacheMember(int index) {
		if (getEditMemberCount() > index) {
			mEditMember.get(index).put("mm_member", getName());
			mEditMember.get(index).put("mm_contact", getName());
			mEditMember.get(index).put("mm_level", getType());
			mEditMember.get(index).put("mm_birthday", getBirthday());
			mEditMember.get(index).put("mm_mobile", getMobile());
			
			return true;
		}
		return false;
	}
	
	/**
	 * Compares the form with cached new entry index, including the card number, which is editable
	 * for new entries. Null values or a bad index are caught and count as unchanged.
	 */
	private Boolean isEditNewMember(int index) {
		try {
			if (getNewMemberCount() > index) {
				
				ContentValues member = mNewMember.get(index);
				
				// The "" + form keeps the comparison String against String.
				if (!member.getAsString("mm_cardno").equals("" + getCardno())) {
					Log.e("isEditNewMember", "mm_cardno");
					return true;
				}
				
				if (!member.getAsString("mm_member").equals(getName())) {
					Log.e("isEditNewMember", "mm_member");
					return true;
				}
				
				if (member.getAsInteger("mm_level") != Integer.valueOf(getType())) {
					Log.e("isEditNewMember", "mm_level");
					return true;
				}
				
				if (!member.getAsString("mm_birthday").equals(getBirthday())) {
					Log.e("isEditNewMember", "mm_birthday");
					return true;
				}
				
				if (!member.getAsString("mm_mobile").equals("" + getMobile())) {
					Log.e("isEditNewMember", "mm_mobile");
					return true;
				}
			}
		} catch (NullPointerException e) {
			System.out.println("isEditNewMember->NullPointerException");
		} catch (IndexOutOfBoundsException e) {
			System.out.println("isEditNewMember->IndexOutOfBoundsException");
		}
		return false;
	}
	
	/**
	 * Keeps each stored member in mEditMember at most once. An existing cache entry is refreshed
	 * only if the form differs from it, and a new one is added only if the form differs from the
	 * stored copy. Unchanged members therefore never reach the update transaction.
	 */
	private void cacheOrUpdataCacheMember(int memberid) {
		
		int index = isMemberAddEditCache(memberid);
		
		// Found in the cache: update that entry in place.
		if (index >= 0) {
			// 修改缓存
			if (isReEditMember(index)){
				updateEditCacheMember(index);
			}
		}

		else if (isEditMember()) {
			// 新添修改
			addEditMemberCache();
		}
		Log.e("mEditMember", mEditMember + "");
	}
	
	/**
	 * Linear search of mEditMember by mm_id; -1 when the list is empty or holds no such member.
	 */
	private int isMemberAddEditCache(int mm_id) {
		if (getEditMemberCount() > 0) {
			for (int i = 0; i < mEditMember.size(); i++) {
				if (mEditMember.get(i).getAsInteger("mm_id") == mm_id) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Loads the row that queryPrevMemberById returns for mm_id into mCurrentMember; false when the
	 * query returns nothing or null.
	 */
	private Boolean getPrevMember(int mm_id) {
		Boolean res = false;
		
		DatabaseHelper dh = getDh();
		
		List<ContentValues> list = MerchantMember.queryPrevMemberById(dh.getDb(), mm_id);
		
		try {
			if (list.size() > 0) {
				setCurrentMember(getNewMember(list.get(0)));
				res = true;
				list.clear();
			}
		} catch (NullPointerException e) {
			System.out.println("getPrevMember->NullPointerException");
			res = false;
		}
		Log.e("getPrevMember", "" + mCurrentMember);
		
		dbDestory(dh);
		
		return res;
	}
	
	/**
	 * Writes all six form fields back into cached new entry index; a bad index or null list is
	 * caught and ignored.
	 */
	private void updateNewMember(int index) {
		try {
			if (getNewMemberCount() > index) {	
				mNewMember.get(index).put("mm_cardno", getCardno());
				mNewMember.get(index).put("mm_member", getName());
				mNewMember.get(index).put("mm_contact", getName());
				mNewMember.get(index).put("mm_level", getType());
				mNewMember.get(index).put("mm_birthday", getBirthday());
				mNewMember.get(index).put("mm_mobile", getMobile());
			}
		} catch (NullPointerException e) {
			System.out.println("updateNewMember->NullPointerException");
		} catch (IndexOutOfBoundsException e) {
			System.out.println("updateNewMember->IndexOutOfBoundsException");
		}
	}
	
	/**
	 * Copies the thirteen known keys into a fresh ContentValues. setCurrentMember clears the
	 * previous current member, so the copy keeps that clear from wiping a cached entry or a query
	 * row. Keys missing from the source, such as mm_id in a cached new entry, are stored as null.
	 * A null argument is returned as null.
	 */
	private ContentValues getNewMember(ContentValues cv) {
		if (cv != null) {
			
			ContentValues ncv = new ContentValues();
			
			ncv.put("mm_id", cv.getAsInteger("mm_id"));
			ncv.put("mm_member", cv.getAsString("mm_member"));
			ncv.put("mm_contact", cv.getAsString("mm_contact"));
			ncv.put("mm_sex", cv.getAsInteger("mm_sex"));
			ncv.put("mm_mobile", cv.getAsString("mm_mobile"));
			ncv.put("mm_cardno", cv.getAsString("mm_cardno"));
			ncv.put("mm_birthday", cv.getAsString("mm_birthday"));
			ncv.put("mm_level", cv.getAsInteger("mm_level"));
			ncv.put("mm_totalscore", cv.getAsInteger("mm_totalscore"));
			ncv.put("mm_validscore", cv.getAsInteger("mm_validscore"));
			ncv.put("mm_valid", cv.getAsInteger("mm_valid"));
			ncv.put("mm_effective", cv.getAsString("mm_effective"));
			ncv.put("mm_expiration", cv.getAsString("mm_expiration"));
			
			cv = ncv;
		}
		
		return cv;
		
	}
	
	/**
	 * Clears the old record before replacing it, which is why every caller passes a copy from
	 * getNewMember.
	 */
	private void setCurrentMember(ContentValues cv) {
		clearCurrentMemberList();
		
		mCurrentMember = cv;
	}
	
	/**
	 * Counterpart of getPrevMember using queryNextMemberById.
	 */
	private Boolean getNextMember(int mm_id) {
		Boolean res = false;
		
		DatabaseHelper dh = getDh();
		
		List<ContentValues> list = MerchantMember.queryNextMemberById(dh.getDb(), mm_id);
		try {
			if (list.size() > 0) {
				setCurrentMember(getNewMember(list.get(0)));
				res = true;
				list.clear();
			}
		} catch (NullPointerException e) {
			System.out.println("getNextMember->NullPointerException");
			res = false;
		}
		
		Log.e("getNextMember", "" + mCurrentMember);
		
		dbDestory(dh);
		
		return res;
	}
	
	/**
	 * The card-number generator button is enabled only on new entries.
	 */
	private void setGetCardnoValid() {
		vGetCardno.setEnabled(true);
	}
	
	private void setGetCardnoInvalid() {
		vGetCardno.setEnabled(false);
	}

	/**
	 * Fills the form from mCurrentMember and shows the 1-based position, so index 0 shows 1.
	 * Missing keys print as "null" because of the "" + prefix.
	 */
	private void showMemberInfo() {
		try {
			if (mCurrentMember != null && mCurrentMember.size() > 0) {
				vMemberNo.setText("" + (mMemberIndex + 1));
				vCardno.setText("" + mCurrentMember.getAsString("mm_cardno"));
				vType.setTag(mCurrentMember.getAsInteger("mm_level"));
				// The spinner position is the level minus one, so levels 1 to 3 land on positions
				// 0 to 2.
				vType.setSelection(mCurrentMember.getAsInteger("mm_level") - 1);
				vName.setText("" + mCurrentMember.getAsString("mm_member"));
				vBirthday.setText("" + mCurrentMember.getAsString("mm_birthday"));
				vMobile.setText("" + mCurrentMember.getAsString("mm_mobile"));
				
				// Past the last stored index the record is a new entry, whose card number may
				// still be generated.
				if (mMemberIndex > mTotalMember - 1) {
					setGetCardnoValid();
				}
				
				else {
					setGetCardnoInvalid();
				}
				
				// Keeps the birthday for the date picker to open on.
				mBirthday = getBirthday();
			}
		} catch (NullPointerException e) {
			System.out.println("showMemberInfo->NullPointerException");
		} catch (ClassCastException e) {
			System.out.println("showMemberInfo->ClassCastException");
		} catch (IllegalStateException e){
			System.out.println("showMemberInfo->IllegalStateException");
		}
	}
	
	private String getCardno() {
		return vCardno.getText().toString().trim();
	}
	
	/**
	 * Reads the level from the spinner tag, or falls back to mLevel[0] before any tag is set.
	 */
	private int getType() {
		return (Integer) (vType.getTag() != null ? vType.getTag() : mLevel[0]);
	}
	
	private String getName() {
		return vName.getText().toString().trim();
	}
	
	private String getBirthday() {
		return vBirthday.getText().toString().trim();
	}
	
	private String getMobile() {
		return vMobile.getText().toString().trim();
	}
	
	/**
	 * True when the form has any usable input: a digit card number, or a non-empty name that
	 * passes validIllegalChar, or a mobile that is valid or non-empty. The callers use false to
	 * mean the entry is blank and may be dropped.
	 */
	private Boolean validNewMemberInput() {
		
		return (ValidData.validDigits(getCardno()) && getCardno().length() > 0) ? true :
			
			((getName().length() > 0 && ValidData.validIllegalChar(getName())) ? true :
				(ValidData.validMobile(getMobile()) || getMobile().length() > 0));
	}
	
	/**
	 * True only when the card number is non-empty digits, the name is non-empty or passes
	 * validIllegalChar, and the mobile is valid and non-empty.
	 */
	private Boolean validAllNewMemberInput() {
		return (ValidData.validDigits(getCardno()) && getCardno().length() > 0) ? 
				
				((getName().length() > 0 || ValidData.validIllegalChar(getName())) ? 
						
						((ValidData.validMobile(getMobile()) && getMobile().length() > 0)? true :
								
								false) : false) : false;
	}
	
	/**
	 * Checks card number, level, name and mobile in that order. The first failure throws, and the
	 * catch shows its message as a tip and dismisses the loading dialog, so click handlers can
	 * call this as a gate without showing anything themselves.
	 */
	private Boolean validMemberInput() {
		try {
			if (!ValidData.validDigits(getCardno()) || !(getCardno().length() > 0)) {
				throw new Exception(getResources().getString(R.string.member_cardno_no));
			}
			
			// The level is turned into a string so the same digit check can apply to it.
			if  (!ValidData.validDigits("" + getType()) || !(("" + getType()).length() > 0)) {
				throw new Exception(getResources().getString(R.string.member_Type_error));
			}
			
			if (!(getName().length() > 0) || !ValidData.validIllegalChar(getName())) {
				throw new Exception(getResources().getString(R.string.member_name_error));
			}
			
			if (!ValidData.validMobile(getMobile()) || !(getMobile().length() > 0)) {
				throw new Exception(getResources().getString(R.string.member_mobile_error));
			}
		} catch (Exception e) {
			removeLoading();
			showTips(e.getMessage());
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Logs the message and shows it in an LSToast.
	 */
	private void showTips(String mesg) {
		Log.e("mesg", "" + mesg);
		new LSToast(getActivity(), mesg, 0);
	}
	
	/**
	 * Safe to call repeatedly: after the first dismiss the field is null and the instanceof test
	 * fails.
	 */
	private void removeLoading() {
		if (mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	/**
	 * The prev and next helpers change both the image and the enabled state, so a disabled button
	 * also looks disabled.
	 */
	private void setPrevValidBg() {
		vPrev.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.prev_valid));
		vPrev.setEnabled(true);
	}
	
	private void setPrevInvalidBg() {
		vPrev.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.prev_invalid));
		vPrev.setEnabled(false);
	}
	
	private void setNextValidBg() {
		vNext.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.next_valid));
		vNext.setEnabled(true);
	}
	
	private void setNextInvalidBg() {
		vNext.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.next_invalid));
		vNext.setEnabled(false);
	}
	
	/**
	 * Shows a copy of cached new entry index; false when the index is past the list, leaving the
	 * current member as it was.
	 */
	private Boolean setCurrentMemberFromNewMember(int index) {
		if (getNewMemberCount() > index) {
			setCurrentMember(getNewMember(mNewMember.get(index)));
			Log.e("setCurrentMemberFromNewMember " + index, "" + String.valueOf(mNewMember.get(index)));
			return true;
		}
		return false;
	}
	
	/**
	 * Shows a copy of cached edit index, used right after navigation so a member's unsaved edits
	 * replace the freshly queried row.
	 */
	private Boolean setCurrentMemberFromEditMember(int index) {
		if (getEditMemberCount() > index) {
			setCurrentMember(getNewMember(mEditMember.get(index)));
			return true;
		}
		return false;
	}
	
	/**
	 * Steps back one position after keeping the form. On a stored member it caches edits and
	 * queries the previous one. On a cached new entry it keeps or drops the entry and shows the
	 * entry before it, or the last stored member. On an uncached entry it caches it only if fully
	 * valid. onPostExecute then decrements mMemberIndex.
	 */
	private Boolean showPrevMember() {
		try {
			Boolean result = false;
			// Stored member: cache edits, then load the previous row.
			if(mMemberIndex <= mTotalMember - 1) {
				int memberid = mCurrentMember.getAsInteger("mm_id");
				
				cacheOrUpdataCacheMember(memberid);
				
				 result = getPrevMember(memberid);
				
				if (result) {
					// 修改缓存中取值
					int index = isMemberAddEditCache(mCurrentMember.getAsInteger("mm_id"));
					// A cached edit replaces the queried row, so unsaved changes show up again
					// when the member is revisited.
					if (index >= 0) {
						setCurrentMemberFromEditMember(index);
					}
				}
			}
			
			else if (mMemberIndex <= mAllMemberIndex){
				// 当前添加
				if (!validNewMemberInput()) {
					// Removing a blank entry does not shift the earlier entries, so offset - 1
					// below still points to the previous one.
					deleteNewMember(mMemberIndex - mTotalMember);
				}
				
				else {
					if (isEditNewMember(mMemberIndex - mTotalMember)) {
						updateNewMember(mMemberIndex - mTotalMember);
					}
				}
				
				// The first new entry steps back into the stored members, to the row returned by
				// getMaxMember.
				if (mMemberIndex == mTotalMember) {
					result = getMaxMember();
					
					if (result) {
						// 修改缓存中取值
						int index = isMemberAddEditCache(mCurrentMember.getAsInteger("mm_id"));
						if (index >= 0) {
							setCurrentMemberFromEditMember(index);
						}
					}
				}
				
				else {
					// For example, with mTotalMember 5 and index 7 (offset 2), offset 1 is shown,
					// and onPostExecute sets the index to 6.
					result = setCurrentMemberFromNewMember(mMemberIndex - mTotalMember - 1);
				}
			}
			
			else {
				// Uncached entry past mAllMemberIndex. For example, with mTotalMember 5, two
				// cached entries and index 7: a fully valid form is cached as the third entry, and
				// offset 1 (index 6) is shown.
				if (validAllNewMemberInput()) {
					addNewMemberCache();
					
					// Count minus 2 skips the entry just added, which is the one being left.
					if (getNewMemberCount() > 1) {
						result = setCurrentMemberFromNewMember(getNewMemberCount() - 2);
					}
					else {
						result = getMaxMember();
						
						if (result) {
							// 修改缓存中取值
							int index = isMemberAddEditCache(mCurrentMember.getAsInteger("mm_id"));
							if (index >= 0) {
								setCurrentMemberFromEditMember(index);
							}
						}
					}
				}
				
				else {
					// The incomplete entry is dropped without caching, and the last cached entry,
					// or the last stored member, is shown.
					if (getNewMemberCount() > 0) {
						result = setCurrentMemberFromNewMember(getNewMemberCount() - 1);
					}
					else {
						result = getMaxMember();
						
						if (result) {
							// 修改缓存中取值
							int index = isMemberAddEditCache(mCurrentMember.getAsInteger("mm_id"));
							if (index >= 0) {
								setCurrentMemberFromEditMember(index);
							}
						}
					}
				}
			}
			return result;
		} catch (NullPointerException e) {
			System.out.println("showPrevMember->NullPointerException");
		} catch (ClassCastException e) {
			System.out.println("showPrevMember->ClassCastException");
		} catch (IllegalStateException e){
			System.out.println("showPrevMember->IllegalStateException");
		}
		
		return false;
	}
	
	/**
	 * Steps forward one position after keeping the form. From the last stored member it enters the
	 * first cached new entry. Among new entries it drops or updates the current one. Elsewhere it
	 * runs the full check, caches edits and queries the next row. onPostExecute then increments
	 * mMemberIndex.
	 */
	private Boolean showNextMember() {
		try {
			Boolean result = false;
			
			// The last stored member moves into the new entries; it returns false without caching
			// when the form is all blank.
			if(mMemberIndex == mTotalMember - 1) {
				if (!validNewMemberInput()) {
					return false;
				}
				
				int memberid = mCurrentMember.getAsInteger("mm_id");
				
				cacheOrUpdataCacheMember(memberid);
				
				// False when no new entry is cached, so the page stays on the last stored member.
				result = setCurrentMemberFromNewMember(0);
			}
			
			else if (mMemberIndex >= mTotalMember) {
				if (!validNewMemberInput()) {
					deleteNewMember(mMemberIndex - mTotalMember);
					
					// The entry after the removed one moves into its offset, so the same offset is
					// shown. mMemberIndex is lowered here because onPostExecute adds 1. For
					// example, with mTotalMember 5 and index 5, the old index 6 shows at 5.
					result = setCurrentMemberFromNewMember(mMemberIndex - mTotalMember);
					if (result) {
						// Without this decrement the page would skip a position after the removal.
						mMemberIndex--;
					}
				}
				
				else {
					if (isEditNewMember(mMemberIndex - mTotalMember)) {
						updateNewMember(mMemberIndex - mTotalMember);
					}
					
					// False when this is the last cached entry, which keeps the page in place.
					result = setCurrentMemberFromNewMember(mMemberIndex - mTotalMember + 1);
				}
			}
			
			else {
				// Also checked in the click handler; repeated here so the task never caches an
				// invalid stored member.
				if (!validMemberInput()) {
					return false;
				}
				
				int memberid = mCurrentMember.getAsInteger("mm_id");
				
				cacheOrUpdataCacheMember(memberid);
				
				// The queried row may be replaced below by its cached edit.
				result = getNextMember(memberid);
				
				if (result) {
					// 修改缓存中取值
					int index = isMemberAddEditCache(mCurrentMember.getAsInteger("mm_id"));
					if (index >= 0) {
						setCurrentMemberFromEditMember(index);
					}
				}
			}
			return result;
		} catch (NullPointerException e) {
			System.out.println("showNextMember->NullPointerException");
		} catch (ClassCastException e) {
			System.out.println("showNextMember->ClassCastException");
		} catch (IllegalStateException e){
			System.out.println("showNextMember->IllegalStateException");
		}
		return false;
	}
	
	/**
	 * Writes every cached new entry and every cached edit in one transaction and returns state 1
	 * or 0 plus a message. It first folds the form into mNewMember when a new position is shown. A
	 * duplicate mobile or card number, or a failed insert, adds a line to the message and prevents
	 * the commit.
	 */
	private Bundle addNewMember() {
		
		Bundle returns = new Bundle();
		returns.putInt("state", 1);
		
		// Only a new position is folded in: blank drops a cached entry, an uncached valid one is
		// added, and a cached one is updated if changed.
		if (mMemberIndex >= mTotalMember) {
			
			if (!validNewMemberInput()) {
				
				if (mMemberIndex <= mAllMemberIndex) {
					deleteNewMember(mMemberIndex - mTotalMember);
				}
			}
			
			else {
				
				if (mMemberIndex > mAllMemberIndex) {
					addNewMemberCache();
				}
				
				else {
					
					if (isEditNewMember(mMemberIndex - mTotalMember)) {
						updateNewMember(mMemberIndex - mTotalMember);
					}
				}
				
			}
			
		}
		
		Log.e("addNewMember", mNewMember + "");
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		// Counted after folding, so the on-screen entry is included.
		int newLen = getNewMemberCount();

		// One object is reused for every insert. Shared columns (merchant, store, operator and
		// empty defaults) are set once, and each row overwrites the member columns below.
		ContentValues values = new ContentValues();
		values.put("mm_merchantid", loginInfo.getInt("merchantid"));
		values.put("mm_storeid", loginInfo.getInt("storeid"));
		values.put("mm_operuser", loginInfo.getString("user"));
		values.put("mm_phone", "");
		values.put("mm_email", "");
		values.put("mm_zipcode", "");
		values.put("mm_address", "");
		values.put("mm_idtype", 0);
		values.put("mm_idno", "");
		values.put("mm_totalscore", 0);
		values.put("mm_validscore", 0);
		values.put("mm_valid", 1);
		values.put("mm_effective", "");
		values.put("mm_expiration", "");
		values.put("mm_remark", "");
		
		DatabaseHelper dh = getDh();
		
		dh.getDb().beginTransaction();
		String insertMesg = "";
		try {
			ContentValues cv = null;
			for (int i = 0; i < newLen; i++) {
				cv = mNewMember.get(i);
				
				// A mobile already stored skips this entry and fails the batch; the card number is
				// checked only when the mobile is free.
				List<ContentValues> member = MerchantMember.queryByMobile(dh.getDb(), cv.getAsString("mm_mobile"));
				
				if (member.size() > 0) {
					returns.putInt("state", 0);
					
					insertMesg += "\n" + cv.getAsString("mm_member") + "(" + cv.getAsString("mm_mobile") + ")" + "手机号已经存在。"; 
				}
				
				else if (MerchantMember.queryByCardno(dh.getDb(), cv.getAsString("mm_cardno")).size()>0) {
					// The message names the entry by name and mobile, even for a card number
					// clash.
					returns.putInt("state", 0);
					insertMesg += "\n" + cv.getAsString("mm_member") + "(" + cv.getAsString("mm_mobile") + ")" + "卡号已经存在。";
				}
				
				else {
					// mm_sex comes from the cached entry; addNewMemberCache does not set it.
					values.put("mm_member", cv.getAsString("mm_member"));
					values.put("mm_contact", cv.getAsString("mm_contact"));
					values.put("mm_sex", cv.getAsInteger("mm_sex"));
					values.put("mm_mobile", cv.getAsString("mm_mobile"));
					values.put("mm_cardno", cv.getAsString("mm_cardno"));
					values.put("mm_birthday", cv.getAsString("mm_birthday"));
					values.put("mm_level", cv.getAsString("mm_level"));
					// Each insert gets the time from Function.getDateTime(0, null) as its add
					// time.
					values.put("mm_addtime", Function.getDateTime(0, null));
					
					if (!MerchantMember.insert(dh.getDb(), values)) {
						returns.putInt("state", 0);
						insertMesg += "\n保存数据异常";
					}
				}
			}
			// Edits of stored members cached before the new ones are written in the same
			// transaction.
			for (int i = 0; i < getEditMemberCount(); i++) {
				cv = mEditMember.get(i);
				if (!MerchantMember.updateById(dh.getDb(), cv, cv.getAsInteger("mm_id"))) {
					returns.putInt("state", 0);
					insertMesg += "\n保存数据异常";
				}
			}
		} catch (NullPointerException e) {
			System.out.println("addNewMember->NullPointerException");
			returns.putInt("state", 0);
		} catch (IndexOutOfBoundsException e) {
			System.out.println("addNewMember->IndexOutOfBoundsException");
			returns.putInt("state", 0);
		} catch (Exception e) {
			System.out.println("" + e.getMessage());
			returns.putInt("state", 0);
		}
		
		// The commit depends on the message rather than on state, so only a problem that adds a
		// message rolls back the inserts and updates.
		if (insertMesg.length() <= 0) {
			dh.getDb().setTransactionSuccessful();
		}
		// endTransaction commits when marked successful and rolls everything back otherwise.
		dh.getDb().endTransaction();
		
		dbDestory(dh);
		
		String s = "";
		
		// A failure puts the generic save error before the per-entry lines.
		if (returns.getInt("state") != 1) {
			s += getResources().getString(R.string.member_save_error_new) + "\n";
		}
		
		if (insertMesg.length() > 0) {
			s += insertMesg;
		}
		
		returns.putString("mesg", s);
		
		return returns;
	}
	
	/**
	 * Saves edits of stored members only: the form is cached first, then each mEditMember row is
	 * updated by mm_id in one transaction. It is committed only when every update returns true and
	 * nothing throws.
	 */
	private Bundle updateMember() {
		
		Bundle returns = new Bundle();
		returns.putInt("state", 1);
		
		int memberid = mCurrentMember.getAsInteger("mm_id");
		
		// Caching here makes the member on screen part of the update even if the user never
		// navigated away.
		cacheOrUpdataCacheMember(memberid);
		
		Log.e("updateMember", mEditMember + "");

		DatabaseHelper dh = getDh();
		
		dh.getDb().beginTransaction();
		
		try {
			ContentValues cv = null;
			int id = 0;
			for (int i = 0; i < mEditMember.size(); i++) {
				cv = mEditMember.get(i);
				id = cv.getAsInteger("mm_id");
				if (!MerchantMember.updateById(dh.getDb(), cv, id)) {
					returns.putInt("state", 0);
				}
			}
		} catch (NullPointerException e) {
			System.out.println("updateMember->NullPointerException");
			returns.putInt("state", 0);
		} catch (IndexOutOfBoundsException e) {
			System.out.println("updateMember->IndexOutOfBoundsException");
			returns.putInt("state", 0);
		} catch (Exception e) {
			System.out.println("" + e.getMessage());
			returns.putInt("state", 0);
		}
		
		// Here state decides the commit, so one failed update rolls back all of them.
		if (returns.getInt("state") == 1) {
			dh.getDb().setTransactionSuccessful();
		}
		
		dh.getDb().endTransaction();
		
		dbDestory(dh);
		
		String s = "";
		
		if (returns.getInt("state") != 1) {
			s += getResources().getString(R.string.member_save_error_edit);
		}
		
		returns.putString("mesg", s);
		
		return returns;
	}
	
	/**
	 * Next is enabled only while a later position exists (mAllMemberIndex > mMemberIndex), and
	 * prev only off position 0. On a blank uncached entry next is therefore disabled.
	 */
	private void setPrevAndNexBg() {
		if (mAllMemberIndex > mMemberIndex) {
			setNextValidBg();
		}
		else {
			setNextInvalidBg();
		}
		
		if (mMemberIndex > 0) {
			setPrevValidBg();
		}
		
		else {
			setPrevInvalidBg();
		}
	}
	
	/**
	 * On stored members the card number is kept, since edits cannot change it; only new entries
	 * clear it.
	 */
	private void clearInput() {
		if (mMemberIndex > mTotalMember - 1) {
			vCardno.setText("");
		}
		vType.setSelection(0);
		vType.setTag(mLevel[0]);
		vName.setText("");
		vBirthday.setText("");
		vMobile.setText("");
	}
	
	/**
	 * Resets the form for the blank entry at the new mMemberIndex, with the first level selected
	 * and the card generator enabled.
	 */
	private void newInput() {
		vMemberNo.setText("" + (mMemberIndex + 1));
		vCardno.setText("");
		vType.setSelection(0);
		vType.setTag(mLevel[0]);
		vName.setText("");
		vBirthday.setText("");
		vMobile.setText("");
		
		setGetCardnoValid();
	}
	
	private String getSearchInput() {
		return vSearch.getText().toString().trim();
	}
	
	/**
	 * Birthday picker. It reads and writes the form through the static vBirthday and mBirthday
	 * because, as a static class, it has no link to the fragment instance.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// 默认当前日期，已有生日时使用生日
			Calendar c = Calendar.getInstance();
			// Parses mBirthday as year-month-day. Without a "-" after the first character the
			// parts stay empty and the calendar keeps today.
			String[] d = {"", "", ""};
			if (mBirthday.indexOf("-") > 0) {
				d = mBirthday.split("-");
			}
			
			// For example, a stored month part "05" becomes month index 4, since Calendar months
			// start at 0.
			if (d[0].length() > 0) {
				c.set(Calendar.YEAR, Integer.valueOf(d[0]));
			}
				
			if (d.length > 1 && d[1].length() > 0) {
				c.set(Calendar.MONTH, Integer.valueOf(d[1]) - 1);
				
				if (d.length > 2 && d[2].length() > 0) {
					c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(d[2]));
				}
			}
			// Values never set above stay at today's date.
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The picker gives a 0-based month, so 4 becomes 5.
			month = month + 1;
			
			if (vBirthday != null) {
				// Month and day are padded to two digits, so month 5 and day 7 give "05" and "07",
				// the format onCreateDialog parses back.
				String date = year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
				vBirthday.setText(date);
				mBirthday = date;
			}
		}
	}

	/**
	 * Releasing the views here is what makes lContent null, which pending tasks check before
	 * touching the page.
	 */
	@Override
	public void onDestroyView() {
		Log.e("Member", "onDestroyView");
		// 释放全局变量
		destory();
		super.onDestroyView();
	}
	
	public void onDestory() {
		// 释放全局变量
		destory();
		
		super.onDestroy();
	}
	
	/**
	 * Drops the current member, the cached edits and the view references, and empties both
	 * layouts. mNewMember is not cleared here, and the static index fields keep their values.
	 */
	private void destory() {
		clearCurrentMemberList();
		clearEditMemberList();
		
		vSearch = null;
		vSearchBtn = null;
		vCardno = null;
		vType = null;
		vName = null;
		vBirthday = null;
		vMobile = null;
		vClear = null;
		vNew = null;
		vPrev = null;
		vNext = null;
		vSave = null;
		
		// Both layouts are emptied before their references are dropped.
		lProgressRoot.removeAllViews();
		lProgressRoot = null;
		lContent.removeAllViews();
		lContent = null;
		
		mLoading = null;
	}

	/**
	 * One handler for every button. It always hides the keyboard and any loading dialog first, and
	 * sends the user to login if the session is no longer valid, before acting on the clicked id.
	 */
	private class Clicks implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			
			// 关闭键盘
			closeSoftInput();
			
			// 销毁进度对话框
			removeLoading();
			
			// 用户是否已登录
			if (!UserAuth.validLogin()) {
				// The page's activity is finished after starting login, so the click goes no
				// further.
				UserAuth.validToLogin(getActivity());
				getActivity().finish();
				return;
			}
			
			int id = v.getId();
			
			switch (id) {
				case R.id.member_search_btn:
					// An empty search box is ignored; a non-digit one only shows a tip.
					if (getSearchInput().length() > 0) {
						if (!ValidData.validDigits(getSearchInput())) {
							showTips(getResources().getString(R.string.member_search_input_error));
						}
						else {
							closeSoftInput();
							mLoading = new Loading(v.getContext(), vSave);
							mLoading.setText("正在搜索");
							mLoading.show();
							new asyncTask().execute(id);
						}
					}
					break;
				case R.id.member_getcardno:
					// The generated number is based on the logged-in merchant and store ids.
					Bundle loginInfo = UserAuth.getLoginInfo();
					vCardno.setText(Function.getMemNo("" + loginInfo.getInt("merchantid"), loginInfo.getInt("storeid")));
					break;
				case R.id.member_birthday:
					// A previous picker is dismissed so only one is open.
					if (newFragment != null) {
						newFragment.dismiss();
					}
								
					newFragment = new DatePickerFragment();
					newFragment.show(getActivity().getFragmentManager(), "Birthday");
					break;
				case R.id.member_clear:
					clearInput();
					break;
				case R.id.member_new:
					// New runs when the position is stored or cached, or the form has some input;
					// when a stored member before the last passes validMemberInput; and when an
					// entry with input is not incomplete. validMemberInput shows its own tip
					// whenever it fails.
					if ((mMemberIndex <= mAllMemberIndex || validNewMemberInput()) && 
							(!(mMemberIndex < mTotalMember - 1) || validMemberInput()) && 
							!( validNewMemberInput() && !validMemberInput())) {
						
						mLoading = new Loading(v.getContext(), vSave);
						mLoading.setText("正在加载");
						mLoading.show();
						
						new asyncTask().execute(id);
					}
					break;
				case R.id.member_prev:
					// Prev runs with a blank form (a blank new entry is dropped) or a form that
					// passes validMemberInput; a partly filled form stops here with a tip.
					if (!validNewMemberInput() || 
							validNewMemberInput() && validMemberInput()) {
						
						mLoading = new Loading(v.getContext(), vSave);
						mLoading.setText("正在提取");
						mLoading.show();
						
						new asyncTask().execute(id);
					}
					break;
				case R.id.member_next:
					// A stored member before the last one needs the full check, shown here and not
					// in the task.
					if ((!validNewMemberInput() || 
							validNewMemberInput() && validMemberInput()) &&
							(!(mMemberIndex < mTotalMember - 1) || validMemberInput())) {
						
						mLoading = new Loading(v.getContext(), vSave);
						mLoading.setText("正在提取");
						mLoading.show();
						
						new asyncTask().execute(id);
					}
					break;
				case R.id.member_save:
					
					// On a stored or cached position with no new entries, the task runs
					// updateMember, so the form must pass validMemberInput.
					if (mMemberIndex <= mAllMemberIndex && getNewMemberCount() <= 0) {
						if ((mMemberIndex > mAllMemberIndex && getEditMemberCount() <= 0) || !validMemberInput()) {
							return;
						}
					}
					
					else if (mMemberIndex >= mTotalMember && 
							validNewMemberInput() && 
								!validMemberInput()) {
						// A new entry with some input that fails the full check is not saved;
						// validMemberInput has already shown why.
						return;
					}
					
					// All other cases go to addNewMember, including a blank new entry, which is
					// simply dropped from the batch.
					mLoading = new Loading(v.getContext(), vSave);
					mLoading.setText("正在保存");
					mLoading.show();
					
					new asyncTask().execute(id);
					break;
			}
		}
	}
	
	/**
	 * Runs one request per click: doInBackground changes the caches and the database and returns a
	 * Bundle with "what", "result" and, for saves, "action" and "mesg". onPostExecute, on the UI
	 * thread, moves the indexes and redraws according to "what".
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			try {
				// Every request waits half a second before any query.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The page was left while the task waited: destory has released its views.
			if (lContent == null) {
				return bundle;
			}
			
			// Keyed by ASYNCTASK_KEY_QUERYMEMBER or by the clicked view id, matching the "what"
			// read in onPostExecute.
			switch (params[0]) {
				case ASYNCTASK_KEY_QUERYMEMBER:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYMEMBER);
					// Levels are loaded before any member so initProdFilter in onPostExecute has
					// them; with no stored members mCurrentMember stays empty.
					getMemberType();
					
					if (getMemberCount() > 0) {
						getMinMember();
					}
					
					break;
				case R.id.member_search_btn: 
					bundle.putInt("what", R.id.member_search_btn);
					Boolean res = searchMember();
					if (!res) {
						bundle.putBoolean("result", false);
					}
					break;
				case R.id.member_new:
					bundle.putInt("what", R.id.member_new);
					if (!newMember()) {
						bundle.putBoolean("result", false);
					}
					
					break;
				case R.id.member_next:
					bundle.putInt("what", R.id.member_next);
					
					if (!showNextMember()) {
						bundle.putBoolean("result", false);
					}
					
					Log.e("showNextMember", String.valueOf(mNewMember));
					break;
				case R.id.member_prev:
					bundle.putInt("what", R.id.member_prev);
					
					if (!showPrevMember()) {
						bundle.putBoolean("result", false);
					}
					
					Log.e("showPrevMember", String.valueOf(mNewMember));
					break;
				case R.id.member_save:
					bundle.putInt("what", R.id.member_save);
					bundle.putBoolean("result", false);
					bundle.putString("mesg", "");
					
					String mesg = "";
					int state = 0;
					// While any new member is cached, saving takes the insert path, which also writes the
					// cached edits.
					if (mMemberIndex <= mAllMemberIndex && getNewMemberCount() <= 0) {
						
						// Only edits exist, so the update path is enough.
						Bundle returns = updateMember();
						
						state = returns.containsKey("state") ? returns.getInt("state") : 0;
						
						mesg = returns.containsKey("mesg") ? returns.getString("mesg") : "";
						
						bundle.putInt("action", SAVEACTION_EDIT);
					}
					
					else {
						
						Bundle returns = addNewMember();
						
						state = returns.containsKey("state") ? returns.getInt("state") : 0;
						
						mesg = returns.containsKey("mesg") ? returns.getString("mesg") : "";
						
						bundle.putInt("action", SAVEACTION_NEW);
					}
					
					// After a successful save the count and first member are reloaded here, so
					// onPostExecute can show position 0 with fresh totals.
					if (state == 1) {
						bundle.putBoolean("result", true);
						
						if (getMemberCount() > 0) {
							getMinMember();
						}
					}
					
					else {
						bundle.putString("mesg", mesg);
					}
					
					break;
			}
			
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}

		@Override
		protected void onPostExecute(Bundle res) {
			
			// The loading dialog is dismissed even when the page was left.
			removeLoading();
			
			// The page was left while the task ran.
			if (lContent == null) {
				return;
			}
			
			Boolean result = res.containsKey("result") ? res.getBoolean("result") : false;
			
			int what = res.containsKey("what") ? res.getInt("what") : -1;
			switch (what) {
				case ASYNCTASK_KEY_QUERYMEMBER:
					
					initProdFilter();
					// The indexes are set only when a member was loaded; otherwise they keep their
					// previous values.
					if (mCurrentMember != null && mCurrentMember.containsKey("mm_id")) {
						// No new entries exist yet, so the last position is the last stored
						// member.
						setLastMemberIndex(mTotalMember - 1);
						setMemberIndex(0);
						
						showMemberInfo();
					}
					
					setPrevAndNexBg();
					
					hideProgress();
					
					break;
				case R.id.member_search_btn:
					
					if (result) {
						
						// A search jumps to a stored position and discards all unsaved edits and
						// new entries.
						clearEditMemberList();
						clearNewMemberList();
						setLastMemberIndex(mTotalMember - 1);
						showMemberInfo();
						setPrevAndNexBg();
						
					}
					else {
						showTips(getResources().getString(R.string.member_search_no));
					}
					
					break;
				case R.id.member_new:
					
					if (result) {
						// Recomputed from the caches because newMember may have added or removed
						// an entry. For example, with mTotalMember 5 and one cached entry,
						// mAllMemberIndex is 5 and the blank entry opens at 6.
						setLastMemberIndex(mTotalMember + getNewMemberCount() - 1);
						setMemberIndex(mAllMemberIndex + 1);
						
						newInput();
						
						mBirthday = "";
					}
					
					setPrevAndNexBg();
					break;
				case R.id.member_next:
					
					if (result) {
						// showNextMember has already lowered the index after a removal, so +1
						// always lands on the right position.
						setMemberIndex(mMemberIndex + 1);
						setLastMemberIndex(mTotalMember + getNewMemberCount() - 1);
						
						showMemberInfo();
					}
					
					setPrevAndNexBg();
					break;
				case R.id.member_prev:
					
					if (result) {
						// The cache count may have changed during the step, so mAllMemberIndex is
						// recomputed after the move.
						setMemberIndex(mMemberIndex - 1);
						setLastMemberIndex(mTotalMember + getNewMemberCount() - 1);
						
						showMemberInfo();
					}
					
					setPrevAndNexBg();
					break;
				case R.id.member_save:
					
					int action = res.containsKey("action") ? res.getInt("action") : SAVEACTION_NEW;
					
					String mesg = "";
					if (!result) {
						// addNewMember may have cached or dropped the on-screen entry before
						// failing, so the bound is recomputed while the page stays on the same
						// index.
						setLastMemberIndex(mTotalMember + getNewMemberCount() - 1);

						if (action == SAVEACTION_NEW) {
							mesg = res.containsKey("mesg") ? res.getString("mesg") : getResources().getString(R.string.member_save_error_new);
						}
						
						else {
							mesg = res.containsKey("mesg") ? res.getString("mesg") : getResources().getString(R.string.member_save_error_edit);
						}
					}
					
					else {
						
						if (action == SAVEACTION_NEW) {
							mesg = getResources().getString(R.string.member_save_suc_new);
						}
						
						else {
							mesg = getResources().getString(R.string.member_save_suc_edit);
						}
						
						// The saved caches are cleared, and the page returns to the first stored
						// member already reloaded in doInBackground.
						clearEditMemberList();
						clearNewMemberList();
						setLastMemberIndex(mTotalMember - 1);
						setMemberIndex(0);
						
						showMemberInfo();
						
						setPrevAndNexBg();
					}
					
					showTips(mesg);
					
					break;
			}
		}
	}
	
	/**
	 * Hides the keyboard only when a focused view with a window token exists.
	 */
	private void closeSoftInput() {
		if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Same load-once rule as onResume, for when the page is picked from the slide menu.
	 */
	@Override
	public void onSlideMenuSelected() {
		
		// 如果没有加载过数据，则加载数据
		if (mCurrentMember == null || mCurrentMember.size() == 0) {
			new asyncTask().execute(ASYNCTASK_KEY_QUERYMEMBER);
		}
		
		else {
			
			hideProgress();
			
			removeLoading();
		}
	}

	/**
	 * Nothing is done when the page is deselected; caches and indexes stay as they are.
	 */
	@Override
	public void onSldeMenuUnSelected() {
		
	}
}
