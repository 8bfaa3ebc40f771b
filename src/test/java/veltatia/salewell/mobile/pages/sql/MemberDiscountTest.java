package veltatia.salewell.mobile.pages.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;

/** Member levels come from md_item of the logged-in store's row, as BaseInfo writes it. */
@RunWith(RobolectricTestRunner.class)
public class MemberDiscountTest {

	@Test
	public void parsesTheStoresLevels() {
		Bundle login = new Bundle();
		login.putString("user", "13911110000");
		login.putInt("merchantid", 901);
		login.putInt("storeid", 902);
		UserAuth.setLogin(login);
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = dh.getDb();
		assertEquals(0, MemberDiscount.getMemberDiscount(db).size());
		insert(db, 1, 902, "[[\"9\",\"0.5\",\"other store\"]]");
		insert(db, 901, 902, "[[\"1\",\"0.95\",\"普通会员\"],[\"2\",\"0.9\",\"白银会员\"],[\"3\",\"0.85\",\"黄金会员\"]]");
		LinkedHashMap<Integer, String[]> levels = MemberDiscount.getMemberDiscount(db);
		assertEquals("[1, 2, 3]", levels.keySet().toString());
		assertArrayEquals(new String[] {"2", "0.9", "白银会员"}, levels.get(2));
		db.delete(MemberDiscount.getTableName(), null, null);
		dh.close();
		UserAuth.clearLogin();
	}

	private static void insert(SQLiteDatabase db, int merchant, int store, String item) {
		ContentValues cv = new ContentValues();
		cv.put("md_merchantid", merchant);
		cv.put("md_storeid", store);
		cv.put("md_item", item);
		db.insert(MemberDiscount.getTableName(), null, cv);
	}
}
