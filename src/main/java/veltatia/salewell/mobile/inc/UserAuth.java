/*
 * Keeps the signed-in session as static fields for the whole app: the login bundle, the login
 * flag, the payment result bundle, the return authorisation code, the stocktake number, store
 * version and state, and expiry day counts. setLogin first resets the session through initValue
 * and only marks it logged in when the bundle carries user, merchant and store ids; validToLogin
 * and loginOut send the user to the Login screen when needed. initValue and clearLogin reset
 * overlapping but different sets of fields, and the printer warning and shared login flags are
 * left unchanged by both.
 */
package veltatia.salewell.mobile.inc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import veltatia.salewell.mobile.pages.Login;

/**
 * Subclasses Application, yet every field and method is static, so the state is shared across the
 * process no matter which instance exists.
 */
public class UserAuth extends Application {
	//是否登录
	private static Boolean  loginStatus	= false ;
	//解锁密码：商品进货单验证
	private static String	unLockPass	= "";
	//退货授权号
	private static String   purchasemd5 = "";
	//登录信息
	private static Bundle  	loginInfo	= new Bundle();
	//乐刷支付返回信息
	private static Bundle  	leshuaInfo	= new Bundle();
	//盘点单号
	private static int		mPcppNum	= -1;
	//商店版本信息
	private static int		version		= 0;
	
	//商店版本状态
	private static int		versionState= 0;
	
	//商店版本终止天数
	private static int		expireDays	= 10000;
	
	//商店版本操作终止天数
	private static int		validExpireDays	= 0;
	
	//是否提示打印机
	private static Boolean warnPrinter	= true;
	
	private static Boolean shareLoginState = false;
	/**
	 * Referer value that validToLogin(Context, Bundle) compares against after trimming.
	 */
	public final static String REFERER_YEAHKA = "yeahka";
	
	/**
	 * Leaves loginInfo, warnPrinter and shareLoginState untouched; the expiry days go back to
	 * 10000 and the valid expiry days to 0.
	 */
	public static void initValue(){
		setLoginStatus(false);
		setUnClockPass("");
		setPurchaseMd5("");
		cleanLeShuaInfo();
		setPcppNum(-1);
		clearVersion();
		resetExpireDays();
		resetValidExpireDays();
	}
	
	//登录
	public static Boolean setLogin(Bundle b){
		// Resetting first means a bundle without the required keys returns false and leaves the
		// status false, while the previous loginInfo stays in place.
		initValue();
		// b must not be null; a bundle that passes is stored by reference, not copied.
		if(b.containsKey("user") && b.containsKey("merchantid") && b.containsKey("storeid")){
			loginInfo = b;
			setLoginStatus(true);
		}
		return validLogin();
	}
	
	//是否登录
	public static Boolean validLogin(){
		return loginStatus;
	}
	
	public static void validToLogin(Context ctx){
		if(!loginStatus){
			toLogin(ctx);
		}
	}
	
	public static void validToLogin(Context ctx, Bundle bundle){
		//登录来源
		String referer = "";
		// A referer of " yeahka " still matches after the trim.
		if(null != bundle && bundle.containsKey("referer")){
			referer = bundle.getString("referer").trim();
		}
		// For that referer, any current session is dropped and the incoming bundle is passed on to
		// Login; any other case only redirects when not logged in.
		if(null != bundle && referer.equals(REFERER_YEAHKA)){
			clearLogin();
			toLogin(ctx, bundle);
		}else{
			validToLogin(ctx);
		}
	}
	
	//设置登录状态
	public static void setLoginStatus(Boolean status){
		loginStatus = status;
	}
	
	//设置解锁密码
	public static void setUnClockPass(String pass){
		unLockPass = pass;
	}
	
	public static Bundle getLoginInfo(){
		return loginInfo;
	}
	
	//获取解锁密码
	public static String getUnClockPass(){
		return unLockPass;
	}
	
