package veltatia.salewell.mobile.pages.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Two screens side by side, each as wide as the pager: its direct children in the layout are
 * screen 0 (the page) and screen 1 (the panel to its right). Screen 1 is opened by the page
 * through snapToScreen; a swipe to the right on screen 1 brings screen 0 back. A horizontal drag
 * on screen 0 is left to the children (the module pager lives there).
 */
public class MovePager extends ViewGroup {

	private static final int SNAP_VELOCITY=600;		//滑动翻屏的最小速度(px/s)
	private static final int SNAP_DURATION=400;		//翻屏动画时长

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mCurScreen=0;
	private float mDownX,mDownY,mLastMotionX;
	private boolean isDragging=false;
	private ScreenMoveListener mScreenMoveListener=null;

	/**
	 * Told when a move to another screen has been decided: screenMoveLeft when screen 1 is
	 * being opened, screenMoveRight when screen 0 comes back.
	 */
	public interface ScreenMoveListener{
		void screenMoveLeft();
		void screenMoveRight();
	}

	public MovePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller=new Scroller(context);
		mTouchSlop=ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmScreenMoveListener(ScreenMoveListener listener){
		mScreenMoveListener=listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width=MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height=MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for(int i=0;i<getChildCount();i++){
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width=r-l;
		int childLeft=0;
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			child.layout(childLeft, 0, childLeft+width, b-t);
			childLeft+=width;
		}
		// A snap made before the first layout, or a new width, puts the current screen in view.
		if(mScroller.isFinished()){
			scrollTo(mCurScreen*width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if(mScroller.computeScrollOffset()){
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/*****************************************************
	 * 切换到指定屏
	 * @param whichScreen	0 页面, 1 右侧面板
	 * @param immediate		true 直接跳转, false 滑动过去
	 *****************************************************/
	public void snapToScreen(int whichScreen, boolean immediate){
		whichScreen=Math.max(0, Math.min(whichScreen, getChildCount()-1));
		int lastScreen=mCurScreen;
		mCurScreen=whichScreen;

		if(!mScroller.isFinished()){
			mScroller.abortAnimation();
		}
		int delta=whichScreen*getWidth()-getScrollX();
		if(immediate){
			scrollTo(whichScreen*getWidth(), 0);
		}else if(delta!=0){
			mScroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
			invalidate();
		}

		// The listener hears of the move as soon as it is decided, not when the animation ends.
		if(mScreenMoveListener!=null && lastScreen!=whichScreen){
			if(whichScreen>lastScreen){
				mScreenMoveListener.screenMoveLeft();
			}else{
				mScreenMoveListener.screenMoveRight();
			}
		}
	}

	private void snapToDestination(){
		int width=getWidth();
		snapToScreen(width>0?(getScrollX()+width/2)/width:mCurScreen, false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				mDownX=ev.getX();
				mDownY=ev.getY();
				mLastMotionX=mDownX;
				isDragging=!mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx=ev.getX()-mDownX;
				float dy=Math.abs(ev.getY()-mDownY);
				// Only a swipe to the right on screen 1 is taken from the children.
				if(!isDragging && mCurScreen>0 && dx>mTouchSlop && dx>dy){
					isDragging=true;
					mLastMotionX=ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isDragging=false;
				break;
		}
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// On screen 0 the pager takes no touches: screen 1 opens only through snapToScreen.
		if(ev.getAction()==MotionEvent.ACTION_DOWN && mCurScreen==0){
			return false;
		}
		if(mVelocityTracker==null){
			mVelocityTracker=VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				if(!mScroller.isFinished()){
					mScroller.abortAnimation();
				}
				mLastMotionX=ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				int deltaX=(int)(mLastMotionX-ev.getX());
				mLastMotionX=ev.getX();
				int maxX=(getChildCount()-1)*getWidth();
				int x=Math.max(0, Math.min(getScrollX()+deltaX, maxX));
				scrollTo(x, 0);
				break;
			case MotionEvent.ACTION_UP:
				mVelocityTracker.computeCurrentVelocity(1000);
				int velocityX=(int)mVelocityTracker.getXVelocity();
				if(velocityX>SNAP_VELOCITY && mCurScreen>0){
					snapToScreen(mCurScreen-1, false);
				}else if(velocityX<-SNAP_VELOCITY && mCurScreen<getChildCount()-1){
					snapToScreen(mCurScreen+1, false);
				}else{
					snapToDestination();
				}
				mVelocityTracker.recycle();
				mVelocityTracker=null;
				isDragging=false;
				break;
			case MotionEvent.ACTION_CANCEL:
				snapToDestination();
				mVelocityTracker.recycle();
				mVelocityTracker=null;
				isDragging=false;
				break;
		}
		return true;
	}
}
