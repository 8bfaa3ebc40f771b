/*
 * Fragment that draws the shared title bar: it inflates the title bar layout, reads module, page
 * and class values from the host activity's intent, then sets which of the logo, back and filter
 * controls are visible and what the title text is. The values are read in onActivityCreated, and
 * the views are looked up through the activity, so the inflated bar must already be in the
 * activity's hierarchy. initTitleBar is public and can be called again with other values. A click
 * on the back button either goes to a listener registered by the host (for the "ProductPricing"
 * class) or finishes the activity.
 */
package veltatia.salewell.mobile.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import veltatia.salewell.mobile.inc.UserAuth;

public class TitleBar extends Fragment {
	/**
	 * -1 means no module, so initTitleBar falls back to choosing by class name; any value of 0 or
	 * more takes a title from Main.getModuleTitles.
	 */
	private int mModule = -1;// 模块标识
	private int mPage = 0;// 页码
	/**
	 * Stays null unless the intent carries the class key; the value is trimmed, so "Login " still
	 * matches "Login".
	 */
	private String mClass = null;// 类名

	// 控件
	private ImageView vLogo;// logo
	private ImageButton vBack;// 后退按钮
	/**
	 * Only this button gets a click listener; the vBack image is shown and hidden together with
	 * it.
	 */
	private Button vBackButton;
	private TextView vTitle;// 标题
	private ImageButton vFilter;// 过滤按钮

	// 实例
	public OnTitleBarItemClickListener mTitleVarItemClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.title_bar, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 参数
		if (getActivity().getIntent().hasExtra(
				Main.class.getName() + ".module_key")) {
			mModule = getActivity().getIntent().getIntExtra(
					Main.class.getName() + ".module_key", mModule);
		}
		if (getActivity().getIntent().hasExtra(
				Main.class.getName() + ".page_key")) {
			mPage = getActivity().getIntent().getIntExtra(
					Main.class.getName() + ".page_key", mPage);
		}
		if (getActivity().getIntent().hasExtra(
				Main.class.getName() + ".class_key")) {
			mClass = getActivity().getIntent()
					.getStringExtra(Main.class.getName() + ".class_key")
					.toString().trim();
		}

		// 控件
		initView();

