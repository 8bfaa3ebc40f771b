/*
 * Builds a confirm dialog entirely in code: no title bar, a white rounded panel with a centred
 * title, and a row of two equal-width buttons. Builder only stores the title, texts and listeners.
 * create() lays out the views and wires each button to call its listener with the dialog and
 * BUTTON_NEGATIVE or BUTTON_POSITIVE. A click does not close the dialog by itself.
 */
package veltatia.salewell.mobile.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 流程描述：操作确认对话框
 * 功能描述：一行标题，下方两个按钮。左边为操作(NegativeButton)，右边为退出(PositiveButton)；
 * 按钮的监听收到的是这个对话框，由监听自己关闭它。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Each create() builds a new dialog from the values held at that moment.
	 */
	public static class Builder {
		private Context mContext;
		private String mTitle;
		private String mNegativeText;
		private String mPositiveText;
		private DialogInterface.OnClickListener mNegativeListener;
		private DialogInterface.OnClickListener mPositiveListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		/**
		 * 操作按钮
		 */
		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		/**
		 * 退出按钮
		 */
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext);
			// Must come before setContentView, which create() calls last.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			float density = mContext.getResources().getDisplayMetrics().density;
			// Sizes are dp times density: at density 2.0 the padding is 32 px and the corner
			// radius 16 px.
			int padding = (int) (16 * density);

			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(padding, padding, padding, padding);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.parseColor("#ffffffff"));
			bg.setCornerRadius(8 * density);
			layout.setBackgroundDrawable(bg);

			TextView title = new TextView(mContext);
			// With no setTitle call, mTitle is null and the title shows empty.
			title.setText(mTitle);
			title.setTextColor(Color.parseColor("#ff333333"));
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			title.setGravity(Gravity.CENTER);
			title.setPadding(0, 0, 0, padding);
			layout.addView(title, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout buttons = new LinearLayout(mContext);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.addView(newButton(dialog, mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			buttons.addView(newButton(dialog, mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			layout.addView(buttons, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.setContentView(layout);
			return dialog;
		}

		private Button newButton(final CustomDialog dialog, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(mContext);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Called without a null check, so both button setters must have been called
					// before a click.
					listener.onClick(dialog, which);
				}
			});
			return button;
		}
	}
}
