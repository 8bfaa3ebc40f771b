/*
 * Wraps one SharedPreferences file per instance with typed reads and writes. Writes go through a
 * private put that stages values on the instance's single editor, and each public write method
 * then commits synchronously and returns whether the commit succeeded. Reads check hasKey before
 * calling the typed getter, so the caller's default is returned only for absent keys. The static
 * context is shared by all instances and holds whichever Context the latest constructor received.
 */
package veltatia.salewell.mobile.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences工具类
 **/
public class SharedPreferenceUtil {
	/**
	 * These fields belong to each instance, so every instance reads and writes the store it
	 * opened itself.
	 */
	private SharedPreferences sharedPreferences = null;
	private SharedPreferences.Editor editor = null;

	public static Context context = null;

	/**
	 * 默认使用PreferenceManager类创建SharedPreferences
	 */
	public SharedPreferenceUtil(Context ct) {
		context = ct;
		// 一个应用默认只有一个preference, 来保存应用的配置信息
		// 使用默认的preference，不需要为它制定名称，可以在不同的Activity中使用
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The editor is created once and reused, so every put, remove or clear staged on this
		// instance goes out together at the next commit.
		editor = sharedPreferences.edit();
	}

	/**
	 * 创建名字为table的数据表，如果不存在，默认数据表模式为私有（Context.MODE_PRIVATE)
	 */
	public SharedPreferenceUtil(Context ct, String table) {
		context = ct;
		sharedPreferences = context.getSharedPreferences(table, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	/**
	 * 创建名字为table的数据表，如果不存在，模式由getMode决定:
	 * 任何值都使用私有模式（Context.MODE_PRIVATE)，
	 * 文件不对其他应用开放
	 */
	public SharedPreferenceUtil(Context ct, String table, int mode) {
		context = ct;
		sharedPreferences = context.getSharedPreferences(table, getMode(mode));
		editor = sharedPreferences.edit();
	}

	/**
	 * 返回模式参数
	 */
	private int getMode(int m) {

		// Every mode maps to Context.MODE_PRIVATE.
		return Context.MODE_PRIVATE;
	}

	// 批量保存，当键中有相同值时，替换已有的值
	public boolean insert(Map<String, ?> map) {
		Set<String> keySet = map.keySet();
		Iterator<String> it = keySet.iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Each entry is only staged here; the single commit after the loop writes the whole
			// batch at once.
			insert(key, map.get(key), true);
		}

		return commit();
	}

	// put the value to SharedPreferences
	private <T> void insert(String key, T value, boolean isTemp) {
		put(key, value);
	}

	// 保存单值，如果有相同的key值，则替换掉，否则就插入
	public <T> boolean insert(String key, T value) {
		put(key, value);

		return commit();
	}

	public Map<String, ?> read() {
		return sharedPreferences.getAll();
	}

	// 读取String类型数据
	public String read(String key, String defValue) {

		if (hasKey(key)) {
			// An existing key yields its stored string, and the caller's default is used only when
			// the key is absent.
			return sharedPreferences.getString(key, "");
		} else {
			return defValue;
		}
	}

	// 读取Long类型数据
	public long read(String key, long defValue) {
		if (hasKey(key)) {
			return sharedPreferences.getLong(key, defValue);
		} else {
			return defValue;
		}
	}

	// 读取Int类型数据
	public int read(String key, int defValue) {
		if (hasKey(key)) {
			return sharedPreferences.getInt(key, defValue);
		} else {
			return defValue;
		}
	}

	// 读取Float类型数据
	public float read(String key, float defValue) {
		if (hasKey(key)) {
			return sharedPreferences.getFloat(key, defValue);
		} else {
			return defValue;
		}
	}

	// 读取Boolean类型数据
	public boolean read(String key, boolean defValue) {
		if (hasKey(key)) {
			return sharedPreferences.getBoolean(key, defValue);
		} else {
			return defValue;
		}
	}

	// put the value to SharedPreferences
	private <T> void put(String key, T value) {
		// Only String, Integer, Boolean, Float and Long values are staged; a value of any other
		// type, or null, fails every check and is not written, yet insert still commits and
		// returns the commit result.
		if (value instanceof String) {
			editor.putString(key, (String) value);
		}

		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		}

		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		}

		if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		}

		if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		}
	}

	public boolean remove(String key) {
		boolean res = false;

		// An absent key returns false without committing anything.
		if (hasKey(key)) {

			editor.remove(key);

			res = commit();
		}

		return res;
	}

	public boolean clear() {
		editor.clear();

		return commit();
	}

	public boolean hasKey(String key) {
		return sharedPreferences.contains(key);
	}

	private boolean commit() {
		return editor.commit();
	}

}
