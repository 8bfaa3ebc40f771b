/*
 * Static helpers with one piece of shared state, sLastToast. getDateTime formats the clock; its
 * compact form (type 3) feeds the order number, member number and shift label. getSignP turns a
 * parameter map into brace-wrapped text. getSign hashes that text with an action and key, getP
 * URL-encodes it, and the getHttpGet*Url methods join action, parameters and signature into a
 * request URL. The getPay*Sign methods hash fixed, alphabetically ordered field lists. The rest
 * shows toasts, hides the soft keyboard, reads package version data and builds clock-derived
 * mobile and password strings.
 */
package veltatia.salewell.mobile.libs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 工具函数类
 *
 */
public class Function {
	
	/**
	 * 获取日期时间字符串
	 * @param type  格式类型
	 * @param cal   日历对象
	 * @return
	 */
	public static  String getDateTime(int type,Calendar cal) {
		String time = "";
		// A null calendar means the current time, so callers can pass null for "now".
		Calendar temp = cal!=null?cal:Calendar.getInstance();
		int y = temp.get(Calendar.YEAR);
		int month = temp.get(Calendar.MONTH)+1;
		// Each field below the year is zero-padded to two digits, so month 3 becomes "03" and
		// every format has a fixed width.
		String m = (month<10?"0":"")+month;
		int day = temp.get(Calendar.DAY_OF_MONTH);
		String d = (day<10?"0":"")+day;
		int hour = temp.get(Calendar.HOUR_OF_DAY);
		String h = (hour<10?"0":"")+hour;
		int i = temp.get(Calendar.MINUTE)<10?temp.get(Calendar.MINUTE):temp.get(Calendar.MINUTE);
		String min = (temp.get(Calendar.MINUTE)<10?"0":"")+i;
		int s = temp.get(Calendar.SECOND)<10?temp.get(Calendar.SECOND):temp.get(Calendar.SECOND);
		String sec = (temp.get(Calendar.SECOND)<10?"0":"")+s;
		// Type 0 gives yyyy-MM-dd HH:mm:ss, 1 gives yyyy-MM-dd, 2 gives yyyyMMdd, 3 gives the
		// 14-digit yyyyMMddHHmmss and 4 gives HHmmss.
		switch(type){
			case 0:
				time = y+"-"+m+"-"+d+" "+h+":"+min+":"+sec;
				break;
			case 1:
				time = y+"-"+m+"-"+d;
				break;
			case 2:
				time = y+""+m+""+d;
				break;
			case 3:
				time = y+""+m+""+d+h+min+sec;
				break;
			case 4:
				time = h+min+sec;
				break;
		}
		// Any other type leaves time empty, so the caller gets "".
		return time;
	}
	
	/**
	 * 获取指定长度的随机数字符串
	 * @param length
	 * @return
	 */
	public static  String getRandomNumbers(int length){
		// Each position is an independent digit 0–9, so leading zeros are possible; a length of
		// zero or less returns "".
		String numbers = "";
		Random rd = new Random();
		for(int i=1;i<=length;i++){
			numbers += rd.nextInt(10);
		}
		return numbers;
	}
	
	/**
	 * 生成订单号
	 * @param merchant   商家编号
	 * @param storeid    门店编号
	 * @return String
	 */
	@SuppressWarnings("unused")
	public static String getOrderNo(String merchant,int storeid){
		// The result is the 14-digit timestamp followed by 6 random digits, 20 characters in all;
		// merchant and storeid do not enter it, so two calls in the same second differ only in the
		// random tail.
		String orderno = "";
		String time = getDateTime(3,null);
		String randNumbers = getRandomNumbers(6);
		orderno = time+randNumbers;
		return orderno;
	}
	
	/**
	 * 生成会员卡号
	 * @param merchant
	 * @param storeid
	 * @return
	 */
	@SuppressWarnings("unused")
	public static  String getMemNo(String merchant,int storeid){
		// Only the 14-digit timestamp is used, so every call within the same second returns the
		// same number.
		String memno = "";
		String time = getDateTime(3,null);
		memno = time;
		return memno;
	}
	
	/**
	 * 返回当前班次
	 * @return
	 */
	public static String getShiftNo(){
		String shiftno = "早班";
		String time = getDateTime(3,null);
		if(time.length()>10){
			// Characters 8–9 of yyyyMMddHHmmss are the hour; from 13:00 on the label switches to
			// the second shift, and before that the default stays.
			String min = time.substring(8,10);
			if(Integer.valueOf(min)>12){
				shiftno = "晚班";
			}
		}
		return shiftno;
	}
	
