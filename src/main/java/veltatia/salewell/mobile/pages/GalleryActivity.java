/*
 * Shows a full-screen Gallery of pictures without a title bar, opened at the index passed in the
 * "position" extra. The adapter is built once from the shared picture path array and that index.
 * The Activity then registers itself with AppManager, and onDestroy drops its view and adapter
 * references before asking AppManager to finish it.
 */
package veltatia.salewell.mobile.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Gallery;

import veltatia.salewell.mobile.pages.lib.AppManager;

/**
 * 流程描述：首页-浏览图片
 */
@SuppressLint("NewApi") public class GalleryActivity extends Activity {

	private Gallery mGallery = null;		// 定义Gallery控件
	private GalleryAdapter galleryAdapter = null;		// 定义适配器类
	private Context ctx = null;		// 定义上下文对象
	private int flag = -1;		// 定义标签
	private AppManager appManager = null;	//  定义管理Activity的类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android rejects window features requested
		// after content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery);
		ctx = getApplicationContext();
		Intent intent = this.getIntent();
		// A missing extra leaves flag at -1, which the adapter treats as having no starting
		// picture.
		flag = intent.getIntExtra("position", -1);		// 获得标签值
		mGallery = (Gallery) findViewById(R.id.gallery);
		mGallery.setLeft(20);
		mGallery.setAdapter(getInstanceOfAdapter());		// 获得一个适配器
		// The passed position is selected, so the first view the adapter builds is that one.
		mGallery.setSelection(flag);
		// 清理内存
		Runtime.getRuntime().freeMemory();
		System.gc();
		// 将此Activity添加到管理堆栈中，确保软件退出前内存与系统清理干净
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	// 获得一个适配器类的对象
	private GalleryAdapter getInstanceOfAdapter(){
		if (null == galleryAdapter) {
			// The adapter is created lazily, so repeated calls return the same one; it uses ctx,
			// so this must run after onCreate assigns it.
			galleryAdapter = new GalleryAdapter(ctx, ViewPicture.object, flag);
		}
		return galleryAdapter;
	}

	// 删除所有对象
	@Override
	protected void onDestroy() {
		super.onDestroy();
		galleryAdapter = null;
		mGallery = null;
		// 干掉此Activity，并从管理堆栈中移除
		appManager.finishActivity(this);
		System.gc();
		Runtime.getRuntime().freeMemory();
	}

	// 监听按键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			System.out.println("xxxxxxxxxxxxxxxxxxxfff"); 
			Log.e("xx", "xxxxxxxxxxxxxxxxxxxfff");
			// 清理内存
			System.gc();
			Runtime.getRuntime().freeMemory();
			// Back finishes the Activity and returns true so the default back handling does not
			// also run; other keys go to the superclass.
			finish();
			return true;
		} 
		return super.onKeyDown(keyCode, event); 
	}
}
