/*
 * Handles one action on the IntentService worker thread: it asks the server to send a payment
 * validation code for the logged-in store. It builds a signed GET URL from the store, merchant and
 * company mobile in the login info. It then broadcasts the outcome inside the app with the same
 * action string. Any other action is ignored.
 */
package veltatia.salewell.mobile.pages.lib;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.Function;
import veltatia.salewell.mobile.libs.HttpConnect;
import veltatia.salewell.mobile.libs.JsonParser;

public class VeltatiaIntentService extends IntentService {


	public VeltatiaIntentService() {
		super("VeltatiaIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent.getAction().equals("veltatia.salewell.mobile.pages.LeshuaSetting.GET_CODE_ACTION")){
			String act = "sendPayValidCode";

			Bundle loginInfo=UserAuth.getLoginInfo();

			Map<String,Object> map=new HashMap<String, Object>();
			// Missing store or merchant ids are sent as 0.
			map.put("storeid",loginInfo.getInt("storeid", 0));
			map.put("merchantid", loginInfo.getInt("merchantid", 0));
			map.put("mobile",loginInfo.getString("companyMobile"));

			// The signature covers act and the map, so it is computed before the map is cleared.
			String sign=Function.getSign(act,map);
			String urlStr=Function.getHttpGetUrl(act,Function.getP(map),sign);
			map.clear();

			String[] result=HttpConnect.httpClientGet(urlStr);
			Intent setCodeIntent=new Intent("veltatia.salewell.mobile.pages.LeshuaSetting.GET_CODE_ACTION");
			// Success needs result[0] to equal 1 and a non-empty body; otherwise status 0 and an
			// empty value are broadcast.
			if(Integer.valueOf(result[0])==1&&result[1].length()>0){
				Bundle http= JsonParser.parseHttpRes(result[1]);
				// The parsed "state" and "mesg" fields become the status and code-value extras.
				setCodeIntent.putExtra("veltatia.salewell.mobile.pages.LeshuaSetting.GET_CODE_STATUS",http.getInt("state"));
				setCodeIntent.putExtra("veltatia.salewell.mobile.pages.LeshuaSetting.CODE_VALUE",http.getString("mesg"));
				http.clear();
			}else{
				setCodeIntent.putExtra("veltatia.salewell.mobile.pages.LeshuaSetting.GET_CODE_STATUS",0);
				setCodeIntent.putExtra("veltatia.salewell.mobile.pages.LeshuaSetting.CODE_VALUE","");
			}
			// A local broadcast only reaches receivers registered in this app's process.
			LocalBroadcastManager.getInstance(this).sendBroadcast(setCodeIntent);
		}
	}
}
