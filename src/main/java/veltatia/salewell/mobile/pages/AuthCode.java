/*
 * Shows a fragment that lists locally stored authorization codes, makes new batches of codes, and
 * sends a chosen code by SMS to a recipient picked from a staff list on a second pager screen.
 * Loading is indirect: selecting the slide menu or moving the pager posts a debounced message to
 * mDelay, whose handler starts asyncTask to read the database off the main thread, and
 * onPostExecute refreshes the adapters. New codes go to the server first and are stored locally
 * only if the server accepts them. The isDestroy flag gates the handler, the task and the send
 * callbacks; it is cleared on menu selection and set when the view is destroyed. The tag of vList
 * holds the code row being edited, and the tag of vStaffList holds the selected staff id.
 */
package veltatia.salewell.mobile.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.JsonParser;
import veltatia.salewell.mobile.libs.NetworkUtils;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.Loading;
import veltatia.salewell.mobile.pages.lib.MovePager;
import veltatia.salewell.mobile.pages.sql.AuthorizationCode;
import veltatia.salewell.mobile.pages.sql.MerchantUser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AuthCode extends Fragment implements Main.OnSlideMenuChangeListener, MovePager.ScreenMoveListener{
	/**
	 * Default delay in milliseconds for the query messages; the page reset uses its own 300 ms.
	 */
	private final static int DELAYRUN_TIME_DEFAULT = 500;
	/**
	 * Task keys passed to asyncTask and echoed back as "what" in its result bundle, so
	 * onPostExecute knows which branch finished.
	 */
	private final static int ASYNCTASK_KEY_QUERYCODES = 0;
	private final static int ASYNCTASK_KEY_NEWCODES = 1;
	private final static int ASYNCTASK_KEY_QUERYSTAFF = 2;
	/**
	 * Message codes handled by mDelay; each one has at most one pending message at a time.
	 */
	private final static int DELAYRUN_WHAT_QUERYCODES = 0;
	private final static int DELAYRUN_WHAT_QUERYSTAFF = 1;
	private final static int DELAYRUN_WHAT_RESET = 2;
	/**
	 * Number of codes generated and pushed per batch.
	 */
	public final static int NEW_CODE_COUNT = 30;
	public static final int _SET_SENDSMS = 1;
	
	private ListView vList;
	private RelativeLayout vProgress;
	private Button vNew;
	private ListAdapter mAdater;
	
	private ListView vStaffList;
	private StaffList mStaffAdater;
	/**
	 * Replaced as a whole by queryStaff on the worker thread; StaffList reads it directly.
	 */
	private List<ContentValues> mStaff = new ArrayList<ContentValues>();
	
	/**
	 * Rows read by ListAdapter; an "az_mobile" key is added in memory when a staff member is
	 * picked for a row.
	 */
	private List<ContentValues> mCodes = new ArrayList<ContentValues>();
	/**
	 * Checked by the handler, the task and the SMS callbacks so they do no UI work after
	 * onDestroyView.
	 */
	private Boolean isDestroy = false; 
	/**
	 * The loading dialog is shared by the generate and send flows; removeLoading dismisses
	 * whichever one is current.
	 */
	private Loading mLoading = null;
	private MovePager vPageLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.auth_code, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}
	
	/**
	 * Views are found through the activity, not the fragment root, so this must run after
	 * onActivityCreated; only vNew gets a Clicks listener, which switches on the view id.
	 */
	private void initView(){
		vProgress = (RelativeLayout)getActivity().findViewById(R.id.authCode_progress);
		vNew = (Button)getActivity().findViewById(R.id.authCode_new);
		vList = (ListView)getActivity().findViewById(R.id.authCode_list);
		vStaffList = (ListView)getActivity().findViewById(R.id.authCode_staff_list);
		vPageLayout = (MovePager)getActivity().findViewById(R.id.authCode_page);
		vNew.setOnClickListener(new Clicks());
		vPageLayout.setmScreenMoveListener(this);
	}
	
	private void showProgress(){
		vProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	private void hideProgress(){
		vProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	private void removeDelayMessage(int what){
		if(mDelay.hasMessages(what)){
			mDelay.removeMessages(what);
		}
	}
	
	private void removeQueryCodesDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_QUERYCODES);
	}
	
	/**
	 * Removing any pending message with the same code first debounces repeated calls, so several
	 * triggers within the delay lead to a single run.
	 */
	private void setDelayMessage(int what, int time){
		removeDelayMessage(what);
		mDelay.sendEmptyMessageDelayed(what,time);
	}
	
	private void setQueryCodesDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERYCODES, DELAYRUN_TIME_DEFAULT);
	}
	
	private void setQueryStaffDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERYSTAFF, DELAYRUN_TIME_DEFAULT);
	}
	
	private void setResetDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_RESET, 300);
	}
	
	/**
	 * Each call opens a new helper; every caller closes it with dbDestory once its query is done.
	 */
	private DatabaseHelper getDh(){
		return new DatabaseHelper(getActivity());
	}
	
	private void dbDestory(DatabaseHelper dh){
		dh.getDb().close();
		dh.close();
	}
	
	/**
	 * Empty messages are ignored, so callers can pass strings that may be blank.
	 */
	private void showTips(String mesg){
		if(mesg.length() > 0){
			new LSToast(getActivity(), mesg, 0);
		}
	}
	
	private void removeLoading(){
		if(mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Passing true always builds and attaches a new adapter, which makes the list rebind every
	 * row; false reuses the existing adapter.
	 */
	private void setListAdapter(Boolean set){
		if(mAdater == null || set){
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}
	}
	
	private void notifyAuthCodeChange(Boolean set){
		setListAdapter(set);
		mAdater.notifyDataSetChanged();
		if(mCodes == null || mCodes.size() <= 0){
			showTips(getResources().getString(R.string.no_record));
		}
	}
	
	private void notifyStaffChange(){
		if(mStaffAdater == null){
			mStaffAdater = new StaffList(getActivity());
			vStaffList.setAdapter(mStaffAdater);
		}
		mStaffAdater.notifyDataSetChanged();
	}
	
	/**
	 * The database read runs on the caller's thread, but the new list is posted to mDelay so
	 * mCodes only changes on the main thread where the adapter reads it; the post is queued before
	 * the caller's later UI work, so the list is in place when that work runs.
	 */
	private void qureyAuthCodes(){
		DatabaseHelper dh = getDh();
		final List<ContentValues> codes = AuthorizationCode.query(dh.getDb(), 1);
		dbDestory(dh);
		mDelay.post(new Runnable(){
			public void run(){
				mCodes = codes;
			}
		});
	}
	
	/**
	 * Unlike qureyAuthCodes, this assigns mStaff directly on the worker thread; the staff adapter
	 * is only told about it later, in onPostExecute.
	 */
	private void queryStaff(){
		DatabaseHelper dh = getDh();
		mStaff = MerchantUser.query(dh.getDb(), 1);
		dbDestory(dh);
	}
	
	/**
	 * Joins codes with commas, e.g. ["111111","222222"] becomes "111111,222222"; an empty list
	 * gives an empty string.
	 */
	private String getAuthorString(List<String> codes){
		StringBuffer codeStrBuffer = new StringBuffer();
		int len = codes.size();
		for(int i=0; i<len; i++){
			if(i == 0){
				codeStrBuffer.append(codes.get(i));
			}else{
				codeStrBuffer.append("," + codes.get(i));
			}
		}
		
		return codeStrBuffer.toString();
	}
	
	/**
	 * Returns false without a login; otherwise it posts the merchant, store and user from the
	 * login info along with the joined codes.
	 */
	private Boolean pushCodesToServer(List<String> codes){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("MERCHANTID", loginInfo.getInt("merchantid")+""));
		params.add(new BasicNameValuePair("STOREID", loginInfo.getInt("storeid")+""));
		params.add(new BasicNameValuePair("MOBILE", loginInfo.getString("user")));
		params.add(new BasicNameValuePair("AUTHNO", getAuthorString(codes)));
		
		String[] response = HttpConnect.httpClientPost("http://www.vendor.example/pages/interface/authno/?act=authno", params);
		// Success needs at least two response parts, with the first equal to "1" and a parsed JSON
		// "state" of 1; anything else counts as failure.
		if(response.length >= 2 && response[0].equals("1")){
			if(JsonParser.parseHttpRes(response[1]).getInt("state") != 1){
				return false;
			}
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Writes every code in one transaction: if one insert fails, the loop stops and the
	 * transaction ends without being marked successful, so no code from the batch is kept.
	 */
	private Boolean insertCodesToDb(List<String> codes){
		Boolean insert = false;
		if(UserAuth.validLogin()){
			insert = true;
			Bundle loginInfo = UserAuth.getLoginInfo();
			// One ContentValues is reused for every row; only "az_authorcode" changes between
			// inserts.
			ContentValues cv = AuthorizationCode.getInsertColumn();
			cv.put("az_merchantid", loginInfo.getInt("merchantid"));
			cv.put("az_storeid", loginInfo.getInt("storeid"));
			cv.put("az_operuser", loginInfo.getString("user"));
			cv.put("az_valid", 1);
			int len = codes.size();
			DatabaseHelper dh = getDh();
			dh.getDb().beginTransaction();
			for(int i=0; i<len; i++){
				cv.put("az_authorcode", codes.get(i));
				if(!AuthorizationCode.insert(dh.getDb(), cv)){
					insert = false;
					break;
				}
			}
			if(insert){
				dh.getDb().setTransactionSuccessful();
				// On success the caller's code list is emptied as well.
				codes.clear();
				cv.clear();
			}
			dh.getDb().endTransaction();
			dbDestory(dh);
		}
		return insert;
	}
	
	/**
	 * Makes NEW_CODE_COUNT codes, each from Function.getRandomNumbers(6); because of
	 * short-circuiting, the database insert is attempted only after the server push has succeeded.
	 */
	private Boolean newCodes(){
		List<String> codes = new ArrayList<String>();
		for(int i=0; i<NEW_CODE_COUNT; i++){
			codes.add(Function.getRandomNumbers(6));
		}
		if(!pushCodesToServer(codes) || !insertCodesToDb(codes)){
			return false;
		}
		
		return true;
	}
	
	private void removeAuthorCode(String authorcode){
		DatabaseHelper dh = getDh();
		AuthorizationCode.delete(dh.getDb(), authorcode);
		dbDestory(dh);
	}
	
	/**
	 * Sends the code as one or more SMS parts, each with a sent PendingIntent whose action is
	 * unique to this code, so reports for different codes do not mix. A receiver counts the
	 * reports down, latches a failure if any part is not RESULT_OK, and after the last report
	 * either shows a failure tip or deletes the code and reloads the list.
	 */
	private void sendAuthorCode(String mobile, String authorcode){		
		SmsManager smsManager = SmsManager.getDefault();
		List<String> mesgs = smsManager.divideMessage(authorcode);
		final Context appContext = getActivity().getApplicationContext();
		// For example, code 123456 gives the action "<package>.AUTHCODE_SENT.123456".
		final String action = appContext.getPackageName() + ".AUTHCODE_SENT." + authorcode;
		// One-element arrays act as mutable counters shared with the anonymous receiver.
		final int[] remain = {mesgs.size()};
		final boolean[] failed = {false};
		appContext.registerReceiver(new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				if(getResultCode() != Activity.RESULT_OK){
					failed[0] = true;
				}
				// With two parts, the first report lowers remain from 2 to 1 and returns; the
				// second lowers it to 0 and goes on to finish.
				if(--remain[0] > 0){
					return;
				}
				appContext.unregisterReceiver(this);
				if(failed[0]){
					if(!isDestroy){
						removeLoading();
						showTips("授权码未发送");
					}
					return;
				}
				// The delete and reload run on a new thread; the UI update is then queued after
				// the mCodes assignment that qureyAuthCodes posts.
				new Thread(){
					public void run(){
						removeAuthorCode(authorcode);
						qureyAuthCodes();
						if(!isDestroy){
							getActivity().runOnUiThread(new Runnable(){
								public void run(){
									removeLoading();
									notifyAuthCodeChange(false);
									showTips("已发送授权码");
								}
							});
						}
					}
				}.start();
			}
		}, new IntentFilter(action));
		for(int i=0; i<mesgs.size(); i++){
			String text=mesgs.get(i);
			// Each part uses request code i, so every part gets its own PendingIntent; no delivery
			// intent is given.
			smsManager.sendTextMessage(mobile, null, text, PendingIntent.getBroadcast(appContext, i, new Intent(action), 0), null);
		}
	}
	
	
	
	/**
	 * Reads mCodes from the enclosing fragment, so replacing that list and calling notify is
	 * enough to refresh the rows.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return (mCodes != null) ? mCodes.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.auth_code_item, null);
				holder.vAuthCode = (TextView) convertView.findViewById(R.id.authCode_item_code);
				holder.vUserInput = (EditText) convertView.findViewById(R.id.authCode_item_input);
				holder.vSend = (Button) convertView.findViewById(R.id.authCode_item_send);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String authorcode = mCodes.get(position).getAsString("az_authorcode");
			String s = "";
			// A recipient is present only after a staff member has been picked for this row;
			// otherwise the field starts blank.
			if(mCodes.get(position).containsKey("az_mobile")){
				s = mCodes.get(position).getAsString("az_mobile");
			}
			holder.vAuthCode.setText(authorcode+"");
			holder.vUserInput.setText(s);
			// The code is kept on the button's tag so the click handler reads the value of the row
			// that is bound now, even after the view is recycled.
			holder.vSend.setTag(authorcode+"");
			
			// tapping the mobile field opens the staff page to pick a recipient
			holder.vUserInput.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The row position is stored on vList for StaffList to write back to; the
					// pager then switches to the staff screen.
					vList.setTag(position);
					vPageLayout.snapToScreen(1, false);
				}
				
			});
			
			
			holder.vSend.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String code = ((String)v.getTag()).trim();
					// The mobile is read from the input in the same row, looked up through the
					// button's parent.
					String mobile = ((EditText)(((RelativeLayout)v.getParent()).findViewById(R.id.authCode_item_input))).getText().toString().trim();
					TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);   
					int absent = manager.getSimState() ;  
					// An absent SIM stops the send before any empty-field check.
					if(TelephonyManager.SIM_STATE_ABSENT == absent){
						showTips("请确认sim卡是否插入或者sim卡是否可用！");
					}else if(code.equals("") || mobile.equals("")){
						showTips("授权码未发送");
					}else{
						mLoading = new Loading(getActivity(), vNew);
						mLoading.setText("正在发送");
						mLoading.show();
						// Sending runs on a worker thread after a 500 ms pause; the sent reports
						// arrive at the receiver on the main thread.
						new Thread(){
							public void run(){
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								sendAuthorCode(mobile, code);
							}
						}.start();
					}
				}
				
			});
			
			return convertView;
		}
		
		public final class ViewHolder{
			public TextView vAuthCode;
			public EditText vUserInput;
			public Button vSend;
		}

	}
	
	/**
	 * Adapter over mStaff for the second pager screen.
	 */
	public class StaffList extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		public StaffList(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return (mStaff != null) ? mStaff.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.staff_list_item, null);
				holder.vMain = (RelativeLayout)convertView.findViewById(R.id.staffList_item);
				holder.vStaff = (TextView) convertView.findViewById(R.id.staffList_item_staff);
				holder.vChecked = (TextView) convertView.findViewById(R.id.staffList_item_checked);
				holder.vClick = (Button) convertView.findViewById(R.id.staffList_item_click);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final int id = mStaff.get(position).getAsInteger("mu_id");
			final String user = mStaff.get(position).getAsString("mu_user").trim();
			
			holder.vStaff.setText(user);
			// Only the row whose "mu_id" equals the id on vStaffList's tag shows the check mark.
			if(vStaffList.getTag() != null && ((Integer)vStaffList.getTag()).intValue() == id){
				holder.vChecked.setVisibility(View.VISIBLE);
			}else{
				holder.vChecked.setVisibility(View.INVISIBLE);
			}
			// picking a staff member fills the mobile of the code row that opened this page
			holder.vClick.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Remembers the picked id, copies "mu_user" into the "az_mobile" of the
						// code row stored on vList's tag, and returns to the code screen.
						vStaffList.setTag(id);
						int codeListTag = -1;
						if(vList.getTag() != null){
							codeListTag = (Integer) vList.getTag();
						}
						// The bounds check skips the write when no row was chosen (-1) or the code
						// list has shrunk since.
						if(codeListTag>=0 && codeListTag < mCodes.size()){
							mCodes.get(codeListTag).put("az_mobile", user);
						}
						vPageLayout.snapToScreen(0, false);
					}
					
			});
			
			return convertView;
		}
		
		public final class ViewHolder{
			public TextView vStaff;
			public TextView vChecked;
			public RelativeLayout vMain;
			public Button vClick;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	
	/**
	 * Messages that arrive after isDestroy is set are dropped; RESET only snaps the pager back to
	 * the first screen.
	 */
	Handler mDelay = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(!isDestroy){
				switch(msg.what){
					case DELAYRUN_WHAT_QUERYCODES:
						new asyncTask().execute(ASYNCTASK_KEY_QUERYCODES);
						break;
					case DELAYRUN_WHAT_QUERYSTAFF:
						new asyncTask().execute(ASYNCTASK_KEY_QUERYSTAFF);
						break;
					case DELAYRUN_WHAT_RESET:
						vPageLayout.snapToScreen(0, false);
					default:
						break;
				}
			}
		}
	};
	
	/**
	 * The result bundle always holds "result" (default true); "what" is added only when the task
	 * is not destroyed, so otherwise onPostExecute sees -1 and does nothing.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
				bundle.putBoolean("result", true);
				
			if(!isDestroy){
			
				switch(params[0]){
					case ASYNCTASK_KEY_QUERYCODES:
						bundle.putInt("what", ASYNCTASK_KEY_QUERYCODES);
						qureyAuthCodes();
						break;
					case ASYNCTASK_KEY_NEWCODES:
						bundle.putInt("what", ASYNCTASK_KEY_NEWCODES);
						// The list is reloaded only when generation succeeded.
						if(!newCodes()){
							bundle.putBoolean("result", false);
						}else{
							qureyAuthCodes();
						}
						break;
					case ASYNCTASK_KEY_QUERYSTAFF:
						bundle.putInt("what", ASYNCTASK_KEY_QUERYSTAFF);
						queryStaff();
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
			if(!isDestroy){
				int what = -1;
				if(res.containsKey("what")){
					what = res.getInt("what");
				}
				switch(what){
					case ASYNCTASK_KEY_QUERYCODES:
						hideProgress();
						// A new adapter is attached after the first load so the list is rebuilt
						// from the fresh mCodes.
						notifyAuthCodeChange(true);
						break;
					case ASYNCTASK_KEY_NEWCODES:
						removeLoading();
						if(res.getBoolean("result")){
							notifyAuthCodeChange(false);
							showTips("生成授权码成功");
						}else{
							showTips("生成授权码失败");
						}
						break;
					case ASYNCTASK_KEY_QUERYSTAFF:
						notifyStaffChange();
					default:
						break;
				}
			}
		}
	}
	
	private class Clicks implements View.OnClickListener{

		@Override
		public void onClick(final View v) {
			// Without a valid login the user is sent to log in and the activity is finished.
			if (!UserAuth.validLogin()) {
				UserAuth.validToLogin(getActivity());
				getActivity().finish();
			} else {
				switch (v.getId()) {
					case R.id.authCode_new:
						// Connectivity is checked before the confirm dialog, because generation
						// starts with a server request.
						if(!NetworkUtils.isConnectInternet(getActivity())){
							showTips(getResources().getString(R.string.login_network_error));
							break;
						}
						new AlertDialog.Builder(v.getContext())
						.setCancelable(false)
						.setMessage("确定要生成授权码吗？")
						.setPositiveButton(getResources().getString(R.string.sure),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The dialog is shown before the task starts and is dismissed
									// in onPostExecute for the NEWCODES key.
									mLoading = new Loading(getActivity(), vNew);
									mLoading.setText("正在生成");
									mLoading.show();
									new asyncTask().execute(ASYNCTASK_KEY_NEWCODES);
								}
							})
						.setNegativeButton(getResources().getString(R.string.cancel),null).show();
						break;
					default:
						break;
				}
			}
			
		}
		
	}

	/**
	 * Only the pending code query is cancelled, but any other pending message is ignored once
	 * isDestroy is set; the lists are cleared and the adapters dropped so the next load recreates
	 * them.
	 */
	private void destory(){
		removeQueryCodesDelayMessage();
		removeLoading();
		isDestroy = true;
		if(mCodes != null){
			mCodes.clear();
		}
		if(mStaff != null){
			mStaff.clear();
		}
		mAdater = null;
		mStaffAdater = null;
	}
	
	@Override
	public void onDestroyView() {
		destory();
		super.onDestroyView();
	}


	/**
	 * Clears isDestroy so the handler and task work again; an empty list triggers a delayed load
	 * behind the progress view, otherwise the pager is reset to the first screen after 300 ms.
	 */
	@Override
	public void onSlideMenuSelected() {
		isDestroy = false;
		if(mCodes == null || mCodes.size() == 0){
			showProgress();
			removeQueryCodesDelayMessage();
			setQueryCodesDelayMessage();
		}else{
			setResetDelayMessage();
			hideProgress();
		}
	}


	@Override
	public void onSldeMenuUnSelected() {
	}


	/**
	 * The staff list is loaded from the database only while it is empty; after that it is just
	 * refreshed.
	 */
	@Override
	public void screenMoveLeft() {
		if(mStaff == null || mStaff.size() == 0){
			setQueryStaffDelayMessage();
		}else{
			notifyStaffChange();
		}
	}


	@Override
	public void screenMoveRight() {
		// Rebuilding the adapter makes the code rows show any recipient set by a staff pick.
		notifyAuthCodeChange(true);
	}

}
