package veltatia.salewell.mobile.pages.lib;

import android.app.Activity;

import java.util.Stack;

/**
 * Stack of the open activities. Pages add themselves in onCreate and take themselves off in
 * onDestroy or just before they finish.
 */
public class AppManager {

	private static Stack<Activity> mActivityStack=new Stack<Activity>();
	private static AppManager mInstance=null;

	private AppManager(){
	}

	/*****************************************************
	 * 单一实例
	 * @return	全局的AppManager
	 *****************************************************/
	public static AppManager getAppManager(){
		if(mInstance==null){
			mInstance=new AppManager();
		}
		return mInstance;
	}

	/*****************************************************
	 * 添加Activity到堆栈
	 * @param activity
	 *****************************************************/
	public void addActivity(Activity activity){
		mActivityStack.add(activity);
	}

	/*****************************************************
	 * 从堆栈移除并结束指定的Activity
	 * @param activity
	 *****************************************************/
	public void finishActivity(Activity activity){
		mActivityStack.remove(activity);
		// Called from onDestroy as well, where the activity is already finishing.
		if(!activity.isFinishing()){
			activity.finish();
		}
	}
}
