package host;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * The host's part, as on the phones the app targets (below SDK 30): a camera request keeps the file uri it
 * names, which a later system's media scanner would turn into a content uri.
 */
@Implements(MediaStore.class)
public class OldMediaStore extends ShadowMediaStore {

	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file) {
		return Uri.fromFile(file);
	}
}
