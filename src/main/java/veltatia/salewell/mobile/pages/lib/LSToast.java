/*
 * Shows short messages through one static Toast shared by all instances. A new message replaces
 * the visible text instead of queueing another toast. The constructor creates and styles the toast
 * on first use, or updates its text, then shows it. cancel hides it and clears the reference, so
 * the next message builds a fresh one.
 */
package veltatia.salewell.mobile.pages.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import veltatia.salewell.mobile.pages.R;

public class LSToast {

	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;//displays for a few seconds.
	public static final int LENGTH_LONG = Toast.LENGTH_LONG;//displays for several seconds.
	/**
	 * Static, so it outlives each LSToast and keeps the Context it was first made with.
	 */
	private static Toast mToast =null;

	public LSToast(Context context, String message,int duration) {
		// Any value other than the two constants falls back to LENGTH_SHORT.
		if(duration!=LENGTH_SHORT && duration!=LENGTH_LONG){
			duration=LENGTH_SHORT;
		}

		if(mToast !=null){//是否存在上一个消息提示
			LinearLayout toastView = (LinearLayout)mToast.getView();
			// The TextView added below becomes child index 1, after the view that makeText
			// created.
			TextView msgView=(TextView)toastView.getChildAt(1);
			msgView.setText(message);
		}else{//不存在则从新初始
			// The text passed to makeText is null, so the default view stays empty and the added
			// TextView shows the message.
			mToast =Toast.makeText(context,null, duration);
			LinearLayout toastView = (LinearLayout)mToast.getView();
			toastView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lstoast_bg));
			toastView.setOrientation(LinearLayout.HORIZONTAL);
			toastView.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams lps=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lps.setMargins(10,0,10,0);
			toastView.setLayoutParams(lps);

			TextView msgView=new TextView(context);
			msgView.setLayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
					)
			);
			msgView.setGravity(Gravity.CENTER);
			msgView.setTextColor(Color.parseColor("#ffffffff"));
			msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			msgView.setPadding(0,0,0,0);
			msgView.setBackgroundColor(Color.parseColor("#00ffffff"));
			msgView.setText(message);
			toastView.addView(msgView);

			// Centered, then moved 240 pixels up.
			mToast.setGravity(Gravity.CENTER,	0,-240);
		}
		mToast.show();
	}

	public void cancel(){
		if(mToast !=null && (mToast instanceof Toast)){
			mToast.cancel();
		}
		// Clearing the reference makes the next constructor call build and style a new toast.
		mToast =null;
	}
}
