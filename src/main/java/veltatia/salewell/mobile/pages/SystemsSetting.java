/*
 * A settings page fragment that lets a logged-in merchant upload data through the UploadData
 * activity and restore a backup through the DownloadData activity, showing when each last
 * happened. When the page is shown, an AsyncTask asks the server for its list of backups and keeps
 * the first entry that has both a time and a URL in static fields, then swaps the progress view
 * for the content. Both buttons confirm in a dialog and then start their activity for a result.
 * onActivityResult stores the upload time in shared preferences per merchant, or sets the download
 * time and shows a toast. Because the time and URL fields are static, later instances of the
 * fragment reuse them.
 */
package veltatia.salewell.mobile.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.mobile.inc.Ini;
import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.JsonParser;
import veltatia.salewell.mobile.libs.SharedPreferenceUtil;
import veltatia.salewell.mobile.pages.lib.DownloadData;
import veltatia.salewell.mobile.pages.lib.LSToast;
import veltatia.salewell.mobile.pages.lib.UploadData;

public class SystemsSetting extends Fragment implements Main.OnSlideMenuChangeListener {
	
	/**
	 * The request codes let onActivityResult tell an upload result from a download result.
	 */
	public static final int REQUEST_UPLOAD = 0;
	
	public static final int REQUEST_DOWNLOAD = 1;

	/**
	 * Cached upload time, filled from preferences by getUploadTime or set right after a successful
	 * upload.
	 */
	public static String UPLOAD_TIME = null;
	
	public static String LASTDATA_TIME = null;
	
	/**
	 * Set only by HttpResume; while it is null or empty the download button opens no dialog.
	 */
	public static String LASTDATA_URL = null;
	
	/**
	 * Both fields are static, so an arguments bundle without a key keeps the previous instance's
	 * value, and both start at 0.
	 */
	private static int mPage;
	
	private static int mTag;
	
	private RelativeLayout lContent;
	
	private RelativeLayout lProgressRoot;
	
	private TextView vUploadTime;
	
	private Button vUpload;
	
	private TextView vDownloadTime;
	
