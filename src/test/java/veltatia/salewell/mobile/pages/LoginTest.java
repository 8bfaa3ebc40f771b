package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import host.Screen;
import host.Vendor;
import veltatia.salewell.mobile.inc.UserAuth;
import veltatia.salewell.mobile.libs.DatabaseHelper;

/** The login jobs, from the Login screen through the vendor server's replacement to Index. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		Screen.newPhone();
		Vendor.up();
	}

	/** Types user and password and presses login; a first login runs InitData and hands its result back. */
	static Activity login(String user, String pass) {
		Activity login = Screen.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_pass)).setText(pass);
		login.findViewById(R.id.login_submit).performClick();
		Screen.waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivityForResult() != null
				|| shadowOf(login).peekNextStartedActivity() != null || Screen.hasTip());
		IntentForResult init = shadowOf(login).peekNextStartedActivityForResult();
		if (init != null && init.intent.getComponent().getClassName().endsWith("InitData")) {
			shadowOf(login).getNextStartedActivityForResult();
			Activity data = Screen.open(init.intent);
			Screen.waitFor(data::isFinishing);
			shadowOf(login).receiveResult(init.intent, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
			Screen.waitFor(login::isFinishing);
		}
		return login;
	}

	static int count(String sql) {
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = dh.getDb().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		dh.getDb().close();
		dh.close();
		return n;
	}

	@Test
	public void firstLoginOnNewDeviceLoadsTheMerchantAndOpensIndex() throws Exception {
		String[] reg = Vendor.register("13911110001", "pass01", "一号小店");
		assertEquals("1", reg[0]);
		Activity login = login("13911110001", "pass01");
		assertTrue(login.isFinishing());
		Activity index = Screen.next(login);
		assertEquals(Index.class, index.getClass());
		assertEquals("13911110001", UserAuth.getLoginInfo().getString("user"));
		assertEquals(1, count("select count(*) from DT_CompanyInfo where ci_mobile='13911110001'"));
		assertEquals(1, count("select count(*) from DT_MerchantStore"));
		assertEquals(1, count("select count(*) from DT_MerchantUser where mu_user='13911110001' and mu_valid=1"));
		assertTrue(index.findViewById(R.id.iv_sale).isClickable());
		assertTrue(index.findViewById(R.id.iv_more).isClickable());
	}
}
