package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.VendorServer;

/**
 * The start command (README): starts the app as the phone's launcher does, with the vendor server's
 * replacement up, and prints what each screen shows: the splash, then Login after its wait.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		VendorServer server = VendorServer.start(80, new File("target/vendor-server"));
		try {
			Context app = RuntimeEnvironment.getApplication();
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity first = Screen.open(launcher);
			print(first);
			Thread.sleep(5500);
			Screen.waitFor(() -> first.isFinishing());
			print(Screen.next(first));
		} finally {
			server.stop();
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		System.out.print(Screen.texts(screen));
	}
}
