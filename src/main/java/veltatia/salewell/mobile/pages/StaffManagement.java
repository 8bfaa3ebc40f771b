/*
 * Drives a staff editing screen that pages through one staff record at a time, over two lists
 * indexed as one: records loaded from the local MerchantUser table (mStaffInfo) come first, then
 * unsaved new staff (mNewStaffInfo). Leaving a record through prev, next, new or save first
 * validates the form and caches its changes. New staff go into mNewStaffInfo, and edits of loaded
 * staff go into mEditStaffInfo. Saving runs StaffTask, which sends one HTTP GET per cached record,
 * writes each accepted record into the local database and reports the rejected ones. Afterwards
 * the caches are dropped and the list is reloaded, with an edit save chained after a new save when
 * both caches hold records.
 */
package veltatia.salewell.mobile.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.JsonParser;
import veltatia.salewell.mobile.libs.MD5;
import veltatia.salewell.mobile.libs.NetworkUtils;
import veltatia.salewell.mobile.libs.ValidData;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.sql.MerchantUser;

public class StaffManagement extends Fragment implements Main.OnSlideMenuChangeListener {
	/**
	 * Passed as the first StaffTask parameter to load staff. It shares one switch with the search
	 * and save button ids, so it must not equal either of them.
	 */
	private static final int ASYNCTASK_KEY_QUERYSTAFF = 1;
	/**
	 * The second StaffTask parameter for a save. SAVEACTION_NEW must stay 1 because parseResult
	 * tests action == 1 to choose the insert path.
	 */
	private static final int SAVEACTION_NEW = 1;
	private static final int SAVEACTION_EDIT = 2;
	
	/**
	 * Static, so the values outlive this instance. onResume shows or loads staff only when the
	 * page from the arguments equals the tag.
	 */
	private static int mPage;
	private static int mTag;
	
	private RelativeLayout lRoot;
	private RelativeLayout lProgressRoot;
	private LinearLayout lContent;
	private ScrollView lScroll;
	private EditText vSearch;
	private Button vSearchBtn;
	private TextView vStaffNo;
	private EditText vMobile;
	private EditText vContact;
	private EditText vPassword;
	private EditText vPost;
	private CheckBox vPurchase;
	private CheckBox vSales;
	private CheckBox vReserve;
	private CheckBox vReport;
	private CheckBox vMore;
	private Button vClear;
	private Button vNew;
	private ImageButton vPrev;
	private ImageButton vNext;
	private Button vSave;
	
	/**
	 * The spinner shown while saving or caching. removeLoading dismisses it and resets it to null,
	 * so calling removeLoading again does nothing.
	 */
	private Loading mLoading = null;
	/**
	 * Staff loaded from the local table. Indexes 0 to size-1 of the combined index refer to it.
	 */
	private List<ContentValues> mStaffInfo; 
	/**
	 * Unsaved new staff. They follow the loaded staff in the combined index.
	 */
	private List<ContentValues> mNewStaffInfo;
	/**
	 * Edited copies of loaded staff, matched by mu_id. These are sent with the editUser action.
	 */
	private List<ContentValues> mEditStaffInfo;
	/**
	 * Set by destory, so that StaffTask work still in flight skips both its background step and
	 * its UI update.
	 */
	private Boolean mDestroy = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("StaffManagement", "onCreateView");
		return inflater.inflate(R.layout.staff_management, container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here because destory sets it when the view is torn down.
		mDestroy = false;
		Log.e("StaffManagement", "onActivityCreated");
		// Both keys are optional. When one is absent, the static mPage or mTag keeps the value an
		// earlier instance set.
		if (getArguments().containsKey("veltatia.salewell.mobile.pages.Main.page_key")) {
        	mPage = getArguments().getInt("veltatia.salewell.mobile.pages.Main.page_key");        	
        }
		if (getArguments().containsKey("tag")) {
        	mTag = getArguments().getInt("tag");
        }
		
		// initView must run first, because showProgress and resize use the views it looks up. The
		// content stays hidden until a load ends in hideProgress.
		initView();
		showProgress();
		resize();
	}
	
	private void initView() {
		// Views are found through the activity, not the fragment's own view, so these ids must be
		// unique in the activity's layout.
		lRoot = (RelativeLayout) getActivity().findViewById(R.id.staffManagement_root);
		lProgressRoot = (RelativeLayout)getActivity().findViewById(R.id.staffManagement_progressRoot);
		lContent = (LinearLayout) getActivity().findViewById(R.id.staffManagement_content);
		lScroll = (ScrollView) getActivity().findViewById(R.id.staffManagement_scroll);
		vSearch = (EditText)getActivity().findViewById(R.id.staffManagement_search);
		vSearchBtn = (Button)getActivity().findViewById(R.id.staffManagement_search_btn);
		vStaffNo = (TextView)getActivity().findViewById(R.id.staffManagement_staff_no);
		vMobile = (EditText)getActivity().findViewById(R.id.staffManagement_mobile);
		vContact = (EditText)getActivity().findViewById(R.id.staffManagement_contact);
		vPassword = (EditText)getActivity().findViewById(R.id.staffManagement_password);
		vPost = (EditText)getActivity().findViewById(R.id.staffManagement_post);
		vPurchase = (CheckBox)getActivity().findViewById(R.id.staffManagement_purchase);
		vSales = (CheckBox)getActivity().findViewById(R.id.staffManagement_sales);
		vReserve = (CheckBox)getActivity().findViewById(R.id.staffManagement_reserve);
		vReport = (CheckBox)getActivity().findViewById(R.id.staffManagement_report);
		vMore = (CheckBox)getActivity().findViewById(R.id.staffManagement_more);
		vClear = (Button)getActivity().findViewById(R.id.staffManagement_clear);
		vNew = (Button)getActivity().findViewById(R.id.staffManagement_new);
		vPrev = (ImageButton)getActivity().findViewById(R.id.staffManagement_prev);
		vNext = (ImageButton)getActivity().findViewById(R.id.staffManagement_next);
		vSave = (Button)getActivity().findViewById(R.id.staffManagement_save);
		// Every button gets its own Clicks instance. Clicks keeps no state and dispatches on the
		// clicked view's id.
		vSearchBtn.setOnClickListener(new Clicks());
		vClear.setOnClickListener(new Clicks());
		vNew.setOnClickListener(new Clicks());
		vPrev.setOnClickListener(new Clicks());
		vNext.setOnClickListener(new Clicks());
		vSave.setOnClickListener(new Clicks());
	}
	
	private void showProgress(){
		lProgressRoot.setVisibility(View.VISIBLE);
		lContent.setVisibility(View.INVISIBLE);
	}
	
	private void hideProgress(){
		lContent.setVisibility(View.VISIBLE);
		lProgressRoot.setVisibility(View.GONE);
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.e("StaffManagement", "onResume");
		// When this fragment is the selected page, resuming shows the first staff or starts a
		// load.
		if (mPage == mTag) {
			this.onSlideMenuSelected();
		}
	}
	
