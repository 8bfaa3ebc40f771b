/*
 * Asks the connectivity service for the active network; no active network yields null, and that or
 * a disconnected network gives false.
 */
package veltatia.salewell.mobile.libs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具类
 *
 */
public class NetworkUtils {
	
	/**
	 * 判断是否已联网
	 * @param context
	 * @return boolean
	 */
	public static boolean isConnectInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
