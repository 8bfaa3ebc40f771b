/*
 * Holds one process-wide list of string maps in a static field; save and setReceive replace the
 * reference, and getReceive and getData both return that same list object.
 */
package veltatia.salewell.mobile.libs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StaticArray {

	public static List<Map<String, String>> receive = new ArrayList<Map<String, String>>();

	public static void save(List<Map<String, String>> data) {
		StaticArray.setReceive(data);
	}
	
	public static List<Map<String, String>> getReceive() {
		return receive;
	}

	public static void setReceive(List<Map<String, String>> receive) {
		StaticArray.receive = receive;
	}

	public static List<Map<String, String>> getData() {
		return receive;
	}

}
