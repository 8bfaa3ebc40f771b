/*
 * Static helpers for page logic. They read shared preferences for the days since the last upload
 * and first-visit flags, and UserAuth values for expiry and latest version with fallbacks. They
 * also query the PackageManager for whether a package is installed.
 */
package veltatia.salewell.mobile.pages.lib;

import android.content.Context;
import android.content.pm.PackageManager;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.SharedPreferenceUtil;
import veltatia.salewell.mobile.libs.ValidData;

public class PageFunction {

	/*****************************************************
	 * 计算距离上次同步数据的时间
	 * @param context
	 * @param merchantid	用户ID
	 * @return	距离上次同步成功多少天
	 *****************************************************/
	public static int getUnUploadDays(Context context, int merchantid){
		// 获取距离上次提交数据时效
		int days=0;
		// Falls back to the first-login date when the last-upload entry is missing or shorter than
		// 10 characters. Element 0 of Function.getTimeBetween is taken as the day count. The
		// result is 0 when neither date is usable or the difference is not positive.
		String lastDay="";
		SharedPreferenceUtil sp=new SharedPreferenceUtil(context);
		lastDay=sp.read("_SYSSETING_"+merchantid, null);

		// 无上次上传日期时改用首次登录日期
		if(lastDay==null || lastDay.isEmpty() || lastDay.length()<10){
			lastDay=sp.read("_SHARED_FIRST_LOGIN_DAY_"+merchantid, null);
		}

		// 计算时效
		if(lastDay!=null && !lastDay.isEmpty() && lastDay.length()>=10){
			int[] lastDays=Function.getTimeBetween(lastDay, Function.getDateTime(0,null));
			if(lastDays[0]>0){			// 相差天数大于0
				days=lastDays[0];
			}
		}
		return days;
	}
	
	public static Boolean getFirstVisit(Context context, String key){
		Boolean result=false;
		SharedPreferenceUtil sp=new SharedPreferenceUtil(context);
		
		// A missing key reads as 0, so any value other than 1 counts as a first visit.
		int isfirst=sp.read(key, 0);
		
		//首次访问
		if(isfirst != 1){		
			result=true;
		}
		return result;
	}
	
	/*****************************************************
	 * 计算距离系统过期设置时间
	 * @param context
	 * @param merchantid	用户ID
	 * @return	距离系统过期天数
	 *****************************************************/
	public static int getExpireDays(Context context, int merchantid){
		int expire=UserAuth.getExpireDays();
		// When the value's text fails ValidData.validDigits, 10000 is returned instead.
		if(!ValidData.validDigits(""+expire)){
			expire=10000;
		}
		return expire;
	}
	
	/*****************************************************
	 * 计算距离合作过期设置时间
	 * @param context
	 * @param merchantid	用户ID
	 * @return	距离合作过期天数
	 *****************************************************/
	public static int getValidExpireDays(Context context, int merchantid){
		int expire=UserAuth.getValidExpireDays();
		// When the value's text fails ValidData.validDigits, 0 is returned instead.
		if(!ValidData.validDigits(""+expire)){
			expire=0;
		}
		return expire;
	}

	/*****************************************************
	 * 返回是否有新的版本
	 * @param context
	 * @return	
	 *****************************************************/
	public static Boolean hasUpdateVersion(Context context){
		Boolean result=false;
		
		int v=UserAuth.getVersion();
		// Only a positive version greater than the installed version code counts as an update.
		if(v>0){
			if(v>Function.getVersionCode(context)){
				result=true;
			}
		}
		
		return result;
	}
	
	/*****************************************************
	 * 判断应用是否安装
	 * @param context
	 * @return	
	 *****************************************************/
	public static boolean appIsInstall(Context context, String packageName) {
		boolean appinstall = false;
		// A null or empty name returns false without querying.
		if(packageName!=null && !"".equals(packageName)){
			try {
				// Throws NameNotFoundException when the package is absent.
				// GET_UNINSTALLED_PACKAGES also matches packages uninstalled with their data kept.
				context.getPackageManager().getApplicationInfo(packageName,PackageManager.GET_UNINSTALLED_PACKAGES);
				appinstall = true;
			} catch (PackageManager.NameNotFoundException e) {
				appinstall = false;
			}
		}
	    
	    return appinstall;
	} 
	
	/*****************************************************
	 * 刷卡插件是否安装
	 * @param context
	 * @return	
	 *****************************************************/
	public static boolean leposAppIsInstall(Context context) {
		// Fixed package name of the card-swipe plugin.
		final String packageName = "com.yeahka.mach.android.openpos";
		return appIsInstall(context, packageName);
		
	} 
}