	/**
	 * 计算两个日期间的天小时分秒差值
	 * @param d1
	 * @param d2
	 * @return int[]
	 */
	@SuppressLint("SimpleDateFormat")
	public static int[] getTimeBetween(String d1,String d2){
		// The four parts start at zero and are returned unchanged when either string is null,
		// shorter than 8 characters or fails to parse.
		int day = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int t[] = {day,hour,minute,second};
		if(d1 instanceof String && d1.length()>=8 && d2 instanceof String && d2.length()>=8){
			// Both inputs must match yyyy-MM-dd HH:mm:ss; a date-only string passes the length
			// check but throws ParseException here.
			SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date begin;
			try {
				begin = dfs.parse(d1);
				Date end = dfs.parse(d2);
				// For example, 90061 seconds splits into 1 day, 1 hour (3661/3600), 1 minute
				// (61/60) and 1 second; if d2 is earlier than d1, every part comes out negative.
				long between = (end.getTime()-begin.getTime())/1000;//除1000转换成秒
				day = (int) (between/(24*3600));
				hour = (int) (between % (24*3600)/3600);
				minute = (int) (between%3600/60);
				second = (int) (between%60);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// On a parse failure the zeros set above are copied back, so the caller cannot tell a
			// failure from two equal times.
			t[0] = day;
			t[1] = hour;
			t[2] = minute;
			t[3] = second;
		}
		return t;
	}
	
	/**
	 * 生成请求签名
	 * @param act
	 * @param map
	 * @return
	 */
	public static String getSign(String act,Map<String,Object> map){
		// The signature covers the same brace-wrapped text that getP encodes, so the map must not
		// change between the two calls or the signed text will differ from the sent one.
		String p = getSignP(map);
		// The text is hashed with MD5 before it is URL-encoded.
		String urlQuery = "act="+act+"&p="+p+"&key=YOUR_SIGN_KEY";
		String sign = MD5.md5(urlQuery);
		return sign;
	}
	
	/**
	 * 生成请求参数
	 * @param map
	 * @return String
	 */
	public static String getSignP(Map<String,Object> map){
		String p = "";
		// Pairs follow the map's own iteration order, so the same logical map can produce
		// different text from different Map implementations.
		Set<String> set = map.keySet();
		for(String i : set){
			if(p.length()>0){
				p += ",";
			}
			p += "\""+i+"\":";
			// Integers are written bare and every other value goes in quotes through its string
			// form, so null becomes "null"; for a=1 and b=x the output is {"a":1,"b":"x"}, and an
			// empty map gives {}.
			if(map.get(i) instanceof Integer){
				p += Integer.valueOf(map.get(i)+"");
			}else{
				p += "\""+map.get(i)+"\"";
			}
		}
		p = "{"+p+"}";
		return p;
	}
	
	/**
	 * 获取参数字符串
	 * @param map
	 * @return
	 */
	public static String getP(Map<String,Object> map){
		String p = getSignP(map);
		// The result percent-encodes the brace text so it can be placed in a query string as the p
		// parameter.
		return Uri.encode(p, "utf-8");
	}
	
	/**
	 * 生成请求链接
	 * @param act
	 * @param p
	 * @param sign
	 * @return
	 */
	public static String getHttpGetUrl(String act,String p,String sign){
		String http_getURL = "http://www.shop.example/pages/interface/";
		// p is expected to be encoded already (from getP); the random r value makes each call
		// produce a distinct URL.
		String url = http_getURL+"?act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
		return url;
	}
	
	/**
	 * Builds the same query layout as getHttpGetUrl against a different base path.
	 */
	public static String getHttpGetUrl2(String act,String p,String sign){
		String http_getURL = "http://192.168.0.118/~developer/www.shop.example/html/pages/interface/";
		String url = http_getURL+"?act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
		return url;
	}
	
	/**
	 * 获取本机ip地址
	 * @return
	 */
	public static String getLocalIPAddress() throws SocketException{
		for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();){
			NetworkInterface intf = en.nextElement();
			for(Enumeration<InetAddress>enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();){
				InetAddress inetAddress = enumIpAddr.nextElement();
				// The first non-loopback IPv4 address found, scanning interfaces in enumeration
				// order, is returned.
				if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address){
					return inetAddress.getHostAddress().toString();
				}
			}
		}
		// When there is no such address, the four-letter text "null" is returned rather than a
		// null reference.
		return "null";
	}
	
	
	/**
	 * Holds the last toast shown so the next call can cancel it; a weak reference does not keep
	 * the toast or its context alive.
	 */
	private static WeakReference<Toast> sLastToast;
	
	public static void showToast(String text,Toast mToast,Context mContext){
		// The previously shown toast is cancelled first, so toasts replace each other instead of
		// queueing.
		if(sLastToast != null){
			Function.cancelToast(sLastToast.get());
		}
		// A null mToast gets a new short toast; a non-null one is cancelled and replaced with a
		// long-duration toast. Either way the caller's own variable is not updated, and only
		// sLastToast tracks the new one.
		if(mToast == null){
			mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}else{
			Function.cancelToast(mToast);
			mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}
		mToast.show();
		sLastToast = new WeakReference<Toast>(mToast);
	}
	public static void cancelToast(Toast mToast){
		if(mToast != null){
			mToast.cancel();
		}
	}
	public static void KeyMiss(Context context){
		//隐藏软键盘也就是输入法  
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		// An activity with a window hides the keyboard through its decor view token; any other
		// context falls back to toggling the input method, and only while it is active.
		if(context instanceof Activity && ((Activity) context).getWindow() != null){
		    imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
		}else if(imm.isActive()){ 
		    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS); 
		}
	}

	/**
	 * 打印权限信息
	 * @param total
	 */
	public static void purview(int total){
		// total is a bit mask, so 5 (1|4) prints the lines for bits 1 and 4 only.
		if((total&1) == 1)System.out.println("有权限1--->前台销售");
		if((total&2) == 2)System.out.println("有权限2--->商品进货");
		if((total&4) == 4)System.out.println("有权限4--->库存管理");
		if((total&8) == 8)System.out.println("有权限8--->更多");
	}
	
	/**
	 * Same query layout as getHttpGetUrl, sent to the payment endpoint.
	 */
	public static String getHttpGetPayUrl(String act,String p,String sign){
		String http_getURL = "http://www.shop.example/pages/interface/pay.php";
		String url = http_getURL+"?act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
		return url;
	}
	
	/**
	 * 支付平台签名
	 * @param map
	 * @param key
	 * @return
	 */
	public static String getPayOrderSign(Map<String,Object> map,String key){
		StringBuffer urlStrBuffer = new StringBuffer();
		//验证的参数
		urlStrBuffer.append("&amount="+map.get("amount"));
		urlStrBuffer.append("&application_id="+map.get("application_id"));
		urlStrBuffer.append("&application_user_id="+map.get("application_user_id"));
		urlStrBuffer.append("&attach="+map.get("attach"));
		urlStrBuffer.append("&callback_url="+map.get("callback_url"));
		urlStrBuffer.append("&goods_detail="+map.get("goods_detail"));
		urlStrBuffer.append("&goods_name="+map.get("goods_name"));
		urlStrBuffer.append("&goods_provider="+map.get("goods_provider"));
		urlStrBuffer.append("&mach_id="+map.get("mach_id"));
		urlStrBuffer.append("&mach_order_id="+map.get("mach_order_id"));
		
		// substring(1) drops the first "&", and the key goes last, e.g.
		// "amount=…&mach_order_id=…&key=K". This signer uses SHA1, while the other pay signers use
		// MD5.
		String urlStr = urlStrBuffer.toString().substring(1);
		return MD5.SHA1(urlStr + "&key=" + key);
	}
	
	/**
	 * 支付平台签名
	 * @param map
	 * @param key
	 * @return
	 */
	public static String getPayAppSign(Map<String,String> map,String key){
		StringBuffer urlStrBuffer = new StringBuffer();
		//验证的参数
		urlStrBuffer.append("&client_content="+map.get("client_content"));
		urlStrBuffer.append("&client_order_id="+map.get("client_order_id"));
		urlStrBuffer.append("&match_id="+map.get("match_id"));
		urlStrBuffer.append("&pay_amount="+map.get("pay_amount"));
		urlStrBuffer.append("&screen_show_type="+map.get("screen_show_type"));
		urlStrBuffer.append("&user_name="+map.get("user_name"));
		urlStrBuffer.append("&user_pwd="+map.get("user_pwd"));
		
		String urlStr = urlStrBuffer.toString().substring(1);
		return MD5.md5(urlStr + "&key=" + key);
	}
	
	/**
	 * 支付平台签名
	 * @param map
	 * @param key
	 * @return
	 */
	public static String getPayAppResSign(Map<String,String> map,String key){
		StringBuffer urlStrBuffer = new StringBuffer();
		//验证的参数
		urlStrBuffer.append("&bank_name="+map.get("bank_name"));
		urlStrBuffer.append("&bank_no="+map.get("bank_no"));
		urlStrBuffer.append("&batch_id="+map.get("batch_id"));
		urlStrBuffer.append("&client_content="+map.get("client_content"));
		urlStrBuffer.append("&client_order_id="+map.get("client_order_id"));
		urlStrBuffer.append("&error_code="+map.get("error_code"));
		urlStrBuffer.append("&match_id="+map.get("match_id"));
		urlStrBuffer.append("&match_name="+map.get("match_name"));
		urlStrBuffer.append("&match_order_id="+map.get("match_order_id"));
		urlStrBuffer.append("&pay_amount="+map.get("pay_amount"));
		urlStrBuffer.append("&reference_id="+map.get("reference_id"));
		urlStrBuffer.append("&screen_show_type="+map.get("screen_show_type"));
		urlStrBuffer.append("&terminal_id="+map.get("terminal_id"));
		urlStrBuffer.append("&transaction_time="+map.get("transaction_time"));
		urlStrBuffer.append("&user_name="+map.get("user_name"));
		
		String urlStr = urlStrBuffer.toString().substring(1);
		return MD5.md5(urlStr + "&key=" + key);
	}
	
	/**
	 * 支付平台签名
	 * @param map
	 * @param key
	 * @return
	 */
	public static String getPayQuerySign(Map<String,Object> map,String key){
		StringBuffer urlStrBuffer = new StringBuffer();
		//验证的参数
		urlStrBuffer.append("&attach="+map.get("attach"));
		urlStrBuffer.append("&mach_id="+map.get("mach_id"));
		urlStrBuffer.append("&mach_order_id="+map.get("mach_order_id"));
		
		String urlStr = urlStrBuffer.toString().substring(1);
		return MD5.md5(urlStr + "&key=" + key);
	}

	/**
	 * 支付平台签名
	 * @param map
	 * @param key
	 * @return
	 */
	public static String getPayComfirmSign(Map<String,Object> map,String key){
		StringBuffer urlStrBuffer = new StringBuffer();
		//验证的参数
		urlStrBuffer.append("&attach="+map.get("attach"));
		urlStrBuffer.append("&mach_id="+map.get("mach_id"));
		urlStrBuffer.append("&mach_order_id="+map.get("mach_order_id"));
		
		String urlStr = urlStrBuffer.toString().substring(1);
		return MD5.md5(urlStr + "&key=" + key);
	}
	
	/**
	 * 获取应用程序版本信息
	 * @param context
	 * @return
	 */
	public static PackageInfo getPackageInfo(Context context){
		PackageInfo pinfo = null;
		try {
			// Returns null if the package lookup fails, so callers must check before reading
			// fields.
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pinfo;
	}
	
	/**
	 * 获取应用程序版本号
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context){
		PackageManager manager = context.getPackageManager();  
        PackageInfo info = null; 
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // instanceof doubles as a null check; a failed lookup yields 0.
        if(info instanceof PackageInfo){
        	return info.versionCode;
        }else{
        	return 0;
        }
	}

	/**
	 * 获取应用程序版本名称
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context){
		PackageManager manager = context.getPackageManager();  
        PackageInfo info = null; 
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // A failed lookup yields "" rather than null.
        if(info instanceof PackageInfo){
        	return info.versionName;
        }else{
        	return "";
        }
	}
	
	/**
	 * 生成虚拟手机号码
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String getVirtualMobile(){
		SparseArray<String> prefix = new SparseArray<String>();
		// Index-to-prefix table; indexes 0–24 are filled, so any hour 0–23 or month 0–11 used
		// below has an entry.
		prefix.put(0, "130");prefix.put(1, "131");prefix.put(2, "132");prefix.put(3, "133");prefix.put(4, "134");
		prefix.put(5, "135");prefix.put(6, "136");prefix.put(7, "137");prefix.put(8, "138");prefix.put(9, "139");
		prefix.put(10, "150");prefix.put(11, "151");prefix.put(12, "152");prefix.put(13, "153");
		prefix.put(14, "155");prefix.put(15, "156");prefix.put(16, "157");prefix.put(17, "158");prefix.put(18, "159");
		prefix.put(19, "180");prefix.put(20, "185");prefix.put(21, "186");prefix.put(22, "187");prefix.put(23, "188");
		prefix.put(24, "189");
		SparseArray<String[]> mMonth = new SparseArray<String[]>();
		// Five prefix groups repeat in a cycle of five, and month index m%5 picks one group.
		mMonth.put(0, new String[]{prefix.get(21),prefix.get(6),prefix.get(2),prefix.get(15),prefix.get(8)});
		mMonth.put(1, new String[]{prefix.get(1),prefix.get(18),prefix.get(5),prefix.get(20),prefix.get(24)});
		mMonth.put(2, new String[]{prefix.get(13),prefix.get(16),prefix.get(4),prefix.get(7),prefix.get(22)});
		mMonth.put(3, new String[]{prefix.get(23),prefix.get(9),prefix.get(10),prefix.get(17),prefix.get(14)});
		mMonth.put(4, new String[]{prefix.get(3),prefix.get(11),prefix.get(12),prefix.get(0),prefix.get(19)});
		mMonth.put(5, new String[]{prefix.get(21),prefix.get(6),prefix.get(2),prefix.get(15),prefix.get(8)});
		mMonth.put(6, new String[]{prefix.get(1),prefix.get(18),prefix.get(5),prefix.get(20),prefix.get(24)});
		mMonth.put(7, new String[]{prefix.get(13),prefix.get(16),prefix.get(4),prefix.get(7),prefix.get(22)});
		mMonth.put(8, new String[]{prefix.get(23),prefix.get(9),prefix.get(10),prefix.get(17),prefix.get(14)});
		mMonth.put(9, new String[]{prefix.get(3),prefix.get(11),prefix.get(12),prefix.get(0),prefix.get(19)});
		mMonth.put(10, new String[]{prefix.get(21),prefix.get(6),prefix.get(2),prefix.get(15),prefix.get(8)});
		mMonth.put(11, new String[]{prefix.get(1),prefix.get(18),prefix.get(5),prefix.get(20),prefix.get(24)});
		
		Calendar calendar = Calendar.getInstance();     
	    // The deprecated Date getters give a zero-based month (0–11), a day of month from 1 to 31
	    // and an hour from 0 to 23.
	    int m = calendar.getTime().getMonth();     
	    int d = calendar.getTime().getDate();     
	    int h = calendar.getTime().getHours();	
	    String[] arr2 = mMonth.get(m%5);
	    // The day picks one of the five prefixes in the group through d%5.
	    String p = arr2[d%5];
	    String t2 = prefix.get(h);
	    // t3, t4 and t1 keep only the last digit of month, day and hour; t5 and t6 keep the third
	    // digit of the prefixes at the month and hour indexes.
	    String t3 = m>9?(m+"").substring(1):(m+"");
	    String t4 = d>9?(d+"").substring(1):(d+"");
	    String t1 = h>9?(h+"").substring(1):(h+"");
	    String t5 = prefix.get(m).substring(2);
	    String t6 = prefix.get(h).substring(2);
	    // Result is 3+1+3+1+1+1+1 = 11 digits. For m=3, d=15, h=14: group 3, d%5=0 gives "188",
	    // t6="5", t2="155", t4="5", t3="3", t5="3", t1="4", so the result is "18851555334".
	    return p+t6+t2+t4+t3+t5+t1;
	}

	/**
	 * 生成虚拟密码
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String getVirtualPassword(){
		Calendar calendar = Calendar.getInstance();     
	    int m = calendar.getTime().getMonth();     
	    int d = calendar.getTime().getDate();     
	    int h = calendar.getTime().getHours();
	    // As in getVirtualMobile, only the last digit of month index, day and hour is kept.
	    String t3 = m>9?(m+"").substring(1):(m+"");
	    String t4 = d>9?(d+"").substring(1):(d+"");
	    String t1 = h>9?(h+"").substring(1):(h+"");
	    // Each of t5, t6 and t2 is a single digit (below 3, 7 and 5), so the result is always six
	    // digits.
	    String t5 = (m+3)%3+"";
	    String t6 = (d+5)%7+"";
	    String t2 = (h+7)%5+"";
	    // For m=3, d=15, h=14: t6=20%7=6, t1="4", t5=6%3=0, t3="3", t4="5", t2=21%5=1, giving
	    // "640351".
	    return t6+t1+t5+t3+t4+t2;
	}
	
	/**
	 * 检查指定应用是否已安装
	 * @param context
	 * @param uri
	 * @return boolean
	 */
	public static boolean checkApkExist(Context context, String uri) {
		boolean exist = false;  
        // uri is a package name; null or empty returns false without a lookup.
        if (uri!= null && !"".equals(uri)) {  
                 try {  
                         // With this flag the lookup can also match a package that was removed but
                         // kept its data directory, and only NameNotFoundException is treated as
                         // "not installed".
                         context.getPackageManager().getApplicationInfo(uri,PackageManager.GET_UNINSTALLED_PACKAGES);  
                         exist = true;  
                 } catch(PackageManager.NameNotFoundException e){   
                		 exist = false;  
       			 }  
       }  
         return exist;  
	}
}
