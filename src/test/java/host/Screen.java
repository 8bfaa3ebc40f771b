package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import veltatia.salewell.mobile.inc.UserAuth;

/**
 * Runs the app's screens the way the phone does, for the start command and the tests: opens the activity an
 * intent names, follows the next one a screen starts, waits for the app's background work, and reads what a
 * screen shows.
 */
public class Screen {

	/** A phone fresh from the box: an empty SD card and no one logged in. */
	public static void newPhone() {
		delete(SdCard.ROOT);
		UserAuth.clearLogin();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	public static boolean hasTip() {
		return ShadowToast.getLatestToast() != null;
	}

	/** The text of the last toast shown (the app's tips put it in the toast's view). */
	public static String lastTip() {
		Toast toast = ShadowToast.getLatestToast();
		ViewGroup view = (ViewGroup) toast.getView();
		return ((TextView) view.getChildAt(view.getChildCount() - 1)).getText().toString();
	}

	/** Opens the activity that the intent names, through its whole start. */
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the screen that the given one started last. */
	public static Activity next(Activity from) {
		return open(started(from).intent);
	}

	/** Takes the screen that the given one started last off the records of started screens (null if none). */
	public static IntentForResult started(Activity from) {
		shadowOf(from).getNextStartedActivity();
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/** Runs the screen a request was started for to its end and hands its result back to the caller. */
	public static Activity answer(Activity caller, IntentForResult request) {
		Activity callee = open(request.intent);
		waitFor(callee::isFinishing);
		shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		return callee;
	}

	/** Runs the main thread's queue until the condition holds, giving background work time (at most 20 s). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out waiting");
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a view and runs what the click posted to the main thread. */
	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		waitFor(() -> true);
	}

	/** Clicks a view and returns the tip it brings (waiting for background work). */
	public static String tip(Activity a, int id) {
		ShadowToast.reset();
		click(a, id);
		waitFor(Screen::hasTip);
		return lastTip();
	}

	/** The texts a screen shows, one line each, in the order of its views. */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0) {
				t = ((TextView) v).getHint();
			}
			if (t != null && t.toString().trim().length() > 0) {
				sb.append(t.toString().trim()).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