	public static void toLogin(Context ctx){
		// Login reads this extra key with the value "Login".
		ctx.startActivity(new Intent(ctx,Login.class).putExtra("veltatia.salewell.mobile.pages.Main.class_key", "Login"));
	}
	
	public static void toLogin(Context ctx, Bundle bundle){
		// Copies every extra from bundle into the intent before the class key is added, so a
		// bundle entry under that key is overwritten.
		Intent intent = new Intent(ctx, Login.class).putExtras(bundle);
		intent.putExtra("veltatia.salewell.mobile.pages.Main.class_key", "Login");
		ctx.startActivity(intent);
	}
	
	public static void loginOut(Context ctx){
		clearLogin();
		toLogin(ctx);
	}
	
	public static void clearLogin(){
		// Clearing in place also empties the bundle that was passed to setLogin, since that same
		// object was stored.
		if(null != loginInfo){
			loginInfo.clear();
		}
		// Unlike initValue, this keeps the unlock password, stocktake number and valid expiry
		// days.
		loginInfo = new Bundle();
		setLoginStatus(false);
		cleanLeShuaInfo();
		setPurchaseMd5("");
		clearVersion();
		resetExpireDays();
	}
	
	public static void setLeshuaInfo(Bundle b){
		leshuaInfo = b;	
	}
	
	public static Bundle getLeshuaInfo(){
		return leshuaInfo;
	}
	
	public static Boolean validLeShuaInfo(){
		// Only a true Boolean under "status" counts, so a String "true" or a missing key returns
		// false.
		if(leshuaInfo.containsKey("status") && 
				leshuaInfo.get("status") instanceof Boolean && 
				leshuaInfo.getBoolean("status")){
			return true;
		}else{
			return false;
		}
	}
	
	public static void cleanLeShuaInfo() {
		// Empties the stored bundle in place, which also empties the caller's bundle given to
		// setLeshuaInfo.
		leshuaInfo.clear();
	}
	
	public static void setPurchaseMd5(String code) {
		purchasemd5 = code;
	}

	public static String getPurchaseMd5() {
		return purchasemd5;
	}
	
	public static void setPcppNum(int num){
		mPcppNum = num;
	}
	
	public static int  getPcppNum(){
		return mPcppNum;
	}
	
	public static void setVersion(int vsion){
		version = vsion;
	}
	
	public static void setVersionState(int state){
		versionState = state;
	}
	
	public static int  getVersion(){
		return version;
	}
	
	public static int  getVersionState(){
		return versionState;
	}
	
	public static void clearVersion(){
		setVersion(0);//初始化商店版本
		setVersionState(0);//初始化商店版本状态
	}
	
	public static void setExpireDays(int days){
		expireDays = days;
	}
	
	public static void setValidExpireDays(int days){
		validExpireDays = days;
	}
	
	public static int  getExpireDays(){
		return expireDays;
	}
	
	public static int  getValidExpireDays(){
		return validExpireDays;
	}
	
	/**
	 * 10000 is the value restored after logout or re-login.
	 */
	public static void resetExpireDays(){
		setExpireDays(10000);
	}
	
	public static void resetValidExpireDays(){
		setValidExpireDays(0);
	}
	
	public static Boolean isWarnPrinter(){
		return warnPrinter;
	}
	
	/**
	 * Neither initValue nor clearLogin touches this flag, so it holds across logins until
	 * reopened.
	 */
	public static void closeWarnPrinter(){
		setWarnPrinter(false);
	}
	
	public static void openWarnPrinter(){
		setWarnPrinter(true);
	}
	
	private static void setWarnPrinter(Boolean flag){
		warnPrinter = flag;
	}
	
	/**
	 * Never reset by initValue or clearLogin, so the flag persists until set again.
	 */
	public static void setShareLoginState(Boolean status){
		shareLoginState = status;
	}
	
	public static Boolean getShareLoginState(){
		return shareLoginState;
	}
}
