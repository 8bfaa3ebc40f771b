/*
 * Shows a registration web page in a WebView, with a back button that just finishes the activity.
 * About 300 ms after start, either the thread in onCreate or a delayed message from onResume sends
 * message 1. The handler then shows a loading indicator and requests the page at most once per
 * instance. When progress reaches 100, the WebChromeClient sends message 2, which hides the
 * indicator. onDestroy destroys the WebView and nulls the handler, so later callbacks skip
 * sending.
 */
package veltatia.salewell.mobile.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import veltatia.salewell.mobile.pages.lib.Loading;

public class Register extends Activity {

	private WebView mWebView;
	private Button mBackLogin;
	/**
	 * Shared by every instance: true after onStop or onDestroy, false after onCreate or onResume.
	 * The handler and the delay thread check it before loading the page; hiding the indicator ignores it.
	 */
	public static Boolean isDestory = false;
	private Context mContext;
	private Loading mLoading = null;
	/**
	 * Set once the page request is issued, so the thread's message and a resumed delayed message
	 * cannot both load it.
	 */
	private boolean mPageRequested = false;
	/**
	 * Message 1 is acted on only while the static flag is false; message 2 always hides the
	 * indicator.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!isDestory || msg.what == 2) {
				if (msg.what == 1 && !mPageRequested) {
					appendLoading();
					if (!isDestory) {
						mPageRequested = true;
						mWebView.loadUrl("https://www.shop-register.example/reg_pad.php");
					}
				} else if (msg.what == 2) {
					removeLoading();
				}
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.reginster);
		isDestory = false;
		mContext = this;
		initView();
		setBackLoginText();
		mWebView.getSettings().setJavaScriptEnabled(true);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 不加载网络图片
		webSettings.setBlockNetworkImage(true);
		// 不保存密码和表单信息
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		// 不支持缩放
		webSettings.setSupportZoom(false);

		// Loading the URL here and returning true keeps every followed link inside this WebView.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// Only installs the progress listener; the page itself is requested later by message 1.
		loadUrl();
		// Copying mHandler into a local means the null check and the send use the same reference
		// even if releaseResources clears the field meanwhile.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isDestory) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message message = new Message();
					message.what = 1;
					Handler handler = mHandler;
					if (!isDestory && handler != null) {
						handler.sendMessage(message);
					}
				}
			}
		}).start();
	}

	private void initView() {
		mWebView = (WebView) findViewById(R.id.mwebview);
		mBackLogin = (Button) findViewById(R.id.register_back_login);
	}

	private void loadUrl() {
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 100 marks the page as loaded; the handler may already be null after
				// onDestroy.
				if (newProgress == 100) {
					Message message = new Message();
					message.what = 2;
					if (mHandler == null) {
						return;
					}
					mHandler.sendMessage(message);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	private void setBackLoginText() {
		mBackLogin.setText("返回登录");
		mBackLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isDestory = false;
		// Covers a stop before the first request; hasMessages(1) keeps a second delayed load from
		// being queued.
		if (!mPageRequested && mHandler != null && !mHandler.hasMessages(1)) {
			mHandler.sendEmptyMessageDelayed(1, 300);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Queued message 1 is ignored while stopped, and onResume requeues it.
		isDestory = true;
	}

	private void appendLoading() {
		// Dismisses any earlier indicator first, so only one is ever showing.
		removeLoading();
		mLoading = new Loading(mContext, mBackLogin);
		mLoading.setText("正在打开");
		mLoading.show();
	}

	private void removeLoading() {
		// instanceof is false for null, so this only guards against a missing indicator.
		if (mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}

	/**
	 * Sets the shared flag first so a pending thread or message will not touch the destroyed
	 * WebView.
	 */
	private void releaseResources() {
		isDestory = true;
		removeLoading();
		mWebView.destroy();
		mWebView = null;
		mBackLogin = null;
		mContext = null;
		mLoading = null;
		mHandler = null;
	}

	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}

}