	private void showTips(String mesg){
		Log.e("mesg", ""+mesg);
		new LSToast(this.getActivity(), mesg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * 获取数据库操作实例
	 */
	private DatabaseHelper getDh(){
		// Each call opens a new helper. Callers pass it to dbDestory once their query or write is
		// done.
		return new DatabaseHelper(this.getActivity());
	}
	
	/**
	 * 销毁数据库操作
	 */
	private void dbDestory(DatabaseHelper dh){
		// Closes the database handle as well as the helper.
		dh.getDb().close();
		dh.close();
	}
	
	/**
	 * 过滤员工信息
	 * @param staff 原处理数据
	 * @return 处理过后的数据
	 */
	private List<ContentValues> filterStaffInfo(List<ContentValues> staff){
		// Copies only the fields this screen uses into fresh ContentValues. If a row throws one of
		// the caught runtime exceptions, the rows copied so far are returned and the source list
		// is not cleared. On success the source list is emptied.
		List<ContentValues> staffFilter = new ArrayList<ContentValues>();
		Log.e("filterStaffInfo", ""+staff);
		try {
			for(int i=0; i<staff.size();i++){
				ContentValues cv = new ContentValues();
				cv.put("mu_id", staff.get(i).getAsInteger("mu_id"));
				cv.put("mu_user", staff.get(i).getAsString("mu_user"));
				cv.put("mu_merchantid", staff.get(i).getAsString("mu_merchantid"));
				cv.put("mu_storeid", staff.get(i).getAsInteger("mu_storeid"));
				cv.put("mu_purview", staff.get(i).getAsString("mu_purview"));
				cv.put("mu_contact", staff.get(i).getAsString("mu_contact"));
				cv.put("mu_post", staff.get(i).getAsString("mu_post"));
				// Concatenation turns a stored null into the text "null", so a null mobile falls
				// back to the login name; a missing key leaves the mobile empty instead. Example:
				// mu_user "u1" with a null mu_mobile gives mobile "u1".
				String mobile = "";
				if (staff.get(i).containsKey("mu_mobile")) {
					mobile = mobile + staff.get(i).getAsString("mu_mobile");
					mobile = mobile.trim();
				}
				if (mobile.equals("null")) {
					mobile = staff.get(i).getAsString("mu_user");
				}
				cv.put("mu_mobile", mobile);
				cv.put("mu_valid", staff.get(i).getAsInteger("mu_valid"));
				cv.put("mu_password", staff.get(i).getAsString("mu_password"));
				staffFilter.add(cv);
			}
			staff.clear();
		}catch(NullPointerException e1){
			System.out.println("filterStaffInfo->NullPointerException");
		}catch(ArrayIndexOutOfBoundsException e1){
			System.out.println("filterStaffInfo->ArrayIndexOutOfBoundsException");
		}catch(ClassCastException e1){
			System.out.println("filterStaffInfo->ClassCastException");
		}catch(IllegalStateException e1){
			System.out.println("filterStaffInfo->IllegalStateException");
		}
		return staffFilter;
	}
	
	/**
	 * 获取本地员工信息
	 */
	private void getStaff(){
		// Runs on the StaffTask worker thread and replaces mStaffInfo with the filtered rows.
		DatabaseHelper dh = getDh();
		
		mStaffInfo =  filterStaffInfo(MerchantUser.query(dh.getDb()));
		
		dbDestory(dh);
	}
	
	/**
	 * 设置界面显示员工信息
	 */
	private void showStaffInfo(Integer index){
		// cv is empty when index points past both lists, as for the blank slot newStaff opens. The
		// fields then keep their current text, which is why newStaff calls clearInput first.
		ContentValues cv = getStaffInfo(index);
		// The shown number is 1-based. newStaff and saveStaff parse it back and subtract 1 to
		// learn the current combined index.
		vStaffNo.setText(""+(index+1));
		// Enabled here, then narrowed by setClickablePurview, which callers run next.
		setMobileEnabled(true);
		if (cv.size() > 0) {
			vMobile.setText(cv.getAsString("mu_mobile"));
			vContact.setText(cv.getAsString("mu_contact"));
			// Only the first six characters of the stored password go into the field; the rest is
			// kept in the field's tag. The change checks join text and tag again, so an untouched
			// field matches the stored value. Example: a 32-character value shows 6 characters
			// with a 26-character tag, and a 4-character value shows all 4 with an empty tag.
			String substrPass = "";
			if (cv.getAsString("mu_password").length() >= 6) {
				substrPass = cv.getAsString("mu_password").substring(0, 6);
			}else{
				substrPass = cv.getAsString("mu_password");
			}			
			String s = cv.getAsString("mu_password").length() > 6 ? cv.getAsString("mu_password").substring(6) : "";
			vPassword.setText(substrPass);
			vPassword.setTag(s);
			
			vPost.setText(cv.getAsString("mu_post"));
		}
	}
	
	/**
	 * 获取指定员工信息
	 * @param index 指定员工的下标
	 * @return 员工信息 ContentValues
	 */
	private ContentValues getStaffInfo(Integer index){
		ContentValues cv = new ContentValues();
		
		// Indexes below mStaffInfo's size map straight into it; higher ones map into mNewStaffInfo
		// at index minus that size. Example: 3 loaded and 2 new staff, index 4 gives new item 1.
		// Out of range gives an empty ContentValues, which callers test with size() > 0. The
		// stored object itself is returned, so writes to it change the list entry.
		if ((null != mStaffInfo && mStaffInfo.size() > index)) {
			cv = mStaffInfo.get(index);
		}else if((null != mNewStaffInfo) && (mNewStaffInfo.size() > (index - mStaffInfo.size()))){
			cv = mNewStaffInfo.get(index - mStaffInfo.size());
		}
		
		return cv;
	}
	
	/**
	 * 获取原员工总数
	 * @return 原员工总数
	 */
	private int getStaffCount(){
		return (null != mStaffInfo) ? mStaffInfo.size() : 0;
	}
	
	/**
	 * 获取缓存的新员工数量
	 * @return 缓存的新员工数量
	 */
	private int getNewStaffCount(){
		return (null != mNewStaffInfo) ? mNewStaffInfo.size() : 0;
	}
	
	/**
	 * 获取员工总数(原员工加上新员工)
	 * @return 员工总数
	 */
	private int getTotalStaff(){
		// Valid indexes run from 0 to this total minus one. The total itself is the slot newStaff
		// uses for a blank form.
		int total = 0;
		total += getStaffCount();
		total += getNewStaffCount();
		return total;
	}
	
	/**
	 * 获取已缓存的修改员工数量
	 * @return 已缓存的修改员工数量
	 */
	private int getEditStaffCount(){
		return (null != mEditStaffInfo) ? mEditStaffInfo.size() : 0;
	}
	
	/**
	 * 设置上一个按钮为有效
	 */
	private void setPrevValidBg(){
		vPrev.setBackgroundDrawable(getResources().getDrawable(R.drawable.prev_valid));
	}
	
	/**
	 * 设置上一个按钮为无效
	 */
	private void setPrevInvalidBg(){
		vPrev.setBackgroundDrawable(getResources().getDrawable(R.drawable.prev_invalid));
	}
	
	/**
	 * 设置下一个按钮为有效
	 */
	private void setNextValidBg(){
		vNext.setBackgroundDrawable(getResources().getDrawable(R.drawable.next_valid));
	}
	
	/**
	 * 设置下一个按钮为无效
	 */
	private void setNextInvalidBg(){
		vNext.setBackgroundDrawable(getResources().getDrawable(R.drawable.next_invalid));
	}
	
	/**
	 * 设置下一个/上一个按钮的员工下标
	 * @param index
	 */
	private void setPrevAndNextStaffIndexTag(int index){
		// The tags carry each arrow's target index. prev becomes -1 on the first record and next
		// reaches the total on the last; the show methods reject those values, so the arrow then
		// does nothing.
		vPrev.setTag(index-1);
		vNext.setTag(index+1);
		
		if ((index-1) >= 0) {
			setPrevValidBg();
		}else{
			setPrevInvalidBg();
		}
		
		if ((index+1) < getTotalStaff()) {
			setNextValidBg();
		}else{
			setNextInvalidBg();
		}
		
	}	
	
	/**
	 * 缓存或者更新员工信息
	 * @param currNo 当前员工所在下标
	 * @return result
	 */
	private Boolean cacheOrUpdateStaff(int currNo){
		// Returns false only when validation fails. Otherwise it returns true, including when the
		// form is empty.
		Boolean b = true;
		// With mobile, contact and password all empty, a cached new staff at this index is
		// dropped. For a loaded staff nothing happens, since deleteCacheNewStaff only acts past
		// mStaffInfo.
		if(!validEmptyInput()){
			/* 无输入->check->不保存新员工，如果已经存在缓存则删除缓存 */
			deleteCacheNewStaff(currNo);
		}else{
			if(!validStaffInput())
				return false;
			// For a loaded staff, its edit-cache entry is updated if one exists and the form
			// differs from it. Otherwise an entry is added only when the form differs from the
			// loaded record, so an unchanged record gets no entry.
			if(currNo < getStaffCount()){
				int cacheId = isCacheEditStaff(currNo);
				if(cacheId >= 0){
					if (isEditCacheStaff(cacheId)) {
						updateEditStaff(cacheId);
					}
				}else{
					if (isEditStaff(currNo)) {
						addEditStaffCache(currNo);
					}
				}
				Log.e("cacheOrUpdateStaff mEditStaffInfo", ""+mEditStaffInfo);
			}else{
				// Past the loaded staff, a cached new staff is updated when the form changed. If
				// the index has no cached staff yet, the form is appended as a new one.
				if(isCacheNewStaff(currNo)){
					if (isEditNewStaff(currNo)) {
						updateNewStaff(currNo);
					}
				}else{
					/* 缓存新员工信息 */
					cacheNewStaff();
				}
			}
		}
		return b;
	}
	
	/**
	 * 显示前一个员工信息
	 */
	private void showPrevStaffInfo(){
		
		// vPrev's tag stays null until setPrevAndNextStaffIndexTag first runs. The record being
		// left is at index+1 and is cached before moving back; if its validation fails, the screen
		// stays on it.
		if (null != vPrev.getTag()) {
			int index = (Integer) vPrev.getTag();
			if(index >= 0 && index < getTotalStaff() && 
					cacheOrUpdateStaff(index+1)){
				Log.e("mNewStaff", index+" "+mNewStaffInfo);
				showStaffInfo(index);
				setStaffPurview(index);
				setPrevAndNextStaffIndexTag(index);
			}
		}
	}
	
	/**
	 * 显示下一个员工信息
	 */
	private void showNextStaffInfo(){
		
		if (null != vNext.getTag()) {
			int index = (Integer) vNext.getTag();
			// The record being left is at index-1. It must pass validation and be cached before
			// the next record is shown.
			if((index < getTotalStaff()) && index >=0 && cacheOrUpdateStaff(index-1)){
				showStaffInfo(index);
				setStaffPurview(index);
				setPrevAndNextStaffIndexTag(index);
			}
		}
		
	}
	
	/**
	 * 搜索员工信息
	 * @return 当前员工下标
	 */
	private Integer searchStaff(){
		// Called from StaffTask.doInBackground. The trimmed text must equal the login name or the
		// contact name exactly; loaded staff are searched first, then unsaved new staff. Returns
		// the combined index, -1 when nothing matches, and -2 for empty text.
		String user = vSearch.getText().toString().trim();
		if ( !user.equals("") ) {
			/*在已有的员工中查找*/
			int index = 0;
			if ( null != mStaffInfo ) {
				for (int i=0; i<mStaffInfo.size(); i++) {
					ContentValues cv = getStaffInfo(i);
					if ((cv.size() > 0) && 
							(user.equals(cv.getAsString("mu_user")) || user.equals(cv.getAsString("mu_contact"))))
						return i;
					// When the loop ends, index equals mStaffInfo's size, which is the combined
					// index of the first new staff.
					index++;
				}
			}
			/*在新增未保存的员工信息中查找*/
			if ( null != mNewStaffInfo ) {
				for (int i=0; i<mNewStaffInfo.size(); i++) {
					ContentValues cv = getStaffInfo(index+i);
					if ((cv.size() > 0) && 
							(user.equals(cv.getAsString("mu_user")) || user.equals(cv.getAsString("mu_contact"))))
						return (index+i);
				}
			}
			return -1;
		}else{
			return -2;
		}
	}
	
	/**
	 * 点击清空按钮时清空数据
	 */
	private void editClearInput(){	
		// A disabled mobile field belongs to a loaded staff whose login cannot be changed here, so
		// its text is kept.
		if(vMobile.isEnabled()){
			vMobile.setText("");
		}
		vContact.setText("");
		vPassword.setText("");
		vPassword.setTag("");
		vPost.setText("");
	}
	
	/**
	 * 新增员工时清空数据
	 */
	private void clearInput(){
		vMobile.setText("");
		vContact.setText("");
		vPassword.setText("");
		vPassword.setTag("");
		vPost.setText("");
	}
	
	/**
	 * 初始化权限设置
	 */
	private void initPurview(){
		// A new staff starts with all five permissions ticked, which is purview 0x1F.
		vPurchase.setChecked(true);
		vSales.setChecked(true);
		vReserve.setChecked(true);
		vReport.setChecked(true);
		vMore.setChecked(true);
	}
	
	/**
	 * 显示员工权限并设置可设置权限
	 * @param index
	 */
	private void setStaffPurview(Integer index) {
		ContentValues cv = getStaffInfo(index);
		// A missing or non-digit mu_purview leaves purview at 0, so every box is cleared.
		int purview = 0;
		String saveP = "0";

		if (cv.size() > 0) {			
			saveP = cv.getAsString("mu_purview");
		}
		if (ValidData.validDigits(saveP)) {
			purview = Integer.valueOf(saveP);
		}
		
		// The bits are sales 0x1, purchase 0x2, reserve 0x4, more 0x8 and report 0x10, the same as
		// in getPurview. Example: purview 19 is 0x13, which ticks sales, purchase and report.
		if ((purview & 0x2) == 0x2) {
			vPurchase.setChecked(true);
		} else {
			vPurchase.setChecked(false);
		}

		if ((purview & 0x1) == 0x1) {
			vSales.setChecked(true);
		} else {
			vSales.setChecked(false);
		}
		
		if ((purview & 0x4) == 0x4) {
			vReserve.setChecked(true);
		} else {
			vReserve.setChecked(false);
		}
		
		if ((purview & 0x10) == 0x10) {
			vReport.setChecked(true);
		} else {
			vReport.setChecked(false);
		}

		if ((purview & 0x8) == 0x8) {
			vMore.setChecked(true);
		} else {
			vMore.setChecked(false);
		}
		
		setClickablePurview(index);
	}
	
	/**
	 * 获取的员工信息是否是超级管理员
	 * @return Boolean.TRUE=是超级用户 Boolean.FALSE=不是超级用户
	 */
	private Boolean isSuperUser(String user){
		// True only when the record's login equals the logged-in user and that user's type is the
		// super type.
		Bundle loginInfo = UserAuth.getLoginInfo();
		String loginUser = loginInfo.getString("user");
		int userType = loginInfo.getInt("usertype");
		return loginUser.equals(user) && userType == MerchantUser.VALUE_KEY_USERTYPE_SUPER ? true : false;
	}
	
	private void setMobileEnabled(Boolean abled){
		vMobile.setEnabled(abled);
	}
	
	private void setMobileIsCanEdit(int index){
		// Login and mobile can be edited only on new-staff slots, that is, indexes at or past the
		// loaded staff.
		setMobileEnabled(index >= getStaffCount());
	}
	
	/**
	 * 非超级用户则可修改权限
	 * @param index
	 */
	private void setClickablePurview(Integer index){
		ContentValues cv = getStaffInfo(index);
		// An empty slot, such as a blank new form, leaves the boxes clickable.
		Boolean yesOrNo = true;
		
		// The super user's own record keeps its permissions locked.
		if((cv.size() > 0))
			yesOrNo = !isSuperUser(cv.getAsString("mu_user"));
		
		setMobileIsCanEdit(index);
		
		vPurchase.setClickable(yesOrNo);		
		vSales.setClickable(yesOrNo);
		vReserve.setClickable(yesOrNo);
		vReport.setClickable(yesOrNo);
		vMore.setClickable(yesOrNo);
	}
	
	/**
	 * 获取输入的员工登陆帐号(手机号码)
	 * @return String 员工登陆帐号(手机号码)
	 */
	private String getMobile(){
		return vMobile.getText().toString().trim();
	}
	
	/**
	 * 获取员工姓名
	 * @return String 员工姓名
	 */
	private String getContact(){
		return vContact.getText().toString().trim();
	}
	
	/**
	 * 获取输入的员工密码
	 * @return String 员工密码
	 */
	private String getPassword(){
		return vPassword.getText().toString().trim();
	}
	
	/**
	 * 获取输入的员工职务
	 * @return String 员工职务
	 */
	private String getPost(){
		return vPost.getText().toString().trim();
	}
	
	
	/**
	 * 检验是否有输入内容
	 * @return Boolean.True=有输入 Boolean.False=无输入
	 */
	private Boolean validEmptyInput(){
		// Post is ignored; only mobile, contact and password count as input. On empty input this
		// also dismisses the spinner, which newStaff relies on when it stops early.
		Boolean b = true;
		
		if(("".equals(getMobile())) && 
				("".equals(getContact())) && 
				("".equals(getPassword()))){
			b = false;
			removeLoading();
		}
		
		return b;
	}
	
	/**
	 * 验证员工信息(员工帐号(手机)、姓名、 密码等)
	 * @return Boolean.True 全部数据格式符合要求，验证通过 Boolean.False 数据格式不符合要求，验证失败
	 */
	private Boolean validStaffInput(){
		
		// Each failed check throws with its own message, so one catch can dismiss the spinner and
		// show the tip. Checks run in this order: mobile, contact, password format, password
		// length, post. The first failure decides the message.
		try {
			if(!ValidData.validMobile(getMobile()))
				throw new Exception(getResources().getString(R.string.staffManagement_mobile_error));
			if(!(ValidData.validIllegalChar(getContact()) 
					&& getContact().length()>0))
				throw new Exception(getResources().getString(R.string.staffManagement_contact_error));
			if(!ValidData.validPass(getPassword()))
				throw new Exception(getResources().getString(R.string.staffManagement_pass_error));
			// A loaded password of six or more characters fills the field with exactly six, so it
			// passes this check unchanged.
			if(getPassword().length()<6)
				throw new Exception(getResources().getString(R.string.staffManagement_lesspass_error));
			// An empty post is allowed; a non-empty one is checked for illegal characters.
			if(getPost().length()>0 && !ValidData.validIllegalChar(getPost()))
				throw new Exception(getResources().getString(R.string.staffManagement_post_error));
		} catch (Exception e) {
			removeLoading();
			showTips(e.getMessage());
			return false;
		}	
		
		return true;
	}
	
	/**
	 * 根据用户输入获取权限值
	 * @return 权限值
	 */
	private int getPurview(){
		// The bits are distinct, so adding them gives the same result as OR. All five ticked gives
		// 2+1+4+16+8 = 31.
		int purview = 0;
		
		if(vPurchase.isChecked())
			purview += 0x2;
		if(vSales.isChecked())
			purview += 0x1;
		if(vReserve.isChecked())
			purview += 0x4;
		if(vReport.isChecked())
			purview += 0x10;
		if(vMore.isChecked())
			purview += 0x8;
		
		return purview;
	}

	/**
	 * 判断是否新员工缓存信息
	 * @param index 员工下标
	 * @return Boolean.True=是 Boolean.False=否
	 */
	private Boolean isCacheNewStaff(int index){
		int staffCount = getStaffCount();
		int totalCount = getTotalStaff();
		
		// True when the index falls in the new-staff range of the combined index.
		if(null != mNewStaffInfo && (index >= staffCount 
				&& index < totalCount))
			return true;
		
		return false;
	}
	
	/**
	 * 缓存未保存的员工信息
	 */
	private void cacheNewStaff(){
		// A new staff's login and mobile get the same value. Purview is stored as decimal text so
		// it compares directly with the string built from getPurview.
		ContentValues cv = new ContentValues();
		cv.put("mu_user", getMobile());
		cv.put("mu_mobile", getMobile());
		cv.put("mu_contact", getContact());
		cv.put("mu_password", getPassword());
		cv.put("mu_post", getPost());
		cv.put("mu_purview", ""+getPurview());
		
		if(null == mNewStaffInfo){
			mNewStaffInfo = new ArrayList<ContentValues>();
		}
		mNewStaffInfo.add(cv);
	}
	
	/**
	 * 判断是否修改了缓存的未保存新员工信息
	 * @param index 当前员工所在下标
	 */
	private Boolean isEditNewStaff(int index){
		int staffCount = getStaffCount();
		int totalCount = getTotalStaff();
		
		if(null != mNewStaffInfo && (index >= staffCount 
				&& index < totalCount)){
			
			ContentValues cv = mNewStaffInfo.get(index-staffCount);
			
			if(!getMobile().equals(cv.getAsString("mu_user")))
				return true;
			if(!getContact().equals(cv.getAsString("mu_contact")))
				return true;
			String passTag = "";
			if (null != vPassword.getTag()) {
				passTag = vPassword.getTag().toString().trim();
			}			
			// Text plus tag rebuilds the stored password when the field is untouched. Any
			// difference counts as a change.
			if((getPassword() + passTag).equals(cv.getAsString("mu_password"))){
				
			}else{
				return true;
			}
			if(!getPost().equals(cv.getAsString("mu_post")))
				return true;
			if(!(""+getPurview()).equals(cv.getAsString("mu_purview")))
				return true;
		}
		return false;
	}
	
	/**
	 * 修改本地 缓存未保存的新员工信息
	 * @param index 当前员工所在下标
	 */
	private void updateNewStaff(int index) {
		int staffCount = getStaffCount();
		int totalCount = getTotalStaff();

		if (null != mNewStaffInfo && (index >= staffCount && index < totalCount)) {
			// Converted to the position inside mNewStaffInfo.
			index = index - staffCount;
			mNewStaffInfo.get(index).put("mu_user", getMobile());
			mNewStaffInfo.get(index).put("mu_mobile", getMobile());
			mNewStaffInfo.get(index).put("mu_contact", getContact());
			String s = "";
			if (null != vPassword.getTag()) {
				s = vPassword.getTag().toString().trim();
			}			
			// The password is replaced only when the rebuilt value differs. An untouched field
			// therefore keeps the full stored value, not its six-character prefix.
			if (!(getPassword() + s).equals(mNewStaffInfo.get(index).getAsString("mu_password"))) {
				mNewStaffInfo.get(index).put("mu_password", getPassword());
			}
			mNewStaffInfo.get(index).put("mu_post", getPost());
			mNewStaffInfo.get(index).put("mu_purview", ""+getPurview());
		}
	}
	
	/**
	 * 清空缓存新员工信息
	 * @param index 当前员工所在下标
	 */
	private Boolean deleteCacheNewStaff(int index) {
		int staffCount = getStaffCount();
		int newStaffCount = getNewStaffCount();
		Boolean b = false;
		
		// Removes the cached new staff at this combined index. Returns true when the list shrank,
		// and false when the index lies outside the new-staff range.
		if(null != mNewStaffInfo 
				&& (index >= staffCount && (index-staffCount) < newStaffCount)){
			mNewStaffInfo.remove(index-staffCount);
			int count = getNewStaffCount();
			b = newStaffCount > count;
		}
		
		return b;
	}
	
	
	
	/**
	 * 新增员工信息
	 */
	private void newStaff(){
		// validStaffInput and validEmptyInput dismiss this spinner when they fail. The success
		// path dismisses it at the end.
		mLoading  = new Loading(this.getActivity(), vSave);
		mLoading.setText("正在缓存");
		mLoading.show();
		/*新增员工“+”按钮*/
		
		String list = vStaffNo.getText().toString().trim();
		// listNo is the current combined index, taken from the 1-based number on screen. newIndex
		// is the slot after the last record.
		if(ValidData.validDigits(list) && ValidData.validInt(list)){
			int listNo = Integer.valueOf(list) - 1;
			
			int newIndex = getTotalStaff();
			
			// On empty input nothing happens except dismissing the spinner, so an empty form
			// cannot be followed by another blank one.
			if(validEmptyInput()){//有输入->check->缓存当前员工,清空输入，显示新员工信息
				// An existing or cached record is cached or updated first, and a failed validation
				// stops here.
				if(listNo < newIndex){//当前显示的是已有员工或已缓存的新员工信息
					if(!cacheOrUpdateStaff(listNo))
						return;
				}
				
				// When the current form is the blank slot at the end, it is validated and appended
				// to mNewStaffInfo before a fresh blank slot opens.
				if(listNo < newIndex || validStaffInput()){//判断之前的输入是否有效
					if(listNo >= newIndex && validStaffInput())//当前显示的是新员工
						cacheNewStaff();//缓存新员工
					
					// Recomputed after caching, so the new blank slot sits one past the last
					// record. clearInput comes before showStaffInfo because an empty slot leaves
					// the fields as they are.
					newIndex = getTotalStaff();
					clearInput();//清空输入
					showStaffInfo(newIndex);//显示信息
					setClickablePurview(newIndex);//初始化权限
					initPurview();
					setPrevAndNextStaffIndexTag(newIndex);//更新上一个/下一个
					removeLoading();
				}
			}
		}
		
	}
	
	/**
	 * 保存新增新员工信息
	 */
	private void saveNewStaff(int currNo){
		
		/* 校验数据是否有输入 */
		if(("".equals(getMobile())) && 
				("".equals(getContact())) && 
				("".equals(getPassword()))){
			/* 无输入->check->数据是否可以删除 */
			if (currNo < getStaffCount() || currNo >= getTotalStaff()) {
				// An empty form on a loaded record, or on the blank slot past the list, cannot be
				// saved, so the mobile error is shown instead.
				removeLoading();
				showTips(getResources().getString(R.string.staffManagement_mobile_error));
				return;
			}
			// An emptied cached new staff is discarded and the screen moves to the last remaining
			// record. If no new staff remain, only edits are saved, through saveEditStaff on that
			// record.
			deleteCacheNewStaff(currNo);
			
			/* 重新显示未保存修改的数据 */
			int pointe = getTotalStaff() - 1;
			showStaffInfo(pointe);
			setStaffPurview(pointe);
			setPrevAndNextStaffIndexTag(pointe);
			/* 没有新员工时保存修改 */
			if (getNewStaffCount() <= 0) {
				saveEditStaff(pointe);
				return;
			}
		}else{
			if(!validStaffInput()){
				removeLoading();
				return;
			}
			// A loaded record's changes go into mEditStaffInfo. They are sent after the new staff,
			// when onPostExecute chains an edit save.
			if (currNo < getStaffCount()) {
				cacheOrUpdateStaff(currNo);
			}
			if (currNo >= getStaffCount()) {
				if (!isCacheNewStaff(currNo)) {
					// 缓存新员工信息
					cacheNewStaff();
				} else {
					if (isEditNewStaff(currNo)) {
						updateNewStaff(currNo);
					}
				}
			}			
		}
		
		// Also reached after discarding one cached new staff while others remain.
		new StaffTask().execute(R.id.staffManagement_save,SAVEACTION_NEW);
	}
	
	/**
	 * 判断是否更改原员工信息
	 * @param index 员工下标
	 * @return Boolean.True=有信息改动 Boolean.False=没有信息改动
	 */
	private Boolean isEditStaff(int index){
		// Compares the form with the loaded record at this combined index. An index with no record
		// gives false.
		ContentValues cv = getStaffInfo(index);
		
		if(cv.size() > 0){
			if(!getMobile().equals(cv.getAsString("mu_user")))
				return true;
			if(!getContact().equals(cv.getAsString("mu_contact")))
				return true;
			String passTag = "";
			if (null != vPassword.getTag()) {
				passTag = vPassword.getTag().toString().trim();
			}
			if((getPassword() + passTag).equals(cv.getAsString("mu_password"))){
				
			}else{
				return true;
			}
			if(!getPost().equals(cv.getAsString("mu_post")))
				return true;
			if(!(""+getPurview()).equals(cv.getAsString("mu_purview")))
				return true;
		}
		
		return false;
	}
	
	/**
	 * 判断是否更改缓存原员工修改信息的缓存信息
	 * @param index 缓存编号
	 * @return Boolean.True=有信息改动 Boolean.False=没有信息改动
	 */
	private Boolean isEditCacheStaff(int index){
		
		// index is a position in mEditStaffInfo, not a combined index.
		if(null != mEditStaffInfo && (index < getEditStaffCount())){
			ContentValues cv = mEditStaffInfo.get(index);
			if(!getMobile().equals(cv.getAsString("mu_user")))
				return true;
			if(!getContact().equals(cv.getAsString("mu_contact")))
				return true;
			String passTag = "";
			if (null != vPassword.getTag()) {
				passTag = vPassword.getTag().toString().trim();
			}
			if((getPassword() + passTag).equals(cv.getAsString("mu_password"))){
				
			}else{
				return true;
			}
			if(!getPost().equals(cv.getAsString("mu_post")))
				return true;
			if(!(""+getPurview()).equals(cv.getAsString("mu_purview")))
				return true;
		}
		
		return false;
	}
	
	/**
	 * 查找员工在修改缓存中的编号
	 * @param index 员工下标
	 * @return 缓存编号，不存在时为-1
	 */
	private int isCacheEditStaff(int index){
		// Searches the edit cache by mu_id. Returns the position inside mEditStaffInfo, or -1 if
		// the staff has no entry.
		ContentValues cv = getStaffInfo(index);
		
		if(null != mEditStaffInfo){
			for(int i=0; i<mEditStaffInfo.size(); i++){
				if(cv.getAsInteger("mu_id") == mEditStaffInfo.get(i).getAsInteger("mu_id")){
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * 更新原先缓存的已修改信息的缓存数据
	 * @param index 缓存编号
	 */
	private void updateEditStaff(int index){
		if(null != mEditStaffInfo && (index < getEditStaffCount())){
			mEditStaffInfo.get(index).put("mu_mobile", getMobile());
			mEditStaffInfo.get(index).put("mu_contact", getContact());
			String s = "";
			if (null != vPassword.getTag()) {
				s = vPassword.getTag().toString().trim();
			}
			// editpass tells httpEditStaff to send a new password hash. Once it is true it stays
			// true, even if a later pass leaves the field alone.
			if(!(getPassword() + s).equals(mEditStaffInfo.get(index).getAsString("mu_password"))){
				mEditStaffInfo.get(index).put("mu_password", getPassword());
				mEditStaffInfo.get(index).put("editpass", true);
			}else{
				mEditStaffInfo.get(index).put("editpass", Boolean.TRUE.equals(mEditStaffInfo.get(index).getAsBoolean("editpass")));
			}			
			mEditStaffInfo.get(index).put("mu_post", getPost());
			mEditStaffInfo.get(index).put("mu_purview", ""+getPurview());
		}
	}
	
	/**
	 * 新增缓存已修改的员工信息
	 * @param index 当前员工编号
	 */
	private void addEditStaffCache(int index){
		// cv is the entry held in mStaffInfo, so these writes also change the loaded record. That
		// same object becomes the edit-cache entry, which isCacheEditStaff later finds by mu_id.
		ContentValues cv = getStaffInfo(index);
		
		if(0 < cv.size()){
			cv.put("mu_mobile", getMobile());
			cv.put("mu_contact", getContact());
			String passTag = "";
			if (null != vPassword.getTag()) {
				passTag = vPassword.getTag().toString().trim();
			}
			// When the rebuilt password matches, the stored value is kept, and editpass false
			// keeps the password out of the request.
			if ((getPassword() + passTag).equals(cv.getAsString("mu_password"))) {
				cv.put("editpass", false);
			} else {
				cv.put("mu_password", getPassword());
				cv.put("editpass", true);
			}			
			cv.put("mu_post", getPost());
			cv.put("mu_purview", ""+getPurview());			
			
			if(null == mEditStaffInfo)
				mEditStaffInfo = new ArrayList<ContentValues>();
			mEditStaffInfo.add(cv);
		}
	}
	
	/**
	 * 保存修改的原员工信息
	 */
	private void saveEditStaff(int currNo){
		
		// Validates the form on the current loaded record and merges it into the edit cache, as
		// cacheOrUpdateStaff does. If no record holds changes, a no-change tip is shown instead of
		// sending a request.
		if(!validStaffInput()){
			removeLoading();
			return;
		}
		
		int editId = isCacheEditStaff(currNo);
		
		if(editId >= 0){
			if(isEditCacheStaff(editId))
				updateEditStaff(editId);
		}else{
			if(isEditStaff(currNo))
				addEditStaffCache(currNo);
		}
		
		if(getEditStaffCount()>0)
			new StaffTask().execute(R.id.staffManagement_save,SAVEACTION_EDIT);
		else{
			removeLoading();
			showTips(getResources().getString(R.string.staffManagement_no_error));
		}
	}
	
	/**
	 * 点击了保存按钮时，触发保存新员工信息或者原员工信息操作
	 */
	private void saveStaff(){
		
		// Without a valid login, the user is sent to log in and this activity closes. Without a
		// network connection, the method stops before showing the spinner.
		if (!UserAuth.validLogin()) {
			UserAuth.validToLogin(this.getActivity());
			this.getActivity().finish();
			return;
		}
		
		if(!NetworkUtils.isConnectInternet(this.getActivity())){
			showTips(getResources().getString(R.string.login_network_error));
			return;
		}
		mLoading = new Loading(this.getActivity(), vSave);
		mLoading.setText("正在保存");
		mLoading.show();
		/*保存员工信息按钮*/
		String list = vStaffNo.getText().toString().trim();
		if(ValidData.validDigits(list) && ValidData.validInt(list)){
			int listNo = Integer.valueOf(list) - 1;
			
			
			// With no unsaved new staff and a loaded record on screen, only edits are saved.
			// Otherwise the new-staff path runs, which also caches the current form.
			if (getNewStaffCount() <= 0 && listNo < getStaffCount()){
				/* 只存在修改的原员工 */
				saveEditStaff(listNo);
			} else
				saveNewStaff(listNo);
		}
	}
	
	/**
	 * 关闭保存效果
	 */
	private void removeLoading(){
		// instanceof is false for null, so a second call does nothing.
		if (mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	private Boolean isNewAction(Bundle LoginInfo){
		// A null argument falls back to the current login info.
		Bundle _LoginInfo = null == LoginInfo ? UserAuth.getLoginInfo() : LoginInfo;
		
		// Only the super user type may add staff.
		return _LoginInfo.getInt("usertype") == MerchantUser.VALUE_KEY_USERTYPE_SUPER ? true : false;
	}
	
	private Boolean isEditAction(Bundle LoginInfo){
		Bundle _LoginInfo = null == LoginInfo ? UserAuth.getLoginInfo() : LoginInfo;
		
		// Other users may save edits only when the edit cache holds exactly one entry and that
		// entry is their own login. The caller has already checked that the cache is not empty.
		if(!isNewAction(_LoginInfo)){
			String user = _LoginInfo.getString("user");
			if(mEditStaffInfo.size() > 1)
				return false;
			if(!user.equals(mEditStaffInfo.get(0).getAsString("mu_user")))
				return false;
		}
		
		
		return true;
	}
	
	private Boolean insertNewStaff(int index, String mesg){
		// mesg is the server's reply text split on commas: the first part is the new mu_id and the
		// second the stored password. Example: "57,abc" gives mu_id 57 and password abc. index is
		// the position in mNewStaffInfo and lines up with parseResult's loop.
		String[] arr = mesg.split(",");
		Bundle LoginInfo = UserAuth.getLoginInfo();
		ContentValues cv = new ContentValues();
		String ip = "";
		
		// If the local address cannot be read, mu_addip is stored empty.
		try {
			ip = (Function.getLocalIPAddress());
		} catch (SocketException e) {
			
		}
		
		cv.put("mu_id", Integer.valueOf(arr[0]));
		cv.put("mu_user", mNewStaffInfo.get(index).getAsString("mu_user"));
		cv.put("mu_usertype", 0);
		cv.put("mu_merchantid", LoginInfo.getInt("merchantid"));
		cv.put("mu_storeid", LoginInfo.getInt("storeid"));
		cv.put("mu_purview", mNewStaffInfo.get(index).getAsString("mu_purview"));
		cv.put("mu_contact", mNewStaffInfo.get(index).getAsString("mu_contact"));
		cv.put("mu_sex", 0);
		cv.put("mu_post", mNewStaffInfo.get(index).getAsString("mu_post"));
		cv.put("mu_mobile", mNewStaffInfo.get(index).getAsString("mu_mobile"));
		cv.put("mu_phone", "");
		cv.put("mu_email", "");
		cv.put("mu_qqmsn", "");
		cv.put("mu_zipcode", "");
		cv.put("mu_address", "");
		cv.put("mu_idtype", 0);
		cv.put("mu_idno", "");
		cv.put("mu_officedate", Function.getDateTime(2, null));
		cv.put("mu_goofdate", "");
		cv.put("mu_isoffice", 1);
		cv.put("mu_valid", 1);
		cv.put("mu_password", arr[1].trim());
		// httpNewStaff stamps mu_addtime before sending, so the local row reuses the time that was
		// sent to the server.
		cv.put("mu_addtime", mNewStaffInfo.get(index).containsKey("mu_addtime") ? 
				mNewStaffInfo.get(index).getAsString("mu_addtime") : Function.getDateTime(3, null));
		cv.put("mu_addip", ip);
		cv.put("mu_validkey", "");
		cv.put("mu_lastlogin", "");
		
		DatabaseHelper dh = new DatabaseHelper(this.getActivity());
		Boolean insert = dh.insert(MerchantUser.getTableName(), cv);
		dbDestory(dh);
		return insert;
	}
	
	private Boolean updateNewStaff(int index, String mesg){
		// Writes an edit-cache entry, not a new staff, back to the local table. The password
		// column changes only when the reply has a non-empty second part. The row is matched by
		// the reply's id plus the logged-in merchant and store.
		String[] arr = mesg.split(",");
		
		ContentValues cv = new ContentValues();
		cv.put("mu_mobile", mEditStaffInfo.get(index).getAsString("mu_mobile"));
		cv.put("mu_contact", mEditStaffInfo.get(index).getAsString("mu_contact"));
		if (arr.length > 1 && arr[1].trim().length() > 0) {
			cv.put("mu_password", arr[1].trim());
		}
		cv.put("mu_post", mEditStaffInfo.get(index).getAsString("mu_post"));
		cv.put("mu_purview", mEditStaffInfo.get(index).getAsString("mu_purview"));
		
		Bundle LoginInfo = UserAuth.getLoginInfo();
		
		DatabaseHelper dh = getDh();
		String orginal = "mu_id = ? and mu_merchantid = ? and mu_storeid = ?";
		String[] newValue = new String[]{arr[0],
				""+LoginInfo.getInt("merchantid"),
				""+LoginInfo.getInt("storeid")};
		Boolean update = dh.update(MerchantUser.getTableName(), cv, orginal, newValue);
		dbDestory(dh);
		
		return update;
	}
	
	private String[] parseResult(int action, List<String[]> result, List<ContentValues> staff){
		// Walks result and staff in step. A first field other than 1 marks a request that did not
		// complete. Otherwise the JSON state decides: 1 stores the record locally, and anything
		// else counts as failed. Failed records are listed as contact(mobile), one per line, with
		// a user-exists note when the message contains "exists".
		String[] returns = {"",""};
		StringBuffer strbf = new StringBuffer();
		
		for (int i=0; i<result.size(); i++) {
			String[] res = result.get(i);
			String mesg = "";
			ContentValues cv = new ContentValues();
			if (Integer.valueOf(res[0]) != 1) {
				cv = staff.get(i);
			}else{
				Bundle http = JsonParser.parseHttpRes(res[1]);
				int httpState = http.getInt("state");
				mesg = http.containsKey("mesg") ? ""+http.getString("mesg") : ""; 
				
				if (httpState == 1) {
					if (action == 1)//NEW
						insertNewStaff(i, mesg);
					else
						updateNewStaff(i, mesg);
				}else{
					cv = staff.get(i);
				}
			}
			
			if (cv.size() > 0) {
				if (i > 0)
					strbf.append("\n");
				
				strbf.append(cv.getAsString("mu_contact") + "(" + 
						cv.getAsString("mu_mobile") + ")");
				if (mesg.indexOf("exists") >= 0) {
					strbf.append(":"+getResources().getString(R.string.staffManagement_new_error_userexists));
				}
			}
		}
		// The code is 1 only when nothing failed; otherwise it is 0 and carries the list. Example:
		// two records with the second rejected gives {"0", "B(mobile)"}.
		returns[0] = ""+(strbf.length() > 0 ? 0 : 1);
		returns[1] = strbf.toString();
		return returns;
	}
	
	/**
	 * HTTP请求新增用户,同时更新本地数据
	 * @return 处理结果及失败的用户信息
	 */
	private String[] httpNewStaff(){
		// Sends one request per cached new staff. A single map is reused, and its per-staff keys
		// are overwritten on each pass. The password goes out as its MD5 hash.
		List<String[]> result = new ArrayList<String[]>();
		
		try {
			String act = "addUser";
			Bundle LoginInfo = UserAuth.getLoginInfo();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("merchantid",""+LoginInfo.getInt("merchantid")); 
			map.put("storeid", ""+LoginInfo.getInt("storeid")); 
			map.put("serverip", LoginInfo.getString("serverip")); 
			String ip;
			ip = Function.getLocalIPAddress();
			map.put("addip", ip);
			
			for (int i=0; i<mNewStaffInfo.size(); i++) {
				ContentValues cv = mNewStaffInfo.get(i);
				/* 添加时间 */
				String time = Function.getDateTime(3, null);
				map.put("mu_addtime", time);
				mNewStaffInfo.get(i).put("mu_addtime", time);
				
				map.put("contact", cv.getAsString("mu_contact"));
				map.put("password",  MD5.md5(cv.getAsString("mu_password")));
				map.put("user", cv.getAsString("mu_user"));
				map.put("mobile", cv.getAsString("mu_mobile"));
				map.put("purview", cv.getAsString("mu_purview"));
				map.put("post", cv.getAsString("mu_post"));
				
				String sign = Function.getSign(act, map);
				String urlStr = Function.getHttpGetUrl(act, Function.getP(map), sign);
				String[] httpRes = HttpConnect.httpClientGet(urlStr);//发送保存请求
				
				result.add(new String[]{httpRes[0],httpRes[1]});
			}
			
			map.clear();
		} catch (NullPointerException e1) {
			System.out.println("httpNewStaff->NullPointerException");
		} catch (ArrayIndexOutOfBoundsException e1) {
			System.out.println("httpNewStaff->ArrayIndexOutOfBoundsException");
		} catch (ClassCastException e1) {
			System.out.println("httpNewStaff->ClassCastException");
		} catch (IllegalStateException e1) {
			System.out.println("httpNewStaff->IllegalStateException");
		}catch (SocketException e2) {
			System.out.println("httpNewStaff->SocketException");
		}
		// If a caught exception stops the loop, the unsent staff get failure entries. This keeps
		// parseResult pairing each result with its staff by position.
		for (int i = result.size(); i < mNewStaffInfo.size(); i++) {
			result.add(new String[]{"0", ""});
		}
		
		return parseResult(SAVEACTION_NEW,result,mNewStaffInfo);
	}
	
	/**
	 * HTTP请求修改用户,同时更新本地数据
	 * @return 处理结果及失败的用户信息
	 */
	private String[] httpEditStaff(){
		List<String[]> result = new ArrayList<String[]>();
		try {
			String act = "editUser";
			Bundle LoginInfo = UserAuth.getLoginInfo();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("merchantid",""+LoginInfo.getInt("merchantid")); 
			map.put("storeid", ""+LoginInfo.getInt("storeid")); 
			map.put("serverip", LoginInfo.getString("serverip")); 
			
			for(int i=0; i<mEditStaffInfo.size(); i++){
				ContentValues cv = mEditStaffInfo.get(i);
				map.put("id", cv.getAsInteger("mu_id"));
				map.put("contact", cv.getAsString("mu_contact"));
				// The password key is removed when the password is unchanged, so a value left from
				// the previous staff in the loop is not sent again.
				if (cv.getAsBoolean("editpass")) {
					map.put("password",  MD5.md5(cv.getAsString("mu_password")));
				} else {
					map.remove("password");
				}
				map.put("user", cv.getAsString("mu_user"));
				map.put("mobile", cv.getAsString("mu_mobile"));
				map.put("post", cv.getAsString("mu_post"));
				map.put("purview", cv.getAsString("mu_purview"));
				
				String sign = Function.getSign(act, map);
				String urlStr = Function.getHttpGetUrl(act, Function.getP(map), sign);
				String[] httpRes = HttpConnect.httpClientGet(urlStr);//发送保存请求
				
				result.add(new String[]{httpRes[0],httpRes[1]});
			}
			
			map.clear();
		} catch (NullPointerException e1) {
			System.out.println("httpEditStaff->NullPointerException");
		} catch (ArrayIndexOutOfBoundsException e1) {
			System.out.println("httpEditStaff->ArrayIndexOutOfBoundsException");
		} catch (ClassCastException e1) {
			System.out.println("httpEditStaff->ClassCastException");
		} catch (IllegalStateException e1) {
			System.out.println("httpEditStaff->IllegalStateException");
		}
		// Pads with failure entries after an early stop, so results and mEditStaffInfo stay the
		// same length.
		for (int i = result.size(); i < mEditStaffInfo.size(); i++) {
			result.add(new String[]{"0", ""});
		}
		
		return parseResult(SAVEACTION_EDIT,result,mEditStaffInfo);
	}
	
	private void initScrollWeight(){
		// Lets the scroll view size itself to its content while the keyboard is hidden.
		lScroll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	private void resetScrollWeight(){
		// Height 0 with weight 1 makes the scroll view fill the space left in the shrunk layout
		// while the keyboard is shown.
		lScroll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				0, 
				1.0f));
	}
	
	private void clearStaffCache(){
		// Nulling the lists makes onSlideMenuSelected reload from the database next time.
		if(null != mStaffInfo){
			mStaffInfo.clear();
			mStaffInfo = null;
		}		
		
		if(null != mEditStaffInfo){
			mEditStaffInfo.clear();
			mEditStaffInfo = null;
		}
		
		if(null != mNewStaffInfo){
			mNewStaffInfo.clear();
			mNewStaffInfo = null;
		}
	}
	
	private void resize(){
		lRoot.getViewTreeObserver() 
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
 
            // The first layout only records the height. Later, a smaller height is taken as the
            // keyboard opening and a larger one as it closing. Example: 800 then 500 calls
            // resetScrollWeight, and going back to 800 calls initScrollWeight.
            private int preHeight = 0; 
 
            @Override 
            public void onGlobalLayout() { 
                int heightDiff = lRoot.getHeight();
                if (preHeight != heightDiff) {
                	if (preHeight != 0) {
						if (preHeight > heightDiff) {//弹出
                        	resetScrollWeight();
                        }else{//隐藏
                        	initScrollWeight();
                        }
                        preHeight = heightDiff; 
					}else{
						preHeight = heightDiff;
					}
                }
            } 
        }); 
	}
	
	private void destory(){
		// mDestroy is set first, so running StaffTask instances skip their work and UI updates.
		mDestroy = true;
		clearStaffCache();
		vSearch = null;
		vSearchBtn = null;
		vStaffNo = null;
		vMobile = null;
		vContact = null;
		vPassword = null;
		vPost = null;
		vPurchase = null;
		vSales = null;
		vReserve = null;
		vReport = null;
		vMore = null;
		vClear = null;
		vNew = null;
		vPrev = null;
		vNext = null;
		vSave = null;
		
		lProgressRoot.removeAllViews(); lProgressRoot = null;
		lContent.removeAllViews(); lContent = null;
	}
	
	@Override
	public void onDestroyView() {
		Log.e("StaffManagement", "onDestroyView");
		destory();
		super.onDestroyView();
	}
	
	public void onDestory(){
		destory();
		super.onDestroy();
	}
	
	private void closeSoftInput(){
		// Hides the keyboard only when some view has focus and is attached to a window.
		if ( getActivity().getCurrentFocus() != null && 
				getActivity().getCurrentFocus().getWindowToken() != null ) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 处理按钮点击事件
	 */
	private class Clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Every click first hides the keyboard and checks the login. A lost login opens the
			// login flow and closes the activity.
			closeSoftInput();
			
			if (!UserAuth.validLogin()) {
				UserAuth.validToLogin(StaffManagement.this.getActivity());
				StaffManagement.this.getActivity().finish();
				return;
			}
			
			switch (v.getId()) {
			case R.id.staffManagement_search_btn:
				// The search itself runs in the task, and the found index is applied in
				// onPostExecute.
				new StaffTask().execute(v.getId());
				break;
			case R.id.staffManagement_clear:
				editClearInput();
				break;
			case R.id.staffManagement_new:
				newStaff();
				break;
			case R.id.staffManagement_prev:
				showPrevStaffInfo();
				/* 点击前一个按钮时，对当前填写的数据进行缓存，然后显示前一个员工信息 */
				break;
			case R.id.staffManagement_next:
				showNextStaffInfo();
				/* 点击后一个按钮时，对当前填写的数据进行缓存，然后显示后一个员工信息 */
				break;
			case R.id.staffManagement_save:
				saveStaff();
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * 在线程中执行加载、搜索及保存员工信息
	 */
	private class StaffTask extends AsyncTask<Integer, Integer, Bundle>{
		
		@Override
		protected Bundle doInBackground(Integer... params) {
			// result starts true. It is set false only for the empty-cache (-1) and not-permitted
			// (-2) save cases.
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			Log.e("doInBackground mDestroy", ""+String.valueOf(mDestroy));
			// After destory the task returns only this default bundle, and onPostExecute ignores
			// it.
			if (!mDestroy) {				
				switch (params[0]) {
				/* 加载员工信息 */
				case ASYNCTASK_KEY_QUERYSTAFF:
					getStaff();
					bundle.putInt("what", ASYNCTASK_KEY_QUERYSTAFF);
					break;
				/* 搜索员工信息 */
				case R.id.staffManagement_search_btn:
					int index = searchStaff();
					bundle.putInt("index", index);
					bundle.putInt("what", R.id.staffManagement_search_btn);
					break;
				/* 新增保存员工信息 */
				case R.id.staffManagement_save:
					bundle.putInt("what", R.id.staffManagement_save);
					// params[1] is read only for a save, so every save must be started with two
					// parameters.
					if (params[1] == SAVEACTION_NEW) {
						bundle.putInt("action", SAVEACTION_NEW);
						if(null == mNewStaffInfo || mNewStaffInfo.size() <= 0){
							bundle.putBoolean("result", false);
							bundle.putInt("recode", -1);
							break;
						}
						if(!isNewAction(null)){
							bundle.putBoolean("result", false);
							bundle.putInt("recode", -2);
							break;
						}
						String[] res = httpNewStaff();
						bundle.putInt("recode", Integer.valueOf(res[0]));
						bundle.putString("remesg", res[1]);
					}
					else
					{
						bundle.putInt("action", SAVEACTION_EDIT);
						if(null == mEditStaffInfo || mEditStaffInfo.size() <= 0){
							bundle.putBoolean("result", false);
							bundle.putInt("recode", -1);
							break;
						}
						
						if(!isEditAction(null)){
							bundle.putBoolean("result", false);
							bundle.putInt("recode", -2);
							break;
						}						
						String[] res = httpEditStaff();
						bundle.putInt("recode", Integer.valueOf(res[0]));
						bundle.putString("remesg", res[1]);
					}
					
					break;
				default:
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (!mDestroy) {
				
				Boolean result = false;
				if (res.containsKey("result")) {
					result = res.getBoolean("result");
				}else{
					result = false;
				}
				
				int what = -1;
				if (res.containsKey("what")) {
					what = res.getInt("what");
				}else{
					what = -1;
				}
				// Save results keep the spinner up, because a chained edit save or a reload may
				// follow. The reload's own onPostExecute dismisses it.
				if (what != R.id.staffManagement_save) {
					removeLoading();
				}
				
				Log.e("onPostExecute what", ""+what);
				switch (what) {
				case ASYNCTASK_KEY_QUERYSTAFF:
					// A load always starts the screen on the first loaded staff.
					showStaffInfo(0);
					setStaffPurview(0);
					setPrevAndNextStaffIndexTag(0);
					hideProgress();
					break;
				case R.id.staffManagement_search_btn:
					int index = -2;
					if (res.containsKey("index")) {
						index = res.getInt("index");
					}else{
						index = -2;
					}
					// -2, from empty search text, changes nothing on screen.
					if(index == -1)
						showTips(getResources().getString(R.string.staffManagement_nouser));
					else {
						if(index >= 0){
							showStaffInfo(index);
							setStaffPurview(index);
							setPrevAndNextStaffIndexTag(index);
						}							
					}					
					break;
				case R.id.staffManagement_save:
					int recode = 0;
					if (res.containsKey("recode")) {
						recode = res.getInt("recode");
					}
					
					int action = SAVEACTION_EDIT;
					if (res.containsKey("action")) {
						action = res.getInt("action");
					}
					// Only recode 1 from parseResult counts as success. A 0 shows the failed staff
					// listed in remesg.
					if (result && recode == 1) {
						int i = action == SAVEACTION_EDIT ? R.string.staffManagement_edit_suc : R.string.staffManagement_new_suc;
						showTips(getResources().getString(i));
					}else{
						int err = action == SAVEACTION_EDIT ? R.string.staffManagement_edit_error : R.string.staffManagement_new_error;
						String error = getResources().getString(err);				
						showTips(error + ":" + (res.containsKey("remesg") ? res.getString("remesg"): ""));
					}
					// recode 0 or 1 means requests were made. After a new-staff save with edits
					// still cached, an edit save follows; otherwise the caches are dropped and the
					// list reloaded. A negative recode only dismisses the spinner and keeps the
					// caches.
					if (recode >= 0 && action == SAVEACTION_NEW && getEditStaffCount() > 0) {
						new StaffTask().execute(R.id.staffManagement_save,SAVEACTION_EDIT);
					}else if (recode >= 0) {
						clearStaffCache();
						new StaffTask().execute(ASYNCTASK_KEY_QUERYSTAFF);
					}else
						removeLoading();
					break;
				default:
					break;
				}				
			}
		}		
	}

	@Override
	public void onSlideMenuSelected() {
		Log.e("onSlideMenuSelected mStaffInfo", ""+mStaffInfo);
		// Reuses the loaded list when it is present. Otherwise the list is loaded in the
		// background, and the progress view stays until that load finishes.
		if (null != mStaffInfo && !mStaffInfo.isEmpty() && mStaffInfo.size() > 0) {
			showStaffInfo(0);
			setStaffPurview(0);
			setPrevAndNextStaffIndexTag(0);
			hideProgress();
		}else{
			new StaffTask().execute(ASYNCTASK_KEY_QUERYSTAFF); 
		}
	}

	@Override
	public void onSldeMenuUnSelected() {
		
	}
}
