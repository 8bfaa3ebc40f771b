/*
 * Shows a fixed web page in a WebView, with a loading dialog and a button that closes the
 * activity. After onCreate sets up the WebView, a worker thread waits 300 ms and posts message 1.
 * The handler then shows the dialog and loads the page, and message 2, sent when progress reaches
 * 100, removes the dialog. The static isDestory flag is set in onStop and onDestroy; while it is
 * set, message 1 is dropped and marked in mLoadDropped, and onResume posts it again.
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

@SuppressWarnings("deprecation")
public class Forget extends Activity {

	private WebView mWebView;
	private Button mBackLogin;

	private Context mContext;
	/** 加载提示 */
	private Loading mLoading = null;

	/** 是否销毁当前activity */
	public static Boolean isDestory = false;

	/** 页面加载消息被丢弃，恢复时需要重新发送 */
	private volatile boolean mLoadDropped = false;

	/**
	 * Runs on the main thread: what 1 opens the page, what 2 dismisses the dialog, and any other
	 * value is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if(isDestory) {
				if (msg.what == 1) {
					mLoadDropped = true;
				}
				return;
			}
			if (msg.what == 1) {
				appendLoading();
				if(isDestory) {
					mLoadDropped = true;
					return;
				}
				mWebView.loadUrl("https://www.retail.example/s_forget.php");
			} else if (msg.what == 2) {
				// 销毁提示组件
				removeLoading();
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reginster);

		isDestory = false;
		
		mContext = Forget.this;

		initView();
		setBackLoginText();
		// 启用javascript
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 设置WebView
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setBlockNetworkImage(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(false);
		// 设置Web视图，链接在当前视图中打开
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each link is loaded in this same view, and returning true keeps navigation
				// inside the activity instead of passing the address to another app.
				view.loadUrl(url);
				return true;
			}
		});

		loadUrl();

		new Thread(new Runnable() {

			@Override
			public void run() {
				if(isDestory) {
					mLoadDropped = true;
					return;
				}
				try {
					// The short sleep delays the page load after onCreate. An interrupt is only
					// logged, and the message is still sent.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.what = 1;
				// 通知主线程显示提示并打开页面
				if(isDestory) {
					mLoadDropped = true;
					return;
				}
				
				// releaseResources sets the handler to null, so a message sent after destroy is skipped.
				if( mHandler != null ) {
					mHandler.sendMessage(message);
				}
				
			}
		}).start();

	}

	/**
	 * <p>
	 * Description:(初始化不同的视图view)
	 * </p>
	 * 
	 * 
	 */
	private void initView() {
		mWebView = (WebView) this.findViewById(R.id.mwebview);
		mBackLogin = (Button) this.findViewById(R.id.register_back_login);
	}

	private void loadUrl() {
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Only the final progress report, 100, posts the dismiss message, and only while
				// the activity is not stopped.
				if (!isDestory && newProgress == 100) {
					Message message = new Message();
					message.what = 2;
					// 告诉主线程移除提示信息
					if(isDestory) {
						return;
					}
					if( mHandler != null ) {
						mHandler.sendMessage(message);
					} else {
						return;
					}
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	/**
	 * <p>
	 * encription:(返回登录文字设置，样式修改)
	 * </p>
	 * 
	 * 
	 */
	private void setBackLoginText() {
		mBackLogin.setText("返回登录");
		mBackLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 恢复显示此Activity
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isDestory = false;
		// Resends a page-load message that was dropped while the activity was stopped, clearing
		// the mark first so it is sent only once.
		if (mLoadDropped && mHandler != null) {
			mLoadDropped = false;
			mHandler.sendEmptyMessage(1);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isDestory = true;
	}

	/**
	 * 添加提示组件
	 */
	private void appendLoading() {
		// Any earlier dialog is dismissed first so at most one is shown; the new one is anchored
		// to the back button.
		removeLoading();

		mLoading = new Loading(mContext, mBackLogin);
		mLoading.setText("正在打开");
		mLoading.show();
	}

	/**
	 * 销毁提示组件
	 */
	private void removeLoading() {
		if (mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}

	private void releaseResources() {
		// Setting the flag and nulling mHandler let the worker thread and the progress callback
		// skip sending after destroy.
		isDestory = true;
		mWebView = null;
		mBackLogin = null;
		mContext = null;
		mLoading = null;
		mHandler = null;
	}

	/**
	 * 销毁当前activity
	 */
	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}

	
}
