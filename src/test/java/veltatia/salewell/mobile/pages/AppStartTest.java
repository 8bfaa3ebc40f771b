/*
 * Drives the app from its launcher intent: the splash must show its version text and then hand
 * over to Login, unless the user leaves it first.
 */
package veltatia.salewell.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Screen;

/** The launcher opens the splash, which shows the version and opens Login after its wait. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensSplashThenLogin() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity first = Screen.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(first instanceof First);
		assertTrue(Screen.texts(first).contains("当前版本号1.0"));
		// The splash finishes itself after its wait; Screen.next then opens the screen it started,
		// which must be Login.
		Screen.waitFor(() -> first.isFinishing());
		Activity login = Screen.next(first);
		assertEquals(Login.class, login.getClass());
		assertTrue(Screen.texts(login).contains("登录"));
	}

	@Test
	public void leavingTheSplashWithBackOpensNoLogin() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity first = Screen.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		first.onBackPressed();
		new Instrumentation().callActivityOnPause(first);
		// The splash's wait runs on real time, so sleeping 6 s and then draining the main queue
		// lets any delayed start appear before the test asserts that none came.
		Thread.sleep(6000);
		Screen.waitFor(() -> true);
		assertNull(shadowOf(first).getNextStartedActivity());
	}
}
