package veltatia.salewell.mobile.pages.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal busy indicator: a spinner and one line of text on a dark rounded panel. It cannot be
 * cancelled by the user; the page that shows it removes it with dismiss().
 * The line set by setText or updateText is followed by running dots (".", "..", "...");
 * a line set by setFix is shown exactly as given.
 */
public class Loading {

	private static final int DOTS_DELAY=500;		//省略号刷新间隔

	private Dialog mDialog;
	private TextView mText;
	private String mLine="";
	private int mDots=0;
	private boolean isFix=false;
	private Handler mHandler=new Handler(Looper.getMainLooper());

	/**
	 * @param context	the page's activity
	 * @param anchor	the view whose action started the work; the dialog masks the whole window,
	 * 				so it needs nothing from the view
	 */
	public Loading(Context context, View anchor){
		float density=context.getResources().getDisplayMetrics().density;

		LinearLayout panel=new LinearLayout(context);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setGravity(Gravity.CENTER_VERTICAL);
		int padding=(int)(16*density);
		panel.setPadding(padding,padding,padding,padding);
		GradientDrawable bg=new GradientDrawable();
		bg.setColor(Color.parseColor("#cc000000"));
		bg.setCornerRadius(8*density);
		panel.setBackgroundDrawable(bg);

		ProgressBar progress=new ProgressBar(context);
		panel.addView(progress,new LinearLayout.LayoutParams((int)(32*density),(int)(32*density)));

		mText=new TextView(context);
		mText.setTextColor(Color.parseColor("#ffffffff"));
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		mText.setPadding((int)(12*density),0,0,0);
		panel.addView(mText,new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		mDialog=new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(panel);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/*****************************************************
	 * 设置提示文字(显示前)
	 * @param text
	 *****************************************************/
	public void setText(String text){
		// Trailing dots are dropped: the running dots replace them.
		mLine=(""+text).replaceAll("[.。…]+$", "");
		isFix=false;
		refresh();
	}

	/*****************************************************
	 * 显示中更新提示文字
	 * @param text
	 *****************************************************/
	public void updateText(String text){
		setText(text);
	}

	/*****************************************************
	 * 显示固定文字(无省略号动画)
	 * @param text
	 *****************************************************/
	public void setFix(String text){
		mLine=""+text;
		isFix=true;
		refresh();
	}

	public void show(){
		mDots=0;
		refresh();
		mDialog.show();
		mHandler.removeCallbacks(mDotsRun);
		mHandler.postDelayed(mDotsRun, DOTS_DELAY);
	}

	/**
	 * Closes the mask. Calling it again, or on a Loading never shown, does nothing.
	 */
	public void dismiss(){
		mHandler.removeCallbacks(mDotsRun);
		if(mDialog.isShowing()){
			mDialog.dismiss();
		}
	}

	private void refresh(){
		if(isFix){
			mText.setText(mLine);
		}else{
			StringBuilder s=new StringBuilder(mLine);
			for(int i=0;i<=mDots;i++){
				s.append('.');
			}
			mText.setText(s.toString());
		}
	}

	private Runnable mDotsRun=new Runnable(){
		@Override
		public void run() {
			if(mDialog.isShowing()){
				mDots=(mDots+1)%3;
				refresh();
				mHandler.postDelayed(this, DOTS_DELAY);
			}
		}
	};
}
