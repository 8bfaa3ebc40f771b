/*
 * Tracks each drag in raw screen Y and divides the movement by OFFSET_RADIO. The result feeds
 * either the header's height (pull down at the top) or the footer's bottom padding (pull up at the
 * end). On release, each is compared with mPullHeight to start a request or fall back to zero.
 * mPullRefreshing and mPullLoading block a second request until the page calls stopRefresh or
 * stopLoadMore. Footer loading stays off until setPullLoadEnable(true).
 */
package veltatia.salewell.mobile.pages.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView with a pull-to-refresh header and a load-more footer, both built here. Pulling the
 * list down at its top past the header height asks for a refresh; tapping the footer, or pulling
 * the list up at its bottom past the same height, asks for more rows. The page answers through
 * IXListViewListener and ends the wait with stopRefresh / stopLoadMore.
 * The header is list position 0.
 */
public class XListView extends ListView {

	private static final float OFFSET_RADIO=1.8f;		//拉动距离与手指移动距离之比
	private static final int PULL_HEIGHT=60;				//触发刷新/加载的拉动高度(dp)

	private IXListViewListener mListViewListener=null;

	private LinearLayout mHeaderView;
	private LinearLayout mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;

	private LinearLayout mFooterView;
	private LinearLayout mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;

	/**
	 * The enable flags say whether a pull may start at all; the other two are true while a request
	 * the page was told of is running.
	 */
	private boolean mEnablePullRefresh=true;
	private boolean mPullRefreshing=false;
	private boolean mEnablePullLoad=false;
	private boolean mPullLoading=false;

	private int mPullHeight;
	/**
	 * -1 means no start point yet; set on down, cleared on release.
	 */
	private float mLastY=-1;

	/**
	 * onRefresh: the header was pulled and released; onLoadMore: the footer was tapped or pulled.
	 */
	public interface IXListViewListener{
		void onRefresh();
		void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The threshold in pixels, e.g. 60 dp at density 2.0 is 120 px; it is also the header
		// content's height.
		mPullHeight=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PULL_HEIGHT,
				context.getResources().getDisplayMetrics());