	private Button vDownload;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View convertView = null;
		convertView = inflater.inflate(R.layout.systems_setting, container, false);
		return convertView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requires an arguments bundle; getArguments() is dereferenced without a check.
		if (getArguments().containsKey("veltatia.salewell.mobile.pages.Main.page_key")) {
			mPage = getArguments().getInt("veltatia.salewell.mobile.pages.Main.page_key");
		}
		if (getArguments().containsKey("tag")) {
			mTag = getArguments().getInt("tag");
		}
		// initView must run first because showProgress uses lProgressRoot, which it looks up.
		this.initView();
		this.showProgress();
	}
		
	private void initView() {
		// Views are found through the activity, which works here because onActivityCreated runs
		// after onCreateView's layout is attached.
		vUploadTime = (TextView) getActivity().findViewById(R.id.systemsSetting_zjsc_time);
		vUpload = (Button) getActivity().findViewById(R.id.systemsSetting_upload);
		vDownloadTime = (TextView) getActivity().findViewById(R.id.systemsSetting_ydzxsj_time);
		vDownload = (Button) getActivity().findViewById(R.id.systemsSetting_download);
		
		lContent = (RelativeLayout) getActivity().findViewById(R.id.systemsSetting_content);
		lProgressRoot = (RelativeLayout) getActivity().findViewById(R.id.systemsSetting_progressRoot);
		
		// Both buttons share one listener type, and Clicks tells them apart by view id.
		vUpload.setOnClickListener(new Clicks());
		vDownload.setOnClickListener(new Clicks());
	}
	
	
	private void showProgress() {
		// The first child of the progress root is toggled along with the root itself.
		lProgressRoot.getChildAt(0).setVisibility(View.VISIBLE);
		lProgressRoot.setVisibility(View.VISIBLE);
		this.lContent.setVisibility(View.GONE);
	}
	
	private void hideProgress() {
		lContent.setVisibility(View.VISIBLE);
		lProgressRoot.getChildAt(0).setVisibility(View.GONE);
		lProgressRoot.setVisibility(View.GONE);
	}
	
	private void showTips(String mesg) {
		// An empty message produces no toast.
		if (mesg.length() > 0) {
			new LSToast(getActivity(), mesg, 0);
		}
	}
	
	private void setDownloadTime() {
		if (LASTDATA_TIME != null) {
			vDownloadTime.setText(LASTDATA_TIME);
		}
	}
	
	
	private void saveUploadTime() {
		int merchantid = UserAuth.getLoginInfo().getInt("merchantid", 0);
		
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		String lastUploadDay = sp.read(Ini._LATELY_UPLOAD_DATE + merchantid, null);
		String time = Function.getDateTime(0, null);
		// Time is stored under a key that includes the merchant id, which is 0 when login info has
		// none. The old value of that key is removed first when one exists.
		if (lastUploadDay != null && lastUploadDay.length() > 0){
			sp.remove(Ini._LATELY_UPLOAD_DATE + merchantid);
		}
		sp.insert(Ini._LATELY_UPLOAD_DATE + merchantid, time);
		// Updating the cache lets setUploadTime show the new value without reading preferences
		// again.
		UPLOAD_TIME = time;
	}
	
	private void getUploadTime() {
		int merchantid = UserAuth.getLoginInfo().getInt("merchantid", 0);
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		String lastUploadDay = sp.read(Ini._LATELY_UPLOAD_DATE + merchantid, null);
		// With nothing stored, UPLOAD_TIME keeps whatever it held before.
		if (lastUploadDay != null && lastUploadDay.length() > 0){
			UPLOAD_TIME = lastUploadDay;
		}
	}
	
	private void setUploadTime() {
		// Preferences are read only when the cache is empty; otherwise the cached time is shown as
		// is.
		if (UPLOAD_TIME == null || UPLOAD_TIME.length() <= 0) {
			getUploadTime();
		}
		
		if (UPLOAD_TIME != null) {
			vUploadTime.setText(UPLOAD_TIME);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// The fetch runs on resume only when this fragment's page is the selected one; with both
		// values at 0 it always runs.
		if (mPage == mTag) {
			onSlideMenuSelected();
		}
	}
	
	/**
	 * Clearing vDownloadTime lets HttpResume's onPostExecute skip the label once the view is gone.
	 */
	private void destory() {
		vUploadTime = null;
		vUpload = null;
		vDownloadTime = null;
		vDownload = null;
	}
	
	@Override
	public void onDestroyView() {
		this.destory();
		super.onDestroyView();
	}
	
	public void onDestory() {
		this.destory();
		super.onDestroy();
	}
	
	
	private class Clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// With a failed login check neither button acts: the user is sent to log in and the
			// hosting activity is closed.
			if (!UserAuth.validLogin()) {
				UserAuth.validToLogin(getActivity());
				SystemsSetting.this.getActivity().finish();
				return;
			}
			switch (v.getId()) {
				case R.id.systemsSetting_upload:
					new AlertDialog.Builder(v.getContext())
						.setCancelable(false)
						.setMessage(SystemsSetting.this.getResources().getString(R.string.systemsSetting_upload_confirm))
						.setPositiveButton(SystemsSetting.this.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent mIntent = new Intent(SystemsSetting.this.getActivity(), UploadData.class);
								SystemsSetting.this.startActivityForResult(mIntent, REQUEST_UPLOAD);
							}
						})
						.setNegativeButton(SystemsSetting.this.getResources().getString(R.string.cancel), null)
						.show();
				break;
				case R.id.systemsSetting_download:
					// Download is only offered after HttpResume has found a backup URL.
					if (LASTDATA_URL != null && LASTDATA_URL.length() > 0) {
						new AlertDialog.Builder(v.getContext())
							.setCancelable(false)
							.setMessage(SystemsSetting.this.getResources().getString(R.string.systemsSetting_download_confirm))
							.setPositiveButton(SystemsSetting.this.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									// The backup URL is handed to DownloadData under its file name
									// extra.
									intent.putExtra("veltatia.salewell.mobile.pages.lib.DownloadData.file_name", LASTDATA_URL);
									intent.setClass(SystemsSetting.this.getActivity(), DownloadData.class);
									SystemsSetting.this.startActivityForResult(intent, REQUEST_DOWNLOAD);
									intent.getExtras().clear();
								}
							})
							.setNegativeButton(SystemsSetting.this.getResources().getString(R.string.cancel), null)
							.show();
					}
				break;
			}
		}
		
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// A cancelled result is ignored for both requests; an upload counts only when its extras
		// carry state true.
		if (resCode != Activity.RESULT_CANCELED) {
			if (reqCode == REQUEST_UPLOAD && data.getExtras().getBoolean("state")) {
				saveUploadTime();
				setUploadTime();
			} if (reqCode == REQUEST_DOWNLOAD) {
				// DownloadData's result arrives in a nested bundle, and only state true there
				// counts as success; a missing bundle or a false state shows the failure toast.
				if (data.getExtras().getBundle("bundle") != null) {
					Bundle bundle = data.getExtras().getBundle("bundle");
					if (bundle.containsKey("state") && bundle.getBoolean("state")) {
						// The local time when the restore finished, from Function.getDateTime(1,
						// null), replaces the server's backup time on the label.
						LASTDATA_TIME = Function.getDateTime(1, null);
						setDownloadTime();
						showTips(this.getResources().getString(R.string.systemsSetting_download_suc));
						return;
					}
				}
				showTips(this.getResources().getString(R.string.systemsSetting_download_fail));
			}
		}
	}
	
	@Override
	public void onSlideMenuSelected() {
		// The server is asked each time, so a backup made since is the one restored. HttpResume
		// hides the progress view that onActivityCreated showed.
		new HttpResume().execute(new String[] {""});
		// This runs at once on the UI thread while the fetch is still pending.
		setUploadTime();
	}
	

	@Override
	public void onSldeMenuUnSelected() {
		//nothing todo here
	}
	

	/**
	 * doInBackground packs the HTTP status and body into a bundle, and onPostExecute parses it on
	 * the UI thread.
	 */
	private class HttpResume extends AsyncTask<String, Integer, Bundle> {
		
		@Override
		protected Bundle doInBackground(String... params) {
			try {
				// A short pause before the request; an interruption is only logged and the request
				// still goes out.
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String act = "resume";
			int merchantid = UserAuth.getLoginInfo().getInt("merchantid", 0);
			//请求数据
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("merchantid", merchantid);

			// The sign and URL are both built from the map, so it is cleared only after both
			// exist.
			String sign = Function.getSign(act, map);
			String urlStr = Function.getHttpGetUrl(act, Function.getP(map), sign);
			
			map.clear();
			
			String[] result = HttpConnect.httpClientGet(urlStr);
			String mesg = result[1];
			// Element 0 of the result is parsed as a number, so a non-numeric status throws
			// NumberFormatException.
			int state = Integer.valueOf(result[0]);
			
			Bundle bundle = new Bundle();
			bundle.putInt("state", state);
			bundle.putString("mesg", mesg);
			return bundle;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
		}
		
		@Override
		protected void onPostExecute(Bundle msg){

			hideProgress();
			
			int state = msg.getInt("state");
			String mesg = msg.getString("mesg");
			msg.clear();
			// Success needs two checks: the transport state and the state inside the parsed JSON
			// must both be 1.
			if (state == 1) {
				Bundle http = JsonParser.parseHttpRes(mesg);
				if (http.getInt("state") == 1) {
					// The message is a comma-separated list of time|url entries. For example,
					// "t1|,t2|u2" skips "t1|" because split drops the trailing empty string and
					// leaves one element, then takes t2 and u2.
					String[] list = http.getString("mesg").split(",");
					http.clear();
					String[] arr;
					outer:
					for (int q = 0; q < list.length; q++) {
						arr = list[q].split("\\|");
						if (arr.length > 1 && arr[0].length() > 0 && arr[1].length() > 0) {
							//date_time:
							LASTDATA_TIME = arr[0];
							//url:
							LASTDATA_URL = arr[1].trim();
							arr = null;
							// The loop stops at the first valid entry; if there is none, the
							// earlier static time and URL stay.
							break outer;
						} else {
							continue;
						}
					}
				}
			}
			// The label is refreshed whatever the outcome, so a failed request still shows any
			// previously cached time, as long as the view still exists.
			if (vDownloadTime != null) {
				setDownloadTime();
			}
		}
	}
	
}
