/*
 * Turns JSON response strings into Bundles with preset defaults, so callers always find every key
 * even when parsing fails. A JSONException is printed, and the Bundle is returned with whatever
 * keys were set before the failure.
 */
package veltatia.salewell.mobile.libs;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	
	public static Bundle parseHttpRes(String pStr) {
		Bundle res = new Bundle();
		res.putInt("state", 0);
		res.putString("mesg", "");
		try {
			JSONObject obj = new JSONObject(pStr);
			if (obj.has("state")) {
				// "state" wins when both keys exist; with neither, state stays 0. The
				// Integer.valueOf round trip yields the same int.
				res.putInt("state", Integer.valueOf("" + obj.getInt("state")));
			} else if (obj.has("code")) {
				res.putInt("state", Integer.valueOf("" + obj.getInt("code")));
			} 
			// A missing "mesg" throws here after state is already stored, so the result keeps the
			// parsed state and an empty mesg.
			res.putString("mesg", obj.getString("mesg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static Bundle parseHttpCount(String pStr) {
		Bundle res = new Bundle();
		res.putInt("state", 0);
		res.putString("mesg", "");
		res.putInt("id", 0);
		try {
			JSONObject obj = new JSONObject(pStr);
			res.putInt("state", Integer.valueOf("" + obj.getInt("state")));
			res.putString("mesg", obj.getString("mesg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static Bundle parsePayOrderRes(String pStr) {
		Bundle res = new Bundle();
		res.putInt("state", 0);
		res.putString("mach_id", "");
		res.putString("mach_order_id", "");
		res.putString("order_id", "");
		res.putString("attach", "");
		res.putInt("transfer_amount", 0);
		res.putInt("amount", 0);
		res.putInt("pay_amount", 0);
		res.putString("result", "");
		try {
			JSONObject obj = new JSONObject(pStr);
			res.putInt("state", Integer.valueOf("" + obj.getInt("state")));
			String mesg = obj.getString("mesg");
			
			// "mesg" holds a nested JSON object encoded as a string, so it is parsed a second
			// time, e.g. {"state":1,"mesg":"{\"order_id\":\"A1\",...}"}. Fields are then filled in
			// order, and one that is missing leaves it and all later ones at their defaults.
			JSONObject obj1 = new JSONObject(mesg);
			res.putString("mach_id", obj1.getString("mach_id"));
			res.putString("mach_order_id", obj1.getString("mach_order_id"));
			res.putString("order_id", obj1.getString("order_id"));
			res.putString("attach", obj1.getString("attach"));
			res.putInt("transfer_amount", obj1.getInt("transfer_amount"));
			res.putInt("amount", obj1.getInt("amount"));
			res.putInt("pay_amount", obj1.getInt("pay_amount"));
			// result is read as a number but stored as its decimal string, e.g. 0 becomes "0".
			res.putString("result", "" + obj1.getInt("result"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
}