		// 下拉刷新头: its height grows with the pull, the content sits at its bottom.
		mHeaderView=new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.BOTTOM);
		// Height 0 hides the header until a pull sets a larger one.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent=new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.HORIZONTAL);
		mHeaderContent.setGravity(Gravity.CENTER);
		mHeaderProgress=new ProgressBar(context);
		mHeaderProgress.setVisibility(View.GONE);
		// The spinner is a square half the threshold, e.g. 60 px when it is 120 px.
		mHeaderContent.addView(mHeaderProgress, new LinearLayout.LayoutParams(mPullHeight/2, mPullHeight/2));
		LinearLayout texts=new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		mHeaderHint=newText(context, "下拉刷新");
		mHeaderTime=newText(context, "");
		mHeaderTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mHeaderTime.setVisibility(View.GONE);
		texts.addView(mHeaderHint);
		texts.addView(mHeaderTime);
		mHeaderContent.addView(texts);
		mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mPullHeight));
		// Not selectable and with no data, so the header at position 0 takes no item clicks.
		addHeaderView(mHeaderView, null, false);

		// 加载更多: the content is hidden when loading is off, so the footer takes no room.
		mFooterView=new LinearLayout(context);
		mFooterView.setOrientation(LinearLayout.VERTICAL);
		mFooterContent=new LinearLayout(context);
		mFooterContent.setOrientation(LinearLayout.HORIZONTAL);
		mFooterContent.setGravity(Gravity.CENTER);
		mFooterContent.setMinimumHeight(mPullHeight);
		mFooterProgress=new ProgressBar(context);
		mFooterProgress.setVisibility(View.GONE);
		mFooterContent.addView(mFooterProgress, new LinearLayout.LayoutParams(mPullHeight/2, mPullHeight/2));
		mFooterHint=newText(context, "查看更多");
		mFooterContent.addView(mFooterHint);
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.addView(mFooterContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addFooterView(mFooterView, null, false);
		setPullLoadEnable(false);
	}

	private TextView newText(Context context, String text){
		TextView tv=new TextView(context);
		tv.setText(text);
		tv.setTextColor(Color.parseColor("#ff666666"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	public void setXListViewListener(IXListViewListener listener){
		mListViewListener=listener;
	}

	/*****************************************************
	 * 是否允许下拉刷新
	 * @param enable
	 *****************************************************/
	public void setPullRefreshEnable(boolean enable){
		mEnablePullRefresh=enable;
		mHeaderContent.setVisibility(enable?View.VISIBLE:View.INVISIBLE);
		// Switching refresh off also ends a refresh under way and collapses the header.
		if(!enable){
			mPullRefreshing=false;
			setHeaderHeight(0);
		}
	}

	/*****************************************************
	 * 是否允许加载更多(显示底部"查看更多")
	 * @param enable
	 *****************************************************/
	public void setPullLoadEnable(boolean enable){
		mEnablePullLoad=enable;
		// Either way any load under way is dropped and the footer shows its idle state with no
		// extra padding.
		mPullLoading=false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText("查看更多");
		mFooterContent.setVisibility(enable?View.VISIBLE:View.GONE);
		setFooterPadding(0);
	}

	/*****************************************************
	 * 结束刷新
	 *****************************************************/
	public void stopRefresh(){
		// Does nothing unless a refresh is running, so extra calls change nothing.
		if(mPullRefreshing){
			mPullRefreshing=false;
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderHint.setText("下拉刷新");
			setHeaderHeight(0);
		}
	}

	/*****************************************************
	 * 结束加载更多
	 *****************************************************/
	public void stopLoadMore(){
		// Only text and spinner change; the pull padding was already reset on release.
		if(mPullLoading){
			mPullLoading=false;
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setText("查看更多");
		}
	}

	/*****************************************************
	 * 设置上次刷新时间
	 * @param time
	 *****************************************************/
	public void setRefreshTime(String time){
		mHeaderTime.setText("最近更新："+time);
		mHeaderTime.setVisibility(View.VISIBLE);
	}

	private void startRefresh(){
		mPullRefreshing=true;
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText("正在刷新...");
		// Holds the header at one content height while the page refreshes.
		setHeaderHeight(mPullHeight);
		if(mListViewListener!=null){
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore(){
		// Both the tap and the pull come through here, so a disabled or running load never reaches
		// onLoadMore twice.
		if(!mEnablePullLoad || mPullLoading){
			return;
		}
		mPullLoading=true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText("正在加载...");
		if(mListViewListener!=null){
			mListViewListener.onLoadMore();
		}
	}

	private int getHeaderHeight(){
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height){
		ViewGroup.LayoutParams lp=mHeaderView.getLayoutParams();
		// Clamped at 0 because -1 and -2 would be read as MATCH_PARENT and WRAP_CONTENT.
		lp.height=Math.max(0, height);
		mHeaderView.setLayoutParams(lp);
	}

	private void setFooterPadding(int bottom){
		mFooterView.setPadding(0, 0, 0, Math.max(0, bottom));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				mLastY=ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// With no down seen, the first move only sets the start point and yields deltaY 0.
				if(mLastY==-1){
					mLastY=ev.getRawY();
				}
				// Example: a 90 px move down gives 90 / 1.8 = 50, so the header grows by 50 px.
				float deltaY=(ev.getRawY()-mLastY)/OFFSET_RADIO;
				mLastY=ev.getRawY();
				if(mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition()==0
						&& (getHeaderHeight()>0 || deltaY>0)){
					// 下拉: the header follows the finger
					setHeaderHeight(getHeaderHeight()+(int)deltaY);
					mHeaderHint.setText(getHeaderHeight()>mPullHeight?"松开刷新数据":"下拉刷新");
					// Keeps the list pinned at the header while it grows, so the pull does not
					// scroll the rows.
					setSelection(0);
				}else if(mEnablePullLoad && !mPullLoading && getLastVisiblePosition()==getCount()-1
						&& (mFooterView.getPaddingBottom()>0 || deltaY<0)){
					// 上拉: the footer grows under the last row
					setFooterPadding(mFooterView.getPaddingBottom()-(int)deltaY);
					// deltaY is negative on an upward pull, so subtracting it adds padding, e.g.
					// -30 turns 0 into 30.
					mFooterHint.setText(mFooterView.getPaddingBottom()>mPullHeight?"松开载入更多":"查看更多");
				}
				break;
			default:
				// Any action besides down and move, such as up or cancel, ends the gesture.
				mLastY=-1;
				if(!mPullRefreshing && getHeaderHeight()>0){
					// With a 120 px threshold, a release at 130 px refreshes and one at 100 px
					// closes the header; a running refresh keeps its height.
					if(mEnablePullRefresh && getHeaderHeight()>mPullHeight){
						startRefresh();
					}else{
						setHeaderHeight(0);
					}
				}
				if(mFooterView.getPaddingBottom()>0){
					// Read before the reset, which would make the test false.
					boolean load=mFooterView.getPaddingBottom()>mPullHeight;
					setFooterPadding(0);
					if(load){
						startLoadMore();
					}
				}
				break;
		}
		// The list still handles every event, so ordinary scrolling runs alongside the pull.
		return super.onTouchEvent(ev);
	}
}
