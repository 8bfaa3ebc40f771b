/*
 * Shows a full-screen, swipeable set of pictures whose file names and start index come from the
 * launching Intent. Start-up is staged: onResume posts a 500 ms delayed message to mDelay, whose
 * handler runs asyncTask to inflate one page view per name. That task's onPostExecute hands the
 * views to the adapter and selects the start page. Selecting a page whose ImageView is not yet
 * tagged as loaded schedules another delayed message, and the bitmap is decoded and shown when
 * that task posts back. The isHandler flag, cleared in onDestroy, turns every pending message,
 * task result and gesture into a no-op after teardown.
 */
package veltatia.salewell.mobile.pages.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import veltatia.salewell.mobile.libs.DatabaseHelper;
import veltatia.salewell.mobile.libs.ScreenSize;
import veltatia.salewell.mobile.pages.R;

/**
 * 图片浏览页面
 */
public class PictureView extends Activity {
	/**
	 * Extra key for the String array of picture file names, each resolved under the picture folder
	 * of DatabaseHelper._DB_PATH2.
	 */
	public final static String	PICTURE_NAMES_KEY		= "veltatia.salewell.mobile.pages.lib.PictureView.picture_name_key";
	/**
	 * Extra key for the index of the page to open first; a missing extra leaves it at 0.
	 */
	public final static String	PICTURE_INDEX_KEY		= "veltatia.salewell.mobile.pages.lib.PictureView.picture_index_key";
	/**
	 * Task codes passed as params[0] to asyncTask and echoed back in its result Bundle under
	 * "what".
	 */
	private final static int	ASYNCTASK_KEY_INITPAGER	= 0x00000001;
	private final static int	ASYNCTASK_KEY_LOADPACTURE	= 0x00000002;
	/**
	 * 用于延时加载的控制时间
	 */
	private final static int	DELAYRUN_TIME_INITPAGER	= 500;
	/**
	 * 用于延时加载的控制时间
	 */
	private final static int	DELAYRUN_TIME_LOADPACTURE	= 500;
	/**
	 * 用于延时加载的控制时间
	 */
	private final static int	DELAYRUN_TIME_DEFAULT	= 500;
	/**
	 * Message codes for mDelay, kept distinct so the init delay and the picture-load delay can be
	 * cancelled separately.
	 */
	private static final int	DELAYRUN_WHAT_INITPAGER	= 0;
	private static final int	DELAYRUN_WHAT_LOADPACTURE	= 1;
	/**
	 * 用于存放需要显示的图片
	 */
	private static Bitmap		mBitmap					= null;
	private GestureDetector		gestureDetector;
	/** ViewPager视图组件 */
	private ViewPager			viewPager;
	/** ViewPager适配器对象 */
	private GuidePageAdapter	mAdapter;
	/** 主视图 */
	private ViewGroup			main;
	/** 当前页及初始页索引 */
	private int					currPage				= 0, mIndex = 0;
	/** 用于存放各图片页的视图 */
	private ArrayList<View>		pageViews;
	/** 后台生成的图片页视图，在UI线程中赋给pageViews */
	private ArrayList<View>		loadedPageViews;
	private LayoutInflater		inflater;
	private String[]			mPicture;
	private Boolean				isHandler				= true;
	/**
	 * 加载进度条
	 */
	private RelativeLayout		lProgressRoot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set full screen
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Set no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// isHandler gates every callback, message and task below; releaseResources clears it so anything
		// still queued after teardown does nothing.
		isHandler = true;
		if (getIntent().hasExtra(PICTURE_NAMES_KEY)) {
			mPicture = getIntent().getStringArrayExtra(PICTURE_NAMES_KEY);
		}
		if (getIntent().hasExtra(PICTURE_INDEX_KEY)) {
			mIndex = getIntent().getIntExtra(PICTURE_INDEX_KEY, 0);
		}
		Log.e("PictureView", "onCreate " + mIndex);
		inflater = getLayoutInflater();
		main = (ViewGroup) inflater.inflate(R.layout.picture_view, null);
		gestureDetector = new GestureDetector(getApplication(),
				new MyOnGestureListener());
		viewPager = (ViewPager) main.findViewById(R.id.pictureView_pager);
		setContentView(main);
		lProgressRoot = (RelativeLayout) findViewById(R.id.PictureView_progressRoot);
		mAdapter = new GuidePageAdapter();
		// The adapter reports zero pages until the init task fills pageViews, so the pager starts
		// empty behind the progress overlay.
		viewPager.setAdapter(mAdapter);
		// 绑定回调
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());

		gestureDetector.setOnDoubleTapListener(new OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				// A double tap closes the viewer; the other tap callbacks return false so single
				// taps still reach the pager.
				if (isHandler) {
					finish();
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}
		});
		// Progress stays visible until a picture is shown by the task's onPostExecute.
		showProgress();
	}

	private void showProgress() {
		lProgressRoot.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		lProgressRoot.setVisibility(View.GONE);
	}

	private void removeDelayMessage(int what) {
		if (mDelay.hasMessages(what)) {
			mDelay.removeMessages(what);
		}
	}

	private void removeInitPagerDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_INITPAGER);
	}

	private void removeLoadPictureDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LOADPACTURE);
	}

	/**
	 * Any pending message with the same code is dropped first, so repeated calls restart the 500
	 * ms delay rather than queue several runs; e.g. three page swipes 200 ms apart lead to one
	 * load, 500 ms after the last swipe.
	 */
	private void setDelayMessage(int what, int time) {
		removeDelayMessage(what);
		mDelay.sendEmptyMessageDelayed(what, time);
	}

	private void setInitPagerDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_INITPAGER, DELAYRUN_TIME_INITPAGER);
	}

	private void setLoadPictureDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_LOADPACTURE, DELAYRUN_TIME_LOADPACTURE);
	}

	/**
	 * Runs on the AsyncTask worker thread and builds into loadedPageViews rather than pageViews,
	 * so the adapter only sees the list once onPostExecute assigns it on the UI thread.
	 */
	private void addViewPicture() {
		int pictureCount = mPicture.length;
		loadedPageViews = new ArrayList<View>(pictureCount);
		for (int i = 0; i < pictureCount; i++) {
			loadedPageViews.add(inflater.inflate(R.layout.picture_view_item, null));
		}
		// The inflater is not needed again, because the viewPager tag set before this task runs
		// keeps onResume from scheduling another init.
		inflater = null;
	}

	private void setDefaultPager() {
		// For a start index above 0, setCurrentItem fires onPageSelected, which schedules the
		// load; page 0 is already current, so no selection event comes and it is loaded directly.
		if (mIndex > 0) {
			viewPager.setCurrentItem(mIndex);
		} else {
			resetBackground(0);
		}
	}

	private void resetBackground(int curIndex) {
		setBackground(curIndex);
	}

	private void getBitmap(int index) {
		try {
			// The path is _DB_PATH2 followed by picture/ and the file name at this index.
			String path = new StringBuilder(String.valueOf(DatabaseHelper._DB_PATH2))
					.append("picture").append("/").append(mPicture[index])
					.toString();
			Log.e("getBitmap", "" + path);
			File mfile = new File(path);
			if (mfile.exists()) {// 若该文件存在
				// If decoding yields null, the getWidth call throws, the catch swallows it and
				// mBitmap stays null.
				mBitmap = BitmapFactory.decodeFile(path);
				int width = mBitmap.getWidth();
				int height = mBitmap.getHeight();
				int screenWidth = ScreenSize.getWidth(this);
				int screenHeight = ScreenSize.getHeight(this);
				// Each dimension is clamped to the screen; e.g. a 2000x1500 image on a 1080x1920
				// screen gives 1080x1500, and extractThumbnail scales and center-crops the decoded
				// image to exactly that size.
				int newWidth = width > screenWidth ? screenWidth : width;
				int newHeight = height > screenHeight ? screenHeight : height;
				Log.e("getBitmap", "width:" + width + " height:" + height
						+ " screenWidth:" + screenWidth + " screenHeight:"
						+ screenHeight);
				mBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory
						.decodeFile(path), newWidth, newHeight);
			} else {
				// A null mBitmap makes setBackground show the empty_photo placeholder.
				mBitmap = null;
				System.out.println("file not exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setBackground(int index) {
		ImageView view = (ImageView) pageViews.get(index).findViewById(
				R.id.picture_item);
		// A true tag marks a page whose picture is already shown, so it is not decoded twice;
		// placeholder pages get no tag and are retried on their next selection.
		if (view.getTag() == null || !(Boolean) view.getTag()) {
			getBitmap(index);
			if (mBitmap != null) {
				Log.e("setBackground", "" + index);
				view.setImageBitmap(mBitmap);
				view.setTag(true);
			} else {
				view.setImageResource(R.drawable.empty_photo);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("PictureView", "onResume");
		// The viewPager tag is set once the init message is handled, so returning to the activity
		// later does not rebuild the pages.
		if (isHandler && viewPager != null
				&& (viewPager.getTag() == null || !(Boolean) viewPager.getTag())) {
			removeInitPagerDelayMessage();
			setInitPagerDelayMessage();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!isHandler)
			return false;
		// When the detector consumes the event, as onFling does for a leftward fling on the last
		// page, the event is turned into ACTION_CANCEL before normal dispatch so the pager drops
		// its drag.
		if (gestureDetector != null && (gestureDetector.onTouchEvent(ev))) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 类：页面切换监听，当前页图片未加载时延时加载
	 */
	class GuidePageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			if (!isHandler)
				return;
			Log.e("GuidePageChangeListener", "GuidePageChangeListener " + arg0);
			currPage = arg0;
			ImageView view = (ImageView) pageViews.get(currPage).findViewById(
					R.id.picture_item);
			// Only pages not yet loaded show progress and restart the load delay; the load then
			// uses whatever currPage is when it runs.
			if (view.getTag() == null || !(Boolean) view.getTag()) {
				showProgress();
				removeLoadPictureDelayMessage();
				setLoadPictureDelayMessage();
			}
		}
	}

	/**
	 * 类：引导页Adapter类用来适配VIewPager
	 */
	class GuidePageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return null != pageViews ? pageViews.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Page views live in pageViews for the whole session; instantiating and destroying only
		 * attach and detach them from the pager.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}

	Handler	mDelay	= new Handler() {
						public void handleMessage(Message msg) {
							if (!isHandler)
								return;
							switch (msg.what) {
							case DELAYRUN_WHAT_INITPAGER:
								// The tag is set before the task starts so onResume will not
								// schedule a second init.
								viewPager.setTag(true);
								new asyncTask()
										.execute(ASYNCTASK_KEY_INITPAGER);
								break;
							case DELAYRUN_WHAT_LOADPACTURE:
								new asyncTask()
										.execute(ASYNCTASK_KEY_LOADPACTURE);
								break;
							}
						}
					};

	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		/**
		 *后台执行初始化工作，如生成各图片页视图
		 */
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (!isHandler)
				return bundle;
			switch (params[0]) {
			case ASYNCTASK_KEY_INITPAGER:
				Log.e("doInBackground", "ASYNCTASK_KEY_INITPAGER");
				bundle.putInt("what", ASYNCTASK_KEY_INITPAGER);
				addViewPicture();
				break;
			case ASYNCTASK_KEY_LOADPACTURE:
				// A load does no background work; decoding happens on the UI thread in
				// onPostExecute through resetBackground.
				bundle.putInt("what", ASYNCTASK_KEY_LOADPACTURE);
				break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (!isHandler)
				return;
			int what = -1;
			if (res.containsKey("what")) {
				what = res.getInt("what");
			}
			switch (what) {
			case ASYNCTASK_KEY_INITPAGER:
				Log.e("onPostExecute", "ASYNCTASK_KEY_INITPAGER");
				pageViews = loadedPageViews;
				mAdapter.notifyDataSetChanged();
				setDefaultPager();
				// With a start index above 0, progress stays up until that page's own load
				// finishes.
				if (mIndex == 0) {
					hideProgress();
				}
				break;
			case ASYNCTASK_KEY_LOADPACTURE:
				resetBackground(currPage);
				hideProgress();
				System.gc();
				break;
			}
		}
	}

	/**
	 * Consumes a fling only when the last page is current and the finger moved more than 150 px
	 * leftward; e.g. moving from x=600 to x=400 gives 200 and is consumed, while a rightward fling
	 * gives a negative value and is not.
	 */
	public class MyOnGestureListener extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if (!isHandler)
				return false;
			// 在最后一页向左滑动时消费该手势
			return pageViews != null && (currPage == pageViews.size() - 1)
					&& (e1.getX() - e2.getX()) > 150;
		}
	}

	private void releaseResources() {
		// Cleared first so any queued message, task result or touch that arrives during or after
		// teardown returns early.
		isHandler = false;
		// 释放相关的组件和变量
		gestureDetector = null;
		// pageViews is emptied before notifyDataSetChanged so the adapter then reports zero pages.
		recyclePageViews();
		mAdapter.notifyDataSetChanged();
		rceycleMbitmap();
		mAdapter = null;
		viewPager.removeAllViews();
		viewPager = null;
		main = null;
	}

	private void rceycleMbitmap() {
		// mBitmap is static, so this recycles the last bitmap that getBitmap produced.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
	}

	private void recyclePageViews() {
		if (pageViews != null) {
			pageViews.clear();
			pageViews = null;
		}
	}

	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}
}
