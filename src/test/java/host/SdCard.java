package host;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: the phone has an SD card, mounted, at one folder for the whole run (target/sdcard).
 */
@Implements(Environment.class)
public class SdCard extends ShadowEnvironment {

	public static final File ROOT = new File("target/sdcard").getAbsoluteFile();

	@Implementation
	protected static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}

	@Implementation
	protected static File getExternalStorageDirectory() {
		ROOT.mkdirs();
		return ROOT;
	}
}