		// 显示内容
		initTitleBar(mModule, mPage, mClass);
	}

	private void initView() {
		vLogo = (ImageView) getActivity().findViewById(R.id.titlebar_logo);
		vBack = (ImageButton) getActivity().findViewById(R.id.titlebar_back);
		vBackButton = (Button) getActivity().findViewById(
				R.id.titlebar_back_button);
		vTitle = (TextView) getActivity().findViewById(R.id.titlebar_title);
		vFilter = (ImageButton) getActivity().findViewById(
				R.id.titlebar_filter);

		// The filter starts hidden, so branches of initTitleBar that do not touch the filter leave
		// it hidden.
		hideFilterButton();

		vBackButton.setOnClickListener(new Clicks());
	}

	private void showLogo() {
		vLogo.setVisibility(Button.VISIBLE);
	}

	private void hideLogo() {
		vLogo.setVisibility(Button.GONE);
	}

	private void showBackButton() {
		vBack.setVisibility(ImageButton.VISIBLE);
		vBackButton.setVisibility(Button.VISIBLE);
	}

	private void hideBackButton() {
		vBack.setVisibility(ImageButton.GONE);
		vBackButton.setVisibility(Button.GONE);
	}

	private void showFilterButton() {
		vFilter.setVisibility(ImageButton.VISIBLE);
	}

	private void hideFilterButton() {
		vFilter.setVisibility(ImageButton.GONE);
	}

	/**
	 * Visibility is chosen by module first and by class name only when the module is not 0 to 5;
	 * an unmatched or null class leaves the state set by initView. Module 0 shows the filter only
	 * on a nonzero page, e.g. page 0 hides it and page 2 shows it.
	 */
	public void initTitleBar(int module, int page, String mclass) {
		if (module == 0) {
			hideLogo();
			showBackButton();

			if (page == 0)
				hideFilterButton();
			else
				showFilterButton();
		} else if (module == 2 || module == 1 || module == 3 || module == 4
				|| module == 5) {
			hideLogo();
			showBackButton();

			hideFilterButton();
		} else {
			if (mclass != null) {
				if (mclass.equals("Login")) {
					hideLogo();
					hideBackButton();
					hideFilterButton();
				} else if (mclass.equals("Index")) {
					showLogo();
					hideBackButton();
					hideFilterButton();

				} else if(mclass.equals("ProductPricing")){
					hideLogo();
					showBackButton();
					hideFilterButton();
				} else if(mclass.equals("HistoryRecord")){
					hideLogo();
					showBackButton();
					hideFilterButton();
				} else if(mclass.equals("PurDetails")){
					hideLogo();
					showBackButton();
					hideFilterButton();
				} else if(mclass.equals("RestoreList")){
					hideLogo();
					showBackButton();
					hideFilterButton();
				} else if(mclass.equals("Index")){
					hideLogo();
					showBackButton();
					hideFilterButton();
				} else if(mclass.equals("TakeOrder")){
					hideLogo();
					showBackButton();
					hideFilterButton();
				}
			}

		}

		// As with visibility, a module of 0 or more wins over the class name; with module -1 and
		// an unlisted class such as "HistoryRecord" the title stays empty.
		String title = "";
		if (mclass != null) {
			if (module >= 0) {
				int titles = Main.getModuleTitles(module);
				title = getActivity().getResources().getString(titles);
			} else if (mclass.equals("Login")) {
				title = getActivity().getResources().getString(
						R.string.title_activity_login);
			} else if (mclass.equals("Index")) {
				// The store name from the login info is used when present; a missing key or a
				// blank name falls through to the company_def string.
				if (UserAuth.validLogin()) {
					Bundle loginInfo = UserAuth.getLoginInfo();
					if (loginInfo.containsKey("storename")) {
						title = title + loginInfo.getString("storename");
						title = title.trim();
					} else
						title = "";
				}
				if (title.length() <= 0)
					title = getActivity().getResources().getString(
							R.string.company_def);
			}else if(mclass.equals("ProductPricing")){
				title = getActivity().getResources().getString(
						R.string.title_activity_product_manager);
					
			}else if(mclass.equals("TakeOrder")){
				title = getActivity().getResources().getString(
						R.string.module_sales_title);
			}

		} else if (module >= 0) {
			int titles = Main.getModuleTitles(module);
			title = getActivity().getResources().getString(titles);
		}

		// Titles longer than seven characters are cut to seven plus "...", e.g. "ABCDEFGHIJ" shows
		// as "ABCDEFG...".
		vTitle.setText(title.length() > 7 ? title.substring(0, 7) + "..."
				: title);

	}

	/**
	 * Must be called before a back click on a "ProductPricing" bar, because that click calls this
	 * listener.
	 */
	public void setTitleBarItemClickListener(
			OnTitleBarItemClickListener listener) {
		mTitleVarItemClickListener = listener;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_back_button:
				// For "ProductPricing" the host decides what back does; every other class simply
				// finishes the activity.
				if (mClass != null && mClass.equals("ProductPricing")) {
					mTitleVarItemClickListener.onBackClick();
				} else
					getActivity().finish();

				// On module 0 page 0 the back button also opens Index as this screen closes.
				if (mModule == 0 && mPage == 0) {
					getActivity().finish();
					System.out.println("xxx");
					Intent mIntent = new Intent();
					mIntent.setClass(getActivity(), Index.class);
					startActivity(mIntent);
				}
				break;
			}
		};

	}

	/**
	 * Lets the host handle the back button itself; it is only used when the class is
	 * "ProductPricing".
	 */
	public static interface OnTitleBarItemClickListener {
		public void onBackClick();
	}
}
