/*
 * Fragment that shows four fixed hardware images in a scroll view, with a progress panel shown
 * first. Once the host activity is created, it finds its views, shows the panel and posts a
 * delayed message. After 500 ms the handler hides the panel and sets the four drawables as view
 * backgrounds. Tearing down the view removes any pending message and drops the bitmap fields.
 */
package veltatia.salewell.mobile.pages;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import veltatia.salewell.mobile.libs.ScreenSize;

/**
 * 模块描述：首页-硬件方案
 */
public class HardwarePlan extends Fragment implements Main.OnSlideMenuChangeListener {
	private static final int ASYNCTASK_KEY_INITIMG = 0;
	private static final int DELAYRUN_WHAT_INITIMG = 0;
	private static final int DELAYRUN_TIME_DEFAULT = 500;
	private ImageView vImgOne, vImgTwo, vImgThree,vImgFour;
	private ScrollView vBody;
	private RelativeLayout vProgress;
	private Bitmap mImgOne, mImgTwo, mImgThree,mImgFour;
	/**
	 * A Handler built without arguments uses the looper of the thread that constructs the
	 * fragment; a message with what 0 performs the image setup.
	 */
	Handler mDelay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELAYRUN_WHAT_INITIMG:
				hideProgress();
				vImgOne.setBackgroundResource(R.drawable.hardware_one);
				vImgTwo.setBackgroundResource(R.drawable.hardware_two);
				vImgThree.setBackgroundResource(R.drawable.hardware_three);
				vImgFour.setBackgroundResource(R.drawable.hardware_four);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hardware_plan, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// The message is only handled after the 500 ms delay, so the progress panel shown next
		// stays visible for that time before the handler hides it.
		setDelayMessage(DELAYRUN_WHAT_INITIMG, DELAYRUN_TIME_DEFAULT);
		showProgress();
	}

	/**
	 * 初始化界面状态
	 */
	private void initView() {
		// Views are looked up through the activity rather than the fragment's own root, so the
		// inflated layout must already be attached, which holds by onActivityCreated.
		vProgress = (RelativeLayout) getActivity().findViewById(R.id.hardwarePlan_progressRoot);
		vBody = (ScrollView) getActivity().findViewById(R.id.hardwarePlan_body);
		vImgOne = (ImageView) getActivity().findViewById(R.id.hardwarePlan_one);
		vImgTwo = (ImageView) getActivity().findViewById(R.id.hardwarePlan_two);
		vImgThree = (ImageView) getActivity().findViewById(R.id.hardwarePlan_three);
		vImgFour = (ImageView) getActivity().findViewById(R.id.hardwarePlan_four);
	}

	@Override
	public void onSlideMenuSelected() {

	}

	@Override
	public void onSldeMenuUnSelected() {

	}

	/**
	 * 显示进度条
	 */
	private void showProgress() {
		vProgress.setVisibility(View.VISIBLE);
		// The body is GONE rather than INVISIBLE, so it takes no layout space while the panel
		// shows.
		vBody.setVisibility(View.GONE);
	}

	/**
	 * 隐藏进度条
	 */
	private void hideProgress() {
		vProgress.setVisibility(View.GONE);
		vBody.setVisibility(View.VISIBLE);
	}

	private void removeDelayMessage(int what) {
		if (mDelay.hasMessages(what)) {
			mDelay.removeMessages(what);
		}
	}

	private void setDelayMessage(int what, int time) {
		// Removing first means a repeated call restarts the delay instead of queueing a second
		// message.
		removeDelayMessage(what);
		mDelay.sendEmptyMessageDelayed(what, time);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 图片适配
	 * 
	 * @param initView
	 * @param width
	 * @param height
	 * @return
	 */
	private Bitmap bitmapFactory(Bitmap initView, int width, int height) {
		// ThumbnailUtils.extractThumbnail scales the bitmap and crops its centre to exactly width
		// by height.
		return ThumbnailUtils.extractThumbnail(initView, width, height);
	}

	private void initImg() {
		int width = ScreenSize.getWidthPx(getActivity());
		int height = ScreenSize.getHeightPx(getActivity());
		Resources res = getResources();
		mImgOne = BitmapFactory.decodeResource(res, R.drawable.hardware_one);
		if (mImgOne.getWidth() > width) {
			float diff = (float) width / mImgOne.getWidth();
			mImgOne = bitmapFactory(mImgOne, width, (int) (height * diff));
		}
		mImgTwo = BitmapFactory.decodeResource(res, R.drawable.hardware_two);
		if (mImgTwo.getWidth() > width) {
			float diff = (float) width / mImgTwo.getWidth();
			mImgTwo = bitmapFactory(mImgTwo, width, (int) (height * diff));
		}
		mImgThree = BitmapFactory.decodeResource(res,
				R.drawable.hardware_three);
		if (mImgThree.getWidth() > width) {
			float diff = (float) width / mImgThree.getWidth();
			mImgThree = bitmapFactory(mImgThree, width, (int) (height * diff));
		}
		mImgFour = BitmapFactory.decodeResource(res, R.drawable.hardware_four);
		if (mImgFour.getWidth() > width) {
			float diff = (float) width / mImgFour.getWidth();
			mImgFour = bitmapFactory(mImgFour, width, (int) (height * diff));
		}
	}

	private void destory() {
		// Removing the pending message keeps handleMessage from touching views after the view
		// hierarchy is torn down.
		removeDelayMessage(DELAYRUN_WHAT_INITIMG);
		if (mImgOne != null) {
			mImgOne = null;
		}
		if (mImgTwo != null) {
			mImgTwo = null;
		}
		if (mImgThree != null) {
			mImgThree = null;
		}
		if (mImgFour != null) {
			mImgFour = null;
		}
	}

	@Override
	public void onDestroyView() {
		// destory runs before super.onDestroyView, so the message is gone before the views are
		// released.
		destory();
		super.onDestroyView();
		System.gc();
	}

	/**
	 * 异步更新
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			switch (params[0]) {
			case ASYNCTASK_KEY_INITIMG:
				bundle.putInt("what", ASYNCTASK_KEY_INITIMG);
				initImg();
				break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Bundle result) {
			int what = -1;
			if (result.containsKey("what")) {
				what = result.getInt("what");
			}
			switch (what) {
			// Without the "what" put in doInBackground, what stays -1 and nothing is shown.
			case ASYNCTASK_KEY_INITIMG:
				hideProgress();
				if (vImgOne != null && mImgOne != null) {
					vImgOne.setImageBitmap(mImgOne);
				}
				if (vImgTwo != null && mImgTwo != null) {
					vImgTwo.setImageBitmap(mImgTwo);
				}
				if (vImgThree != null && mImgThree != null) {
					vImgThree.setImageBitmap(mImgThree);
				}
				if(vImgFour!=null && mImgFour!=null){
					vImgFour.setImageBitmap(mImgFour);
				}
				break;
			}
		}
	}
}
